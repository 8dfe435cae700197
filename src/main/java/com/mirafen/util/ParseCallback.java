package com.mirafen.util;

/**
 * Told by the sheet's entry parser about what it parses.
 */
public interface ParseCallback
{
}
