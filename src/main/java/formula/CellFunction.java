package formula;

import com.mirafen.util.CellValue;
import com.mirafen.util.CellGroup;

/**
 * A function that takes every value as it is, numbers or not, with the group whose settings
 * read it.
 */
abstract class CellFunction extends Formula {
    void enumerate(Evaluator calc, StackValue v) {
        enumerate(calc.m_calcEngine.m_group, v);
    }

    abstract void enumerate(CellGroup group, CellValue cs);
}
