package pivot;

import com.mirafen.CellException;
import com.mirafen.util.NumberFormatInfo;

/**
 * The settings of a row, column or page field as the field settings dialog edits them: the name,
 * the number format and the subtotals. getFieldSettings hands out a copy; setFieldSettings puts
 * a changed copy back.
 */
public class FieldSettingsData implements FieldSettings
{
    /**
     * Subtotal flags, by the value of FieldSettings.EFunctionType.
     */
    private final boolean[] subtotals = new boolean[11];
    private String name;
    private NumberFormatInfo numberFormat;
    private boolean automaticSubtotal;
    private boolean showAllItems;

    public FieldSettingsData(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name) throws PivotNameException, CellException
    {
        if (name == null || name.length() == 0)
            throw new PivotNameException(PivotNameException.eInvalidFieldName);
        this.name = name;
    }

    public NumberFormatInfo getNumberFormat()
    {
        return numberFormat;
    }

    public void setNumberFormat(NumberFormatInfo numberFormat)
    {
        this.numberFormat = numberFormat;
    }

    public boolean isAutomaticSubtotal()
    {
        return automaticSubtotal;
    }

    public void setAutomaticSubtotal(boolean automaticSubtotal)
    {
        this.automaticSubtotal = automaticSubtotal;
    }

    public boolean hasSubtotal(FieldSettings.EFunctionType function)
    {
        return subtotals[function.getValue()];
    }

    public void setSubtotal(FieldSettings.EFunctionType function, boolean on)
    {
        subtotals[function.getValue()] = on;
    }

    public boolean isShowAllItems()
    {
        return showAllItems;
    }

    public void setShowAllItems(boolean showAllItems)
    {
        this.showAllItems = showAllItems;
    }
}
