package com.mirafen.spreadsheet;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.ConditionalFormat;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.NB;
import com.mirafen.ss.ShapeWrapper;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;

/**
 * Iterates through the formulas of a sheet: first the cell formulas, then the
 * formulas of the conditional formats and finally those of the shapes.
 */
public final class FormulaCellIterator
{
    private Sheet sheet;
    private boolean cellsOnly;
    private int lastCol = -1;
    private int lastRow = -1;
    private int formatCount = -1;
    private int objectCount = -1;
    private int row;
    private int col;
    private CellArray currentRow;
    private int formatIndex;
    /**
     * Position inside one conditional format: slot 1 yields m_formula1 and slot 2 m_formula2. Any
     * value of 2 or more means nothing is pending, so the next step moves to the next format.
     */
    private int formulaSlot;
    private int objectIndex;
    private NB objectRegion;
    private ConditionalFormat objectFormat;
    private int shapeCount = -1;
    private int formulaCount = -1;
    private int shapeIndex;
    private int formulaIndex;
    private ShapeWrapper shapeObject;
    private FormulaContainer formulaHolder;
    private SheetCell cell;

    public FormulaCellIterator()
    {
    }

    /**
     * The container of the formula that is the current object of iteration. This 
     * can be a cell, condition format object or a shape
     *
     * @return formula container
     */
    public FormulaContainer getFormulaContainer()
    {
        return formulaHolder;
    }

    public SheetCell getCell()
    {
        return cell;
    }

    /**
     * The row of the cell formula that is the current object of iteration.
     *
     * @return row in the sheet
     */
    public int getRow()
    {
        return row;
    }

    /**
     * The column of the cell formula that is the current object of iteration.
     *
     * @return column in the sheet
     */
    public int getCol()
    {
        return col;
    }

    /**
     * All cursors start at -1, so the first next() loads row 0 before reading any cell. Returns
     * whether the sheet has any formula at all.
     */
    public boolean first(Sheet sheet, boolean cellsOnly)
    {
        this.sheet = sheet;
        this.cellsOnly = cellsOnly;
        this.col = -1;
        this.lastCol = -1;
        this.row = -1;
        this.lastRow = sheet.getRow2();
        this.objectIndex = -1;
        this.objectCount = sheet.getConditionalFormatInfoCount();
        this.formatIndex = -1;
        this.formatCount = -1;
        this.formulaSlot = 2;
        this.shapeIndex = -1;
        // Without a drawing the shape phase has nothing to visit.
        this.shapeCount = sheet.hasDrawing() ? sheet.getDrawingImpl().getShapeCount() : 0;
        this.formulaIndex = -1;
        this.formulaCount = -1;
        return next();
    }

    /**
     * Goes to the next sheet formula in this iteration.
     *
     * @return true if a further formula was found and is now the current one; otherwise, false.
     */
    public boolean next()
    {
        // Phases run in order: cells, conditional formats, shapes. A finished phase leaves its
        // cursor past its end, so later calls drop straight to the next phase.
        if (row <= lastRow)
        {
            // sheet cells first
            while (true)
            {
                if (++col <= lastCol)
                {
                    SheetCell rowCell = currentRow.getCell(col);
                    if (rowCell != null && rowCell.isFormula())
                    {
                        this.cell = rowCell;
                        formulaHolder = (FormulaContainer) rowCell;
                        return true;
                    }
                    continue;
                }

                if (++row > lastRow)
                {
                    break;
                }
                currentRow = sheet.getRow(row);
                // A missing row leaves lastCol from the previous row, but col is already past it,
                // so the loop moves on to the next row.
                if (currentRow != null)
                {
                    lastCol = currentRow.getColCount() - 1;
                    col = -1;
                }
            }
        }

        // cell is null for conditional format and shape formulas. Only getFormulaContainer
        // identifies those.
        this.cell = null;
        // With cellsOnly, both later phases are skipped and iteration ends after the cells.
        if (!cellsOnly)
        {
            // formulas of the conditional formats
            if (objectIndex < objectCount)
            {
                while (true)
                {
                    if (formatIndex < formatCount)
                    {
                        while (true)
                        {
                            if (++formulaSlot <= 2)
                            {
                                ConditionalFormat.CalcFormulaContainerImpl impl = formulaSlot != 1
                                        ? objectFormat.m_formula2 : objectFormat.m_formula1;
                                if (impl != null)
                                {
                                    formulaHolder = impl;
                                    return true;
                                }
                                continue;
                            }

                            if (++formatIndex >= formatCount)
                            {
                                break;
                            }
                            objectFormat = objectRegion.getConditionalFormat(formatIndex);
                            // A null format leaves formulaSlot past 2, so the next pass advances
                            // to the following format.
                            if (objectFormat != null)
                            {
                                formulaSlot = 0;
                            }
                        }
                    }

                    if (++objectIndex >= objectCount)
                    {
                        break;
                    }
                    objectRegion = sheet.getConditionalFormatInfo(objectIndex);
                    // A null region keeps formatIndex at or past formatCount, so the region is
                    // passed over.
                    if (objectRegion != null)
                    {
                        formatCount = objectRegion.getConditionalFormatCount();
                        formatIndex = -1;
                        formulaSlot = 2;
                    }
                }
            }

            // formulas of the shapes
            if (shapeIndex < shapeCount)
            {
                while (true)
                {
                    if (++formulaIndex < formulaCount)
                    {
                        FormulaContainer holder = shapeObject.getFormulaContainer(formulaIndex);
                        if (holder != null)
                        {
                            formulaHolder = holder;
                            return true;
                        }
                        continue;
                    }

                    if (++shapeIndex >= shapeCount)
                    {
                        // The shape phase is last, so running out of shapes ends the whole
                        // iteration.
                        return false;
                    }

                    ShapeImpl shapeImpl = sheet.getDrawingImpl().getShapeImpl(shapeIndex);
                    // A null shape or m_cd leaves formulaIndex at or past formulaCount, so the
                    // shape is skipped.
                    if (shapeImpl != null)
                    {
                        shapeObject = shapeImpl.m_cd;
                        if (shapeObject != null)
                        {
                            formulaCount = shapeObject.getFormulaCount();
                            formulaIndex = -1;
                        }
                    }
                }
            }
        }
        return false;
    }
}
