package com.mirafen.util;

/**
 * The name under which the pivot code calls the CopyUtil helpers.
 */
public class CopyHelper extends CopyUtil {
}
