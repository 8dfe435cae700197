/*
 * Holds the operators of compiled formulas and the static routines that evaluate, print and write
 * any operator by its code. apply works on the Evaluator stack: unary operators rewrite the top
 * value in place, and binary ones pop the right operand and leave the result in the left operand's
 * slot. Reference operators combine areas, while the others work on values element by element.
 * FILE_CODES and TEXTS are indexed by operator code, so the codes and the two tables must stay in
 * the same order.
 */
package formula;

import com.mirafen.util.CellArray;
import com.mirafen.util.ValueArray;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;

/**
 * An operator: the parser hands one to a TokenSink to say which operator it met, and the
 * operator tokens of a compiled formula extend it. m_eOpToken is the operator's code.
 */
public class OperatorToken extends Token {
    /**
     * Codes run from 1 to 20 and index both tables. getOperandCount relies on PERCENT through
     * PARENTHESES being contiguous.
     */
    public static final short LESS_EQUAL = 1;
    public static final short GREATER_EQUAL = 2;
    public static final short EQUAL = 3;
    public static final short NOT_EQUAL = 4;
    public static final short LESS = 5;
    public static final short GREATER = 6;
    public static final short CONCAT = 7;
    public static final short ADD = 8;
    public static final short SUBTRACT = 9;
    public static final short MULTIPLY = 10;
    public static final short DIVIDE = 11;
    public static final short POWER = 12;
    public static final short PERCENT = 13;
    public static final short UNARY_MINUS = 14;
    public static final short UNARY_PLUS = 15;
    public static final short PARENTHESES = 16;
    public static final short RANGE = 17;
    public static final short INTERSECT = 18;
    public static final short UNION = 19;
    public static final short NEGATE = 20;

    /** File codes of the operators, by operator code; NEGATE is written as the NOT function. */
    private static final short[] FILE_CODES = {0, 0x0A, 0x0C, 0x0B, 0x0E, 0x09, 0x0D, 0x08, 0x03, 0x04, 0x05,
            0x06, 0x07, 0x14, 0x13, 0x12, 0x15, 0x11, 0x0F, 0x10, 0x21};
    /**
     * Index 0 is unused, and SUBTRACT and UNARY_MINUS share "-"; unparse tells them apart by code.
     */
    private static final String[] TEXTS = {"", "<=", ">=", "=", "<>", "<", ">", "&", "+", "-", "*", "/",
            "^", "%", "-", "+", "()", ":", " ", ",", "NOT"};

    /**
     * A code outside 0..20 fails on the FILE_CODES lookup.
     */
    public OperatorToken(short eOpToken, int attr) {
        super(FILE_CODES[eOpToken], attr);
        m_eOpToken = eOpToken;
    }

    /**
     * 1 for the unary operators and parentheses, 2 for the others.
     */
    public int getOperandCount() {
        return getOperandCount(m_eOpToken);
    }

    static int getOperandCount(short eOpToken) {
        // For example, UNARY_MINUS (14) lies in 13..16 and gives 1, POWER (12) gives 2, and NEGATE
        // (20) gives 1.
        return eOpToken >= PERCENT && eOpToken <= PARENTHESES || eOpToken == NEGATE ? 1 : 2;
    }

    public Token clone(com.mirafen.spreadsheet.CopyContext context) {
        OperatorToken copy = new OperatorToken(m_eOpToken, getAttributes());
        // The token type is copied separately because the constructor takes only the code and the
        // attributes.
        copy.setTokenType(getTokenType());
        return copy;
    }

    public boolean equals(Token token) {
        return super.equals(token) && ((OperatorToken) token).m_eOpToken == m_eOpToken;
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
        apply(calc, m_eOpToken);
    }

    /**
     * A range operator joins the two references checked before it into one area.
     */
    public void look(Evaluator calc) throws InterruptedException {
        super.look(calc);
        if (m_eOpToken == RANGE)
            calc.mergeLastRefs();
    }

    public void unparse(PlotApi api) {
        unparse(api, m_eOpToken);
    }

    public void write(FormulaWriter writer) {
        write(writer, m_eOpToken);
    }

    /**
     * Writes the operator as the file format does, after its operands.
     */
    public static void write(FormulaWriter writer, short eOpToken) {
        writer.writeId(FILE_CODES[eOpToken]);
        // After the file code, NEGATE is followed by a short, laid out as a function token writes
        // its index.
        if (eOpToken == NEGATE)
            writer.putShort(38);
    }

    /**
     * Writes the operator's text around its operands' text.
     */
    public static void unparse(PlotApi api, short eOpToken) {
        String text = TEXTS[eOpToken];
        // PERCENT becomes a suffix, the unary signs prefixes, and NEGATE a call. Every binary
        // operator falls to join, which pops the right operand's text; A1 and B1 with ADD give
        // "A1+B1".
        if (eOpToken == PARENTHESES) {
            api.wrap("(", ")");
        } else if (eOpToken == PERCENT) {
            api.wrap("", text);
        } else if (eOpToken == UNARY_MINUS || eOpToken == UNARY_PLUS) {
            api.wrap(text, "");
        } else if (eOpToken == NEGATE) {
            api.wrap("NOT(", ")");
        } else {
            api.join(text);
        }
    }

    /**
     * Applies the operator to the operands on top of the stack and leaves the result in their
     * place. Operands with several elements give an array of the results element by element.
     */
    public static void apply(Evaluator calc, short eOpToken) {
        // Parentheses only group, so the value on top stays as it is.
        if (eOpToken == PARENTHESES)
            return;
        if (getOperandCount(eOpToken) == 1) {
            StackValue op = calc.m_val;
            op.checkROArray();
            // A single element is written back as a plain value rather than a 1x1 array.
            if (op.m_roArray.getRowCount() == 1 && op.m_roArray.getColCount() == 1) {
                CellValue result = new CellValue();
                unary(calc, eOpToken, op.m_roArray.getValue(0, 0), result);
                op.copy(result);
            } else {
                int rows = op.m_roArray.getRowCount(), cols = op.m_roArray.getColCount();
                CellArray out = new ValueArray();
                out.setSize(rows, cols);
                for (int r = 0; r < rows; r++)
                    for (int c = 0; c < cols; c++)
                        unary(calc, eOpToken, op.m_roArray.getValue(r, c), out.getValue(r, c));
                // The element results replace the operand as an array value in the same slot.
                op.m_rwArray = out;
                op.m_eType = StackValue.eArray;
            }
            return;
        }
        // The right operand is popped, and the left slot, now the top, receives the result.
        StackValue right = calc.getPostDecVal();
        StackValue left = calc.m_val;
        if (eOpToken == RANGE || eOpToken == INTERSECT || eOpToken == UNION) {
            reference(eOpToken, left, right);
            return;
        }
        left.checkROArray();
        right.checkROArray();
        // The result takes the larger size in each direction; a 1x3 operand against a 2x1 one
        // gives 2x3.
        int rows = Math.max(left.m_roArray.getRowCount(), right.m_roArray.getRowCount());
        int cols = Math.max(left.m_roArray.getColCount(), right.m_roArray.getColCount());
        if (rows == 1 && cols == 1) {
            CellValue result = new CellValue();
            binary(calc, eOpToken, left.m_roArray.getValue(0, 0), right.m_roArray.getValue(0, 0), result);
            left.copy(result);
            return;
        }
        CellArray out = new ValueArray();
        out.setSize(rows, cols);
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++)
                binary(calc, eOpToken, left.getElement(r, c), right.getElement(r, c), out.getValue(r, c));
        left.m_rwArray = out;
        left.m_eType = StackValue.eArray;
    }

    /**
     * Range, intersection and union of two references on one sheet; anything else is #VALUE!,
     * an empty intersection #NULL!.
     */
    private static void reference(short eOpToken, StackValue left, StackValue right) {
        // An error on either side wins, the left one first, before any type check.
        if (left.isError() || right.isError()) {
            left.setError(left.isError() ? left.getError() : right.getError());
            return;
        }
        // UNION and references on two different sheets both end here, so UNION never yields an
        // area.
        if (left.m_eType != StackValue.eReference || right.m_eType != StackValue.eReference
                || left.m_sheet != right.m_sheet || eOpToken == UNION) {
            left.setError((short) 3);
            return;
        }
        if (eOpToken == RANGE) {
            // The range is the bounding box of both areas. A1:B2 and C3 give rows 0 to 2 and
            // columns 0 to 2.
            left.setReference(left.m_sheet, Math.min(left.m_row1, right.m_row1), Math.min(left.m_col1, right.m_col1),
                    Math.max(left.m_row2, right.m_row2), Math.max(left.m_col2, right.m_col2));
            return;
        }
        // The overlap keeps the larger of the two starts and the smaller of the two ends. Rows 0
        // to 2 and rows 1 to 4 overlap in rows 1 to 2, while rows 0 to 2 and rows 3 to 4 give row1
        // greater than row2, which is empty.
        int row1 = Math.max(left.m_row1, right.m_row1), col1 = Math.max(left.m_col1, right.m_col1);
        int row2 = Math.min(left.m_row2, right.m_row2), col2 = Math.min(left.m_col2, right.m_col2);
        if (row1 > row2 || col1 > col2)
            left.setError((short) 1);
        else
            left.setReference(left.m_sheet, row1, col1, row2, col2);
    }

    private static void unary(Evaluator calc, short eOpToken, CellValue op, CellValue result) {
        if (op.isError()) {
            result.setError(op.getError());
            return;
        }
        // NEGATE rejects only text; numbers, empty values and logicals go through getLogical.
        if (eOpToken == NEGATE) {
            if (op.isText()) {
                result.setError((short) 3);
            } else {
                result.setValue(!op.getLogical());
            }
            return;
        }
        // A one-element array serves as the out parameter of toNumber.
        double[] n = new double[1];
        if (!toNumber(calc, op, n)) {
            result.setError((short) 3);
            return;
        }
        // PERCENT of 50 gives 0.5. UNARY_PLUS still converts, so +"5" gives 5 and +"abc" gives an
        // error.
        result.setValue(eOpToken == UNARY_MINUS ? -n[0] : eOpToken == PERCENT ? n[0] / 100 : n[0]);
    }

    private static void binary(Evaluator calc, short eOpToken, CellValue a, CellValue b, CellValue result) {
        if (a.isError() || b.isError()) {
            result.setError(a.isError() ? a.getError() : b.getError());
            return;
        }
        // Comparisons and CONCAT use the values as they are; only the arithmetic operators below
        // convert to numbers.
        switch (eOpToken) {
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
            case CONCAT: {
                CharBuffer left = new CharBuffer(), right = new CharBuffer();
                // Both sides are turned into text with the engine's m_group settings, so a number
                // joins as formatted text.
                a.getText(left, calc.m_calcEngine.m_group);
                b.getText(right, calc.m_calcEngine.m_group);
                left.append(right);
                result.setValue(left);
                return;
            }
            default:
                break;
        }
        double[] x = new double[1], y = new double[1];
        // The left side is converted first; if it fails, the right side is not read.
        if (!toNumber(calc, a, x) || !toNumber(calc, b, y)) {
            result.setError((short) 3);
            return;
        }
        double value;
        switch (eOpToken) {
            case ADD:
                value = x[0] + y[0];
                break;
            case SUBTRACT:
                value = x[0] - y[0];
                break;
            case MULTIPLY:
                value = x[0] * y[0];
                break;
            // Zero is tested before dividing, so 1/0 gives its own error code rather than the one
            // the infinity check below would set.
            case DIVIDE:
                if (y[0] == 0) {
                    result.setError((short) 2);
                    return;
                }
                value = x[0] / y[0];
                break;
            // POWER and any other code that reaches this point are computed as a power.
            default:
                value = Math.pow(x[0], y[0]);
                break;
        }
        // Overflow and undefined results share one error. 1e308*10 is infinite, and a power of -8
        // by 0.5 is NaN.
        if (Double.isNaN(value) || Double.isInfinite(value))
            result.setError((short) 6);
        else
            result.setValue(value);
    }

    /**
     * Reads a value as a number: logicals as 1 and 0, empty as 0, text when it reads as one.
     */
    public static boolean toNumber(Evaluator calc, CellValue value, double[] out) {
        // Logicals keep their value in m_nNumber, which is why they read as 1 or 0.
        if (value.isNumber() || value.isLogical()) {
            out[0] = value.m_nNumber;
            return true;
        }
        if (value.isEmpty()) {
            out[0] = 0;
            return true;
        }
        if (value.isText()) {
            CellValue number = new CellValue();
            // Text is parsed with the engine's m_group settings; text that does not parse, and any
            // other kind of value such as an error, returns false.
            if (number.stringToNumber(calc.m_calcEngine.m_group, value.m_text, null)) {
                out[0] = number.m_nNumber;
                return true;
            }
        }
        return false;
    }

    /**
     * Orders two values as comparison operators do: numbers before text before logicals, text
     * without regard to case; an empty value equals 0, "" and FALSE.
     */
    static int compare(CellValue a, CellValue b) {
        // An empty value takes its partner's rank, so it compares in that partner's kind. Empty
        // against "abc" compares "" with "abc" and gives -1, while empty against TRUE compares 0
        // with 1, so empty equals FALSE but sorts below TRUE.
        int ta = rank(a, b), tb = rank(b, a);
        if (ta != tb)
            return ta < tb ? -1 : 1;
        // Text is compared ignoring case, and the result is reduced to -1, 0 or 1.
        if (ta == 2) {
            String x = a.isEmpty() ? "" : a.m_text.toString(), y = b.isEmpty() ? "" : b.m_text.toString();
            int cmp = x.compareToIgnoreCase(y);
            return cmp < 0 ? -1 : cmp > 0 ? 1 : 0;
        }
        // Numbers and logicals compare by m_nNumber, with an empty value read as 0.
        double x = a.isEmpty() ? 0 : a.m_nNumber, y = b.isEmpty() ? 0 : b.m_nNumber;
        return x < y ? -1 : x > y ? 1 : 0;
    }

    private static int rank(CellValue value, CellValue other) {
        // When both values are empty, each ranks as a number, and they compare equal as 0 and 0.
        // Otherwise the recursion goes one level deep, because the other value is not empty.
        if (value.isEmpty())
            return other.isEmpty() ? 1 : rank(other, value);
        return value.isNumber() ? 1 : value.isText() ? 2 : 3;
    }

    /**
     * Writes a cell reference for the cell at row and col as A1 text, with $ before the parts
     * that are not relative.
     */
    public static void appendReference(CharBuffer buf, int row, int col, boolean rowRelative, boolean colRelative) {
        if (!colRelative)
            buf.append('$');
        StringBuilder letters = new StringBuilder();
        // Column letters are a base-26 numbering without a zero digit. Column 27 gives c=28, whose
        // last letter is 'B'; then c=1 gives 'A', so the letters are "AB".
        for (int c = col + 1; c > 0; c = (c - 1) / 26)
            letters.insert(0, (char) ('A' + (c - 1) % 26));
        buf.append(letters.toString());
        if (!rowRelative)
            buf.append('$');
        // Rows are stored from 0 but shown from 1.
        buf.append(Integer.toString(row + 1));
    }

    public short m_eOpToken;
}
