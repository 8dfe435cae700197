package chart;

import com.mirafen.paint.ImageMap;
import com.mirafen.paint.ImageMapElement;

/**
 * The kinds of part of a chart that an image map names: the chart map itself, the chart, its
 * title, legend and legend items, plot, pies, series and data points. An element of this class
 * is the image map element of a chart; the axes areas of a plot are one more kind.
 */
public class ChartMapConstants extends ImageMapElement
{
    public static final ImageMap.EElementType eChartMapElement = new ImageMap.EElementType("chartmap");
    public static final ImageMap.EElementType eChartElement = new ImageMap.EElementType("chart");
    public static final ImageMap.EElementType eTitleElement = new ImageMap.EElementType("title");
    public static final ImageMap.EElementType eLegendElement = new ImageMap.EElementType("legend");
    public static final ImageMap.EElementType eLegendItemElement = new ImageMap.EElementType("legenditem");
    public static final ImageMap.EElementType ePlotElement = new ImageMap.EElementType("plot");
    public static final ImageMap.EElementType ePieElement = new ImageMap.EElementType("pie");
    public static final ImageMap.EElementType eSeriesElement = new ImageMap.EElementType("series");
    public static final ImageMap.EElementType eDataPointElement = new ImageMap.EElementType("datapoint");
    public static final ImageMap.EElementType eAxesAreaElement = new ImageMap.EElementType("axesarea");

    /** An element of the chart's image map of that kind, to be added under another. */
    public ChartMapConstants(ImageMap.EElementType type)
    {
        setType(type);
    }
}
