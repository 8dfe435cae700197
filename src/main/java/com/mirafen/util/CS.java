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
}
