package chart;

import app.chart.ChartSeriesContainer;
import app.chart.PlotGroup;
import app.chart.PointLabelGroup;

/**
 * Places the series of a chart without axes in its plot area: a pie (type 6) draws its first
 * series as a pie filling the area; a doughnut (type 7) draws every series as a ring, the first
 * innermost, round the group's hole; a pie of pie (type 10) draws its first series as a pie in
 * the left part and the split-off points as a second pie or bar to the right.
 */
class CombinedLayout
{
    private final ChartSeriesContainer chart;

    CombinedLayout(ChartSeriesContainer chart)
    {
        this.chart = chart;
    }

    /** The series infos were made again: none is placed until the next tile. */
    void init()
    {
        for (int i = 0; i < chart.getSize(); i++)
        {
            PointLabelGroup info = chart.getSeriesInfo(i);
            if (info instanceof CircularSeriesInfo)
                ((CircularSeriesInfo) info).clearCircle();
        }
    }

    /** Something to draw: a series with points and room for it. */
    boolean isPaintable()
    {
        if (chart.width <= 0 || chart.height <= 0)
            return false;
        for (int i = 0; i < chart.getSize(); i++)
        {
            if (chart.getSeriesInfo(i).isPaintable())
                return true;
        }
        return false;
    }

    /** Gives each series its circle in the plot area. */
    void tile()
    {
        init();
        int count = chart.getSize();
        if (count == 0 || chart.width <= 0 || chart.height <= 0)
            return;
        short type = chart.getChartType();
        int centerX = chart.midX();
        int centerY = chart.midY();
        int radius = Math.min(chart.width, chart.height) / 2;
        if (type == 7)
        {
            PlotGroup group = chart.getPrimaryPlotGroup();
            int hole = group != null ? radius * group.getDoughnutPercent() / 100 : radius / 2;
            int ringWidth = (radius - hole) / count;
            for (int i = 0; i < count; i++)
            {
                PointLabelGroup info = chart.getSeriesInfo(i);
                if (info instanceof AreaSeriesInfo)
                    ((AreaSeriesInfo) info).setRing(centerX, centerY, hole + i * ringWidth, hole + (i + 1) * ringWidth);
            }
        }
        else if (type == 10)
        {
            PointLabelGroup info = chart.getSeriesInfo(0);
            if (!(info instanceof PieSeriesInfo))
                return;
            PlotGroup group = chart.getPrimaryPlotGroup();
            int sizePercent = group != null ? group.getBOPPOPSizePercent() : 75;
            int gapRatio = group != null ? group.getSplitOptions().getGapRatio() : 100;
            // side by side in the plot area: the main pie, the gap (a share of the second plot's
            // diameter) and the second plot, all centred across
            double across = 2 * (1 + sizePercent / 100.0 * (1 + gapRatio / 100.0));
            int mainRadius = Math.min((int) (chart.width / across), chart.height / 2);
            int secondRadius = mainRadius * sizePercent / 100;
            int gap = 2 * secondRadius * gapRatio / 100;
            int left = chart.x + (chart.width - (2 * mainRadius + gap + 2 * secondRadius)) / 2;
            int mainX = left + mainRadius;
            int secondX = mainX + mainRadius + gap + secondRadius;
            ((PieSeriesInfo) info).setCircle(mainX, centerY, mainRadius, 0);
            ((PieSeriesInfo) info).setSecondCircle(secondX, centerY, secondRadius);
        }
        else
        {
            PointLabelGroup info = chart.getSeriesInfo(0);
            if (info instanceof CircularSeriesInfo)
                ((CircularSeriesInfo) info).setCircle(centerX, centerY, radius, 0);
        }
    }

    /** A chart without axes reserves no room round its plot; the plot area is made square for the pies. */
    void preLayoutAutoLast()
    {
        if (chart.getChartType() == 10)
            return;
        int side = Math.min(chart.width, chart.height);
        chart.setBounds(chart.midX() - side / 2, chart.midY() - side / 2, side, side);
    }
}
