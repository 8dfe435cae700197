package com.mirafen.mvc;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.IntRect;

import java.util.ArrayList;
import java.util.List;

/**
 * The views of the workbook: the sheet view, the edit bar and the views of controls on sheets.
 * Such a view may hold window system controls (a check box, a text field) as its children.
 */
public abstract class PanelLayout extends ContainerView {

	/** The controller of the view, which the subclasses make and set. */
	protected PanelController controller;
	private final List<Object> children = new ArrayList<Object>();

	/** Set when the layout must be made again at the next checkLayout. */
	protected boolean refreshLayoutNeeded = true;

	/**
	 * The view shows through the adapter that wrapAdapter makes of the one given (a panel of its
	 * own, for the edit bar).
	 */
	protected PanelLayout(Model model, ViewAdapter adapter) {
		super(model, adapter);
		if (adapter instanceof ViewBase) {
			setAdapter(wrapAdapter((ViewBase) adapter));
		}
	}

	/** A panel shows through the adapter it is given alone. */
	@Override
	protected AdapterStub createAdapterStub() {
		return null;
	}

	/** The adapter the view shows through; the base shows through the one given. */
	protected ViewBase wrapAdapter(ViewBase adapter) {
		return adapter;
	}

	public void invalidateLayout() {
		refreshLayoutNeeded = true;
	}

	/** Makes the layout again (by layoutView) when refreshLayoutNeeded was set, which this clears. */
	@Override
	public void checkLayout() {
		if (refreshLayoutNeeded) {
			refreshLayoutNeeded = false;
			layoutView();
		}
	}

	/** Places the parts of the view in its area; the subclasses that have parts override it. */
	public void layoutView() {
		invalidateOverlays();
	}

	/** Brings the window controls up to date with the view: the layout is made again if needed. */
	@Override
	public void updateGUI() {
		checkLayout();
	}

	/** Views painted over this one, such as a chart's drawing layer, by slot. */
	private BaseView[] overlays = new BaseView[0];

	/** Puts the view into the overlay slot, in place of the one there. */
	public void addOverlay(int slot, BaseView overlay) {
		if (slot >= overlays.length) {
			overlays = java.util.Arrays.copyOf(overlays, slot + 1);
		}
		overlays[slot] = overlay;
		invalidate();
	}

	/** Marks every overlay for repainting. */
	public void invalidateOverlays() {
		for (BaseView overlay : overlays) {
			if (overlay != null) {
				overlay.invalidate();
			}
		}
	}

	/** A device context of the adapter to paint the view with; hand it back through release. */
	public com.mirafen.paint.DeviceContextBase getDC() {
		return getAdapter().getDC();
	}

	public void release(com.mirafen.paint.DeviceContextBase dc) {
		getAdapter().release(dc);
	}

	/** The view's area, from its top-left corner. */
	public void getClientRect(Bounds bounds) {
		ViewAdapter adapter = getAdapter();
		bounds.setBounds(0, 0, adapter != null ? adapter.getWidth() : 0, adapter != null ? adapter.getHeight() : 0);
	}

	/** Adds a child control, opaque or not, above those added before it. */
	public void add(Object control, boolean opaque) {
		children.add(control);
		if (getAdapter() != null) {
			getAdapter().add(control, opaque, children.size() - 1);
		}
	}

	public void remove(Object control, boolean opaque) {
		if (children.remove(control) && getAdapter() != null) {
			getAdapter().remove(control, opaque);
		}
	}

	/** The view's area, from its top-left corner, as large as its adapter. */
	public IntRect getViewRect() {
		ViewAdapter adapter = getAdapter();
		return adapter != null ? new IntRect(0, 0, adapter.getWidth(), adapter.getHeight()) : new IntRect(0, 0, 0, 0);
	}
}
