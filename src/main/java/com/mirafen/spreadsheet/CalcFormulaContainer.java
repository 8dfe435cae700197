package com.mirafen.spreadsheet;

/**
 * A formula held by a conditional format; FormulaCellIterator hands it out as a FormulaHolder.
 */
public interface CalcFormulaContainer extends FormulaHolder
{
}
