/*
 * Runs the edit bar above a sheet: a text area built by the adapter's factory and, when enabled, a
 * box that shows the active cell's reference. Layout is lazy: refreshLayout marks it stale and
 * repaints, and checkLayout, run from paint and update, recomputes the reference and text
 * rectangles, clamps the row counts and position width kept in the view's BookViewInfo, and passes
 * bounds and minimized state to the text area. The line height is measured once from the text area
 * and cached. Text changes reach update(TextArea, ...) through the listener added in createPanel.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.BookViewInfo;

import com.mirafen.ss.SSView;

import app.peer.EditBarTextArea;
import ui.TextArea;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.paint.RegionRect;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class EditBar extends com.mirafen.mvc.PanelLayout
    implements Minimizable, ui.TextAreaListener
{

    /** A change of the text may change its rows, so the bar is laid out again. */
    public void update(TextArea textArea, int type, int start, int length)
    {
        // Type 4 is the only change type ignored; every other type marks the layout stale.
        if (type != 4)
        {
            refreshLayout();
        }
    }

    private BookViewInfo viewInfo()
    {
        return view.getBookViewInfo();
    }

    private boolean isMinimizeHidden()
    {
        return false;
    }

    TextArea getPanel()
    {
        return panel;
    }

    /**
     * Update editbar size, based on being minimized, number of available rows.
     * 
     * @param splitMove
     *            if true split position is relative to change; not relative to
     *            top or bottom.
     */
    public void updateEditBarSize(boolean splitMove)
    {
        BookViewInfo viewInfo = viewInfo();

        if (!viewInfo.isEditBarMinimized())
        {
            int lineHeight = getLineHeight();
            int maxRows = Math.max(1, Math.min(viewInfo.getEditBarRows(), view.getAdapter().getHeight() / lineHeight - 6));
            // Settings are only written when clamping changed the row count, so a bar that already
            // fits keeps its split.
            if (maxRows != viewInfo.getEditBarRows())
            {
                if (maxRows == 1)
                {
                    // When only one row fits, fixed sizes are stored instead of the clamped count.
                    viewInfo.setEditBarSizes(4, 1, true);
                }
                else
                {
                    // maxRows is at least 2 in this branch, so rows always equals maxRows.
                    int rows = Math.max(maxRows, 2);
                    int splitRow;
                    if (splitMove)
                    {
                        // The split moves by the change in rows: stored rows 10, split 6 and new
                        // rows 8 give 6 + 8 - 10 = 4, with a floor of 1.
                        splitRow = Math.max(1, viewInfo.getEditBarSplitRow() + rows - viewInfo.getEditBarRows());
                    }
                    else
                    {
                        // The split is kept within 1 to rows - 1: split 6 with 4 rows becomes 3.
                        splitRow = Math.max(1, Math.min(viewInfo.getEditBarSplitRow(), rows - 1));
                    }
                    viewInfo.setEditBarSizes(rows, splitRow, false);
                }
            }
        }
    }

    public void toggleMinimized()
    {
        getLock();
        BookViewInfo viewInfo = viewInfo();
        // A matrix-section edit in progress is ended before minimizing. The state only flips if no
        // such edit is still active afterwards.
        if (!viewInfo.isEditBarMinimized() && controller.isEditingMatrixSection())
        {
            controller.endEdit(true, false);
        }
        if (!controller.isEditingMatrixSection())
        {
            viewInfo.setEditBarMinimized(!viewInfo.isEditBarMinimized());
        }

        releaseLock();
    }

    public void checkLayout()
    {
        // The pending-refresh flag is read before the superclass layout pass runs.
        boolean change = refreshLayoutNeeded;
        super.checkLayout();

        // The cell-reference setting is mirrored in showCellRef, and toggling it counts as a
        // layout change.
        if (showCellRef != view.getBookViewInfo().isShowEditBarCellRef())
        {
            showCellRef = !showCellRef;
            change = true;
        }

        if (change)
        {
            BookViewInfo viewInfo = viewInfo();
            // caches the line height before laying out
            getLineHeight();

            getClientRect(bounds);
            if (bounds.width > 0)
            {
                // The position width is clamped to 0 through width - 64: a width of 300 with 280
                // stored gives 236.
                viewInfo.setEditBarPositionWidth(Math.max(0, Math.min(viewInfo.getEditBarPositionWidth(), bounds.width - (64))));
                updateEditBarSize(true);
            }
            // A hidden reference box gets left and right of 0, so the text starts at x 6. A shown
            // box spans x + 3 to x + 84, so the text starts at x + 90.
            cellRefRect.set(0, bounds.y + 2 + 1, 0, bounds.y + 2 + 1 + (getCellRefHeight() - 2));
            if (showCellRef)
            {
                cellRefRect.left = bounds.x + 3;
                cellRefRect.right = bounds.x + 84;
            }

            textRect.set(cellRefRect.right + 6, bounds.y + 2,
                bounds.x + bounds.width - 3, bounds.y + 2 + getCellRefHeight());

            // An empty or inverted rectangle leaves the text area's previous bounds in place.
            if (textRect.right > textRect.left && textRect.bottom > textRect.top)
            {
                panel.setBounds(textRect.left, textRect.top, textRect.getWidth(), textRect.getHeight());
            }
            panel.setMinimized(viewInfo.isEditBarMinimized());
            panel.setShowMinimizeButton(!isMinimizeHidden());
            controller.invalidateEdit();
        }
    }

    private EditBarTextArea createPanel()
    {
        EditBarTextArea textArea = ((com.mirafen.ss.SSViewFactory)controller.getAdapter()).createEditBarTextArea(this);
        textArea.addListener(this);
        return textArea;
    }

    public EditBar(Controller controller)
    {
        // controller must be assigned before createPanel, which reads it to reach the adapter.
        super(controller.view.getModel(), controller.getAdapter());

        this.controller = controller;
        view = controller.view;
        panel = createPanel();
        controller.setEditTarget(panel);
        add(panel, false);
    }

    protected com.mirafen.mvc.ViewBase wrapAdapter(com.mirafen.mvc.ViewBase adapter)
    {
        // The adapter that gets wrapped is the one from a sub-panel created on the given adapter,
        // not the given adapter itself.
        return super.wrapAdapter(adapter.createPanel(this, null).getAdapter());
    }

    protected CopyableNode createAdapterFor(UndoContext undoContext)
    {
        // Neither operation is supported by the edit bar; both throw.
        throw new UnsupportedOperationException();
    }

    protected void onUnsupported(ArrayValue value, UndoContext undoContext)
    {
        throw new UnsupportedOperationException();
    }

    public int getEditBarHeight()
    {
        BookViewInfo info = viewInfo();
        int rows = info.isEditBarMinimized() ? 1 : info.getEditBarRows();
        int lineHeight = getLineHeight();
        // For example, a line height of 20 with 3 rows gives 64, plus 4 when not minimized, so 68.
        // Minimized, it is 20 + 4 = 24.
        int height = lineHeight * rows + 4;
        if (!info.isEditBarMinimized())
        {
            height += 4;
        }
        return height;
    }

    /**
     * A value of 0 means the line height has not been measured yet. Once set, it is never
     * recomputed.
     */
    private int lineHeight;

    public int getLineHeight()
    {
        if (lineHeight == 0)
        {
            // The preferred height is split evenly over the rows: 60 pixels over 3 rows gives 20.
            lineHeight = panel.getPreferredSize().height / panel.getNumRows();
        }
        return lineHeight;
    }

    public int getCellRefHeight()
    {
        return getLineHeight();
    }

    public Palette getPalette()
    {
        return view.getPalette();
    }

    /**
     * Paint the edit bar.
     */
    public void paint(DeviceContextBase dc, int x, int y, int width, int height)
    {
        // Layout is checked first so that bounds and cellRefRect are current before drawing.
        checkLayout();
        dc.paint3dRect(bounds.x, bounds.y, bounds.width, bounds.height, true);

        paintCellRef(dc);
    }
    private final CharBuffer spareText3 = new CharBuffer();
    private final Bounds spareBounds = new Bounds();
    private final RegionRect spareRect1 = new RegionRect();
    private final Bounds bounds = new Bounds();
    private final RegionRect cellRefRect = new RegionRect();
    private final RegionRect spareRect2 = new RegionRect();
    private final RegionRect spareRect3 = new RegionRect();
    private EditBarTextArea panel;
    private final RegionRect spareRect4 = new RegionRect();
    private final RegionRect textRect = new RegionRect();
    private final RegionRect spareRect5 = new RegionRect();
    private final RegionRect spareRect6 = new RegionRect();
    final RegionRect spareRect7 = new RegionRect();
    final RegionRect spareRect8 = new RegionRect();
    final RegionRect spareRect9 = new RegionRect();
    final RegionRect spareRect10 = new RegionRect();

    public void update()
    {
        checkLayout();
        if (showCellRef)
        {
            // The active cell is reformatted on each call, but only the reference box is
            // invalidated, and only when its text changed.
            formattedRef.clear();
            Helpers.formatRCNr(view.getActiveRow(), view.getActiveCol(), false, false, formattedRef);
            if (!cellRefText.equals(formattedRef))
            {
                cellRefText.copy(formattedRef);
                invalidate(cellRefRect.left, cellRefRect.top, cellRefRect.getWidth(), cellRefRect.getHeight());
            }
        }
    }
    private final CharBuffer cellRefText = new CharBuffer();
    private final CharBuffer formattedRef = new CharBuffer();
    private final CharBuffer spareText1 = new CharBuffer();

    private void paintCellRef(DeviceContextBase dc)
    {
        if (showCellRef)
        {
            dc.setFont(new Font(getGroup(), "SansSerif", 200, false, false));
            dc.paint3dRect(cellRefRect.left, cellRefRect.top, cellRefRect.getWidth(), cellRefRect.getHeight(), false);
            dc.setTextColor(3);
            dc.drawText(cellRefText, cellRefRect, 1058L);
        }
    }
    private boolean showCellRef;
    private final CharBuffer spareText2 = new CharBuffer();
    private final Controller controller;
    private final SSView view;

    void refreshLayout()
    {
        // The layout is marked stale and the whole bar is repainted; the next checkLayout does the
        // recomputing.
        invalidateLayout();
        invalidate(bounds);
    }
}
