package com.mirafen.mvc;

import com.mirafen.CellException;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.SharedObject;

/**
 * Base of the views: a view shows its model through its adapter, which hands out the device
 * contexts to paint with and repaints the parts that the view invalidates. The view shares the lock
 * of its model's group.
 */
public abstract class BaseView extends SharedObject implements View {

	private Model model;
	private ViewAdapter adapter;
	private boolean destroyed;
	private Controller ownController;

	protected BaseView() {
	}

	protected BaseView(Model model, ViewAdapter adapter) {
		this.model = model;
		this.adapter = adapter;
	}

	/** A copy of the view within the copy context: it shows the same model and no adapter yet. */
	protected BaseView(BaseView source, ComputeContext context) {
		super(source, context);
		this.model = source.model;
	}

	public Model getModel() {
		return model;
	}

	public void setModel(Model model) {
		this.model = model;
	}

	public ViewAdapter getAdapter() {
		return adapter;
	}

	public void setAdapter(ViewAdapter adapter) {
		this.adapter = adapter;
	}

	/** The controller set on the view, or else the one that the adapter joined to it. */
	public Controller getController() {
		if (ownController != null) {
			return ownController;
		}
		return adapter != null ? adapter.getController() : null;
	}

	/** Gives the view its controller (a popup list's view, before its adapter joins them). */
	public void setController(Controller controller) {
		ownController = controller;
	}

	/** The group of the model, whose lock guards the view too. */
	public CellGroup getGroup() {
		return model != null ? model.getGroup() : null;
	}

	public void getLock() {
		if (model != null) {
			model.getLock();
		}
	}

	public void releaseLock() {
		if (model != null) {
			model.releaseLock();
		}
	}

	/** Frees every hold the current thread has on the lock; returns how many there were. */
	public int unwindLock() {
		CellGroup group = getGroup();
		return group != null ? group.unwindLock() : 0;
	}

	/** Takes the lock again as many times as unwindLock freed it. */
	public void rewindLock(int depth) {
		CellGroup group = getGroup();
		if (group != null) {
			group.rewindLock(depth);
		}
	}

	/**
	 * The palette to paint with: a view nested in another takes that of the enclosing view; a view
	 * of its own has none, and its device context keeps its default colors.
	 */
	public Palette getPalette() {
		if (adapter != null && adapter.hasClient()) {
			ViewInfo outer = adapter.getClient().getView();
			return outer != null ? outer.getPalette() : null;
		}
		return null;
	}

	/**
	 * Paints the part of the view in the rectangle given. Subclasses paint their contents and then
	 * call this; the base view has nothing of its own to paint.
	 */
	public void paint(DeviceContextBase dc, int x, int y, int width, int height) {
	}

	public void invalidate() {
		if (adapter != null) {
			adapter.repaint(0, 0, adapter.getWidth(), adapter.getHeight());
		}
	}

	public void invalidate(int x, int y, int width, int height) {
		if (adapter != null) {
			adapter.repaint(x, y, width, height);
		}
	}

	public void invalidate(IntRect rect) {
		invalidate(rect.left, rect.top, rect.getWidth(), rect.getHeight());
	}

	public void invalidate(Bounds bounds) {
		invalidate(bounds.x, bounds.y, bounds.width, bounds.height);
	}

	public void setVisible(boolean visible) {
		if (adapter != null) {
			adapter.setVisible(visible);
		}
	}

	public boolean isShowing() {
		return adapter != null && adapter.isShowing();
	}

	public boolean isActive() {
		return adapter != null && adapter.isActive();
	}

	public boolean isRepaint() {
		return adapter != null && adapter.isRepaint();
	}

	public void setRepaint(boolean repaint) {
		if (adapter != null) {
			adapter.setRepaint(repaint);
		}
	}

	public void updateGUILater() {
		if (adapter != null) {
			adapter.updateGUILater();
		}
	}

	public int messageBox(String message, String title, short type) {
		return getAdapter().messageBox(message, title, type);
	}

	protected void throwSXException(short errorCode) throws CellException {
		throw new CellException(errorCode);
	}

	public boolean isDestroyed() {
		return destroyed;
	}

	/** Ends the view's life: it leaves its adapter and its model. */
	@Override
	public void destroy() {
		destroyed = true;
		super.destroy();
		adapter = null;
		model = null;
	}

	/*
	 * What the window system's adapter tells the view. A plain view repaints when it is resized
	 * or shown; the views with children, panes or a selection (ContainerView, the sheet view)
	 * override the rest.
	 */

	public void onResize() {
		invalidate();
	}

	public void onShow() {
		invalidate();
	}

	public void onMove() {
	}

	public void onHide() {
	}

	/** Lays the children out again if the layout was invalidated; a plain view has none. */
	public void checkLayout() {
	}

	/** Brings the window system's controls up to date with the view; a plain view has none. */
	public void updateGUI() {
	}

	/** Paints the selection over what paint painted; a plain view shows none. */
	public void paintSelections(DeviceContextBase dc, int x, int y, int width, int height) {
	}

	/** Forgets the cached scroll test of checkScroll. */
	public void invalidateCheckScroll() {
	}

	/** Scrolls the view while the mouser drags beyond its edges; a plain view does not scroll. */
	public void checkScroll(Mouser mouser, int x, int y) {
	}

	public void requestFocus() {
		if (adapter != null) {
			adapter.requestFocus();
		}
	}

	public boolean isFocus() {
		return adapter != null && adapter.isFocus();
	}

	/** Tells the user of a failure in a message box. */
	public void showError(String message) {
		messageBox(message, null, (short) 513);
	}

	/** Tells the user of a failed operation by its message. */
	public void showError(Exception e) {
		showError(e.getLocalizedMessage());
	}

	/**
	 * Tells the UI listeners of the view's adapter that the user acted on source, such as a click
	 * on a control.
	 */
	public void actionPerformed(BaseView source) {
		ViewAdapter adapter = getAdapter();
		if (adapter != null && adapter.wantsUIEvents()) {
			adapter.fireUIEvent(new ui.UIEvent(source, ui.UIEvent.eActionLBtnDown));
		}
	}

	/**
	 * The printer of what this view shows over the printed pages of provider, when the view is an
	 * overlay that prints; a plain view prints nothing over the pages and has none.
	 */
	public OverlayPrinter createPrinter(PrintInfo printInfo, boolean preview, java.awt.print.PrinterJob job,
			com.mirafen.drawing.ClientPainterProvider provider) {
		return null;
	}
}
