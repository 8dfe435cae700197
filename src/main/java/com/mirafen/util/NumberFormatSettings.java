package com.mirafen.util;

/**
 * The number format part of a format: its value format, and whether the format defines it.
 */
public class NumberFormatSettings extends PropertyGroup implements NumberFormatInfo
{
    /** Parses custom formats for owners that have no cell group of their own. */
    private static CellGroup parseGroup;

    private final Object owner;
    private ValueFormat valueFormat = new ValueFormat();

    /**
     * Settings of the format owner.
     */
    public NumberFormatSettings(Object owner)
    {
        this.owner = owner;
    }

    protected NumberFormatSettings(NumberFormatSettings src, ComputeContext context)
    {
        super(src, context);
        owner = src.owner;
        valueFormat = src.valueFormat;
    }

    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return new NumberFormatSettings(this, context);
    }

    protected void sharedCopy(CopySource source, ComputeContext context)
    {
        valueFormat = ((NumberFormatSettings) source).valueFormat;
        super.sharedCopy(source, context);
    }

    public Object getOwner()
    {
        return owner;
    }

    /**
     * Back to the General format, defined by nothing.
     */
    public void init()
    {
        valueFormat = new ValueFormat();
        setAllDefined(false);
    }

    public ValueFormat getValueFormatObject()
    {
        return valueFormat;
    }

    /**
     * Takes valueFormat and marks the number format defined.
     */
    public void setValueFormatObject(ValueFormat valueFormat)
    {
        this.valueFormat = valueFormat;
        setDefineProp(eFormat, true);
    }

    /**
     * Parses format text such as "0.00%" in the default locale and takes the result.
     */
    public void setCustomFormat(String format) throws InvalidArgumentException
    {
        setCustomFormat(format, true);
    }

    /**
     * Parses format text in the default locale when local, else in the fixed locale 536870912
     * that stored formats use, and takes the result.
     */
    public void setCustomFormat(String format, boolean local) throws InvalidArgumentException
    {
        ValueFormat parsed = new ValueFormat();
        int[] badPos = new int[1];
        synchronized (NumberFormatSettings.class) {
            CellGroup group = getParseGroup();
            LocaleInfo locale = local ? group.getBasicLocaleInfo() : group.getBasicLocaleInfo(536870912);
            if (!parsed.parse(group, new CharBuffer(format), badPos, locale))
                throw new InvalidArgumentException();
        }
        setValueFormatObject(parsed);
    }

    /**
     * The format text, in the default locale when local, else in the fixed locale 536870912.
     */
    public String getCustomFormat(boolean local)
    {
        synchronized (NumberFormatSettings.class) {
            CellGroup group = getParseGroup();
            return valueFormat.unparse(group, local ? group.getBasicLocaleInfo() : group.getBasicLocaleInfo(536870912));
        }
    }

    private static CellGroup getParseGroup()
    {
        if (parseGroup == null)
            parseGroup = new CellGroup();
        return parseGroup;
    }
}
