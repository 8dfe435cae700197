package formula;

/**
 * The tokens that start the operands of a CHOOSE, in operand order.
 */
public class TokenList {
    public TokenList(Token[] tokens) {
        m_tokens = tokens;
    }

    public final Token[] m_tokens;
}
