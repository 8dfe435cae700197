package com.mirafen.util;

/**
 * The NumberProperty under the name that the pivot data fields use.
 */
public interface NumberFormatInfo extends NumberProperty
{
}
