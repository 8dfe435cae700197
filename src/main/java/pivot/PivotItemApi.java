/*
 * Declares the operations on a pivot item: reading and setting its name, formula, position, detail
 * display and visibility, reading its source name and kind, and taking or releasing the lock.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.ShapeException;

/**
 * The public face of a pivot item. Every call takes the lock of the item's range.
 */
public interface PivotItemApi
{
    String getFormula();
    String getFormulaLocal();
    void getLock();
    String getName();
    String getSourceName();
    int getPosition();
    boolean isCalculated();
    boolean isShowingDetail();
    boolean isSummary();
    boolean isVisible();
    void releaseLock();
    void setFormula(String formula) throws CellException;
    void setFormulaLocal(String formula) throws CellException;
    void setName(String name) throws CellException;
    /**
     * Callers must handle or declare each of these five checked exception types when moving an
     * item.
     */
    void setPosition(int position) throws ShapeException, PivotRangeException, PivotTableException, CannotReorderException, CellException;
    void setShowDetail(boolean showDetail) throws CellException;
    void setVisibility(boolean visible) throws CellException;
}
