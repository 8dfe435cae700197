/*
 * Radar chart axis whose labels sit beyond the outer end of each spoke of the owning radar group.
 * The creation hooks return null and the coordinate hooks are empty. The init flags fix it as
 * vertical and unreversed, shown only for radar charts. initScale prepares the scale and, when the
 * axis and its labels are visible, selects the label font and draws each label. layoutLabels
 * places each label past its spoke, and getSelectionRgn unions the label rectangles.
 */
package chart;

import app.chart.PlotGroup;

import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.LineSegment;
import com.mirafen.paint.RectRegion;

/**
 * Represents the radar axis.
 */
public class RadarAxis extends AxisBase {

	private app.chart.RadarGroup owner;

	public RadarAxis(app.chart.RadarGroup owner) {
		super(owner.chart);
		this.owner = owner;
	}
	
    public boolean checkType(short type) {
        return type == 0;
    }

	public AxisTitleLayout createTitleInfo() {
		return null;
	}

	public AxisLabelDelegate createDelegate() {
		return null;
	}

	public LineSegment createSegment() {
		return null;
	}

	public void layoutLabels(DeviceContextBase dc, boolean vertical) {
		if (!m_bVisible || !m_bLabelsVisible)
			return;

		int pos;
		
		AxisLabelLevel labelInfos = getMainAxisLabelLevelInfo();
		
		int size = labelInfos.getAxisLabelInfoCount();
		
		RadialAxis r;
		
		LineSegment segment;
		int startX;
		int startY;
		int endX;
		int endY;
		
		// Label i is paired with spoke i of the owner, so there must be at least as many spokes as
		// labels.
		for(int pointIndex = 0; pointIndex < size; pointIndex++ ) {

			r = owner.getGroup(pointIndex);

			segment = r.m_segment;

			startX = segment.x1;
			startY = segment.y1;
			endX = segment.x2;
			endY = segment.y2;

			int dist = r.getLength2D();

			double angle = r.angle;

			// The spoke end is pushed outward by m_iX72 and m_iY72, projected along the spoke
			// angle and rounded by adding 0.5 before the int cast.
			pos = (int)(GeometryUtil.getAdjacent(this.m_painter.m_iX72, angle) + 0.5);
			endX = endX + pos;

			pos = (int)(GeometryUtil.getOpposite(this.m_painter.m_iY72, angle) + 0.5);
			endY = endY + pos;

			// Places the label outside the spoke, using the original start, the extended end, the
			// spoke length and the angle.
			GeometryUtil.positionOutside(labelInfos.getAxisLabelInfo(pointIndex), startX, startY, endX, endY, dist, angle);

		}

	}

	public boolean isReverseOrderForInit() {
		return false;
	}

	public boolean isTickSwitchedForInit() {
		return false;
	}

	public boolean isCrossBetweenForInit() {
		return false;
	}

	public boolean isLabelsSwitchedForInit() {
		return false;
	}

	public boolean isVerticalForInit() {
		return true;
	}

	public boolean isVerticalForTickLabelsForInit() {
		return true;
	}
	
	public boolean isLabelsVisibleForInit() {
		// Labels start visible only for a radar chart whose primary plot group exists and requests
		// radar axis labels.
		if (owner.isRadarChart()) {
			PlotGroup pg = owner.getChart().getPrimaryPlotGroup();
			if (pg != null)
				return pg.isRadarAxisLabels();
		}

		return false;
	}
	
	public boolean isVisibleForInit() {
		return owner.isRadarChart();
	}
	
	public boolean isTitleViewable() {
		return false;
	}
    
    public void getTitleCoordinates(DeviceContextBase dc, CellPoint pt) {
    }

	public void getAxisLineCoordinates(CellPoint p1, CellPoint p2, double angle, boolean ortho) {
	}

	public void getTickCoordinates(CellPoint p1, CellPoint p2, int h, int hl, short method, boolean ortho) {
	}

	public void getLabelCoordinates(CellPoint pt, int old, int newValue) {
	}
	
    public void initScale(DeviceContextBase dc) {

		prepareScale();

		// prepareScale runs even when the axis is hidden; only font selection and label drawing
		// are skipped.
		if (!m_bVisible || !m_bLabelsVisible)
			return;
		
		m_painter.selectFontForLayout(dc, getLabels());
		
		drawLabels(dc);

    }


    public void getGridCoordinates(CellPoint pt1, CellPoint pt2, int p, boolean vertical, boolean onTop) {
    }
    
	private void drawLabels(DeviceContextBase dc) {

		app.chart.ChartLabel label = getLabels();
		
		AxisLabelLevel mainAxisLabelLevelInfo = getMainAxisLabelLevelInfo();
		
		int size = mainAxisLabelLevelInfo.getAxisLabelInfoCount();
		
        AxisLabelInfo labelInfo;
		// Every label is drawn with the same label format, using the text and position held in its
		// layout info.
		for(int labelIndex = 0; labelIndex < size; labelIndex++) {

			labelInfo = mainAxisLabelLevelInfo.getAxisLabelInfo(labelIndex);
			
			m_painter.drawLabelText(dc, label,
				labelInfo,
				labelInfo.text, 30,
				48,
				-1, true, true);
		}

	}

	public String getSelectedTip() { return m_painter.getRscString(1073741847); }
	
	public void getSelectionRgn(RectRegion rgn) {
		
		AxisLabelLevel labelInfos = getMainAxisLabelLevelInfo();
		int size = labelInfos.getAxisLabelInfoCount();

		// Walks the labels from last to first and adds each rectangle to the region; with no
		// labels the region is unchanged.
		while(size-- > 0)
			app.chart.SelectionInfo.addRectRegion(rgn, labelInfos.getAxisLabelInfo(size));			
		
	}
	

}
