/*
 * Exposes a holder's compiled formula and sheet, formula swapping, and change-count tracking.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Sheet;

public interface FormulaHolder
{
  CompiledFormula getFormula();
  Sheet getSheet();
  CompiledFormula swapFormula(CompiledFormula formula);

  public void setLastChangeCount(int lastChangeCount);
  public boolean hasChangeCount();
}
