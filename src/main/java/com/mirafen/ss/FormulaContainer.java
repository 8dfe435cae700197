/*
 * Holds a sheet's formula, swappable in place, with optional change-count tracking.
 */
package com.mirafen.ss;

public interface FormulaContainer
{
	Formula getFormula();
	Sheet getSheet();
	
	Formula swapFormula(Formula newFormula);
	
	boolean hasChangeCount();
	void setLastChangeCount(int value);
}
