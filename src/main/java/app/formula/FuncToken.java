package app.formula;

import com.mirafen.ss.CopyInfo;
import com.mirafen.util.CellGroup;

/**
 * A worksheet function, and the token that calls it: its name, number (255 for an add-in), how
 * many arguments it takes, which arguments it wants as references (32) rather than values (64)
 * and which it reads as aggregates. evaluate(EvalState, int) computes it with m_val at its first
 * argument, where the result goes.
 */
public class FuncToken extends Token
{
    public final String name;
    public final short m_eFuncNum;
    public final boolean restricted;
    public short formatIndex;
    /** 2 for a function whose arguments are read in the calling context, as add-ins are. */
    public short kind;
    public final short m_nMinArgs;
    public final short maxArgs;
    public final boolean variableArgs;
    public short returnClass;
    public boolean m_bAlwaysCalc;
    public int m_iFuncFlags;
    /** The built-in functions by number; 255 calls a function by name. FuncTable fills it. */
    public static final FuncToken[] m_funcs = new FuncToken[512];
    private final short[] argTypes;
    private final boolean[] aggregate;
    private final boolean[] special;
    private int argCount;

    public FuncToken(String name, int ident, boolean restricted, int formatIndex, int minArgs, int maxArgs,
            short returnClass)
    {
        super((short) (minArgs == maxArgs ? 0x41 : 0x42), 0);
        this.name = name;
        this.m_eFuncNum = (short) (ident < 0 ? 255 : ident & 0x7FFF);
        this.restricted = restricted;
        // The format index is a byte: 255 is -1, a function that gives its result no format.
        this.formatIndex = (short) (byte) formatIndex;
        this.m_nMinArgs = (short) minArgs;
        this.maxArgs = (short) maxArgs;
        this.variableArgs = minArgs != maxArgs;
        this.returnClass = returnClass < 0 ? 64 : returnClass;
        this.kind = (short) (ident < 0 ? 2 : 0);
        this.argCount = minArgs;
        int n = Math.max(maxArgs, 1) + 1;
        argTypes = new short[n];
        aggregate = new boolean[n];
        special = new boolean[n];
        java.util.Arrays.fill(argTypes, (short) 64);
    }

    /**
     * A function without name or body, for subclasses that set themselves up.
     */
    protected FuncToken()
    {
        this("", -1, true, 255, 0, 255, (short) -1);
    }

    /**
     * The call of this function with argCount arguments, as a token of a formula.
     */
    public FuncToken call(int argCount)
    {
        FuncToken call = copyFunction();
        call.argCount = argCount;
        return call;
    }

    private FuncToken copyFunction()
    {
        FuncToken copy = new FuncToken(name, m_eFuncNum, restricted, formatIndex, m_nMinArgs, maxArgs, returnClass);
        copy.kind = kind;
        copy.m_bAlwaysCalc = m_bAlwaysCalc;
        copy.m_iFuncFlags = m_iFuncFlags;
        System.arraycopy(argTypes, 0, copy.argTypes, 0, argTypes.length);
        System.arraycopy(aggregate, 0, copy.aggregate, 0, aggregate.length);
        System.arraycopy(special, 0, copy.special, 0, special.length);
        copy.impl = impl != null ? impl : this;
        return copy;
    }

    /** The function a call token runs; a function token runs itself. */
    private FuncToken impl;

    public int getArgCount()
    {
        return argCount;
    }

    /**
     * Argument index (1 for the first) wants a reference.
     */
    public void setRefArg(int index)
    {
        if (index < argTypes.length)
            argTypes[index] = 32;
    }

    public void setAllRefArgs()
    {
        java.util.Arrays.fill(argTypes, (short) 32);
    }

    public void setAllAggregate()
    {
        java.util.Arrays.fill(aggregate, true);
    }

    public short getArgType(int index)
    {
        return argTypes[Math.min(index, argTypes.length - 1)];
    }

    public boolean getAggregate(int index)
    {
        return aggregate[Math.min(index, aggregate.length - 1)];
    }

    public boolean getSpecial(int index)
    {
        return special[Math.min(index, special.length - 1)];
    }

    /**
     * Argument index (1 for the first) takes nothing but a reference. No function of the table
     * asks it: those that want references (setRefArg) read a value as well.
     */
    public boolean getNeedsReference(int index)
    {
        return false;
    }

    public short getReturnType()
    {
        return returnClass;
    }

    /**
     * The add-in function of the name registered for the group, or null.
     */
    public static FuncToken getAddin(FuncTable lists, String name, CellGroup group)
    {
        FuncToken func = lists.find(name);
        return func != null && func.m_eFuncNum == 255 ? func : null;
    }

    /**
     * As a token: calls the function on the argCount arguments on top of the stack.
     */
    public void evaluate(EvalState evalState) throws InterruptedException
    {
        evalState.m_calcToken = m_next;
        int first = evalState.m_val == null ? 0 : evalState.m_val.m_nVal - argCount + 1;
        if (argCount == 0)
            evalState.getPreIncVal();
        else
            evalState.m_val = evalState.getVal(first);
        FuncToken function = impl != null ? impl : this;
        function.evaluate(evalState, argCount);
    }

    /**
     * Computes the function; the base function has no body and gives #NAME?.
     */
    public void evaluate(EvalState evalState, int argumentCount)
    {
        evalState.m_val.clearReference();
        evalState.m_val.setError((short) 5);
    }

    public Token clone(CopyInfo copyInfo)
    {
        return call(argCount);
    }

    public boolean equals(Token token)
    {
        return super.equals(token) && ((FuncToken) token).name.equalsIgnoreCase(name)
                && ((FuncToken) token).argCount == argCount;
    }

    public void hashCode(BookReference bookRef)
    {
        super.hashCode(bookRef);
        bookRef.addHash(name.toUpperCase().hashCode());
    }

    public void unparse(UnparseState unparseState)
    {
        com.mirafen.util.CharBuffer text = new com.mirafen.util.CharBuffer();
        int first = unparseState.m_iBuf - argCount + 1;
        // A function called by name (number 255) has the name as its first argument.
        boolean byName = m_eFuncNum == 255 && name.isEmpty() && argCount > 0;
        if (byName)
        {
            text.append(unparseState.m_bufs[first]);
            unparseState.m_bufs[first].clear();
        }
        else
            text.append(name.toUpperCase());
        text.append('(');
        for (int i = byName ? 1 : 0; i < argCount; i++)
        {
            if (i > (byName ? 1 : 0))
                text.append(',');
            text.append(unparseState.m_bufs[first + i]);
            unparseState.m_bufs[first + i].clear();
        }
        text.append(')');
        unparseState.m_iBuf = first;
        unparseState.m_bufs[first].append(text);
    }

    public void write(BiffWriter biffWriter)
    {
        super.write(biffWriter);
        if (variableArgs)
            biffWriter.putByte(argCount);
        biffWriter.putShort(m_eFuncNum);
    }
}
