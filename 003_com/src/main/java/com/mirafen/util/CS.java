package com.mirafen.util;

/**
 * A cell value under the name that the pivot and chart data code of this part uses.
 */
public class CS extends CellValue
{
    public CS()
    {
    }

    /**
     * A value of the given type (CellValue.eEmpty to eError) holding number; a logical is
     * non-zero for true, an error holds its code.
     */
    public CS(byte type, double number)
    {
        setValueDirect(type, null, number);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new CS();
    }

    /**
     * Makes this value the error with the given code (1 #NULL! to 7 #N/A).
     */
    public void setError(int code)
    {
        setError((short) code);
    }
}
