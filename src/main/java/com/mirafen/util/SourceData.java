package com.mirafen.util;

/**
 * The source of the data that a sheet takes over.
 */
public interface SourceData
{
}
