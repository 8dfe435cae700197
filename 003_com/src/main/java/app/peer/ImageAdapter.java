package app.peer;

import com.mirafen.drawing.ImageDrawable;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

import javax.imageio.ImageIO;

/**
 * A picture's bytes decoded into an image that the Swing draw context draws. Formats that Java
 * cannot read (metafiles) draw as an empty picture of one pixel.
 */
class ImageAdapter extends ImageDrawable
{
	/** The format code the picture was stored with (ImageData.eFormat...). */
	final int format;

	ImageAdapter( ByteBuffer bytes, int format )
	{
		super( decode( bytes ) );
		this.format = format;
	}

	private static java.awt.Image decode( ByteBuffer buffer )
	{
		if ( buffer != null )
		{
			ByteBuffer view = buffer.duplicate();
			byte[] data = new byte[view.remaining()];
			view.get( data );
			try
			{
				BufferedImage image = ImageIO.read( new ByteArrayInputStream( data ) );
				if ( image != null )
					return image;
			}
			catch ( IOException e )
			{
				// not a format that Java reads
			}
		}
		return new BufferedImage( 1, 1, BufferedImage.TYPE_INT_ARGB );
	}
}
