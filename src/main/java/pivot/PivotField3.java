package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Sheet;
import com.mirafen.util.ShapeException;
import com.mirafen.util.TypeSafeEnum;

public interface PivotField3 {
    /**
     * Each direction is one shared instance, so directions are compared by identity, as
     * PivotSummary.canMove does with ==.
     */
    final class EMoveType extends TypeSafeEnum {
        public static final EMoveType eToBeginning = new EMoveType();
        public static final EMoveType eToPrevious = new EMoveType();
        public static final EMoveType eToNext = new EMoveType();
        public static final EMoveType eToEnd = new EMoveType();
    }

    // ----------------------------Actions-----------------------------------------//

    /**
     * Hides the field.
     */
    void hide() throws ShapeException, PivotRangeException, PivotException2, CellException;

    boolean canMove(EMoveType type, PivotField2 field) throws PivotRangeException, CellException;

    /**
     * Takes the same direction values that canMove checks, plus the field to move.
     */
    void move(EMoveType type, PivotField2 field) throws PivotRangeException, PivotException2, PivotTableException, CellException, ShapeException;

    void setPivotSelectionType(boolean dataSelection, boolean labelSelection) throws PivotException2;

    boolean isPivotSelection();

    boolean isPivotDataSelection();

    boolean isPivotLabelSelection();

    boolean containsGrandTotal();

    boolean containsSubtotal();

    boolean containsBlankLine();

    boolean containsDataLine();

    boolean containsFieldTitle();

    // ---------------------------------- Group edit/control-----------------------//

    void group(PivotField2 field) throws PivotRangeException, PivotException2, CellException;

    void ungroup(PivotField2 field) throws PivotRangeException, PivotException2, CellException;

    void hideDetail(PivotField2 field) throws PivotRangeException, PivotException2, CellException;

    void showDetail(PivotField2 field) throws PivotRangeException, PivotException2, CellException;

    void showInnerDetail(PivotField2 field, PivotField2 innerField) throws PivotRangeException, PivotException2, ShapeException, PivotTableException, CellException;

    Sheet showDetail(int row, int col) throws PivotRangeException, PivotException2, CellException;

    boolean canShowHideDetail(int row, int col);

    PivotField2 getField() throws PivotException2, CellException;

    PivotItemApi[] getItems(PivotField2 field) throws PivotException2, CellException;
}
