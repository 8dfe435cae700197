/*
 * Connects an AWT/Swing container to the framework's view and controller. AWT mouse, key, focus,
 * component and text events arrive here; most run under the cell group's lock, which acquireLock
 * takes and releaseLock frees. getStatus then records the modifier keys, the button, the drag
 * state and the mouse position, lets the controller pick its mouser, calls the matching controller
 * handler and applies the cursor. Painting, layout and cursors go through the JdkAdapter that all
 * instances share. Palette indices map to AWT colors through a per-adapter cache that palette
 * changes clear. Updates are collapsed by repaintPending and posted to the event thread by
 * updateGUILater, which runs run().
 */
package app.peer;

import com.mirafen.drawing.DrawingFactory;
import com.mirafen.drawing.ImageDrawable;
import com.mirafen.drawing.ShapeGeometry;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.mvc.DropTarget;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.mvc.HyperlinkHandler;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.mvc.PanelLayout;
import com.mirafen.mvc.PrintJob;
import com.mirafen.mvc.PrintSource;
import com.mirafen.mvc.ViewBase;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellIterator;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.IconData;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.paint.PaletteListener;
import com.mirafen.paint.RegionRect;
import com.mirafen.paint.TextLayout;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.Bitmap;
import com.mirafen.util.KeyedCache;
import com.mirafen.util.CellGroup;
import ui.DragDropEvent;
import ui.DragDropListener;
import ui.DragDropTarget;
import com.mirafen.util.ThreadPool;

import ui.PanelComponent;
import ui.TextArea;
import ui.UIComponent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.AdjustmentEvent;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.TextEvent;
import java.nio.ByteBuffer;

import javax.swing.JOptionPane;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;

/**
 * The adapter is its own Runnable, which updateGUILater posts to the event thread, and its own
 * palette listener, whose modified() clears cached colors.
 */
public abstract class BaseControlAdapter extends ViewBase implements DrawingFactory, PaletteListener, Runnable
{
	// constants
	public final static long serialVersionUID = 1;

	// statics
	public static app.sheet.ui.ClipboardManager s_clipboardAdapter = new app.sheet.ui.ClipboardManager();
	/**
	 * Set only by the static block when the fixed color scheme is chosen; checkActive ORs it into
	 * active, so the view then counts as active whatever holds the focus.
	 */
	public static boolean s_bChildIsAlwaysActive;
	/**
	 * The sc colors are set once in the static block, either to fixed values or to the platform's
	 * SystemColor values; initColors copies them into palette slots.
	 */
	public static Color scWindow;
	public static Color scWindowText;
	public static Color scTextHighlight;
	public static Color scTextHighlightText;
	public static Color scControl;
	public static Color scControlText;
	public static Color scText;
	public static Color scTextText;
	public static Color scControlHighlight;
	public static Color scControlLtHighlight;
	public static Color scControlShadow;
	public static Color scControlDkShadow;
	public static Color scControlBorder;
	public static Color scActiveCaption;
    /**
     * Computed from scWindow; initColors uses it to choose how palette slot 80 is made.
     */
    public static boolean s_bInvertedColorScheme;
	
	// transients
	private transient boolean childActive; // is a component in our group of controllers active
	private transient boolean altDown;
	private transient boolean shiftDown;
	private transient boolean controlDown;
	/**
	 * Stays false until acquireLock finds layoutAllowed() true; until then updateGUILater only
	 * marks an update as pending and posts nothing.
	 */
	private transient boolean layoutReady;
	/**
	 * Volatile because the pool's drag-polling task calls updateGUILater off the event thread;
	 * while it is true, no further run() is posted.
	 */
	private transient volatile boolean repaintPending;
	private transient boolean popup;
	private transient boolean focused;
	private transient boolean active;
	/**
	 * Volatile because the polling task started on a mouse press reads it from a pool thread to
	 * know when to stop.
	 */
	private transient volatile boolean dragging;
	/**
	 * Set by doLayout and consumed by updateSize, which runs inside every successful acquireLock.
	 */
	private transient boolean sizePending;
	/**
	 * When false, dispatchMouseMove skips autoscrolling and the mouser's move; a mouse release
	 * sets it back to true.
	 */
	private transient boolean allowChangeSelection = true;
	/**
	 * Coordinates relative to the container, after getStatus has added the offset of each
	 * component between the event source and the container.
	 */
	private transient int mouseX;
	private transient int mouseY;
	/**
	 * The position and time of the last press, which isMouseClick compares against.
	 */
	private transient int pressX;
	private transient int pressY;
	/**
	 * 0 when no button is down, otherwise 1, 2 or 3 for the first button found among BUTTON1,
	 * BUTTON2 and BUTTON3; 3 also counts as a popup trigger.
	 */
	private transient int buttonState;
	/**
	 * The mouse position on screen: mouseX and mouseY plus screenOrigin.
	 */
	private transient int screenX;
	private transient int screenY;
	private transient Container container;
	/**
	 * The container's last on-screen location; getStatus refreshes it only while the container is
	 * showing.
	 */
	private transient Point screenOrigin = null;
	private transient long pressTime;
	/**
	 * 0 when no drag is being timed; it is set on a press and on each move, and run() replays a
	 * drag only when 100 ms have passed since it.
	 */
	private transient long dragTime;
	/**
	 * The index into cursors that is currently set on the container, or -1 when none is.
	 */
	private transient short cursorIndex = -1;
	/**
	 * An explicit cursor from setCursor; -1 lets the current mouser choose the cursor.
	 */
	private transient short requestedCursor = -1;
	/**
	 * dragInfo and lastEvent hold the last drag: a MOUSE_DRAGGED copy of the event and its
	 * drag-and-drop info, which run() replays while the button stays down.
	 */
	private transient DragDropEvent dragInfo;
	private transient InputEvent lastEvent;
	/**
	 * Colors cached by palette index; slots 8 to 63 are dropped when the palette changes, and the
	 * other slots keep what initColors or getColor put there.
	 */
	private transient Color[] paletteColors;
	private transient boolean colorsLoaded = false;
	/**
	 * Slots 0 to 38 are built-in cursors loaded by ensureCursors; createCursor fills the slots
	 * from 39 on, and the array grows by 8 slots when it is full.
	 */
	private transient Cursor[] cursors;
	private transient RepaintManager repaintManager;
	private transient UIComponent mouseComponent;

	/** Whether text is drawn antialiased; the panel sets it, and its text areas read it. */
	public boolean m_bTextAntialiasing;
	private transient Palette palette;
	/**
	 * Created on the first doLayout; its queued flag keeps at most one copy waiting in the thread
	 * pool.
	 */
	private transient LayoutRunnable layoutTask;
	private transient ListenerRegistry listeners;
	/**
	 * Holds the ShapeAdapters made by getShapeAdapter, while alphaCache holds the colors made by
	 * getAlphaColor; both caches are created on first use and are bound to the current group.
	 */
	private transient KeyedCache colorCache;
	private transient KeyedCache alphaCache;
	/**
	 * Lookup keys that are reused, so that a cache lookup that finds its entry allocates nothing.
	 */
	private transient ShapeKey shapeKey = new ShapeKey();
	private transient AlphaColorKey alphaKey = new AlphaColorKey();
	private transient PaletteHelper paletteHelper = new PaletteHelper(this);
	private transient LocaleHelper localeHelper = new LocaleHelper(this);
	private transient StrokeProvider strokeProvider;
	
	// peers
	private static JdkAdapter jdkAdapter;
	
	/**
	 * Runs on the group's thread pool after doLayout. It takes the group lock and then asks for a
	 * GUI update, which picks up the pending size change.
	 */
	class LayoutRunnable implements Runnable
	{
		transient boolean queued;
		public void run()
		{
			CellGroup group;
			
			for ( ; ; )
			{
				synchronized ( this )
				{
					// Cleared before the lock is taken, so a doLayout that arrives during this run
					// queues the task again and no size change is lost.
					queued = false;
				}
				
				// With no group, the adapter has nothing to lay out, so the task simply ends.
				if ( (group = getGroup()) == null )
					return;
				
				group.getLock();

				// The view may have moved to another group while this task waited for the lock; if
				// so, the lock is let go and the loop tries again with the new group.
				if ( group == getGroup() )
					break;
					
				group.releaseLock();
			}

			// Only marks an update as pending and posts it; the size change itself is applied by
			// updateSize when run() acquires the lock.
			updateGUILater();
			group.releaseLock();
		}
	}

	/**
	 * Wraps a mouser's DropTarget as an AWT drag-and-drop target. It sends each event to drop,
	 * dragOver, dragEnter or dragExit, with that target forced as the controller's mouser.
	 */
	class DefaultDropTarget implements DragDropTarget
	{
		DropTarget dropTarget;
		
		/**
		 * Listener registration is accepted and ignored.
		 */
		public void addDragDropListener( DragDropListener drawingClient )
		{
		}
		
		public void removeDragDropListener( DragDropListener drawingClient )
		{
		}
		
		/**
		 * Event ids follow toMouseEvent's mapping: 1 is a drop, 2 a drag over, 3 an enter and 4 an
		 * exit. Each handled branch ends the forced mouser before it returns; an unknown id does
		 * the same and returns null.
		 */
		public Cursor processDragDropEvent( DragDropEvent mouseInfo )
		{
			controller.beginForcedMouser( dropTarget );
			
			switch ( mouseInfo.getID() )
			{
				case 1 :
					Cursor result = drop( mouseInfo );
					controller.endForcedMouser();
					return result;
					
				case 2 :
					result = dragOver( mouseInfo );
					controller.endForcedMouser();
					return result;
					
				case 3 :
					result = dragEnter( mouseInfo );
					controller.endForcedMouser();
					return result;
					
				case 4 :
					result = dragExit( mouseInfo );
					controller.endForcedMouser();
					return result;
			}
			
			controller.endForcedMouser();
			return null;
		}
		
		public Point getLocationOnScreen()
		{
			return getContainer().getLocationOnScreen();
		}
		
		DefaultDropTarget( DropTarget dropTarget )
		{
			this.dropTarget = dropTarget;
		}
	}
	
	/**
	 * Installs the repaint manager and picks the color scheme. The fixed scheme is used when the
	 * file, path and line separators are "/", ":" and "\n", as on Unix-like systems; otherwise the
	 * desktop's SystemColor values are used.
	 */
	static
	{
		ViewManager.setRepaintManager();
		
		String separator = System.getProperty( "file.separator" );
		String pathSeparator = System.getProperty( "path.separator" );
		String lineSeparator = System.getProperty( "line.separator" );
		
		final boolean bJavaColorScheme = separator != null && pathSeparator != null && lineSeparator != null &&
			lineSeparator.equals(    "\n" ) &&
			pathSeparator.equals(    ":" ) &&
			separator.equals(        "/" );
		
		if ( bJavaColorScheme )
		{
			s_bChildIsAlwaysActive   = true;
			scWindow                = Color.white;
			scWindowText            = Color.black;
			scTextHighlight         = new Color( 49, 106, 197 );
			scTextHighlightText     = Color.white;
			scControl               = Color.lightGray;
			scControlText           = Color.black;
			scText                  = Color.white;
			scTextText              = Color.black;
			scControlHighlight      = Color.white;
			scControlLtHighlight    = new Color( 224, 224, 224 );
			scControlShadow         = Color.gray;
			scControlDkShadow       = Color.black;
			scControlBorder         = Color.black;
			// The fixed scheme uses its selection blue for the active caption as well.
			scActiveCaption         = scTextHighlight;
		}
		else
		{
			scWindow                = SystemColor.window;
			scWindowText            = SystemColor.windowText;
			scTextHighlight         = SystemColor.textHighlight;
			scTextHighlightText     = SystemColor.textHighlightText;
			scControl               = SystemColor.control;
			scControlText           = SystemColor.controlText;
			scText                  = SystemColor.text;
			scTextText              = SystemColor.textText;
			scControlHighlight      = SystemColor.controlHighlight;
			scControlLtHighlight    = SystemColor.controlLtHighlight;
			scControlShadow         = SystemColor.controlShadow;
			scControlDkShadow       = SystemColor.controlDkShadow;
			Border border           = UIManager.getBorder( "TextField.border" );
			// The text field border's color is used when the look and feel draws that border as a
			// LineBorder; otherwise the window border color is used.
			scControlBorder         = (border instanceof LineBorder) ? ((LineBorder)border).getLineColor() : SystemColor.windowBorder;
			scActiveCaption         = SystemColor.activeCaption;
		}

        s_bInvertedColorScheme = ColorSchemeUtil.needsFiltered( scWindow );

		// A single JdkAdapter serves every instance; getDC, releaseDC and print jobs all go
		// through it.
		jdkAdapter     = new JdkAdapter();
	}
	
	/**
	 * The container is not known yet; setContainer supplies it later and moves the listeners onto
	 * it.
	 */
	public BaseControlAdapter()
	{
		listeners = new ListenerRegistry();
		listeners.setAdapter( this );
	}

	/**
	 * The child is either an AWT component or a PanelLayout whose adapter is a BaseControlAdapter,
	 * in which case that adapter's container is attached; bNested also hooks this adapter's
	 * listeners to the child.
	 */
	public void add( Object component, boolean bNested, int index )
    {
		attachChild( (component instanceof Component) ?
							(Component)component :
							((BaseControlAdapter)((PanelLayout)component).getAdapter()).container,
							bNested,
							index );
	}
	
	/**
	 * Objects that are not AWT components are ignored.
	 */
	public void addListeners( Object object )
	{
		if ( object instanceof Component )
		{
			addListeners( (Component)object );
		}
	}
	
	public void addListeners( Component component )
	{
		listeners.addListeners( component );
	}

	public void adjustmentValueChanged( AdjustmentEvent event )
	{
	}
	
	/**
	 * Marks a child as active while the lock is held, so checkActive can switch active on and post
	 * an update; if the lock cannot be taken, nothing changes, and exceptions are dropped.
	 */
	public void activateChild()
	{
		try
		{
			if ( acquireLock() )
			{
				childActive = true;
				checkActive();
			}
		}
		catch ( Exception e )
		{
			return;
		}
		finally
		{
			releaseLock();
		}
	}
	
	public PrintJob createPreviewJob( PrintSource source )
	{
		return null;
	}
	
	
	public PrintJob createPrintJob( PrintSource source, Object canvas )
    {
		return jdkAdapter.createPrintJob( source, container, this, getGroup(), canvas );
	}
	
	public TextLayout createTextLayout()
	{
		return new CellTextLayout( this );
	}
	
	public TransformMatrix createTransform()
	{
		return new app.sheet.ui.TransformWrapper( new java.awt.geom.AffineTransform() );
	}
	
	/**
	 * Stops the group's pool threads first, which ends the layout and drag-polling tasks, before
	 * the view is torn down. The adapter then stops hearing window events, drops its palette
	 * listener and frees its caches and helpers.
	 */
	public void destroy()
	{
		ThreadPool pool;
		CellGroup group = getGroup();
		
		if ( group != null )
		{
			if ( (pool = group.getThreadPool()) != null )
				pool.killThreads();
		}
		
		super.destroy();

		// A destroyed adapter hears no more events of its window.
		if ( container != null )
			removeListeners( container );

		if ( palette != null )
		{
			palette.removePaletteListener( this );
			palette = null;
			paletteColors = null;
		}

		jdkAdapter.destroy();
		
		if ( colorCache != null )
			colorCache.destroy();

		if ( alphaCache != null )
			alphaCache.destroy();

		paletteHelper.destroy();
		localeHelper.destroy();
	}

	/**
	 * Marks the size as pending and puts one LayoutRunnable on the group's pool. Without a group
	 * or a pool, only the mark is set, and the next acquireLock applies it through updateSize.
	 */
	public void doLayout()
	{
		sizePending = true;
		
		if ( layoutTask == null )
			layoutTask = new LayoutRunnable();
			
		CellGroup group = getGroup();
		if ( group != null )
		{
			ThreadPool threadPool = group.getThreadPool();
			if ( threadPool != null )
			{
				boolean queue = false;
				// Testing and setting queued under the task's monitor means that concurrent
				// doLayout calls post the task once.
				synchronized ( layoutTask )
				{
					if ( !layoutTask.queued )
						queue = layoutTask.queued = true;
				}
				
				if ( queue )
					threadPool.invokeLater( layoutTask );
			}
		}
	}

	/**
	 * unwindLock gives up every hold on the group lock and returns their count, so other threads
	 * can take the lock while the modal dialog runs its own event loop. rewindLock restores the
	 * same count afterwards. The drag is reset, and childActive is forced on so the view stays
	 * active behind the dialog.
	 */
	public void doModal( Dialog dialog )
	{
		boolean oldActive = childActive;
		childActive = true;
		resetDrag();
		int count = getGroup().unwindLock();
		dialog.setVisible( true );
		rewindLock( count );
		childActive = oldActive;
		checkActive();
	}

	/**
	 * The tree lock is taken before the group lock, the same order that paint and run use. Focus
	 * on the container itself sets focused and clears childActive, and focus on a child sets
	 * childActive.
	 */
	public void focusGained( FocusEvent event )
	{
		synchronized ( container.getTreeLock() )
		{
			try
			{
				if ( acquireLock() )
				{
					Component component = event.getComponent();
					
					if ( component == container )
					{
						focused = true;
						childActive = false;
					}
					else
						childActive = true;
				
					checkActive();
					
					if ( controller != null )
					{
						// When the controller refuses the focus, the component's focusability is
						// turned off and back on through the JdkAdapter, to push the focus off it
						// while leaving it focusable.
						if ( !controller.focusGained( getUIComponent( component ) ) )
						{
							JdkAdapter.getJDKAdapter().setFocusable( component, false );
							JdkAdapter.getJDKAdapter().setFocusable( component, true );
						}
					}
				}
			}
			finally
			{
				releaseLock();
			}
		}
	}

	/**
	 * Only losing the focus from the container clears focused; a child losing the focus leaves
	 * childActive as it was.
	 */
	public void focusLost( FocusEvent event )
	{
		synchronized ( container.getTreeLock() )
		{
			try
			{
				if ( acquireLock() )
				{
					Component component = event.getComponent();
					
				 	if ( component == container )
						focused = false;
						
					checkActive();
					
					if ( controller != null )
						controller.focusLost( getUIComponent( component ) );
				}
			}
			finally
			{
				releaseLock();
			}
		}
	}

	/**
	 * Splits a packed ARGB value; for example, 0x80FF0000 gives alpha 128, red 255, green 0 and
	 * blue 0, and the unsigned shift keeps the alpha from 0 to 255.
	 */
	public Color getAlphaColor( int argb )
	{
		return getAlphaColor( argb >>> 24, (argb >>> 16) & 0xFF, (argb >>> 8) & 0xFF, argb & 0xFF );
	}

	/**
	 * Looks the color up in alphaCache with the reused key. On a miss, it caches a new
	 * AlphaColorKey, which is itself the returned Color, after copying the key into it, so equal
	 * values share one instance.
	 */
	public Color getAlphaColor( int alpha, int r, int g, int b )
	{
		alphaKey.makeKey( r, g, b, alpha );
		KeyedCache cache = alphaCache();
		AlphaColorKey result = (AlphaColorKey)cache.get( alphaKey );
		
		if ( result == null )
		{
			result = new AlphaColorKey( r, g, b, alpha );
			result.makeKey( alphaKey );
			cache.add( result );
		}
		
		return result;
	}

	public String[] getAvailableFonts()
	{
		return JdkAdapter.getAvailableFonts();
	}

	public LocaleInfo getBasicLocaleInfo()
	{
		return getGroup().getBasicLocaleInfo();
	}

	public void getBounds( Bounds bounds )
	{
		Rectangle rect    = container.getBounds();
		bounds.setBounds( rect.x, rect.y,
			              rect.width,   
						  rect.height);
	}

	/**
	 * An index inside the palette array is a palette entry, made into a Color on first use and
	 * kept in paletteColors. Any other value, including a negative one, is read as alpha in the
	 * top 8 bits and a color in the low 24; for example, 0x80102030 gives alpha 128 and color
	 * 0x102030. A value with alpha 1 and a color below the palette size, such as 0x01000005, gets
	 * alpha 0.
	 */
	public Color getColor( int jxIndex )
	{
		if ( jxIndex >= 0 && jxIndex < paletteColors.length )
		{
			Color c = paletteColors[jxIndex];
			if ( c != null )
			{
				return c;
			}
			else
			{
				int rgb = palette.getRGB( jxIndex );
				
				return paletteColors[jxIndex] = new Color( palette.getRValue( rgb ),
				                                           palette.getGValue( rgb ),
				                                           palette.getBValue( rgb ) );
			}
		}	
		
		int rgb = jxIndex & 0xFFFFFF;
		int alpha = jxIndex >>> 24;
		
		if ( alpha == 1 && rgb >= 0 && rgb < paletteColors.length )
			alpha--; 
		
		return getAlphaColor( alpha, palette.getRValue( rgb ),
                                     palette.getGValue( rgb ),
                                     palette.getBValue( rgb ) );
	}

	public Container getContainer()
	{
		return container;
	}

	public boolean isDisplayable()
	{
		return container.isDisplayable();
	}

	/**
	 * Uses the container's own Graphics with buffering on; the overload that takes a Graphics
	 * draws directly on it.
	 */
	public DeviceContextBase getDC()
	{
		return getDC( container, container.getGraphics(), this, true );
	}

	public DeviceContextBase getDC( Graphics graphics )
	{
		return getDC( container, graphics, this, false );
	}

	public DeviceContextBase getDC( Component component, Graphics graphics, boolean isBuffered )
	{
		return jdkAdapter.getDC( component, graphics, this, isBuffered, getGroup() );
	}

	public DeviceContextBase getDC( Container ctl, Graphics graphics, ViewBase viewBase, boolean bBuffered )
	{
		return jdkAdapter.getDC( ctl, graphics, viewBase, bBuffered, getGroup() );
	}

	public static JdkAdapter getJDKAdapter()
	{
		return jdkAdapter;
	}

	public int getMouseButton()
	{
		return buttonState;
	}

	public UIComponent getMouseComponent()
	{
		return mouseComponent;
	}

	public int getMouseX()
	{
		return mouseX;
	}

	public int getMouseY()
	{
		return mouseY;
	}

	public Palette getPalette()
	{
		return getView().getPalette();
	}

	public PanelComponent getPanel()
	{
		return (PanelComponent)container;
	}

	public Dimension getPreferredSize()
	{
		return container.getPreferredSize();
	}

	public boolean isInvertedColorScheme()
	{
		return s_bInvertedColorScheme;
	}

	public int getScreenMouseX()
	{
		return screenX;
	}

	public int getScreenMouseY()
	{
		return screenY;
	}

	/**
	 * Handles mouse and key events, replayed drags and forwarded drag-and-drop events under the
	 * group lock. It returns the controller's result when the mouser accepts the action. It
	 * returns false when the lock, group or controller is missing, when the event source is not
	 * inside the container, or when an exception occurs; the exception is printed.
	 */
	public boolean getStatus( DragDropEvent mouseInfo, InputEvent event )
	{
		popup = false;
		boolean bResult = false;
		// The group locked here is the one released: a pick closes a popup list, whose view then
		// has no group.
		CellGroup lockedGroup = null;
		
		try
		{
			if ( acquireLock() && (lockedGroup = getGroup()) != null && controller != null )
			{
				controller.setDragSource( mouseInfo != null ? mouseInfo.getSource() : null );

				altDown       = event.isAltDown();
				controlDown   = event.isControlDown();
				shiftDown     = event.isShiftDown();
				// The drag state before this event. It is passed to the controller before the
				// handler runs, and it keeps a release that had no press before it from reaching
				// mouseUp.
				boolean bSaveDrag  = dragging;
				mouseComponent = getUIComponent( (Component)event.getSource() );
				int modifiers = event.getModifiers();
				boolean mouseEvent = event instanceof MouseEvent;
				int clickCount = 0;
				boolean alreadyDragging = false;
				
				if ( mouseEvent )
				{
					// Buttons are tested in order 1, 2, 3; for example, modifiers that hold both
					// BUTTON1 and BUTTON3 give buttonState 1.
					if ( (modifiers & InputEvent.BUTTON1_MASK) == 0 )
						if ( (modifiers & InputEvent.BUTTON2_MASK) == 0 )
							buttonState = (byte)((modifiers & InputEvent.BUTTON3_MASK) == 0 ? 0 : 3);
						else
							buttonState = 2;
					else
						buttonState = 1;

					switch ( event.getID() )
					{
						case MouseEvent.MOUSE_PRESSED :
						case MouseEvent.MOUSE_DRAGGED :
							// A press or drag that arrives while the button is already held is
							// marked, so that the press handling below is skipped.
							if ( dragging )
								alreadyDragging = true;
						
							dragging = true;
							break;
							
						case MouseEvent.MOUSE_EXITED :
						case MouseEvent.MOUSE_ENTERED :
						
							// dont change dragging state
							break;
							
						case MouseEvent.MOUSE_RELEASED :
							dragging = false;
							allowChangeSelection = true;
							break;
							
						// Moves, clicks and other events end a drag once no button is down.
						default :
							if ( dragging && buttonState == 0 )
								dragging = false;
					}

					MouseEvent me = (MouseEvent)event;

					if ( dragging )
					{
						if ( me.isPopupTrigger() )
						{
							popup = true;
						}
						// remember a drag event that run() can replay
						else if ( lastEvent != event )
						{
							dragInfo = mouseInfo;

							lastEvent = new MouseEvent( (Component)me.getSource(),
								MouseEvent.MOUSE_DRAGGED, me.getWhen(),
								me.getModifiers(), me.getX(), me.getY(),
								me.getClickCount(), me.isPopupTrigger() );
						}
					}
					else
					{
						dragInfo = null;
						lastEvent = null;
					}

					mouseX = me.getX();
					mouseY = me.getY();

					Object obj = event.getSource();
					
					// Walks from the event source up to the container and adds each offset; for
					// example, a child at (10, 20) with an event at (5, 5) gives (15, 25). A
					// source outside the container reaches null, and the method returns false
					// after the finally block releases the lock.
					for ( ; obj != container; )
					{
						if ( obj == null )
						{
							return false;
						}
						
						Rectangle rect = ((Component)obj).getBounds();
						mouseX += rect.x;
						mouseY += rect.y;
						obj = ((Component)obj).getParent();
					}

					if ( container.isShowing() )
						screenOrigin = container.getLocationOnScreen();
						
					screenX = mouseX + screenOrigin.x;
					screenY = mouseY + screenOrigin.y;
					clickCount = me.getClickCount();
				}

				// A key event or a mouse event outside a drag clears the drag timing through
				// resetDrag.
				if ( !dragging )
				{
					resetDrag();
				}

				notifyController( bSaveDrag );
				
				// The default mouser accepts no drop, so a pending drop is rejected.
				if ( controller.isDefaultMouser() && dragInfo != null )
				{
					dragInfo.reject();
				}
				
				applyCursor();
				
				switch ( event.getID() )
				{
					case MouseEvent.MOUSE_PRESSED :
					
						if ( alreadyDragging )
							break;
							
						// Records the press for isMouseClick.
						pressTime = event.getWhen();
						pressX = mouseX;
						pressY = mouseY;
						
						if ( clickCount == 2 && mouser().wantDblClk() )
						{
							// The controller is called in either case; the mouser's answer decides
							// only whether the controller's return becomes the result.
							if ( mouser().dblClk() )
								bResult = controller.mouseDblClk( mouseComponent, mouseX, mouseY );
							else
								controller.mouseDblClk( mouseComponent, mouseX, mouseY );

							// A double click ends the drag, so the polling task below is not
							// started.
							dragging = false;
						}
						else
						{
							dragTime = System.currentTimeMillis();
					
							if ( mouser().down() )
								bResult = controller.mouseDown( mouseComponent, mouseX, mouseY );
							else
								controller.mouseDown( mouseComponent, mouseX, mouseY );
							
							// While the button stays down, this pool task asks for a GUI update
							// every 100 ms, so run() replays the last drag and autoscrolling goes
							// on with the mouse held still. It ends when dragging turns false, and
							// errors end it quietly.
							this.getGroup().getThreadPool().invokeLater(
								new Runnable()
								{
									public void run()
									{
										try
										{
											while( BaseControlAdapter.this.dragging )
											{
												Thread.sleep( 100 );
												
												BaseControlAdapter.this.updateGUILater();
											}
										}
										catch( Throwable e )
										{
										}
									}
								}
							);
						}
						break;

					case MouseEvent.MOUSE_RELEASED :
					
						if ( !bSaveDrag )
							break;
							
						// Only a release that follows a press reaches this point.
						getView().invalidateCheckScroll();
						
						if ( mouser().up() )
							bResult = controller.mouseUp( mouseComponent, mouseX, mouseY );
						else
							controller.mouseUp( mouseComponent, mouseX, mouseY );
						break;
						
					case MouseEvent.MOUSE_DRAGGED :
					case MouseEvent.MOUSE_MOVED :
						// The non-short-circuit & makes controller.mouseMove run even when
						// dispatchMouseMove returns false.
						bResult = dispatchMouseMove() & controller.mouseMove( mouseComponent, mouseX, mouseY );
						break;
						
					case MouseEvent.MOUSE_ENTERED :
						bResult = controller.mouseEntered( mouseComponent, mouseX, mouseY );
						break;
						
					case MouseEvent.MOUSE_EXITED :
						bResult = controller.mouseExited( mouseComponent, mouseX, mouseY );
						break;
				}
				
				notifyController( dragging );
				applyCursor();
			}
		}
		catch( Exception e )
		{
			 e.printStackTrace();
		}
		finally
		{
			// Releases the group that was locked, not getGroup(), since a pick can leave the view
			// with no group.
			if ( lockedGroup != null )
				lockedGroup.releaseLock();
		}
		
		return bResult;
	}
	
	public HyperlinkHandler getClipboardAdapter()
	{
		return s_clipboardAdapter;
	}
	
	/** False while painting is held back (during a batch of changes). */
	private transient boolean repaintEnabled = true;
	/** The timer of the scroll mode, and the anchor that the mode scrolls around. */
	private transient javax.swing.Timer scrollTimer;
	/**
	 * 0, 1 or 2, as setAnchor describes; drawScrollAnchor reads it.
	 */
	private transient int anchorKind;

	public boolean isRepaint()
	{
		return repaintEnabled;
	}

	/** Turning painting back on repaints the whole view. */
	public void setRepaint( boolean repaint )
	{
		repaintEnabled = repaint;
		if ( repaint && container != null )
			container.repaint();
	}

	/** A click that no object of the view took: a Swing view has no host to hand it to. */
	public boolean userClick()
	{
		return false;
	}

	/** A move over no object of the view: the cursor goes back to the view's own. */
	public void userMove()
	{
		if ( container != null )
			container.setCursor( Cursor.getDefaultCursor() );
	}

	/** True for an adapter nested in the view of another; a Swing adapter shows its own window. */
	public boolean hasClient()
	{
		return !standalone;
	}

	/** The Swing adapter forwards to no enclosing view's adapter. */
	public ViewAdapter getClient()
	{
		return null;
	}

	/** Asks for a text in a dialog over the view; null when the user cancels. */
	public String editText( String title, String text, int type, int maxLength, int x, int y )
	{
		Object answer = javax.swing.JOptionPane.showInputDialog( container, title, title,
				javax.swing.JOptionPane.PLAIN_MESSAGE, null, null, text );
		if ( answer == null )
			return null;
		String result = answer.toString();
		return maxLength > 0 && result.length() > maxLength ? result.substring( 0, maxLength ) : result;
	}

	/** A child control (a text area, a scrollbar) took the input: the view keeps its window active. */
	public void childIsActive()
	{
		// A repaint is needed only when activity depends on focus and the container lacks it, so
		// the view is drawn as active.
		if ( !s_bChildIsAlwaysActive && container != null && !container.isFocusOwner() )
			container.repaint();
	}

	/**
	 * Starts the timer of the scroll mode: each tick, the sheet view scrolls by how far the mouse
	 * is from the anchor.
	 */
	public void setTimer()
	{
		// The timer is created once and reused across scroll modes; Swing fires it every 50 ms on
		// the event thread. The lock is taken, and released, only when the view is a sheet view.
		if ( scrollTimer == null )
		{
			scrollTimer = new javax.swing.Timer( 50, new java.awt.event.ActionListener()
			{
				public void actionPerformed( java.awt.event.ActionEvent e )
				{
					Object info = getViewInfo();
					if ( info instanceof com.mirafen.ss.SSView && acquireLock() )
					{
						try
						{
							((com.mirafen.ss.SSView) info).variableScroll( getMouseX(), getMouseY() );
						}
						finally
						{
							releaseLock();
						}
					}
				}
			} );
		}
		scrollTimer.start();
	}

	/**
	 * Repaints after stopping the timer, which erases the anchor that drawScrollAnchor drew
	 * outside paint.
	 */
	public void killTimer()
	{
		if ( scrollTimer != null )
			scrollTimer.stop();
		if ( container != null )
			container.repaint();
	}

	/** The anchor of the scroll mode; kind 0 scrolls both ways, 1 across, 2 down. */
	public void setAnchor( int x, int y, short kind )
	{
		// Only the kind is kept; the position reaches drawScrollAnchor as its own arguments.
		anchorKind = kind;
	}

	/** Draws the anchor of the scroll mode: a circle with arrows on the axes it scrolls along. */
	public void drawScrollAnchor( int x, int y )
	{
		java.awt.Graphics g = container != null ? container.getGraphics() : null;
		if ( g == null )
			return;
		try
		{
			g.setColor( Color.black );
			g.drawOval( x - 13, y - 13, 26, 26 );
			if ( anchorKind != 2 )
			{
				g.fillPolygon( new int[] { x - 10, x - 5, x - 5 }, new int[] { y, y - 4, y + 4 }, 3 );
				g.fillPolygon( new int[] { x + 10, x + 5, x + 5 }, new int[] { y, y - 4, y + 4 }, 3 );
			}
			if ( anchorKind != 1 )
			{
				g.fillPolygon( new int[] { x, x - 4, x + 4 }, new int[] { y - 10, y - 5, y - 5 }, 3 );
				g.fillPolygon( new int[] { x, x - 4, x + 4 }, new int[] { y + 10, y + 5, y + 5 }, 3 );
			}
		}
		finally
		{
			g.dispose();
		}
	}

	/** The palette index of the selection's line, which the draw contexts paint it with. */
	private int selLineColor = 4;

	/**
	 * Sets the color (a palette index) of the selection's line and repaints the view; the painter
	 * draws the whole line, so start and end change nothing.
	 */
	public void setSelLine( int color, int start, int end )
	{
		selLineColor = color;
		if ( getContainer() != null )
			getContainer().repaint();
	}

	public int getSelLineColor()
	{
		return selLineColor;
	}

	/**
	 * The tip at the mouse: the tip of the hyperlink under it, in a sheet view; null elsewhere.
	 */
	public String getToolTipText()
	{
		Object info = getViewInfo();
		if ( info instanceof com.mirafen.ss.SSView )
		{
			com.mirafen.ss.SSView ssView = (com.mirafen.ss.SSView) info;
			if ( ssView.isHyperlink( getMouseX(), getMouseY() ) )
				return ssView.getHyperlinkToolTipText();
		}
		return null;
	}

	/** UI events are made only while someone listens to them. */
	public boolean wantsUIEvents()
	{
		return hasUIListeners();
	}

	/**
	 * getStatus first moves mouseX and mouseY to this event, and the sheet view's hyperlink test
	 * then runs with those values under the lock.
	 */
	public String getToolTipText( MouseEvent event )
	{
		getStatus( null, event );
		try
		{
			return acquireLock() ? getToolTipText() : null;
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Returns the component itself or its nearest ancestor that is a UIComponent and not a
	 * CacheBuilder.
	 */
	public UIComponent getUIComponent( Component component )
	{
		while ( !(component instanceof UIComponent) || component instanceof CacheBuilder )
			component = component.getParent();

		return (UIComponent)component;
	}
	
	public int getUILocale()
	{
		return getGroup().getUILocale();
	}
	
	private KeyedCache colorCache()
	{
		if ( colorCache == null )
			colorCache = new KeyedCache( getGroup() );
		
		return colorCache;
	}
	
	private KeyedCache alphaCache()
	{
		if ( alphaCache == null )
			alphaCache = new KeyedCache( getGroup() );
		
		return alphaCache;
	}
	
	PaletteHelper getPaletteHelper()
	{
		return paletteHelper;
	}

	/** What makes the paints of the fills that this adapter's draw contexts paint. */
	public PaletteHelper getPaintProvider()
	{
		return paletteHelper;
	}

	/** What makes the strokes of the pens that this adapter's draw contexts draw with. */
	public StrokeProvider getStrokeProvider()
	{
		if ( strokeProvider == null )
			strokeProvider = new StrokeProvider();
		return strokeProvider;
	}
	
	LocaleHelper getLocaleHelper()
	{
		return localeHelper;
	}
	
	/**
	 * Does nothing when the view's palette is the one already held. On a switch, it stops
	 * listening to the old palette, clears cached slots 8 to 63 and listens to the new one. System
	 * colors are written into the palette only on the first call, while paletteColors is still
	 * null, so later palettes keep their own values in those slots.
	 */
	public void initColors()
	{
		// we need a palette
		Palette newPalette = getPalette();
		
		if ( newPalette == palette )
			return;
			
		if ( palette != null )
		{
			palette.removePaletteListener( this );
			palette = null;
		}
	
		if ( paletteColors != null )
			for ( int i = 8; i <= 63; i++ )
				paletteColors[i] = null;
	
		if ( newPalette == null )
			return;
	
		palette = newPalette;
		
		if ( paletteColors == null )
		{
			// The cache is sized by the palette's color count, so getColor treats any smaller
			// index as a palette entry.
			paletteColors = new Color[Palette.getNumColors()];
			
			palette.setRGB( 1,  toPaletteRgb( scWindow ) );
			palette.setRGB( 0,  toPaletteRgb( scWindowText ) );
			palette.setRGB( 2,  toPaletteRgb( scControl ) );
			palette.setRGB( 3,  toPaletteRgb( scControlText ) );
			palette.setRGB( 67, toPaletteRgb( scControlLtHighlight ) );
			paletteColors[4] = Color.black;
			palette.setRGB( 4,  toPaletteRgb( Color.black ) );
			paletteColors[5] = Color.white;
			palette.setRGB( 5,  toPaletteRgb( Color.white ) );
			paletteColors[6] = Color.red;
			palette.setRGB( 6,  toPaletteRgb( Color.red ) );
			paletteColors[7] = Color.green;
			palette.setRGB( 7,  toPaletteRgb( Color.green ) );
			paletteColors[64] = Color.blue;
			palette.setRGB( 64, toPaletteRgb( Color.blue ) );
			paletteColors[65] = Color.gray;
			palette.setRGB( 65, toPaletteRgb( Color.gray ) );
			paletteColors[66] = Color.lightGray;
			palette.setRGB( 66, toPaletteRgb( Color.lightGray ) );
			paletteColors[68] = Color.yellow;
			palette.setRGB( 68, toPaletteRgb( Color.yellow ) );
			paletteColors[69] = Color.cyan;
			palette.setRGB( 69, toPaletteRgb( Color.cyan ) );
			paletteColors[70] = Color.magenta;
			palette.setRGB( 70, toPaletteRgb( Color.magenta ) );
			palette.setRGB( 71, toPaletteRgb( scControlDkShadow ) );
			palette.setRGB( 72, toPaletteRgb( scControlShadow ) );
			palette.setRGB( 73, toPaletteRgb( scControlHighlight ) );
			palette.setRGB( 74, toPaletteRgb( scTextHighlight ) );
			palette.setRGB( 78, toPaletteRgb( scTextHighlightText ) );

			// In the inverted scheme, slot 80 is 35% highlight over the highlight text color;
			// otherwise it is the highlight itself.
			final int c82 = isInvertedColorScheme() ?
			                blend( scTextHighlight, scTextHighlightText, 0.35F ) :
			                toPaletteRgb( scTextHighlight );
			palette.setRGB( 80, c82 );
			
			// getColor(80) reads slot 80 back from the palette, which is why slot 80 has to be
			// written before the blends that use it.
			palette.setRGB( 76,
			                blend( getColor( 80 ), scWindow, 0.35F ) );

			// Slot 79 is 15% control color over the window color.
			palette.setRGB( 79,
			                blend( scControl, scWindow, 0.15F ) );
			
			// The shades of the highlight over the window (77, 81 for selected headings, 82) are
			// made in both schemes; the palette has no values of its own for them.
			palette.setRGB( 77, blend( getColor( 80 ), scWindow, 0.35F ) );
			palette.setRGB( 81, blend( getColor( 80 ), scWindow, 0.2F  ) );
			palette.setRGB( 82, blend( getColor( 80 ), scWindow, 0.65F ) );
			
			palette.setRGB( 83, toPaletteRgb( scControlBorder ) );
			palette.setRGB( 84, blend( scActiveCaption, scWindow, 0.15F ) );
			// Slot 85 reads slot 84 back through getColor, so 84 has to be set first; it is half
			// caption blend and half control color.
			palette.setRGB( 85, blend( getColor( 84 ), scControl, 0.5F ) );
		}

		palette.addPaletteListener( this );
	}

	public boolean isActive()
	{
		return active;
	}

	public boolean isAltDown()
	{
		return altDown;
	}

	public boolean isChildActive()
	{
		return childActive;
	}

	public boolean isControlDown()
	{
		return controlDown;
	}

	public boolean isFocus()
	{
		return focused;
	}

	public boolean isInvertOnDrag()
	{
		return true;
	}

	/**
	 * A click means the mouse stayed within 4 pixels of the press and less than 200 ms passed. For
	 * example, a press at (100, 50) with the mouse now at (103, 54) after 150 ms counts; (105, 50)
	 * does not.
	 */
	public boolean isMouseClick()
	{
		return Math.abs( mouseX - pressX ) <= 4 &&
			   Math.abs( mouseY - pressY ) <= 4 &&
			   (System.currentTimeMillis() - pressTime) < 200;
	}

	public boolean isMouseDown()
	{
		return dragging;
	}

	public boolean isPopupTrigger()
	{
		return popup || buttonState == 3;
	}

	public boolean isScrollLock()
	{
		return false;
	}

	public boolean isShiftDown()
	{
		return shiftDown;
	}

	public boolean isShowing()
	{
		return container.isShowing();
	}

	/**
	 * The mouser's drop target, if it has one, is wrapped so that drops come back through this
	 * adapter; the stored drag copy starts the drag with the current cursor.
	 */
	public void beginDrag( MouseTracker mouser )
	{
		DropTarget dropTarget = mouser.getDefaultDropTarget();
		DefaultDropTarget dt = (dropTarget != null) ? new DefaultDropTarget( dropTarget ) : null;
		
		DragSupport.beginDrag( mouser, activeCursor(), dt, (MouseEvent)lastEvent );
	} 

	/**
	 * Integer division rounded half up for positive values; for example, round(24000, 1440) gives
	 * (24000 + 720) / 1440 = 17, where plain division gives 16.
	 */
	public static int round( int x, int y )
	{
		return (x + y / 2) / y;
	}

	/**
	 * The font height is scaled by the screen's dots per inch over 1440 and rounded. For example,
	 * 96 dpi and a height of 250 give a 17-pixel font, whose greatest ascent plus greatest descent
	 * is returned.
	 */
	public int getTextHeight( Font font )
	{
		Toolkit toolKit = Toolkit.getDefaultToolkit();
		int iResolution = toolKit.getScreenResolution();
		int iDesiredSize = round( iResolution * font.m_nHeight, 1440 );
		
		app.sheet.ui.FontCache cachedFonts = app.sheet.ui.FontCache.forGroup( getGroup() );
		app.sheet.ui.FontHolder cachedFont = cachedFonts.getCachedFont( font.m_name, iDesiredSize, font.m_bBold, font.m_bItalic );
		java.awt.Font jdkFont = cachedFont.font;

		FontMetrics metrics = toolKit.getFontMetrics( jdkFont );

		return metrics.getMaxAscent() + metrics.getMaxDescent();
	}

	public int getWidth()
	{
		return container.getWidth();
	}

	public int getHeight()
	{
		return container.getHeight();
	}

	/**
	 * An event already consumed goes no further. getStatus refreshes the modifier keys before the
	 * controller sees the key code, and releaseLock is called on both paths.
	 */
	public void keyPressed( KeyEvent event )
	{
		if ( !event.isConsumed() && controller != null && acquireLock() )
		{
			getStatus( null, event );
	
			if ( controller.keyPressed( getUIComponent( (Component)event.getSource() ), event.getKeyCode() ) )
				event.consume();
				
			releaseLock();
		}
		else
		{
			releaseLock();
		}
	}

	public void keyReleased( KeyEvent event )
	{
		if ( controller != null && acquireLock() )
		{
			getStatus( null, event );
	
			if ( controller.keyReleased( getUIComponent( (Component)event.getSource() ), event.getKeyCode() ) )
				event.consume();
				
			releaseLock();
		}
		else
		{
			releaseLock();
		}
	}
	
	public void keyTyped( KeyEvent event )
	{
		if ( controller != null && acquireLock() )
		{
			getStatus( null, event );
	
			if ( controller.keyTyped( getUIComponent( (Component)event.getSource() ), event.getKeyChar() ) )
				event.consume();
				
			releaseLock();
		}
		else
		{
			releaseLock();
		}
	}

	/**
	 * Called when palette entries change. Cached colors in slots 8 to 63 that overlap the changed
	 * range are dropped, and the view is repainted. For example, entries 2 to 10 clear slots 8 to
	 * 10, entries 2 to 100 clear 8 to 63, and entries 70 to 80 return at once.
	 */
	public void modified( CellIterator cellIterator )
	{
		if ( paletteColors == null )
			return;
			
		int start = cellIterator.getStartIndex();
		
		if ( start < 8 )
		{
			start = 8;
		}
		else if ( start > 63 )
		{
			return;
		}

		int end = cellIterator.getEndIndex();
		
		if ( end < 8 )
		{
			return;
		}
		else if ( end > 63 )
		{
			end = 63;
		}

		for ( int i = start; i <= end; i++ )
		{
			paletteColors[i] = null;
		}
		
		container.repaint();
	}

	/**
	 * Maps drag-and-drop ids 1 to 4 to a release, a drag, an enter and an exit. The event is
	 * placed on the target when the target is an AWT component and on the container otherwise, at
	 * the drag event's position.
	 */
	private MouseEvent toMouseEvent( DragDropEvent mouseInfo )
	{
		int nID = mouseInfo.getID();
		int nMouse = MouseEvent.MOUSE_DRAGGED;
		
		switch ( nID )
		{
			case 1 :
				nMouse = MouseEvent.MOUSE_RELEASED;
				break;
			
			case 2 :
				break;
				
			case 3 :
				nMouse = MouseEvent.MOUSE_ENTERED;
				break;
				
			case 4 :
				nMouse = MouseEvent.MOUSE_EXITED;
				break;
		}

		MouseEvent mouseEvent = mouseInfo.getCause();
		DragDropTarget cacheInfo= mouseInfo.getTarget();
		
		return JdkAdapter.getJDKAdapter().createMouseEvent( (cacheInfo instanceof Component) ? (Component)cacheInfo : getContainer(),
				nMouse, mouseEvent, mouseInfo.getX(), mouseInfo.getY() );
	}

	/**
	 * Feeds the drag through getStatus as a mouse drag, then returns the cursor the mouser now
	 * wants.
	 */
	public Cursor dragOver( DragDropEvent mouseInfo )
	{
		if ( controller != null )
		{
			// Transfer to current view.
			getStatus( mouseInfo, toMouseEvent( mouseInfo ) );
			
			if ( mouser() != null )
				return activeCursor();
		}	
		
		return null;
	}

	public Cursor drop( DragDropEvent mouseInfo )
	{
		if ( controller != null )
		{
			// Transfer to current view.
			getStatus( mouseInfo, toMouseEvent( mouseInfo ) );
			
			// give focus back unless the drop was rejected
			if ( !mouseInfo.isRejected() )
				getContainer().requestFocus();
			
			return mouser() != null ? activeCursor() : null;
		}	

		return null;
	}

	public Cursor dragEnter( DragDropEvent mouseInfo )
	{
		if ( controller != null )
		{
			// Transfer to current view.
			getStatus( mouseInfo, toMouseEvent( mouseInfo ) );
			
			if ( mouser() != null )
				return activeCursor();
		}	

		return null;
	}

	public Cursor dragExit( DragDropEvent mouseInfo )
	{
		if ( controller != null )
		{
			// Transfer to current view.
			getStatus( mouseInfo, toMouseEvent( mouseInfo ) );
		}	
		
		return null;
	}

	/**
	 * The four component events are passed straight to the view.
	 */
	public void componentResized( ComponentEvent event )
	{
		view.onResize();
	}

	public void componentMoved( ComponentEvent event )
	{
		view.onMove();
	}

	public void componentShown( ComponentEvent event )
	{
		view.onShow();
	}

	public void componentHidden( ComponentEvent event )
	{
		view.onHide();
	}

	/**
	 * The high byte of flags picks the icon: 0x0200, 0x0100, 0x0400 and 0x0300 give JOptionPane's
	 * error, information, warning and question types, and any other value is decided by the style.
	 * The low byte picks the buttons, and the result is 1 for OK, 2 for cancel, 4 for yes and 8
	 * for no. For example, style 14 answered with No returns 8, and a closed dialog returns 2.
	 */
	public int messageBox( String message, String title, short flags )
	{
		getLock();
		
		try
		{
			boolean bFocus = isFocus();
			boolean bSaveActive = childActive;
			byte type;

			try
			{
				type = -1;
				int key = flags & 0xFF00;

				switch ( key )
				{
					case 0x0200 :
						type = 0;
						break;
						
					case 0x0400 :
						type = 2;
						break;

					case 0x0100 :
						type = 1;
						break;
						
					case 0x0300 :
						type = 3;
						break;
				}
				
				short style = (short)(flags & 0xFF);

				// assume the user wanted something	
				if( type == -1 )
					type = (byte)( style == 1 ? JOptionPane.INFORMATION_MESSAGE : JOptionPane.QUESTION_MESSAGE );
	
				// show BaseControlAdapter as active
				activateChild();
				
				// handle flags
				switch ( style )
				{
					case 1 :
						showBox( message, title, -1, type );
						return 1;

					case 3 :
						return showBox( message, title, JOptionPane.OK_CANCEL_OPTION, type ) == 0
						       ? 1 : 2;

					case 12 :
						return showBox( message, title, JOptionPane.YES_NO_OPTION, type ) == 0
						       ? 4 : 8;

					case 14 :
						switch ( showBox( message, title, JOptionPane.YES_NO_CANCEL_OPTION, type ) )
						{
							case JOptionPane.YES_OPTION :
								return 4;
							case JOptionPane.NO_OPTION :
								return 8;
						}
						return 2;
						
					default :
						throw new IllegalArgumentException( "Invalid Message Box Style: " + style );
				}
			}
			finally
			{
				// Whatever the outcome, including the exception for an unknown style, the earlier
				// child activity is restored and the focus is asked back, or activity is checked
				// again.
				childActive = bSaveActive;
				
				if ( bFocus )
				{
					requestFocus();
				}
				else
				{
					checkActive();
				}
			}
		}
		finally
		{
			releaseLock();
		}
	}
	
	/**
	 * Beeps, then shows a confirm dialog and returns its option, or with flags -1 shows a plain
	 * message and returns 0.
	 */
	private int showBox( String message, String title, int flags, int type )
	{
		Toolkit.getDefaultToolkit().beep();
		
		if ( flags != -1 )
		{
			return JOptionPane.showConfirmDialog( container, message, title, flags, type );
		}
		else
		{
			JOptionPane.showMessageDialog( container, message, title, type );
			return 0;
		}
	}

	public void mouseClicked( MouseEvent event )
	{
		getStatus( null, event );
	}

	public void mouseDragged( MouseEvent event )
	{
		getStatus( null, event );
	}

	public void mouseEntered( MouseEvent event )
	{
		getStatus( null, event );
	}

	public void mouseExited( MouseEvent event )
	{
		getStatus( null, event );
	}

	public void mouseMoved( MouseEvent event )
	{
		getStatus( null, event );
	}

	/** A press on the view takes the focus, so that the view is active and the press hits a cell. */
	public void mousePressed( MouseEvent event )
	{
		// focused is set as soon as the request is accepted, before focusGained arrives, so the
		// getStatus below already sees the view as active.
		if ( event.getComponent() == container && !focused && container.requestFocusInWindow() )
		{
			focused = true;
			checkActive();
		}
		getStatus( null, event );
	}

	public void mouseReleased( MouseEvent event )
	{
		getStatus( null, event );
	}
    
    public void mouseWheelMoved( int nRotation)
    {
		if ( acquireLock() )
		{
			// Rotation is passed on with two fixed arguments of 1.
			if ( controller != null )
				controller.scrollWheel(nRotation,1,1);
			releaseLock();
		}
    }

	/**
	 * The layout is checked before the clipped region is painted, and the DeviceContextBase is released after
	 * use.
	 */
	public void paint( Graphics graphics )
	{
		// Skipped while painting is held back. Only the clip rectangle is painted, and the tree
		// lock is taken before the group lock, as in focusGained and run.
		if ( isRepaint() )
		{
			Rectangle rect = graphics.getClipBounds();
				
			synchronized ( container.getTreeLock() )
			{
				try
				{
					if ( acquireLock() )
					{
				        view.checkLayout();
						DeviceContextBase dc = getDC( container, graphics, this, false );
						try
						{
							view.paint( dc, rect.x, rect.y, rect.width, rect.height );
						}
						finally
						{
							jdkAdapter.releaseDC( dc );
						}
					}
				}
				finally
				{
					releaseLock();
				}
			}
		}
	}

	/**
	 * The same steps as paint, but only the selections are drawn.
	 */
	public void paintSelections( Graphics graphics )
	{
		if ( !isRepaint() )
			return;
			
		Rectangle rect = graphics.getClipBounds();

		synchronized ( container.getTreeLock() )
		{
			try
			{
				if ( acquireLock() )
				{
			        view.checkLayout();
					DeviceContextBase dc = getDC( container, graphics, this, false );
					view.paintSelections( dc, rect.x, rect.y, rect.width, rect.height );
					jdkAdapter.releaseDC( dc );
				}
			}
			finally
			{
				releaseLock();
			}
		}
	}

	public void release( DeviceContextBase jxdc )
	{
		jdkAdapter.releaseDC( jxdc );
	}

	/**
	 * Accepts the same two kinds of child as add.
	 */
	public void remove( Object component, boolean bNested )
	{
		detachChild( (component instanceof Component) ?
					 (Component)component :
					 ((BaseControlAdapter)((PanelLayout)component).getAdapter()).container,
					 bNested );
	}
	
	public void removeListeners( Object object )
	{
		if ( object instanceof Component )
		{
			removeListeners( (Component)object );
		}
	}
	
	public void removeListeners( Component component )
	{
		listeners.removeListeners( component );
	}
	
	public void requestFocus()
	{
		// Asks for the focus only when the container does not already have it.
		if ( !isFocus() )
			container.requestFocus();
	}

	public void repaint( int x, int y, int width, int height )
	{
		container.repaint( x, y, width, height );
	}
	
	/**
	 * Posted to the event thread by updateGUILater. repaintPending is cleared before the work, so
	 * an updateGUILater during the work, or after the lock was not taken, posts again. The drag is
	 * replayed at most once every 100 ms.
	 */
	public void run()
	{
		synchronized ( container.getTreeLock() )
		{
			// pending is read and cleared in one step under the tree lock, so a request that
			// arrives during the work posts a new run.
			boolean pending = repaintPending;
			repaintPending = false;
			try
			{
				if ( acquireLock() && pending )
				{
					// replay the last drag event while the mouse is held down
					if ( dragging && System.currentTimeMillis() - dragTime >= 100 )
					{
						if ( lastEvent != null )
						{
							dragTime = System.currentTimeMillis();
							getStatus( dragInfo, lastEvent );
						}
					}

					if ( view != null )
						view.updateGUI();
				}
			}
			finally
			{
				releaseLock();
			}
		}
	}

	public void setAllowChangeSelection( boolean bAllow )
	{
		this.allowChangeSelection = bAllow;
	}

	public void setBounds( int x, int y, int width, int height )
	{
		container.setBounds( x, y, width, height );
	}

	public void setChildActive( boolean active )
	{
		childActive = active;
	}

	/**
	 * The repaint manager is refreshed for any non-null container; listeners move from the old
	 * container to the new one only when the container actually changes.
	 */
	public void setContainer( Container _container )
	{
		if ( _container != null )
			repaintManager = ViewManager.currentManager( _container );
			
		if ( container != _container )
		{
			if ( container != null )
				removeListeners( container );
				
			container = _container;
			
			if ( _container != null )
				addListeners( _container );
		}
	}

	public void setVisible( boolean visible )
	{
		container.setVisible( visible );
	}
	
	public void textValueChanged( TextEvent event )
	{
		if ( controller != null )
			controller.textValueChanged( (TextArea)event.getSource() );
	}

	public void updateGUILater()
	{
		// Before layoutReady, the request is only marked; acquireLock posts it once layout becomes
		// allowed.
		if ( !repaintPending )
		{
			repaintPending = true;
	
			if ( layoutReady )
				SwingUtilities.invokeLater( this );
		}
	}
	
	public void updateView()
	{
		// Paints dirty regions at once through the manager that setContainer stored, so a
		// container must have been set first.
		repaintManager.paintDirtyRegions();
	}
	
	// takes the group lock unless destroyed; the caller releases it
	boolean acquireLock()
	{
		CellGroup group;
		
		for ( ; ; )
		{
			if ( destroyed || (group = getGroup()) == null )
				return false;

			group.getLock();

			if ( group == getGroup() && !destroyed )
				break;
				
			group.releaseLock();
		}
		
		group.useThreadPool();

		// The first time layout becomes allowed, an update that was held back is posted.
		// repaintPending is cleared first, because updateGUILater ignores the call while the flag
		// is set.
		if ( !layoutReady && (layoutReady = layoutAllowed()) && repaintPending )
		{
			repaintPending = false;
			updateGUILater();
		}
		
		updateSize();
		
		return true;
	}
	
	/**
	 * active is the OR of the three flags; for example, not focused but with a child active gives
	 * active. Only a change posts an update.
	 */
	public void checkActive()
	{
		if ( (focused | childActive | s_bChildIsAlwaysActive) !=  active )
		{
			active = focused | childActive | s_bChildIsAlwaysActive;
			updateGUILater();
		}
	}

	void resetDrag()
	{
		dragging = false;
		
		if ( dragTime != 0 )
			dragTime = 0;
	}
	
	/**
	 * An index of -1 or past the end appends; for example, with 3 children an index of 5 becomes
	 * -1.
	 */
	private void attachChild( Component component, boolean bNested, int index )
	{
		if ( bNested )
			addListeners( component );
			
        if ( index == -1 || index >= container.getComponentCount() )
        	index = -1;

		container.add( component, index );
	}
	
	/**
	 * Rounds each channel; for example, top (49, 106, 197) over white at 0.35 gives 49 × 0.35 +
	 * 255 × 0.65 + 0.5 = 183.4, so red 183, and likewise green 203 and blue 235.
	 */
	private int blend( Color top, Color bottom, float ratio )
	{
		// Blend top colour with bottom using alpha value "ratio" (0.2 = mostly bottom)
		float onemr = 1.0F - ratio;
		
		return Palette.RGB( (int)(top.getRed() * ratio + bottom.getRed() * onemr + 0.5),
						    (int)(top.getGreen() * ratio + bottom.getGreen() * onemr + 0.5),
						    (int)(top.getBlue() * ratio + bottom.getBlue() * onemr + 0.5) );
	}
	
	private int toPaletteRgb( Color c )
	{
		return Palette.RGB( c.getRed(), c.getGreen(), c.getBlue() );
	}

	/**
	 * Built once per adapter. Slots 0 to 13 are AWT predefined cursors, with slots 10 and 11
	 * repeating the north and west resize cursors, and slots 14 to 38 are loaded from the group's
	 * UI resources by id.
	 */
	private void ensureCursors()
	{
		if ( cursors != null )
			return;

		StdUiResources resources = StdUiResources.lockAndGetResources( getGroup() );
			
		cursors = new Cursor[39];
		cursors[0]  = Cursor.getDefaultCursor();
		cursors[1]  = Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
		cursors[2]  = Cursor.getPredefinedCursor( Cursor.NE_RESIZE_CURSOR );
		cursors[3]  = Cursor.getPredefinedCursor( Cursor.E_RESIZE_CURSOR );
		cursors[4]  = Cursor.getPredefinedCursor( Cursor.SE_RESIZE_CURSOR );
		cursors[5]  = Cursor.getPredefinedCursor( Cursor.S_RESIZE_CURSOR );
		cursors[6]  = Cursor.getPredefinedCursor( Cursor.SW_RESIZE_CURSOR );
		cursors[7]  = Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
		cursors[8]  = Cursor.getPredefinedCursor( Cursor.NW_RESIZE_CURSOR );
		cursors[9]  = Cursor.getPredefinedCursor( Cursor.CROSSHAIR_CURSOR );
		cursors[10] = Cursor.getPredefinedCursor( Cursor.N_RESIZE_CURSOR );
		cursors[11] = Cursor.getPredefinedCursor( Cursor.W_RESIZE_CURSOR );
		cursors[12] = Cursor.getPredefinedCursor( Cursor.HAND_CURSOR );
		cursors[13] = Cursor.getPredefinedCursor( Cursor.TEXT_CURSOR );

		cursors[14] = UiImageLoader.getCursor( resources, 1073741843 );
		cursors[15] = UiImageLoader.getCursor( resources, 1073741824 );
		cursors[16] = UiImageLoader.getCursor( resources, 1073741825 );
		cursors[17] = UiImageLoader.getCursor( resources, 1073741826 );
		cursors[18] = UiImageLoader.getCursor( resources, 1073741827 );
		cursors[19] = UiImageLoader.getCursor( resources, 1073741828 );
		cursors[20] = UiImageLoader.getCursor( resources, 1073741829 );
		cursors[21] = UiImageLoader.getCursor( resources, 1073741830 );
		cursors[22] = UiImageLoader.getCursor( resources, 1073741831 );
		cursors[23] = UiImageLoader.getCursor( resources, 1073741832 );
		cursors[24] = UiImageLoader.getCursor( resources, 1073741833 );
		cursors[25] = UiImageLoader.getCursor( resources, 1073741834 );
		cursors[26] = UiImageLoader.getCursor( resources, 1073741835 );
		cursors[27] = UiImageLoader.getCursor( resources, 1073741837 );
		cursors[28] = UiImageLoader.getCursor( resources, 1073741839 );
		cursors[29] = UiImageLoader.getCursor( resources, 1073741840 );
		cursors[30] = UiImageLoader.getCursor( resources, 1073741841 );
		cursors[31] = UiImageLoader.getCursor( resources, 1073741842 );
		cursors[32] = UiImageLoader.getCursor( resources, 1073741844 );
		cursors[33] = UiImageLoader.getCursor( resources, 1073741845 );
		cursors[34] = UiImageLoader.getCursor( resources, 1073741846 );
		cursors[35] = UiImageLoader.getCursor( resources, 1073741836 );
		cursors[36] = UiImageLoader.getCursor( resources, 1073741838 );
		cursors[37] = UiImageLoader.getCursor( resources, 1073741847 );
		cursors[38] = UiImageLoader.getCursor( resources, 1073741848 );
	}
	
	/**
	 * Runs inside acquireLock. When the container's size differs from the recorded bounds, it
	 * stores the new size, invalidates the layout and has the view check it again; errors are
	 * ignored.
	 */
	private void updateSize()
	{
		if ( sizePending )
		{
			sizePending = false;
			
			try
			{
				Rectangle rect = container.getBounds();

				if ( boundWidth != rect.width || boundHeight != rect.height )
				{
					boundWidth = rect.width;
					boundHeight = rect.height;
					invalidateLayout();
					view.checkLayout();
				}
			}
			catch ( Throwable e )
			{
			}
		}
	}
	
	private com.mirafen.mvc.Mouser mouser()
	{
		return controller.getMouser();
	}

	/** The view's layout is made again at its next checkLayout. */
	void invalidateLayout()
	{
		Object info = getViewInfo();
		if ( info instanceof com.mirafen.mvc.ContainerView )
			((com.mirafen.mvc.ContainerView) info).invalidateLayout();
	}
	
	private Object dragSource()
	{
		return controller.getDragSource();
	}
	
	/**
	 * Layout starts only for a non-empty container that is showing, and only on the event thread.
	 */
	private boolean layoutAllowed()
	{
		return 
			boundWidth > 0 &&
			boundHeight > 0 &&
			container != null &&
			container.isShowing() &&
			SwingUtilities.isEventDispatchThread();
	}

	/**
	 * A real move pushes the drag timing forward, so run() does not replay a drag in the same 100
	 * ms. Autoscrolling uses the drag source when it is a MouseTracker and the current mouser
	 * otherwise. The result is the mouser's move result, or false when moves are not wanted.
	 */
	private boolean dispatchMouseMove()
	{
		boolean bChange = false;
		
		if ( dragTime != 0 )
		{
			dragTime = System.currentTimeMillis();
		}
		
		Object source = dragSource();
		com.mirafen.mvc.Mouser mouser = mouser();
		
		if ( allowChangeSelection && (dragging || mouser.wantMovesWithMouseUp()) )
		{
			// need to get hold of the last mouser
			if ( mouser.wantViewAutoScrolling() )
				view.checkScroll( source != null &&
				                  (source instanceof MouseTracker) ?
				                  (MouseTracker)source :
				                  mouser,
								  mouseX, mouseY );
							  
			bChange = mouser.move();
		}
		
		return bChange;
	}

	private void notifyController( boolean lastDragState )
	{
		if ( controller != null )
			controller.checkMouser( lastDragState );
	}
	
	/**
	 * The bounds are taken before removal so the area the child leaves can be repainted; a child
	 * that is a UIComponent is also destroyed.
	 */
	private void detachChild( Component component, boolean bNested )
	{
		Rectangle rc = component.getBounds();
		container.remove( component );
		if ( bNested )
			removeListeners( component );
		container.repaint( rc.x, rc.y, rc.width, rc.height );
		
		if ( component instanceof UIComponent )
			getUIComponent( component ).destroy();
	}
	
	private Cursor activeCursor()
	{
		return cursorIndex != -1 ? cursors[cursorIndex] : null;
	}
	
	/**
	 * Returns the index that was requested before; passing -1 gives the choice back to the mouser.
	 */
	public short setCursor( short index )
	{
		ensureCursors();
		short old = requestedCursor;
		requestedCursor = index;
		applyCursor();
		return old;
	}
	
	/**
	 * The container's cursor is set only when the index changes. A mouser answer of -1 is recorded
	 * but leaves the container's current cursor in place.
	 */
	private void applyCursor()
	{
		ensureCursors();
		
		short index = requestedCursor;
		
		if ( index == -1 )
			index = mouser().getCursor();

		if ( index != cursorIndex && container != null )
		{
			cursorIndex = index;
			
			if ( index != -1 )
				container.setCursor( cursors[index] );
		}
	}

	/**
	 * Headless, it returns 0, the default cursor's slot. Otherwise it takes the first free slot
	 * from 39 on. When none is free, the array grows by 8; for example, with length 39 the new
	 * cursor lands in slot 39 of a 47-slot array.
	 */
	public short createCursor(Bitmap bitmap, int pixel )
	{
		if ( GraphicsEnvironment.isHeadless() )
			return 0;
			
		ensureCursors();
		
		short index;
		
		// slots below 39 hold the built-in cursors
		for ( index = 39; index < cursors.length && cursors[index] != null; index++ )
			;
	
		if ( index == cursors.length )
		{	
			Cursor[] temp = new Cursor[cursors.length + 8];
			System.arraycopy( cursors, 0, temp, 0, cursors.length );
			cursors = temp;
		}
		
		cursors[index] = UiImageLoader.getCursor( bitmap, pixel );
		return index;
	}
    
	/** The cursor of the drawing client's bitmap, as createCursor(Bitmap, int) makes it. */
	public short createCursor( com.mirafen.util.DeviceBitmap bitmap, int pixel )
	{
		return createCursor( (Bitmap) bitmap, pixel );
	}

	/** An icon of the bitmap at the size asked. */
	public com.mirafen.paint.IconData createImageIcon( com.mirafen.util.DeviceBitmap bitmap, int width, int height )
	{
		java.awt.Image image = bitmap.toImage();
		if ( width > 0 && height > 0 && (width != bitmap.getWidth() || height != bitmap.getHeight()) )
			image = image.getScaledInstance( width, height, java.awt.Image.SCALE_SMOOTH );
		return new com.mirafen.paint.IconData( image, width, height );
	}

	public void deleteCursor( short cursor )
    {
    	// Built-in slots below 39 are not cleared; a cleared slot is reused by the next
    	// createCursor.
    	if ( cursor >= 39 )
    		cursors[cursor] = null;
    }
    
    public IconData createImageIcon(Bitmap bitmap, int iconIndex, int transparentColor )
    {
    	return new ImageIconAdapter( UiImageLoader.getImageIcon( bitmap, iconIndex, new Color( transparentColor ) ) );
    }
    
    /**
     * Lets the controller recheck its mouser with the current drag state, then refreshes the
     * cursor.
     */
    public void checkController()
    {
		notifyController( dragging );
		applyCursor();
    }
    
	public ImageDrawable createImageAdapter( ByteBuffer byteBuffer, int format )
	{
		return new ImageAdapter( byteBuffer, format );
	}

    public ShapeGeometry getShapeAdapter( ShapeImpl shape, IntRect region )
    {
    	ShapeAdapter adapter;
    	
		// Shapes of type 1 are keyed by their m_eShape value, and other shapes by the shape object
		// itself, each together with the region.
		if ( shape.m_eType == 1 )
			shapeKey.set( shape.m_eShape, shape, region );
		else
			shapeKey.set( shape, region );
        
        KeyedCache cache = colorCache();
        
        if ( (adapter = (ShapeAdapter)cache.get( shapeKey )) == null )
            cache.add( adapter = new ShapeAdapter( shape, region ) );
    
		// The reused key is cleared after the lookup, so it holds no reference to the shape or the
		// region.
		shapeKey.clear();

    	return adapter;
    }
}
