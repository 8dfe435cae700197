/*
 * Holds hue, saturation and luminance as three public doubles.
 */
package com.mirafen.spreadsheet;

public class HslColor
{
	public double dHue;
	public double dSaturation;
	public double dLuminance;
}
