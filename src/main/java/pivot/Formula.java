package pivot;

import com.mirafen.ss.Book;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.SharedFormatBase;

/**
 * A formula of a pivot cache: a compiled formula and the field and item names it refers to, in
 * the order they occur. A Field formula computes a calculated field, an Item formula a calculated
 * item.
 */
public abstract class Formula extends SharedFormatBase
{
    private com.mirafen.ss.Formula formula;
    protected ReferenceToken.Array names;

    protected Formula(com.mirafen.ss.Formula formula, ReferenceToken.Array names)
    {
        this.formula = formula;
        this.names = names;
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        Formula src = (Formula) source;
        formula = src.formula;
        names = src.names != null ? (ReferenceToken.Array) src.names.getDstCopy(com.mirafen.util.StrategyCopyContext.of(context)) : null;
        super.sharedCopy(source, context);
    }

    public com.mirafen.ss.Formula getFormula()
    {
        return formula;
    }

    protected void setFormula(com.mirafen.ss.Formula formula)
    {
        this.formula = formula;
    }

    public int getNameCount()
    {
        return names != null ? names.getSize() : 0;
    }

    public ReferenceToken getName(int index)
    {
        return names.getItem(index);
    }

    /**
     * The formula as text, with a leading '=': the names are spelt by source.
     */
    public CharBuffer toText(IndexTokenParser source, LocaleInfo localeInfo)
    {
        CharBuffer text = new CharBuffer('=');
        source.loadNames(this);
        Book book = source.getBook();
        text.append(book.getCalcEngine().unparse(formula, book, source, localeInfo));
        return text;
    }

    /**
     * The formula as text in the book's own locale.
     */
    public CharBuffer toText(IndexTokenParser source)
    {
        return toText(source, source.getBook().getGroup().getBasicLocaleInfo());
    }

    /**
     * The formula of a calculated field, kept by the field it computes.
     */
    public static class Field extends Formula
    {
        private CacheField owner;

        public Field(CacheField owner, com.mirafen.ss.Formula formula, ReferenceToken.Array names)
        {
            super(formula, names);
            this.owner = owner;
        }

        public Copyable sharedNewInstance(ComputeContext context)
        {
            return new Field(owner != null ? (CacheField) owner.getDstCopy(context) : null, getFormula(), null);
        }

        public CacheField getOwner()
        {
            return owner;
        }

        public void setOwner(CacheField owner)
        {
            this.owner = owner;
        }

        /**
         * The fields and items the formula names.
         */
        public ReferenceToken.Array getReferences()
        {
            return names;
        }

        /**
         * Points the names at the fields of the cache again, after its fields changed.
         */
        public void refresh()
        {
            for (int i = 0; i < getNameCount(); i++)
                getName(i).bindCache(owner.getOwner());
        }

        /**
         * The name of the calculated field the formula computes.
         */
        public CharBuffer toName(FormulaItemParser source)
        {
            return owner != null && owner.getName() != null ? owner.getName() : new CharBuffer();
        }
    }

    /**
     * The formula of a calculated item, kept as the data of a calculated-items rule.
     */
    public static class Item extends Formula implements PivotRule.Data
    {
        public Item(com.mirafen.ss.Formula formula, ReferenceToken.Array names)
        {
            super(formula, names);
        }

        public Copyable sharedNewInstance(ComputeContext context)
        {
            return new Item(getFormula(), null);
        }

        /**
         * Points the names at the fields and items of cache, after a refresh or a read.
         */
        public void bind(PivotCache cache)
        {
            for (int i = 0; i < getNameCount(); i++)
                getName(i).bindCache(cache);
        }
    }

    /**
     * The field formulas of a cache.
     */
    public static class Array extends com.mirafen.util.Array
    {
        public Array()
        {
            super(Formula.class);
        }

        public Formula getEntry(int index)
        {
            return (Formula) getObject(index);
        }

        /**
         * Marks the tokens of every formula in the list as used, so that the names they refer to
         * are kept when the book is saved.
         */
        public void markUsed()
        {
            for (int i = 0; i < getSize(); i++)
            {
                Formula f = getEntry(i);
                if (f != null && f.getFormula() != null)
                    f.getFormula().setUsed();
            }
        }
    }
}
