package formula;

import com.mirafen.ss.Book;
import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.util.CharBuffer;

/**
 * A token that refers to cells on the sheets of an ExternSheet; it writes the sheet part of the
 * reference, and subclasses the cells.
 */
public class ExternSheetToken extends Token {
    public ExternSheetToken(ExternSheet externSheet, short tokenId, int fmla) {
        super(tokenId, fmla);
        m_externSheet = externSheet;
    }

    /**
     * The extern sheet for a copy. An extern sheet only names sheets, so the copy shares it.
     */
    protected ExternSheet copyExternSheet(CopyContext context) {
        return m_externSheet;
    }

    public boolean equals(Token token) {
        return super.equals(token) && m_externSheet.equals(((ExternSheetToken) token).m_externSheet);
    }

    public void hashCode(HashBuilder hashCode) {
        super.hashCode(hashCode);
        hashCode.addHash(m_externSheet.firstSheet);
        hashCode.addHash(m_externSheet.lastSheet);
    }

    /**
     * Writes [book]Sheet1:Sheet2! as the formula names it; a deleted sheet is written as #REF!.
     */
    public void unparse(PlotApi api) {
        super.unparse(api);
        api.push();
        CharBuffer buf = api.m_bufs[api.m_iBuf];
        Book book = m_externSheet.link.book;
        short first = m_externSheet.firstSheet;
        short last = m_externSheet.lastSheet;
        if (first < 0 || last < 0) {
            buf.append("#REF!");
            return;
        }
        StringBuilder name = new StringBuilder();
        if (book != api.context && m_externSheet.link.name != null)
            name.append('[').append(m_externSheet.link.name).append(']');
        if (book != null) {
            name.append(book.getSheetImpl(first).getName());
            if (last != first)
                name.append(':').append(book.getSheetImpl(last).getName());
        }
        String text = name.toString();
        if (needsQuotes(text))
            text = "'" + text.replace("'", "''") + "'";
        buf.append(text);
        buf.append('!');
    }

    private static boolean needsQuotes(String name) {
        if (name.isEmpty() || Character.isDigit(name.charAt(0)))
            return true;
        for (int i = 0; i < name.length(); i++) {
            char c = name.charAt(i);
            if (!Character.isLetterOrDigit(c) && c != '_' && c != '.' && c != '[' && c != ']' && c != ':')
                return true;
        }
        return false;
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        writer.putShort(m_externSheet.index);
        // The older format also writes eight reserved bytes and the sheet span.
        if (!writer.biff8) {
            for (int i = 0; i < 8; i++)
                writer.putByte(0);
            writer.putShort(m_externSheet.firstSheet);
            writer.putShort(m_externSheet.lastSheet);
        }
    }

    public ExternSheet m_externSheet;
}
