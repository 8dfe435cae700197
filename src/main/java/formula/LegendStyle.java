package formula;

import com.mirafen.util.CellValue;

/**
 * Accumulates the sums of a linear regression of known y values (the first operand) on known x
 * values (the second). Pairs where either value is no number are left out; arrays of different
 * sizes give #N/A.
 */
abstract class LegendStyle extends Formula {
    public void evaluate(Evaluator calc, StackValue[] opVal, int index) {
        StackValue ys = opVal[index];
        StackValue xs = opVal[index + 1];
        init();
        ys.checkROArray();
        xs.checkROArray();
        StackValue result = opVal[index];
        int rows = ys.m_roArray.getRowCount(), cols = ys.m_roArray.getColCount();
        if (rows * cols != xs.m_roArray.getRowCount() * xs.m_roArray.getColCount()) {
            result.setError((short) 7);
        } else {
            int xCols = xs.m_roArray.getColCount();
            short error = 0;
            for (int i = 0; i < rows * cols && error == 0; i++) {
                CellValue y = ys.m_roArray.getValue(i / cols, i % cols);
                CellValue x = xs.m_roArray.getValue(i / xCols, i % xCols);
                if (y.isError())
                    error = y.getError();
                else if (x.isError())
                    error = x.getError();
                else if (y.isNumber() && x.isNumber())
                    add(x.m_nNumber, y.m_nNumber);
            }
            if (error != 0)
                result.setError(error);
            else
                result.setEmpty();
        }
        finish(result);
        calc.m_val = result;
    }

    void init() {
        count = 0;
        sumX = sumY = sumXY = sumX2 = sumY2 = 0;
    }

    void add(double x, double y) {
        count++;
        sumX += x;
        sumY += y;
        sumXY += x * y;
        sumX2 += x * x;
        sumY2 += y * y;
    }

    double count;
    double sumX;
    double sumY;
    double sumXY;
    double sumX2;
    double sumY2;
}
