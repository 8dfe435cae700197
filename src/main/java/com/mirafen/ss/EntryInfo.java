package com.mirafen.ss;

import com.mirafen.paint.FontRunList;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * What Sheet.parseEntry makes of a text typed into a cell: a formula, or a value with the number
 * format the text implies, its rich text runs, and whether it asks for word wrap. Sheet.enter then
 * moves it into the cell.
 */
public class EntryInfo implements Copyable
{
    /**
     * Slot 0 holds the index of the number format that the entry implies, or -1 for none; it is
     * an array so that the parsers can fill it in.
     */
    public final short[] m_valueFormatIndex = { -1 };
    public Formula m_formula;
    /** The entry started with an apostrophe, which keeps it as text. */
    public boolean m_b123Prefix;
    public final CellValue m_value = new CellValue();
    public FontRunList m_runs;
    public boolean m_bWordWrap;

    public void clear()
    {
        m_valueFormatIndex[0] = -1;
        m_formula = null;
        m_b123Prefix = false;
        m_value.clear();
        m_runs = null;
        m_bWordWrap = false;
    }

    public void setFormula(Formula formula)
    {
        m_formula = formula;
    }

    public Formula getFormula()
    {
        return m_formula;
    }

    public boolean isFormula()
    {
        return m_formula != null;
    }

    /**
     * The value the entry holds, for those that read its text.
     */
    public com.mirafen.util.CellValue getValue()
    {
        return m_value;
    }

    public boolean is123Prefix()
    {
        return m_b123Prefix;
    }

    public short getValueFormatIndex()
    {
        return m_valueFormatIndex[0];
    }

    public boolean isWordWrap()
    {
        return m_bWordWrap;
    }

    /**
     * Hands the parsed value and its text runs to the cell; the entry keeps them, for a value
     * that a failed validation's listener lets in is stored again.
     */
    public void moveValue(SheetCell cell)
    {
        cell.setValue(m_value);
        cell.setTextRuns(m_runs);
    }

    public Copyable newInstance(ComputeContext context)
    {
        return new EntryInfo();
    }

    public void copy(CopySource source, ComputeContext context)
    {
        EntryInfo other = (EntryInfo) source;
        m_valueFormatIndex[0] = other.m_valueFormatIndex[0];
        m_formula = other.m_formula;
        m_b123Prefix = other.m_b123Prefix;
        m_value.setValue(other.m_value);
        m_runs = other.m_runs;
        m_bWordWrap = other.m_bWordWrap;
    }
}
