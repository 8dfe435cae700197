package formula;

import I.H;
import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CellValue;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs a compiled formula on a stack of values. Each token's evaluate pushes or pops values and
 * sets m_calcToken to the token that runs next; a jump sets it elsewhere. The look pass instead
 * walks the tokens through look and collects the cells the formula refers to.
 */
public class Evaluator {
    public Evaluator(H calcEngine) {
        m_calcEngine = calcEngine;
        m_vals = new StackValue[0];
        grow(16);
    }

    private void grow(int size) {
        StackValue[] vals = new StackValue[size];
        System.arraycopy(m_vals, 0, vals, 0, m_vals.length);
        for (int i = m_vals.length; i < size; i++) {
            vals[i] = new StackValue();
            vals[i].m_nVal = i;
            vals[i].m_prev = i > 0 ? vals[i - 1] : null;
        }
        m_vals = vals;
    }

    /**
     * Evaluates the tokens from first on for the cell at row and col of sheet, to which relative
     * references are relative. The result is the top of the stack, or #VALUE! when the formula
     * left nothing there.
     */
    public StackValue evaluate(Token first, Sheet sheet, int row, int col) throws InterruptedException {
        m_sheet = sheet;
        m_iRelativeRowOffset = row;
        m_iRelativeColOffset = col;
        m_val = null;
        m_calcToken = first;
        while (m_calcToken != null) {
            if (Thread.interrupted())
                throw new InterruptedException();
            m_calcToken.evaluate(this);
        }
        if (m_val == null)
            getPreIncVal().setError((short) 3);
        return m_val;
    }

    /**
     * Walks the tokens from first on through look and returns the references they check.
     */
    public List<StackValue> look(Token first, Sheet sheet, int row, int col) throws InterruptedException {
        m_sheet = sheet;
        m_iRelativeRowOffset = row;
        m_iRelativeColOffset = col;
        m_refs.clear();
        m_lookToken = first;
        while (m_lookToken != null)
            m_lookToken.look(this);
        return new ArrayList<>(m_refs);
    }

    /**
     * Pushes a new, empty slot and returns it.
     */
    public StackValue getPreIncVal() {
        int n = m_val == null ? 0 : m_val.m_nVal + 1;
        if (n >= m_vals.length)
            grow(m_vals.length * 2);
        m_val = m_vals[n];
        m_val.setEmpty();
        m_val.tokenList = null;
        return m_val;
    }

    /**
     * Pops the top slot and returns it.
     */
    public StackValue getPostDecVal() {
        StackValue val = m_val;
        m_val = val.m_prev;
        return val;
    }

    public void pushRef(Sheet sheet, int row, int col) {
        getPreIncVal().setReference(sheet, row, col, row, col);
    }

    public void pushArea(Sheet sheet, int row1, int col1, int row2, int col2) {
        getPreIncVal().setReference(sheet, row1, col1, row2, col2);
    }

    /**
     * Pushes the value of the cell rather than a reference to it.
     */
    public void pushRefV(Sheet sheet, int row, int col) {
        StackValue val = getPreIncVal();
        sheet.getValue(row, col, val);
        // A formula reads an empty cell as zero.
        if (val.isEmpty())
            val.setValue(0.0);
    }

    public void push3DRef(Book book, int firstSheet, int row1, int col1, int lastSheet, int row2, int col2) {
        getPreIncVal().set3DReference(book, firstSheet, row1, col1, lastSheet, row2, col2);
    }

    public void checkRef(Sheet sheet, int row, int col) {
        StackValue ref = new StackValue();
        ref.setReference(sheet, row, col, row, col);
        m_refs.add(ref);
    }

    public void checkArea(Sheet sheet, int row1, int col1, int row2, int col2) {
        StackValue ref = new StackValue();
        ref.setReference(sheet, row1, col1, row2, col2);
        m_refs.add(ref);
    }

    public void check3DRef(Book book, int firstSheet, int row1, int col1, int lastSheet, int row2, int col2) {
        StackValue ref = new StackValue();
        ref.set3DReference(book, firstSheet, row1, col1, lastSheet, row2, col2);
        m_refs.add(ref);
    }

    /**
     * Replaces the last two references checked, when they are on one sheet, by the area that
     * spans both.
     */
    public void mergeLastRefs() {
        int n = m_refs.size();
        if (n < 2)
            return;
        StackValue a = m_refs.get(n - 2), b = m_refs.get(n - 1);
        if (a.m_eType != StackValue.eReference || b.m_eType != StackValue.eReference || a.m_sheet != b.m_sheet)
            return;
        a.setReference(a.m_sheet, Math.min(a.m_row1, b.m_row1), Math.min(a.m_col1, b.m_col1),
                Math.max(a.m_row2, b.m_row2), Math.max(a.m_col2, b.m_col2));
        m_refs.remove(n - 1);
    }

    /**
     * Runs the aggregate over the count operands from startIndex on and leaves its result in the
     * first of them, which becomes the top. Numbers, logicals and text that reads as a number
     * count when given directly; of cells and arrays every element is handed to the aggregate,
     * which takes the numbers. The first error stops the run and is the result.
     */
    public void iterate(Formula agg, int count, int startIndex) {
        StackValue result = m_vals[startIndex];
        short error = 0;
        agg.init();
        for (int i = startIndex; i < startIndex + count && error == 0; i++) {
            StackValue op = m_vals[i];
            if (op.isReference() || op.isArray()) {
                int first = op.m_eType == StackValue.e3DReference ? op.m_firstSheet : 0;
                int last = op.m_eType == StackValue.e3DReference ? op.m_lastSheet : 0;
                for (int s = first; s <= last && error == 0; s++) {
                    if (op.m_eType == StackValue.e3DReference)
                        m_element.setReference(op.m_book.getSheetImpl(s), op.m_row1, op.m_col1, op.m_row2, op.m_col2);
                    StackValue source = op.m_eType == StackValue.e3DReference ? m_element : op;
                    source.checkROArray();
                    CellValue[][] rows = new CellValue[source.m_roArray.getRowCount()][];
                    for (int r = 0; r < rows.length; r++)
                        rows[r] = source.m_roArray.getRow(r);
                    int cols = source.m_roArray.getColCount();
                    for (int r = 0; r < rows.length && error == 0; r++) {
                        for (int c = 0; c < cols; c++) {
                            CellValue value = rows[r][c];
                            if (value.isError()) {
                                error = value.getError();
                                break;
                            }
                            m_value.copy(value);
                            agg.enumerate(this, m_value);
                        }
                    }
                }
            } else if (op.isError()) {
                error = op.getError();
            } else {
                m_value.copy((CellValue) op);
                if (m_value.isLogical())
                    m_value.setValue(m_value.getLogical() ? 1.0 : 0.0);
                else if (m_value.isText() && !m_value.stringToNumber(m_calcEngine.m_group, m_value.m_text, null)) {
                    error = 3;
                    break;
                } else if (m_value.isEmpty())
                    m_value.setValue(0.0);
                agg.enumerate(this, m_value);
            }
        }
        // An error is the result as it stands: finish would put its value over it.
        if (error != 0) {
            result.setError(error);
        } else {
            result.setEmpty();
            agg.finish(result);
        }
        m_val = result;
    }

    public final H m_calcEngine;
    public StackValue[] m_vals;
    /**
     * Top of the stack, null when it is empty.
     */
    public StackValue m_val;
    public Token m_calcToken;
    public Token m_lookToken;
    public int m_iRelativeRowOffset;
    public int m_iRelativeColOffset;
    /**
     * The sheet the formula is evaluated on.
     */
    public Sheet m_sheet;
    private final List<StackValue> m_refs = new ArrayList<>();
    private final StackValue m_element = new StackValue();
    private final StackValue m_value = new StackValue();
}
