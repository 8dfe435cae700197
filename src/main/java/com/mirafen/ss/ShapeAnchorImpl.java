/*
 * Anchors a drawn shape to a cell range, adding fractional offsets inside the first and last
 * cells, plus two flags that choose how the shape follows cell changes. Positions are exchanged as
 * doubles whose whole part is the cell and whose fraction is stored in units of 1/1024 of a column
 * or 1/256 of a row.
 */
package com.mirafen.ss;

import com.mirafen.util.PositionException;

public class ShapeAnchorImpl extends CellRange implements com.mirafen.spreadsheet.PlacedShape
{
    public boolean m_bDontMove;
    public boolean m_bDontSize;

    public ShapeAnchorImpl()
    {
    }

    public ShapeAnchorImpl(ClientAnchorImpl anchor, Sheet sheet)
    {
        super.copy(anchor);
        m_bDontMove = anchor.m_bDontMove;
        m_bDontSize = anchor.m_bDontSize;
    }

    public double getLeft()
    {
        return this.getCol1() + m_nC1 / 1024.0;
    }

    /**
     * Don't-size alone gives eMove and both flags give eFreeFloating; without don't-size the
     * result is eMoveAndSize whatever don't-move holds.
     */
    public EPlacement getPlacementStyle()
    {
        if (m_bDontSize == true)
        {
            if (m_bDontMove == true)
            {
                return eFreeFloating;
            }

            return eMove;
        }

        return eMoveAndSize;
    }

    public double getRight()
    {
        return this.getCol2() + m_nC2 / 1024.0;
    }

    public double getTop()
    {
        return this.getRow1() + m_nR1 / 256.0;
    }

    public double getBottom()
    {
        return this.getRow2() + m_nR2 / 256.0;
    }

    public void setPlacementStyle(EPlacement style)
    {
        // Any other value, including null, leaves both flags unchanged.
        if (style == eMoveAndSize)
        {
            m_bDontSize = false;
            m_bDontMove = false;
        }
        else if (style == eMove)
        {
            m_bDontSize = true;
            m_bDontMove = false;
        }
        else if (style == eFreeFloating)
        {
            m_bDontSize = m_bDontMove = true;
        }
    }

    public void setPosition(double left, double top, double right, double bottom) throws PositionException
    {
        // Both checks run before any field changes, so an invalid range leaves the anchor
        // untouched. Any failure from the range check is reported as PositionException.
        try
        {
            Helpers.checkRowsAndCols((int) top, (int) left, (int) bottom, (int) right);
        }
        catch (Exception e)
        {
            throw new PositionException();
        }

        if (left > right || top > bottom)
        {
            throw new PositionException();
        }

        // whole part is the cell, fraction is the offset within it
        setCol1((int) left);
        // Example: left 2.5 gives column 2 and offset 512, and getLeft then returns 2 + 512/1024 =
        // 2.5; top 3.25 gives row 3 and offset 64. The cast truncates, so fractions finer than one
        // unit are lost.
        m_nC1 = (short) ((left - this.getCol1()) * 1024);
        setCol2((int) right);
        m_nC2 = (short) ((right - this.getCol2()) * 1024);

        setRow1((int) top);
        m_nR1 = (short) ((top - this.getRow1()) * 256);
        setRow2((int) bottom);
        m_nR2 = (short) ((bottom - this.getRow2()) * 256);

    }

}
