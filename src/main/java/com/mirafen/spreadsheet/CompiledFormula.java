package com.mirafen.spreadsheet;

import com.mirafen.ss.CalcEngine;
import com.mirafen.ss.Sheet;

import com.mirafen.ss.TArea;

/**
 * A parsed formula, as the calc engine hands it out: the engine's tokens, the range an array
 * formula fills, the sheet and area of a formula that is one reference, and the used mark that
 * the engine's garbage collection reads.
 */
public class CompiledFormula
{
    /**
     * Tokens in the order the engine evaluates them; the engine alone reads them.
     */
    protected Object[] tokens;

    private boolean used;

    private boolean arrayFormula;
    private int arrayRow1;
    private int arrayCol1;
    private int arrayRow2;
    private int arrayCol2;

    /**
     * The sheet a formula that is one reference names; null when the reference names no sheet.
     */
    private Sheet refSheet;
    private boolean reference;
    private int refRow1;
    private int refCol1;
    private int refRow2;
    private int refCol2;

    public CompiledFormula(Object[] tokens)
    {
        this.tokens = tokens;
    }

    public Object[] getTokens()
    {
        return tokens;
    }

    /**
     * Makes this formula one reference to the area on the sheet; a null sheet means the sheet
     * that evaluates the formula.
     */
    public void setReference(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        reference = true;
        refSheet = sheet;
        refRow1 = Math.min(row1, row2);
        refCol1 = Math.min(col1, col2);
        refRow2 = Math.max(row1, row2);
        refCol2 = Math.max(col1, col2);
    }

    /**
     * Marks the formula as used, so that the engine's garbage collection keeps what it refers to.
     */
    public void setUsed()
    {
        used = true;
    }

    public void setUnused()
    {
        used = false;
    }

    public boolean isUsed()
    {
        return used;
    }

    public boolean isArrayFormula()
    {
        return arrayFormula;
    }

    /**
     * Makes this an array formula that fills the range.
     */
    public void setArrayRange(CalcEngine engine, int row1, int col1, int row2, int col2)
    {
        arrayFormula = true;
        arrayRow1 = Math.min(row1, row2);
        arrayCol1 = Math.min(col1, col2);
        arrayRow2 = Math.max(row1, row2);
        arrayCol2 = Math.max(col1, col2);
    }

    public int getArrayRow1()
    {
        return arrayRow1;
    }

    public int getArrayCol1()
    {
        return arrayCol1;
    }

    public int getArrayRow2()
    {
        return arrayRow2;
    }

    public int getArrayCol2()
    {
        return arrayCol2;
    }

    /**
     * Whether the formula ends in a call of HYPERLINK, so that its cell is a link.
     */
    public boolean isHyperlink()
    {
        Object last = null;
        for (Object t = tokens != null && tokens.length > 0 ? tokens[0] : null; t instanceof formula.Token; t = ((formula.Token) t).m_next)
            last = t;
        return last instanceof formula.FunctionToken
                && "HYPERLINK".equals(((formula.FunctionToken) last).getFunction().m_name);
    }

    public boolean isReference()
    {
        return reference;
    }

    /**
     * The sheet that a 3-D reference names, or null.
     */
    public Sheet get3dSheet()
    {
        return reference ? refSheet : null;
    }

    /**
     * Sets area to the range the formula refers to. False, with area left alone, when the formula
     * is not one reference.
     */
    public boolean getRange(TArea area)
    {
        if (!reference)
            return false;
        area.set(refRow1, refCol1, refRow2, refCol2);
        return true;
    }

    /**
     * A copy for another place. Copied between books, a 3-D reference moves to the sheet with the
     * same number in the destination book.
     */
    public CompiledFormula clone(CopyContext info)
    {
        CompiledFormula copy = newCopy();
        copy.used = used;
        copy.arrayFormula = arrayFormula;
        copy.arrayRow1 = arrayRow1;
        copy.arrayCol1 = arrayCol1;
        copy.arrayRow2 = arrayRow2;
        copy.arrayCol2 = arrayCol2;
        copy.reference = reference;
        copy.refSheet = refSheet;
        copy.refRow1 = refRow1;
        copy.refCol1 = refCol1;
        copy.refRow2 = refRow2;
        copy.refCol2 = refCol2;
        if (refSheet != null && info != null && info.isCopyBetweenBooks() && info.getDstBook() != null)
        {
            Sheet moved = info.getDstBook().getSheetImpl(refSheet.getSheetNumber());
            if (moved != null)
                copy.refSheet = moved;
        }
        // The engine's tokens are copied one by one, so that the copy's can change apart.
        if (copy.tokens != null && copy.tokens.length > 0 && copy.tokens[0] instanceof formula.Token)
        {
            formula.Token last = null;
            for (formula.Token t = (formula.Token) tokens[0]; t != null; t = t.m_next)
            {
                formula.Token c = t.clone(info);
                if (last == null)
                    copy.tokens[0] = c;
                else
                    last.m_next = c;
                last = c;
            }
        }
        return copy;
    }

    /**
     * The new instance clone fills; a subclass that holds more returns its own kind.
     */
    protected CompiledFormula newCopy()
    {
        return new CompiledFormula(tokens == null ? null : tokens.clone());
    }
}
