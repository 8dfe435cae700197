package chart;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/**
 * The limits and automatic formats that the chart API and the chart layout rest on.
 */
class ChartLimitsTest
{
    @Test
    void rotationAndElevationAreKeptInTheirRangesPerChartType()
    {
        // Most charts rotate 315..44 degrees through 0: the range wraps past 360.
        assertEquals(44, ChartLimits.checkRotationBounds(90, (short) 0, false));
        assertEquals(315, ChartLimits.checkRotationBounds(200, (short) 0, false));
        assertEquals(350, ChartLimits.checkRotationBounds(350, (short) 0, false));
        assertEquals(10, ChartLimits.checkRotationBounds(10, (short) 0, false));
        // With its own Y rotation, and for pies, the whole circle.
        assertEquals(200, ChartLimits.checkRotationBounds(200, (short) 0, true));
        assertEquals(200, ChartLimits.checkRotationBounds(200, (short) 6, false));
        // Type 4 turns 0..44 only, and its elevation follows that range.
        assertEquals(44, ChartLimits.checkRotationBounds(90, (short) 4, false));
        assertEquals(44, ChartLimits.checkElevationBounds(60, (short) 4));
        // Pies are seen from 10..80 degrees above, the others from -90..90.
        assertEquals(10, ChartLimits.checkElevationBounds(5, (short) 6));
        assertEquals(80, ChartLimits.checkElevationBounds(85, (short) 6));
        assertEquals(-90, ChartLimits.checkElevationBounds(-120, (short) 0));
    }

    @Test
    void automaticMarkersAndColorsCycleThroughTheirTables()
    {
        // Series 9 starts the nine marker styles again.
        assertEquals(ChartLimits.getMarkerAutoStyle(0), ChartLimits.getMarkerAutoStyle(9));
        assertEquals(2, ChartLimits.getMarkerAutoStyle(0));
        // The x marker (style 4, series 3) is drawn with lines only: no background color.
        assertEquals(4, ChartLimits.getMarkerAutoStyle(3));
        assertEquals(-1, ChartLimits.getMarkerAutoBackground(3));
        assertEquals(ChartLimits.getMarkerAutoForeground(0), ChartLimits.getMarkerAutoBackground(0));
        // The palette order restarts after its last entry.
        assertEquals(24, ChartLimits.getSeriesAutoPaletteIndex(0, false));
        assertEquals(ChartLimits.getSeriesAutoPaletteIndex(0, false), ChartLimits.getSeriesAutoPaletteIndex(56, false));
        assertEquals(32, ChartLimits.getSeriesAutoPaletteIndex(0, true));
    }

    @Test
    void checksRejectValuesOutsideTheLimits()
    {
        assertFalse(ChartLimits.checkLegendPlacement((short) 7));
        assertTrue(ChartLimits.checkLegendPlacement((short) 9));
        assertFalse(ChartLimits.checkBarGapRatio(101));
        assertFalse(ChartLimits.checkTimeUnitAndInterval((short) 8, 1));
        assertFalse(ChartLimits.checkAxisLengthRatio(0));
        // An untouched limit is infinite and reads as 0.
        assertEquals(0.0, ChartLimits.getCheckedLimit(ChartLimits.initLimit(true)));
        assertTrue(Double.isNaN(ChartLimits.getCheckedLimit(Double.NaN)));
    }
}
