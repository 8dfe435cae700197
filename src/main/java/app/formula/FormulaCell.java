package app.formula;

import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A cell that holds a formula of this engine, with the row and column it stands at; its value
 * is the formula's last result.
 */
public class FormulaCell extends SheetCell
{
    /** SheetCell's bit that marks a formula cell. */
    private static final short FORMULA_CELL = 8192;

    public BookReference m_formula;
    public int m_iRow;
    public int m_iCol;

    public FormulaCell(Sheet sheet, SharedCellFormat format, int row, int col, BookReference formula)
    {
        super(sheet, format);
        m_iRow = row;
        m_iCol = col;
        m_formula = formula;
        m_nBits |= FORMULA_CELL;
    }

    public Formula getFormula()
    {
        return m_formula;
    }

    public void setFormula(Formula formula)
    {
        m_formula = (BookReference) formula;
    }

    public int getRow()
    {
        return m_iRow;
    }

    public int getCol()
    {
        return m_iCol;
    }

    /** The cell's new place after a sort moved it; its relative references are offsets from it. */
    @Override
    public void setRC(int row, int col)
    {
        m_iRow = row;
        m_iCol = col;
    }

    /**
     * A copy of the cell (on a copied sheet, or an undo snapshot) is a formula cell at the same
     * place.
     */
    @Override
    public Copyable newInstance(ComputeContext ji)
    {
        if (ji == null || !ji.isUndo())
            return new FormulaCell(ji == null ? null : ((CopyInfo) ji).getDstSheet(), null, m_iRow, m_iCol, null);
        return new FormulaCell(this, ji);
    }

    private FormulaCell(FormulaCell copySource, ComputeContext ji)
    {
        super(copySource, ji);
    }

    /** An undo snapshot, and the undo that restores it, keep a copy of the formula as it stood. */
    @Override
    public void copy(CopySource copySource, ComputeContext ji)
    {
        super.copy(copySource, ji);
        if (ji != null && ji.isUndo() && copySource instanceof FormulaCell)
        {
            FormulaCell source = (FormulaCell) copySource;
            m_formula = source.m_formula == null ? null : (BookReference) source.m_formula.clone((CopyInfo) ji);
            m_iRow = source.m_iRow;
            m_iCol = source.m_iCol;
        }
    }

    /** The copy takes a copy of the formula. */
    @Override
    protected void copyFields(SheetCell copySource, CopyInfo copyInfo)
    {
        super.copyFields(copySource, copyInfo);
        BookReference formula = ((FormulaCell) copySource).m_formula;
        m_formula = formula == null ? null : (BookReference) formula.clone(copyInfo);
    }

    public boolean isArrayFormula()
    {
        return m_formula != null && m_formula.isArrayFormula();
    }
}
