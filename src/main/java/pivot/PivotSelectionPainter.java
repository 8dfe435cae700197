/*
 * Draws frames around the pivot areas of one spreadsheet view and keeps each pane's pivot
 * selection current. A change in the book's pivot group invalidates the pivot selection of every
 * pane. getSelectedPivotRange finds the pivot range under the active cell. The frame pass in paint
 * runs per visible pane: it clips to the pane's cell area and hands each area to paintArea, which
 * trims, locates and frames it. Copying this view is refused.
 */
package pivot;

import com.mirafen.mvc.BaseView;
import com.mirafen.paint.DeviceContext;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.Book;
import com.mirafen.ss.BookViewInfo;
import com.mirafen.ss.SheetPainter;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.ChangeListener;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

public class PivotSelectionPainter extends BaseView implements ChangeListener
{
    transient private SSView view;

    /**
     * Indexed by pane number 0 to 3, matching the loop bounds in onChanged and paint.
     */
    transient private PivotPane painters[];
    /**
     * Reused for each pane to receive its cell-area clip before that clip is saved on the device
     * context.
     */
    transient private IntRect clipRect;
    /**
     * Working area shared across paintArea calls; it holds an area's selection and is trimmed for
     * drop zones before framing.
     */
    transient private TArea scratchArea;
    /**
     * Pixel rectangle of the current area, reset to zero and refilled on each paintArea call.
     */
    transient private IntRect cellRect;

    /**
     * The frame view of the pivot ranges of view: it paints on the view's adapter, keeps a pane
     * painter for each of the four panes, and follows the changes of the book's pivot ranges.
     */
    public PivotSelectionPainter(SSView view)
    {
        super(view.getBook(), view.getAdapter());
        this.view = view;
        painters = new PivotPane[4];
        for (int i = 0; i < painters.length; i++)
            painters[i] = new PivotPane(view, i);
        clipRect = new IntRect();
        scratchArea = new TArea();
        cellRect = new IntRect();
        view.getBook().getPivotGroupImpl().addChangeListener(this);
    }

    protected Copyable sharedNewInstance(ComputeContext pvt)
    {
        // Copying is refused, so this view cannot be duplicated through the shared-copy path.
        throw new UnsupportedOperationException();
    }

    protected final void sharedCopy(CopySource srcAc, ComputeContext pvt)
    {
        throw new UnsupportedOperationException();
    }

    //********************************************************************************
    //
    // Simple functions
    //
    //********************************************************************************

    Book getBook()
    {
        return view.getBook();
    }

    Sheet getSheet()
    {
        return view.getSheet();
    }

    /**
     * provide function for getting the view
     */
    protected SSView getView()
    {
        return view;
    }

    //********************************************************************************
    //
    // Events handlers
    //
    //********************************************************************************

    /**
     * Implements the ChangeListener interface.
     */
    public void onChanged(ChangeListener.Event pEvent, Object appData)
    {
        // for every selection
        for (int i = 0; i < 4; i++)
        {
            // Read through the per-pane getter, so all four panes are visited, not only the
            // current one.
            PivotSelection selection = getSelectionDirect(i);

            if (selection.isControlling())
                // invalidate range, revalidate area
                selection.invalidateSSRange();
            else
                // invalidate area
                selection.invalidate();
        }
    }

    //********************************************************************************
    //
    // Selection events
    //
    //********************************************************************************

    public PivotRangeImpl getSelectedPivotRange()
    {
        Book book = getBook();
        BookViewInfo bookViewInfo = view.getBookViewInfo();
        int numSelected = 0;
        // Counts selected sheets; with none, or with several such as two grouped sheets, no range
        // is returned.
        for (int i = 0; i < book.getSheetCount(); i++)
        {
            if (bookViewInfo.isSheetSelected(i))
                numSelected++;
        }

        if (numSelected != 1)
            return null;

        // check if selection lies in a pivot range
        Selection selection = view.getSheetViewInfo().getSelection();
        int r = selection.getActiveRow();
        int c = selection.getActiveCol();

        Sheet sheet = getSheet();
        int numPivotRanges = sheet.getPivotRangeCount();
        // Scans from the last range down, so where ranges overlap at the active cell the one with
        // the highest index wins.
        for (int i = numPivotRanges; --i >= 0;)
        {
            PivotRangeImpl pivotImpl = sheet.getPivotRangeImpl(i);
            if (pivotImpl.containsCell(r, c))
            {
                return pivotImpl;
            }
        }
        return null;
    }

    //********************************************************************************
    //
    // Selection events
    //
    //********************************************************************************

    public PivotSelection getSelection()
    {
        return view.getSelection().getPivotRangeSelection();
    }

    public PivotSelection getSelectionDirect(int paneIndex)
    {
        return view.getSelection(paneIndex).getPivotRangeSelectionDirect();
    }

    //********************************************************************************
    //
    // Painting
    //
    //********************************************************************************

    private void paintArea(DeviceContext dc, int x, int y, int width, int height, int paneIndex, SheetPainter vv, PivotArea area)
    {
        // A positive hide count leaves the area without a frame.
        if (area.getHideCount() > 0)
            return;// nothing to paint

        scratchArea.copy(area.getSelectionArea());

        // limit the frame to a fixed block
        if (area.isDropZone())
        {
            // Caps a drop zone at 13 rows and 6 columns from its top-left cell: rows 10 to 40
            // become 10 to 22, and columns 2 to 4 stay as they are.
            scratchArea.setRow2(Math.min(scratchArea.getRow2(), scratchArea.getRow1()+12));
            scratchArea.setCol2(Math.min(scratchArea.getCol2(), scratchArea.getCol1()+5));
        }

        SSView view = getView();
        // Skips the area when its bottom row lies above the pane's top row or its right column
        // lies left of the pane's left column.
        if (scratchArea.getRow2() >= view.getTopRow(paneIndex)
                && scratchArea.getCol2() >= view.getLeftCol(paneIndex))
        {
            cellRect.set(0,0,0,0);
            // The far corner is passed as one past row2 and col2, with every sub-cell offset 0.
            vv.rangeToPos(scratchArea.getRow1(), (short)0, scratchArea.getCol1(), (short)0,
                      scratchArea.getRow2()+1, (short)0, scratchArea.getCol2()+1, (short)0, cellRect);
            IntRect paneRect = vv.getRect();
            // Frames only when the area's rectangle meets the pane rectangle, using the area's own
            // frame style.
            if (cellRect.intersects(paneRect.left, paneRect.top, paneRect.right, paneRect.bottom))
                painters[paneIndex].paintFrame(dc, x, y, width, height,
                        scratchArea, area.getFrameStyle());
        }
    }

    private SheetPainter painterOf(int vv)
    {
        return getView().getPainter(vv);
    }

    public void paint(DeviceContext dc, int OriginX, int OriginY, int clipWidth, int clipHeight)
    {
        super.paint(dc, OriginX, OriginY, clipWidth, clipHeight);

        // painting of the pivot frames is switched off
        if (0 == 0)
            return;

        PivotRangeImpl pivotRange = getSelectedPivotRange();
        if (pivotRange == null)
            return;

        SSView spv = getView();
        for (int paneIndex = 0; paneIndex < 4; paneIndex++)
        {
            // Hidden panes are skipped, so no clip is saved or restored for them.
            if (!spv.isVisiblePane(paneIndex))
                continue;

            SheetPainter vv = painterOf(paneIndex);
            vv.getCellAreaClipRect(clipRect);
            vv = spv.getPainter(paneIndex);

            // orientation of the data field area
            DataFieldArea dataFieldArea = pivotRange.getDataFieldArea();
            int orientation = dataFieldArea.getOrientation();


            // The clip saved here is restored at the end of the same pass, so one pane's clip does
            // not carry into the next.
            dc.saveClip(clipRect);
            // Data, row and column areas are framed only when the data field area reports
            // orientation 0; the page area below is framed in every case.
            if (orientation == 0)
            {
                paintArea(dc, OriginX, OriginY, clipWidth, clipHeight, paneIndex, vv, dataFieldArea);
                paintArea(dc, OriginX, OriginY, clipWidth, clipHeight, paneIndex, vv, pivotRange.getRowArea());
                paintArea(dc, OriginX, OriginY, clipWidth, clipHeight, paneIndex, vv, pivotRange.getColumnArea());
            }
            paintArea(dc, OriginX, OriginY, clipWidth, clipHeight, paneIndex, vv, pivotRange.getPageArea());

            // restore clip box back again
            dc.restoreClip();
        }
    }
}
