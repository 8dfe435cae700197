package app.peer;

import com.mirafen.util.Bitmap;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;

import javax.swing.ImageIcon;

/**
 * Makes the cursors and icons of the views from bitmaps and from the UI resources.
 */
final class UiImageLoader
{
	private UiImageLoader()
	{
	}

	/**
	 * The cursor of resource id. The pictures of the resource cursors are not part of this build
	 * (their resource data is empty), so each of them is the default cursor.
	 */
	static Cursor getCursor( StdUiResources resources, int id )
	{
		return Cursor.getDefaultCursor();
	}

	/**
	 * A cursor of the bitmap, with the pixels of the color transparentRgb see-through and the hot
	 * spot in the middle.
	 */
	static Cursor getCursor( Bitmap bitmap, int transparentRgb )
	{
		if ( GraphicsEnvironment.isHeadless() )
			return Cursor.getDefaultCursor();
		BufferedImage image = withTransparent( bitmap, 0, bitmap.getWidth(), new Color( transparentRgb ) );
		return Toolkit.getDefaultToolkit().createCustomCursor( image,
			new Point( image.getWidth() / 2, image.getHeight() / 2 ), "cursor" );
	}

	/**
	 * The icon at iconIndex of a bitmap that holds square icons side by side (each as wide as the
	 * bitmap is high), with the pixels of the transparent color see-through.
	 */
	static ImageIcon getImageIcon( Bitmap bitmap, int iconIndex, Color transparent )
	{
		int size = Math.min( bitmap.getHeight(), bitmap.getWidth() );
		int left = iconIndex * size;
		if ( left < 0 || left + size > bitmap.getWidth() )
			left = 0;
		return new ImageIcon( withTransparent( bitmap, left, size, transparent ) );
	}

	/** The columns left..left+width of the bitmap, with the transparent color cleared. */
	private static BufferedImage withTransparent( Bitmap bitmap, int left, int width, Color transparent )
	{
		int height = bitmap.getHeight();
		BufferedImage image = new BufferedImage( Math.max( 1, width ), Math.max( 1, height ), BufferedImage.TYPE_INT_ARGB );
		int clear = transparent.getRGB() & 0xFFFFFF;
		for ( int y = 0; y < height; y++ )
			for ( int x = 0; x < width; x++ )
			{
				int argb = bitmap.getPixel( left + x, y );
				image.setRGB( x, y, (argb & 0xFFFFFF) == clear ? 0 : argb );
			}
		return image;
	}
}
