/*
 * Places an axis title beside its axis and takes its orientation, switched side and length from
 * the AxisBase it refers to. getInsets sizes the title through preLayout and widens the inset edge
 * on the title's side. layoutAtDefault and layoutAtOffset cap the font-managed layout through
 * m_maxSize. setDefaultPosition then anchors the title to the title coordinates the axis reports.
 * model2ViewXYOffset and view2ModelXYOffset convert an offset in thousandths of chart width, chart
 * height or axis length to pixels and back, rounding half away from zero.
 */
package chart;

import app.chart.LocationModel;

import app.chart.TextLabel;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Extent;
import com.mirafen.paint.RegionRect;

/**
 * Implements the layout of the title for a single axis. Requires an AxisBase
 * object for the positioning information; the current object is not a
 * sub-object of AxisBase, but only refers to it.
 **/

public class AxisTitleLayout extends ChartTitleElement {
	public AxisBase m_axisInfo;

	public AxisTitleLayout(AxisBase axisInfo) {
		super(axisInfo.m_painter);

		m_axisInfo = axisInfo;
	}

	/**
	 * The values 18 and 78 swap between width and height with orientation, and maxSize then goes
	 * to m_painter.getInnerSizeFromPercent.
	 */
	public void calculateMaxSize(DeviceContextBase dc, Extent maxSize) {
		int cy, cx;

		if (m_axisInfo.m_bVerticalForTickLabels) {
			cx = 18;
			cy = 78;
		} else {
			cx = 78;
			cy = 18;
		}

		maxSize.cx = cx;
		maxSize.cy = cy;

		m_painter.getInnerSizeFromPercent(maxSize);
	}

	/**
	 * True only when the painter is not in automatic layout.
	 */
	public boolean doFontManagerFromLayout() {
		return !m_painter.m_bAutoLayout;

	}

	public int getAxisLength() {
		return m_axisInfo.getLength2D();
	}

	public void getInsets(DeviceContextBase dc, RegionRect rect) {
		if (!isVisible())
			return;

		preLayout(dc);

		if (m_axisInfo.m_bVerticalForTickLabels) {
			// Math.max keeps a larger inset set by another element: left 40 with m 30 leaves 40.
			// The switched flag moves the title's inset to the right or top edge.
			int m = width + getOffsetFromLabels(dc);
			if (m_axisInfo.m_bTickSwitched)
				rect.right = Math.max(rect.right, m);
			else
				rect.left = Math.max(rect.left, m);
		} else {
			int m = height + getOffsetFromLabels(dc);
			if (m_axisInfo.m_bTickSwitched)
				rect.top = Math.max(rect.top, m);
			else
				rect.bottom = Math.max(rect.bottom, m);
		}
	}

	public int getOffsetFromLabels(DeviceContextBase dc) {
		int m = 0;

		if (m_painter.getChartModel().getExtendedFeatures()
				.isAllowExtraSpacing()) {
			if (m_axisInfo.m_bVerticalForTickLabels) {
				m = m_painter.m_iX72;
			} else {
				m = m_painter.m_iY72;
			}
		}

		return m;
	}

	public TextLabel getTitle() {
		return m_axisInfo.m_axis.getTitle();
	}

	public boolean isVisible() {
		// getInsets and preLayout do nothing unless the label's own flag and the axis's
		// viewability both hold.
		return getTitle().isVisible() && m_axisInfo.isTitleViewable();
	}

	public void preLayout(DeviceContextBase dc) {
		if (!isVisible())
			return;

		layoutWithFontManager(dc);
	}

	/**
	 * Offset location from default coordinates.
	 **/
	public void model2ViewXYOffset(LocationModel info) {
		CellPoint offset = info.getOffset();
		int offsetX = offset.x, offsetY = offset.y;

		if (offsetX == 0 && offsetY == 0)
			return;

		Bounds bounds = m_painter.getBaseChart();
		int axisLength = getAxisLength();
		int X = 0, Y = 0;

		if (m_axisInfo.m_bVerticalForTickLabels) {
			// For example, offsetX 3 on width 500 gives (1500 + 500) / 1000 = 2, and -3 gives -2,
			// because integer division truncates toward zero.
			int tmp = bounds.width;
			// round half away from zero
			X = (offsetX * tmp + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;

			if (m_axisInfo.m_bTickSwitched)
				X = -X;

			// Negated, so a positive model offset gives a negative view displacement.
			Y = -((offsetY * axisLength + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000);
		} else {
			// For a horizontal axis, offsetY runs along the axis length and offsetX across the
			// chart height.
			X = (offsetY * axisLength + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;

			Y = (offsetX * bounds.height + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;

			if (!m_axisInfo.m_bTickSwitched)
				Y = -Y;
		}

		x += X;
		y += Y;
	}

	public void view2ModelXYOffset(LocationModel info) {
		// Measured from the default position stored by setDefaultPosition. An automatic location
		// or an unmoved title stores (0, 0).
		int offsetX = x - m_iDefaultX, offsetY = y - m_iDefaultY;
		int X = 0, Y = 0;

		if (info.isAutoLocation() || (offsetX == 0 && offsetY == 0)) {
			// no offset
		} else {
			Bounds bounds = m_painter.getBaseChart();
			int axisLength = getAxisLength();

			if (m_axisInfo.m_bVerticalForTickLabels) {
				// Inverse rounding: 50 pixels on width 400 gives (50000 + 200) / 400 = 125.
				int tmp = bounds.width;
				// round half away from zero
				X = (offsetX * 1000 + (offsetX >= 0 ? tmp : -tmp) / 2) / tmp;

				if (m_axisInfo.m_bTickSwitched)
					X = -X;

				Y = -((offsetY * 1000 + (offsetY >= 0 ? axisLength : -axisLength) / 2) / axisLength);
			} else {
				Y = (offsetX * 1000 + (offsetX >= 0 ? axisLength : -axisLength) / 2) / axisLength;

				int tmp = bounds.height;
				X = (offsetY * 1000 + (offsetY >= 0 ? tmp : -tmp) / 2) / tmp;

				if (!m_axisInfo.m_bTickSwitched)
					X = -X;
			}
		}

		info.setOffset(X, Y);
	}

	void layoutAtOffset(DeviceContextBase dc, CellPoint offset) {
		if (offset.isEmpty())
			return;

		m_painter.selectFontForLayout(dc, getTitle());

		initBounds(dc);

		// The offset is passed to grow negated. The resulting size caps the layout until m_maxSize
		// returns to (-1, -1).
		grow(-offset.x, -offset.y);

		m_maxSize.set(width, height);

		layoutWithFontManager(dc);

		setDefaultPosition(dc);

		m_maxSize.set(-1, -1);
	}

	void layoutAtDefault(DeviceContextBase dc) {
		// The title spans the axis length along the axis direction.
		if (m_axisInfo.m_bVerticalForTickLabels) {
			y = 0;
			height = getAxisLength();
		} else {
			x = 0;
			width = getAxisLength();
		}

		m_maxSize.set(width, height);

		layoutWithFontManager(dc);

		setDefaultPosition(dc);

		m_maxSize.set(-1, -1);
	}

	void setDefaultPosition(DeviceContextBase dc) {
		CellPoint pt = m_painter.getGlobalPoint();

		m_axisInfo.getTitleCoordinates(dc, pt);

		int X = pt.x;
		int Y = pt.y;

		// Released only after X and Y are copied, because the point belongs to the painter and is
		// shared.
		m_painter.releaseGlobalPoint();

		boolean bHasShadow = getBackDrop().getLineStyle().isShadow();

		// An unswitched vertical title ends at the anchor, moving left by its width and shadow:
		// anchor 100, width 30 and shadow 2 give 68. The cross direction is centred.
		if (m_axisInfo.m_bVerticalForTickLabels) {
			if (!m_axisInfo.m_bTickSwitched) {
				X -= width;
				if (bHasShadow)
					X -= getShadowWidth();
			}

			Y -= halfHeight();
		} else {
			X -= halfWidth();

			if (m_axisInfo.m_bTickSwitched) {
				Y -= height;
				if (bHasShadow)
					Y -= getShadowHeight();
			}
		}

		m_iDefaultX = x = X;
		m_iDefaultY = y = Y;

		// Auto layout writes the position back to the model. Otherwise the stored model offset is
		// applied to the view.
		if (m_painter.m_bAutoLayout)
			view2Model();
		else
			model2View();
	}

	// API selection support functions
	public void delete() {
		m_painter.getHost().getViewSource()
				.deleteAxisTitle(m_axisInfo.m_axis.getType(),
						m_axisInfo.m_axis.getIndex());
	}

	public void getAPISelectionParams(int[] index) {
		m_axisInfo.getAPISelectionParams(index);
	}

	public String getSelectedTip() {
		return m_painter.getRscString(1073741850);
	}

	public short getSelectedType() {
		return 6;
	}
}
