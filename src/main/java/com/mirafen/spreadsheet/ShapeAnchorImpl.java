/*
 * Places a shape on a sheet by its corner cells plus fractional offsets, and maps two flags to a
 * placement style. Positions are doubles: the whole part is the column or row index, and the
 * fraction is stored in m_nC1/m_nC2 as 1024ths of a column and in m_nR1/m_nR2 as 256ths of a row.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.CellRange;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Sheet;
import com.mirafen.util.InvalidPositionException;

/**
 * The location of wrapping graphics in cells.
 */
public class ShapeAnchorImpl extends CellRange implements PlacedShape
{
	public boolean m_bDontMove, m_bDontSize;
	
	public double getLeft()
	{
		return getCol1() + m_nC1/1024.0;
	}
	
	public ShapeAnchorImpl(){}

	public ShapeAnchorImpl(ClientAnchorImpl cai, Sheet sheet)
	{
		super.copy(cai);	
		
		m_bDontMove = cai.m_bDontMove;
		m_bDontSize = cai.m_bDontSize;
	}

	/**
	 * Get the positioning style.
	 */
	public EPlacement getPlacementStyle()
	{
		// m_bDontSize decides first: if set, m_bDontMove picks eFreeFloating or eMove; if clear,
		// the result is eMoveAndSize whatever m_bDontMove holds.
		if ( m_bDontSize )
		{
			if ( m_bDontMove )
				return PlacedShape.eFreeFloating;
			else
				return PlacedShape.eMove;
		}
		return PlacedShape.eMoveAndSize;
	}
	
	public double getRight()
	{
		return getCol2() + m_nC2/1024.0;
	}
	
	public double getTop()
	{
		return getRow1() + m_nR1/256.0;
	}

	public double getBottom()
	{
		return getRow2() + m_nR2/256.0;
	}
	
	/**
	 * Any other style leaves both flags unchanged.
	 */
	public void setPlacementStyle(EPlacement style)
	{
		if ( style == PlacedShape.eMoveAndSize ) 
		{
			m_bDontSize = false;
			m_bDontMove = false;
		}
		else if ( style == PlacedShape.eMove ) 
		{
			m_bDontSize = true;
			m_bDontMove = false;
		}
		else if ( style == PlacedShape.eFreeFloating ) 
		{
			m_bDontMove = true;
			m_bDontSize = true;
		}
	}
	
	public void setPosition(double left, double top, double right, double bottom) throws InvalidPositionException
	{
		try
		{
			Helpers.checkRowsAndCols((int)top, (int)left, (int)bottom, (int)right);
		}
		catch ( Exception e )
		{
			throw new InvalidPositionException();
		}
		if ( left > right || top > bottom )
			throw new InvalidPositionException();
		
		setCol1((int)left);
		// Left 2.5 gives column 2 and m_nC1 512; top 3.25 gives row 3 and m_nR1 64.
		m_nC1 = (short)(int)((left-getCol1())*1024);
		
		setCol2((int)right);
		m_nC2 = (short)(int)((right-getCol2())*1024);
	
		setRow1((int)top);
		m_nR1 = (short)(int)((top-getRow1())*256);
	
		setRow2((int)bottom);
		m_nR2 = (short)(int)((bottom-getRow2())*256);
	}
}
