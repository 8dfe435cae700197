package com.mirafen.drawing;

import com.mirafen.util.FlagValue;

/**
 * Flag value for shape properties.
 */
public final class ShapeFlagValue extends FlagValue
{
	/**
	 * Holds a short flag value. All behavior comes from FlagValue.
	 */
	public ShapeFlagValue(short v)
	{
		super(v);
	}
}
