package app.peer;

import java.awt.Component;

import javax.swing.RepaintManager;

/**
 * The repaint manager of the views: Swing's, with double buffering kept on, since the views
 * paint through their own buffered device contexts over it.
 */
final class ViewManager
{
	private ViewManager()
	{
	}

	/** Makes sure the current repaint manager buffers; called once when the adapters load. */
	static void setRepaintManager()
	{
		if ( !java.awt.GraphicsEnvironment.isHeadless() )
			RepaintManager.currentManager( (Component) null ).setDoubleBufferingEnabled( true );
	}

	/** The repaint manager that serves the component. */
	static RepaintManager currentManager( Component component )
	{
		return RepaintManager.currentManager( component );
	}
}
