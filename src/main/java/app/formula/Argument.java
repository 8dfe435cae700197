package app.formula;

import com.mirafen.ss.Book;
import com.mirafen.ss.FormulaResult;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.CellValue;
import com.mirafen.util.DS;
import com.mirafen.util.CellValueMatrix;

/**
 * One slot of the evaluation stack. Besides a cell value it holds a reference to cells of one
 * sheet (eRef), the same cells on a span of sheets (e3DRef), an array (eArray, in m_rwArray, or
 * read only in m_roArray) or a function (eFunction). getNext is the slot above, the next argument
 * of a call.
 */
public class Argument extends FormulaResult
{
    public static final byte eRef = 11;
    public static final byte e3DRef = 12;
    public static final byte eArray = 10;
    public static final byte eROArray = 13;
    public static final byte eFunction = 14;

    public Sheet m_sheet;
    public Book m_book;
    public int m_firstSheet;
    public int m_lastSheet;
    public CellValueMatrix m_roArray;
    public CellValueMatrix m_rwArray;
    public FuncToken m_func;
    Argument m_nextArg;
    Argument m_prevArg;
    int m_nVal;

    public Argument getNext()
    {
        return m_nextArg;
    }

    public void setReference(Sheet sheet, int row1, int col1, int row2, int col2)
    {
        super.setReference(sheet, row1, col1, row2, col2);
        m_eType = eRef;
        m_sheet = sheet;
    }

    public void set3DReference(Book book, int firstSheet, int row1, int col1, int lastSheet, int row2, int col2)
    {
        setReference(book.getSheetImpl(Math.min(firstSheet, lastSheet)), row1, col1, row2, col2);
        m_eType = e3DRef;
        m_book = book;
        m_firstSheet = Math.min(firstSheet, lastSheet);
        m_lastSheet = Math.max(firstSheet, lastSheet);
    }

    /**
     * Makes the value a function, as a defined name that stands for an add-in does.
     */
    public void setValue(FuncToken func)
    {
        clearReference();
        m_func = func;
        m_eType = eFunction;
    }

    public boolean isCell()
    {
        return m_eType == eRef && getRow1() == getRow2() && getCol1() == getCol2();
    }

    public boolean isArea()
    {
        return m_eType == eRef && !isCell();
    }

    public boolean isArea3d()
    {
        return m_eType == e3DRef;
    }

    public boolean isRegion()
    {
        return m_eType == eRef || m_eType == e3DRef;
    }

    public boolean isROArray()
    {
        return m_eType == eROArray;
    }

    public boolean isEitherArray()
    {
        return m_eType == eArray || m_eType == eROArray;
    }

    public int getRowCount()
    {
        if (isRegion())
            return getRow2() - getRow1() + 1;
        return isEitherArray() ? array().getRowCount() : 1;
    }

    public int getColCount()
    {
        if (isRegion())
            return getCol2() - getCol1() + 1;
        return isEitherArray() ? array().getColCount() : 1;
    }

    private CellValueMatrix array()
    {
        return m_eType == eArray ? m_rwArray : m_roArray;
    }

    public boolean getArea(TArea area)
    {
        if (!isRegion())
            return false;
        area.set(getRow1(), getCol1(), getRow2(), getCol2());
        return true;
    }

    /**
     * True for a reference; anything else becomes #VALUE! unless it is an error already.
     */
    public boolean checkRange()
    {
        if (isRegion())
            return true;
        if (!isError())
            setError((short) 3);
        return false;
    }

    /**
     * Makes a reference a plain value, as checkOperand does; an empty cell reads as 0.
     */
    public void checkValue(EvalState evalState)
    {
        boolean region = isRegion();
        checkOperand(evalState);
        if (region && isEmpty())
            setValue(0.0);
    }

    /**
     * Makes a reference a plain value: a single cell gives its value, a cell of a range in the
     * formula's row or column the value there, anything else #VALUE!. An empty cell stays empty,
     * which an operator takes as 0, "" or FALSE.
     */
    public void checkOperand(EvalState evalState)
    {
        if (!isRegion())
        {
            if (isEitherArray())
                copy(array().getValue(0, 0));
            return;
        }
        int row = getRow1(), col = getCol1();
        boolean oneCell = getRow1() == getRow2() && getCol1() == getCol2()
            && (m_eType == eRef || m_firstSheet == m_lastSheet);
        if (!oneCell)
        {
            if (getCol1() == getCol2() && evalState.m_iRow >= getRow1() && evalState.m_iRow <= getRow2())
                row = evalState.m_iRow;
            else if (getRow1() == getRow2() && evalState.m_iCol >= getCol1() && evalState.m_iCol <= getCol2())
                col = evalState.m_iCol;
            else
            {
                setError((short) 3);
                return;
            }
        }
        Sheet sheet = m_sheet;
        clearReference();
        sheet.getValue(row, col, this);
    }

    /**
     * Sets m_roArray to the value's elements: the array itself, the cells a reference covers, or
     * one element holding a plain value.
     */
    public void checkROArray()
    {
        if (isEitherArray())
        {
            if (m_eType == eArray)
                m_roArray = m_rwArray;
            return;
        }
        CellValueMatrix values = new CellValueMatrix();
        if (isRegion())
        {
            int rows = getRowCount(), cols = getColCount();
            values.setSize(rows, cols);
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    m_sheet.getValue(getRow1() + r, getCol1() + c, values.getValue(r, c));
        }
        else
        {
            values.setSize(1, 1);
            values.getValue(0, 0).copy((CellValue) this);
        }
        m_roArray = values;
    }

    public void makeRWArray(int rows, int cols)
    {
        if (m_rwArray == null || m_rwArray == m_roArray)
            m_rwArray = new CellValueMatrix();
        m_rwArray.setSize(rows, cols);
        clearReference();
        m_eType = eArray;
    }

    public void copy(Argument other)
    {
        super.copy(other);
        m_eType = other.m_eType;
        m_sheet = other.m_sheet;
        m_book = other.m_book;
        m_firstSheet = other.m_firstSheet;
        m_lastSheet = other.m_lastSheet;
        m_roArray = other.m_roArray;
        m_func = other.m_func;
        if (other.m_eType == eArray)
        {
            if (m_rwArray == null || m_rwArray == other.m_rwArray)
                m_rwArray = new CellValueMatrix();
            m_rwArray.copy(other.m_rwArray);
        }
    }

    public void copy(DS value)
    {
        clearReference();
        super.copy((CellValue) value);
    }
}
