package com.mirafen.ss;

import com.mirafen.drawing.SelectionHost;
import com.mirafen.drawing.SelectionManager;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.spreadsheet.CellAddress;
import com.mirafen.spreadsheet.CellRef;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.Copyable;
import com.mirafen.util.LocaleInfo;

/**
 * The selection of one pane of a sheet view: the selected areas on the view's sheet, the active
 * cell and the anchor cell that an extended selection started from, whether whole rows, columns
 * or the sheet were picked through the headings, the extra range that tools such as the pivot
 * table mark beside it, and the selected shapes.
 */
public class Selection extends LockResult implements SelectionHost, CopyTarget
{
    /** The view info of the pane that this selection belongs to. */
    public final SheetViewInfo view;

    /** The cell that entries go to. */
    public final CellAddress activeCell = new CellAddress();

    /** The corner that an extended selection moves: the one opposite the active cell. */
    public final CellAddress extentCell = new CellAddress();

    private final Region extraRange = new Region();

    private boolean rowHeaderSelected;

    private boolean colHeaderSelected;

    private boolean topLeftHeaderSelected;

    private SelectionManager drawingSelection;

    /** The pivot table selection that tools lay onto this selection; made on first use. */
    private pivot.PivotSelection pivotSelection;

    /** The selected characters of the active cell's text, start and end; -1 for none. */
    public int textSelStart = -1;

    public int textSelEnd = -1;

    /** True while the selected range is dragged to a new place. */
    public boolean moving;

    public Selection(SheetViewInfo view)
    {
        super(view.getSheet().getGroup());
        this.view = view;
        add(view.getSheet());
        add(0, 0);
    }

    /**
     * A copy of this selection for another view info.
     */
    public Selection clone(SheetViewInfo newOwner)
    {
        Selection copy = new Selection(newOwner);
        copy.copy(this, null);
        return copy;
    }

    /**
     * Takes over the areas, the active and anchor cells and the heading flags of another
     * selection.
     */
    public void copy(Selection source, ComputeContext context)
    {
        super.copy(source, context);
        if (getSheetCount() == 0)
            add(view.getSheet());
        activeCell.copy(source.activeCell);
        extentCell.copy(source.extentCell);
        rowHeaderSelected = source.rowHeaderSelected;
        colHeaderSelected = source.colHeaderSelected;
        topLeftHeaderSelected = source.topLeftHeaderSelected;
        extraRange.clear();
        for (int i = 0; i < source.extraRange.getAreaCount(); i++)
            extraRange.add(source.extraRange.getAreaConst(i));
        textSelStart = source.textSelStart;
        textSelEnd = source.textSelEnd;
    }

    /**
     * Empties the areas, the heading flags, the extra range and the shape selection; the sheet
     * stays.
     */
    @Override
    public void clear()
    {
        clearAreas();
        rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
        extraRange.clear();
        textSelStart = textSelEnd = -1;
        clearDrawingSelection();
    }

    private void changed()
    {
        view.modified(256);
    }

    // ---- the active cell

    public int getActiveRow()
    {
        return activeCell.getRow();
    }

    public int getActiveCol()
    {
        return activeCell.getCol();
    }

    public CellRef getActiveCellConst()
    {
        return activeCell;
    }

    public int getActiveAnchorRow()
    {
        return extentCell.getRow();
    }

    public int getActiveAnchorCol()
    {
        return extentCell.getCol();
    }

    public int getExtentRow()
    {
        return extentCell.getRow();
    }

    public int getExtentCol()
    {
        return extentCell.getCol();
    }

    /**
     * True when no cell is selected.
     */
    public boolean isEmptySelection()
    {
        return getAreaCount() == 0;
    }

    /**
     * Moves the active cell to the next cell of the selection, along the row (horizontal) or
     * down the column, backward or forward, going on to the next area at an area's end. A
     * selection of one cell moves as a whole.
     */
    public void advanceActiveCell(boolean horizontal, boolean backward)
    {
        int step = backward ? -1 : 1;
        if (getAreaCount() == 0 || isSingleCell())
        {
            int row = getActiveRow() + (horizontal ? 0 : step);
            int col = getActiveCol() + (horizontal ? step : 0);
            setSelection(row, col, row, col, row, col, row, col);
            return;
        }
        int index = 0;
        for (int i = 0; i < getAreaCount(); i++)
        {
            if (getAreaConst(i).contains(getActiveRow(), getActiveCol(), getActiveRow(), getActiveCol()))
            {
                index = i;
                break;
            }
        }
        TAreaConst area = getAreaConst(index);
        int row = getActiveRow();
        int col = getActiveCol();
        if (horizontal)
        {
            col += step;
            if (col > area.getCol2() || col < area.getCol1())
            {
                col = backward ? area.getCol2() : area.getCol1();
                row += step;
            }
        }
        else
        {
            row += step;
            if (row > area.getRow2() || row < area.getRow1())
            {
                row = backward ? area.getRow2() : area.getRow1();
                col += step;
            }
        }
        if (!area.contains(row, col, row, col))
        {
            index = (index + step + getAreaCount()) % getAreaCount();
            area = getAreaConst(index);
            row = backward ? area.getRow2() : area.getRow1();
            col = backward ? area.getCol2() : area.getCol1();
        }
        activeCell.set(row, col);
        changed();
    }

    /**
     * Stretches the last area from the active cell to row and col, which become the extent cell.
     */
    public void extend(int row, int col)
    {
        row = clamp(row, view.getMaxRow());
        col = clamp(col, view.getMaxCol());
        int last = getAreaCount() - 1;
        TArea area = last >= 0 ? getArea(last) : add(row, col);
        area.set(Math.min(getActiveRow(), row), Math.min(getActiveCol(), col), Math.max(getActiveRow(), row),
                Math.max(getActiveCol(), col));
        extentCell.set(row, col);
        rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
        changed();
    }

    /**
     * Takes over another selection without telling the view.
     */
    public void silentCopy(Selection source, ComputeContext context)
    {
        copy(source, context);
    }

    /**
     * Moves the active cell. A cell outside the selected areas becomes the whole selection.
     */
    public void setActiveCell(int row, int col)
    {
        if (getAreaCount() == 0 || !contains(row, col))
        {
            setSelection(row, col, row, col, row, col, row, col);
            return;
        }
        activeCell.set(row, col);
        extentCell.set(row, col);
        changed();
    }

    /**
     * The active cell as a range of its own.
     */
    public LockResult getActiveCellRange()
    {
        return new LockResult(view.getSheet(), new TArea(getActiveRow(), getActiveCol(), getActiveRow(), getActiveCol()));
    }

    // ---- the areas

    public boolean contains(int row, int col)
    {
        return getRegion().contains(row, col);
    }

    public boolean setSelection(int row, int col)
    {
        return setSelection(row, col, row, col, row, col, row, col);
    }

    public boolean setSelection(int row1, int col1, int row2, int col2)
    {
        return setSelection(row1, col1, row2, col2, row1, col1, row2, col2);
    }

    /**
     * Makes the selection one area with the given active and anchor cells, kept within the
     * sheet's bounds. Returns false only where the selection is refused (moveSelectionTo then
     * steps toward it); the selection it already is stays as it is and is taken.
     */
    public boolean setSelection(int row1, int col1, int row2, int col2, int activeRow, int activeCol, int anchorRow,
            int anchorCol)
    {
        int maxRow = view.getMaxRow();
        int maxCol = view.getMaxCol();
        int r1 = clamp(Math.min(row1, row2), maxRow);
        int r2 = clamp(Math.max(row1, row2), maxRow);
        int c1 = clamp(Math.min(col1, col2), maxCol);
        int c2 = clamp(Math.max(col1, col2), maxCol);
        int ar = clamp(activeRow, maxRow);
        int ac = clamp(activeCol, maxCol);
        int nr = clamp(anchorRow, maxRow);
        int nc = clamp(anchorCol, maxCol);
        boolean same = getAreaCount() == 1 && getRow1() == r1 && getCol1() == c1 && getRow2() == r2
                && getCol2() == c2 && getActiveRow() == ar && getActiveCol() == ac
                && getActiveAnchorRow() == nr && getActiveAnchorCol() == nc;
        if (same)
            return true;
        clearAreas();
        add(r1, c1, r2, c2);
        activeCell.set(ar, ac);
        extentCell.set(nr, nc);
        rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
        changed();
        return true;
    }

    private static int clamp(int value, int max)
    {
        return value < 0 ? 0 : (value > max ? max : value);
    }

    /**
     * Makes the areas of the region the selection; the active cell goes to the first area's top
     * left cell.
     */
    public void setSelection(Region region)
    {
        if (region == null || region.getAreaCount() == 0)
            return;
        clearAreas();
        for (int i = 0; i < region.getAreaCount(); i++)
            add(region.getAreaConst(i));
        TAreaConst first = region.getAreaConst(0);
        activeCell.set(first.getRow1(), first.getCol1());
        extentCell.set(first.getRow1(), first.getCol1());
        rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
        changed();
    }

    /**
     * Adds an area to the selection.
     */
    public void addSelection(TAreaConst area)
    {
        add(area);
        changed();
    }

    /**
     * Widens each area to whole rows.
     */
    public void setToRowMode()
    {
        for (int i = 0; i < getAreaCount(); i++)
        {
            TArea area = getArea(i);
            area.setCol1(0);
            area.setCol2(view.getMaxCol());
        }
    }

    /**
     * The areas as reference text, such as "A1:B2,D4", in the locale's list separator.
     */
    public CharBuffer areasToText(LocaleInfo locale)
    {
        return areasToText(locale, new CharBuffer());
    }

    /**
     * Appends the areas' reference text to text and returns it.
     */
    public CharBuffer areasToText(LocaleInfo locale, CharBuffer text)
    {
        char separator = locale != null ? locale.m_ctAutoFillSeparator.m_ch : ',';
        for (int i = 0; i < getAreaCount(); i++)
        {
            TAreaConst area = getAreaConst(i);
            if (i > 0)
                text.append(separator);
            Helpers.formatArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false, false, false, false,
                    false, text);
        }
        return text;
    }

    /**
     * Whether the view shows the cell selection.
     */
    public boolean isShowableSelection()
    {
        return view.getShowSelections() != 0 && getAreaCount() > 0;
    }

    /**
     * A protected sheet that lets no locked cell be selected gives up the heading selections.
     */
    public void checkProtection()
    {
        Sheet sheet = view.getSheet();
        if (sheet.isProtected() && sheet.isCellLocked(getActiveRow(), getActiveCol()))
        {
            rowHeaderSelected = colHeaderSelected = topLeftHeaderSelected = false;
            changed();
        }
    }

    // ---- headings

    public boolean isRowHeaderSelected()
    {
        return rowHeaderSelected;
    }

    public void setRowHeaderSelected(boolean selected)
    {
        rowHeaderSelected = selected;
        changed();
    }

    public boolean isColHeaderSelected()
    {
        return colHeaderSelected;
    }

    public void setColHeaderSelected(boolean selected)
    {
        colHeaderSelected = selected;
        changed();
    }

    public boolean isTopLeftHeaderSelected()
    {
        return topLeftHeaderSelected;
    }

    public void setTopLeftHeaderSelected(boolean selected)
    {
        topLeftHeaderSelected = selected;
        changed();
    }

    public void setHeadersSelected(boolean rows, boolean cols, boolean all)
    {
        rowHeaderSelected = rows;
        colHeaderSelected = cols;
        topLeftHeaderSelected = all;
        changed();
    }

    // ---- extra range and text

    /**
     * The cells that a tool marks beside the selection, such as the parts of a pivot table that
     * belong to the selected field.
     */
    public Region getExtraRange()
    {
        return extraRange;
    }

    /**
     * Tells the view that the selection or its extra range was changed from outside.
     */
    public void checkHooks()
    {
        changed();
    }

    /**
     * Brings the areas and the active and extent cells back within the view's bounds, as after
     * the sheet's size changed; an empty selection becomes the active cell.
     */
    public void revalidate()
    {
        int maxRow = view.getMaxRow();
        int maxCol = view.getMaxCol();
        for (int i = 0; i < getAreaCount(); i++)
        {
            TArea area = getArea(i);
            area.set(clamp(area.getRow1(), maxRow), clamp(area.getCol1(), maxCol), clamp(area.getRow2(), maxRow),
                    clamp(area.getCol2(), maxCol));
        }
        activeCell.set(clamp(getActiveRow(), maxRow), clamp(getActiveCol(), maxCol));
        extentCell.set(clamp(getExtentRow(), maxRow), clamp(getExtentCol(), maxCol));
        if (getAreaCount() == 0)
            add(getActiveRow(), getActiveCol());
    }

    /**
     * Tells the view to show the selection again, as after a drag.
     */
    public void refresh()
    {
        changed();
    }

    /** Ends the drag feedback of the range, as when the view's painters are made anew. */
    public void resetPaint()
    {
        moving = false;
    }

    public void setTextSelection(Sheet sheet, int start, int end)
    {
        textSelStart = start;
        textSelEnd = end;
        changed();
    }

    /**
     * Whether characters of the active cell's text on the given sheet are selected: textSelStart
     * to textSelEnd, both included.
     */
    public boolean hasTextSelection(Sheet sheet)
    {
        return sheet == view.getSheet() && textSelStart >= 0 && textSelEnd >= textSelStart;
    }

    /**
     * 1 while the active cell's text on the given sheet is being edited (a text position is set),
     * else 0.
     */
    public int getEditMode(Sheet sheet)
    {
        return sheet == view.getSheet() && textSelStart >= 0 ? 1 : 0;
    }

    // ---- shapes

    public SelectionManager getDrawingSelection()
    {
        if (drawingSelection == null)
            drawingSelection = new SelectionManager(this);
        return drawingSelection;
    }

    /**
     * Drops the shape selection; the next getDrawingSelection makes a new one for the sheet's
     * current drawing.
     */
    public void destroyDrawingSelection()
    {
        drawingSelection = null;
    }

    public void clearDrawingSelection()
    {
        if (drawingSelection != null)
            drawingSelection.clearSelection();
    }

    // ---- pivot table selection

    /**
     * The pivot table selection of this selection, checked first against the pivot ranges and
     * fields that are still there.
     */
    public pivot.PivotSelection getPivotRangeSelection()
    {
        pivot.PivotSelection selection = getPivotRangeSelectionDirect();
        selection.validate();
        return selection;
    }

    /**
     * The pivot table selection of this selection as it stands, without checking it.
     */
    public pivot.PivotSelection getPivotRangeSelectionDirect()
    {
        if (pivotSelection == null)
            pivotSelection = new pivot.PivotSelection(this);
        return pivotSelection;
    }

    // ---- copies

    /**
     * A new selection for the copy of this one's view info in context (this view info when it
     * was not copied there).
     */
    @Override
    public Copyable newInstance(ComputeContext context)
    {
        Object viewCopy = context.getDstCopy(view);
        return new Selection(viewCopy instanceof SheetViewInfo ? (SheetViewInfo) viewCopy : view);
    }

    @Override
    public void copy(CopySource source, ComputeContext context)
    {
        copy((Selection) source, context);
    }

    /**
     * The copy of this selection in context, made and recorded there when there is none.
     */
    @Override
    public CopyTarget getDstCopy(ComputeContext context)
    {
        return (CopyTarget) CopyTarget.super.getDstCopy(context);
    }

    @Override
    public ShapeDrawing getDrawing()
    {
        return view.getSheet().getDrawingImpl();
    }

    @Override
    public void drawingSelectionChanged()
    {
        changed();
    }
}
