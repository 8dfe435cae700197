package com.mirafen.ss;

import com.mirafen.util.CellGroup;
import com.mirafen.util.ComputeContext;

import java.util.ArrayList;

/**
 * A range of cells that may span several sheets and several areas: the selected range of a view,
 * the range an edit or a copy works on, the region an undo restores. The areas are the same on
 * every sheet of the range. Getters such as getRow1 read the first area.
 */
public class LockResult implements AreaSet
{
    private final CellGroup group;
    private final ArrayList<Sheet> sheets = new ArrayList<Sheet>();
    private final Region areas = new Region();

    public LockResult(CellGroup group)
    {
        this.group = group;
    }

    /**
     * An empty range on one sheet.
     */
    public LockResult(Sheet sheet)
    {
        this(sheet.getGroup());
        sheets.add(sheet);
    }

    /**
     * A range of one area on one sheet.
     */
    public LockResult(Sheet sheet, TAreaConst area)
    {
        this(sheet.getGroup());
        sheets.add(sheet);
        areas.add(area);
    }

    /**
     * The sheets and areas of a range that the API hands in, as a model range.
     */
    public static LockResult fromAPI(SelectionRange range)
    {
        try
        {
            LockResult result = new LockResult(range.getSheetCount() > 0 ? range.getSheet(0).getGroup() : null);
            for (int i = 0; i < range.getSheetCount(); i++)
            {
                result.add(range.getSheet(i));
            }
            for (int i = 0; i < range.getAreaCount(); i++)
            {
                SelectionRange area = range.getArea(i);
                result.add(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            }
            return result;
        }
        catch (com.mirafen.CellException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    public CellGroup getGroup()
    {
        return group;
    }

    // ---- sheets

    public void add(Sheet sheet)
    {
        if (!sheets.contains(sheet))
        {
            sheets.add(sheet);
        }
    }

    public void clearSheets()
    {
        sheets.clear();
    }

    public int getSheetCount()
    {
        return sheets.size();
    }

    public Sheet getSheet(int index)
    {
        return sheets.get(index);
    }

    /**
     * The first sheet, or null when the range has none.
     */
    public Sheet getSheet()
    {
        return sheets.isEmpty() ? null : sheets.get(0);
    }

    public Sheet[] getSheets()
    {
        return sheets.toArray(new Sheet[sheets.size()]);
    }

    // ---- areas

    public TArea add(int row, int col)
    {
        return areas.add(row, col, row, col);
    }

    public TArea add(int row1, int col1, int row2, int col2)
    {
        return areas.add(row1, col1, row2, col2);
    }

    public TArea add(TAreaConst area)
    {
        return areas.add(area);
    }

    public void clearAreas()
    {
        areas.clear();
    }

    /**
     * Empties both the sheets and the areas.
     */
    public void clear()
    {
        clearSheets();
        clearAreas();
    }

    public int getAreaCount()
    {
        return areas.getAreaCount();
    }

    public TAreaConst getAreaConst(int index)
    {
        return areas.getAreaConst(index);
    }

    public TArea getArea(int index)
    {
        return areas.getArea(index);
    }

    /**
     * Copies area index into out and returns out.
     */
    public TArea getArea(int index, TArea out)
    {
        out.copy(getAreaConst(index));
        return out;
    }

    public TArea.Array getAreas()
    {
        return areas.getAreas();
    }

    public Region getRegion()
    {
        return areas;
    }

    private TArea first()
    {
        return areas.getArea(0);
    }

    public int getRow1()
    {
        return first().getRow1();
    }

    public int getCol1()
    {
        return first().getCol1();
    }

    public int getRow2()
    {
        return first().getRow2();
    }

    public int getCol2()
    {
        return first().getCol2();
    }

    public int getNrRows()
    {
        return first().getNrRows();
    }

    public int getNrCols()
    {
        return first().getNrCols();
    }

    public void setRow1(int row)
    {
        first().setRow1(row);
    }

    public void setCol1(int col)
    {
        first().setCol1(col);
    }

    public void setRow2(int row)
    {
        first().setRow2(row);
    }

    public void setCol2(int col)
    {
        first().setCol2(col);
    }

    /**
     * Makes the range the one area given, on the sheets it has.
     */
    public void set(int row1, int col1, int row2, int col2)
    {
        areas.set(row1, col1, row2, col2);
    }

    /**
     * True for one area of one cell.
     */
    public boolean isSingleCell()
    {
        return areas.getAreaCount() == 1 && first().isSingleCell();
    }

    /**
     * Takes over the sheets and areas of another range. A sheet that the context has copied is
     * replaced by its copy.
     */
    public void copy(LockResult source, ComputeContext context)
    {
        clear();
        for (int i = 0; i < source.getSheetCount(); i++)
        {
            Sheet sheet = source.getSheet(i);
            Object copy = context != null ? context.getDstCopy(sheet) : null;
            add(copy instanceof Sheet ? (Sheet) copy : sheet);
        }
        for (int i = 0; i < source.getAreaCount(); i++)
        {
            add(source.getAreaConst(i));
        }
    }
}
