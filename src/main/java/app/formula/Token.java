package app.formula;

import com.mirafen.ss.CopyInfo;

/**
 * One token of a parsed formula. Tokens are chained through m_next in the order they are
 * evaluated. The id is the token's file code, whose bits 0x60 give an operand's class: 0x20
 * reference, 0x40 value, 0x60 array.
 */
public class Token
{
    public Token m_next;
    public short m_eToken;
    private final int m_iAttributes;

    public Token(short token, int attributes)
    {
        m_eToken = token;
        m_iAttributes = attributes;
    }

    public short getToken()
    {
        return m_eToken;
    }

    public int getAttributes()
    {
        return m_iAttributes;
    }

    public boolean isValueOperand()
    {
        return m_eToken < 0x80 && (m_eToken & 0x60) == 0x40;
    }

    public Token clone(CopyInfo copyInfo)
    {
        return new Token(m_eToken, m_iAttributes);
    }

    public boolean equals(Token token)
    {
        return token != null && token.getClass() == getClass() && token.m_eToken == m_eToken;
    }

    /**
     * Runs the token: the base token computes nothing and goes on with the next one.
     */
    public void evaluate(EvalState evalState) throws InterruptedException
    {
        evalState.m_calcToken = m_next;
    }

    /**
     * Checks what the token refers to without computing it.
     */
    public void look(EvalState evalState)
    {
        evalState.m_lookToken = m_next;
    }

    public int getFormulaFlags()
    {
        return 0;
    }

    /**
     * How many parentheses the token's text needs around it; the base token needs none.
     */
    public int getUnparseParens()
    {
        return 0;
    }

    public void hashCode(BookReference bookRef)
    {
        bookRef.addHash(m_eToken);
    }

    /**
     * Whether the token is a defined name: id 0x23, or 0x39 for a name of another book.
     */
    public boolean isNameToken()
    {
        short base = getBaseToken();
        return base == 0x23 || base == 0x39;
    }

    public boolean isReference()
    {
        return isRefToken() || isAreaToken();
    }

    /**
     * Whether the token is a reference to one cell: ids 0x24 (ref), 0x2A (deleted ref), 0x2C
     * (shared ref), 0x3A (3-D ref) and 0x3C (deleted 3-D ref).
     */
    public boolean isRefToken()
    {
        short base = getBaseToken();
        return base == 0x24 || base == 0x2A || base == 0x2C || base == 0x3A || base == 0x3C;
    }

    /**
     * Whether the token is a reference whose cells were deleted (ids 0x2A, 0x2B, 0x3C, 0x3D): it
     * gives #REF!.
     */
    public boolean isDeleted()
    {
        short base = getBaseToken();
        return base == 0x2A || base == 0x2B || base == 0x3C || base == 0x3D;
    }

    /**
     * Whether the token is a reference to a rectangle of cells: the area ids one above those of
     * isRefToken.
     */
    public boolean isAreaToken()
    {
        short base = getBaseToken();
        return base == 0x25 || base == 0x2B || base == 0x2D || base == 0x3B || base == 0x3D;
    }

    /**
     * The id with an operand's class bits set to the reference class, so 0x44 and 0x64 both give
     * 0x24. Ids below 0x20 carry no class.
     */
    public short getBaseToken()
    {
        return m_eToken >= 0x20 && m_eToken < 0x80 ? (short) ((m_eToken & 0x1F) | 0x20) : m_eToken;
    }

    /**
     * Whether a copy of the token must be made for the copy's place; plain tokens can be shared.
     */
    public boolean needsCopyWithinGroup(CopyInfo copyInfo)
    {
        return false;
    }

    /**
     * Marks what the token refers to as used; the base token refers to nothing.
     */
    public void setUsed()
    {
    }

    /**
     * The operator code of the first operator token after this one, or 0 when there is none.
     */
    public int findNearestOperator()
    {
        for (Token t = m_next; t != null; t = t.m_next)
            if (t instanceof OpToken)
                return ((OpToken) t).m_eOpToken;
        return 0;
    }

    /**
     * Writes the token's text; the base token has none.
     */
    public void unparse(UnparseState unparseState)
    {
    }

    public void write(BiffWriter biffWriter)
    {
        biffWriter.putOperandToken(m_eToken);
    }
}
