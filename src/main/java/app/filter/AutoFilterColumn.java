/*
 * Keeps the filter state of one column inside a data filter: a sorted list of the column's
 * distinct values with how often each occurs, the distinct fill and font colors found, two
 * comparison criteria or a top-N rule, a set of selected item texts, and a color filter mode.
 * ensureBuilt rescans the column when the state is marked dirty. Setters such as setCriteria,
 * setTopTenCriteria, setSelItems and setFilterCriteria change the state and then call filter,
 * which first turns a top-N rule into one threshold criterion and then asks the owning data filter
 * to reset. extractFilter hands the criterion texts and any selection or color condition to the
 * filter engine. Criteria are read from and written to a binary record as a flag word plus two
 * fixed-size operand blocks. A combo-cell button and an area anchor tie the column to its place on
 * the sheet, and the nested API class exposes all of this to callers.
 */
package app.filter;

import util.ColorTable;

import com.mirafen.CellException;
import com.mirafen.Filter;
import com.mirafen.paint.Palette;
import com.mirafen.spreadsheet.BinaryReader;
import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.spreadsheet.BinaryWriter;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.AreaAnchor;
import com.mirafen.ss.CellAnchor;
import com.mirafen.spreadsheet.RangeSource;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.StrategyCopyableBase;
import com.mirafen.util.StrategySharedObject;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FilterCopyHelper;
import com.mirafen.util.DS;
import com.mirafen.util.StrategyCopyable;
import com.mirafen.util.FilterEnumValue;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.FormattedTextBuffer;
import com.mirafen.util.SortableList;
import com.mirafen.util.SortCompareContext;
import com.mirafen.util.CopyItem;
import com.mirafen.util.CellGroup;

import java.util.Arrays;

/**
 * An auto-filter on one column of a data filter.
 */
public class AutoFilterColumn extends StrategySharedObject implements RangeSource {

	/** If this filter was copied. */
	private transient boolean copied;

	/** Anchor of the filter button */
	final Anchor anchor;

	/**
	 * The sorted unique values of the filtered column.
	 * 
	 * Note: The set of values is a copy !
	 */
	private final SortableList uniqueValues;

	/**
	 * The two comparison conditions. Their operator-prefixed texts are passed, together with
	 * andMode, to the filter engine in extractFilter.
	 */
	private final DOPER firstCriterion;
	private final DOPER secondCriterion;
	/**
	 * Set by collectValue when a blank cell is seen. While true, one extra "(Blanks)" item follows
	 * the real values in getNumUniqueValues and getValue.
	 */
	private boolean includeBlanks;
	/**
	 * True when no condition limits the rows. applySpecialColor receives its negation, so the
	 * button is marked only while a filter is active.
	 */
	private boolean showAllFlag;
	/**
	 * Filled in ensureBuilt with the formatted text of the range's first row, the row above the
	 * data rows. getSearchText and API.getName return it.
	 */
	private final CharBuffer searchBuffer;
	/**
	 * The top-N rule. top picks the largest values rather than the smallest, percent makes
	 * topCount a percentage of the numeric cells, and filter turns the rule into a single ">=" or
	 * "<=" criterion.
	 */
	private boolean topTen;
	private boolean top;
	private boolean percent;
	private int topCount;
	/**
	 * True joins the two criteria with AND. In the binary record it is stored inverted as bit 0.
	 */
	private boolean andMode;

	/**
	 * The owning data filter. It must be set before the anchor is built, because getSheet reads
	 * through it.
	 */
	private final transient DataFilter dataFilter;

	/** The handler of the filter button. */
	private FilterControlHandler handler;

	/** the filter button */
	private ComboCell filterButton;

	/** api interface */
	private transient API api;

	private boolean multiSelect = false;
	private int[] selectedIndexes;
	/**
	 * Formatted item texts that make up the condition while filterType is 2. Each becomes an "="
	 * criterion in setExtraConditionIfPossible.
	 */
	private String[] selectedTexts;
	/**
	 * After ensureBuilt these hold sorted, distinct, non-zero RGB values, collected with one slot
	 * per scanned cell.
	 */
	private int[] fillColors;
	private int[] fontColors;
	/**
	 * The color used as the condition while filterType is 4 or 8.
	 */
	private int filterColor = 0;

	//filter type: 0 none, 1 criteria, 2 selected texts, 4 font color, 8 fill color
	private int filterType = 0;
	/**
	 * Refreshed only by isFilterNumber, and only when the column counts as numeric.
	 */
	private double averageValue = 0.0;

	private boolean valuesFromCells = false;

	//the area of the filtered column
	private final transient TArea filterRange;

	final transient DS pendingValue = new DS();
	//for getting the formatted text of a value
	final transient FormattedTextBuffer textBuffer = new FormattedTextBuffer();

	/**
	 * Created lazily by getSortedValues. It defines value order and equality for uniqueValues,
	 * locateStartIndex and sortRows.
	 */
	private transient SortCompareContext sortedValues;
	//how often each unique value occurs
	private int[] valueCounts;
	/**
	 * Reentrancy guard for ensureBuilt. getNumUniqueValues, which ensureBuilt itself calls,
	 * invalidates and rebuilds, and this flag makes that nested rebuild return at once.
	 */
	private boolean prepared;

	/**
	 * Indicates if the value list has to be rebuilt.
	 */
	private boolean dirty = true;

	/** The symbols of the comparison operators. */
	private static final String[] operatorSymbols = { null, "<", "=", "<=", ">", "<>", ">=" };

	private final static short[][] operatorCodes = { { '<', '=' },
			{ '>', '=' },
			{ '<', '>' },
			{ '<' },
			{ '=' },
			{ '>' }
	};

	private final static short[] operatorRanks = { 3, 6, 5, 1, 2, 4 };

	/**
	 * Copy constructor.
	 */
	protected AutoFilterColumn(AutoFilterColumn other, StrategyCopyContext copyContext) {
		// Only empty containers are built here. sharedCopy fills them afterwards, because the copy
		// framework creates an instance first and copies its data in a second step.
		super(other, copyContext);
		filterRange = new TArea();
		uniqueValues = new SortableList(DS.class);
		firstCriterion = new DOPER();
		secondCriterion = new DOPER();
		searchBuffer = new CharBuffer();
		handler = new FilterControlHandler(null);

		// The data filter is mapped to its copy in the same copy context, so the new anchor below
		// is created on the destination sheet. This assignment has to come before the anchor,
		// because Anchor uses getSheet.
		dataFilter = (DataFilter) FilterCopyHelper.getDstCopy(other.dataFilter, copyContext);
		anchor = new Anchor(getSheet());
	}

	/**
	 * Creates a column filter of the given data filter.
	 */
	AutoFilterColumn(DataFilter h) {
		// The data filter is assigned before the anchor because getSheet depends on it.
		// resetCriteria(true) then starts the column with show-all on and the default top-10-items
		// settings.
		filterRange = new TArea();
		uniqueValues = new SortableList(DS.class);
		firstCriterion = new DOPER();
		secondCriterion = new DOPER();
		searchBuffer = new CharBuffer();
		handler = new FilterControlHandler(null);

		dataFilter = h;
		anchor = new Anchor(getSheet());
		resetCriteria(true);
	}

	/** Create a new instance, but without copying its data. */
	@Override
	protected StrategyCopyable sharedNewInstance(StrategyCopyContext copyContext) {
		return new AutoFilterColumn(this, copyContext);
	}

	/**
	 * Copy all attributes from the source.
	 * @param source
	 *            the source object.
	 * @param copyContext
	 *            the context.
	 */
	@Override
	protected void sharedCopy(CopyItem source, StrategyCopyContext copyContext) {
		// Criteria, top-N settings and search text are copied by value. The button and handler are
		// swapped for their counterparts already copied in the context.
		AutoFilterColumn other = (AutoFilterColumn) source;

		// anchor
		copied = other.copied;
		anchor.copy(other.anchor, copyContext);

		uniqueValues.copy(other.uniqueValues, copyContext);
		firstCriterion.copy(other.firstCriterion, copyContext);
		secondCriterion.copy(other.secondCriterion, copyContext);
		includeBlanks = other.includeBlanks;
		showAllFlag = other.showAllFlag;
		searchBuffer.copy(other.searchBuffer);
		topTen = other.topTen;
		top = other.top;
		percent = other.percent;
		topCount = other.topCount;
		andMode = other.andMode;
		super.sharedCopy(source, copyContext);

		filterButton = (ComboCell) FilterCopyHelper.getDstCopy(other.filterButton, copyContext);
		handler = (FilterControlHandler) FilterCopyHelper.getDstCopy(other.handler, copyContext);
		// The copied handler would otherwise still point back at the source column.
		handler.setFilterColumn(this);
	}

	private final SortCompareContext getSortedValues() {
		if (sortedValues == null) {
			// Built on the book's cell group, so comparisons follow that group's rules.
			sortedValues = new SortCompareContext(getGroup());
		}
		return sortedValues;
	}

	private final Sheet getSheet() {
		return dataFilter.getSheet();
	}

	private final Book getBook() {
		return getSheet().getBook();
	}

	public CellGroup getGroup() {
		return getBook().getGroup();
	}

	protected int getColumnOffset() {
		// The handler column relative to the database area, for example handler column 5 with area
		// column 3 gives offset 2.
		return getFilterHandler().getColumn() - dataFilter.getDatabaseArea().getCol1();
	}

	protected void initArea(TArea filter) {
		// Starts from the whole database area, lets the data filter adjust the rows, then narrows
		// the area to the handler's single column. Row 1 of the result is the header, and callers
		// read data from row1 + 1 onward.
		filter.copy(dataFilter.getDatabaseArea());
		dataFilter.initRange(filter);
		filter.setCol1(getFilterHandler().getColumn());
		filter.setCol2(getFilterHandler().getColumn());
	}

	protected String getSearchText() {
		return searchBuffer.toString();
	}

	protected boolean isIncludeBlanks() {
		return includeBlanks;
	}

	/**
	 * Whether the sheet permits sorting rows.
	 */
	protected boolean isSortAllowed() {
		return getSheet().isAllowed(4096);
	}

	protected boolean isAndMode() {
		return andMode;
	}

	public boolean isTopTenFilter() {
		return topTen;
	}

	protected boolean isTopEnabled() {
		return top;
	}

	protected boolean isPercentEnabled() {
		return percent;
	}

	private void refreshFilter() {
		// Rebuilds only when the column is marked dirty.
		ensureBuilt(false);
	}

	private void locateStartIndex(int startIndex, DS selectedValue, CharBuffer selectedText) {
		// Restores the handler's selection after a rebuild. A non-negative startIndex with no
		// value means the blank item, which is placed after all the values.
		if (startIndex > -1 && selectedValue == null) {
			// the previously selected item was the blank item after all values
			getFilterHandler().setSelectedIndex(getNumUniqueValues() + startIndex);
		} else {
			// A negative result is passed on unchanged as "no selection". When the formatted text
			// differs, neighbours that compare equal under the sort context are tried instead.
			int index = uniqueValues.findItem(selectedValue);
			if (index >= 0) {
				//compare text but the formatting should be regarded
				boolean compareFormat = true;
				if (selectedText.compare(getGroup(), getItemText(index), compareFormat) != 0) {
					boolean found = false;
					// Because uniqueValues is sorted, equal values sit next to each other. The
					// scan therefore stops at the first neighbour that compares unequal.
					for (int i = index + 1; i < getNumUniqueValues(); ++i) {
						if (selectedValue.compare(getValue(i), getSortedValues()) == 0) {
							if (selectedText.compare(getGroup(), getItemText(i), compareFormat) == 0) {
								index = i;
								found = true;
								break;
							}
						} else {
							break;
						}

					}

					if (!found) {
						// If nothing matched to the right, the same search runs leftward from the
						// first hit.
						for (int i = index - 1; i >= 0; --i) {
							if (selectedValue.compare(getValue(i), getSortedValues()) == 0) {
								if (selectedText.compare(getGroup(), getItemText(i), compareFormat) == 0) {
									index = i;
									found = true;
									break;
								}
							} else {
								break;
							}

						}
					}
					if (!found) {
						index = -1;
					}
				}
			}
			getFilterHandler().setSelectedIndex(index);
		}
	}

	protected int getAnchorCol() {
		return anchor.getCol1();
	}

	protected ComboCell getFilterButton() {
		return filterButton;
	}

	protected ComboCell.Model getFilterModel() {
		return (ComboCell.Model) filterButton.getModel();
	}

	protected FilterControlHandler getFilterHandler() {
		return handler;
	}

	protected void setFilterHandler(FilterControlHandler handler) {
		this.handler = handler;
	}

	protected DOPER getFirstCriterion() {
		return firstCriterion;
	}

	protected DOPER getSecondCriterion() {
		return secondCriterion;
	}

	private void resetCriteria(boolean isShowAll) {
		// Defaults: no top-N, largest values, counts rather than percent, 10 items, OR mode. Both
		// criteria are cleared.
		topTen = false;
		top = true;
		percent = false;
		topCount = 10;
		andMode = false;
		showAllFlag = isShowAll;
		firstCriterion.clear();
		secondCriterion.clear();
	}

	protected void invalidate() {
		// Forces the next ensureBuilt to rescan the column.
		dirty = true;
	}

	protected void readCriteria(BinaryReader input) throws Exception {
		// Layout: a 16-bit flag word, two 10-byte operand blocks, then the string bytes of any
		// text operands in that order. For example, flags 0x0530 gives top-N, largest, not
		// percent, count (0x0500 >> 7) = 10, and AND mode because bit 0 is clear.
		int flags = input.getShort();
		int textLength1 = readOperand(input, firstCriterion);
		int textLength2 = readOperand(input, secondCriterion);
		String firstString;
		String secondString;
		if (textLength1 > 0) {
			firstString = input.readString(textLength1);
			// A text operand gets its value here, after both operand blocks have been read.
			firstCriterion.value.setValue(new CharBuffer(firstString));
		}
		if (textLength2 > 0) {
			secondString = input.readString(textLength2);
			secondCriterion.value.setValue(new CharBuffer(secondString));
		}
		// Called after the strings are read, so valueText holds the final value with its operator
		// prefix.
		firstCriterion.buildText();
		secondCriterion.buildText();

		topTen = (flags & 0x0010) != 0;
		if (topTen) {
			top = (flags & 0x0020) != 0;
			percent = (flags & 0x0040) != 0;
			topCount = (flags & 0xFF80) >> 7;
		}
		// Bit 0 set means OR. It is inverted to match writeCriteria.
		andMode = (flags & 0x0001) == 0;

	}

	private int readOperand(BinaryReader m, DOPER operand) throws Exception {
		// Each known kind consumes exactly 8 bytes after the kind and type bytes. Only kind 6
		// returns a non-zero string length.
		int textLength = 0;
		operand.operandKind = m.get();
		operand.operandType = m.get();

		// process the saved data
		switch (operand.operandKind) {
		case 0:
		case 10:
		case 12:
		case 14:
			// skip data bytes
			m.skip(8);
			break;

		// The RK value fills 4 bytes and 4 more are skipped. The kind becomes 4, so a later write
		// stores a plain 8-byte double.
		case 2:
			// store RK as a 8-byte number
			operand.value.setValue(m.getRK());
			m.skip(4);
			operand.operandKind = 4;
			break;

		case 4:
			operand.value.setValue(m.getDouble());
			break;

		case 6:
			m.skip(4);
			textLength = m.get();
			m.skip(3);
			break;

		case 8:
			// The first data byte 0 means a logical value, where the next byte equal to 1 is true.
			// Any other first byte means an error code follows.
			if (m.get() == 0) {
				operand.value.setValue(m.get() == 1);
			} else {
				operand.value.setExcelError(m.get());
			}
			// skip filler chars
			m.skip(3 * 2);
			break;

		default:
			break;
		}
		return textLength;
	}

	private void setIncludeBlanks(boolean value) {
		includeBlanks = value;
	}

	protected void attachFilterButton(ComboCell button) {
		// The button must be set first, since handler.setFilterColumn and applySpecialColor depend
		// on it.
		filterButton = button;

		getFilterHandler().setFilterColumn(this);

		// Show-all is taken from the handler. createFilterButton saves and restores its own value
		// around this call.
		showAllFlag = getFilterHandler().isShowAll();
		ClientAnchorImpl da = (ClientAnchorImpl) filterButton.getClientAnchorReadOnly();
		// A one-cell area at the button's top-left cell is used only to place the anchor. initArea
		// later overwrites this shared filterRange.
		filterRange.set(
				da.getRow1(), da.getCol1(),
				da.getRow1(), da.getCol1());
		anchor.init(filterRange);
		// and insert new anchor instance
		anchor.insertAnchor(getSheet(), false);

		// The button may now cover a different column, so the value list is rebuilt on next use.
		invalidate();
	}

	protected void createFilterButton(int row, int col) {

		// Saved because attachFilterButton overwrites showAllFlag from the handler's state.
		boolean showAll = showAllFlag;

		// The button spans exactly one cell: row..row+1 by col..col+1.
		ClientAnchorImpl da = new ClientAnchorImpl();
		da.setRow1(row);
		da.setCol1(col);
		da.setRow2(row + 1);
		da.setCol2(col + 1);
		da.m_bDontMove = true;

		ComboCell button = new ComboCell(getSheet(), da);
		button.setUsedByFilter(true);
		ComboCell.Model model = (ComboCell.Model) button.getModel();
		model.setType(2);
		model.setHandler(handler);
		model.setUse3dShading(true);

		handler.setModel(model);
		// the sheet column that the button filters
		handler.setColumn(col);
		// add button to shapes
		getSheet().getDrawingImpl().addShape(button);
		// make button a locked button
		button.m_cd.setAlwaysLocked(true);

		// Registers the button with this column and places the anchor. From here onAnchorInserted
		// keeps the handler column in step with the anchor.
		attachFilterButton(button);

		showAllFlag = showAll;

		applySpecialColor(!showAllFlag);
	}

	protected void removeFilterButton(boolean insertAnchor) throws CellException {
		// The shape is deleted only if it still exists. The anchor is skipped when copied is set,
		// which onAnchorDeleted does once the anchor is already gone.
		if (filterButton != null) {
			if (!filterButton.isDeleted())
				getSheet().getDrawingImpl().deleteShape(filterButton);

			filterButton = null;
			if (!copied) {
				anchor.deleteAnchor(getSheet(), insertAnchor);
			}
		}
	}

	protected void writeCriteria(BinaryWriter m, int recordSize) throws Exception {
		// first check, if needed at all
		if (firstCriterion.operandKind == 0
				&& secondCriterion.operandKind == 0) {
			return;
		}

		// needed
		m.start(158);
		m.putShort((short) recordSize);

		// write controlOptions
		int options = 0;
		// The same bit layout readCriteria decodes. Only the low nine bits of topCount fit into
		// bits 7 to 15, so counts from 0 to 511 survive the round trip.
		if (!andMode)
			options |= 0x0001;
		if (topTen) {
			options |= 0x0010;
			if (top)
				options |= 0x0020;
			if (percent)
				options |= 0x0040;
			options |= (topCount << 7) & 0xFF80;
		} else {
			// Outside top-N mode, bits 2 and 3 flag that the first or second criterion uses
			// operator 2 ("=").
			if (firstCriterion.operandKind != 0)
				if (firstCriterion.operandType == 2)
					options |= 4;
			if (secondCriterion.operandKind != 0)
				if (secondCriterion.operandType == 2)
					options |= 8;
		}
		m.putShort((short) options);

		// Both operand blocks come first. String bodies follow only for operands whose returned
		// length is non-zero.
		int textLength1 = writeOperand(m, firstCriterion);
		int textLength2 = writeOperand(m, secondCriterion);
		if (textLength1 > 0) {
			m.clearPrepareString();
			m.prepareString(firstCriterion.value.m_text);
			m.writeString();
		}
		if (textLength2 > 0) {
			m.clearPrepareString();
			m.prepareString(secondCriterion.value.m_text);
			m.writeString();
		}
		m.write();
	}

	private int writeOperand(BinaryWriter m, DOPER operand) throws Exception {
		// Every handled kind writes 10 bytes: kind, type and eight data bytes. Kind 0 writes all
		// ten as zeros.
		int textLength1 = 0;
		switch (operand.operandKind) {
		case 0:
			// write data
			m.putZeros(4 + 1 + 1 + 4);
			break;
		case 4:
			m.put((byte) operand.operandKind);
			m.put((byte) operand.operandType);
			m.putDouble(operand.value.m_nNumber);
			break;
		case 10:
		case 12:
		case 14:
			// Kinds 10, 12 and 14 clear the value and fall through, so they are written like text
			// with length 0.
			operand.value.setEmpty();
		case 6:
			m.put((byte) operand.operandKind);// content type
			m.put((byte) operand.operandType);// operand type
			m.putZeros(4);
			if (!operand.value.isEmpty()) {
				m.clearPrepareString();
				// prepareString returns the string length, which is stored in a single byte.
				textLength1 = m.prepareString(operand.value.m_text);
			}
			m.put((byte) textLength1);
			m.putZeros(3);
			break;

		case 8:
			m.put((byte) operand.operandKind);// content type
			m.put((byte) operand.operandType);// operand type
			// Mirrors readOperand: a flag byte (1 for an error), then the error code or 0/1 for
			// the logical value, padded to 8 data bytes.
			boolean isError = operand.value.isError();
			m.put((byte) com.mirafen.spreadsheet.BooleanUtil.b2i(isError));
			m.put(isError ? operand.value.getExcelError() : (byte) com.mirafen.spreadsheet.BooleanUtil.b2i(operand.value.getLogical()));
			// fill the rest with zeros
			m.putZeros(2 + 4);
			break;

		default:
			break;
		}
		return textLength1;
	}

	/**
	 * Merges values with equal text and returns how often each remaining value occurs.
	 */
	private int[] buildGroupCounts() {
		//count rows
		ColorTable b = new ColorTable();
		// Collapses each run of adjacent items with equal formatted text into one item and records
		// the run length. Sorted values [1, 1, 2] become items [1, 2] with counts [2, 1]. A list
		// of 0 or 1 items gives [size].
		b.realloc(uniqueValues.getSize());

		if (uniqueValues.getSize() > 1) {
			for (int i = 0; i < uniqueValues.getSize();) {
				int first = i;
				CharBuffer firstText = getItemText(i);
				for (i++; i < uniqueValues.getSize()
						&& firstText.compare(getGroup(), getItemText(i), true) == 0; i++) {
				}
				int count = i - first;

				if (count > 1) {
					// The duplicates are removed in place and i steps back so it points just past
					// the kept item. For the run 1, 1 above, i goes from 2 to 1.
					uniqueValues.delete(first + 1, count - 1);
					i -= count - 1;
				}
				b.add(count);
			}
			b.shrink();
		} else {
			b.add(uniqueValues.getSize());
		}
		return b.getArray();
	}

	private void setTopCriterion(short operation, DS value) {
		// Replaces the first criterion with a numeric threshold: operator 6 (">=") for top values,
		// 3 ("<=") for bottom values.
		firstCriterion.operandType = operation;
		firstCriterion.value.copy(value);
		firstCriterion.buildText();
		firstCriterion.operandKind = 4;
	}

	private void refilter() throws CellException {
		filter(false);
	}

	protected void applySpecialColor(boolean use) {
		//control color;
		getFilterModel().setUseSpecialColor(use);
	}

	protected int getTopCount() {
		return topCount;
	}

	/************************ PUBLIC INTERFACE **********************************/

	public boolean isShowAll() {
		return showAllFlag;

	}

	protected void setFilter2(short n1, String v1) throws CellException {
		// A single criterion: operator 0 for the second one makes setCriteria use AND with no
		// second condition.
		setCriteria(n1, v1, false, (short) 0, null);
	}

	protected void setCriteria(short operation1, String value1, boolean andMode,
			short operation2,
			String value2) throws CellException {

		// Starts from the defaults, so any top-N rule is dropped. filterType 1 marks a criteria
		// filter.
		resetCriteria(false);
		filterType = 1;

		//setup the value text
		firstCriterion.operandType = operation1;
		if (value1 == null || value1.length() == 0)
			firstCriterion.value.setEmpty();
		else {
			// With "=" the text is kept as is. Other operators first try to read it as a number,
			// so "12" with ">" becomes the number 12 (kind 4), while with "=" it stays text (kind
			// 6).
			if (operation1 == 2)
				firstCriterion.value.setText(value1);
			else if (!firstCriterion.value.stringToNumber(getGroup(), value1, null)) {
				firstCriterion.value.setText(value1);
			}
		}
		firstCriterion.computeType();
		firstCriterion.buildText();
		// With no second operator the second criterion stays cleared.
		if (operation2 == 0)
			this.andMode = true;
		else {
			secondCriterion.operandType = operation2;
			if (value2 == null || value2.equals(""))
				secondCriterion.value.setEmpty();
			else {
				if (operation2 == 2)
					secondCriterion.value.setText(value2);
				else if (!secondCriterion.value.stringToNumber(getGroup(), value2, null)) {
					secondCriterion.value.setText(value2);
				}
			}
			secondCriterion.computeType();

			secondCriterion.buildText();
			this.andMode = andMode;
		}
		// Applies the new criteria at once.
		refilter();
	}

	protected void setTopTenCriteria(boolean top, int val, boolean percent) throws CellException {
		// Both criteria are cleared. filter later fills the first one with the computed threshold.
		topTen = true;
		firstCriterion.clear();
		secondCriterion.clear();
		this.top = top;
		this.topCount = val;
		this.percent = percent;
		showAllFlag = false;
		andMode = true;
		filterType = 1;
		refilter();
	}

	private void setCustomCriteria(int op1, int op2, String value1, String value2, boolean isAndMode) {
		// Same value parsing as setCriteria, but the state is not reset, filterType is untouched
		// and nothing is re-filtered.
		firstCriterion.operandType = op1;

		//setup the value
		if (value1 == null || value1.length() == 0)
			firstCriterion.value.setEmpty();
		else {
			if (op1 == 2)
				firstCriterion.value.setText(value1);
			else if (!firstCriterion.value.stringToNumber(getGroup(), value1, null)) {
				firstCriterion.value.setText(value1);
			}
		}
		firstCriterion.computeType();

		secondCriterion.operandType = op2;
		//setup the value
		if (value2 == null || value2.length() == 0)
			secondCriterion.value.setEmpty();
		else {
			if (op2 == 2)
				secondCriterion.value.setText(value2);
			else if (!secondCriterion.value.stringToNumber(getGroup(), value2, null)) {
				secondCriterion.value.setText(value2);
			}
		}
		secondCriterion.computeType();
		//setup the text
		firstCriterion.buildText();
		secondCriterion.buildText();

		this.andMode = isAndMode;
		topTen = false;
		showAllFlag = false;
	}

	public void initializeFilterCriteriaValues(String value1, String value2) throws CellException {
		// One or two "=" criteria joined by OR. The second operator is 0 when value2 is null.
		setCustomCriteria(2, value2 != null ? 2 : 0, value1, value2, false);
	}

	public void initializeCustomFilter(int op1, int op2, String value1, String value2, boolean isAndMode)
			throws CellException {
		setCustomCriteria(op1, op2, value1, value2, isAndMode);
	}

	public void initializeTop10Filter(String value, boolean top, boolean percent, int count) {
		// Sets the threshold directly instead of computing it from the data. Double.parseDouble
		// throws for a null or non-numeric value. Nothing is re-filtered.
		showAllFlag = false;
		topTen = true;
		if (top)
			firstCriterion.operandType = 6;
		else
			firstCriterion.operandType = 3;
		firstCriterion.value.setValue(Double.parseDouble(value));
		firstCriterion.operandKind = 4;
		this.top = top;
		this.percent = percent;
		this.topCount = count;
		firstCriterion.buildText();
		secondCriterion.buildText();
	}

	public Filter getAPI() {
		if (api == null)
			api = new API();
		return api;
	}

	private String valueToString(DS value) {
		// Whole numbers print without a fraction, for example 3.0 gives "3" and 2.5 gives "2.5".
		// Beyond int range the cast saturates, so 3e10 prints as "3.0E10".
		if (value == null || value.isEmpty())
			return null;

		if (value.isText()) {
			CharBuffer tmp = new CharBuffer();
			value.getText(tmp, getGroup());
			return tmp.toString();
		}
		if (value.isNumber()) {
			double result = value.getNumber();
			int tmp = (int) result;
			if (tmp == result)
				return String.valueOf(tmp);
			else
				return String.valueOf(result);
		}
		if (value.isLogical()) {
			return String.valueOf(value.getLogical());
		}
		return null;
	}

	public String getFirstFilterValue() {
		return valueToString(firstCriterion.value);
	}

	public String getSecondFilterValue() {
		return valueToString(secondCriterion.value);
	}

	public int getFirstOperation() {
		return firstCriterion.operandType;
	}

	public int getSecondOperation() {
		return secondCriterion.operandType;
	}

	public boolean isAndOperation() {
		return isAndMode();
	}

	public boolean isTop() {
		return isTopEnabled();
	}

	public boolean isPercent() {
		return isPercentEnabled();
	}

	public int getTopValue() {
		return getTopCount();
	}

	public boolean isNullValue() {
		// True only when neither criterion has a kind, the same test writeCriteria uses to skip
		// writing.
		if (firstCriterion.operandKind == 0 && secondCriterion.operandKind == 0) {
			return true;
		}
		return false;
	}

	protected void filter(boolean immediate) throws CellException {
		// The rebuild comes first so valueCounts lines up with uniqueValues before the counts are
		// used.
		ensureBuilt(immediate);

		if (topTen) {
			// Finds the first and last numeric items and the number of numeric cells. The scan
			// walks from firstPos to lastPos.
			int firstPos = -1;
			int lastPos = -1;
			int total = 0;
			for (int i = 0; i < uniqueValues.getSize(); i++) {
				if (getValue(i).isNumber()) {
					if (firstPos < 0)
						firstPos = i;
					total += valueCounts[i];
					lastPos = i;
				}
			}

			if (total > 0) {
				// Integer arithmetic: 25 percent of 6 cells gives 1, 10 percent gives 0.
				int filterCount = percent ? topCount * total / 100 : topCount;
				int count = 0;
				if (top) {
					// Walks from the largest value down until enough cells are covered. With 10 (2
					// cells), 20 (1 cell) and 30 (3 cells), a count of 4 stops at 20, giving
					// ">=20".
					for (int i = lastPos; i >= firstPos; i--) {
						count += valueCounts[i];
						if (count >= filterCount) {
							setTopCriterion((short) 6,
									getValue(i));
							break;
						}
					}

					// If the total is smaller than the requested count, the threshold becomes the
					// smallest number, so every numeric cell passes.
					if (count > 0 && count < filterCount)
						setTopCriterion((short) 6,
								getValue(firstPos));
				} else {
					// Bottom mode mirrors this from the smallest value up and uses "<=".
					for (int i = firstPos; i <= lastPos; i++) {
						count += valueCounts[i];
						if (count >= filterCount) {
							setTopCriterion((short) 3,
									getValue(i));
							break;
						}
					}

					if (count > 0 && count < filterCount)
						setTopCriterion((short) 3,
								getValue(lastPos));
				}
			}
		}

		// The full range is rebuilt before the data filter re-applies all its column filters.
		dataFilter.initRange(filterRange);
		dataFilter.defineFilterName(filterRange);

		dataFilter.resetFilters();

		applySpecialColor(!showAllFlag);

		dataFilter.resetState();
	}

	/**
	 * Extract this filter's condition.
	 */
	protected void extractFilter() throws CellException {
		// Builds a query from the two operator-prefixed criterion texts, the sheet column and
		// andMode. Any selection or color condition is added before extraction.
		initArea(filterRange);

		Database db = dataFilter.getFilterEngine(true, false);

		db.setDatabase(getSheet(), filterRange.toString());

		ExtractQuery ext = db.getFilterInfo(firstCriterion.valueText, secondCriterion.valueText, getFilterHandler()
				.getColumn(), andMode);

		setExtraConditionIfPossible(ext);

		db.extract(ext);
	}

	protected void showAll() throws CellException {
		// Clears the filter type and the criteria, then re-applies with show-all on.
		filterType = 0;
		resetCriteria(true);
		refilter();
	}

	private CharBuffer getItemText(int index) {
		return toText(getValue(index));
	}

	private CharBuffer toText(DS value) {
		// A null value gives an empty buffer, so callers always get text to compare.
		FormattedTextBuffer out = new FormattedTextBuffer();
		if (value != null) {
			value.getFormattedText(out, getGroup());
		}
		return out;
	}

	/** Number of unique values, at most 1000, plus one for blanks. */
	public int getNumUniqueValues() {
		// Every call forces a rescan of the column. Inside ensureBuilt the prepared flag makes the
		// nested rebuild a no-op, and the current size is returned.
		invalidate();
		refreshFilter();

		// Capped at 1000, with the blank item added after the cap: 1500 values plus blanks give
		// 1001.
		int num = 1000;
		num = uniqueValues.getSize() <= num ? uniqueValues.getSize() : num;
		if (includeBlanks) {
			num++;
		}
		return num;
	}

	public DS getValue(int index) {
		// support include Blanks
		if (includeBlanks && index >= uniqueValues.getSize()) {
			DS cv = new DS();
			cv.setText("(Blanks)");
			return cv;
		}
		return (DS) uniqueValues.getObject(index);
	}

	public void setMultiSels(boolean visible) {
		multiSelect = visible;
	}

	public int[] getSelItems() {
		return collectSelectedIndexes();
	}

	public String[] getSelTexts() {
		return selectedTexts;
	}

	private int[] collectSelectedIndexes() {
		// Returns, in ascending order, the indexes of items whose formatted text appears in at
		// least one visible data row.
		FilterControlHandler handler = getFilterHandler();
		initArea(filterRange);
		// The count of data rows, that is the range minus the header row.
		int numItems = filterRange.getNrRows() - 1;
		String[] strings = new String[numItems];
		boolean[] flags = new boolean[numItems];
		for (int i = 0; i < numItems; i++) {
			String str = getItemText(i).toString();
			// The blank item is matched against the empty text of an empty cell.
			if (str.equalsIgnoreCase("(Blanks)"))
				str = "";
			strings[i] = str;
		}

		Sheet tbl = getSheet();
		for (int i = 1; i <= numItems; i++) {
			int row = filterRange.getRow1() + i;
			if (!tbl.isRowHidden(row)) {
				DS value = tbl.getCell(row, handler.getColumn());
				CharBuffer text = toText(value);
				String str = text.toString();
				// Each visible cell marks only the first item with the same text.
				for (int j = 0; j < numItems; j++) {
					if (strings[j].equals(str)) {
						flags[j] = true;
						break;
					}
				}
			}
		}

		int count = 0;
		for (int i = 0; i < numItems; i++) {
			if (flags[i])
				count++;
		}
		int[] items = new int[count];
		count = 0;
		for (int i = 0; i < numItems; i++) {
			if (flags[i])
				items[count++] = i;
		}
		return items;
	}

	public double getFilterAverageValue() {
		// isFilterNumber recomputes averageValue on every call. A non-numeric column reports 0.
		if (isFilterNumber()) {
			return averageValue;
		} else {
			return 0;
		}
	}

	public boolean isFilterNumber() {
		// Any text cell other than "N/A" or "-" makes the column non-numeric. Null cells are
		// skipped but still count in the divisor.
		boolean numberFilter = true;
		FilterControlHandler handler = getFilterHandler();
		initArea(filterRange);
		int numItems = filterRange.getNrRows() - 1;
		double total = 0;
		Sheet tbl = getSheet();
		for (int i = 1; i <= numItems; i++) {
			int row = filterRange.getRow1() + i;
			DS value = tbl.getCell(row, handler.getColumn());
			if (value != null) {
				if (value.isText() && !(value.m_text.equalsIgnoreCase("N/A") || value.m_text.equalsIgnoreCase("-"))) {
					numberFilter = false;
				} else {
					total += value.getNumber();
				}
			}
		}
		if (numberFilter) {
			// For example rows 2, 4 and an empty cell give 6 / 3 = 2. With no data rows the double
			// division yields NaN.
			averageValue = total / numItems;
		}
		return numberFilter;
	}

	public int getNumUniqueFillColor() {
		// An index out of range or a missing array yields 0 rather than an exception.
		return fillColors != null ? fillColors.length : 0;
	}

	public int getUniqueFillColor(int index) {
		return fillColors != null && fillColors.length > index ? fillColors[index] : 0;
	}

	public int getNumUniqueFontColor() {
		return fontColors != null ? fontColors.length : 0;
	}

	public int getUniqueFontColor(int index) {
		return fontColors != null && fontColors.length > index ? fontColors[index] : 0;
	}

	public void setSelItems(int[] p) throws CellException {
		// A null or empty array clears the selection without changing filterType. Indexes are
		// turned into item texts now, so the selection still holds after the value list is
		// rebuilt.
		selectedIndexes = p;
		multiSelect = false;
		selectedTexts = null;
		if (selectedIndexes != null && selectedIndexes.length > 0) {
			int len = selectedIndexes.length;
			selectedTexts = new String[len];
			for (int i = 0; i < len; i++) {
				selectedTexts[i] = getItemText(selectedIndexes[i]).toString();
			}

			multiSelect = true;
			valuesFromCells = false;
			filterType = 2;
		}
		filter(false);
	}

	public void setExtraConditionIfPossible(ExtractQuery ext) {
		int color = filterColor;
		// Starts with no extra condition. Types 2, 4 and 8 each switch show-all off.
		ext.setSelType(0);
		if (filterType == 2 || filterType == 4
				|| filterType == 8) {
			showAllFlag = false;
		}
		// handle color filter
		if (filterType == 4 || filterType == 8) {
			// For color filters the selection type equals the filter type (4 font, 8 fill), and
			// the single condition value is the color.
			ext.setSelType(filterType);
			DS[] colorValues = new DS[1];
			DS colorValue = new DS();
			colorValue.setValue(color);
			colorValues[0] = colorValue;
			ext.setSelConditionValues(colorValues);
		}
		// handle multi select filtering
		if (filterType == 2) {
			String[] texts = selectedTexts;
			// An empty selection adds no condition and leaves the criteria to decide alone.
			if (texts == null || texts.length == 0) {
				multiSelect = false;
				ext.setSelType(0);
				return; // nothing selected
			} else {
				ext.setSelType(2);
			}
			int num = texts.length;
			// Show-all only when every distinct value is selected and the column has no blanks.
			showAllFlag = num == uniqueValues.getSize() && !includeBlanks;
			DS[] selValues = new DS[num];
			for (int i = 0; i < num; i++) {
				// Each text becomes an "=" criterion through DOPER.buildText: "Red" becomes
				// "=Red", and "(Blanks)" becomes "=" with empty text.
				DOPER operand = new DOPER();
				String item = texts[i];
				if (item.equalsIgnoreCase("(Blanks)"))
					item = "";
				operand.value.setText(item);
				operand.operandType = 2;
				operand.computeType();
				operand.buildText();
				selValues[i] = operand.valueText;
			}
			ext.setSelConditionValues(selValues);
		}
	}

	/**
	* Rebuild the internal value-list and the colors of the column.
	*/
	private void ensureBuilt(boolean immediate) {
		// Returns when nothing changed or a rebuild is already running.
		if (!dirty || prepared)
			return;
		FilterControlHandler handler = getFilterHandler();
		prepared = true;
		// get database
		initArea(filterRange);

		// the selected item
		int selectedIndex = handler.getSelectedIndex();
		DS selection = null;
		if (selectedIndex > -1 && selectedIndex < getNumUniqueValues()) {
			selection = getValue(selectedIndex);
		} else if (selectedIndex >= getNumUniqueValues()) {
			// if selected item is blank, it is the last item
			selectedIndex -= getNumUniqueValues();
		}
		boolean selectionFound = false;

		uniqueValues.clear();
		int collectColorIndex = 0;
		setIncludeBlanks(false);
		uniqueValues.setSorted(false);
		// Color arrays get one slot per data row, indexed by scan order. Slots for cells without a
		// format stay 0 and are dropped later.
		int nItemsInList = filterRange.getNrRows() - 1;
		fillColors = new int[nItemsInList];
		fontColors = new int[nItemsInList];
		// The header cell's text becomes the search text.
		searchBuffer.init(toText(getSheet().getCell(filterRange.getRow1(), handler.getColumn())));
		FilterWorker fw = dataFilter.buildExcludingFilter(getColumnOffset());
		// When the worker covers every row, all data rows are scanned directly. Otherwise only the
		// rows it yields are used, and only in that case is the previous selection restored.
		if (fw.includesAllRows()) {
			for (int i = 1; i <= nItemsInList; i++) {
				collectValue(getSheet().getCell(filterRange.getRow1() + i, handler.getColumn()),
						collectColorIndex++);
			}

		} else {
			selectionFound = selection != null || selectedIndex > -1;
			while (fw.next()) {
				collectValue(getSheet().getCell(fw.getRow(),
						handler.getColumn()), collectColorIndex++);
			}
		}
		// Sorting puts equal colors next to each other for distinctColors.
		Arrays.sort(fillColors);
		Arrays.sort(fontColors);
		fillColors = distinctColors(fillColors);
		fontColors = distinctColors(fontColors);

		// Sorted with the same context later used to compare values, which buildGroupCounts and
		// locateStartIndex rely on.
		uniqueValues.setSorted(true, false, getSortedValues());
		valueCounts = buildGroupCounts();

		if (selectionFound) {
			locateStartIndex(selectedIndex, selection, toText(selection));
		}

		dirty = false;
		prepared = false;
	}

	private void collectValue(DS cv, int collectColorIndex) {
		// colors are collected for blank cells too
		if (cv == null || cv.isEmpty() || cv.m_eType == 2 && (cv.m_text == null || cv.m_text.length() == 0))
			setIncludeBlanks(true);
		else
			uniqueValues.addItem(cv);
		collectColors(cv, collectColorIndex);
	}

	private void collectColors(DS cv, int collectColorIndex) {
		getSheet();
		Palette palette = getBook().getPalette();
		if (cv != null && cv instanceof SheetCell) {
			SharedCellFormat format = ((SheetCell) cv).getFormat();
			if (format != null) {
				// With no fill pattern the fill counts as 0. Both colors are mapped through the
				// book's palette before being stored.
				int rgbp = format.m_nFillPattern == 0 ? 0 : format.m_nFGColor.getRGB();
				int rgbf = format.getFont().getColor().getRGB();
				int rgbpi = palette.getRGB(rgbp);
				int rgbfi = palette.getRGB(rgbf);
				fillColors[collectColorIndex] = rgbpi;
				fontColors[collectColorIndex] = rgbfi;
			}
		}
	}

	private int[] distinctColors(int[] p) {
		// Expects sorted input. Drops repeats, zero, and values whose low 24 bits are zero. Sorted
		// {0xFF000000, 0xFFFF0000, 0xFFFF0000, 0} gives {0xFFFF0000}.
		int[] temp = new int[p.length];
		int count = 0;

		int lastColor = -1;
		for (int i = 0; i < p.length; i++) {
			int val = p[i];
			if (lastColor != val && val != 0 && (val & 0xFFFFFF) != 0) {
				lastColor = val;
				temp[count++] = val;
			}

		}
		int[] colors = new int[count];
		for (int i = 0; i < count; i++)
			colors[i] = temp[i];
		return colors;
	}

	public void setFilterCriteria(int mode, int filterColor) throws CellException {
		// Mode 4 filters by font color and 8 by fill color, as handled in
		// setExtraConditionIfPossible.
		filterType = mode;
		this.filterColor = filterColor;
		filter(false);
	}

	public int getFilterColor() {
		return filterColor;
	}

	public int getFilterType() {
		return filterType;
	}

	public void setFilterColumns(String[] values) throws CellException {
		// Sets the selected texts directly, with no index lookup, and re-applies.
		filterType = 2;
		selectedTexts = values;
		filter(false);
	}

	protected String formatNumber(double d) {
		// Formats d the way the column shows it by using the first numeric item with the same
		// value. Otherwise Double.toString is used, so 5 gives "5.0". It shares textBuffer with
		// API.getUniqueValue.
		for (int i = 0; i < uniqueValues.getSize(); i++) {
			DS cv = (DS) uniqueValues.getObject(i);
			if (cv.isNumber()) {
				if (cv.m_nNumber == d) {
					cv.getFormattedText(textBuffer, getGroup());
					return textBuffer.toString();
				}
			}
		}
		return Double.toString(d);
	}

	public class Anchor extends AreaAnchor {

		Anchor(Sheet tbl) {
			// Starts at cell 0,0. attachFilterButton moves it to the button's cell through init.
			super(tbl,
					0, 0,
					0, 0,
					eAutoFilter, //type
					126 //policies
			);
		}

		@Override
		public CellAnchor getClonedAnchor(ComputeContext context) {
			// During undo the anchor stays itself. Otherwise the clone is the anchor of the column
			// at the same index in the destination sheet's data filter.
			if (context.isUndo())
				return this;
			CopyInfo copyInfo = (CopyInfo) context;
			DataFilter cf = copyInfo.getDstSheet().getDataFilter();
			return cf.getAutoFilter(AutoFilterColumn.this.dataFilter.indexOfAutoFilter(AutoFilterColumn.this)).anchor;
		}

		/** Moves the handler to the anchor's column. */
		@Override
		protected void onAnchorInserted() {
			// Keeps the handler's column in step when the anchor is placed or moved.
			int col = getCol1();
			if (AutoFilterColumn.this.handler != null)
				AutoFilterColumn.this.handler.setColumn(col);
		}

		/** Marks the filter as copied. */
		@Override
		protected void onAnchorDeleted() {
			// Stops removeFilterButton from deleting this anchor a second time.
			AutoFilterColumn.this.copied = true;
		}

		@Override
		public boolean diesWithCells(short startRowColumn) {
			// Requires both the base rule and the bit with value 4 in the argument.
			return super.diesWithCells(startRowColumn)
					&& (startRowColumn & 4) != 0;
		}
	}

	public static final class EOperator extends FilterEnumValue {
		public static final EOperator eAnd = new EOperator();
		public static final EOperator eOr = new EOperator();
		public static final EOperator eBottom10Percent = new EOperator();
		public static final EOperator eTop10Percent = new EOperator();
		public static final EOperator eTop10Items = new EOperator();
		public static final EOperator eBottom10Items = new EOperator();
	}

	class DOPER extends StrategyCopyableBase {
		/**
		 * operandType indexes operatorSymbols. operandKind selects the binary layout in
		 * readOperand and writeOperand, with 0 meaning unused.
		 */
		int operandType;//comparison operator type
		int operandKind;//how to save the operand in an EXCEL File
		//the logical value of the operand
		DS value = new DS();
		//the string value of the operand
		DS valueText = new DS();

		@Override
		public void clear() {
			operandType = 0;
			operandKind = 0;
			value.clear();
			valueText.clear();
		}

		@Override
		public boolean isEmpty() {
			return value.isEmpty();
		}

		@Override
		public StrategyCopyable newInstance(StrategyCopyContext mode) {
			// The new operand belongs to the destination copy of the outer column, not to this
			// one.
			return ((AutoFilterColumn) AutoFilterColumn.this.getDstCopy(mode)).new DOPER();
		}

		@Override
		public void copy(CopyItem src, StrategyCopyContext mode) {
			DOPER op = (DOPER) src;
			operandType = op.operandType;
			operandKind = op.operandKind;
			value.copy(op.value);
			valueText.copy(op.valueText);
		}

		/**
		 * Derives how the operand is saved from its value and operator.
		 */
		protected void computeType() {
			// Empty operands get kind 12 with "=", 14 with "<>" and 10 otherwise. Non-empty ones
			// get 4 for numbers, 8 for value types 3 and 4, and 6 for the rest.
			if (value.isEmpty()) {
				if (operandType == 2) {
					operandKind = 12;
				} else if (operandType == 5) {
					operandKind = 14;
				} else {
					operandKind = 10;
				}
				return;
			}

			switch (value.getType()) {
			case 1:
				operandKind = 4;
				break;
			case 3:
				operandKind = 8;
				break;
			case 4:
				operandKind = 8;
				break;

			default:
				operandKind = 6;
				break;
			}
		}

		/**
		 * Builds the text of the operand, prefixed by the operator symbol.
		 */
		protected void buildText() {
			// The prefix needs an operator and either a kind or top-N mode. Operator 4 with value
			// 100 gives ">100". Operator 0 leaves the plain text.
			CharBuffer tempText = new CharBuffer();

			value.getText(tempText, AutoFilterColumn.this.getGroup());
			if ((operandKind != 0 || AutoFilterColumn.this.topTen) && operandType != 0) {
				tempText.insert(operatorSymbols[operandType], 0);
			}
			valueText.setValue(tempText);
		}
	}

	protected class API extends StrategyCopyableBase implements Filter {
		private final short[] cache = new short[1];
		private final String[] text = new String[1];

		protected AutoFilterColumn getFilterColumn() {
			return AutoFilterColumn.this;
		}

		public String getCriteria1() {
			// Returns the operator-prefixed text, or null when the criterion is empty.
			if (!AutoFilterColumn.this.getFirstCriterion().valueText.isEmpty())
				return AutoFilterColumn.this.getFirstCriterion().valueText.m_text.toString();
			return null;
		}

		public String getCriteria2() {
			if (!AutoFilterColumn.this.getSecondCriterion().valueText.isEmpty())
				return AutoFilterColumn.this.getSecondCriterion().valueText.m_text.toString();
			return null;
		}

		public String getName() {
			return getFilterColumn().getSearchText();
		}

		public int getNumUniqueValues() {
			return getFilterColumn().getNumUniqueValues();
		}

		public String getUniqueValue(int index) {
			// The shared textBuffer holds the formatted value. An index past the values gives
			// "(Blanks)" while blanks exist.
			AutoFilterColumn.this.getValue(index).getFormattedText(AutoFilterColumn.this.textBuffer,
					AutoFilterColumn.this.getGroup());
			return AutoFilterColumn.this.textBuffer.toString();
		}

		public int getNumUniqueFillColor() {
			return getFilterColumn().getNumUniqueFillColor();
		}

		public int getUniqueFillColor(int index) {
			return getFilterColumn().getUniqueFillColor(index);
		}

		public int getNumUniqueFontColor() {
			return getFilterColumn().getNumUniqueFontColor();
		}

		public int getUniqueFontColor(int index) {
			return getFilterColumn().getUniqueFontColor(index);
		}

		public void showAll() throws CellException {
			// Clearing the selection filters once, and showAll then resets the criteria and
			// filters again.
			getFilterColumn().setSelItems(null);
			getFilterColumn().showAll();
		}

		public void setShowItems(int[] columns) throws CellException {
			getFilterColumn().setSelItems(columns);

		}

		public int[] getShowItems() {
			return getFilterColumn().getSelItems();
		}

		public void setFilter(Operator op1, double val1, Operator op2, double val2,
				boolean andMode) throws CellException {
			// The enum ordinal is used as the operator code, so the Operator order has to match
			// operatorSymbols.
			int oper1 = op1.ordinal();
			int oper2 = op2.ordinal();
			String value1 = formatOperand(oper1, val1);
			String value2 = formatOperand(oper2, val2);
			getFilterColumn().setCriteria((short) oper1, value1, andMode, (short) oper2, value2);
		}

		public void setFilter(Operator op1, String value1, Operator op2, String value2,
				boolean andMode) throws CellException {
			int oper1 = op1.ordinal();
			int oper2 = op2.ordinal();
			getFilterColumn().setCriteria((short) oper1, value1, andMode, (short) oper2, value2);

		}

		private String formatOperand(int operator, double val) {
			// "=" uses the column's own number format, so the condition text matches what the
			// cells show.
			if (operator == 2)
				return getFilterColumn().formatNumber(val);
			else {
				// Whole numbers print as integers, e.g. 3.0 gives "3". Numbers outside long range
				// print as a double.
				if (val == Math.floor(val) && !Double.isInfinite(val) && val == (long) val)
					return Long.toString((long) val);
				// Fraction or out-of-range values, for example 2.5 gives "2.5".
				return Double.toString(val);
			}
		}

		public void setTopTen(boolean top, int value, boolean percent)
				throws CellException {
			getFilterColumn().setTopTenCriteria(top, value, percent);
		}

		public void setFilter(String name, boolean includeItem) throws CellException {
			// A single "=" or "<>" condition on the given text.
			int operator = includeItem ? 2 : 5;
			getFilterColumn().setCriteria((short) operator, name, false, (short) 0, "");

		}

		public void setFilterFillColor(int color) throws CellException {
			getFilterColumn().setFilterCriteria(8, color);
		}

		public void setFilterFontColor(int color) throws CellException {
			getFilterColumn().setFilterCriteria(4, color);
		}

		public int getFilterColor() {
			return getFilterColumn().getFilterColor();
		}

		public boolean isFilterNumber() {
			return getFilterColumn().isFilterNumber();
		}

		public boolean isFilterHasBlank() {
			return getFilterColumn().isIncludeBlanks();
		}

		public double getFilterAverageValue() {
			return getFilterColumn().getFilterAverageValue();
		}

		public int getFilterType() {
			return getFilterColumn().getFilterType();
		}

		public String getCondition1() {
			return getCriteria1();
		}

		public String getCondition2() {
			return getCriteria2();
		}

		/** Sort rows */
		public void sort(boolean isAsc) throws CellException {
			AutoFilterColumn.this.sortRows(isAsc);
		}

	}

	private void sortRows(boolean isAsc) throws CellException {
		// Filtering first makes row visibility current. Only visible data rows change place, and
		// hidden rows stay where they are.
		filter(true);
		FilterControlHandler handler = getFilterHandler();
		initArea(filterRange);
		TArea filter = dataFilter.getCurrentRangeDirect();
		SortableList index = new SortableList(DS.class);
		// Duplicates are off, so findItem gives each value its rank among the distinct visible
		// values.
		index.setAllowDuplicates(false);
		index.setSorted(true, false, getSortedValues());
		int nItemsInList = filterRange.getNrRows();
		int nColsInList = filter.getNrCols();
		SheetCell[][] cache = new SheetCell[nItemsInList][nColsInList]; //cache
		for (int i = 0; i < nItemsInList; i++) {
			cache[i] = new SheetCell[nColsInList];
		}
		int[] rows = new int[nItemsInList];
		int[] toIndex = new int[nItemsInList - 1];
		Sheet tbl = getSheet();
		int row1 = filter.getRow1();
		int col1 = filter.getCol1();
		//collect the visible values
		for (int i = 1; i < nItemsInList; i++) {
			int row = row1 + i;
			if (tbl.isRowHidden(row))
				rows[i - 1] = -1;
			else {
				SheetCell cell = tbl.getCell(row, handler.getColumn());
				index.addItem(cell);
				rows[i - 1] = row;
				toText(cell);
			}
		}
		//find target index positions
		for (int i = 1; i < nItemsInList; i++) {
			int row = row1 + i;
			if (tbl.isRowHidden(row))
				toIndex[i - 1] = -1;
			else {
				SheetCell cell = tbl.getCell(row, handler.getColumn());
				int lastRow = index.findItem(cell);
				int count = index.getSize();
				// Descending uses count - rank, so ranks run from count down to 1. Visible b, a, c
				// give ranks 2, 3, 1.
				if (isAsc)
					toIndex[i - 1] = lastRow;
				else
					toIndex[i - 1] = count - lastRow;
				toText(cell);
			}
		}
		boolean[] notCopiedYet = new boolean[nItemsInList - 1];
		int position = 0;
		// Gives positions 0, 1, 2 in rank order, keeping the original row order among equal ranks.
		// notCopiedYet marks rows already placed, so a new position that equals a later rank is
		// not matched again.
		for (int i = 0; i < nItemsInList; i++) {
			for (int j = 0; j < toIndex.length; j++) {
				if (toIndex[j] == i && !notCopiedYet[j]) {
					toIndex[j] = position++;
					notCopiedYet[j] = true;
				}
			}
		}
		// Each visible row's cells across the range go into the cache slot of its target position.
		for (int i = 0; i < toIndex.length; i++) {
			int j = toIndex[i];
			if (j != -1) {
				int fromRow = row1 + i + 1;
				for (int k = 0; k < nColsInList; k++) {
					cache[j][k] = tbl.getCell(fromRow, col1 + k);
				}
			}
		}
		int next = 0;
		// Writes the cached rows back into the visible rows from top to bottom.
		for (int i = 1; i < nItemsInList; i++) {
			int row = row1 + i;
			if (!tbl.isRowHidden(row)) {
				CellArray rec = tbl.getRow(row);
				for (int k = 0; k < nColsInList; k++) {
					rec.setCell(col1 + k, cache[next][k]);
				}
				next++;
			}
		}
	}

	public static class Array extends com.mirafen.util.Array {

		private AutoFilterColumn[] lists;

		@Override
		protected void setObjects(Object[] o) {
			// Keeps a typed reference to the same backing array so getFilter needs no cast.
			super.setObjects(o);
			lists = (AutoFilterColumn[]) o;
		}

		protected AutoFilterColumn getFilter(int c) {
			return lists[c];
		}

		public Array() {
			super(AutoFilterColumn.class);
		}
	}
}
