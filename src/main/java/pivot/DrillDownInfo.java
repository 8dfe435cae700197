/*
 * Records what a single data cell of a pivot range summarizes: the name of the summarized value,
 * plus the field, item value and date flag of every row and column item that leads to the cell.
 * init fills four parallel lists, one entry per item, and the getters read them back by index, so
 * init must run before any getter. A cell outside the data area leaves everything empty. A
 * null-based line, or a detail-only line whose last field lacks a single built-in subtotal, sets
 * badRef instead. The lists end ordered by each field's legacy index.
 */
package pivot;

import com.mirafen.util.Array;
import com.mirafen.util.CharBuffer;

public class DrillDownInfo extends com.mirafen.util.StrategyCopyableBase
	implements BuilderNameSource
{

	private Array values;
	private PivotFieldBase.Array fields;
	private PivotRangeImpl pivot;

	private boolean badRef;
	private Array fieldNames;
	private CharBuffer summaryName;
	/**
	 * Sized to 50 in init and indexed like values; isDateTime answers false outside 0..49.
	 */
	private boolean[] dateTimeFlags;

	public DrillDownInfo(PivotRangeImpl range)
	{
		pivot = range;
		fieldNames = new Array(CharBuffer.class);
		values = new Array(com.mirafen.util.DS.class);
		fields = new PivotFieldBase.Array();
	}

	/**
	 * row and col are sheet coordinates of the cell; every call first discards the previous
	 * result.
	 */
	public void init(int row, int col)
	{
		fieldNames.clear();
		values.clear();
		fields.clear();
		dateTimeFlags = new boolean[50];
		summaryName = null;
		badRef = false;
		DataFieldArea dataArea = pivot.dataFieldAreaGetter();
		AxisFields rowArea = pivot.rowAreaGetter();
		AxisFields colArea = pivot.columnAreaGetter();
		if (row < pivot.getDataRow() || col < pivot.getDataColumn() || !dataArea.contains(row, col) || dataArea.getFieldCount() <= 0)
			return;
		// Offsets from the data area's top-left corner pick the row line and the column line that
		// cross at the cell.
		int r = row - pivot.getDataRow();
		int c = col - pivot.getDataColumn();
		PivotLine rowItem = rowArea.getLine(r);
		PivotLine colItem = colArea.getLine(c);
		// A labelled row line returns with summaryName still null.
		if (rowItem.hasLabel())
			return;
		// The row line's data field index wins when data fields sit on the row axis, then the
		// column line's; with neither, the first data field's source name is used.
		if (rowArea.containsDataField())
			summaryName = dataArea.getDataField(rowItem.readDataFieldIndex()).getName();
		else
			if (colArea.containsDataField())
				summaryName = dataArea.getDataField(colItem.readDataFieldIndex()).getName();
			else
				summaryName = dataArea.getDataField(0).getSourceField().getName();
		// summaryName is already set, so callers still get a name for a bad reference.
		if (rowItem.isNullBased() || rowItem.isDetailOnly() && (((FieldItems)rowArea.getFieldAt(rowItem.getDataCount() - 1)).getSubtotalCount() != 1 || ((FieldItems)rowArea.getFieldAt(rowItem.getDataCount() - 1)).getSubtotalType() == FieldSettings.ESubtotalType.eCustom) || colItem.isNullBased() || colItem.isDetailOnly() && (((FieldItems)colArea.getFieldAt(colItem.getDataCount() - 1)).getSubtotalCount() != 1 || ((FieldItems)colArea.getFieldAt(colItem.getDataCount() - 1)).getSubtotalType() == FieldSettings.ESubtotalType.eCustom))
		{
			badRef = true;
			return;
		}
		PivotLine curItem = rowItem;
		AxisFields curArea = rowArea;
		// Pass 0 reads the row line, pass 1 the column line; total lines add no items.
		for (int iter = 0; iter < 2; iter++)
		{
			if (!curArea.isTotalLine(curItem))
			{
				for (int i = 0; i < curItem.getDataCount(); i++)
				{
					PivotItem item = curItem.getItem(i);
					if ((item instanceof ItemRef) && !item.isNullItem())
					{
						ItemRef itemRef = (ItemRef)item;
						FieldItems field = (FieldItems)curArea.getFieldAt(i);
						fields.add(field);
						fieldNames.add(field.getName());
						com.mirafen.util.DS value = new com.mirafen.util.DS();
						itemRef.fillValue(value);
						// values.getSize() is read before the add, so the flag lands at the new
						// entry's position.
						if (itemRef.getCacheValue() != null && (itemRef.getCacheValue() instanceof DateTimeValue))
							dateTimeFlags[values.getSize()] = true;
						values.add(value);
					}
				}
			}
			curItem = colItem;
			curArea = colArea;
		}

		// Refreshes the legacy indexes the sort below compares.
		pivot.resetLegacyIndexes();
		// sort the collected entries by field index, keeping all lists aligned
		int count = fields.getSize();
		// Bubble sort: each swap moves all four lists together, e.g. keys 3,1 become 1,3, and a
		// pass without swaps ends it.
		do
		{
			boolean dirty = false;
			for (int i = 1; i < count; i++)
				if (fields.itemAt(i).getLegacyNewIndex() < fields.itemAt(i - 1).getLegacyNewIndex())
				{
					Object tmp = fields.getObject(i);
					fields.setObject(i, fields.getObject(i - 1));
					fields.setObject(i - 1, tmp);
					tmp = fieldNames.getObject(i);
					fieldNames.setObject(i, fieldNames.getObject(i - 1));
					fieldNames.setObject(i - 1, tmp);
					tmp = values.getObject(i);
					values.setObject(i, values.getObject(i - 1));
					values.setObject(i - 1, tmp);
					boolean tmp2 = dateTimeFlags[i];
					dateTimeFlags[i] = dateTimeFlags[i - 1];
					dateTimeFlags[i - 1] = tmp2;
					dirty = true;
				}

			if (!dirty)
				break;
		} while (true);
	}

	public CharBuffer getSummaryName()
	{
		return summaryName;
	}

	public int getNameCount()
	{
		return fieldNames.getSize();
	}

	public CharBuffer getFieldName(int index)
	{
		return (CharBuffer)fieldNames.getObject(index);
	}

	public com.mirafen.util.DS getItemValue(int index)
	{
		return (com.mirafen.util.DS)values.getObject(index);
	}

	public boolean isDateTime(int index)
	{
		return index >= 0 && index < 50 ? dateTimeFlags[index] : false;
	}

	public boolean isBadRef()
	{
		return badRef;
	}
}
