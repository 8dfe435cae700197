/*
 * Fixed-size array of doubles for one plotted point. Slot 0 is the y value, slot 1 the x value,
 * and slot 2 an extra value such as a band's base. Copying and new instances are refused.
 */
package chart;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.DoubleArray;
import com.mirafen.util.UndoContext;

public class PlotValue extends DoubleArray {
    /**
     * The accessors reach slot 2, so the size must be at least 3 wherever the extra value is read
     * or written.
     */
    PlotValue(int size) {
        setSize(size, true);
    }

    public CopyableNode newInstance(UndoContext context) {
        throw new UnsupportedOperationException();
    }

    public void copy(ArrayValue value, UndoContext context) {
        throw new UnsupportedOperationException();
    }

    public double getExtraValue() {
        return getValue(2);
    }

    public double getXValue() {
        return getValue(1);
    }

    public double getYValue() {
        return getValue(0);
    }

    void setExtraValue(double value) {
        setValue(2, value);
    }

    public void setXValue(double value) {
        setValue(1, value);
    }

    public void setYValue(double value) {
        setValue(0, value);
    }
}
