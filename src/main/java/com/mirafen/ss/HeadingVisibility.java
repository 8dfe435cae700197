/*
 * Queries whether headings, overall or per row or column, and grid lines show.
 */
package com.mirafen.ss;

interface HeadingVisibility
{
	boolean isShowRowHeading();

	boolean isShowRowHeading(int nRow);

	boolean isShowColHeading();

	boolean isShowColHeading(int nCol);

	boolean isShowGridLines();
}
