/*
 * Holds one boolean as a cached cell value that can copy itself, write itself as text or into a
 * CellValue, and order itself among other values. Against other types, a boolean ranks above
 * NumberValue and Calculated and below everything else. Between two booleans, false sorts before
 * true.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

public class BooleanValue extends CacheValue
{
	private final boolean value;

	BooleanValue(boolean value)
	{
		this.value = value;
	}

	@Override
	public Copyable sharedNewInstance(ComputeContext computeContext)
	{
		return new BooleanValue(value);
	}

	@Override
	protected Object getKey()
	{
		return null;
	}

	@Override
	public int compare(CopySource o)
	{
		if (o instanceof BooleanValue)
		{
			BooleanValue bool = (BooleanValue) o;
			// For example true against false gives 1, false against true gives -1, and equal
			// values give 0.
			return value == bool.value ? 0 : (value ? 1 : -1);
		}

		if (o instanceof NumberValue || o instanceof Calculated)
		{
			return 1;
		}

		return -1;
	}

	protected boolean getValue()
	{
		return value;
	}

	@Override
	protected CharBuffer getValueAsCharBuffer(CellGroup cg)
	{
		CharBuffer buf = new CharBuffer();
		buf.append(value, cg);
		return buf;
	}

	@Override
	protected void getValueInValue(CellValue val)
	{
		val.setValue(value);
	}

	@Override
	protected int getSortingPriority()
	{
		return 3;
	}

	@Override
	protected int compare(CellGroup cg,
			CacheValue other, boolean sortNumericStringAsNumber,
			boolean caseSensitive)
	{
		BooleanValue bool = (BooleanValue) other;
		return value == bool.value ? 0 : (value ? 1 : -1);
	}
}
