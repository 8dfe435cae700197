package pivot;

import common.PdfPrinter;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CellGroup;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.UndoContext;

/**
 * Groups the numeric values of a pivot cache field into ranges of a fixed increment.
 * */
public class NumberGrouping extends FieldBase
{
	/**
		Creates a number grouping for the given cache field.
	*/
	public NumberGrouping(CacheField pivotCacheField, int nIncrement, int nTransformCode)
	{
		// Marks the cache field as grouped; resetEntries2 ungroups whenever this flag has been
		// cleared.
		super(pivotCacheField, null, nIncrement, nTransformCode);
		getField().setGrouped(true);
	}

	public CopyableNode copy(UndoContext pUndoContext)
	{
		return new NumberGrouping((CacheField) getField().getDstCopy(StrategyCopyContext.of(pUndoContext)), getNumDerivedItems(), getField().getRecordCount());
	}

	public void copy(ArrayValue pSrc, UndoContext pUndoContext)
	{
	    NumberGrouping pNumberGrouping = (NumberGrouping) pSrc;
		initialValue = pNumberGrouping.initialValue;
		finalValue = pNumberGrouping.finalValue;
		// The bounds are copied before the base class copies its own state.
		super.copy(pSrc, pUndoContext);
	}

	/**
	 * Gets the initial value for the number grouping.
	 * @return Double - Initial value for number grouping
	 * */
	final public double getInitialValue()
	{
		return initialValue;
	}

	/**
	 * Sets the initial value for the number grouping.
	 * @param	dInitialValue double - Initial value for number grouping
	 * */
	public void setInitialValue(double dInitialValue)
	{
		initialValue = dInitialValue;
	}

	/**
	 * Gets the final value for the number grouping.
	 * @return	double - Final/Ending value for number grouping
	 * */
	final public double getFinalValue()
	{
		return finalValue;
	}

	/**
	 * Sets the final value for the number grouping.
	 * @param	dFinalValue double - Final value for number grouping
	 * */
	public void setFinalValue(double dFinalValue)
	{
		finalValue = dFinalValue;
	}

	protected CacheValue findDerivedItem(CellValue pValue, CellGroup pSheetGroup)
	{
		// Values that are not numbers never belong to a range, so they get no derived item.
		if (!pValue.isNumber())
			return null;

		return findItemForValue(pValue.m_nNumber);
	}

	private void appendNumber(CharBuffer pCaption, double dValue)
	{
		if (Math.IEEEremainder(dValue, 1.0) == 0.0 &&
			dValue <= Integer.MAX_VALUE && dValue >= Integer.MIN_VALUE)
		{
			pCaption.append(String.valueOf((int)dValue));
		}
		else
		{
			CacheValue.formatNumber(getField().getOwner().getBookGroup(), pCaption, dValue);
		}
	}

	protected void resetEntries(boolean bSetOnly)
		throws PivotEditException
	{
	}

	/**
	 * Rebuilds the captions "<start", "a-b" for each range and ">end". When bSetOnly is false,
	 * existing items are reused and new ones are inserted around them.
	 */
	protected void resetEntries2(boolean bSetOnly)
		throws PivotEditException
	{
		// Number grouping only applies to a grouped field that is neither date-time nor text; any
		// other field is ungrouped instead.
		if (!getField().isGrouped() || getField().containsDate() || getField().containsString())
		{
			ungroup();
			return;
		}

		// The previous bounds are kept here before the defaults overwrite them. They are compared
		// later to decide which existing items can stay.
		double dInitialValue=getInitialValue(), dFinalValue=getFinalValue();
		double dActualInitialValue = Double.MAX_VALUE;
		double dActualFinalValue = -Double.MAX_VALUE;
		// The records are scanned only when a default bound is requested.
		if (useDefaultInitialValue() || useDefaultFinalValue())
		{
			int nNumRecords = getField().getRecordCount();
			for (int i = 0; i < nNumRecords; ++i)
			{
				double dValue = getField().getDataValue(i).getNumericValue();
				if (dValue < dActualInitialValue)
					dActualInitialValue = dValue;
				if (dValue > dActualFinalValue)
					dActualFinalValue = dValue;
			}
		}

		if (useDefaultInitialValue())
			setInitialValue(dActualInitialValue);
		if (useDefaultFinalValue())
			setFinalValue(dActualFinalValue);

		if (bSetOnly)
			getItemList();

		// generate the new names into the cache field
		double dIncrement = getIncrement();
		double dInitialVal = getInitialValue();
		double dFinalVal = getFinalValue();
		// The field is ungrouped before throwing, so it is never left grouped with bounds that
		// cannot be used.
		if (dInitialVal > dFinalVal)
		{
			ungroup();
			throw new PivotEditException(PivotEditException.eEndingLessThanStart);
		}

		// The count is the number of ranges plus the "<" and ">" items, plus one. Example: start
		// 0, end 100, increment 10 gives 10 + 3 = 13. The 32500 limit matches the item cap in
		// NumberItemList.
		int nExpectedListSize = (int)((dFinalVal - dInitialVal) / dIncrement) + 3;
		if (nExpectedListSize > 32500)
		{
			ungroup();
			throw new PivotEditException(PivotEditException.eTooManyItems);
		}

		getStringList(nExpectedListSize);

		CharBuffer pBuffer = new CharBuffer();

		// generate the <initialValue range
		if (bSetOnly || dInitialValue != dInitialVal)
		{
			pBuffer.append('<');
			appendNumber(pBuffer, getInitialValue());
			getField().setDerivedItem(pBuffer, bSetOnly ? -1 : 0, false);
		}

		int zeroItemId = bSetOnly ? -1 : getNumDerivedItems() - 1;

		// a start value that moved by a non-multiple of the increment forces a full rebuild
		if (!bSetOnly && (((int) dInitialVal) - ((int) dInitialValue)) % getIncrement() != 0.0)
		{
			bSetOnly = true;
			updateItemListLast();
			zeroItemId = -1;
		}

		double dValue = dInitialVal;

		int nLoopCount = 1;

		if (!bSetOnly)
		{
			// generate the ranges below the previous initial value
			int nInsertAt = 1;

			// The 0.99999999999999 factor absorbs rounding, so a bound that lands on the end value
			// does not start an extra range.
			while (dValue < dInitialValue && dValue < (.99999999999999  * dFinalVal))
			{
				// Each bound is computed as start + n * increment rather than by repeated
				// addition, so rounding error does not build up.
				double dNValue = dInitialVal + (nLoopCount * dIncrement);

				// middle items
				pBuffer.clear();
				appendNumber(pBuffer, dValue);
				pBuffer.append('-');
				// subtract 1 for integrals
				if (getField().containsInteger() &&
					Math.IEEEremainder(dIncrement, 1.0) == 0.0 && 
					((dNValue < (.99999999999999  * dFinalVal)) || (dNValue > (1.00000000000001 * dFinalVal)))) 
					dNValue -= 1.0;
				appendNumber(pBuffer, dNValue);

				getField().setDerivedItem(pBuffer, nInsertAt++, false);
				dValue = dInitialVal + (nLoopCount++ * dIncrement);
			}

			// position the insertion index relative to the previous initial value
			if (dValue > dInitialValue)
			{
				if (dValue > dFinalValue)
					nInsertAt = -1;
				else
					nInsertAt += (int)((dValue - dInitialValue) / dIncrement);
			}

			if (nInsertAt > 0)
			{
				if (dValue < (.99999999999999  * dFinalVal))
				{
					// ranges up to the previous final value
					while (dValue < dFinalValue && dValue <= dFinalVal)
					{
						double dNValue = dInitialVal + (nLoopCount * dIncrement);
						// When the end changed, this loop stops early and the final loop appends
						// the remaining ranges.
						if ((dNValue >= dFinalVal || dNValue >= dFinalValue) && (dFinalVal != dFinalValue))
							break;

						// middle items
						pBuffer.clear();
						appendNumber(pBuffer, dValue);
						pBuffer.append('-');
						if (getField().containsInteger() &&
							Math.IEEEremainder(dIncrement, 1.0) == 0.0 && 
							((dNValue < (.99999999999999  * dFinalVal)) || (dNValue > (1.00000000000001 * dFinalVal)))) 
							dNValue -= 1.0;
						appendNumber(pBuffer, dNValue);

						getField().setDerivedItem(pBuffer, nInsertAt++, true);
					 	dValue = dInitialVal + (nLoopCount++ * dIncrement);
					}
				}
			}

			// When the end changed, -1 appends a new ">" item; otherwise the existing last item is
			// overwritten.
			zeroItemId = (dFinalVal != dFinalValue) ? -1 : getNumDerivedItems() - 1;
		}

		// generate the remaining ranges
		while (dValue < (.99999999999999  * dFinalVal))
		{
			double dNValue = dInitialVal + (nLoopCount * dIncrement);

			// middle items
			pBuffer.clear();
			appendNumber(pBuffer, dValue);
			pBuffer.append('-');
			// subtract 1 for integrals
			if (getField().containsInteger() &&
				Math.IEEEremainder(dIncrement, 1.0) == 0.0  &&
				((dNValue < (.99999999999999  * dFinalVal)) || (dNValue > (1.00000000000001 * dFinalVal))))
				dNValue -= 1.0;
			appendNumber(pBuffer, dNValue);

			getField().setDerivedItem(pBuffer, -1, false);
			dValue = dInitialVal + (nLoopCount++ * dIncrement);
		}

		// large numbers
		{
			pBuffer.clear();
			pBuffer.append('>');
			// dValue is now the first bound at or past the end.
			appendNumber(pBuffer, dValue);

			getField().setDerivedItem(pBuffer, zeroItemId, true);
		}

		if (bSetOnly)
			getField().setDerivedNames();
		else
			updateItemListLast();

		// update the list of items
		getField().updateItems();
	}

	protected void finishRead()
	{
		int nNumDerivedItems = getField().getRecordCount();
		reserveBaseRecords(nNumDerivedItems);

		for (int j = 0; j < nNumDerivedItems; ++j)
		{
			setRecordItem(j, findItemForValue(getBaseRecord(j).getNumericValue()));
		}
	}

	/**
	 * Item 0 is "<" and the last item is ">", so ranges start at index 1. A value exactly equal to
	 * the end belongs to the last range, not to ">". Example: start 0, increment 10, value 25
	 * gives 2.5, truncated to 2, plus 1 = item 3.
	 */
	protected CacheValue findItemForValue(double dValue)
	{
		if (dValue < getInitialValue())
		{
			return getDerivedItem(0);
		}

		if (dValue > getFinalValue())
		{
			return getDerivedItem(getNumDerivedItems() - 1);
		}

		if (dValue == getFinalValue())
			return getDerivedItem(getNumDerivedItems() - 2);

		return getDerivedItem((int)PdfPrinter.fudgeSlow(((dValue - getInitialValue()) / getIncrement()), 14) + 1);
	}

	/**
		Removes the number grouping.
	*/
	protected void ungroup()
	{
		(isPrimary() ? getField() : getBaseField()).setDerivedNames();

		getField().setGrouped(false);

		getField().setGroupInfo((GroupInfo) null);
	}

	private double initialValue;
	private double finalValue;
}
