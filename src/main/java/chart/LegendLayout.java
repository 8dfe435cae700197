package chart;

import app.chart.Series;
import app.chart.DataPoint;

import app.chart.Plot;

import com.mirafen.paint.Bounds;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

/**
 * Layout and items of the chart legend.
 */

public class LegendLayout extends ChartLabel {
	public Bounds m_twipsCoordinates;
	public boolean m_bVisible;
	public boolean m_bVertical;
	public short m_sPlacement;
	/** Whether the legend lies over the plot; null when the file did not say. */
	public Boolean bOverLay = null;
	private short keyPlacement;
	/**
	 * Once true it stays true until validate() starts a rebuild.
	 */
	private boolean keyAreaWide; // any item with a wide key
	private boolean validated;
	Array items;
	private short type;

	LegendLayout(ChartModel model) {
		super(model);

		m_twipsCoordinates = new Bounds();
		items = new Array(legendItemClass == null ? (legendItemClass = loadClass("chart.LegendItem")) : legendItemClass);
	}

	public CopyableNode newInstanceUnsupported(UndoContext cloner) {
		throw new UnsupportedOperationException();
	}

	public void copy(ArrayValue original, UndoContext cloner) {
		final LegendLayout source = (LegendLayout) original;

		m_twipsCoordinates.copy(source.m_twipsCoordinates, cloner);
		m_bVisible = source.m_bVisible;
		m_bVertical = source.m_bVertical;
		m_sPlacement = source.m_sPlacement;

		keyPlacement = source.keyPlacement;
		type = source.type;
		keyAreaWide = source.keyAreaWide;
		super.copy(original, cloner);
	}

	// API support functions
	public void delete() {
		setVisible(false);
	}

	/**
	 * Returns the item count for API
	 **/
	public int getItemCount() {
		return items.getSize();
	}

	/**
	 * Returns the LegendItem for API
	 **/
	public LegendItem getItem(int index) {
		return getItemImpl(index);
	}

	public LegendItem getItemImpl(int index) {
		return (LegendItem) items.getObject(index);
	}

	public short getPlacement() {
		return m_sPlacement;
	}

	public short getKeyPlacement() {
		return keyPlacement;
	}

	public Bounds getTwipsCoordinates() {
		return m_twipsCoordinates;
	}

	public short getType() {
		return type;
	}

	public boolean isKeyAreaWide() {
		return keyAreaWide;
	}

	public boolean isVertical() {
		return m_bVertical;
	}

	public boolean isVisible() {
		return m_bVisible;
	}

	/**
	 * An invalid placement falls back to the default. Orientation and repaint change only when the
	 * value actually changes.
	 */
	public void setPlacement(short placement) {
		if (!ChartLimits.checkLegendPlacement(placement)) {
			placement = getDefaultPlacement();
		}

		if (m_sPlacement != placement) {
			m_sPlacement = placement;
			updateVertical();
			requestRepaint();
		}
	}

	public void setTwipsDimensions(int width, int height) {
		m_twipsCoordinates.setSize(width, height);
	}

	/**
	 * Showing resets placement to the default, and hiding clears the items. Either way, validation
	 * is dropped so the items are rebuilt.
	 */
	public void setVisible(boolean visible) {
		if (m_bVisible != visible) {
			m_bVisible = visible;

			if (m_bVisible) {
				// init placement
				m_sPlacement = getDefaultPlacement();
				updateVertical();
			} else {
				clearLegend();
			}

			clearValidation();
			requestRepaint();
		}
	}

	/**
	 * Manual size forces horizontal orientation before the items adjust.
	 */
	public void updateForManualSizeFromLayout() {
		m_bVertical = false;
		applyManualSize();

		int count = getItemCount();
		for (int i = 0; i < count; i++) {
			getItemImpl(i).updateForManualSize();
		}
	}

	/**
	 * Cached until clearValidation(); otherwise it rebuilds every item from scratch.
	 */
	public void validate() {
		if (validated) {
			return;
		}

		items.setSize(0, false);

		Plot ug = chartModel.getPlot();
		final int plottableSeriesCount = ug.getPlottableSeriesCount();
		final int trendLineCountTotal = ug.getTrendLineCountTotal();

		type = 0; // by default
		keyAreaWide = false;

		// Type 1 means one item per data point. With axes this needs one series, no trendlines and
		// the feature flag, plus either varied colours or a point with its own formatting. Without
		// axes it needs one series or varied colours.
		if (plottableSeriesCount > 0) {
			find_type: {
				if (chartModel.usesAxes()) {
					// A data point based legend is only possible for a single
					// series without trendlines
					if (plottableSeriesCount + trendLineCountTotal == 1
							&& chartModel.getExtendedFeatures().isAllowLegendTypeDataPointSingleSeries()) {
						Series vg = ug.getPrimarySeries();
						if (!vg.getPlotGroup().isVaryColors()) {
							int pointCount = vg.getDataPointCount();
							DataPoint info;
							for (int i = 0; i < pointCount; i++) {
								info = vg.getDataPointImpl(i);
								if (info.hasBackDrop() || info.hasMarker() || info.hasStyle()) {
									// a data point has its own formatting
									type = 1;
									// Leaves the labelled block with type 1; if no point has its
									// own formatting, type stays 0.
									break find_type;
								}
							}
						} else {
							type = 1;
						}
					}
				} else if (plottableSeriesCount == 1 || ug.getPrimarySeries().getPlotGroup().isVaryColors()) {
					// legend created from plotgroup for non-axes type
					type = 1;
				}
			}

			// Items are added in order: series, then trendlines, then axes.
			switch (type) {
			case 0:
				Array visibleSeries = ug.getPlottableSeries(true);
				Series vg;

				// first add the series
				for (int i = 0; i < plottableSeriesCount; i++) {
					vg = (Series) visibleSeries.getObject(i);
					vg.addLegendItems(this);
				}

				if (trendLineCountTotal > 0) {
					for (int i = 0; i < plottableSeriesCount; i++) {
						vg = (Series) visibleSeries.getObject(i);
						vg.addTrendLineLegendItems(this);
					}
				}

				// now add the axes
				int axisCount = ug.getAxesCount();

				for (int i = 0; i < axisCount; i++) {
					ug.getAxesImpl(i).addLegendItems(this);
				}
				break;

			case 1:
				// create legend for each datapoint
				vg = ug.getPrimarySeries();
				vg.addDataPointLegendItems(this);
				break;
			}
		}

		validated = true;
	}

	/**
	 * Invisible items are dropped.
	 */
	public void addItem(LegendItem info) {
		if (info.isVisible()) {
			keyAreaWide |= info.isKeyWide();
			items.add(info);
		}
	}

	void updateVertical() {
		// Placements 0 and 2 are horizontal; every other placement is vertical.
		m_bVertical = m_sPlacement != 2 && m_sPlacement != 0;
	}

	void clearLegend() {
		chartModel.getPlot().invalidateSeries();
		items.clear();
	}

	// Return the default legend placement
	short getDefaultPlacement() {
		// The alternate placement swaps 3 and 4 between legend and key placement.
		return chartModel.usesAlternateLegendPlacement() ? (short) 4 : (short) 3;
	}

	short getDefaultKeyPlacement() {
		return chartModel.usesAlternateLegendPlacement() ? (short) 3 : (short) 4;
	}

	void layoutLabels(final app.chart.ElementFormat format) {
		applyFormat(format);
		applyTextFormat(format);
		int count = getItemCount();
		LegendItem item;
		while (count-- > 0) {
			item = getItemImpl(count);
			if (item.hasLabel()) {
				item.getLabelImpl().applyTextFormat(format);
			}
		}
	}

	ChartLabel getParentLabel() {
		return chartModel.getLabel();
	}

	// reset its layout data
	void resetToDefaults() {
		super.init(false, false);

		m_textStyle.setHorizontalAlignment(1);
		m_textStyle.setVerticalAlignment(0);
		m_textStyle.setOrientationType(0);
		m_textStyle.setWordWrap(true);
		m_textStyle.setCharacterWrap(true);
		m_textStyle.setTopLineAdjustment(true);
		m_textStyle.setTextWidthKludge(false);

		m_location.setBounds(3000, 2000, 1000, 1000);

		items.clear();

		m_sPlacement = getDefaultPlacement();
		keyPlacement = getDefaultKeyPlacement();
		m_bVertical = true;
		m_bVisible = false;
		validated = false;
	}

	void requestRepaint() {
		chartModel.markDirty(1536);
	}

	/**
	 * Forces the next call of validate() to rebuild the legend items.
	 */
	void clearValidation() {
		validated = false;
	}

	/**
	 * Removes the item; an empty legend is hidden.
	 */
	void removeItem(LegendItem item) {
		items.remove(item);

		if (getItemCount() == 0) {
			m_bVisible = false;
			clearLegend();
		}
	}

	/** The legend keeps the size it was given by hand: its place is no longer automatic. */
	void applyManualSize() {
		m_location.setManual(true);
	}

	void setManualLayout(boolean bLayout) {
		m_location.setManual(bLayout);
		updateVertical();
	}

	void layoutAll(final app.chart.ElementFormat format) {
		// The legend's own format and text format, then the names its entries show: the steps
		// of layoutLabels.
		layoutLabels(format);
	}

	void invalidate() {
		clearValidation();
	}

	static java.lang.Class legendItemClass;

	static java.lang.Class loadClass(java.lang.String className) {
		try {
			return java.lang.Class.forName(className);
		} catch (java.lang.ClassNotFoundException e) {
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
		}
	}
}
