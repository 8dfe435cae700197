/*
 * An abstract drawing shape built on ShapeImpl, plus Adapter, a view that lets one shape sit
 * inside a larger view. Every ShapeBase constructor that builds from scratch or from records
 * passes the fixed code 2 to the superclass. Stub is a concrete variant with no model that reads a
 * shape from a RecordReader; the ShapeBase(Stub) constructor later copies its geometry into a real
 * shape. Adapter forwards most calls to a delegate view but works in shape-local coordinates. It
 * subtracts the shape handle's rectangle origin from mouse positions, adds it back to repaints and
 * events, and layers the shape's transform onto the device context between getDC and release.
 */
package com.mirafen.drawing;

import ui.Panel;
import ui.UIComponent;
import ui.UIEvent;

import com.mirafen.mvc.Controller2;
import com.mirafen.mvc.Model;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.mvc.PanelLayout;
import com.mirafen.mvc.PrintContext;
import com.mirafen.mvc.PrintJob;
import com.mirafen.mvc.ViewBase;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DC;
import com.mirafen.paint.Font;
import com.mirafen.paint.ImageIcon;
import com.mirafen.paint.RegionRect;
import com.mirafen.paint.Transform;
import com.mirafen.util.ImageData;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.PermissionException;
import com.mirafen.util.RecordReader;
import com.mirafen.util.UndoContext;

import java.awt.Dialog;
import java.awt.Dimension;

public abstract class ShapeBase extends ShapeImpl
{
	/**
	 * Concrete shape with no model (getModel returns null), so a shape can be read from records
	 * before being turned into a real ShapeBase through the ShapeBase(Stub) constructor.
	 */
	public static final class Stub extends ShapeBase
	{
		public Model getModel()
		{
			return null;
		}

		public Stub(Drawing drawing, int shapeIndex, GroupShape groupShape, RecordReader reader)
				throws Exception
		{
			super(drawing, shapeIndex, groupShape, reader);
		}
	}

	protected ShapeBase(ShapeBase source, UndoContext undoContext)
	{
		super(source, undoContext);
	}

	public ShapeBase(Drawing drawing, ClientAnchor clientanchor, boolean flag)
	{
		super(drawing, clientanchor, (short) 2, flag);
	}

	public ShapeBase(Drawing drawing, ShapeRecord shaperecord, GroupShape groupshape)
	{
		super(drawing, shaperecord, groupshape, (short) 2);
	}

	public ShapeBase(Drawing drawing, int shapeIndex, GroupShape groupShape, RecordReader reader)
			throws Exception
	{
		super(drawing, shapeIndex, groupShape, (short) 2, reader);
	}

	/**
	 * Chains to the record constructor using the stub's drawing, id and parent group, then copies
	 * the client and child anchors, both flip flags and the child bounds before handing the stub
	 * to add.
	 */
	public ShapeBase(Stub stub)
	{
		this(stub.m_dg, stub.shapeId, stub.getParentGroupShape());
		initClientAnchor(stub.getClientAnchorReadOnly());
		initChildAnchor(stub.getChildAnchorReadOnly());
		this.m_bFlipH = stub.m_bFlipH;
		this.m_bFlipV = stub.m_bFlipV;
		this.childBounds.copy(stub.childBounds);
		add(stub);
	}

	public abstract Model getModel();

	/**
	 * Turns on three boolean properties, each keyed by a short property id.
	 */
	public void initProperties()
	{
		putBool((short) 119, true);
		putBool((short) 125, true);
		putBool((short) 188, true);
	}

	/**
	 * This shape reports that it uses neither fill formatting nor line formatting (see
	 * usesLineFormat below).
	 */
	public boolean usesFillFormat()
	{
		return false;
	}

	public boolean usesLineFormat()
	{
		return false;
	}

	public static class Adapter extends ViewBase
	{
		/**
		 * The enclosing view that does the real work; it is set only by the constructor, and
		 * nearly every method forwards to it.
		 */
		ViewBase delegate;
		ShapeHandle shapeHandle;
		/**
		 * Holds the DC transform that getDC replaced, so release can put it back; null means there
		 * is nothing to restore.
		 */
		Transform savedTransform = null;
		/**
		 * Created lazily by the first getDC and reused on later calls, so each call does not
		 * allocate a new transform.
		 */
		Transform combinedTransform = null;

		/**
		 * Caches the rectangle's size for getPreferredSize, e.g. a rect from left 10 to right 110
		 * gives a width of 100.
		 */
		void setSizeFromRect(RegionRect rect)
		{
			this.boundWidth = rect.getWidth();
			this.boundHeight = rect.getHeight();
		}

		/**
		 * Left empty: the adapter is set up through init(ShapeHandle) instead.
		 */
		public void init(PanelLayout layout, Controller2 controller)
		{
		}

		/**
		 * Must run before any method that reads shapeHandle, since those dereference it and would
		 * throw NullPointerException while it is null.
		 */
		public void init(ShapeHandle handle)
		{
			super.init(handle.getView(), handle.getController());
			this.shapeHandle = handle;
			setSizeFromRect(handle.getRC());
		}

		public boolean isRepaint()
		{
			return this.delegate.isRepaint();
		}

		public void setRepaint(boolean repaint)
		{
			this.delegate.setRepaint(repaint);
		}

		public PrintJob createPrintJob(PrintContext printContext, Object source)
		{
			return this.delegate.createPrintJob(printContext, source);
		}

		/**
		 * Sends the click to the painter view's controller, which must be a DrawingController or
		 * the cast throws ClassCastException.
		 */
		public boolean userClick()
		{
			return ( (DrawingController) this.shapeHandle.getPainter().m_view.getController()).userClick(this.shapeHandle);
		}

		/**
		 * Passes shape-local coordinates, because getMouseX and getMouseY subtract the handle
		 * rectangle's origin.
		 */
		public void userMove()
		{
			( (DrawingController) this.shapeHandle.getPainter().m_view.getController()).userMove(this.shapeHandle, this.getMouseX(), this.getMouseY());
		}

		public boolean hasClient()
		{
			return true;
		}

		public ViewBase getClient()
		{
			return this.delegate;
		}

		public void getBounds(Bounds bounds)
		{
			bounds.set(this.shapeHandle.getRC());
		}

		public Dimension getPreferredSize()
		{
			return new Dimension(this.boundWidth, this.boundHeight);
		}

		public UIComponent getMouseComponent()
		{
			return this.delegate.getMouseComponent();
		}

		public int getMouseButton()
		{
			return this.delegate.getMouseButton();
		}

		/**
		 * Converts to shape-local coordinates, e.g. a delegate x of 250 with a rect left of 200
		 * gives 50.
		 */
		public int getMouseX()
		{
			return this.delegate.getMouseX() - this.shapeHandle.getRC().left;
		}

		public int getMouseY()
		{
			return this.delegate.getMouseY() - this.shapeHandle.getRC().top;
		}

		public int getScreenMouseX()
		{
			return this.delegate.getScreenMouseX();
		}

		public int getScreenMouseY()
		{
			return this.delegate.getScreenMouseY();
		}

		public boolean isMouseClick()
		{
			return this.delegate.isMouseClick();
		}

		public boolean isAltDown()
		{
			return this.delegate.isAltDown();
		}

		public boolean isControlDown()
		{
			return this.delegate.isControlDown();
		}

		public boolean isScrollLock()
		{
			return this.delegate.isScrollLock();
		}

		public boolean isShiftDown()
		{
			return this.delegate.isShiftDown();
		}

		public boolean isMouseDown()
		{
			return this.delegate.isMouseDown();
		}

		/**
		 * True only when the delegate has focus and this shape is also the focus of the view's
		 * selection; isActive below applies the same test.
		 */
		public boolean isFocus()
		{
			return (this.delegate.isFocus()) && (this.shapeHandle.getPainter().m_view.getSelection().getFocus() == this.shapeHandle.getShape());
		}

		public boolean isActive()
		{
			return (this.delegate.isActive()) && (this.shapeHandle.getPainter().m_view.getSelection().getFocus() == this.shapeHandle.getShape());
		}

		public boolean isDisplayable()
		{
			return this.delegate.isDisplayable();
		}

		// Applies the shape's own transform on top of the delegate's until release() restores it.
		public DC getDC()
		{
			if (this.combinedTransform == null)
				this.combinedTransform = createTransform();
			DC dc = this.delegate.getDC();
			if (this.shapeHandle.getTransform() != null)
			{
				// The transform is saved before being overwritten, so getDC and release must be
				// paired; a second getDC before release would save the already combined transform.
				this.savedTransform = dc.getTransform();
				// Starting from the saved transform and then concatenating the shape's own
				// transform places the shape's drawing inside the delegate's current coordinate
				// space.
				this.combinedTransform.copy(this.savedTransform);
				this.combinedTransform.concatenate(this.shapeHandle.getTransform());
				dc.setTransform(this.combinedTransform);
			}
			return dc;
		}

		public Transform createTransform()
		{
			return this.delegate.createTransform();
		}

		public boolean isShowing()
		{
			return true;
		}

		public int messageBox(String message, String title, short style)
		{
			return this.delegate.messageBox(message, title, style);
		}

		public void release(DC dc)
		{
			// Restores only when getDC actually changed the transform, then clears the saved value
			// so a second release does not reapply it.
			if (this.savedTransform != null)
			{
				dc.setTransform(this.savedTransform);
				this.savedTransform = null;
			}
			this.delegate.release(dc);
		}

		public void repaint(int x, int y, int width, int height)
		{
			// Shifts from shape-local to delegate coordinates, e.g. x 5 with rect left 200
			// repaints at 205.
			this.delegate.repaint(x + this.shapeHandle.getRC().left, y + this.shapeHandle.getRC().top, width, height);
		}

		public void requestFocus()
		{
			this.delegate.requestFocus();
			try
			{
				// Focus type 0 is requested; a PermissionException is swallowed, so the delegate
				// keeps keyboard focus even when the selection refuses the change.
				this.shapeHandle.getPainter().m_view.getSelection().setFocus(this.shapeHandle.getShape(), (short) 0);
			}
			catch (PermissionException ignored)
			{
			}
		}

		/**
		 * Deliberately a no-op: the adapter's geometry always comes from the shape handle's
		 * rectangle.
		 */
		public void setBounds(int x, int y, int width, int height)
		{
		}

		public void doModal(Dialog dialog)
		{
			this.delegate.doModal(dialog);
		}

		/**
		 * The child-management and listener hooks below do nothing, because the adapter holds no
		 * components of its own.
		 */
		public void add(Object component, boolean flag, int index)
		{
		}

		public void remove(Object component, boolean flag)
		{
		}

		public void addListeners(Object component)
		{
		}

		public void removeListeners(Object component)
		{
		}

		public void childIsActive()
		{
			this.delegate.childIsActive();
		}

		public Panel getPanel()
		{
			// The adapter has no panel of its own.
			return null;
		}

		public short setCursor(short cursor)
		{
			return this.delegate.setCursor(cursor);
		}

		public short createCursor(ImageData imageData, int index)
		{
			return this.delegate.createCursor(imageData, index);
		}

		public void deleteCursor(short cursor)
		{
			this.delegate.deleteCursor(cursor);
		}

		public ImageIcon createImageIcon(ImageData imageData, int index, int size)
		{
			return this.delegate.createImageIcon(imageData, index, size);
		}

		public boolean isInvertOnDrag()
		{
			return this.delegate.isInvertOnDrag();
		}

		public void updateGUILater()
		{
			this.delegate.updateGUILater();
		}

		public void setVisible(boolean visible)
		{
		}

		public int getUILocale()
		{
			return this.delegate.getUILocale();
		}

		public LocaleInfo getBasicLocaleInfo()
		{
			return this.delegate.getBasicLocaleInfo();
		}

		public boolean isPopupTrigger()
		{
			return this.delegate.isPopupTrigger();
		}

		public void beginDrag(MouseTracker tracker)
		{
			this.delegate.beginDrag(tracker);
		}

		public int getTextHeight(Font font)
		{
			return this.delegate.getTextHeight(font);
		}

		public int getWidth()
		{
			// Read live from the handle rectangle, unlike boundWidth and boundHeight, which are
			// captured only at init.
			return this.shapeHandle.getRC().getWidth();
		}

		public int getHeight()
		{
			return this.shapeHandle.getRC().getHeight();
		}

		// Shifts the event from shape-local into the delegate's coordinates.
		protected UIEvent translateEvent(UIEvent event)
		{
			int i = this.shapeHandle.getRC().left;
			int j = this.shapeHandle.getRC().top;
			// The event is changed in place, e.g. with rect origin (200, 50) an event at (10, 20)
			// becomes (210, 70).
			event.m_x += i;
			event.m_y += j;
			RegionRect selectionRect = event.m_rcSelection;
			// A new rectangle is built rather than editing the old one, so a RegionRect object
			// shared elsewhere is not shifted.
			event.m_rcSelection = new RegionRect(selectionRect.left + i, selectionRect.top + j, selectionRect.right + i, selectionRect.bottom + j);
			// Counts one more adapter layer the event has passed through on its way out.
			event.m_nRecursion += 1;
			return event;
		}

		public void fireUIEvent(UIEvent event)
		{
			this.delegate.fireUIEvent(translateEvent(event));
		}

		public boolean wantsUIEvents()
		{
			return this.delegate.wantsUIEvents();
		}

		public void checkController()
		{
			this.delegate.checkController();
		}

		Adapter(ViewBase viewbase)
		{
			this.delegate = viewbase;
			// Marks this view as not standalone.
			this.standalone = false;
		}
	}
}
