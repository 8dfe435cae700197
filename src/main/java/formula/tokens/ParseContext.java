package formula.tokens;

import com.mirafen.ss.Book;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CellValue;
import formula.ReferenceToken;
import formula.Token;
import formula.TokenSink;

/**
 * The place a formula is parsed for: its book, sheet and cell. It names the token classes that
 * FormulaTokenWriter folds operators and functions into, and makes the writer.
 */
public class ParseContext {
    public static final Class referenceClass = ReferenceToken.class;
    public static final Class valueClass = ValueToken.class;
    public static final Class absoluteValueClass = AbsoluteValueToken.class;
    public static final Class numberClass = NumberToken.class;

    public ParseContext(Book book, Sheet sheet, int row, int col) {
        this.book = book;
        this.sheet = sheet;
        this.row = row;
        this.col = col;
    }

    /**
     * The sink that a formula parsed here is written to.
     */
    public TokenSink newWriter() {
        return new FormulaTokenWriter(this);
    }

    /**
     * The token of a literal value; a value of no known type is a missing argument.
     */
    public static Token literal(CellValue value, int attr) {
        switch (value.getType()) {
            case 1:
                return new NumberToken(value.m_nNumber, attr);
            case 2:
                return new StringToken(value.m_text.m_chars, 0, value.m_text.m_nLength, attr);
            case 3:
                return new BooleanToken(value.getLogical(), attr);
            case 4:
                return new ErrorToken(value.getError(), attr);
            default:
                return new BlankToken(attr);
        }
    }

    public final Book book;
    public final Sheet sheet;
    public final int row;
    public final int col;
}
