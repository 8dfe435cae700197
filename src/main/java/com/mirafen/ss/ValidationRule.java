package com.mirafen.ss;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.SharedFormatBase;

/**
 * A data validation rule that cell formats share through the book's rule table: the formula an
 * entry must satisfy and the message shown when it does not. The book's rule 0 is the empty rule
 * of cells without validation.
 */
public class ValidationRule extends SharedFormatBase implements FormulaContainer
{
    /** The condition an entry must meet; null for no validation. */
    public Formula m_formula;

    /** The text shown when an entry fails, or null for the default message. */
    public String errorMessage;

    /** The title of the box that shows the error, or null for the default title. */
    public String errorTitle;

    public ValidationRule()
    {
    }

    /**
     * The rule's formula as text, as it reads for the cell at row and col; empty for no rule.
     */
    public String getFormulaText(Book book, int row, int col, LocaleInfo locale)
    {
        if (m_formula == null)
            return "";
        return book.getCalcEngine().unparse(m_formula, book, (Sheet) null, row, col, locale).toString();
    }

    public Formula getFormula()
    {
        return m_formula;
    }

    /**
     * A rule belongs to the book, not to a sheet. Like a conditional format's formula it keeps no
     * change count.
     */
    public Sheet getSheet()
    {
        return null;
    }

    public Formula swapFormula(Formula formula)
    {
        Formula old = m_formula;
        m_formula = formula;
        return old;
    }

    public boolean hasChangeCount()
    {
        return false;
    }

    public void setLastChangeCount(int changeCount)
    {
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new ValidationRule();
    }

    @Override
    public void sharedCopy(CopySource source, ComputeContext context)
    {
        ValidationRule rule = (ValidationRule) source;
        m_formula = rule.m_formula;
        errorMessage = rule.errorMessage;
        errorTitle = rule.errorTitle;
    }

    @Override
    public int compare(CopySource other, ComputeContext context)
    {
        return equals(other) ? 0 : 1;
    }

    @Override
    public boolean equals(Object other)
    {
        if (other == this)
            return true;
        if (!(other instanceof ValidationRule))
            return false;
        ValidationRule rule = (ValidationRule) other;
        return (m_formula == null ? rule.m_formula == null : m_formula.equals(rule.m_formula))
                && (errorMessage == null ? rule.errorMessage == null : errorMessage.equals(rule.errorMessage))
                && (errorTitle == null ? rule.errorTitle == null : errorTitle.equals(rule.errorTitle));
    }

    @Override
    public int hashCode()
    {
        return (m_formula != null ? m_formula.hashCode() : 0) * 31 + (errorMessage != null ? errorMessage.hashCode() : 0);
    }
}
