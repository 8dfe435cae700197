package com.mirafen.ss;

/**
 * An object that stands on a cell area of a sheet.
 */
public interface Rangeable
{
    TArea getRangeDirect();
}
