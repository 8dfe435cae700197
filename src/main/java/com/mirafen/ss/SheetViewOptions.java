package com.mirafen.ss;

/**
*	The SheetViewOptions interface defines methods for 
*	accessing sheet view options.
*/
interface SheetViewOptions
{
	/**
	*	Determines if the row heading is visible for all rows.
	*/
	boolean isShowRowHeading();

	/**
	*	Determines if the row heading is visible for a particular row.
	*
	*/
	boolean isShowRowHeading(int rowIndex);

	/**
	*	Determines if the column heading is visible for all columns.
	*/
	boolean isShowColHeading();

	/**
	*	Determines if the column heading is visible for a particular column.
	*
	*/
	boolean isShowColHeading(int columnIndex);

	/**
	*	Determines if the grid lines are visible.
	*
	*/
	boolean isShowGridLines();


}
