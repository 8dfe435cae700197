package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.util.BaseObject;
import com.mirafen.util.CellGroup;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.SheetException;

public class Sheet extends BaseObject implements ChartAccess {
    public final Book m_book;
    public RowColInfo2 m_rowInfo;
    public RowColInfo2 m_colInfo;
    public CellArray.Array m_rows;
    public GRObject validationBox;
    String sheetName;
    String codeName;
    CellTextArray cellNames;
    CellTextArray cellStyles2;
    PrintInfo printInfo;
    private boolean optionFlag;
    private final DrawingClientImpl drawingClient;
    public final ConditionalFormatInfo.Array m_conditionalFormatInfos;
    short fileFormatVersion;
    String savedName;
    int sheetIndex;
    int colCount;
    int dirtyRowEnd;
    FormatRecord baseFormat;
    FormatRecord bsCellV;
    FormatRecord bsCellW;
    boolean dirty;
    int activeRow;
    int protectionFlags;
    boolean hasPasswordFlag;
    boolean checkLocked = false;
    short passwordType;
    private int appendCount;
    int pendingFormatIndex;
    int oldPictureIndex;
    private int iterationStart;
    private final CellImpl.Factory cellFactory;
    private CellImpl replacedCell;
    private TArea autoShapeRange;
    private TArea formControlRange;
    private _Move pendingMove;
    int bookIndex;
    CellEntry cellEntry;
    Sheet hyperlinkSheet;
    FormatRecord[] cellStyles;
    private com.mirafen.util.Array changedCells;
    private com.mirafen.util.Array removedCells;

    //======================================================================
    public void setUsed() {
        CellRangeIterator ri = new CellRangeIterator(this);

        if (ri.getFirst()) {
            do {
                ri.m_cell.setUsed();

            } while (ri.getNext());
        }

        if (hasDrawing()) {
            ShapeDrawing drawing = getDrawingImpl();

            for (int i = 0; i < drawing.getShapeCount(); i++) {
                ShapeImpl shape = drawing.getShapeImpl(i);

                shape.m_cd.markUsed();
            }
        }

        // This do-while expects at least one row info entry, and the column loop below expects at
        // least one column info entry. The three default formats must be non-null, as set by
        // ensureDefaultFormats.
        m_rowInfo.moveFirst();

        do {
            m_rowInfo.current.getFormat().setUsed();

        } while (m_rowInfo.moveNext());

        m_colInfo.moveFirst();

        do {
            m_colInfo.current.getFormat().setUsed();

        } while (m_colInfo.moveNext());

        baseFormat.setUsed();
        bsCellV.setUsed();
        bsCellW.setUsed();

        for (int i = 0, count = getPivotRangeCount(); i < count; i++) {
            getPivotRangeImpl(i).setUsed();
        }

        // Validation records are marked used as well.
        for (int i=0;i<getValidationCount();i++) {
            DVRecord r = getValidation(i);
            r.setUsed();
        }
    }

    //======================================================================
    void initRowColInfo() {
        // Rows run from 0 to 1048575 and columns from 0 to 16383, the same bounds that deleteCells
        // asserts. All rows are then marked dirty.
        m_rowInfo.initDefaults(1048575, 255, 255, true);
        m_colInfo.initDefaults(16383, 2342, 1860, false);
        markDirtyRows(0, 1048575);
    }

    //======================================================================
    void applyCalcState(
            boolean recalcAll,
            boolean consolidationAlso,
            boolean b,
            short calcState)
            throws InterruptedException {
        CellGroup cellGroup = m_book.getGroup();

        // Without a cell group, no formulas are visited at all.
        if (cellGroup == null) {
            return;
        }

        int rowCount = getRowCount();

        for (int i = 0; i < rowCount; i++) {
            CellArray row = m_rows.get(i);

            if (row == null) {
                continue;
            }

            // An interrupt is checked once per non-empty row, and only when b is set.
            if (b) {

                if (cellGroup != null) {
                    cellGroup.checkForInterrupt();
                }
            }

            int colCount = row.getColCount();
            CellImpl[] cells = row.m_cells;

            for (int j = 0; j < colCount; j++) {
                CellImpl cell = cells[j];

                if (cell == null) {
                    continue;
                }

                if (cell.isFormula() != false) {
                    cell.visitFormula(recalcAll, consolidationAlso);
                }
            }
        }

        if (recalcAll != false) {

            if (hasDrawing()) {
                ShapeDrawing drawing = getDrawingImpl();

                for (int i = 0; i < drawing.getShapeCount(); i++) {
                    ShapeImpl shape = drawing.getShapeImpl(i);

                    if (shape.m_cd != null) {
                        shape.m_cd.visitFormulas(calcState);
                    }
                }
            }

            int count = getConditionalFormatInfoCount();

            // Conditional formats are visited from last to first.
            for (int i = count; --i >= 0; ) {
                getConditionalFormatInfo(i).visitFormulas();
            }

            for (int i=0;i<getValidationCount();i++) {
                DVRecord r = getValidation(i);
                r.setUsed();
            }
        }
    }

    //======================================================================
    void resetView(boolean installSheet) {
        SheetViewInfo h = getHeadlessSheetViewInfo();
        initRowColInfo();
        fileFormatVersion = 0;
        dirty = false;
        protectionFlags = 17408;
        hasPasswordFlag = false;
        optionFlag = false;
        passwordType = 0;
        bsCellW = null;
        bsCellV = null;
        baseFormat = null;
        h.init();
        printInfo.init(LocaleUtils.getBasicLocaleInfo(m_book.getGroup()));
        // The code name is picked before the sheet name.
        codeName = getNextAvailableSheetName(false, true);
        setNameInternal(getNextAvailableSheetName(false, false), true, false);

        // Each of the four selections with no area falls back to cell 0, 0.
        for (int i = 0; i < 4; i++) {

            if (h.getSelection(i).getAreaCount() == 0) {
                h.getSelection(i).setSelection(0, 0);
            }
        }

        // Without installSheet, the three default formats stay null until ensureDefaultFormats
        // runs.
        if (installSheet) {
            ensureDefaultFormats();
        }
    }

    //======================================================================
    public void initChartSheet() {
        removeValidationBox();
        setSheetType((short) 1);
        getHeadlessSheetViewInfo().initChartView();
    }

    private void removeValidationBox() {
        try {

            if (validationBox != null) {
                removeGRObject(validationBox);
                validationBox = null;
            }
        } catch (CellException ce) {
            ce.printStackTrace();
        }
    }

    //======================================================================
    private void clearSheet(boolean terminating) {
        super.clear();

        // Only a terminating clear resets the names, the row and column info and the print info.
        // Row and column info are rebuilt with defaults after being emptied.
        if (terminating) {
            savedName = null;
            m_rowInfo.clear();
            m_colInfo.clear();
            initRowColInfo();
            getHeadlessSheetViewInfo().clear();
            cellNames.clear();
            cellStyles2.clear();
            printInfo.clear();
            codeName = "";
            sheetName = "";
            changedCells.clear();
        }
    }

    void setRow(int row, CellArray cells) {
        m_rows.setObject(row, cells);
    }

    void setCellDirect(int row, int col, CellImpl cell) {
        CellArray cells = m_rows.get(row);
        cells.m_cells[col] = cell;
    }

    void clearRows() {

        for (int i = 0, count = m_rows.getSize(); i < count; i++) {
            CellArray row = m_rows.get(i);

            // Each slot is nulled before the row's array is dropped and the row list is emptied.
            if (row != null && row.m_cells != null) {
                for (int j = 0; j < row.m_cells.length; j++) {
                    row.m_cells[j] = null;
                }

                row.m_cells = null;
            }
        }

        m_rows.clear();
    }

    public void clearCell(int row, int col) {
        CellArray cells = m_rows.get(row);

        // Does nothing when the row is absent or the cell is already empty.
        if (cells != null && cells.getCell(col) != null) {
            setCellDirect(row, col, null);
        }
    }

    void ensureRowCapacity(int row) {

        // Grows the row list to row + 1 entries. A row that is already covered leaves it
        // unchanged.
        if (row >= m_rows.getSize()) {
            m_rows.setSize(row + 1, true);
        }
    }

    void ensureRowCapacity(int row, boolean z) {

        if (row >= m_rows.getSize()) {
            m_rows.setSize(row + 1, z);
        }
    }

    void raiseIterationStart(int iterationStart) {

        // The iteration start only ever rises.
        if (iterationStart > this.iterationStart) {
            this.iterationStart = iterationStart;
        }
    }

    boolean isName(String name) {
        // The compare is case-insensitive, using the group's rules. checkSheetName compares
        // against the code name instead.
        return getBook().getGroup().equalsIgnoreCase(sheetName, name);
    }

    boolean checkSheetName(String name) {
        return getBook().getGroup().equalsIgnoreCase(codeName, name);
    }

    //======================================================================
    void setNameInternal(String name, boolean renaming, boolean relevantName) {
        // This compare is null-safe. When the name is unchanged nothing happens, so no modified
        // event fires.
        if (((sheetName == null) != (name == null)) ||
                (name != null && !name.equals(sheetName))) {
            sheetName = name;

            if (renaming) {
                m_book.modified(false);

                // Notifies the whole sheet, from row 0, column 0 to the last row and column, for a
                // sheet that has an index.
                if (sheetIndex >= 0) {
                    m_book.notifyModified(4,
                            32, sheetIndex, 1048575, 16383,
                            sheetIndex, -2, -2);
                }

                if (relevantName) {
                    handleRename();
                    refreshLayout();
                }
            }
        }
    }

    void ensureDefaultFormats() {

        if (baseFormat == null) {
            FormatRecord defaultFormat = new FormatRecord();

            defaultFormat.initialize(
                    m_book.getFont(0),
                    m_book.getDefaultValueFormat(),
                    m_book.getDefaultValidationRule(),
                    false, false, false, false, 4095,
                    null, (short) 2, 0, false,
                    (short) 1, (short) 0, false,
                    (short) 0, false, true, false, false, true, false, 0,
                    0xe, 0, false);

            // The format is registered in the book and read back by index, so all three fields
            // share the book's stored instance.
            int defaultFormatIndex = m_book.m_formats.makeNewIndex(
                    defaultFormat);
            defaultFormat = m_book.getFormat(defaultFormatIndex);
            bsCellV = defaultFormat;
            bsCellW = defaultFormat;
            baseFormat = defaultFormat;
        }
    }

    FormatRecord mergeFormats(FormatRecord x, FormatRecord y) {

        // If y is the book default, the result is x. If x is the default or the same object as y,
        // the result is y. Only when both differ is x merged into a clone of y and registered as a
        // new book format.
        if (y != m_book.getDefaultFormat()) {

            if (x != m_book.getDefaultFormat() && x != y) {
                FormatRecord z = (FormatRecord) y.clone(m_book.getNullCopyInfo());
                z.mergeFrom(x);
                y = m_book.newFormat(z);
            }
        } else {
            y = x;
        }

        return y;
    }

    FormatRecord getCellFormat2(int r, int c) {
        return mergeFormats(m_rowInfo.getInfo(r).getFormat(),
                m_colInfo.getInfo(c).getFormat());
    }

    public CellImpl newCell(int row, int col, boolean recalc,
                      boolean mergeDefaultFormats, boolean interested,
                      CellImpl.Factory cellFactory) {
        CellArray cells = initRow(row);
        CellImpl c = cells.getCell(col);
        CellImpl existingCell = c;
        replacedCell = null;
        RelatedBooks relatedBooks = m_book.m_relatedBooks;
        // A cell with no existing cell here takes the book's cleared-cells change count. A change
        // count of 1 or less asks the related books to look at stable cells again.
        int changeCount = c == null ? relatedBooks.m_iCellsClearedChangeCount :
                c.getLastChangeCount();

        if (changeCount <= 1) {
            relatedBooks.setLookAtStableCells();
        }

        // With recalc set, an existing cell with a validation formula, or any cell while
        // checkLocked is on, is replaced rather than reused. The old cell is kept in replacedCell.
        if (c != null && recalc && (c.hasValidationFormula() || checkLocked)) {
            replacedCell = c;
            c = null;
        }

        if ((c == null || !cellFactory.isPlain(c))) {
            // The existing cell keeps its format. A new cell gets the merged row and column
            // format, or the book default when mergeDefaultFormats is false.
            FormatRecord format = existingCell == null ?
                    (mergeDefaultFormats ? getCellFormat2(row, col) :
                            m_book.getDefaultFormat()) :
                    existingCell.getFormat();
            c = cellFactory.create(this, format, row, col);

            if (existingCell != null) {

                // A replaced cell's slot is only overwritten with null. A reused cell's slot goes
                // through cells.clear instead.
                if (replacedCell != null) {
                    cells.setCell(col, null);
                } else {
                    cells.clear(col);
                }

                refreshLayout();
            } else {
                cells.ensureSize(col);
            }

            cells.setCell(col, c);
        }

        c.setLastChangeCount(relatedBooks.getNewChangeCount());

        if (interested) {
            updateCellRows(row, col, c);
        }

        // The followed-hyperlink state carries over to the new cell object.
        if (existingCell != null && existingCell.isHyperlinkFollowed()) {
            c.setHyperlinkFollowed(true);
        }

        boolean bIteration = m_book.m_bIteration;
        refreshLayout();
        notifyCellsChanged();

        return c;
    }

    public CellImpl newCell(int row, int col, boolean recalc,
                      boolean mergeDefaultFormats, boolean interested) {
        return newCell(row, col, recalc, mergeDefaultFormats, interested,
                cellFactory);
    }

    public CellImpl newCalcCell(int row, int col, boolean recalc,
                          boolean mergeDefaultFormats, boolean interested) {
        return newCell(row, col, recalc, mergeDefaultFormats, interested,
                m_book.getCalcEngine().getCellFactory());
    }

    private void updateCellRows(int row, int col, CellImpl cell) {
        int sz = row;

        // For the top-left cell of a merged area, the refresh reaches down to the merge's last
        // row.
        if (cell.m_format.m_bMergeCells && hasMergedCells(row, col, row, col)) {
            sz = getMergedCell(row, col).getRow2();
        }

        updateRows(row, sz, false, true);
    }

    public CellEntry getEntryDirect() {
        return cellEntry;
    }

    CellEntry appendEntry() {

        if (cellEntry == null) {
            cellEntry = new CellEntry();
        }

        cellEntry.clear();
        return cellEntry;
    }

    //======================================================================
    void deleteColumn(int col, boolean invalidate) {
        m_colInfo.delete(col);

        if (invalidate != false) {
            invalidateAll(false, false);
        }
    }

    //======================================================================
    void deleteRow(int row, boolean invalidate) {
        m_rowInfo.delete(row);

        if (invalidate != false) {
            invalidateAll(false, false);
        }
    }

    //======================================================================
    public void setModified() {
        m_book.modified(false);
    }

    //======================================================================
    public void invalidateAll(boolean b, boolean markAsModified) {
        notifyChanged(b, markAsModified, true);
    }

    //======================================================================
    void notifyChanged(boolean b, boolean markAsModified,
                       boolean setModified) {

        if (markAsModified) {
            markDirtyRows(0, 1048575);
        }

        if (setModified) {
            m_book.modified(false);
        }

        int eventType = 4;
        int type = 0;

        // When b is set, flag 8 is added to the event type and the type becomes 128.
        if (b) {
            eventType |= 8;
            type = 128;
        }

        // A negative sheetIndex sends no notification; only the modified flag and the dirty rows
        // are updated.
        if (sheetIndex >= 0) {
            m_book.notifyModified(eventType, type,
                    sheetIndex, 1048575, 16383, sheetIndex, -2, -2);
        }
    }

    //======================================================================
    void markDirtyRows(int r1, int r2) {
        // Keeps one dirty row window, bookIndex..dirtyRowEnd, that only widens. The arguments may
        // come in either order. For example, after resetDirtyRows, markDirtyRows(10, 5) gives the
        // window 5..10.
        int temp;

        if (r1 > r2) {
            temp = r1;
            r1 = r2;
            r2 = temp;
        }

        if (r1 < bookIndex) {
            bookIndex = r1;
        }

        if (r2 > dirtyRowEnd) {
            dirtyRowEnd = r2;
        }
    }

    void resetDirtyRows() {
        // An empty window has its start at the last row index and its end at 0, so the first
        // markDirtyRows call sets both ends.
        bookIndex = 1048575;
        dirtyRowEnd = 0;
    }


    void recalc(int serialNum, int referencingIndex) {
        m_book.getCalcEngine().recalc(this, serialNum, referencingIndex);
    }

    //======================================================================
    void setColumnFormat(int col1, int col2, boolean hidden, int cellAttrsIndex,
                         FormatRecord format, int xfIndex, boolean b, boolean fileFormatVersion)
            throws CellException {
        m_book.modified(false);
        m_colInfo.setInfo(col1, col2, hidden, false, cellAttrsIndex, format,
                xfIndex, b, fileFormatVersion);
    }

    //======================================================================
    public void setColWidth(int col1, int col2, int width,
                            boolean relevantWidth) throws CellException {
        m_book.incrementCheckRecalc();
        // The size change is bracketed by endChange and beginChange. The check-recalc counter is
        // raised for the whole call and lowered at the end.
        endChange(false, true, 0, col1);
        m_colInfo.setSize(col1, col2, width, relevantWidth, false);
        invalidateAll(false, true);
        beginChange(false, true, 0, col1);
        m_book.decrementCheckRecalc();
    }

    //======================================================================
    public void setDefaultColWidth(int col) throws SheetException {
        endChange(false, true, 0, 0);
        m_colInfo.setDefaultSize(col, false);
        invalidateAll(false, true);
        beginChange(false, true, 0, 0);
    }

    //======================================================================
    public void setColHidden(int col1, int col2, boolean toHide)
            throws CellException {
        endChange(false, true, 0, col1);
        m_colInfo.setHidden(col1, col2, toHide);
        invalidateAll(false, true);
        beginChange(false, true, 0, col1);
    }

    //======================================================================
    public void setRowInfo(int row1, int row2, boolean hidden,
                           boolean changedPropertiesIndex, int changedPropertiesValue,
                           FormatRecord format, int xfIndex, boolean b, boolean fileFormatVersion)
            throws CellException {
        m_book.modified(false);
        m_rowInfo.setInfo(row1, row2, hidden, changedPropertiesIndex,
                changedPropertiesValue, format, xfIndex, b,
                fileFormatVersion);
    }

    //======================================================================
    public void setRowHeight(int row1, int row2, int height,
                             boolean changedPropertiesIndex, boolean markAsModified)
            throws CellException {
        m_book.incrementCheckRecalc();
        // The size change is bracketed by endChange and beginChange. The check-recalc counter is
        // raised for the whole call and lowered at the end.
        endChange(true, false, row1, 0);
        m_rowInfo.setSize(row1, row2, height, changedPropertiesIndex,
                markAsModified);
        invalidateAll(false, markAsModified);
        beginChange(true, false, row1, 0);
        m_book.decrementCheckRecalc();
    }

    void setRowDefault(int height, boolean hidden) throws SheetException {
        endChange(true, false, 0, 0);
        m_rowInfo.setDefaultSize(height, hidden);
        invalidateAll(false, hidden);
        beginChange(true, false, 0, 0);
    }

    //======================================================================
    public void setRowHidden(int row1, int row2, boolean toHide)
            throws CellException {

        // Unhiding is ignored while a data filter is hiding data. setRowHiddenDirect skips this
        // check.
        if (!toHide && hasDataFilter() && getDataFilter().isHidingData()) {
            return;
        }

        setRowHiddenDirect(row1, row2, toHide);
    }

    //======================================================================
    public void setRowHiddenDirect(int row1, int row2, boolean toHide)
            throws CellException {
        // endChange here is paired with beginChange in the finally block, so the two stay balanced
        // even when hiding throws.
        endChange(true, false, row1, 0);

        try {
            m_rowInfo.setHidden(row1, row2, toHide);
            // Every non-formula cell in the rows gets one new change count. If any of them had a
            // count of 1 or less, stable cells are looked at again.
            int lastChangeCount = m_book.m_relatedBooks.getNewChangeCount();
            boolean condition = false;

            for (int i = row1; i <= row2; i++) {
                CellArray row = getRow(i);

                if (row == null) {
                    continue;
                }

                for (int j = 0, count = row.getColCount(); j < count; j++) {
                    CellImpl cell = row.getCell(j);

                    if (cell != null && !cell.isFormula()) {

                        if (cell.getLastChangeCount() <= 1) {
                            condition = true;
                        }

                        cell.setLastChangeCount(lastChangeCount);
                    }
                }
            }

            // Rows are marked dirty only when unhiding.
            invalidateAll(false, !toHide);

            if (condition) {
                m_book.m_relatedBooks.setLookAtStableCells();
            }

            notifyCellsChanged();
        } finally {
            beginChange(true, false, row1, 0);
        }
    }

    //======================================================================
    boolean isValueAt(int row, int col) {
        CellImpl cell = getCell(row, col);
        return cell != null && cell.isValue();
    }

    //======================================================================
    void refreshRow(int rowIndex, boolean refreshHeader,
                    boolean refreshFooter) {
        updateRows(rowIndex, rowIndex, refreshHeader, refreshFooter);
    }

    //======================================================================
    private Formula resolveFormula(int row, int col, CellImpl cell,
                                   CopyInfo copyInfo) {
        Formula formula = cell.getFormula();

        if (!formula.isArrayFormula()) {
            return formula.clone(copyInfo);
        }

        // For an array formula, the call returns the shared formula object itself when the target
        // still lies inside the array on this sheet. Otherwise the array bounds are first clipped
        // to formControlRange, which must be set before this runs.
        int row1 = formula.getArrayRow1();
        int col1 = formula.getArrayCol1();
        int row2 = formula.getArrayRow2();
        int col2 = formula.getArrayCol2();

        if (row >= row1 && row <= row2 && col >= col1 && col <= col2 &&
                cell.m_sheet == this) {
            return formula;
        }

        if (row1 < formControlRange.getRow1()) {
            row1 = formControlRange.getRow1();
        }

        if (row2 > formControlRange.getRow2()) {
            row2 = formControlRange.getRow2();
        }

        if (col1 < formControlRange.getCol1()) {
            col1 = formControlRange.getCol1();
        }

        if (col2 > formControlRange.getCol2()) {
            col2 = formControlRange.getCol2();
        }

        int cellRow = cell.getRow();
        int cellCol = cell.getCol();

        // Only the top-left cell of the clipped array clones the formula and re-anchors it at row,
        // col. It keeps the clipped size, then clips again to autoShapeRange. For example, clipped
        // rows 2..4 placed at row 10 give rows 10..12.
        if (cellRow == row1 && cellCol == col1) {
            formula = formula.clone(copyInfo);
            int r1 = row;
            int c1 = col;
            int r2 = row + row2 - row1;
            int c2 = col + col2 - col1;

            if (r1 < autoShapeRange.getRow1()) {
                r1 = autoShapeRange.getRow1();
            }

            if (r2 > autoShapeRange.getRow2()) {
                r2 = autoShapeRange.getRow2();
            }

            if (c1 < autoShapeRange.getCol1()) {
                c1 = autoShapeRange.getCol1();
            }

            if (c2 > autoShapeRange.getCol2()) {
                c2 = autoShapeRange.getCol2();
            }

            formula.setArrayRange(m_book.getCalcEngine(), r1, c1, r2, c2);
            return formula;
        }

        // Any other cell of the array takes the formula from the cell that plays the anchor's role
        // at the destination. For example, cell row 3 of an array starting at row 2, moved to row
        // 10, reads row 9. That cell must already exist, so the anchor has to be handled first.
        cell = getCell(row - (cellRow - row1), col - (cellCol - col1));
        return cell.getFormula();
    }

    //======================================================================
    public void createNewValueCells(int row1, int col1, int row2, int col2,
                                    FormatRecord format) {
        int lastChangeCount = m_book.m_relatedBooks.getNewChangeCount();
        // Existing cells are kept and only empty slots are filled. All new cells share one change
        // count.
        ensureRowCapacity(row2);

        for (int i = row1; i <= row2; i++) {
            CellArray row = initRow(i);
            row.growCells(col2);
            CellImpl[] cell = row.m_cells;

            for (int j = col1; j <= col2; j++) {

                if (cell[j] == null) {
                    cell[j] = new CellImpl(this, format);
                    cell[j].setLastChangeCount(lastChangeCount);
                }
            }
        }
    }

    void clearRow(int rowIndex) {

        // Rows past getRow2 or already empty are left alone.
        if (rowIndex <= getRow2() && getRow(rowIndex) != null) {
            setRow(rowIndex, null);
        }
    }

    //======================================================================
    public void deleteCells(Axis axis, int r1, int c1, int r2, int c2)
            throws CellException, SheetException, FormulaParseException {
        assert !(r2 < r1 || r1 < 0 || r2 > 1048575);
        assert !(c2 < c1 || c1 < 0 || c2 > 16383);
        // Deleting every row, or every column, is not allowed.
        assert !(axis == Axis.ROWS && r1 <= 0 && r2 >= 1048575);
        assert !(axis == Axis.COLUMNS && c1 <= 0 && c2 >= 16383);
        assert axis == Axis.ROWS || axis == Axis.COLUMNS;

        // Deleting moves everything after the range back by its size. For example, deleting rows
        // 3..5 moves rows 6 through the last row up by 3, since r1 - r2 - 1 = -3.
        if (axis == Axis.ROWS) {
            move(r2 + 1, c1, 1048575, c2, r1 - r2 - 1, 0, false, true, true,
                    false, 0);
        } else {
            move(r1, c2 + 1, r2, 16383, 0, c1 - c2 - 1, false, true, true,
                    false, 0);
        }
    }

    //======================================================================
    boolean hasColumnFormat(FormatRecord format) {
        // Returns true at the first column info whose format is not the given object.
        RowColInfo info = m_colInfo.getFirstInfo();

        do {

            if (format != info.getFormat()) {
                return true;
            }
        } while ((info = info.next) != null);

        return false;
    }

    //======================================================================
    public void prepareForMove(int sourceR1, int sourceC1, int sourceR2,
                               int sourceC2, int newR, int newC, boolean copy,
                               boolean deleteSourceRows, boolean deleteSourceColumns,
                               boolean insertRowsAtTarget, int insertFlags)
            throws SheetException {
        removeValidationBox();
        pendingMove = new _Move(sourceR1, sourceC1, sourceR2, sourceC2, newR,
                newC, copy, deleteSourceRows, deleteSourceColumns,
                insertRowsAtTarget, insertFlags);
    }

    public void cleanupMove() {

        // Anchors held by the pending move are released, and the move is then dropped.
        if (pendingMove != null) {
            pendingMove.releaseAnchors();
            pendingMove = null;
        }
    }

    //======================================================================
    public void move(int sourceR1, int sourceC1, int sourceR2, int sourceC2,
                     int newR, int newC, boolean copy, boolean deleteSourceRows,
                     boolean deleteSourceColumns, boolean insertRowsAtTarget,
                     int insertFlags)
            throws CellException, SheetException, FormulaParseException {
        prepareForMove(sourceR1, sourceC1, sourceR2, sourceC2, newR, newC, copy,
                deleteSourceRows, deleteSourceColumns, insertRowsAtTarget,
                insertFlags);
        finishMove();
    }

    public void finishMove() throws CellException, SheetException,
            FormulaParseException {
        // prepareForMove must have run first, or pendingMove is null.
        pendingMove.performMove();
        cleanupMove();
    }

    //======================================================================
    void addConditionalFormats(ConditionalFormat[] formats, TAreaConst[] areas) {

        if (formats == null || formats.length == 0 || areas == null) {
            return;
        }

        ConditionalFormatInfo format = null;

        for (int i = 0, count = getConditionalFormatInfoCount();
             i < count; i++) {
            ConditionalFormatInfo conditionalFormatInfo = getConditionalFormatInfo(i);

            // An existing entry with equal formats is reused. Its region is replaced by the new
            // areas, not added to.
            if (conditionalFormatInfo.equals(formats)) {
                format = conditionalFormatInfo;
                break;
            }
        }

        if (format == null) {
            format = ConditionalFormatInfo.create(this);

            for (int i = 0; i < formats.length; i++) {
                format.add(formats[i]);
            }

            m_conditionalFormatInfos.add(format);
        }

        Region region = new Region();

        for (int i = 0; i < areas.length; i++) {
            region.add(areas[i]);
        }

        format.setRegion(region);
    }

    public void addConditionalFormatsWithoutShrink(ConditionalFormat[] formats,
                                                   TAreaConst[] areas) {

        if (formats == null || formats.length == 0 || areas == null) {
            return;
        }

        // Always appends a new entry, even when an equal set of formats already exists.
        ConditionalFormatInfo format = ConditionalFormatInfo.create(this);

        for (int i = 0; i < formats.length; i++) {
            format.add(formats[i]);
        }

        m_conditionalFormatInfos.add(format);
        Region region = new Region();

        for (int i = 0; i < areas.length; i++) {
            region.add(areas[i]);
        }

        format.setRegion(region);
    }

    //======================================================================
    public void setClipText(String text, RangeRef range,
                            boolean respectOriginalShape, boolean doEvents) {
        ClipboardData.TextContent content = new ClipboardData.TextContent(text);

        // content is released only after a paste that completes. Any exception stops here and is
        // not passed on.
        try {
            pasteClip(range, content, respectOriginalShape, doEvents);
            content.release();
        } catch (Exception ex) {
        }
    }

    public void setClipText(String text, RangeRef range,
                            boolean respectOriginalShape, boolean doEvents,
                            char limitingDelimiter) {
        ClipboardData.TextContent content = new ClipboardData.TextContent(text);

        try {
            pasteClipDelimited(range, content, respectOriginalShape, doEvents,
                    limitingDelimiter);
            content.release();
        } catch (Exception ex) {
        }
    }
}
