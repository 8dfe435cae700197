/*
 * Multiplies the running product by one plus each numeric value, so 0.1 and then 0.2 multiply it
 * by 1.1 and then 1.2. Empty cells are skipped. The first non-empty, non-numeric value sets error
 * 3, after which all later values are ignored and finish writes that error.
 */
package formula;

import com.mirafen.util.CellValue;
import com.mirafen.util.CellGroup;

final class ProductFunction extends CellFunction {
    void init() {
        errorCode = 0;
    }

    void enumerate(Evaluator calc, StackValue v) {
        enumerate(calc.m_calcEngine.m_group, v);
    }

    void enumerate(CellGroup group, CellValue cs) {
        if (errorCode == 0) {
            if (cs.isNumber()) {
                product *= (1 + cs.m_nNumber);
            } else if (!cs.isEmpty()) {
                // A non-numeric, non-empty value is an error.
                errorCode = 3;
            }
        }
    }

    void finish(StackValue v) {
        if (errorCode == 0) {
            v.setValue(product);
        } else {
            v.setError(errorCode);
        }
    }

    double product;
    short errorCode;
}
