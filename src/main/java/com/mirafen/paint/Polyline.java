package com.mirafen.paint;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

/**
 * An open path of segments. A point is contained only if it lies on one of them.
 */
public class Polyline extends PolyPath
{
    /**
     * Constructs a new Polyline.
     */
    public Polyline()
    {
    }
    
    
    /**
     * Constructs a Polyline for the given number of points.
     *
     * @param n int
     */
    public Polyline(int n)
    {
    	super(n);
    }

    @Override
    public Copyable newInstance(ComputeContext context) {
        // Capacity matches the source, but the count starts at 0 until copy fills the points.
        Polyline cp = new Polyline(npoints);
        cp.npoints = 0;
        return cp;
    }
    @Override
    public void copy(CopySource src,ComputeContext context)
    {
    	super.copy(src,context);
    }    

    @Override
    public boolean contains(int x, int y)
    {
    	// The bounds test rejects most points cheaply. With fewer than two points there is no
    	// segment.
    	if (! getBounds().contains(x, y) || npoints < 2)
    		return false;
    	
    	for (int loop = 0; loop < npoints - 1; loop++)
    	{
    		// if one segment is true, stop the search
    		if (NumberComparator.isPointOnLine(xpoints[loop], ypoints[loop],
    				xpoints[loop+1], ypoints[loop+1], x, y))
    			return true;
    	}
    	
    	// no segment contains the point
    	return false;
    }
    
    /**
     * Set the first segment of this polyline.
     *
     * @param x1 int
     * @param y1 int
     * @param x2 int
     * @param y2 int
     */
    public void setFirstSegment(int x1, int y1, int x2, int y2)
    {
    	// Needs capacity for at least two points. Any later points are dropped by resetting the
    	// count.
    	xpoints[0] = x1;
    	xpoints[1] = x2;
    	
    	ypoints[0] = y1;
    	ypoints[1] = y2;
    	
    	npoints = 2;
    }    
}
