package com.mirafen.util;

/**
 * The locale helpers (locale ids, default locale, regional and internal locales) under the name
 * that the callers of this part use.
 */
public class LocaleTools extends LocaleLookup
{
}
