/*
 * Wraps one double as a pivot cache value: it reports itself as numeric, formats its caption
 * through CacheValue.formatNumber, writes its number into a CellValue and orders itself against
 * other number items by value. The integral marker is recomputed from the value in the constructor
 * and in setValue, so it stays in step with m_dValue.
 */
package pivot;

import common.PdfPrinter;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

public class NumberItem extends CacheValue 
{
	NumberItem(double dValue)
	{
		m_dValue = dValue;
		// IEEEremainder is zero only for whole numbers: 3.0 gives marker 1, while 2.25 has
		// remainder 0.25 and gives 0.
		m_bIntegral = Math.IEEEremainder(dValue, 1.0) != 0.0 ? 0 : 1;
	}

	/**
	 * @param pUndoContext - ignored
	 */
	public Copyable sharedNewInstance(ComputeContext pUndoContext)
	{
		return new NumberItem(m_dValue);
	}

	public void sharedCopy(CopySource pSrc, ComputeContext pUndoContext)
	{
		NumberItem pNumberItem = (NumberItem) pSrc;
		m_dValue = pNumberItem.m_dValue;
		m_bIntegral = pNumberItem.m_bIntegral;

		super.sharedCopy(pSrc, pUndoContext);
	}

	protected Object getKey() {return new Double(m_dValue); }

	public int compare(CopySource pValue)
	{
		if (pValue instanceof NumberItem)
		{
			NumberItem pNumberItem = (NumberItem) pValue;
			// A NaN on either side fails both tests and yields 0, so it compares equal to any
			// number.
			return m_dValue < pNumberItem.m_dValue ? -1 : (m_dValue > pNumberItem.m_dValue ? 1 : 0);
		}

		// Any value that is not a NumberItem makes this item sort first.
		return -1;
	}

	protected boolean isNumeric()
	{
		return true;
	}

	protected double getDoubleValue()
	{
		return m_dValue;
	}

	protected CharBuffer getValueAsCharBuffer(CellGroup pSheetGroup)
	{
		CharBuffer pCaption = new CharBuffer();
		formatNumber(pSheetGroup, pCaption, m_dValue);
		return pCaption;
	}

	protected void getValueInValue(CellValue pValue)
	{
		pValue.setValue(m_dValue);
	}

	protected int getSortingPriority()
	{
		return 1;
	}

	protected int compare(CellGroup pSheetGroup, CacheValue pDerivedItem, boolean bHideBlankRows, boolean bHideErrorRows)
	{
		// The cast is unchecked, so callers must pass only NumberItem instances or a
		// ClassCastException follows.
		NumberItem pNumberItem = (NumberItem) pDerivedItem;
		return PdfPrinter.compare(m_dValue, pNumberItem.m_dValue);
	}

	protected void setValue(double dValue)
	{
		m_dValue = dValue;
		m_bIntegral = Math.IEEEremainder(dValue, 1.0) != 0.0 ? 0 : 1;
	}

	private double m_dValue;
	private int m_bIntegral;
}
