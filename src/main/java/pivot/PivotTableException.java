/*
 * Gives pivot table edits a fixed set of rejection kinds, each a shared static EType built from
 * PivotResources and a numeric id, and an exception that carries one of those kinds up through the
 * EditException base. Callers pick a constant and pass it to the constructor, and the exception
 * stores nothing besides that kind.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.TypedCellException;

/**
 * Thrown when a pivot table operation is rejected. Its kind is one of the EType constants below,
 * each tied to PivotResources by a numeric id. The ids do not follow declaration order, so a new
 * constant's id cannot be derived from its position.
 */
public class PivotTableException extends com.mirafen.util.EditException
{
  /**
   * No two of the twenty-four ids in this class are equal, and the ids leave gaps between them, so
   * a new kind needs an id not already used here, since reusing one would make two kinds share the
   * same resource id.
   */
  public static final CellException.EType eAllItemsHidden = new CellException.EType(PivotResources.class, 1073741841);
  public static final CellException.EType eCannotChangeThisPart = new CellException.EType(PivotResources.class, 1073741829);
  public static final CellException.EType eNoFormulasAllowed = new CellException.EType(PivotResources.class, 1073741828);
  public static final CellException.EType eNoNullName = new CellException.EType(PivotResources.class, 1073741827);
  public static final CellException.EType eNotAnItem = new CellException.EType(PivotResources.class, 1073741830);
  public static final CellException.EType ePartialChange = new CellException.EType(PivotResources.class, 1073741826);
  public static final CellException.EType eMustUngroup = new CellException.EType(PivotResources.class, 1073741845);
  public static final CellException.EType eFieldUsedMultipleTimes = new CellException.EType(PivotResources.class, 1073741865);
  public static final CellException.EType eCannotUseCustomSubtotals = new CellException.EType(PivotResources.class, 1073741864);
  public static final CellException.EType eBadFormula = new CellException.EType(PivotResources.class, 1073741847);
  public static final CellException.EType eTooManyItems = new CellException.EType(PivotResources.class, 1073741860);
  public static final CellException.EType eTooManyColumnItems = new CellException.EType(PivotResources.class, 1073741861);
  public static final CellException.EType eTooManyRowsColumns = new CellException.EType(PivotResources.class, 1073741867);
  public static final CellException.EType eCircularFields = new CellException.EType(PivotResources.class, 1073741868);
  public static final CellException.EType eFieldNotInPageArea = new CellException.EType(PivotResources.class, 1073741870);
  public static final CellException.EType eFieldNotCalcField = new CellException.EType(PivotResources.class, 1073741871);
  public static final CellException.EType eFieldNotCalcItem = new CellException.EType(PivotResources.class, 1073741872);
  public static final CellException.EType eItemFormulaWithIndexName = new CellException.EType(PivotResources.class, 1073741869);
  public static final CellException.EType ePivotRangesOverlap = new CellException.EType(PivotResources.class, 1073741874);
  public static final CellException.EType eNotOverwritingValues = new CellException.EType(PivotResources.class, 1073741875);
  public static final CellException.EType eCantMoveItemsWhenSorting = new CellException.EType(PivotResources.class, 1073741876);

  /**
   * The two kinds below sit apart from the list above but are built the same way, each with an id
   * of its own.
   */
  public static final CellException.EType eEndingLessThanStart = new CellException.EType(PivotResources.class, 1073741838);

  public static final CellException.EType eIncrementNotPositive = new CellException.EType(PivotResources.class, 1073741839);

  /**
   * This is the last kind declared here, and its id is higher than any other in the class.
   */
  public static final CellException.EType eCannotSummarizeCalcField = new CellException.EType(PivotResources.class, 1073741877);

  /**
   * The type carries the whole failure, and this class adds no state of its own.
   */
  public PivotTableException(CellException.EType type)
  {
    // The type is passed to the base constructor as given, and nothing here checks it for null.
    super(type);
  }
}
