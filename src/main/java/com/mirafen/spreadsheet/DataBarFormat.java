package com.mirafen.spreadsheet;

import com.mirafen.ss.ConditionValue;

import java.awt.Color;

/**
 * The settings of a data-bar rule of a conditional format: the value points where the bar is
 * shortest and longest, those lengths in percent of the cell, the bar's color and whether the
 * cell's value is shown beside it. A rule of that type holds one and shares it with its copies.
 */
public class DataBarFormat
{
    private int percentMin = 10;
    private int percentMax = 90;
    private boolean showValue = true;
    private Color barColor;
    private ConditionValue minPoint;
    private ConditionValue maxPoint;

    public void setPercentMin(int percentMin)
    {
        this.percentMin = percentMin;
    }

    public void setPercentMax(int percentMax)
    {
        this.percentMax = percentMax;
    }

    public void setShowValue(boolean showValue)
    {
        this.showValue = showValue;
    }

    public void setBarColor(Color barColor)
    {
        this.barColor = barColor;
    }

    public void setMinPoint(ConditionValue minPoint)
    {
        this.minPoint = minPoint;
    }

    public void setMaxPoint(ConditionValue maxPoint)
    {
        this.maxPoint = maxPoint;
    }
}
