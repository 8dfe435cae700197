package chart;

public class LayoutBounds extends com.mirafen.paint.VI
{
	double	originX,
		originY;

	com.mirafen.paint.LZ rect	= new com.mirafen.paint.LZ();

	public com.mirafen.util.KB newInstance( com.mirafen.util.SI uc )
	{
		return new chart.LayoutBounds();
	}

	/**
	 * The source must be a LayoutBounds, or the cast throws.
	 */
	public void copy( com.mirafen.util.X_2  value, com.mirafen.util.SI uc )
	{
		super.copy( value, uc );
		chart.LayoutBounds item = (chart.LayoutBounds) value;
		originX = item.originX;
		originY = item.originY;
		rect.copy( item.rect, uc );
	}
}
