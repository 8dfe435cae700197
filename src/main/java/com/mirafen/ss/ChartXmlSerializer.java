/*
 * Serializes one spreadsheet chart into the DrawingML chart XML of an Office Open XML package,
 * writing into a StringWriter through an XmlWriter. SerializeChart stores the chart shape, its
 * data source, the owning book and the plot's 3D flag in fields. It then walks the model from the
 * top down: chart space, chart, plot area, one element per plot group, each series with its
 * points, labels, trendlines and error bars, then the axes, legend and print settings. Each writer
 * appends its children in a fixed order, so the call order inside a method is part of the output
 * format. The fill, line and text helpers at the end are shared by every level, and rich text is
 * handed to TextBodyWriter.
 */
package com.mirafen.ss;

import chart.View3DSettings;
import chart.StockBars;
import chart.Axis;
import app.chart.ChartModel;
import app.chart.TextLabel;
import chart.AxisScale;
import app.chart.ChartSelection;
import app.chart.SeriesMarkerData;
import app.chart.DataPoint;
import chart.SeriesScale;

import pivot.PivotRangeSource;

import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.StringChecks;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.CellGroup;

import java.io.StringWriter;

/**
 * Holds per-chart state in instance fields that SerializeChart sets before any element is written.
 * An instance therefore serializes one chart at a time, and every private writer depends on those
 * fields already being set.
 */
public class ChartXmlSerializer {

    /**
     * Chart shape being serialized. getHexColor reads its palette, so every color index resolves
     * against this chart's palette.
     */
    private com.mirafen.spreadsheet.ChartShape chartSource;
    /**
     * Data source of the chart. It is cast to ChartRangeData or ChartDataBase wherever titles,
     * series names, value arrays and formulas are read.
     */
    private chart.DataSource dataSource;
    /**
     * Book that owns the chart's sheet. It is passed to each TextBodyWriter created in
     * writeTextProps.
     */
    private Book book;
    /**
     * Set once from the plot's do3Dimensional result. The pie and line writers and the data label
     * positions use it, while the bar, area, surface and axis-id writers ask the plot group
     * instead.
     */
    private boolean is3D; // according to the plot
    /**
     * Values of c:dLblPos, indexed by a label position minus one because position 0 means
     * automatic and is never written. Position 3, for example, selects "ctr".
     */
    private static String[] positionNames = new String[]{
            "outEnd", "inEnd", "ctr", "inBase", "t", "b", "l", "r", "bestFit"
    };
    /**
     * Dimension codes passed to getAxisId, writeAxis and getAxisPosition. They equal the 0, 1 and
     * 2 cases that those switches test, so changing a value breaks the matching.
     */
    static int AXIS_X = 0;
    static int AXIS_Y = 1;
    static int AXIS_Z = 2;

    /**
     * Must run first because it fills the chartSource, dataSource, book and is3D fields that all
     * other writers read. prepare() on the data source and prepareForFile() on the chart run
     * before any output, so every value read later comes from the prepared model.
     */
    public void SerializeChart(StringWriter sw, com.mirafen.spreadsheet.ChartShape chartSourceIn) {
        com.mirafen.util.XmlWriter out = new com.mirafen.util.XmlWriter(sw);

        Sheet sheet = Sheet.fromDrawingClient(chartSourceIn.m_dg.getClient());
        this.book = sheet.getBook();
        chartSource = chartSourceIn;
        // The data source is cast to ChartRangeData here and in the series writers, and to
        // ChartDataBase in writeChart.
        // It must be both, or a ClassCastException follows.
        dataSource = chartSource.getDataSource();

        ((com.mirafen.spreadsheet.ChartRangeData) this.dataSource).prepare();
        chartSourceIn.getChart().prepareForFile();

        is3D = chartSource.getChart().getPlot().do3Dimensional();

        // The XML declaration is written raw, ahead of the root c:chartSpace element, which
        // declares the chart, drawing and relationship prefixes used by every later element and
        // attribute.
        out.write("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
        out.startElement("c:chartSpace");
        out.writeAttribute("xmlns:c", "http://schemas.openxmlformats.org/drawingml/2006/chart");
        out.writeAttribute("xmlns:a", "http://schemas.openxmlformats.org/drawingml/2006/main");
        out.writeAttribute("xmlns:r", "http://schemas.openxmlformats.org/officeDocument/2006/relationships");
        // Fixed root settings: the 1900 date system, the en-US language and square corners are
        // written for every chart.
        out.writeElement("c:date1904", "val", "0");
        out.writeElement("c:lang", "val", "en-US");
        out.writeElement("c:roundedCorners", "val", "0");

        // A style of 0 leaves c:style out entirely.
        int style = chartSourceIn.getStyle();
        if (style != 0)
            out.writeElement("c:style", "val", String.valueOf(style));

        // Stored alternate content and pivot source markup are written after the root settings and
        // before c:chart.
        writeAlternateContent(chartSourceIn, out);
        writePivotSource(chartSourceIn, out);

        writeChart(chartSourceIn, out);

        // Chart-space shape and text properties come from the chart's top-level label and are
        // written after the whole c:chart element is closed.
        writeShapeProps(chartSourceIn.getChart().m_label, out);
        writeTxPr(chartSourceIn.getChart().m_label, out);
        // Print settings are skipped for a chart that sits on its own chart sheet. For a chart
        // embedded in a worksheet, the chart's print info is written.
        if (!sheet.isChartSheet())
            writePrintSettings(chartSourceIn.getChart().getPrintInfo(), out);
        writePivotExtensions(chartSourceIn, out);
        writeUserShapes(chartSourceIn, out);
        out.finishElement();
    }

    /**
     * Writes the chart's stored alternate-content markup verbatim when present. Nothing is
     * generated when it is null.
     */
    private void writeAlternateContent(com.mirafen.spreadsheet.ChartShape chart, com.mirafen.util.XmlWriter out) {
        String stringXmlChart = chart.getChart().getAlternateContent();
        if (stringXmlChart != null)
            out.write(stringXmlChart, true);
    }

    /**
     * Emits a user-shapes reference only when the chart has a user shape relationship, and the
     * reference always names relationship rId1.
     */
    private void writeUserShapes(com.mirafen.spreadsheet.ChartShape chart, com.mirafen.util.XmlWriter out) {
        if (chart.getChart().getUserShapeRel() != null)
            out.writeElement("c:userShapes", "r:id", "rId1");
    }

    /**
     * First writes any stored pivot-source markup verbatim, so both forms can appear. Then, when
     * the chart has a pivot source, it writes a c:pivotSource whose name joins a "[0]" prefix, the
     * chart's sheet name and the pivot name. A sheet Data with pivot PT1 gives "[0]Data!PT1".
     */
    private void writePivotSource(com.mirafen.spreadsheet.ChartShape chartSource, com.mirafen.util.XmlWriter out) {
        String pivotSourceText = chartSource.getChart().getPivotSourceText();
        if (pivotSourceText != null)
            out.write(pivotSourceText, true);
        PivotRangeSource pivotSource = chartSource.getChart().getPivotSource();

        // The sheet is resolved from the drawing client in the same way as in SerializeChart.
        Sheet sheet = Sheet.fromDrawingClient(chartSource.m_dg.getClient());
        if (pivotSource!=null)
        {
            String name = "[0]"+ sheet.getName() + "!" + pivotSource.getName();
            out.startElement("c:pivotSource");
            out.writeElementValue("c:name", name);
            out.finishElement();
        }
    }

    /**
     * When a pivot source exists, writes a fixed extension list as one literal string that
     * switches on every pivot drop zone flag. The same condition as in writePivotSource decides
     * whether it is written.
     */
    private void writePivotExtensions(com.mirafen.spreadsheet.ChartShape chart, com.mirafen.util.XmlWriter out) {
        if (chart.getChart().getPivotSource() != null) {
            out.write("<c:extLst><c:ext uri=\"{781A3756-C4B2-4CAC-9D66-4F8BD8637D16}\" xmlns:c14=\"http://schemas.microsoft.com/office/drawing/2007/8/2/chart\"><c14:pivotOptions><c14:dropZoneFilter val=\"1\" /><c14:dropZoneCategories val=\"1\" /><c14:dropZoneData val=\"1\" /><c14:dropZoneSeries val=\"1\" /><c14:dropZonesVisible val=\"1\" /></c14:pivotOptions></c:ext></c:extLst>");
        }
    }

    /**
     * Writes stored pivot-format markup verbatim. writeChart calls it right after the title and
     * the auto-title flag.
     */
    private void writePivotFormats(com.mirafen.spreadsheet.ChartShape chart, com.mirafen.util.XmlWriter out) {
        String pivotFmtsText = chart.getChart().getPivotFmtsText();
        if (pivotFmtsText != null)
            out.write(pivotFmtsText, true);
    }

    /**
     * Wraps the margins and the page setup in c:printSettings using raw writes, with the margins
     * first.
     */
    private void writePrintSettings(PrintInfo info, com.mirafen.util.XmlWriter out) {
        out.write("<c:printSettings>");
        writePageMargins(info, out);
        writePageSetup(info, out);
        out.write("</c:printSettings>");
    }

    /**
     * Each margin is appended through string concatenation, so it appears in the value's default
     * Java text form, with no rounding or unit conversion here.
     */
    private void writePageMargins(PrintInfo info, com.mirafen.util.XmlWriter out) {
        out.write("<c:pageMargins ");
        out.write("b=\"" + info.getBottomMargin() + "\" ");
        out.write("l=\"" + info.getLeftMargin() + "\" ");
        out.write("r=\"" + info.getRightMargin() + "\" ");
        out.write("t=\"" + info.getTopMargin() + "\" ");
        out.write("header=\"" + info.getHeaderMargin() + "\" ");
        out.write("footer=\"" + info.getFooterMargin() + "\" ");
        out.write("/>");
    }

    /**
     * Emits only the page attributes that differ from the defaults assumed here: letter paper,
     * first page 1, landscape, color, automatic numbering, no stated resolution and one copy. For
     * example, a portrait print of two copies on letter paper writes orientation and copies but no
     * paperSize.
     */
    private void writePageSetup(PrintInfo info, com.mirafen.util.XmlWriter out) {
        out.write("<c:pageSetup ");
        short paperSize = info.getPaperSize();
        if (paperSize != PrintInfo.kPaperLetter)
            out.write("paperSize=\"" + paperSize + "\" ");
        int startPageNumber = info.getStartPageNumber();
        if (startPageNumber > 1)
            out.write("firstPageNumber=\"" + startPageNumber + "\" ");
        // Landscape is left implicit; only portrait is written.
        if (!info.isLandscape())
            out.write("orientation=\"portrait\" ");
        if (info.isNoColor())
            out.write("blackAndWhite=\"1\" ");
        // useFirstPageNumber is set whenever numbering is not automatic, regardless of whether
        // firstPageNumber was written above.
        if (!info.isAutoPageNumbering())
            out.write("useFirstPageNumber=\"1\" ");

        // A resolution of zero or below counts as unset and is omitted, for both the horizontal
        // and the vertical value.
        short m_sRes = info.m_sRes;
        if (m_sRes > 0)
            out.write("horizontalDpi=\"" + m_sRes + "\" ");
        short m_sVRes = info.m_sVRes;
        if (m_sVRes > 0)
            out.write("verticalDpi=\"" + m_sVRes + "\" ");
        int numCopies = info.getNumCopies();
        if (numCopies > 1)
            out.write("copies=\"" + numCopies + "\" ");
        out.write("/>");
    }

    /**
     * Writes c:chart in this order: title, auto-title flag, stored pivot formats, 3D view and
     * walls, plot area, legend, the visible-only flag and how blanks are displayed.
     */
    private void writeChart(com.mirafen.spreadsheet.ChartShape chartSourceIn, com.mirafen.util.XmlWriter out) {
        out.startElement("c:chart");

        // The title formula text comes from the data source rather than from the title label.
        // writeTitle uses it to decide whether a title is written at all.
        String titleForm = ((com.mirafen.spreadsheet.ChartDataBase) this.dataSource).getTitle();
        writeTitle(chartSourceIn.getChart().getTitle(), out, titleForm);

        // An empty or missing data-source title marks the automatic title as deleted, even when
        // the title label itself is visible and was written above.
        if (StringChecks.isNullOrEmpty(((com.mirafen.spreadsheet.ChartDataBase) this.dataSource).getTitle(), false)) {
            out.writeElement("c:autoTitleDeleted", "val", "1");
        }
        writePivotFormats(chartSourceIn, out);
        // Only a plot that reported 3D at setup gets view3D, a floor and walls. The side wall and
        // the back wall share the plot's single walls format.
        if (is3D) {
            writeView3D(chartSourceIn.getChart().getPlot().getThreed(), out);
            out.startElement("c:floor");
            writeShapeProps(chartSourceIn.getChart().getPlot().getFloor(), out);
            out.finishElement();
            out.startElement("c:sideWall");
            writeShapeProps(chartSourceIn.getChart().getPlot().getWalls(), out);
            out.finishElement();
            out.startElement("c:backWall");
            writeShapeProps(chartSourceIn.getChart().getPlot().getWalls(), out);
            out.finishElement();
        }

        writePlotArea(chartSourceIn.getChart().getPlot(), out);
        writeLegend(chartSourceIn.getChart().getLegend(), out);
        // The visible-only flag is written only when true; false is left as an absent element.
        if (chartSourceIn.getChartModel().isPlotVisibleValuesOnly())
            out.writeElement("c:plotVisOnly", "val", "1");

        // 0 == GAP, 1 == ZERO, 2 == SPAN
        String dispBlanks = getDisplayBlanks(chartSourceIn.getChartModel().getPlotEmptyValuesType());
        // dispBlanksAs is always written. An empty-values type outside 0 to 2 makes
        // getDisplayBlanks return null, and that null is passed on as the attribute value.
        out.writeElement("c:dispBlanksAs", "val", dispBlanks);
        out.finishElement();
    }

    /**
     * Maps the empty-value display type to its XML name; only 0, 1 and 2 have names.
     */
    private String getDisplayBlanks(int plotEmptyValuesType) {
        switch (plotEmptyValuesType) {
            case 0:
                return "gap";
            case 1:
                return "zero";
            case 2:
                return "span";
            default:
                return null;

        }
    }

    /**
     * A title element is written when a non-empty title formula exists or the label is visible.
     * Because && binds tighter than ||, a visible label with no formula still qualifies. Inside
     * come the text, the layout, an optional overlay and the shape properties, in that order.
     */
    private void writeTitle(app.chart.TextLabel title, com.mirafen.util.XmlWriter out, String titleForm) {

        if (titleForm != null && titleForm.length() > 0 || title.isVisible()) {
            out.startElement("c:title");
            writeTitleText(title, out, titleForm);
            writeLayout(title, out);
            // bOverLay is a nullable Boolean, and null leaves c:overlay out altogether instead of
            // writing false.
            if (title.bOverLay != null) {
                out.startElement("c:overlay");
                out.writeAttribute("val", title.bOverLay.booleanValue());
                out.finishElement();
            }
            writeShapeProps(title, out);
            out.finishElement();
        }
    }

    /**
     * Writes the plot area: its layout, one chart element per plot group in stored order, the axis
     * pairs unless a pie-like group cleared writeAxes, and the plot's shape properties.
     */
    private void writePlotArea(app.chart.Plot pArea, com.mirafen.util.XmlWriter out) {
        out.startElement("c:plotArea");
        writeLayout(pArea.m_label, out);

        boolean writeAxes = true;
        int nChartGroups = pArea.getPlotGroups(false).getSize();
        for (int i = 0; i < nChartGroups; i++) {
            app.chart.PlotGroup chartGroup = (app.chart.PlotGroup) pArea.getPlotGroups(false).getObject(i);
            // Group types map to writers: 0 and 4 go to the bar writer (0 gives columns), 1 to
            // line, 2 and 3 to area, 8 to scatter, 6 to pie, 7 to doughnut, 9 to bubble, 11 to
            // radar, 13 to surface and 10 to of-pie. Any other type writes nothing.
            switch (chartGroup.getType()) {
                case 0:
                case 4: {
                    writeBarChart(chartGroup, out, chartGroup.getType() == 0);
                }
                break;

                case 1:
                    writeLineChart(chartGroup, out);
                    break;

                case 2:
                case 3:
                    writeAreaChart(chartGroup, out);
                    break;

                case 8:
                    writeScatterChart(chartGroup, out);
                    break;

                case 6:
                    // Pie, doughnut and of-pie groups clear writeAxes for the whole plot area. A
                    // plot that mixes one of them with a bar group therefore writes no axes at
                    // all.
                    writeAxes = false;
                    writePieChart(chartGroup, out);
                    break;

                case 7:
                    writeAxes = false;
                    writeDoughnutChart(chartGroup, out);
                    break;

                case 9:
                    writeBubbleChart(chartGroup, out);
                    break;

                case 11:
                    writeRadarChart(chartGroup, out);
                    break;

                case 13:
                    writeSurfaceChart(chartGroup, out);
                    break;

                case 10: {
                    writeAxes = false;
                    writeOfPieChart(chartGroup, out);
                } break;

                default:
                    break;
            }

        }

        // When axes are on, the first axis pair is always written; the second is written only when
        // the plot has more than one.
        if (writeAxes) {
            chart.Axes axisPair = pArea.getAxesImpl(0);
            writeAxisPair(axisPair, out);
            if (pArea.getAxesCount() > 1) {
                axisPair = pArea.getAxesImpl(1);
                writeAxisPair(axisPair, out);
            }
        }
        // Plot-area shape properties are skipped while the backdrop is still the default.
        if (!pArea.m_label.isDefaultBackDropFormat(false)) {
            writeShapeProps(pArea.m_label, out);
        }
        writeChartShapes(pArea.m_chart, out);
        out.finishElement();
    }

    private void writeChartShapes(ChartModel root, com.mirafen.util.XmlWriter out) {

    }


    /**
     * Writes c:layout for any label. checkLocation is called before the location is read, and its
     * result decides at the end whether clearLocation runs. A manual layout is written only when
     * position or size is not automatic. An offset layout carries just x and y. Any other manual
     * layout carries an optional inner target, edge modes with x and y, and width and height when
     * the size is manual.
     */
    private void writeLayout(app.chart.ChartLabel title, com.mirafen.util.XmlWriter out) {
        out.startElement("c:layout");
        boolean locChanged = title.checkLocation();
        app.chart.LocationModel.RWLocation location = title.getLocation().getRWLocation();
        if (!location.isAutoLocation() || !location.isAutoSize()) {
            out.startElement("c:manualLayout");
            if (location.usesOffset()) {
                out.startElement("c:x");
                out.writeAttribute("val", location.getXOffset());
                out.finishElement();
                out.startElement("c:y");
                out.writeAttribute("val", location.getYOffset());
                out.finishElement();
            } else {
                if (location.isInner()) {
                    out.startElement("c:layoutTarget");
                    out.writeAttribute("val", "inner");
                    out.finishElement();
                }
                // This is the same test as the enclosing block, so edge modes and x and y
                // accompany every non-offset manual layout, even one where only the size is
                // manual.
                if (!location.isAutoLocation() || !location.isAutoSize()) {
                    out.startElement("c:xMode");
                    out.writeAttribute("val", "edge");
                    out.finishElement();
                    out.startElement("c:yMode");
                    out.writeAttribute("val", "edge");
                    out.finishElement();
                    out.startElement("c:x");
                    out.writeAttribute("val", location.getX());
                    out.finishElement();
                    out.startElement("c:y");
                    out.writeAttribute("val", location.getY());
                    out.finishElement();
                }
                if (!location.isAutoSize()) {
                    out.startElement("c:w");
                    out.writeAttribute("val", location.getWidth());
                    out.finishElement();
                    out.startElement("c:h");
                    out.writeAttribute("val", location.getHeight());
                    out.finishElement();
                }
            }
            out.finishElement();
        }
        if (!locChanged) {
            title.clearLocation();
        }
        out.finishElement();
    }

    /**
     * Scatter groups always use the lineMarker style; smoothing and markers are written per series
     * inside each c:ser.
     */
    private void writeScatterChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        out.startElement("c:scatterChart");

        String scatterStyle = "lineMarker";
        out.writeElement("c:scatterStyle", "val", scatterStyle);

        writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);

        writeAxisIds(chartGroup, out);

        out.finishElement();
    }

    /**
     * Doughnut groups carry the start angle and the hole percentage after the series, with no axis
     * ids.
     */
    private void writeDoughnutChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        out.startElement("c:doughnutChart");

        writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);

        int startingAngle = chartGroup.getStartAngle();
        out.writeElement("c:firstSliceAng", "val", String.valueOf(startingAngle));

        int holeSize = chartGroup.getDoughnutPercent();
        out.writeElement("c:holeSize", "val", String.valueOf(holeSize));

        out.finishElement();
    }

    /**
     * Bubble groups write their bubble scale from getBubbleSize and always allow negative bubbles,
     * followed by the axis ids.
     */
    private void writeBubbleChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        out.startElement("c:bubbleChart");

        writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);

        int scale = chartGroup.getBubbleSize();
        out.writeElement("c:bubbleScale", "val", String.valueOf(scale));

        out.writeElement("c:showNegBubbles","val", "1");

        writeAxisIds(chartGroup, out);
        out.finishElement();
    }

    /**
     * Writes an of-pie group whose secondary plot is a bar or a pie. The split type is written
     * only for a non-zero type, as "auto" when the group splits automatically. A split position
     * follows only for a non-automatic split, with its source chosen by type: 1 percent, 2
     * position, 3 value, 4 a list of custom points. For example, type 1 without automatic
     * splitting gives splitType percent and a splitPos taken from getBOPPOPSplitPercent.
     */
    private void writeOfPieChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean isAuto = chartGroup.isBOPPOPAutoSplit();

        out.startElement("c:ofPieChart");
        // splitType first holds the secondary plot kind, and the variable is reused below for the
        // split rule.
        String splitType = (chartGroup.isBOPPOPTypeBar()) ? "bar" : "pie";
        out.writeElement("c:ofPieType", "val", splitType);
        writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);

        writeGapWidth(chartGroup, out);

        int type = chartGroup.getBOPPOPSplitType();
        if (type != 0) {
            splitType = (isAuto) ? "auto" : getSplitType(type);
            out.writeElement("c:splitType","val", splitType);
        }
        if (!isAuto) {
            // with an automatic split no split position is written
            switch (type) {
                case 1:
                    out.writeElement("c:splitPos","val", String.valueOf(chartGroup.getBOPPOPSplitPercent()));
                    break;
                case 2:
                    out.writeElement("c:splitPos","val", String.valueOf(chartGroup.getBOPPOPSplitPosition()));
                    break;
                case 3:
                    out.writeElement("c:splitPos","val", String.valueOf(chartGroup.getBOPPOPSplitValue()));
                    break;
                case 4:
                    out.startElement("c:custSplit");
                    // Custom points are counted from the first series only. Each index marked by
                    // isCustomSplit becomes a c:secondPiePt.
                    app.chart.Series series = chartGroup.getSeries(0);
                    int dataPointCount = series.getDataPointCount();
                    for (int i = 0; i < dataPointCount; i++) {
                        if (chartGroup.isCustomSplit(i))
                            out.writeElement("c:secondPiePt", "val", String.valueOf(i));
                    }
                    out.finishElement();
                    break;
            }
        }
        // The second pie size and the series lines are written whatever the split settings are.
        out.writeElement("c:secondPieSize", "val", String.valueOf(chartGroup.getBOPPOPSizePercent()));
        writeLines("c:serLines", chartGroup.getSeriesLines(), out);
        out.finishElement();
    }

    /**
     * Maps a split type code to its XML name. Codes 0 and 2 both give pos, and unknown codes give
     * null.
     */
    private String getSplitType(int type) {
        switch (type) {
            case 0:
            case 2:
                return "pos";
            case 1:
                return "percent";
            case 3:
                return "val";
            case 4:
                return "cust";
            default:
                return null;
        }

    }

    /**
     * Uses the plot-level is3D flag to choose between the 3D and the 2D pie element; only the 2D
     * form carries the first slice angle.
     */
    private void writePieChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean threeD = is3D;

        out.startElement(threeD ? "c:pie3DChart" : "c:pieChart");
        writeVaryColors(chartGroup, out);
        writeSeries(chartGroup, out);
        if (!threeD) {
            out.writeElement("c:firstSliceAng", "val", String.valueOf(chartGroup.getStartAngle()));
        }
        out.finishElement();
    }

    /**
     * Picks the element by doPercent first: a true result writes a stock chart, otherwise the
     * plot-level 3D flag picks line3DChart or lineChart. Stock charts omit grouping and
     * vary-colors, and only a plain 2D line chart gets c:marker. After the series come drop lines,
     * gap depth for 3D, hi-low lines, up/down bars and the axis ids.
     */
    private void writeLineChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean threeD = is3D;
        boolean stock = chartGroup.doPercent();
        String lineString = "c:lineChart";
        if (stock)
            lineString = "c:stockChart";
        else if (threeD)
            lineString = "c:line3DChart";
        out.startElement(lineString);

        if (!stock)
            writeGrouping(chartGroup, out);
        if (!stock)
            writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);
        if (!threeD && !stock) {
            out.writeElement("c:marker", "val", "1");
        }
        // drop lines
        app.chart.FormattedChartItem drop = chartGroup.getStockDropLines();
        writeLines("c:dropLines", drop, out);

        if (threeD) {
            int gapDepth = chartGroup.getGapDepth();
            out.writeElement("c:gapDepth", "val", String.valueOf(gapDepth));
        }

        // Whether hi-low lines are written depends on the group's own do3Dimensional, not on the
        // plot-level flag used above.
        if (!chartGroup.do3Dimensional()) {
            app.chart.FormattedChartItem hiLow = chartGroup.getStockHighLowLines();
            writeLines("c:hiLowLines", hiLow, out);
        }

        writeUpDownBars(chartGroup, out);

        writeAxisIds(chartGroup, out);
        out.finishElement();

    }

    /**
     * Radar groups write their style from m_nRadarStyle and skip vary-colors when doPercent is
     * true. There is no grouping element and no 3D variant.
     */
    private void writeRadarChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean threeD = is3D;
        boolean stock = chartGroup.doPercent();

        out.startElement("c:radarChart");

        String radarStyle = getRadarStyle(chartGroup.m_nRadarStyle);
        out.writeElement("c:radarStyle", "val", radarStyle);

        if (!stock)
            writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);
        writeAxisIds(chartGroup, out);
        out.finishElement();
    }

    /**
     * The surface element is chosen by the group's is3Dimensional. Wireframe is written only when
     * set, and no vary-colors element is written.
     */
    private void writeSurfaceChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean threeD = chartGroup.is3Dimensional();
        boolean stock = chartGroup.doPercent();

        out.startElement(threeD ? "c:surface3DChart" : "c:surfaceChart");


        boolean wireframe = chartGroup.m_bWireframe;
        if (wireframe)
            out.writeElement("c:wireframe", "val", "1");

        writeSeries(chartGroup, out);

        writeAxisIds(chartGroup, out);
        out.finishElement();

    }

    /**
     * Maps m_nRadarStyle: 1 is marker, 2 is standard, and every other value is filled.
     */
    private String getRadarStyle(int style) {
        switch (style) {
            case 1:
                return "marker";
            case 2:
                return "standard";
            default:
                return "filled";
        }
    }

    /**
     * Area groups choose 2D or 3D from the group itself. They write grouping, vary-colors, the
     * series, drop lines and, for 3D, the gap depth before the axis ids.
     */
    private void writeAreaChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean threeD = chartGroup.do3Dimensional();
        out.startElement(threeD ? "c:area3DChart" : "c:areaChart");
        writeGrouping(chartGroup, out);
        writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);

        app.chart.FormattedChartItem drop = chartGroup.getStockDropLines();
        writeLines("c:dropLines", drop, out);

        if (threeD) {
            int gapDepth = chartGroup.getGapDepth();
            out.writeElement("c:gapDepth", "val", String.valueOf(gapDepth));
        }

        writeAxisIds(chartGroup, out);
        out.finishElement();

    }

    /**
     * Writes a bar or column group, with isColumnChart setting barDir. Grouping checks stacking
     * before clustering: stacked with percent gives percentStacked, stacked alone gives stacked,
     * clustered alone gives clustered, and anything else gives standard.
     */
    private void writeBarChart(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out, boolean isColumnChart) {
        boolean threeD = chartGroup.do3Dimensional();
        out.startElement(threeD ? "c:bar3DChart" : "c:barChart");
        String colBar = isColumnChart ? "col" : "bar";
        out.writeElement("c:barDir", "val", colBar);

        String grouping = "standard";
        if (chartGroup.isStacked()) {
            if (chartGroup.isPercent())
                grouping = "percentStacked";
            else
                grouping = "stacked";
        } else if (chartGroup.isClustered()) {
            grouping = "clustered";
        }
        out.writeElement("c:grouping", "val", grouping);

        writeVaryColors(chartGroup, out);

        writeSeries(chartGroup, out);

        writeGapWidth(chartGroup, out);

        if (threeD) {
            int gapDepth = chartGroup.getGapDepth();
            out.writeElement("c:gapDepth", "val", String.valueOf(gapDepth));
        }

        // The stored bar gap ratio is negated into c:overlap, so a ratio of 25 writes -25, and a
        // ratio of 0 writes nothing.
        int gapRatio = chartGroup.getBarGapRatio();
        if (gapRatio != 0)
            out.writeElement("c:overlap", "val", String.valueOf(-gapRatio));
        app.chart.FormattedChartItem lines = chartGroup.getSeriesLines();
        writeLines("c:serLines", lines, out);
        writeAxisIds(chartGroup, out);
        out.finishElement();
    }

    /**
     * Writes vary-colors only when it is true; an absent element stands for false.
     */
    private void writeVaryColors(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        if (chartGroup.isVaryColors()) {
            out.writeElement("c:varyColors", "val", "1");
        }
    }

    /**
     * A gap width of 150 counts as the default and is omitted; any other value, such as 100, is
     * written.
     */
    private void writeGapWidth(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        int gapWidth = chartGroup.getGapWidth();
        if (gapWidth != 150)
            out.writeElement("c:gapWidth", "val", String.valueOf(gapWidth));
    }

    /**
     * Writes each series in index order from 0 to getSeriesCount() minus one. Display order
     * travels separately in c:order.
     */
    private void writeSeries(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        int nSeries = chartGroup.getSeriesCount();
        for (int i = 0; i < nSeries; i++) {
            app.chart.Series series = chartGroup.getSeries(i);
            writeSeriesElement(series, out);
        }
    }

    /**
     * Writes one c:ser. The name comes from the data source series with the same index. Point 0's
     * formula text becomes a string reference, or, if it is null, the first text becomes a literal
     * c:v; when neither is non-empty, c:tx is left out. Type extras follow: a marker for types 1
     * and 8, invert-if-negative for 0, 4 and 9, explosion for 6 and 7. Then come points, labels,
     * trendlines, y and x error bars, the data references, bubble 3D, the bar shape and smoothing.
     */
    private void writeSeriesElement(app.chart.Series series, com.mirafen.util.XmlWriter out) {
        short chartType = series.getType();

        out.startElement("c:ser");

        out.startElement("c:idx");
        out.writeAttribute("val", series.getIndex());
        out.finishElement();
        out.startElement("c:order");
        out.writeAttribute("val", series.getDisplayOrder());
        out.finishElement();
        com.mirafen.spreadsheet.ChartRangeData dataSourceNew = (com.mirafen.spreadsheet.ChartRangeData) dataSource;
        String formula = dataSourceNew.getSeries(series.getIndex()).getPoint(0).getText(true);
        String seriesName = dataSourceNew.getSeries(series.getIndex()).getFirstText();
        if (StringChecks.isNotNullOrEmpty(formula, false) || StringChecks.isNotNullOrEmpty(seriesName, false)) {
            out.startElement("c:tx");
            if (formula==null)
                out.writeElementValue("c:v", seriesName);
            else
                writeStringRef(formula, out);
            out.finishElement();
        }

        writeShapeProps(series.getBackDrop(), out);

        switch (chartType) {
            case 1:
            case 8: {
                if (!series.isDefaultMarker()) {
                    writeMarker(series.m_marker, out,series.getIndex());
                }
            }
            break;
            case 0:
            case 4:
            case 9: {
                // The guard means the val attribute is always 1; a false flag writes no element.
                if (series.isInvertNegative()) {
                    out.startElement("c:invertIfNegative");
                    out.writeAttribute("val", series.isInvertNegative() ? "1" : "0");
                    out.finishElement();
                }
            }
            break;

            case 6:
            case 7: {
                if (!series.isDefaultExplosion()) {
                    out.writeElement("c:explosion", "val", String.valueOf(series.getExplosion()));
                }
            }
            break;
            default: {

            } break;
        }
        writeDataPoints(series, out);
        writeDataLabels(series, out);

        int nTrendLine = series.getTrendLineCount();
        for (int i = 0; i < nTrendLine; i++) {
            chart.TrendLine trendline = series.getTrendLineImpl(i);
            writeTrendline(trendline, out);
        }

        chart.ErrorBar errPlusY = series.getErrorBarsImpl(2);
        chart.ErrorBar errMinusY = series.getErrorBarsImpl(3);
        writeErrBars(errPlusY, errMinusY, "y", out);

        chart.ErrorBar errPlusX = series.getErrorBarsImpl(0);
        chart.ErrorBar errMinusX = series.getErrorBarsImpl(1);
        writeErrBars(errPlusX, errMinusX, "x", out);

        // Types 8 and 9 use the x and y value element names; every other type uses categories and
        // values.
        boolean scatter = chartType == 8 || chartType == 9;
        String name = scatter ? "c:xVal" : "c:cat";
        // Data source columns: 2 holds categories or x values, 1 holds values or y values, 3 holds
        // bubble sizes. The value type passed as numFormat is read for series 0, not for this
        // series, so every series uses series 0's data kinds.
        int column = 2;
        formula = dataSourceNew.getValueType(0, 2);
        writeSeriesData(series, name, column, formula, out);

        name = scatter ? "c:yVal" : "c:val";
        column = 1;
        formula = dataSourceNew.getValueType(0, 1);
        writeSeriesData(series, name, column, formula, out);
        if (chartType == 9) {
            name = "c:bubbleSize";
            column = 3;
            formula = dataSourceNew.getValueType(0, 3);
            writeSeriesData(series, name, column, formula, out);
        }
        // bubble3D is considered only for types 9, 11 and 13, and written only when m_bBubble3D is
        // set.
        if (chartType == 9 || chartType == 11  || chartType == 13)
        {
            if (series.m_bBubble3D) {
                out.writeElement("c:bubble3D", "val", "1");
            }
        }
        boolean cylinder = series.isCylinder();
        boolean pyramid = series.isPyramid();
        if (cylinder || pyramid) {
            // Both flags together select cone; either flag alone selects cylinder or pyramid.
            String value = (cylinder && pyramid) ? "cone" : (cylinder) ? "cylinder" : "pyramid";
            out.writeElement("c:shape", "val", value);
        }
        if (chartType == 1 || chartType == 8) {
            // smooth only written for line and scatter series
            out.writeElement("c:smooth", "val", series.isSmoothedLine() ? "1" : "0");
        }
        out.finishElement();
    }

    /**
     * Writes a string reference whose formula is passed through XmlUtil.encodeXML. No cached
     * values are written.
     */
    private void writeStringRef(String formula, com.mirafen.util.XmlWriter out) {
        out.startElement("c:strRef");
        out.writeElementValue("c:f", xml.XmlUtil.encodeXML(formula));
        out.finishElement();
    }

    /**
     * Looks up the marker for the given series index and writes c:marker only when that marker is
     * not automatic. Style 0 maps to none and leaves out the size and shape properties. Any other
     * style adds the size and, when its format is not the default, a c:spPr.
     */
    private void writeMarker(app.chart.SeriesMarkerData marker, com.mirafen.util.XmlWriter out,int index) {
        SeriesMarkerData.RWMarkerImpl markerStyle = marker.getRWMarker(index);

        if (!markerStyle.isAuto()) {
            out.startElement("c:marker");
            out.startElement("c:symbol");
            String markerSymbol = getMarkerSymbol(markerStyle.getStyle());
            out.writeAttribute("val", markerSymbol);
            out.finishElement();
            if (markerStyle.getStyle() != 0) {
                out.startElement("c:size");
                out.writeAttribute("val", markerStyle.getSize());
                out.finishElement();

                if (!markerStyle.isDefaultFormat())
                    writeSpPr(markerStyle, out);
            }

            out.finishElement();
        }
    }

    /**
     * Maps marker style codes to symbol names: 3 and 10 both give triangle, 7 and 11 both give
     * dash, and codes outside 0 to 11 give null.
     */
    private String getMarkerSymbol(int style) {
        switch (style) {
            case 0:
                return "none";
            case 1:
                return "square";
            case 2:
                return "diamond";
            case 3:
            case 10:
                return "triangle";
            case 4:
                return "x";
            case 5:
                return "star";
            case 6:
                return "dot";
            case 7:
            case 11:
                return "dash";
            case 8:
                return "circle";
            case 9:
                return "plus";
            default:
                return null;
        }
    }

    /**
     * Writes c:dPt only for points that have their own backdrop; a point without one is skipped
     * even if it has a marker or an explosion. A backdrop point is written when it overrides
     * explosion, invert-if-negative or marker, or when its fill and line differ from the defaults.
     * That last test uses a temporary RWLineBase wrapper. Each c:dPt takes the point's position i
     * as its idx.
     */
    private void writeDataPoints(app.chart.Series series, com.mirafen.util.XmlWriter out) {
        DataPoint dataPoint;
        int i, dataPointCount = series.getDataPointCount();
        for (i = 0; i < dataPointCount; i++) {
            dataPoint = series.getDataPoint(i);
            if (!dataPoint.hasBackDrop())
                continue;
            com.mirafen.drawing.ShapeFormat wrapper = new app.chart.RWLineBase(null, dataPoint.getBackDropImpl().getFill(), dataPoint.getBackDropImpl().getLineStyle());
            if (dataPoint.hasExplosion() || dataPoint.hasInvertNegative() || dataPoint.hasMarker() || !wrapper.isDefaultFormat()) {
                out.startElement("c:dPt");
                out.startElement("c:idx");
                out.writeAttribute("val", i);
                out.finishElement();
                if (dataPoint.hasInvertNegative()) {
                    out.startElement("c:invertIfNegative");
                    out.writeAttribute("val", dataPoint.isInvertNegative() ? 1 : 0);
                    out.finishElement();
                }
                if (dataPoint.hasMarker())
                {
                    // The point's own marker data is read with the series index, which is the
                    // index writeMarker passes to getRWMarker.
                    writeMarker(dataPoint.getMarker(), out,series.getIndex());
                }
                if (dataPoint.hasExplosion()) {
                    out.startElement("c:explosion");
                    out.writeAttribute("val", dataPoint.getExplosion());
                    out.finishElement();
                }
                writeShapeProps(dataPoint.getBackDropImpl(), out);
                out.finishElement();
            }

        }

    }

    /**
     * c:dLbls is needed when the series label style type is non-zero or any point has its own
     * label or style. Inside, the per-point c:dLbl entries come first. Then come either the
     * series-level flags with optional leader lines, or c:delete when the series level has no
     * label type.
     */
    private void writeDataLabels(app.chart.Series series, com.mirafen.util.XmlWriter out) {
        boolean writeLabels = false;
        ChartSelection title = series.getDataLabel();
        if (title.getStyleImpl().m_sType != 0) {
            writeLabels = true;
        } else {
            int dataPointCount = series.getDataPointCount();
            for (int j = 0; j < dataPointCount; j++) {
                DataPoint point = series.getDataPointImpl(j);
                if (point.m_dataLabel.hasLabel() || point.m_dataLabel.hasStyle()) {
                    writeLabels = true;
                    break;
                }
            }
        }


        if (writeLabels) {
            out.startElement("c:dLbls");

            int dataPointCount = series.getDataPointCount();
            for (int j = 0; j < dataPointCount; j++) {
                writeDataLabel(series, j, out);
            }
            if (title.getStyleImpl().m_sType != 0) {
                writeLabelFlags(title, out);
                // showLeaderLines and the leader line format are written only when the leader
                // lines are visible.
                if (title.getLeaderLines().isVisible()) {
                    out.startElement("c:showLeaderLines");
                    out.writeAttribute("val", 1);
                    out.finishElement();
                    writeLines("c:leaderLines", title.getLeaderLines(), out);
                }
            } else {
                writeDeleteTrue(out);
            }
            out.finishElement();
        }
    }

    /**
     * Shared by drop, hi-low, series, grid and leader lines. An invisible item writes nothing; a
     * visible one writes the named element wrapping its line's shape properties.
     */
    private void writeLines(String name, app.chart.FormattedChartItem lines, com.mirafen.util.XmlWriter out) {
        if (lines.isVisible()) {
            out.startElement(name);
            writeSpPr(lines.getRWLine(), out);
            out.finishElement();
        }
    }

    /**
     * Writes one c:dLbl for point j, and only when that point has a label or a style. With a
     * label, the label's layout follows, and its text follows only when the style is not
     * auto-text. The idx is j, the point's position within the series.
     */
    private void writeDataLabel(app.chart.Series series, int j, com.mirafen.util.XmlWriter out) {
        DataPoint point = series.getDataPointImpl(j);
        if (point.m_dataLabel.hasLabel() || point.m_dataLabel.hasStyle()) {
            out.startElement("c:dLbl");
            out.writeElement("c:idx", "val", String.valueOf(j));
            if (point.m_dataLabel.hasLabel()) {
                writeLayout(point.m_dataLabel.getLabelImpl(), out);
                if (!point.m_dataLabel.getStyleImpl().isAutoText())
                    writeTitleText(point.m_dataLabel.getLabelImpl(), out, null);
            }

            writeLabelFlags(point.m_dataLabel, out);

            out.finishElement();
        }
    }

    /**
     * Writes label content in a fixed order. The number format and the shape and text properties
     * come first when a label exists. Then comes the position, unless it is automatic or the plot
     * is 3D, and finally the show flags and the separator.
     */
    private void writeLabelFlags(ChartSelection lbl, com.mirafen.util.XmlWriter out) {

        if (lbl.hasLabel())
            writeNumberFormat(lbl.getLabelImpl(), out);
        if (lbl.hasLabel()) {
            writeShapeProps(lbl.getLabelImpl(), out);
            writeTxPr(lbl.getLabelImpl(), out);
        }
        short position = lbl.getStyleImpl().getPosition();
        // Position n selects positionNames[n - 1], so 1 gives outEnd. The position is skipped for
        // 3D plots, judged by the plot-level flag.
        if (position != 0/*auto*/ && !is3D) // if not 3D and not auto
            out.writeElement("c:dLblPos", "val", positionNames[position - 1]);
        if (lbl.hasLabel() || lbl.hasStyle()) {
            // m_sType is a bit set: 1 is series name, 2 category name, 4 value, 8 percent and 0x10
            // bubble size. For example, 6 writes showCatName and showVal.
            short styleType = lbl.getStyleImpl().m_sType;
            if ((styleType & 1) != 0)
                out.writeElement("c:showSerName", "val", "1");
            if ((styleType & 2) != 0)
                out.writeElement("c:showCatName", "val", "1");
            if ((styleType & 4) != 0)
                out.writeElement("c:showVal", "val", "1");
            if ((styleType & 8) != 0)
                out.writeElement("c:showPercent", "val", "1");
            if ((styleType & 0x10) != 0)
                out.writeElement("c:showBubbleSize", "val", "1");

            String separator = lbl.getStyleImpl().m_separator;
            if (separator != null) {
                boolean auto = false;
                // The separator counts as the default, and is omitted, when it is a newline for
                // style type 10 (category name plus percent) or a comma for any other type. For
                // type 6, a "; " separator is written but "," is not.
                if (styleType == 10) {
                    auto = "\n".equals(separator);
                } else {
                    auto = ",".equals(separator);
                }
                if (!auto)
                    out.writeElementValue("c:separator", separator);
            }
        }
    }

    /**
     * Writes c:numFmt only for a non-default value format. The format is turned back into text by
     * unparse, using the label's group and the locale info that group returns for the given
     * constant. The text is written XML-encoded, together with whether the format is linked to the
     * source.
     */
    private void writeNumberFormat(app.chart.ChartLabel title, com.mirafen.util.XmlWriter out) {

        if (!title.isDefaultValueFormat()) {
            out.startElement("c:numFmt");
            ValueFormat format = title.m_valueFormat;
            String formatStr = null;

            CharBuffer formatString = new CharBuffer();
            CellGroup group = title.getGroup();
            format.unparse(group, group.getBasicLocaleInfo(1073741828), formatString);
            formatStr = formatString.toString();
            out.writeAttribute("formatCode", xml.XmlUtil.encodeXML(formatString.toString()));
            out.writeAttribute("sourceLinked", title.m_bValueFormatLinked ? "1" : "0");
            out.finishElement();
        }
    }

    /**
     * Always writes a deleted flag of 1, whereas writeDelete writes either value.
     */
    private void writeDeleteTrue(com.mirafen.util.XmlWriter out) {
        out.startElement("c:delete");
        out.writeAttribute("val", "1");
        out.finishElement();
    }

    private void writeDelete(com.mirafen.util.XmlWriter out, boolean deleted) {
        out.startElement("c:delete");
        out.writeAttribute("val", deleted ? "1" : "0");
        out.finishElement();
    }


    /**
     * Writes the X and Y axis ids, plus Z for 3D groups. The ids come from getAxisId, which
     * writeAxis also uses for c:axId and c:crossAx, so a group's references match the axes written
     * in the plot area.
     */
    private void writeAxisIds(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        chart.Axes axes = chartGroup.getAxes();

        out.startElement("c:axId");
        out.writeAttribute("val", getAxisId(axes, AXIS_X));
        out.finishElement();
        out.startElement("c:axId");
        out.writeAttribute("val", getAxisId(axes, AXIS_Y));
        out.finishElement();

        if (chartGroup.do3Dimensional()) {
            out.startElement("c:axId");
            out.writeAttribute("val", getAxisId(axes, AXIS_Z));
            out.finishElement();
        }
    }

    /**
     * Derives an axis id from the axis object's hashCode, so the ids are meaningful only within
     * one serialization. A secondary pair's X axis gets 1, which writeAxis then writes as deleted.
     * An unknown dimension gives -1.
     */
    private int getAxisId(chart.Axes axes, int axisDimension) {
        switch (axisDimension) {
            case 0:
                // a secondary X axis always gets the id 1
                return axes.isPrimary() ? axes.getXAxisImpl().hashCode() : 1;
            case 1:
                return axes.getYAxisImpl().hashCode();
            case 2:
                return axes.getZAxisImpl().hashCode();
            default:
                return -1;
        }
    }

    /**
     * Maps trendline type codes: -1 is linear, and unknown codes give an empty string.
     */
    private String getTrendlineType(int type) {
        switch (type) {
            case 0:
                return "poly";
            case 1:
                return "exp";
            case -1:
                return "linear";
            case 2:
                return "log";
            case 3:
                return "power";
            case 4:
                return "movingAvg";
            default:
                return "";
        }
    }

    /**
     * Writes one c:trendline: its name and type, then an order for polynomial (0) or a period for
     * moving average (4). Forward and backward forecasts follow when non-zero, and a fixed
     * intercept when the type is exponential, linear or polynomial and the intercept is not
     * automatic. The R-squared and equation flags and the line format close it.
     */
    private void writeTrendline(chart.TrendLine trendline, com.mirafen.util.XmlWriter out) {
        out.startElement("c:trendline");
        out.writeElementValue("c:name", trendline.getName());

        short style = trendline.getType();
        out.startElement("c:trendlineType");
        out.writeAttribute("val", getTrendlineType(style));
        out.finishElement();

        switch (style) {
            case 0:
                out.startElement("c:order");
                out.writeAttribute("val", trendline.getOrder());
                out.finishElement();
                break;
            case 4:
                out.writeElement("c:period", "val", String.valueOf(trendline.getPeriod()));
                break;
        }


        double fwd = trendline.getForecastForward();
        // A forecast of zero is omitted; any other value is written through String.valueOf, so 2.5
        // is written as 2.5.
        if (fwd != 0)
            out.writeElement("c:forward", "val", String.valueOf(fwd));
        double back = trendline.getForecastBackward();
        if (back != 0)
            out.writeElement("c:backward", "val", String.valueOf(back));
        if (style == 1 || style == -1 || style == 0) {
            boolean intercept = trendline.isAutoIntercept();
            if (!intercept)
                out.writeElement("c:intercept", "val", String.valueOf(trendline.getIntercept()));
        }

        boolean displayRSquared = trendline.isDisplayRSquared();
        out.writeElement("c:dispRSqr", "val", displayRSquared ? "1" : "0");
        boolean displayEquation = trendline.isDisplayEquation();
        out.writeElement("c:dispEq", "val", displayEquation ? "1" : "0");
        writeSpPr(trendline.getRWLine(), out);
        out.finishElement();
    }

    /**
     * Maps error source codes: 1 is percentage, 3 is standard deviation, and 2 and every other
     * code give fixed value.
     */
    private String getErrValType(int type) {
        switch (type) {
            case 2:
            default:
                return "fixedVal";
            case 1:
                return "percentage";
            case 3:
                return "stdDev";

        }
    }

    /**
     * Combines a plus bar and a minus bar into one c:errBars for direction dir, with the type set
     * to both, plus or minus by visibility. When the plus bar is visible, the value type, end cap,
     * value and line format all come from it, even if the minus bar is visible too. Only a
     * minus-only pair uses the minus bar's settings, and nothing is written when neither bar is
     * visible.
     */
    private void writeErrBars(chart.ErrorBar errPlus, chart.ErrorBar errMinus, String dir, com.mirafen.util.XmlWriter out) {
        boolean plus = errPlus.isVisible(), minus = errMinus.isVisible();
        if (plus || minus) {
            out.startElement("c:errBars");
            out.writeElement("c:errDir", "val", dir);

            out.writeElement("c:errBarType", "val", (plus && minus) ? "both" : ((plus) ? "plus" : "minus"));
            chart.ErrorBar error = (plus) ? errPlus : errMinus;
            out.writeElement("c:errValType", "val", getErrValType(error.getSource()));

            boolean noEndCap = !error.isTeeTop();
            if (noEndCap)
                out.writeElement("c:noEndCap", "val", "1");
            out.writeElement("c:val", "val", String.valueOf(error.getValue()));
            if (plus)
                writeSpPr(errPlus.getRWLine(), out);
            else
                writeSpPr(errMinus.getRWLine(), out);
            out.finishElement();
        }

    }

    /**
     * Writes one data reference for a column, and literal values win: if writeLiteral wrote
     * values, nothing else is written. Otherwise the point text at that column is the formula. A
     * null formula writes nothing, a multi-level formula writes c:multiLvlStrRef, a value type of
     * text writes c:strRef, and anything else writes c:numRef.
     */
    private void writeSeriesData(app.chart.Series series, String name, int column, String numFormat, com.mirafen.util.XmlWriter out) {
        int seriesIndex = series.getIndex();
        if (!writeLiteral(series, name, seriesIndex, column, numFormat, out)) {
            com.mirafen.spreadsheet.ChartRangeData dataSourceNew = (com.mirafen.spreadsheet.ChartRangeData) dataSource;
            String formula = dataSourceNew.getSeries(seriesIndex).getPoint(column).getText(true);
            if (formula != null) {
                out.startElement(name);
                if (dataSourceNew.isMultiLevelFormula(seriesIndex, column))
                    writeMultiLevelRef(formula, out);
                else if (numFormat.equalsIgnoreCase("text"))
                    writeStringRef(formula, out);
                else
                    writeNumRef(formula, out);
                out.finishElement();


            }
        }
    }

    private void writeMultiLevelRef(String formula, com.mirafen.util.XmlWriter out) {
        out.startElement("c:multiLvlStrRef");
        out.writeElementValue("c:f", xml.XmlUtil.encodeXML(formula));
        out.finishElement();

    }

    /**
     * Writes a number reference with an empty c:numCache, so no cached numbers go into the file.
     */
    private void writeNumRef(String formula, com.mirafen.util.XmlWriter out) {
        out.startElement("c:numRef");
        out.writeElementValue("c:f", xml.XmlUtil.encodeXML(formula));
        out.startElement("c:numCache");
        out.finishElement();
        out.finishElement();
    }

    /**
     * Returns false and writes nothing when the data source has no value array for the series and
     * column. Otherwise it writes a numeric or string literal from the array's first row. ptCount
     * is the array's column count, but points are written only for indices the first row reaches,
     * so a count of 5 with a row of 3 declares 5 points and writes idx 0 to 2. A value type other
     * than numeric or text leaves each c:v empty.
     */
    private boolean writeLiteral(app.chart.Series series, String name, int seriesIndex, int column, String numFormat, com.mirafen.util.XmlWriter out) {
        com.mirafen.spreadsheet.ChartRangeData dataSourceNew = (com.mirafen.spreadsheet.ChartRangeData) dataSource;
        com.mirafen.util.ConstantArray values = dataSourceNew.getValueArray(seriesIndex, column);
        if (values != null) {
            out.startElement(name);
            out.startElement(numFormat.equalsIgnoreCase("numeric") ? "c:numLit" : "c:strLit");
            int count = values.getColCount();
            out.writeElement("c:ptCount", "val", String.valueOf(count));

            for (int i = 0; i < count; i++) {
                if (i < values.m_rows[0].length) {
                    out.startElement("c:pt");
                    out.writeAttribute("idx", i);
                    out.startElement("c:v");
                    com.mirafen.util.CellValue value = values.m_rows[0][i];
                    if (numFormat.equalsIgnoreCase("numeric"))
                        out.writeText(String.valueOf(value.getNumber()));
                    else if (numFormat.equalsIgnoreCase("text")) {
                        CharBuffer buffer = new CharBuffer();
                        // Text values are formatted with the data source's format context and then
                        // XML-encoded.
                        value.getText(buffer, dataSourceNew.getFormatContext());
                        out.writeText(xml.XmlUtil.encodeXML(buffer.toString()));
                    }

                    out.finishElement();
                    out.finishElement();
                }

            }
            out.finishElement();
            out.finishElement();
            return true;
        } else
            return false;
    }

    /**
     * Maps legend placement to c:legendPos: 0 bottom, 1 top right, 2 top, 3 right, 4 left; any
     * other value gives null.
     */
    private String getLegendPosition(int pos) {
        switch (pos) {
            case 0:
                return "b";
            case 1:
                return "tr";
            case 2:
                return "t";
            case 3:
                return "r";
            case 4:
                return "l";
            default:
                return null;
        }
    }

    /**
     * Writes c:legend only for a visible legend, with the position, entries, layout, optional
     * overlay, shape properties and text properties in that order.
     */
    private void writeLegend(chart.LegendLayout legend, com.mirafen.util.XmlWriter out) {
        if (legend.isVisible()) {
            out.startElement("c:legend");
            out.startElement("c:legendPos");
            String position = getLegendPosition(legend.getPlacement());
            out.writeAttribute("val", position);
            out.finishElement();

            int nLegendEntries = legend.getItemCount();
            // Each entry is identified by its position in the legend's item list.
            for(int i=0; i < nLegendEntries; i++)
            {
                chart.LegendItem entry = legend.getItemImpl(i);
                writeLegendEntry(entry, i, out);
            }
            writeLayout(legend, out);
            if (legend.bOverLay != null) {
                out.startElement("c:overlay");
                out.writeAttribute("val", legend.bOverLay.booleanValue());
                out.finishElement();
            }
            writeShapeProps(legend, out);

            writeTxPr(legend, out);

            out.finishElement();
        }

    }

    /**
     * An entry is written only when it is hidden, which adds c:delete, or has its own label, which
     * adds text properties. A visible entry without a label produces nothing.
     */
    private void writeLegendEntry(chart.LegendItem entry, int pos, com.mirafen.util.XmlWriter out) {
        boolean visible = entry.isVisible();
        if (!visible || entry.hasLabel()) {
            // hidden entries are written with a delete flag
            out.startElement("c:legendEntry");

            out.startElement("c:idx");
            out.writeAttribute("val", pos);
            out.finishElement();

            if (!visible)
                writeDeleteTrue(out);

            if (entry.hasLabel())
                writeTxPr(entry.getLabelImpl(), out);

            out.finishElement();

        }
    }

    /**
     * Both overloads wrap the item's fill and line style in an RWLineBase with a null first
     * argument, so writeSpPr can test and write them as one shape format.
     */
    private void writeShapeProps(app.chart.BackDrop props, com.mirafen.util.XmlWriter out) {
        app.chart.RWLineBase wrapper = new app.chart.RWLineBase(null,props.getFill(), props.getLineStyle());
        writeSpPr(wrapper, out);
    }

    private void writeShapeProps(app.chart.ChartLabel props, com.mirafen.util.XmlWriter out) {
        app.chart.RWLineBase wrapper = new app.chart.RWLineBase(null,props.getFill(), props.getLineStyle());
        writeSpPr(wrapper, out);
    }

    /**
     * c:spPr is written only if the fill is used and not automatic, or the line is used with a pen
     * that is not automatic. Once c:spPr is open, a used line is always emitted, so an automatic
     * pen comes out as the thin black default from writeLine, while an automatic fill writes
     * nothing. Shadow effects follow the fill and the line.
     */
    private void writeSpPr(com.mirafen.drawing.ShapeFormat wrapper, com.mirafen.util.XmlWriter out) {
        if ((wrapper.isFillUsed() && !wrapper.getFill().isAuto()) || (wrapper.isLineUsed() && (!wrapper.getPen().isAuto()))) {
            out.startElement("c:spPr");
            if (wrapper.isFillUsed())
                writeFill(wrapper.getFill(), out);
            if (wrapper.isLineUsed())
                writeLine(wrapper.getPen(), out);
            writeShadow(wrapper, out);
            out.finishElement();
        }
    }

    /**
     * A shadowed format gets one outer shadow with a fixed distance, direction, alignment and
     * black color; none of the shadow values come from the model.
     */
    private void writeShadow(com.mirafen.drawing.ShapeFormat wrapper, com.mirafen.util.XmlWriter out) {
        if (wrapper.isShadow()) {
            out.startElement("a:effectLst");
            out.startElement("a:outerShdw");
            out.writeAttribute("dist", "35921");
            out.writeAttribute("dir", "2700000");
            out.writeAttribute("algn", "br");
            out.writeElement("a:srgbClr", "val", "000000");
            out.finishElement();
            out.finishElement();
        }
    }

    /**
     * Automatic fills write nothing. Solid, pattern and transparent fills are checked in that
     * order, and a fill that is none of these also writes nothing.
     */
    private void writeFill(com.mirafen.paint.Fill fill, com.mirafen.util.XmlWriter out) {
        if (fill.isAuto())
            return;
        if (fill.isSolid()) {
            writeSolidFillEz(fill, out);
        } else if (fill.isPattern())
            writePatternFill(fill, out);
        else if (fill.isTransparent())
            writeNoFill(out);

    }

    private void writeNoFill(com.mirafen.util.XmlWriter out) {
        out.startElement("a:noFill");
        out.finishElement();
    }

    /**
     * A stored gradient string is emitted raw in place of the solid fill. Otherwise opacity is 1
     * minus the transparency: full opacity writes a plain color, and any other value adds an
     * alpha. A transparency of 0.25 gives an opacity of 0.75.
     */
    private void writeSolidFillEz(com.mirafen.paint.Fill fill, com.mirafen.util.XmlWriter out) {

        String gradient = fill.getGradientString();
        if (gradient != null) {
            // a stored gradient is written as it is
            out.write(gradient, true);
            return;
        }
        double transp = fill.getTransparent();
        double v = 1.0 - transp;
        if (v == 1.0) {
            int foregroundColor = fill.getForegroundColor();
            writeSolidFillIndex(foregroundColor, out);
        } else {
            int foregroundColor = fill.getForegroundColor();
            writeSolidFillAlpha(foregroundColor, v, out);
        }
    }

    protected void writeColor(com.mirafen.paint.StyleColor style, com.mirafen.util.XmlWriter out) {
        out.startElement("a:solidFill");
        out.startElement("a:srgbClr");
        if (style.isIndexOnly())
            out.writeAttribute("val", getHexColor(style.getIndex()));
        else
            out.writeAttribute("val", getHexColor(style.getRGB()));
        out.finishElement();
        out.finishElement();
    }

    /**
     * Writes a solid fill whose color index is resolved through the chart palette by getHexColor.
     */
    protected void writeSolidFillIndex(int foregroundColor, com.mirafen.util.XmlWriter out) {
        out.startElement("a:solidFill");
        out.startElement("a:srgbClr");
        out.writeAttribute("val", getHexColor(foregroundColor));
        out.finishElement();
        out.finishElement();
    }

    /**
     * Scales the opacity by 100000 and truncates toward zero: 0.75 gives an alpha of 75000, and
     * 0.123456 gives 12345.
     */
    protected void writeSolidFillAlpha(int foregroundColor, double trans, com.mirafen.util.XmlWriter out) {
        int alpha = (int) (trans * 100000);
        out.startElement("a:solidFill");
        out.startElement("a:srgbClr");
        out.writeAttribute("val", getHexColor(foregroundColor));

        out.startElement("a:alpha");
        out.writeAttribute("val", alpha);
        out.finishElement();

        out.finishElement();
        out.finishElement();
    }

    /**
     * Writes a named color wrapper, such as a:fgClr, holding the palette color as sRGB.
     */
    private void writeColorElement(String name, int foregroundColor, com.mirafen.util.XmlWriter out) {
        out.startElement(name);
        out.startElement("a:srgbClr");
        out.writeAttribute("val", getHexColor(foregroundColor));
        out.finishElement();
        out.finishElement();
    }

    /**
     * Resolves a color index through the chart's palette and keeps only the low 24 bits, dropping
     * any alpha byte, so 0x7F00FF00 becomes 0x00FF00. appendHex then writes that value with a
     * width of six digits.
     */
    private String getHexColor(int foregroundColor) {
        int color = chartSource.getPalette().getRGB(foregroundColor) & 0xFFFFFF;
        CharBuffer buff = new CharBuffer();
        buff.appendHex(color, 6);
        return buff.toString();
    }

    /**
     * Writes a preset pattern fill whose foreground and background colors are both resolved
     * through the palette.
     */
    private void writePatternFill(com.mirafen.paint.Fill props, com.mirafen.util.XmlWriter out) {
        out.startElement("a:pattFill");
        String fillPattern = getPatternName(props.getPattern());
        out.writeAttribute("prst", fillPattern);
        writeColorElement("a:fgClr", props.getForegroundColor(), out);
        writeColorElement("a:bgClr", props.getBackgroundColor(), out);
        out.finishElement();
    }

    /**
     * Maps pattern indexes 0 to 47 to preset names; any other index gives null.
     */
    private String getPatternName(int pattern) {
        switch (pattern) {
            case 0:
                return "pct5";
            case 1:
                return "pct50";
            case 2:
                return "ltDnDiag";
            case 3:
                return "vert";
            case 4:
                return "dashDnDiag";
            case 5:
                return "zigZag";
            case 6:
                return "divot";
            case 7:
                return "smGrid";
            case 8:
                return "pct10";
            case 9:
                return "pct60";
            case 10:
                return "ltUpDiag";
            case 11:
                return "horz";
            case 12:
                return "dashUpDiag";
            case 13:
                return "wave";
            case 14:
                return "dotGrid";
            case 15:
                return "lgGrid";
            case 16:
                return "pct20";
            case 17:
                return "pct70";
            case 18:
                return "dkDnDiag";
            case 19:
                return "narVert";
            case 20:
                return "dashHorz";
            case 21:
                return "diagBrick";
            case 22:
                return "dotDmnd";
            case 23:
                return "smCheck";
            case 24:
                return "pct25";
            case 25:
                return "pct75";
            case 26:
                return "dkUpDiag";
            case 27:
                return "narHorz";
            case 28:
                return "dashVert";
            case 29:
                return "horzBrick";
            case 30:
                return "shingle";
            case 31:
                return "lgCheck";
            case 32:
                return "pct30";
            case 33:
                return "pct80";
            case 34:
                return "wdDnDiag";
            case 35:
                return "dkVert";
            case 36:
                return "smConfetti";
            case 37:
                return "weave";
            case 38:
                return "trellis";
            case 39:
                return "openDmnd";
            case 40:
                return "pct40";
            case 41:
                return "pct90";
            case 42:
                return "wdUpDiag";
            case 43:
                return "dkHorz";
            case 44:
                return "lgConfetti";
            case 45:
                return "plaid";
            case 46:
                return "sphere";
            case 47:
                return "solidDmnd";

            default:
                return null;
        }
    }

    /**
     * A non-automatic pen writes a:ln with its EMU width when that width is non-zero. With a
     * non-default color, a transparent pen writes no fill; any other pen writes a solid color and,
     * for styles other than 1, a preset dash. A default color with a non-zero width writes only
     * the width. An automatic pen instead always gets a fixed width, a black solid fill and a
     * solid dash.
     */
    private void writeLine(com.mirafen.paint.Pen lineProp, com.mirafen.util.XmlWriter out) {

        if (!lineProp.isAuto()) {
            out.startElement("a:ln");

            int lineWidth = lineProp.getWidthEMUs();
            if (lineWidth != 0) {
                out.writeAttribute("w", lineProp.getWidthEMUs());
            }

            if (!lineProp.isDefaultColor()) {
                if (lineProp.isTransparent()) {
                    writeNoFill(out);
                } else {
                    if (!lineProp.isAuto())  {
                        writeSolidFillIndex(lineProp.getColor(), out);
                    }
                    // Style 1 is solid and needs no dash element. Other styles map through
                    // getDashStyle, where unknown values give null.
                    short lineType = (short)lineProp.getStyle();
                    if (lineType != 1) {
                        out.startElement("a:prstDash");
                        out.writeAttribute("val", getDashStyle(lineType));
                        out.finishElement();
                    }


                }
            }
            // default color without a width: use the system text color
            else if (lineWidth == 0) {
                out.startElement("a:solidFill");
                out.startElement("a:sysClr");
                out.writeAttribute("val", "windowText");
                out.writeAttribute("lastClr", "000000");
                out.finishElement();
                out.finishElement();
            }

            out.finishElement();
        } else {
            // automatic pen: thin black solid line
            out.startElement("a:ln");
            out.writeAttribute("w", 9525);
            out.startElement("a:solidFill");
            out.startElement("a:srgbClr");
            out.writeAttribute("val", "000000");
            out.finishElement();
            out.finishElement();
            out.startElement("a:prstDash");
            out.writeAttribute("val", "solid");
            out.finishElement();
            out.finishElement();

        }

    }


    /**
     * Maps pen style codes 1 to 9 to preset dash names; any other code gives null.
     */
    private String getDashStyle(int lineType) {
        switch (lineType) {
            case 1:
                return "solid";
            case 2:
                return "dot";
            case 3:
                return "sysDash";
            case 4:
                return "dash";
            case 5:
                return "dashDot";
            case 6:
                return "lgDash";
            case 7:
                return "lgDashDot";
            case 8:
                return "lgDashDotDot";
            case 9:
                return "sysDashDotDot";
            default:
                return null;

        }
    }


    /**
     * Writes one axis pair. A primary pair writes X crossing Y, then Y crossing X, then Z crossing
     * Y when the pair uses Z. A secondary pair writes Y then X. A CellException from any axis is
     * printed and ends the pair, leaving whatever was already written.
     */
    private void writeAxisPair(chart.Axes axisPair, com.mirafen.util.XmlWriter out) {
        try {
            boolean primary = axisPair.isPrimary();
            if (primary) {
                writeAxis(axisPair, AXIS_X, AXIS_Y, out);
                writeAxis(axisPair, AXIS_Y, AXIS_X, out);
                if (axisPair.usesZAxis())
                    writeAxis(axisPair, AXIS_Z, AXIS_Y, out);
            } else {
                writeAxis(axisPair, AXIS_Y, AXIS_X, out);
                writeAxis(axisPair, AXIS_X, AXIS_Y, out);
            }
        } catch (CellException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes one axis element whose name and scaling follow the scale type: 1 value, 2 date, 3
     * series, anything else category. The crossing axis is looked up only among X and Y. After the
     * scaling come the deleted flag, position, gridlines, title, number format, tick marks, label
     * position, line and text properties and crossing. The element ends with value-axis units, or
     * with the category, date and series settings.
     */
    private void writeAxis(chart.Axes axisPair, int axisDimension, int crossingDimension, com.mirafen.util.XmlWriter out) throws CellException {

        Axis currentAxis;
        Axis crossingAxis;
        switch (axisDimension) {
            case 1:
                currentAxis = axisPair.getYAxisImpl();
                break;
            case 2:
                currentAxis = axisPair.getZAxisImpl();
                break;
            default:
                currentAxis = axisPair.getXAxisImpl();
                break;
        }
        switch (crossingDimension) {
            case 1:
                crossingAxis = axisPair.getYAxisImpl();
                break;
            default:
                crossingAxis = axisPair.getXAxisImpl();
                break;
        }

        AxisScale scale = currentAxis.getScale();
        short type = currentAxis.getScale().getType();

        String nodeName = null;
        switch (type) {
            case 1:
                nodeName = "c:valAx";
                break;
            case 2:
                nodeName = "c:dateAx";
                break;
            case 3:
                nodeName = "c:serAx";
                break;
            default:
                nodeName = "c:catAx";
                break;
        }

        out.startElement(nodeName);
        int axisId = getAxisId(axisPair, axisDimension);
        out.writeElement("c:axId", "val", String.valueOf(axisId));

        out.startElement("c:scaling");
        // Category and series axes write only the orientation; value and date axes add their
        // limits through their own scale objects.
        switch (type) {
            case 1:
                writeValueScaling(currentAxis.getValueScaleImpl(), out);
                break;
            case 2:
                writeTimeScaling(currentAxis.getTimeScaleImpl(), out);
                break;
            case 0:
            case 3:
                writeOrientation(scale, out);
                break;
        }
        out.finishElement();

        // the secondary X axis (id 1) and hidden axes are written as deleted
        boolean deleted = false;
        if (axisId == 1 || !currentAxis.isVisible()) {
            deleted = true;
        }
        // c:delete is always written, as 0 or 1.
        writeDelete(out, deleted);

        String axisPosition = getAxisPosition(axisPair, axisDimension);
        out.writeElement("c:axPos", "val", axisPosition);

        writeLines("c:majorGridlines", currentAxis.getMajorGrid(), out);
        writeLines("c:minorGridlines", currentAxis.getMinorGrid(), out);

        // Axis titles come from ChartRangeData when the data source is one. Any other source gives
        // a null title formula, leaving visibility alone to decide.
        String axisTitle = null;
        if (dataSource instanceof com.mirafen.spreadsheet.ChartRangeData)
            axisTitle = ((com.mirafen.spreadsheet.ChartRangeData) dataSource).getAxisTitle((short) axisDimension, axisPair.isPrimary() ? 0 : 1);
        // A category-type axis on a secondary pair gets no title; every other axis may have one.
        boolean writeTitle = (type != 0 || axisPair.isPrimary());
        if (writeTitle) {
            writeTitle(currentAxis.getTitle(), out, axisTitle);
        }

        writeNumberFormat(currentAxis.getLabels(), out);

        // Tick marks are written only when their style is not the default.
        boolean tickStyleDefined = !currentAxis.getMajorTick().isDefaultStyle();
        if (tickStyleDefined) {
            String tickMarkStyle = getTickMark(currentAxis.getMajorTick().getStyle());
            out.writeElement("c:majorTickMark", "val", tickMarkStyle);
        }
        tickStyleDefined = !currentAxis.getMinorTick().isDefaultStyle();
        if (tickStyleDefined) {
            String tickMarkStyle = getTickMark(currentAxis.getMinorTick().getStyle());
            out.writeElement("c:minorTickMark", "val", tickMarkStyle);
        }

        int labelPosition = currentAxis.getMajorTick().getLabelPosition();
        String tickPosition = getTickLabelPosition(labelPosition);
        // tickLblPos is always written; a label position outside 0 to 3 gives null.
        out.writeElement("c:tickLblPos", "val", tickPosition);

        writeSpPr(currentAxis.getRWLine(), out);
        writeTxPr(currentAxis.getLabels(), out);

        // c:crossAx uses the same id rule as c:axId, so it names the crossing axis written for the
        // same pair.
        out.writeElement("c:crossAx", "val", String.valueOf(getAxisId(axisPair, crossingDimension)));
        writeCrosses(crossingAxis, axisPair.isPrimary(), out);

        if (type == 1) {
            chart.ValueScale scale1 = currentAxis.getValueScaleImpl();
            if (!scale1.isAutoMajorUnit())
                out.writeElement("c:majorUnit", "val", String.valueOf(scale1.getMajorUnit()));

            if (!scale1.isAutoMinorUnit())
                out.writeElement("c:minorUnit", "val", String.valueOf(scale1.getMinorUnit()));

            // Display unit 0 means none. -1 writes the custom unit value, and codes 1 to 9 map to
            // built-in names.
            if (scale1.displayUnit != 0) {
                String displayUnit;
                if (scale1.displayUnit == -1) {
                    // custom units
                    out.startElement("c:dispUnits");
                    out.writeElement("c:custUnit", "val", String.valueOf(scale1.displayUnitValue));
                    out.finishElement();
                } else {
                    displayUnit = getDisplayUnitName(scale1.displayUnit);
                    out.startElement("c:dispUnits");
                    out.writeElement("c:builtInUnit", "val", displayUnit);
                    out.finishElement();
                }
            }
        } else {
            // For axes that are not value axes, a stored auto flag is written as it is. When the
            // flag is null, category and date axes write 1 and series axes write nothing.
            Boolean val = currentAxis.getAxisAuto();
            if (val != null)
                out.writeElement("c:auto", "val", val ? "1" : "0");
            else if (type != 3)
                out.writeElement("c:auto", "val", "1");

            Boolean noLevel = currentAxis.getNoMultiLvlLbl();
            if (type == 0) {
                SeriesScale scale2 = currentAxis.getSeriesScale();
                // A label offset of -1 means unset and is omitted.
                int offset = scale2.getOffset();
                if (offset != -1)
                    out.writeElement("c:lblOffset", "val", String.valueOf(offset));
            }
            if (type == 2) {
                chart.TimeScale scale2 = currentAxis.getTimeScaleImpl();
                int offset = scale2.getOffset();
                if (offset != -1)
                    out.writeElement("c:lblOffset", "val", String.valueOf(offset));
                // Date-axis units are written only when they are not automatic. The major and
                // minor units each carry an interval and a time unit name.
                if (!scale2.isAutoBaseUnit()) {
                    int unit = scale2.getBaseUnit();
                    out.writeElement("c:baseTimeUnit", "val", getTimeUnit(unit));
                }
                if (!scale2.isAutoMajorUnit()) {
                    out.writeElement("c:majorUnit", "val", String.valueOf(scale2.getMajorUnitInterval()));
                    int unit = scale2.getMajorUnitType();
                    out.writeElement("c:majorTimeUnit", "val", getTimeUnit(unit));
                }
                if (!scale2.isAutoMinorUnit()) {
                    out.writeElement("c:minorUnit", "val", String.valueOf(scale2.getMinorUnitInterval()));
                    int unit = scale2.getMinorUnitType();
                    out.writeElement("c:minorTimeUnit", "val", getTimeUnit(unit));
                }
            }

            // Skip counts are written for category and series axes unless noMultiLvlLbl is
            // explicitly true. noMultiLvlLbl itself is written only when a value was stored, which
            // in this branch means it is written as 0.
            if (noLevel == null || !noLevel)
            {
                if (type == 0 || type == 3) {


                    SeriesScale scale3 = currentAxis.getSeriesScale();
                    int labelFreq = scale3.getTickLabelFrequency();
                    out.writeElement("c:tickLblSkip", "val", String.valueOf(labelFreq));
                    int tickFreq = scale3.getTickFrequency();
                    out.writeElement("c:tickMarkSkip", "val", String.valueOf(tickFreq));
                    if (noLevel != null)
                        out.writeElement("c:noMultiLvlLbl", "val", noLevel ? "1" : "0");
                }
            }
        }

        out.finishElement();


    }

    /**
     * Maps display unit codes to built-in names; codes outside 1 to 9 give null.
     */
    private String getDisplayUnitName(int displayUnit) {
        switch (displayUnit) {
            case 1:
                return "hundreds"; //	100.
            case 2:
                return "thousands"; //	1 000.
            case 3:
                return "tenThousands"; //	10 000.
            case 4:
                return "hundredThousands"; //	100 000.
            case 5:
                return "millions"; //	1 000 000.
            case 6:
                return "tenMillions"; //	10 000 000.
            case 7:
                return "hundredMillions"; //	100 000 000.
            case 8:
                return "billions"; //	1 000 000 000.
            case 9:
                return "trillions"; //	1 000 000 000 000.
        }
        return null;
    }

    /**
     * Maps time unit codes: 0 to 4 all become days, 5 and 6 become months, 7 becomes years, and
     * anything else gives null.
     */
    private String getTimeUnit(int unit) {
        switch (unit) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                return "days";
            case 5:
            case 6:
                return "months";
            case 7:
                return "years";
            default:
                return null;
        }
    }


    /**
     * A reversed scale writes maxMin; any other scale writes minMax.
     */
    private void writeOrientation(AxisScale scale, com.mirafen.util.XmlWriter out) {
        String orientation;
        orientation = scale.isReverseOrder() ? "maxMin" : "minMax";
        out.writeElement("c:orientation", "val", orientation);
    }

    /**
     * Logarithmic scales always get base 10. Maximum and minimum are written only when they are
     * not automatic. A CellException is printed and stops the rest of the scaling.
     */
    private void writeValueScaling(chart.ValueScale scale, com.mirafen.util.XmlWriter out) {
        try {

            if (scale.isLogarithmic())
                out.writeElement("c:logBase", "val", "10");

            writeOrientation(scale, out);
            if (!scale.isAutoMaximum())
                out.writeElement("c:max", "val", String.valueOf(scale.getMaximum()));
            if (!scale.isAutoMinimum())
                out.writeElement("c:min", "val", String.valueOf(scale.getMinimum()));
        } catch (CellException e) {
            e.printStackTrace();
        }
    }

    /**
     * Works like the value scaling without the log base, taking its limits from the time scale.
     */
    private void writeTimeScaling(chart.TimeScale scale, com.mirafen.util.XmlWriter out) {
        try {
            writeOrientation(scale, out);
            if (!scale.isAutoMaximum())
                out.writeElement("c:max", "val", String.valueOf(scale.getMaximum()));
            if (!scale.isAutoMinimum())
                out.writeElement("c:min", "val", String.valueOf(scale.getMinimum()));
        } catch (CellException e) {
            e.printStackTrace();
        }
    }

    /**
     * Maps tick label position codes: 0 none, 1 low, 2 high, 3 next to the axis; any other code
     * gives null.
     */
    private String getTickLabelPosition(int tickPos) {
        switch (tickPos) {
            case 2:
                return "high";
            case 1:
                return "low";
            case 3:
                return "nextTo";
            case 0:
                return "none";
            default:
                return null;
        }
    }

    private String getTickMark(int mark) {
        switch (mark) {
            case 0:
                return "cross"; // shows on both sides of axis
            case 1:
                return "in"; // shows on interior side of axis
            case 2:
                return "none"; // no tick mark shown
            case 3:
                return "out"; // shows on exterior side of axis
            default:
                return null;
        }
    }

    /**
     * Chooses axPos. A vertical Y axis sits left on a primary pair and right on a secondary one; a
     * horizontal Y axis sits bottom or top. Every other dimension, Z included, is placed by the
     * pair's X axis: left if that axis is vertical, otherwise bottom.
     */
    private String getAxisPosition(chart.Axes pair, int type) {
        if (type == AXIS_Y) {
            boolean primary = pair.isPrimary();
            Axis axis = pair.getYAxisImpl();
            if (axis.isVertical())
                return primary ? "l" : "r"; // left or right
            else
                return primary ? "b" : "t"; // top or bottom
        } else {
            Axis axis = pair.getXAxisImpl();
            return axis.isVertical() ? "l" : "b";
        }
    }

    /**
     * Writes where the current axis crosses, read from the crossing axis's scale. An X axis on a
     * secondary pair crosses at max. Otherwise an automatic intersection gives autoZero, an
     * explicit max or min gives that name, and anything else writes the numeric intersection
     * through crossesAt. A category scale (type 0) also writes whether the crossing sits between
     * categories or at their midpoints.
     */
    private void writeCrosses(Axis axis, boolean primary, com.mirafen.util.XmlWriter out) throws CellException {
        AxisScale scale = axis.getScale();
        String crosses = getCrossType(scale);
        if (axis.getType() == AXIS_X && !primary) // a secondary X axis crosses at the maximum
            out.writeElement("c:crosses", "val", "max");
        else if (scale.m_bAutoIntersection)
            out.writeElement("c:crosses", "val", "autoZero");
        else if (crosses != null)
            out.writeElement("c:crosses", "val", crosses);
        else
            out.writeElement("c:crossesAt", "val", String.valueOf(scale.getIntersection()));
        if (scale.getType() == 0) {
            out.writeElement("c:crossBetween", "val", axis.getCategoryScaleImpl().isCrossBetween() ? "between" : "midCat");
        }
    }

    /**
     * Checks max, then min, then automatic intersection; null means an explicit intersection value
     * applies.
     */
    private String getCrossType(AxisScale scale) {
        if (scale.isCrossMax())
            return "max";
        else if (scale.m_bCrossMin)
            return "min";
        else if (scale.m_bAutoIntersection)
            return "autoZero";
        else
            return null;
    }

    /**
     * A formula title needs a TextLabel with isFormula true and a non-null formula; such a title
     * becomes a string reference and returns early. Every other title, including a formula label
     * without formula text, falls through to rich text.
     */
    private void writeTitleText(app.chart.ChartLabel title, com.mirafen.util.XmlWriter out, String titleForm) {
        // a formula title is written as a string reference
        if ((title instanceof app.chart.TextLabel) && ((app.chart.TextLabel) title).isFormula() && titleForm != null) {
            out.startElement("c:tx");
            out.startElement("c:strRef");
            out.startElement("c:f");
            out.writeText(xml.XmlUtil.encodeXML(titleForm));
            out.finishElement();
            out.finishElement();
            out.finishElement();
            return;
        }

        // Titles without a formula are written as rich text through TextBodyWriter.
        out.startElement("c:tx");

        out.startElement("c:rich");

        writeTextProps(title, out);

        out.finishElement();

        out.finishElement();
    }

    /**
     * Line and area groups have no clustered grouping. Stacked with percent gives percentStacked,
     * stacked alone gives stacked, and anything else gives standard.
     */
    private void writeGrouping(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        String grouping = "standard";
        if (chartGroup.isStacked()) {
            if (chartGroup.isPercent()) {
                grouping = "percentStacked";
            } else {
                grouping = "stacked";
            }
        }
        out.writeElement("c:grouping", "val", grouping);
    }


    private void writeView3D(View3DSettings threed, com.mirafen.util.XmlWriter out) {
        out.startElement("c:view3D");

        // rotX 15, hPercent 100 and rotY 20 are left out. rAngAx (right-angle axes) is the
        // opposite of doUsePerspective; with it true, the distance is written as perspective.
        boolean perspective = threed.doUsePerspective();
        {
            int value = threed.getElevation();
            if (value != 15)
                out.writeElement("c:rotX", "val", String.valueOf(value));
            value = threed.getHeightRatio();
            if (value != 100)
                out.writeElement("c:hPercent", "val", String.valueOf(value));
            value = threed.getRotation();
            if (value != 20)
                out.writeElement("c:rotY", "val", String.valueOf(value));
            // depthPercent is written whenever perspective is off, even at 100. With perspective
            // on, the depth is written only when it is not 100, and the distance is written as
            // c:perspective.
            value = threed.getDepthRatio();
            if (!perspective || value != 100)
                out.writeElement("c:depthPercent", "val", String.valueOf(value));
            out.writeElement("c:rAngAx", "val", perspective ? "0" : "1");
            if (perspective) {
                value = threed.getDistance();
                out.writeElement("c:perspective", "val", String.valueOf(value));
            }
        }
        out.finishElement();
    }

    /**
     * Up/down bars are skipped for 3D groups. Otherwise they are written only when visible, with a
     * fixed gap width of 150 and both bar formats.
     */
    private void writeUpDownBars(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        if (chartGroup.do3Dimensional()) return;
        if (chartGroup.isUpDownBarsVisible()) {
            out.startElement("c:upDownBars");
            out.writeElement("c:gapWidth", "val", "150");

            writeUpBars(chartGroup, out);
            writeDownBars(chartGroup, out);

            out.finishElement();
        }
    }

    /**
     * Must be called only after up/down bars are known to be visible, otherwise it throws
     * AssertionError; writeUpDownBars checks this first. The group's up-bars object is cast to
     * StockBars before its shape properties are written.
     */
    private void writeUpBars(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean visible = chartGroup.isUpDownBarsVisible();
        if (!visible) throw new AssertionError();
        out.startElement("c:upBars");
        writeShapeProps((StockBars) chartGroup.getStockUpBars(), out);
        out.finishElement();
    }

    /**
     * Follows the same contract as writeUpBars, for the down bars.
     */
    private void writeDownBars(app.chart.PlotGroup chartGroup, com.mirafen.util.XmlWriter out) {
        boolean visible = chartGroup.isUpDownBarsVisible();
        if (!visible) throw new AssertionError();
        out.startElement("c:downBars");
        writeShapeProps((StockBars) chartGroup.getStockDownBars(), out);
        out.finishElement();
    }


    /**
     * c:txPr is written when the label has text, its rotation is not zero, or its font is not the
     * default. An unrotated default-font label with no text writes nothing.
     */
    private void writeTxPr(app.chart.ChartLabel nz, com.mirafen.util.XmlWriter out) {
        boolean normalRotation = nz.getTextStyle().getOrientationValue() == 0;
        boolean emptyTextStyle = normalRotation && nz.isDefaultFont();
        if (nz.getText() != null || !emptyTextStyle) {
            out.startElement("c:txPr");
            writeTextProps(nz, out);
            out.finishElement();
        }

    }

    /**
     * The book field is set in SerializeChart, so text can only be written during a SerializeChart
     * call.
     */
    private void writeTextProps(app.chart.ChartLabel nz, com.mirafen.util.XmlWriter out) {
        // Each call creates its own TextBodyWriter for this book and this serializer.
        TextBodyWriter writer = new TextBodyWriter(this.book, this);

        writer.writeTextContainer(nz, out);
    }

}
