/*
 * Holds one parsed pivot reference (a field, or an item of a field picked by name or by offset)
 * together with its computed number or error code. bindCache resolves the field and item against a
 * cache, writeResult puts the value or an error into a cell, and formatReference writes the
 * reference back as text, adding a prefix and brackets only when needed. Copies carry the flags
 * and map the field and item references to their destination copies.
 */
package pivot;

import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CollationWeightTable;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.SharedFormatBase;

public class ReferenceToken extends SharedFormatBase {

	/**
	 * Typed token array; setObjects keeps a typed view of the backing array so getItem needs no
	 * cast.
	 */
	public static class Array extends com.mirafen.util.SharedArray {
	
		@Override
		protected Copyable createInstance(ComputeContext C) { return new Array(); }
			
		@Override
		protected void setObjects(Object[] objects)
		{
			super.setObjects(objects);
			items = (ReferenceToken[]) objects;
		}
	
		protected ReferenceToken getItem(final int i) { return items[i]; }
	
		public Array() {
			super(ReferenceToken.class);
		}
	
		private ReferenceToken[] items;
	}

	public boolean isNameError() {
		return nameError;
	}

	public void setNameError(final boolean value) {
		nameError = value;
	}
	
	private boolean nameError;
	private boolean rowRef;
	private boolean offsetRef;
	private int offset;
	private boolean absolute;

	protected CacheField getSheetRef() {
		return sheetRef;
	}

	protected void setSheetRef(final CacheField value) {
		sheetRef = value;
	}

	private CacheField sheetRef;

	protected void setErrorIndex(final int value) {
		errorIndex = value;
	}

	protected boolean isRowRef() {
		return rowRef;
	}

	protected void setRowRef(final boolean value) {
		rowRef = value;
	}

	protected boolean isOffsetRef() {
		return offsetRef;
	}

	protected void setOffsetRef(final boolean value) {
		offsetRef = value;
	}

	protected CacheValue getBaseRef() {
		return baseRef;
	}

	/**
	 * Whether the token names an item of its field by name rather than by position.
	 */
	protected boolean isClear() {
		return rowRef && !offsetRef;
	}

	protected void setBaseRef(final CacheValue value) {
		baseRef = value;
	}

	private CacheValue baseRef;

	private int errorIndex;

	protected int getOffset() {
		return offset;
	}

	protected void setOffset(final int offset) {
		this.offset = offset;
	}

	protected boolean isAbsolute() {
		return absolute;
	}

	protected void setAbsolute(final boolean value) {
		absolute = value;
	}

	/**
	 * Also clears any error code, so a stored value replaces an earlier error.
	 */
	protected void setValue(final double value) {
		this.value = value;
		this.errorCode = 0;
	}

	protected void setErrorCode(final double value) {
		errorCode = value;
	}

	private double value;
	private double errorCode;

	@Override
	public Copyable sharedNewInstance(final ComputeContext C) {
		return new ReferenceToken();
	}

	@Override
	public void sharedCopy(final CopySource src, final ComputeContext C) {
		ReferenceToken rt = (ReferenceToken) src;

		this.nameError = rt.nameError;
		this.rowRef = rt.rowRef;
		this.offsetRef = rt.offsetRef;
		this.offset = rt.offset;
		this.absolute = rt.absolute;
		this.errorIndex = rt.errorIndex;

		super.sharedCopy(src, C);

		// Field and item references point into the source cache, so they are replaced by their
		// destination copies; null stays null.
		this.sheetRef = rt.sheetRef != null ? (CacheField) rt.sheetRef.getDstCopy(C) : null;
		this.baseRef = rt.baseRef != null ? (CacheValue) rt.baseRef.getDstCopy(C) : null;
	}

	protected void reset() {
		nameError = false;
		sheetRef = null;
		baseRef = null;
		rowRef = false;
		offsetRef = false;
		absolute = false;
	}

	/**
	 * Does nothing for name errors. A missing field is looked up in the cache by errorIndex, and
	 * for a by-name row reference (rowRef without offsetRef) it is then replaced by the field
	 * getFieldAt returns for offset.
	 */
	protected void bindCache(final PivotCache cc) {

		if (nameError)
			return;

		if (sheetRef == null) {
			sheetRef = cc.getField2(errorIndex);
		}

		if (isRowRef()) {
			if (!isOffsetRef()) {
				setSheetRef(sheetRef
						.getFieldAt(getOffset()
										));
			}
		}
	}

	/**
	 * A name error wins over a stored error code, and an error code of 0 means the plain value is
	 * written.
	 */
	protected void writeResult(final com.mirafen.util.CellValue cell) {
		if (nameError) {
			cell.setError((short) 4);
		} else if (errorCode != 0) {
			cell.setError((int) errorCode);
		} else {
			cell.setValue(value);
		}
	}

	/**
	 * Clears text first. A lone field prints as its name, quoted when needed; an item prints as
	 * the quoted sheetName, or as book[item] when the reference is an offset, when the parser
	 * allows the prefix, or when another entry has a child with the same sheetName.
	 */
	void formatReference(final IndexTokenParser parser, final CollationWeightTable collation, final CharBuffer text) {
		text.clear();

		if (nameError) {
			text.append(CellValue.getValueErrorToken(
					(short) 5, parser.getBookGroup(), parser.getBookGroup().getBasicLocaleInfo().m_lcidUI));
		} else {
			final CharBuffer book = parser.getNameAt(sheetRef.getLegacyNewIndex()
					);

			if (!isRowRef()) {
				// Quotes are added when the collation says so or the first character's parse
				// weight is not a letter.
				final boolean quoted = collation.needsQuotes(book) || !collation.isLetter(collation.getParseWeight(book.charAt(0)));

				if (quoted)
					text.append('\'');

				text.concat3dPart(collation, book, quoted);

				if (quoted)
					text.append('\'');
			} else {
				// Offset references always take the bracketed form, since they have no item text
				// to show alone.
				boolean external = isOffsetRef();

				CharBuffer sheetName = null;

				if (!external) {
					sheetName = parser.getValueText(book, getBaseRef().getLegacyNewIndex()
							);

					if (sheetName == null)
						throw new AssertionError();

					// isAllowed forces the prefix; otherwise the loop below sets it when the bare
					// sheetName would also match under another entry.
					external = parser.isAllowed();

					if (!external) {
						// the book prefix is also needed when another book holds the same sheet name
						for (int i = 0; i < parser.getItemCount(); ++i) {
							CharBuffer book2 = parser.getNameAt(i);

							if (book2 != book && parser.hasChild(book2, sheetName)) {
								external = true;

								break;
							}
						}
					}
				}

				if (external) {
					boolean quoted = collation.needsQuotes(book) || !collation.isLetter(collation.getParseWeight(book.charAt(0)));

					if (quoted)
						text.append('\'');

					text.concat3dPart(collation, book, quoted);

					if (quoted)
						text.append('\'');

					text.append('[');

					if (!isOffsetRef()) {
						quoted = collation.needsQuotes(sheetName) || !collation.isLetter(collation.getParseWeight(sheetName.charAt(0)));

						if (quoted)
							text.append('\'');

						text.concat3dPart(collation, sheetName, quoted);

						if (quoted)
							text.append('\'');
					} else {
						// Absolute offsets print as stored, with a plus sign when non-negative,
						// and relative ones print one-based: offset 2 prints as +2 when absolute
						// and 3 when relative, and absolute -1 prints as -1.
						if (isAbsolute() && offset >= 0) {
							text.append('+');
						}

						parser.getBookGroup().append(
								isAbsolute() ? (double) offset : (double) (offset + 1),
								text,
								parser.getBookGroup().getBasicLocaleInfo().m_ctDecimalSeparator
								);
					}

					text.append(']');
				} else {
					// Without a prefix the sheetName is always wrapped in single quotes.
					text.append('\'');

					text.concat3dPart(collation, sheetName, true);

					text.append('\'');
				}
			}
		}
	}

}
