package app.peer;

import com.mirafen.paint.AbstractColor;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Pen;

import java.awt.BasicStroke;
import java.awt.Stroke;

/**
 * Makes the Java strokes of the pens that an adapter's draw contexts draw with. A pen's weight is
 * in twips (15 to a pixel on the screen); a pen of no weight draws one pixel wide. A solid pen
 * draws a full line, any other style a dashed one.
 */
public class StrokeProvider
{
	private static final int TWIPS_PER_PIXEL = 15;

	/** The width in pixels that the pen draws. */
	public int getPenWidth( DeviceContextBase dc, AbstractColor pen )
	{
		if ( !(pen instanceof Pen) )
			return 1;
		return Math.max( 1, (((Pen) pen).getWeight() + TWIPS_PER_PIXEL / 2) / TWIPS_PER_PIXEL );
	}

	public Stroke getStroke( DeviceContextBase dc, AbstractColor pen )
	{
		float width = getPenWidth( dc, pen );
		if ( pen instanceof Pen && ((Pen) pen).getStyle() != Pen.SOLID )
			return new BasicStroke( width, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 10f,
				new float[] { 3 * width, 3 * width }, 0f );
		return new BasicStroke( width );
	}
}
