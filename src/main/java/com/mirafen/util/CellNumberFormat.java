package com.mirafen.util;

import com.mirafen.CellException;

import java.util.Locale;

/**
 * Cell format holding a value format and a sample value.<br>
 * Most of the preset format setters are not supported and do nothing.
 */
public class CellNumberFormat extends FormatBase implements FormatSpec, NumberFormatInfo
{
    /** The format property of FormatSpec, the one this class defines and uses. */
    public static final FormatSpec.EProperty eFormat = FormatSpec.eFormat;


    // Attributes.
    private CellValue   sampleValue;
    /**
     * Held by reference; copy() shares the same object rather than cloning it.
     */
    private ValueFormat valueFormat;


/**
 * Copy Cnstructor.
 */
protected CellNumberFormat(CellNumberFormat cf, ComputeContext cc)
{
    // valueFormat is not copied here; copy() sets it.
    super(cf, cc);
}
public CellNumberFormat(FormatOwner newOwner)
{
    super (newOwner);
}
    /**
    * Returns the custom format for the cell binded to this cell format, unparsed with locale id 536870912
    *
    * @return The custom format.
    */
    @Override
    public String   getCustomFormat()
    {
        // Uses the fixed locale id 536870912 instead of the group's locale, matching
        // setCustomFormat, so the text does not vary with the group locale.
        return getValueFormat(this.owner.getGroup().getBasicLocaleInfo(536870912));
    }

    /**
    * Returns the custom format for the cell binded to this cell format in the local format
    *
    * @return The custom format.
    */
    @Override
    public String   getCustomFormatLocal()
    {
        // Same as getCustomFormat, but unparsed with the group's own locale info.
        return getValueFormat(this.owner.getGroup().getBasicLocaleInfo());
    }

    /**
    * Not supported; always returns 0.
    *
    * @return 0.
    */
    @Override
    public int  getDecimalPlaces()
    {
            return 0;
    }

    /**
    * Returns the format of the input value of a cell.
    *
    * @return The format type.
    */
    @Override
    public EFormat  getFormatType() throws CellException
    {
        // No format reads as general. A stored type code outside 0 to 8 throws
        // MissingImageMapException.
        return this.valueFormat != null ? toFormatType(this.valueFormat.getType()) : eGeneral;
        
    }

    /**
    * Returns the style of fractions, always one digit.
    *
    * @return The style of fractions.
    */
    @Override
    public EFraction    getFractionFormat()
    {
        return eFractionOneDigit;
    }

    /**
    * Returns the style for negative numbers, always minus.
    *
    * @return The negative style.
    */
    @Override
    public ENegative    getNegativeStyle()
    {

        return eNegativeMinus;
    }

    /**
    * Not supported; always returns null.
    *
    * @return null.
    */
    @Override
    public String[] getPresetCurrencyLocales()
    {
        return null;
    }

    /**
    * Not supported; always returns 0.
    *
    * @return 0.
    */
    @Override
    public int  getPresetDateFormat()
    {
        return 0;
    }

    /**
    * Not supported; always returns null.
    *
    * @return null.
    */
    @Override
    public String[] getPresetDateFormatSamples()
    {
        return null;
    }

    /**
    * Not supported; always returns null.
    *
    * @param  index  The index of the category.
    * @return        null.
    */
    @Override
    public String[] getPresetDateFormatSamples(int index)
    {
        return null;
    }

    /**
    * Not supported; always returns 0.
    *
    * @return 0.
    */
    @Override
    public int  getPresetLocale()
    {
        return 0;
    }

    /**
    * Not supported; always returns 0.
    *
    * @param  locale The Locale.
    * @return 0.
    */
    @Override
    public int  getPresetLocaleIndex(Locale locale)
        
    {
        return 0;
    }

    /**
    * Not supported; always returns null.
    *
    * @return null.
    */
    @Override
    public String[] getPresetLocales()
    {
        return null;
    }

    /**
    * Not supported; always returns 0.
    *
    * @return 0.
    */
    @Override
    public int  getPresetSpecialFormat()
    {
        return 0;
    }

    /**
    * Not supported; always returns null.
    *
    * @return null.
    */
    @Override
    public String[]  getPresetSpecialFormatSamples()
    {
        return null;

    }

    /**
    * Not supported; always returns null.
    *
    * @param  index  The index of the category.
    * @return        null.
    */
    @Override
    public String[] getPresetSpecialFormatSamples(int index)
    {
        return null;

    }

    /**
    * Not supported; always returns 0.
    *
    * @return 0.
    */
    @Override
    public int  getPresetTimeFormat()
    {
        return 0;
    }

    /**
    * Not supported; always returns null.
    *
    * @return null.
    */
    @Override
    public String[] getPresetTimeFormatSamples()
    {
        return null;

    }

    /**
    * Not supported; always returns null.
    *
    * @param  index  The index of the category.
    * @return        null.
    */
    @Override
    public String[] getPresetTimeFormatSamples(int index)
    {
        return null;

    }

    /**
    * Not supported; does nothing.
    *
    * @param nDecimal the number of digits after the decimal point.
    */
    @Override
    public void setAccountingFormat(int nDecimal)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param nDecimal the number of digits after the decimal point.
    * @param nBullet  the index of the currency bullet.
    */
    @Override
    public void setAccountingFormat(int nDecimal, int nBullet)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param nDecimal  the number of digits after the decimal point.
    * @param nNegative the negative number style.
    */
    @Override
    public void setCurrencyFormat(int nDecimal, ENegative nNegative)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param nDecimal  the number of digits after the decimal point.
    * @param nNegative the negative number style.
    * @param nBullet  the index of the currency bullet.
    */
    @Override
    public void setCurrencyFormat(int nDecimal, ENegative nNegative, int nBullet)
    {
    }

    /**
    * Specifies the format to be set for this cell based on user specified format
    * specification, parsed with locale id 536870912
    * <p>
    *
    * @param strCustom the definition of the format.
    *
    * @exception InvalidFormatException  If the format is invalid.
    */
    @Override
    public void setCustomFormat(String strCustom) throws InvalidFormatException
    {
        // Null is rejected before any parser is taken.
        if (strCustom == null) throw new InvalidFormatException();
        // Parsed with the same fixed locale id that getCustomFormat unparses with.
        this.setValueFormat(strCustom, this.owner.getGroup().getBasicLocaleInfo(536870912));
    }

    /**
    * Specifies the format to be set for this cell based on user specified format
    * specification
    * <p>
    *
    * @param strCustom the definition of the format.
    *
    * @exception InvalidFormatException  If the format is invalid.
    */
    @Override
    public void setCustomFormatLocal(String strCustom) throws InvalidFormatException
    {
        // Read with the group's current locale info rather than the fixed id.
        this.setValueFormat(strCustom, this.owner.getGroup().getBasicLocaleInfo());
    }

    /**
    * Not supported; does nothing.
    *
    * @param nDecimal  the number of digits after the decimal point.
    * @param nNegative the negative number style.
    * @param bComma    the display comma separation of  thousands option.
    */
    @Override
    public void setFixedFormat(int nDecimal, ENegative nNegative, boolean bComma)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param nFraction The style of fractions.
    */
    @Override
    public void setFractionFormat(EFraction nFraction)
    {
    }

    /**
    * Not supported; does nothing.
    */
    @Override
    public void setGeneralFormat()
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param nDecimal  the number of digits after the decimal point.
    */
    @Override
    public void setPercentFormat(int nDecimal)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param useFormat the preset date format.
    */
    @Override
    public void setPresetDateFormat(int useFormat)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param useFormat the preset date format.
    * @param langIndex the index of the language to use to format.
    */
    @Override
    public void setPresetDateFormat(int useFormat, int langIndex)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param useFormat the preset special format.
    */
    @Override
    public void setPresetSpecialFormat(int useFormat)
    {
    }


    /**
    * Not supported; does nothing.
    *
    * @param useFormat the preset special format.
    * @param langIndex the index of the language to use to format.
    */
    @Override
    public void setPresetSpecialFormat(int useFormat, int langIndex)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param useFormat the preset time format.
    */
    @Override
    public void setPresetTimeFormat(int useFormat)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param useFormat the preset time format.
    * @param langIndex the index of the language to use to format.
    */
    @Override
    public void setPresetTimeFormat(int useFormat, int langIndex)
    {
    }

    /**
    * Not supported; does nothing.
    *
    * @param nDecimal  the number of digits after the decimal point.
    */
    @Override
    public void setScientificFormat(int nDecimal)
    {
    }

    /**
    * Not supported; does nothing.
    */
    @Override
    public void setTextFormat()
    {
    }

    public void add(ValueFormat format)
    {
        // When the format property is in use, the stored format is kept and only the defined flag
        // changes. The flag stays set only if it was already set and format is this same object;
        // any other format clears it.
        if (isUseProp(eFormat))
        {
            this.setDefineProp(eFormat, isDefineProp(eFormat) && this.valueFormat == format);
        }
        else
        {
            setValueFormat(format);
        }    
    }

    public String getValueFormat(LocaleInfo localeInfo)
    {        
        // No format gives an empty string, never null.
        CharBuffer result = new CharBuffer();    
        if (this.valueFormat != null)
        {
            this.valueFormat.unparse(this.owner.getGroup(), localeInfo, result);
        }
        return result.toString();
    }

    public ValueFormat getValueFormatObject()
    {
        return this.valueFormat;
    }

    public CellValue getValueFormatSampleValue()
    {
        return this.sampleValue;
    }

    public void setValueFormat(ValueFormat format)
    {
        this.valueFormat = format;
        // The format and type flags move together; null clears both.
        setDefineProp(eFormat, format != null);
        setDefineProp(eType,   format != null);
    }

    public void setValueFormat(String value, LocaleInfo localeInfo) throws InvalidFormatException                       
    {    
        // The new format replaces the current one only after a successful parse. On failure the
        // existing format and flags are unchanged.
        ValueFormat    valueFormat = new ValueFormat(0, false);
        CellGroup  group       = this.owner.getGroup();
        StringParser   ip          = group.getStringParser(value);
        if (false == valueFormat.parse(group, ip, new int[1], localeInfo))
        {
            group.release(ip);
            throw new InvalidFormatException();
        }
        group.release(ip);    
        setValueFormat(valueFormat);
    }

    public void setValueFormatObject(ValueFormat format)
    {
        // Unlike setValueFormat, this leaves the defined flags as they are.
        this.valueFormat = format;
    }

    public void setValueFormatSampleValue(CellValue value)
    {
        this.sampleValue = value;
    }

    /**
    * Display string of the super class; null is returned if it throws.
    *
    * @return String or null.
    */
    @Override
    public String   toString()
    {
        // Any exception from the base display text becomes null.
        try
        {
            return super.toString();
        }
        catch (Exception e)
        {
            return null;
        }
    }
    
    @Override
    public void validateProperty(PropertySet.EProperty prop) throws MissingImageMapException
    {
        // Only FormatSpec properties are accepted; any other property kind throws.
        if (!(prop instanceof FormatSpec.EProperty))
        {
            throw new MissingImageMapException();
        }
    }
    /**
     * Maps a stored format type code to its EFormat.
     *
     * @exception MissingImageMapException if the code is unknown
     */
    protected FormatSpec.EFormat toFormatType(short n) throws MissingImageMapException
    {
        // Codes 0 to 8 map in order from general to text; anything else throws.
        switch (n)
        {
            case 0:
                return FormatSpec.eGeneral;
            case 1:
                return FormatSpec.eNumber;
            case 2:
                return FormatSpec.eCurrency;
            case 3:
                return FormatSpec.eDate;
            case 4:
                return FormatSpec.eTime;
            case 5:
                return FormatSpec.ePercentage;
            case 6:
                return FormatSpec.eFraction;
            case 7:
                return FormatSpec.eScientific;
            case 8:
                return FormatSpec.eText;
           default:
                throw new MissingImageMapException();   
        }
    }
    
    public Copyable newInstance(ComputeContext cc)
    {
        return new CellNumberFormat(this, cc);
    }

    public void copy(CopySource src, ComputeContext cc)
    {
        // The format object is shared, not cloned, before the base state is copied.
        this.valueFormat = ((CellNumberFormat)src).valueFormat;
        super.copy(src, cc);
    }
    
    public void combine(CellNumberFormat source)
    {    
        // Only a format that the source defines is taken. It goes through setValueFormat, so this
        // side's flags become defined when the format is non-null.
        if (source.isDefined(eFormat))
        {
            this.setValueFormat(source.valueFormat);
        }
    }

    public int compare(CopySource src, ComputeContext cc)
    {
        // Base differences win. After that only 0 or 1 is returned, so the result signals
        // equality, not order.
        int result = super.compare(src, cc);
        if (result != 0)
        {
            return result;
        }
        CellNumberFormat srcFormat = (CellNumberFormat)src;
        if (isDefined() != srcFormat.isDefined())
        {
            return 1;
        }
        // The same reference, including both null, counts as equal. A null format on this side
        // against a non-null one differs.
        if (this.valueFormat != srcFormat.valueFormat)
        {
            if (this.valueFormat == null || this.valueFormat.compare(srcFormat.valueFormat, cc) != 0)
            {
                return 1;
            }
        }

        return 0;
    }    
}
