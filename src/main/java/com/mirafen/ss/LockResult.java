package com.mirafen.ss;

import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;

import com.mirafen.CellException;
import com.mirafen.spreadsheet.SheetErrorTypes;
import stream.OutputStreamSink;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;

/**
 * A range of cells that may span several sheets and several areas: the selected range of a view,
 * the range an edit or a copy works on, the region an undo restores. The areas are the same on
 * every sheet of the range. Getters such as getRow1 read the first area.
 */
public class LockResult implements AreaSet
{
    private final CellGroup group;
    private final ArrayList<Sheet> sheets = new ArrayList<Sheet>();
    private final Region areas = new Region();

    public LockResult(CellGroup group)
    {
        this.group = group;
    }

    /**
     * An empty range on one sheet.
     */
    public LockResult(Sheet sheet)
    {
        this(sheet.getGroup());
        sheets.add(sheet);
    }

    /**
     * A range of one area on one sheet.
     */
    public LockResult(Sheet sheet, TAreaConst area)
    {
        this(sheet.getGroup());
        sheets.add(sheet);
        areas.add(area);
    }

    /**
     * An empty copy of src, recorded in context as src's copy before the subclass fills it (with
     * copy(LockResult, ComputeContext)).
     */
    protected LockResult(LockResult src, ComputeContext context)
    {
        this(src.group);
        context.addDstCopy(src, this);
    }

    /**
     * The sheets and areas of a range that the API hands in, as a model range.
     */
    public static LockResult fromAPI(SelectionRange range)
    {
        try
        {
            LockResult result = new LockResult(range.getSheetCount() > 0 ? range.getSheet(0).getGroup() : null);
            for (int i = 0; i < range.getSheetCount(); i++)
            {
                result.add(range.getSheet(i));
            }
            for (int i = 0; i < range.getAreaCount(); i++)
            {
                SelectionRange area = range.getArea(i);
                result.add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
            return result;
        }
        catch (com.mirafen.CellException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public CellGroup getGroup()
    {
        return group;
    }

    /**
     * Takes the lock of the range's group; calls are paired with releaseLock.
     */
    public void getLock()
    {
        if (group != null)
            group.getLock();
    }

    public void releaseLock()
    {
        if (group != null)
            group.releaseLock();
    }

    /**
     * Called after each change of the sheets or areas; a subclass that keeps state worked out from
     * them drops it here.
     */
    protected void invalidate()
    {
    }

    // ---- sheets

    public void add(Sheet sheet)
    {
        if (!sheets.contains(sheet))
        {
            sheets.add(sheet);
            invalidate();
        }
    }

    public void clearSheets()
    {
        sheets.clear();
        invalidate();
    }

    public void removeSheet(int index)
    {
        sheets.remove(index);
        invalidate();
    }

    public int getSheetCount()
    {
        return sheets.size();
    }

    public Sheet getSheet(int index)
    {
        return sheets.get(index);
    }

    /**
     * The first sheet, or null when the range has none.
     */
    public Sheet getSheet()
    {
        return sheets.isEmpty() ? null : sheets.get(0);
    }

    public Sheet[] getSheets()
    {
        return sheets.toArray(new Sheet[sheets.size()]);
    }

    // ---- areas

    public TArea add(int row, int col)
    {
        return add(row, col, row, col);
    }

    public TArea add(int row1, int col1, int row2, int col2)
    {
        TArea area = areas.add(row1, col1, row2, col2);
        invalidate();
        return area;
    }

    public TArea add(TAreaConst area)
    {
        TArea added = areas.add(area);
        invalidate();
        return added;
    }

    public void clearAreas()
    {
        areas.clear();
        invalidate();
    }

    public void removeArea(int index)
    {
        areas.removeArea(areas.getArea(index));
        invalidate();
    }

    /**
     * Empties both the sheets and the areas.
     */
    public void clear()
    {
        clearSheets();
        clearAreas();
    }

    public int getAreaCount()
    {
        return areas.getAreaCount();
    }

    public TAreaConst getAreaConst(int index)
    {
        return areas.getAreaConst(index);
    }

    public TArea getArea(int index)
    {
        return areas.getArea(index);
    }

    /**
     * Copies area index into out and returns out.
     */
    public TArea getArea(int index, TArea out)
    {
        out.copy(getAreaConst(index));
        return out;
    }

    /**
     * A range of area index on the sheets of this range. A given range is reused for it, else a
     * new one is made with newRange.
     */
    public LockResult getArea(LockResult range, int index)
    {
        LockResult result = range != null ? range : newRange();
        TAreaConst area = getAreaConst(index);
        result.clear();
        for (Sheet sheet : sheets)
        {
            result.add(sheet);
        }
        result.add(area);
        return result;
    }

    /**
     * An empty range of this range's kind and group.
     */
    protected LockResult newRange()
    {
        return new LockResult(group);
    }

    public TArea.Array getAreas()
    {
        return areas.getAreas();
    }

    public Region getRegion()
    {
        return areas;
    }

    private TArea first()
    {
        return areas.getArea(0);
    }

    public int getRow1()
    {
        return first().getRow1();
    }

    public int getCol1()
    {
        return first().getCol1();
    }

    public int getRow2()
    {
        return first().getRow2();
    }

    public int getCol2()
    {
        return first().getCol2();
    }

    public int getNrRows()
    {
        return first().getNrRows();
    }

    public int getNrCols()
    {
        return first().getNrCols();
    }

    public void setRow1(int row)
    {
        first().setRow1(row);
    }

    public void setCol1(int col)
    {
        first().setCol1(col);
    }

    public void setRow2(int row)
    {
        first().setRow2(row);
    }

    public void setCol2(int col)
    {
        first().setCol2(col);
    }

    /**
     * Makes the range the one area given, on the sheets it has.
     */
    public void set(int row1, int col1, int row2, int col2)
    {
        areas.set(row1, col1, row2, col2);
        invalidate();
    }

    /**
     * True for one area of one cell.
     */
    public boolean isSingleCell()
    {
        return areas.getAreaCount() == 1 && first().isSingleCell();
    }

    /**
     * Takes over the sheets and areas of another range. A sheet that the context has copied is
     * replaced by its copy.
     */
    public void copy(LockResult source, ComputeContext context)
    {
        clear();
        for (int i = 0; i < source.getSheetCount(); i++)
        {
            Sheet sheet = source.getSheet(i);
            Object copy = context != null ? context.getDstCopy(sheet) : null;
            add(copy instanceof Sheet ? (Sheet) copy : sheet);
        }
        for (int i = 0; i < source.getAreaCount(); i++)
        {
            add(source.getAreaConst(i));
        }
    }

    /**
     * Checks that the cells of every area may be changed on every sheet; see
     * checkLocked(int, int, int, int, short) for the flags.
     */
    public void checkLocked(short flags) throws CellException
    {
        for (int i = 0; i < getAreaCount(); i++)
        {
            TAreaConst area = getAreaConst(i);
            checkLocked(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), flags);
        }
    }

    /**
     * Checks the area on each sheet with Sheet.checkLocked. With a single sheet, bit 0x20 is
     * dropped from the flags; the sheets are checked only when a bit of the low twelve remains.
     */
    public void checkLocked(int row1, int col1, int row2, int col2, short flags) throws CellException
    {
        if (getSheetCount() == 1)
            flags &= 0xffdf;
        if ((flags & 0xfff) != 0)
        {
            for (int i = 0; i < getSheetCount(); i++)
                getSheet(i).checkLocked(row1, col1, row2, col2, flags);
        }
    }

    // ---- view, undo and sheet refresh

    private com.mirafen.mvc.UndoAdapter undoAdapter;
    private SSView view;
    private int refreshDepth;

    /**
     * The undo adapter that edits through this range report to, null for no undo, and the view
     * the range belongs to.
     */
    public final void setInfo(com.mirafen.mvc.UndoAdapter undoAdapter, SSView view)
    {
        this.undoAdapter = undoAdapter;
        this.view = view;
    }

    public void clearInfo()
    {
        undoAdapter = null;
        view = null;
    }

    /**
     * Opens a change of the sheets; refreshes nest, and isRefreshing is true until the outermost
     * one ends.
     */
    public void beginSheetRefresh()
    {
        refreshDepth++;
    }

    public void endSheetRefresh()
    {
        refreshDepth--;
    }

    public boolean isRefreshing()
    {
        return refreshDepth != 0;
    }

    // ---- the API object

    private API rangeApi;
    private boolean rowHeaderSelected;
    private boolean colHeaderSelected;
    private boolean topLeftHeaderSelected;

    public boolean isRowHeaderSelected()
    {
        return rowHeaderSelected;
    }

    public boolean isColHeaderSelected()
    {
        return colHeaderSelected;
    }

    public boolean isTopLeftHeaderSelected()
    {
        return topLeftHeaderSelected;
    }

    public void setRowHeaderSelected(boolean selected)
    {
        rowHeaderSelected = selected;
    }

    public void setColHeaderSelected(boolean selected)
    {
        colHeaderSelected = selected;
    }

    public void setTopLeftHeaderSelected(boolean selected)
    {
        topLeftHeaderSelected = selected;
    }

    /**
     * The API object of this range, created on first use and reused afterwards.
     */
    public SelectionRange getRangeAPI()
    {
        if (rangeApi == null)
        {
            rangeApi = new API();
        }
        return rangeApi;
    }

    private void checkAreaIndex(int index)
    {
        if (index < 0 || index >= getAreaCount())
        {
            throw new IndexOutOfBoundsException("area " + index);
        }
    }

    private void checkSheetIndex(int index)
    {
        if (index < 0 || index >= getSheetCount())
        {
            throw new IndexOutOfBoundsException("sheet " + index);
        }
    }

    /**
     * Text is read and entered only through a range of exactly one cell in one area.
     */
    private void checkOnlyOneCell() throws CellException
    {
        if (getAreaCount() != 1 || !first().isSingleCell())
        {
            throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneCell);
        }
    }

    /**
     * Filters work on one area of one sheet.
     */
    private Sheet checkOneSheetOneArea() throws CellException
    {
        if (getSheetCount() > 1)
        {
            throw new SheetErrorTypes(SheetErrorTypes.eNoMultipleSheets);
        }
        if (getAreaCount() > 1)
        {
            throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneArea);
        }
        return getSheet(0);
    }

    /**
     * The API of the range: each call takes the group lock, checks its arguments, then works on
     * the enclosing range and its sheets.
     */
    protected class API implements SelectionRange
    {
        final LockResult getOwner()
        {
            return LockResult.this;
        }

        public void getLock()
        {
            if (group != null)
            {
                group.getLock();
            }
        }

        public void releaseLock()
        {
            if (group != null)
            {
                group.releaseLock();
            }
        }

        public int addArea(int row1, int col1, int row2, int col2) throws CellException
        {
            getLock();
            try
            {
                LockResult.this.add(row1, col1, row2, col2);
                return LockResult.this.getAreaCount() - 1;
            }
            finally
            {
                releaseLock();
            }
        }

        public void addSheet(Sheet sheet) throws CellException
        {
            getLock();
            try
            {
                // Sheets from another book are refused; the first sheet's book is the reference.
                if (getSheetCount() > 0 && sheet.getBook() != LockResult.this.getSheet(0).getBook())
                {
                    throw new com.mirafen.util.GeneralException();
                }
                LockResult.this.add(sheet);
            }
            finally
            {
                releaseLock();
            }
        }

        public void advancedFilter(SelectionRange criteria, boolean copyTo, boolean unique, SelectionRange destination)
            throws CellException
        {
            getLock();
            try
            {
                Sheet sheet = checkOneSheetOneArea();
                LockResult src = LockResult.fromAPI(criteria);
                LockResult dst = destination != null ? LockResult.fromAPI(destination) : null;
                if (src.getAreaCount() != 1 || src.getSheetCount() != 1 || src.getSheet(0) != sheet
                    || dst != null && (dst.getAreaCount() != 1 || dst.getSheetCount() != 1 || dst.getSheet(0) != sheet))
                {
                    throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneArea);
                }
                CalcEngine engine = sheet.getBook().getCalcEngine();
                Book book = sheet.getBook();
                Formula list = engine.areaToFormula(sheet, book, LockResult.this.getArea(0, new TArea()));
                Formula criteriaFormula = engine.areaToFormula(sheet, book, src.getArea(0, new TArea()));
                Formula location = dst != null ? engine.areaToFormula(sheet, book, dst.getArea(0, new TArea())) : null;
                sheet.getDataFilter().extract(list, criteriaFormula, location, copyTo, unique);
            }
            finally
            {
                releaseLock();
            }
        }

        public filter.AutoFilterRange autoFilter() throws CellException
        {
            getLock();
            try
            {
                Sheet sheet = checkOneSheetOneArea();
                TArea area = LockResult.this.getArea(0, new TArea());
                // A single cell is grown to its data region, and an all-empty result is refused.
                if (area.isSingleCell())
                {
                    sheet.growRange(area, 0);
                    if (sheet.allCellsInRangeAreEmpty(area))
                    {
                        throw new SheetErrorTypes();
                    }
                }
                else
                {
                    // A larger selection must intersect the sheet's active range.
                    TArea active = new TArea();
                    sheet.getActiveRange(active);
                    if (!area.intersect(active))
                    {
                        throw new SheetErrorTypes();
                    }
                }
                if (area.getNrCols() > 32767)
                {
                    throw new SheetErrorTypes();
                }
                // Any running auto filter is stopped before the new one starts.
                app.filter.FilterApi running = sheet.getAutoFilter();
                if (running != null)
                {
                    running.stop();
                }
                sheet.getDataFilter().startAutoFilter(area);
                return sheet.getDataFilter().getAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean contains(int row, int col) throws CellException
        {
            getLock();
            try
            {
                return LockResult.this.getRegion().contains(row, col);
            }
            finally
            {
                releaseLock();
            }
        }

        public boolean contains(Sheet sheet)
        {
            getLock();
            try
            {
                return sheets.contains(sheet);
            }
            finally
            {
                releaseLock();
            }
        }

        public SelectionRange getArea(int index) throws CellException
        {
            return getArea(null, index);
        }

        /**
         * A range of area index on the sheets of this range. A given range is reused for it.
         */
        public SelectionRange getArea(SelectionRange range, int index) throws CellException
        {
            getLock();
            try
            {
                checkAreaIndex(index);
                LockResult result = range instanceof API ? ((API) range).getOwner() : null;
                return LockResult.this.getArea(result, index).getRangeAPI();
            }
            finally
            {
                releaseLock();
            }
        }

        public int getAreaCount()
        {
            return LockResult.this.getAreaCount();
        }

        public CellFormat getCellFormat() throws CellException
        {
            getLock();
            try
            {
                return new CellFormat(LockResult.this.getSheet(0), getRow1(), getCol1(), getRow2(), getCol2());
            }
            finally
            {
                releaseLock();
            }
        }

        public CellFormat getCellFormat(int row, int col) throws CellException
        {
            getLock();
            try
            {
                return new CellFormat(LockResult.this.getSheet(0), row, col, row, col);
            }
            finally
            {
                releaseLock();
            }
        }

        public int getCol1()
        {
            return LockResult.this.getCol1();
        }

        public int getCol2()
        {
            return LockResult.this.getCol2();
        }

        public int getContainingArea(int row, int col) throws CellException
        {
            getLock();
            try
            {
                for (int i = 0; i < LockResult.this.getAreaCount(); i++)
                {
                    if (LockResult.this.getAreaConst(i).contains(row, col))
                    {
                        return i;
                    }
                }
                return -1;
            }
            finally
            {
                releaseLock();
            }
        }

        public String getEntry() throws CellException
        {
            getLock();
            try
            {
                checkOnlyOneCell();
                return LockResult.this.getSheet(0).getEntry(getRow1(), getCol1());
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * A model range carries no pivot selection hook: that is set on the view's selection.
         */
        public pivot.PivotControl getPivotRangeRange()
        {
            return null;
        }

        public int getRow1()
        {
            return LockResult.this.getRow1();
        }

        public int getRow2()
        {
            return LockResult.this.getRow2();
        }

        public Sheet getSheet(int index) throws CellException
        {
            getLock();
            try
            {
                checkSheetIndex(index);
                return LockResult.this.getSheet(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public int getSheetCount()
        {
            return LockResult.this.getSheetCount();
        }

        public boolean isColHeaderSelected()
        {
            return colHeaderSelected;
        }

        public boolean isRowHeaderSelected()
        {
            return rowHeaderSelected;
        }

        public boolean isSheetProtected()
        {
            for (Sheet sheet : sheets)
            {
                if (sheet.isProtected())
                {
                    return true;
                }
            }
            return false;
        }

        public boolean isTopLeftHeaderSelected()
        {
            return topLeftHeaderSelected;
        }

        public void removeArea(int index) throws CellException
        {
            getLock();
            try
            {
                checkAreaIndex(index);
                LockResult.this.removeArea(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public void removeSheet(int index) throws CellException
        {
            getLock();
            try
            {
                checkSheetIndex(index);
                // This call never removes the only remaining sheet.
                if (getSheetCount() == 1)
                {
                    throw new SheetErrorTypes(SheetErrorTypes.eLastSheet);
                }
                LockResult.this.removeSheet(index);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setArea(int row1, int col1, int row2, int col2) throws CellException
        {
            getLock();
            try
            {
                // Only the new area remains.
                LockResult.this.set(row1, col1, row2, col2);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setCellFormat(CellFormat format) throws CellException
        {
            getLock();
            try
            {
                for (Sheet sheet : sheets)
                {
                    for (int i = 0; i < LockResult.this.getAreaCount(); i++)
                    {
                        format.setCellFormats(sheet, LockResult.this.getAreaConst(i));
                    }
                }
            }
            finally
            {
                releaseLock();
            }
        }

        public void setColHeaderSelected(boolean selected)
        {
            colHeaderSelected = selected;
        }

        public int setEntry(String entry) throws CellException
        {
            getLock();
            try
            {
                checkOnlyOneCell();
                // A locked cell or a part of an array formula is refused, as at every entry.
                checkLocked(getRow1(), getCol1(), getRow1(), getCol1(), (short) 11);
                Sheet sheet = LockResult.this.getSheet(0);
                return sheet.enter(null, sheet.getBook().getGroup().getBasicLocaleInfo(), getRow1(), getCol1(),
                    new com.mirafen.util.CharBuffer().init(entry));
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * Enters the text into the range's one cell, as setEntry(String) does, then gives the cell
         * the font runs when it holds text; bit 16 of the result tells that the runs were not
         * applied.
         */
        public int setEntry(com.mirafen.util.CharBuffer entry, com.mirafen.paint.FontRuns runs) throws CellException
        {
            getLock();
            // The entry is undoable through the range's undo adapter: the edit is taken before the
            // change, and dropped when the entry is refused.
            UndoableEdit edit = undoAdapter != null ? UndoableEdit.getRegionEdit(view, 1073741915) : null;
            try
            {
                checkOnlyOneCell();
                checkLocked(getRow1(), getCol1(), getRow1(), getCol1(), (short) 11);
                Sheet sheet = LockResult.this.getSheet(0);
                int flags = sheet.enter(view, sheet.getBook().getGroup().getBasicLocaleInfo(), getRow1(), getCol1(), entry);
                if (edit != null)
                    undoAdapter.addEdit(edit);
                edit = null;
                if (runs == null)
                    return flags;
                SheetCell cell = sheet.getCell(getRow1(), getCol1());
                if (cell == null || !cell.isText())
                    return flags | 16;
                cell.setTextRuns(runs);
                return flags;
            }
            finally
            {
                if (edit != null)
                    edit.die();
                releaseLock();
            }
        }

        public void setRowHeaderSelected(boolean selected)
        {
            rowHeaderSelected = selected;
        }

        /**
         * Makes the range hold the one sheet given.
         */
        public void setSheet(Sheet sheet)
        {
            getLock();
            try
            {
                // Switching to a sheet of another book than the view's drops the view and the
                // undo adapter.
                clearSheets();
                if (view != null && view.getBook() != sheet.getBook())
                {
                    clearInfo();
                }
                LockResult.this.add(sheet);
            }
            finally
            {
                releaseLock();
            }
        }

        public void setTopLeftHeaderSelected(boolean selected)
        {
            topLeftHeaderSelected = selected;
        }

        public void write(File file, FileFormat format) throws CellException, IOException
        {
            OutputStream out = new FileOutputStream(file);
            try
            {
                write(out, format);
            }
            finally
            {
                out.close();
            }
        }

        /**
         * The text formats write the cells of the one area; a workbook format writes the book.
         */
        public void write(OutputStream out, FileFormat format) throws CellException, IOException
        {
            getLock();
            try
            {
                if (getAreaCount() != 1)
                {
                    throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneArea);
                }
                Sheet sheet = LockResult.this.getSheet(0);
                if (format.isExcelSpreadsheet())
                {
                    sheet.getBook().write(sheet, out, format, new WriteContext());
                    return;
                }
                boolean unicode = format == FileFormat.UNICODE_TEXT || format == FileFormat.UNICODE_TEXT_VALUES_ONLY;
                boolean valuesOnly = format == FileFormat.TABBED_TEXT_VALUES_ONLY || format == FileFormat.UNICODE_TEXT_VALUES_ONLY;
                int codePage = unicode ? 1200 : new WriteContext().getCodePage();
                OutputStreamSink sink = new OutputStreamSink(out);
                try
                {
                    sheet.writeTabbedText(getRow1(), getCol1(), getRow2(), getCol2(), valuesOnly, sink, null, (short) codePage);
                    sink.flush();
                }
                catch (CellException | IOException e)
                {
                    throw e;
                }
                catch (Exception e)
                {
                    throw new CellException((short) 19, e);
                }
            }
            finally
            {
                releaseLock();
            }
        }
    }
}
