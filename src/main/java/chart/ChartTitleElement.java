/*
 * Lays out, positions, paints and hit-tests the chart title, whose label, fill, border and
 * location come from the painter's title area. layoutTitle lays a visible title out through the
 * font manager, then centres it near the top and records that spot as the default position. Model
 * offsets are stored in units of 1/4000 of the inner chart size. model2View adds them to the
 * position, and view2Model derives them from the distance moved away from the default. The maximum
 * size is m_maxSize when set, and is otherwise computed from 78 by 48 through
 * getInnerSizeFromPercent.
 */
package chart;

import app.chart.ChartLabel;
import com.mirafen.paint.ImageMap;
import com.mirafen.paint.ImageMapElement;

import app.chart.LocationModel;

import app.chart.TextLabel;

import app.chart.BackDrop;

import app.chart.ElementFormat;

import app.chart.SelectionInfo;

import com.mirafen.CellException;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Extent;

/**
 * Layout information for title
 */
public class ChartTitleElement extends ChartBase {

	/**
	 * A value of -1 by -1 means unset, so fillMaxSize falls back to calculateMaxSize.
	 */
	public Extent m_maxSize;

	/**
	 * Written by setDefaultPosition; view2ModelXYOffsetChartUnits measures moves from this point.
	 */
	public int m_iDefaultX;
	public int m_iDefaultY;

	ChartTitleElement(ChartObject host) {
		super(host);
		m_maxSize = new Extent(-1, -1);
	}

	/**
	 * Calculates the default maximum size of the title
	 * as a share of the inner chart size.
	 * @param minSize			Receives the size.
	 */
	public void calculateMaxSize(DeviceContextBase dc, Extent minSize) {
		// The extent is seeded with 78 by 48 and converted in place by getInnerSizeFromPercent; dc
		// is not used.
		minSize.cx = 78;
		minSize.cy = 48;
		m_painter.getInnerSizeFromPercent(minSize);
	}

	public boolean doFontManagerFromLayout() { return true; }

	public TextLabel getTitle() { return m_painter.getTitleArea(); }

	public boolean isVisible() { return getTitle().isVisible(); }

	public void model2ViewXYOffset(LocationModel locInfo) {
		model2ViewXYOffsetChartUnits(locInfo);
	}
	
	public void model2ViewXYOffsetChartUnits(LocationModel locInfo) {
		
		CellPoint offset = locInfo.getOffset();
		
		int x = offset.x;
		int y = offset.y;
		
		// A zero offset leaves the position unchanged and skips the inner size lookup.
		if ((x != 0) || (y != 0)) {

			// Every getGlobalPoint is paired with releaseGlobalPoint once the values are copied
			// out.
			CellPoint pt = m_painter.getGlobalPoint();
			
			m_painter.getInnerSize(pt);
			
			int xMax = pt.x;
			int yMax = pt.y;

			m_painter.releaseGlobalPoint();

			// Rounds half away from zero. For example, x = 1000 with an inner width of 6000 gives
			// (6000000 + 2000) / 4000 = 1500, a quarter of the width. For negative offsets the
			// half is subtracted, so truncation rounds symmetrically.
			this.x += (x * xMax + (x >= 0 ? 4000 : -4000) / 2) / 4000;
			this.y += (y * yMax + (y >= 0 ? 4000 : -4000) / 2) / 4000;
			
		}
		
	}

	public void view2ModelXYOffset(LocationModel locInfo) {
		view2ModelXYOffsetChartUnits(locInfo);
	}
	
	public void view2ModelXYOffsetChartUnits(LocationModel locInfo) {
		
	    int offsetX = 0;
		int offsetY = 0;

		// Get the distance moved.
		int deltaX = this.x - m_iDefaultX;
		int deltaY = this.y - m_iDefaultY;
		
		
		
		// An automatic location, or a title still at its default, stores a zero offset.
		if (!locInfo.isAutoLocation() && (deltaX != 0 || deltaY != 0)) {

		    CellPoint pt = m_painter.getGlobalPoint();
			
			m_painter.getInnerSize(pt);
			
			int xMax = pt.x;
			int yMax = pt.y;

			m_painter.releaseGlobalPoint();

			// This is the inverse of model2ViewXYOffsetChartUnits. A move of 1500 in an inner
			// width of 6000 gives (6000000 + 3000) / 6000 = 1000.
			offsetX = (deltaX * 4000 + (deltaX >= 0 ? xMax : -xMax) / 2) / xMax;
			offsetY = (deltaY * 4000 + (deltaY >= 0 ? yMax : -yMax) / 2) / yMax;

		}

		
		locInfo.setOffset(offsetX, offsetY);
			
	}

	/**
	 * Add title to the image map.
	 * @param dc		The device context.
	 */
	void addImageMapElement(DeviceContextBase dc) {
		ImageMap imageMap = dc.getImageMap();
		ImageMapElement node = imageMap.addChild(ChartMapConstants.eTitleElement);		
		node.setCoordinates(this);
	}

	/**
	 * Hit tests the title for selection.
	 * @param dc			The device context, or null.
	 * @param od			The selection information.
	 */
	void hitTest(DeviceContextBase dc, SelectionInfo od) {

		// Without a device context, API mode checks selection whatever the visibility, while GUI
		// mode tests the bounds. With a context, the laid-out label itself is hit-tested.
		if (dc == null) {
			
			if (od.isAPIMode())
				od.checkAPISelection(this);
			else if (isVisible() && m_painter.canSelect(this))
				hitTestBounds(od);
			
		} else {
			
			if (isVisible() && m_painter.canSelect(this))
				hitTestLabel(dc, labelLayout);
					
		}
		
	}

	protected LocationModel getModelLocation() {
		return getTitle().getLocation();
	}

	protected BackDrop getBackDrop() {
		return getTitle();
	}

	/** An automatic fill of a title is none: only a fill of its own is drawn. */
	protected void paintBackground(DeviceContextBase dc, ChartObject painter) {
		if (!getBackDrop().getFill().isAuto())
			super.paintBackground(dc, painter);
	}

	/** An automatic border of a title is none: only a border of its own is drawn. */
	protected void paintOverlay(DeviceContextBase dc, ChartObject painter) {
		if (!getBackDrop().getLineStyle().isAuto())
			super.paintOverlay(dc, painter);
	}

	protected ChartLabel getLabel() {
		return getTitle();
	}

    /**
	 * Calculate the layout info for the title.
	 */
    void layoutTitle(DeviceContextBase dc) {

		if (isVisible()) {
			
			if (doFontManagerFromLayout())
				layoutWithFontManager(dc);

			setDefaultPosition(dc);
			
		}
		
    }
    
    void setDefaultPosition(DeviceContextBase dc) {
		// The title is centred in the painter width, and its top sits m_iY72 plus 2% of the
		// painter height down. For example, a height of 500 adds 10. Both coordinates are saved as
		// the default used for offset conversion.
		x = m_iDefaultX = (m_painter.width - width) / 2;
		y = m_iDefaultY = m_painter.m_iY72 + m_painter.height * 2 / 100;
    }

    private boolean shouldReduceFont() {
    	return m_painter.m_bAutoLayout && getTitle().doReduceFont();
    }

	private void fillMaxSize(DeviceContextBase dc, Extent maxSize) {
		if (m_maxSize.cx == -1 && m_maxSize.cy == -1)
			calculateMaxSize(dc, maxSize);
		else
			maxSize.copy(m_maxSize);
	}
	
    /**
     * getGlobalSize is paired with releaseGlobalSize after the label is laid out within the
     * maximum size.
     */
    private void layoutInBounds(DeviceContextBase dc, boolean combineLines) {
		Extent maxSize = m_painter.getGlobalSize();
		fillMaxSize(dc, maxSize);
		super.layoutLabel(dc, maxSize.cx, maxSize.cy, labelLayout, false,
			combineLines);
		m_painter.releaseGlobalSize();
    }
    
	public void delete() {
		m_painter.getHost().getViewSource().deleteTitle();
	}

	public ElementFormat getSelectedFormat() {
		return getTitle().getFormat();
	}

	public Object getSelectedItem() {
		return getTitle();
	}

	public String getSelectedTip() { return m_painter.getRscString(1073741835); }

	public short getSelectedType() { return 2; }

	public boolean isSelectionDraggable() {
		return !m_painter.getChartModel().isPivotGraph();
	}

	public void setSelectedFormat(ElementFormat fmt) throws CellException {
		getTitle().setFormat(fmt);
	}
	
	// Methods for layout with font manager [BEGIN]
	
	public boolean doReduceFonts(DeviceContextBase dc) {
        // Lays the title out unbounded, compares it with the maximum size, then resets the layout,
        // so only the returned flag survives. Returns false when auto layout or the title's
        // reduce-font option is off.
        boolean reduce = false;
        if(shouldReduceFont()) {
        	layoutUnbounded(dc);
            Extent maxSize = m_painter.getGlobalSize();
            fillMaxSize(dc, maxSize);
			reduce = width > maxSize.cx || height > maxSize.cy;
			m_painter.releaseGlobalSize();
        	resetLayout(dc);
        }
        return reduce;
    }
	
	public void layoutWithCurrentFonts(DeviceContextBase dc) {
		// Lines are combined only when fonts will not be reduced, and are always combined after a
		// failed reduction.
		layoutInBounds(dc, !shouldReduceFont());
	}
	
	public void reduceFontFailed(DeviceContextBase dc) {
		layoutInBounds(dc, true);
	}
	
	// Methods for layout with font manager [END]
}
