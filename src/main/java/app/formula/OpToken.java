/*
 * Operators serve twice here: a static table, kept as a linked list from first through next, that
 * the parser walks and getOp searches by code, and copies of its entries that sit in formulas and
 * are evaluated or unparsed. Evaluation works on EvalState's values. One-operand operators rewrite
 * m_val in place, and two-operand ones take the right operand through getPostDecVal and then the
 * left from m_val, where the result is stored. Reference operators combine areas through
 * reference(). The others work element by element through unaryValue or binaryValue, with
 * element() repeating one-wide operands, and store() turns the result matrix back into a value or
 * an array. Unparsing rewrites the text buffers of UnparseState in the same stack order.
 */
package app.formula;

import com.mirafen.ss.CopyInfo;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CellValueMatrix;

/**
 * An operator, both as the parser's table entry (the list from first through next, in the order
 * the parser tries them, longer texts before their prefixes) and as the token that applies it.
 * precedence 1 binds tightest and 9 loosest. Operands with several elements give an array of the
 * results element by element.
 */
public class OpToken extends Token
{
    /**
     * Operator codes, each also an index into FILE_CODES; code 0 names no operator.
     */
    public static final short LESS = 1;
    public static final short UNARY_MINUS = 2;
    public static final short UNARY_PLUS = 3;
    public static final short PERCENT = 4;
    public static final short POWER = 5;
    public static final short MULTIPLY = 6;
    public static final short DIVIDE = 7;
    public static final short ADD = 8;
    public static final short SUBTRACT = 9;
    public static final short CONCAT = 10;
    public static final short EQUAL = 11;
    public static final short NOT_EQUAL = 12;
    public static final short LESS_EQUAL = 13;
    public static final short GREATER_EQUAL = 14;
    public static final short INTERSECT = 15;
    public static final short UNION = 16;
    public static final short RANGE = 17;
    public static final short GREATER = 18;
    /** Parentheses around an operand; not in the table, the parser writes them itself. */
    public static final short PARENTHESES = 19;

    /**
     * Head of the parser's table, set once by the static block; the table never holds PARENTHESES.
     */
    public static OpToken first;

    public final short m_eOpToken;
    public final char[] chars;
    public final int precedence;
    public final boolean unary;
    public final boolean postfix;
    /**
     * True for RANGE, INTERSECT and UNION, which evaluate() sends to reference() instead of
     * working on values.
     */
    public final boolean returnsReference;
    /**
     * The next table entry; copies made by copyToken() and parentheses() leave it null, so formula
     * tokens are never linked into the table.
     */
    public OpToken next;

    /**
     * Indexed by operator code, from 0 through 19; for example ADD (8) gives the token id 0x03.
     */
    private static final short[] FILE_CODES = {0, 0x09, 0x13, 0x12, 0x14, 0x07, 0x05, 0x06, 0x03, 0x04, 0x08,
            0x0B, 0x0E, 0x0A, 0x0C, 0x0F, 0x10, 0x11, 0x0D, 0x15};

    OpToken(short op, String text, int precedence, boolean unary, boolean postfix, boolean returnsReference)
    {
        // A code outside 0 to 19 fails here with an index error.
        super(FILE_CODES[op], 0);
        this.m_eOpToken = op;
        this.chars = text.toCharArray();
        this.precedence = precedence;
        this.unary = unary;
        this.postfix = postfix;
        this.returnsReference = returnsReference;
    }

    static
    {
        // The order is the parser's matching order. Two-character texts come before their
        // one-character prefixes, and binary "-" and "+" come before the unary entries with the
        // same text; getOp still tells them apart because their codes differ.
        OpToken[] table = {
                new OpToken(NOT_EQUAL, "<>", 8, false, false, false),
                new OpToken(LESS_EQUAL, "<=", 8, false, false, false),
                new OpToken(GREATER_EQUAL, ">=", 8, false, false, false),
                new OpToken(LESS, "<", 8, false, false, false),
                new OpToken(GREATER, ">", 8, false, false, false),
                new OpToken(EQUAL, "=", 8, false, false, false),
                new OpToken(CONCAT, "&", 7, false, false, false),
                new OpToken(ADD, "+", 6, false, false, false),
                new OpToken(SUBTRACT, "-", 6, false, false, false),
                new OpToken(MULTIPLY, "*", 5, false, false, false),
                new OpToken(DIVIDE, "/", 5, false, false, false),
                new OpToken(POWER, "^", 4, false, false, false),
                new OpToken(PERCENT, "%", 3, false, true, false),
                new OpToken(UNARY_MINUS, "-", 2, true, false, false),
                new OpToken(UNARY_PLUS, "+", 2, true, false, false),
                new OpToken(RANGE, ":", 1, false, false, true),
                new OpToken(INTERSECT, " ", 1, false, false, true),
                new OpToken(UNION, ",", 9, false, false, true)};
        // Walking backwards and prepending keeps the list in table order, so first ends as
        // NOT_EQUAL.
        for (int i = table.length - 1; i >= 0; i--)
        {
            table[i].next = first;
            first = table[i];
        }
    }

    /**
     * The token of parentheses around the operand before it, which keep them in the text.
     */
    static OpToken parentheses()
    {
        // With postfix set and precedence 0, evaluate() leaves the value alone and only unparse()
        // uses the token, wrapping the operand's text.
        return new OpToken(PARENTHESES, "()", 0, false, true, false);
    }

    /**
     * The table entry of the operator code.
     */
    public static OpToken getOp(short op)
    {
        // A linear search; it returns null for PARENTHESES and any code not in the table.
        for (OpToken t = first; t != null; t = t.next)
            if (t.m_eOpToken == op)
                return t;
        return null;
    }

    /**
     * The operator as a token of a formula.
     */
    public OpToken copyToken()
    {
        return new OpToken(m_eOpToken, new String(chars), precedence, unary, postfix, returnsReference);
    }

    public Token clone(CopyInfo copyInfo)
    {
        return copyToken();
    }

    public boolean equals(Token token)
    {
        return super.equals(token) && ((OpToken) token).m_eOpToken == m_eOpToken;
    }

    public void evaluate(EvalState evalState) throws InterruptedException
    {
        // The next token is set before the early return, so a parentheses token still moves the
        // run on.
        evalState.m_calcToken = m_next;
        if (m_eOpToken == PARENTHESES)
            return;
        // PERCENT is postfix but, like the unary signs, has one operand: the value at m_val,
        // rewritten in place.
        if (unary || postfix)
        {
            Argument op = evalState.m_val;
            op.checkROArray();
            CellValueMatrix values = op.m_roArray;
            int rows = values.getRowCount(), cols = values.getColCount();
            CellValueMatrix out = new CellValueMatrix(rows, cols);
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    unaryValue(evalState, values.getValue(r, c), out.getValue(r, c));
            store(op, out);
            return;
        }
        Argument right = evalState.getPostDecVal();
        Argument left = evalState.m_val;
        if (returnsReference)
        {
            reference(left, right);
            return;
        }
        left.checkROArray();
        right.checkROArray();
        CellValueMatrix a = left.m_roArray, b = right.m_roArray;
        // The result spans the larger size on each side. A 1x3 operand with a 2x1 one gives 2x3,
        // each repeating along its one-wide side; 2x3 with 3x1 gives 3x3 whose third row has #N/A
        // from the left.
        int rows = Math.max(a.getRowCount(), b.getRowCount()), cols = Math.max(a.getColCount(), b.getColCount());
        CellValueMatrix out = new CellValueMatrix(rows, cols);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                binaryValue(evalState, element(a, r, c), element(b, r, c), out.getValue(r, c));
        // The result goes to left, the operand still at m_val once the right one has been taken.
        store(left, out);
    }

    /**
     * A one-element result becomes a plain value, a larger one an array.
     */
    private static void store(Argument arg, CellValueMatrix out)
    {
        // A 1x1 result, such as 2+3 on two plain values, is copied as the single value 5 instead
        // of an array.
        if (out.getRowCount() == 1 && out.getColCount() == 1)
        {
            arg.copy(out.getValue(0, 0));
            return;
        }
        arg.makeRWArray(out.getRowCount(), out.getColCount());
        arg.m_rwArray.copy(out);
    }

    /**
     * The element at row and col, a one-wide operand repeating along that side; outside it #N/A.
     */
    private static CellValue element(CellValueMatrix values, int row, int col)
    {
        int rows = values.getRowCount(), cols = values.getColCount();
        // A side of size 1 never runs out, since it repeats; for a side with 2 rows, row 2 is
        // outside and gives #N/A.
        if ((row >= rows && rows != 1) || (col >= cols && cols != 1))
        {
            CellValue na = new CellValue();
            na.setError((short) 7);
            return na;
        }
        return values.getValue(rows == 1 ? 0 : row, cols == 1 ? 0 : col);
    }

    /**
     * Range, intersection and union of two references on one sheet; anything else is #VALUE!, an
     * empty intersection #NULL!.
     */
    private void reference(Argument left, Argument right)
    {
        // a union of references on one sheet keeps their areas, for a chart's data range
        if (m_eOpToken == UNION && right.m_eType == Argument.eRef && left.getRegion() != null
                && left.getRegion().m_sheet == right.m_sheet)
        {
            left.addToUnion(right.m_sheet, right.getRow1(), right.getCol1(), right.getRow2(), right.getCol2());
            return;
        }
        if (left.isError() || right.isError())
        {
            // When both sides are errors, left's error is kept.
            left.setError(left.isError() ? left.getError() : right.getError());
            return;
        }
        if (left.m_eType != Argument.eRef || right.m_eType != Argument.eRef || left.m_sheet != right.m_sheet
                || m_eOpToken == UNION)
        {
            left.setError((short) 3);
            return;
        }
        if (m_eOpToken == RANGE)
        {
            // The bounding box of both areas. Rows 1-2 and columns 1-2 with row 5 and column 3
            // give rows 1-5 and columns 1-3.
            left.setReference(left.m_sheet, Math.min(left.getRow1(), right.getRow1()),
                    Math.min(left.getCol1(), right.getCol1()), Math.max(left.getRow2(), right.getRow2()),
                    Math.max(left.getCol2(), right.getCol2()));
            return;
        }
        // The overlap of both areas. Rows 1-4 and columns 1-2 with rows 3-6 and columns 2-5 give
        // rows 3-4 and column 2; disjoint areas give #NULL!.
        int row1 = Math.max(left.getRow1(), right.getRow1()), col1 = Math.max(left.getCol1(), right.getCol1());
        int row2 = Math.min(left.getRow2(), right.getRow2()), col2 = Math.min(left.getCol2(), right.getCol2());
        if (row1 > row2 || col1 > col2)
            left.setError((short) 1);
        else
            left.setReference(left.m_sheet, row1, col1, row2, col2);
    }

    private void unaryValue(EvalState evalState, CellValue op, CellValue result)
    {
        // An error operand passes through unchanged, and so never counts as not numeric.
        if (op.isError())
        {
            result.setError(op.getError());
            return;
        }
        double[] n = new double[1];
        // UNARY_PLUS still converts, so "7" gives the number 7; PERCENT on "50" gives 0.5, and
        // text that is not a number gives #VALUE!.
        if (!toNumber(evalState, op, n))
            result.setError((short) 3);
        else
            result.setValue(m_eOpToken == UNARY_MINUS ? -n[0] : m_eOpToken == PERCENT ? n[0] / 100 : n[0]);
    }

    private void binaryValue(EvalState evalState, CellValue a, CellValue b, CellValue result)
    {
        if (a.isError() || b.isError())
        {
            result.setError(a.isError() ? a.getError() : b.getError());
            return;
        }
        switch (m_eOpToken)
        {
            // Comparisons and concatenation come before any conversion to numbers, so text is
            // compared as text rather than turned into #VALUE!.
            case EQUAL:
                result.setValue(compare(a, b) == 0);
                return;
            case NOT_EQUAL:
                result.setValue(compare(a, b) != 0);
                return;
            case LESS:
                result.setValue(compare(a, b) < 0);
                return;
            case GREATER:
                result.setValue(compare(a, b) > 0);
                return;
            case LESS_EQUAL:
                result.setValue(compare(a, b) <= 0);
                return;
            case GREATER_EQUAL:
                result.setValue(compare(a, b) >= 0);
                return;
            case CONCAT:
            {
                CharBuffer left = new CharBuffer(), right = new CharBuffer();
                a.getText(left);
                b.getText(right);
                left.append(right);
                result.setValue(left);
                return;
            }
            default:
                break;
        }
        double[] x = new double[1], y = new double[1];
        if (!toNumber(evalState, a, x) || !toNumber(evalState, b, y))
        {
            result.setError((short) 3);
            return;
        }
        double value;
        switch (m_eOpToken)
        {
            case ADD:
                value = x[0] + y[0];
                break;
            case SUBTRACT:
                value = x[0] - y[0];
                break;
            case MULTIPLY:
                value = x[0] * y[0];
                break;
            case DIVIDE:
                // A zero divisor is caught before dividing, so the result is error 2 and never an
                // infinity.
                if (y[0] == 0)
                {
                    result.setError((short) 2);
                    return;
                }
                value = x[0] / y[0];
                break;
            // Only POWER reaches here, since every other binary code has returned or matched an
            // earlier case.
            default:
                value = Math.pow(x[0], y[0]);
                break;
        }
        // Overflow and undefined results both become error 6. For example, 1E308*10 is infinite,
        // and (-8)^0.5 is NaN.
        if (Double.isNaN(value) || Double.isInfinite(value))
            result.setError((short) 6);
        else
            result.setValue(value);
    }

    /**
     * Reads a value as a number: logicals as 1 and 0, empty as 0, text when it reads as one.
     */
    static boolean toNumber(EvalState evalState, CellValue value, double[] out)
    {
        // Logicals hold their number in m_nNumber, TRUE as 1 and FALSE as 0.
        if (value.isNumber() || value.isLogical())
        {
            out[0] = value.m_nNumber;
            return true;
        }
        if (value.isEmpty())
        {
            out[0] = 0;
            return true;
        }
        CellValue number = new CellValue();
        // Text is read with the calculating engine's group settings; errors and text that does not
        // parse return false.
        if (value.isText() && number.stringToNumber(evalState.m_calcEngine.m_group, value.m_text, null))
        {
            out[0] = number.m_nNumber;
            return true;
        }
        return false;
    }

    /**
     * Orders two values as comparisons do: numbers before text before logicals, text without
     * regard to case; an empty value equals 0, "" and FALSE.
     */
    static int compare(CellValue a, CellValue b)
    {
        // Ranks are 1 for numbers, 2 for text and 3 for logicals, so 5 < "a" and TRUE > "z"
        // whatever their contents.
        int ta = rank(a, b), tb = rank(b, a);
        if (ta != tb)
            return ta < tb ? -1 : 1;
        if (ta == 2)
        {
            // An empty value compared with text reads as "", and signum reduces
            // compareToIgnoreCase to -1, 0 or 1.
            String x = a.isEmpty() ? "" : a.m_text.toString(), y = b.isEmpty() ? "" : b.m_text.toString();
            return Integer.signum(x.compareToIgnoreCase(y));
        }
        // Numbers and logicals compare by m_nNumber, with empty as 0; so empty equals 0 and,
        // against a logical, FALSE.
        double x = a.isEmpty() ? 0 : a.m_nNumber, y = b.isEmpty() ? 0 : b.m_nNumber;
        return x < y ? -1 : x > y ? 1 : 0;
    }

    private static int rank(CellValue value, CellValue other)
    {
        // An empty value takes the rank of the other side, and two empty values both rank 1. The
        // recursion stops there because other is not empty.
        if (value.isEmpty())
            return other.isEmpty() ? 1 : rank(other, value);
        return value.isNumber() ? 1 : value.isText() ? 2 : 3;
    }

    public void unparse(UnparseState unparseState)
    {
        String text = new String(chars);
        // The operand stays in its slot m_iBuf, now wrapped in parentheses; the number of slots in
        // use doesn't change.
        if (m_eOpToken == PARENTHESES)
        {
            CharBuffer operand = new CharBuffer(unparseState.m_bufs[unparseState.m_iBuf]);
            unparseState.m_bufs[unparseState.m_iBuf].clear();
            unparseState.m_bufs[unparseState.m_iBuf].append('(');
            unparseState.m_bufs[unparseState.m_iBuf].append(operand);
            unparseState.m_bufs[unparseState.m_iBuf].append(')');
        }
        else if (unary)
        {
            // The operator's text goes before the operand in the same slot, as in -A1; a postfix
            // operator's text goes after it, as in A1%.
            CharBuffer operand = new CharBuffer(unparseState.m_bufs[unparseState.m_iBuf]);
            unparseState.m_bufs[unparseState.m_iBuf].clear();
            unparseState.m_bufs[unparseState.m_iBuf].append(text);
            unparseState.m_bufs[unparseState.m_iBuf].append(operand);
        }
        else if (postfix)
            unparseState.m_bufs[unparseState.m_iBuf].append(text);
        else
            unparseState.join(text);
    }
}
