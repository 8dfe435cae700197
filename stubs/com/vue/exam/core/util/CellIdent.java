/*
 * Stand-in for the host program's own class (the exam-delivery program that loads this
 * spreadsheet component). It is not part of the component: written from its callers in
 * SpreadsheetAdapterMirafen and SpreadsheetAdapterListener only.
 *
 * A cell identifier in A1 style ("B7"): column letters and a 1-based row number. getRowNum and
 * getColNum give the 0-based row and column that the adapter hands to the view.
 */
package com.vue.exam.core.util;

public class CellIdent
{
    private final String ident;
    private final int rowNum;
    private final int colNum;

    public CellIdent(String ident)
    {
        this.ident = ident.trim().toUpperCase();
        int i = 0;
        int col = 0;
        while (i < this.ident.length() && Character.isLetter(this.ident.charAt(i)))
        {
            col = col * 26 + (this.ident.charAt(i) - 'A' + 1);
            i++;
        }
        if (i == 0 || i == this.ident.length())
        {
            throw new IllegalArgumentException("Not a cell identifier: " + ident);
        }
        this.colNum = col - 1;
        this.rowNum = Integer.parseInt(this.ident.substring(i)) - 1;
    }

    public String getIdent()
    {
        return ident;
    }

    public int getRowNum()
    {
        return rowNum;
    }

    public int getColNum()
    {
        return colNum;
    }

    @Override
    public boolean equals(Object o)
    {
        return o instanceof CellIdent && ((CellIdent) o).ident.equals(ident);
    }

    @Override
    public int hashCode()
    {
        return ident.hashCode();
    }

    @Override
    public String toString()
    {
        return ident;
    }
}
