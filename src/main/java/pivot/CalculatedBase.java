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

/**
 * Base for calculated fields and items. It holds a compiled formula and the names that formula
 * refers to.
 */
public abstract class CalculatedBase extends ShareableNode
{
  static Class calculatedBaseClass;
  protected ReferenceToken.Array items;
  private Formula formula;

  /**
   * Superclass state is copied first. The formula is then cloned in the copy context, with null
   * staying null, and the name array is mapped to its copy in the same context. The context must
   * be an CopyContext whenever the source has a formula.
   */
  public void fillFrom(NodeCopySource paramArrayValue, NodeCopyContext paramUndoContext)
  {
    CalculatedBase localCalculatedBase = (CalculatedBase)paramArrayValue;

    super.fillFrom(paramArrayValue, paramUndoContext);

    this.formula = (localCalculatedBase.formula != null ? localCalculatedBase.formula.clone(CopyContext.getCopyInfo(paramUndoContext, null)) : null);

    this.items = ((ReferenceToken.Array)PivotCopyHelper.getDstCopy(localCalculatedBase.items, paramUndoContext));
  }

  protected CalculatedBase(CalculatedBase paramCalculatedBase, NodeCopyContext paramUndoContext)
  {
    super(paramCalculatedBase, paramUndoContext);
  }

  protected CalculatedBase(Formula paramCompiledFormula, ReferenceToken.Array paramArray)
  {
    this.formula = paramCompiledFormula;

    this.items = paramArray;
  }

  public Formula getFormula()
  {
    return this.formula;
  }

  protected void setFormula(Formula paramCompiledFormula)
  {
    this.formula = paramCompiledFormula;
  }

  public int getNameCount()
  {
    return this.items.getSize();
  }

  public ReferenceToken getName(int paramInt)
  {
    return this.items.getItem(paramInt);
  }

  protected ReferenceToken.Array getNameArray()
  {
    return this.items;
  }

  protected CharBuffer getFormulaText(FormulaItemParser paramSeries, LocaleInfo paramA_2)
  {
    return getFormulaText(paramSeries, paramA_2, true);
  }

  /**
   * The flag decides whether the text starts with '='. reparseFormulas passes false so the parser
   * gets the bare expression. The series gets this object as formula owner before unparse receives
   * that series.
   */
  protected CharBuffer getFormulaText(FormulaItemParser paramSeries, LocaleInfo paramA_2, boolean paramBoolean)
  {
    CharBuffer localCharBuffer = paramBoolean ? new CharBuffer('=') : new CharBuffer();

    Book localBook = paramSeries.getPivot().getBook();

    paramSeries.loadNames(getNameArray());

    localCharBuffer.append(localBook.m_cache.getCalcEngine().unparse(this.formula, localBook, paramSeries, paramA_2));

    return localCharBuffer;
  }

  /**
   * Renders with the basic locale info of the book's group.
   */
  protected CharBuffer getLocalFormulaText(FormulaItemParser paramSeries)
  {
    LocaleInfo localA_2 = paramSeries.getPivot().getBook().getGroup().getBasicLocaleInfo();

    return getFormulaText(paramSeries, localA_2);
  }

  protected static class Field extends CalculatedBase
  {
    private CacheField pivotField;

    public CopyableSourceNode newCopy(NodeCopyContext paramUndoContext)
    {
      return new Field(this, paramUndoContext);
    }

    public void fillFrom(NodeCopySource paramArrayValue, NodeCopyContext paramUndoContext)
    {
      CalculatedBase.Field localField = (CalculatedBase.Field)paramArrayValue;

      super.fillFrom(paramArrayValue, paramUndoContext);

      this.pivotField = ((CacheField)PivotCopyHelper.getDstCopy(localField.pivotField, paramUndoContext));
    }

    /**
     * Superclass order comes first; the pivot field's comparison only breaks ties.
     */
    public int compare(NodeCopySource paramArrayValue, NodeCopyContext paramUndoContext)
    {
      int i = super.compare(paramArrayValue, paramUndoContext);

      if (i == 0)
      {
        CalculatedBase.Field localField = (CalculatedBase.Field)paramArrayValue;

        i = this.pivotField.compare(localField.pivotField, paramUndoContext);
      }

      return i;
    }

    protected Field(Field paramField, NodeCopyContext paramUndoContext)
    {
      super(paramField, paramUndoContext);
    }

    protected Field(FieldRecord paramFieldRecord, Formula paramCompiledFormula, ReferenceToken.Array paramArray)
    {
      super(paramCompiledFormula, paramArray);

      setPivotField(paramFieldRecord);
    }

    protected CacheField getPivotField()
    {
      return this.pivotField;
    }

    protected void setPivotField(CacheField paramPivotCacheField)
    {
      this.pivotField = paramPivotCacheField;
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
     * The cache is prepared before the field is looked up by its legacy new index.
     */
    protected CharBuffer getFieldName(FormulaItemParser paramSeries)
    {
      PivotRangeImpl localPivotFieldSet = paramSeries.getPivot();

      localPivotFieldSet.getCache().resetFieldIndexes();

      return localPivotFieldSet.getFieldAt(getPivotField().getLegacyNewIndex()).getName();
    }
  }

  protected static class Item extends CalculatedBase
    implements PivotRule.Data
  {
    public CopyableSourceNode newCopy(NodeCopyContext paramUndoContext)
    {
      return new Item(this, paramUndoContext);
    }

    public void fillFrom(NodeCopySource paramArrayValue, NodeCopyContext paramUndoContext)
    {
      super.fillFrom(paramArrayValue, paramUndoContext);
    }

    protected Item(Item paramItem, NodeCopyContext paramUndoContext)
    {
      super(paramItem, paramUndoContext);
    }

    protected Item(Formula paramCompiledFormula, ReferenceToken.Array paramArray)
    {
      super(paramCompiledFormula, paramArray);
    }

    /**
     * Resolves each name against the stream, from last to first.
     */
    protected void applyToItems(PivotCache paramRecordStream)
    {
      int i = getNameCount();
      while (i-- > 0)
        this.items.getItem(i).bindCache(paramRecordStream);
    }

    /**
     * Names that are clear and point at the given cell are marked as errors. Only if at least one
     * was marked is the formula rendered without '=' and parsed again. A parse failure keeps the
     * previous compiled formula.
     */
    protected void reparseFormulas(CacheValue paramCell, FormulaItemParser paramSeries)
    {
      boolean bool = false;

      for (int i = 0; i < getNameCount(); i++)
      {
        ReferenceToken localNameReference = getName(i);
        if ((localNameReference.isClear()) && (localNameReference.getBaseRef() == paramCell))
        {
          bool = true;
          localNameReference.setNameError(true);
        }
      }

      if (bool)
      {
        Book localBook = paramSeries.getPivot().getBook();
        LocaleInfo localA_2 = localBook.getGroup().getBasicLocaleInfo();
        CalcEngine localCalcEngine = localBook.getCalcEngine();
        try
        {
          Formula localCompiledFormula = localCalcEngine.parse(getFormulaText(paramSeries, localA_2, false), localBook, paramSeries, null, localA_2);

          setFormula(localCompiledFormula);
        }
        catch (FormulaParseException localException)
        {
        }
      }
    }
  }

  /**
   * Typed array of calculated entries. The element class is loaded once and cached in the static
   * field.
   */
  public static class Array extends CopyableSharedArray
  {
    private CalculatedBase[] elements;

    public Array()
    {
      super(CalculatedBase.calculatedBaseClass == null ? (CalculatedBase.calculatedBaseClass = ClassLookup.classForName("pivot.CalculatedBase")) : CalculatedBase.calculatedBaseClass);
    }

    /**
     * Keeps a typed view of the backing store so getElement needs no cast.
     */
    protected void setBackingArray(Object[] paramArrayOfObject)
    {
      super.setBackingArray(paramArrayOfObject);

      this.elements = ((CalculatedBase[])paramArrayOfObject);
    }

    protected CalculatedBase getElement(int paramInt)
    {
      return this.elements[paramInt];
    }

    /**
     * Every element must have a non-null formula here.
     */
    protected void markAllUsed()
    {
      for (int i = 0; i < getSize(); i++)
        getElement(i).formula.setUsed();
    }

    public CopyableSourceNode newInstance(NodeCopyContext paramUndoContext)
    {
      return new Array();
    }
  }
}
