package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Sheet;
import com.mirafen.util.ShapeOperationException;

/**
 * Actions on the pivot area under the current selection. Moves, grouping and showing or hiding
 * detail act on the field passed in.
 */
public abstract interface PivotControl
{
  public abstract PivotFieldApi getField()
    throws PivotStateException, CellException;

  public abstract void move(PivotSelectionActions.EMoveType paramEMoveType, PivotFieldApi paramPivotTable)
    throws ShapeOperationException, PivotEditException, PivotRangeException, PivotStateException, CellException;

  public abstract boolean isPivotSelection();

  public abstract boolean isPivotLabelSelection();

  public abstract boolean isPivotDataSelection();

  public abstract void setPivotSelectionType(boolean paramBoolean1, boolean paramBoolean2)
    throws PivotStateException, PivotException;

  public abstract void group(PivotFieldApi paramPivotTable)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract void ungroup(PivotFieldApi paramPivotTable)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract boolean canShowHideDetail(int paramInt1, int paramInt2);

  public abstract void showDetail(PivotFieldApi paramPivotTable)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract Sheet showDetail(int paramInt1, int paramInt2)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract void hideDetail(PivotFieldApi paramPivotTable)
    throws PivotRangeException, PivotStateException, CellException;

  public abstract void showInnerDetail(PivotFieldApi paramPivotTable1, PivotFieldApi paramPivotTable2)
    throws ShapeOperationException, PivotEditException, PivotRangeException, PivotStateException, CellException;

  public abstract PivotItemApi[] getItems(PivotFieldApi paramPivotTable)
    throws PivotStateException, CellException;

  /**
   * Takes the same move type and field as move, so a caller can check a move before making it.
   */
  public abstract boolean canMove(PivotSelectionActions.EMoveType paramEMoveType, PivotFieldApi paramPivotTable)
    throws PivotRangeException, CellException;

  public abstract boolean containsDataLine();

  public abstract boolean containsFieldTitle();

  public abstract boolean containsGrandTotal();

  public abstract boolean containsSubtotal();

  public abstract boolean containsBlankLine();

  public abstract void hide()
    throws ShapeOperationException, PivotRangeException, PivotStateException, CellException;

  /**
   * Each move type is its own instance, so comparing by reference tells the four apart.
   */
  public static final class EMoveType extends com.mirafen.util.EnumConstant
  {
    public static final EMoveType eToBeginning = new EMoveType();
    public static final EMoveType eToPrevious = new EMoveType();
    public static final EMoveType eToNext = new EMoveType();
    public static final EMoveType eToEnd = new EMoveType();
  }
}
