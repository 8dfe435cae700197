package com.mirafen.ss;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * A cell area whose corners also carry offsets into their cells, the way shapes are anchored:
 * m_nC1 and m_nC2 in 1/1024ths of the column width, m_nR1 and m_nR2 in 1/256ths of the row
 * height. m_bDontMove and m_bDontSize say whether the anchored shape keeps its place or its size
 * when cells are inserted or resized.
 */
public class CellRange extends TArea
{
    public short m_nR1;
    public short m_nC1;
    public short m_nR2;
    public short m_nC2;

    public boolean m_bDontMove;
    public boolean m_bDontSize;

    public CellRange()
    {
    }

    /**
     * Takes the area and the offsets of another range.
     */
    public void copy(CellRange other)
    {
        super.copy((TAreaConst) other);
        m_nR1 = other.m_nR1;
        m_nC1 = other.m_nC1;
        m_nR2 = other.m_nR2;
        m_nC2 = other.m_nC2;
        m_bDontMove = other.m_bDontMove;
        m_bDontSize = other.m_bDontSize;
    }

    @Override
    public Copyable newInstance(ComputeContext context)
    {
        return new CellRange();
    }

    @Override
    public CopyableNode newInstance(UndoContext undoContext)
    {
        return (CopyableNode) newInstance((ComputeContext) undoContext);
    }

    @Override
    public void copy(CopySource source, ComputeContext context)
    {
        copy((CellRange) source);
    }

    @Override
    public void copy(ArrayValue source, UndoContext undoContext)
    {
        copy((CellRange) source);
    }

    /**
     * Sets the corners from fractional cell positions: column 2.5 is column 2 with an offset of
     * half its width.
     */
    public void setBounds(double col1, double row1, double col2, double row2)
    {
        int c1 = (int) Math.floor(col1);
        int r1 = (int) Math.floor(row1);
        int c2 = (int) Math.floor(col2);
        int r2 = (int) Math.floor(row2);
        set(r1, c1, r2, c2);
        m_nC1 = (short) Math.round((col1 - c1) * 1024.0);
        m_nR1 = (short) Math.round((row1 - r1) * 256.0);
        m_nC2 = (short) Math.round((col2 - c2) * 1024.0);
        m_nR2 = (short) Math.round((row2 - r2) * 256.0);
    }
}
