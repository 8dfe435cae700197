/*
 * Serializes a spreadsheet chart shape into a DrawingML chart part (a c:chartSpace document)
 * through an XmlWriter. SerializeChart stores the chart shape, its data source, the owning book
 * and the plot's 3D flag in fields, then walks the model from the top down: the chart body with
 * its title and 3D surfaces, then the plot area with one chart element per plot group followed by
 * the axes, then the legend, text properties, print settings, pivot extensions and user shapes.
 * Series data is written either as literal point values or as cell-reference formulas read from
 * the range data source. Fills, lines, markers and label formats all pass through
 * writeShapeProperties and writeTxPr, and colours are resolved through the chart shape's palette.
 */
package com.mirafen.ss;

import xml.XmlUtil;
import chart.Axis;
import com.mirafen.spreadsheet.ChartDataBase;
import com.mirafen.spreadsheet.ChartRangeData;
import chart.Axes;
import app.chart.BackDrop;
import app.chart.RWLineBase;
import app.chart.ChartLabel;
import app.chart.ChartModel;
import app.chart.ChartSelection;
import app.chart.DataPoint;
import chart.DataSource;
import chart.ErrorBar;
import app.chart.FormattedChartItem;
import chart.LegendLayout;
import chart.LegendItem;
import app.chart.LocationModel;
import app.chart.Plot;
import app.chart.PlotGroup;
import chart.AxisScale;
import app.chart.Series;
import app.chart.SeriesMarkerData;
import chart.SeriesScale;
import app.chart.TextLabel;
import chart.View3DSettings;
import chart.TimeScale;
import chart.TrendLine;
import chart.StockBars;
import chart.ValueScale;

import pivot.PivotRangeSource;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Fill;
import com.mirafen.paint.Pen;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.StringUtil;
import com.mirafen.util.ValueArray;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.XmlWriter;

import java.io.StringWriter;

/**
 * Holds per-call state in instance fields that SerializeChart overwrites on each call, so one
 * instance writes one chart at a time.
 */
public class ChartXmlWriter {
	/**
	 * The chart shape being written. It is set by SerializeChart, and colorHex reads the palette
	 * from it.
	 */
	private com.mirafen.spreadsheet.ChartShape _ChartControl;
	/**
	 * Data source of the chart. Later methods cast it to ChartRangeData or ChartDataBase, so every
	 * series and title lookup depends on it supporting those casts.
	 */
	private DataSource _DataSource;
	/**
	 * Book of the sheet that hosts the chart, handed to each TextBodyWriter.
	 */
	private Book _book;
	/**
	 * Plot-wide 3D flag, captured once per call. Pie and line charts pick their 3D element from
	 * it, and it suppresses data-label positions; bar, area and surface groups ask their own plot
	 * group instead.
	 */
	private boolean _3d;

	/**
	 * Data-label position names indexed by the position code minus one: code 1 gives "outEnd",
	 * code 3 gives "ctr", and code 9 gives "bestFit". Code 0 writes no c:dLblPos at all.
	 */
	private static String[] posType = {"outEnd", "inEnd", "ctr", "inBase",
		"t", "b", "l", "r", "bestFit" } ;
	
	/**
	 *	Serialize this Chart object into Xml format.
	 *	@param sw StringWriter to serialize to.
	 *	@param cc ChartControl - The Chart control object.
	 */
	public void SerializeChart(StringWriter sw, com.mirafen.spreadsheet.ChartShape cc) {
		// The fields are assigned before any output, so every helper below sees this call's chart.
		XmlWriter xmlWriter = new XmlWriter(sw);

		Sheet sheet = Sheet.fromDrawingClient(cc.m_dg.getClient());
		_book = sheet.getBook();

		// The data source is fetched and prepared, and the chart is prepared for file output,
		// before any value is read from them.
		_DataSource = cc.getDataSource();
		
		((ChartRangeData)_DataSource).prepare();

		cc.getChart().prepareForFile();
		
		_ChartControl = cc;

		// The flag is taken from the plot as a whole, not from any single plot group.
		_3d = (_ChartControl.getChart().getPlot().do3Dimensional());
		
		// Root element and the three namespace prefixes c, a and r that every element below uses.
		xmlWriter.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		xmlWriter.startElement("c:chartSpace");
		xmlWriter.writeAttribute("xmlns:c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
		xmlWriter.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
		xmlWriter.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
		// Fixed values: the 1900 date system, the en-US language and square corners, whatever the
		// chart holds.
		xmlWriter.writeElement("c:date1904", "val", "0");
		xmlWriter.writeElement("c:lang", "val", "en-US");
		xmlWriter.writeElement("c:roundedCorners", "val", "0");
			
		// A style of 0 leaves c:style out.
		int chartStyle = cc.getStyle();
		if (chartStyle != 0)
		{
			xmlWriter.writeElement("c:style", "val", String.valueOf(chartStyle));
		}
		
		// Stored alternate-content and pivot-source markup is copied ahead of the chart body.
		writeAlternateContent(cc, xmlWriter);
		
		writePivotSource(cc, xmlWriter);
		
		writeChartBody(cc, xmlWriter);
		
		// The chart-area fill and text properties come from the chart's own label and follow the
		// c:chart element.
		writeLabelFill(_ChartControl.getChart().m_label, xmlWriter);
		writeTxPr(_ChartControl.getChart().m_label, xmlWriter);
		
		// Print settings are skipped when the chart sits on a chart sheet.
		if (!sheet.isChartSheet())
			writePrintSettings(_ChartControl.getChart().getPrintInfo(), xmlWriter);
		
		writePivotExtensions(cc, xmlWriter);

		writeUserShapes(cc, xmlWriter);
		
		// Closes c:chartSpace.
		xmlWriter.finishElement();
	}

	/**
	 * Copies the chart's stored alternate-content markup unchanged when it is present, and writes
	 * nothing when it is null.
	 */
	private void writeAlternateContent(com.mirafen.spreadsheet.ChartShape cc, XmlWriter xmlWriter) {
		String str = cc.getChart().getAlternateContent();
		if (str != null)
			xmlWriter.write(str, true);
	}

	/**
	 * Whenever the chart has a user-shape relationship, emits a user-shapes reference with the
	 * fixed relationship id rId1, so the part holding the shapes must be related under that id.
	 */
	private void writeUserShapes(com.mirafen.spreadsheet.ChartShape cc, XmlWriter xmlWriter) {
		if (cc.getChart().getUserShapeRel() != null)
			xmlWriter.writeElement("c:userShapes", "r:id", "rId1");
	}

	/**
	 * Writes any stored pivot-source markup verbatim. Then, when the chart has a pivot source,
	 * writes a c:pivotSource whose name is built from the host sheet and the pivot name.
	 */
	private void writePivotSource(com.mirafen.spreadsheet.ChartShape cc, XmlWriter xmlWriter) {		
		String str = cc.getChart().getPivotSourceText();
		if (str != null)
			xmlWriter.write(str, true);
		
		PivotRangeSource prs = cc.getChart().getPivotSource();
		Sheet sheet = Sheet.fromDrawingClient(cc.m_dg.getClient());
		
		if (prs != null) {
			// Example: sheet "Sales" with pivot "Pivot1" gives "[0]Sales!Pivot1".
			String sPivotSourceName =  "[0]" + sheet.getName() + "!" + prs.getName() ;
			xmlWriter.startElement("c:pivotSource");
			xmlWriter.writeElementValue("c:name", sPivotSourceName);
			
			xmlWriter.finishElement();
		}		
	}

	/**
	 * For pivot-backed charts, appends a fixed c:extLst whose pivot drop-zone options are all set
	 * to 1. The markup is a literal string and is not built from chart state.
	 */
	private void writePivotExtensions(com.mirafen.spreadsheet.ChartShape cc, XmlWriter xmlWriter) {
		PivotRangeSource pivotSource = cc.getChart().getPivotSource();
		if (pivotSource != null) {
			xmlWriter.write("<c:extLst>" +
					"<c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/chart\">" +
					"<c14:pivotOptions><c14:dropZoneFilter val=\"1\" /><c14:dropZoneCategories val=\"1\" /><c14:dropZoneData val=\"1\" /><c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible val=\"1\" /></c14:pivotOptions>" +
	                "</c:ext>" +	    
	                "</c:extLst>");
		}
	}

	/**
	 * Copies stored pivot-format markup verbatim. writeChartBody calls it right after the title.
	 */
	private void writePivotFormats(com.mirafen.spreadsheet.ChartShape cc, XmlWriter xmlWriter) {
		String str = cc.getChart().getPivotFmtsText();
		if (str != null)
			xmlWriter.write(str, true);
	}

	/**
	 * Wraps the margins and then the page setup in c:printSettings, writing raw markup strings
	 * rather than start/finish calls.
	 */
	private void writePrintSettings(PrintInfo printOptions, XmlWriter h) {
		h.write("<c:printSettings>");
		writePageMargins(printOptions, h);
		writePageSetup(printOptions, h);
		h.write("</c:printSettings>");
	}

	/**
	 * Each margin is written in Java's default string form of the value its PrintInfo getter
	 * returns.
	 */
	private void writePageMargins(PrintInfo printOptions, XmlWriter h) {
		h.write("<c:pageMargins ");
		h.write("b=\"" + printOptions.getBottomMargin() + "\" ");
		h.write("l=\"" + printOptions.getLeftMargin()  + "\" ");
		h.write("r=\"" + printOptions.getRightMargin()  + "\" ");
		h.write("t=\"" + printOptions.getTopMargin()  + "\" ");
		h.write("header=\"" + printOptions.getHeaderMargin()  + "\" ");
		h.write("footer=\"" + printOptions.getFooterMargin()  + "\" ");		
		h.write("/>"); 
	}

	/**
	 * Writes c:pageSetup with only those attributes that differ from the defaults, which are
	 * letter paper, first page 1, landscape, colour, automatic numbering, unset resolution and one
	 * copy.
	 */
	private void writePageSetup(PrintInfo printOptions, XmlWriter h) {
		
		h.write("<c:pageSetup ");		
		short paperType = printOptions.getPaperSize();
		if (paperType != PrintInfo.kPaperLetter) {
			h.write("paperSize=\"" + paperType + "\" ");
		}
		int firstPage = printOptions.getStartPageNumber();
		if (firstPage > 1)
			h.write("firstPageNumber=\"" + firstPage  + "\" ");
		// Only portrait is written; a landscape setup leaves the orientation attribute out.
		if (!printOptions.isLandscape())
			h.write("orientation=\"portrait\" ");
		if (printOptions.isNoColor())
			h.write("blackAndWhite=\"1\" ");
		// useFirstPageNumber is set when automatic page numbering is off.
		if (!printOptions.isAutoPageNumbering())
			h.write("useFirstPageNumber=\"1\" ");
		// The resolution fields are read directly. Zero or negative values omit the dpi
		// attributes.
		short res = printOptions.m_sRes;
		if (res > 0)
			h.write("horizontalDpi=\"" + res  + "\" ");
		short verRes = printOptions.m_sVRes;
		if (verRes > 0)
			h.write("verticalDpi=\"" + verRes  + "\" ");

		// A copy count of one or less is left out.
		int numCopies = printOptions.getNumCopies();
		if (numCopies > 1)
			h.write("copies=\"" + numCopies  + "\" ");
		
		h.write("/>"); 
	}

	/**
	 * Writes c:chart in this order: title, auto-title flag, pivot formats, 3D view and surfaces,
	 * plot area, legend, visible-only flag and blank handling.
	 */
	private void writeChartBody(com.mirafen.spreadsheet.ChartShape chartControl,
			XmlWriter xmlWriter) {
		
		xmlWriter.startElement("c:chart");
		
		// The data source title serves as the auto title. When that title is null or empty,
		// c:autoTitleDeleted is set even if a visible title label is still written.
		String autoTitle = ((ChartDataBase)_DataSource).getTitle();
		
		writeTitle(_ChartControl.getChart().getTitle(), xmlWriter, autoTitle);

		if (StringUtil.isNullOrEmpty(((ChartDataBase)_DataSource).getTitle(), false)) {
			xmlWriter.writeElement("c:autoTitleDeleted", "val", "1");
		}

		writePivotFormats(chartControl, xmlWriter);
		
		// Floor, side wall and back wall are written only for 3D plots. Both walls take their fill
		// from the plot's single wall backdrop.
		if (_3d) {
			writeView3D(_ChartControl.getChart().getPlot().getThreed(), xmlWriter);

			// floor, side wall, back wall.
			xmlWriter.startElement("c:floor");
			writeBackDropFill(_ChartControl.getChart().getPlot().getFloor(), xmlWriter);
			xmlWriter.finishElement();
			
			xmlWriter.startElement("c:sideWall");
			writeBackDropFill(_ChartControl.getChart().getPlot().getWalls(), xmlWriter);
			xmlWriter.finishElement();
			
			xmlWriter.startElement("c:backWall");
			writeBackDropFill(_ChartControl.getChart().getPlot().getWalls(), xmlWriter);
			xmlWriter.finishElement();
		}
		
		writePlotArea(_ChartControl.getChart().getPlot(), xmlWriter);

		writeLegend(_ChartControl.getChart().getLegend(), xmlWriter);
		
		// plotVisOnly appears only when the flag is set.
		if (chartControl.getChartModel().isPlotVisibleValuesOnly())
			xmlWriter.writeElement("c:plotVisOnly", "val", "1");		

		// The empty-value type code is mapped through blanksAsValue.
		xmlWriter.writeElement("c:dispBlanksAs", "val", blanksAsValue(chartControl.getChartModel().getPlotEmptyValuesType()));		

		xmlWriter.finishElement();		
	}
	
	/**
	 * Maps the plot-empty-values code: 0 is gap, 1 is zero and 2 is span. Any other code returns
	 * null.
	 */
	private String blanksAsValue(int plotEmptyValuesType) {
		switch (plotEmptyValuesType)
		{
			case 0 : return "gap";				
			case 1 : return "zero";
			case 2 : return "span";
		}
		return null;
	}


	/**
	 * The title contains its text, its layout, c:overlay when the label's bOverLay is set, and
	 * then its fill. Axis titles also come through here, with the data source's axis title as the
	 * auto title.
	 */
	private void writeTitle(TextLabel label, XmlWriter xmlWriter, String autoTitle) {
		// If need to show title.
		if ((autoTitle != null && autoTitle.length() > 0) || label.isVisible()) {
			xmlWriter.startElement("c:title");
			writeTitleText(label, xmlWriter, autoTitle);
			writeLayout(label, xmlWriter);
			// bOverLay is a tri-state Boolean, and null omits c:overlay.
			if (label.bOverLay != null ) {
				xmlWriter.startElement("c:overlay");
				xmlWriter.writeAttribute("val", label.bOverLay.booleanValue() );
				xmlWriter.finishElement();
			}
			writeLabelFill(label, xmlWriter);
			
			xmlWriter.finishElement();
		}
	}

	/**
	 * 
	 * @param plot - Chart model group.
	 * @param xmlWriter - output stream.
	 */
	private void writePlotArea(Plot plot, XmlWriter xmlWriter) {
		// The layout comes from the plot's label. It is followed by one chart element per plot
		// group and then by the axes.
		xmlWriter.startElement("c:plotArea");
		writeLayout(plot.m_label, xmlWriter);

		// Any pie, doughnut or of-pie group sets this to false, and then no axes are written for
		// the whole plot.
		boolean twoAxisGroups = true;
		// Groups are written in list order. Codes 5 and 12, and any code above 13, match no case
		// and write nothing.
		int plotGroupCount = plot.getPlotGroups(false).getSize();		
		for (int i = 0; i < plotGroupCount; i++) {
			PlotGroup ag_temp = (PlotGroup) plot.getPlotGroups(false).getObject(i);
						
			switch (ag_temp.getType()) {
				case 0 : 					
				case 4 : 					
					// Codes 0 and 4 both become a bar chart. Code 0 is passed as vertical
					// (columns) and code 4 as horizontal bars.
					writeBarChart(ag_temp, xmlWriter, ag_temp.getType() == 0);
					break;
					
				case 1 : 
					writeLineChart(ag_temp, xmlWriter);
					break;

				case 2 : 
				case 3 : 
					writeAreaChart(ag_temp, xmlWriter);
					break;
					
				case 6 : 
					twoAxisGroups = false;
					writePieChart(ag_temp, xmlWriter);
					break;

				case 7 : 
					twoAxisGroups = false;
					writeDoughnutChart(ag_temp, xmlWriter);
					break;

				case 8 : 				
					writeScatterChart(ag_temp, xmlWriter);
					break;

				case 9 : 				
					writeBubbleChart(ag_temp, xmlWriter);
					break;
					
				case 10 : 
					twoAxisGroups = false;
					writeOfPieChart(ag_temp, xmlWriter);
					break;
					
				case 11 : 
					writeRadarChart(ag_temp, xmlWriter);
					break;

				case 13 : 
					writeSurfaceChart(ag_temp, xmlWriter);
					break;
			}
		}

		// Axis group 0 is written whenever axes apply. Group 1 is written only when the plot has
		// more than one axis group.
		if (twoAxisGroups) {
			writeAxes(plot.getAxesImpl(0), xmlWriter);
			if ( plot.getAxesCount() > 1 )
				writeAxes(plot.getAxesImpl(1), xmlWriter);
		}		
				
		// The plot-area fill is written only when its backdrop is not the default.
		if (!plot.m_label.isDefaultBackDropFormat(false))
			writeLabelFill(plot.m_label, xmlWriter);
		
		writeChartModel(plot.m_chart, xmlWriter);
			
		xmlWriter.finishElement(); //c:plotArea
	}

	private void writeChartModel(ChartModel chartModel, XmlWriter xmlWriter) {
		// Not written to the file.
	}

	/**
	 * Always writes c:layout. The c:manualLayout inside appears only when the location or the size
	 * is not automatic.
	 */
	private void writeLayout(ChartLabel label, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:layout");

		// checkLocation is read before the location is used. When it returns false, the location
		// is cleared after writing, so the label's location is emitted once and then reset.
		boolean keepLocation = label.checkLocation(); 
		LocationModel.RWLocation location = label.getLocation().getRWLocation();
		
		// Is there a location provided?
		if ((!location.isAutoLocation()) || (!location.isAutoSize())) {
			xmlWriter.startElement("c:manualLayout");		

			// Offset locations write only the x and y offsets, with no modes, target or size.
			if (location.usesOffset()) {
				xmlWriter.startElement("c:x");
				xmlWriter.writeAttribute("val", location.getXOffset());
				xmlWriter.finishElement();
				
				xmlWriter.startElement("c:y");
				xmlWriter.writeAttribute("val", location.getYOffset());
				xmlWriter.finishElement();
			} else {
				// Is this an inner layout?
				if (location.isInner()) {
					xmlWriter.startElement("c:layoutTarget");
					xmlWriter.writeAttribute("val", "inner");
					xmlWriter.finishElement();
				}
				
				// Both modes are fixed to edge, so x and y are written as absolute positions from
				// the location.
				if ((!location.isAutoLocation()) || (!location.isAutoSize()) ) {
					xmlWriter.startElement("c:xMode");
					xmlWriter.writeAttribute("val", "edge");
					xmlWriter.finishElement();

					xmlWriter.startElement("c:yMode");
					xmlWriter.writeAttribute("val", "edge");
					xmlWriter.finishElement();

					xmlWriter.startElement("c:x");
					xmlWriter.writeAttribute("val", location.getX());
					xmlWriter.finishElement();
					
					xmlWriter.startElement("c:y");
					xmlWriter.writeAttribute("val", location.getY());
					xmlWriter.finishElement();
					
				}

				// Width and height follow only when the size is manual.
				if (!location.isAutoSize()) {
					xmlWriter.startElement("c:w");
					xmlWriter.writeAttribute("val", location.getWidth());
					xmlWriter.finishElement();
					
					xmlWriter.startElement("c:h");
					xmlWriter.writeAttribute("val", location.getHeight());
					xmlWriter.finishElement();					
				}
			}
			xmlWriter.finishElement();
		}
		
		if (!keepLocation)
			label.clearLocation();
		
		xmlWriter.finishElement();
	}

	private void writeScatterChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:scatterChart");
		// The scatter style is always lineMarker, regardless of the group's settings.
		xmlWriter.writeElement("c:scatterStyle", "val", "lineMarker");
		
		//Vary Colors.
		writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		writeAxIds(agTemp, xmlWriter);
		
		xmlWriter.finishElement();
	}

	/**
	 * Doughnut groups carry no axis ids. The start angle and the hole percentage are written every
	 * time.
	 */
	private void writeDoughnutChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:doughnutChart");

		// Vary Colors.
		writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		// First Slice Angle
		xmlWriter.writeElement("c:firstSliceAng", "val", String.valueOf(agTemp.getStartAngle()));

		// Doughnut hole size.
		xmlWriter.writeElement("c:holeSize", "val", String.valueOf(agTemp.getDoughnutPercent()));		
		
		xmlWriter.finishElement();
	}
	
	private void writeBubbleChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:bubbleChart");

		//Vary Colors.
		writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		// The bubble size scale comes from the group, and negative bubbles are always shown.
		xmlWriter.writeElement("c:bubbleScale", "val", String.valueOf(
				agTemp.getBubbleSize()));
				
		xmlWriter.writeElement("c:showNegBubbles", "val", "1");
		
		writeAxIds(agTemp, xmlWriter);
		
		xmlWriter.finishElement();
	}

	private void writeOfPieChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		// Auto split is read first because it decides both the split-type text and whether a split
		// position follows.
		boolean bopopAutoSplit = agTemp.isBOPPOPAutoSplit();
		xmlWriter.startElement("c:ofPieChart");
		
		xmlWriter.writeElement("c:ofPieType", "val", agTemp.isBOPPOPTypeBar() ? "bar" : "pie" );

		//Vary Colors.
		writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);		

		writeGapWidth(agTemp, xmlWriter);		

		int bopopSplitType = agTemp.getBOPPOPSplitType();
		// Split type 0 writes no c:splitType and, since no case below matches 0, no position
		// either. Example: type 2 with auto split off writes splitType "pos" and splitPos from
		// getBOPPOPSplitPosition; with auto split on, it writes "auto" and no position.
		if (bopopSplitType != 0) {
			xmlWriter.writeElement("c:splitType", "val", bopopAutoSplit ? "auto" : splitTypeName(bopopSplitType));			
		}
		if (!bopopAutoSplit) {
			switch (bopopSplitType) {
				case 1: xmlWriter.writeElement("c:splitPos", "val", String.valueOf(agTemp.getBOPPOPSplitPercent())); break;
				case 2: xmlWriter.writeElement("c:splitPos", "val", String.valueOf(agTemp.getBOPPOPSplitPosition())); break;
				case 3: xmlWriter.writeElement("c:splitPos", "val", String.valueOf(agTemp.getBOPPOPSplitValue())); break;
				case 4: 
					xmlWriter.startElement("c:custSplit");
					// Custom split marks are checked against the point count of series 0 only.
					// Each point flagged by isCustomSplit gets a c:secondPiePt holding its index.
					int posCount = agTemp.getSeries(0).getDataPointCount();
					for(int i = 0; i < posCount; i++) {
						if (agTemp.isCustomSplit(i))
							xmlWriter.writeElement("c:secondPiePt", "val", String.valueOf(i));
					}
					xmlWriter.finishElement();
				break;
			}
		}
		
		// Second Plot Size – The size in percent of the second plot relative to the first plot.
		xmlWriter.writeElement("c:secondPieSize", "val", String.valueOf(agTemp.getBOPPOPSizePercent()));		

		// Series lines
		writeOptionalLine("c:serLines", agTemp.getSeriesLines(), xmlWriter);

		xmlWriter.finishElement();
	}

	/**
	 * Code 1 gives percent, 2 gives pos, 3 gives val and 4 gives cust; any other code gives null.
	 */
	private String splitTypeName(int bopopSplitType) {
		switch(bopopSplitType) {
			case 1: return "percent";
			case 2: return "pos";
			case 3: return "val";
			case 4: return "cust";
		}
		return null;
	}

	private void writePieChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		// 3D follows the plot-wide _3d flag, and the first-slice angle is omitted for
		// c:pie3DChart.
		boolean pie3d = _3d;
		xmlWriter.startElement(pie3d ? "c:pie3DChart" : "c:pieChart");

		//Vary Colors.
		writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		// First Slice Angle. 2D pie charts only.
		if (!pie3d)
			xmlWriter.writeElement("c:firstSliceAng", "val", String.valueOf(agTemp.getStartAngle()));
		
		xmlWriter.finishElement();
	}

	private void writeLineChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		boolean line3d = _3d;
		// A group whose doPercent() returns true is written as c:stockChart, which gets no
		// grouping, no vary-colours and no marker flag. Otherwise 3D is taken from the plot-wide
		// flag.
		boolean stock = agTemp.doPercent();
		
		xmlWriter.startElement(stock ? "c:stockChart" : line3d ? "c:line3DChart" : "c:lineChart" );

		// Grouping.
		if (!stock)
			writeGrouping(agTemp, xmlWriter);

		//Vary Colors.
		if (!stock)
			writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		// Marker. 2D line charts only.
		if ( (!line3d) && (!stock) )
			xmlWriter.writeElement("c:marker", "val", "1");

		// Drop Lines.
		writeOptionalLine("c:dropLines", agTemp.getStockDropLines(), xmlWriter);
		
		// Gap Depth.  Just 3D
		if (line3d) 
			xmlWriter.writeElement("c:gapDepth", "val", String.valueOf(agTemp.getGapDepth()));
		
		// High- Low Lines.
		if (!agTemp.do3Dimensional())
			writeOptionalLine("c:hiLowLines", agTemp.getStockHighLowLines(), xmlWriter);
		
		// Up/down bars are written only for 2D groups whose bars are visible.
		writeUpDownBars(agTemp, xmlWriter);

		// Axis ids
		writeAxIds(agTemp, xmlWriter);
		
		xmlWriter.finishElement();
	}

	private void writeRadarChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		boolean radar3d = _3d;
		boolean stock = agTemp.doPercent();
		
		xmlWriter.startElement("c:radarChart" );

		// The radar style name comes from m_nRadarStyle. Vary-colours is skipped when doPercent()
		// is true, as it is for stock line groups.
		xmlWriter.writeElement("c:radarStyle", "val", radarStyleName(agTemp.m_nRadarStyle));
		
		//Vary Colors.
		if (!stock)
			writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		// Axis ids
		writeAxIds(agTemp, xmlWriter);
		
		xmlWriter.finishElement();
	}
	
	private void writeSurfaceChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		// Unlike pie and line charts, a surface group takes its 3D choice from its own
		// is3Dimensional(). The wireframe flag is written only when set.
		boolean surface3d = agTemp.is3Dimensional(); 
		boolean stock = agTemp.doPercent();
		
		xmlWriter.startElement(surface3d ? "c:surface3DChart" : "c:surfaceChart" );

		if (agTemp.m_bWireframe)
			xmlWriter.writeElement("c:wireframe", "val", "1");
		
		// Series
		writeSeriesList(agTemp, xmlWriter);

		// Axis ids
		writeAxIds(agTemp, xmlWriter);
		
		xmlWriter.finishElement();
	}
	
	/**
	 * Code 1 gives marker, code 2 gives standard, and any other code gives filled.
	 */
	private String radarStyleName(int radarType) {
		switch (radarType) {
			case 1: return "marker";
			case 2: return "standard";
			default: return "filled";
		}
	}

	private void writeAreaChart(PlotGroup agTemp, XmlWriter xmlWriter) {
		// 3D comes from the group's own do3Dimensional(), not from the plot-wide flag. Gap depth
		// follows only in 3D.
		boolean area3d = agTemp.do3Dimensional();

		xmlWriter.startElement(area3d ? "c:area3DChart" : "c:areaChart" );

		// Grouping.
		writeGrouping(agTemp, xmlWriter);

		//Vary Colors.
		writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		// Drop Lines.
		writeOptionalLine("c:dropLines", agTemp.getStockDropLines(), xmlWriter);
		
		// Gap Depth.  Just 3D
		if (area3d) 
			xmlWriter.writeElement("c:gapDepth", "val", String.valueOf(agTemp.getGapDepth()));

		// Axis ids
		writeAxIds(agTemp, xmlWriter);
		
		xmlWriter.finishElement();
	}

	/**
	 * Write the Xml declaration for a bar Plot
	 * @param agTemp - Plot being written
	 * @param xmlWriter - Xlsx writer.
	 * @param bVertical - true for Column, false for Bars (horizontal)
	 */
	private void writeBarChart(PlotGroup agTemp, XmlWriter xmlWriter, boolean bVertical) {
		String s = null;
		boolean bar3d = agTemp.do3Dimensional();
	
		xmlWriter.startElement(bar3d ? "c:bar3DChart" : "c:barChart" );

		xmlWriter.writeElement("c:barDir", "val", bVertical ? "col" : "bar");

		// Grouping. 
		if (agTemp.isStacked()) {
			// Grouping precedence: stacked (percent or plain) wins over clustered, which wins over
			// standard. For example, a group that is stacked, clustered and percent writes
			// percentStacked.
			if (agTemp.isPercent())
				s = "percentStacked";
			else
				s = "stacked";
		} else if (agTemp.isClustered())
			s = "clustered";
		else
			s = "standard";
		
		xmlWriter.writeElement("c:grouping", "val", s);
		
		//Vary Colors.
		writeVaryColors(agTemp, xmlWriter);

		// Series
		writeSeriesList(agTemp, xmlWriter);

		writeGapWidth(agTemp, xmlWriter);

		// Gap Depth.  Just 3D
		if (bar3d) 
			xmlWriter.writeElement("c:gapDepth", "val", String.valueOf(agTemp.getGapDepth()));
		
		// Overlap
		int ratio = agTemp.getBarGapRatio();
		// Overlap is the negated gap ratio: a ratio of 25 writes -25, and a ratio of -100 writes
		// 100. A ratio of zero omits the element.
		if (ratio != 0)
			xmlWriter.writeElement("c:overlap", "val", String.valueOf(-ratio));
		
		// Serie lines
		writeOptionalLine("c:serLines", agTemp.getSeriesLines(), xmlWriter);

		// Axis ids
		writeAxIds(agTemp, xmlWriter);
		
		xmlWriter.finishElement();
	}

	/**
	 * c:varyColors is written only when the group has the flag set.
	 */
	private void writeVaryColors(PlotGroup agTemp, XmlWriter xmlWriter) {
		if (agTemp.isVaryColors())
			xmlWriter.writeElement("c:varyColors", "val", "1");
	}

	private void writeGapWidth(PlotGroup agTemp, XmlWriter xmlWriter) {
		int gapWidth = agTemp.getGapWidth();
		// A gap width of 150 is omitted; any other value, including 0, is written.
		if (gapWidth != 150)
			xmlWriter.writeElement("c:gapWidth", "val", String.valueOf(gapWidth));
	}

	private void writeSeriesList(PlotGroup agTemp, XmlWriter xmlWriter) {
		int nSeriesCount = agTemp.getSeriesCount();
		// Series are written in index order, from 0 up to the group's series count.
		for (int i = 0; i < nSeriesCount; i++) {
			writeSeries(agTemp.getSeries(i), xmlWriter);
		}  		
	}

	private void writeSeries(Series as, XmlWriter xmlWriter) {
		// The series type code decides which elements apply. For example, types 8 and 9 use c:xVal
		// and c:yVal, and type 9 adds bubble sizes.
		short agType = as.getType();
		
		xmlWriter.startElement("c:ser");

		// Stores order series drawn. For VaryColors on "Types".
		xmlWriter.startElement("c:idx");
		xmlWriter.writeAttribute("val", as.getIndex());
		xmlWriter.finishElement();

		// Stores order series drawn. For VaryColors on "Types".
		xmlWriter.startElement("c:order");
		xmlWriter.writeAttribute("val", as.getDisplayOrder());
		xmlWriter.finishElement();
		
		// Check if Series Name present. 
		ChartRangeData ds = (ChartRangeData)_DataSource;
		// The name comes from the data-source series with this series' index. The text of point 0
		// is a reference formula, and getFirstText is a literal name. When the reference text is
		// null, the literal goes into c:v; otherwise a c:strRef is written.
		String valueFormat = ds.getSeries(as.getIndex()).getPoint(0).getText(true);
		String formula = ds.getSeries(as.getIndex()).getFirstText();
		if ( StringUtil.isNotNullOrEmpty(valueFormat, false) || 
				StringUtil.isNotNullOrEmpty(formula, false)) {
			xmlWriter.startElement("c:tx");
			if (valueFormat == null) {
				// <v>Series1</v>
				xmlWriter.writeElementValue("c:v", formula);			
			} else
				writeStrRef(valueFormat, xmlWriter);
			xmlWriter.finishElement();
		}

		// Get series Format
		writeBackDropFill(as.getBackDrop(), xmlWriter);

		// Check for specifics depending on the series type.
		switch (agType) {
			// Types 0, 4 and 9 may carry invertIfNegative, types 1 and 8 a series marker, and
			// types 6 and 7 an explosion. The explosion is written only when it is not the
			// default.
			case 0 :
			case 4 :
			case 9 :
				if (as.isInvertNegative()) {
					xmlWriter.startElement("c:invertIfNegative");
					xmlWriter.writeAttribute("val", "1");
					xmlWriter.finishElement();
				}				
				break;

			case 1 :
			case 8 :
				if (!as.isDefaultMarker())
					writeMarker(as.m_marker, xmlWriter, as.getIndex());
				break;

			case 6 :
			case 7 :
				if (!as.isDefaultExplosion())
					xmlWriter.writeElement("c:explosion", "val", String.valueOf(as.getExplosion()));
			default:
				break;
		}

		// Write Data Points
		writeDataPoints(as, xmlWriter);

		// Data Labels
		writeDataLabels(as, xmlWriter);

		//Write Trend Lines		
		int trendLines = as.getTrendLineCount();
		for(int i = 0; i < trendLines; ++i) {
			writeTrendline(as.getTrendLineImpl(i), xmlWriter);
		}

		// Error Bars.
		// vertical.
		writeErrBars(as.getErrorBarsImpl(2), as.getErrorBarsImpl(3), "y", xmlWriter);
		// horizontal
		writeErrBars(as.getErrorBarsImpl(0), as.getErrorBarsImpl(1), "x", xmlWriter);
		
		//Get Categories, check for Numbers or Strings
		String labels = "c:cat";
		// Scatter (8) and bubble (9) series put their x data in c:xVal; other series use c:cat.
		// Data slot 2 holds categories or x values, slot 1 the y values, and slot 3 the bubble
		// sizes. Each slot's numeric or text type is read from series 0 of the data source and
		// applied to every series.
		if ((agType == 8 || agType == 9) ) {
			labels = "c:xVal";
		}

		// Write categories, either category, x Values, or Series values.
		writeCategoryOrValues(as, labels, 2, 
				((ChartRangeData)_DataSource).getValueType(0, 2), xmlWriter);
		
		// Write y chart values
		writeCategoryOrValues(as, (agType == 8)   || 
				                  (agType == 9)    ? "c:yVal"   : "c:val",
				                  1,                                        
				                  ((ChartRangeData)_DataSource).getValueType(0, 1), 
				                  xmlWriter);

		// If a Bubble Chart...
		if (agType == 9)
		{
			// Only bubble series (type 9) add the size slot.
			writeCategoryOrValues(as, "c:bubbleSize",  3, 
					((ChartRangeData)_DataSource).getValueType(0, 3), xmlWriter);
		}

		// If a Bubble, Radar, or Surface chart, write the Bubble3D element.
		if ( (agType == 9 || agType == 11 || agType == 13) &&
					as.m_bBubble3D )
			xmlWriter.writeElement( "c:bubble3D", "val", "1");

		
		// If a special 3D bar chart (might be made of cylinders or what ever...)
		boolean cylinder = as.isCylinder();
		// When both flags are set the shape is written as cone. For example, cylinder true with
		// pyramid false gives "cylinder".
		boolean pyramid = as.isPyramid();
		if (cylinder || pyramid) {
			xmlWriter.writeElement("c:shape", "val", cylinder && pyramid ? "cone" : cylinder ? "cylinder" : "pyramid");
		}
		
		// If a line or scatter chart
		if ( (agType == 1) ||
				 (agType == 8) ) {
			// Line (1) and scatter (8) series always write c:smooth, as either 0 or 1.
			xmlWriter.writeElement("c:smooth", "val", as.isSmoothedLine() ? "1" : "0");			
		}

		
		// Closes c:ser after all optional children, keeping the order used above.
		xmlWriter.finishElement();  // c:ser.
	}

	/**
	 * The formula text is XML-encoded before it is passed to writeElementValue. This is used for
	 * series names and for text references.
	 */
	private void writeStrRef(String valueFormat, XmlWriter xmlWriter) {
		xmlWriter.startElement("c:strRef");
		valueFormat = XmlUtil.encodeXML(valueFormat);
		xmlWriter.writeElementValue("c:f", valueFormat);
		xmlWriter.finishElement();
	}

	// Used for Series, not Data Points
	private void writeMarker(SeriesMarkerData marker, XmlWriter xmlWriter, int nSeriesIndex) {
		// The marker format is looked up by series index, so point markers also use the owning
		// series' index.
		SeriesMarkerData.RWMarkerImpl markerFormat = marker.getRWMarker(nSeriesIndex);

		// Auto markers write nothing. Style 0 writes the symbol "none" with no size and no shape
		// properties.
		if (!markerFormat.isAuto()) {
			xmlWriter.startElement("c:marker");
			xmlWriter.startElement("c:symbol");
			xmlWriter.writeAttribute("val", markerSymbolName(markerFormat.getStyle()));
			xmlWriter.finishElement();

			if (markerFormat.getStyle() != 0) {
				xmlWriter.startElement("c:size");
				xmlWriter.writeAttribute("val", markerFormat.getSize());
				xmlWriter.finishElement();

				if (!markerFormat.isDefaultFormat())
					writeShapeProperties(markerFormat, xmlWriter);
			}
			xmlWriter.finishElement();
		}
	}

	/**
	 * Maps style codes to symbol names. Codes 3 and 10 both give triangle, codes 7 and 11 both
	 * give dash, and unknown codes give null.
	 */
	private String markerSymbolName(int style) {
		switch(style) {
			case 8  :   return "circle";
			case 1  :   return "square";
			case 3  :   return "triangle";
			case 10 :   return "triangle";
			case 5  :   return "star";
			case 2  :   return "diamond";
			case 7  :   return "dash";
			case 11 :   return "dash";
			case 9  :   return "plus";
			case 4  :   return "x";
			case 6  :   return "dot";
			case 0  :   return "none";   
		}
		return null;
	}

	private void writeDataPoints(Series as, XmlWriter xmlWriter) {

		// Only points that have their own backdrop are considered. A c:dPt is written when such a
		// point has an explosion, an invert-if-negative setting or a marker, or when its fill or
		// line is not the default.
		int iPoint, nPointCount = as.getDataPointCount();

		for (iPoint=0; iPoint<nPointCount; iPoint++)
		{
			DataPoint point =  as.getDataPoint(iPoint);
			if (point.hasBackDrop()) {
				// The fill and line are wrapped in an RWLineBase only so that isDefaultFormat can
				// be asked. A point whose backdrop is the default and that carries no other
				// override writes nothing.
				ShapeFormat bf = new RWLineBase(null, point
						.getBackDropImpl().getFill(), point.getBackDropImpl().getLineStyle());
				if (point.hasExplosion() || point.hasInvertNegative() || point.hasMarker() || !bf.isDefaultFormat() ) {
					xmlWriter.startElement("c:dPt");
					xmlWriter.startElement("c:idx");
					xmlWriter.writeAttribute("val", iPoint);
					xmlWriter.finishElement();
					
					if (point.hasInvertNegative()) {
						xmlWriter.startElement("c:invertIfNegative");
						// Here invertIfNegative is written as either 1 or 0, unlike the
						// series-level element, which is written only when true.
						xmlWriter.writeAttribute("val", point.isInvertNegative() ? 1 : 0);
						xmlWriter.finishElement();
					}
					
					if (point.hasMarker())
						writeMarker(point.getMarker(), xmlWriter, as.getIndex());
					
					if (point.hasExplosion()) {
						xmlWriter.startElement("c:explosion");
						xmlWriter.writeAttribute("val", point.getExplosion());
						xmlWriter.finishElement();
					}
					
					writeBackDropFill(point.getBackDropImpl(), xmlWriter);
					
					xmlWriter.finishElement();
				}
			}
		}
	}
	
	/**
	 * Write the Data Labels related to a Serie.
	 *
	 */
	private void writeDataLabels(Series as, XmlWriter xmlWriter) {
		// A non-zero style type on the series label means series-wide labels. Without it, the list
		// is still written when any point has its own label or style.
		ChartSelection labelData = as.getDataLabel();
		boolean useIndividualList = labelData.getStyleImpl().m_sType != 0;

		int nPointCount = as.getDataPointCount();

		// If not using a series label detect if applicable label list:
		if (!useIndividualList) {
			for (int iPoint=0; iPoint < nPointCount; ++iPoint) {
				DataPoint point =  as.getDataPointImpl(iPoint);
				if (point.m_dataLabel.hasLabel() || point.m_dataLabel.hasStyle()) {
					useIndividualList = true;
					break;
				}
			}
		}
		
		if (useIndividualList) {
			xmlWriter.startElement("c:dLbls");
			
			// Write individual entries for each data point.
			for (int iPoint=0; iPoint<nPointCount; iPoint++)
			{
				// Every point is offered to writeDataLabel, which writes only those points that
				// have their own label or style.
				writeDataLabel(as, iPoint, xmlWriter);
			}

			// With series-wide labels, the options and leader lines follow the point entries.
			// Without them, the list ends with c:delete set to 1.
			if (labelData.getStyleImpl().m_sType != 0) {
				writeLabelOptions(labelData, xmlWriter);					
				
				// showLeaderLines is written before the leader-line format, and only when the
				// leader lines are visible.
				if (labelData.getLeaderLines().isVisible()) {
					xmlWriter.startElement("c:showLeaderLines");
					xmlWriter.writeAttribute("val", 1);
					xmlWriter.finishElement();
					writeOptionalLine("c:leaderLines", labelData.getLeaderLines(), xmlWriter);
				}				
				
			} else
				writeDeleteTrue(xmlWriter);

			xmlWriter.finishElement();
		}
	}

	// Writes the wrapped line element only if the item is visible.
	private void writeOptionalLine(String elementToWrap, FormattedChartItem item, XmlWriter xmlWriter)
	{
		// Hidden items write nothing at all, including any formatting they carry.
		if (item.isVisible()) {
			xmlWriter.startElement(elementToWrap);
			writeShapeProperties(item.getRWLine(), xmlWriter);
			xmlWriter.finishElement();
		}
	}

	private void writeDataLabel(Series as, int iPoint, XmlWriter xmlWriter) {

		// A c:dLbl is written for a point only when it has a label or a style. Its index comes
		// first, then its layout and text when it has a label, and then the shared label options.
		DataPoint dp = as.getDataPointImpl(iPoint);
		boolean bHasStyle = dp.m_dataLabel.hasStyle();

		// If the point has its own label or label style.
		if (dp.m_dataLabel.hasLabel() || bHasStyle) {
			xmlWriter.startElement("c:dLbl");
			xmlWriter.writeElement("c:idx", "val", String.valueOf(iPoint));

			// Write the label options this datalabel region contains.
			
			if (dp.m_dataLabel.hasLabel()) 
			{
				writeLayout(dp.m_dataLabel.getLabelImpl(), xmlWriter);
				
				// Custom text is written only when the label style is not auto text.
				if (!dp.m_dataLabel.getStyleImpl().isAutoText())
					writeTitleText(dp.m_dataLabel.getLabelImpl(), xmlWriter, null);
			}
			
			writeLabelOptions(dp.m_dataLabel, xmlWriter);
			
			xmlWriter.finishElement();
		}
	}

	/**
	 * Writes the options shared by series labels and point labels, in this order: numFmt, spPr,
	 * txPr, dLblPos, the show flags and the separator.
	 */
	private void writeLabelOptions(ChartSelection dp, XmlWriter xmlWriter) {
		
		if (dp.hasLabel())
			writeNumFmt(dp.getLabelImpl(), xmlWriter);
			
		if (dp.hasLabel()) {
			writeLabelFill(dp.getLabelImpl(), xmlWriter);
			writeTxPr(dp.getLabelImpl(), xmlWriter);
		}

		// Label position		
		if ( (dp.getStyleImpl().getPosition() != 0) && (!_3d) )
			xmlWriter.writeElement("c:dLblPos", "val", posType[dp.getStyleImpl().getPosition()-1]);

		// Check visibility components.

		if (dp.hasLabel() || dp.hasStyle()) {
			// m_sType is a bit set: 1 is series name, 2 is category name, 4 is value, 8 is percent
			// and 0x10 is bubble size. Example: a value of 6 writes showCatName and showVal.
			short drawnComponents = dp.getStyleImpl().m_sType;
			if ( (drawnComponents & 1) != 0 )
				xmlWriter.writeElement("c:showSerName", "val", "1");
			if ( (drawnComponents & 2) != 0 ) 
				xmlWriter.writeElement("c:showCatName", "val", "1");
			if ( (drawnComponents & 4) != 0 ) 
				xmlWriter.writeElement("c:showVal", "val", "1");
			if ( (drawnComponents & 8) != 0 ) 
				xmlWriter.writeElement("c:showPercent", "val", "1");
			if ( (drawnComponents & 0x10) != 0 ) 
				xmlWriter.writeElement("c:showBubbleSize", "val", "1");

			// Write a different separator
			String separator = dp.getStyleImpl().m_separator;
			if (separator != null) {
				boolean bIsDefaultSeparator = false;
				// The default separator is a newline for type 10 (category name plus percent) and
				// a comma for every other combination. Only a non-default separator is written;
				// for example, ";" with type 6 writes c:separator.
				if (drawnComponents == 10)
					bIsDefaultSeparator = ("\n".equals(separator));
				else 
					bIsDefaultSeparator = (",".equals(separator));
				
				if (!bIsDefaultSeparator)
					xmlWriter.writeElementValue("c:separator", separator);
			}			
		}		
	}

	// Write an entry if a number format of any kind is defined, including "Single Entries".
	private void writeNumFmt(ChartLabel label, XmlWriter xmlWriter) {
		// Written only when the label's value format differs from the default. The format is
		// unparsed to text using the group's locale info, then encoded, and sourceLinked reflects
		// m_bValueFormatLinked.
		if (!label.isDefaultValueFormat()) {
			xmlWriter.startElement("c:numFmt");			
			
			ValueFormat vf = label.m_valueFormat;

			CharBuffer m_buf = new CharBuffer();
			CellGroup cg = label.getGroup();
			vf.unparse(cg, cg.getBasicLocaleInfo(1073741828), m_buf);	
			m_buf.toString();
			xmlWriter.writeAttribute("formatCode", XmlUtil.encodeXML(m_buf.toString()));					
			xmlWriter.writeAttribute("sourceLinked", label.m_bValueFormatLinked ? "1" : "0");
			xmlWriter.finishElement();
		}
	}

	private void writeDeleteTrue(XmlWriter xmlWriter) {
		xmlWriter.startElement("c:delete");
		xmlWriter.writeAttribute("val", "1");
		xmlWriter.finishElement();
	}
	/**
	 * Writes val 1 when the flag is true. writeAxis passes its delete decision in here.
	 */
	private void writeDelete(XmlWriter xmlWriter, boolean bVisible) {
		xmlWriter.startElement("c:delete");
		xmlWriter.writeAttribute("val", bVisible ? "1" : "0");
		xmlWriter.finishElement();
	}

	/**
	 * These ids must match the c:axId values that writeAxis writes for the same axes; both go
	 * through axisId. The Z id is added only for 3D groups.
	 */
	private void writeAxIds(PlotGroup ag, XmlWriter xmlWriter) {
		Axes axes = ag.getAxes();

		xmlWriter.startElement("c:axId");		
		xmlWriter.writeAttribute("val", axisId(axes, ChartXmlWriter.AXIS_X));
		xmlWriter.finishElement();
		
		xmlWriter.startElement("c:axId");		
		xmlWriter.writeAttribute("val", axisId(axes, ChartXmlWriter.AXIS_Y));
		xmlWriter.finishElement();
		
		if (ag.do3Dimensional()) {
			xmlWriter.startElement("c:axId");		
			xmlWriter.writeAttribute("val", axisId(axes, ChartXmlWriter.AXIS_Z));
			xmlWriter.finishElement();			
		}
	}
	/**
	 * Dimension codes passed to axisId and writeAxis. In writeCrosses, AXIS_X is also compared
	 * against Axis.getType.
	 */
	static int AXIS_X = 0;
	static int AXIS_Y = 1;
	static int AXIS_Z = 2;

	/**
	 * Ids are the hash codes of the axis objects, so the chart-group references and the axis
	 * elements agree only because both ask the same objects during one call. The X axis of a
	 * secondary group always gets 1, and writeAxis deletes the axis with that id. Other dimension
	 * codes return -1.
	 */
	private int axisId(Axes axes, int nDim) {
		
		switch (nDim) {
			case 0 : return axes.isPrimary() ? axes.getXAxisImpl().hashCode() : 1;
			case 1 : return axes.getYAxisImpl().hashCode();
			case 2 : return axes.getZAxisImpl().hashCode(); 
		}
		
		return -1;
	}

	/**
	 * Trend line codes: -1 is linear, 0 poly, 1 exp, 2 log, 3 power and 4 movingAvg. Unknown codes
	 * give an empty string.
	 */
	private String trendlineTypeName(int type) {
		switch (type)
		{
			case 1: return "exp";
			case -1: return "linear";
			case 2: return "log";
			case 4: return "movingAvg";
			case 0: return "poly";
			case 3: return "power";				
		}
		return "";
	}

	private void writeTrendline(TrendLine trendline, XmlWriter xmlWriter) {

		xmlWriter.startElement("c:trendline");

		xmlWriter.writeElementValue("c:name", trendline.getName());
		// After the name and type, a polynomial line (0) writes its order and a moving average (4)
		// writes its period.
		short type = trendline.getType();
				
		xmlWriter.startElement("c:trendlineType");
		xmlWriter.writeAttribute("val", trendlineTypeName(type));
		xmlWriter.finishElement();
				
		switch (type)
		{
			case 0:
				xmlWriter.startElement("c:order");
				xmlWriter.writeAttribute("val", trendline.getOrder());
				xmlWriter.finishElement();
				break;
			case 4:	
				xmlWriter.writeElement("c:period", "val", String.valueOf(trendline.getPeriod()));				
		}
				
		// Forecast distances of exactly zero are omitted.
		double forward = trendline.getForecastForward();
		if (forward != 0)
			xmlWriter.writeElement("c:forward", "val", String.valueOf(forward));				

		double forward2 = trendline.getForecastBackward();
		if (forward2 != 0)
			xmlWriter.writeElement("c:backward", "val", String.valueOf(forward2));				

		// The intercept is written only for exp, linear and poly types, and only when it is not
		// automatic.
		if (type == 1 || type == -1 || type == 0)		
			if (!trendline.isAutoIntercept())
				xmlWriter.writeElement("c:intercept", "val", String.valueOf(trendline.getIntercept()));				

		// The R-squared and equation flags are always written, as 0 or 1.
		xmlWriter.writeElement("c:dispRSqr", "val", trendline.isDisplayRSquared() ? "1" : "0");				

		xmlWriter.writeElement("c:dispEq", "val", trendline.isDisplayEquation() ? "1" : "0");				
		
		writeShapeProperties(trendline.getRWLine(), xmlWriter);
		
		xmlWriter.finishElement();		
	}
	
	/**
	 * Code 1 gives percentage, 2 fixedVal and 3 stdDev; any other code falls back to fixedVal.
	 */
	private String errValTypeName(int errSource) {

		switch (errSource) {
			case 1: return "percentage";
			case 2: return "fixedVal";
			case 3: return "stdDev";
		}
		return "fixedVal";
	}

	/**
	 * errBar1 is the plus bar and errBar2 the minus bar. Callers pass error-bar indices 2 and 3
	 * for the y direction, and 0 and 1 for x.
	 */
	private void writeErrBars(ErrorBar errBar1, ErrorBar errBar2, String sDirection, XmlWriter xmlWriter) {

		// Only write the teebar if one of them is visible.
		if (!errBar1.isVisible() && !errBar2.isVisible())
			return;

		xmlWriter.startElement("c:errBars");
		xmlWriter.writeElement("c:errDir", "val", sDirection);

		boolean bE1 = errBar1.isVisible();
		boolean bE2 = errBar2.isVisible();
		xmlWriter.writeElement("c:errBarType", "val",
				bE1 && bE2 ? "both" : bE1 ? "plus" : "minus");
		
		// The value type, end cap and value come from the plus bar when it is visible, and
		// otherwise from the minus bar. When both are visible, the minus bar's own settings are
		// not written.
		ErrorBar eb = bE1 ? errBar1 : errBar2;
		
		xmlWriter.writeElement("c:errValType", "val", errValTypeName(eb.getSource()));

		if (!eb.isTeeTop())
			xmlWriter.writeElement("c:noEndCap", "val", "1");

		// The value uses Java's default double text; for example, 5 is written as 5.0.
		xmlWriter.writeElement("c:val", "val", String.valueOf(eb.getValue()));
		
		// Write the bar that is showing.
		if (bE1)
			writeShapeProperties(errBar1.getRWLine(), xmlWriter);
		else
			writeShapeProperties(errBar2.getRWLine(), xmlWriter);				
								
		xmlWriter.finishElement();				
	}


	/**
	 * Writes Xlsx for the series with categories, values, or bubble radius.
	 * @param as - Series source.
	 * @param sType - One of : ("c:cat"|"c:xVal"|"c:val"|"c:bubbleSize")
	 * @param nAxis - Index of the data within the series.
	 * @param sDataFormat - "numeric" or "text".
	 * @param xmlWriter - Writer.
	 */
	private void writeCategoryOrValues(Series as, String sType, int nAxis, String sDataFormat, XmlWriter xmlWriter) {
		// Literal arrays take precedence. Otherwise the reference text of data point nAxis is
		// used, and a null reference writes no element at all.
		int nSeriesIndex = as.getIndex();
		
		// Literal data is written instead of a reference.
		if (writeLiteral(as, sType, nSeriesIndex, nAxis, sDataFormat, xmlWriter))
			return;

		String sValueFormat = ((ChartRangeData)_DataSource).getSeries(nSeriesIndex).getPoint(nAxis).getText(true);

		// If there is a data source which is a reference to cells...
		if (sValueFormat != null) { 
			xmlWriter.startElement(sType);
			
			// Multi-level references always become c:multiLvlStrRef. Other references become a
			// strRef for "text" and a numRef for any other format string.
			boolean bMultiLevel = ((ChartRangeData)_DataSource).isMultiLevelFormula(nSeriesIndex, nAxis);
			if (bMultiLevel) 
				writeMultiLevelRef(sValueFormat, xmlWriter);
			else {
				if (sDataFormat.equalsIgnoreCase("text")) 
					writeStrRef(sValueFormat, xmlWriter);
				else
					writeNumRef(sValueFormat, xmlWriter);
			}
			
			xmlWriter.finishElement();
		}
		
	}

	/**
	 * Encodes the formula and writes it as the only child of c:multiLvlStrRef.
	 */
	private void writeMultiLevelRef(String f, XmlWriter h) {
		h.startElement("c:multiLvlStrRef");
		f = XmlUtil.encodeXML(f);
		h.writeElementValue("c:f", f);
		h.finishElement();
	}

	private void writeNumRef(String sValueFormat, XmlWriter xmlWriter) {
		// Written with an empty number cache.
		xmlWriter.startElement("c:numRef");
		// The formula is XML-encoded, and c:numCache is opened and closed with no points inside.
		sValueFormat = XmlUtil.encodeXML(sValueFormat);
		xmlWriter.writeElementValue("c:f", sValueFormat);
		xmlWriter.startElement("c:numCache");
		xmlWriter.finishElement();
		xmlWriter.finishElement();
	}

	/**
	 * Writes the series data as literal values if the data source holds them.
	 * @return true if literal data was written.
	 */
	private boolean writeLiteral(Series as, String sType, int nSeriesIndex,
			int nAxis, String sDataFormat, XmlWriter xmlWriter) {

		// Determine if this is a literal series.
		com.mirafen.util.ConstantArray dataValues = ((ChartRangeData)_DataSource).getValueArray(nSeriesIndex, nAxis);

		// A non-null value array marks a literal series. A "numeric" format selects c:numLit, and
		// anything else selects c:strLit.
		if (dataValues != null) {
			xmlWriter.startElement(sType);
			xmlWriter.startElement(sDataFormat.equalsIgnoreCase("numeric") ? "c:numLit" : "c:strLit");
			
//			Write number of points
			int nPtCount = dataValues.getColCount();
			// ptCount is the array's column count, but points are written only for indices within
			// the length of row 0. For example, 5 columns with a 3-element row give ptCount 5 and
			// points 0 to 2.
			xmlWriter.writeElement("c:ptCount", "val",  String.valueOf(nPtCount));

//			Write actual data.
			for (int i=0; i < nPtCount; i++)
			{
				if (i < dataValues.m_rows[0].length)
				{
					xmlWriter.startElement("c:pt");
					xmlWriter.writeAttribute("idx", i);
					
					xmlWriter.startElement("c:v");
					CellValue cv = dataValues.m_rows[0][i];

					// Numbers use Java's default double text. Text values are formatted with the
					// data source's format context and then encoded. A format that is neither one
					// leaves c:v empty.
					if (sDataFormat.equalsIgnoreCase("numeric")) {
						xmlWriter.writeText(String.valueOf(
								cv.getNumber()));
					} else if (sDataFormat.equalsIgnoreCase("text")) {							
						CharBuffer ch = new CharBuffer();
						cv.getText(ch, ((ChartRangeData)_DataSource).getFormatContext());							
						xmlWriter.writeText(XmlUtil.encodeXML(ch.toString()));
					}					
					xmlWriter.finishElement();
					xmlWriter.finishElement();
				}
			}
			
			xmlWriter.finishElement();
			xmlWriter.finishElement();
			
			return true;
		}
		return false;
		
	}

	/**
	 * Placement 0 gives b, 1 tr, 2 t, 3 r and 4 l; other placements give null.
	 */
	private String legendPosName(int legendPos) {
		switch (legendPos) {
			case 0 : return "b";
			case 4 : return "l";
			case 3 : return "r";
			case 2 : return "t";
			case 1 : return "tr";
		}
		return null;
	}
	
	private void writeLegend(LegendLayout pz, XmlWriter h) {
		// Hidden legends write nothing. Otherwise the order is position, entries, layout, overlay,
		// fill and text properties.
		if (pz.isVisible()) {
			h.startElement("c:legend");
			
			h.startElement("c:legendPos");
			h.writeAttribute("val", legendPosName(pz.getPlacement()));
			h.finishElement();
				
//			 Write the actual legend entries.
			int nLegendEntries = pz.getItemCount(); 
			for(int i = 0; i < nLegendEntries; i++)	{			
				writeLegendEntry(pz.getItemImpl(i), i, h);
			}
			
			writeLayout(pz, h);
			
			if (pz.bOverLay != null) {
				h.startElement("c:overlay");
				h.writeAttribute("val", pz.bOverLay.booleanValue());
				h.finishElement();
			}
			writeLabelFill(pz, h);
			writeTxPr(pz, h);
						
			h.finishElement();
		}
	}
	
	
	private void writeLegendEntry(LegendItem legendItem, int nEntryIndex, XmlWriter h) {
		// If the legend item possesses information of any kind.
		if (!legendItem.isVisible() || legendItem.hasLabel())
		{
			h.startElement("c:legendEntry");
			h.startElement("c:idx");
			h.writeAttribute("val", nEntryIndex);
			h.finishElement();
			
			if (!legendItem.isVisible())
				writeDeleteTrue(h);				

			if (legendItem.hasLabel())
				writeTxPr(legendItem.getLabelImpl(), h);
			
			h.finishElement();
		}
	}

	private void writeBackDropFill(BackDrop backDrop, XmlWriter xmlWriter) {
		// Wraps the backdrop's fill and line in an RWLineBase, so they go through the same
		// shape-properties path as every other format.
		ShapeFormat bf = new RWLineBase(null, backDrop.getFill(), backDrop.getLineStyle());
		writeShapeProperties(bf, xmlWriter);
	}

	private void writeLabelFill(ChartLabel label, XmlWriter h) {
		// Same wrapping for a label's fill and line, used for titles, legends, data labels and the
		// chart and plot areas.
		ShapeFormat bf = new RWLineBase(null, label.getFill(), label.getLineStyle());
		writeShapeProperties(bf, h);
	}

	// <c:spPr>
	//  <a:solidFill>
	//    <a:schemeClr val="accent4">
	//      <a:lumMod val="75000"/>
	//    </a:schemeClr>
	//  </a:solidFill>
	//  <a:ln w="25400">
	//    <a:solidFill>
	//      <a:schemeClr val="lt1"/>
	//    </a:solidFill>
	//  </a:ln>
	//</c:spPr>	
	private void writeShapeProperties(ShapeFormat sf, XmlWriter h) {
		// c:spPr is opened only when a used fill or a used line is not auto. Once it is open, a
		// used auto line is still written, as the default black line from writeLine, while an auto
		// fill writes nothing.
		if ( 	(sf.isFillUsed() && (!sf.getFill().isAuto()))  || 
				(sf.isLineUsed() && (!sf.getPen().isAuto()) ) ) {				
			h.startElement("c:spPr");
		
			if (sf.isFillUsed())
				writeFill(sf.getFill(), h);
			
			if (sf.isLineUsed())
				writeLine(sf.getPen(), h);
			
			// The shadow goes last inside c:spPr.
			writeShadow(sf, h);
			
			h.finishElement();
		}
	}

	// Shadow of a shape, written as a DrawingML effect list.
	private void writeShadow(ShapeFormat sf, XmlWriter h) {
		// The shadow uses a fixed distance, direction, alignment and black colour, whatever the
		// format holds.
		boolean hasShadow = sf.isShadow();
		if (hasShadow)
		{
			h.startElement("a:effectLst");
			h.startElement("a:outerShdw");
			h.writeAttribute("dist", "35921");
			h.writeAttribute("dir", "2700000");
			h.writeAttribute("algn", "br");
			h.writeElement("a:srgbClr", "val", "000000" );
			h.finishElement();
			h.finishElement();
		}
	}

	private void writeFill(Fill sp, XmlWriter h) {
		// Auto fills write nothing. After that, solid, pattern and transparent are tried in that
		// order, and a fill that is none of them writes nothing.
		if (sp.isAuto())
			return;
		
		if (sp.isSolid())
		{
			writeSolidFill(sp, h);
		}			
		else if (sp.isPattern())				
			writePatternFill(sp, h);
		
		else if (sp.isTransparent())
			writeNoFill(h);		
	}

	private void writeNoFill(XmlWriter h) {
		h.startElement("a:noFill");
		h.finishElement();
	}

	private void writeSolidFill(Fill sp, XmlWriter h) {
		// A stored gradient string is written verbatim instead of a solid colour.
		String sGradientColor = sp.getGradientString();
		if (sGradientColor != null)
		{
			h.write(sGradientColor, true);
		} 
		else
		{
			// Alpha is one minus the transparency. Only full opacity, exactly 1, uses the plain
			// indexed colour; for example, a transparency of 0.25 goes to writeAlphaFill with
			// 0.75.
			double dAlpha = 1 - sp.getTransparent();

			if (dAlpha == 1) 
			{			
				// Index entry.
				writeSolidFillIndex(sp.getForegroundColor(), h);
			}
			else
			{
				// Alpha value.
				writeAlphaFill(sp.getForegroundColor(), dAlpha, h);
			}
		}			
	}


	/**
	 * Uses the colour's index when the ref is index-only and its RGB value otherwise; both values
	 * are passed to colorHex.
	 */
	protected void writeSolidFillColor(ColorRef cr, XmlWriter h) {

		// Hard coded solid fill. Under an srgbClr
		h.startElement("a:solidFill");
		h.startElement("a:srgbClr");

		if (cr.isIndexOnly())
		{
			h.writeAttribute("val", colorHex(cr.getIndex()));
		} 
		else
		{
			h.writeAttribute("val", colorHex(cr.getRGB()));
		}
		h.finishElement();
		h.finishElement();
	}
	
	protected void writeSolidFillIndex(int nColorIndex, XmlWriter h) {
		// Hard coded solid fill. Under an srgbClr
		h.startElement("a:solidFill");
		h.startElement("a:srgbClr");
		h.writeAttribute("val", colorHex(nColorIndex));
 		h.finishElement();
		h.finishElement();
	}

	protected void writeAlphaFill(int nColor, double dAlpha, XmlWriter h) {
		// Alpha is scaled by 100000 and truncated: 0.75 gives 75000, and 0.33333 gives 33333.
		int dAlphaVal = (int) (dAlpha * 100000);
	
		// Hard coded solid fill. Under an srgbClr
		h.startElement("a:solidFill");
		h.startElement("a:srgbClr");
		h.writeAttribute("val", colorHex(nColor));
		h.startElement("a:alpha");
		h.writeAttribute("val", dAlphaVal);
		h.finishElement();
		h.finishElement();
		h.finishElement();
	}

	/**
	 * Used for the foreground and background colours of pattern fills.
	 */
	private void writeColorElement(String sElement, int nIndex, XmlWriter h) {

		h.startElement(sElement);
		h.startElement("a:srgbClr");
		h.writeAttribute("val", colorHex(nIndex));
		h.finishElement(); // srgbClr
		h.finishElement(); // sElement
	}

	/**
	 * Looks up the index in the chart shape's palette, keeps only the low 24 bits, and appends the
	 * result as hex with width 6.
	 */
	private String colorHex(int nIndex) {
	
		// Palette color as 6 hex digits.
		int nRGB = _ChartControl.getPalette()
		.getRGB(nIndex) & 0x00FFFFFF;
		
		CharBuffer cb = new CharBuffer();
		cb.appendHex(nRGB, 6);
		return cb.toString();
	}

	/**
	 * The pattern preset name comes from patternName, and both colours go through colorHex.
	 */
	private void writePatternFill(Fill sp, XmlWriter h) {
		h.startElement("a:pattFill");			
    	h.writeAttribute("prst", patternName(sp.getPattern()));
    	writeColorElement("a:fgClr", sp.getForegroundColor(), h);
    	writeColorElement("a:bgClr", sp.getBackgroundColor(), h);
    	h.finishElement();
	}

	/**
	 * Pattern codes 0 to 47 map to preset names; any other code gives null.
	 */
	private String patternName(int nPattern) {
	  
		switch (nPattern)
		{
			case 0:	return "pct5";
			case 1:	return "pct50";
			case 2:	return "ltDnDiag";
			case 3:	return "vert";
			case 4:	return "dashDnDiag";
			case 5:	return "zigZag";
			case 6:	return "divot";
			case 7:	return "smGrid";
			case 8:	return "pct10";
			case 9:	return "pct60";
			case 10:	return "ltUpDiag";
			case 11:	return "horz";
			case 12:	return "dashUpDiag";
			case 13:	return "wave";
			case 14:	return "dotGrid";
			case 15:	return "lgGrid";
			case 16:	return "pct20";
			case 17:	return "pct70";
			case 18:	return "dkDnDiag";
			case 19:	return "narVert";
			case 20:	return "dashHorz";
			case 21:	return "diagBrick";
			case 22:	return "dotDmnd";
			case 23:	return "smCheck";
			case 24:	return "pct25";
			case 25:	return "pct75";
			case 26:	return "dkUpDiag";
			case 27:	return "narHorz";
			case 28:	return "dashVert";
			case 29:	return "horzBrick";
			case 30:	return "shingle";
			case 31:	return "lgCheck";
			case 32:	return "pct30";
			case 33:	return "pct80";
			case 34:	return "wdDnDiag";
			case 35:	return "dkVert";
			case 36:	return "smConfetti";
			case 37:	return "weave";
			case 38:	return "trellis";
			case 39:	return "openDmnd";
			case 40:	return "pct40";
			case 41:	return "pct90";
			case 42:	return "wdUpDiag";
			case 43:	return "dkHorz";
			case 44:	return "lgConfetti";
			case 45:	return "plaid";
			case 46:	return "sphere";
			case 47:	return "solidDmnd";
		}
		
		return null;
	}

	private void writeLine(Pen sf, XmlWriter h) {
		if (!sf.isAuto())
		{
			h.startElement("a:ln");

			int w = sf.getWidthEMUs();
			if (w != 0)
				h.writeAttribute("w", sf.getWidthEMUs());

			// Don't write this if this is a default color/style combination pair.
			if (!sf.isDefaultColor())
			{
//				Setting made by the User. Test for transparent value. Need to set a transparent fill.
				if (sf.isTransparent())
					writeNoFill(h);
				else
				{
					if (!sf.isAuto())
						writeSolidFillIndex(sf.getColor(), h);
					
					// Style 1 is solid and is left implicit; other styles are named through
					// dashName.
					short style = (short) sf.getStyle();
					if (style != 1)
					{
						h.startElement("a:prstDash");
						h.writeAttribute("val", dashName(style));
						h.finishElement();
					}
				}
			} else	
				// Default color and style: a zero width line is forced to the window text color.
			{
				if (w==0) 
				{
					h.startElement("a:solidFill");
					h.startElement("a:sysClr");			
					h.writeAttribute("val", "windowText");			
					h.writeAttribute("lastClr", "000000");	
					h.finishElement();			
					h.finishElement();
				}
			}
			h.finishElement(); // a:ln
		} 
		else
		{
//			Write a default line definition for auto. <a:ln w="9525"> <a:solidFill> <a:srgbClr val="000000"/> </a:solidFill>
			h.startElement("a:ln");
			h.writeAttribute("w", 9525);
			h.startElement("a:solidFill");
			h.startElement("a:srgbClr");
	    	h.writeAttribute("val", "000000");
	    	h.finishElement();
	    	h.finishElement();
			h.startElement("a:prstDash");
	    	h.writeAttribute("val", "solid");
	    	h.finishElement();
			h.finishElement();
		}//else
	}

	/**
	 * 1 is solid, 2 dot, 3 sysDash, 4 dash, 5 dashDot, 6 lgDash, 7 lgDashDot, 8 lgDashDotDot and 9
	 * sysDashDotDot; other codes give null.
	 */
	private String dashName(int nDashStyle) {
		switch (nDashStyle) 
		{
			case 4 :         	 return "dash";
			case 5 :      	 return "dashDot";
			case 9 :   	 return "sysDashDotDot";
			case 2 :          	 return "dot";
			case 6 :   	 return "lgDash";
			case 7 : 	 return "lgDashDot";
			case 8 : return "lgDashDotDot";
			case 1 :     		 return "solid";
			case 3 :     	 return "sysDash";
		} // switch
		return null;
	} // dashName

	// Write the axes of an axis group. A primary group writes X then Y (and Z if used),
	// a secondary group writes Y then X.
	private void writeAxes(Axes axes, XmlWriter h) {
		// Each call passes the axis being written and the axis it crosses. A CellException is
		// printed and not rethrown, and the axes after the failing one in that group are not
		// written.
		try {
			if (axes.isPrimary()) {
				writeAxis(axes, ChartXmlWriter.AXIS_X, ChartXmlWriter.AXIS_Y, h);
				writeAxis(axes, ChartXmlWriter.AXIS_Y, ChartXmlWriter.AXIS_X, h);
				if (axes.usesZAxis())
					writeAxis(axes, ChartXmlWriter.AXIS_Z, ChartXmlWriter.AXIS_Y, h);
			} else {
				writeAxis(axes, ChartXmlWriter.AXIS_Y, ChartXmlWriter.AXIS_X, h);
				writeAxis(axes, ChartXmlWriter.AXIS_X, ChartXmlWriter.AXIS_Y, h);
			
			}
		} catch (CellException e) { e.printStackTrace(); }
		
	}
	
	/**
	 * The element name follows the axis scale type: 1 gives valAx, 2 dateAx, 3 serAx, and anything
	 * else catAx. The crossing axis supplies crossAx and the crosses setting.
	 */
	private void writeAxis(Axes axes, int nAxis, int nCross, XmlWriter h) throws CellException {
		short atype;	
		
		Axis xa;
		if (nAxis == ChartXmlWriter.AXIS_Y)
			xa = axes.getYAxisImpl();
		else if (nAxis == ChartXmlWriter.AXIS_Z)
			xa = axes.getZAxisImpl();
		else
			xa = axes.getXAxisImpl();

		// Only X or Y can be the crossing axis; any code other than Y selects X.
		Axis xc = nCross == ChartXmlWriter.AXIS_Y ? axes.getYAxisImpl() : axes.getXAxisImpl();
		
		atype = xa.getScale().getType();
		String sElementName;
		switch (atype)
		{
		case 2 : sElementName = "c:dateAx"; break;		
		case 1 : sElementName = "c:valAx"; break;
		case 3 : sElementName = "c:serAx"; break;
		default : sElementName = "c:catAx"; break;
		}
	
		h.startElement(sElementName);
		
		int nAxisID = axisId(axes, nAxis);
		h.writeElement("c:axId", "val", String.valueOf(nAxisID));
	
//	    <xsd:element name="scaling" type="CT_Scaling"/>
		h.startElement("c:scaling");
		// Category and series axes write only their orientation. Value and date axes also add
		// their limits.
		switch (atype)
		{
		case 3:
		case 0:
			writeOrientation(xa.getScale(), h);
			break;

		case 1:
			writeValueScaling(xa.getValueScaleImpl(), h);				
			break;
			
		case 2:
			writeTimeScaling(xa.getTimeScaleImpl(), h);
			break;			
		}
		h.finishElement();		
		
//	    <xsd:element name="delete" type="CT_Boolean" minOccurs="0"/>
		// Id 1 marks the X axis of a secondary group, which is always deleted.
		boolean deleteVal = (nAxisID == 1 || !xa.isVisible());
		writeDelete(h, deleteVal);

//	    <xsd:element name="axPos" type="CT_AxPos"/>
		h.writeElement("c:axPos", "val", axisPosition(axes, nAxis));

//      <xsd:element name="majorGridlines" type="CT_ChartLines" minOccurs="0"/>
		writeOptionalLine("c:majorGridlines", xa.getMajorGrid(), h);
		
		writeOptionalLine("c:minorGridlines", xa.getMinorGrid(), h);		

		// Axis titles come only from a ChartRangeData source, looked up by axis code and by group
		// index 0 or 1. Otherwise the title label is written with a null auto title.
		String sAxisTitle = null;
		if (_DataSource instanceof ChartRangeData)
			sAxisTitle = ((ChartRangeData)_DataSource).getAxisTitle((short) nAxis, axes.isPrimary() ? 0 : 1);
				
		// Category axis titles are written only for the primary group.
		if (atype != 0 || axes.isPrimary())
			writeTitle(xa.getTitle(), h, sAxisTitle);

//	    <xsd:element name="numberFormat" type="CT_NumFmt" minOccurs="0"/>
		writeNumFmt(xa.getLabels(), h);  
		
//	    <xsd:element name="majorTickMark" type="CT_TICKMARKS" minOccurs="0"/>
		if (!xa.getMajorTick().isDefaultStyle())
			h.writeElement("c:majorTickMark", "val", tickMarkName(xa.getMajorTick().getStyle()));

		if (!xa.getMinorTick().isDefaultStyle())
			h.writeElement("c:minorTickMark", "val", tickMarkName(xa.getMinorTick().getStyle()));
				
		// tickLblPos is always written, and unknown positions map to null.
		h.writeElement("c:tickLblPos", "val", 
				tickLabelPosName(xa.getMajorTick().getLabelPosition()));

		writeShapeProperties(xa.getRWLine(), h);

		writeTxPr(xa.getLabels(), h);

//	    <xsd:element name="crossAx" type="CT_UnsignedInt"/>
		h.writeElement("c:crossAx", "val", String.valueOf(axisId(axes, nCross)));

//	    <xsd:element name="crosses" type="CT_Crosses" minOccurs="0"/>
		writeCrosses(xc, axes.isPrimary(), h);
		
		// Value axes write their units and display units. Other axis types write the auto flag,
		// label offset, date units and skip settings.
		if (atype == 1)
		{
			ValueScale yax = xa.getValueScaleImpl();
			if (!yax.isAutoMajorUnit())
				h.writeElement("c:majorUnit", "val",
						String.valueOf(yax.getMajorUnit()));
			if (!yax.isAutoMinorUnit())
				h.writeElement("c:minorUnit", "val",
						String.valueOf(yax.getMinorUnit()));
			
			
			// displayUnit 0 writes nothing, -1 writes the custom unit value, and 1 to 9 write a
			// built-in name; for example, 3 gives tenThousands.
			if (yax.displayUnit != 0) {
				if (yax.displayUnit == -1) {
					// Custom Unit
					h.startElement("c:dispUnits");
					h.writeElement("c:custUnit", "val",
							String.valueOf(yax.displayUnitValue));
					h.finishElement();
				} else {
					String sBuiltInUnit = builtInUnitName(yax.displayUnit);
					h.startElement("c:dispUnits");
					h.writeElement("c:builtInUnit", "val",
							sBuiltInUnit);
					h.finishElement();
				}
			}
		} else {			
			// A stored auto flag is written as it is. Without one, c:auto is written as 1, except
			// on series axes.
			Boolean axisAuto = xa.getAxisAuto();
			if (axisAuto != null)
				h.writeElement("c:auto", "val", axisAuto ? "1" : "0");
			else
				if (atype != 3)  // don't write this entry for a series axis.
					h.writeElement("c:auto", "val", true ? "1" : "0");
					
			// noMultiLvlLbl is read here but used after the date block, and null counts as false.
			Boolean auto2 = xa.getNoMultiLvlLbl();

			if (atype == 0) {
				// A label offset of -1 means unset and is omitted.
				int offset = xa.getSeriesScale().getOffset();
				if (offset != -1)
					h.writeElement("c:lblOffset", "val", String.valueOf(offset));
			}

			if (atype == 2) {				
				TimeScale sc = xa.getTimeScaleImpl();
				int offset = sc.getOffset();
				if (offset != -1)
					h.writeElement("c:lblOffset", "val", String.valueOf(offset));
				if (!sc.isAutoBaseUnit())
					h.writeElement("c:baseTimeUnit", "val", timeUnitName(sc.getBaseUnit()));
				if (!sc.isAutoMajorUnit())
				{
					h.writeElement("c:majorUnit", "val", String.valueOf(sc.getMajorUnitInterval()));
					h.writeElement("c:majorTimeUnit", "val", timeUnitName(sc.getMajorUnitType()));
				}
				if (!sc.isAutoMinorUnit())
				{
					h.writeElement("c:minorUnit", "val", String.valueOf(sc.getMinorUnitInterval()));
					h.writeElement("c:minorTimeUnit", "val", timeUnitName(sc.getMinorUnitType()));
				}
			}

			// Skip values are written for category and series axes only when multi-level labels
			// are not disabled. The flag itself is then written only if it is stored, so in this
			// branch it can only be 0.
			if (auto2 == null || !auto2)
			{
				if (atype == 0 || atype == 3) {
					SeriesScale sc = xa.getSeriesScale();
					h.writeElement("c:tickLblSkip", "val", String.valueOf(sc.getTickLabelFrequency()));
					h.writeElement("c:tickMarkSkip", "val", String.valueOf(sc.getTickFrequency()));
					if (auto2 != null)
						h.writeElement("c:noMultiLvlLbl", "val",
								auto2 ? "1" : "0");	
				}
				
			}			
		}
		
		h.finishElement();				
	}
	
	/**
	 * Code 1 gives hundreds and so on up to 9, trillions; other codes give null.
	 */
	private String builtInUnitName(int i) {
		switch (i)
		{
			case 1: return "hundreds";
			case 2: return "thousands";
			case 3: return "tenThousands";
			case 4: return "hundredThousands";
			case 5: return "millions";
			case 6: return "tenMillions";
			case 7: return "hundredMillions";
			case 8: return "billions";
			case 9: return "trillions";				
		}
		return null;
	}

	/**
	 * Codes 0 to 4 all give days, 5 and 6 give months, and 7 gives years; anything else gives
	 * null.
	 */
	private String timeUnitName(int unitType) {
		switch (unitType)
		{
			case 0:
			case 1:
			case 2:
			case 3:
			case 4: return "days";
			case 5:
			case 6: return "months";
			case 7: return "years";
		}
		return null;
	}

	/**
	 * Reversed scales write maxMin; all others write minMax.
	 */
	private void writeOrientation(AxisScale ct, XmlWriter h) {
		h.writeElement("c:orientation", "val", ct.isReverseOrder() ? "maxMin" : "minMax");
	}
	
	/**
	 * Logarithmic value scales always use base 10. Orientation comes before max and min, and a
	 * CellException from the scale getters is printed, skipping the rest of the scaling.
	 */
	private void writeValueScaling(ValueScale va, XmlWriter h) {
		try {
			if (va.isLogarithmic())
				h.writeElement("c:logBase", "val", "10");
			
			writeOrientation(va, h);
			
			if (!va.isAutoMaximum())
				h.writeElement("c:max", "val", String.valueOf(va.getMaximum()));
			if (!va.isAutoMinimum())
				h.writeElement("c:min", "val", String.valueOf(va.getMinimum()));
		} catch (CellException e) { e.printStackTrace(); }		
	}

	/**
	 * Date scales write orientation and any manual max and min, handling CellException the same
	 * way as value scales.
	 */
	private void writeTimeScaling(TimeScale ts, XmlWriter h) {
		try {
			writeOrientation(ts, h);
			if (!ts.isAutoMaximum())
				h.writeElement("c:max", "val", String.valueOf(ts.getMaximum()));
			if (!ts.isAutoMinimum())
				h.writeElement("c:min", "val", String.valueOf(ts.getMinimum()));
		} catch (CellException e) { e.printStackTrace(); }		
	}
	
	/**
	 * Code 0 gives none, 1 low, 2 high and 3 nextTo; other codes give null.
	 */
	private String tickLabelPosName(int pos) {
		switch (pos)
		{
		case 0: return "none";
		case 1: return "low";
		case 2: return "high";
		case 3: return "nextTo";
		}
		return null;
	}
	
	/**
	 * Find the name appropriate for the tick mark style.
	 */
	private String tickMarkName(int nTickStyle) {
		// Code 0 gives cross, 1 in, 2 none and 3 out; other codes give null.
		switch (nTickStyle)
		{
		case 0: return "cross";
		case 1: return "in";
		case 2: return "none";
		case 3: return "out";
		}
		return null;
	}
	
	/**
	 * For Y axes: vertical primary gives l, vertical secondary r, horizontal primary b and
	 * horizontal secondary t. X and Z axes both use the X axis orientation, giving l when it is
	 * vertical and b otherwise.
	 */
	private String axisPosition(Axes axes, int nAxis) {
		if (nAxis == ChartXmlWriter.AXIS_Y) {
			boolean pa = axes.isPrimary();
			boolean yAxisImpl = axes.getYAxisImpl().isVertical();
			return yAxisImpl ?
					pa ? "l" : "r" :
					pa ? "b" : "t";  			
		} 
		else
		{
			return axes.getXAxisImpl().isVertical() ?
					"l" :
					"b";
		}
	}

	/**
	 * dx is the crossing axis. Precedence: an X-type crossing axis in a secondary group gives max,
	 * then auto intersection gives autoZero, then cross-at-max or cross-at-min, and otherwise
	 * crossesAt with the intersection value.
	 */
	private void writeCrosses(Axis dx, boolean primary, XmlWriter h) throws CellException {
		AxisScale sc = dx.getScale();
		String sSpecialCross = crossesName(sc);
		
		if (dx.getType() == ChartXmlWriter.AXIS_X && !primary) {
			h.writeElement("c:crosses", "val", "max");
		} else if (sc.m_bAutoIntersection) {
			h.writeElement("c:crosses", "val", "autoZero");			
		} else if (sSpecialCross != null) {
			h.writeElement("c:crosses", "val", sSpecialCross);			
		} else {
			h.writeElement("c:crossesAt", "val", String.valueOf(sc.getIntersection()));
		}
		// Write the CrossBetween element only for category axes.
		if (sc.getType() == 0)
			h.writeElement("c:crossBetween", "val", dx.getCategoryScaleImpl().isCrossBetween() ? "between" : "midCat");
	}
	
	/**
	 * Cross-at-max is checked before cross-at-min, so a scale flagged with both gives max.
	 */
	private String crossesName(AxisScale sc) {
		if (sc.isCrossMax())
			return "max";
		if (sc.m_bCrossMin)
			return "min";
		if (sc.m_bAutoIntersection)
			return "autoZero";
		return null;
	}
	
	/**
	 * Writes the c:tx element, either as a c:strRef formula or as c:rich text.
	 */
	private void writeTitleText(ChartLabel labelInfo, XmlWriter h, String sAutoTitle) {
		
		// Formula-based text labels that have an auto title write that title as a strRef formula.
		// Every other label, including a formula label with no auto title, gets rich text through
		// writeTextBody.
		if ( (labelInfo instanceof TextLabel) && (((TextLabel)labelInfo).isFormula()) && sAutoTitle != null)
		{
			h.startElement("c:tx");
			h.startElement("c:strRef");
			h.startElement("c:f");
			h.writeText(XmlUtil.encodeXML(sAutoTitle));
			h.finishElement();
			h.finishElement();
			h.finishElement();
			return;
		}
			
		
		h.startElement("c:tx");
		h.startElement("c:rich");
		writeTextBody(labelInfo, h);			
		h.finishElement();
		h.finishElement();
	}

	/**
	 * Unlike the bar chart grouping, there is no clustered case here: a group that is not stacked
	 * is standard.
	 */
	private void writeGrouping(PlotGroup ag, XmlWriter h) {
		String s = null;
		if (ag.isStacked()) {
			if (ag.isPercent())
				s = "percentStacked";
			else
				s = "stacked";
		} else
			s = "standard";
		h.writeElement("c:grouping", "val", s);
	}
	
	private void writeView3D(View3DSettings three, XmlWriter h) {
//	    	  <c:rotX val="[-90, 90]"/>			# Elevation
//	    	  <c:hPercent val="[5, 500]"/>		# Height %
//	    	  <c:rotY val="[0, 360]"/>			# Rotation 
//	    	  <c:depthPercent val="[5, 500]"/>	# How long the z axis is relative to the x and y
//	    	  <c:rAngAx val="1|0"/>				# Right angle axes.
	    	  
	    h.startElement("c:view3D");
	    
	    // Perspective is read once because it controls the depth, the right-angle axes and the
	    // perspective value.
	    boolean usePerspective = three.doUsePerspective();
	    
	    // Elevation 15, height 100 and rotation 20 are omitted as defaults; for example, an
	    // elevation of 30 writes rotX 30.
	    int elev = three.getElevation();
    	if (elev != 15)
    		h.writeElement("c:rotX", "val", String.valueOf(elev));
    	    	
    	int hRat = three.getHeightRatio();
	    if (hRat != 100)
	    	h.writeElement("c:hPercent", "val", String.valueOf(hRat));
	    
	    
	    int rot = three.getRotation();
	    if (rot != 20)
	    	h.writeElement("c:rotY", "val", String.valueOf(rot));

	    int depth = three.getDepthRatio();
	    // Depth is omitted only when the perspective flag is set and the depth is 100. c:rAngAx
	    // (right-angle axes) is the opposite of the flag; the distance is written with the flag set.
	    if (!(usePerspective && depth == 100))
	    	h.writeElement("c:depthPercent", "val", String.valueOf(depth));
    	
	    // rAngAx is written every time, as the inverse of the perspective flag.
	    h.writeElement("c:rAngAx", "val", usePerspective ? "0" : "1");
	    if (usePerspective)
	    {
    		h.writeElement("c:perspective", "val", String.valueOf(three.getDistance()));	    	
	    }
	    h.finishElement();
	}  	
	
	private void writeUpDownBars(PlotGroup ag, XmlWriter xmlWriter) {
		// The gap width is fixed at 150, and up bars come before down bars. The visibility check
		// here meets the precondition of writeUpBars and writeDownBars, which throw AssertionError
		// when the bars are not visible.
		if (!ag.do3Dimensional())
		{
			if (ag.isUpDownBarsVisible())
			{
				xmlWriter.startElement("c:upDownBars");
				xmlWriter.writeElement("c:gapWidth", "val", "150");
				writeUpBars(ag, xmlWriter);
				writeDownBars(ag, xmlWriter);

				xmlWriter.finishElement();		
			}
			
		}
	}

	private void writeUpBars(PlotGroup ag, XmlWriter xmlWriter) {
		if (ag.isUpDownBarsVisible())
		{
			xmlWriter.startElement("c:upBars");
			// The up-bar object is cast to StockBars so it can be passed as a backdrop.
			writeBackDropFill((StockBars) ag.getStockUpBars(), xmlWriter);
			xmlWriter.finishElement();
		} else
		{
			throw new AssertionError();
		}
	}
	
	private void writeDownBars(PlotGroup ag, XmlWriter xmlWriter)
	{
		if (ag.isUpDownBarsVisible())
		{
			xmlWriter.startElement("c:downBars");
			// The down bars are cast to StockBars and passed as a backdrop, the same way as the up
			// bars.
			writeBackDropFill((StockBars) ag.getStockDownBars(), xmlWriter);
			xmlWriter.finishElement();
		}
		else
			throw new AssertionError();
	}
	
	private void writeTxPr(ChartLabel label, XmlWriter xmlWriter) {
		// Text properties are written when the label has text or a non-default style, meaning a
		// non-zero orientation or a non-default font.
		boolean bDefTextStyle = label.getTextStyle().getOrientationValue() == 0 && label.isDefaultFont();
		
		// write text properties if there is text or a non default text style.
		if (label.getText() != null || !bDefTextStyle) {
			xmlWriter.startElement("c:txPr");
			writeTextBody(label, xmlWriter);					
			xmlWriter.finishElement();
		}
	}

	private void writeTextBody(ChartLabel labelInfo, XmlWriter h) {
		// A new TextBodyWriter is created on each call, given the book and this writer.
		TextBodyWriter tw = new TextBodyWriter(_book, this);
		tw.writeTextContainer(labelInfo, h);
	}
	
}
