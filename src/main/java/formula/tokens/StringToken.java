/*
 * Holds a quoted text literal of a formula as an immutable String and handles its cloning,
 * comparison, evaluation, display and binary form.
 */
package formula.tokens;

import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.util.CharBuffer;
import formula.Evaluator;
import formula.FormulaWriter;
import formula.PlotApi;
import formula.Token;

/**
 * Text written in the formula between double quotes.
 */
public class StringToken extends Token {
    public StringToken(char[] chars, int start, int length, int attr) {
        super((short) 0x17, attr);
        // The String copies the given slice of chars, so later changes to the caller's array do
        // not reach the token.
        text = new String(chars, start, length);
    }

    public Token clone(CopyContext context) {
        return new StringToken(text.toCharArray(), 0, text.length(), getAttributes());
    }

    public boolean equals(Token token) {
        // Compares the text by content, so two tokens built from different arrays with the same
        // characters are equal.
        return super.equals(token) && ((StringToken) token).text.equals(text);
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
        calc.getPreIncVal().setValue(new CharBuffer(text));
    }

    public void unparse(PlotApi api) {
        api.push();
        // Doubles each inner quote, so the text say "hi" shows as "say ""hi""".
        api.m_bufs[api.m_iBuf].append('"' + text.replace("\"", "\"\"") + '"');
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        // After the id comes the length in one byte, then a byte 1, then each char as a 16-bit
        // value.
        writer.putByte(text.length());
        writer.putByte(1);
        for (int i = 0; i < text.length(); i++)
            writer.putShort(text.charAt(i));
    }

    private final String text;
}
