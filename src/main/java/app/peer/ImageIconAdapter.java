package app.peer;

import com.mirafen.paint.IconData;

import javax.swing.ImageIcon;

/**
 * A Swing icon as the icon that the views draw.
 */
class ImageIconAdapter extends IconData
{
	ImageIconAdapter( ImageIcon icon )
	{
		super( icon.getImage(), icon.getIconWidth(), icon.getIconHeight() );
	}
}
