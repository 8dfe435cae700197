package com.mirafen.spreadsheet;

import com.mirafen.ss.ConditionValue;

/**
 * The settings of an icon-set rule of a conditional format: which set of icons
 * (ConditionValue.IconSetTypeNames), one value point per icon, and the display options. A rule of
 * that type holds one and shares it with its copies.
 */
public class IconSetFormat
{
    private int iconSet;
    private boolean percentileValues;
    private boolean showIconOnly;
    private boolean reverseOrder;
    private ConditionValue[] iconCriteria = new ConditionValue[iconCount(0)];

    /** The number of icons of a set: the leading digit of its name ("3Arrows", "5Quarters"). */
    private static int iconCount(int set)
    {
        String[] names = ConditionValue.IconSetTypeNames;
        if (set < 0 || set >= names.length) {
            return 3;
        }
        return names[set].charAt(0) - '0';
    }

    /** Chooses the set of icons; the value points are kept as far as the new set has icons. */
    public void setIconSet(int iconSet)
    {
        this.iconSet = iconSet;
        ConditionValue[] points = new ConditionValue[iconCount(iconSet)];
        System.arraycopy(iconCriteria, 0, points, 0, Math.min(points.length, iconCriteria.length));
        iconCriteria = points;
    }

    /** One value point per icon, the reader fills them in document order. */
    public ConditionValue[] getIconCriteria()
    {
        return iconCriteria;
    }

    public void setPercentileValues(boolean percentileValues)
    {
        this.percentileValues = percentileValues;
    }

    public void setShowIconOnly(boolean showIconOnly)
    {
        this.showIconOnly = showIconOnly;
    }

    public void setReverseOrder(boolean reverseOrder)
    {
        this.reverseOrder = reverseOrder;
    }
}
