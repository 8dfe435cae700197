/*
 * Keeps a table's range on a sheet and its columns, which are built from the header row when
 * constructed. Adding a calculated column or a total row writes cells to the sheet and widens or
 * shrinks the stored RangeRef, which TableColumn reads back to find its total cell. Total
 * functions are recorded on a column and, when a total row exists, written as a subtotal formula
 * into the range's last row.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.TableStyle;

import java.util.ArrayList;

public class Table implements com.mirafen.Table {

	private String name;
	private String displayName;
	private String tableType = "worksheet";
	private Sheet worksheet;
	private RangeRef location;
	private int index;
	private int insertRowShift;
	public String AutoFilterStream;
	/**
	 * TableColumn objects in left-to-right order; each index is its 1-based position in this list.
	 */
	private ArrayList columns;
	private boolean rowStripes = true;
	private boolean columnStripes;
	private boolean addFlag = true;
	/**
	 * Total rows at the bottom of the range, 0 or 1 as set by setTotalRow.
	 */
	private int totalRowCount = 0;
	private boolean totalRowShown = false;
	private TableStyle tableStyle;

	public Table(String name, RangeRef range, int index) {
		this.worksheet = range.getSheet1();
		this.name = name;
		this.displayName = name;
		this.location = range;
		this.index = index;
		columns = new ArrayList();
		int row1 = location.getRow1();
		int col1 = location.getCol1();
		int col2 = location.getCol2();

		// One column per range column, named from the header row; index counts from 1 and the id
		// is the sheet column plus 1. Example: columns 2 to 4 give ids 3, 4, 5 with indexes 1, 2,
		// 3.
		for (int i = col1; i <= col2; i++) {
			String columnName = worksheet.getText(row1, i);
			columns.add(new TableColumn(columnName, columns.size() + 1, this, i + 1));
		}

	}


	public void addCalculatedColumn(String name, String originalFormulaText) {
		int cols2 = location.getCol2();
		// The new column sits just right of the range, so its id is col2 + 2, and col2 grows by
		// one before any cell is written.
		TableColumn col = new TableColumn(name, columns.size() + 1, this, cols2 + 2);
		columns.add(col);
		location.setCol2(location.getCol2() + 1);

		col.setCalculatedFormula(originalFormulaText);
		Sheet sheet = location.getSheet1();
		try {
			int row1 = location.getRow1();
			int row2 = location.getRow2();
			int col1 = location.getCol1();
			int col2 = location.getCol2();

			// Header text goes in the first row; each row below it through row2 gets the formula
			// text.
			sheet.setText(row1, col2, name);
			for (int i = row1 + 1; i <= row2; i++) {
				sheet.setFormula(i, col2, originalFormulaText);
			}

		} catch (Exception e) {
			// On failure only the column list and range width are rolled back; cells already
			// written stay.
			columns.remove(col);
			location.setCol2(location.getCol2() - 1);
			e.printStackTrace();
		}
	}


	/**
	 * Set the Total row value
	 * 
	 * @param col
	 *            column name
	 * @param index
	 *            index of the AggregateFunction value
	 */
	public void setColumnTotalsFunc(String col, int index) {
		TableColumn tableColumn = null;

		// Case-insensitive search; if names repeat the last match wins, and the column must exist.
		for (int i = 0; i < columns.size(); i++) {
			TableColumn next = (TableColumn) columns.get(i);
			if (next.getName().equalsIgnoreCase(col)) {
				tableColumn = next;
			}
		}
		tableColumn.setTotalcalculation(index);
		int funcId = AggregateFunction.values()[index].getFuncId();
		RangeRef location2 = this.location;
		// The total cell is in the range's last row, at the column's 1-based index counted from
		// col1.
		RangeRef totalref = new RangeRef(location2.getRow2(), location2.getCol1() + tableColumn.getIndex() - 1,
				location2.getSheet1());
		Sheet sheet1 = totalref.getSheet1();
		// Index 0 only records the choice, and a formula is written only when a total row exists.
		// Example: a funcId of 9 for column Sales gives subtotal(9,[Sales]).
		if (index != 0 && totalRowCount > 0) {
			String formula = "subtotal(" + funcId + ",[" + col + "])";
			try {
				sheet1.setFormula(totalref.getRow1(), totalref.getCol1(), formula);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public void setTotalRow(boolean value, String label) {
		Sheet sheet1 = location.getSheet1();
		try {
			// Turning on writes the label below the range in its first column and grows row2;
			// turning off clears the last row and shrinks it; repeating the current state does
			// nothing.
			if (totalRowCount == 0 && value) {
				sheet1.setText(location.getRow2() + 1, location.getCol1(), label);
				totalRowCount = 1;
				location.setRow2(location.getRow2() + 1);// enlarge the table
															// and add a total
															// row
			} else if (totalRowCount > 0 && value == false) {
				sheet1.clearRange(location.getRow2(), location.getCol1(), location.getRow2(), location.getCol2(),
						(short) 7);
				totalRowCount = 0;
				location.setRow2(location.getRow2() - 1);

			}
		} catch (CellException e) {
			e.printStackTrace();
		}

	}

	public TableStyle getTableBuiltInStyles() {
		return tableStyle;
	}

	public void setTableBuiltInStyles(TableStyle tableStyle) {
		this.tableStyle = tableStyle;
	}

	public ArrayList getColumns() {
		return columns;
	}

	public boolean isColumnStripes() {
		return columnStripes;
	}

	public void setColumnStripes(boolean columnStripes) {
		this.columnStripes = columnStripes;
	}

	public String getTableType() {
		return tableType;
	}

	public void setTableType(String tableType) {
		this.tableType = tableType;
	}

	public String getDisplayName() {
		return displayName;
	}

	public void setDisplayName(String displayName) {
		this.displayName = displayName;
	}

	public int getIndex() {
		return index;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getInsertRowShift() {
		return insertRowShift;
	}

	public void setInsertRowShift(int insertRowShift) {
		this.insertRowShift = insertRowShift;
	}

	public RangeRef getLocation() {
		return location;
	}

	public void setLocation(RangeRef location) {
		this.location = location;
		// A moved range discards the stored filter data.
		AutoFilterStream = null;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public boolean isRowStripes() {
		return rowStripes;
	}

	public void setRowStripes(boolean rowStripes) {
		this.rowStripes = rowStripes;
	}

	public int getTotalRowCount() {
		return totalRowCount;
	}

	public void setTotalRowCount(int totalRowCount) {
		this.totalRowCount = totalRowCount;
	}

	public boolean isTotalRowShown() {
		return totalRowShown;
	}

	public void setTotalRowShown(boolean totalRowShown) {
		this.totalRowShown = totalRowShown;
	}

	public Sheet getWorksheet() {
		return worksheet;
	}

}
