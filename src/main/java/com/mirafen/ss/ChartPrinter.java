/*
 * Prints a sheet's chart as a single page. The constructor pairs the chart model with a
 * ChartObject painter built on the chart's view. print holds the chart's lock and reads the host's
 * margins and printable size, converted with convertPointstoTwips. It then picks the chart's size
 * and position from the PrintInfo print-size mode, moves the viewport origin there in pixels, and
 * has the painter draw into the PaintContext.
 */
package com.mirafen.ss;

import chart.ChartModel;
import chart.ChartObject;
import com.mirafen.ViewPrinter;
import com.mirafen.drawing.PaintContext;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.IntPoint;

public class ChartPrinter implements PrintableSheet {

    private ViewPrinter host;
    private Sheet sheet;
    private ChartModel chart;
    private ChartObject chartPainter;

    public ChartPrinter(ViewPrinter host, com.mirafen.spreadsheet.ChartShape control) {

        this.host = host;
        sheet = control.getSheet();
        chart = control.getChart();
        chartPainter = new ChartObject(chart, control.getChartModel()
                .getChartView());
    }

    public void getLock() {
        chart.getLock();
    }

    public void releaseLock() {
        chart.releaseLock();
    }

    public Sheet getSheet() {
        return sheet;
    }

    public void calculatePageCount(PaintContext pc) {

    }

    public int getPageCount() {
        return 1;
    }

    public PrintInfo getPrintInfo() {
        return (chart).getPrintInfo();
    }

    public boolean isChartSheet() {
        return true;
    }

    /**
     * Always returns 0. The lock taken first is released in finally, so it is also released when
     * the size check throws.
     */
    public int print(PaintContext pc, int y, int height) {
        getLock();
        try {
            PrintInfo cd = chart.getPrintInfo();

            int top = ViewPrinter.convertPointstoTwips(host.getTopMargin());
            int left = ViewPrinter.convertPointstoTwips(host.getLeftMargin());
            // Width and height are the printable size less both margins on that axis.
            int width = ViewPrinter.convertPointstoTwips(host.getPrintableWidth()
                    - host.getLeftMargin() - host.getRightMargin());
            int totalHeight = ViewPrinter.convertPointstoTwips(host.getPrintableHeight()
                    - host.getTopMargin() - host.getBottomMargin());

            if (width <= 0 || totalHeight <= 0) {
                throw new AssertionError(
                        "com.mirafen.chart.Printer found no size to print to");
            }

            int chartWidth = 0;
            int chartHeight = 0;
            boolean bHCenter = false;
            boolean bVCenter = false;

            // The default mode keeps the chart's own twips size, clipped to the area, and takes
            // centering from PrintInfo. Mode 2 fits the area while keeping the aspect ratio and
            // centers both ways. Mode 3 stretches the chart to fill the whole area without
            // centering.
            switch (cd.m_sPrintSize) {
            default:
                Bounds bc = chart.getTwipsCoordinates();
                chartWidth = Math.min(width, bc.width);
                chartHeight = Math.min(totalHeight, bc.height);
                bHCenter = cd.m_bHCenter;
                bVCenter = cd.m_bVCenter;
                break;
            case 2:
                // scale to fit, keeping the aspect ratio
                IntPoint z = new IntPoint(width, totalHeight);
                Bounds bcd = chart.getTwipsCoordinates();
                // z starts as the full area and is read back afterwards as the fitted size.
                Bounds.getAspectDimensions(z, bcd.width, bcd.height);

                chartWidth = z.x;
                chartHeight = z.y;

                bHCenter = true;
                bVCenter = true;

                break;
            case 3:
                chartWidth = width;
                chartHeight = totalHeight;
                break;
            }

            if (bHCenter) {
                // Centering adds half the spare space; for example, width 10000 and chartWidth
                // 6000 move left by 2000 twips.
                left += ((width - chartWidth) / 2);
            }
            if (bVCenter) {
                top += ((totalHeight - chartHeight) / 2);
            }

            pc.setViewportOrg(toPixelX(pc, left), toPixelY(pc, top));

            chartPainter.invalidateAll();
            chartPainter.setSize(toPixelX(pc, chartWidth), toPixelY(pc,
                    chartHeight));

            chartPainter.draw(pc);
        } finally {
            releaseLock();
        }
        return 0;
    }

    /**
     * Multiplies by getActualPixelsX, divides by 1440 and rounds half up; for example, 2880 twips
     * with a value of 96 gives 192.
     */
    private int toPixelX(PaintContext g, int twips) {
        return (int) (((double) twips * g.getActualPixelsX() / 1440.0) + 0.5);
    }

    private int toPixelY(PaintContext g, int twips) {
        return (int) (((double) twips * g.getActualPixelsY() / 1440.0) + 0.5);
    }

}
