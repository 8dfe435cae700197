/*
 * Describes a rule over a pivot range: a fixed type code and flags set by the static factories, a
 * growable list of filters, an optional extra field or area and position, a partial area and
 * attached data. appliesTo tests a cell against the rule through its filters. Copying runs
 * sharedNewInstance and then sharedCopy, which maps field references to their copies through the
 * copy context and, on undo, hands the same filter objects back. Cache-based rules read an extra
 * field index first and need resolveExtraField before the field is usable.
 */
package pivot;

import com.mirafen.ss.TArea;
import com.mirafen.util.StrategySharedObject;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.StrategyCopyable;

public class PivotRule extends StrategySharedObject {
	private final PivotCacheHost fieldContainer;

	/**
	 * Read by resolveExtraField; a value of zero or less means no extra field.
	 */
	transient int extraFieldIndex;
	private PivotField extraField;
	private int extraFieldPos;
	private short extraFieldArea;

	/**
	 * Only the first filterCount slots are in use; capacity starts at two and doubles as filters
	 * are added.
	 */
	private PivotFilter[] filters = new PivotFilter[2];
	
    private int filterCount= 0;
	
	private final boolean partial;
	private final boolean matchAny;
	final private short type;
	/**
	 * Starts as (-1, -1, -1, -1) and is changed in place, so copies and transposes never replace
	 * the object.
	 */
	final private TArea partialArea;

	private boolean noHeader;
	private boolean noData;
	private boolean copied;
	private boolean rowGrandTotal;
	private boolean columnGrandTotal;
	private boolean cacheBased;
	private boolean indentedHeading;
	
	// filters kept on an undo save, reused on rollback
	private PivotFilter[] savedFilters;
	private Data data;
	private int legacyIndex;
	
	interface Data extends StrategyCopyable{}
	
	/**
	 * matchAny is always false through this path.
	 */
	private PivotRule(PivotCacheHost fieldContainer, 
			boolean partial, boolean cacheBased, short type) {
		this(fieldContainer, partial, false, 
				cacheBased, type);
	}

	private PivotRule(PivotCacheHost fieldContainer, 
			boolean partial, boolean matchAny, boolean cacheBased, 
			short type) {
		this.fieldContainer = fieldContainer;
		this.partial = partial;
		this.matchAny = matchAny;
		this.cacheBased = cacheBased;
		this.type = type;
		this.partialArea = new TArea(-1, -1, -1, -1);
    }
	
	private PivotRule(PivotCacheHost fieldContainer, 
			boolean cacheBased, short type) {
		this(fieldContainer, false, cacheBased, type);
	}

	/**
	 * Each factory fixes the type code and sets noData or noHeader as that kind of rule needs; for
	 * example a calculated items rule is cache-based with no header.
	 */
	public static PivotRule createBlankColumnHeaderRule(PivotCacheHost pc, boolean partial) {
		PivotRule r = new PivotRule(pc, partial, false, 
				(short) 6);
		r.setNoData(true);
		return r;
	}

	public static PivotRule createLineItemRule(PivotCacheHost fieldContainer) {
		return new PivotRule(fieldContainer, false, false,
				(short) 1);
	}

	public static PivotRule createCalculatedItemsRule(
			PivotCacheHost fieldContainer) {
		PivotRule r = new PivotRule(fieldContainer, false, true,
				(short) 1);
		r.setNoHeader(true);
		return r;
	}

	public static PivotRule createDataItemsRule(PivotCacheHost fieldContainer, 
			boolean partial, boolean cacheBased) {
		PivotRule r = new PivotRule(fieldContainer, partial, cacheBased, 
				(short) 1);
		r.setNoHeader(true);
		return r;
	}

	public static PivotRule createDataItemsRule(PivotCacheHost fieldContainer, 
			boolean partial, boolean matchAny, boolean cacheBased) {
		PivotRule r = new PivotRule(fieldContainer, partial, matchAny, 
				cacheBased, (short) 1);
		r.setNoData(true);
		return r;
	}

	public static PivotRule createDataAreaRule(PivotCacheHost fieldContainer, 
			boolean partial) {
		PivotRule r = new PivotRule(fieldContainer, partial, false, false,
				(short) 2);
		r.setNoData(true);
		return r;
	}

	public static PivotRule createFieldTitleRule(PivotCacheHost fieldContainer, 
			PivotFieldBase extraField) {
		PivotRule r = new PivotRule(fieldContainer, false, false,
				(short) 5);
		r.extraField = extraField;
		r.setNoData(true);
		return r;
	}

	public static PivotRule createPositionalFieldTitleRule(
			PivotCacheHost fieldContainer, short area, int pos) {
		PivotRule r = new PivotRule(fieldContainer, false, false,
				(short) 16);
		r.extraFieldArea = area;
		r.extraFieldPos = pos;
		r.setNoData(true);
		return r;
	}

	public static PivotRule createEmptyAreaRule(PivotCacheHost fieldContainer, 
			short area) {
		PivotRule r = new PivotRule(fieldContainer, false, false,
				(short) 17);
		r.extraFieldArea = area;
		r.setNoData(true);
		return r;
	}

	public static PivotRule createTopLeftRule(PivotCacheHost fieldContainer, 
			boolean partial) {
		PivotRule r = new PivotRule(fieldContainer, partial, false,
				(short) 4);
		r.setNoData(true);
		return r;
	}

	public static PivotRule createPivotRangeRule(PivotCacheHost fieldContainer) {
		return new PivotRule(fieldContainer, false,
				(short) 3);
	}

	
	
	
	/**
	 * A rule is active while its field is there and none of its filters is unused.
	 */
	boolean isActive() {
		return !isExtraFieldDeleted();
	}

	/**
	 * True when the extra field is deleted or any filter in use reports itself unused; the scan
	 * stops at the first unused filter.
	 */
	boolean isExtraFieldDeleted() {
		boolean del= (extraField != null && extraField.isDeleted());
		int i= filterCount;
		while (!del && i-- > 0)
			del |= filters[i].isUnused();
		return del;
	}

	/**
	 * Builds the copy around the container's copy with the final fields only; sharedCopy fills in
	 * the rest afterwards.
	 */
	@Override
	public StrategyCopyable sharedNewInstance(com.mirafen.util.StrategyCopyContext cxt) {
		return new PivotRule((PivotCacheHost) fieldContainer.getDstCopy(cxt), 
				partial, matchAny, cacheBased, type);
	}

	/**
	 * On undo rollback the source must hold savedFilters with at least filterCount entries; those
	 * objects are put back and overwritten from the source's filters, so the rule regains the
	 * filter objects it had at the save. On undo save the source's filter objects are remembered
	 * in savedFilters, while the copy gets clones.
	 */
	@Override
	public void sharedCopy(com.mirafen.util.CopyItem item, com.mirafen.util.StrategyCopyContext cxt) {
		PivotRule src = (PivotRule) item;
		partialArea.copy(src.partialArea);

		extraFieldPos = src.extraFieldPos;
		extraFieldArea = src.extraFieldArea;
		noHeader = src.noHeader;
		noData = src.noData;
		copied = src.copied;
		rowGrandTotal = src.rowGrandTotal;
		columnGrandTotal = src.columnGrandTotal;
		cacheBased = src.cacheBased;
		indentedHeading = src.indentedHeading;

        filterCount= src.filterCount;
        // Sized to the source's capacity, not its count, so later additions grow at the same
        // point.
        filters= new PivotFilter[src.filters.length];
		legacyIndex= src.legacyIndex;

		for (int i= 0; i < filterCount; i++) {
            if (cxt.isUndoRollback()) {
                filters[i]= src.savedFilters[i];
                filters[i].copy(src.filters[i], cxt);
            }
            else {
                filters[i]= (PivotFilter) src.filters[i].clone(cxt);
                if (cxt.isUndoSave()) {
                    savedFilters= new PivotFilter[filterCount];
                    System.arraycopy(src.filters, 0, savedFilters, 0, filterCount);
                }
            }
		}

		data= src.data == null ? null : (Data) src.data.clone(cxt);
		
		super.sharedCopy(item, cxt);
		// The extra field is mapped to its copy in the destination, so the copy never points at
		// the source's field.
		extraField = src.extraField == null ? null 
				: (PivotField) src.extraField.getDstCopy(cxt);
	}

	public boolean supersedes(PivotRule rule) {
		return false;
	}
	
	/**
	 * A rule with noData never applies. Types 1 and 2 need every filter to accept the cell;
	 * cache-based rules with an extra field also need the cell's line item to be a summary of that
	 * field, then fall through into case 3 and return true. Any other type returns false.
	 */
	boolean appliesTo(PivotRangeImpl range, int row, int col) {
		if (isNoData()) 
			return false;
		switch (getType()) {
		case 1:
		case 2:
			for (int i = 0; i < getFilterCount(); i++) {
				if (!getFilter(i).appliesToLineItems(range, row, col)) 
					return false;
			}
            if (isCacheBased() && extraField != null) {
            	int h= row;
            	AxisFields f;
            	// The row area is used when row is set and has fields, otherwise the column area
            	// with col; for example row -1, col 4 and a column area with fields reads line
            	// item 4 of the column area.
            	if (row == -1 || !(f= range.rowAreaGetter()).hasFields()) {
            		h= col;
            		if (col == -1 || !(f= range.columnAreaGetter()).hasFields()) { 
            			// Neither axis has fields: with exactly one data field the rule applies
            			// only if that field's source is the extra field, and with any other count
            			// it applies.
            			if (range.dataFieldAreaGetter().getFieldCount() == 1)
            				return extraField == range.dataFieldAreaGetter().getDataField(0).getSourceField().getField();
            			return true;
            		}
            	}
           		PivotLine item= f.getLineItem(h);
           		if (extraField != ((PivotSummary) item.getItem(f.getFieldIndex())).getSourceField().getField())
           			return false;
            }
		case 3:
			return true;
		}
		return false;
	}

    /**
     * Type 5 starts from the extra field. Item filters not in append mode are skipped, and every
     * other filter must name the same field object, else the exception is thrown; with no such
     * filter and no extra field the result is null.
     */
    public PivotField getField() throws PivotFieldException {
    	PivotField f= null;
    	switch (type) {
    	case 5: 
    		f= extraField;
    		break;
    	}
        for( int i=0; i<getFilterCount(); i++ ) {
        	PivotFilter filter = getFilter(i);
            if (filter.isItemFilter() && 
            			!((ItemFilter) filter).isAppendMode()) 
            	continue;
        	if (f == null)
        		f= filter.getAbstractField();
        	else if (f != filter.getAbstractField())
                throw new PivotFieldException(PivotFieldException.eNoMultipleFields);
        }
        return f;
    }

	public PivotCacheHost getFieldContainer() {
		return fieldContainer;
	}
	
	public PivotField getExtraField() {
		return extraField;
	}

	public short getExtraFieldArea() {
		return extraFieldArea;
	}

	public int getExtraFieldPos() {
		return extraFieldPos;
	}

	public short getType() {
		return type;
	}

	boolean isLineItemType() {
		return type == 1 
		                 || type == 2;
	}

	public boolean isCacheBased() {
		return cacheBased;
	}

	public boolean isColumnGrandTotal() {
		return columnGrandTotal;
	}

	public boolean isIndentedHeading() {
		return indentedHeading;
	}

	public boolean isNoHeader() {
		return noHeader;
	}

	public boolean isNoData() {
		return noData;
	}

	public boolean isRowGrandTotal() {
		return rowGrandTotal;
	}

	public void setColumnGrandTotal(boolean columnGrandTotal) {
		this.columnGrandTotal = columnGrandTotal;
	}

	public void setExtraField(PivotField extraField) {
		this.extraField = extraField;
	}

	public void setExtraFieldIndex(int index) {
		this.extraFieldIndex= index;
	}
	
	public void setIndentedHeading(boolean indentedHeading) {
		this.indentedHeading = indentedHeading;
	}

	public void setNoHeader(boolean noHeader) {
		this.noHeader = noHeader;
	}

	public void setNoData(boolean data) {
		noData = data;
	}

	public void setRowGrandTotal(boolean rowGrandTotal) {
		this.rowGrandTotal = rowGrandTotal;
	}

	/**
	 * Flips only when the rule has filters or the column total is on; with no filters and both
	 * totals off neither toggle changes anything.
	 */
	void toggleRowGrandTotal() {
		if (getFilterCount() != 0 || columnGrandTotal)
			rowGrandTotal = !rowGrandTotal;
	}

	void toggleColumnGrandTotal() {
		if (getFilterCount() != 0 || rowGrandTotal)
			columnGrandTotal = !columnGrandTotal;
	}

	/**
	 * Compares fields by identity and scans from the end, so the last filter on that field is
	 * returned.
	 */
	PivotFilter findFilter(PivotField field) {
		for (int i = getFilterCount(); i-- > 0;)
			if (getFilter(i).getAbstractField() == field)
				return getFilter(i);
		return null;
	}

	public boolean isPositional() {
		if (type == 16)
			return true;
		for (int i = getFilterCount(); i-- > 0;)
			if (getFilter(i).isPositional())
				return true;
		return false;
	}

	boolean isAnyMatch() {
		return matchAny;
	}

	public boolean isPartial() {
		return partial;
	}

	public void transposePartialArea() {
		partialArea.transpose();
	}

	public int getPartialRow1() {
		return partialArea.getRow1();
	}

	public int getPartialRow2() {
		return partialArea.getRow2();
	}

	public int getPartialCol1() {
		return partialArea.getCol1();
	}

	public int getPartialCol2() {
		return partialArea.getCol2();
	}
	
	public void setPartialRow1(int r) {
		partialArea.setRow1(r);
	}
	
	public void setPartialRow2(int r) {
		partialArea.setRow2(r);
	}

	public void setPartialCol1(int r) {
		partialArea.setCol1(r);
	}

	public void setPartialCol2(int r) {
		partialArea.setCol2(r);
	}

	
	public PivotFilter getFilter(int pos) {
		return filters[pos];
	}

	public int getFilterCount() {
		return filterCount;
	}

	/**
	 * A position at or past the count adds one to the count and grows the array when it exceeds
	 * capacity; with capacity 2 and count 2, addFilter makes count 3, grows to 4 and stores at
	 * index 2.
	 */
	public void setFilter(int pos, PivotFilter filter) {
		if (pos >= filterCount && ++filterCount > filters.length) 
            growFilters();
        filters[pos]= filter;
	}

	public void addFilter(PivotFilter filter) {
		setFilter(filterCount, filter);
	}

    protected void growFilters() {
        PivotFilter[] tmp= new PivotFilter[2*filters.length];
        System.arraycopy(filters, 0, tmp, 0, filters.length);
        filters= tmp;
    }

	public void setData(Data data) {
		this.data= data;
	}
	
	Data getData() {
		return data;
	}
	
	/**
	 * Only cache-based rules are resolved: the stored index is looked up in the container, which
	 * must then be a PivotCache, and each filter in use finishes its own reading.
	 */
	protected void resolveExtraField() {
    	if (isCacheBased()) {
    		extraField= extraFieldIndex <= 0 ? null 
    				: ((PivotCache) fieldContainer).getField2(extraFieldIndex);
    		int i= filterCount;
    		while (i-- > 0)
    			filters[i].finishRead();
    	}
	}
	
	/**
	 * Container and extra field are compared by identity. Filters are compared as a set: each
	 * filter here must match some filter of the other rule in any order, so [A, B] equals [B, A]
	 * when the counts agree.
	 */
	protected boolean equalsRule(PivotRule rule) {
		if (fieldContainer == rule.fieldContainer 
				&& partial == rule.partial
		        && type == rule.type
				&& partialArea.compare(rule.partialArea, (com.mirafen.util.StrategyCopyContext) null) == 0 
				&& extraField == rule.extraField 
				&& noHeader == rule.noHeader && noData == rule.noData
				&& rowGrandTotal == rule.rowGrandTotal
				&& columnGrandTotal == rule.columnGrandTotal
				&& cacheBased == rule.cacheBased
				&& indentedHeading == rule.indentedHeading
				&& legacyIndex == rule.legacyIndex
				&& filterCount == rule.filterCount
				) {
			int i= 0;
            for( ; i<filterCount; i++ ) {
                int j= 0;
                for( ; j<filterCount; j++ )
                    if (filters[i].matches(rule.filters[j]))
                        break;
                if (j == filterCount)
                    break;
            }
            return i == filterCount;
		}
		return false;
	}
	
	protected boolean anyFilterMatches(PivotField field, PivotItem item) {
		// With no filters nothing matches.
		if (filterCount > 0) 
			for (int i= 0; i < filterCount; i++) 
				if (filters[i].anyMatch(field, item))
					return true;
		return false;
	}

	protected boolean meetsAllCriteria(AxisFields area, 
			PivotLine.Record record, int index) {
		// With no filters every record meets the criteria, since i starts equal to filterCount.
		int i = 0;
		for( ; i < filterCount; i++ ) 
			if (!filters[i].meetsCriteria(area, record, index))
				break;
		return i == filterCount;
	}

    protected void setAllItemsUsed() {
    	for (int i= 0; i < filterCount; i++) 
    		filters[i].setItemsUsed();
    }

    /**
     * Joins filter names with spaces. For a cache-based rule the extra field's name is taken from
     * the range at its legacy new index, and wrapped in single quotes when the collation table
     * says it needs quotes or its first character is not a letter.
     */
    protected CharBuffer describe(PivotRangeImpl range) {
        CharBuffer buf = new CharBuffer();
        for( int i=0; i<filterCount; i++ ) {
            if( i>0 )
            	buf.append(' ');
            buf.append(filters[i].getName(range));
        }
        if( extraField!=null ) {
            if( buf.m_nLength > 0)
                buf.append(' ');
            com.mirafen.util.CollationTable ct= range.getBook().getWeightTable();
            PivotField f= extraField;
            if (isCacheBased()) {
            	f= (PivotField) range.fieldAt(((CacheField) f).getLegacyNewIndex());
            	CharBuffer n= f.getName();
            	boolean quote= false;
            	if (ct.needsQuotes(n) || !ct.isLetter(ct.getParseWeight(n.charAt(0))))
            		quote= true;
            	if (quote)
            		buf.append('\'');
            	buf.concat3dPart(ct, n, quote);
            	if (quote)
            		buf.append('\'');
            }
        }
        return buf;
    }
    
	/**
	 * Drops the filters whose field is gone, after the fields of the cache changed.
	 */
	void refreshFilters() {
		// Compacts in place keeping order and nulls the freed slots; [A unused, B, C] becomes [B,
		// C, null] with count 2.
		int kept = 0;
		for (int i = 0; i < filterCount; i++)
			if (!filters[i].isUnused())
				filters[kept++] = filters[i];
		for (int i = kept; i < filterCount; i++)
			filters[i] = null;
		filterCount = kept;
	}

	/**
	 * The data the rule carries: the formula of a calculated item, or the format of a format rule.
	 */
	Data getItemData() {
		return data;
	}

	Data getItem() {
		return data;
	}

	Data getFormat() {
		return data;
	}

	/**
	 * A rule on the items of fields, as opposed to a rule on a part of the range.
	 */
	boolean isItemRule() {
		return type == 1;
	}

	/**
	 * The name of the rule as a formula refers to it: the names of its items.
	 */
	CharBuffer getName(PivotRangeImpl range) {
		return describe(range);
	}

	void setLegacyIndex(int n) {
		this.legacyIndex= n;
	}
	
	/**
	 * setObjects keeps a typed view of the backing array so get needs no cast; newInstance gives
	 * an empty list for the copy to fill.
	 */
	static class Array extends com.mirafen.util.Array {
		@Override
		public StrategyCopyable newInstance(com.mirafen.util.StrategyCopyContext cxt) {
			return new Array();
		}
		@Override
	    protected void setObjects(Object[] objs) {
	    	super.setObjects(objs);
	        rules= (PivotRule[]) objs;   
	    }
	    public PivotRule get(int i) {
	        return rules[i];
	    }
		public Array() { super(PivotRule.class); }
		private PivotRule[] rules;
	}
}
