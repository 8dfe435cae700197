package com.mirafen.util;

/**
 * The copy helpers under the name that the pivot and chart code of this part calls them by.
 */
public class PivotCopyHelper extends TypedCopyHelper
{
}
