package com.mirafen.spreadsheet;

/**
 * The kind of a form control, named by its m_eControl code (FormControlTypes holds the kinds).
 */
public final class FormControlType
{
    private final short value;

    public FormControlType(short value)
    {
        this.value = value;
    }

    /** The m_eControl code of the kind. */
    public short getValue()
    {
        return value;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof FormControlType && ((FormControlType) o).value == value;
    }

    @Override
    public int hashCode()
    {
        return value;
    }
}
