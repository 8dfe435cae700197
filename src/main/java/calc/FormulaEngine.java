/*
 * Recalculates every formula cell of a book in dependency order, by walking each formula's token
 * list before the cell itself is calculated. A single identity map records each cell's progress
 * across the whole pass: absent means not yet visited, FALSE means being calculated, and TRUE
 * means finished. recalc visits the cells sheet by sheet, and calc follows each cell's references
 * depth-first through dependencies, range and cells. A reference that reaches a cell still marked
 * FALSE makes the referring cell circular, so it is left uncalculated.
 */
package calc;

import app.formula.Argument;
import app.formula.AreaToken;
import app.formula.BookReference;
import app.formula.DefinedNameToken;
import app.formula.EvalState;
import app.formula.External3DAreaToken;
import app.formula.External3DRefToken;
import app.formula.FormulaCell;
import app.formula.ParserContext;
import app.formula.RefToken;
import app.formula.Token;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The formula engine that BookManager makes for its books: ParserContext's parsing and
 * evaluation, with a recalculation in the order the cells refer to each other. A recalculation calculates every formula cell of a book, each
 * after the formula cells it refers to; a cell met again while it is being calculated is marked
 * circular and keeps its value.
 */
public class FormulaEngine extends ParserContext
{
    /**
     * Calculates every formula cell of the book, each after the formula cells it refers to; the
     * book tells its listeners before and after (Book.notifyStartRecalc / notifyEndRecalc, which
     * also brings its conditional formats and filters up to date).
     */
    public void recalc(Book book, boolean needsDependees, boolean forceNoReset) throws InterruptedException
    {
        // Takes the book off the inherited dirty collection before the pass begins.
        dirty.remove(book);
        // Keyed by identity, so cells are told apart as objects rather than by equals.
        Map<SheetCell, Boolean> done = new IdentityHashMap<>();
        // The same map is passed to every calcCell call of this pass.
        Map<Formula, Argument> arrays = new IdentityHashMap<>();
        book.notifyStartRecalc();
        // This stays true unless every sheet is walked to the end, so an InterruptedException from
        // calc reaches the finally block with interrupted set.
        boolean interrupted = true;
        try
        {
            for (int s = 0; s < book.getSheetCount(); s++)
            {
                Sheet sheet = book.getSheetImpl(s);
                for (int row = 0; row < sheet.getRowCount(); row++)
                {
                    CellArray cells = sheet.m_rows.get(row);
                    for (int col = 0; cells != null && col < cells.getColCount(); col++)
                    {
                        SheetCell cell = cells.m_cells[col];
                        // Cells already calculated as dependencies of earlier cells are skipped
                        // here.
                        if (cell instanceof FormulaCell && !done.containsKey(cell))
                            calc((FormulaCell) cell, done, arrays);
                    }
                }
            }
            interrupted = false;
        }
        finally
        {
            book.notifyEndRecalc(interrupted, true);
        }
    }

    /**
     * Calculates the cell after the formula cells it refers to.
     */
    private void calc(FormulaCell cell, Map<SheetCell, Boolean> done, Map<Formula, Argument> arrays)
            throws InterruptedException
    {
        // The cell is marked in progress before its references are followed, so any path leading
        // back to it finds FALSE.
        done.put(cell, Boolean.FALSE);
        cell.resetBusyAndCircular();
        BookReference formula = cell.m_formula;
        boolean array = formula.isArrayFormula();
        // Relative references of an array formula are resolved from the array's top-left corner,
        // so every cell of the array yields the same dependencies.
        int row = array ? formula.getArrayRow1() : cell.m_iRow;
        int col = array ? formula.getArrayCol1() : cell.m_iCol;
        boolean circular = dependencies(cell, formula.m_firstToken, cell.m_sheet, row, col, done, arrays, 0);
        // A circular cell is not calculated and keeps its previous value.
        if (circular)
            cell.setCircular();
        else
            calcCell(cell, arrays);
        // The cell is marked finished even when it is circular, so later references do not visit
        // it again.
        done.put(cell, Boolean.TRUE);
    }

    /**
     * Calculates the formula cells the tokens refer to first; true when one of them is being
     * calculated, so that the cell is part of a circular reference.
     */
    private boolean dependencies(FormulaCell cell, Token first, Sheet sheet, int row, int col,
            Map<SheetCell, Boolean> done, Map<Formula, Argument> arrays, int depth) throws InterruptedException
    {
        boolean circular = false;
        // The |= lets the loop run on after a circular hit, so the remaining dependencies are
        // still calculated.
        for (Token t = first; t != null; t = t.m_next)
        {
            if (t instanceof External3DAreaToken)
            {
                External3DAreaToken a = (External3DAreaToken) t;
                Book book = a.m_externSheet.supBook.book;
                // The loop is skipped when the external book is unresolved or firstSheet is
                // negative; otherwise it covers firstSheet through lastSheet inclusive.
                if (book != null && a.m_externSheet.firstSheet >= 0)
                    for (int s = a.m_externSheet.firstSheet; s <= a.m_externSheet.lastSheet; s++)
                        circular |= range(cell, book.getSheetImpl(s), a, row, col, done, arrays);
            }
            else if (t instanceof AreaToken)
                circular |= range(cell, sheet, (AreaToken) t, row, col, done, arrays);
            else if (t instanceof External3DRefToken)
            {
                External3DRefToken r = (External3DRefToken) t;
                Book book = r.m_externSheet.supBook.book;
                if (book != null && r.m_externSheet.firstSheet >= 0)
                    for (int s = r.m_externSheet.firstSheet; s <= r.m_externSheet.lastSheet; s++)
                        circular |= cells(cell, book.getSheetImpl(s), rel(r.m_iRow, r.m_bRowRelative, row, 0xFFFFF),
                                rel(r.m_iCol, r.m_bColRelative, col, 0x3FFF), rel(r.m_iRow, r.m_bRowRelative, row, 0xFFFFF),
                                rel(r.m_iCol, r.m_bColRelative, col, 0x3FFF), done, arrays);
            }
            else if (t instanceof RefToken)
            {
                RefToken r = (RefToken) t;
                int rr = rel(r.m_iRow, r.m_bRowRelative, row, 0xFFFFF), cc = rel(r.m_iCol, r.m_bColRelative, col, 0x3FFF);
                circular |= cells(cell, sheet, rr, cc, rr, cc, done, arrays);
            }
            else if (t instanceof DefinedNameToken && depth < 16)
            {
                Formula nameFormula = ((DefinedNameToken) t).m_definedName.getFormula();
                if (nameFormula instanceof BookReference)
                    circular |= dependencies(cell, ((BookReference) nameFormula).m_firstToken, sheet, row, col, done,
                            arrays, depth + 1);
            }
        }
        return circular;
    }

    private static int rel(int value, boolean relative, int base, int mask)
    {
        // A relative value is added to the base and wraps at the mask: value 5 with base 10 gives
        // 15, and value 0xFFFFF with base 3 gives 2.
        return relative ? value + base & mask : value;
    }

    private boolean range(FormulaCell cell, Sheet sheet, AreaToken a, int row, int col, Map<SheetCell, Boolean> done,
            Map<Formula, Argument> arrays) throws InterruptedException
    {
        return cells(cell, sheet, rel(a.m_iRow1, a.m_bRow1Relative, row, 0xFFFFF), rel(a.m_iCol1, a.m_bCol1Relative, col, 0x3FFF),
                rel(a.m_iRow2, a.m_bRow2Relative, row, 0xFFFFF), rel(a.m_iCol2, a.m_bCol2Relative, col, 0x3FFF), done, arrays);
    }

    private boolean cells(FormulaCell cell, Sheet sheet, int row1, int col1, int row2, int col2,
            Map<SheetCell, Boolean> done, Map<Formula, Argument> arrays) throws InterruptedException
    {
        boolean circular = false;
        // Reversed corners are put in order with min and max, and the range is clipped to the rows
        // that exist; a sheet with no rows gives lastRow -1, so nothing is read.
        int lastRow = Math.min(Math.max(row1, row2), sheet.getRowCount() - 1);
        for (int r = Math.min(row1, row2); r <= lastRow; r++)
        {
            CellArray cells = sheet.m_rows.get(r);
            if (cells == null)
                continue;
            int lastCol = Math.min(Math.max(col1, col2), cells.getColCount() - 1);
            for (int c = Math.min(col1, col2); c <= lastCol; c++)
            {
                SheetCell other = cells.m_cells[c];
                if (!(other instanceof FormulaCell))
                    continue;
                Boolean state = done.get(other);
                // For A1 = B1 and B1 = A1, calc(A1) reaches B1 and calculates it first; B1 then
                // finds A1 marked FALSE and becomes circular. Back in A1, B1 is already TRUE, so
                // A1 is calculated.
                if (state == null)
                    calc((FormulaCell) other, done, arrays);
                else if (!state && (other == cell || ((FormulaCell) other).m_formula != cell.m_formula))
                    circular = true;
            }
        }
        return circular;
    }
}
