package com.mirafen;

import java.util.ArrayList;

/**
 * A spreadsheet table: its name and display name, index, row striping, totals row, columns and
 * built-in style.
 */
public interface Table {

	/**
	 * The name of the table.
	 */
	public String getName();

	/**
	 * Sets the name of the table.
	 * @param newName
	 */
	public void setName(String newName);

	/**
	 * The display name of the table.
	 */
	public String getDisplayName();

	/**
	 * Sets the display name of the table.
	 * @param newDisplayName
	 */
	public void setDisplayName(String newDisplayName);

	public int getIndex();
	public void setIndex(int index);

	public boolean isRowStripes();
	public void setRowStripes(boolean newRowStripes);

	public int getTotalRowCount();
	public void setTotalRowCount(int newTotalRowCount);

	/**
	 * Raw ArrayList; this interface does not fix the element type.
	 */
	public ArrayList getColumns();

	// Table Style Options
	public TableStyle getTableBuiltInStyles();
	/**
	 * Takes a TableStyle constant. TableStyle.contains checks a style name string against these
	 * constants.
	 */
	public void setTableBuiltInStyles(TableStyle newTableBuiltInStyle);

	//===========================
	// Column Methods
	//===========================
	/**
	 * Adds a calculated column.
	 *
	 * @param columnName The column name.
	 * @param rangeText The range text.
	 */
	public void addCalculatedColumn(String columnName, String rangeText);

	/**
	 * Specify the column function in the table's totals row.
	 *
	 * @param columnName The column name.
	 * @param calculation Built-In Function
	 */
	public void setColumnTotalsFunc(String columnName, int calculation);

	/**
	 * Display the total row in the table.
	 *
	 * @param showTotals
	 * @param ST_Xstring totalsRowLabel
	 */
	public void setTotalRow(boolean showTotals, String ST_Xstring);

}
