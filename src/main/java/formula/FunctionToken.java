/*
 * Compiled call of a worksheet function. Evaluation runs the function on the top m_argCount slots
 * of the Evaluator stack and leaves its result in the lowest of them. unparse hands the name and
 * count to PlotApi. write puts out a count byte only for functions whose argument count can vary,
 * and then the function's index.
 */
package formula;

import com.mirafen.spreadsheet.CopyContext;

/**
 * A call of a worksheet function on the operands on top of the stack.
 */
public class FunctionToken extends Token {
    public FunctionToken(FunctionInfo func, int attr) {
        this(func, func.m_nMinArgs, attr);
    }

    public FunctionToken(FunctionInfo func, int argCount, int attr) {
        // The token code depends only on whether the minimum and maximum argument counts match;
        // write uses the same test to decide whether a count byte follows.
        super((short) (func.m_nMinArgs == func.m_nMaxArgs ? 0x41 : 0x42), attr);
        m_func = func;
        m_argCount = argCount;
    }

    public Token clone(CopyContext context) {
        FunctionToken copy = new FunctionToken(m_func, m_argCount, getAttributes());
        copy.setTokenType(getTokenType());
        return copy;
    }

    public boolean equals(Token token) {
        return super.equals(token) && ((FunctionToken) token).m_func == m_func
                && ((FunctionToken) token).m_argCount == m_argCount;
    }

    /**
     * Only the function index is hashed, not the count; tokens that are equal share m_func, so
     * they still hash alike.
     */
    public void hashCode(HashBuilder hashCode) {
        super.hashCode(hashCode);
        hashCode.addHash(m_func.m_iIndex);
    }

    public void evaluate(Evaluator calc) throws InterruptedException {
        calc.m_calcToken = m_next;
        call(calc, m_func, m_argCount);
    }

    /**
     * Calls func on the top count operands; a call without operands gets a fresh slot.
     */
    public static void call(Evaluator calc, FunctionInfo func, int count) {
        int index;
        if (count == 0) {
            index = calc.getPreIncVal().m_nVal;
        } else {
            // The arguments occupy the count slots that end at the top. For example, count 3 with
            // the top at slot 7 gives index 5 and slots 5 to 7.
            index = calc.m_val.m_nVal - count + 1;
        }
        func.evaluate(calc, calc.m_vals, index, count);
        // The result slot becomes the top, so the arguments above it are dropped from the stack.
        calc.m_val = calc.m_vals[index];
    }

    public void unparse(PlotApi api) {
        super.unparse(api);
        api.function(m_func.m_name, m_argCount);
    }

    public void write(FormulaWriter writer) {
        super.write(writer);
        if (m_func.m_nMinArgs != m_func.m_nMaxArgs)
            writer.putByte(m_argCount);
        writer.putShort(m_func.m_iIndex);
    }

    public FunctionInfo getFunction() {
        return m_func;
    }

    public int getArgCount() {
        return m_argCount;
    }

    private final FunctionInfo m_func;
    private final int m_argCount;
}
