package app.peer;

import com.mirafen.mvc.MouseTracker;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.AWTEvent;
import java.awt.event.AWTEventListener;
import java.awt.event.MouseEvent;

import javax.swing.SwingUtilities;

import ui.DragDropEvent;
import ui.DragDropTarget;

/**
 * Carries a drag that a view's tracker began over the other views of the window: while the button
 * is held, each move goes as a drag step to the drop target under the pointer (entering and
 * leaving included), and the release drops there. Where no target lies under the pointer, the
 * tracker's default target, if any, takes the steps. One drag runs at a time.
 */
final class DragSupport implements AWTEventListener
{
	private static DragSupport current;

	private final MouseTracker source;
	private final Cursor cursor;
	private final DragDropTarget defaultTarget;
	private final Component origin;
	private final Cursor previousCursor;
	private DragDropTarget over;

	private DragSupport( MouseTracker source, Cursor cursor, DragDropTarget defaultTarget, Component origin )
	{
		this.source = source;
		this.cursor = cursor;
		this.defaultTarget = defaultTarget;
		this.origin = origin;
		this.previousCursor = origin != null && origin.isCursorSet() ? origin.getCursor() : null;
	}

	/** Begins the drag of the tracker from the press of event; a drag already running ends first. */
	static synchronized void beginDrag( MouseTracker source, Cursor cursor, DragDropTarget defaultTarget, MouseEvent event )
	{
		if ( current != null )
			current.end();
		if ( event == null || java.awt.GraphicsEnvironment.isHeadless() )
			return;
		current = new DragSupport( source, cursor, defaultTarget, event.getComponent() );
		Toolkit.getDefaultToolkit().addAWTEventListener( current, AWTEvent.MOUSE_MOTION_EVENT_MASK | AWTEvent.MOUSE_EVENT_MASK );
		if ( cursor != null && current.origin != null )
			current.origin.setCursor( cursor );
	}

	public void eventDispatched( AWTEvent awtEvent )
	{
		if ( !(awtEvent instanceof MouseEvent) )
			return;
		MouseEvent event = (MouseEvent) awtEvent;
		switch ( event.getID() )
		{
			case MouseEvent.MOUSE_DRAGGED :
				moveTo( event, targetAt( event ) );
				break;
			case MouseEvent.MOUSE_RELEASED :
				DragDropTarget target = targetAt( event );
				moveTo( event, target );
				if ( target != null )
					send( DragDropEvent.DROP, target, event );
				synchronized ( DragSupport.class )
				{
					end();
				}
				break;
		}
	}

	/** Tells the target left that the drag left it, and the new one that the drag is over it. */
	private void moveTo( MouseEvent event, DragDropTarget target )
	{
		if ( target != over )
		{
			if ( over != null )
				send( DragDropEvent.DRAG_EXIT, over, event );
			over = target;
			if ( target != null )
				send( DragDropEvent.DRAG_ENTER, target, event );
		}
		else if ( target != null )
			send( DragDropEvent.DRAG_OVER, target, event );
	}

	private void send( int id, DragDropTarget target, MouseEvent event )
	{
		Point screen = event.getLocationOnScreen();
		Point origin = target.getLocationOnScreen();
		Cursor shown = target.processDragDropEvent(
			new DragDropEvent( id, source, target, event, screen.x - origin.x, screen.y - origin.y ) );
		if ( this.origin != null )
			this.origin.setCursor( shown != null ? shown : cursor );
	}

	/** The innermost drop target under the pointer, else the default target. */
	private DragDropTarget targetAt( MouseEvent event )
	{
		Component component = event.getComponent();
		if ( component != null )
		{
			Point screen = event.getLocationOnScreen();
			Component root = SwingUtilities.getRoot( component );
			if ( root instanceof Container )
			{
				Point p = new Point( screen );
				SwingUtilities.convertPointFromScreen( p, root );
				for ( Component c = SwingUtilities.getDeepestComponentAt( root, p.x, p.y ); c != null; c = c.getParent() )
					if ( c instanceof DragDropTarget )
						return (DragDropTarget) c;
			}
		}
		return defaultTarget;
	}

	private void end()
	{
		Toolkit.getDefaultToolkit().removeAWTEventListener( this );
		if ( origin != null )
			origin.setCursor( previousCursor );
		if ( current == this )
			current = null;
	}
}
