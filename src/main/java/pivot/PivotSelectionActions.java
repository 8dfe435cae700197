/*
 * Declares the actions on a pivot selection: hiding and moving a field, testing what kinds of
 * cells the selection holds, and grouping and showing or hiding the detail of fields. Every action
 * declares checked exceptions, while the query methods that return booleans declare none.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Sheet;
import com.mirafen.util.ShapeException;
import com.mirafen.util.TypeSafeEnum;

public interface PivotSelectionActions {
    /**
     * Each direction is one shared instance, so directions are compared by identity, as
     * PivotSummary.canMove does with ==.
     */
    final class EMoveType extends TypeSafeEnum {
        /**
         * Each constant is built with no argument, so only its identity tells it apart from the
         * other three.
         */
        public static final EMoveType eToBeginning = new EMoveType();
        public static final EMoveType eToPrevious = new EMoveType();
        public static final EMoveType eToNext = new EMoveType();
        public static final EMoveType eToEnd = new EMoveType();
    }

    // ----------------------------Actions-----------------------------------------//

    /**
     * Hides the field.
     */
    void hide() throws ShapeException, PivotRangeException, PivotFieldException, CellException;

    /**
     * Declares fewer exceptions than move: no PivotFieldException, PivotTableException or
     * ShapeException.
     */
    boolean canMove(EMoveType type, PivotFieldApi field) throws PivotRangeException, CellException;

    /**
     * Takes the same direction values that canMove checks, plus the field to move.
     */
    void move(EMoveType type, PivotFieldApi field) throws PivotRangeException, PivotFieldException, PivotTableException, CellException, ShapeException;

    /**
     * Sets both flags in one call and can throw PivotFieldException.
     */
    void setPivotSelectionType(boolean dataSelection, boolean labelSelection) throws PivotFieldException;

    boolean isPivotSelection();

    boolean isPivotDataSelection();

    boolean isPivotLabelSelection();

    boolean containsGrandTotal();

    boolean containsSubtotal();

    boolean containsBlankLine();

    boolean containsDataLine();

    boolean containsFieldTitle();

    // ---------------------------------- Group edit/control-----------------------//

    void group(PivotFieldApi field) throws PivotRangeException, PivotFieldException, CellException;

    void ungroup(PivotFieldApi field) throws PivotRangeException, PivotFieldException, CellException;

    void hideDetail(PivotFieldApi field) throws PivotRangeException, PivotFieldException, CellException;

    void showDetail(PivotFieldApi field) throws PivotRangeException, PivotFieldException, CellException;

    /**
     * Takes two fields and declares the widest set of exceptions in the group section, including
     * ShapeException and PivotTableException.
     */
    void showInnerDetail(PivotFieldApi field, PivotFieldApi innerField) throws PivotRangeException, PivotFieldException, ShapeException, PivotTableException, CellException;

    /**
     * Overload of showDetail that works by cell instead of by field and returns a Sheet rather
     * than void.
     */
    Sheet showDetail(int row, int col) throws PivotRangeException, PivotFieldException, CellException;

    /**
     * Takes the same row and column as showDetail(int, int) but declares no checked exceptions.
     */
    boolean canShowHideDetail(int row, int col);

    PivotFieldApi getField() throws PivotFieldException, CellException;

    PivotItemApi[] getItems(PivotFieldApi field) throws PivotFieldException, CellException;
}
