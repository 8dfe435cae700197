package app.peer;

import com.mirafen.paint.Brush;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.FillStyle;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Paint;
import java.awt.TexturePaint;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Makes the Java paints of the fill brushes that a draw context fills with, in the colors of its
 * palette (the adapter's, or the view's where no window shows it): a solid color, a gradient from the fill color to the pattern
 * color across the filled box, or a tile for patterns and textures. Pattern bytes give an 8 x 8
 * tile (a set bit shows the pattern color); texture bytes are a picture; the standard patterns
 * and textures, whose pictures are not part of this build, tile in a checkerboard of the two
 * colors.
 */
public class PaletteHelper
{
	/** The colour of a palette index or packed colour value. */
	private java.util.function.IntFunction<Color> colors;

	PaletteHelper( BaseControlAdapter adapter )
	{
		this( adapter::getColor );
	}

	public PaletteHelper( java.util.function.IntFunction<Color> colors )
	{
		this.colors = colors;
	}

	/** The paint of the brush for a fill of the box from (x1, y1) to (x2, y2). */
	public Paint getPaint( DeviceContextBase dc, FillStyle brush, double x1, double y1, double x2, double y2 )
	{
		Color fill = colors.apply( brush.getFillColor() );
		Color pattern = colors.apply( brush.getPatternColor() );
		if ( brush.isGradient() )
			return new GradientPaint( (float) x1, (float) y1, fill, (float) x2, (float) y2, pattern );
		if ( brush.isTexture() || brush.isPattern() )
		{
			BufferedImage tile = null;
			if ( brush instanceof Brush )
			{
				Brush b = (Brush) brush;
				if ( b.getTextureBytes() != null )
					tile = readImage( b.getTextureBytes() );
				else if ( b.getPatternBytes() != null )
					tile = patternTile( b.getPatternBytes(), fill, pattern );
			}
			if ( tile == null )
				tile = checkerTile( fill, pattern );
			return new TexturePaint( tile, new Rectangle2D.Double( x1, y1, tile.getWidth(), tile.getHeight() ) );
		}
		return fill;
	}

	private static BufferedImage readImage( byte[] bytes )
	{
		try
		{
			return ImageIO.read( new ByteArrayInputStream( bytes ) );
		}
		catch ( IOException e )
		{
			return null;
		}
	}

	/** An 8 x 8 tile of eight row bytes, the high bit leftmost. */
	private static BufferedImage patternTile( byte[] rows, Color fill, Color pattern )
	{
		if ( rows.length < 8 )
			return null;
		BufferedImage tile = new BufferedImage( 8, 8, BufferedImage.TYPE_INT_ARGB );
		for ( int y = 0; y < 8; y++ )
			for ( int x = 0; x < 8; x++ )
				tile.setRGB( x, y, ((rows[y] >> (7 - x)) & 1) != 0 ? pattern.getRGB() : fill.getRGB() );
		return tile;
	}

	private static BufferedImage checkerTile( Color fill, Color pattern )
	{
		BufferedImage tile = new BufferedImage( 2, 2, BufferedImage.TYPE_INT_ARGB );
		tile.setRGB( 0, 0, pattern.getRGB() );
		tile.setRGB( 1, 1, pattern.getRGB() );
		tile.setRGB( 1, 0, fill.getRGB() );
		tile.setRGB( 0, 1, fill.getRGB() );
		return tile;
	}

	void destroy()
	{
		colors = null;
	}
}
