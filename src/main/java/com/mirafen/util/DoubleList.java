package com.mirafen.util;

/**
 * A growable list of doubles, under the name the pivot item lists use for DoubleArray.
 */
public class DoubleList extends DoubleArray {
}
