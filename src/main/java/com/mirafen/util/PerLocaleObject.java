package com.mirafen.util;

/**
 * The locale object (an object a cell group keeps per locale) under the name that the UI
 * resources of this part use: what getLocaleObj and the locale cache hand back.
 */
public interface PerLocaleObject
{
}
