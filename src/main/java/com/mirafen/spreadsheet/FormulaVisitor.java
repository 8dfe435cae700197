package com.mirafen.spreadsheet;

/**
 * Interface for visiting every formula in a workbook.
 */
public interface FormulaVisitor {
    /**
     * Visits every formula in the workbook.
     */
    void visitAllFormulas(boolean includeSharedFormula,
            boolean includeMulti_f, boolean includeM_f, short filter)
            throws InterruptedException;
}
