package app.peer;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.IntRect;

/**
 * The key of a shape's outline in the adapter's cache: the shape, the rectangle it is drawn in
 * and, for preset shapes (type 1), the preset. A probe takes new values without a new object;
 * the stored entries are the ShapeAdapters themselves, which compare equal to a probe of the
 * same values.
 */
class ShapeKey
{
	short preset = -1;
	ShapeImpl shape;
	IntRect region;

	/** Sets the probe for a preset shape. */
	void set( short preset, ShapeImpl shape, IntRect region )
	{
		this.preset = preset;
		this.shape = shape;
		this.region = region;
	}

	void set( ShapeImpl shape, IntRect region )
	{
		set( (short) -1, shape, region );
	}

	/** Lets go of the shape and rectangle, so that the probe keeps neither alive. */
	void clear()
	{
		set( (short) -1, null, null );
	}

	boolean matches( short preset, ShapeImpl shape, IntRect region )
	{
		return this.preset == preset && this.shape == shape
			&& (this.region == null ? region == null : this.region.equals( region ));
	}

	static int hash( short preset, ShapeImpl shape, IntRect region )
	{
		return System.identityHashCode( shape ) * 31 + preset * 17 + (region != null ? region.hashCode() : 0);
	}

	@Override
	public boolean equals( Object other )
	{
		if ( other instanceof ShapeAdapter )
		{
			ShapeAdapter adapter = (ShapeAdapter) other;
			return matches( adapter.preset, adapter.shape, adapter.region );
		}
		return other instanceof ShapeKey && ((ShapeKey) other).matches( preset, shape, region );
	}

	@Override
	public int hashCode()
	{
		return hash( preset, shape, region );
	}
}
