/*
 * Keeps a growable list of chosen items with a set of hit flags and an append switch. The range
 * uses it to mark matching fields and items as hit, to test axis lines and records against the
 * list, to compare filters, and to render the items as a name. resolveField maps the stored field
 * onto the range's field when the rule is cache-based. During loading, a field index and item
 * indexes are stored first; finishRead turns them into the cache field and its cache items.
 */
package pivot;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.StrategyCopyable;

/**
 * Filter that keeps an explicit set of items of one field. A cache-based filter holds a CacheField
 * and cache items, which are mapped onto the range's own fields when evaluated; otherwise it holds
 * a PivotFieldBase and its items directly.
 */
class ItemFilter extends PivotFilter
{

	/**
	 * Bit n is set by setFlag(n, true); the whole value goes to the field's setHit.
	 */
	private int hitFlags;
	/**
	 * When set, setHit(31) follows the stored flags in hitItems.
	 */
	private final boolean append;
	/**
	 * Only the first itemCount slots are in use; capacity starts at 2 and doubles when full.
	 */
	private PivotItem[] items;
	private int itemCount;
	private PivotField pivotField;
	private final PivotRule cache;
	private transient int[] itemIndexes; //temporary, only used during deserialization
	private transient int itemIndexCount;
	private transient int legacyIndex; //temporary, only used during deserialization

	ItemFilter (PivotRule cache, PivotField field, boolean append)
	{
		itemCount = 0;
		items = new PivotItem[2];
		itemIndexCount = 0;
		itemIndexes = null;
		this.cache = cache;
		this.pivotField = field;
		this.append = append;
	}

	@Override
	public StrategyCopyable newInstance(com.mirafen.util.StrategyCopyContext context)
	{
		// Items are not copied here; copy fills them afterwards.
		PivotRule    pivotCache = (PivotRule)this.cache.getDstCopy(context);
		PivotField pivotField1 = (PivotField)this.pivotField.getDstCopy(context);
		return new ItemFilter(pivotCache, pivotField1, this.append);
	}

	@Override
	public void copy(com.mirafen.util.CopyItem src, com.mirafen.util.StrategyCopyContext context)
	{
		ItemFilter source = (ItemFilter)src;
		this.hitFlags = source.hitFlags;
		super.copy(src, context);
		this.itemCount = source.itemCount;
		// The new array matches the source's capacity rather than its count.
		this.items = new PivotItem[source.items.length];
		com.mirafen.util.FilterCopyHelper.shallowCopy(source.items, this.items, context);
	}

	@Override
	boolean isUnused()
	{
		// A filter without a field is never unused; a filter that is not cache-based is unused
		// once its field has no area.
		return pivotField!=null && (pivotField.isDeleted() || (!cache.isCacheBased() && ((PivotFieldBase)pivotField).getArea2() == null));
	}

	@Override
	boolean hitItems(PivotRangeImpl range)
	{
		// For area types 1 and 2, a non-empty list marks every listed item hit; an empty list
		// calls onMoveBegin, and the result is true. Type 3 returns true only when the field's
		// selected item is listed, or when the list is empty.
		PivotFieldBase field = this.resolveField(range);
		PivotArea area = field == null ? null : field.getArea2();
		if (area != null)
		{
			switch (area.getType())
			{
			case 1:
			case 2:
				field.setHit(hitFlags);
				if (append)
					field.setHit((short)31);
				if (getItemCount() > 0)
				{
					field.onMoveEnd();
					for (int j = getItemCount(); j-- > 0;)
						getItem(j).setHit();

					return true;
				}
				field.onMoveBegin();
				return true;

			case 3:
				field.setHit(hitFlags);
				if (append)
					field.setHit((short)31);
				if (getItemCount() > 0)
				{
					field.onMoveEnd();
					ItemRef selected = ((FieldItems)field).getSelectedItem();
					for (int j = 0; j < getItemCount(); j++)
					{
						if (selected == getItem(j))
						{
							selected.setHit();
							return true;
						}
					}

				} else
				{
					field.onMoveBegin();
					return true;
				}
				break;
			}
		}
		return false;
	}

	@Override
	boolean appliesToLineItems(PivotRangeImpl pivotRange, int axisIdx1, int axisIdx2)
	{
		ItemFilter filter = this;
		PivotFieldBase field = filter.resolveField(pivotRange);
		if (field != null)
		{
			PivotArea area = field.getArea2();
			if (area != null)
			{
				PivotItem item;
				switch (area.getType() )
				{
				case 1:
					// An axis index of -1 passes without checking any item.
					if (axisIdx1 == -1)
						return true;
					item = ((AxisFields)area).getItemAt(field, axisIdx1);
					break;

				case 2:
					if (axisIdx2 == -1)
						return true;
					item = ((AxisFields)area).getItemAt(field, axisIdx2);
					break;

				case 3:
					item = ((FieldItems)field).getSelectedItem();
					break;

				default:
					return false;
				}
				// Cache-based filters hold cache items, so they are compared with the line item's
				// cache value; others compare the items themselves.
				for (int j = 0; j < filter.getItemCount(); j++)
					if (cache.isCacheBased())
					{
						if ((item instanceof ItemRef) && ((ItemRef)item).getCacheValue() == filter.getItem(j))
							return true;
					}
					else if (item == filter.getItem(j))
						return true;
			}
		}
		return false;
	}

	protected void setFlag(short flag, boolean flagValue)
	{
		if (flagValue) {
			// E.g. flag 3 set true ORs in 8.
			hitFlags |= (1 << flag);
		} else {
			hitFlags &= ~(1 << flag);
		}
	}

	void toggleFlag(short flagFlag)
	{
		// Flag 0 is ignored.
		if (flagFlag != 0)
			hitFlags ^= 1 << flagFlag;
	}

	void toggleItem(PivotItem item)
	{
		// A listed item is removed unless it is the last one, so toggling never empties the list;
		// an unlisted item is added.
		for (int i = getItemCount(); i-- > 0;)
			if (getItem(i) == item)
			{
				if (getItemCount() > 1)
					removeItem(i);
				return;
			}

		addItem(item);
	}

	protected void setHitFlags(int flags)
	{
		hitFlags = flags;
	}

	protected void setLegacyIndex(int index)
	{
		legacyIndex = index;
	}

	protected int getHitFlags()
	{
		return hitFlags;
	}

	PivotFieldBase resolveField(PivotRangeImpl range)
	{
		if (cache.isCacheBased())
			return range.findFieldFor((CacheField)pivotField);
		else
			return (PivotFieldBase)pivotField;
	}

	protected boolean isAppendMode()
	{
		return append;
	}

	public void preallocateItems(int newSize)
	{
		// Makes room for newSize more, e.g. count 3, length 4, newSize 5 gives length 8.
		if (items == null || itemCount + newSize > items.length)
		{
			PivotItem[] newItems = new PivotItem[itemCount + newSize];
			if (items != null)
				System.arraycopy(items, 0, newItems, 0, itemCount);
			items = newItems;
		}
	}

	public void preallocateItemIndexes(int newSize)
	{
		if (itemIndexes == null || itemIndexCount + newSize > itemIndexes.length)
		{
			int[] newItems = new int[itemIndexCount + newSize];
			if (itemIndexes != null)
				System.arraycopy(itemIndexes, 0, newItems, 0, itemIndexCount);
			itemIndexes = newItems;
		}
	}

	public PivotItem getItem(int index)
	{
		return items[index];
	}

	public int getItemCount()
	{
		return itemCount;
	}

	public void setItem(int index, PivotItem value)
	{
		// An index at or past the count raises the count by exactly one, e.g. count 2 in length 2
		// grows to 4 slots.
		if (index >= itemCount && ++itemCount > items.length)
			growItems();
		items[index] = value;
	}

	public void setItemIndex(int index, int value)
	{
		if (index >= itemIndexCount && ++itemIndexCount > itemIndexes.length)
			growItemIndexes();
		itemIndexes[index] = value;
	}

	public void addItem(PivotItem value)
	{
		setItem(itemCount, value);
	}

	public void addItemIndex(int value)
	{
		setItemIndex(itemIndexCount, value);
	}

	public void removeItem(int index)
	{
		// Shifts the tail left one place and nulls the freed slot.
		System.arraycopy(items, index + 1, items, index, itemCount - index - 1);
		--itemCount;
		items[itemCount] = null;
	}

	protected void growItems()
	{
		PivotItem[] newItems = new PivotItem[items.length * 2];
		System.arraycopy(items, 0, newItems, 0, items.length);
		items = newItems;
	}

	protected void growItemIndexes()
	{
		int[] newItems = new int[itemIndexes.length * 2];
		System.arraycopy(itemIndexes, 0, newItems, 0, itemIndexes.length);
		itemIndexes = newItems;
	}


	@Override
	PivotField getAbstractField()
	{
		return pivotField;
	}

	@Override
	protected boolean isItemBased()
	{
		return true;
	}

	@Override
	boolean matches(PivotFilter otherFilter)
	{
		if (otherFilter instanceof ItemFilter )
		{
			ItemFilter item = (ItemFilter )otherFilter;
			// Same field, mode, flags and count, and every item here also found in the other by
			// identity.
			if (pivotField == item.pivotField &&
					append == item.append &&
					hitFlags == item.hitFlags &&
					itemCount == item.itemCount)
			{
				int i = 0;
				for (i = 0; i < itemCount; i++)
				{
					int j = 0;
					for (j = 0; j < itemCount; j++)
					{
						if (items[i] == item.items[j])
							break;
					}
					if (j == itemCount)
						break;
				}
				if (i == itemCount)
					return true;
			}
		}
		return false;
	}

	@Override
	boolean anyMatch(PivotField field, PivotItem item)
	{
		if (pivotField == field)
		{
			for (int i=0; i<itemCount; i++)
			{
				if (items[i] == item)
					return true;
			}
		}
		return false;
	}

	@Override
	void setItemsUsed()
	{
		for (int p = 0; p < itemCount; p++)
			items[p].setUsedIndexFlag();

	}

	@Override
	CharBuffer getName(PivotRangeImpl pivotRange)
	{
		CharBuffer result = new CharBuffer();
		com.mirafen.util.CollationTable table = pivotRange.getBook().getWeightTable();
		PivotField field = pivotField;
		// Cache-based items are mapped through legacy indexes to the range's field and items.
		if (cache.isCacheBased())
			field = pivotRange.fieldAt(((CacheField)field).getLegacyNewIndex());
		for (int q = 0; q < itemCount; q++)
		{
			if (q > 0)
				result.append(' ');
			PivotItem item = items[q];
			if (cache.isCacheBased())
				item = ((FieldItems)field).itemAt(item.getLegacyNewIndex());
			CharBuffer itemName = item.getName();
			boolean itemNeedsQuotes = false;
			char ch = itemName.charAt(0);
			// Quoted when the table asks for it or the first character is not a letter.
			if (table.needsQuotes(itemName) || !table.isLetter(table.getParseWeight(ch)))
				itemNeedsQuotes = true;
			// the field name is prefixed when another field has an item of the same name
			boolean needsFieldName = false;
			for (int fieldIdx = 0; fieldIdx < pivotRange.fieldCount(); fieldIdx++)
			{
				FieldItems field2 = pivotRange.fieldAt(fieldIdx);
				if (field2 != field && field2.indexOfItem(itemName) != -1)
				{
					needsFieldName = true;
					break;
				}
			}

			// Output looks like Field[Item], entries separated by spaces, e.g. East North, or
			// Region[East] North when another field also has an East item.
			if (needsFieldName)
			{
				CharBuffer fieldName = field.getName();
				boolean fieldNeedsQuotes = false;
				if (table.needsQuotes(fieldName) || !table.isLetter(table.getParseWeight(fieldName.charAt(0))))
					fieldNeedsQuotes = true;
				if (fieldNeedsQuotes)
					result.append('\'');
				result.concat3dPart(table, fieldName, fieldNeedsQuotes);
				if (fieldNeedsQuotes)
					result.append('\'');
				result.append('[');
			}
			if (itemNeedsQuotes)
				result.append('\'');
			result.concat3dPart(table, itemName, itemNeedsQuotes);
			if (itemNeedsQuotes)
				result.append('\'');
			if (needsFieldName)
				result.append(']');
		}


		return result;
	}

	@Override
	boolean meetsCriteria(AxisFields axis, PivotLine.Record r, int index)
	{
		PivotFieldBase field = resolveField(axis.getRange());
		if (field != null)
		{
			// A field on another axis passes when any listed item is visible, present and has a
			// cache value. A page field in the body passes on its selection, or on any visible
			// item when nothing is selected. Other areas fail.
			PivotArea area = field.getArea2();
			if (area != axis)
			{
				if (area instanceof AxisFields)
				{
					for (int q = 0; q < getItemCount(); q++)
					{
						ItemRef itemRef = ((FieldItems)field).findItemRef(getItem(q).getLegacyNewIndex());
						if (itemRef.isHidden() || itemRef.isMissing() || itemRef.getCacheValue() == null)
							continue;
						return true;
					}
					return false;
				}
				if (area instanceof BodyArea)
				{
					ItemRef bodyItem = ((FieldItems)field).getSelectedItem();
					for (int q = 0; q < getItemCount(); q++)
					{
						ItemRef candidate = ((FieldItems)field).findItemRef(getItem(q).getLegacyNewIndex());
						if (bodyItem == null && (!candidate.isHidden() || axis.getRange().isShowAllItems()) || bodyItem != null && bodyItem == candidate)
							return true;
					}
					return false;
				} else
				{
					return false;
				}
			}
			// Fields on this axis are checked only at or before index; later fields pass.
			int fieldIndex = axis.indexOfField(field);
			if (fieldIndex <= index)
			{
				PivotItem item = r.getItem(fieldIndex);
				if (item instanceof ItemRef)
				{
					for (int index2 = 0; index2 < getItemCount(); index2++)
					{
						if (((ItemRef)item).getCacheValue() == getItem(index2))
						{
							return true;
						}
					}
				}
				return false;
			}
		}
		// A field the range cannot resolve passes.
		return true;
	}

	@Override
	void finishRead()
	{
		// Only cache-based filters rebuild from the stored indexes.
		if (cache.isCacheBased())
		{
			CacheField cacheField = ((PivotCache)cache.getFieldContainer()).getField2(legacyIndex);
			pivotField = cacheField;
			if (itemIndexCount > 0)
			{
				preallocateItems(itemIndexCount);
				for (int k = 0; k < itemIndexCount; k++)
					addItem(cacheField.getCacheItem(itemIndexes[k]));

			}
		}
	}




}
