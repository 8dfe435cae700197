package com.mirafen.spreadsheet;

/**
 * The settings of a icon-set rule of a conditional format. A rule of that type holds one and shares
 * it with its copies; the rule gives no cell format of its own, so nothing is read from it here.
 */
public class IconSetFormat
{
}
