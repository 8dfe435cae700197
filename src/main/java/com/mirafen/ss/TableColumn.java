/*
 * Describes one column of a Table: its names, its 1-based position in the table and an id, plus
 * calculated and total settings. The total cell is computed from the table's current range on each
 * call, so it follows changes to the range.
 */
package com.mirafen.ss;

import com.mirafen.Marker;
import com.mirafen.RangeRef;

public class TableColumn implements Marker {

	private String name;
	private String uniqueName;
	private String calculatedFormula;
	/**
	 * Parsed formula, set by the Formula overload of setCalculatedFormula; kept apart from the
	 * calculatedFormula text.
	 */
	private Formula formula;
	private String totalRowLabel;
	private String totalsCalculation;
	private int index;
	private Table table;
	public String m_xmlColumnPr;
	private int columnId;

	public TableColumn(String name, int index, Table table, int columnId) {
		this.name = name;
		this.index = index;
		this.table = table;
		this.columnId = columnId;

	}

	public String getCalculatedFormula() {
		return calculatedFormula;
	}

	public void setCalculatedFormula(String calformula) {
		this.calculatedFormula = calformula;
	}

	public void setCalculatedFormula(Formula formula) {
		this.formula = formula;
	}

	public int getId() {
	
		return columnId;
	}

	public void setId(int id) {
		this.columnId = id;
	}

	public int getIndex() {
		return index;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}



	public String getUniqueName() {
		return uniqueName;
	}

	public void setUniqueName(String uniqueName) {
		this.uniqueName = uniqueName;
	}

	/**
	 * Locates the cell of the total row.
	 */
	public RangeRef getTotalCell() {

		RangeRef tb = table.getLocation();
		// index is 1-based: col1 2 with index 3 gives column 4, taken in the range's last row.
		int col = tb.getCol1() + index - 1;
		RangeRef r = new RangeRef(tb.getRow2(), col, tb.getSheet1());
		return r;

	}

	public String getTotalscalculation() {
		return totalsCalculation;
	}

	public void setTotalcalculation(int index) {
		// Stores the enum constant's name; index must lie within AggregateFunction.values().
		this.totalsCalculation = AggregateFunction.values()[index].toString();
	}

	public void setTotalcalculation(String calculation) {
		this.totalsCalculation = calculation;
		RangeRef totalCell = this.getTotalCell();
		Sheet sheet = totalCell.getSheet1();
		if (!"None".equals(calculation)) {
			String subtotalFormula = "=" + "SUBTOTAL(" + calculation + "," + "[" + name + "])";
		}
	}

	public String getTotalRowLabel() {
		return totalRowLabel;
	}

	public void setTotalRowLabel(String totalRowLabel) {

		this.totalRowLabel = totalRowLabel;

	}

}
