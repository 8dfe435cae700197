/*
 * Stores a condition's int type and String value in mutable fields, set by the constructor or the
 * setters, next to two static name tables: one of value type names and one of icon set names. No
 * code here looks up either table by type.
 */
package com.mirafen.ss;

/**
 * A condition value.
 */
public class ConditionValue
{
	public static String [] ValueTypes = {"num", "min", "max", "percent", "formula", "percentile"};

    public static String[] IconSetTypeNames =
    {
      "3Arrows",
      "3ArrowsGray",
      "3Flags",
      "3TrafficLights1",
      "3TrafficLights2",
      "3Signs",
      "3Symbols",
      "3Symbols2",
      "4Arrows",
      "4ArrowsGray",
      "4RedToBlack",
      "4Rating",
      "4TrafficLights",
      "5Arrows",
      "5ArrowsGray",
      "5Rating",
      "5Quarters"
    };

private int type;

private String value;

public ConditionValue()
{
	
}

public ConditionValue(int type, String value)
{
	this.type = type;
	this.value = value;
}

public void setType(int type)
{
	this.type = type;
}

public int getType()
{
	return type;
}

public void setValue(String value)
{
	this.value = value;
}

public String getValue()
{
	return value;
}
}
