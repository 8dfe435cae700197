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
	 * (their resource data is empty), so each stands in as the system cursor of its kind, told by
	 * the resource's name: a scroll, boundary or splitter cursor points its way, a move cursor
	 * moves, a cursor that picks a cell or places an object is the crosshair.
	 */
	static Cursor getCursor( StdUiResources resources, int id )
	{
		int index = id - 1073741824;
		if ( index < 0 || index >= StdUiResources.cursorNames.length )
			return Cursor.getDefaultCursor();
		String name = StdUiResources.cursorNames[index];
		int kind;
		if ( name.equals( "rscScrollUpCursor" ) || name.equals( "rscMoveVBoundaryCursor" ) || name.equals( "rscMoveVSplitterCursor" ) )
			kind = Cursor.N_RESIZE_CURSOR;
		else if ( name.equals( "rscScrollDownCursor" ) )
			kind = Cursor.S_RESIZE_CURSOR;
		else if ( name.equals( "rscScrollLeftCursor" ) )
			kind = Cursor.W_RESIZE_CURSOR;
		else if ( name.equals( "rscScrollRightCursor" ) || name.equals( "rscMoveHBoundaryCursor" ) || name.equals( "rscMoveHSplitterCursor" ) )
			kind = Cursor.E_RESIZE_CURSOR;
		else if ( name.startsWith( "rscMove" ) || name.startsWith( "rscScroll" ) || name.equals( "rscCopyDropCursor" ) )
			kind = Cursor.MOVE_CURSOR;
		else if ( name.equals( "rscSelectGridCursor" ) || name.equals( "rscPlaceObjectCursor" ) || name.equals( "rscFillGridCursor" ) )
			kind = Cursor.CROSSHAIR_CURSOR;
		else if ( name.startsWith( "rscRotat" ) )
			kind = Cursor.HAND_CURSOR;
		else
			kind = Cursor.DEFAULT_CURSOR;
		return Cursor.getPredefinedCursor( kind );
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
