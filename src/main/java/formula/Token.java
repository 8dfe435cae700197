package formula;

import com.mirafen.spreadsheet.CopyContext;

/**
 * One token of a compiled formula. Tokens are chained through m_next in the order they are
 * evaluated; the id is the token's file code, whose bits 0x60 give the operand class: 0x20
 * reference, 0x40 value, 0x60 array.
 */
public class Token {
    public Token(short token, int attr) {
        m_token = token;
        m_attr = attr;
    }

    public short getToken() {
        return m_token;
    }

    public int getAttributes() {
        return m_attr;
    }

    /**
     * The id with an operand's class bits set to the reference class, so 0x44 and 0x64 both give
     * 0x24. Ids below 0x20 carry no class.
     */
    public short getBaseToken() {
        return m_token >= 0x20 && m_token < 0x80 ? (short) ((m_token & 0x1F) | 0x20) : m_token;
    }

    /**
     * Gives an operand the class bits of type (0x20, 0x40 or 0x60); a token without class bits
     * keeps its id.
     */
    public void setOperandType(short type) {
        if (m_token >= 0x20 && m_token < 0x80)
            m_token = (short) ((m_token & 0x1F) | (type & 0x60));
    }

    public boolean isValueOperand() {
        return (m_token & 0x60) == 0x40 && m_token < 0x80;
    }

    /**
     * The type of the value the token leaves on the stack, 0 when the token decides it itself.
     */
    public void setTokenType(short tokenType) {
        m_tokenType = tokenType;
    }

    public short getTokenType() {
        return m_tokenType;
    }

    public Token clone(CopyContext context) {
        Token copy = new Token(m_token, m_attr);
        copy.m_tokenType = m_tokenType;
        return copy;
    }

    /**
     * Tokens of the same class with the same id are equal; subclasses compare their operands too.
     */
    public boolean equals(Token token) {
        return token != null && token.getClass() == getClass() && token.m_token == m_token;
    }

    /**
     * Runs the token: the base token computes nothing and goes on with the next one.
     */
    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
    }

    /**
     * Checks what the token refers to without pushing a value.
     */
    public void look(Evaluator calc) throws InterruptedException {
        calc.m_lookToken = m_next;
    }

    /**
     * Flags telling what kinds of reference the formula holds; the base token holds none.
     */
    public int getFormulaFlags() {
        return 0;
    }

    public void hashCode(HashBuilder hashCode) {
        hashCode.addHash(m_token);
    }

    /**
     * Writes the token's text; the base token has none.
     */
    public void unparse(PlotApi api) {
        // Subclasses append their text to api.m_bufs[api.m_iBuf].
    }

    public void write(FormulaWriter writer) {
        writer.writeId(m_token);
    }

    /**
     * Lets a fixup visit the references; the base token holds none.
     */
    public void fixup(PdfOptions fix) {
        // Only reference tokens are fixed up; they override this.
    }

    /**
     * Points a jump that targets oldToken at newToken.
     */
    public void replaceToken(Token oldToken, Token newToken) {
        if (m_next == oldToken)
            m_next = newToken;
    }

    public boolean isReference() {
        return false;
    }

    public boolean isRefToken() {
        return false;
    }

    public Token m_next;
    private short m_token;
    private final int m_attr;
    private short m_tokenType;
}
