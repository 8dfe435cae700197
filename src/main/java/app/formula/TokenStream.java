package app.formula;

import com.mirafen.ss.Formula;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.CellValueMatrix;

/**
 * Builds the token chain of a formula as FormulaParser reads it: operands and operators come in
 * the order they are evaluated, each appended to the chain. finishTokens hands out the formula.
 */
public class TokenStream
{
    private Token first;
    private Token last;
    private boolean marked;
    private boolean arrayMode;

    /**
     * Begins a formula. In an array formula a reference that stands for a value is read as the
     * array of its cells (the array class, 0x60) rather than the one cell beside the formula.
     */
    public void startTokens(boolean arrayMode)
    {
        first = last = null;
        marked = false;
        this.arrayMode = arrayMode;
    }

    private short operandClass(short tokenId)
    {
        return arrayMode && (tokenId & 0x60) == 0x40 ? (short) (tokenId | 0x60) : tokenId;
    }

    /**
     * Marks the formula being built as used, as formulas that the books keep are.
     */
    public void markFormulaFlag()
    {
        marked = true;
    }

    public Formula finishTokens()
    {
        BookReference formula = new I.ParsedFormula(first);
        if (marked)
            formula.setUsed();
        first = last = null;
        return formula;
    }

    /**
     * Appends the token; count is how many operands it leaves, which the chain need not keep.
     */
    public void addToken(Token token, int count)
    {
        if (last == null)
            first = token;
        else
            last.m_next = token;
        last = token;
    }

    /**
     * A token that carries nothing but its id, such as the missing argument (22).
     */
    public void addSimpleToken(short tokenId, int flags, int count)
    {
        DS missing = new DS();
        addToken(tokenId == 22 ? new ParserContext.ValueToken(missing) : new Token(tokenId, flags), count);
    }

    public void putTokenValue(DS value, int flags)
    {
        addToken(new ParserContext.ValueToken(value), 1);
    }

    public void addOperator(OpToken op, int flags)
    {
        addToken(op.copyToken(), op.unary || op.postfix ? 0 : -1);
    }

    public void addParen()
    {
        addToken(OpToken.parentheses(), 0);
    }

    public void addRef(int row, int col, boolean rowRelative, boolean colRelative, short tokenId, int flags)
    {
        addToken(new RefToken(row, col, rowRelative, colRelative, operandClass(tokenId), flags), 1);
    }

    public void addArea(int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short tokenId, int flags)
    {
        addToken(new AreaToken(row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative,
                operandClass(tokenId), flags), 1);
    }

    public void addRef3d(ExternSheet sheet, int row, int col, boolean rowRelative, boolean colRelative, short tokenId,
            int flags)
    {
        addToken(new External3DRefToken(sheet, row, col, rowRelative, colRelative, operandClass(tokenId), flags), 1);
    }

    public void addArea3d(ExternSheet sheet, int row1, int col1, int row2, int col2, boolean row1Relative,
            boolean col1Relative, boolean row2Relative, boolean col2Relative, short tokenId, int flags)
    {
        addToken(new External3DAreaToken(sheet, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative,
                col2Relative, operandClass(tokenId), flags), 1);
    }

    /**
     * A reference to a table's part, read as the area that the part covers now.
     */
    void addTableRef(ExternSheet sheet, int listIndex, int columns, int rowType, int colFirst, int colLast,
            int row1, int col1, int row2, int col2, boolean row1Relative, boolean col1Relative,
            boolean row2Relative, boolean col2Relative, short tokenId, int flags)
    {
        addArea3d(sheet, row1, col1, row2, col2, row1Relative, col1Relative, row2Relative, col2Relative, tokenId,
                flags);
    }

    public void addStructToken(StructRef ref, short tokenId, int flags)
    {
        addArea3d(ref.sheet, ref.area.getRow1(), ref.area.getCol1(), ref.area.getRow2(), ref.area.getCol2(), false,
                false, false, false, (short) 0x3B, flags);
    }

    /**
     * A field or item of a calculated field's formula, by its index.
     */
    public void addIndexToken(short tokenId, int index, int flags)
    {
        addToken(new IndexToken(tokenId, index), 1);
    }

    public void addArray(CellValueMatrix values, boolean constant, short tokenId, int flags)
    {
        addToken(new ArrayToken(values, tokenId), 1);
    }

    /** IF's attribute: the jump past the value-if-true. */
    public void addIfAttr()
    {
        addToken(new Token((short) 0x19, 0x02), 0);
    }

    /** CHOOSE's attribute: the jump table over its values. */
    public void addChooseAttr()
    {
        addToken(new Token((short) 0x19, 0x04), 0);
    }

    /** The jump past the rest of an IF or CHOOSE once a value is taken. */
    public void addSkipAttr()
    {
        addToken(new Token((short) 0x19, 0x08), 0);
    }

    /**
     * A call of a built-in function of fixed argument count, by number.
     */
    public void addFunc(short funcNum, short tokenId, int flags)
    {
        FuncToken func = FuncToken.m_funcs[funcNum];
        addToken(func.call(func.m_nMinArgs), 1);
    }

    public void addFuncVar(short funcNum, int argCount, short tokenId, int flags)
    {
        addToken(FuncToken.m_funcs[funcNum].call(argCount), 1);
    }

    /**
     * An array constant such as {1,2;3,4}.
     */
    static final class ArrayToken extends Token
    {
        private final CellValueMatrix values = new CellValueMatrix();

        ArrayToken(CellValueMatrix values, short tokenId)
        {
            super(tokenId, 0);
            this.values.copy(values);
        }

        public Token clone(com.mirafen.ss.CopyInfo copyInfo)
        {
            return new ArrayToken(values, m_eToken);
        }

        public void evaluate(EvalState evalState) throws InterruptedException
        {
            evalState.m_calcToken = m_next;
            Argument arg = evalState.getPreIncVal();
            arg.makeRWArray(values.getRowCount(), values.getColCount());
            arg.m_rwArray.copy(values);
        }

        public void unparse(UnparseState unparseState)
        {
            CharBuffer buf = unparseState.m_bufs[++unparseState.m_iBuf];
            buf.append('{');
            for (int r = 0; r < values.getRowCount(); r++)
                for (int c = 0; c < values.getColCount(); c++)
                {
                    if (r > 0 && c == 0)
                        buf.append(';');
                    else if (c > 0)
                        buf.append(',');
                    CharBuffer text = new CharBuffer();
                    DS value = new DS();
                    value.copy(values.getValue(r, c));
                    if (value.isText())
                        buf.append('"' + value.m_text.toString().replace("\"", "\"\"") + '"');
                    else
                    {
                        value.getText(text);
                        buf.append(text);
                    }
                }
            buf.append('}');
        }
    }
}
