/*
 * Keeps a compiled pivot formula together with the array of reference tokens it names, and can
 * turn the formula back into text or parse it again. Copies are made in two steps: a copy
 * constructor passes through to the superclass, then fillFrom clones the formula and maps the
 * token array into the same copy context. Field ties the formula to a cache field and binds its
 * names to that field's owning cache. Item binds them to a given cache and reparses after a
 * referenced cell is cleared. Array is a shared array whose elements are typed as CalculatedBase.
 */
package pivot;

import com.mirafen.ss.Book;
import com.mirafen.ss.CalcEngine;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.Formula;
import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableSharedArray;
import com.mirafen.util.PivotCopyHelper;
import com.mirafen.util.CopyableSourceNode;
import com.mirafen.util.NodeCopyContext;
import com.mirafen.util.NodeCopySource;
import com.mirafen.util.ClassLookup;
import com.mirafen.util.ShareableNode;

public abstract class CalculatedBase extends ShareableNode
{
  /**
   * Class object for CalculatedBase, looked up lazily by the Array constructor and then reused by
   * later arrays.
   */
  static Class calculatedBaseClass;
  /**
   * Reference tokens the formula uses; getFormulaText loads them into the parser before unparsing,
   * and the Field and Item subclasses bind them to a cache.
   */
  protected ReferenceToken.Array items;
  private Formula formula;

  /**
   * Superclass state is copied first. The formula is then cloned in the copy context, with null
   * staying null, and the name array is mapped to its copy in the same context. The context must
   * be an CopyContext whenever the source has a formula.
   */
  public void fillFrom(NodeCopySource source, NodeCopyContext context)
  {
    CalculatedBase other = (CalculatedBase)source;

    super.fillFrom(source, context);

    this.formula = (other.formula != null ? other.formula.clone(CopyContext.getCopyInfo(context, null)) : null);

    this.items = ((ReferenceToken.Array)PivotCopyHelper.getDstCopy(other.items, context));
  }

  /**
   * Leaves the formula and token array unset; fillFrom fills them in afterwards.
   */
  protected CalculatedBase(CalculatedBase source, NodeCopyContext context)
  {
    super(source, context);
  }

  protected CalculatedBase(Formula compiledFormula, ReferenceToken.Array names)
  {
    this.formula = compiledFormula;

    this.items = names;
  }

  public Formula getFormula()
  {
    return this.formula;
  }

  protected void setFormula(Formula compiledFormula)
  {
    this.formula = compiledFormula;
  }

  public int getNameCount()
  {
    return this.items.getSize();
  }

  public ReferenceToken getName(int index)
  {
    return this.items.getItem(index);
  }

  protected ReferenceToken.Array getNameArray()
  {
    return this.items;
  }

  protected CharBuffer getFormulaText(FormulaItemParser parser, LocaleInfo localeInfo)
  {
    return getFormulaText(parser, localeInfo, true);
  }

  /**
   * The names are loaded into the parser before the calc engine unparses, so name references can
   * be rendered. With withEquals false the text has no leading '=', which is the form
   * reparseFormulas hands back to the parser.
   */
  protected CharBuffer getFormulaText(FormulaItemParser parser, LocaleInfo localeInfo, boolean withEquals)
  {
    CharBuffer text = withEquals ? new CharBuffer('=') : new CharBuffer();

    Book book = parser.getPivot().getBook();

    parser.loadNames(getNameArray());

    text.append(book.m_cache.getCalcEngine().unparse(this.formula, book, parser, localeInfo));

    return text;
  }

  /**
   * Uses the book group's basic locale info and keeps the leading '='.
   */
  protected CharBuffer getLocalFormulaText(FormulaItemParser parser)
  {
    LocaleInfo localeInfo = parser.getPivot().getBook().getGroup().getBasicLocaleInfo();

    return getFormulaText(parser, localeInfo);
  }

  protected static class Field extends CalculatedBase
  {
    private CacheField pivotField;

    public CopyableSourceNode newCopy(NodeCopyContext context)
    {
      return new Field(this, context);
    }

    public void fillFrom(NodeCopySource source, NodeCopyContext context)
    {
      CalculatedBase.Field other = (CalculatedBase.Field)source;

      super.fillFrom(source, context);

      this.pivotField = ((CacheField)PivotCopyHelper.getDstCopy(other.pivotField, context));
    }

    /**
     * Ties in the superclass comparison are broken by comparing the two pivot fields in the same
     * context.
     */
    public int compare(NodeCopySource other, NodeCopyContext context)
    {
      int i = super.compare(other, context);

      if (i == 0)
      {
        CalculatedBase.Field otherField = (CalculatedBase.Field)other;

        i = this.pivotField.compare(otherField.pivotField, context);
      }

      return i;
    }

    protected Field(Field source, NodeCopyContext context)
    {
      super(source, context);
    }

    protected Field(FieldRecord fieldRecord, Formula compiledFormula, ReferenceToken.Array names)
    {
      super(compiledFormula, names);

      setPivotField(fieldRecord);
    }

    protected CacheField getPivotField()
    {
      return this.pivotField;
    }

    protected void setPivotField(CacheField field)
    {
      this.pivotField = field;
    }

    /**
     * Every name is bound again to the fields of the pivot field's cache.
     */
    protected void updateNames()
    {
      for (int i = 0; i < getNameCount(); i++) {
        getName(i).bindCache(this.pivotField.getOwner());
      }
    }

    /**
     * The field indexes of the pivot's cache are reset before the pivot field's legacy index is
     * read. That index then picks the field whose name is returned.
     */
    protected CharBuffer getFieldName(FormulaItemParser parser)
    {
      PivotRangeImpl range = parser.getPivot();

      range.getCache().resetFieldIndexes();

      return range.getFieldAt(getPivotField().getLegacyNewIndex()).getName();
    }
  }

  protected static class Item extends CalculatedBase
    implements PivotRule.Data
  {
    public CopyableSourceNode newCopy(NodeCopyContext context)
    {
      return new Item(this, context);
    }

    public void fillFrom(NodeCopySource source, NodeCopyContext context)
    {
      super.fillFrom(source, context);
    }

    protected Item(Item source, NodeCopyContext context)
    {
      super(source, context);
    }

    protected Item(Formula compiledFormula, ReferenceToken.Array names)
    {
      super(compiledFormula, names);
    }

    /**
     * Binds every name to the given cache, walking from the last name to the first.
     */
    protected void applyToItems(PivotCache cache)
    {
      int i = getNameCount();
      while (i-- > 0)
        this.items.getItem(i).bindCache(cache);
    }

    /**
     * Names that are clear and whose base reference is exactly this cell get the name error flag.
     * If at least one was flagged, the formula is written out without '=' and parsed again with
     * the same parser and the basic locale. On FormulaParseException the formula stays as it was.
     */
    protected void reparseFormulas(CacheValue cell, FormulaItemParser parser)
    {
      boolean marked = false;

      for (int i = 0; i < getNameCount(); i++)
      {
        ReferenceToken name = getName(i);
        if ((name.isClear()) && (name.getBaseRef() == cell))
        {
          marked = true;
          name.setNameError(true);
        }
      }

      if (marked)
      {
        Book book = parser.getPivot().getBook();
        LocaleInfo localeInfo = book.getGroup().getBasicLocaleInfo();
        CalcEngine engine = book.getCalcEngine();
        try
        {
          Formula compiledFormula = engine.parse(getFormulaText(parser, localeInfo, false), book, parser, null, localeInfo);

          setFormula(compiledFormula);
        }
        catch (FormulaParseException e)
        {
        }
      }
    }
  }

  public static class Array extends CopyableSharedArray
  {
    private CalculatedBase[] elements;

    /**
     * The element class is resolved once and stored in calculatedBaseClass for later arrays.
     */
    public Array()
    {
      super(CalculatedBase.calculatedBaseClass == null ? (CalculatedBase.calculatedBaseClass = ClassLookup.classForName("pivot.CalculatedBase")) : CalculatedBase.calculatedBaseClass);
    }

    /**
     * Keeps a typed view of the new backing array; the array passed in must be a CalculatedBase[]
     * at runtime, or the cast fails.
     */
    protected void setBackingArray(Object[] newElements)
    {
      super.setBackingArray(newElements);

      this.elements = ((CalculatedBase[])newElements);
    }

    protected CalculatedBase getElement(int index)
    {
      return this.elements[index];
    }

    /**
     * Marks the formula of each element as used, so every element must have a formula.
     */
    protected void markAllUsed()
    {
      for (int i = 0; i < getSize(); i++)
        getElement(i).formula.setUsed();
    }

    /**
     * Returns a new, empty array.
     */
    public CopyableSourceNode newInstance(NodeCopyContext context)
    {
      return new Array();
    }
  }
}
