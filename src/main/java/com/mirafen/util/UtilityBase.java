package com.mirafen.util;

/**
 * The Utilities under the name that the shape helpers extend.
 */
public class UtilityBase extends Utilities
{
}
