/*
 * Ties a shape to a cell range, with offsets inside the start and end cells. When m_bDontSize is
 * set, prepareForFixup records the shape's position and size in layout pixels. fixup then turns
 * those values back into cells and offsets, and it moves the start cell only when m_bDontMove is
 * set. A zero end offset makes the end row or column exclusive.
 */
package com.mirafen.ss;

import com.mirafen.drawing.ShapeRegion;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

public class ClientAnchorImpl extends CellRange implements ShapeRegion
{

  //offset left
  public long m_x;

  //offset top
  public long m_y;
  //width
  public long m_nWidth;

  //height
  public long m_nHeight;

  public ClientAnchorImpl()
  {
  	super();
  }

  public ClientAnchorImpl(ShapeAnchorImpl anchor, Sheet sheet)
  {
  	this();
  	copy(anchor, sheet);
  }

  @Override
  public Copyable newInstance(ComputeContext cc)
  {
	return new ClientAnchorImpl();
  }

  @Override
  public void copy(CopySource source, ComputeContext cc)
  {
	// The source must be a ClientAnchorImpl or the cast throws; only the two flags are copied
	// here, not the pixel fields.
	super.copy(source, cc);

	ClientAnchorImpl cai = (ClientAnchorImpl)source;
	m_bDontMove = cai.m_bDontMove;
	m_bDontSize = cai.m_bDontSize;
  }

//----------------------------------------------------------------------------------------------------
// OPERATIONS
//----------------------------------------------------------------------------------------------------
// COPY FROM SHAPE ANCHOR
  public void copy(ShapeAnchorImpl anchor, Sheet sheet)
  {
  	super.copy(anchor);
  	m_bDontMove = anchor.m_bDontMove;
  	m_bDontSize = anchor.m_bDontSize;
  }

  /**
   * fixup reads these pixel values, so this must run before rows or columns are resized.
   */
  public void prepareForFixup(Sheet sheet)
{
  if (false == m_bDontSize) 
      return;
  m_x = sheet.m_colInfo.getLPosPixels(getCol1(), m_nC1);
  m_y = sheet.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
  long x = sheet.m_colInfo.getLPosPixels(getCol2(), m_nC2);
  long y = sheet.m_rowInfo.getLPosPixels(getRow2(), m_nR2);
  m_nWidth = x - m_x;
  m_nHeight = y - m_y;
}

// the size is stored in layout pixels.
public void fixup(Sheet pSheet)
{
   if (false == m_bDontSize)
      return;
   // Either the start cell follows the recorded pixel point, or it stays and the point is
   // recomputed from it; the end is then placed at start plus the recorded size.
   if (m_bDontMove)
   {
      // The results are read from A and E, so each read must follow its own call.
      pSheet.m_colInfo.calcRCFromLPosPixels(m_x);
      setCol1(pSheet.m_colInfo.A);
      m_nC1 = (short)pSheet.m_colInfo.E;
      pSheet.m_rowInfo.calcRCFromLPosPixels(m_y);   
      setRow1(pSheet.m_rowInfo.A);
      m_nR1 = (short)pSheet.m_rowInfo.E;
   }
   else
   {
   	m_x = pSheet.m_colInfo.getLPosPixels(getCol1(), m_nC1);
   	m_y = pSheet.m_rowInfo.getLPosPixels(getRow1(), m_nR1);
   }

   pSheet.m_colInfo.calcRCFromLPosPixels(m_x + m_nWidth);
   setCol2(pSheet.m_colInfo.A);
   m_nC2 = (short)pSheet.m_colInfo.E;
   pSheet.m_rowInfo.calcRCFromLPosPixels(m_y + m_nHeight);
   setRow2(pSheet.m_rowInfo.A);
   m_nR2 = (short)pSheet.m_rowInfo.E;
}

public void union(ShapeRegion shapeRegion)
  {
  	union(this, (ClientAnchorImpl)shapeRegion);
  }

	public void addSize(int nRows, int nCols)
	{
		setRow2(getRow2() + nRows);
		setCol2(getCol2() + nCols);
	}


/**
* Crop the top so the anchor starts at the given row.
*/
  public void cropTop(int row)
  {
  	super.setRow1(row);
  	m_nR1 = 0;
  }
  
  public void cropLeft(int col)
  {
  	super.setCol1(col);
  	m_nC1 = 0;
  }
  
/**
* Crop the bottom so the anchor ends with the given row.
*/
public void cropBottom(int row)
  {
  	// For example cropBottom(5) stores row2 6 with offset 0, which intersects reads as last row 5.
  	super.setRow2(row + 1);
  	m_nR2 = 0;
  }
  
public void cropRight(int col)
  {
  	super.setCol2(col + 1);
  	m_nC2 = 0;
  }
  
/**
* Determine whether or not the anchor intersects the specified cell range.
*/
@Override
public boolean intersects(int row1, int col1, int row2, int col2)
{
// With a zero end offset, one is subtracted to get the last covered row or column; all bounds are
// inclusive.
return row1 <= (m_nR2 != 0 ? getRow2() : (getRow2() - 1)) && 
  				row2 >= getRow1() && 
  				col1 <= (m_nC2 != 0 ? getCol2() : (getCol2() - 1)) && 
  				col2 >= getCol1();
}
  
/**
* Determine if this anchor is contained by the given cell range.
*/
@Override
public boolean isContainedBy(int row1, int col1, int row2, int col2)
{
return getRow1() >= row1 && 
  				getCol1() >= col1 && 
  				(m_nR2 != 0 ? getRow2() : (getRow2() - 1)) <= row2 && 
  				(m_nC2 != 0 ? getCol2() : (getCol2() - 1)) <= col2;
}
public boolean m_bDontMove;
public boolean m_bDontSize;
}
