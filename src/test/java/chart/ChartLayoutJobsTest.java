/*
 * Builds small sheets in a View, adds a chart on a cell range, and checks the chart's layout and
 * pixels. Each test fills cells, unwraps the chart shape with chartOf, and links its range and
 * type. It then wraps the chart in a ChartObject and calls draw, which sizes it to 400 by 300,
 * invalidates it and paints it through the view's own device context. Only after a draw do the
 * layout objects read back (YAxisGroup, AxisHost, the series renderers, titles and legend) hold
 * the positions checked. Round trips through xlsx bytes go through writtenAndReadBack, which reads
 * into a second View.
 */
package chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.mirafen.View;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;

import org.junit.jupiter.api.Test;

/**
 * The chart jobs: a line chart added on a range lays out its axes from the cells (the value
 * axis scaled to the values, a category label a row) and its line through the values, fits a
 * trend line to them, and follows the cells when one changes; read back from the xlsx file it is
 * written to, it lays out the same way. Its titles, legend and data labels show; its type and
 * format change through the chart's API and it is drawn anew.
 */
class ChartLayoutJobsTest
{
    @Test
    void lineChartOnARangeLaysOutItsAxesPointsAndTrendLineAndFollowsACellChange() throws Exception
    {
        // The cast picks the constructor whose first parameter is com.mirafen.ss.Book; the book
        // itself is passed as null.
        View view = new View((com.mirafen.ss.Book) null, null);
        // Arguments run row, then column: column A gets Q1..Q3 and column B gets 10, 25 and 40, so
        // the link range A1:B3 below covers both columns.
        view.setText(0, 0, "Q1");
        view.setText(1, 0, "Q2");
        view.setText(2, 0, "Q3");
        view.setNumber(0, 1, 10);
        view.setNumber(1, 1, 25);
        view.setNumber(2, 1, 40);
        // The numbers passed to addChart are used as they stand; chartOf turns the API chart
        // object into the spreadsheet ChartShape that the rest of the test drives.
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B3", false);
        // The type set here is the one the casts to LineSeriesRenderer below rely on.
        shape.setChartType((short) 1);

        ChartObject painter = new ChartObject(shape.getChart(), null);
        // The axis and series layout read below exists only once the chart has been drawn at least
        // once.
        draw(view, painter);
        YAxisGroup plot = (YAxisGroup) painter.getBaseChart();
        AxisHost axes = plot.getYAxis(0);
        // The category axis takes one label per row of column A; the value axis runs from 0 to 40
        // in steps of 5, which gives nine labels that cover the largest value, 40.
        assertEquals("Q1 Q2 Q3", labels(axes.labelInfo));
        assertEquals("0 5 10 15 20 25 30 35 40", labels(axes.titleInfo));

        LineSeriesRenderer line = (LineSeriesRenderer) plot.getSeriesInfo(0);
        int y10 = line.getPointRect(0).midY(), y25 = line.getPointRect(1).midY(), y40 = line.getPointRect(2).midY();
        // Image y grows downward, so a larger value must have a smaller midY.
        assertTrue(y10 > y25 && y25 > y40, "the line rises with the values");
        // Worked numbers: from 10 to 25 is 15 and from 10 to 40 is 30, so on a linear axis the
        // pixel distances are in the ratio 0.5; the 0.02 tolerance absorbs rounding to whole
        // pixels.
        assertEquals(15.0 / 30.0, (double) (y10 - y25) / (y10 - y40), 0.02);
        Bounds first = line.getPointRect(0), second = line.getPointRect(1);
        assertTrue(first.midX() < second.midX(), "the categories run left to right");

        // a linear trend line of the series runs through 10, 25, 40
        TrendLine trend = shape.getChart().getPlot().getSeries(0).addTrendline();
        // The three values lie on one straight line with a step of 15, so a linear fit passes
        // exactly through its first value (10) and its last value (40); hence the tight 1e-6
        // tolerance.
        PlotValues fit = trend.getPlotValues(1);
        assertEquals(10, fit.getValue(0).getYValue(), 1e-6);
        assertEquals(40, fit.getValue(fit.getSize() - 1).getYValue(), 1e-6);

        // Changing B2 from 25 to 40 makes points 1 and 2 equal, so after a redraw their centres
        // must share a height within one pixel.
        view.setNumber(1, 1, 40);
        draw(view, painter);
        // The renderer is fetched again rather than reusing the earlier reference, so the check
        // reads whatever the new layout holds.
        line = (LineSeriesRenderer) plot.getSeriesInfo(0);
        assertEquals(line.getPointRect(2).midY(), line.getPointRect(1).midY(), 1);
    }

    @Test
    void chartReadFromAnXlsxFileLaysOutAsTheOneWritten() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setText(1, 0, "Q2");
        view.setNumber(0, 1, 10);
        view.setNumber(1, 1, 30);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B2", false);
        shape.setChartType((short) 1);
        // validateData runs before series 0 is fetched, so the data label below is set on a series
        // the chart has already built from the link range.
        shape.getChart().validateData();
        // Show type 4 asks for the value, which the read-back check below expects as "30" for
        // point 1.
        shape.getChart().getPlot().getSeries(0).getDataLabel().addShowType((short) 4);
        ChartObject written = new ChartObject(shape.getChart(), null);
        draw(view, written);
        View read = new View((com.mirafen.ss.Book) null, null);
        // The written chart is drawn before the round trip, so its layout can serve as the
        // reference for the one read back.
        com.mirafen.spreadsheet.ChartShape readShape = writtenAndReadBack(view, read);
        ChartObject painter = new ChartObject(readShape.getChart(), null);
        draw(read, painter);

        AxisHost before = ((YAxisGroup) written.getBaseChart()).getYAxis(0);
        AxisHost after = ((YAxisGroup) painter.getBaseChart()).getYAxis(0);
        assertEquals(labels(before.labelInfo), labels(after.labelInfo));
        assertEquals(labels(before.titleInfo), labels(after.titleInfo));
        LineSeriesRenderer line = (LineSeriesRenderer) painter.getBaseChart().getSeriesInfo(0);
        LineSeriesRenderer original = (LineSeriesRenderer) written.getBaseChart().getSeriesInfo(0);
        // Both charts are drawn at the same 400 by 300 size, so equal pixel heights for point 1
        // mean the value axis was scaled alike.
        assertEquals(original.getPointRect(1).midY(), line.getPointRect(1).midY());
        // the series' value labels come back as the series' (drawing gave no point a label of its own)
        assertEquals("30", line.getPointLabelInfo(1).getText().toString());
        app.chart.Series series = readShape.getChart().getPlot().getSeries(0);
        // The label shown comes from the series: the point read back carries no label of its own.
        assertTrue(!series.getDataPoint(0).getDataLabel().hasLabel(), "no point label of its own");
    }

    /** A 3-D view read from an xlsx file: right-angle axes (c:rAngAx 1) mean no perspective, and false means perspective. */
    @Test
    void rightAngleAxesReadFromAnXlsxFileTurnPerspectiveOff() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setNumber(0, 1, 10);
        // A single-cell link range is enough here, since only the 3-D settings read from the file
        // matter.
        chartOf(view.addChart(3, 1, 9, 16)).setLinkRange("B1", false);
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        // The workbook is written once; each pass of the loop rewrites a copy of the same bytes.
        view.writeXLSX(file);
        for (String rightAngled : new String[] { "1", "false" })
        {
            java.io.ByteArrayOutputStream changed = new java.io.ByteArrayOutputStream();
            // Every zip entry is copied into a new archive, and only the chart parts are edited on
            // the way.
            try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new java.io.ByteArrayInputStream(file.toByteArray()));
                 java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(changed))
            {
                for (java.util.zip.ZipEntry entry; (entry = in.getNextEntry()) != null; )
                {
                    // readAllBytes reads the current entry up to its end; getNextEntry then moves
                    // on to the next one.
                    byte[] part = in.readAllBytes();
                    // The replace matches the literal text "<c:chart >" with its space; a chart
                    // part without that exact text is copied unchanged.
                    if (entry.getName().startsWith("xl/charts/chart"))
                        part = new String(part, "UTF-8").replace("<c:chart >",
                                "<c:chart><c:view3D><c:rAngAx val=\"" + rightAngled + "\"/></c:view3D>").getBytes("UTF-8");
                    // A fresh entry carries only the name, so the output stream works out sizes
                    // and checksum for the edited, longer bytes rather than taking them from the
                    // old entry.
                    out.putNextEntry(new java.util.zip.ZipEntry(entry.getName()));
                    out.write(part);
                }
            }
            View read = new View((com.mirafen.ss.Book) null, null);
            read.readXLSX(new java.io.ByteArrayInputStream(changed.toByteArray()));
            com.mirafen.spreadsheet.ChartShape shape = (com.mirafen.spreadsheet.ChartShape) read.getFirstObject().getShapeImpl();
            // Both "1" and "false" are XML boolean spellings: "1" must turn perspective off and
            // "false" must leave it on.
            assertEquals(rightAngled.equals("false"), shape.getChart().getPlot().getThreed().m_bUsePerspective);
        }
        // a 3-D chart in perspective is saved without right-angle axes, and reads back in perspective
        com.mirafen.spreadsheet.ChartShape shape = (com.mirafen.spreadsheet.ChartShape) view.getFirstObject().getShapeImpl();
        // The chart in the first view is changed in place, then written again over the same
        // buffer.
        shape.getChart().getPlot().set3Dimensional(true, true);
        shape.getChart().getPlot().getThreed().m_bUsePerspective = true;
        // Without reset, the new file would be appended after the bytes written earlier.
        file.reset();
        view.writeXLSX(file);
        View read = new View((com.mirafen.ss.Book) null, null);
        read.readXLSX(new java.io.ByteArrayInputStream(file.toByteArray()));
        // The 3-D settings come back from the second file, which holds no hand-inserted view3D.
        assertTrue(((com.mirafen.spreadsheet.ChartShape) read.getFirstObject().getShapeImpl()).getChart().getPlot().getThreed().doUsePerspective());
    }

    @Test
    void chartAndAxisTitlesSetOnTheChartAreDrawnAboveAndBesideThePlot() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setText(1, 0, "Q2");
        view.setNumber(0, 1, 10);
        view.setNumber(1, 1, 30);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B2", false);
        shape.setChartType((short) 0);
        shape.setTitle("Fruit sales");
        // Axis 0 here is the one whose labelInfo carries the title and axis 1 the one whose
        // titleInfo carries it, as the assertions below bind "Quarter" and "Sales".
        shape.setAxisTitle((short) 0, 0, "Quarter");
        shape.setAxisTitle((short) 1, 0, "Sales");

        ChartObject painter = new ChartObject(shape.getChart(), null);
        BufferedImage image = draw(view, painter);
        ChartTitleElement title = painter.getSubtitleArea();
        // a new title has no border: the left edge of its box is the chart's background
        assertEquals(image.getRGB(title.x - 4, title.y + title.height / 2), image.getRGB(title.x, title.y + title.height / 2));
        assertTrue(title.isVisible());
        assertEquals("Fruit sales", title.getTitle().getText());
        AxisHost axes = ((YAxisGroup) painter.getBaseChart()).getYAxis(0);
        assertEquals("Quarter", axes.labelInfo.m_titleInfo.getTitle().getText());
        assertEquals("Sales", axes.titleInfo.m_titleInfo.getTitle().getText());
        assertTrue(axes.labelInfo.m_titleInfo.isVisible() && axes.titleInfo.m_titleInfo.isVisible());
        // Image y grows downward, so a title whose bottom edge is at or above the plot's top edge
        // stands above it.
        assertTrue(title.y + title.height <= axes.plotArea.y, "the title stands above the plot");
        // A separate Bounds, seeded from the plot area, is handed to add2PlotPaintRect, so
        // axes.plotArea itself is not passed in.
        Bounds valueLabels = new Bounds();
        valueLabels.setBounds(axes.plotArea);
        axes.titleInfo.add2PlotPaintRect(valueLabels);
        // The title's right edge must not pass the left edge of the box returned by
        // add2PlotPaintRect.
        assertTrue(axes.titleInfo.m_titleInfo.x + axes.titleInfo.m_titleInfo.width <= valueLabels.x,
                "the value axis' title stands left of the plot and its labels");
    }

    @Test
    void aTitleReadWithoutAFormatOfItsOwnIsDrawnWithoutABox() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setNumber(0, 1, 10);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B1", false);
        shape.setChartType((short) 0);
        shape.setTitle("Fruit sales");
        // automatic fill and border, as a file written elsewhere gives a title without c:spPr
        shape.getChart().getTitle().getFill().setAuto();
        shape.getChart().getTitle().getLineStyle().setAuto();

        View read = new View((com.mirafen.ss.Book) null, null);
        // The chart drawn is the one read back from the file, not the one set up above.
        ChartObject painter = new ChartObject(writtenAndReadBack(view, read).getChart(), null);
        BufferedImage image = draw(read, painter);
        ChartTitleElement title = painter.getSubtitleArea();
        assertEquals("Fruit sales", title.getTitle().getText());
        // The same pixel comparison as in the title test: a pixel four to the left of the box
        // matching the box's left edge at mid height means no border was drawn there.
        assertEquals(image.getRGB(title.x - 4, title.y + title.height / 2), image.getRGB(title.x, title.y + title.height / 2));
    }

    @Test
    void theValueAxisTitleIsTurnedUpright() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setNumber(0, 1, 10);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B1", false);
        shape.setChartType((short) 0);
        shape.setAxisTitle((short) 1, 0, "Sales per quarter");

        ChartObject painter = new ChartObject(shape.getChart(), null);
        BufferedImage image = draw(view, painter);
        ChartTitleElement title = ((YAxisGroup) painter.getBaseChart()).getYAxis(0).titleInfo.m_titleInfo;
        // Worked example: a box 20 wide must be more than 40 high.
        assertTrue(title.height > 2 * title.width, "the title's box stands upright");
        // the text is drawn upright in its box: its ink is taller than wide
        int background = image.getRGB(title.x + title.width / 2, title.y - 2);
        // The extremes start at opposite sentinels, so the first pixel that differs sets all four;
        // if none differs, bottom - top stays negative and the assertion below fails.
        int left = Integer.MAX_VALUE, right = -1, top = Integer.MAX_VALUE, bottom = -1;
        // Only pixels inside the title's box are scanned, so other ink in the chart does not
        // count.
        for (int x = title.x; x < title.x + title.width; x++)
            for (int y = title.y; y < title.y + title.height; y++)
                if (image.getRGB(x, y) != background)
                {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                    top = Math.min(top, y);
                    bottom = Math.max(bottom, y);
                }
        assertTrue(bottom - top > 2 * (right - left), "the text runs up the box");
    }

    @Test
    void typeChangedOnADrawnChartRedrawsItsSeriesAsTheNewType() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setText(1, 0, "Q2");
        view.setNumber(0, 1, 10);
        view.setNumber(1, 1, 30);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B2", false);
        shape.setChartType((short) 0);
        ChartObject painter = new ChartObject(shape.getChart(), null);
        draw(view, painter);
        LineSeriesInfo columns = (LineSeriesInfo) painter.getBaseChart().getSeriesInfo(0);
        // Column heights follow the values: point 1 (30) must be taller than point 0 (10).
        assertTrue(columns.getPointRect(1).height > columns.getPointRect(0).height, "columns grow upwards");

        // The type is changed on the same painter; the draw that follows must lay the series out
        // anew.
        shape.setChartType((short) 4);
        draw(view, painter);
        LineSeriesInfo bars = (LineSeriesInfo) painter.getBaseChart().getSeriesInfo(0);
        // The new type reaches the series too, not only the shape.
        assertEquals(4, shape.getChart().getPlot().getSeries(0).getType());
        assertTrue(bars.getPointRect(1).width > bars.getPointRect(0).width, "bars grow to the right");
        // Bars list categories upward, so Q2 sits above Q1 and has the smaller midY.
        assertTrue(bars.getPointRect(1).midY() < bars.getPointRect(0).midY(), "the categories run bottom to top");

        shape.setChartType((short) 6);
        draw(view, painter);
        // After this type change the base chart is a CombinedChart instead of the YAxisGroup that
        // the axis checks above use.
        assertTrue(painter.getBaseChart() instanceof CombinedChart, "a pie is drawn without axes");
    }

    @Test
    void drawingALineInItsMarkersColourLeavesTheSeriesLineAsItWas() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setText(1, 0, "Q2");
        view.setNumber(0, 1, 10);
        view.setNumber(1, 1, 30);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B2", false);
        shape.setChartType((short) 1);
        shape.getChart().validateData();
        // The series' line style is taken and its colour read before the draw, so any change the
        // draw writes into the model shows as a mismatch below.
        app.chart.LineStyle line = shape.getChart().getPlot().getSeries(0).getBackDrop().getLineStyle();
        int color = line.getColor();
        ChartObject painter = new ChartObject(shape.getChart(), null);
        draw(view, painter);
        // the automatic line shows the markers' colour only as drawn: turned into an area, the
        // series' border is automatic again, not the line's colour
        assertTrue(line.isAuto());
        assertEquals(color, line.getColor());
    }

    @Test
    void aDrawnChartIsLaidOutAnewAfterItsTypeOrTitleChanges() throws Exception
    {
        // Two images are kept: in one the chart starts as type 1 and is switched to 2; in the
        // other it starts as type 2.
        BufferedImage turned = null, fresh = null;
        for (short first : new short[] { 1, 2 })
        {
            View view = new View((com.mirafen.ss.Book) null, null);
            view.setText(0, 0, "Q1");
            view.setText(1, 0, "Q2");
            view.setNumber(0, 1, 10);
            view.setNumber(1, 1, 30);
            com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
            shape.setLinkRange("A1:B2", false);
            shape.setChartType(first);
            ChartObject painter = new ChartObject(shape.getChart(), null);
            draw(view, painter);
            // The plot's top is recorded before the title is set, to show that the second layout
            // moves it down.
            int plotTop = ((YAxisGroup) painter.getBaseChart()).getYAxis(0).plotArea.y;
            shape.setTitle("Fruit");
            shape.setChartType((short) 2);
            BufferedImage image = draw(view, painter);
            assertTrue(((YAxisGroup) painter.getBaseChart()).getYAxis(0).plotArea.y > plotTop, "the plot moves below the new title");
            // Both runs end with the same title and type at the same size, so their images must
            // agree pixel for pixel.
            if (first == 1)
                turned = image;
            else
                fresh = image;
        }
        // a line chart turned into an area chart draws as one drawn as an area chart (legend keys, places)
        for (int y = 0; y < fresh.getHeight(); y++)
            for (int x = 0; x < fresh.getWidth(); x++)
                assertEquals(fresh.getRGB(x, y), turned.getRGB(x, y), "pixel " + x + "," + y);
    }

    @Test
    void aTypeOutsideTheApisRangeIsRefusedAndTheChartKeepsItsType() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setNumber(0, 1, 10);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B1", false);
        shape.setChartType((short) 4);
        shape.getChart().validateData();
        // A type outside the range the API accepts throws BadArgumentException.
        assertThrows(com.mirafen.util.BadArgumentException.class, () -> shape.setChartType((short) 11));
        // The refused call leaves the type on both the shape and series 0 as it was.
        assertEquals(4, shape.getChartType());
        assertEquals(4, shape.getChart().getPlot().getSeries(0).getType());
    }

    @Test
    void anAxisTheChartLacksIsRefusedAndLeavesTheBookUnlocked() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setNumber(0, 1, 10);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B1", false);
        ChartApi api = shape.getChartModel();
        // The axis asked for here makes getAxisFormat throw CellException.
        assertThrows(com.mirafen.CellException.class, () -> api.getAxisFormat((short) 1, 2));
        // A fresh object stands for another lock owner; if the failed call had kept the chart
        // group's lock, canGetLock for this owner would return false.
        Object otherThread = new Object();
        assertTrue(shape.getChart().getGroup().canGetLock(otherThread), "the chart's lock was given back");
        // Releasing with the same owner gives back the lock taken by the check above.
        shape.getChart().getGroup().releaseLock(otherThread);
    }

    @Test
    void seriesLineColorSetThroughTheFormatApiIsDrawn() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setText(1, 0, "Q2");
        view.setNumber(0, 1, 10);
        view.setNumber(1, 1, 30);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B2", false);
        shape.setChartType((short) 1);
        ChartObject painter = new ChartObject(shape.getChart(), null);
        // The default drawing has no strongly red pixel, so any red counted later comes from the
        // format set below.
        assertEquals(0, redPixels(draw(view, painter)));

        ChartApi api = shape.getChartModel();
        app.chart.ElementFormat format = api.getSeriesFormat(0);
        // The format object returned by getSeriesFormat is edited and then handed back through
        // setSeriesFormat; the draw that follows shows whether the change took effect.
        format.line.getStyle().setPattern((short) 0);
        format.line.getStyle().setWeight(2);
        format.line.setColor(new com.mirafen.paint.ColorRef(0xFF0000, false));
        api.setSeriesFormat(0, format);
        // More than 50 red pixels is asked for, so a line of weight 2 across the plot passes,
        // while a few stray pixels would not.
        assertTrue(redPixels(draw(view, painter)) > 50, "the line is drawn in the palette's red");
    }

    private static int redPixels(BufferedImage image)
    {
        int count = 0;
        for (int y = 0; y < image.getHeight(); y++)
            for (int x = 0; x < image.getWidth(); x++)
            {
                int rgb = image.getRGB(x, y);
                // Channels are taken from the packed RGB: bits 16..23 red, 8..15 green, 0..7 blue.
                // For example 0xFF0000 (255, 0, 0) counts, while 0xC04040 (192, 64, 64) does not.
                if ((rgb >> 16 & 255) > 200 && (rgb >> 8 & 255) < 60 && (rgb & 255) < 60)
                    count++;
            }
        return count;
    }

    @Test
    void aChartWithoutDataLeavesTheScaleAndAntialiasingOfTheContextItDrewOn() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        ChartObject painter = new ChartObject(shape.getChart(), null);
        // The graphics and device context are made here, not through draw, so the same context can
        // be inspected after painting.
        Graphics2D g = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB).createGraphics();
        DeviceContextBase dc = deviceContext(view, g);
        // Scale and antialiasing are recorded before the draw; the chart has no linked range, so
        // it is drawn without data.
        int scale = dc.getScale();
        short antialiasing = dc.getAntialiasing();
        painter.setSize(400, 300);
        painter.draw(dc);
        assertEquals(scale, dc.getScale());
        assertEquals(antialiasing, dc.getAntialiasing());
        // The graphics is disposed only after the checks, since the context is read from it.
        g.dispose();
    }

    @Test
    void legendNamesTheSeriesAndDataLabelsShowWhatTheirTypeBitsAsk() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        // Row 0 holds the series names in B1 and C1, and column A the categories in A2 and A3, so
        // A1:C3 yields two series of two points each.
        view.setText(0, 1, "Apples");
        view.setText(0, 2, "Pears");
        view.setText(1, 0, "Q1");
        view.setText(2, 0, "Q2");
        view.setNumber(1, 1, 10);
        view.setNumber(2, 1, 30);
        view.setNumber(1, 2, 20);
        view.setNumber(2, 2, 5);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(4, 1, 12, 16));
        shape.setLinkRange("A1:C3", false);
        shape.setChartType((short) 0);
        shape.getChart().validateData();
        // as the file readers set them: 4 the value, 2 the category, 1 the series name
        shape.getChart().getPlot().getSeries(0).getDataLabel().addShowType((short) 4);
        // Series 1 asks for both the series name and the category, which shows up as the text
        // "Pears, Q1".
        shape.getChart().getPlot().getSeries(1).getDataLabel().addShowType((short) (1 | 2));

        ChartObject painter = new ChartObject(shape.getChart(), null);
        draw(view, painter);
        Legend legend = painter.getLegend();
        // One legend item for each of the two series.
        assertEquals(2, legend.items.getSize());
        assertTrue(legend.x > ((YAxisGroup) painter.getBaseChart()).getYAxis(0).plotArea.x, "the legend stands right of the plot");
        app.chart.PointLabelGroup apples = painter.getBaseChart().getSeriesInfo(0);
        app.chart.PointLabelGroup pears = painter.getBaseChart().getSeriesInfo(1);
        // Point 1 of the first series is B3, whose value is 30.
        assertEquals("30", apples.getPointLabelInfo(1).getText().toString());
        assertEquals("Pears, Q1", pears.getPointLabelInfo(0).getText().toString());
    }

    @Test
    void aMinimumSetAboveTheValuesStartsTheValueAxis() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setText(0, 0, "Q1");
        view.setText(1, 0, "Q2");
        view.setNumber(0, 1, 10);
        view.setNumber(1, 1, 30);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        shape.setLinkRange("A1:B2", false);
        shape.setChartType((short) 1);
        ChartApi api = shape.getChartModel();
        // The arguments are passed as they stand; per the test's name, a minimum of 50 lies above
        // both values, 10 and 30.
        api.setAxisScaleValueRange((short) 1, 0, 50, 0);
        // The maximum stays automatic, so only the start of the axis is fixed.
        api.setAxisScaleAutoMaximum((short) 1, 0, true);
        ChartObject painter = new ChartObject(shape.getChart(), null);
        draw(view, painter);
        String values = labels(((YAxisGroup) painter.getBaseChart()).getYAxis(0).titleInfo);
        // The first value label must be the minimum; the whole label string is the failure
        // message.
        assertEquals("50", values.split(" ")[0], values);
    }

    @Test
    void scatterChartPlacesItsPointsByTheirXValues() throws Exception
    {
        View view = new View((com.mirafen.ss.Book) null, null);
        view.setNumber(0, 0, 1);
        view.setNumber(1, 0, 2);
        view.setNumber(2, 0, 10);
        view.setNumber(0, 1, 5);
        view.setNumber(1, 1, 7);
        view.setNumber(2, 1, 3);
        com.mirafen.spreadsheet.ChartShape shape = chartOf(view.addChart(3, 1, 9, 16));
        // Here the type is set before the link range, and the X values come from A1:A3 through a
        // series formula.
        shape.setChartType((short) 8);
        shape.setLinkRange("B1:B3", false);
        shape.setSeriesXValueFormula(0, "A1:A3");

        ChartObject painter = new ChartObject(shape.getChart(), null);
        draw(view, painter);
        // The X axis is checked on the chart model, apart from the layout.
        assertTrue(shape.getChart().getXAxis(0).isValueScale(), "the X axis of a scatter chart is a value axis");
        LineSeriesRenderer points = (LineSeriesRenderer) painter.getBaseChart().getSeriesInfo(0);
        int x1 = points.getPointRect(0).midX(), x2 = points.getPointRect(1).midX(), x10 = points.getPointRect(2).midX();
        // Worked numbers: X values 1, 2 and 10 give (2 - 1) / (10 - 1) = 1/9, about 0.11, whereas
        // evenly spaced categories would give 0.5.
        assertEquals(1.0 / 9.0, (double) (x2 - x1) / (x10 - x1), 0.02);
    }

    private static String labels(AxisElement axis)
    {
        // Only the main label level is read; its labels are joined with single spaces, for example
        // "Q1 Q2 Q3".
        AxisLabelLevel level = axis.getMainAxisLabelLevelInfo();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < level.getAxisLabelInfoCount(); i++)
            text.append(i == 0 ? "" : " ").append(level.getAxisLabelInfo(i).text);
        return text.toString();
    }

    /** Lays the chart out and draws it at 400 by 300 on an image, as JChart does. */
    private static BufferedImage draw(View view, ChartObject painter) throws Exception
    {
        BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        // The clip covers the whole image, matching the size given to the painter.
        g.setClip(0, 0, 400, 300);
        painter.setSize(400, 300);
        // invalidateAll comes before each paint, so a second draw on the same painter after a
        // model change lays the chart out again; several tests rely on that.
        painter.invalidateAll();
        painter.draw(deviceContext(view, g));
        g.dispose();
        return image;
    }

    /** The view's device context over the graphics, as View.draw makes it. */
    private static DeviceContextBase deviceContext(View view, Graphics2D g) throws Exception
    {
        Field field = null;
        // getDeclaredField sees only fields declared by that exact class, so the search climbs
        // from View through its superclasses until "adapter" is found or the chain ends.
        for (Class<?> c = View.class; field == null && c != null; c = c.getSuperclass())
        {
            try
            {
                field = c.getDeclaredField("adapter");
            }
            catch (NoSuchFieldException e)
            {
                // look in the superclass
            }
        }
        // If no class declares the field, field is still null here and the call throws
        // NullPointerException.
        field.setAccessible(true);
        Object adapter = field.get(view);
        // getMethod finds public methods only, inherited ones included.
        Method getDC = adapter.getClass().getMethod("getDC", java.awt.Graphics.class);
        return (DeviceContextBase) getDC.invoke(adapter, g);
    }

    /** Writes the view's book to an xlsx file and reads it into read: the chart read. */
    private static com.mirafen.spreadsheet.ChartShape writtenAndReadBack(View view, View read) throws Exception
    {
        java.io.ByteArrayOutputStream file = new java.io.ByteArrayOutputStream();
        view.writeXLSX(file);
        read.readXLSX(new java.io.ByteArrayInputStream(file.toByteArray()));
        com.mirafen.GRObject object = read.getFirstObject();
        // Objects are walked in order until a chart shape turns up; with none, object ends up null
        // and the next line throws NullPointerException.
        while (object != null && !(object.getShapeImpl() instanceof com.mirafen.spreadsheet.ChartShape))
            object = object.getNextObject();
        return (com.mirafen.spreadsheet.ChartShape) object.getShapeImpl();
    }

    /** The chart shape behind the API's chart object. */
    private static com.mirafen.spreadsheet.ChartShape chartOf(com.mirafen.ChartShape chart) throws Exception
    {
        // The field is looked up on ShapeObj itself, since getDeclaredField does not search
        // superclasses; its value is cast to GRChart to reach the spreadsheet chart shape.
        Field field = com.mirafen.ShapeObj.class.getDeclaredField("grObject");
        field.setAccessible(true);
        return ((com.mirafen.GRChart) field.get(chart)).getFcChartImpl();
    }
}
