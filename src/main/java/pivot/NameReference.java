/*
 * Records one reference inside a pivot calculation: a field, optionally one of its items by name
 * or by position, plus the number or error it evaluates to. resolveIndex binds the stored field
 * index, and for a named item the item as well, to objects of a PivotCache. writeValue puts the
 * result into a cell, and appendReference renders the reference as formula text for a pivot range.
 * sharedCopy and the nested Array let these objects be copied along with the rest of the shared
 * node graph.
 */
package pivot;

import com.mirafen.util.CS;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableSharedArray;
import com.mirafen.util.JS;
import com.mirafen.util.CopyableSourceNode;
import com.mirafen.util.NodeCopyContext;
import com.mirafen.util.SharedPivotObject;
import com.mirafen.util.NodeCopySource;
import com.mirafen.util.ClassLookup;

public class NameReference extends SharedPivotObject {
	private int index;
	private double doubleValue;
	private double errorValue;
	private boolean nameError;
	private boolean itemReference;
	private boolean positional;
	private int itemIndex;
	private boolean relative;
	private CacheField sheetRef;
	private CacheValue nameRef;
	/**
	 * Element class for Array, looked up by name on first use and then reused.
	 */
	static Class nameReferenceClass;

	public boolean isNameError() {
		return this.nameError;
	}

	public void setNameError(boolean nameError) {
		this.nameError = nameError;
	}

	protected CacheField getSheetRef() {
		return this.sheetRef;
	}

	protected void setSheetRef(CacheField nameCacheItem) {
		this.sheetRef = nameCacheItem;
	}

	protected void setIndex(int index) {
		this.index = index;
	}

	protected boolean isItemReference() {
		return this.itemReference;
	}

	protected void setItemReference(boolean itemReference) {
		this.itemReference = itemReference;
	}

	protected boolean isPositional() {
		return this.positional;
	}

	protected void setPositional(boolean positional) {
		this.positional = positional;
	}

	protected CacheValue getNameRef() {
		return this.nameRef;
	}

	protected void setNameRef(CacheValue nameRef) {
		this.nameRef = nameRef;
	}

	protected int getItemIndex() {
		return this.itemIndex;
	}

	protected void setItemIndex(int itemIndex) {
		this.itemIndex = itemIndex;
	}

	protected boolean isRelative() {
		return this.relative;
	}

	protected void setRelative(boolean relative) {
		this.relative = relative;
	}

	/**
	 * Clearing errorValue makes the new number the one writeValue reports, since a nonzero error
	 * wins over the number.
	 */
	protected void setDoubleValue(double value) {
		this.doubleValue = value;
		this.errorValue = 0.0D;
	}

	protected void setErrorValue(double code) {
		this.errorValue = code;
	}

	public CopyableSourceNode sharedNewInstance(NodeCopyContext ctx) {
		return new NameReference();
	}

	/**
	 * Scalar state is copied first; after super.sharedCopy has run, sheetRef and nameRef are
	 * replaced by what getDstCopy returns for ctx.
	 */
	public void sharedCopy(NodeCopySource srcObj, NodeCopyContext ctx) {
		NameReference source = (NameReference)srcObj;
		this.nameError = source.nameError;
		this.itemReference = source.itemReference;
		this.positional = source.positional;
		this.itemIndex = source.itemIndex;
		this.relative = source.relative;
		this.index = source.index;
		this.doubleValue = source.doubleValue;
		this.errorValue = source.errorValue;
		super.sharedCopy(srcObj, ctx);
		this.sheetRef = source.sheetRef != null?(CacheField)source.sheetRef.getDstCopy(ctx):null;
		this.nameRef = source.nameRef != null?(CacheValue)source.nameRef.getDstCopy(ctx):null;
	}

	/**
	 * Clears flags and references but keeps index, itemIndex, doubleValue and errorValue, so
	 * resolveIndex can rebind the same field afterwards.
	 */
	protected void reset() {
		this.nameError = false;
		this.sheetRef = null;
		this.itemReference = false;
		this.positional = false;
		this.nameRef = null;
		this.relative = false;
	}

	/**
	 * Needs index set first; for a positional item reference nameRef is left as it is, because
	 * that item is addressed by itemIndex instead.
	 */
	protected void resolveIndex(PivotCache cache) {
		this.sheetRef = cache.getField2(this.index);
		if(this.isItemReference() && !this.isPositional()) {
			this.setNameRef(this.sheetRef.getItem(this.getItemIndex()));
		}

	}

	/**
	 * A name error takes precedence and writes error 4; otherwise a nonzero errorValue is written
	 * as an error code, and only when it is zero is the number written.
	 */
	protected void writeValue(CS cellValue) {
		if(this.nameError) {
			cellValue.setError((short)4);
		} else if(this.errorValue != 0.0D) {
			cellValue.setError((int)this.errorValue);
		} else {
			cellValue.setValue(this.doubleValue);
		}

	}

	// writes the field name, followed by "[item]" or a "[position]" when the reference names an item
	protected void appendReference(PivotRangeImpl range, JS io, CharBuffer buf) {
		buf.clear();
		// On a name error the text is only the error token for code 5 in the range's UI locale.
		if(this.nameError) {
			buf.append(CS.getValueErrorToken((short)5, range.getLocaleContext(), range.getLocaleContext().getBasicLocaleInfo().m_lcidUI));
		} else {
			FieldItems field = range.getField(this.sheetRef.getLegacyNewIndex());
			CharBuffer name = field.getName();
			// Field names are quoted when io asks for quotes or when their first character does
			// not parse as a letter.
			if(!this.isItemReference()) {
				boolean quote = io.needsQuotes(name) || !io.isLetter(io.getParseWeight(name.charAt(0)));
				if(quote) {
					buf.append('\'');
				}

				buf.concat3dPart(io, name, quote);
				if(quote) {
					buf.append('\'');
				}
			} else {
				CharBuffer itemName = null;
				boolean ambiguous = false;
				if(!this.isPositional()) {
					itemName = field.getItem(this.getNameRef().getLegacyNewIndex()).getName();

					// The item name is searched in every other field of the range; a match in any
					// one makes it ambiguous, so the field name must be written too.
					for(int i = 0; i < range.getFieldCount(); ++i) {
						FieldItems otherField = range.getField(i);
						if(otherField != field && otherField.indexOfItem(itemName) != -1) {
							ambiguous = true;
							break;
						}
					}

					// an item name unique across fields is written alone
					if(!ambiguous) {
						buf.append('\'');
						buf.concat3dPart(io, itemName, true);
						buf.append('\'');
						return;
					}
				}

				boolean quote = io.needsQuotes(name) || !io.isLetter(io.getParseWeight(name.charAt(0)));
				if(quote) {
					buf.append('\'');
				}

				buf.concat3dPart(io, name, quote);
				if(quote) {
					buf.append('\'');
				}

				buf.append('[');
				if(!this.isPositional()) {
					boolean quoteItem = io.needsQuotes(itemName) || !io.isLetter(io.getParseWeight(itemName.charAt(0)));
					if(quoteItem) {
						buf.append('\'');
					}

					buf.concat3dPart(io, itemName, quoteItem);
					if(quoteItem) {
						buf.append('\'');
					}
				} else {
					if(this.isRelative() && this.itemIndex >= 0) {
						buf.append('+');
					}

					range.getLocaleContext().append(this.itemIndex + 1, buf, range.getLocaleContext().getBasicLocaleInfo().m_ctDecimalSeparator);
				}

				buf.append(']');
			}
		}

	}

	public static class Array extends CopyableSharedArray {
		private NameReference[] items;

		protected CopyableSourceNode newTable(NodeCopyContext ctx) {
			return new NameReference.Array();
		}

		protected void setBackingArray(Object[] items) {
			super.setBackingArray(items);
			// Keeps a typed view of each backing array so getItem(int) needs no cast.
			this.items = (NameReference[])items;
		}

		protected NameReference getItem(int index) {
			return this.items[index];
		}

		public Array() {
			super(NameReference.nameReferenceClass == null?(NameReference.nameReferenceClass = ClassLookup.classForName("pivot.NameReference")):NameReference.nameReferenceClass);
		}
	}
}
