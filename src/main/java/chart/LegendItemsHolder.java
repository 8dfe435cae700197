package chart;

import app.chart.SelectionInfo;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.util.Array;
import com.mirafen.util.ObjectArray;

/**
 * Holds the four legend item objects of a chart.
 */
public class LegendItemsHolder {
	
	private ObjectArray items;
	private ChartObject owner;
	/**
	 * The holder always has exactly four items, all created here.
	 */
	LegendItemsHolder(ChartObject owner) {
	
		this.owner = owner;
		// The class is looked up once by loadClass and cached in the static field.
		items = new Array(pivotFieldsInfoClass == null
				? (pivotFieldsInfoClass = loadClass("chart.FontSize")) : pivotFieldsInfoClass);
		items.setSize(4, true);
		for (int i = 0; i < 4; i++) {
			items.setObject(i, new FontSize(owner));
		}
	}

	/** Lays the items out and draws them; with no device context they are only laid out. */
	void paint(DeviceContextBase dc, SelectionInfo opts) {
		layoutItems(dc, opts);
		if (dc != null) {
			paintItems(dc);
		}
	}

	/** Draws the items again at once, into the view's device context. */
	void repaint(DeviceContextBase dc) {
		paintItems(dc);
	}

	void paintItems(DeviceContextBase dc) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			getItem(i).paint(dc);
		}
	}
	/**
	 * The owner's flag is cleared after refreshing, so items refresh once per pending full layout.
	 */
	void refreshIfDirty(DeviceContextBase dc) {
		if (owner.fullLayoutPending) {
			refreshItems(dc);
			owner.fullLayoutPending = false;
		}

	}
	/**
	 * With a null dc the refresh is skipped, but items are still laid out.
	 */
	public void layoutItems(DeviceContextBase dc, SelectionInfo opts) {
		// special case only used by the picture
		if (dc != null) {
			refreshIfDirty(dc);
		}

		int count = getCount();
		for (int i = 0; i < count; i++) {
			getItem(i).layout(dc, opts);
		}
	}
	ObjectArray getItems() {
		return items;
	}
	int getCount() {
       return items.getSize();	
	}

	public FontSize getItem(int i) {
		return (FontSize)items.getObject(i);
	}

	/**
	 * validate() runs first so getType() reflects the current series. Type 1 uses item 0; every
	 * other type uses item 3.
	 */
	FontSize getActiveItem() {
		LegendLayout legend = owner.getLegendArea();
		legend.validate();
		switch (legend.getType()) {
		case 1:
			return getItem(0);
		default:
			return getItem(3);
		}
	}

	private void refreshItems(DeviceContextBase dc) {
		int count = getCount();
		for (int i = 0; i < count; i++) {
			getItem(i).refresh(dc);
		}
	}
	
	static java.lang.Class pivotFieldsInfoClass;

	static java.lang.Class loadClass(java.lang.String className) {
		try {
			return java.lang.Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			// A missing class is rethrown as NoClassDefFoundError with the ClassNotFoundException
			// as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
