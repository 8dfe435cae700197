/*
 * Holds the ranges and lookup tables that chart property values are checked against. Most check
 * methods return whether a value lies in range, while checkElevationBounds and checkRotationBounds
 * instead bound a value by the 3D limits from get3DElevationLimit and get3DRotationLimit. The
 * automatic marker style and palette methods map a series index onto fixed tables with modulo, so
 * indexes wrap around. getCursor maps a handle to a cursor code, and initLimit and getCheckedLimit
 * handle infinite starting limits.
 */
package chart;

import chart.ClampUtil;

public class ChartLimits extends com.mirafen.util.PivotCopyHelper
implements ChartContext, com.mirafen.mvc.StatelessHelper
{
	// order of automatic marker styles in a series.
	private static final byte[] automaticStyleOrder = {
		2,
		1,
		3,
		4,
		5,
		8,
		9,
		6,
		7
	};

	// order of automatic colors in a palette.
	private static final byte[] paletteIndexes = {
		24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36, 37,
		38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54,
		55, 56, 57, 58, 59, 60, 61, 62, 63, // then earlier part of palette.
		8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23,
	};

	// alternate order of automatic colors in a palette.
	private static final byte[] alternatePaletteIndexes = {
		32, 33, 34, 35, 36, 37, 38, 39, 40, 41, 42, 43, 44, 45, 46, 47,
		48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62, 63,
		
		9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24,
		25, 26, 27, 28, 29, 30, 31
	};

	// cursor codes by handle.
	private static final short[] cursorCodes =
	{
		8,
		1,
		2,
		7,
		3,
		6,
		5,
		4
	};

	// check methods for data validation in properties.

	public static boolean checkAxisLengthRatio( int axisLengthRatio )
	{
		return axisLengthRatio >= 1
				&& axisLengthRatio <= 100;
	}

	public static boolean checkTimeUnitAndInterval(
			short timeUnit, int timeInterval )
	{
		return timeUnit >= 0
				&& timeUnit <= 7
				&& timeInterval >= 1
				&& timeInterval <= 31999;
	}

	public static boolean checkCategoryScaleValue( int scale )
	{
		return scale >= 1
				&& scale <= 31999;
	}
	
	public static boolean checkChartType( short type )
	{
		return type >= 0 && type <= 10;
	}

	public static boolean checkChartWizard( int wizard )
	{
		return wizard >= 0 && wizard <= 268435455;
	}

	public static boolean checkEmptyValuesType( short emptyValuesType )
	{
		return emptyValuesType >= 0 
				&& emptyValuesType <= 2;
	}

	public static boolean checkErrorBarType( short errorBarType )
	{
		return errorBarType >= 1 
				&& errorBarType <= 4;
	}
	
	public static boolean checkLegendPlacement( short legendPlacement )
	{
		// Accepts 0..9 except 7, so 7 is rejected even though it lies between valid values.
		return ( legendPlacement >= 0 &&
				legendPlacement <= 9 ) &&
				legendPlacement != 7;
	}

	public static boolean checkBarGapRatio( int barGapRatio )
	{
		// Unlike most ranges here, this one admits negatives, from -100 up to 100.
		return barGapRatio >= -100 &&
				barGapRatio <= 100; 
	}
	
	public static boolean checkDataLabelType( int labelType )
	{
		return labelType >= 0 &&
				labelType <= 31;
	}
	
	public static boolean checkDataPointExplosion( int explosion )
	{
		// Admits -1 in addition to 0..32767.
		return explosion >= -1
				&& explosion <= 32767;
	}

	public static int checkElevationBounds( int elevation, short chartType )
	{
		
		// Type 6 gives 10..80, type 4 reuses the rotation limits 0..44, and every other type gets
		// -90..90.
		int elevationMinimum
			 = get3DElevationLimit( true, chartType );
			

		int elevationMaximum
			= get3DElevationLimit( false, chartType );

		return ClampUtil.bound( elevationMinimum, elevation, elevationMaximum );
	}

	public static boolean checkExplosion( int explosion )
	{
		return explosion >= 0 &&
				explosion <= 1000; 
	}

	public static boolean checkLineWeight( int lineWeight )
	{
		return lineWeight >= 0 &&
				lineWeight <= 1440; 
	}
	
	public static boolean checkMarkerSize( int markerSize )
	{
		return markerSize >= 40 &&
				markerSize <= 1440;
	}
	
	public static int checkRotationBounds( int rotation,
			short type, boolean individualYRotation )
	{
		int rotationMinimum
			= get3DRotationLimit( true, type, individualYRotation );

		int rotationMaximum
			= get3DRotationLimit( false, type, individualYRotation );		

		// Only the default type without individual rotation gives a minimum of 315 above a maximum
		// of 44, a range crossing 0: rotation 100 takes the branch bounded by 0..44, while 200
		// takes the one bounded by 315..360.
		if ( rotationMinimum > rotationMaximum ) 
		{
				// the range wraps past 360.
			if ( rotation >= 0 && rotation <= 180 ) 
			{
					return ClampUtil.bound( 0, rotation, rotationMaximum );
			} 
			else
			{
				return ClampUtil.bound( rotationMinimum, rotation, 360 );
			}
		} 
		else
		{
			return ClampUtil.bound( rotationMinimum, rotation, rotationMaximum );
		}
	}

	public static boolean checkScaleType( short scaleType )
	{
		return scaleType >= 0
				&& scaleType <= 2;
	}

	public static boolean checkSelectionType( short selectionType )
	{
		return ( selectionType >= 0 &&
				selectionType <= 23 );
	}

	public static boolean checkSeriesYAxisIndex( int yAxisIndex )
	{
		return yAxisIndex >= 0
				&& yAxisIndex <= 99;
	}
	
	public static boolean checkTrendLineForecast( double forecast )
	{
		return forecast >= 0.0;
	}

	public static boolean checkTrendLineOrder( int order )
	{
		return order >= 2 && order <= 6;
	}
	
	public static boolean checkTrendLineType( short type )
	{
		return type >= -1 && type <= 4;
	}
	
	public static boolean checkValidCombinationType( short type )
	{
		return type == 0 || type == 1 
				|| type == 2
				|| type == 3;
	}
	
	public static boolean checkYAxisCount( int yAxisCount )
	{
		return yAxisCount >= 1 &&
				yAxisCount <= 100;
	}

	public static int get3DElevationLimit( boolean isMinimum, short type)
	{
		// Define 3D elevation limits.
		switch ( type )
		{
			case 4:
				// Type 4 reuses its rotation limits, 0 and 44.
				return get3DRotationLimit( isMinimum, type, false );

			case 6:
				return isMinimum
					? 10
					: 80;

			default:
				return ( isMinimum
					? -90
					: 90 );
		}
	}

	public static int get3DRotationLimit( boolean isMinimum,
			short type, boolean individualYRotation )
	{

		// Define 3D rotation limits.
		switch( type )
		{
			case 4:
				return ( isMinimum
					? 0
					: 44 );

			case 6:
				return ( isMinimum
					? 0
					: 360 );

			default:
				// Without individual Y rotation the range runs from 315 around to 44, which
				// checkRotationBounds treats as wrapping past 360.
				if (individualYRotation) {
					return ( isMinimum
						? 0
						: 360 );
				} else {
					return ( isMinimum
						? 315
						: 44 );
				}
		}
	}

	// marker autoMarker methods.
	public static int getMarkerAutoBackground( int seriesIndex )
	{
		// Styles 4, 5 and 9 get -1 instead of a palette index; every other style uses the same
		// alternate-table index as the foreground.
		switch ( getMarkerAutoStyle( seriesIndex ) )
		{
			case 4:
			case 5:
			case 9:
				return -1;

			default:
				return getSeriesAutoPaletteIndex( seriesIndex, true );
		}
	}

	public static int getMarkerAutoForeground( int seriesIndex )
	{
		return getSeriesAutoPaletteIndex( seriesIndex, true );
	}

	public static int getMarkerAutoSize()
	{
		return 100;
	}

	public static short getMarkerAutoStyle( int seriesIndex )
	{
		// Cycles through the nine styles: series 10 gives index 10 % 9 = 1, which is style 1.
		return (short) automaticStyleOrder[ seriesIndex % automaticStyleOrder.length ];
	}

	// series autoSeries methods.
	public static int getSeriesAutoPaletteIndex( int seriesIndex,
			boolean greenValuesAtEnds )
	{
		// The alternate table holds 55 entries (32..63, then 9..31) and the other holds 56
		// (24..63, then 8..23), so series 33 with greenValuesAtEnds gets 10 and series 40 without
		// it gets 8.
		byte[] indexes = greenValuesAtEnds
				? alternatePaletteIndexes
				: paletteIndexes;
		return indexes[ seriesIndex % indexes.length ];
	}

	// cursor methods.

	/**
	 * getCursor returns the cursor for a handle.
	 */
	public static short getCursor(int iHandle)
	{
		// No wrapping here: only handles 0..7 have an entry.
		return cursorCodes[iHandle];
	}

	// other miscellaneous methods.

	public static double getCheckedLimit( double limit )
	{
		// Turns either infinity into 0, such as a limit from initLimit that was never replaced;
		// NaN passes through unchanged.
		if( Double.isInfinite( limit ) )
		{
			limit = 0;
		}

		return limit;
	}

	public static double initLimit( boolean isMin )
	{
		// The minimum starts at positive infinity and the maximum at negative infinity, so taking
		// the min or max with any finite value yields that value.
		return isMin
				? Double.POSITIVE_INFINITY
				: Double.NEGATIVE_INFINITY;
	}
}
