/*
 * Declares the operations on a pivot selection: reading and moving its field, grouping and
 * ungrouping, showing or hiding detail, listing a field's items, hiding, and queries about what
 * the selection contains. Failures are reported through pivot-specific checked exceptions or
 * CellException.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Sheet;
import com.mirafen.util.ShapeOperationException;

public abstract interface PivotControl
{
  public abstract PivotFieldApi getField()
    throws PivotStateException, CellException;

  public abstract void move(PivotSelectionActions.EMoveType moveType, PivotFieldApi field)
    throws ShapeOperationException, PivotEditException, PivotRangeException, PivotStateException, CellException;

  public abstract boolean isPivotSelection();

  public abstract boolean isPivotLabelSelection();

  public abstract boolean isPivotDataSelection();

  public abstract void setPivotSelectionType(boolean showLabels, boolean showData)
    throws PivotStateException, PivotException;

  public abstract void group(PivotFieldApi field)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract void ungroup(PivotFieldApi field)
    throws PivotRangeException, PivotStateException, CellException;

  /**
   * Checks a single cell, given by row and column, rather than a field.
   */
  public abstract boolean canShowHideDetail(int row, int col);

  public abstract void showDetail(PivotFieldApi field)
    throws PivotRangeException, PivotStateException, CellException;

  /**
   * Takes a cell instead of a field and returns a Sheet, while the field-based overload returns
   * nothing.
   */
  public abstract Sheet showDetail(int row, int col)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract void hideDetail(PivotFieldApi field)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract void showInnerDetail(PivotFieldApi field, PivotFieldApi innerField)
    throws ShapeOperationException, PivotEditException, PivotRangeException, PivotStateException, CellException;

  public abstract PivotItemApi[] getItems(PivotFieldApi field)
    throws PivotStateException, CellException;

  /**
   * Takes the same move type and field as move.
   */
  public abstract boolean canMove(PivotSelectionActions.EMoveType moveType, PivotFieldApi field)
    throws PivotRangeException, CellException;

  public abstract boolean containsDataLine();

  public abstract boolean containsFieldTitle();

  public abstract boolean containsGrandTotal();

  public abstract boolean containsSubtotal();

  public abstract boolean containsBlankLine();

  public abstract void hide()
    throws ShapeOperationException, PivotRangeException, PivotStateException, CellException;

  /**
   * Four move targets; each constant is a separate instance created once when the class loads, so
   * constants are told apart by identity.
   */
  public static final class EMoveType extends com.mirafen.util.EnumConstant
  {
    public static final EMoveType eToBeginning = new EMoveType();
    public static final EMoveType eToPrevious = new EMoveType();
    public static final EMoveType eToNext = new EMoveType();
    public static final EMoveType eToEnd = new EMoveType();
  }
}
