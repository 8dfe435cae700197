/*
 * Walks formula dependencies depth first to find circular references. startFind parses one
 * formula's tokens, and visitToken turns each reference into target cells. visitFormulaCell tests
 * each formula cell it finds against the current path and, when the cell is not already on it,
 * recurses into startFind. The path is a chain of CellLevelInfo records linked by parent, while
 * currentFormula, m_iFormulaRow and m_iFormulaCol hold the formula whose relative references are
 * being resolved; both are restored when a formula finishes. Finished formulas go into visited,
 * and each cycle found goes into circularRefs.
 */
package app.formula;

import com.mirafen.ss.Book;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.Helpers;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;

import java.util.HashMap;

public class CircularRefFinder {
    Book book;
    Sheet sheet;
    FormulaCell  currentFormula;
    /**
     * Tail of the path from the first formula walked down to the one being parsed; null before the
     * first startFind and again after the outermost one returns.
     */
    CellLevelInfo currentLevel;
    /**
     * Row and column of the formula being parsed, used as the origin for its relative references.
     */
    int m_iFormulaRow;
    int m_iFormulaCol;
    /**
     * Maps the referring formula to the formula it reached on the path; a later cycle from the
     * same referring formula replaces the earlier entry.
     */
    HashMap circularRefs = new HashMap ();
    /**
     * Formulas whose tokens were fully walked, each stored as both key and value.
     */
    HashMap visited = new HashMap ();


    public CircularRefFinder (Sheet sheet){
        book = sheet.getBook ();
        this.sheet = sheet;
    }

    public HashMap getCircular (){
        return circularRefs;
    }

    /**
     * Empties both maps and then nulls them, so afterwards getCircular returns null and startFind
     * would throw on the visited lookup.
     */
    public void clear (){
        circularRefs.clear ();
        circularRefs = null;
        visited.clear ();
        visited = null;
        currentFormula = null;
        currentLevel = null;
    }

    /**
     * A finished formula is skipped, so shared dependencies are walked once. A formula still on
     * the path is not in visited yet, so the cycle test in visitFormulaCell sees it first.
     */
    public void startFind (FormulaCell formula, int row, int col){
        if (visited.containsKey (formula)){
            return;
        }
        // The level is keyed by the formula's own sheet number and the given row and column, which
        // isCircular compares against.
        CellLevelInfo level =  new CellLevelInfo (formula.m_sheet.getSheetNumber(), row, col);
        level.parent = currentLevel;
        if (currentLevel != null){
            currentLevel.child = level;
        }

        currentLevel = level;
        currentLevel.formula = formula;
        currentFormula = formula;

        currentLevel.row = row;
        m_iFormulaRow = row;
        currentLevel.col = col;
        m_iFormulaCol = col;

        // Each token may recurse into startFind, so this loop relies on the fields set above being
        // restored when each nested call returns.
        for (Token cb = currentFormula.m_formula.m_firstToken; cb != null; cb = cb.m_next){
            visitToken (cb);
        }
        // 解析完毕：记录已访问，返回上级
        if (currentLevel != null){
            // Marked only after all tokens are walked, so a cycle back into this formula is still
            // caught while it is on the path. The parent's context is then restored for the
            // caller's remaining tokens.
            visited.put (formula, formula);
            currentLevel = currentLevel.parent;
            if (currentLevel != null){
                currentFormula = currentLevel.formula;
                m_iFormulaRow = currentLevel.row;
                m_iFormulaCol = currentLevel.col;
            }
        }
    }

    /**
     * Only area, external 3D area, ref and external 3D ref tokens lead to cells; any other token
     * is ignored.
     */
    public void visitToken (Token cb){
        if (cb instanceof AreaToken){
            AreaToken db = (AreaToken) cb;
            // With bit 1 of the flags set, only the one cell chosen by visitRange is followed;
            // otherwise every formula cell in the rectangle is followed.
            if ((db.m_flags & 1) != 0){
                // Relative parts are offsets from the formula cell, and & binds after +, so the
                // sum wraps in 20 bits for rows and 14 bits for columns: offset 1048575 at formula
                // row 2 gives 1048577 & 0xFFFFF = 1.
                int iRow1 = db.m_bRow1Relative ? db.m_iRow1 + m_iFormulaRow & 0xFFFFF : db.m_iRow1;
                int iCol1 = db.m_bCol1Relative ? db.m_iCol1 + m_iFormulaCol  & 0x3FFF : db.m_iCol1;
                int iRow2 = db.m_bRow2Relative ? db.m_iRow2 + m_iFormulaRow & 0xFFFFF : db.m_iRow2;
                int iCol2 = db.m_bCol2Relative ? db.m_iCol2 + m_iFormulaCol & 0x3FFF : db.m_iCol2;
                visitRange (iRow1, iCol1, iRow2, iCol2);
            }else{
                int iRow1 = db.m_bRow1Relative ? db.m_iRow1 + m_iFormulaRow & 0xFFFFF : db.m_iRow1;
                int iCol1 = db.m_bCol1Relative ? db.m_iCol1 + m_iFormulaCol  & 0x3FFF : db.m_iCol1;
                int iRow2 = db.m_bRow2Relative ? db.m_iRow2 + m_iFormulaRow & 0xFFFFF : db.m_iRow2;
                int iCol2 = db.m_bCol2Relative ? db.m_iCol2 + m_iFormulaCol & 0x3FFF : db.m_iCol2;
                scanSheet(iRow1, iCol1, iRow2, iCol2);
            }
        }else if (cb instanceof External3DAreaToken){
            External3DAreaToken fb = (External3DAreaToken) cb;
            short externSheet1 = fb.m_externSheet.firstSheet;
            short externSheet2 = fb.m_externSheet.lastSheet;
            Book book = fb.m_externSheet.supBook.book;
            // References whose book is not loaded, or whose sheet index is negative, are skipped.
            if (book == null || externSheet1 < 0 || externSheet2 < 0) {
                return;
            }
            int iRow1 = fb.m_bRow1Relative ? fb.m_iRow1 + m_iFormulaRow & 0xFFFFF : fb.m_iRow1;
            int iCol1 = fb.m_bCol1Relative ? fb.m_iCol1 + m_iFormulaCol & 0x3FFF : fb.m_iCol1;
            int iRow2 = fb.m_bRow2Relative ? fb.m_iRow2 + m_iFormulaRow & 0xFFFFF : fb.m_iRow2;
            int iCol2 = fb.m_bCol2Relative ? fb.m_iCol2 + m_iFormulaCol & 0x3FFF : fb.m_iCol2;
            // On a single sheet the value flag picks one cell as visitRange does; a span of sheets
            // scans the same rectangle on each sheet from first to last.
            if (externSheet1 == externSheet2) {
                Sheet sheet = book.getSheetImpl(externSheet1);
                if (fb.m_bValue) {
                    visitSpan(sheet, iRow1, iCol1, iRow2, iCol2);
                }else{
                    scanSheetRange(sheet, iRow1, iCol1, iRow2, iCol2);
                }
            }else {
                scanBookRows(book, externSheet1, iRow1, iCol1, externSheet2, iRow2, iCol2);
            }
        }else if (cb instanceof RefToken){
            RefToken tb = (RefToken) cb;
            // Resolved against the sheet given to the constructor, not the formula's own sheet.
            visitRef(tb.m_iRow, tb.m_bRowRelative, tb.m_iCol, tb.m_bColRelative);
        }else if (cb instanceof External3DRefToken){
            External3DRefToken ub = (External3DRefToken) cb;
            Book book = ub.m_externSheet.supBook.book;
            if (book == null) {
                return;
            }
            int iRow = ub.m_bRowRelative ? ub.m_iRow + m_iFormulaRow & 0xFFFFF : ub.m_iRow;
            int iCol = ub.m_bColRelative ? ub.m_iCol + m_iFormulaCol & 0x3FFF : ub.m_iCol;
            short externSheet1 = ub.m_externSheet.firstSheet;
            short externSheet2 = ub.m_externSheet.lastSheet;
            if (externSheet1 < 0 || externSheet2 < 0) {
                return;
            }
            if (externSheet1== externSheet2) {
                visitCell(book.getSheetImpl( externSheet1), iRow, iCol);
            }else{
                // A 3D reference over several sheets scans a one-cell rectangle on each of them.
                scanBookRows(book,  externSheet1, iRow, iCol, externSheet2, iRow, iCol);
            }

        }
    }


    /**
     * Sheets are visited in index order, with both ends included; scanCells always returns true,
     * so every sheet in the span is scanned.
     */
    private void scanBookRows (Book book, int firstSheet, int iRow1, int iCol1, int lastSheet, int iRow2, int iCol2) {
        int index = firstSheet;
        while(index <= lastSheet){
            Sheet sheet = book.getSheetImpl(index);
            if (!scanCells(sheet, iRow1, iCol1, iRow2, iCol2)){
                break;
            }
            index ++;
        }
    }

    private void scanSheetRange(Sheet sheet, int iRow1, int iCol1, int iRow2, int iCol2) {
        scanCells(  sheet, iRow1, iCol1, iRow2, iCol2);
    }

    /**
     * Reduces the range to one cell. For an array formula, a range one row or one column thick
     * uses that row or column; otherwise currentFormula's position minus the formula position is
     * added to the range start. In all other cases, a single column that spans the formula row
     * yields that row in the column, and a single row works the same way: a formula at row 4, col
     * 3 with rows 0 to 9 of col 0 gives row 4, col 0.
     */
    private void visitSpan(Sheet sheet, int iRow1, int iCol1, int iRow2, int iCol2) {

        int iRow = m_iFormulaRow;
        int iCol = m_iFormulaCol;
        if (inArrayFormula()) {
            iRow = iRow1 == iRow2 ? iRow1 : iRow1 + (currentFormula.m_iRow - iRow);
            iCol = iCol1 == iCol2 ? iCol1 : iCol1 + (currentFormula.m_iCol - iCol);
        }else if (iCol1 == iCol2 && iRow >= iRow1 && iRow <= iRow2){
            iCol = iCol1;
        }else if (iRow1 == iRow2 && iCol >= iCol1 && iCol <= iCol2){
            iRow = iRow1;
        }else if (iRow1 == iRow2 && iCol1 == iCol2){
            iRow = iRow1;
            iCol = iCol1;
        }

        // A chosen cell outside the range is not followed; outside array formulas this happens
        // when the formula position is neither inside the range nor aligned with it.
        if (iRow < iRow1 || iRow > iRow2 || iCol < iCol1 || iCol > iCol2) {
            return;
        }
        visitCell(sheet, iRow, iCol);
    }

    private boolean inArrayFormula(){

        return (currentFormula != null && currentFormula.m_formula.isArrayFormula());
    }

    /**
     * Same cell choice as visitSpan, but on the sheet given to the constructor.
     */
    private void visitRange(int iRow1, int iCol1, int iRow2, int iCol2) {

        int iRow = m_iFormulaRow;
        int iCol = m_iFormulaCol;
        if (inArrayFormula()) {
            iRow = iRow1 == iRow2 ? iRow1 : iRow1 + (currentFormula.m_iRow - iRow);
            iCol = iCol1 == iCol2 ? iCol1 : iCol1 + (currentFormula.m_iCol - iCol);
        }else if (iCol1 == iCol2 && iRow >= iRow1 && iRow <= iRow2){
            iCol = iCol1;
        }else if (iRow1 == iRow2 && iCol >= iCol1 && iCol <= iCol2){
            iRow = iRow1;
        }else if (iRow1 == iRow2 && iCol1 == iCol2){
            iRow = iRow1;
            iCol = iCol1;
        }

        if (iRow < iRow1 || iRow > iRow2 || iCol < iCol1 || iCol > iCol2) {
            return;
        }
        visitCell(sheet, iRow, iCol);
    }

    private void scanSheet(int iRow1, int iCol1, int iRow2, int iCol2) {
        scanCells(  sheet, iRow1, iCol1, iRow2, iCol2);
    }

    /**
     * Clamps the bottom row to the sheet's row count and the right column to each row's own column
     * count, so only existing cells are read. Rows with no CellArray are skipped, and the result
     * is always true.
     */
    private boolean scanCells(Sheet sheet, int iRow1, int iCol1, int iRow2, int iCol2) {

        int iRowCount = sheet.getRowCount();
        if (iRow2 >= iRowCount) {
            iRow2 = iRowCount - 1;
        }

        int iRow = iRow1;
        while (iRow <= iRow2){
            CellArray row = sheet.m_rows.get (iRow);
            if (row != null){
                int iColEnd = iCol2;
                SheetCell[] cells = row.m_cells;
                int iColCount = row.getColCount();
                if (iColEnd >= iColCount) {
                    iColEnd = iColCount -1;
                }
                int iCol = iCol1;
                while (iCol <= iColEnd){
                    SheetCell cell = cells[iCol];
                    if (cell != null && cell.isFormula ()){
                        visitFormulaCell ((FormulaCell)cell, iRow, iCol);
                    }
                    iCol ++;
                }
            }
            iRow ++;
        }

        return true;
    }


    private void visitRef(int iRow, boolean bRowRelative, int iCol, boolean bColRelative) {
        int iRow1 = bRowRelative ? iRow + m_iFormulaRow & 0xFFFFF : iRow;
        int iCol1 = bColRelative ? iCol + m_iFormulaCol  & 0x3FFF : iCol;
        visitCell(sheet, iRow1, iCol1);
    }

    /**
     * Empty cells and non-formula cells end the walk here.
     */
    private void visitCell(Sheet sheet, int iRow, int iCol) {

        SheetCell cell = sheet.getCell(iRow, iCol);
        if (cell != null && cell.isFormula ()){
            visitFormulaCell ((FormulaCell)cell, iRow, iCol);
        }
    }

    private void visitFormulaCell (FormulaCell formula, int row, int col){
        if (!isCircular (formula, row, col)){
            startFind (formula, row, col);
        }
    }

    /**
     * Searches the path from the innermost level outwards for a level on the same sheet, row and
     * column. On a hit the pair is recorded and the cell is not entered again.
     */
    private boolean isCircular (FormulaCell formula, int row, int col){
        int m_iAddrOffset = 0;
        int sheetNr = formula.m_sheet.getSheetNumber();
        CellLevelInfo parentLevel = currentLevel;

        while (parentLevel != null) {
            if (parentLevel.isSameCell (sheetNr, row, col)) {
                circularRefs.put (currentFormula, formula);
                return true;
            }
            parentLevel = parentLevel.parent;
        }
        return false;
    }


    /**
     * One step of the path: sheetNumber, cellRow and cellCol identify the cell for the cycle test,
     * while formula, row and col restore the parsing context when the step ends.
     */
    class CellLevelInfo{
        int sheetNumber;
        int cellCol;
        int cellRow;
        FormulaCell formula;
        int row;
        int col;
        CellLevelInfo parent;  // 上级formula
        /**
         * Set on the parent when a nested step starts.
         */
        CellLevelInfo child;

        public CellLevelInfo (int sheetNumber, int cellRow, int cellCol){
            this.sheetNumber =sheetNumber;
            this.cellCol = cellCol;
            this.cellRow = cellRow;
        }

        public boolean isSameCell (int sheetNumber, int cellRow, int cellCol){
            return this.sheetNumber == sheetNumber && this.cellCol == cellCol && this.cellRow == cellRow;
        }

        /**
         * Renders the sheet number followed by the formatted row and column address.
         */
        @Override
        public String toString (){
            return "Sheet:" + sheetNumber + " " + Helpers.formatRCNr(cellRow, cellCol, false);
        }
    }
}
