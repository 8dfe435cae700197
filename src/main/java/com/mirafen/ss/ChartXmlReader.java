/*
 * Reads a DrawingML chart part from an OPC package and fills the model of a spreadsheet chart
 * shape with what it finds. Parse loads the part into a DOM and hands the root to readChart, which
 * reads, in turn, style, pivot source, alternate content, the c:chart element, print settings,
 * chart-level text, fill and user shapes. In c:plotArea, each chart-type element becomes a plot
 * group. readChartGroup records each group's c:axId values in axesById, and readAxis later looks
 * the axis elements up there, so every group element must come before the axis elements that name
 * its ids. Series formulas, literal values and names go into the shared ChartRangeData under each
 * series' index, while orderedSeries collects the series so that display order can be assigned
 * once the plot area has been read. Parts the model cannot hold as objects (pivot source, pivot
 * formats, data table, alternate content, gradients) are kept as serialized XML text.
 */
package com.mirafen.ss;

import chart.Axes;
import com.mirafen.spreadsheet.ChartRangeData;
import chart.Axis;
import chart.AxisScale;
import app.chart.BackDrop;
import chart.CategoryScale;
import app.chart.ChartLabel;
import app.chart.ChartModel;
import chart.ChartApi;
import app.chart.ChartSelection;
import app.chart.RWLineBase;
import app.chart.DataPoint;
import chart.ErrorBar;
import chart.LegendLayout;
import chart.LegendItem;
import app.chart.FormattedChartItem;
import app.chart.LocationModel;
import app.chart.Plot;
import app.chart.PlotGroup;
import chart.PlotWall;
import app.chart.Series;
import app.chart.SeriesMarkerData;
import chart.StockBars;
import app.chart.TextLabel;
import chart.View3DSettings;
import chart.TickLabelScale;
import chart.TimeScale;
import chart.TrendLine;
import chart.ValueScale;

import drawingml.ColorReader;
import drawingml.ColorTransform;

import opc.OpcPackage;
import opc.PackageRelationship;
import xml.XmlUtil;

import com.mirafen.CellException;
import com.mirafen.drawing.ShapeFormat;
import com.mirafen.paint.ColorRef;
import com.mirafen.paint.Fill;
import com.mirafen.paint.Pen;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueArray;
import com.mirafen.util.ValueFormat;

import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reading state is kept in instance fields that fill up during one Parse call; the collections
 * start empty only in a fresh instance.
 */
public class ChartXmlReader 
{
	/**
	 * Receives series formulas, literal value arrays, names and titles, keyed by series index; it
	 * is fetched from the chart shape at the start of readChart, and every later reader relies on
	 * it.
	 */
	ChartRangeData dataSource;
	ChartApi chartModel;
	
	/**
	 * Series indexed by their c:order value; readSeries places a series at its order slot, or
	 * appends it when it has no usable order, so slots grown by setSize may hold null until
	 * filled.
	 */
	private final Vector orderedSeries = new Vector();
	/**
	 * -1 means no plot group has been seen yet; createPlotGroup updates it per group, and
	 * readPlotArea passes the final value to setChartType.
	 */
	private short chartType = -1;
	
	/**
	 * Holds each distinct Axes object reached through a group's first c:axId; readPlotArea binds
	 * them to the plot's primary or secondary slot when there is no pie-type group.
	 */
	private ArrayList seriesList;
	/**
	 * Maps the decimal string of a c:axId value to the Axis it was bound to; readChartGroup writes
	 * it and both readAxis and later groups read it, so a later group naming the same id reuses
	 * that axis's Axes.
	 */
	private final HashMap axesById = new HashMap();
	
	/**
	 * Pairs a series with flags gathered while reading it; readChartGroup uses the shape flag so
	 * that a group-level c:shape does not overwrite a shape the series set itself.
	 */
	private class SeriesReadInfo
	{
		private final Series series;
		private boolean labelsFlag = false;		// Set when the series has data labels
		private boolean shapeFlag = false;		// Set when the series has its own shape
		
		
		void markLabels() {labelsFlag = true;}
		void markShape() {shapeFlag = true;}
		
		boolean hasShape() 
		{
			return shapeFlag;
		}
		
		Series getSeries() {return series;}
		
		SeriesReadInfo(Series series) 
		{
			this.series = series;
		}
	}
	
	private com.mirafen.spreadsheet.ChartShape chartControl;
	private Book book;
	/**
	 * Supplies relationship tables for user shapes and the director used to resolve index
	 * references and read colors; it is set in Parse before anything reads from it.
	 */
	private DrawingPartWriter xlsxContext;
	
	/**
	 * Scale kinds passed to readAxis and on to setScaleType; the switch in readAxis uses the
	 * literals 0 to 3 in this same order.
	 */
	static int AXIS_CATEGORY = 0;
	static int AXIS_VALUE = 1;
	static int AXIS_DATE = 2;
	static int AXIS_SERIES = 3;
	
	static int TRENDLINE_DEFAULT = 0;
	/**
	 * Compared with Axis.getType in readPlotArea and readAxis to tell value axes apart; a second
	 * value axis goes to the secondary axes.
	 */
	static int AXIS_TYPE_VALUE = 1;
	static int TEXT_APPEND = 2;
	static int BAR_DIR_BAR = 0;
	static int VALID_COMBINATION = 1;
	static int OF_PIE_BAR = 0;
	static int RADAR_STYLE_MARKER = 1;
	static int SPLIT_TYPE_AUTO = 0;
	static int SHAPE_CONE = 1;
	static int SHAPE_CONE_TO_MAX = 2;
	static int SHAPE_CYLINDER = 3;
	static int SHAPE_PYRAMID = 4;
	/**
	 * Data kinds passed as the second argument to setValueFormula and setValueArray, choosing
	 * whether a series' name, values, categories or bubble sizes are written.
	 */
	static int DATA_NAME = 0;
	static int DATA_VALUES = 1;
	static int DATA_CATEGORIES = 2;
	static int DATA_BUBBLE_SIZES = 3;
	static int VALUE_TYPE_NUMBER = 0;
	static int VALUE_TYPE_TEXT = 1;
	/**
	 * Error value types returned by parseErrValType; readErrorBars stops at the custom and
	 * standard-error values and hands the others to setValueType unchanged.
	 */
	static int ERR_VALUE_CUSTOM = 0;
	static int ERR_BAR_MINUS = 1;
	static int DATA_LABELS = 2;
	static int ERR_VALUE_STD_DEV = 3;
	static int ERR_VALUE_STD_ERR = 4;
	/**
	 * Direction and side codes returned by parseErrDir and parseErrBarType and tested in
	 * readErrorBars.
	 */
	static int ERR_DIR_X = 0;
	static int ERR_DIR_Y = 1;
	static int ERR_BAR_BOTH = 0;
	static int ERR_BAR_MINUS_LOCAL = 1;
	static int ERR_BAR_PLUS = 2;
	static int AXIS_TYPE_CATEGORY = 0;
	static int ERR_BAR_MINUS_TYPE = 1;
	static int ERR_VALUE_PERCENTAGE = 2;
	static int ERR_VALUE_STD_DEV_ALT = 3;
	static short DEFAULT_CHART = (short) 0;
	static short DEFAULT_CHART_MODEL = (short) 1;
	static short DEFAULT_CHILD_NODE = (short) 2;
	/**
	 * Matches the code parseTickMark returns for "out"; readAxis sets it as the major tick style
	 * before any c:majorTickMark can override it.
	 */
	static short TICK_MARK_OUT = (short) 3;
	static int CROSS_BETWEEN = 0;
	static int TICK_LABEL_LOW = 1;
	/**
	 * parseOrientation returns these; readScaling reverses the scale only for ORIENTATION_MAX_MIN.
	 */
	static int ORIENTATION_MAX_MIN = 0;
	static int ORIENTATION_MIN_MAX = 1;
	static int CROSS_BETWEEN_DEFAULT = 0;
	/**
	 * Matches the code parseLayoutModeValue returns for "factor", and is the starting mode for
	 * each dimension in readManualLayout.
	 */
	static int LAYOUT_MODE_FACTOR = 1;
	
	
	
	public ChartXmlReader()
	{
		// Starting at -1 makes the first plot group's type become the chart type in
		// createPlotGroup.
		chartType = -1;
		seriesList = new ArrayList();
	}
	
	
	/**
	 * Entry point for one chart part: name is the part's path in the package, and it is also used
	 * later to find the part's relationships. Any exception is printed and swallowed, so a failure
	 * part way through leaves the chart only partly filled, and a part that fails to parse to a
	 * document leaves it untouched.
	 */
	public void Parse(DrawingPartWriter drawingWriter, com.mirafen.spreadsheet.ChartShape chartControl, OpcPackage opcp, String name)
	{
		try
		{
			xlsxContext = drawingWriter;
			this.chartControl = chartControl;
			
			// The workbook is found through the sheet that owns the drawing; readTextProperties
			// hands it to RichTextReader.
			book = Sheet.fromDrawingClient(this.chartControl.m_dg.getClient()).getBook();
			
			java.io.InputStream chart = opcp.GetPart(name);
			
			Document document = XmlUtil.parseXML(chart);
			
			if(document == null)
			{
				return;
			}
			
			Element mainEle = document.getDocumentElement();
			
			this.readChart(mainEle, chartControl, opcp, name);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * The two fields are loaded first because parseChartElements and every series and axis reader
	 * write through dataSource. Text properties and fill are then read from the root's own c:txPr
	 * and c:spPr for the whole chart's label, after the plot area has been built.
	 */
	private void readChart(Element ele, com.mirafen.spreadsheet.ChartShape chartControl, OpcPackage opcp, String name) throws CellException
	{
		dataSource = (ChartRangeData) chartControl.getDataSource();
		chartModel = chartControl.getChartModel();
		
		Element styleEle = XmlUtil.getChildNodeByTagName(ele, "c:style");
		// The style number is applied only when c:style exists and carries a val attribute;
		// otherwise the chart keeps its current style.
		if((styleEle != null) && (XmlUtil.hasAttribute(styleEle, "val")))
		{
			int nStyle = XmlUtil.getAttributeAsInt(styleEle, "val");
			chartControl.setStyle(nStyle);
		}
		
		Element pivotSourceEle = XmlUtil.getChildNodeByTagName(ele, "c:pivotSource");
		this.readPivotSource(chartControl, pivotSourceEle);
		
		Element mcsEle = XmlUtil.getChildNodeByTagName(ele, "mc:AlternateContent");
		this.readAlternateContent(chartControl, mcsEle);
		
		Element chartEle = XmlUtil.getChildNodeByTagName(ele, "c:chart");
		this.parseChartElements(chartControl, chartEle);
		
		this.readPrintSettings(chartControl.getChart().getPrintInfo(), ele);
		
		this.readTextProperties(chartControl.getChart().m_label, ele);
		
		this.readLabelFill(chartControl.getChart().m_label, ele);
		
		this.readUserShapes(chartControl, ele, opcp, name);
	}
	
	/**
	 * Serializes the mc:AlternateContent element with an identity Transformer and stores the text
	 * on the chart. Everything up to and including the first "?>" (the XML declaration the
	 * Transformer writes) is cut off first.
	 */
	private void readAlternateContent(com.mirafen.spreadsheet.ChartShape chartControl, Element mcsEle)
	{
		if(mcsEle != null)
		{
			StringWriter writer = new StringWriter();
			
			try
			{
				TransformerFactory tf = TransformerFactory.newInstance();
			    Transformer transformer = tf.newTransformer();
				transformer.setParameter("xmlns", "\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
			    DOMSource domSource = new DOMSource(mcsEle);
			    StreamResult result = new StreamResult(writer);
			    transformer.transform(domSource, result);
				
			    String content = writer.toString();
			    int index = content.indexOf("?>");
			    String xml = content.substring(index + 2);
			    // Remove every default spreadsheetml namespace declaration
			    index = xml.indexOf("xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"");
			    String nonValue = "xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"";
			    // Each pass splices out one occurrence by joining the text before and after it,
			    // then searches again, so the loop ends only when no such declaration is left.
			    while(index != -1)
			    {
			    	String start = xml.substring(0, index);
			    	String end = xml.substring(index + nonValue.length());
			    	xml = start + end;
			    	index = xml.indexOf(nonValue);
			    }
			    
			    chartControl.getChart().setAlternateContent(xml);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Follows c:userShapes to the drawing it points at. The r:id is looked up in the chart part's
	 * own relationships, and that relationship is stored on the chart. The target is made
	 * absolute, and its own relationships part is read so that the picture ids inside it can be
	 * resolved.
	 */
	private void readUserShapes(com.mirafen.spreadsheet.ChartShape chartControl, Element ele, OpcPackage opcp, String name) throws MissingImageMapException
	{
		Element userEle = XmlUtil.getChildNodeByTagName(ele, "c:userShapes");
		if(userEle == null)
			return;
		
		String rId = XmlUtil.getAttribute(userEle, "r:id");
		
		String partName = WorkbookReader.GetCorrespondingRelations(name);
		Hashtable tables = xlsxContext.ReadRelationPart(opcp, partName);
		PackageRelationship usershapeRel = (PackageRelationship)tables.get(rId);
		chartControl.getChart().setUserShapeRel(usershapeRel);
		
		String target = usershapeRel.getTarget();
		target = WorkbookReader.getAbsolutePath(target);
		String xmlName = WorkbookReader.GetCorrespondingRelations(target);
		
		if(target != null)
		{
			try
			{
				java.io.InputStream chart = opcp.GetPart(target);
				
				Document document = XmlUtil.parseXML(chart);
				if(document == null)
				{
					return;
				}
				
				Hashtable relTables = xlsxContext.ReadRelationPart(opcp, xmlName);
				
				Element mainEle = document.getDocumentElement();
				
				// Relative-size and absolute-size anchors are scanned separately, and the pictures
				// of both kinds land in the same list.
				NodeList relATags = XmlUtil.getChildNodesByTagName(mainEle, "cdr:relSizeAnchor");
				this.addUserShapePictures(relATags, relTables);
				
				NodeList absATags = XmlUtil.getChildNodesByTagName(mainEle, "cdr:absSizeAnchor");
				this.addUserShapePictures(absATags, relTables);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Walks each anchor down through cdr:pic, cdr:blipFill and a:blip, and appends the
	 * relationship named by r:embed to the chart's user-shape picture list. An anchor missing any
	 * step, or a blip without r:embed, adds nothing.
	 */
	private void addUserShapePictures(NodeList nlist, Hashtable tables)
	{
		for(int i = 0; i < nlist.getLength(); ++i)
		{
			Node anode =  nlist.item(i);
			if(anode instanceof Element)
			{
				Element ele = (Element)anode;
				Element pic = XmlUtil.getChildNodeByTagName(ele, "cdr:pic");
				if(pic != null)
				{
					Element blipFill = XmlUtil.getChildNodeByTagName(pic, "cdr:blipFill");
					if(blipFill != null)
					{
						Element blip = XmlUtil.getChildNodeByTagName(blipFill, "a:blip");
						if(blip != null)
						{		
							if(XmlUtil.hasAttribute(blip, "r:embed"))
							{
								String rId = XmlUtil.getAttribute(blip, "r:embed");
								PackageRelationship packRel = (PackageRelationship)tables.get(rId);
								String target = packRel.getTarget();
								
								chartControl.getChart().getUserShapesPic().add(packRel);
							}
						}
						
					}
				}
			}
		}
	}
	
	/**
	 * Keeps the c:dTable element as serialized XML, with the declaration cut off as in
	 * readAlternateContent, because the model stores the data table as text.
	 */
	private void parseDataTable(ChartModel chart, Element dTableEle) throws CellException
	{
		if(dTableEle == null)
			return;
		
		StringWriter writer = new StringWriter();
		
		try
		{
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    DOMSource domSource = new DOMSource(dTableEle);
		    StreamResult result = new StreamResult(writer);
		    transformer.transform(domSource, result);
			
		    String content = writer.toString();
		    int index = content.indexOf("?>");
		    String xml = content.substring(index + 2);
		    chart.setDTableTextText(xml);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores c:pivotSource as serialized XML text on the chart; a missing element leaves the chart
	 * unchanged.
	 */
	private void readPivotSource(com.mirafen.spreadsheet.ChartShape chartControl, Element pivotSourceEle) throws CellException
	{
		if(pivotSourceEle == null)
			return;
		
		StringWriter writer = new StringWriter();
		
		try
		{
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    DOMSource domSource = new DOMSource(pivotSourceEle);
		    StreamResult result = new StreamResult(writer);
		    transformer.transform(domSource, result);
			
		    String content = writer.toString();
		    int index = content.indexOf("?>");
		    String xml = content.substring(index + 2);
		    
		    chartControl.getChart().setPivotSourceText(xml);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Same approach as readPivotSource, for c:pivotFmts.
	 */
	private void readPivotFormats(com.mirafen.spreadsheet.ChartShape chartControl, Element pivotFmtsEle) throws CellException
	{
		if(pivotFmtsEle == null)
			return;
		
		StringWriter writer = new StringWriter();
		
		try
		{
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    DOMSource domSource = new DOMSource(pivotFmtsEle);
		    StreamResult result = new StreamResult(writer);
		    transformer.transform(domSource, result);
			
		    String content = writer.toString();
		    int index = content.indexOf("?>");
		    String xml = content.substring(index + 2);
		    
		    chartControl.getChart().setPivotFmtsText(xml);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the direct children of c:chart. The title is read before the plot area, and the
	 * legend, blank handling, 3D view, back wall and floor after it.
	 */
	private void parseChartElements(com.mirafen.spreadsheet.ChartShape chartControl, Element chartEle) throws CellException
	{
		Element pivotFmts = XmlUtil.getChildNodeByTagName(chartEle, "c:pivotFmts");
		if(pivotFmts != null)
		{
			this.readPivotFormats(chartControl, pivotFmts);
		}
		
		Element autoChartTitle = XmlUtil.getChildNodeByTagName(chartEle, "c:autoTitleDeleted");
		// A non-zero val deletes the data source's title; an absent element or val 0 leaves it.
		if((autoChartTitle != null) && (XmlUtil.getAttributeAsInt(autoChartTitle, "val") != 0))
		{
			dataSource.deleteTitle();
		}
		
		Element chartTitle = XmlUtil.getChildNodeByTagName(chartEle, "c:title");
		if(chartTitle != null)
		{
			TextLabel chartLabel = chartControl.getChart().getTitle();
			
			// The resource string is the fallback text, which parseTitle appends only when the
			// title has no c:tx of its own; the title buffer is then copied into the data source.
			String text = dataSource.m_fcChart.getChart().getRscString(1073741835);
			this.parseTitle(chartLabel, text, chartTitle);

			dataSource.setTitle(chartLabel.getBuffer().toString());
		}
		
		Element plotEle = XmlUtil.getChildNodeByTagName(chartEle, "c:plotArea");
		
		Plot plot = chartControl.getChart().getPlot();
		this.readPlotArea(plot, plotEle);
		
		Element legendEle = XmlUtil.getChildNodeByTagName(chartEle, "c:legend");
		if(legendEle != null)
		{
			LegendLayout legend = chartControl.getChart().getLegend();
			// Having a c:legend element is what makes the legend visible; its position and text
			// come from readLegend.
			legend.setVisible(true);
			this.readLegend(legend, legendEle);
		}
		
		Element plotVisOnlyEle = XmlUtil.getChildNodeByTagName(chartEle, "c:plotVisOnly");
		if(plotVisOnlyEle != null)
		{
			ChartApi chartModel = chartControl.getChartModel();
			chartModel.setPlotVisibleValuesOnly(XmlUtil.getAttributeAsBoolean(plotVisOnlyEle, "val"));
		}
		
		Element dispBlanksAsEle = XmlUtil.getChildNodeByTagName(chartEle, "c:dispBlanksAs");
		if(dispBlanksAsEle != null)
		{
			String val = XmlUtil.getAttribute(dispBlanksAsEle, "val");
			ChartApi chartModel = chartControl.getChartModel();
			chartModel.setPlotEmptyValuesType(this.parseDispBlanks(val));
		}
		
		Element view3DEle = XmlUtil.getChildNodeByTagName(chartEle, "c:view3D");
		if(view3DEle != null)
		{
			View3DSettings view3d = chartControl.getChart().getPlot().getThreed();
			this.readView3D(view3d, view3DEle);
		}
		
		Element backWallEle = XmlUtil.getChildNodeByTagName(chartEle, "c:backWall");
		if(backWallEle != null)
		{
			this.readBackDrop(chartControl.getChart().getPlot().getWalls(), backWallEle);
		}
		
		Element floorEle = XmlUtil.getChildNodeByTagName(chartEle, "c:floor");
		if(floorEle != null)
		{
			this.readBackDrop(chartControl.getChart().getPlot().getFloor(), floorEle);
		}
	}
	
	/**
	 * Reads layout, overlay, text and fill into one title label. str is appended only when the
	 * title has no c:tx child; axis titles pass null, so they never get fallback text.
	 */
	private void parseTitle(TextLabel chartLabel, String str, Element chartTitle)
	{
		this.readLayout(chartLabel, chartTitle);
		
		Element overlay = XmlUtil.getChildNodeByTagName(chartTitle, "c:overlay");
		if((overlay != null) && (XmlUtil.hasAttribute(overlay, "val")))
		{
			chartLabel.bOverLay = XmlUtil.getAttributeAsBoolean(overlay, "val");
		}
		
		this.readTitleText(chartLabel, chartTitle);
		
		this.readLabelFill(chartLabel, chartTitle);
		
		Element titleText = XmlUtil.getChildNodeByTagName(chartTitle, "c:tx");
		if((titleText == null) && (str != null))
		{
			chartLabel.appendText(str);
		}
	}

	/**
	 * Maps c:dispBlanksAs to the model's empty-value code: gap 0, zero 1, span 2. A missing or
	 * unknown value gives 0, the same as gap.
	 */
	private short parseDispBlanks(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("gap"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("zero"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("span"))
			{
				return 2;
			}
		}
		return 0;
	}
	
	/**
	 * Print settings are read from c:printSettings; if that element is absent, the print info is
	 * left as it was.
	 */
	private void readPrintSettings(PrintInfo print, Element printEle) throws MissingImageMapException
	{
		Element printSettingsEle = XmlUtil.getChildNodeByTagName(printEle, "c:printSettings");
		if(printSettingsEle == null)
			return;
		
		this.readPageMargins(print, printSettingsEle);
        this.readPageSetup(print, printSettingsEle);
	}
	
	/**
	 * Each margin attribute is copied only when present, so absent margins keep the values the
	 * print info already had.
	 */
	private void readPageMargins(PrintInfo print, Element pageMarginsEle)
	{
		Element pageMargins = XmlUtil.getChildNodeByTagName(pageMarginsEle, "c:pageMargins");
		if(pageMargins == null)
			return;
		
		if(XmlUtil.hasAttribute(pageMargins, "b"))
		{
			double bottom = XmlUtil.getAttributeAsDouble(pageMargins, "b");
			print.setBottomMargin(bottom);
		}
		
		if(XmlUtil.hasAttribute(pageMargins, "l"))
		{
			double left = XmlUtil.getAttributeAsDouble(pageMargins, "l");
			print.setLeftMargin(left);
		}
		
		if(XmlUtil.hasAttribute(pageMargins, "r"))
		{
			double right = XmlUtil.getAttributeAsDouble(pageMargins, "r");
			print.setRightMargin(right);
		}
		
		if(XmlUtil.hasAttribute(pageMargins, "t"))
		{
			double top = XmlUtil.getAttributeAsDouble(pageMargins, "t");
			print.setTopMargin(top);
		}
		
		if(XmlUtil.hasAttribute(pageMargins, "header"))
		{
			double header = XmlUtil.getAttributeAsDouble(pageMargins, "header");
			print.setHeaderMargin(header);
		}
		
		if(XmlUtil.hasAttribute(pageMargins, "footer"))
		{
			double footer = XmlUtil.getAttributeAsDouble(pageMargins, "footer");
			print.setFooterMargin(footer);
		}
	}
	
	private void readPageSetup(PrintInfo print, Element pageSetupEle) throws MissingImageMapException
	{
		Element pageSetup = XmlUtil.getChildNodeByTagName(pageSetupEle, "c:pageSetup");
		if(pageSetup == null)
			return;
		
		if(XmlUtil.hasAttribute(pageSetup, "paperSize"))
		{
			// The paper size code is narrowed to short as it is stored.
			short nPaperSize = (short) XmlUtil.getAttributeAsInt(pageSetup, "paperSize");
			print.setPaperSize(nPaperSize);
		}
		
		if(XmlUtil.hasAttribute(pageSetup, "firstPageNumber"))
		{
			int nFirstPage = XmlUtil.getAttributeAsInt(pageSetup, "firstPageNumber");
			print.setStartPageNumber(nFirstPage);
		}
		
		if(XmlUtil.hasAttribute(pageSetup, "orientation"))
		{
			// Any orientation other than "portrait" (case-insensitive) turns landscape on, so both
			// "landscape" and "default" give true.
			String str = XmlUtil.getAttribute(pageSetup, "orientation");
			boolean bVal = !str.equalsIgnoreCase("portrait");
			print.setLandscape(bVal);
		}
		
		if(XmlUtil.hasAttribute(pageSetup, "blackAndWhite"))
		{
			boolean bVal = XmlUtil.getAttributeAsBoolean(pageSetup, "blackAndWhite");
			print.setNoColor(bVal);
		}
		
		if(XmlUtil.hasAttribute(pageSetup, "useFirstPageNumber"))
		{
			// The flag is inverted: useFirstPageNumber="1" turns automatic page numbering off, so
			// the firstPageNumber read above takes effect.
			boolean bVal = XmlUtil.getAttributeAsBoolean(pageSetup, "useFirstPageNumber");
			print.setAutoPageNumbering(!bVal);
		}
		
		if(XmlUtil.hasAttribute(pageSetup, "horizontalDpi"))
		{
			// Both resolutions are narrowed to short and written straight into the print info
			// fields.
			short nVal = (short) XmlUtil.getAttributeAsInt(pageSetup, "horizontalDpi");
			print.m_sRes = nVal;
		}
		
		if(XmlUtil.hasAttribute(pageSetup, "verticalDpi"))
		{
			short nVal = (short) XmlUtil.getAttributeAsInt(pageSetup, "verticalDpi");
			print.m_sVRes = nVal;
		}
		
		if(XmlUtil.hasAttribute(pageSetup, "copies"))
		{
			int nCopyNum = XmlUtil.getAttributeAsInt(pageSetup, "copies");
			print.setNumCopies(nCopyNum);
		}
	}
	
	/**
	 * Reads the legend's layout, entries, position, overlay, text and fill.
	 */
	private void readLegend(LegendLayout legend, Element legendEle) 
	{
		this.readLayout(legend, legendEle);
		
		NodeList entries = XmlUtil.getChildNodesByTagName(legendEle, "c:legendEntry");
		if(entries != null)
		{
			for(int i = 0; i < entries.getLength(); ++i)
			{
				Element lgdEntryEle = (Element) entries.item(i);
				Element lgdIdxEle = XmlUtil.getChildNodeByTagName(lgdEntryEle, "c:idx");
				// An entry without c:idx takes its position among the c:legendEntry elements, so
				// the second such entry refers to item 1; readLegendEntry skips the entry when no
				// item is returned.
				LegendItem entry = legend.getItemImpl(lgdIdxEle != null ? XmlUtil.getAttributeAsInt(lgdIdxEle, "val") : i);
				this.readLegendEntry(entry, lgdEntryEle);
			}
		}
		
		Element pos = XmlUtil.getChildNodeByTagName(legendEle, "c:legendPos");
		if((pos != null) && (XmlUtil.hasAttribute(pos, "val")))
		{
			String str = XmlUtil.getAttribute(pos, "val");
			short placement = this.parseLegendPosition(str);
			legend.setPlacement(placement);
		}
		
		Element overlay = XmlUtil.getChildNodeByTagName(legendEle, "c:overlay");
		if((overlay != null) && (XmlUtil.hasAttribute(overlay, "val")))
		{
			legend.bOverLay = XmlUtil.getAttributeAsBoolean(overlay, "val");
		}
		
		this.readTextProperties(legend, legendEle);
		
		this.readLabelFill(legend, legendEle);
	}
	
	/**
	 * Maps c:legendPos to the placement code: b 0, tr 1, t 2, r 3, l 4. Anything else gives 0, the
	 * same as bottom.
	 */
	private short parseLegendPosition(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("b"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("l"))
			{
				return 4;
			}
			else if(str.equalsIgnoreCase("r"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("t"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("tr"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("r"))
			{
				return 3;
			}
		}
		
		return 0;
	}

	/**
	 * Builds every plot group, binds axes, assigns series display order and sets the chart type.
	 * The children of c:plotArea are handled in document order, so groups read before an axis
	 * element have already filled axesById for it.
	 */
	private void readPlotArea(Plot plot, Element plotEle) throws CellException 
	{
		this.readLayout(plot.m_label, plotEle);
		
		this.readLabelFill(plot.m_label, plotEle);
		
		// Axes of pie, doughnut and of-pie groups; the first two become the plot's axes.
		ArrayList pies = new ArrayList(2);
		
		// Not reset between children: once a 3D group has been seen, every later group is also
		// marked 3D. For example, c:bar3DChart followed by c:lineChart gives two 3D groups.
		boolean is3D = false;
		int count = -1;
		
		NodeList childs = plotEle.getChildNodes();
		// Becomes true after the first axis whose type is a value axis; readAxis then moves the
		// Axes of any further value axis to secondary. For example, with two c:valAx, the first
		// stays primary and the second does not.
		boolean bHasValueAxis = false;
		for(int i = 0; i < childs.getLength(); ++i)
		{
			Node anode = childs.item(i);
			if(anode instanceof Element)
			{
				PlotGroup group = null;
				boolean bStock = false;
				Element childEle = (Element)anode;
				String nodename = anode.getNodeName();
				
				if(nodename.equals("c:bar3DChart"))
				{
					is3D = true;
					// Each group starts on a new Axes, which is used only to build the group;
					// readChartGroup then attaches the group to the Axes found through its c:axId
					// values.
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 0);
				}
				else if(nodename.equals("c:barChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 0);
				}
				else if(nodename.equals("c:area3DChart"))
				{
					is3D = true;
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 2);
				}
				else if(nodename.equals("c:areaChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 2);
				}
				else if(nodename.equals("c:bubbleChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 9);
				}
				else if(nodename.equals("c:doughnutChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 7);
					pies.add(axes);
				}
				else if(nodename.equals("c:line3DChart"))
				{
					is3D = true;
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 1);
				}
				else if(nodename.equals("c:lineChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 1);
				}
				else if(nodename.equals("c:ofPieChart"))
				{
					Axes axes;
					axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 10);
					pies.add(axes);
				}
				else if(nodename.equals("c:pie3DChart"))
				{
					is3D = true;
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 6);
					pies.add(axes);
				}
				else if(nodename.equals("c:pieChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 6);
					pies.add(axes);
				}
				else if(nodename.equals("c:radarChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 11);
				}
				else if(nodename.equals("c:scatterChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 8);
				}
				else if(nodename.equals("c:stockChart"))
				{
					// A stock chart is built as a line group (type 1) and flagged with setStock
					// only after readChartGroup has finished reading it.
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 1);
					bStock = true;
				}
				else if(nodename.equals("c:surfaceChart"))
				{
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 13);
				}
				else if(nodename.equals("c:surface3DChart"))
				{
					is3D = true;
					Axes axes = plot.createAxesImpl(0);
					group = this.createPlotGroup(axes, (short) 13);
				}
				else if(nodename.equals("c:catAx"))
				{
					// readAxis throws AssertionError when the axis id was not registered by an
					// earlier group, so no axis element can be read before its group.
					Axis axis = this.readAxis(AXIS_CATEGORY, bHasValueAxis, childEle);
					if(axis.getType() == AXIS_TYPE_VALUE)
						bHasValueAxis = true;
				}
				else if(nodename.equals("c:valAx"))
				{
					Axis axis = this.readAxis(AXIS_VALUE, bHasValueAxis, childEle);
					if(axis.getType() == AXIS_TYPE_VALUE)
						bHasValueAxis = true;
				}
				else if(nodename.equals("c:dateAx"))
				{
					Axis axis = this.readAxis(AXIS_DATE, bHasValueAxis, childEle);
					if(axis.getType() == AXIS_TYPE_VALUE)
						bHasValueAxis = true;
				}
				else if(nodename.equals("c:serAx"))
				{
					Axis axis = this.readAxis(AXIS_SERIES, bHasValueAxis, childEle);
					if(axis.getType() == AXIS_TYPE_VALUE)
						bHasValueAxis = true;
				}
				else if(nodename.equals("c:dTable"))
				{
					this.parseDataTable(plot.m_chart, childEle);
				}
				
				if(group != null)
				{
					// The 3D flag is set before the group's children are read, so readChartGroup
					// sees it.
					group.set3D(is3D);
					
					this.readChartGroup(plot, group, childEle);
					
					if(bStock)
					{
						group.setStock();
					}
				}
				
			}
		}
			
		
		// Slot i of orderedSeries becomes display order i; null slots, left by gaps when setSize
		// grew the vector, are skipped.
		for(int i = 0; i < orderedSeries.size(); ++i)
		{
			try
			{
				Series series = (Series)orderedSeries.get(i);
				if(series != null)
				{
					series.setDisplayOrder(i);
				}
			}
			catch(CellException e)
			{
				// A series whose display order cannot be set is skipped
			}
		}
		
		// Reindexing runs only after every group and display order is in place, and the data
		// source is refreshed afterward so that it picks up all the formulas and arrays written
		// per series.
		plot.reorderSeriesIndexes();
		
		dataSource.updateSeries();
		
		if(pies.size() > 0)
		{
			// Pie-type groups take priority: the first two pie, doughnut or of-pie Axes become
			// slots 0 and 1, and any further ones are not bound to the plot.
			plot.setAxes((Axes)pies.get(0), 0);
			if(pies.size() > 1)
			{
				plot.setAxes((Axes)pies.get(1), 1);
			}
		}
		else
		{
			// Hook up all remaining axes
	        for(int i = 0;i < seriesList.size(); i++)
	        {
	        	Axes axes = (Axes) seriesList.get(i);
	        	// If primary axes.
	        	if(axes.isPrimary())
	        		plot.setAxes(axes, 0);
	        	else
	        	// Secondary axes.
	        		plot.setAxes(axes, 1);
	        }
		}
	
        // chartType now holds the single group type, or 5 when group types were mixed; it stays -1
        // if the plot area had no group.
        chartControl.getChart().setChartType(chartType, false, true );

	}
	
	/**
	 * Returns the group for the given type code and folds that type into chartType. Example: a bar
	 * group (0) first sets chartType to 0; a following line group (1) differs, so chartType
	 * becomes 5, and since 1 is a valid combination type the line group keeps its type.
	 */
	private PlotGroup createPlotGroup(Axes axes, short nPlotGroupType)
	{
		short type = nPlotGroupType;
		
		// A second, different group type makes the chart a combination chart (5)
		short actualType = chartType;
		if (type != actualType)
		{
			if (chartType == -1)
			{
				chartType = type;
			}					
			else
			{
				chartType = 5; 
			}
		}
		
		// An invalid type in a combination is replaced with 0. Example: bar (0) then pie (6):
		// chartType becomes 5, 6 fails the check, type becomes 0, and because the earlier type was
		// also 0, chartType returns to 0 and the pie is built as a bar group.
		if (chartType == 5)
		{
			if (!checkValidCombinationType(type))
			{
				type = 0;

				if (type == actualType)
				{
					chartType = type;
				}
			}
		}
		
		return axes.makePlotGroup(type);
	}
	
	/**
	 * Only group types 0 to 3 may appear in a combination chart; createPlotGroup turns any other
	 * type into 0 once chartType is 5.
	 */
	public static boolean checkValidCombinationType(short type)
    {    	
        switch (type)
        {
        case 0:
        case 1:
        case 2:
        case 3:
        	return true;
        }
        return false;
    }
	
	/**
	 * Reads one chart-type element into its group. The local seriesList holds SeriesReadInfo
	 * entries for this group only and hides the field of the same name, which holds Axes.
	 */
	private void readChartGroup(Plot plot, PlotGroup plotGroup, Element groupEle) throws CellException 
	{
		short type = plotGroup.getType();
		int n = 0;
		Axes axes = null;
		ArrayList seriesList = new ArrayList();
		
		// A gap width of 150 is set first so that a group without c:gapWidth still gets a defined
		// value; the element, when present, overrides it later in this method.
		plotGroup.setGapWidth(150);
		
		NodeList axIds = XmlUtil.getChildNodesByTagName(groupEle, "c:axId");
		if(axIds != null)
		{
			for(int i = 0; i < axIds.getLength(); ++i)
			{
				Element axIdEle = (Element) axIds.item(i);
				int axId = XmlUtil.getAttributeAsInt(axIdEle, "val");
				Axis axis = null;
				// The first id picks the Axes: the Axes of an axis already registered under that
				// id, or a new one. It then binds to X, the second id to Y, and every further id
				// to Z. Example: ids 100 and 200 give 100 to X and 200 to Y.
				if(n == 0)
				{
					axes = (axesById.get(String.valueOf(axId)) != null ? ((Axis)axesById.get(String.valueOf(axId))).getAxes() : plot.createAxesImpl(0));
			        if(!this.seriesList.contains(axes))
			        	this.seriesList.add(axes);
					axis = axes.getXAxisImpl();
				}
				else if (n == 1)
				{
					axis = axes.getYAxisImpl();
				}
				else
				{
					axis = axes.getZAxisImpl();			
				}
				
				// Each id is re-registered to the axis just chosen, replacing any earlier entry
				// for the same id.
				axesById.put(String.valueOf(axId), axis);
				++n;
			}
		}
		
		NodeList sers = XmlUtil.getChildNodesByTagName(groupEle, "c:ser");
		if(sers != null)
		{
			for(int i = 0; i < sers.getLength(); ++i)
			{
				Element serEle = (Element) sers.item(i);
				
				// The series are read and added before the group-level c:shape is handled, so each
				// series' own shape flag is already known.
				SeriesReadInfo serReadInfo = this.readSeries(plot, serEle);
				
				seriesList.add(serReadInfo);
				plotGroup.addSeries(serReadInfo.getSeries());
			}
		}
		
		NodeList shapes = XmlUtil.getChildNodesByTagName(groupEle, "c:shape");
		if(shapes != null)
		{
			for(int i = 0; i < shapes.getLength(); ++i)
			{
				Element shapeEle = (Element) shapes.item(i);
				String str = XmlUtil.getAttribute(shapeEle, "val");
				int type2 = this.parseShape(str);
				
				// Applied to every series in this group that had no c:shape of its own; when
				// several c:shape elements exist, each is applied in turn and the last one wins.
				Iterator it = seriesList.iterator();
				while(it.hasNext())
				{
					SeriesReadInfo serReadInfo = (SeriesReadInfo)it.next();
					
					if(!serReadInfo.hasShape())
					{
						this.applyShape(serReadInfo.getSeries(), type2);
					}
				}
			}
		}
			
		Element varyColorsEle = XmlUtil.getChildNodeByTagName(groupEle, "c:varyColors");
		if(varyColorsEle != null)
		{
			boolean bVaryColor = XmlUtil.getAttributeAsBoolean(varyColorsEle, "val");
			plotGroup.setVaryColors(bVaryColor);
		}
		
		Element radarStyleEle = XmlUtil.getChildNodeByTagName(groupEle, "c:radarStyle");
		if(radarStyleEle != null)
		{
			String val = XmlUtil.getAttribute(radarStyleEle, "val");
			plotGroup.m_nRadarStyle = this.parseRadarStyle(val);
		}
		
		Element wireframEle = XmlUtil.getChildNodeByTagName(groupEle, "c:wireframe");
		if(wireframEle != null)
		{
			plotGroup.m_bWireframe = XmlUtil.getAttributeAsBoolean(wireframEle, "val");
		}
		
		Element dropLineEle = XmlUtil.getChildNodeByTagName(groupEle, "c:dropLines");
		if(dropLineEle != null)
		{
			FormattedChartItem.RWLineImpl dropLine = plotGroup.getStockDropLines().getRWLine();
			this.readLine(dropLine, dropLineEle);
		}
		
		Element gapDepthEle = XmlUtil.getChildNodeByTagName(groupEle, "c:gapDepth");
		if(gapDepthEle != null)
		{
			int gapDepth = XmlUtil.getAttributeAsInt(gapDepthEle, "val");
			plotGroup.setGapDepth(gapDepth);
		}
		
		Element groupingEle = XmlUtil.getChildNodeByTagName(groupEle, "c:grouping");
		if(groupingEle != null)
		{
			// type was taken before c:barDir is read, so bar groups still have type 0 here even
			// when they become type 4 below. For bar groups, standard turns clustering off and
			// clustered turns it on; for other groups those two values leave the group unchanged.
			switch(type)
			{
			case 0:
			case 4:
				{
					String str = XmlUtil.getAttribute(groupingEle, "val");
					int val = this.parseGrouping(str);
					switch(val)
					{
					case 1:
						plotGroup.setPercent(true);
						plotGroup.setStacked(true);
						break;
					case 2:
						plotGroup.setStacked(true);
						break;
					case 0:
						plotGroup.setClustered(true);
						break;
					case 3:
						plotGroup.setClustered(false);
						break;
					}
				}
				break;
			default:
				{
					String str = XmlUtil.getAttribute(groupingEle, "val");
					int val = this.parseGrouping(str);
					switch(val)
					{
					case 0:
						break;
					case 1:
						plotGroup.setPercent(true);
						plotGroup.setStacked(true);
						break;
					case 2:
						plotGroup.setStacked(true);
						break;
					default:
						break;
					}
				}
				break;
			}
		}
		
		Element barDirEle = XmlUtil.getChildNodeByTagName(groupEle, "c:barDir");
		if(barDirEle != null)
		{
			String str = XmlUtil.getAttribute(barDirEle, "val");
			int dir = this.parseBarDirection(str);
			// Direction "bar" turns the group into type 4, so bar and column groups both start as
			// type 0 and only horizontal ones change.
			if(dir == BAR_DIR_BAR)
			{
				plotGroup.setType((short) 4);
			}
		}
		
		Element gapWidthEle = XmlUtil.getChildNodeByTagName(groupEle, "c:gapWidth");
		if(gapWidthEle != null)
		{
			int val = XmlUtil.getAttributeAsInt(gapWidthEle, "val");
			plotGroup.setGapWidth(val);
		}
		
		Element overlapEle = XmlUtil.getChildNodeByTagName(groupEle, "c:overlap");
		if(overlapEle != null)
		{
			int val = XmlUtil.getAttributeAsInt(overlapEle, "val");
			// The overlap is stored negated: c:overlap 25 becomes setOverlap(-25).
			plotGroup.setOverlap(-val);
		}
		
		Element SerLinesEle = XmlUtil.getChildNodeByTagName(groupEle, "c:serLines");
		if(SerLinesEle != null)
		{
			FormattedChartItem.RWLineImpl serLine = plotGroup.getSeriesLines().getRWLine();
			this.readLine(serLine, SerLinesEle);
		}
		
		Element bubbleScaleEle = XmlUtil.getChildNodeByTagName(groupEle, "c:bubbleScale");
		if(bubbleScaleEle != null)
		{
			int scale = XmlUtil.getAttributeAsInt(bubbleScaleEle, "val");
			plotGroup.setBubbleScale(scale);
		}
		
		Element firstSliceAngEle = XmlUtil.getChildNodeByTagName(groupEle, "c:firstSliceAng");
		if(firstSliceAngEle != null)
		{
			int val = XmlUtil.getAttributeAsInt(firstSliceAngEle, "val");
			plotGroup.setFirstSliceAngle(val);
		}
		
		Element holeSizeEle = XmlUtil.getChildNodeByTagName(groupEle, "c:holeSize");
		if(holeSizeEle != null)
		{
			int val = XmlUtil.getAttributeAsInt(holeSizeEle, "val");
			plotGroup.setHoleSize(val);
		}
		
		Element hiLowLinesEle = XmlUtil.getChildNodeByTagName(groupEle, "c:hiLowLines");
		if(hiLowLinesEle != null)
		{
			FormattedChartItem.RWLineImpl serLine = plotGroup.getStockHighLowLines().getRWLine();
			this.readLine(serLine, hiLowLinesEle);
		}
		
		Element upDownBarsEle = XmlUtil.getChildNodeByTagName(groupEle, "c:upDownBars");
		if(upDownBarsEle != null)
		{
			this.readUpDownBars(plotGroup, upDownBarsEle);
		}
		
		Element custSplitEle = XmlUtil.getChildNodeByTagName(groupEle, "c:custSplit");
		if(custSplitEle != null)
		{
			this.readCustSplit(plotGroup, custSplitEle);
		}
		
		Element ofPieEle = XmlUtil.getChildNodeByTagName(groupEle, "c:ofPieType");
		if(ofPieEle != null)
		{
			String str = XmlUtil.getAttribute(ofPieEle, "val");
			boolean bBarOfPie = true;
			// Bar-of-pie is on unless the value parses to something other than bar; only "pie"
			// turns it off.
			if(this.parseOfPieType(str) != OF_PIE_BAR)
			{
				bBarOfPie = false;
			}
			plotGroup.setBarOfPie(bBarOfPie);
			
		}
		
		Element secondPieSizeEle = XmlUtil.getChildNodeByTagName(groupEle, "c:secondPieSize");
		if(secondPieSizeEle != null)
		{
			int val = XmlUtil.getAttributeAsInt(secondPieSizeEle, "val");
			plotGroup.setSecondPieSize(val);
		}
		
		Element splitTypeEle = XmlUtil.getChildNodeByTagName(groupEle, "c:splitType");
		// -1 stays when there is no c:splitType, and then c:splitPos is ignored by the switch
		// below.
		short splitTypeVal = -1;
		if(splitTypeEle != null)
		{
			String val = XmlUtil.getAttribute(splitTypeEle, "val");
			splitTypeVal = this.parseSplitType(val);
			// Auto (and any unknown value, which also parses to 0) only turns on automatic
			// splitting; every other type is stored as it is.
			if(splitTypeVal == SPLIT_TYPE_AUTO)
			{
				plotGroup.setAutoSplit(true);
			}
			else
			{
				plotGroup.setSplitType(splitTypeVal);
			}
		}
		
		Element splitPosEle = XmlUtil.getChildNodeByTagName(groupEle, "c:splitPos");
		if(splitPosEle != null)
		{
			// The meaning of c:splitPos depends on the split type: 1 is a percentage, 2 a position
			// (both integers), and 3 a double value. Auto and custom splits ignore it.
			switch(splitTypeVal)
			{
			case 1:
				plotGroup.setSplitPercent(XmlUtil.getAttributeAsInt(splitPosEle, "val"));
				break;
			case 2:
				plotGroup.setSplitPosition(XmlUtil.getAttributeAsInt(splitPosEle, "val"));
				break;
			case 3:
				plotGroup.setSplitValue(XmlUtil.getAttributeAsDouble(splitPosEle, "val"));
				break;
			}
		}
		
		// Without any c:axId, axes stays null and the group keeps the Axes it was built on in
		// readPlotArea.
		if (axes != null)
        {
            plotGroup.setAxes(axes);
            axes.addPlotGroup(plotGroup);
        }

	}
	
	/**
	 * Maps c:splitType: auto 0, percent 1, pos 2, val 3, cust 4. A missing or unknown value gives
	 * 0, the same as auto.
	 */
	private short parseSplitType(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("auto"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("cust"))
			{
				return 4;
			}
			else if(str.equalsIgnoreCase("percent"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("pos"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("val"))
			{
				return 3;
			}
		}
		
		return 0;
	}

	/**
	 * Maps c:radarStyle: filled 0, marker 1, standard 2. A missing or unknown value gives 0.
	 */
	private int parseRadarStyle(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("filled"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("marker"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("standard"))
			{
				return 2;
			}
		}
		return 0;
	}
	
	/**
	 * Bar gives 0 (OF_PIE_BAR) and pie gives 1; anything else gives 0, so readChartGroup treats it
	 * as bar-of-pie.
	 */
	private int parseOfPieType(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("bar"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("pie"))
			{
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Maps c:shape to codes 0 to 5 in the order box, cone, coneToMax, cylinder, pyramid,
	 * pyramidToMax; a missing or unknown value gives 0, the box.
	 */
	private int parseShape(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("box"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("cone"))
			{
				return SHAPE_CONE;
			}
			else if(str.equalsIgnoreCase("coneToMax"))
			{
				return SHAPE_CONE_TO_MAX;
			}
			else if(str.equalsIgnoreCase("cylinder"))
			{
				return SHAPE_CYLINDER;
			}
			else if(str.equalsIgnoreCase("pyramid"))
			{
				return SHAPE_PYRAMID;
			}
			else if(str.equalsIgnoreCase("pyramidToMax"))
			{
				return 5;
			}
		}
		return 0;
	}
	
	// Sets the top ratio and side count used to draw the series' bars
	private void applyShape(Series series, int type)
	{
		// Cone and coneToMax get the same settings, as do pyramid and pyramidToMax. Cylinder (3)
		// changes only the side count, so it keeps whatever top ratio the series already had, and
		// a code outside 0 to 5 changes nothing.
		switch (type)
		{
			case 0:
				series.setTopRatio(100);
				series.setNumSides(4);
				break;
				
			case 1:
				series.setTopRatio(1);
				series.setNumSides(48);
				break;
				
			case 2:
				series.setTopRatio(1);
				series.setNumSides(48);
				break;
				
			case 3:
				series.setNumSides(48);
				break;
				
			case 4:
				series.setTopRatio(1);
				series.setNumSides(4);
				break;
				
			case 5:
				series.setTopRatio(1);
				series.setNumSides(4);
				break;
		}
	}

	/**
	 * Bar gives BAR_DIR_BAR and col gives 1; a missing or unknown value also gives 0, so
	 * readChartGroup turns such a group into type 4 as well.
	 */
	private int parseBarDirection(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("bar"))
			{
				return BAR_DIR_BAR;
			}
			else if(str.equalsIgnoreCase("col"))
			{
				return 1;
			}
		}
		return 0;
	}
	
	/**
	 * Maps c:grouping: clustered 0, percentStacked 1, stacked 2, standard 3. A missing or unknown
	 * value gives 0, the same as clustered.
	 */
	private int parseGrouping(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("clustered"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("percentStacked"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("stacked"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("standard"))
			{
				return 3;
			}
		}
		
		return 0;
	}
	
	/**
	 * Only the first c:secondPiePt is read; any further points in the custom split are not
	 * applied.
	 */
	private void readCustSplit(PlotGroup plotGroup, Element custSplitEle)
	{
		Element secondPiePtEle = XmlUtil.getChildNodeByTagName(custSplitEle, "c:secondPiePt");
		plotGroup.setCustomSplit(XmlUtil.getAttributeAsInt(secondPiePtEle, "val"));
	}

	private void readUpDownBars(PlotGroup plotGroup, Element upDownBarsEle) 
	{
		// Up/down bars become visible as soon as c:upDownBars exists, before their fill and line
		// are read.
		plotGroup.setUpDownBarsVisible(true);
		
		Element upBarsEle = XmlUtil.getChildNodeByTagName(upDownBarsEle, "c:upBars");
		BackDrop frame = (StockBars)plotGroup.getStockUpBars();
		this.readBackDrop(frame, upBarsEle);
		
		Element downBarsEle = XmlUtil.getChildNodeByTagName(upDownBarsEle, "c:downBars");
		frame = (StockBars)plotGroup.getStockDownBars();
		this.readBackDrop(frame, downBarsEle);
	}
	
	private void readLine(FormattedChartItem.RWLineImpl line, Element lineEle)
	{
		// Marking the line visible before reading c:spPr means the element alone shows the line,
		// even without formatting.
		line.setVisible(true);

		this.readShapeProperties(line, lineEle);
	}

	/**
	 * Reads one c:ser child by child in document order. c:cat and c:xVal both become categories,
	 * and c:val and c:yVal both become values. Every data write uses series.getIndex(), so the
	 * results rely on c:idx coming before those children, as the schema orders it.
	 */
	private SeriesReadInfo readSeries(Plot plot, Element serEle) throws CellException
	{
		Series series = plot.createSeries();
		
		SeriesReadInfo serReadInfo = new SeriesReadInfo(series);
		
		boolean bOrder = true;
		
		NodeList childs = serEle.getChildNodes();
		for(int i = 0; i < childs.getLength(); ++i)
		{
			Node anode = childs.item(i);
			if(anode instanceof Element)
			{
				Element childEle = (Element)anode;	
				
				String nodename = anode.getNodeName();
				
				if(nodename.equalsIgnoreCase("c:idx"))
				{
					series.setIndex(XmlUtil.getAttributeAsInt(childEle, "val"));
				}
				else if(nodename.equalsIgnoreCase("c:cat"))
				{
					this.readCategories(series, childEle);
				}
				else if (nodename.equalsIgnoreCase("c:xVal"))
				{
					this.readCategories(series, childEle);
				}
				else if(nodename.equalsIgnoreCase("c:order"))
				{
					int order = XmlUtil.getAttributeAsInt(childEle, "val");
					// The bound is the number of c:ser elements in the whole document, not in this
					// group. Example: with 3 series, order 2 grows orderedSeries to size 3 and
					// fills slot 2, while order 5 is rejected and the series is appended at the
					// end instead.
					int seriesCount = serEle.getOwnerDocument().getElementsByTagName("c:ser").getLength();
					
					if(order >= 0 && order < seriesCount)
					{
						if(order >= orderedSeries.size())
						{
							orderedSeries.setSize(order + 1);
						}
						
						orderedSeries.set(order, series);
						bOrder = false;
					}
				}
				else if (nodename.equalsIgnoreCase("c:val"))
				{
					this.readValues(series, childEle);
				}
				else if (nodename.equalsIgnoreCase("c:yVal"))
				{
					this.readValues(series, childEle);
				}
				else if(nodename.equalsIgnoreCase("c:tx"))
				{
					this.readSeriesName(series, childEle);
				}
				else if(nodename.equalsIgnoreCase("c:dLbls"))
				{
					this.readDataLabels(series, childEle);
					serReadInfo.markLabels();
				}
				else if(nodename.equalsIgnoreCase("c:errBars"))
				{
					this.readErrorBars(series, childEle);				
				}
				else if(nodename.equalsIgnoreCase("c:trendline"))
				{
					TrendLine trendLine = series.addTrendline();
					this.readTrendline(trendLine,  childEle);
				}
				else if(nodename.equalsIgnoreCase("c:invertIfNegative"))
				{
					boolean bNegative = XmlUtil.getAttributeAsBoolean(childEle, "val");
					series.setInvertNegative(bNegative);
				}
				else if(nodename.equalsIgnoreCase("c:bubbleSize"))
				{
					this.readBubbleSizes(series, childEle);
				}
				else if(nodename.equalsIgnoreCase("c:bubble3D"))
				{
					series.m_bBubble3D = XmlUtil.getAttributeAsBoolean(childEle, "val");
				}
				else if(nodename.equalsIgnoreCase("c:marker"))
				{
					SeriesMarkerData marker = series.m_marker;
					this.readMarker(marker, childEle, series.getIndex());
				}
				else if(nodename.equalsIgnoreCase("c:explosion"))
				{
					series.setExplosion(XmlUtil.getAttributeAsInt(childEle, "val"));
				}
				else if(nodename.equalsIgnoreCase("c:dPt"))
				{
					this.readDataPoint(series, childEle);
				}
				else if(nodename.equalsIgnoreCase("c:shape"))
				{
					int type = this.parseShape(XmlUtil.getAttribute(childEle, "val"));
					this.applyShape(series, type);
					serReadInfo.markShape();
				}
				else if(nodename.equalsIgnoreCase("c:spPr"))
				{
					BackDrop backDrop = series.getBackDrop();
					// The series element itself is passed because readBackDrop looks for its
					// c:spPr child.
					this.readBackDrop(backDrop, serEle);
				}
				else if(nodename.equalsIgnoreCase("c:smooth"))
				{
					boolean val = XmlUtil.getAttributeAsBoolean(childEle, "val");
					series.setSmoothedLine(val);
				}
			}
		}
		
		// Series without an accepted c:order are appended after those already placed, so they take
		// the next free display position.
		if(bOrder)
		{
			orderedSeries.add(series);
		}
		
		return serReadInfo;
	}
	
	/**
	 * Reads one c:dPt override for the point at c:idx: explosion, invert-if-negative, marker and
	 * fill. When the point has no c:spPr, its format is cleared rather than kept.
	 */
	private void readDataPoint(Series series, Element dPointEle)
	{
		DataPoint dataPoint = null;
		int index = 0;
		
		Element idxEle = XmlUtil.getChildNodeByTagName(dPointEle, "c:idx");
		if(idxEle != null)
		{
			index = XmlUtil.getAttributeAsInt(idxEle, "val");
			dataPoint = series.createDataPoint(index);
			dataPoint.createBackDrop();
		}
		
		Element explosionEle = XmlUtil.getChildNodeByTagName(dPointEle, "c:explosion");
		if(explosionEle != null)
		{
			int explosion = XmlUtil.getAttributeAsInt(explosionEle, "val");
			dataPoint.setExplosion(explosion);
		}
		
		Element invertNegativeEle = XmlUtil.getChildNodeByTagName(dPointEle, "c:invertIfNegative");
		if(invertNegativeEle != null)
		{
			boolean bNegative = XmlUtil.getAttributeAsBoolean(invertNegativeEle, "val");
			dataPoint.setInvertNegative(bNegative);
		}
		
		Element markerEle = XmlUtil.getChildNodeByTagName(dPointEle, "c:marker");
		if(markerEle != null)
		{
			SeriesMarkerData marker = dataPoint.createMarker();
			this.readMarker(marker, markerEle, series.getIndex());
		}
		
		Element spPrEle = XmlUtil.getChildNodeByTagName(dPointEle, "c:spPr");
		if(spPrEle != null)
		{
			BackDrop backDrop = dataPoint.getBackDropImpl();
			this.readBackDrop(backDrop, dPointEle);
		}
		else
		{
			dataPoint.clearFormat();
		}
	}

	/**
	 * Fetches the series-index-specific marker from the marker data, then applies size, symbol and
	 * c:spPr, each only when present.
	 */
	private void readMarker(SeriesMarkerData markerData, Element markerEle, int index)
	{
		SeriesMarkerData.RWMarkerImpl marker = markerData.getRWMarker(index);
		
		Element sizeEle = XmlUtil.getChildNodeByTagName(markerEle, "c:size");
		if(sizeEle != null)
		{
			int size = XmlUtil.getAttributeAsInt(sizeEle, "val");
			marker.setSize(size);
		}

		Element symbolEle = XmlUtil.getChildNodeByTagName(markerEle, "c:symbol");
		if(symbolEle != null)
		{
			String str = XmlUtil.getAttribute(symbolEle, "val");
			short symbol = this.parseMarkerSymbol(str);
			marker.setStyle(symbol);
		}
		
		this.readShapeProperties(marker, markerEle);
	}
	
	/**
	 * Maps c:symbol to the marker style code; none and picture both give 0, as does a missing or
	 * unknown value.
	 */
	private short parseMarkerSymbol(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("circle"))
			{
				return 8;
			}
			else if(str.equalsIgnoreCase("dash"))
			{
				return 7;
			}
			else if(str.equalsIgnoreCase("diamond"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("dot"))
			{
				return 6;
			}
			else if(str.equalsIgnoreCase("none"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("picture"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("plus"))
			{
				return 9;
			}
			else if(str.equalsIgnoreCase("square"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("star"))
			{
				return 5;
			}
			else if(str.equalsIgnoreCase("triangle"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("x"))
			{
				return 4;
			}
		}
		
		return 0;
	}

	/**
	 * Bubble sizes use the same reference-or-literal reading as values, under the
	 * DATA_BUBBLE_SIZES slot.
	 */
	private void readBubbleSizes(Series series, Element bubbleSizeEle) throws CellException
	{
		this.readNumberSource(bubbleSizeEle, series, DATA_BUBBLE_SIZES);
	}

	private void readValues(Series series, Element valEle) throws CellException
	{
		this.readNumberSource(valEle, series, DATA_VALUES);
	}

	/**
	 * The sources are tried in a fixed order: multi-level string reference, string reference,
	 * string literal, numeric literal, numeric reference. Each one found writes the same
	 * categories slot, so when several are present the last one wins. The numeric cases pass
	 * catEle itself, because readNumberSource looks for its own child.
	 */
	private void readCategories(Series series, Element catEle) throws CellException
	{
		// Multi level
		Element multiLvlEle = XmlUtil.getChildNodeByTagName(catEle, "c:multiLvlStrRef");
		if(multiLvlEle != null)
		{
			String formula = this.readReferenceText(multiLvlEle);
			// Formulas go through the director's index-reference resolution before they are stored
			// in the data source.
			formula = xlsxContext.getXlsxDirector().resolveIndexReferences(formula);
			dataSource.setValueFormula(series.getIndex(), DATA_CATEGORIES, formula);
		}
		
		Element strRef = XmlUtil.getChildNodeByTagName(catEle, "c:strRef");
		if(strRef != null)
		{
			String str = this.readReferenceText(strRef);
			str = this.xlsxContext.getXlsxDirector().resolveIndexReferences(str);
			dataSource.setValueFormula(series.getIndex(), DATA_CATEGORIES, str);
		}
		
		Element strLitEle = XmlUtil.getChildNodeByTagName(catEle, "c:strLit");
		if(strLitEle != null)
		{
			this.readLiteralValues(dataSource, series.getIndex(), DATA_CATEGORIES, VALUE_TYPE_TEXT, strLitEle);
		}
		
		Element numLitEle = XmlUtil.getChildNodeByTagName(catEle, "c:numLit");
		if(numLitEle != null)
		{
			this.readNumberSource(catEle, series, DATA_CATEGORIES);
		}
		
		Element numRefEle = XmlUtil.getChildNodeByTagName(catEle, "c:numRef");
		if(numRefEle != null)
		{
			this.readNumberSource(catEle, series, DATA_CATEGORIES);
		}
	}
	
	/**
	 * Returns the text of the c:f child when there is one, and otherwise the reference element's
	 * own text.
	 */
	private String readReferenceText(Element parentEle)
	{
		Element ref = XmlUtil.getChildNodeByTagName(parentEle, "c:f");
		if(ref != null)
		{
			return XmlUtil.getValue(ref);
		}
		else
		{
			return XmlUtil.getValue(parentEle);
		}
	}
	
	/**
	 * Writes a c:numRef formula and then any c:numLit array into the same data slot, so a literal,
	 * if present, is written after the formula.
	 */
	private void readNumberSource(Element parentEle, Series series, int dataType) throws CellException
	{
		Element numRefEle = XmlUtil.getChildNodeByTagName(parentEle, "c:numRef");
		if(numRefEle != null)
		{
			String values = this.readReferenceText(numRefEle);
			
			values = xlsxContext.getXlsxDirector().resolveIndexReferences(values);
			dataSource.setValueFormula(series.getIndex(), dataType, values);
		}
		
		Element numLitEle = XmlUtil.getChildNodeByTagName(parentEle, "c:numLit");
		if(numLitEle != null)
		{
			this.readLiteralValues(dataSource, series.getIndex(), dataType, VALUE_TYPE_NUMBER, numLitEle);
		}
	}

	/**
	 * Equation and R-squared display default to on, and are turned off only by c:dispEq or
	 * c:dispRSqr with a false val. Each remaining child is applied only when present, and the line
	 * format comes from the trendline's c:spPr.
	 */
	private void readTrendline(TrendLine trendLine, Element trendlineEle) throws CellException
	{
		trendLine.setDisplayEquation(true);
		trendLine.setDisplayRSquared(true);
		
		Element backwardEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:backward");
		if(backwardEle != null)
		{
			double backForecast = XmlUtil.getAttributeAsDouble(backwardEle, "val");
			trendLine.setForecastBackward(backForecast);
		}
		
		Element dispEqEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:dispEq");
		if(dispEqEle != null)
		{
			boolean bDispEq = XmlUtil.getAttributeAsBoolean(dispEqEle, "val");
			trendLine.setDisplayEquation(bDispEq);
		}
		
		Element dispRSqrEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:dispRSqr");
		if(dispRSqrEle != null)
		{
			boolean bDispRSqr = XmlUtil.getAttributeAsBoolean(dispRSqrEle, "val");
			trendLine.setDisplayRSquared(bDispRSqr);
		}
		
		Element forwardEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:forward");
		if(forwardEle != null)
		{
			double forwardForecast = XmlUtil.getAttributeAsDouble(forwardEle, "val");
			trendLine.setForecastForward(forwardForecast);
		}
		
		Element interceptEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:intercept");
		if(interceptEle != null)
		{
			double intercept = XmlUtil.getAttributeAsDouble(interceptEle, "val");
			trendLine.setIntercept(intercept, false, false);
		}
		
		Element nameEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:name");
		if(nameEle != null)
		{
			String text = XmlUtil.getValue(nameEle);
			trendLine.setName(text, false, false);
		}
		
		Element orderEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:order");
		if(orderEle != null)
		{
			int order = XmlUtil.getAttributeAsInt(orderEle, "val");
			trendLine.setOrder(order);
		}
		
		Element periodEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:period");
		if(periodEle != null)
		{
			int period = XmlUtil.getAttributeAsInt(periodEle, "val");
			trendLine.setPeriod(period);
		}
		
		Element trendlineTypeEle = XmlUtil.getChildNodeByTagName(trendlineEle, "c:trendlineType");
		if(trendlineTypeEle != null)
		{
			String type = XmlUtil.getAttribute(trendlineTypeEle, "val");
			trendLine.m_sType = this.parseTrendlineType(type);
		}
		
        this.readShapeProperties(trendLine.getRWLine(), trendlineEle);
	}
	
	/**
	 * Maps c:trendlineType: linear -1, poly 0, exp 1, log 2, power 3, movingAvg 4. A missing or
	 * unknown value gives 0, the same as poly.
	 */
	private short parseTrendlineType(String type)
	{
		if(type != null)
		{
			if(type.equalsIgnoreCase("exp"))
			{
				return 1;
			}
			else if(type.equalsIgnoreCase("linear"))
			{
				return -1;
			}
			else if(type.equalsIgnoreCase("log"))
			{
				return 2;
			}
			else if(type.equalsIgnoreCase("movingAvg"))
			{
				return 4;
			}
			else if(type.equalsIgnoreCase("poly"))
			{
				return 0;
			}
			else if(type.equalsIgnoreCase("power"))
			{
				return 3;
			}
		}
		return 0;
	}
	
	/**
	 * Reads one c:errBars. Bars are created only when c:errValType is present and its type is
	 * kept; without it, errBar and errBarNeg stay null, so end-cap, value and line settings have
	 * nothing to apply to. With no c:errDir the direction is y.
	 */
	private void readErrorBars(Series series, Element errBarsEle) throws CellException
	{
		int type = ERR_BAR_BOTH;
		int valType = ERR_VALUE_CUSTOM;
		int dir = ERR_DIR_Y;
		int valNum = ERR_BAR_MINUS;
		ErrorBar errBar = null;
		ErrorBar errBarNeg = null;
		
		Element errDirEle = XmlUtil.getChildNodeByTagName(errBarsEle, "c:errDir");
		if(errDirEle != null)
		{
			String str = XmlUtil.getAttribute(errDirEle, "val");
			dir = this.parseErrDir(str);
		}
		
		Element errBarTypeEle = XmlUtil.getChildNodeByTagName(errBarsEle, "c:errBarType");
		if(errBarTypeEle != null)
		{
			String str = XmlUtil.getAttribute(errBarTypeEle, "val");
			type = this.parseErrBarType(str);
		}
		
		Element errValTypeEle = XmlUtil.getChildNodeByTagName(errBarsEle, "c:errValType");
		if(errValTypeEle != null)
		{
			String str = XmlUtil.getAttribute(errValTypeEle, "val");
			valType = this.parseErrValType(str);
			if(valType == ERR_VALUE_CUSTOM || valType == ERR_VALUE_STD_ERR)
			{
				// Custom and standard-error bars are not read
		        return;
			}
			
			// The direction picks the error bar pair: y uses 3 for plus and 4 for minus, and x
			// uses 1 and 2. Example: errDir x, errBarType plus, fixedVal gives getErrorBar(1),
			// made visible with value type 1.
			if(type == ERR_BAR_BOTH)
			{
				errBar = series.getErrorBar(dir == ERR_DIR_Y ? 3 : 1);
				errBarNeg = series.getErrorBar(dir == ERR_DIR_Y ? 4 : 2);
			}
			else if(type == ERR_BAR_PLUS)
			{
				errBar = series.getErrorBar(dir == ERR_DIR_Y ? 3 : 1);
			}
			else if(type == ERR_BAR_MINUS_LOCAL)
			{
				errBarNeg = series.getErrorBar(dir == ERR_DIR_Y ? 4 : 2);
			}
			
			if(errBar != null)
			{
				errBar.setVisible(true);
				errBar.setValueType(valType);
			}
			
			if(errBarNeg != null)
			{
				errBarNeg.setVisible(true);
				errBarNeg.setValueType(valType);
			}
		}
		
		Element noEndCapEle = XmlUtil.getChildNodeByTagName(errBarsEle, "c:noEndCap");
		if(noEndCapEle != null)
		{
			boolean val = XmlUtil.getAttributeAsBoolean(noEndCapEle, "val");
			if(errBar != null)
			{
				// c:noEndCap is inverted: val true hides the end caps on whichever bars were
				// created.
				errBar.setShowEndCap(!val);
			}
			
			if(errBarNeg != null)
			{
				errBarNeg.setShowEndCap(!val);
			}
		}
		
		Element valEle = XmlUtil.getChildNodeByTagName(errBarsEle, "c:val");
		if(valEle != null)
		{
			double val = XmlUtil.getAttributeAsDouble(valEle, "val");
			
			if(errBar != null)
			{
				errBar.setValue(val);
			}
			
			if(errBarNeg != null)
			{
				errBarNeg.setValue(val);
			}
		}
			
		if(errBar != null)
		{
			// The line format goes to the plus bar when one exists, and otherwise to the minus
			// bar, so with both sides only the plus bar gets it.
			this.readShapeProperties(errBar.getRWLine(), errBarsEle);
		}
		else if(errBarNeg != null)
		{
			this.readShapeProperties(errBarNeg.getRWLine(), errBarsEle);
		}

	}
	
	/**
	 * Maps c:errValType: cust 0, fixedVal 1, percentage 2, stdDev 3, stdErr 4. A missing or
	 * unknown value gives custom, which makes readErrorBars stop.
	 */
	private int parseErrValType(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("cust"))
			{
				return ERR_VALUE_CUSTOM;
			}
			else if(str.equalsIgnoreCase("fixedVal"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("percentage"))
			{
				return ERR_VALUE_PERCENTAGE;
			}
			else if(str.equalsIgnoreCase("stdDev"))
			{
				return ERR_VALUE_STD_DEV;
			}
			else if(str.equalsIgnoreCase("stdErr"))
			{
				return ERR_VALUE_STD_ERR;
			}
		}
		
		return ERR_VALUE_CUSTOM;
	}

	/**
	 * A missing or unknown direction gives x, although readErrorBars uses y when c:errDir is
	 * absent altogether.
	 */
	private int parseErrDir(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("x"))
			{
				return ERR_DIR_X;
			}
			else if(str.equalsIgnoreCase("y"))
			{
				return ERR_DIR_Y;
			}
		}
		return ERR_DIR_X;
	}
	
	/**
	 * Maps c:errBarType: both, minus or plus; a missing or unknown value gives both.
	 */
	private int parseErrBarType(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("both"))
			{
				return ERR_BAR_BOTH;
			}
			else if(str.equalsIgnoreCase("minus"))
			{
				return ERR_BAR_MINUS_LOCAL;
			}
			else if(str.equalsIgnoreCase("plus"))
			{
				return ERR_BAR_PLUS;
			}
		}
		
		return ERR_BAR_BOTH;
	}
	
	/**
	 * Reads the per-point c:dLbl overrides first, then the leader lines, then the shared
	 * properties of the series' data label.
	 */
	private void readDataLabels(Series series, Element dLblsEle)
	{
		ChartSelection label = series.getDataLabel();
		
		NodeList dLblEles = XmlUtil.getChildNodesByTagName(dLblsEle, "c:dLbl");
		if(dLblEles != null)
		{
			for(int i = 0; i < dLblEles.getLength(); ++i)
			{
				this.readDataLabel(series, (Element) dLblEles.item(i));
			}
		}
		
		Element leaderLinesEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:showLeaderLines");
		if(leaderLinesEle != null)
		{
			boolean show = XmlUtil.getAttributeAsBoolean(leaderLinesEle, "val");
			label.getLeaderLines().setVisible(show);
		}
		
		Element leaderLineEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:leaderLines");
		if(leaderLineEle != null)
		{
			ShapeFormat line = label.getLeaderLines().getRWLine();
			this.readShapeProperties(line, leaderLineEle);
		}
		
		this.readDataLabelProps(dLblsEle, label);
	}
	
	/**
	 * Shared by series-level and per-point labels. Each c:show* element with a non-zero val adds
	 * its own show type to the label: series name 1, category 2, value 4, percent 8, bubble size
	 * 16. For example, showCatName and showVal both on add 2 and then 4.
	 */
	private void readDataLabelProps(Element dLblsEle, ChartSelection label)
	{
		Element deleteEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:delete");
		if(deleteEle != null)
		{
			if(XmlUtil.getAttributeAsBoolean(deleteEle, "val"))
			{
				label.delete();
			}
		}
		
		Element positionEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:dLblPos");
		if(positionEle != null)
		{
			String val = XmlUtil.getAttribute(positionEle, "val");
			label.setPosition(this.parseLabelPosition(val));
		}
		
		Element separatorEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:separator");
		if(separatorEle != null)
		{
			label.setSeparator(XmlUtil.getValue(separatorEle));
		}
		
		Element bubbleSizeEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:showBubbleSize");
		if((bubbleSizeEle != null) && (XmlUtil.getAttributeAsInt(bubbleSizeEle, "val") != 0))
		{
			label.addShowType((short) 16);
		}
		
		Element catNameEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:showCatName");
		if((catNameEle != null) && (XmlUtil.getAttributeAsInt(catNameEle, "val") != 0))
		{
			label.addShowType((short) 2);
		}
		
		Element percentEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:showPercent");
		if((percentEle != null) && (XmlUtil.getAttributeAsInt(percentEle, "val") != 0))
		{
			label.addShowType((short) 8);
		}
		
		Element showSerNameEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:showSerName");
		if((showSerNameEle != null) && (XmlUtil.getAttributeAsInt(showSerNameEle, "val") != 0))
		{
			label.addShowType((short) 1);
		}
		
		Element showValEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:showVal");
		if((showValEle != null) && (XmlUtil.getAttributeAsInt(showValEle, "val") != 0))
		{
			label.addShowType((short) 4);
		}
		
		Element numFmtEle = XmlUtil.getChildNodeByTagName(dLblsEle, "c:numFmt");
		if(numFmtEle != null)
		{
			this.readNumFmt(label.getLabelImpl(), numFmtEle);
		}
		
		this.readTextProperties(label.getLabelImpl(), dLblsEle);
		
		this.readLabelFill(label.getLabelImpl(), dLblsEle);
	}
	
	/**
	 * Parses formatCode with the workbook and its locale info. On failure, the parser is restarted
	 * and its text kept as the bad-format buffer, and the format is applied to the label either
	 * way. sourceLinked is read separately and sets only the link flag.
	 */
	private void readNumFmt(ChartLabel label, Element numFmtEle)
	{
		if(XmlUtil.hasAttribute(numFmtEle, "formatCode"))
		{
			String pattern = XmlUtil.getAttribute(numFmtEle, "formatCode");
			if(pattern != null)
			{
				StringParser parser = new StringParser(dataSource.getWorkbook(), new CharBuffer(pattern));
				ValueFormat format = new ValueFormat();
				boolean parseResult = format.parse(dataSource.getWorkbook(), parser, null, dataSource.getWorkbook().getBasicLocaleInfo(1073741828));
				if(!parseResult)  
				{
					parser.restart();  
				    format.m_cbBadFormat = new CharBuffer(parser.toString());
				}
				
				label.setValueFormat(dataSource.m_fcChart.makeValueFormat(format));
			}
		}
		
		if(XmlUtil.hasAttribute(numFmtEle, "sourceLinked"))
		{
			boolean bSourceEnabled = XmlUtil.getAttributeAsBoolean(numFmtEle, "sourceLinked");
			label.setValueFormatLinked(bSourceEnabled);
		}
	}
	
	/**
	 * Maps c:dLblPos: outEnd 1, inEnd 2, ctr 3, inBase 4, t 5, b 6, l 7, r 8, bestFit 9. A missing
	 * or unknown value gives 0.
	 */
	private short parseLabelPosition(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("b"))
			{
				return 6;
			}
			else if(str.equalsIgnoreCase("bestFit"))
			{
				return 9;
			}
			else if(str.equalsIgnoreCase("ctr"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("inBase"))
			{
				return 4;
			}
			else if(str.equalsIgnoreCase("inEnd"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("l"))
			{
				return 7;
			}
			else if(str.equalsIgnoreCase("outEnd"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("r"))
			{
				return 8;
			}
			else if(str.equalsIgnoreCase("t"))
			{
				return 5;
			}
		}
		
		return 0;
	}
	
	/**
	 * Creates the label for the point at c:idx, then reads its layout, its own text and the same
	 * properties a series-level label uses.
	 */
	private void readDataLabel(Series series, Element dLblEle)
	{
		ChartSelection label = null;
		
		Element idxEle = XmlUtil.getChildNodeByTagName(dLblEle, "c:idx");
		if(idxEle != null)
		{
			int index = XmlUtil.getAttributeAsInt(idxEle, "val");
			label = series.createDataLabel(index);
		}
		
		this.readLayout(label.getLabelImpl(), dLblEle);
		
		this.readTitleText(label.getLabelImpl(), dLblEle);
		
		this.readDataLabelProps(dLblEle, label);
	}
	
	/**
	 * A c:strRef formula is stored resolved as the name formula, and a direct c:v child of c:tx is
	 * stored as literal name text; if both exist, both writes happen, text last.
	 */
	private void readSeriesName(Series series, Element txEle)
	{
		Element strRefEle = XmlUtil.getChildNodeByTagName(txEle, "c:strRef");
		if(strRefEle != null)
		{
			String value = this.readReferenceText(strRefEle);
			value = this.xlsxContext.getXlsxDirector().resolveIndexReferences(value);
			dataSource.setValueFormula(series.getIndex(), DATA_NAME, value);
		}
		
		Element value = XmlUtil.getChildNodeByTagName(txEle, "c:v");
		if(value != null)
		{
			dataSource.setValueText(series.getIndex(), DATA_NAME, XmlUtil.getValue(value));
		}
	}
	
	/**
	 * Reads one axis element into the axis that readChartGroup registered under its c:axId, and
	 * returns that axis so that readPlotArea can track value axes. axType is the axis type before
	 * setScaleType; type is the element kind (category, value, date or series) and decides the
	 * scale-specific reading at the end.
	 */
	private Axis readAxis(int type, boolean bHasValueAx, Element axisEle) throws CellException
	{
		Axis axis = null;
		short axType = 0;
		Axis crossingAx = null;
		double crossingValue = -1;
		
		Element axIdEle = XmlUtil.getChildNodeByTagName(axisEle, "c:axId");
		if(axIdEle != null)
		{
			int axId = XmlUtil.getAttributeAsInt(axIdEle, "val");
			axis = (Axis) axesById.get(String.valueOf(axId));
			if(axis == null)
			{
				throw new AssertionError();
			}
			
			axType = axis.getType();
			// A value axis met after an earlier value axis moves its whole Axes to secondary.
			if((axType == AXIS_TYPE_VALUE) && (bHasValueAx))
			{
				axis.getAxes().setPrimary(false);
			}
			
			axis.setScaleType((short) type);
			axis.setMajorTickStyle(TICK_MARK_OUT);
			
		}
		
		Element crossAxEle = XmlUtil.getChildNodeByTagName(axisEle, "c:crossAx");
		if(crossAxEle != null)
		{
			int crossAxId = XmlUtil.getAttributeAsInt(crossAxEle, "val");
			// The crossing axis must also be registered already; it receives c:crossesAt and, for
			// value axes, supplies the category scale used for c:crossBetween.
			crossingAx = (Axis) axesById.get(String.valueOf(crossAxId));
			if(crossingAx == null)
			{
				throw new AssertionError();
			}
		}
		
		Element axisScaleEle = XmlUtil.getChildNodeByTagName(axisEle, "c:scaling");
		if(axisScaleEle != null)
		{
			this.readScaling(axis, axisScaleEle);
		}
		
		Element crossAxsEle = XmlUtil.getChildNodeByTagName(axisEle, "c:crosses");
		if(crossAxsEle != null)
		{
			final String str = XmlUtil.getAttribute(crossAxsEle, "val");
		
			AxisScale scale = axis.getScale();
			
			// max and min set the matching cross flag, and any other value, such as autoZero,
			// turns on automatic intersection.
			if (str.equalsIgnoreCase("max"))
            {
                scale.m_bCrossMax = true;
            }
            else if (str.equalsIgnoreCase("min"))
            {
            	scale.m_bCrossMin = true;
            }
            else
            {
            	scale.m_bAutoIntersection = true;
            }
		}
		
		Element autoAxEle = XmlUtil.getChildNodeByTagName(axisEle, "c:auto");
		if(autoAxEle != null)
		{
			boolean bAuto = XmlUtil.getAttributeAsBoolean(autoAxEle, "val");
			axis.setAxisAuto(bAuto);
		}
		
		Element noMultiLvlEle = XmlUtil.getChildNodeByTagName(axisEle, "c:noMultiLvlLbl");
		if(noMultiLvlEle != null)
		{
			boolean noMultiLvl = XmlUtil.getAttributeAsBoolean(noMultiLvlEle, "val");
			axis.setNoMultiLvlLbl(noMultiLvl);
		}
		
		Element crossAtEle = XmlUtil.getChildNodeByTagName(axisEle, "c:crossesAt");
		if(crossAtEle != null)
		{
			crossingValue = XmlUtil.getAttributeAsDouble(crossAtEle, "val");
			// The crossing value is stored on the other axis's scale, not on this one.
			crossingAx.getScale().setCrossesAt(crossingValue);
		}
		
		Element majorGridLinesEle = XmlUtil.getChildNodeByTagName(axisEle, "c:majorGridlines");
		if(majorGridLinesEle != null)
		{
			FormattedChartItem.RWLineImpl grid = axis.getMajorGrid().getRWLine();
			this.readLine(grid, majorGridLinesEle);
		}
		
		Element minorGridLinesEle = XmlUtil.getChildNodeByTagName(axisEle, "c:minorGridlines");
		if(minorGridLinesEle != null)
		{
			FormattedChartItem.RWLineImpl grid = axis.getMinorGrid().getRWLine();
			this.readLine(grid, minorGridLinesEle);
		}
		
		Element majorTickEle = XmlUtil.getChildNodeByTagName(axisEle, "c:majorTickMark");
		if(majorTickEle != null)
		{
			String str = XmlUtil.getAttribute(majorTickEle, "val");
			axis.setMajorTickStyle(this.parseTickMark(str));
		}
		
		Element minorTickEle = XmlUtil.getChildNodeByTagName(axisEle, "c:minorTickMark");
		if(minorTickEle != null)
		{
			String str = XmlUtil.getAttribute(minorTickEle, "val");
			axis.setMinorTickStyle(this.parseTickMark(str));
		}
		
		Element tickLabelEle = XmlUtil.getChildNodeByTagName(axisEle, "c:tickLblPos");
		if(tickLabelEle != null)
		{
			String str = XmlUtil.getAttribute(tickLabelEle, "val");
			axis.setTickLabelPosition(this.parseTickLabelPos(str));
		}
		
		Element axisTitleEle = XmlUtil.getChildNodeByTagName(axisEle, "c:title");
		if(axisTitleEle != null)
		{
			TextLabel label = axis.getTitle();
			this.parseTitle(label, null, axisTitleEle);
			
			// Title type 1 marks the title of a secondary value axis; all other axis titles use 0.
			// The text is stored as a formula when readTitleText found a c:strRef.
			int titleType = 0;
			if((axType == AXIS_TYPE_VALUE) && (bHasValueAx))
			{
				titleType = 1;
			}
			
			if(label.isFormula())
			{
				dataSource.getAxisTitles().setAxisTitleAsFormula(axType, titleType, label.getBuffer().toString());
			}
			else
			{
				dataSource.getAxisTitles().setAxisTitle(axType, titleType, label.getBuffer().toString());
			}
			
			// Vertical axes get orientation type 2 for their title text.
			if(axis.isVertical())
			{
				label.getTextStyle().setOrientationType(2);
			}
		}

				
		this.readTextProperties(axis.getLabels(), axisEle);
		
		this.readLabelFill(axis.getLabels(), axisEle);
		
		Element numFmtEle = XmlUtil.getChildNodeByTagName(axisEle, "c:numFmt");
		if(numFmtEle != null)
		{
			this.readNumFmt(axis.getLabels(), numFmtEle);
		}
		
		Element deleteEle = XmlUtil.getChildNodeByTagName(axisEle, "c:delete");
		if(deleteEle != null)
		{
			if(XmlUtil.getAttributeAsBoolean(deleteEle, "val"))
			{
				axis.setVisible(false);
			}
		}
		
		// Scale-specific settings: category and series axes read label and tick skips, value axes
		// read units and crossBetween, and date axes read time units.
		switch (type)
		{
			case 0:
				this.readAxisSkips(axisEle, axis.getCategoryScale());
				break;
				
			case 1:
			{
				CategoryScale catScale = null;
				// crossBetween needs a category scale on the crossing axis; without one,
				// readValueAxis skips it.
				if( (crossingAx != null) && (crossingAx.getScale().getType() == AXIS_TYPE_CATEGORY))
				{
					catScale = crossingAx.getCategoryScale(); 
				}
				
				this.readValueAxis(axisEle, axis.getValueScale(), catScale);
			}
				break;
				
			case 2:
				this.readDateAxis(axisEle, axis.getTimeScale());
				break;
				
			case 3:
				this.readAxisSkips(axisEle, axis.getSeriesScale());
				break;
		}
		
		return axis;
	}
	
	/**
	 * Maps c:tickLblPos: none 0, low 1, high 2, nextTo 3. A missing or unknown value gives 0, the
	 * same as none.
	 */
	private short parseTickLabelPos(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("high"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("low"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("nextTo"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("none"))
			{
				return 0;
			}
		}
		
		return 0;
	}
	
	/**
	 * Maps tick marks: cross 0, in 1, none 2, out 3 (TICK_MARK_OUT). A missing or unknown value
	 * gives 0, the same as cross.
	 */
	private short parseTickMark(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("cross"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("in"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("none"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("out"))
			{
				return 3;
			}
		}
		
		return 0;
	}

	/**
	 * Applies label offset, label skip and tick mark skip, each only when its element exists.
	 */
	private void readAxisSkips(Element axisEle, TickLabelScale axis) throws CellException
	{
		Element offsetEle = XmlUtil.getChildNodeByTagName(axisEle, "c:lblOffset");
		if(offsetEle != null)
		{
			axis.setOffset(XmlUtil.getAttributeAsInt(offsetEle, "val"));
		}
		
		Element tickSkipEle = XmlUtil.getChildNodeByTagName(axisEle, "c:tickLblSkip");
		if(tickSkipEle != null)
		{
			axis.setTickLabelFrequency(XmlUtil.getAttributeAsInt(tickSkipEle, "val"));
		}
		
		Element markSkipEle = XmlUtil.getChildNodeByTagName(axisEle, "c:tickMarkSkip");
		if(markSkipEle != null)
		{
			axis.setTickFrequency(XmlUtil.getAttributeAsInt(markSkipEle, "val"));
		}
	}
	
	/**
	 * Between gives CROSS_BETWEEN and midCat gives 1; a missing or unknown value counts as
	 * between.
	 */
	private int parseCrossBetween(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("between"))
			{
				return CROSS_BETWEEN;
			}
			else if(str.equalsIgnoreCase("midCat"))
			{
				return 1;
			}
		}
		
		return CROSS_BETWEEN;
	}

	private void readValueAxis(Element axisEle, ValueScale axis, CategoryScale category) throws CellException
	{
		Element crossBetEle = XmlUtil.getChildNodeByTagName(axisEle, "c:crossBetween");
		if(crossBetEle != null && category != null)
		{
			boolean bBetween = true;
			String str = XmlUtil.getAttribute(crossBetEle, "val");
			int val = this.parseCrossBetween(str);
			// Only midCat turns the between flag off; the flag is written to the category scale of
			// the crossing axis.
			if(val != CROSS_BETWEEN)
			{
				bBetween = false;
			}
			
			category.setCrossBetween(bBetween);
		}
		
		Element majorUnitEle = XmlUtil.getChildNodeByTagName(axisEle, "c:majorUnit");
		if(majorUnitEle != null)
		{
			double majorUnit = XmlUtil.getAttributeAsDouble(majorUnitEle, "val");
			axis.setMajorUnit(majorUnit);
		}
		
		Element minorUnitEle = XmlUtil.getChildNodeByTagName(axisEle, "c:minorUnit");
		if(minorUnitEle != null)
		{
			double minorUnit = XmlUtil.getAttributeAsDouble(minorUnitEle, "val");
			axis.setMinorUnit(minorUnit);
		}
		
		Element dispUnitsEle = XmlUtil.getChildNodeByTagName(axisEle, "c:dispUnits");
		if(dispUnitsEle != null)
		{
			Element builtInEle = XmlUtil.getChildNodeByTagName(dispUnitsEle, "c:builtInUnit");
			if(builtInEle != null)
			{
				String str = XmlUtil.getAttribute(builtInEle, "val");
				short val = this.parseDisplayUnit(str);
				// A built-in unit is stored with 0 as the custom part, and a custom unit with -1
				// as the built-in part; if both elements exist, the custom one is applied last.
				axis.setValueScaleDisplayUnit(val, (short) 0);
			}
			
			Element customEle = XmlUtil.getChildNodeByTagName(dispUnitsEle, "c:custUnit");
			if(customEle != null)
			{
				// The custom unit is read as an integer and narrowed to short.
				short val = (short) XmlUtil.getAttributeAsInt(customEle, "val");
				axis.setValueScaleDisplayUnit((short) -1, val);
			}
		}
		
	}
	
	/**
	 * Maps built-in display units to 1 through 9 in increasing size, from hundreds to trillions. A
	 * missing or unknown value gives 0.
	 */
	private short parseDisplayUnit(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("hundreds"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("thousands"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("tenThousands"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("hundredThousands"))
			{
				return 4;
			}
			else if(str.equalsIgnoreCase("millions"))
			{
				return 5;
			}
			else if(str.equalsIgnoreCase("tenMillions"))
			{
				return 6;
			}
			else if(str.equalsIgnoreCase("hundredMillions"))
			{
				return 7;
			}
			else if(str.equalsIgnoreCase("billions"))
			{
				return 8;
			}
			else if(str.equalsIgnoreCase("trillions"))
			{
				return 9;
			}
		}
		
		return 0;
	}

	/**
	 * Major and minor units are read as doubles and truncated to int intervals, so 1.5 becomes 1.
	 * The base, major and minor time units are read separately.
	 */
	private void readDateAxis(Element dateAxisEle, TimeScale axis) throws CellException
	{
		Element offsetEle = XmlUtil.getChildNodeByTagName(dateAxisEle, "c:lblOffset");
		if(offsetEle != null)
		{
			axis.setOffset(XmlUtil.getAttributeAsInt(offsetEle, "val"));
		}
		
		Element majorUnitEle = XmlUtil.getChildNodeByTagName(dateAxisEle, "c:majorUnit");
		if(majorUnitEle != null)
		{
			int majorInterval = (int) XmlUtil.getAttributeAsDouble(majorUnitEle, "val");
			axis.setMajorUnitInterval(majorInterval);
		}
		
		Element minorUnitEle = XmlUtil.getChildNodeByTagName(dateAxisEle, "c:minorUnit");
		if(minorUnitEle != null)
		{
			int minorInterval = (int) XmlUtil.getAttributeAsDouble(minorUnitEle, "val");
			axis.setMinorUnitInterval(minorInterval);
		}
		
		Element baseUnitEle = XmlUtil.getChildNodeByTagName(dateAxisEle, "c:baseTimeUnit");
		if(baseUnitEle != null)
		{
			String val = XmlUtil.getAttribute(baseUnitEle, "val");
			short nUnit = this.parseTimeUnit(val);
			axis.setBaseUnit(nUnit);
		}
		
		Element majorUnitEle2 = XmlUtil.getChildNodeByTagName(dateAxisEle, "c:majorTimeUnit");
		if(majorUnitEle2 != null)
		{
			String val = XmlUtil.getAttribute(majorUnitEle2, "val");
			short nUnit = this.parseTimeUnit(val);
			axis.setMajorUnit(nUnit);
		}
		
		Element minorUnitEle2 = XmlUtil.getChildNodeByTagName(dateAxisEle, "c:minorTimeUnit");
		if(minorUnitEle2 != null)
		{
			String val = XmlUtil.getAttribute(minorUnitEle2, "val");
			short nUnit = this.parseTimeUnit(val);
			axis.setMinorUnit(nUnit);
		}
	}
	
	/**
	 * Maps time units: days 3, months 5, years 7. A missing or unknown value gives 0.
	 */
	private short parseTimeUnit(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("days"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("months"))
			{
				return 5;
			}
			else if(str.equalsIgnoreCase("years"))
			{
				return 7;
			}
		}
		
		return 0;
	}

	/**
	 * The scale type is taken before anything is changed, so the limits go to the scale kind set
	 * by setScaleType in readAxis: value limits for type 1, date limits for type 2, and none for
	 * any other type.
	 */
	private void readScaling(Axis axis, Element scalingEle) throws CellException
	{
		short scaleType = axis.getScale().getType();
		
		Element orientationEle = XmlUtil.getChildNodeByTagName(scalingEle, "c:orientation");
		if(orientationEle != null)
		{
			String val = XmlUtil.getAttribute(orientationEle, "val");
			int orientation = this.parseOrientation(val);
			
			// Only maxMin reverses the order, and an unknown orientation also parses to maxMin, so
			// it reverses as well.
			axis.getScale().setReverseOrder(orientation == ORIENTATION_MAX_MIN);
		}
		
		switch (scaleType)
		{
			case 1:
				this.readValueScaleLimits(scalingEle, axis.getValueScale());
				break;
				
			case 2:
				this.readDateScaleLimits(scalingEle, axis.getTimeScale());
				break;
				
			default:
				break;
		}
	}
	
	private void readValueScaleLimits(Element scalingEle, ValueScale valueAxis) throws CellException
	{
		Element logBaseEle = XmlUtil.getChildNodeByTagName(scalingEle, "c:logBase");
		if(logBaseEle != null)
		{
			// The presence of c:logBase alone makes the scale logarithmic; its val is not applied.
			valueAxis.setLogarithmic(true);
		}
		
		Element maxEle = XmlUtil.getChildNodeByTagName(scalingEle, "c:max");
		if(maxEle != null)
		{
			// Automatic scaling is turned off before the explicit limit is set, for max and min
			// each on its own.
			valueAxis.setAutoMaximum(false);
			valueAxis.setMaximum(XmlUtil.getAttributeAsDouble(maxEle, "val"));
		}
		
		Element minEle = XmlUtil.getChildNodeByTagName(scalingEle, "c:min");
		if(minEle != null)
		{
			valueAxis.setAutoMinimum(false);
			valueAxis.setMinimum(XmlUtil.getAttributeAsDouble(minEle, "val"));
		}
	}

	/**
	 * maxMin and minMax map to their constants; a missing or unknown value gives
	 * ORIENTATION_MAX_MIN.
	 */
	private int parseOrientation(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("maxMin"))
			{
				return ORIENTATION_MAX_MIN;
			}
			else if(str.equalsIgnoreCase("minMax"))
			{
				return ORIENTATION_MIN_MAX;
			}
		}
		return ORIENTATION_MAX_MIN;
	}
	
	/**
	 * Same explicit-limit handling as for value scales, written to the time scale.
	 */
	private void readDateScaleLimits(Element scalingEle, TimeScale dateAxis) throws CellException
	{
		Element maxEle = XmlUtil.getChildNodeByTagName(scalingEle, "c:max");
		if(maxEle != null)
		{
			dateAxis.setAutoMaximum(false);
			dateAxis.setMaximum(XmlUtil.getAttributeAsDouble(maxEle, "val"));
		}
		
		Element minEle = XmlUtil.getChildNodeByTagName(scalingEle, "c:min");
		if(minEle != null)
		{
			dateAxis.setAutoMinimum(false);
			dateAxis.setMinimum(XmlUtil.getAttributeAsDouble(minEle, "val"));
		}
	}


	private void readView3D(View3DSettings view3d, Element node)
	{
		// The writer leaves out elevation 15, height 100 and rotation 20, and depth 100 when
		// c:rAngAx is set; c:rAngAx (right-angle axes) is the opposite of the perspective flag,
		// c:perspective stands for the distance.
		Element ele = XmlUtil.getChildNodeByTagName(node, "c:rotX");
		view3d.m_iElevation = ele != null ? XmlUtil.getAttributeAsInt(ele, "val") : 15;
		ele = XmlUtil.getChildNodeByTagName(node, "c:hPercent");
		view3d.m_iHeightRatio = ele != null ? XmlUtil.getAttributeAsInt(ele, "val") : 100;
		ele = XmlUtil.getChildNodeByTagName(node, "c:rotY");
		view3d.m_iRotation = ele != null ? XmlUtil.getAttributeAsInt(ele, "val") : 20;
		ele = XmlUtil.getChildNodeByTagName(node, "c:depthPercent");
		view3d.m_iDepthRatio = ele != null ? XmlUtil.getAttributeAsInt(ele, "val") : 100;
		ele = XmlUtil.getChildNodeByTagName(node, "c:rAngAx");
		view3d.m_bUsePerspective = ele != null && !XmlUtil.getAttributeAsBoolean(ele, "val");
		ele = XmlUtil.getChildNodeByTagName(node, "c:perspective");
		// The distance changes only when c:perspective exists; otherwise it keeps the value the
		// settings already had.
		if (ele != null)
			view3d.m_iDistance = XmlUtil.getAttributeAsInt(ele, "val");
	}
	
	/**
	 * Only c:layout/c:manualLayout carries positions; an automatic layout leaves the label's
	 * location untouched.
	 */
	private void readLayout(ChartLabel label, Element layoutEle)
	{
		Element manualLayoutEle = XmlUtil.getChildNodeByTagName(layoutEle, "c:layout");
		if(manualLayoutEle != null)
		{
			manualLayoutEle = XmlUtil.getChildNodeByTagName(manualLayoutEle, "c:manualLayout");
			if(manualLayoutEle != null)
			{
				this.readManualLayout(label, manualLayoutEle);
			}
		}
	}

	/**
	 * Creates a location on the label and applies the children in document order, so a mode
	 * element affects only the values after it, as the schema orders them. Factor mode sets size
	 * and offset, and edge mode sets bottom, right or an absolute position. Example: c:hMode edge
	 * then c:h 0.8 calls setBottom(0.8).
	 */
	private void readManualLayout(ChartLabel label, Element layoutEle)
	{
		int hMode = LAYOUT_MODE_FACTOR;
		int wMode = LAYOUT_MODE_FACTOR;
		int xMode = LAYOUT_MODE_FACTOR;
		int yMode = LAYOUT_MODE_FACTOR;
		
		LocationModel.RWLocation location = label.createLocation();

		NodeList nlist = layoutEle.getChildNodes();
		for(int i = 0; i < nlist.getLength(); ++i)
		{
			Node anode = nlist.item(i);
			if(anode instanceof Element)
			{
				Element childEle = (Element)anode;
				if("c:hMode".equals(anode.getNodeName()))
				{
					hMode = this.parseLayoutMode(childEle);
				}
				else if("c:h".equals(anode.getNodeName()))
				{
					double h = XmlUtil.getAttributeAsDouble(childEle, "val");
					if (hMode == LAYOUT_MODE_FACTOR)
					{
						location.setHeight(h);
					}
					else
					{
						location.setBottom(h);
					}
				}
				else if("c:wMode".equals(anode.getNodeName()))
				{
					wMode = this.parseLayoutMode(childEle);
				}
				else if("c:w".equals(anode.getNodeName()))
				{
					double w = XmlUtil.getAttributeAsDouble(childEle, "val");
					if (wMode == LAYOUT_MODE_FACTOR)
					{
						location.setWidth(w);
					}
					else
					{
						location.setRight(w);
					}
				}
				else if("c:xMode".equals(anode.getNodeName()))
				{
					xMode = this.parseLayoutMode(childEle);
				}
				else if("c:x".equals(anode.getNodeName()))
				{
					if (xMode == LAYOUT_MODE_FACTOR)
					{
						location.setXOffset(XmlUtil.getAttributeAsDouble(childEle, "val"));
					}
					else
					{
						location.setX(XmlUtil.getAttributeAsDouble(childEle, "val"));
					}
				}
				else if("c:yMode".equals(anode.getNodeName()))
				{
					yMode = this.parseLayoutMode(childEle);
				}
				else if("c:y".equals(anode.getNodeName()))
				{
					if (yMode == LAYOUT_MODE_FACTOR)
					{
						location.setYOffset(XmlUtil.getAttributeAsDouble(childEle, "val"));
					}
					else
					{
						location.setY(XmlUtil.getAttributeAsDouble(childEle, "val"));
					}
				}
				else if("c:layoutTarget".equals(anode.getNodeName()))
				{
					// Only "inner" (case-insensitive) marks the location as the inner plot area;
					// any other value clears the flag.
					boolean bVal = "inner".equalsIgnoreCase(XmlUtil.getAttribute(childEle, "val"));
					location.setInner(bVal);
				}
			}
		}
	}

	/**
	 * Unlike the factor default used when no mode element exists, a mode element with a missing or
	 * unknown value gives edge (0).
	 */
	private int parseLayoutMode(Element ele)
	{
		String str = XmlUtil.getAttribute(ele, "val");
		return parseLayoutModeValue(str);
	}
	
	private int parseLayoutModeValue(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("edge"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("factor"))
			{
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Hides the entry when c:delete is true and reads its text properties; c:idx is read here, but
	 * the item was already chosen by readLegend.
	 */
	private void readLegendEntry(LegendItem entry, Element legendEntryEle)
	{
		if(entry == null)
			return;
		
		int val = -1;
		
		Element deleteEle = XmlUtil.getChildNodeByTagName(legendEntryEle, "c:delete");
		if(deleteEle != null)
		{
			entry.setVisible(!XmlUtil.getAttributeAsBoolean(deleteEle, "val"));
		}
		
		Element idxEle = XmlUtil.getChildNodeByTagName(legendEntryEle, "c:idx");
		if(idxEle != null)
		{
			val = XmlUtil.getAttributeAsInt(idxEle, "val");
		}
		
		this.readTextProperties(entry.getLabelImpl(), legendEntryEle);
	}
	
	/**
	 * Rich text is read from c:rich. A c:strRef appends the reference text instead, and on a
	 * TextLabel marks it as a formula, which is what readAxis checks when it stores axis titles.
	 */
	private void readTitleText(ChartLabel label, Element titleEle)
	{
		Element titleText = XmlUtil.getChildNodeByTagName(titleEle, "c:tx");
		
		if(titleText != null)
		{
			Element rich = XmlUtil.getChildNodeByTagName(titleText, "c:rich");
			if(rich != null)
			{
				this.readTextProperties(label, rich);
			}
			
			Element strRefEle = XmlUtil.getChildNodeByTagName(titleText, "c:strRef");
			if(strRefEle != null)
			{
				label.appendText(this.readReferenceText(strRefEle));
				
				if(label instanceof TextLabel)
				{
					TextLabel textLabel = (TextLabel)label;
					textLabel.setFormula(true);
				}
			}
		}
	}
	
	/**
	 * Text properties come from c:txPr when it exists, and otherwise from the element passed in,
	 * which is how c:rich is read directly.
	 */
	private void readTextProperties(ChartLabel label, Element parent)
	{
		Element valueEle = XmlUtil.getChildNodeByTagName(parent, "c:txPr");
		if(valueEle != null)
		{
			parent = valueEle;
		}
		
		RichTextReader rTextEle = new RichTextReader(this.book, this);
		rTextEle.ParseRichText(label, parent);
	}
	
	private void readBackDrop(BackDrop backdrop, Element backdropEle)
	{
		// The wrapper shares the backdrop's fill and line style, so readShapeProperties writes
		// straight into the backdrop.
		ShapeFormat shapeFormat = new RWLineBase(null, backdrop.getFill(), backdrop.getLineStyle());
		this.readShapeProperties(shapeFormat, backdropEle);
	}
	
	private void readLabelFill(ChartLabel chartLabel, Element labelEle)
	{
		ShapeFormat shapeFormat = new RWLineBase(null, chartLabel.getFill(), chartLabel.getLineStyle());
		// Automatic formatting is set first, so a label without c:spPr stays automatic and any
		// c:spPr content overrides it.
		shapeFormat.setAuto();
		this.readShapeProperties(shapeFormat, labelEle);
	}
	
	/**
	 * Reads c:spPr in a fixed order: gradient, line, no fill, pattern, solid fill, then shadow.
	 * Later fills are applied after earlier ones, so with both a:noFill and a:solidFill present
	 * the solid fill wins. Line and no-fill are applied only when the format uses them.
	 */
	private void readShapeProperties(ShapeFormat shapeFormat, Element parent)
	{
		Element spPr = XmlUtil.getChildNodeByTagName(parent, "c:spPr");
		if(spPr == null)
			return;
		
		Element gradFill = XmlUtil.getChildNodeByTagName(spPr, "a:gradFill");
		if(gradFill != null)
		{
			this.readGradientFill(shapeFormat, gradFill);
		}
		
		Element ln = XmlUtil.getChildNodeByTagName(spPr, "a:ln");
		if(ln != null)
		{
			if(shapeFormat.isLineUsed())
			{
				this.readLineFormat(shapeFormat.getPen(), ln);
			}
		}
		
		Element noFill = XmlUtil.getChildNodeByTagName(spPr, "a:noFill");
		if(noFill != null)
		{
			if(shapeFormat.isFillUsed())
			{
				shapeFormat.getFill().setTransparent();
			}
		}
		
		Element patternFill = XmlUtil.getChildNodeByTagName(spPr, "a:pattFill");
		if(patternFill != null)
		{
			this.readPattern(shapeFormat, patternFill);
		}
		
		Element solidFill = XmlUtil.getChildNodeByTagName(spPr, "a:solidFill");
		if(solidFill != null)
		{
			this.applySolidFill(shapeFormat, solidFill);
		}
		
		Element effectLst = XmlUtil.getChildNodeByTagName(spPr, "a:effectLst");
		if(effectLst != null)
		{
			Element shadowEle = XmlUtil.getChildNodeByTagName(effectLst, "a:outerShdw");
			if(shadowEle != null)
			{
				shapeFormat.setShadow(true);
			}
		}
		
	}
	
	private void applySolidFill(ShapeFormat shapeFormat, Element ele)
	{
		if(shapeFormat.isFillUsed())
		{
			ColorReader reader = new ColorReader(this.xlsxContext.getXlsxDirector());
			int color = reader.readColor(ele);
			
			Fill fill = shapeFormat.getFill();
			fill.setSolid(color);
			
			// The alpha transform counts in thousandths of a percent, so alpha 60000 gives 1 - 0.6
			// = 0.4 transparency, and 100000 gives 0.
			fill.setTransparent(1.0f - reader.getTransformValue(ColorTransform.ALPHA) / 100000.0f);
		}
	}
	
	/**
	 * Returns the color exactly as ColorReader produces it, with no palette mapping and no
	 * transparency applied.
	 */
	public int readSolidFill(Element ele)
	{
		ColorReader reader = new ColorReader(this.xlsxContext.getXlsxDirector());
		int color = reader.readColor(ele);
		
		return color;
	}

	/**
	 * Reads hex digits left to right and skips any other character. Example: "1A" gives 1*16 + 10
	 * = 26, and "#FF" gives 255.
	 */
	public final int getHexInt(String str)
	{
		CharBuffer buff = new CharBuffer(str);
		int max = 0;
		char c;
		for(int i = 0; i < buff.m_nLength; ++i)
		{
			c = buff.m_chars[i];
			if(c <= '9' && c >= '0')
				max = max * 16 + c - 48;
			else if(c <= 'F' && c >= 'A')
				max = max * 16 + c - 65 + 10;
			else if(c <= 'f' && c >= 'a')
				max = max * 16 + c - 97 + 10;
		}
		
		return max;
	}

	/**
	 * Width is stored in EMUs. A solid fill sets style 1 and the palette entry nearest to the read
	 * color, and an a:prstDash read afterward replaces that style: solid fill with "dash" ends at
	 * style 4.
	 */
	private void readLineFormat(Pen line, Element ele)
	{
		Element noFillEle = XmlUtil.getChildNodeByTagName(ele, "a:noFill");
		if(XmlUtil.hasAttribute(ele, "w"))
		{
			int width = XmlUtil.getAttributeAsInt(ele, "w");
			line.setWidthEMUs(width);
		}
		
		if(noFillEle != null)
		{
			line.setTransparent();
		}
		
		Element solidFillEle = XmlUtil.getChildNodeByTagName(ele, "a:solidFill");
		if(solidFillEle != null)
		{
			line.setStyle(1);
			SolidFillReader clrReader = new SolidFillReader(this.xlsxContext);
			int clr = clrReader.readSolidFill(solidFillEle);
			int valuColor = chartControl.getPalette().getNearestPaletteIndex(clr, 0);
			
			line.setColor(new ColorRef(valuColor));
		}
		
		Element dashEle = XmlUtil.getChildNodeByTagName(ele, "a:prstDash");
		if(dashEle != null)
		{
			String str = XmlUtil.getAttribute(dashEle, "val");
			int nStyle = this.parseDashStyle(str);
			line.setStyle(nStyle);
		}
	}
	
	/**
	 * Maps preset dashes to line styles 1 to 9, folding sysDot with dot and dashDot with
	 * sysDashDot. A missing or unknown value gives 0.
	 */
	private int parseDashStyle(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("solid"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("sysDot") || str.equalsIgnoreCase("dot"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("sysDash"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("dash"))
			{
				return 4;
			}
			else if(str.equalsIgnoreCase("dashDot") || str.equalsIgnoreCase("sysDashDot"))
			{
				return 5;
			}
			else if(str.equalsIgnoreCase("lgDash"))
			{
				return 6;
			}
			else if(str.equalsIgnoreCase("lgDashDot"))
			{
				return 7;
			}
			else if(str.equalsIgnoreCase("lgDashDotDot"))
			{
				return 8;
			}
			else if(str.equalsIgnoreCase("sysDashDotDot"))
			{
				return 9;
			}
		}
		
		return 0;
	}

	/**
	 * The foreground and background colors default to 0 when their elements are missing; the
	 * pattern code and both colors are set on the fill together.
	 */
	private void readPattern(ShapeFormat shapeFormat, Element ele)
	{
		String type1 = XmlUtil.getAttribute(ele, "prst");
		int type = this.parsePatternType(type1);
		
		int foreColor = 0, backColor = 0;
		
		Element foreEle = XmlUtil.getChildNodeByTagName(ele, "a:fgClr");
		if(foreEle != null)
		{
			foreColor = this.readPatternColor(foreEle);
		}
		
		Element backEle = XmlUtil.getChildNodeByTagName(ele, "a:bgClr");
		if(backEle != null)
		{
			backColor = this.readPatternColor(backEle);
		}
		
		Fill fill = shapeFormat.getFill();
		fill.setPattern(type, foreColor, backColor);
	}

	/**
	 * Maps a:pattFill presets to codes 0 to 47; some pairs share a code, for example vert and
	 * ltVert (3), and lgGrid and cross (15). A missing or unknown value gives 0, the same as pct5.
	 */
	private int parsePatternType(String str)
	{
		if(str != null)
		{
			if(str.equalsIgnoreCase("pct5"))
			{
				return 0;
			}
			else if(str.equalsIgnoreCase("pct50"))
			{
				return 1;
			}
			else if(str.equalsIgnoreCase("ltDnDiag"))
			{
				return 2;
			}
			else if(str.equalsIgnoreCase("vert") || str.equalsIgnoreCase("ltVert"))
			{
				return 3;
			}
			else if(str.equalsIgnoreCase("dashDnDiag"))
			{
				return 4;
			}
			else if(str.equalsIgnoreCase("zigZag"))
			{
				return 5;
			}
			else if(str.equalsIgnoreCase("divot"))
			{
				return 6;
			}
			else if(str.equalsIgnoreCase("smGrid"))
			{
				return 7;
			}
			else if(str.equalsIgnoreCase("pct10"))
			{
				return 8;
			}
			else if(str.equalsIgnoreCase("pct60"))
			{
				return 9;
			}
			else if(str.equalsIgnoreCase("ltUpDiag"))
			{
				return 10;
			}
			else if(str.equalsIgnoreCase("horz"))
			{
				return 11;
			}
			else if(str.equalsIgnoreCase("dashUpDiag"))
			{
				return 12;
			}
			else if(str.equalsIgnoreCase("wave"))
			{
				return 13;
			}
			else if(str.equalsIgnoreCase("dotGrid"))
			{
				return 14;
			}
			else if(str.equalsIgnoreCase("lgGrid") || str.equalsIgnoreCase("cross"))
			{
				return 15;
			}
			else if(str.equalsIgnoreCase("pct20"))
			{
				return 16;
			}
			else if(str.equalsIgnoreCase("pct70"))
			{
				return 17;
			}
			else if(str.equalsIgnoreCase("dkDnDiag"))
			{
				return 18;
			}
			else if(str.equalsIgnoreCase("narVert"))
			{
				return 19;
			}
			else if(str.equalsIgnoreCase("dashHorz"))
			{
				return 20;
			}
			else if(str.equalsIgnoreCase("diagBrick"))
			{
				return 21;
			}
			else if(str.equalsIgnoreCase("dotDmnd"))
			{
				return 22;
			}
			else if(str.equalsIgnoreCase("smCheck"))
			{
				return 23;
			}
			else if(str.equalsIgnoreCase("pct25"))
			{
				return 24;
			}
			else if(str.equalsIgnoreCase("pct75"))
			{
				return 25;
			}
			else if(str.equalsIgnoreCase("dkUpDiag"))
			{
				return 26;
			}
			else if(str.equalsIgnoreCase("narHorz"))
			{
				return 27;
			}
			else if(str.equalsIgnoreCase("dashVert"))
			{
				return 28;
			}
			else if(str.equalsIgnoreCase("horzBrick"))
			{
				return 29;
			}
			else if(str.equalsIgnoreCase("shingle"))
			{
				return 30;
			}
			else if(str.equalsIgnoreCase("lgCheck"))
			{
				return 31;
			}
			else if(str.equalsIgnoreCase("pct30"))
			{
				return 32;
			}
			else if(str.equalsIgnoreCase("pct80"))
			{
				return 33;
			}
			else if(str.equalsIgnoreCase("wdDnDiag") || str.equalsIgnoreCase("dnDiag"))
			{
				return 34;
			}
			else if(str.equalsIgnoreCase("dkVert"))
			{
				return 35;
			}
			else if(str.equalsIgnoreCase("smConfetti"))
			{
				return 36;
			}
			else if(str.equalsIgnoreCase("weave"))
			{
				return 37;
			}
			else if(str.equalsIgnoreCase("trellis"))
			{
				return 38;
			}
			else if(str.equalsIgnoreCase("openDmnd") || str.equalsIgnoreCase("diagCross"))
			{
				return 39;
			}
			else if(str.equalsIgnoreCase("pct40"))
			{
				return 40;
			}
			else if(str.equalsIgnoreCase("pct90"))
			{
				return 41;
			}
			else if(str.equalsIgnoreCase("wdUpDiag") || str.equalsIgnoreCase("upDiag"))
			{
				return 42;
			}
			else if(str.equalsIgnoreCase("dkHorz"))
			{
				return 43;
			}
			else if(str.equalsIgnoreCase("lgConfetti"))
			{
				return 44;
			}
			else if(str.equalsIgnoreCase("plaid"))
			{
				return 45;
			}
			else if(str.equalsIgnoreCase("sphere"))
			{
				return 46;
			}
			else if(str.equalsIgnoreCase("solidDmnd"))
			{
				return 47;
			}
		}
		
		return 0;
	}
	
	/**
	 * Only a:srgbClr is read, and it is mapped to the nearest palette index; any other color
	 * element gives -1.
	 */
	private int readPatternColor(Element ele)
	{
		int val = -1;
		int valuColor;
		
		Element srgbClrEle = XmlUtil.getChildNodeByTagName(ele, "a:srgbClr");
		if(srgbClrEle != null)
		{
			String str = XmlUtil.getAttribute(srgbClrEle, "val");
			val = this.getHexInt(str);
			valuColor = chartControl.getPalette().getNearestPaletteIndex(val, 0);
			
			return valuColor;
		}
		
		return val;
	}
	
	/**
	 * The first a:gs stop's color, mapped to the nearest palette index, becomes the solid fill.
	 * The whole a:gradFill is also stored as serialized XML on the same fill.
	 */
	private void readGradientFill(ShapeFormat shapeFormat, Element ele)
	{
		Element gradientEle = XmlUtil.getChildNodeByTagName(ele, "a:gsLst");
		if(gradientEle == null)
			return;
		
		gradientEle = XmlUtil.getChildNodeByTagName(gradientEle, "a:gs");
		if(gradientEle == null)
			return;
		
		int color;
		
		SolidFillReader clrReader = new SolidFillReader(this.xlsxContext);
		color = clrReader.readSolidFill(gradientEle);
		int clr = chartControl.getPalette().getNearestPaletteIndex(color, 0);
		
		Fill fill = shapeFormat.getFill();
		fill.setSolid(clr);
		
		try
		{
			StringWriter writer = new StringWriter();
		    Transformer transformer = TransformerFactory.newInstance().newTransformer();
		    DOMSource domSource = new DOMSource(ele);
		    StreamResult result = new StreamResult(writer);
		    transformer.transform(domSource, result);
			
		    String content = writer.toString();
		    int index = content.indexOf("?>");
		    String xml = content.substring(index + 2);
		    
		    fill.setGradientString(xml);
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds a one-row array with c:ptCount columns and writes each c:pt that has a c:v into the
	 * column given by its idx, as a number for value type 0 or as text for 1. Example: ptCount 3
	 * with points idx 0 and 2 leaves column 1 unset. The array is stored under the series index
	 * and data kind.
	 */
	private void readLiteralValues(ChartRangeData dataSource, int index, int dataType, int valueType, Element ele) throws CellException
	{
		ValueArray array = new ValueArray();
		
		Element ptCountEle = XmlUtil.getChildNodeByTagName(ele, "c:ptCount");
		if(ptCountEle != null)
		{
			int val = XmlUtil.getAttributeAsInt(ptCountEle, "val");
			array.setSize(1, val);
		}
		
		NodeList ptlist = XmlUtil.getChildNodesByTagName(ele, "c:pt");
		if(ptlist != null)
		{
			for(int i = 0; i < ptlist.getLength(); ++i)
			{
				Element pt = (Element) ptlist.item(i);
				CellValue cellValue = new CellValue();
				
				Element value = XmlUtil.getChildNodeByTagName(pt, "c:v");
				if(value != null)
				{
					switch (valueType)
					{
					case 0:
						cellValue.setValue(XmlUtil.getValueAsDouble(value));
						break;

					case 1:
						cellValue.setText(XmlUtil.getValue(value));
						break;
					}
					array.m_rows[0][XmlUtil.getAttributeAsInt(pt, "idx")] = cellValue;
				}
			}
		}
		
		dataSource.setValueArray(index, dataType, array);
	}
}
