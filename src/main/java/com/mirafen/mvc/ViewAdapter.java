package com.mirafen.mvc;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.IconData;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.CellGroup;
import com.mirafen.util.DeviceBitmap;
import com.mirafen.util.LocaleInfo;

import java.awt.Dialog;
import java.awt.Dimension;
import java.util.Vector;

import ui.UIEvent;
import ui.UIListener;

/**
 * Joins a view and its controller to the window system that shows them: the adapter hands out
 * device contexts, reports the mouse and keyboard state, repaints, and hosts child controls. Each
 * window system, and each view nested in another, has its own subclass.
 */
public abstract class ViewAdapter implements ui.UIEventSource {

	/** The size the view asks for; nested adapters take it from their host's rectangle. */
	protected int preferredWidth;
	protected int preferredHeight;
	/** False for an adapter that forwards to the adapter of an enclosing view. */
	protected boolean standalone = true;

	private ViewInfo view;
	private ControllerInfo controller;
	/** Set once destroy has run; the adapter takes no lock and hands out nothing afterwards. */
	protected boolean destroyed;
	/** The listeners that hear the user's actions on the view before the view acts itself. */
	private final Vector<UIListener> uiListeners = new Vector<UIListener>();

	/** Joins the view and its controller to this adapter. */
	public void init(ViewInfo view, ControllerInfo controller) {
		this.view = view;
		this.controller = controller;
	}

	/** The view joined to this adapter; the views that adapters show are BaseViews. */
	public BaseView getView() {
		return (BaseView) view;
	}

	/** The view joined to this adapter, whatever its kind. */
	public ViewInfo getViewInfo() {
		return view;
	}

	/** The controller joined to this adapter; the controllers of views are Controllers. */
	public Controller getController() {
		return (Controller) controller;
	}

	/** The group of the view's model, whose lock guards the view too. */
	public CellGroup getGroup() {
		BaseView v = getView();
		return v != null ? v.getGroup() : null;
	}

	public void getLock() {
		BaseView v = getView();
		if (v != null) {
			v.getLock();
		}
	}

	public void releaseLock() {
		BaseView v = getView();
		if (v != null) {
			v.releaseLock();
		}
	}

	/** Takes the view's lock again as many times as the group's unwindLock freed it. */
	public void rewindLock(int depth) {
		BaseView v = getView();
		if (v != null) {
			v.rewindLock(depth);
		}
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/** Ends the adapter's life; its UI listeners are dropped. */
	public void destroy() {
		destroyed = true;
		uiListeners.clear();
	}

	public void addUIListener(UIListener listener) {
		if (!uiListeners.contains(listener)) {
			uiListeners.add(listener);
		}
	}

	public void removeUIListener(UIListener listener) {
		uiListeners.remove(listener);
	}

	protected boolean hasUIListeners() {
		return !uiListeners.isEmpty();
	}

	/** Replaces the event's source by the object the listeners know; the base keeps it. */
	public void convertUIEventSource(UIEvent event) {
	}

	/**
	 * Hands the event to the UI listeners in the order they were added, until one consumes it.
	 */
	public void fireUIEvent(UIEvent event) {
		convertUIEventSource(event);
		Object[] listeners = uiListeners.toArray();
		for (int i = 0; i < listeners.length && !event.isConsumed(); i++) {
			((UIListener) listeners[i]).actionPerformed(event);
		}
	}

	/** The component that the mouse acts on now (the view, or a text area in it); null for none. */
	public ui.UIComponent getMouseComponent() {
		return null;
	}

	/** The window system panel that shows the view; an adapter that shows no window has none. */
	public ui.PanelComponent getPanel() {
		return null;
	}

	public boolean isStandalone() {
		return standalone;
	}

	public Dimension getPreferredSize() {
		return new Dimension(preferredWidth, preferredHeight);
	}

	public abstract boolean isRepaint();

	public abstract void setRepaint(boolean repaint);

	/** Handles a click that no object of the view took; true when it was handled. */
	public abstract boolean userClick();

	public abstract void userMove();

	/** True for an adapter that forwards to the adapter of an enclosing view. */
	public abstract boolean hasClient();

	/** The adapter of the enclosing view, for an adapter that has one. */
	public abstract ViewAdapter getClient();

	/** Writes the view's rectangle into bounds. */
	public abstract void getBounds(Bounds bounds);

	public abstract int getWidth();

	public abstract int getHeight();

	public abstract int getMouseButton();

	public abstract int getMouseX();

	public abstract int getMouseY();

	public abstract int getScreenMouseX();

	public abstract int getScreenMouseY();

	public abstract boolean isMouseClick();

	public abstract boolean isMouseDown();

	public abstract boolean isAltDown();

	public abstract boolean isControlDown();

	public abstract boolean isShiftDown();

	public abstract boolean isScrollLock();

	public abstract boolean isPopupTrigger();

	public abstract boolean isFocus();

	public abstract boolean isActive();

	public abstract boolean isDisplayable();

	public abstract boolean isShowing();

	/** A device context to paint the view with; hand it back through release. */
	public abstract DeviceContextBase getDC();

	public abstract void release(DeviceContextBase dc);

	public abstract TransformMatrix createTransform();

	public abstract void repaint(int x, int y, int width, int height);

	public abstract void requestFocus();

	public abstract void setBounds(int x, int y, int width, int height);

	public abstract void setVisible(boolean visible);

	/** Shows a message and returns the button the user chose. */
	public abstract int messageBox(String messageText, String title, short messageType);

	/**
	 * Asks the user for a text; null when the user cancels. An adapter with a client asks through
	 * it; one that shows no window has no user to ask.
	 */
	public String editText(String title, String text, int type, int maxLength, int x, int y) {
		return hasClient() ? getClient().editText(title, text, type, maxLength, x, y) : null;
	}

	public abstract void doModal(Dialog dialog);

	/** Adds a child control, opaque or not, at the given place in the painting order. */
	public abstract void add(Object control, boolean opaque, int order);

	public abstract void remove(Object control, boolean opaque);

	public abstract void addListeners(Object object);

	public abstract void removeListeners(Object object);

	public abstract void childIsActive();

	public abstract short setCursor(short kind);

	public abstract void deleteCursor(short kind);

	/** Makes a cursor of the bitmap and returns its kind, for setCursor and deleteCursor. */
	public abstract short createCursor(DeviceBitmap bitmap, int type);

	/** Makes an icon of the given size of the bitmap. */
	public abstract IconData createImageIcon(DeviceBitmap bitmap, int width, int height);

	public abstract boolean isInvertOnDrag();

	/** Updates the window system's controls after the view has changed, once events allow. */
	public abstract void updateGUILater();

	public abstract int getUILocale();

	public abstract LocaleInfo getBasicLocaleInfo();

	public abstract int getTextHeight(Font font);

	/** The clipboard of the window system; an adapter with a client hands on to it, else none. */
	public ClipboardAdapter getClipboardAdapter() {
		return hasClient() ? getClient().getClipboardAdapter() : null;
	}

	/**
	 * A scrollbar for the view to add as a child; an adapter that shows no window controls gives
	 * one that only keeps its values.
	 */
	public Controls.Scrollbar createScrollbar(boolean vertical) {
		return ViewToolkit.createScrollbar(vertical);
	}

	/** A job that prints the source's pages on the printer job given as canvas (or a new one). */
	public PrintJob createPrintJob(PrintSource source, Object canvas) {
		return new PrintJob(source, this, canvas);
	}

	/** A job that shows the source's pages before they are printed; none where no window shows it. */
	public PrintJob createPreviewJob(PrintSource source) {
		return null;
	}

	/** Starts the timer of the scroll mode. */
	public void setTimer() {
		if (hasClient()) {
			getClient().setTimer();
		}
	}

	public void killTimer() {
		if (hasClient()) {
			getClient().killTimer();
		}
	}

	/** Places the anchor of the scroll mode; kind 0 scrolls both ways, 1 across, 2 down. */
	public void setAnchor(int x, int y, short kind) {
		if (hasClient()) {
			getClient().setAnchor(x, y, kind);
		}
	}

	public void drawScrollAnchor(int x, int y) {
		if (hasClient()) {
			getClient().drawScrollAnchor(x, y);
		}
	}

	public abstract boolean wantsUIEvents();

	/**
	 * Carries the drag that the mouser began out of the view, to the other views of the window.
	 * Where no window shows the view there is nothing to carry the drag to, and it stays within
	 * the view.
	 */
	public void beginDrag(MouseTracker mouser) {
	}

	public abstract void checkController();
}
