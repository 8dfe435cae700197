package formula;

import com.mirafen.ss.Book;
import com.mirafen.util.CharBuffer;

/**
 * What tokens write their text into, in evaluation order: each operand pushes a buffer, at
 * m_iBuf, and each operator or function joins the buffers of its operands into one. Relative
 * references are written for the cell at row and col.
 */
public class PlotApi {
    public PlotApi(Book context, int row, int col) {
        this.context = context;
        this.row = row;
        this.col = col;
        m_bufs = new CharBuffer[8];
        m_iBuf = -1;
    }

    /**
     * Row added to a relative row index.
     */
    public int getRowOffset() {
        return row;
    }

    public int getColOffset() {
        return col;
    }

    /**
     * Starts the buffer of a new operand.
     */
    public void push() {
        m_iBuf++;
        if (m_iBuf == m_bufs.length) {
            CharBuffer[] bufs = new CharBuffer[m_bufs.length * 2];
            System.arraycopy(m_bufs, 0, bufs, 0, m_bufs.length);
            m_bufs = bufs;
        }
        m_bufs[m_iBuf] = new CharBuffer();
    }

    /**
     * Joins the last two operands with the text between them.
     */
    public void join(String text) {
        CharBuffer right = m_bufs[m_iBuf--];
        m_bufs[m_iBuf].append(text);
        m_bufs[m_iBuf].append(right);
    }

    /**
     * Puts text before and after the last operand.
     */
    public void wrap(String before, String after) {
        CharBuffer buf = new CharBuffer();
        buf.append(before);
        buf.append(m_bufs[m_iBuf]);
        buf.append(after);
        m_bufs[m_iBuf] = buf;
    }

    /**
     * Joins the last count operands as the arguments of the function.
     */
    public void function(String name, int count) {
        CharBuffer buf = new CharBuffer();
        buf.append(name);
        buf.append('(');
        for (int i = count; i > 0; i--) {
            buf.append(m_bufs[m_iBuf - i + 1]);
            if (i > 1)
                buf.append(',');
        }
        buf.append(')');
        m_iBuf -= count;
        push();
        m_bufs[m_iBuf] = buf;
    }

    public final Book context;
    public CharBuffer[] m_bufs;
    public int m_iBuf;
    private final int row;
    private final int col;
}
