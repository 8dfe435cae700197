package formula;

import com.mirafen.util.CellArray;
import com.mirafen.util.ValueArray;
import com.mirafen.util.CellValue;

/**
 * Brings an operand into the shape a function needs.
 */
class ArgumentHelper {
    /**
     * Shape 1, a vector: the operand at index becomes a writable array of one row holding its
     * elements row by row, so a column, a row or a scalar all read along the columns.
     */
    public void evaluate(Evaluator calc, StackValue[] opVal, int index, int shape) {
        StackValue op = opVal[index];
        op.checkRWArray();
        if (shape != 1)
            return;
        CellArray array = op.m_rwArray;
        int rows = array.getRowCount(), cols = array.getColCount();
        if (rows == 1)
            return;
        CellArray row = new ValueArray();
        row.setSize(1, rows * cols);
        CellValue[] dst = row.getRow(0);
        for (int r = 0; r < rows; r++) {
            CellValue[] src = array.getRow(r);
            for (int c = 0; c < cols; c++)
                dst[r * cols + c].copy(src[c]);
        }
        array.copy(row);
    }
}
