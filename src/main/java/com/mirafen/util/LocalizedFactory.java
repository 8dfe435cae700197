package com.mirafen.util;

/**
 * The LocaleFactory under the name that the collation tables use.
 */
public class LocalizedFactory extends LocaleFactory
{
}
