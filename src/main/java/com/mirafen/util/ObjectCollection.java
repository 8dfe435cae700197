package com.mirafen.util;

/**
 * The ObjectHolder under the name that com.mirafen.spreadsheet.Sheet uses for its check objects.
 */
public class ObjectCollection extends ObjectHolder
{
}
