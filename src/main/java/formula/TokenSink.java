package formula;

import com.mirafen.util.CellValue;
import formula.tokens.ParseContext;

/**
 * Where a parser writes a formula's tokens, in evaluation order. It chains the tokens and keeps
 * count of the operands they leave on the stack. With passThrough set, subclasses write the
 * plain tokens of this class instead of their own.
 */
public class TokenSink {
    protected TokenSink(ParseContext context) {
        this.parseContext = context;
    }

    /**
     * Appends the token; stackDelta is what it does to the operand count.
     */
    protected void writeToken(Token token, int stackDelta) {
        if (lastToken == null)
            firstToken = token;
        else
            lastToken.m_next = token;
        lastToken = token;
        stackSize += stackDelta;
    }

    /**
     * Puts newToken in oldToken's place in the chain and in every jump to it.
     */
    protected void replaceToken(Token oldToken, Token newToken) {
        newToken.m_next = oldToken.m_next;
        if (firstToken == oldToken)
            firstToken = newToken;
        for (Token t = firstToken; t != null; t = t.m_next)
            t.replaceToken(oldToken, newToken);
        if (lastToken == oldToken)
            lastToken = newToken;
    }

    /**
     * A token that stands for itself, such as a missing argument; cArgs is its stack delta.
     */
    protected void writeSpecial(short baseToken, int attr, int cArgs) {
        writeToken(new Token(baseToken, attr), cArgs);
    }

    protected void writeReference(int iRow, int iCol, boolean bRowRelative, boolean bColRelative,
                                  short nBaseToken, int attr) {
        ReferenceToken token = new ReferenceToken(nBaseToken, attr);
        token.set(iRow, iCol, bRowRelative, bColRelative);
        writeToken(token, 1);
    }

    /**
     * Public entry for the parser: a reference to a cell of the formula's own sheet.
     */
    public void writeCellReference(int iRow, int iCol, boolean bRowRelative, boolean bColRelative,
                                   short nBaseToken, int attr) {
        writeReference(iRow, iCol, bRowRelative, bColRelative, nBaseToken, attr);
    }

    /**
     * A reference to cells of other sheets, which subclasses write as this class does.
     */
    public void writeExternalReference(ExternSheet externSheet, int iRow, int iCol, boolean bRowRelative,
                                       boolean bColRelative, short nBaseToken, int attr) {
        writeToken(new ExternalCellRefToken(externSheet, iRow, iCol, bRowRelative, bColRelative, nBaseToken, attr), 1);
    }

    /**
     * An operand token of the parser's own, such as a defined name; it pushes one value.
     */
    public void writeOperand(Token token) {
        writeToken(token, 1);
    }

    public void putTokenValue(CellValue value, int attr) {
        writeToken(ParseContext.literal(value, attr), 1);
    }

    protected void writeOperator(OperatorToken opToken, int attr) {
        OperatorToken token = new OperatorToken(opToken.m_eOpToken, attr);
        token.setTokenType(resolveOperatorType(opToken));
        writeToken(token, 1 - opToken.getOperandCount());
    }

    /**
     * A call of a function that takes a fixed number of arguments, its minimum.
     */
    protected void writeFunction(int iFunction, short nBaseToken, int attr) {
        FunctionInfo func = FunctionInfo.getFunc(iFunction);
        writeToken(new FunctionToken(func, attr), 1 - func.m_nMinArgs);
        lastToken.setTokenType(resolveFunctionType(func, func.m_nMinArgs));
    }

    /**
     * A call with argCount arguments; a call with the fixed count goes through writeFunction.
     */
    public void writeFunction(int iFunction, int argCount, short nBaseToken, int attr) {
        writeFunction(FunctionInfo.getFunc(iFunction), argCount, nBaseToken, attr);
    }

    /**
     * The same for a function that need not be in FunctionInfo's table, as an unknown one.
     */
    public void writeFunction(FunctionInfo func, int argCount, short nBaseToken, int attr) {
        if (func.m_nMinArgs == func.m_nMaxArgs && argCount == func.m_nMinArgs
                && FunctionInfo.getFunc(func.m_iIndex) == func) {
            writeFunction(func.m_iIndex, nBaseToken, attr);
            return;
        }
        writeToken(new FunctionToken(func, argCount, attr), 1 - argCount);
        lastToken.setTokenType(resolveFunctionType(func, argCount));
    }

    /**
     * Public entry for the parser.
     */
    public void writeOperator(short eOpToken, int attr) {
        OperatorToken op = new OperatorToken(eOpToken, attr);
        // The writers of subclasses know the other operators only, so these are written plain.
        if (eOpToken == OperatorToken.LESS_EQUAL || eOpToken == OperatorToken.GREATER_EQUAL)
            writeToken(op, -1);
        else
            writeOperator(op, attr);
    }

    /**
     * The type of an operator's result: references for the reference operators, else 0.
     */
    protected short resolveOperatorType(OperatorToken opToken) {
        short op = opToken.m_eOpToken;
        return op == OperatorToken.RANGE || op == OperatorToken.INTERSECT || op == OperatorToken.UNION
                ? (short) 0x20 : 0;
    }

    protected short resolveFunctionType(FunctionInfo func, int nArgs) {
        return func.m_nReturnType;
    }

    /**
     * Whether a token id is of the value class.
     */
    protected static boolean isValueOperand(short nBaseToken) {
        return (nBaseToken & 0x60) == 0x40;
    }

    protected void applyOperandType(Token token, short nOperandType) {
        token.setOperandType(nOperandType);
    }

    public Token getFirstToken() {
        return firstToken;
    }

    public int getStackSize() {
        return stackSize;
    }

    public ParseContext getParseContext() {
        return parseContext;
    }

    protected boolean passThrough;
    protected Token lastToken;
    protected int stackSize;
    private Token firstToken;
    private final ParseContext parseContext;
}
