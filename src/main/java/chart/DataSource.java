package chart;

import com.mirafen.util.Array;
import com.mirafen.util.CellValue;

/**
 * Where a chart takes its values from: the series, their names and points, the axis scale
 * labels and the titles. InMemoryDataSource keeps them itself (and can be set); a range source
 * reads cells.
 */
public interface DataSource
{
    void clear();
    void deleteAxisTitle(short axisType, int seriesIndex);
    void deleteSeries(int n);
    void deleteTitle();
    Array getAxisScaleValues(short axisType, int firstScale, Array values);
    CellValue getAxisTitleValue(short axisType, int n);
    CellValue getDataPointValue(int seriesIndex, int xAxisIndex, int yAxisIndex);
    int getDataPointCount(int n);
    int getSeriesCount();
    CellValue getSeriesNameValue(int n);
    CellValue getTitleValue();
    boolean isDataSeriesVisible(int seriesIndex);
    void validateData();
}
