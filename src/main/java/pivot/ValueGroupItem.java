/*
 * Group item whose start and end bounds are date-time values held as packed longs. The double
 * setters pack through DateTimeValue with the book group, the component setters pack fields with
 * bit shifts, and the getters convert back to serial numbers. Copies carry both packed values,
 * entries are reset only while the field is grouped and dropped by ungroup otherwise, and
 * getValueFormat always returns the book's format 14.
 */
package pivot;

import com.mirafen.ss.Book;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.ValueFormat;

public class ValueGroupItem extends PivotItemBase
{
	public ValueGroupItem(CacheField cf, int index, int dim2Entries) 
	{
		super(cf, null, index, dim2Entries);
	}
	
	@Override
	public Copyable sharedNewInstance(ComputeContext r)
	{
		// The new item gets the destination copy of the cache field and receives
		// getNumDerivedItems as its index.
		return new ValueGroupItem(
				(CacheField) getCacheField().getDstCopy(r), 
				getNumDerivedItems(),
				getDim2Entries());
	}

	@Override
	public void sharedCopy(CopySource src_, ComputeContext r)
	{
		ValueGroupItem src = (ValueGroupItem) src_;

		this.initialValueBits = src.initialValueBits;
		this.finalValueBits = src.finalValueBits;
		
		super.sharedCopy(src, r);
	}

	@Override
	public final double getInitialValue()
	{
		return DateTimeValue.toSerial( initialValueBits );
	}
	
	@Override
	public final long getInitialValueAsLong()
	{
		return initialValueBits;
	}
	
	@Override
	public final void setInitialValue(double v)
	{
		long l = DateTimeValue.packDateTime(getCacheField().getOwner().getBookGroup(), v);
		initialValueBits = l;
	}
	
	@Override
	public final void setInitialValue(int year, int month, int day, int hour,
			int minute, int second)
	{
		// Packs second into bits 0-7, minute 8-15, hour 16-23, day from bit 24, month from bit 32
		// and year from bit 48; hour 3, minute 4, second 5 give 197637.
		long L = second + (minute << 8) + (hour << 16) + (day << 24)
			+ ((long) (month + (year << 16)) << 32);
		
		initialValueBits = L;
	}

	@Override
	public final double getFinalValue()
	{
		return DateTimeValue.toSerial( finalValueBits );
	}
	
	@Override
	public final long getFinalValueAsLong()
	{
		return finalValueBits;
	}
	
	@Override
	public final void setFinalValue(double v)
	{
		final long l = DateTimeValue.packDateTime(getCacheField().getOwner().getBookGroup(), v);
		
		finalValueBits = l;
	}
	
	@Override
	public final void setFinalValue(int year, int month, int day, int hour,
			int minute, int second)
	{
		// Same bit layout as the component form of setInitialValue.
		long L = second + (minute << 8) + (hour << 16) + (day << 24)
			+ ((long) (month + (year << 16)) << 32);
		
		finalValueBits = L;
	}

	@Override
	protected void resetEntries(boolean E) throws PivotTableException
	{
		// An ungrouped field drops the grouping instead of rebuilding entries.
		if (getCacheField().isGrouped())
		{
			super.resetEntries(E);
		}
		else
		{
			ungroup();
		}
	}

	@Override
	protected ValueFormat getValueFormat(Book b)
	{
		return b.getValueFormat(14);
	}
	
	private long initialValueBits, finalValueBits;
}
