/*
 * Holds a numeric literal of a formula and carries it through cloning, comparison, hashing,
 * evaluation, display and the binary form. Evaluation moves the evaluator on and sets the number
 * as the current value. Display pushes a new text slot and formats the number as a cell value
 * would. Subclasses that fold an operator reuse all of this and override only newInstance, so a
 * clone keeps their class.
 */
package formula.tokens;

import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import formula.Evaluator;
import formula.FormulaWriter;
import formula.HashBuilder;
import formula.PlotApi;
import formula.Token;

/**
 * A number written in the formula.
 */
public class NumberToken extends Token {
    public NumberToken(double number, int attr) {
        // Id 0x1F is also the id that write emits first, so the token and its binary form agree.
        super((short) 0x1F, attr);
        m_dNumber = number;
    }

    public Token clone(CopyContext context) {
        // newInstance lets a subclass such as NumberEqual clone as its own class; those subclasses
        // build with 0, so the number is copied in afterwards.
        NumberToken copy = newInstance();
        copy.m_dNumber = m_dNumber;
        return copy;
    }

    protected NumberToken newInstance() {
        return new NumberToken(m_dNumber, getAttributes());
    }

    public boolean equals(Token token) {
        // Uses ==, so a NaN token never equals another NaN token, while 0.0 and -0.0 compare
        // equal.
        return super.equals(token) && ((NumberToken) token).m_dNumber == m_dNumber;
    }

    public void hashCode(HashBuilder hashCode) {
        super.hashCode(hashCode);
        // Folds the 64 bits of the double into 32 by XOR of the two halves.
        long bits = Double.doubleToLongBits(m_dNumber);
        hashCode.addHash((int) (bits ^ (bits >>> 32)));
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        // Points the evaluator at the following token before setting this token's result.
        calc.m_calcToken = m_next;
        calc.getPreIncVal().setValue(m_dNumber);
    }

    public void unparse(PlotApi api) {
        api.push();
        CellValue value = new CellValue();
        value.setValue(m_dNumber);
        CharBuffer text = new CharBuffer();
        value.getText(text);
        api.m_bufs[api.m_iBuf].append(text);
    }

    public void write(FormulaWriter writer) {
        writer.writeId((short) 0x1F);
        long bits = Double.doubleToLongBits(m_dNumber);
        // Eight bytes, least significant first: 1.0, whose bits are 0x3FF0000000000000, is written
        // as 00 00 00 00 00 00 F0 3F.
        for (int i = 0; i < 8; i++)
            writer.putByte((int) (bits >>> (8 * i)));
    }

    public double m_dNumber;
}
