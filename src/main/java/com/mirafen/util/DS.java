package com.mirafen.util;

/**
 * A cell value under the name that the filter, criteria, formula and pivot code use.
 */
public class DS extends CellValue
{
    public DS()
    {
    }

    /**
     * A value holding the same as src.
     */
    public DS(CellValue src)
    {
        copy(src);
    }

    /**
     * The copy of src in context, as the copy constructors of its subclasses (ss.SheetCell) make it.
     */
    protected DS(CellValue src, ComputeContext context)
    {
        super(src, context);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new DS();
    }

    /**
     * Reads an error token (#NULL!, #DIV/0!, #VALUE!, #REF!, #NAME?, #NUM! or #N/A, in either
     * case) at the parser's cursor: on a match this value becomes that error, the cursor moves
     * past the token and true is returned; otherwise the cursor stays.
     */
    public boolean getErrorToken(StringParser input)
    {
        for (short code = 1; code <= 7; code++) {
            String token = getValueErrorToken(code, null, 0);
            int n = token.length();
            if (input.m_nLength - input.m_nNext < n)
                continue;
            int i = 0;
            while (i < n && Character.toUpperCase(input.m_chars[input.m_nNext + i]) == token.charAt(i))
                i++;
            if (i == n) {
                input.m_nNext += n;
                setError(code);
                return true;
            }
        }
        return false;
    }
}
