package com.mirafen.util;

/**
 * Describes a sheet that a reader asks a book to make.
 */
public interface SheetSpec
{
}
