package chart;

import app.chart.ElementFormat;
import com.mirafen.util.OutOfRangeException;

/**
 * Data label settings: label type flags, position and separator.
 */
public class DataLabelSettings extends com.mirafen.paint.PaletteHolder
{
	/**
	 * Chart whose value-format link is cleared when type flag 8 is set; the chart-type checks go
	 * through format instead.
	 */
	private ElementFormat chart;
	private ElementFormat format;

	public static final EProperty
		eType = new EProperty(),
		ePosition = new EProperty(),
		eSeparator = new EProperty();

	public static final EPosition
		ePositionDefault = new EPosition( (short) 0 ),
		ePositionOutside = new EPosition( (short) 1 ),
		ePositionInside = new EPosition( (short) 2 ),
		ePositionCenter = new EPosition( (short) 3 ),
		ePositionAxis = new EPosition( (short) 4 ),
		ePositionAbove = new EPosition( (short) 5 ),
		ePositionBelow = new EPosition( (short) 6 ),
		ePositionLeft = new EPosition( (short) 7 ),
		ePositionRight = new EPosition( (short) 8 ),
		ePositionAuto = new EPosition( (short) 9 ),
		ePositionMoved = new EPosition( (short) 10 ),
		ePositionStacked = new EPosition( (short) 11 );

	private EPosition position;
	
	private String separator;

	private int type;

	public DataLabelSettings( ElementFormat format, ElementFormat chart )
	{
		super( format );

		this.chart = chart;
		this.format = format;
	}

	// copying is not supported.
	public com.mirafen.util.CopyableSourceNode newInstance( com.mirafen.util.NodeCopyContext uc )
	{
		throw new UnsupportedOperationException();
	}

	public void copy( com.mirafen.util.NodeCopySource source, com.mirafen.util.NodeCopyContext uc )
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * A fresh or reset object has the default position; separator stays null and type 0 until set.
	 */
	public void init()
	{
		super.init();
		position = ePositionDefault;
	}

	public EPosition getPosition()
	{
		return position;
	}

	public String getSeparator()
	{
		return separator;
	}

	public int getType()
	{
		return type;
	}

	public void setPosition( EPosition position )
	{
		this.position = position;
		setDefineProp( ePosition, true );
	}

	public void setSeparator( String separator )
	{
		this.separator = separator;
		setDefineProp( eSeparator, true );
	}

	/**
	 * Rejects values outside 0..31 before checking flags against the chart; either failure throws
	 * OutOfRangeException and leaves the type unchanged.
	 */
	public void setType( int type ) throws OutOfRangeException
	{
		if ( !ChartLimits.checkDataLabelType( type ) )
		{
			throw new OutOfRangeException();
		}

		// check the type flags against the chart.
		if ( !isTypeSupported( type ) )
		{
			throw new OutOfRangeException();
		}

		setTypeNoCheck( type );
	}

	/**
	 * Accepts only codes 0..11; any other code throws OutOfRangeException and the position is kept.
	 */
	public void setPosition( short position ) throws OutOfRangeException
	{
		setPosition( positionFromCode( position ) );
	}

	/**
	 * Skips both checks, but still marks the type defined and still clears the value-format link
	 * when flag 8 is set.
	 */
	public void setTypeNoCheck( int type )
	{
		this.type = type;
		setDefineProp( eType, true );

		// flag 8 unlinks the value format from the data source.
		if ( ( this.type & 8 ) != 0 )
		{
			chart.setValueFormatLinkedToDataSource( false );
		}
	}

	/**
	 * Validate an EProperty.
	 *
	 * @param property The EProperty to validate.
	 */
	public void validateProperty( com.mirafen.util.LZ.EProperty property ) throws OutOfRangeException
	{
		if ( !( property instanceof EProperty ) )
			throw new OutOfRangeException();
	}

	protected EPosition positionFromCode( short positionCode ) throws OutOfRangeException
	{
		switch ( positionCode )
		{
			case 0:
				return ePositionDefault;

			case 1:
				return ePositionOutside;

			case 2:
				return ePositionInside;

			case 3:
				return ePositionCenter;

			case 4:
				return ePositionAxis;

			case 5:
				return ePositionAbove;

			case 6:
				return ePositionBelow;

			case 7:
				return ePositionLeft;

			case 8:
				return ePositionRight;

			case 9:
				return ePositionAuto;

			case 10:
				return ePositionMoved;

			case 11:
				return ePositionStacked;

			default:
				throw new OutOfRangeException();
		}
	}

	/**
	 * Both flags must pass, so 8 | 0x10 needs a chart without axes that also uses size values.
	 */
	private boolean isTypeSupported( int type )
	{
		// flag 8 is supported only by charts without axes.
		if ( ( type & 8 ) != 0
				&& format.getChart().usesAxes() )
		{
			return false;
		}

		// flag 0x10 is supported only by charts that use size values.
		if ( ( type & 0x10 ) != 0 )
		{
			if ( !format.getChart().usesSizeValues() )
			{
				return false;
			}
		}

		return true;
	}

	/**
	 * Load settings from the label text style.
	 *
	 * @param settings The settings to load.
	 */
	void loadFrom( LabelTextStyle settings ) throws OutOfRangeException
	{
		// a property in use stays defined only while its value matches the settings.

		if ( isUseProp( eType ) )
		{
			setDefineProp( eType, isDefineProp( eType )
				&& type == settings.m_sType );
		}
		else
		{
			// Adopts the settings value through the setter, which also marks the property defined.
			setTypeNoCheck( settings.m_sType );
		}

		if ( isUseProp( ePosition ) )
		{
			setDefineProp( ePosition, isDefineProp( ePosition )
					&& position.getValue() == settings.m_sPosition );
		}
		else
		{
			setPosition( positionFromCode( settings.m_sPosition ) );
		}

		if ( isUseProp( eSeparator ) )
		{
			setDefineProp( eSeparator, isDefineProp( eSeparator )
				&& settings.equalsSeparator( separator ) );
		}
		else
		{
			setSeparator( settings.m_separator );
		}
	}

	/**
	 * Save settings to the label text style.
	 *
	 * @param settings The label text style to save to.
	 */
	void saveTo( LabelTextStyle settings )
	{
		if ( isDefineProp( eType ) )
			settings.m_sType = (short) type;

		if ( isDefineProp( ePosition ) )
		{
			settings.m_sPosition = position.getValue();
			// Writing a position also switches the chart label's location back to automatic.
			if ( settings.chart.hasLabel() )
			{
				settings.chart.getLabelImpl().m_location.setAuto( true );
			}
		}

		if ( isDefineProp( eSeparator ) )
			settings.m_separator = separator;
	}

	/**
	 * Property keys of this class.
	 */
	public static final class EProperty extends com.mirafen.util.LZ.EProperty
	{
		/**
		 * Shared by all instances: each call returns the next number, starting at 0.
		 */
		private static int positionCounter = 0;

		public int getNextPosition()
		{
			return positionCounter++;
		}
	}

	public static final class EPosition
			extends com.mirafen.util.EnumConstant
	{
		public EPosition( short value )
		{
			super( value );
		}
	}
}
