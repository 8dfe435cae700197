package com.mirafen.util;

/**
 * The view side that a formula is parsed, evaluated or shown for, under the name the 003 calc
 * engine uses for com.mirafen.ss.FormulaContext.
 */
public interface FormulaContext extends com.mirafen.ss.FormulaContext {
}
