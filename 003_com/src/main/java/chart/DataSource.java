package chart;

import com.mirafen.util.Array;
import com.mirafen.util.CS;

/**
 * Where a chart takes its values from: the series, their names and points, the axis scale
 * labels and the titles. InMemoryDataSource keeps them itself; a range source reads cells.
 */
public interface DataSource
{
    void clear();
    void deleteAxisTitle(short axisType, int seriesIndex);
    void deleteSeries(int n);
    void deleteTitle();
    Array getAxisScaleValues(short axisType, int firstScale, Array values);
    CS getAxisTitleValue(short axisType, int n);
    CS getDataPointValue(int seriesIndex, int xAxisIndex, int yAxisIndex);
    int getDataPointCount(int n);
    int getSeriesCount();
    CS getSeriesNameValue(int n);
    CS getTitleValue();
    boolean isDataSettable();
    boolean isDataSeriesVisible(int seriesIndex);
    void setAxisScaleValue(short axisType, int nMain, int n2, int valueIndex, CS cellValue);
    void setAxisScaleValueCount(short axisType, int nMain, int i);
    void setAxisTitleValue(short axisType, int n, CS cellValue);
    void setDataPointCount(int seriesIndex, int n);
    void setDataPointValue(int seriesIndex, int n, int valueCount, CS value);
    void setSeriesCount(int n);
    void setSeriesNameValue(int n, CS value);
    void setTitleValue(CS value);
    void validateData();
}
