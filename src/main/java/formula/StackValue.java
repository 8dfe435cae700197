package formula;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.ss.Book;
import com.mirafen.ss.LockResult;
import com.mirafen.spreadsheet.RangeValue;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.Region;
import com.mirafen.ss.TArea;
import com.mirafen.util.Array;
import com.mirafen.util.CellArray;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ValueArray;

/**
 * One slot of the evaluator's stack. Besides the cell value types it holds an array (eArray, in
 * m_rwArray), a reference to cells of one sheet (eReference) or to the same cells on a span of
 * sheets (e3DReference). m_roArray is the read view that checkROArray makes of any of them.
 */
public class StackValue extends CellValue implements RangeValue {
    public static final byte eArray = 10;
    public static final byte eReference = 11;
    public static final byte e3DReference = 12;

    public void setReference(Sheet sheet, int row1, int col1, int row2, int col2) {
        m_eType = eReference;
        m_sheet = sheet;
        m_book = null;
        m_row1 = Math.min(row1, row2);
        m_col1 = Math.min(col1, col2);
        m_row2 = Math.max(row1, row2);
        m_col2 = Math.max(col1, col2);
    }

    public void set3DReference(Book book, int firstSheet, int row1, int col1, int lastSheet, int row2, int col2) {
        setReference(null, row1, col1, row2, col2);
        m_eType = e3DReference;
        m_book = book;
        m_firstSheet = Math.min(firstSheet, lastSheet);
        m_lastSheet = Math.max(firstSheet, lastSheet);
    }

    public boolean isReference() {
        return m_eType == eReference || m_eType == e3DReference;
    }

    public boolean isArray() {
        return m_eType == eArray;
    }

    public void setZero() {
        setValue(0.0);
    }

    /**
     * Makes the value a writable array of the size, every element empty.
     */
    public void makeRWArray(int rows, int cols) {
        if (m_rwArray == null)
            m_rwArray = new ValueArray();
        m_rwArray.setSize(rows, cols);
        for (int row = 0; row < rows; row++) {
            CellValue[] values = m_rwArray.getRow(row);
            for (int col = 0; col < cols; col++)
                values[col].setEmpty();
        }
        m_eType = eArray;
    }

    /**
     * Sets m_roArray to the value's elements: the array itself, the cells a reference covers (on
     * the first sheet of a span), or one element holding a plain value.
     */
    public void checkROArray() {
        if (m_eType == eArray) {
            m_roArray = m_rwArray;
            return;
        }
        if (m_scratch == null)
            m_scratch = new ValueArray();
        if (isReference()) {
            Sheet sheet = m_eType == eReference ? m_sheet : m_book.getSheetImpl(m_firstSheet);
            // A whole row or column is read only as far as the sheet holds cells.
            int row2 = m_row2 - m_row1 > 0xFFFF ? Math.max(m_row1, Math.min(m_row2, sheet.getLastRow())) : m_row2;
            int col2 = m_col2 - m_col1 > 0xFF ? Math.max(m_col1, Math.min(m_col2, sheet.getLastCol())) : m_col2;
            int rows = row2 - m_row1 + 1;
            int cols = col2 - m_col1 + 1;
            m_scratch.setSize(rows, cols);
            for (int row = 0; row < rows; row++) {
                CellValue[] values = m_scratch.getRow(row);
                for (int col = 0; col < cols; col++)
                    sheet.getValue(m_row1 + row, m_col1 + col, values[col]);
            }
        } else {
            m_scratch.setSize(1, 1);
            m_scratch.getValue(0, 0).copy(this);
        }
        m_roArray = m_scratch;
    }

    /**
     * Makes the value a writable array holding what checkROArray reads.
     */
    public void checkRWArray() {
        checkROArray();
        if (m_roArray != m_rwArray) {
            if (m_rwArray == null)
                m_rwArray = new ValueArray();
            m_rwArray.copy(m_roArray);
        }
        m_roArray = m_rwArray;
        m_eType = eArray;
    }

    /**
     * Makes a range or literal operand a writable array, as functions that change their operand
     * in place need.
     */
    public void checkArrayRange() {
        checkRWArray();
    }

    /**
     * Whether some element of the value is a logical or number that counts as false, so that an
     * IF over it needs its false branch too.
     */
    public boolean specialIsAnyFalse() {
        checkROArray();
        for (int row = m_roArray.getRowCount(); row-- > 0; ) {
            CellValue[] values = m_roArray.getRow(row);
            for (int col = m_roArray.getColCount(); col-- > 0; ) {
                CellValue value = values[col];
                if ((value.isLogical() || value.isNumber()) && !value.getLogical())
                    return true;
            }
        }
        return false;
    }

    /**
     * The value of one element, for a scalar the value itself.
     */
    public CellValue getElement(int row, int col) {
        checkROArray();
        int rows = m_roArray.getRowCount(), cols = m_roArray.getColCount();
        if ((row >= rows && rows != 1) || (col >= cols && cols != 1)) {
            CellValue error = new CellValue();
            error.setError((short) 7);
            return error;
        }
        return m_roArray.getValue(rows == 1 ? 0 : row, cols == 1 ? 0 : col);
    }

    // ---- RangeValue: what the model reads of a formula's result ----

    public int getRow1() {
        return isReference() ? m_row1 : 0;
    }

    public int getCol1() {
        return isReference() ? m_col1 : 0;
    }

    public int getRow2() {
        return isReference() ? m_row2 : getRowCount() - 1;
    }

    public int getCol2() {
        return isReference() ? m_col2 : getColCount() - 1;
    }

    public int getRowCount() {
        if (isReference())
            return m_row2 - m_row1 + 1;
        return m_eType == eArray ? m_rwArray.getRowCount() : 1;
    }

    public int getColCount() {
        if (isReference())
            return m_col2 - m_col1 + 1;
        return m_eType == eArray ? m_rwArray.getColCount() : 1;
    }

    public Sheet getSheet() {
        if (m_eType == eReference)
            return m_sheet;
        return m_eType == e3DReference ? m_book.getSheetImpl(m_firstSheet) : null;
    }

    /**
     * The first element's value; a plain value gives itself.
     */
    public void getValue(CellValue v) {
        v.copy(getElement(0, 0));
    }

    /**
     * The number of points of a chart series over the value: every element.
     */
    public int getDataPointCount(boolean arrayHorizontal, boolean fullRange) {
        return getRowCount() * getColCount();
    }

    /**
     * Point n, counted along the rows when arrayHorizontal is set, else down the columns.
     */
    public CellValue getDataPoint(int nPoint, boolean arrayHorizontal, boolean fullRange) {
        int rows = getRowCount(), cols = getColCount();
        return arrayHorizontal ? getElement(nPoint / cols, nPoint % cols) : getElement(nPoint % rows, nPoint / rows);
    }

    /**
     * A point is hidden when its row or column is hidden on the sheet.
     */
    public boolean isDataPointVisible(int nPoint) {
        Sheet sheet = getSheet();
        if (sheet == null)
            return true;
        int rows = getRowCount();
        return sheet.getRowHeight(m_row1 + nPoint % rows) > 0 && sheet.getColWidth(m_col1 + nPoint / rows) > 0;
    }

    /**
     * Whether the value spans several rows and several columns, as category labels in levels.
     */
    public boolean isMultipleLevels(boolean fullRange) {
        return getRowCount() > 1 && getColCount() > 1;
    }

    /**
     * Adds to arrays the points of level nLevel: its row when arrayHorizontal is set, else its
     * column.
     */
    public void getMultiLevelDataPoints(Array arrays, int nLevel, boolean arrayHorizontal, boolean fullRange) {
        int count = arrayHorizontal ? getColCount() : getRowCount();
        for (int i = 0; i < count; i++) {
            CellValue point = new CellValue();
            point.copy(arrayHorizontal ? getElement(nLevel, i) : getElement(i, nLevel));
            arrays.add(point);
        }
    }

    /**
     * Writes text into the one cell the value refers to.
     */
    public void putDataPoint(CharBuffer b) throws CellException {
        Sheet sheet = checkCell();
        sheet.setText(m_row1, m_col1, b.toString());
    }

    public void putDataPoint(double f) throws CellException {
        Sheet sheet = checkCell();
        sheet.setNumber(m_row1, m_col1, f);
    }

    private Sheet checkCell() throws CellException {
        if (!isCell())
            throw new CellException((short) 7);
        return getSheet();
    }

    /**
     * Sets reg to the referenced area; getSheet tells its sheet.
     */
    public boolean getRegion(Region reg) {
        if (!isReference())
            return false;
        reg.clear();
        reg.add(m_row1, m_col1, m_row2, m_col2);
        return true;
    }

    public Region getRegion() {
        Region region = new Region();
        return getRegion(region) ? region : null;
    }

    public boolean getRange(LockResult sel) {
        if (!isReference())
            return false;
        sel.clear();
        sel.add(getSheet());
        sel.add(m_row1, m_col1, m_row2, m_col2);
        return true;
    }

    public boolean getArea(TArea grArea) {
        if (!isReference())
            return false;
        grArea.set(m_row1, m_col1, m_row2, m_col2);
        return true;
    }

    public RangeRef getRangeRef() {
        return isReference() ? new RangeRef(m_row1, m_col1, m_row2, m_col2) : null;
    }

    /**
     * The elements as checkROArray reads them; the arrays of stack values are all made as
     * ValueArray.
     */
    public ValueArray getROArray() {
        checkROArray();
        return (ValueArray) m_roArray;
    }

    public ValueArray getEitherArray() {
        return getROArray();
    }

    public double getNumber() {
        return isReference() || m_eType == eArray ? getElement(0, 0).m_nNumber : m_nNumber;
    }

    public void getText(CharBuffer b) {
        if (isReference() || m_eType == eArray)
            getElement(0, 0).getText(b);
        else
            super.getText(b);
    }

    public boolean isTrue() {
        return getElement(0, 0).getLogical();
    }

    public boolean isArea() {
        return m_eType == eReference && !isCell();
    }

    public boolean isRegion() {
        return isReference();
    }

    public boolean isCell() {
        return m_eType == eReference && m_row1 == m_row2 && m_col1 == m_col2;
    }

    public boolean isROArray() {
        return false;
    }

    public boolean isRWArray() {
        return m_eType == eArray;
    }

    public boolean isEitherArray() {
        return m_eType == eArray;
    }

    public void setCell(Sheet sheet, int row, int col) {
        setReference(sheet, row, col, row, col);
    }

    public void setValue(CharBuffer b) {
        super.setValue(b);
    }

    public void setValue(int i) {
        setValue((double) i);
    }

    public void setText(String text) {
        super.setText(text);
    }

    public void copy(RangeValue source) {
        StackValue other = (StackValue) source;
        copy((CellValue) other);
        m_eType = other.m_eType;
        m_sheet = other.m_sheet;
        m_book = other.m_book;
        m_firstSheet = other.m_firstSheet;
        m_lastSheet = other.m_lastSheet;
        m_row1 = other.m_row1;
        m_col1 = other.m_col1;
        m_row2 = other.m_row2;
        m_col2 = other.m_col2;
        if (other.m_eType == eArray) {
            if (m_rwArray == null)
                m_rwArray = new ValueArray();
            m_rwArray.copy(other.m_rwArray);
        }
    }

    public StackValue m_prev;
    public int m_nVal;
    public CellArray m_roArray;
    public CellArray m_rwArray;
    private CellArray m_scratch;
    /**
     * The operands of a CHOOSE still to be evaluated.
     */
    public TokenList tokenList;

    public Sheet m_sheet;
    public Book m_book;
    public int m_firstSheet;
    public int m_lastSheet;
    public int m_row1;
    public int m_col1;
    public int m_row2;
    public int m_col2;
}
