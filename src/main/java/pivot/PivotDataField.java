package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.util.CellNumberFormat;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FormatOwner;
import com.mirafen.util.GroupMember;
import com.mirafen.util.InvalidArgumentException;
import com.mirafen.util.InvalidFormatException;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.NumberFormatInfo;
import com.mirafen.util.PasteException;
import com.mirafen.util.ValueFormat;

/**
 * Represents a data field in a PivotRangeImpl.
 */
public class PivotDataField extends FormatOwner implements CalculatedField, GroupMember
{
    private CellGroup  group;

    private final PivotFieldBase.Array items 
        = new PivotFieldBase.Array();    
    private final String           basePrevious;
    private final String           baseNext;
    private final CharBuffer       nameBuffer = new CharBuffer();
	private	      String           name;
	private	      FieldSettings.EFunctionType function;
	private	      boolean          isPrevious;
	private	      boolean          isNext;
	private	      CalculatedField.ECalculationType calculation;
	private	      FieldItems       baseField;
	private	      ItemRef       baseItem;
	private	      CellNumberFormat numberFormat;

	PivotDataField( CellGroup group )
	{
	    this.group = group;	
	    basePrevious = PivotResources.getResources( getGroup() ).getString( 1073741887 );
	    baseNext = PivotResources.getResources( getGroup() ).getString( 1073741888 );
	    function   = FieldSettings.EFunctionType.eSum;
	}
	
	/**
	 * The group the data field settings belong to; a CellGroup sets it when it takes them in.
	 */
	public void setGroup( CellGroup group )
	{
	    this.group = group;
	}

	public CellGroup getGroup()
	{
	    return group;
	}

	 /**
	  * Returns the name of the data field.
	  * @return the data field name.
	  */
	 public String getName() { return name; }
	
	private void checkNameUnique( PivotFieldBase summaryField )
		throws InvalidNameException
	{
		PivotFieldBase eqName 
		    = summaryField.getTable().findField( nameBuffer.init( name ) ); 
		
		if ( eqName != null && eqName != summaryField )
			throw new InvalidNameException( InvalidNameException.eDuplicateFieldName );
	}
	
	/**
	 * Sets the name of the data field.
	 * @param name the data field name.
	 */
	public void setName( String name ) 
		throws PivotNameException
	{
		if ( name == null || name.length() == 0 )
			throw new PivotNameException( PivotNameException.eInvalidFieldName );
		
		this.name = name;
	}	

 	/**
	 * Returns the summary by which the data field's values are calculated.
	 * @return the function type.
	 */
	public FieldSettings.EFunctionType getFunction()
	{
	    return function;
	}
	
	/**
	 * Sets the summary by which the data field's values are calculated.
	 * @param function the function type.
	 */
	public void setFunction( FieldSettings.EFunctionType function )
		throws InvalidArgumentException
	{
		this.function = function;		
	}	

    /**
     * Returns how a reference calculation or comparison occurs in a data field of a 
     * PivotRangeImpl.
     * 
     * @return the type of the calculation occurring.
     */
    public CalculatedField.ECalculationType getCalculation()
    {
        return calculation;
    }
    
    private static boolean needsPercentFormat( int c )
    {
        switch ( c )
        {            
            case 2:            
            case 3:            
            case 5:            
            case 6:            
            case 7:                              
                return true;       
        }
        
        return false;
    }
    /**
     * Specifies how a reference calculation or comparison occurs in a data field of a 
     * PivotRangeImpl.
     * 
     * @param calculation the type of the calculation to occur.
     */
    public void setCalculation( CalculatedField.ECalculationType calculation )
    	throws InvalidFormatException, InvalidArgumentException
    {
    	if ( needsPercentFormat( calculation.getValue() ) )
    	{
    	    if ( ! needsPercentFormat( this.calculation.getValue() ) )
    			numberFormat.setCustomFormat( "0.00%" );    
    	}
    	else if ( needsPercentFormat( this.calculation.getValue() ) )
		    numberFormat.setCustomFormat( "General" );

		this.calculation = calculation;		
    }
    
    /**
     * Determines if you can specify the baseField property of the data field,
     * for  specific calculations.
     * 
     * @see #getCurrentBaseField
     * @see #getBaseField
     * @see #getBaseFieldCount
     * @see #setCurrentBaseField
     */
    public boolean allowBaseFields()
    {
		switch ( calculation.getValue() )
		{
		    case 0:            
		    case 5:
		    case 6:            
		    case 7:            
		    case 8:
		        return false;
		}  
		
		return true;
    }
    
    /**
     * Returns the current base field for the data field.
     *  @see #allowBaseFields
     *  @see #getBaseField
     *  @see #getBaseFieldCount
     *  @see #setCurrentBaseField
     * @return The name of the base field or 
     * null if no base field has been supplied.
     */
    public String getCurrentBaseField()
    {
        return baseField != null ? baseField.getName().toString() : null;
    }
    
    /**
     * Returns the name of the base field indexed in the data field.
     *  @see #allowBaseFields
     *  @see #getCurrentBaseField
     *  @see #getBaseFieldCount
     *  @see #setCurrentBaseField
     * @return The name of the base field at the index.
     * @exception InvalidArgumentException If the index is not in the proper range.
     */
    public String getBaseField( int i )
    	throws InvalidArgumentException
    {
        int cnt = getBaseFieldCount();
        if ( i < 0 || i >= cnt )
            throw new InvalidArgumentException();
        
        return items.get( i ).getName().toString();
    }

    /**
     * Returns the number of base fields with which this data field exists.
     * @see #allowBaseFields
     * @see #getCurrentBaseField
     * @see #getBaseField
     * @see #setCurrentBaseField
     * @return The number of base fields for the data field.
     */
    public int getBaseFieldCount()
    {
        return items.getSize();
    }

    /**
     * Sets the base field to a value you specify. 
     * @see #allowBaseFields
     * @see #getCurrentBaseField
     * @see #getBaseField
     * @see #getBaseFieldCount
     * @param fieldName The base field. To determine the available
     * fields, call the getBaseField method.
     * 
     */
    public void setCurrentBaseField( String fieldName )
    {
    	int index = items.indexOf( nameBuffer.init( fieldName ) );
    	FieldItems field = index != -1 ? (FieldItems)items.get( index ) : null;
        if ( field == null || field != baseField )
        {
            isNext     = false;
            isPrevious = false;
            baseItem   = null;
        }
        baseField = field;
    }
    
    /**
     * Determines if you can specify the baseItem property of the data field,
     * for  specific calculations.
     * 
     * @see #getCurrentBaseItem
     * @see #getBaseItem
     * @see #getBaseItemCount
     * @see #setCurrentBaseItem
     */
    public boolean allowBaseItems()
    {
        return false;
    }
    
    /**
     * Returns the current base item for the data field.
     *  @see #allowBaseItems
     *  @see #getBaseItem
     *  @see #getBaseItemCount
     *  @see #setCurrentBaseItem
     * @return The name of the chosen base item, "previous" or "next", or null when none is chosen.
     */
    public String getCurrentBaseItem()
    {
        return isPrevious ? basePrevious : isNext ? baseNext
            : ( baseItem != null ) ? baseItem.getName().toString() : null;
    }
    
    /**
     * Returns the name of the base item indexed in the data field.
     *  @see #allowBaseItems
     *  @see #getCurrentBaseItem
     *  @see #getBaseItemCount
     *  @see #setCurrentBaseItem
     * @return The name of the base item: "previous" at 0, "next" at 1, then the visible items.
     * @exception InvalidArgumentException If the index is not in the proper range.
     */
    public String getBaseItem( int i )
    	throws InvalidArgumentException
    {
        int cnt = getBaseItemCount();
        if ( i < 0 || i >= cnt )
            throw new InvalidArgumentException();
        
        String name = ( i == 0 ) ? basePrevious : baseNext;
        for ( int j = 0, visible = 1; visible < i; j++ )
            if ( !baseField.getItem( j ).isHidden() && ++visible == i )
                name = baseField.getItem( j ).getName().toString();
        return name;
    }
    
    /**
     * Returns the number of base items with which this data field exists.
     * @see #allowBaseItems
     * @see #getCurrentBaseItem
     * @see #getBaseItem
     * @see #setCurrentBaseItem
     * @return The number of base items for the data field.
     */
    public int getBaseItemCount()
    {
        baseField.update();

        return 2 + baseField.getItemCount() - baseField.getHiddenItemCount();
    }
    
    /**
     * Sets the base items to a value you specify. 
     * @see #allowBaseItems
     * @see #getCurrentBaseItem
     * @see #getBaseItem
     * @see #getBaseItemCount
     * @param itemName The base item: an item of the base field or
     * the "previous" or "next" item.
     * 
     */    
    public void setCurrentBaseItem( String itemName ) 
    	throws PivotException, PasteException
    {
        if ( itemName == null )
            throw new PivotException( PivotException.eGeneric );
        
        if ( baseField == null )
            throw new PasteException();	
        int index = baseField.indexOf( new CharBuffer( itemName ) );
        if ( index == -1 )
        {
            if ( getGroup().equalsIgnoreCase( itemName, basePrevious ) )
            {
                isPrevious = true;
                isNext     = false;
                baseItem   = null;
            }
            else if ( getGroup().equalsIgnoreCase( itemName, baseNext ) )
            {
                isPrevious = false;
                isNext     = true;
                baseItem   = null;
            }
            else
                throw new PivotException( PivotException.eGeneric );
        }
        else
        {
            isPrevious = false;
            isNext     = false;
            baseItem   = baseField.getItem( index );
        }
    }    
    /**
     * Sets the format to use when displaying the data in the data field.
     * @param numberFormat the number format.
     *
     * @exception MissingImageMapException If numberFormat is null.
     */
    public void setNumberFormat( NumberFormatInfo numberFormat )
    	throws MissingImageMapException
    {
        if ( numberFormat == null )
        	throw new MissingImageMapException();
        
        this.numberFormat = (CellNumberFormat)numberFormat;
    }
      
    /**
     * Returns the format to use when displaying 
     * values in the data field.
     * 
     * @return The number format of the data field.
     */
    public NumberFormatInfo getNumberFormat()
    {
        return numberFormat;
    }
    
    protected void saveTo( PivotSummary summaryField )
    	throws CellException
    {
        PivotRangeImpl pivotTable = summaryField.getTable();
            
        checkNameUnique( summaryField );           
       
        summaryField.setName( new CharBuffer( name ) );
        summaryField.setSubtotalType( function.getValue() );
        summaryField.setCalculationType( calculation.getValue() );
        summaryField.setValueFormat( pivotTable.getBook().newValueFormat( numberFormat.getValueFormatObject() ) );
        summaryField.setBaseFieldRef( baseField );
		
		if ( isPrevious )    			
			summaryField.setBaseItemIndex( -1 );
		else if ( isNext )     			
			summaryField.setBaseItemIndex( -2 );  			
		else
			summaryField.setBaseItemRef( baseItem );
    }
	
    private static CalculatedField.ECalculationType calculationOf( int calType )
    {
        switch ( calType )
        {
            case 0:            
                return CalculatedField.ECalculationType.eNormal;
            
            case 1:            
                return CalculatedField.ECalculationType.eDifferenceFrom;
            
            case 2:            
                return CalculatedField.ECalculationType.ePercentOf;
            
            case 3:            
                return CalculatedField.ECalculationType.ePercentDifferenceFrom;
            
            case 4:            
                return CalculatedField.ECalculationType.eRunningTotalIn;
            
            case 5:            
                return CalculatedField.ECalculationType.ePercentOfRow;
            
            case 6:            
                return CalculatedField.ECalculationType.ePercentOfColumn;
            
            case 7:            
                return CalculatedField.ECalculationType.ePercentOfTotal;
            
            case 8:            
                return CalculatedField.ECalculationType.eIndex;                
            default:                        
                return CalculatedField.ECalculationType.eNormal;
        }
    }    
    
    private static FieldSettings.EFunctionType functionOf( int function )
    {
        return s_functions[function];
    }
    
    protected void loadFrom( PivotSummary summaryField )
    {
    	PivotRangeImpl rangeOrTable = summaryField.getTable();
		
        name        = summaryField.buildName( true ).toString();
        function    = functionOf( summaryField.getSubtotalType() );
        calculation = calculationOf( summaryField.getCalculationType() );
        
        if ( calculation == CalculatedField.ECalculationType.eDifferenceFrom || 
             calculation == CalculatedField.ECalculationType.ePercentDifferenceFrom || 
             calculation == CalculatedField.ECalculationType.ePercentOf ||
             calculation == CalculatedField.ECalculationType.eRunningTotalIn )
        	baseField = rangeOrTable.
			   fieldAt( summaryField.getBaseFieldRef().getField().getLegacyNewIndex() );    
        else
			baseField = null;
		
		if ( calculation == CalculatedField.ECalculationType.eDifferenceFrom || 
		     calculation == CalculatedField.ECalculationType.ePercentDifferenceFrom || 
		     calculation == CalculatedField.ECalculationType.ePercentOf )
		{
			
			isNext     = false;
			isPrevious = false;
			baseItem   = null;
    			
			if ( summaryField.getBaseItemIndex() == -2 )    			
				isNext = true;    			
			else if ( summaryField.getBaseItemIndex() == -1 )  			
				isPrevious = true;  			
			else    			
			 baseItem   = summaryField.getBaseItemRef();  
		}    		
		else
    		baseItem = null;	
    			
    	int count = rangeOrTable.fieldCount();       	
    	
		items.clear();    			
		for ( int index = 0; index < count; index++ )
		{
			FieldItems field = rangeOrTable.fieldAt( index );    			
			items.add( field );    			
		}    			
    
		Book book  = rangeOrTable.getBook();
		{
	        numberFormat = new CellNumberFormat(this);
	        numberFormat.setValueFormatObject( 
				(ValueFormat)summaryField.getValueFormat2().clone( book.getNullCopyInfo() ) );              
		}	
    }
}
