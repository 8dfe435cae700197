package app.formula;

import com.mirafen.addin.FuncContext;
import com.mirafen.addin.Value;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.CharBuffer;

import java.util.IdentityHashMap;
import java.util.Map;

/**
 * Runs a parsed formula on a stack of arguments. Each token's evaluate pushes or pops arguments
 * and sets m_calcToken to the token that runs next; look walks the tokens instead and raises
 * m_iMaxChangeCount to the newest change of what they read. A function call leaves m_val at its
 * first argument, where the result goes; add-in functions read it through FuncContext.
 */
public class EvalState implements FuncContext
{
    /**
     * Walks the cells a range holds, row by row, skipping cells that do not exist.
     */
    public static class CellIterator
    {
        public SheetCell m_cell;
        public int m_nRow;
        public int m_nCol;
        private Sheet sheet;
        private int row1, col1, row2, col2;

        public void init(Sheet sheet, int row1, int col1, int row2, int col2)
        {
            this.sheet = sheet;
            this.row1 = row1;
            this.col1 = col1;
            this.row2 = Math.min(row2, sheet.getRowCount() - 1);
            this.col2 = col2;
        }

        public boolean getFirst()
        {
            m_nRow = row1;
            m_nCol = col1 - 1;
            return getNext();
        }

        public boolean getNext()
        {
            while (m_nRow <= row2)
            {
                CellArray row = sheet.m_rows.get(m_nRow);
                int last = row == null ? -1 : Math.min(col2, row.getColCount() - 1);
                while (++m_nCol <= last)
                {
                    m_cell = sheet.getCell(m_nRow, m_nCol);
                    if (m_cell != null)
                        return true;
                }
                m_nRow++;
                m_nCol = col1 - 1;
            }
            m_cell = null;
            return false;
        }
    }

    public final ParserContext m_calcEngine;
    public Sheet m_sheet;
    public int m_iRow;
    public int m_iCol;
    public Argument m_val;
    public Token m_calcToken;
    public Token m_lookToken;
    /** What the index tokens of a pivot formula stand for in this run; null elsewhere. */
    public com.mirafen.ss.IndexTokenSource m_tokenIndex;
    public int m_iArgumentCount;
    public int m_iMaxChangeCount;
    public int m_iChangeCountForForcedRecalc;
    public final CellIterator m_cellIterator = new CellIterator();
    public final CriteriaMatcher m_criteriaMatcher;
    private Argument[] m_vals = new Argument[0];
    private final Map<DefinedName, Boolean> visitedNames = new IdentityHashMap<>();

    public EvalState(ParserContext calcEngine)
    {
        m_calcEngine = calcEngine;
        m_criteriaMatcher = new CriteriaMatcher(calcEngine.m_group);
        grow(16);
    }

    private void grow(int size)
    {
        Argument[] vals = new Argument[size];
        System.arraycopy(m_vals, 0, vals, 0, m_vals.length);
        for (int i = m_vals.length; i < size; i++)
        {
            vals[i] = new Argument();
            vals[i].m_nVal = i;
            if (i > 0)
            {
                vals[i].m_prevArg = vals[i - 1];
                vals[i - 1].m_nextArg = vals[i];
            }
        }
        m_vals = vals;
    }

    public Book getBook()
    {
        return m_sheet.m_book;
    }

    /**
     * Evaluates the formula for the cell at row and col of sheet and returns the top of the
     * stack; a formula that leaves nothing gives #VALUE!.
     */
    public Argument evaluate(BookReference formula, Sheet sheet, int row, int col) throws InterruptedException
    {
        Sheet savedSheet = m_sheet;
        int savedRow = m_iRow, savedCol = m_iCol;
        m_sheet = sheet;
        m_iRow = row;
        m_iCol = col;
        int base = m_val == null ? -1 : m_val.m_nVal;
        m_calcToken = formula.m_firstToken;
        while (m_calcToken != null)
        {
            if (Thread.interrupted())
                throw new InterruptedException();
            m_calcToken.evaluate(this);
        }
        if (m_val == null || m_val.m_nVal == base)
            getPreIncVal().setError((short) 3);
        m_sheet = savedSheet;
        m_iRow = savedRow;
        m_iCol = savedCol;
        return m_val;
    }

    /**
     * Pushes the error value of the code.
     */
    public void evaluate(short errorCode)
    {
        getPreIncVal().setError(errorCode);
    }

    /**
     * Evaluates a defined name's formula in place of the name: as a value when asValue is set.
     */
    public void evaluateName(DefinedName name, Sheet sheet, boolean asValue)
    {
        Formula formula = name.getFormula();
        visitedNames.put(name, Boolean.TRUE);
        try
        {
            Token next = m_calcToken;
            Argument result = evaluate((BookReference) formula, sheet, m_iRow, m_iCol);
            if (asValue)
                result.checkOperand(this);
            m_calcToken = next;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        finally
        {
            visitedNames.remove(name);
        }
    }

    /**
     * Whether the name's formula is being evaluated, so that a name that refers to itself is not
     * evaluated again.
     */
    public boolean isNameVisited(DefinedName name)
    {
        return visitedNames.containsKey(name);
    }

    public Argument getPreIncVal()
    {
        int n = m_val == null ? 0 : m_val.m_nVal + 1;
        if (n >= m_vals.length)
            grow(m_vals.length * 2);
        m_val = m_vals[n];
        m_val.clearReference();
        m_val.setEmpty();
        m_val.m_func = null;
        return m_val;
    }

    public Argument getPostDecVal()
    {
        Argument val = m_val;
        m_val = val.m_prevArg;
        return val;
    }

    /**
     * The first argument of the function being called, where its result goes.
     */
    public Argument getCurVal()
    {
        return m_val;
    }

    /**
     * The argument of the slot, counted from the bottom of the stack.
     */
    Argument getVal(int index)
    {
        return m_vals[index];
    }

    // ---- FuncContext ----

    public Value getArgument(int index)
    {
        Argument arg = m_vals[m_val.m_nVal + index];
        if (arg.isRegion())
            arg.checkValue(this);
        return new Value(arg);
    }

    public void setReturnValue(boolean value)
    {
        m_val.clearReference();
        m_val.setValue(value);
    }

    public void setReturnValue(double value)
    {
        m_val.clearReference();
        m_val.setValue(value);
    }

    /**
     * An error code as the result.
     */
    public void setReturnValue(short value)
    {
        m_val.clearReference();
        m_val.setError(value);
    }

    public void setReturnValue(String str)
    {
        m_val.clearReference();
        m_val.setValue(new CharBuffer(str));
    }

    public void setReturnValue(StringBuffer sb)
    {
        setReturnValue(sb.toString());
    }

    public Sheet getSheet()
    {
        return m_sheet;
    }

    public int getArgumentCount()
    {
        return m_iArgumentCount;
    }
}
