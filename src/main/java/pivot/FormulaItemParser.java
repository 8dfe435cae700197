/*
 * Resolves a name, such as a GETPIVOTDATA-style reference, into matching lists of fields and items
 * of a pivot range, then asks the range for the body value they identify. It extends
 * IndexTokenParser and answers the base parser's lookups from the range's fields and items through
 * its overrides. parseItems reads structured tokens until one fails, then scans the rest as raw
 * words, which may name a data field or exactly one item. Every resolved token appends one field
 * and one item at the same position. getBodyEntry passes currentField, which isNameAllowed may set
 * to a data field, together with both lists to the range.
 */
package pivot;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.GroupStringParser;

public class FormulaItemParser extends IndexTokenParser
{

	private FormulaItemParser parent;
	/**
	 * items[i] is an item of fields[i]; both grow only in step.
	 */
	private ItemRef.Array items;
	private PivotFieldBase.Array fields;
	/**
	 * Text gathered by scanToken for the raw-word fallback.
	 */
	private CharBuffer pending;
	private PivotFieldBase currentField;
	private PivotRangeImpl pivot;
	private boolean notSupported;

	FormulaItemParser(PivotRangeImpl pivotRange)
	{
		super(pivotRange.getCache(), false);
		pivot = pivotRange;
		pending = new CharBuffer();
	}

	PivotRangeImpl getPivot()
	{
		return pivot;
	}

	FormulaItemParser getParent()
	{
		return parent;
	}

	void setParent(FormulaItemParser p)
	{
		parent = p;
	}

	/**
	 * What the names parsed are looked up as: calculated mode takes names of calculated items and
	 * fields, field and item modes take fields and their items.
	 */
	private boolean calcMode;
	private boolean fieldMode;
	private boolean itemMode;

	void setCalcMode(boolean calcMode)
	{
		this.calcMode = calcMode;
	}

	void setFieldMode(boolean fieldMode)
	{
		this.fieldMode = fieldMode;
	}

	void setItemMode(boolean itemMode)
	{
		this.itemMode = itemMode;
	}

	boolean isCalcMode()
	{
		return calcMode;
	}

	boolean isFieldMode()
	{
		return fieldMode;
	}

	/**
	 * Items may be named by position ('#' followed by the position) only where items are looked
	 * up.
	 */
	boolean allowsHashPrefix()
	{
		return itemMode;
	}

	private boolean isNotSupported()
	{
		return notSupported;
	}

	/**
	 * The loop leaves only through a return. It returns false on an ambiguous word or an offset
	 * reference; otherwise, after the first failed token, it returns whether the raw scan left
	 * nothing unresolved and reached the end of the input.
	 */
	boolean parseItems(CharBuffer buf)
	{
		System.out.println("parseItems Warning!!!");
		if (fields == null)
			fields = new PivotFieldBase.Array();
		if (items == null)
			items = new ItemRef.Array();
		// Results from an earlier call are dropped, so repeated calls start fresh.
		fields.clearContents();
		items.clearContents();
		currentField = null;
		// The parser is borrowed from the book group and handed back in the finally block on every
		// exit.
		GroupStringParser parser = getBookGroup().getStringParser(buf);
		boolean isGood;
		try
		{
		do
		{
			pending.clear();
			clearIndexes();
			isGood = false;
			try
			{
				// An exception, such as the bad-formula error from a positional token, counts as
				// no token.
				isGood = tryParseToken(parser);
			}
			catch (Throwable throwable)
			{
				// a failed token parse falls back to the plain name scan below
			}
			
			if (!isGood)
			{
				pending.clear();
				// Scanning goes on while words are read and either a data field is already known
				// or the text is not a data field name; isNameAllowed may set currentField as it
				// checks.
				while (scanToken(parser) && pending.length() > 0 && (currentField != null || !isNameAllowed(pending)))
				{
					// One candidate adds its field and item; more than one is ambiguous and fails
					// the whole parse.
					int i = countMatches(pending);
					if (i == 1)
					{
						ReferenceToken token = getIndex(0);
						FieldItems tempField = getPivot().fieldAt(token.getSheetRef().getLegacyNewIndex());
						fields.add(tempField);
						items.add(tempField.itemAt(token.getBaseRef().getLegacyNewIndex()));
						break;
					}
					if (i > 1)
						return false;
				}
				
				// A weight of 0 at offset 0 means the input is used up.
				return pending.length() == 0 && parser.getWeightFromOffset(0) == 0;
			}
			// A token may parse without producing an index, which adds nothing.
			if (countIndexes() != 0)
			{
				ReferenceToken token = getIndex(getCurrentIndex());
				if (token.isOffsetRef())
					return false;
				FieldItems field = getPivot().fieldAt(token.getSheetRef().getLegacyNewIndex());
				fields.add(field);
				items.add(field.itemAt(token.getBaseRef().getLegacyNewIndex()));
			}
		} while (true);
		}
		finally{
			getBookGroup().release(parser);
		}
	}

	private boolean tryParseToken(GroupStringParser parser) throws PivotException
	{
		// Saved so a failed attempt can rewind the parser.
		int i = parser.m_nNext;
		parser.clipWhiteSpace();
		if (parser.getNextWeightWithoutAdvance() == 0x23 /*35*/)
		{
			// Positional names apply only in item mode; elsewhere a '#' returns false without
			// rewinding.
			if (allowsHashPrefix())
			{
				if (parseToken(parser))
					return true;
				else
				{
					parser.m_nNext = i;
					throw new PivotException(PivotException.eBadFormula);
				}
			}
			return false;
		} else
		{
			boolean flag = getNextIndexToken(parser);
			if (flag)
				return true;
			parser.m_nNext = i;
			return false;
		}
	}

	private boolean scanToken(GroupStringParser parser)
	{
		boolean ok = false;
		// Leading blanks are dropped only for the first word, so blanks inside a multi-word name
		// are kept.
		if (pending.length() == 0)
			parser.clipWhiteSpace();
		while (parser.isWhiteSpaceAtOffset(0))
		{
			pending.append(parser.getNextChar());
			ok = true;
		}
		do
		{
			if (parser.isWhiteSpaceAtOffset(0))
				break;
			short weight = parser.getNextWeightWithoutAdvance();
			if (weight == 0)
				break;
			// A quote or '[' ends the raw scan with false.
			if (weight == 39 || weight == 91) //'\''  '\133'
				return false;
			pending.append(parser.getNextChar());
			ok = true;
		} while (true);
		return ok;
	}

	/**
	 * The range's name lookup reads a GETPIVOTDATA-style name with parseItems and takes its value
	 * with getBodyEntry, under these names.
	 */
	boolean parseName(CharBuffer name)
	{
		return parseItems(name);
	}

	com.mirafen.util.DS getResult()
	{
		return getBodyEntry();
	}

	com.mirafen.util.DS getBodyEntry()
	{
		// currentField is cast to a summary; it is null when no data field was named.
		return getPivot().findBodyEntry((PivotSummary)currentField, fields, items);
	}

	@Override
	public void clear()
	{
		super.clear();
		currentField = null;
		notSupported = false;
	}

	@Override
	void setNotSupported(boolean notSupported)
	{
		this.notSupported = notSupported;
	}

	@Override
	int getItemCount()
	{
		return pivot.fieldCount();
	}

	@Override
	CharBuffer getNameAt(int index)
	{
		return pivot.fieldAt(index).getName();
	}

	@Override
	CharBuffer getValueText(CharBuffer buffer, int index)
	{
		// The buffer names the field; index picks that field's item.
		return pivot.fieldAt(pivot.findFieldIndexByBuffer(buffer)).itemAt(index).getName();
	}

	@Override
	boolean isKnownName(CharBuffer name)
	{
		// A name is also known when it matches a field of the range.
		return super.isKnownName(name) || pivot.findFieldIndexByBuffer(name) != -1;
	}

	@Override
	boolean hasChild(CharBuffer parentName, CharBuffer childName)
	{
		int field = pivot.findFieldIndexByBuffer(parentName);
		return field >= 0 && pivot.fieldAt(field).indexOfItem(childName) != -1;
	}

	@Override
	boolean isAllowed()
	{
		return false;
	}

	@Override
	CacheField findTable(CharBuffer buffer)
	{
		// No field of that name gives null.
		int field = pivot.findFieldIndexByBuffer(buffer);
		return field >= 0 ? pivot.fieldAt(field).getCacheField() : null;
	}

	@Override
	CacheValue findField(CharBuffer buffer, CharBuffer fieldName)
	{
		// When the base lookup finds nothing, the cache value of the field's item with that name
		// is used.
		CacheValue value = super.findField(buffer, fieldName);
		if (value == null)
		{
			FieldItems field = pivot.fieldAt(pivot.findFieldIndexByBuffer(buffer));
			int idx = field.indexOfItem(fieldName);
			value = idx >= 0 ? field.getItemRef(idx).getCacheValue() : null;
		}
		return value;
	}

	@Override
	void handleName(CharBuffer narrowName) throws PivotException
	{
		// With a clip target set, the named field's cache field must be that target, or the
		// formula is rejected.
		if (getClipChar() != null)
		{
			int typeId = pivot.findFieldIndexByBuffer(narrowName);
			if (getClipChar() != getPivot().fieldAt(typeId).getCacheField())
				throw new PivotException(PivotException.eBadFormula);
		}
	}

	@Override
	PivotField getCurrentTarget()
	{
		return countIndexes() == 0 ? currentField : super.getCurrentTarget();
	}

	@Override
	boolean isNameAllowed(CharBuffer buffer)
	{
		// Data field names are accepted only after setNotSupported(true); a match becomes
		// currentField.
		if (isNotSupported())
		{
			int idx = getPivot().dataFieldAreaGetter().indexOf(buffer);
			if (idx != -1)
			{
				currentField = getPivot().dataFieldAreaGetter().getDataField(idx);
				return true;
			}
		}
		return false;
	}
}
