package com.mirafen.util;

/**
 * The view side that a formula is parsed, evaluated or shown for, under the name
 * com.mirafen.spreadsheet.CalcEngine uses for com.mirafen.ss.FormulaContext.
 */
public interface FormulaContext extends com.mirafen.ss.FormulaContext {
}
