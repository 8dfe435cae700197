package com.mirafen.paint;

import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * An abstract class used internally to handle color.
 *
 */
public abstract class AbstractColor extends ArrayUtil 
{
	// Constructs an empty Color.
	public AbstractColor() 
	{
	}

	protected AbstractColor(AbstractColor color, ComputeContext context)
	{
		super(color, context);
	}	  
    @Override
    public Copyable newInstance(ComputeContext context)
    {
        // Subclasses that support copying must override this, because the base always throws.
        throw new UnsupportedOperationException();
    }
    /**
     * Returns the color as a single int.
     */
    public abstract int getColor();
    public abstract boolean isNull();
}
