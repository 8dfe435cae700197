/*
 * Wraps one double as a numeric cache value and keeps a 0/1 flag saying whether it is whole. The
 * constructor, sharedCopy and setNumber each set the number and the flag together. The number
 * serves as the key, the double value, the cell value, and formatted text.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.Copyable;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import app.compare.NumberComparator;

public class NumberValue extends CacheValue
{
    private double number;
    private int integral;

    /**
     * Creates new NumberValue
     */
    NumberValue(double number)
    {
        this.number = number;
        // IEEEremainder is zero only for whole numbers: 3.0 gives a flag of 1, and 2.5 leaves 0.5
        // and gives 0. NaN and the infinities give a NaN remainder and so also 0.
        integral = (Math.IEEEremainder(number, 1.0) != 0) ? 0 : 1;
    }

    public Copyable sharedNewInstance(ComputeContext pvt)
    {
        return new NumberValue(number);
    }

    public void sharedCopy(CopySource srcAc, ComputeContext pvt)
    {
        NumberValue src = (NumberValue)srcAc;
        number    = src.number;
        integral  = src.integral;
        super.sharedCopy(srcAc, pvt);
    }

    protected Object getKey()
    {
        // Double keys tell 0.0 from -0.0, though compare returns 0 for that pair.
        return new Double(number);
    }

    public int compare(CopySource srcAc)
    {
        // Anything that is not a NumberValue counts as greater, giving -1.
        if (!(srcAc instanceof NumberValue))
            return -1;

        NumberValue src = (NumberValue)srcAc;
        double diff = number - src.number;
        // A NaN difference fails both tests, so NaN compares equal to every number here.
        return (diff < 0) ? -1 : ((diff > 0) ? 1 : 0);
    }

    @Override
    protected boolean isNumeric()
    {
        return true;
    }

    @Override
    protected double getDoubleValue()
    {
        return number;
    }

    //********************************************************************************
    //
    // Conversion functions
    //
    //********************************************************************************

    protected CharBuffer getValueAsCharBuffer(CellGroup eval)
    {
        CharBuffer rv = new CharBuffer();
        formatNumber(eval, rv, number);
        return rv;
    }

    protected void getValueInValue(CellValue value)
    {
        value.setValue(number);
    }

    //********************************************************************************
    //
    // Comparison
    //
    //********************************************************************************

    protected int getSortingPriority()
    {
        return 1;
    }

    protected int compare(CellGroup eval, CacheValue other, boolean dateSmallerTextGreater, boolean caseSeneitivity)
    {
        NumberValue val2 = (NumberValue)other;
        // The two flags play no part; the cast requires other to be a NumberValue.
        return NumberComparator.compare(number, val2.number);
    }

    //********************************************************************************
    //
    // Modification
    //
    //********************************************************************************

    protected void setNumber(double number)
    {
        this.number = number;
        // Recomputed with the number so the flag never falls out of step with it.
        integral = (Math.IEEEremainder(number, 1.0) != 0) ? 0 : 1;
    }
}
