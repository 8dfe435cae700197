package pivot;

import com.mirafen.spreadsheet.Controller;
import com.mirafen.ss.SSView;

/**
 * What the mouse tools of a pivot range work through: the sheet controller that owns them, the
 * sheet view and the view that frames the selected pivot range.
 */
interface GridContext
{
    /** The sheet controller; the tools' double clicks and positions go through it. */
    Controller getGrid();

    /** The sheet view the tools act on. */
    SSView getView();

    /** The sheet view whose active sheet holds the pivot ranges. */
    SSView getSheetDoc();

    /** The view that frames the selected pivot range and holds its pivot selection. */
    PivotSelectionPainter getPivotView();
}
