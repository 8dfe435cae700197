package com.mirafen.ss;

import hyperlinks.HyperlinkCollection;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ObjectHolder;
import com.mirafen.util.OperationException;
import com.mirafen.util.SheetBase;
import com.mirafen.util.ShapeException;
import com.mirafen.util.ValueFormat;
import app.filter.DataFilter;

public class Sheet extends SheetBase implements ChartAccess {

    public com.mirafen.util.FormatOutput m_tmpBuffer;

    public final Book m_book;
    short fileFormatVersion;

    public CellArray.Array m_rows;
    public RowColInfo2 m_rowInfo;
    public RowColInfo2 m_colInfo;

    PrintInfo printInfo;

    private ObjectHolder checkCodeName;

    /**
     * used in getTmpFormat
     */
    CellFormat2[] cellStyles;
    /**
     * used in getTmpFormat
     */
    CellFormat2[] CTRL_V;
    /**
     * used in getTmpFormat
     */
    CellFormat2[] CTRL_X_CTRL_V;

    int abs;

    int bookIndex;

    /**
     * Conditional formats
     */
    public final ConditionalFormatInfo.Array m_conditionalFormatInfos;

    private final SheetViewInfoCollection checkEditCut;

    boolean checkLocked = false;

    public boolean m_bLotusEvaluation;

    CellFormat checkForInterrupt;

    public void getCellText(int r, int c, boolean bForEdit,
                            com.mirafen.util.CharBuffer buffer) {

        // The flag is cleared while this text is built and restored at the end.
        boolean bEvaluation = m_bLotusEvaluation;
        m_bLotusEvaluation = false;

        SheetCell cc = getCell(r, c);

        buffer.clear();

        if (cc != null) {

            CellFormat2 m_format = cc.m_format;

            // Hidden cells show nothing only when the sheet is protected.
            if (!m_format.m_bHidden || !isProtected()) {

                if (cc.isFormula()) {

                    buffer.append('=');

                    com.mirafen.util.LocaleInfo ac = m_book.getGroup().getBasicLocaleInfo();

                    CharBuffer tmp = unparse(cc, r, c, ac);
                    buffer.append(tmp);

                    // For editing, an array formula is wrapped in braces around the leading '=',
                    // e.g. "{=SUM(A1:B2)}".
                    if (bForEdit && cc.isArrayFormula()) {
                        buffer.insert('{', 0);
                        buffer.append('}');
                    }
                }
                else if (cc.isText()) {
                    // Text kept as text gets a leading apostrophe so that re-entering it keeps it
                    // as text.
                    if (m_format.isKeepFlag()) {
                        buffer.append('\'');
                    }
                    buffer.append(cc.m_text);
                }
                else {
                    if (cc.isNumber()) {
                        ValueFormat vf = m_format.m_valueFormat;
                        if (vf.isDateOrTime()) {

                            com.mirafen.util.FormatOutput fb = new com.mirafen.util.FormatOutput();
                            fb.setAllYearsYYYY();

                            // The date part uses value format 14; the time part uses the locale's
                            // preferred time format and is appended after a space when a date was
                            // written first.
                            if (com.mirafen.util.DateTimeUtil.hasDisplayableDateComponent(cc.m_nNumber)) {
                                m_book.getValueFormat(14).format(getGroup(), cc, fb);
                                buffer.append(fb);
                            }

                            if (vf.isTime() ||
                                com.mirafen.util.DateTimeUtil.hasValidTimeComponent(cc.m_nNumber)) {
                                ValueFormat timeFormat = m_book.getValueFormat(m_book.getGroup()
                                    .getExtendedLocaleInfo()
                                    .getPreferredTimeFormatIndex(true));
                                timeFormat.format(getGroup(), cc, fb);
                                if (buffer.getLength() != 0) {
                                    buffer.append(' ');
                                }
                                buffer.append(fb);
                            }
                        }
                        else if (vf.getType() == 5) {
                            // Type 5 is shown as the value times 100 followed by '%', e.g. 0.25
                            // becomes "25%".
                            getGroup().append(cc.m_nNumber * 100,
                                              buffer,
                                              getGroup().getBasicLocaleInfo().m_ctDecimalSeparator);
                            buffer.append('%');
                        }
                    }

                    // Fall back to the plain cell text when nothing was written above.
                    if (buffer.getLength() == 0) {
                        cc.getText(buffer, getGroup());
                    }
                }
            }
        }

        m_bLotusEvaluation = bEvaluation;
    }

    public String getClipText(int row1, int col1, int row2, int col2,
                              boolean valuesOnly) {

        com.mirafen.util.CharBuffer sb = new com.mirafen.util.CharBuffer(256);

        // Any exception from writeTabbedText is ignored and whatever was written up to that point
        // is returned.
        try {
            writeTabbedText(row1,
                            col1,
                            row2,
                            col2,
                            valuesOnly,
                            null,
                            sb,
                            (short) 1200);
        }
        catch (Exception e) {}

        // For a single row the trailing newline is dropped, so "a\tb\n" becomes "a\tb"; multi-row
        // text keeps it.
        if (row1 == row2 && sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            sb.deleteLastChar();
        }

        return sb.toString();
    }


    public DataFilter getDataFilter() {
        return (DataFilter) (checkCodeName.getObject());
    }


    public boolean hasDataFilter() {
        return checkCodeName.hasObject();
    }


    public int getDefaultCharWidth(SheetViewInfo vi) {
        // A new BorderCache is built on every call.
        BorderCache hc = new BorderCache(3, this, vi, vi, false,
                                    m_book.getTextLayout());

        return hc.charWidth;
    }


    public void getFormattedText(int r, int c, boolean bForEdit,
                                 com.mirafen.util.FormatOutput fb) {
        fb.clear();
        SheetCell cell = getCell(r, c);
        if (cell != null) {
            // A pending recalculation runs only when reading a formula for editing.
            if (bForEdit && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            cell.getFormattedText(fb, getGroup());
        }
    }


    public String getFormula(int r, int c, com.mirafen.util.LocaleInfo ac) {
        String s;

        SheetCell cell = getCell(r, c);
        if (cell == null || !cell.isFormula()) {
            s = "";
        }
        else {
            s = unparse(cell, r, c, ac).toString();
        }

        return s;
    }




    /**
     * Returns the header height.
     */
    public int getHeaderHeight() {
        return m_rowInfo.getHeaderSize();
    }

    /**
     * Returns the header width.
     */
    public int getHeaderWidth() {
        return m_colInfo.getHeaderSize();
    }

    public String getHyperlinkText(int row, int col) throws CellException {
        String s;

        SheetCell cc = getCell(row, col);
        if (cc == null || !cc.isFormula()) {
            s = null;
        }
        else {
            Formula m = cc.getFormula();
            if (m == null || !m.isHyperlink()) {
                s = null;
            }
            else {
                FormulaResult fv = m_book.getCalcEngine().evaluate(m, this, row, col, false, true);
                com.mirafen.util.CharBuffer sb = new com.mirafen.util.CharBuffer();
                fv.getText(sb);
                s = sb.toString();
            }
        }

        if (s == null) {
            HyperlinkCollection hl = getHyperlinks(row, col, row, col);

            // A cell without a formula hyperlink must carry exactly one hyperlink in its
            // single-cell range; the return after throwBadArgument is reached only if that call
            // returns.
            if (hl == null || hl.getHyperlinkCount() != 1) {
                throwBadArgument();
                return null;
            }

            s = hl.getHyperlink(0).getQualifiedLink();
        }

        return s;
    }

    public String getHyperlinkToolTipText(int row, int col) throws
        CellException {
        String s;

        SheetCell cc = getCell(row, col);
        if (cc == null || !cc.isFormula()) {
            s = null;
        }
        else {
            Formula m = cc.getFormula();
            if (m == null || !m.isHyperlink()) {
                s = null;
            }
            else {
                FormulaResult fv = m_book.getCalcEngine().evaluate(m, this, row, col, false, true);
                com.mirafen.util.CharBuffer sb = new com.mirafen.util.CharBuffer();
                fv.getText(sb);
                s = sb.toString();
            }
        }

        if (s == null) {
            HyperlinkCollection hl = getHyperlinks(row, col, row, col);

            if (hl == null || hl.getHyperlinkCount() != 1) {
                throwBadArgument();
                return null;
            }

            s = hl.getHyperlink(0).getToolTipText();
        }

        return s;
    }

    public int getHyperlinkType(int row, int col) throws CellException {
        SheetCell cc = getCell(row, col);
        if (cc != null && cc.isFormula()) {
            Formula m = cc.getFormula();
            if (m != null && m.isHyperlink()) {
                // Formula hyperlinks report -1 as their type.
                return -1;
            }
        }

        HyperlinkCollection hl = getHyperlinks(row, col, row, col);

        if (hl == null || hl.getHyperlinkCount() != 1) {
            throwBadArgument();
            return -1;
        }

        return hl.getHyperlink(0).getQualifiedType();
    }


    public void getLock() {
        m_book.getLock();
    }


    public boolean getLogical(int r, int c, boolean bForEdit) {
        boolean b = false;

        SheetCell cell = getCell(r, c);
        if (cell != null) {
            if (bForEdit && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            b = cell.getLogical(getGroup());
        }

        return b;
    }

    public void getNextEdge(short nEdge, CellOffset cn0) {

        int nSize = m_rows.getSize();

        int row0 = cn0.getRow();
        int col0 = cn0.getCol();

        int rowDir = 0;
        int colDir = 0;

        // Edges 0 to 3 step left, right, up and down.
        switch (nEdge) {
            case 0:
                colDir = -1;
                break;
            case 1:
                colDir = 1;
                break;
            case 2:
                rowDir = -1;
                break;
            case 3:
                rowDir = 1;
                break;
            default:
                break;
        }

        // Whether the start cell reports true decides the second phase: only then is the run
        // extended to its last reporting cell.
        boolean bFull = arraycopy(row0, col0);

        int row = row0 + rowDir;
        int col = col0 + colDir;

        // The bounds 1048575 and 16383 are the largest row and column index this search visits.
        search:
        if (row >= 0 && row <= 1048575 && col >= 0 && col <= 16383) {

            if (!arraycopy(row, col)) {

                // skip empty cells up to the next filled one
                while (true) {
                    row += rowDir;
                    col += colDir;

                    if (row < 0 || row > 1048575 || col < 0 ||
                        col > 16383 || arraycopy(row, col)) {
                        break search;
                    }

                    // Past the last row array the direction decides the jump: going down moves
                    // straight to row 1048575, going up moves back to nSize. This skips the rows
                    // that have no array without visiting each one.
                    if (row >= nSize && rowDir != 0) {
                        row = rowDir < 0 ? nSize : 1048575;
                    }
                }
            }

            if (bFull) {

                // run to the last filled cell of the block
                while (true) {
                    row += rowDir;
                    col += colDir;

                    if (row < 0 || row > 1048575 || col < 0 ||
                        col > 16383 || !arraycopy(row, col)) {
                        break;
                    }
                    if (row >= nSize && rowDir != 0) {
                        row = rowDir < 0 ? nSize : 1048575;
                    }
                }
                // The loop stops one step past the run, so step back onto its last cell.
                row -= rowDir;
                col -= colDir;
            }
        }

        // The result is clamped, so stepping off an edge leaves the position on the first or last
        // row or column.
        if (row < 0) {
            row = 0;
        }
        else if (row > 1048575) {
            row = 1048575;
        }

        if (col < 0) {
            col = 0;
        }
        else if (col > 16383) {
            col = 16383;
        }

        cn0.set(row, col);
    }


    /**
     * Returns the current number of row arrays in this sheet.
     */
    public final int getRowCount() {
        return m_rows.getSize();
    }

    public double getNumber(int r, int c, boolean bForEdit) {
        double n = 0;
        SheetCell cell = getCell(r, c);
        if (cell != null) {
            if (bForEdit && cell.isFormula()) {
                m_book.checkRecalc(true);
            }
            n = cell.getNumber(getGroup());
        }

        return n;
    }

    public void setDefinedNameForFilter(int fid, Formula m) throws
        CellException {
        m_book.setDefinedName(this,
                              m,
                              DefinedName.builtinNameOf(fid), false,
                              fid == 13);
    }

    public void setDefinedNameForFilter(int fid, String s) throws
        CellException {

        Formula m = m_book.getCalcEngine().parse(s,
                                                  m_book,
                                                  this,
                                                  0,
                                                  0,
                                                  1085440,
                                                  null,
                                                  getGroup().getBasicLocaleInfo(536870912));

        setDefinedNameForFilter(fid, m);
    }


    /**
     * Fills the region from the sheet's built-in name with this id, or clears it when there is no
     * such name.
     */
    private void abs(Region region,
                                        int id) {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            id), this);

        if (dn != null) {
            dn.evaluateRegion(this, region);
        }
        else {
            region.clear();
        }
    }


    public Formula getCriteriaFormula() {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            5), this);

        if (dn != null) {
            return dn.m_formula;
        }
        else {
            return null;
        }
    }


    public void getCriteriaRegion(Region region) {
        abs(region, 5);
    }


    public Formula getExtractFormula() {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            3), this);

        if (dn != null) {
            return dn.m_formula;
        }
        else {
            return null;
        }
    }


    public void getExtractRegion(Region region) {
        abs(region, 3);
    }


    public Formula getDatabaseFormula() {

        DefinedName dn = m_book.findBestDefinedName(DefinedName.builtinNameOf(
            13), this);

        if (dn != null) {
            return dn.m_formula;
        }
        else {
            return null;
        }
    }


    public void getDatabaseRegion(Region region) {
        abs(region, 13);
    }



    /**
     * @return PrintInfo object.
     */
    public PrintInfo getPrintInfo() {
        return printInfo;
    }


    public void getPrintRegion(Region region) {
        getPrintRegion(region, false);
    }


    public void getPrintRegion(Region region, boolean bActiveRegion) {

        if (!bActiveRegion) {
            getPrintRegionFromName(region);
        }

        getPrintRegionFromName(region);

        // With no named print area, the region becomes the active range widened to the
        // bottom-right corner of every shape anchor and then started at row 0, column 0. For
        // example, active range rows 1 to 9, columns 1 to 3, with a shape ending at row 20, column
        // 2 gives rows 0 to 20 and columns 0 to 3.
        if (region.getAreaCount() == 0) {

            TArea t0 = new TArea();
            getActiveRange(t0);

            TArea t2 = new TArea();

            if (hasDrawing()) {

                ShapeDrawing d = getDrawingImpl();

                for (int i = 0; i < d.getShapeCount(); i++) {

                    ClientAnchorImpl a = (ClientAnchorImpl) d.getShapeImpl(i)
                        .getClientAnchorReadOnly();

                    if (a.getRow2() > t2.getRow2()) {
                        t2.setRow2(a.getRow2());
                    }
                    if (a.getCol2() > t2.getCol2()) {
                        t2.setCol2(a.getCol2());
                    }
                }
            }

            if (!t2.isInvalid()) {

                if (t0.isInvalid()) {
                    t0.copy(t2);
                }
                else {
                    if (t2.getRow2() > t0.getRow2()) {
                        t0.setRow2(t2.getRow2());
                    }
                    if (t2.getCol2() > t0.getCol2()) {
                        t0.setCol2(t2.getCol2());
                    }
                }
            }

            // Nothing is added when neither cells nor shapes give a range, so the region stays
            // empty.
            if (!t0.isInvalid()) {
                t0.setCol1(0);
                t0.setRow1(0);
                region.add(t0);
            }
        }
    }


    public void getPrintRegionFromName(Region region) {
        DefinedName dn = m_book.findBestDefinedName(DefinedName.
            builtinNameOf(6), this);

        if (dn != null) {
            dn.evaluateRegion(this, region);
        }
        else {
            region.clear();
        }
    }


    public void getPrintTitles(Region region) {
        DefinedName dn = m_book.findBestDefinedName(DefinedName.
            builtinNameOf(7), this);

        if (dn != null) {
            dn.evaluateRegion(this, region);
        }
        else {
            region.clear();
        }
    }

    /**
     * @return The CellArray for the specified row, or null.
     */
    public final CellArray getRow(int row) {
        return row >= m_rows.getSize() ? null : m_rows.get(row);
    }

    /**
     * @return The first row index.
     */
    public final int getRow1() {
        return m_rows.getFirst();
    }

    /**
     * @return The last row index.
     */
    public final int getRow2() {
        // Gives -1 when the sheet has no row arrays.
        return m_rows.getSize() - 1;
    }


    public SheetViewInfo getHeadlessSheetViewInfo() {
        return checkEditCut.getDefaultViewInfo();
    }


    public String getString(int r, int c, boolean bForEdit) throws CellException {

        // m_tmpBuffer is shared by the sheet, so the text is copied into a String before it is
        // returned and the buffer is reused on the next call.
        getText(r, c, bForEdit, m_tmpBuffer);

        return m_tmpBuffer.toString();
    }


    public void getText(int r, int c, boolean bForEdit,
                        com.mirafen.util.CharBuffer buffer) {

        buffer.clear();

        SheetCell cc = getCell(r, c);
        if (cc != null) {
            if (bForEdit && cc.isFormula()) {
                m_book.checkRecalc(true);
            }
            cc.getText(buffer, getGroup());
        }
    }

    public CellFormat2 getTmpFormat(int r, int col, int bi) {

        CellFormat2 cf3;

        CellFormat2 cf0 = m_rowInfo.getInfo(r).getFormat();
        CellFormat2 cf1 = m_colInfo.getInfo(col).getFormat();

        // The column format wins when it is not the book default; the row format is merged in only
        // when both are non-default and differ. Otherwise the row format is returned as is.
        if (cf1 != m_book.getDefaultFormat()) {

            cf3 = cf1;

            if (cf0 != m_book.getDefaultFormat() && cf0 != cf1) {

                // merge the row format into a cached copy of the column format
                CellFormat2 cf2 = cellStyles[bi];

                // The cache is keyed on object identity of both source formats, so a format
                // changed in place without replacing the object keeps the old merged copy.
                if (CTRL_X_CTRL_V[bi] == cf3 && CTRL_V[bi] == cf0) {
                    cf3 = cf2;
                }
                else {

                    CTRL_X_CTRL_V[bi] = cf3;

                    cf2.copy(cf3, m_book.getNullCopyInfo());
                    CTRL_V[bi] = cf0;
                    cf2.mergeFrom(cf0);
                    cf2.formatFlag = false;
                    cf2.usedIndexFlag = false;

                    cf3 = cf2;
                }
            }
        }
        else {
            cf3 = cf0;
        }

        return cf3;
    }


    CellFormat2 applyConditionalFormats(SheetCell cell, int row, int col,
                                   CellFormat2 m_format2) {

        CellFormat2 fi = m_format2;

        int c = getConditionalFormatInfoCount();

        if (row == 18 && col == 8) {
            row++;
            row--;
        }
        loop:
        while (c-- > 0) {

            ConditionalFormatInfo cfd = m_conditionalFormatInfos.get(c);

            if (cfd.boundsContain(row, col)) {

                int prnCount = cfd.getAreaCount();
                while (prnCount-- > 0) {

                    if (cfd.getArea(prnCount).contains(row,
                                                     col)) {

                        int cf2Count = cfd.getConditionalFormatCount();

                        for (int i = 0; i < cf2Count; i++) {
                            ConditionalFormat cf = cfd.getConditionalFormat(i);

                            if (cf.matches(cell, row, col)) {

                                try {
                                    fi = (CellFormat2) (m_format2.clone(m_book.
                                        getNullCopyInfo()));
                                    cf.addToFormat(fi);
                                    return fi;
                                }
                                catch (Throwable e) {
                                    break;
                                }
                            }
                        }

                        // Once an area of this info contains the cell, its remaining areas are not
                        // checked, whether or not a condition matched.
                        continue loop;
                    }
                }
            }
        }

        return fi;
    }

    public final CellArray getUncheckedRow(int row) {
        // No size check is made, so row must be below getRowCount.
        return m_rows.get(row);
    }

    public void getValue(int row, int col, com.mirafen.util.CellValue out) {

        if (row < m_rows.getSize()) {
            CellArray rowObj = m_rows.get(row);
            if (rowObj != null) {

                SheetCell cell = rowObj.getCell(col);
                if (cell != null) {
                    out.copy(cell);
                    return;
                }
            }
        }

        out.setEmpty();
    }


    public short getValueFormatType(int row, int col) {
        CellFormat2 f;

        SheetCell c = getCell(row, col);
        if (c != null) {
            f = c.m_format;
        }
        else {
            // With no cell, the column format is used only when it is not the default and has
            // m_bUseFormat set; otherwise the row format decides.
            f = m_colInfo.getInfo(col).getFormat();
            if (f != m_book.getDefaultFormat()) {
                if (!f.m_bUseFormat) {
                    f = m_rowInfo.getInfo(row).getFormat();
                }
            }
            else {
                f = m_rowInfo.getInfo(row).getFormat();
            }
        }

        return f.m_valueFormat.getType();
    }

    public final CellArray initRow(int row) {
        // The row list grows to row + 1 entries and the row array is created only on first use, so
        // a later getRow for this index never returns null.
        if (m_rows.getSize() <= row) {
            m_rows.setSize(row + 1, true);
        }
        CellArray rowObj = m_rows.get(row);
        if (rowObj == null) {
            rowObj = new CellArray(this);
            m_rows.setObject(row, rowObj);
        }

        return rowObj;
    }



    /**
     * @return true if the specified column is hidden.
     */
    public boolean isColHidden(int col) {
        return m_colInfo.getInfo(col).isHidden();
    }


    /**
     * @return true if automatic row heights are used.
     */
    public boolean isDefaultRowHeightAutomatic() {
        return m_rowInfo.defaultAutomatic;
    }


    public boolean isFormulaHyperlink(int row, int col) {
        SheetCell cc = getCell(row, col);
        if (cc != null && cc.isFormula()) {
            Formula fm = cc.getFormula();
            return fm != null && fm.isHyperlink();
        }
        return false;
    }


    public boolean isBasicHyperlink(int row, int col) {
        HyperlinkCollection hl = getHyperlinks(row, col, row, col);
        return hl != null && hl.getHyperlinkCount() == 1;
    }


    public boolean isHyperlink(int row, int col) {
        return isBasicHyperlink(row, col) || isFormulaHyperlink(row, col);
    }


    public boolean isRowHeightAutomatic(int row) {
        return m_rowInfo.getInfo(row).heightAutomatic;
    }


    public boolean isRowHidden(int row) {
        return m_rowInfo.getInfo(row).isHidden();
    }


    public boolean isRCHidden(com.mirafen.ss.Axis rc, int p) {
        return rc != com.mirafen.ss.Axis.ROWS ? isColHidden(p) :
            isRowHidden(p);
    }


    public void markHyperlinkAsFollowed(int row, int col) {
        SheetCell cc = getCell(row, col);
        cc.setHyperlinkFollowed(true);
    }

    /**
     * Returns false only for an existing cell that is neither a number nor empty. Missing rows and
     * cells count as zero.
     */
    public boolean quickGetNumber(int row, int col, com.mirafen.util.CellValue out) {

        if (row < m_rows.getSize()) {
            CellArray rowObj = m_rows.get(row);
            if (rowObj != null) {

                SheetCell cc = rowObj.getCell(col);
                if (cc != null) {
                    if (cc.isNumber()) {
                        out.setValue(cc.m_nNumber);
                        return true;
                    }
                    if (cc.isEmpty()) {
                        out.setZero();
                        return true;
                    }
                    return false;
                }
            }
        }

        out.setZero();
        return true;
    }

    public void releaseLock() {
        m_book.releaseLock();
    }


    public void setArrayFormula(int r1, int c1, int r2, int c2, com.mirafen.util.StringParser text,
                                com.mirafen.util.LocaleInfo ac) throws CellException {

        checkLocked(r1, c1, r2, c2, (short) 16);

        setFormula(r1, c1, true, text, false, ac);

        SheetCell cell = getCell(r1, c1);
        cell.setRC(r1, c1);

        Formula m = cell.getFormula();

        // The array range is set on the top-left formula before the other cells are filled from
        // it.
        m.setArrayRange(m_book.getCalcEngine(), r1, c1, r2, c2);

        TArea t0 = new TArea(r1, c1);
        TArea t1 = new TArea();

        // The rest of the first row is copied first, then every following row across the full
        // width. For example, r1=0, c1=0, r2=2, c2=1 copies (0,1) and then rows 1 to 2, columns 0
        // to 1.
        if (c2 > c1) {
            t1.set(r1, c1 + 1, r1, c2);
            copyRange(t1, this, t0, null, (short) 0, false, (short) 1, false);
        }

        if (r2 > r1) {
            t1.set(r1 + 1, c1, r2, c2);
            copyRange(t1, this, t0, null, (short) 0, false, (short) 1, false);
        }
    }

    public void setFormula(int r1, int c1, String text, com.mirafen.util.LocaleInfo ac) throws
        CellException {
        setFormula(r1, c1, false, text, ac);
    }


    public void setFormula(int r, int c, boolean bNoRecalc, String s,
                           com.mirafen.util.LocaleInfo ac) throws CellException {
        CellGroup group = m_book.getGroup();
        com.mirafen.util.StringParser vj = group.getStringParser(s);
        setFormula(r, c, bNoRecalc, vj, false, ac);
        group.release(vj);
    }


    public int setFormula(int row, int col, Formula n) throws
        ShapeException, OperationException, FormulaParseException,
        CellException {
        int nChange = 0;

        SheetCell cell = getCell(row, col);

        if (cell == null || !cell.isFormula()) {
            cell = newCalcCell(row, col, false, true, false);
        }
        else {
            // An existing formula cell keeps its object but gets a new change count; otherwise a
            // new calc cell is created.
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());

            m_book.scheduleGarbageCollection();
        }

        if (n.isHyperlink()) {
            checkForInterrupt(row,
                              col,
                              row,
                              col);
            nChange |= 0x10;
        }

        cell.setFormula(n);

        m_book.modified(false);

        refreshLayout();

        // Recalculation happens here only when automatic recalculation is off.
        if (!m_book.autoRecalc) {
            recalc(row, col);
        }

        return nChange;
    }

    /**
     * Sets the formula of a cell and, for a non-negative format index, applies
     * that value format when its type differs; returns the change flags.
     */
    private int setFormulaAndFormat(int row, int col, Formula n, int formatIndex) throws CellException {
        // Flag 64 is always set; 0x20 is added when the value format is changed and 0x10 for a
        // hyperlink, so both together give 112.
        int nChange = 64;

        SheetCell cell = getCell(row, col);

        if (cell == null || !cell.isFormula()) {
            cell = newCalcCell(row, col, false, true, false);
        }
        else {
            cell.setLastChangeCount(m_book.m_relatedBooks.getNewChangeCount());

            m_book.scheduleGarbageCollection();
        }

        ValueFormat vf = cell.getValueFormat();
        // A new format is applied only for a non-negative index, when it is a different object of
        // a different type and the current type is not 1.
        if (formatIndex >= 0) {
            ValueFormat newFormat = m_book.getValueFormat(formatIndex);
            if (newFormat != vf && newFormat.getType() != vf.getType()
                    && vf.getType() != 1) {
                setValFormat(new TArea(row, col, row, col), newFormat);
                nChange |= 0x20;
            }
        }

        if (n.isHyperlink()) {
            checkForInterrupt(row,
                              col,
                              row,
                              col);
            nChange |= 0x10;
        }

        cell.setFormula(n);

        m_book.modified(false);

        refreshLayout();

        if (!m_book.autoRecalc) {
            recalc(row, col);
        }

        return nChange;
    }

}
