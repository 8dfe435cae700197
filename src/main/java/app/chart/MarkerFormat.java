/*
 * Holds the format of a series marker (automatic, custom or none, plus style, fore and back
 * colour, and size in twips) and flags each property it defines. The public setters switch the
 * type to custom and define the property they change. setIndexAndStyle stores the automatic colour
 * and style and applies them only while the type is automatic or none. applyToFormat writes only
 * the defined properties into SeriesMarkerData, and readFromFormat reads them back and defines all
 * five. Styles travel as shorts 1 to 11, with 0 meaning no marker.
 */
package app.chart;

import com.mirafen.paint.ColorRef;
import com.mirafen.paint.PaletteHolder;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.EnumValue;
import com.mirafen.util.MissingImageMapException;

public class MarkerFormat extends PaletteHolder
{
	public static final EProperty eStyle 		= new EProperty();
	public static final EProperty eForeColor    = new EProperty();
	public static final EProperty eBackColor    = new EProperty();
	public static final EProperty eSize 		= new EProperty();
	public static final EProperty eType 		= new EProperty();

	private EStyle markerStyle;
	private EType markerType;

	public static final EStyle eSquare = new EStyle( (short)1 );
	public static final EStyle eDiamond = new EStyle( (short)2 );
	public static final EStyle eTriangle = new EStyle( (short)3 );
	public static final EStyle eX = new EStyle( (short)4 );
	public static final EStyle eStar = new EStyle( (short)5 );
	public static final EStyle eDowJonesClose = new EStyle( (short)6 );
	public static final EStyle eStdDeviation = new EStyle( (short)7 );
	public static final EStyle eCircle = new EStyle( (short)8 );
	public static final EStyle ePlus = new EStyle( (short)9 );
	public static final EStyle eDownTriangle = new EStyle( (short)10 );
	public static final EStyle eDowJonesOpen = new EStyle( (short)11 );

	public static final EType eAuto = new EType();
	public static final EType eCustom = new EType();
	public static final EType eNone = new EType();

	private ColorRef backColor = new ColorRef(0);
	private ColorRef foreColor = new ColorRef(0);
	private int sizeTwips;

	private ColorRef autoColor = new ColorRef(0);
	private EStyle autoStyle;

	public MarkerFormat( ElementFormat parent )
	{
		super( parent );
	} 

	public boolean isAuto()
	{
		return markerType == eAuto;
	} 
	
	/**
	 * The stored colour is converted to a palette index in place. A -1 index gives a new
	 * ColorRef(-1) instead of the stored object.
	 */
	public ColorRef getBackColor()
	{
		toPaletteIndex( backColor );
		return isBackColorNone() ? new ColorRef(-1) : backColor;
	} 

	public ColorRef getForeColor()
	{
		toPaletteIndex( foreColor );
		return isForeColorNone() ? new ColorRef(-1) : foreColor;
	} 

	public int getSizeTwips()
	{
		return sizeTwips;
	} 

	public EType getType()
	{
		return markerType;
	} 

	public boolean isNone()
	{
		return markerType == eNone;
	} 

	public boolean isBackColorNone()
	{
		return backColor.getIndex() == -1;
	} 

	public boolean isForeColorNone()
	{
		return foreColor.getIndex() == -1;
	} 

	public void setAuto()
	{
		setType( eAuto );
		applyAutoDefaults();
	} 

	/**
	 * Stores the given object and sets its alpha byte fully opaque, for example 0x00336699 becomes
	 * 0xFF336699; setBackColorIndex stores its colour unchanged.
	 */
	public void setBackColor( ColorRef color )
	{
		backColor = color;
		backColor.setRGB( backColor.getRGB() | 0xFF000000 );
		setCustom();
		setDefineProp( eBackColor, true );
	} 

	public void setBackColorIndex( ColorRef color )
	{
		backColor = color;
		setCustom();
		setDefineProp( eBackColor, true );
	} 

	public void setForeColor( ColorRef color )
	{
		foreColor = color;
		foreColor.setRGB( foreColor.getRGB() | 0xFF000000 );
		setCustom();
		setDefineProp( eForeColor, true );
	} 

	public void setForeColorIndex( ColorRef color )
	{
		foreColor = color;
		setCustom();
		setDefineProp( eForeColor, true );
	} 

	public void setNone()
	{
		setType( eNone );
	} 

	/**
	 * An out-of-range size throws before any state changes.
	 */
	public void setSizeTwips( int iSize ) throws MissingImageMapException
	{
		if( !chart.ChartLimits.checkMarkerSize( iSize ) )
			throw new MissingImageMapException();

		sizeTwips = iSize; 
		setCustom();
		setDefineProp( eSize, true );
	} 

	public void setStyle( EStyle style )
	{
		markerStyle = style;
		setCustom();
		setDefineProp( eStyle, true );
	} 

	public void setCustom()
	{
		setType( eCustom );
	} 

	/**
	 * Only records the type; setAuto is what also applies the automatic defaults.
	 */
	public void setType( EType type )
	{ 
		markerType = type;
		setDefineProp( eType, true );
	}

	/**
	 * Only this class's EProperty values are accepted; any other property throws.
	 */
	@Override
	public void validateProperty( final com.mirafen.util.PropertyModel.EProperty property ) throws MissingImageMapException
	{
		if( !(property instanceof EProperty) )
			throw new MissingImageMapException();
	}

	/**
	 * Values 1 to 11 map to the constants above; any other value throws.
	 */
	public EStyle getEStyle( final short iStyle ) throws MissingImageMapException
	{
		switch( iStyle )
		{
		case 1: return eSquare; 
		case 2: return eDiamond; 
		case 3: return eTriangle; 
		case 4: return eX; 
		case 5: return eStar; 
		case 6: return eDowJonesClose; 
		case 7: return eStdDeviation; 
		case 8: return eCircle; 
		case 9: return ePlus; 
		case 10: return eDownTriangle; 
		case 11: return eDowJonesOpen; 
		default: throw new MissingImageMapException();
		}
	}

	/**
	 * autoColor is replaced before the style is checked, so an invalid style throws with the new
	 * colour already kept and the old style still in place.
	 */
	void setIndexAndStyle( ColorRef indexColor, short iStyle ) throws MissingImageMapException
	{
		autoColor = indexColor; 
		autoStyle = getEStyle( iStyle );

		if( isAuto() || isNone() )
			applyAutoDefaults();
	}

	/**
	 * X, star and plus markers get no back colour (-1); other styles fill with the automatic
	 * colour. Foreground, size and style always come from the automatic values.
	 */
	void applyAutoDefaults()
	{
		if( autoStyle == eX || autoStyle == eStar || autoStyle == ePlus )
			backColor = new ColorRef(-1);
		else
			backColor = autoColor;

		foreColor = autoColor;
		sizeTwips = chart.ChartLimits.getMarkerAutoSize();
		markerStyle = autoStyle;
	}

	short getStyleValue()
	{
		// No marker reads as style 0, whatever style is stored.
		if( isNone() )
			return 0;
		else
			return markerStyle.getValue();
	}

	/**
	 * 0 sets no marker; other values go through getEStyle and make the format custom.
	 */
	void setStyleValue( short sStyle ) throws MissingImageMapException
	{
		if( sStyle == 0 )
			setNone();
		else
			setStyle( getEStyle( sStyle ) );
	}

	/**
	 * Writes nothing while the format is unused or its type undefined. Automatic and none are
	 * passed on as such; otherwise each defined property is copied, with colours converted to
	 * palette indexes and -1 written for no colour.
	 */
	void applyToFormat( SeriesMarkerData data )
	{
		if( !isUsed() || !isDefineProp( eType ) )
			return;

		if( isAuto() )
		{
			data.setAuto();
			return;
		}

		if( isNone() )
		{
			data.setNone();
			return;
		}

		data.m_bAuto = false;

		if( isDefineProp( eStyle ) )
			data.setStyle( markerStyle.getValue() );

		if( isDefineProp( eBackColor ) )
		{
			ColorRef cr = backColor;
			toPaletteIndex( cr );
			data.setBackground( isBackColorNone() ? -1 : cr.getRGB() );
		}

		if( isDefineProp( eForeColor ) )
		{
			ColorRef cr = foreColor;
			toPaletteIndex( cr );
			data.setForeground( isForeColorNone() ? -1 : cr.getRGB() );
		}

		if( isDefineProp( eSize ) )
			data.setSize( sizeTwips );
	}

	void readFromFormat( SeriesMarkerData data ) throws MissingImageMapException
	{
		setDefineProp( eType, true );
		setDefineProp( eStyle, true );
		setDefineProp( eBackColor, true );
		setDefineProp( eForeColor, true );
		setDefineProp( eSize, true );

		// For automatic or none, style, colours and size keep their current values even though all
		// five are flagged as defined.
		if( data.m_bAuto )
		{
			markerType = eAuto;
		}
		else if( data.isNone() )
		{
			markerType = eNone;
		}
		else
		{
			markerType = eCustom;
			backColor = new ColorRef( data.m_iBackground, data.m_iBackground );
			foreColor = new ColorRef( data.m_iForeground, data.m_iForeground );
			sizeTwips = data.m_iSize;
			markerStyle = getEStyle( data.m_sStyle );
		}
	}

	@Override
	public void init()
	{
		super.init();

		// Defaults are automatic squares of the automatic size. Back colour and automatic colour
		// share one ColorRef(1), and the fore colour is ColorRef(0).
		markerType = eAuto;
		markerStyle = autoStyle = eSquare;
		sizeTwips = chart.ChartLimits.getMarkerAutoSize();
		backColor = autoColor = new ColorRef(1);
		foreColor = new ColorRef(0);
	} 

	@Override
	public Copyable newInstance( ComputeContext c )
	{
		// Copying is not supported for this format and always throws.
		throw new UnsupportedOperationException();
	}

	@Override
	public void copy( CopySource src, ComputeContext c )
	{
		throw new UnsupportedOperationException();
	}

	public static final class EStyle extends EnumValue
	{
		public EStyle( short enumValue )
		{
			super( enumValue );
		}
	}

	public static final class EProperty extends com.mirafen.util.PropertyModel.EProperty
	{
		/**
		 * Shared by all EProperty instances, so positions are handed out 0, 1, 2 and onward in the
		 * order getNextPosition is called.
		 */
		private static int positionCounter = 0;

		@Override
		public int getNextPosition()
		{
			return positionCounter++;
		}
	}

	public static final class EType extends EnumValue
	{}
}
