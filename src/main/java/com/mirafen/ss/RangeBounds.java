/*
 * Plain holder of first and last row and column plus offsets.
 */
package com.mirafen.ss;

/**
 * @exclude
 */
class RangeBounds
{
	int firstRow;
	int firstCol;
	int lastRow;
	int lastCol;
	int rowOffset;
	int colOffset;
}
