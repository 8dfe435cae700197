package com.mirafen.spreadsheet;

import java.util.ArrayList;

/**
 * The settings of a color-scale rule of a conditional format: its value points in order, each
 * with the color that the scale takes there (FormatColor, a ConditionValue with a color). A rule
 * of that type holds one and shares it with its copies.
 */
public class ColorScaleFormat
{
    private final ArrayList criteria = new ArrayList();

    /** The value points of the scale, lowest first; the file reader fills it. */
    public ArrayList getCriteria()
    {
        return criteria;
    }
}
