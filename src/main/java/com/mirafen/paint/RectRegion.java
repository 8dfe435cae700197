package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;

public class RectRegion extends ObjectBase
{
	//A RectRegion is described as a series of non-overlapping rectangles. RectRegion keeps
	//these rectangles in an array. Algorithms are massively simplified if we always
	//keep the array of rectangles ordered by top, and then by left. Thus, if a 
	//rectangle has a top further down than another rectangle, then it
	//appears in the array after the higher rectangle.
	//
	// We call the rectangles which share the same top a "row". All rects of a row also
	// share the same bottom. When operations on the rectangles are performed, rows are
	// split so that they line up vertically with the rect being added or subtracted.
	// Overlapping or touching rects of a row are combined into one rectangle, ie
	//
	// {(0,0,10,10),(10,0,20,10)} => {(0,0,20,10)}
	//
	// and two vertically adjacent rows that have the same x ranges are merged by mergeRows(), ie
	//
	// {(0,0,10,10),(0,10,10,20)} => {(0,0,10,20)}

    private final static RegionRect scratchRect =  new RegionRect();
    
    /**
     * Shared by every RectRegion. intersect() uses it and scratchRect only while holding its lock,
     * so intersects on different regions run one at a time here.
     */
    private final static RectRegion scratchRegion =  new RectRegion();
    
    /**
     * Shared by every RectRegion. xor() locks it and then takes scratchRegion inside intersect(),
     * so code that locks both must take tempRegion first.
     */
    private final static RectRegion tempRegion =  new RectRegion();
	
	/**
	 * Slots from count up to rects.length hold spare RegionRect objects for reuse. Every slot is
	 * non-null and no object sits in two slots; insertRect, removeRect and splitRows keep this by
	 * moving objects rather than sharing them.
	 */
	private RegionRect[] rects = new RegionRect[1];
	private int count = 0;
	
	public RectRegion()
	{
		rects[0] = new RegionRect();
	}

	public CopyableNode newInstance(UndoContext context) 
	{
		return new RectRegion();
	}
	
	
	/**
	 * Each rect is unioned without merging, and rows are merged once at the end.
	 */
	public void add(RectRegion rect)
	{
		for (int scan = 0; scan < rect.count; scan++)		
		{
			RegionRect r = rect.rects[scan];
			unionRect(r.left,r. top, r.right, r.bottom, false);
		}
		mergeRows();
	}

	public void add(int left, int top, int right, int bottom )
	{
		unionRect( left, top, right, bottom, true);
 	}
	
	public void add(RegionRect rect) 
	{
		unionRect( rect.left, rect.top, rect.right, rect.bottom, true );
	}

	/**
	 * Keeps the array and its spare rects for reuse.
	 */
	public void clear()
	{
		count = 0;
	}

	public void copy(ArrayValue value, UndoContext context) 
	{
		copy((RectRegion)value);
	}
	
	/**
	 * Copies values into this region's own RegionRect objects, growing the array if needed.
	 */
	public void copy(RectRegion r)
	{
		setCount(r.count);
		//work from bottom up
		for (int scan = r.count; scan-- > 0; )
		{
			rects[scan].copy(r.rects[scan]);
		}
	}
	
	public int getNrRects()
	{
		return count;
	}
	
	public RegionRect getRect(int index)
	{
		return rects[index];
	}
	
	/**
	 * Writes the bounding box into ret and returns the same code as getRgnType(). An empty region
	 * gives (0,0,0,0).
	 */
	public int getRgnBox(RegionRect ret)
	{
		if (count == 0)			
		{
			ret.set(0,0,0,0);
		}
		else
		{
			ret.copy(rects[0]);
			ret.bottom = rects[count-1].bottom;
			
			//we don't need to compare tops and bottoms of rects. we know that
			//the first and last rects contain the top and bottom values of the 
			//whole rgn
			for (int scan = 1; scan < count; scan++)
			{
				RegionRect r = rects[scan];
				if (r.left < ret.left)
					ret.left = r.left;
				if(r.right > ret.right)
					ret.right = r.right;
			}
		}
		return getRgnType();
	}
	
	/**
	 * Returns 2 when empty, 3 for exactly one rect and 0 for more than one.
	 */
	public int getRgnType()
	{
        return (byte)(count == 1 ? 3 : (count > 1 ? 0 : 2));
	}
	
	/**
	 * The result is built in the shared scratchRegion and copied back, so this region's rects stay
	 * unchanged while they are scanned. An empty argument empties this region.
	 */
	public void intersect( RectRegion region ) 
	{		 
		if (region.count == 0)
		{
			setCount(0);
			return;
		}
		synchronized(scratchRegion)
		{			
			scratchRegion.setCount(0);

			// By the row ordering, the argument's first rect has its smallest top and its last
			// rect has its largest bottom.
			int top = region.rects[0].top;
			int bottom = region.rects[region.count-1].bottom;

			int currRectIndex = 0;
			int ndx = 0;
			/*
			//skip to the start of the candidate "rows" of rects.
			//that is, the rects that lie within the top 
			//and bottom of the region.
			*/
			while (currRectIndex < count && rects[currRectIndex].bottom <= top)
				currRectIndex++;
			// Rows that start at or below the argument's bottom cannot intersect it.
			while (currRectIndex < count && rects[currRectIndex].top < bottom)
			{								
				int n = 0;
				scratchRect.copy(rects[currRectIndex]);
				int scan = 0;

				/*
				//n counts the region rects that this rect intersects. if exactly
				//one rect intersects we keep its index in ndx. if two or more
				//intersect we take the intersection between this rect and every
				//region rect below.
				*/
				while (scan < region.count)
				{
					RegionRect r = region.rects[scan]; 
					if (r.top >= scratchRect.bottom)
						break;       //we are past the point of interest

					if ( (r.bottom > scratchRect.top) && 
						(r.left < scratchRect.right ) && 
						(r.right > scratchRect.left) )
					{
						if (r.contains(scratchRect) )
						{
							/*
							//if the region rect entirely contains this rect, then
							//the intersection is this rect itself
							*/
							scratchRegion.appendRect(scratchRect);
							// Reset so that neither branch below appends this rect a second time.
							n = 0;
							break;
						}
						if (n == 0)
							ndx = scan;
						n++;
					}
					scan++;
				}
				if (n > 1)
				{
					/*
					//if more than 1 region rect intersects this rect then we
					//take the intersection between this rect and every region rect
					*/
					for (int regionScan = 0; regionScan < region.count; regionScan++)				    
						if (scratchRect.intersect(rects[currRectIndex], region.rects[regionScan]))
							scratchRegion.appendRect(scratchRect);				    					    
				}
				else if ( n == 1 )		
					if ( scratchRect.intersect(region.rects[ndx]))
						scratchRegion.appendRect(scratchRect);
				
				currRectIndex ++;
			}
			// Copied back while the lock is still held, because another thread may reuse
			// scratchRegion afterwards.
			copy(scratchRegion);
		}		
		mergeRows();
	}		
	
	/**
	 * Clips every rect to the rectangle and compacts the survivors in place. An empty or inverted
	 * rectangle empties the region. Clipping can give neighbouring rows equal x ranges: rows
	 * (0,0,10,10) and (0,10,20,20) clipped to (0,0,10,20) become one rect (0,0,10,20) after
	 * mergeRows.
	 */
	public void intersect(int left, int top, int right, int bottom)
	{	
		int n = 0;
		/*if nothing left no need continue*/
		if ( (left < right) && (top < bottom) )
		{			
			for (int ndx = 0; ndx < count; ndx++)
			{				
				/*if rect contains the possibility of a solution*/
				if (rects[ndx].intersect(left,top,right,bottom))
				{
					// Values are copied, not references, so no RegionRect ends up in two slots.
					if (n < ndx)
					{
						rects[n].copy(rects[ndx]);
					}
					n++;					
				}
			}					
		}
		count = n;		
		mergeRows();
	}

	public boolean isEmpty()
	{
		return count==0;
	}
	
	/**
	 * Moving every rect by the same amount keeps the top-then-left order, so no reordering or
	 * merge is needed.
	 */
	public void offset(int dx, int dy)
	{
		for (int scan = 0; scan < count; scan++)
			rects[scan].offset(dx,dy);
	}
	
	/**
	 * An empty or inverted rect yields an empty region.
	 */
	public void setRectRgn(RegionRect rect)
	{
		if (rect.left >= rect.right || rect.top >= rect.bottom)
			setCount(0);
		else
		{			
			setCount(1);
			rects[0].copy(rect);
		}
	}
	
	public void setRectRgn(int left, int top, int right, int bottom)
	{
		if (left >= right || top >= bottom)
			setCount(0);
		else
		{			
			setCount(1);
			rects[0].set(left, top, right, bottom);
		}
	}
	
	public void subtract(int left, int top, int right, int bottom)
	{
		subtractRect(left, top, right, bottom, true);
	}
	
	public void subtract(RectRegion region)
	{
		for (int scan = 0; scan < region.count; scan++)
		{
			RegionRect r = region.rects[scan];
			subtractRect(r.left, r.top, r.right, r.bottom, false);
		}
		mergeRows();
	}
	
	public void subtract(RegionRect rect)
	{
		subtractRect(rect.left, rect.top, rect.right, rect.bottom, true);
	}
	
	public String toString()
	{
		return super.toString();
	}
	
	/**
	 * Computes the union minus the intersection. tempRegion is shared, so its lock is held until
	 * subtract has used it.
	 */
	public void xor(RectRegion region)
	{
		synchronized(tempRegion)
		{
			tempRegion.copy(this);
			tempRegion.intersect(region);
			add(region);
			subtract(tempRegion);
		}
	}

	/**
	 * Grows the array to exactly n slots when needed and fills the new slots with fresh
	 * RegionRects. It never shrinks, so lowering n only turns rects into spares.
	 */
	private void setCount(int n) 
	{	
		int currLen = rects.length;
		if (n > currLen)
		{
			RegionRect[] newRects = new RegionRect[n];
			System.arraycopy(rects,0,newRects,0, currLen);
			int currIndex = currLen;
			while (currIndex < n)
				newRects[currIndex++] = new RegionRect();
			rects = newRects;			
		}		
		count = n;
	}

	/**
	 * Fast path for building a region in order. A rect that starts at or below the last row, or
	 * that matches its top and bottom exactly, is written at the end.
	 */
	private final void appendRect(RegionRect rect) 
	{		
		//append is used by intersect to build the final region,
		//so the rect normally goes to the end of the array.
		if (count > 0)
		{
			RegionRect prev = rects[count-1];

			// see the discussion where "rows" are defined in RectRegion
			// to see why we need to test this
			//
			// if the rect overlaps the last row without being on that
			// same row, then do a union instead

			if (prev.bottom > rect.top && (prev.top != rect.top || prev.bottom != rect.bottom))
			{
				unionRect(rect.left,rect.top,rect.right,rect.bottom,false);
				return;				
			}
		}
		setCount(count + 1);
		rects[count - 1].set(rect.left, rect.top, right(rect), rect.bottom);
	}

	private static int right(RegionRect rect)
	{
		return rect.right;
	}
	
	//adds the rect (left,top,right,bottom) to the region. rows are split so that
	//they line up with the rect, and rects of a row that overlap or touch the
	//rect are merged with it.
	protected void unionRect( int left, int top, int right, int bottom, boolean mergeRowsThenReturn) 	
	{
		if (left >= right || top >= bottom)
			return;

		int currRectIndex = 0;
		int rowRectCount = 0;
		int prevTop = 0;
		int prevBottom = 0;
		boolean rowReplaced = false;

		mainLoop:
		for (;;)
		{
			// Past the last row, the remaining part becomes the new last rect.
			if (currRectIndex == count)
			{
				setCount(currRectIndex + 1);
				rects[currRectIndex].set(left,top,right,bottom);
				break;
			}

			RegionRect rgnRect = rects[currRectIndex];
			if (rgnRect.bottom <= top)	
			{
				currRectIndex++;
				continue;
			}

			//count the number of consecutive rects on this row.
			//recall that the region consists of "rows" of rects
			//rgnRect is the current rect.			
			rowRectCount = countRowRects(currRectIndex);

			// The row starts at or below the rect's bottom, so the whole remaining rect is
			// inserted before it as a row of its own.
			if ( rgnRect.top >= bottom)			
			{
				insertRect(left,top,right,bottom,currRectIndex); 
				break;      
			}             

			if( rgnRect.top < top)			
			{
				/*
				//if a rect on this row already spans the x range of the ref rect
				//(left,top,right,bottom), then the part of the ref rect down to the
				//bottom of this row is covered and we continue below this row.
				*/
				for ( int scan = 0; scan < rowRectCount; scan++)
				{
					RegionRect curr = rects[currRectIndex + scan];
					if( curr.left <= left && curr.right >= right )		//if it contains in x			
					{
						top = curr.bottom;								//reset top of ref rect

						if (top >= bottom )      // the whole rect was in curr (contained in)
							break mainLoop;						                //no need to add				

						currRectIndex += rowRectCount;				//inc mainloop
						continue mainLoop;
					}					
				}
				// Splits the row at top. The upper half keeps these indices and is skipped, which
				// leaves currRectIndex on the half that starts at top.
				splitRows(currRectIndex, rowRectCount, top);
				currRectIndex += rowRectCount;
			}
			else if (top < rgnRect.top)				
			{		
				// The part above this row becomes a one-rect row of its own, and the rest starts
				// at the row's top.
				insertRect(left,top,right,rgnRect.top,currRectIndex);
				top = rgnRect.top;
				currRectIndex++;
			}						

			// Example: a rect from 0 to 30 against a row from 0 to 10 is handled as 0..10 now,
			// with prevTop 10 and prevBottom 30 restored for the next pass.
			if ( bottom > rects[currRectIndex].bottom )			
			{
				//handle the ref rect down to the bottom of this row now,
				//and the rest of it in the next pass
				prevBottom = bottom;
				prevTop = bottom = rects[currRectIndex].bottom;
				rowReplaced = true;
			}
			else if( bottom <  rects[currRectIndex].bottom )			
			{
				// The row reaches below the rect, so it is split at bottom, and its upper half now
				// has exactly the rect's height.
				splitRows(currRectIndex, rowRectCount,bottom);
				rowReplaced = false;
			}

			//rgnRect is the rect in the list							
			//right and left are the rect to be inserted

			//now check if we must merge with a rect of this row. the row has the same
			//height as the ref rect since the rows were split to line up with it.
			int i = 0;
			for(;;i++)
			{
				if (i == rowRectCount)
				{
					// No rect of the row reaches the new rect, so it goes at the row's end. The
					// increment makes the skip below cover the grown row.
					insertRect(left,top,right,bottom,currRectIndex+rowRectCount);		
					currRectIndex++;
					break;
				}		

				RegionRect currRect = rects[currRectIndex + i];	                                                           

				//right line of ref rect
				if( currRect.right < left )
					continue;
				else if (currRect.left > right )
				{
					// Inserted before the first rect that lies wholly to the right, which keeps
					// the row sorted by left.
					insertRect(left,top,right,bottom,currRectIndex+i);			
					currRectIndex++;
					break;
				}

				//otherwise we will merge the rects with the ref rect.
				if (left < currRect.left)
				{
					currRect.left = left;
				}
				if (right > currRect.right)
				{
					currRect.right = right;

					//absorb the following rects of the row that now overlap or touch
					int j = i+1;
					for (; j < rowRectCount && 
						rects[currRectIndex + j].left <= currRect.right; 
						j++)
					{
						//dont inc j because modifying array				    		
						RegionRect ri = rects[currRectIndex + j];
						if (ri.right > currRect.right)
							currRect.right = ri.right;
						removeRect(currRectIndex + j);
						// removeRect shifted the next rect into this index, so the same j is
						// tested again.
						j--;
						rowRectCount--;
					}							
				}						
				break;
			}

			currRectIndex += (rowRectCount);

			// The rect reached below this row, so the remainder is restored and the loop repeats
			// for it.
			if (rowReplaced)
			{
				top = prevTop;
				bottom = prevBottom;
				rowReplaced=false;
			}		
			else
				break;
		}
		if (mergeRowsThenReturn)	
			mergeRows();	
	}
	
	//removes the rect (left,top,right,bottom) from the region
	protected void subtractRect( int left, int top, int right, int bottom, boolean mergeRowsThenReturn) 	
   	{	
		// Returns without change for an empty or inverted rect. As with unionRect, pass false to
		// defer mergeRows().
		if (left >= right || top >= bottom)
			return;
		
    	//we start at the top of the list
    	int currRectIndex= 0;
    	
    	//while we still have rects on which we must do some
    	//work
    	while( currRectIndex < count )
    	{   			
    		RegionRect currRect = rects[currRectIndex];   			
    		int rectBot = currRect.bottom;
    		int rectTop = currRect.top;
    		
    		//if we have finished the rects that we are 
    		//going to subtract then no need to continue
    		if( rectTop >= bottom)
    			break;
    		
    		//count for "row" of rects. recall "rows" were defined
    		//earlier
    		int rowRectCount = countRowRects(currRectIndex);
    		
    		//if the current rect is above the subtracted rect then deal with
    		//next row of rects
    		if (rectBot <= top)
    		{    				    				    			    			
    			currRectIndex += rowRectCount;
    			continue;
    		}
    		
    		//the row only needs to be split once
    		boolean subRectCanBeSplit = false;
    			   			
    		//for each rect of the row that lies within the x range of the subtracted rect
    		RegionRect currRectScanRect;
    		// Rects of a row are sorted by left, so the loop stops at the first one that starts at
    		// or right of the subtracted rect.
    		for (int scan = 0; scan < rowRectCount && (currRectScanRect = rects[currRectIndex + scan]).left < right; scan++)
    		{
    			if (currRectScanRect.right > left )
    			{	
    			 	if( subRectCanBeSplit == false)
    				{
    					subRectCanBeSplit = true;
						
						//if the top of the current row is higher than the
						//subtract rect then split off the part above it
    	    			if ( rectTop < top )
    	    			{    	    				
    	    				// Splits at top. The half inside the subtracted rect follows the upper
    	    				// half, so the index and the scanned rect move onto it.
    	    				splitRows(currRectIndex, rowRectCount,top);
    	    				currRectIndex += rowRectCount;
    	    				currRectScanRect = rects[currRectIndex + scan];
    	    			}
    	    			//if the bottom of the current row is lower than that of the
    	    			//subtract rect then split off the part below it
    					if (rectBot > bottom) 
    					{   						
    						// Splits at bottom. The upper half, at these indices, is the part
    						// being cut; the lower half is reached on the next pass and ends the
    						// loop.
    						splitRows(currRectIndex, rowRectCount,bottom); 
    					}    					
    																				
    					// Later rows start at or below this row's bottom, so moving top down to it
    					// never causes them to be split.
    					top = currRectScanRect.bottom;								
    				}
					   				
    				//the subtract rect covers the left edge of the current rect 
    				if ( left <= currRectScanRect.left)
    				{	   					
    					// If right also reaches the rect's right edge, the rect is now empty and
    					// is removed below.
    					currRectScanRect.left = right;	   					
    				}    					
    				else
    				{
    					//if the subtract rect lies strictly inside the current rect
    					//then the current rect is split into a left and a right part
    					if (right < currRectScanRect.right)
    					{ 					
    						//save copy of matched rect  will become the left part
    						insertRect(currRectScanRect, currRectIndex + scan);
    			   		    			   		
    						//right edge of rect that remains to left of middle
    						rects[currRectIndex + scan].right = left;
    			   				    			   				    			   		
    						//left edge of rect that remains to right of middle
    						rects[currRectIndex + scan + 1].left = right;				
    			   		
    						//now number of columns increased by one
    						rowRectCount++;
							// The row grew by one. Rects further right start at or beyond this
							// rect's right edge, so none of them can overlap the subtracted rect.
							break;  	    					
    					}
    					currRectScanRect.right = left;
    				}
    				
    				//if the rect has become empty then delete it
    				if (currRectScanRect.left >= currRectScanRect.right)
    				{       					
    					removeRect(currRectIndex + scan);
    					if (--rowRectCount == 0)
    						break;
    					// removeRect shifted the next rect into this index.
    					scan--;
    				}
    			}
    		}	//end of inner loop	  

    		currRectIndex+= rowRectCount;
    	}	

    	if (mergeRowsThenReturn)
			mergeRows();		
    }
	
	/**
	 * Merges each pair of vertically touching rows whose rects match one to one in left and right.
	 * A merged row is compared again with the row below it, so a stack of matching rows collapses
	 * into one.
	 */
	protected void mergeRows()
	{	
		//scan across adjacent rows and merge
		if (count > 1)
		{			
			int absoluteScan = 0;			
			
			//by definition of the property that rects are ordered in accord of rule
			//"top then left"
			int n = countRowRects(0);
			
			//rows before this row have already been compared. thus we only need to
			//compare up to the row above the last row.
			while (absoluteScan+n < count)
			{				
				//we now count the number of rects on the adjacent row
				int nPrev = n;
				n = countRowRects(absoluteScan+nPrev);
				
				//If the two "rows" (that is, the strings of rects which have the same
				//y range) have the same number of rects which have the same x range
				//then they may be merged
				if( nPrev == n && rects[absoluteScan].bottom == rects[absoluteScan+nPrev].top)
				{
					boolean canCombine = true;
					for( int scanrow = 0; scanrow < nPrev; scanrow++)
					{
						if( rects[absoluteScan + scanrow].left != rects[absoluteScan + nPrev +scanrow].left
							|| 	rects[absoluteScan + scanrow].right != rects[absoluteScan + nPrev +scanrow].right )
						{
							canCombine = false;
							break;
						}
					}
					if( canCombine == true )
					{
						int currRowRect = nPrev;
						while( currRowRect-- > 0 )
						{
							//make the bottoms of prev row equal the bottoms of the region rects that
							//will remain on curr row
							rects[absoluteScan + currRowRect].bottom = rects[absoluteScan + nPrev +currRowRect].bottom;															
						}						
						// The lower row is dropped after the upper row took its bottom. Continuing
						// without advancing keeps n equal to this row's length for the next
						// comparison.
						removeRects(absoluteScan + nPrev, nPrev);
						continue;						
					}
				}				
				absoluteScan += nPrev;				
			}
		}		
	}

	/**
	 * Requires 0 <= pos <= count. The spare object exposed by setCount is moved to pos, so no
	 * RegionRect is shared between slots.
	 */
	private void insertRect( int left, int top, int right, int bottom, int pos) 
	{ 	
		setCount(count+1);
		if (pos < count-1)
		{			
			RegionRect newRect = rects[count-1];
			System.arraycopy(rects,pos, rects, pos+1,(count-pos)-1);
			rects[pos] = newRect;
		}
		
		rects[pos].set(left, top, right, bottom);
	}

	private final void insertRect(RegionRect rect, int pos)
	{
		insertRect( rect.left, rect.top, rect.right, rect.bottom, pos);
	}

	/**
	 * The removed object is moved to the end as a spare rather than dropped.
	 */
	private void removeRect(int pos)
	{
		if (pos+1 < count)
		{
			RegionRect removedRect = rects[pos];
			System.arraycopy(rects,pos+1,rects,pos,(count-pos)-1);
			rects[count-1] = removedRect;		
		}			
		count--;		
	}

	/**
	 * Copies values down instead of moving objects. Slots past the new count keep their objects as
	 * spares.
	 */
	private void removeRects(int pos, int numRects)
	{
		if (numRects == 1)
			removeRect(pos);
		else
		{
			int srcPos = pos + numRects;
			while (srcPos < count)
				rects[pos++].copy(rects[srcPos++]);
			count -= numRects;
		}
	}

	/**
	 * Requires rowTopIndex < count, and always returns at least 1.
	 */
	private int countRowRects(int rowTopIndex) 	
	{
		int n = rowTopIndex;	

		//get the top of the first rect of the current row
		int rowTopMatchVal = rects[n].top;

		//inc until we run out of space or until the top is different
		do
		{	
			n++;
		}	
		while((n < count) && (rowTopMatchVal == rects[n].top)) ;						
		return n - rowTopIndex;										
	}
	
	//split the rects of the row starting at fromIndex
	//into two rows which do not span the y value splitY.
	private void splitRows(int fromIndex, int nrRects,int splitY)
	{                   
		// splitY must lie strictly between the row's top and bottom. Example: row (0,0,10,20)
		// split at 5 gives (0,0,10,5) followed by (0,5,10,20).
		setCount(count + nrRects);			
		// When the row is the last one, the new slots already follow it and nothing moves.
		if (count > fromIndex+(nrRects * 2))
		{ 
			// The last nrRects slots hold spare objects. They are saved before the shift
			// overwrites them and are placed in the gap, so each object stays in one slot.
			RegionRect[] lRects = new RegionRect[nrRects];

			//save what would otherwise be left
			System.arraycopy(rects,count-nrRects,lRects,0,nrRects);

			//makes space for the new row we want to create
			System.arraycopy(rects,fromIndex+nrRects,
				rects,fromIndex+nrRects * 2,count - (fromIndex+nrRects*2));

			//copy saved ones back to make room for the new row
			System.arraycopy(lRects,0,rects,fromIndex+nrRects,nrRects);						
		}

		RegionRect currRect;
		for (int n = 0; n < nrRects; n++)		
		{
			//now align two rows
			currRect = rects[fromIndex + n];			
			RegionRect splitRect = rects[fromIndex + nrRects +n];
			splitRect.copy(currRect);

			splitRect.top = splitY;
			currRect.bottom = splitY;
		}
	}
	
}
