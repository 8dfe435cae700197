package app.peer;

import app.sheet.ui.ShapeWrapper;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.IntRect;

import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

/**
 * The outline of a shape drawn in a rectangle, kept in the adapter's cache: the ellipse for the
 * oval preset (1, AutoShapeTypes.eShapeOval), the rectangle otherwise. It is its own cache entry, equal to a ShapeKey probe
 * of the same shape, preset and rectangle.
 */
class ShapeAdapter extends ShapeWrapper
{
	/** The preset of an oval shape. */
	private static final short ELLIPSE = 1;

	final short preset;
	final ShapeImpl shape;
	final IntRect region;

	ShapeAdapter( ShapeImpl shape, IntRect region )
	{
		super( shape.m_eType == 1 && shape.m_eShape == ELLIPSE
			? new Ellipse2D.Double( 0, 0, Math.max( 1, region.getWidth() ), Math.max( 1, region.getHeight() ) )
			: new Rectangle2D.Double( 0, 0, Math.max( 1, region.getWidth() ), Math.max( 1, region.getHeight() ) ) );
		this.preset = shape.m_eType == 1 ? shape.m_eShape : -1;
		this.shape = shape;
		this.region = new IntRect( region );
		set( 0, 0, region.getWidth(), region.getHeight() );
	}

	@Override
	public boolean equals( Object other )
	{
		if ( other instanceof ShapeKey )
			return ((ShapeKey) other).matches( preset, shape, region );
		return other instanceof ShapeAdapter
			&& ((ShapeAdapter) other).preset == preset
			&& ((ShapeAdapter) other).shape == shape
			&& ((ShapeAdapter) other).region.equals( region );
	}

	@Override
	public int hashCode()
	{
		return ShapeKey.hash( preset, shape, region );
	}
}
