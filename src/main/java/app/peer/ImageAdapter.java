package app.peer;

import app.sheet.ui.PictureImage;

import java.nio.ByteBuffer;

/**
 * A picture of a drawing, decoded from its bytes, as the adapter hands it to the shapes.
 */
class ImageAdapter extends PictureImage
{
	ImageAdapter( ByteBuffer bytes, int format )
	{
		super( bytes, format );
	}
}
