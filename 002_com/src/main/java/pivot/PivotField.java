package pivot;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.PF;

/**
 * Rules compare fields by reference, not by name or index.
 */
interface PivotField extends PF {
    boolean isDeleted();
    CharBuffer getName();
    PivotItem getAbstractItem(int index);
}
