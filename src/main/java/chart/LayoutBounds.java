/*
 * Polygon that also carries an origin point and a rectangle; newInstance makes an empty one, and
 * copy fills it from another LayoutBounds, base polygon state first.
 */
package chart;

public class LayoutBounds extends com.mirafen.paint.ChartPolygon
{
	double	originX,
		originY;

	com.mirafen.paint.LZ rect	= new com.mirafen.paint.LZ();

	public com.mirafen.util.Copyable newInstance( com.mirafen.util.ComputeContext uc )
	{
		return new chart.LayoutBounds();
	}

	/**
	 * The source must be a LayoutBounds, or the cast throws.
	 */
	public void copy( com.mirafen.util.CopySource value, com.mirafen.util.ComputeContext uc )
	{
		super.copy( value, uc );
		chart.LayoutBounds item = (chart.LayoutBounds) value;
		originX = item.originX;
		originY = item.originY;
		// Copies into this object's own rect rather than assigning the source's rect.
		rect.copy( item.rect, uc );
	}
}
