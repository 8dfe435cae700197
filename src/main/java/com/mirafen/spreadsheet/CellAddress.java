package com.mirafen.spreadsheet;

/**
 * A changeable cell address. The fields are public: TArea and the axis helpers read them directly.
 */
public class CellAddress extends CellRef
{
    public int row;
    public int col;

    public CellAddress()
    {
    }

    public CellAddress(int row, int col)
    {
        this.row = row;
        this.col = col;
    }

    public CellAddress(CellRef other)
    {
        this(other.getRow(), other.getCol());
    }

    public int getRow()
    {
        return row;
    }

    public int getCol()
    {
        return col;
    }

    public void setRow(int row)
    {
        this.row = row;
    }

    public void setCol(int col)
    {
        this.col = col;
    }

    public void set(int row, int col)
    {
        this.row = row;
        this.col = col;
    }

    public void copy(CellRef other)
    {
        set(other.getRow(), other.getCol());
    }

    /** Moves the row by offset and returns the new row. */
    public int addRow(int offset)
    {
        return row += offset;
    }

    /** Moves the column by offset and returns the new column. */
    public int addCol(int offset)
    {
        return col += offset;
    }

    public int incRow()
    {
        return ++row;
    }

    public int incCol()
    {
        return ++col;
    }

    public int decRow()
    {
        return --row;
    }

    public int decCol()
    {
        return --col;
    }

    /** Takes the other address off this one, row from row and column from column. */
    public void subtract(CellRef other)
    {
        row -= other.getRow();
        col -= other.getCol();
    }

    /** Sets this to the difference of two addresses, a less b. */
    public void subtract(CellRef a, CellRef b)
    {
        set(a.getRow() - b.getRow(), a.getCol() - b.getCol());
    }

    public CellAddress cloneTCell()
    {
        return new CellAddress(row, col);
    }

    public String toString()
    {
        return "R" + (row + 1) + "C" + (col + 1);
    }
}
