package com.mirafen.mvc;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.IntRect;
import com.mirafen.util.ComputeContext;

import java.util.ArrayList;
import java.util.List;

/**
 * A view that holds window system controls, such as scrollbars, as its children and lays them out:
 * the layout is made again, by layoutView, the next time checkLayout runs after it was
 * invalidated.
 */
public abstract class ContainerView extends BaseView {

	private final List<Object> children = new ArrayList<Object>();
	private boolean layoutValid;
	/** The controller that the view hands its input to; null while it has none. */
	protected ViewController controllerRef;
	/** The adapter the view uses where no window shows it. */
	protected AdapterStub adapterStub;
	/** Views painted over this one, such as the drawing layer, by slot. */
	private BaseView[] overlays = new BaseView[0];

	protected ContainerView(Model model, ViewAdapter adapter) {
		super(model, adapter);
		adapterStub = createAdapterStub();
	}

	protected ContainerView(ContainerView source, ComputeContext context) {
		super(source, context);
		adapterStub = createAdapterStub();
	}

	/** Makes the adapter the view uses where no window shows it; called by the constructors. */
	protected abstract AdapterStub createAdapterStub();

	/** The adapter that shows the view, or the view's own adapter stub where none does. */
	@Override
	public ViewAdapter getAdapter() {
		ViewAdapter adapter = super.getAdapter();
		return adapter != null ? adapter : adapterStub;
	}

	public void setController(ViewController controller) {
		controllerRef = controller;
	}

	/** A view controller given as any controller is the view's controller all the same. */
	@Override
	public void setController(Controller controller) {
		if (controller instanceof ViewController) {
			setController((ViewController) controller);
		} else {
			super.setController(controller);
		}
	}

	/** The view controller set on the view, or else, for a panel, its own controller. */
	@Override
	public Controller getController() {
		return controllerRef != null ? controllerRef : super.getController();
	}

	/** Adds a child control, opaque or not, above those added before it. */
	public void add(Object control, boolean opaque) {
		children.add(control);
		if (getAdapter() != null) {
			getAdapter().add(control, opaque, children.size() - 1);
		}
	}

	/** Adds a child control at the given place in the adapter's painting order. */
	public void add(Object control, boolean opaque, int order) {
		children.add(control);
		if (getAdapter() != null) {
			getAdapter().add(control, opaque, order);
		}
	}

	public void remove(Object control, boolean opaque) {
		if (children.remove(control) && getAdapter() != null) {
			getAdapter().remove(control, opaque);
		}
	}

	/** Puts the view into the overlay slot, in place of the one there. */
	public void addOverlay(int slot, BaseView overlay) {
		if (slot >= overlays.length) {
			overlays = java.util.Arrays.copyOf(overlays, slot + 1);
		}
		overlays[slot] = overlay;
		invalidate();
	}

	/** Empties the overlay slot. */
	public void removeOverlay(int slot) {
		if (slot < overlays.length && overlays[slot] != null) {
			overlays[slot] = null;
			invalidate();
		}
	}

	/** The view in the overlay slot, or null. */
	public BaseView getOverlay(int slot) {
		return slot < overlays.length ? overlays[slot] : null;
	}

	/** The first filled overlay slot, or -1 when there is none. */
	public int overlayIter() {
		return overlayIter(-1);
	}

	/** The next filled overlay slot after slot, or -1 when there is none. */
	public int overlayIter(int slot) {
		for (int i = slot + 1; i < overlays.length; i++) {
			if (overlays[i] != null) {
				return i;
			}
		}
		return -1;
	}

	/** Paints the views in the overlay slots, such as the drawing layer, over the view. */
	@Override
	public void paint(com.mirafen.paint.DeviceContextBase dc, int x, int y, int width, int height) {
		for (BaseView overlay : overlays) {
			if (overlay != null) {
				overlay.paint(dc, x, y, width, height);
			}
		}
	}

	/** Marks every overlay for repainting. */
	public void invalidateOverlays() {
		for (BaseView overlay : overlays) {
			if (overlay != null) {
				overlay.invalidate();
			}
		}
	}

	public int getChildCount() {
		return children.size();
	}

	/** The area of the view in its own coordinates: from 0,0, the adapter's size. */
	public void getClientRect(Bounds bounds) {
		ViewAdapter adapter = getAdapter();
		if (adapter != null) {
			bounds.setBounds(0, 0, adapter.getWidth(), adapter.getHeight());
		} else {
			bounds.clear();
		}
	}

	/** Places the children and the parts of the view in the client area. */
	public abstract void layoutView();

	/** Makes the layout again when it was invalidated since it was last made. */
	public void checkLayout() {
		if (!layoutValid) {
			layoutValid = true;
			layoutView();
		}
	}

	/** Marks the layout as out of date and the view for repainting. */
	public void invalidateLayout() {
		layoutValid = false;
		invalidate();
	}

	public boolean isLayoutValid() {
		return layoutValid;
	}

	/** Called when the adapter's size changed: the layout is made again. */
	public void onResize() {
		invalidateLayout();
	}

	/**
	 * Called when the adapter moved; the view's own coordinates don't change, so the base has
	 * nothing to do.
	 */
	public void onMove() {
	}

	/** Called when the model changed: the whole view is repainted. */
	public void changed() {
		invalidate();
	}

	/** Brings the window controls up to date with the view; the base makes the layout. */
	public void updateGUI() {
		checkLayout();
	}

	/** Scrolls the part of a pane in the rectangle by dx and dy; the base repaints it. */
	protected void scrollWindow(int pane, int dx, int dy, IntRect rect) {
		invalidate(rect);
	}

	/** Tells the user of the failure. */
	/** Whether a frame is drawn round the view; a plain container has none. */
	public boolean isBorder() {
		return false;
	}

	/**
	 * Makes the overlay views (the drawing layer) that printing paints over the view, if the view
	 * has not made them yet; a plain container has no overlays of its own to make.
	 */
	public void createOverlaysForPrinter() {
	}

	public void showError(Exception e) {
		String message = e.getMessage();
		messageBox(message != null ? message : e.toString(), null, (short) 0);
	}
}
