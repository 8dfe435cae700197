/*
 * Stores the numeric column of a pivot cache as a list of doubles, with NaN standing for an empty
 * record. add and addValue append records and set bits in m_nFlags, which setFlags later turns
 * into the cache field's type settings. makeItemList copies the stored values into a CacheField as
 * number or empty items, and getItemFromRecord hands back one record at a time as a cache value.
 */
package pivot;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.DoubleList;
import com.mirafen.util.CopyableSourceNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.NodeCopyContext;
import com.mirafen.util.UndoContext;
import com.mirafen.util.NodeCopySource;

public class NumberItemList extends RecordListBase 
{
	NumberItemList()
	{
		// One NumberItem is reused by getItemFromRecord, so each returned item is overwritten by
		// the next call and must be read before another record is fetched.
		m_pNumberItem = new NumberItem(Double.NaN);
		nanItem_ = new EmptyPivotValue();
		// bit 2 is cleared once a non-integral value is added
		m_nFlags = 2;
	}

	public CopyableSourceNode newCopy(NodeCopyContext pUndoContext)
	{
		NumberItemList pOldNumberItemList = new NumberItemList();

		pOldNumberItemList.fillFrom(this, pUndoContext);

		return pOldNumberItemList;
	}

	protected void fillFrom(NodeCopySource pSrc, NodeCopyContext pUndoContext)
	{
		NumberItemList pNumberItemList = (NumberItemList) pSrc;

		m_values.copy(pNumberItemList.m_values, pUndoContext);

		m_nFlags = pNumberItemList.m_nFlags;
		// The overflow marker is carried over so the copy also refuses a first build.
		m_bTooLarge = pNumberItemList.m_bTooLarge;

		super.fillFrom(pSrc, pUndoContext);
	}

	public int compare(ArrayValue pValue, UndoContext pUndoContext)
	{
		if (!(pValue instanceof NumberItemList))
			return 1;

		NumberItemList pNumberItemList = (NumberItemList) pValue;

		// Returns 1 for any difference and never -1, so it reports equality, not order.
		if (!m_values.equals(pNumberItemList.m_values) || m_bTooLarge != pNumberItemList.m_bTooLarge)
			return 1;

		return 0;
	}

	protected void add()
	{
		m_values.add(Double.NaN);
		// Bit 4 records that some record is empty; setFlags passes it to setHaveErrors.
		m_nFlags |= 4;
	}

	protected void addValue(double dValue)
	{
		m_values.add(dValue);
		if (Math.IEEEremainder(dValue, 1.0) == 0.0)
		{
			// Bit 1 marks that a whole number was seen; for example 4.0 sets bit 1, while 4.5
			// leaves it and clears bit 2.
			m_nFlags |= 1;
		}
		else
			m_nFlags &= ~2;

		// Bit 8 marks that at least one real number was stored.
		m_nFlags |= 8;
	}

	protected boolean makeItemList(CacheField pCacheField, boolean bSubsequentAdds)
	{
		// After a first build has overflowed, later first builds return false at once; only calls
		// with bSubsequentAdds go through.
		if (m_bTooLarge && !bSubsequentAdds)
			return false;

		int nValues = m_values.getSize();

		pCacheField.ensureItemCapacity(nValues);

		int i = 0;

		while (i < nValues)
		{
			double dValue = m_values.getValue(i);
			if (Double.isNaN(dValue))
				pCacheField.addEmpty(true);
			else
				pCacheField.addDouble(dValue, true);

			// The 32500 limit applies only to first builds; on overflow the items are cleared and
			// the marker set.
			if (!bSubsequentAdds && pCacheField.getItemCount() > 32500)
			{
				pCacheField.clearItems();
				m_bTooLarge = true;
				return false;
			}

			++i;
		}

		return true;
	}

	protected CacheValue getItemFromRecord(int nRecordId)
	{
		if (nRecordId < 0 || nRecordId >= m_values.getSize())
			return null;

		double dValue = m_values.getValue(nRecordId);

		if (Double.isNaN(dValue))
			return nanItem_;
		else
		{
			m_pNumberItem.setValue(dValue);

			return m_pNumberItem;
		}
	}

	protected int getSize()
	{
		return m_values.getSize();
	}

	protected void preAllocate(int nItems)
	{
		m_values.preAllocate(nItems);
	}

	protected void releaseItem()
	{
		// doesn't need to do anything
	}

	protected void setFlags(CacheField pCacheField)
	{
		// An empty list leaves the field's flags as they were.
		if (m_values.getSize() > 0)
		{
			pCacheField.setTextField(false);
			pCacheField.setHaveErrors((m_nFlags & 4) != 0);
			pCacheField.setDateTimeDomain(false);
			// With numbers present, the integer flag comes from bit 2, so it is true only if no
			// non-integral value was added; with only empty records the numeric sort order is
			// frozen.
			if ((m_nFlags & 8) != 0)
			{
				pCacheField.setNumericSortOrderFrozen(false);
				pCacheField.setLargeRange(true);
				pCacheField.setTransformedIntegerValues((m_nFlags & 2) != 0);
			}
			else
			{
				pCacheField.setNumericSortOrderFrozen(true);
				pCacheField.setTransformedIntegerValues(false);
			}
		}
	}

	public class UnitTestInterface extends ObjectBase
	{
	}

	private DoubleList m_values = new DoubleList();

	private NumberItem m_pNumberItem;
	private EmptyPivotValue nanItem_;
	private int m_nFlags;
	private boolean m_bTooLarge;
}
