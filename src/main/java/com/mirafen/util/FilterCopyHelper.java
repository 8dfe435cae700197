package com.mirafen.util;

/**
 * The copy helpers under the name that the filter code calls them by.
 */
public class FilterCopyHelper extends TypedCopyHelper
{
}
