package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.drawing.GroupInfo;
import com.mirafen.paint.RangeIndex;
import com.mirafen.paint.RichText;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.CopyOperation;
import com.mirafen.util.CopyRequest;
import com.mirafen.util.LocaleContext;
import com.mirafen.util.ObjectTable;
import com.mirafen.util.OperationException;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.ValueTable;
import com.mirafen.util.Variant;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class Sheet extends CopyableObject implements ChartAccess {
    CellFormat2[] crInfo;
    TArea tmpArea;
    boolean pendingFlag;
    int[] rowIndices;
    int[] indexBuffer;
    short[] sXFArray;
    private CellImpl pendingCell;
    private _CopyRange copyRange;
    private _Move moveOp;
    EntryInfo lastEntry;
    int bookIndex;
    int dirtyRowEnd;
    private final DrawingClientImpl drawingClient;
    int sheetIndex;
    public boolean m_bLotusEvaluation;
    boolean dirty;
    int protectionFlags;
    boolean hasPasswordFlag;
    short passwordType;
    private int beginIteration;
    short fileFormatVersion;
    public short m_eSheetType;
    public final Book m_book;
    String tempName;
    CellRecordList cellNames;
    CellRecordList cellStyles2;
    String sheetName;
    String codeName;
    public final ConditionalFormatInfo.Array m_conditionalFormatInfos;
    public RowColInfo m_rowInfo;
    public RowColInfo m_colInfo;
    public CellRow.Array m_rows;
    private final CellImpl.Factory cellFactory;
    int rowSpan;
    private ObjectTable calcRCFromLPosPixels;
    private ObjectTable calcRCFromLPosTwips;
    private com.mirafen.util.Array rowCache;
    private com.mirafen.util.Array cellCache;
    private com.mirafen.util.Array anchorCache;
    PrintInfo printInfo;
    private ObjectTable codeNameCache;
    private boolean editCopyFlag;
    private final SheetViewInfoCollection editCutInfos;
    CellFormat2 baseFormat;
    CellFormat2 bsCellV;
    CellFormat2 bsCellW;
    CellFormat interruptFormat;
    public final com.mirafen.util.Array m_shapes;
    public final AnchorCollection m_anchors;
    public final AnchorCollection m_anchorsEx;
    public final DVRecord.Array m_datavValidations;
    boolean lockedFlag = false;

    @Override
    protected void copyEx(Copyable source, CopyRequest request, CopyOperation op) {
        Sheet s = (Sheet) source;
        s.addGRObject();
        CopyInfo ciEx = (request instanceof CopyInfo) ? (CopyInfo) request : new CopyInfo(request);
        ciEx.bindSheets(this, s);
        boolean copyCells = !ciEx.isUndoNonCell();
        boolean copyRange = ciEx.isUndoRegion();
        boolean subset = request.getSubset() == null;
        boolean inRange = subset || (request.getSubset() == GroupInfo.COPY_SUBSET);

        CopyOperation.CopyMethod fieldCopier;
        fieldCopier = op.borrowedFinal();
        if (subset) {
            fieldCopier.copy(s.m_book, m_book, request);
        }

        fieldCopier = op.peculiar();
        if (subset) {
            bookIndex = fieldCopier.assign(s.bookIndex, bookIndex, request);
            dirtyRowEnd = fieldCopier.assign(s.dirtyRowEnd, dirtyRowEnd, request);
            lastEntry = (EntryInfo) fieldCopier.clone(s.lastEntry, lastEntry, request);
        }

        sheetIndex = op.identity(request).assign(s.sheetIndex, sheetIndex, request);

        fieldCopier = op.full();
        if (subset) {
            m_bLotusEvaluation = fieldCopier.assign(s.m_bLotusEvaluation, m_bLotusEvaluation, request);
            dirty = fieldCopier.assign(s.dirty, dirty, request);
            protectionFlags = fieldCopier.assign(s.protectionFlags, protectionFlags, request);
            hasPasswordFlag = fieldCopier.assign(s.hasPasswordFlag, hasPasswordFlag, request);
            passwordType = fieldCopier.assign(s.passwordType, passwordType, request);
            beginIteration = fieldCopier.assign(s.beginIteration, beginIteration, request);
            fileFormatVersion = fieldCopier.assign(s.fileFormatVersion, fileFormatVersion, request);
            m_eSheetType = fieldCopier.assign(s.m_eSheetType, m_eSheetType, request);
            tempName = (String) fieldCopier.assign(s.tempName, tempName, request);
            cellNames = (CellRecordList) fieldCopier.clone(s.cellNames, cellNames, request);
            cellStyles2 = (CellRecordList) fieldCopier.clone(s.cellStyles2, cellStyles2, request);

            sheetName = (String) fieldCopier.assign(s.sheetName, sheetName, request);
            codeName = (String) fieldCopier.assign(s.codeName, codeName, request);
            if (copyCells) {
                m_rowInfo = (RowColInfo) fieldCopier.clone(s.m_rowInfo, m_rowInfo, request);
                m_colInfo = (RowColInfo) fieldCopier.clone(s.m_colInfo, m_colInfo, request);
            }
            if (copyRange && op.isCopy()) { // undo: copy only the rows of the undo region
                int srcRows = s.getRowCount();

                m_rows.setSize(srcRows, true);
                CellRow.Array src = s.m_rows;
                CellRow.Array tar = m_rows;
                if (ciEx.isUndoRollback()) {
                    AreaSet region = ciEx.getUndoRegion();
                    for (int a = 0; a < region.getAreaCount(); a++) {

                        TAreaConst area = region.getAreaConst(a);
                        for (int i = area.getRow1(); i <= area.getRow2() && i < srcRows; i++) {
                            CellRow srcRow = src.get(i);

                            if (srcRow != null) {
                                initRow(i).copy(srcRow, request);
                            } else {
                                tar.setObject(i, null);
                            }
                        }
                    }
                } else {
                    // copy only the rows missing in the target
                    AreaSet region = ciEx.getUndoRegion();
                    for (int a = 0; a < region.getAreaCount(); a++) {

                        TAreaConst area = region.getAreaConst(a);

                        for (int i = area.getRow1(); i <= area.getRow2() && i < srcRows; i++) {
                            CellRow srcRow = src.get(i);

                            if (srcRow != null && tar.get(i) == null) {
                                initRow(i).copy(srcRow, request);
                            }
                        }
                    }
                }
            } else {
                if (copyCells) {
                    fieldCopier.copy(s.m_rows, m_rows, request);
                }

            }
            rowSpan = fieldCopier.assign(s.rowSpan, rowSpan, request);
        }

        fieldCopier.copy(s.m_conditionalFormatInfos, m_conditionalFormatInfos, request);
        fieldCopier.copy(s.m_datavValidations, m_datavValidations, request);

        if (inRange) {
            fieldCopier.copy(s.calcRCFromLPosPixels, calcRCFromLPosPixels, request);
            fieldCopier.copy(s.calcRCFromLPosTwips, calcRCFromLPosTwips, request);
        }

        if (subset) {
            fieldCopier.copy(s.cellCache, cellCache, request);
            fieldCopier.copy(s.anchorCache, anchorCache, request);
            printInfo = (PrintInfo) fieldCopier.clone(s.printInfo, printInfo, request);
            fieldCopier.copy(s.codeNameCache, codeNameCache, request);
            editCopyFlag = fieldCopier.assign(s.editCopyFlag, editCopyFlag, request);
        }

        fieldCopier.copy(s.rowCache, rowCache, request);

        fieldCopier.copy(s.editCutInfos, editCutInfos, request);

        super.copyEx(source, request, op);
        CopyOperation.CopyMethod objectCloner = op.borrowed();
        if (subset) {
            baseFormat = (CellFormat2) objectCloner.clone(s.baseFormat, baseFormat, request);
            bsCellV = (CellFormat2) objectCloner.clone(s.bsCellV, bsCellV, request);
            bsCellW = (CellFormat2) objectCloner.clone(s.bsCellW, bsCellW, request);
            interruptFormat = (CellFormat) objectCloner.clone(s.interruptFormat, interruptFormat, request);
        }

        if (inRange) {
            objectCloner.copy(s.m_shapes, m_shapes, request);
            objectCloner.copy(s.m_anchors, m_anchors, request);
            objectCloner.copy(s.m_anchorsEx, m_anchorsEx, request);
        }

    }

    public void copyToArray(int row1, int col1, int row2, int col2, ValueTable ary) {
        int rr = row2 - row1 + 1;
        int cc = col2 - col1 + 1;
        ary.setSize(rr, cc);

        for (int r = 0; r < rr; r++) {
            CellRow row = getRow(row1 + r);
            Variant[] tar = ary.getRow(r);
            for (int c = 0; c < cc; c++) {
                CellImpl cell = row == null ? null : row.getCell(col1 + c);
                if (cell != null) {
                    tar[c].copy(cell);
                } else {
                    tar[c].setEmpty();
                }
            }
        }
    }

    public EntryInfo parseEntry(String entry, int iRow, int iCol, int flags,
                                EntryInfo entryInfo, LocaleContext context)
            throws CellException {

        return parseEntry_Exception(new CharBuffer(entry), iRow, iCol, flags,
                entryInfo, context);
    }

    public EntryInfo parseEntry_Exception(CharBuffer entry, int iRow,
                                          int iCol, int flags,
                                          EntryInfo entryInfo,
                                          LocaleContext context)
            throws CellException {
        try {
            return parseEntry(entry, iRow, iCol, flags, entryInfo, context);
        } catch (RuntimeException e) {
            throw new CellException(e);
        }
    }

    public EntryInfo parseEntry(CharBuffer entry, int iRow,
                                int iCol,
                                int flags,
                                EntryInfo entryInfo,
                                LocaleContext context)
            throws EntryParseException {
        StringParser parser = this.getGroup().getStringParser(entry);
        if (entryInfo == null)
            entryInfo = new EntryInfo();
        else
            entryInfo.clear();

        Book book = m_book;

        final boolean allowFormulas = (flags & 0x1f) != 0;
        final boolean requireEquals = (flags & 0x80000000) != 0;
        final boolean retainPrefix = (flags & 8) != 0;
        final boolean allowBraced = (flags & 0x10) != 0;
        final boolean FromLotus = (flags & 0x10000000) != 0;
        final boolean createFResult = (flags & 0x20000000) != 0;

        if (((flags & 0x50000000) == 0x40000000) &&
                !FromLotus && (parser.clipChar((short) '=')
                || !requireEquals)) {

            entryInfo.setFormula(m_book.getCalcEngine().
                    parse(parser, book, this,
                    iRow,
                    iCol, flags,
                    entryInfo.m_valueFormatIndex, context));
        } else {
            // try the entry as an array constant
            if (allowFormulas && allowBraced) {
                try {
                    CharBuffer cb = new CharBuffer();
                    cb.append('{');
                    cb.append(entry);
                    cb.append('}');
                    parser.init(cb);
                    entryInfo.setFormula(m_book.getCalcEngine().
                            parse(parser, book, this,
                            iRow,
                            iCol, flags,
                            entryInfo.m_valueFormatIndex, context));
                } catch (RuntimeException e) {
                    entryInfo.setFormula(null);
                }
                if (entryInfo.m_formula == null) {
                    parser.init(entry);
                }
            }

            if (entryInfo.m_formula == null) {

                if (allowFormulas && !retainPrefix) {
                    throw new EntryParseException(EntryParseException.eBadFormula);
                }


                entryInfo.m_b123Prefix = parser.clipChar((short) '\'');
                if (parser.getNrCharsLeft() > 0x7FFF) {
                    throw new EntryParseException(EntryParseException.eStringTooLong);
                }


                if (entryInfo.m_b123Prefix || FromLotus ||
                        !entryInfo.m_value.stringToNumber(
                                book.group, parser,
                                entryInfo.
                                        m_valueFormatIndex)) {
                    entryInfo.m_value.setValue(parser);
                    entryInfo.m_runs = RichText.getTextRuns(entry);

                    parser.restart();
                    entryInfo.m_bWordWrap = parser.findChar((short) '\n') >= 0;

                    entryInfo.m_valueFormatIndex[0] = -1;
                }
            }

            if (createFResult && entryInfo.m_formula == null &&
                    !entryInfo.m_value.isEmpty()) {
                entryInfo.setFormula(m_book.getCalcEngine().
                        valueToFormula(entryInfo.m_value));
            }
        }

        book.group.release(parser);
        return entryInfo;
    }

    boolean prepareAnchors() {
        return m_anchorsEx.getItemCount() != 0;
    }

    boolean handleAnchorEntry(int iRow, int iCol, EntryInfo entryInfo, boolean rtfEdit) throws OperationException, CellException {
        RangeIndex.Iterator a = m_anchorsEx.getIterator(null, iRow, iCol, iRow, iCol);
        boolean cellHandled = false;
        while (!cellHandled && a.next()) {
            ExtendedAnchor l_ = (ExtendedAnchor) a.get();
            cellHandled = l_.onEntry(iRow, iCol, entryInfo, rtfEdit);
        }
        a.release();
        return cellHandled;

    }

    public int enter(FormulaContext popup, LocaleContext ALCID, int iRow, int iCol,
                     CharBuffer entry)
            throws CellException {
        checkLocked(iRow, iCol, iRow, iCol, (short) 8);
        int ret = 0;
        Book book = m_book;
        boolean createFResult = (getValueFormatType(iRow, iCol) == 8);

        boolean displayErrors = false;

        EntryInfo entryInfo = lastEntry = parseEntry(
                entry,
                iRow,
                iCol,
                0xc0003000 | (createFResult ? 0x10000000 : 0),
                lastEntry,
                ALCID);


        if (handleAnchorEntry(iRow, iCol, entryInfo, false)) {
            return 0;
        }

        if (!displayErrors) {

            CellFormat2 cellFormat = getTmpFormat(getCell(iRow, iCol), iRow, iCol, 0);
            STPredefinedDataValidation validDescr = cellFormat.dataValidation;

            if (entryInfo.isFormula()) {
                if (validDescr.m_formula != null) {
                    if (validDescr.errorMessage != null &&
                            (validDescr.errorMessage.length() != 0)) {
                        throw new ValidationException(ValidationException.
                                eBadValidationRule);
                    }
                    throw new ValidationException(ValidationException.
                            eNoFormulaWithRule);
                }
                int recalcMode = calcFormulaIndex(iRow, iCol,
                        entryInfo.getFormula(),
                        entryInfo.getValueFormatIndex());

                HashMap hm = findCircularReferences(iRow, iCol);
                if (hm != null && hm.size() > 0 && popup != null && popup instanceof SSView) {
                    String cm = "Circular reference found at:";
                    SSView ss = (SSView) popup;
                    hm.keySet().iterator();
                    for (Map.Entry me : (Set<Map.Entry>) hm.entrySet()) {
                        CalcChain.FormulaCell c1 = (CalcChain.FormulaCell) me.getKey();
                        CalcChain.FormulaCell c2 = (CalcChain.FormulaCell) me.getValue();
                        cm += ' ' + Helpers.formatRCNr(c1.m_iRow, c1.m_iCol, false);
                        if (c1 != c2) {
                            cm += '-' + Helpers.formatRCNr(c2.m_iRow, c2.m_iCol, false);
                        }
                    }
                    if (ss.messageBox(cm, "Circular Reference Warning", (short) 1) == 4) {
                    }
                }
                m_rows.get(iRow).m_cells[iCol].setTextRuns(null);

                return ret | recalcMode;
            } else {
                boolean validationOk = true;
                CellImpl cellCtl;

                retry:
                while (true) {
                    ret |= 0x40;

                    DVRecord validDescrEx = getValidation(iRow, iCol);
                    lockedFlag = (validDescrEx != null);
                    cellCtl = newCell(iRow, iCol, true, true, true);
                    CellImpl preLockedCell = pendingCell;
                    pendingCell = null;
                    lockedFlag = false;

                    ValueFormat orgFormat = cellCtl.m_format.m_valueFormat;

                    entryInfo.moveValue(cellCtl);

                    // entry looks like it wants to apply wordwrap
                    if (entryInfo.isWordWrap()) {
                        CellFormat2 stCell = (CellFormat2) cellCtl.m_format.clone(book.getNullCopyInfo());

                        stCell.m_bWrap = true;
                        cellCtl.m_format = book.newFormat(stCell);
                        ret |= 0x20;
                    } else {
                        // apply format
                        short nFormatCode = entryInfo.getValueFormatIndex();

                        if (nFormatCode >= 0) {
                            ValueFormat valueFormat = book.
                                    getValueFormat(nFormatCode);
                            if (valueFormat != orgFormat &&
                                    valueFormat.
                                            getType() != orgFormat.getType() &&
                                    orgFormat.getType() != 1) {
                                setValFormat(new TArea(iRow, iCol, iRow, iCol),
                                        valueFormat);
                                ret |= 0x20;
                            }
                        }
                    }

                    ret |= cellCtl.set123Prefix(entryInfo.is123Prefix());

                    if (!validationOk || validDescrEx == null
                            || validDescr.m_formula == null && validDescrEx.getType() != DVRecord.eUser) {
                        break;
                    }

                    if (validDescrEx.getType() == DVRecord.eUser) {

                        String uedit = validDescrEx.getFormula1();

                        Region region = null;
                        try {
                            region = m_book.getRegion(uedit, getSheetNumber(), 0, 0, m_book.getGroup().getBasicLocaleInfo());
                            if (region.getAreaCount() != 0) {
                                Sheet sh = this;
                                if (region.m_sheet != null) {
                                    sh = region.m_sheet;
                                }
                                TArea ar = region.getArea(0);
                                int r1 = ar.getRow1();
                                int r2 = ar.getRow2();
                                int c1 = ar.getCol1();
                                int c2 = ar.getCol2();
                                String s = " ;";
                                for (int r = r1; r <= r2; r++) {
                                    for (int c = c1; c <= c2; c++) {
                                        s += sh.getText(r, c) + ";";
                                    }
                                }
                                uedit = s;
                            }
                        } catch (CellException e) {
                            uedit = uedit.replaceAll("\"", ";");
                            uedit = uedit.replaceAll("\u0000", ";");
                            uedit = uedit.replaceAll(",", ";");
                        }
                        String[] sarray = uedit.split(";");
                        String s = entry.toString();
                        for (int m = 0; m < sarray.length; m++) {
                            if (sarray[m].equalsIgnoreCase(s)) {
                                break retry;
                            }
                        }

                        // restore the previous cell
                        CellRow row = getRow(iRow);
                        row.clear(iCol);
                        row.setCell(iCol, preLockedCell);

                        short sret = book.validateEntry(this,
                                iRow, iCol,
                                (short) 1,
                                entry,
                                new CharBuffer(validDescrEx.getErrorBoxText()));
                        switch (sret) {
                            case 0:
                                throw new CellException(validDescrEx.
                                        getErrorBoxText(),
                                        validDescrEx.
                                                getErrorBoxTitle());
                            case 1:
                                if (popup != null && popup instanceof SSView) {
                                    String errorBoxText = validDescrEx.getErrorBoxText();
                                    if (errorBoxText == null) {
                                        errorBoxText = "validation failure";
                                    }
                                    SSView view = (SSView) popup;
                                    String errorBoxTitle = validDescrEx.getErrorBoxTitle();
                                    if (errorBoxTitle == null) {
                                        errorBoxTitle = "validate warning";
                                    }
                                    throw new CellException(errorBoxText, errorBoxTitle);
                                }
                                continue;
                            case 2:
                                validationOk = false; // accept without validating again
                                continue;
                            case 3:
                                continue; // validate again
                            default:
                                break retry;
                        }
                    }

                    CharBuffer strResult = new CharBuffer(validDescr.errorMessage);

                    FormulaResult fResult = book.getCalcEngine().evaluate(
                            validDescr.m_formula, this, iRow, iCol,
                            true);
                    boolean result = false;
                    if (fResult.isText()) {
                        fResult.getText(strResult);
                    } else {
                        result = fResult.isTrue();
                    }
                    if (result) {
                        break;
                    }

                    // restore the previous cell
                    CellRow row = getRow(iRow);
                    row.clear(iCol);
                    row.setCell(iCol, preLockedCell);

                    RichText entryOldTxtRuns = new RichText(entry, RichText.getTextRuns(entry));

                    short sret = book.validateEntry(this,
                            iRow, iCol,
                            (short) 1,
                            entry,
                            strResult);

                    if (!entryOldTxtRuns.equals(entry)) {
                        entry = entryOldTxtRuns;
                        entryInfo = lastEntry = parseEntry(entry,
                                iRow, iCol,
                                0x80000000 | (createFResult ? 0x10000000 : 0),
                                lastEntry, ALCID);

                    }
                    switch (sret) {
                        case 0:
                            break;
                        case 1:
                            if (strResult.getLength() == 0) {
                                strResult.init(Resources.getResources(getBook().getGroup(), ALCID.m_lcidUI)
                                        .formatString(1073741857,
                                        validDescr.getFormulaText(book, iRow, iCol, book.getGroup().getBasicLocaleInfo())));
                            }
                            break;
                        case 2:
                            validationOk = false; // accept without validating again
                            continue;
                        case 3:
                            continue; // validate again
                        default:
                            break retry;
                    }

                    if ((validDescr.errorMessage == null ||
                            (validDescr.errorMessage.length() ==
                                    0))) {
                        throw new ValidationException();
                    }
                    throw new CellException(
                            strResult.toString(),
                            validDescrEx.
                                    getErrorBoxTitle());
                }

                if (book.isPrecisionAsDisplayed()) {
                    cellCtl.m_format.m_valueFormat.setPrecisionAsDisplayed(
                            book.group, cellCtl);
                    ret |= 0x20;
                }
            }
        }
        return ret;
    }

    public void enterArrayFormula(FormulaContext context, int iRowFirst,
                                  int iColFirst,
                                  int iRowLast,
                                  int iColLast, CharBuffer formula)
            throws CellException {
        StringParser parser = this.getGroup().
                getStringParser(formula);
        if (parser.clipChar((short) '=')) {
            setArrayFormula(iRowFirst, iColFirst, iRowLast, iColLast,
                    parser, m_book.getGroup().getBasicLocaleInfo());

        }

        getGroup().release(parser);
    }

    public void getActiveRange(TArea area) {
        computeUsedArea(area, false);
    }

    private void computeUsedArea(TArea area, boolean textOnly) {
        CellRow rData;
        int lastRow, lastCol, c;

        area.set(1048576, 16384, -1, -1);

        // include cell-occupying anchors
        RangeIndex.Iterator a = m_anchors.getIterator();
        while (a.next()) {
            CellAnchor ca = (CellAnchor)a.get();
            if (ca.getType().isCellOccupant()) 
                area.union(ca.getRow1(), ca.getCol1(), ca.getRow2(), ca.getCol2());
        }
        a.release();

        lastRow = getRow2();
        if (lastRow >= 0) {
            for (int r = getRow1(); r <= lastRow; r++) {
                rData = m_rows.get(r);
                if (rData != null) {
                    if (!textOnly) {
                        if ((lastCol = rData.getCell2()) == -1) {
                            continue;
                        }
                        c = rData.getCell1();
                    } else {
                        if ((lastCol = rData.lastValueIndex()) == -1) {
                            continue;
                        }
                        c = rData.firstValueIndex();
                    }

                    if (c < area.getCol1()) {
                        area.setCol1(c);
                    }
                    if (lastCol > area.getCol2()) {
                        area.setCol2(lastCol);
                    }

                    if (r < area.getRow1()) {
                        area.setRow1(r);
                    }
                    if (r > area.getRow2()) {
                        area.setRow2(r);
                    }
                }
            }
        }
        if (area.getCol1() > area.getCol2()) {
            area.set(-1, -1, -1, -1);
        }
    }

    public CellImpl getCell(int iRow, int iCol) {
        if (iRow < m_rows.getSize()) {
            CellRow rData = m_rows.get(
                    iRow);
            if ((rData != null) && (iCol < rData.getSize())) {
                return rData.m_cells[iCol];
            }
        }
        return null;
    }

    public void setFormat(int row, int col, CellFormat2 what) throws CellException {
        CellImpl cell = getCell(row, col);
        if (cell == null) {
            CellRow r = initRow(row);
            r.ensureSize(col);
            CellImpl c = new CellImpl(this, what);
            r.setCell(col, c);
        } else
            cell.m_format = what;
    }

}
