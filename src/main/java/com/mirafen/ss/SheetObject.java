package com.mirafen.ss;

/**
 * Marks an object that lives on a sheet's drawing layer: the drawing objects of a sheet (form
 * controls, charts).
 */
public interface SheetObject
{
}
