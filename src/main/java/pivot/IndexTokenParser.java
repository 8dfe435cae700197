/*
 * Parses field and item names in a pivot formula against a PivotCache, and keeps each distinct
 * reference it finds as a ReferenceToken in an index list. getNextIndexToken reads a quoted or
 * bare name into the shared add buffer. append then resolves that name either as a whole field or
 * as a field followed by one of its items, given as quoted text, plain text or an integer offset.
 * After a successful call, getCurrentTokenID and getCurrentIndex report the token id and the list
 * position of the matching reference. A reference equal to one already in the list is reused, not
 * added again. setValue separately stores a computed value into clipInt and clipWhiteSpace.
 */
package pivot;

import com.mirafen.ss.Book;
import com.mirafen.ss.IndexTokenSource;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ParseWeightTable;
import com.mirafen.util.GroupStringParser;
import com.mirafen.util.ReaderGroup;

public class IndexTokenParser extends com.mirafen.util.StrategyCopyableBase implements IndexTokenSource
{
	/**
	 * The cache that every field and item name is looked up in; it is set once in the constructor.
	 */
	private final PivotCache context;
	
	/**
	 * Holds the distinct references found so far. Each resolve step searches this list linearly
	 * for an equal token before it appends a new one.
	 */
	private final ReferenceToken.Array indexes;
	
	/**
	 * Scratch buffer for the name text being read. getNextIndexToken, parseToken, append and the
	 * item loops all share it, so each clears it before use.
	 */
	private final CharBuffer add;
	
	/**
	 * When true, parseToken also accepts a name whose first weight is a digit.
	 */
	private boolean advance;
	
	/**
	 * Chooses how append resolves a name: as a whole field when true, or as a field followed by an
	 * item when false.
	 */
	private boolean append;
	
	/**
	 * Token id of the last call: getNextIndexToken resets it to 0, and every successful resolution
	 * sets it to 2176.
	 */
	private short clear;
	
	/**
	 * List position of the reference matched or added by the last resolve step, or -1 when there
	 * is none; getCurrentTarget reads it.
	 */
	private int clearContents;
	
	/**
	 * When set, countMatches tries only this field, and a single match is accepted only if its
	 * reference belongs to this field.
	 */
	private CacheField clipChar;
	
	/**
	 * Numeric part that setValue writes for value types 1 and 3.
	 */
	private double clipInt;
	
	/**
	 * setValue sets this to 0 for types 1 and 3, to the value's number for type 4, and to 3.0 for
	 * any other type.
	 */
	private double clipWhiteSpace;
	
	public IndexTokenParser(PivotCache cache, boolean append) {
		super();
		// The index list starts empty. The append argument sets the resolve mode until
		// setAllowItems, setAppend or clear changes it.
		this.indexes = new ReferenceToken.Array();
		this.add = new CharBuffer();
		this.context = cache;
		this.append = append;
	}
	
	final Book getBook() {
		return this.context.getBook();
	}
	
	final com.mirafen.util.CellGroup getBookGroup() {
		return this.getBook().getGroup();
	}
	
	final int countIndexes() {
		return this.indexes.getSize();
	}
	
	final ReferenceToken getIndex(final int n) {
		return this.indexes.getItem(n);
	}
	
	/**
	 * What a formula parsed with this parser may name: fields, items, cells of the sheet.
	 */
	private boolean allowFields = true;
	private boolean allowItems = true;
	private boolean allowCells = true;

	final void setAllowFields(final boolean allow) {
		this.allowFields = allow;
	}

	/**
	 * Without items a formula names whole fields: the parser takes a field name alone (append
	 * mode) rather than a field followed by one of its items.
	 */
	final void setAllowItems(final boolean allow) {
		this.allowItems = allow;
		this.append = !allow;
	}

	final void setAllowCells(final boolean allow) {
		this.allowCells = allow;
	}

	final boolean allowsFields() {
		return this.allowFields;
	}

	final boolean allowsItems() {
		return this.allowItems;
	}

	final boolean allowsCells() {
		return this.allowCells;
	}

	final void clearIndexes() {
		this.indexes.clearContents();
	}
	
	final void addIndex(final ReferenceToken referenceToken) {
		this.indexes.add(referenceToken);
	}
	
	final void loadNames(final Formula formula) {
		this.loadNames(formula.names);
	}

	/**
	 * The same for a list of names (those of a CalculatedBase).
	 */
	final void loadNames(final ReferenceToken.Array names) {
		// A null list counts as empty, so indexes is shrunk to zero entries.
		final int nameCount = names != null ? names.getSize() : 0;
		this.indexes.setSize(nameCount, false);
		// The names refer to fields and items of this cache: each is recorded as its own copy, so
		// the tokens are copied without copying the cache.
		final com.mirafen.util.ComputeContext context = this.getBook().getNullCopyInfo();
		for (int i = 0; i < nameCount; ++i) {
			final ReferenceToken name = names.getItem(i);
			if (name.getSheetRef() != null)
				context.addDstCopy(name.getSheetRef(), name.getSheetRef());
			if (name.getBaseRef() != null)
				context.addDstCopy(name.getBaseRef(), name.getBaseRef());
		}
		// Existing slots are overwritten in place with copy, and only null slots get a fresh
		// clone, so tokens already held are reused.
		for (int i = 0; i < nameCount; ++i) {
			if (this.getIndex(i) == null) {
				this.indexes.setObject(i, names.getItem(i).clone(context));
			}
			else {
				this.getIndex(i).copy(names.getItem(i), context);
			}
		}
	}
	
	/**
	 * The clone names the same fields and items of this cache, so each is recorded as its own
	 * copy in the context before the tokens are cloned.
	 */
	final ReferenceToken.Array cloneIndexes() {
		final com.mirafen.util.ComputeContext context = this.getBook().getNullCopyInfo();
		for (int i = 0; i < this.countIndexes(); ++i) {
			final ReferenceToken token = this.getIndex(i);
			if (token.getSheetRef() != null)
				context.addDstCopy(token.getSheetRef(), token.getSheetRef());
			if (token.getBaseRef() != null)
				context.addDstCopy(token.getBaseRef(), token.getBaseRef());
		}
		return (ReferenceToken.Array)this.indexes.clone(context);
	}
	
	final void setIndexes(final ReferenceToken.Array array) {
		this.indexes.copy(array, (com.mirafen.util.ComputeContext) null);
	}
	
	final boolean isAdvance() {
		return this.advance;
	}
	
	final void setAdvance(final boolean advance) {
		this.advance = advance;
	}
	
	final void setClipChar(final CacheField clipChar) {
		this.clipChar = clipChar;
	}
	
	final CacheField getClipChar() {
		return this.clipChar;
	}
	
	final void setAppend(final boolean append) {
		this.append = append;
	}
	
	final boolean isAppend() {
		return this.append;
	}
	
	final double getClipWhiteSpace() {
		return this.clipWhiteSpace;
	}
	
	final void setClipWhiteSpace(final double clipWhiteSpace) {
		this.clipWhiteSpace = clipWhiteSpace;
	}
	
	final double getClipInt() {
		return this.clipInt;
	}
	
	final void setClipInt(final double clipInt) {
		this.clipInt = clipInt;
	}
	
	/**
	 * Counts the fields that own an item named by charBuffer: advance is called with each field's
	 * name as the field and the text as the item. Every match also records or reuses a reference
	 * and sets clearContents. The loop stops at a second match because callers only tell zero, one
	 * and more apart. For example, if the text is an item of fields A and B, the count returns 2
	 * once B is checked.
	 */
	final int countMatches(final CharBuffer charBuffer) {
		int n = 0;
		if (this.getClipChar() != null) {
			if (this.advance(this.getClipChar().getName(), charBuffer)) {
				++n;
			}
		}
		else {
			for (int itemCount = this.getItemCount(), i = 0; i < itemCount; ++i) {
				if (this.advance(this.getNameAt(i), charBuffer) && ++n > 1) {
					return n;
				}
			}
		}
		return n;
	}
	
	/**
	 * Reads a bare name. The first weight must be a letter, 95 or 92, or a digit when advance is
	 * set. Reading continues over letters, digits, combining characters and weights 95, 46, 92 and
	 * 63. n counts the characters read and stops at weight 0, at any other weight, or at 255
	 * characters. The parser position is not moved here; append skips n only once the name
	 * resolves. On an early false the input is untouched.
	 */
	final boolean parseToken(final GroupStringParser stringParser) throws PivotException {
		int n = 0;
		this.add.clear();
		final short nextWeightWithoutAdvance = stringParser.getNextWeightWithoutAdvance();
		final ParseWeightTable m_wt = stringParser.m_wt;
		if (nextWeightWithoutAdvance != 95 && nextWeightWithoutAdvance != 92 && !m_wt.isLetter(nextWeightWithoutAdvance) && (!this.isAdvance() || !m_wt.isDigit(nextWeightWithoutAdvance))) {
			return false;
		}
		this.add.append(stringParser.getCharFromOffset(n));
		short weightFromOffset;
		while (true) {
			++n;
			weightFromOffset = stringParser.getWeightFromOffset(n);
			if (weightFromOffset == 0 || (!m_wt.isLetterOrDigit(weightFromOffset) && weightFromOffset != 95 && weightFromOffset != 46 && weightFromOffset != 92 && weightFromOffset != 63 && !m_wt.isCombiningChar(weightFromOffset)) || n >= 255) {
				break;
			}
			this.add.append(stringParser.getCharFromOffset(n));
		}
		return this.append(stringParser, n);
	}
	
	/**
	 * Resolves the text as a whole field. The first reference whose sheet ref is that field is
	 * reused whatever its other settings; otherwise a new token is added with rowRef set to the
	 * opposite of append mode. It returns false when no field has the name.
	 */
	private boolean add(final CharBuffer charBuffer) {
		this.clearContents = -1;
		final CacheField table;
		if ((table = this.findTable(charBuffer)) != null) {
			for (int i = 0; i < this.countIndexes(); ++i) {
				if (table == this.getIndex(i).getSheetRef()) {
					this.clearContents = i;
					break;
				}
			}
			if (this.clearContents < 0) {
				final ReferenceToken referenceToken;
				(referenceToken = new ReferenceToken()).setSheetRef(table);
				referenceToken.setRowRef(!this.isAppend());
				this.clearContents = this.countIndexes();
				this.addIndex(referenceToken);
			}
			return true;
		}
		return false;
	}
	
	/**
	 * Resolves an item of a named field. Reuse needs the same field, the same item and a
	 * non-offset token. A new token is relative, non-offset and has rowRef true. Callers pass a
	 * name already known as a field: a cache field's own name, or one checked by isKnownName.
	 */
	private boolean advance(final CharBuffer charBuffer, final CharBuffer charBuffer2) {
		final CacheValue field = this.findField(charBuffer, charBuffer2);
		if (field == null) {
			return false;
		}
		final CacheField table = this.findTable(charBuffer);
		this.clearContents = -1;
		for (int i = 0; i < this.countIndexes(); ++i) {
			final ReferenceToken index = this.getIndex(i);
			if (index.getSheetRef() == table && !index.isOffsetRef() && index.getBaseRef() == field) {
				this.clearContents = i;
				break;
			}
		}
		if (this.clearContents < 0) {
			final ReferenceToken referenceToken;
			(referenceToken = new ReferenceToken()).setSheetRef(table);
			referenceToken.setRowRef(true);
			referenceToken.setBaseRef(field);
			referenceToken.setOffsetRef(false);
			referenceToken.setAbsolute(false);
			this.clearContents = this.countIndexes();
			this.addIndex(referenceToken);
		}
		return true;
	}
	
	/**
	 * In append mode an unknown field name fails the formula. Otherwise a known field name must be
	 * followed by weight 91 and then an item, which is closed by weight 93. Names that are not
	 * fields go to isNameAllowed and then to countMatches, which accepts a bare item name owned by
	 * exactly one field. It returns false without consuming input only when nothing applies.
	 */
	private boolean append(final GroupStringParser stringParser, final int n) throws PivotException {
		if (this.isAppend()) {
			if (this.add(this.add)) {
				stringParser.skip(n);
				this.clear = 2176;
				return true;
			}
			throw new PivotException(PivotException.eBadFormula);
		}
		else {
			if (this.isKnownName(this.add)) {
				// The field name is copied because add is reused below for the item text.
				final CharBuffer charBuffer = new CharBuffer(this.add);
				stringParser.skip(n);
				this.handleName(charBuffer);
				if (stringParser.getNextWeight() != 91) {
					throw new PivotException(PivotException.eBadFormula);
				}
				stringParser.clipWhiteSpace();
				final short nextWeightWithoutAdvance = stringParser.getNextWeightWithoutAdvance();
				// b marks an item starting with weight 45 or 43. Such an item must parse as an
				// integer followed by weight 93, and its offset is stored absolute and unchanged.
				final boolean b = nextWeightWithoutAdvance == 45 || nextWeightWithoutAdvance == 43;
				if (!b && !stringParser.m_wt.isDigit(nextWeightWithoutAdvance)) {
					if (nextWeightWithoutAdvance == 39) {
						// quoted item name; a doubled quote stands for one quote
						stringParser.advance();
						this.add.clear();
						while (true) {
							final short nextWeight = stringParser.getNextWeight();
							if (nextWeight == 0) {
								throw new PivotException(PivotException.eBadFormula);
							}
							if (nextWeight == 39) {
								if (stringParser.getNextWeightWithoutAdvance() != 39) {
									if (this.advance(charBuffer, this.add)) {
										stringParser.clipWhiteSpace();
										if (!stringParser.clipChar((short)93)) {
											throw new PivotException(PivotException.eBadFormula);
										}
										this.clear = 2176;
										return true;
									}
									throw new PivotException(PivotException.eBadFormula);
								}
								stringParser.advance();
							}
							else if (this.add.length() > 255) {
								throw new PivotException(PivotException.eBadFormula);
							}
							this.add.append(stringParser.getCharFromOffset(-1));
						}
					}
					else {
						// The outer loop runs once. The inner loop reads up to weight 93, trims
						// the text on the right and resolves it as an item of the field.
						while (true) {
							this.add.clear();
							while (true) {
								final short nextWeight = stringParser.getNextWeight();
								if (nextWeight == 0) {
									throw new PivotException(PivotException.eBadFormula);
								}
								if (nextWeight == 93) {
									this.add.trimRight();
									if (!this.advance(charBuffer, this.add)) {
										throw new PivotException(PivotException.eBadFormula);
									}
									break;
								}
								else if (this.add.length() > 255) {
									throw new PivotException(PivotException.eBadFormula);
								}
								this.add.append(stringParser.getCharFromOffset(-1));
							}
							break;
						}
					}
				}
				else {
					// Saves the position so that a failed integer read can rewind and read the
					// item as text instead.
					final int m_nNext = stringParser.m_nNext;
					boolean b2 = false;
					if (stringParser.clipInt(-32764, 32764)) {
						stringParser.clipWhiteSpace();
						if (stringParser.clipChar((short)93)) {
							b2 = true;
						}
					}
					if (b && !b2) {
						throw new PivotException(PivotException.eBadFormula);
					}
					if (b2) {
						// A value without b is stored one lower, so 3 becomes offset 2; a value
						// with b keeps its parsed number.
						int n2 = stringParser.m_nInt;
						if (!b) {
							--n2;
						}
						this.clearContents = -1;
						final CacheField table = this.findTable(charBuffer);
						for (int i = 0; i < this.countIndexes(); ++i) {
							final ReferenceToken index = this.getIndex(i);
							// Reuse needs the same field, an offset token, the same absoluteness
							// and the same offset.
							if (table == index.getSheetRef() && index.isOffsetRef() && b == index.isAbsolute() && n2 == index.getOffset()) {
								this.clearContents = i;
								break;
							}
						}
						if (this.clearContents < 0) {
							final ReferenceToken referenceToken;
							(referenceToken = new ReferenceToken()).setSheetRef(table);
							referenceToken.setRowRef(!this.isAppend());
							referenceToken.setOffsetRef(true);
							referenceToken.setAbsolute(b);
							referenceToken.setOffset(n2);
							this.clearContents = this.countIndexes();
							this.addIndex(referenceToken);
						}
					}
					else {
						// Rewinds so that text starting with digits, but not a complete integer
						// followed by weight 93, is read as an item name.
						stringParser.m_nNext = m_nNext;
						while (true) {
							this.add.clear();
							while (true) {
								final short nextWeight = stringParser.getNextWeight();
								if (nextWeight == 0) {
									throw new PivotException(PivotException.eBadFormula);
								}
								if (nextWeight == 93) {
									this.add.trimRight();
									if (!this.advance(charBuffer, this.add)) {
										throw new PivotException(PivotException.eBadFormula);
									}
									break;
								}
								else if (this.add.length() > 255) {
									throw new PivotException(PivotException.eBadFormula);
								}
								this.add.append(stringParser.getCharFromOffset(-1));
							}
							break;
						}
					}
				}
				this.clear = 2176;
				return true;
			}
			// A hook for accepting other names; this version accepts none.
			if (this.isNameAllowed(this.add)) {
				this.clear = 2176;
				stringParser.skip(n);
				return true;
			}
			final int countMatches = this.countMatches(this.add);
			// An item name owned by more than one field is ambiguous, so the formula fails.
			if (countMatches > 1) {
				throw new PivotException(PivotException.eBadFormula);
			}
			if (countMatches == 1) {
				if (this.getClipChar() != null) {
					// getCurrentTarget reads the reference that countMatches just recorded through
					// clearContents.
					if (this.getClipChar() != this.getCurrentTarget()) {
						throw new PivotException(PivotException.eBadFormula);
					}
				}
				this.clear = 2176;
				stringParser.skip(n);
				return true;
			}
			return false;
		}
	}
	
	@Override
	public void clear() {
		super.clear();
		this.clearContents = -1;
		this.append = false;
		this.advance = false;
		this.clipChar = null;
		this.add.clear();
		for (int i = 0; i < this.countIndexes(); ++i) {
			this.getIndex(i).reset();
		}
		this.indexes.setSize(0, false);
	}
	
	void setNotSupported(final boolean b) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The following non-final lookups are what the parsing goes through; these versions answer
	 * from the cache.
	 */
	int getItemCount() {
		return this.context.getFieldCount();
	}
	
	CharBuffer getNameAt(final int n) {
		return this.context.getField2(n).getName();
	}
	
	CharBuffer getValueText(final CharBuffer charBuffer, final int n) {
		return this.context.findField(charBuffer).getItem(n).getValueAsCharBuffer(this.getBookGroup());
	}
	
	boolean isKnownName(final CharBuffer charBuffer) {
		return this.context.findField(charBuffer) != null;
	}
	
	boolean hasChild(final CharBuffer charBuffer, final CharBuffer charBuffer2) {
		return this.context.findField(charBuffer).indexOfValue(charBuffer2) != -1;
	}
	
	boolean isAllowed() {
		return true;
	}
	
	CacheField findTable(final CharBuffer charBuffer) {
		return this.context.findField(charBuffer);
	}
	
	CacheValue findField(final CharBuffer charBuffer, final CharBuffer charBuffer2) {
		final CacheField table = this.findTable(charBuffer);
		final int index = table.indexOfValue(charBuffer2);
		return (index >= 0) ? table.getItem(index) : null;
	}
	
	void handleName(final CharBuffer charBuffer) throws PivotException {
	}
	
	/**
	 * Only valid after a resolve step has left clearContents at zero or above.
	 */
	PivotField getCurrentTarget() {
		return this.getIndex(this.clearContents).getSheetRef();
	}
	
	boolean isNameAllowed(final CharBuffer charBuffer) {
		return false;
	}
	
	/**
	 * Saves the position so that a failed quoted name can be undone. The bare-name path moves the
	 * parser only on success, so no undo is needed there.
	 */
	public boolean getNextIndexToken(final GroupStringParser stringParser) throws PivotException {
		this.clear = 0;
		final int m_nNext = stringParser.m_nNext;
		if (stringParser.getNextWeightWithoutAdvance() == 39) {
			// quoted name; a doubled quote stands for one quote
			stringParser.advance();
			this.add.clear();
			while (true) {
				final short nextWeight = stringParser.getNextWeight();
				if (nextWeight == 0) {
					stringParser.m_nNext = m_nNext;
					throw new PivotException(PivotException.eBadFormula);
				}
				if (nextWeight == 39) {
					if (stringParser.getNextWeightWithoutAdvance() != 39) {
						// Passes 0 because the quoted text has already been consumed.
						if (this.append(stringParser, 0)) {
							return true;
						}
						stringParser.m_nNext = m_nNext;
						return false;
					}
					stringParser.advance();
				}
				else if (this.add.length() > 255) {
					stringParser.m_nNext = m_nNext;
					throw new PivotException(PivotException.eBadFormula);
				}
				this.add.append(stringParser.getCharFromOffset(-1));
			}
		}
		return this.parseToken(stringParser);
	}
	
	public short getCurrentTokenID() {
		return this.clear;
	}
	
	public int getCurrentIndex() {
		return this.clearContents;
	}
	
	public int getIndexCount() {
		return this.countIndexes();
	}
	
	public void getValue(final int n, final com.mirafen.util.DS cellValue) {
		this.getIndex(n).writeResult(cellValue);
	}
	
	public void getUnparseText(final int n, final com.mirafen.util.CollationWeightTable collationWeightTable, final CharBuffer charBuffer) {
		this.getIndex(n).formatReference(this, collationWeightTable, charBuffer);
	}
	
	/**
	 * Maps the value's type to the two fields. For example, type 3 with number 5.0 gives clipInt
	 * 1.0 and clipWhiteSpace 0.
	 */
	public void setValue(final com.mirafen.util.DS cellValue) {
		switch (cellValue.m_eType) {
			case 1: {
				this.clipWhiteSpace = 0.0;
				this.clipInt = cellValue.m_nNumber;
				break;
			}
			case 3: {
				this.clipWhiteSpace = 0.0;
				this.clipInt = ((cellValue.m_nNumber == 0.0) ? 0.0 : 1.0);
				break;
			}
			case 4: {
				this.clipWhiteSpace = cellValue.m_nNumber;
				break;
			}
			default: {
				this.clipWhiteSpace = 3.0;
				break;
			}
		}
	}
}
