package com.mirafen.spreadsheet;

import clipboard.ClipText;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.drawing.Drawing;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.FormulaOptions;
import com.mirafen.util.LockableGroup;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.ObjectHolder;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;

/**
 * A single worksheet: stored rows, row and column info, conditional format regions and print
 * settings, plus the cell reads and writes that go through the owning Book for recalculation,
 * defined names and locking.
 */
public class Sheet extends CopyableObject implements RangeSource {
    public NumberFormatBuffer m_tmpBuffer = new NumberFormatBuffer();
    CellFormat2[] rowFormats;
    CellFormat2[] cachedFormatSources;
    CellFormat2[] cacheCols;
    /**
     * Used only by getTmpFormat as a per-slot cache: rowFormats holds the merged result, cacheCols
     * and cachedFormatSources hold the column and row formats it was built from.
     */
    int[] add;
    int addAutoShape;
    int state;
    public final Book m_book;
    short mode;
    public RowColInfoArray m_rowInfo;
    public RowColInfoArray m_colInfo;
    public Row.Array m_rows = new Row.Array();
    public final ConditionalFormatRegion.Array m_conditionalFormatInfos = new ConditionalFormatRegion.Array();
    PrintInfo printInfo;
    private ObjectHolder checkForInterrupt;
    private final SheetViewInfoCollection checkLocked;

    public String getClipText(int row1, int col1, int row2, int col2, boolean formatted) {
        CharBuffer c = new CharBuffer(256);
        try {
            // Any failure is swallowed, and whatever text was written so far is still returned.
            writeTabbedText(row1, col1, row2, col2, formatted, null, c, (short)1200);
        }
        catch (Exception _ex) { }
        // A single row ends with a newline; that newline is dropped so the pasted text has no
        // trailing line break. Multi-row text keeps it.
        if (row1 == row2 && c.length() > 0 && c.charAt(c.length() - 1) == '\n')
            c.deleteLastChar();
        return c.toString();
    }

    public Filters.SheetAutoFilter getDataFilter() {
        return (Filters.SheetAutoFilter)checkForInterrupt.getObject();
    }

    public boolean hasDataFilter() {
        return checkForInterrupt.hasObject();
    }

    public int getDefaultCharWidth(SheetViewInfo sheetviewinfo) {
        return (new HeaderSizer(3, this, sheetviewinfo, sheetviewinfo, false, m_book.getTextLayout())).colScale;
    }

    /**
     * The buffer is cleared first, so an empty cell yields empty text. Recalculation is only
     * requested for formula cells.
     */
    public void getFormattedText(int row, int col, boolean recalcFirst, NumberFormatBuffer number) {
        number.clear();
        Cell cell = getCell(row, col);
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            cell.getFormattedText(number, getGroup());
        }
    }

    /**
     * A missing or non-formula cell gives an empty string, never null.
     */
    public String getFormula(int row, int col, FormulaOptions options) {
        Cell cell = getCell(row, col);
        String s;
        if (cell != null && cell.isFormula())
            s = unparse(cell, row, col, options).toString();
        else
            s = "";
        return s;
    }

    public int getHeaderHeight() {
        return m_rowInfo.getHeaderSize();
    }

    public int getHeaderWidth() {
        return m_colInfo.getHeaderSize();
    }

    /**
     * A hyperlink formula is evaluated for its text. Otherwise the cell must hold exactly one
     * stored link; zero or several are a bad argument.
     */
    public String getHyperlinkText(int row, int col)
        throws CellException {
        CharBuffer c = null;
        Cell cell = getCell(row, col);
        if(cell!=null && cell.isFormula()){
            CompiledFormula compiledformula = cell.getFormula();
            if(compiledformula!=null && compiledformula.isHyperlink()){
                RangeValue rangevalue = m_book.getCalcEngine().evaluate(compiledformula, this, row, col, false, true);
                c = new CharBuffer();
                rangevalue.getText(c);
                return c.toString();
            }
        }
        Hyperlinks.SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        if(singlecelllinks!=null && singlecelllinks.getHyperlinkCount()==1)
            return singlecelllinks.getHyperlink(0).getQualifiedLink();

        throwBadArgument();
         return null;
    }

    public String getHyperlinkToolTipText(int row, int col)
        throws CellException {
        CharBuffer c = null;
        Cell cell = getCell(row, col);
        if(cell!=null && cell.isFormula()){
            CompiledFormula compiledformula = cell.getFormula();
            if(compiledformula!=null && compiledformula.isHyperlink()){
                RangeValue rangevalue = m_book.getCalcEngine().evaluate(compiledformula, this, row, col, false, true);
                c = new CharBuffer();
                rangevalue.getText(c);
                return c.toString();
            }
        }

        Hyperlinks.SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        if(singlecelllinks!=null && singlecelllinks.getHyperlinkCount()==1)
            return singlecelllinks.getHyperlink(0).getToolTipText();
        throwBadArgument();
         return null;
    }

    /**
     * Formula hyperlinks report -1; stored links report their own type.
     */
    public int getHyperlinkType(int row, int col)
        throws CellException {
        Cell cell = getCell(row, col);
        if(cell!=null && cell.isFormula()){
            CompiledFormula compiledformula = cell.getFormula();
            if(compiledformula!=null && compiledformula.isHyperlink())
                return -1;
        }
        Hyperlinks.SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        if(singlecelllinks!=null && singlecelllinks.getHyperlinkCount()==1)
            return singlecelllinks.getHyperlink(0).getQualifiedType();

         throwBadArgument();
        return -1;
    }

    public void getLock() {
        m_book.getLock();
    }

    public boolean getLogical(int row, int col, boolean recalcFirst) {
        Cell cell = getCell(row, col);
        boolean logical = false;
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            logical = cell.getLogical(getGroup());
        }
        return logical;
    }

    /**
     * Moves the address in one direction: 0 left, 1 right, 2 up, 3 down. If the neighbour is
     * empty, it stops on the next filled cell. If both the start and the neighbour are filled, it
     * stops on the last filled cell of that run. If the start is empty and the neighbour filled,
     * it stops on the neighbour. Rows run 0 to 1073741823 and columns 0 to 32767.
     */
    public void getNextEdge(short direction, CellAddress celladdress) {
        int size = m_rows.getSize();
        int row = celladdress.getRow();
        int col = celladdress.getCol();
        int rowStep = 0;
        int colStep = 0;
        switch (direction) {
        case 0:
            colStep = -1;
            break;
        case 1:
            colStep = 1;
            break;
        case 2:
            rowStep = -1;
            break;
        case 3:
            rowStep = 1;
            break;
        default:
            break;
        }
        boolean startAssigned = assign(row, col);
        int nextRow = row + rowStep;
        int nextCol = col + colStep;
        search: {
            // A step off the grid skips both loops and is clamped back onto the edge below, so the
            // address is never left out of range.
            if (nextRow >= 0 && nextRow <= 1073741823 && nextCol >= 0 && nextCol <= 32767) {
                if (!assign(nextRow, nextCol)) {
                    // skip empty cells up to the next filled one
                    while (true) {
                        nextRow += rowStep;
                        nextCol += colStep;
                        if (nextRow < 0 || nextRow > 1073741823 || nextCol < 0 || nextCol > 32767
                                || assign(nextRow, nextCol)) {
                            break search;
                        }
                        // rows past the last stored row are empty: jump over them
                        if (nextRow >= size && rowStep != 0) {
                            // Moving down, this jumps to the last row, so the next step leaves the
                            // grid and clamps to 1073741823. Moving up, it jumps to size, so the
                            // next step lands on size - 1, the last stored row. With 100 stored
                            // rows, moving up from row 5000 reaches row 99 in two steps.
                            nextRow = rowStep >= 0 ? 1073741823 : size;
                        }
                    }
                }
                if (startAssigned) {
                    // walk to the last filled cell of the block
                    while (true) {
                        nextRow += rowStep;
                        nextCol += colStep;
                        if (nextRow < 0 || nextRow > 1073741823 || nextCol < 0 || nextCol > 32767
                                || !assign(nextRow, nextCol)) {
                            break;
                        }
                        if (nextRow >= size && rowStep != 0) {
                            nextRow = rowStep >= 0 ? 1073741823 : size;
                        }
                    }
                    // The loop stops one step past the run, on an empty or off-grid cell, so step
                    // back onto its last filled cell.
                    nextRow -= rowStep;
                    nextCol -= colStep;
                }
            }
        }
        // Clamp, for example column -1 becomes 0 when moving left from column 0.
        if (nextRow < 0)
            nextRow = 0;
        else
        if (nextRow > 1073741823)
            nextRow = 1073741823;
        if (nextCol < 0)
            nextCol = 0;
        else
        if (nextCol > 32767)
            nextCol = 32767;
        celladdress.set(nextRow, nextCol);
    }

    public final int getRowCount() {
        return m_rows.getSize();
    }

    public double getNumber(int row, int col, boolean recalcFirst) {
        Cell cell = getCell(row, col);
        double d = 0.0D;
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            d = cell.getNumber(getGroup());
        }
        return d;
    }

    public void setDefinedNameForFilter(int kind, CompiledFormula compiledformula)
        throws CellException {
        // The last argument is true only for kind 13, the same kind getDatabaseFormula looks up.
        m_book.setDefinedName(this, compiledformula, DefinedName.builtInName(kind), false, kind == 13);
    }

    public void setDefinedNameForFilter(int kind, String s)
        throws CellException {
        m_book.setDefinedName(this, m_book.getCalcEngine().parse(s, m_book, this, 0, 0, 1085440, null, getGroup().getBasicLocaleInfo(0x20000000)), DefinedName.builtInName(kind), false, kind == 13);
    }

    private void add(Region region, int kind) {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtInName(kind), this);
        if (definedname != null)
            definedname.getRegion(this, region);
        else
            region.clear();
    }

    public CompiledFormula getCriteriaFormula() {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtInName(5), this);
        return definedname == null ? null : definedname.m_formula;
    }

    public void getCriteriaRegion(Region region) {
        add(region, 5);
    }

    public CompiledFormula getExtractFormula() {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtInName(3), this);
        return definedname == null ? null : definedname.m_formula;
    }

    public void getExtractRegion(Region region) {
        add(region, 3);
    }

    public CompiledFormula getDatabaseFormula() {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtInName(13), this);
        return definedname == null ? null : definedname.m_formula;
    }

    public void getDatabaseRegion(Region region) {
        add(region, 13);
    }

    public PrintInfo getPrintInfo() {
        return printInfo;
    }

    public void getPrintRegion(Region region) {
        getPrintRegion(region, false);
    }

    /**
     * With no print-area name, the printed area is the active range extended to the furthest shape
     * anchor, and it always starts at row 0, column 0.
     */
    public void getPrintRegion(Region region, boolean skipFirstRead) {
        if (!skipFirstRead)
            getPrintRegionFromName(region);
        getPrintRegionFromName(region);
        if (region.getAreaCount() == 0) {
            TArea tarea = new TArea();
            getActiveRange(tarea);
            TArea tarea1 = new TArea();
            if (hasDrawing()) {
                Drawing drawing = getDrawingImpl();
                for (int i = 0; i < drawing.getShapeCount(); i++) {
                    ClientAnchorImpl anchor = (ClientAnchorImpl)drawing.getShapeImpl(i).getClientAnchorReadOnly();
                    if (anchor.getRow2() > tarea1.getRow2())
                        tarea1.setRow2(anchor.getRow2());
                    if (anchor.getCol2() > tarea1.getCol2())
                        tarea1.setCol2(anchor.getCol2());
                }

            }
            if (!tarea1.isInvalid())
                if (tarea.isInvalid())
                    tarea.copy(tarea1);
                else {
                    if (tarea1.getRow2() > tarea.getRow2())
                        tarea.setRow2(tarea1.getRow2());
                    if (tarea1.getCol2() > tarea.getCol2())
                        tarea.setCol2(tarea1.getCol2());
                }
            if (!tarea.isInvalid()) {
                tarea.setCol1(0);
                tarea.setRow1(0);
                region.add(tarea);
            }
        }
    }

    public void getPrintRegionFromName(Region region) {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtInName(6), this);
        if (definedname != null)
            definedname.getRegion(this, region);
        else
            region.clear();
    }

    public void getPrintTitles(Region region) {
        DefinedName definedname = m_book.findBestDefinedName(DefinedName.builtInName(7), this);
        if (definedname != null)
            definedname.getRegion(this, region);
        else
            region.clear();
    }

    /**
     * Returns null past the stored rows; getUncheckedRow does no bounds check.
     */
    public final Row getRow(int i) {
        return i >= m_rows.getSize() ? null : m_rows.get(i);
    }

    public final int getRow1() {
        return m_rows.getFirst();
    }

    /**
     * This is -1 when the sheet stores no rows.
     */
    public final int getRow2() {
        return m_rows.getSize() - 1;
    }

    public SheetViewInfo getHeadlessSheetViewInfo() {
        return checkLocked.getFirstInfo();
    }

    /**
     * This shares m_tmpBuffer, so the text must be copied out with toString before another call
     * that uses the same buffer.
     */
    public String getString(int row, int col, boolean recalcFirst)
        throws CellException {
        getText(row, col, recalcFirst, m_tmpBuffer);
        return m_tmpBuffer.toString();
    }

    public void getText(int row, int col, boolean recalcFirst, CharBuffer c) {
        c.clear();
        Cell cell = getCell(row, col);
        if (cell != null) {
            if (recalcFirst && cell.isFormula())
                m_book.checkRecalc(true);
            cell.getText(c, getGroup());
        }
    }

    /**
     * The column format wins over the row format. When both are non-default and differ, the row
     * format is merged into a copy of the column format held in the given slot. That copy is
     * rebuilt only when the column or row format object changes, so the returned format may be
     * overwritten by the next call that uses the same slot.
     */
    public CellFormat2 getTmpFormat(int row, int col, int slot) {
        CellFormat2 rowFormat = m_rowInfo.getInfo(row).getFormat();
        CellFormat2 colFormat = m_colInfo.getInfo(col).getFormat();
        CellFormat2 result;
        if (colFormat != m_book.getDefaultFormat()) {
            result = colFormat;
            if (rowFormat != m_book.getDefaultFormat() && rowFormat != colFormat) {
                CellFormat2 merged = rowFormats[slot];
                if (cacheCols[slot] == result && cachedFormatSources[slot] == rowFormat) {
                    result = merged;
                } else {
                    cacheCols[slot] = result;
                    merged.copy(result, m_book.getNullCopyInfo());
                    cachedFormatSources[slot] = rowFormat;
                    merged.merge(rowFormat);
                    // The merged copy is a private scratch object, so it is marked neither cached
                    // nor shared.
                    merged.cached = false;
                    merged.shared = false;
                    result = merged;
                }
            }
        } else {
            result = rowFormat;
        }
        return result;
    }

    /**
     * Regions are checked from the last to the first, and the first condition that holds wins. The
     * base format is cloned, never changed in place. A clone or apply failure stops that region's
     * conditions and moves on to the next region.
     */
    CellFormat2 applyConditionalFormats(Cell cell, int row, int col, CellFormat2 cellformat2) {
        CellFormat2 result = cellformat2;
        regions:
        for (int k = getConditionalFormatInfoCount(); k-- > 0;) {
            ConditionalFormatRegion conditionalformatregion = m_conditionalFormatInfos.get(k);
            // Fast reject; the exact per-area test follows.
            if (!conditionalformatregion.containsCell(row, col))
                continue;
            // skip the region unless one of its areas holds the cell
            int area = conditionalformatregion.getAreaCount();
            do {
                if (area-- <= 0)
                    continue regions;
            } while (!conditionalformatregion.getArea(area).contains(row, col));
            int count = conditionalformatregion.getConditionalFormatCount();
            for (int n = 0; n < count; n++) {
                ConditionalFormat conditionalformat = conditionalformatregion.getConditionalFormat(n);
                if (conditionalformat.evaluate(cell, row, col)) {
                    try {
                        result = (CellFormat2)cellformat2.clone(m_book.getNullCopyInfo());
                        conditionalformat.addToFormat(result);
                        return result;
                    }
                    catch (Throwable t) {
                        break;
                    }
                }
            }
        }

        return result;
    }

    public final Row getUncheckedRow(int i) {
        return m_rows.get(i);
    }

    /**
     * A missing row or cell yields an empty value rather than an error.
     */
    public void getValue(int rowIndex, int col, CellValue cellvalue) {
        Row row;
        Cell cell;
        if (rowIndex < m_rows.getSize() && (row = m_rows.get(rowIndex)) != null && (cell = row.getCell(col)) != null)
            cellvalue.copy(cell);
        else
            cellvalue.setEmpty();
    }

    /**
     * For an absent cell, the column format is used only if it is not the default and m_bUseFormat
     * is set; otherwise the row's format applies.
     */
    public short getValueFormatType(int row, int col) {
        Cell cell = getCell(row, col);
        CellFormat2 cellformat2;
        if (cell != null) {
            cellformat2 = cell.m_format;
        } else {
            CellFormat2 colFormat = m_colInfo.getInfo(col).getFormat();
            if (colFormat != m_book.getDefaultFormat() && colFormat.m_bUseFormat)
                cellformat2 = colFormat;
            else
                cellformat2 = m_rowInfo.getInfo(row).getFormat();
        }
        return cellformat2.m_valueFormat.getType();
    }

    /**
     * Grows the row array to i + 1 entries when needed and creates the row only on first use.
     */
    public final Row initRow(int i) {
        if (m_rows.getSize() <= i)
            m_rows.setSize(i + 1, true);
        Row row = m_rows.get(i);
        if (row == null) {
            row = new Row(this);
            m_rows.setObject(i, row);
        }
        return row;
    }

    public boolean isColHidden(int i) {
        return m_colInfo.getInfo(i).isHidden();
    }

    public boolean isDefaultRowHeightAutomatic() {
        return m_rowInfo.defaultSizeAutomatic;
    }

    public boolean isFormulaHyperlink(int row, int col) {
        Cell cell = getCell(row, col);
        boolean flag;
        if (cell != null && cell.isFormula()) {
            CompiledFormula compiledformula = cell.getFormula();
            flag = compiledformula != null && compiledformula.isHyperlink();
        } else {
            flag = false;
        }
        return flag;
    }

    public boolean isBasicHyperlink(int row, int col) {
        Hyperlinks.SingleCellLinks singlecelllinks = getHyperlinks(row, col, row, col);
        return singlecelllinks != null && singlecelllinks.getHyperlinkCount()==1;
   }

    public boolean isHyperlink(int row, int col) {
        return isBasicHyperlink(row, col) || isFormulaHyperlink(row, col);
    }

    public boolean isRowHeightAutomatic(int i) {
        return m_rowInfo.getInfo(i).autoHeight;
    }

    public boolean isRowHidden(int i) {
        return m_rowInfo.getInfo(i).isHidden();
    }

    public boolean isRCHidden(RowColumnAxis rw, int i) {
        return rw != RowColumnAxis.ROWS ? isColHidden(i) : isRowHidden(i);
    }

    public void markHyperlinkAsFollowed(int row, int col) {
        getCell(row, col).setHyperlinkFollowed(true);
    }

    /**
     * A missing row or cell and an empty cell all read as 0 and return true. False means the
     * stored cell is neither a number nor empty, and the caller must read it another way.
     */
    public boolean quickGetNumber(int rowIndex, int col, CellValue cellvalue) {
        Row row;
        Cell cell;
        boolean flag;
        if (rowIndex < m_rows.getSize() && (row = m_rows.get(rowIndex)) != null && (cell = row.getCell(col)) != null) {
            if (cell.isNumber()) {
                flag = true;
                cellvalue.setValue(cell.m_nNumber);
            } else if (cell.isEmpty()) {
                flag = true;
                cellvalue.setZero();
            } else {
                flag = false;
            }
        } else {
            flag = true;
            cellvalue.setZero();
        }
        return flag;
    }

    public void releaseLock() {
        m_book.releaseLock();
    }

    /**
     * The lock is checked before anything changes. The formula goes into the top-left cell and is
     * then copied over the rest of the range. For B2:D4 the first copy fills C2:D2 and the second
     * fills B3:D4.
     */
    public void setArrayFormula(int row1, int col1, int row2, int col2, StringParser parser, FormulaOptions options)
        throws CellException {
        checkLocked(row1, col1, row2, col2, (short)16);
        setFormula(row1, col1, true, parser, false, options);
        Cell cell = getCell(row1, col1);
        cell.setRC(row1, col1);
        cell.getFormula().setArrayRange(m_book.getCalcEngine(), row1, col1, row2, col2);
        TArea tarea = new TArea(row1, col1);
        TArea tarea1 = new TArea();
        if (col2 > col1) {
            tarea1.set(row1, col1 + 1, row1, col2);
            copyRange(tarea1, this, tarea, null, (short)0, false, (short)1, false);
        }
        if (row2 > row1) {
            tarea1.set(row1 + 1, col1, row2, col2);
            copyRange(tarea1, this, tarea, null, (short)0, false, (short)1, false);
        }
    }

    public void setClipText(String s, RangeRef rangeref, boolean firstOption, boolean secondOption) {
        ClipText clipText = new ClipText(s);
        try {
            importText(rangeref, clipText, firstOption, secondOption);
            clipText.release();
        }
        catch (Exception _ex) { }
    }

    public void setFormula(int row, int col, String s, FormulaOptions options)
        throws CellException {
        setFormula(row, col, false, s, options);
    }

    public void setFormula(int row, int col, boolean flag, String s, FormulaOptions options)
        throws CellException {
        LockableGroup lockablegroup = m_book.getGroup();
        StringParser parser = lockablegroup.getStringParser(s);
        setFormula(row, col, flag, parser, false, options);
        lockablegroup.release(parser);
    }

    /**
     * Returns flags: 0x10 when the formula is a hyperlink. Reusing an existing formula cell gives
     * it a new change count and invalidates the book's formulas. Recalculation runs at once unless
     * the book defers it.
     */
    public int setFormula(int row, int col, CompiledFormula compiledformula)
        throws LockedCellException, EditException, ChartException, CellException {
        int result = 0;
        Cell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.invalidateFormulas();
        } else {
            cell = newCalcCell(row, col, false, true, false);
        }
        if (compiledformula.isHyperlink()) {
            checkForInterrupt(row, col, row, col);
            result |= 0x10;
        }
        cell.setFormula(compiledformula);
        m_book.modified(false);
        invalidateCalcChain();
        if (!m_book.deferRecalc)
            recalc(row, col);
        return result;
    }

    /**
     * Returns flags starting at 64, with 32 added when the value format was replaced and 0x10 when
     * the formula is a hyperlink.
     */
    private int addAutoShape(int row, int col, CompiledFormula compiledformula, int formatIndex)
        throws LockedCellException, EditException, ChartException, CellException {
        int result = 64;
        Cell cell = getCell(row, col);
        if (cell != null && cell.isFormula()) {
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());
            m_book.invalidateFormulas();
        } else {
            cell = newCalcCell(row, col, false, true, false);
        }
        ValueFormat valueformat = cell.getValueFormat();
        if (formatIndex >= 0) {
            ValueFormat valueformat1 = m_book.getValueFormat(formatIndex);
            // The format is replaced only when a format index is given, the formats differ in both
            // object and type, and the cell's current type is not 1.
            if (valueformat1 != valueformat && valueformat1.getType() != valueformat.getType() && valueformat.getType() != 1) {
                setValFormat(new TArea(row, col, row, col), valueformat1);
                result |= 32;
            }
        }
        if (compiledformula.isHyperlink()) {
            checkForInterrupt(row, col, row, col);
            result |= 0x10;
        }
        cell.setFormula(compiledformula);
        m_book.modified(false);
        invalidateCalcChain();
        if (!m_book.deferRecalc)
            recalc(row, col);
        return result;
    }

}
