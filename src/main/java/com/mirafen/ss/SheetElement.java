package com.mirafen.ss;

/**
 * Marks a part that a sheet owns beside its cells: its drawing of form controls and the wrappers
 * of its shapes.
 */
public interface SheetElement
{
}
