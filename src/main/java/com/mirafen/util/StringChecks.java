package com.mirafen.util;

/**
 * The string helpers (null-safe equality, null or empty tests) under the name that the callers
 * of this part use.
 */
public class StringChecks extends StringUtil
{
}
