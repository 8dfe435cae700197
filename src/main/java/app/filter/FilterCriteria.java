/*
 * Keeps the filter criteria for one autofilter column: two operands joined by AND or OR, or a
 * top/bottom rule by item count or percent, plus a show-all state. The column's values are read
 * from the sheet into a sorted list in which items with equal formatted text are collapsed into
 * per-item row counts. That list feeds the dropdown and the top/bottom threshold. filter runs
 * loadItems, which reloads only when markDirty has been called since the last load. The criteria
 * are read and written as a binary record: a flags short, two ten-byte operand blocks, then the
 * text bodies. The column owns a combo-box shape and an anchor on the sheet, and the API inner
 * class exposes public access while holding the sheet lock.
 */
package app.filter;

import com.mirafen.CellException;
import util.ColorTable;
import com.mirafen.ss.AreaAnchor;
import com.mirafen.spreadsheet.BinaryReader;
import com.mirafen.spreadsheet.BinaryWriter;
import com.mirafen.ss.Book;
import com.mirafen.spreadsheet.BooleanUtil;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.CopyInfo;
import com.mirafen.spreadsheet.RangeSource;
import com.mirafen.ss.Sheet;
import com.mirafen.spreadsheet.SheetException;
import com.mirafen.ss.TArea;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.FieldRef;
import com.mirafen.util.CellGroup;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.ObjectList;
import com.mirafen.util.Tokenizer;
import com.mirafen.util.UndoContext;
import com.mirafen.util.UndoableNode;

public class FilterCriteria extends UndoableNode implements RangeSource
{
    /**
     * Indexed by DOPER.operation. Index 0 is null, so an operand with operation 0 gets no text
     * prefix in updateText.
     */
    private static final String[]       s_opToken        = { null, "<", "=", "<=", ">", "<>", ">=" };
    /**
     * parseFilter tries these entries in order, and the first match wins. The two-symbol entries
     * come before the one-symbol entries, so a longer operator is clipped before one of its own
     * prefixes can match.
     */
    private static final short[][]      s_opSymbol       = { { (short)60, (short)61 }, { (short)62, (short)61 }, { (short)60, (short)62 }, { (short)60 }, { (short)61 }, { (short)62 } };
    /**
     * Gives the operation code for the s_opSymbol entry at the same index. updateText later turns
     * that code into a text prefix through s_opToken.
     */
    private static final short[]        s_opEnum         = { 3, 6, 5, 1, 2, 4 };
	/**
	 * Scratch range shared by several methods. loadRange fills it with the column's data range,
	 * and attachShape overwrites it with the one-cell area under the combo box. filter then
	 * expands whatever it currently holds.
	 */
	private final transient TArea       area             = new TArea();
	final transient CellValue           scratchCell      = new CellValue();
	/**
	 * Shared output buffer for API.getUniqueValue. Its content is turned into a String before the
	 * lock is released.
	 */
	final transient NumberFormatBuffer  formattedText    = new NumberFormatBuffer();
	private transient FieldRef          fieldRef;
	/**
	 * Parallel to values after computeItemCounts. Each entry holds how many loaded rows had that
	 * item's formatted text.
	 */
	private int[]                       itemCounts;
	/**
	 * Guards against reentry. loadItems calls uniqueCount, which would otherwise call loadItems
	 * again through ensureLoaded.
	 */
	private boolean                     loading;
	/**
	 * Starts true, so the first uniqueCount or filter call loads the values.
	 */
	private boolean                     dirty            = true;
	/**
	 * Set by Anchor.onAnchorDeleted once the sheet has removed the anchor, so removeShape does not
	 * delete it a second time.
	 */
	private transient boolean           anchorDeleted;
	private final Anchor                anchor;
	/**
	 * The column's non-blank cell values, sorted with getFieldRef and reduced to one entry per
	 * formatted text.
	 */
	private final ObjectList            values           = new ObjectList(CellValue.class);
	private final DOPER                 firstOperand     = new DOPER();
	private final DOPER                 secondOperand    = new DOPER();
	/**
	 * Set by addValue when any loaded cell is null, empty, or holds empty text. It is cleared at
	 * the start of each load.
	 */
	private boolean                     shapeDeleted;
	private boolean                     showAll;
	/**
	 * Formatted text of the range's first row, which is the header cell of this column.
	 * API.getName returns it.
	 */
	private final CharBuffer            extracted        = new CharBuffer();
	private boolean                     topTen;
	private boolean                     top;
	private boolean                     percent;
	/**
	 * Number of items or the percentage for the top/bottom rule. resetState sets it to 10.
	 */
	private int                         topValue;
	private boolean                     andOperator;
	private final transient SheetAutoFilter axis;
	private ComboCell                comboBox;
	private AutoFilterButtonHandler     handler          = new AutoFilterButtonHandler(null);
    private transient API               api;
    
    /**
     * axis must be assigned before the anchor is built, because getSheet reads it. The criteria
     * fields are filled in afterwards by copy2.
     */
    protected FilterCriteria(final FilterCriteria src, final UndoContext context)
    {
        super(src, context);
        this.axis = (SheetAutoFilter)ObjectFactory.getDstCopy(src.axis, context);
        this.anchor = new Anchor(this.getSheet());
    }
    
	/**
	 * Starts with cleared operands and showAll set, so a new column does not filter anything.
	 */
	FilterCriteria(final SheetAutoFilter sheetAutoFilter) {
		this.axis = sheetAutoFilter;
		this.anchor = new Anchor(this.getSheet());
		this.resetState(true);
	}
    
    protected CopyableNode duplicate(final UndoContext context) {
        return new FilterCriteria(this, context);
    }
    
    /**
     * Copies only the criteria and the shape state. The values list is copied, but dirty keeps its
     * initial true in a fresh copy, so the copy reloads its items and item counts on first use.
     * The combo box and the handler are mapped to their destination copies after super.copy2.
     */
    protected void copy2(final ArrayValue src, final UndoContext context) {
        final FilterCriteria tgt = (FilterCriteria)src;
        this.anchorDeleted = tgt.anchorDeleted;
        this.anchor.copy(tgt.anchor, context);
        this.values.copy(tgt.values, context);
        this.firstOperand.copy(tgt.firstOperand, context);
        this.secondOperand.copy(tgt.secondOperand, context);
        this.shapeDeleted = tgt.shapeDeleted;
        this.showAll = tgt.showAll;
        this.extracted.copy(tgt.extracted);
        this.topTen = tgt.topTen;
        this.top = tgt.top;
        this.percent = tgt.percent;
        this.topValue = tgt.topValue;
        this.andOperator = tgt.andOperator;
        super.copy2(src, context);
        this.comboBox = (ComboCell)ObjectFactory.getDstCopy(tgt.comboBox, context);
        this.handler = (AutoFilterButtonHandler)ObjectFactory.getDstCopy(tgt.handler, context);
    }

    /**
     * Created lazily once per instance. The same field reference serves as the sort order in
     * loadItems and as the equality test in resolveSelection.
     */
    private FieldRef getFieldRef() {
        if (this.fieldRef == null) {
            this.fieldRef = new FieldRef(this.getGroup());
        }
        return this.fieldRef;
    }
	
	private Sheet getSheet() {
		return this.axis.getSheet();
	}
	
	private Book getWorkbook() {
		return this.getSheet().getBook();
	}
	
	private CellGroup getGroup() {
		return this.getWorkbook().getGroup();
	}
	
	/**
	 * Zero-based offset of the handler's column inside the database area. For example, handler
	 * column 5 with the area starting at column 3 gives 2.
	 */
	protected int columnCount() {
		return this.getHandler().getColumn() - this.axis.getDatabaseArea().getCol1();
	}
	
	/**
	 * May trigger a load. The result is capped at 1000, so 1500 loaded items report 1000. While
	 * loadItems is running, loading is true, so the nested ensureLoaded returns at once and the
	 * current list size is used.
	 */
	protected int uniqueCount() {
		this.ensureLoaded();
		return (this.values.getSize() <= 1000) ? this.values.getSize() : 1000;
	}
	
	/**
	 * Narrows the expanded database range to this column. Row1 stays the header row, which
	 * loadItems skips for data.
	 */
	protected void loadRange(final TArea area) {
		area.copy(this.axis.getDatabaseArea());
		this.axis.expandRange(area);
		area.setCol1(this.getHandler().getColumn());
		area.setCol2(this.getHandler().getColumn());
	}
	
	private CharBuffer formatItem(final int n) {
		return this.formatValue((CellValue)this.values.getObject(n));
	}
	
	/**
	 * Returns a new buffer on each call. A null value gives an empty buffer, which is used when no
	 * selection value exists.
	 */
	private CharBuffer formatValue(final CellValue cellValue) {
		final NumberFormatBuffer numberFormatBuffer = new NumberFormatBuffer();
		if (cellValue != null) {
			cellValue.getFormattedText(numberFormatBuffer, this.getGroup());
		}
		return numberFormatBuffer;
	}
	
	protected String extractText() {
		return this.extracted.toString();
	}
	
	protected CellValue getItem(final int n) {
		return (CellValue)this.values.getObject(n);
	}
	
	protected boolean isDeleteShape() {
		return this.shapeDeleted;
	}
	
	protected boolean isFilterAllowed() {
		return this.getSheet().isAllowed(4096);
	}
	
	protected boolean isAndOperator() {
		return this.andOperator;
	}
	
	public boolean isTopTenFilter() {
		return this.topTen;
	}
	
	protected boolean isForNameFilter() {
		return this.top;
	}
	
	protected boolean isPercentFilter() {
		return this.percent;
	}
	
	/**
	 * Scans in sorted order and stops at the first error or number. An error item that sorts
	 * before every number makes the result false.
	 */
	protected boolean hasNumericItem() {
		for (int i = 0; i < this.values.getSize(); ++i) {
			final CellValue cellValue = (CellValue)this.values.getObject(i);
			if (cellValue.isError()) {
				return false;
			}
			if (cellValue.isNumber()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Hands the engine the text forms of both operands, each including its operator prefix from
	 * updateText.
	 */
	protected void applyDatabaseFilter() throws CellException {
		this.loadRange(this.area);
		final FilterEngine filter = this.axis.getEngine(true, false);
		filter.setDatabase(this.getSheet(), this.area.toString());
		filter.extract(filter.getFilterInfo(this.firstOperand.text, this.secondOperand.text, this.getHandler().getColumn(), this.andOperator));
	}
	
	private void ensureLoaded() {
		this.loadItems(false);
	}
	
	/**
	 * Captures the current selection first, then clears and refills values. Without a filter on
	 * the other columns, every row below the header is read. Otherwise only the rows that the
	 * other columns' filters let through are read, by excluding this column through columnCount.
	 * The list is sorted, collapsed into counts, and then the selection is restored.
	 */
	private void loadItems(final boolean b) {
		if (!this.dirty || this.loading) {
			return;
		}
		final AutoFilterButtonHandler handler = this.getHandler();
		this.loading = true;
		this.loadRange(this.area);
		// Indices below uniqueCount name an item, and higher indices name entries after the item
		// list. For example, with 20 items, index 22 is kept as offset 2 so it can be re-added to
		// the new item count later. uniqueCount still sees the old list here because values has
		// not been cleared yet.
		int selected = handler.getSelectedIndex();
		CellValue selectedValue = null;
		if (selected > -1 && selected < this.uniqueCount()) {
			selectedValue = this.getItem(selected);
		}
		else if (selected >= this.uniqueCount()) {
			selected -= this.uniqueCount();
		}
		boolean restoreSelection = false;
		this.values.clear();
		this.setShapeDeleted(false);
		this.values.setSorted(false);
		// Minus one for the header row.
		int nrRows = this.area.getNrRows() - 1;
		this.extracted.init(this.formatValue(this.getSheet().getCell(this.area.getRow1(), handler.getColumn())));
		final ScratchFilterEngine scratchFilterEngine = this.axis.getFilterExcluding(this.columnCount());
		if (scratchFilterEngine.isUnfiltered()) {
			for (int i = 1; i <= nrRows; ++i) {
				this.addValue(this.getSheet().getCell(this.area.getRow1() + i, handler.getColumn()));
			}
		}
		else {
			// The selection is only re-resolved on the filtered path. On the unfiltered path the
			// handler's index is left as it was.
			restoreSelection = (selectedValue != null || selected > -1);
			while (scratchFilterEngine.next()) {
				this.addValue(this.getSheet().getCell(scratchFilterEngine.getRow(), handler.getColumn()));
			}
		}
		// setSorted(false) above lets addItem append in row order. The full sort happens once
		// here.
		this.values.setSorted(true, false, this.getFieldRef());
		// Must follow the sort, because computeItemCounts merges only adjacent items with equal
		// text and also deletes the duplicates from values.
		this.itemCounts = this.computeItemCounts();
		if (restoreSelection) {
			this.resolveSelection(selected, selectedValue, this.formatValue(selectedValue));
		}
		// Cleared only after the whole reload, so a failure part way through leaves the list
		// marked for reload.
		this.dirty = false;
		this.loading = false;
	}
	
	private void addValue(final CellValue obj) {
		// A cell value of type 2 whose text is null or empty counts as blank, just like a null or
		// empty cell.
		if (obj == null || obj.isEmpty() || (obj.m_eType == 2 && (obj.m_text == null || obj.m_text.length() == 0))) {
			this.setShapeDeleted(true);
		}
		else {
			this.values.addItem(obj);
		}
	}
	
	/**
	 * If the old selection was past the item list and had no value, it is re-offset by the new
	 * item count. Otherwise the item is looked up again. findItem may land on any neighbour that
	 * compares equal under the field reference, so the code checks formatted text as well. If no
	 * equal neighbour has the same text, the index becomes -1.
	 */
	private void resolveSelection(final int n, final CellValue cellValue, final CharBuffer charBuffer) {
		if (n > -1 && cellValue == null) {
			this.getHandler().setSelectedIndex(this.uniqueCount() + n);
			return;
		}
		int index = this.values.findItem(cellValue);
		if (index >= 0 && charBuffer.compare(this.getGroup(), this.formatItem(index), true) != 0) {
			// look among equal neighbours for one whose formatted text matches
			boolean found = false;
			for (int i = index + 1; i < this.uniqueCount(); ++i) {
				if (cellValue.compare(this.getItem(i), this.getFieldRef()) != 0) {
					break;
				}
				if (charBuffer.compare(this.getGroup(), this.formatItem(i), true) == 0) {
					found = true;
					index = i;
					break;
				}
			}
			if (!found) {
				// Scans backward only while the items still compare equal to the selected value,
				// stopping at the first one that does not.
				for (int j = index - 1; j >= 0 && cellValue.compare(this.getItem(j), this.getFieldRef()) == 0; --j) {
					if (charBuffer.compare(this.getGroup(), this.formatItem(j), true) == 0) {
						found = true;
						index = j;
						break;
					}
				}
			}
			if (!found) {
				index = -1;
			}
		}
		this.getHandler().setSelectedIndex(index);
	}
	
	protected int getAnchorColumn() {
		return this.anchor.getCol1();
	}
	
	protected ComboCell getShape() {
		return this.comboBox;
	}
	
	protected ComboCell.Model getShapeModel() {
		return (ComboCell.Model)this.comboBox.getModel();
	}
	
	protected AutoFilterButtonHandler getHandler() {
		return this.handler;
	}
	
	protected void setHandler(final AutoFilterButtonHandler handler) {
		this.handler = handler;
	}
	
	protected DOPER getFirstOperand() {
		return this.firstOperand;
	}
	
	protected DOPER getSecondOperand() {
		return this.secondOperand;
	}
	
	/**
	 * Defaults for the top/bottom rule are top, by count, 10 items. topTen and andOperator are
	 * cleared here, and only showAll is chosen by the caller.
	 */
	private void resetState(final boolean showAll) {
		this.topTen = false;
		this.top = true;
		this.percent = false;
		this.topValue = 10;
		this.andOperator = false;
		this.showAll = showAll;
		this.firstOperand.clear();
		this.secondOperand.clear();
	}
	
	protected void markDirty() {
		this.dirty = true;
	}
	
	/**
	 * Both ten-byte operand blocks are read before either text body, because the bodies follow
	 * both blocks in the record. Flag bits: 0x10 marks top/bottom mode, 0x20 top, 0x40 percent,
	 * and bits 7 to 15 hold the count. For example, 0x0530 gives top, not percent, and a count of
	 * 0x500 >> 7 = 10. A clear 0x1 bit means AND.
	 */
	protected void readRecord(final BinaryReader reader) throws Exception {
		final short flags = reader.getShort();
		final int length1 = this.readOperand(reader, this.firstOperand);
		final int length2 = this.readOperand(reader, this.secondOperand);
		if (length1 > 0) {
			this.firstOperand.value.setValue(new CharBuffer(reader.readString(length1)));
		}
		if (length2 > 0) {
			this.secondOperand.value.setValue(new CharBuffer(reader.readString(length2)));
		}
		this.firstOperand.updateText();
		this.secondOperand.updateText();
		this.topTen = ((flags & 0x10) != 0x0);
		// Outside top/bottom mode, top, percent and topValue keep their current values.
		if (this.topTen) {
			this.top = ((flags & 0x20) != 0x0);
			this.percent = ((flags & 0x40) != 0x0);
			this.topValue = (flags & 0xFF80) >> 7;
		}
		this.andOperator = ((flags & 0x1) == 0x0);
	}
	
	/**
	 * Each listed type consumes a type byte, an operation byte and eight payload bytes. The return
	 * value is the text length for type 6 and 0 for every other type. Type 2 is stored as type 4
	 * after its RK value is decoded.
	 */
	private int readOperand(final BinaryReader reader, final DOPER operand) throws Exception {
		int length = 0;
		operand.type = reader.get();
		operand.operation = reader.get();
		switch (operand.type) {
			case 0:
			case 10:
			case 12:
			case 14: {
				reader.skip(8);
				break;
			}
			case 4: {
				operand.value.setValue(reader.getDouble());
				break;
			}
			case 2: {
				operand.value.setValue(reader.getRK());
				reader.skip(4);
				operand.type = 4;
				break;
			}
			case 8: {
				// A zero first payload byte means the next byte is a boolean, true only when it
				// equals 1. Otherwise the next byte is an error code.
				if (reader.get() == 0) {
					operand.value.setValue(reader.get() == 1);
				}
				else {
					operand.value.setExcelError(reader.get());
				}
				reader.skip(6);
				break;
			}
			case 6: {
				reader.skip(4);
				length = reader.get();
				reader.skip(3);
				break;
			}
		}
		return length;
	}
	
	private void setShapeDeleted(final boolean shapeDeleted) {
		this.shapeDeleted = shapeDeleted;
	}
	
	/**
	 * Links the handler and the filter both ways, takes showAll from the handler, and pins the
	 * anchor to the combo box's top-left cell. The values are then marked for reload.
	 */
	protected void attachShape(final ComboCell comboBox) {
		this.comboBox = comboBox;
		this.getHandler().setFilter(this);
		this.showAll = this.getHandler().isShowAll();
		final ClientAnchorImpl clientAnchorReadOnly = (ClientAnchorImpl)this.comboBox.getClientAnchorReadOnly();
		this.area.set(clientAnchorReadOnly.getRow1(), clientAnchorReadOnly.getCol1(), clientAnchorReadOnly.getRow1(), clientAnchorReadOnly.getCol1());
		this.anchor.init(this.area);
		this.anchor.insertAnchor(this.getSheet(), false);
		this.markDirty();
	}
	
	/**
	 * The anchor spans exactly one cell, from row1 and col1 to one past each. The handler receives
	 * the model before attachShape, which calls getHandler().setFilter.
	 */
	protected void createShape(final int row1, final int col1) {
		final ClientAnchorImpl clientAnchor = new ClientAnchorImpl();
		clientAnchor.setRow1(row1);
		clientAnchor.setCol1(col1);
		clientAnchor.setRow2(row1 + 1);
		clientAnchor.setCol2(col1 + 1);
		clientAnchor.m_bDontMove = true;
		final ComboCell comboBoxCell = new ComboCell(this.getSheet(), clientAnchor);
		final ComboCell.Model comboBoxCellModel = (ComboCell.Model)comboBoxCell.getModel();
		comboBoxCellModel.setType(2);
		comboBoxCellModel.setHandler(this.handler);
		comboBoxCellModel.setUse3dShading(true);
		this.handler.setModel(comboBoxCellModel);
		this.getSheet().getDrawingImpl().addShape(comboBoxCell);
		comboBoxCell.m_cd.setAlwaysLocked(true);
		this.attachShape(comboBoxCell);
	}
	
	/**
	 * Does nothing when no shape is attached. The anchor is removed only if the sheet has not
	 * already deleted it.
	 */
	protected void removeShape(final boolean b) throws CellException {
		if (this.comboBox != null) {
			this.getSheet().getDrawingImpl().deleteShape(this.comboBox);
			this.comboBox = null;
			if (!this.anchorDeleted) {
				this.anchor.deleteAnchor(this.getSheet(), b);
			}
		}
	}
	
	/**
	 * Writes nothing when both operands are unset. The short n comes before the flags, and the
	 * text bodies come after both operand blocks, in the same order readRecord expects. In
	 * top/bottom mode the count uses bits 7 to 15, which holds values up to 511. For example, top
	 * with a count of 10 and AND gives 0x10 | 0x20 | 0x500 = 0x530.
	 */
	protected void writeRecord(final BinaryWriter binaryWriter, final int n) throws Exception {
		if (this.firstOperand.type == 0 && this.secondOperand.type == 0) {
			return;
		}
		binaryWriter.start(158);
		binaryWriter.putShort((short)n);
		int flags = 0;
		if (!this.andOperator) {
			flags |= 0x1;
		}
		if (this.topTen) {
			int topTenFlags = flags | 0x10;
			if (this.top) {
				topTenFlags |= 0x20;
			}
			if (this.percent) {
				topTenFlags |= 0x40;
			}
			flags = (topTenFlags | (this.topValue << 7 & 0xFF80));
		}
		else {
			// Outside top/bottom mode, bits 0x4 and 0x8 flag a set first or second operand whose
			// operation is 2.
			if (this.firstOperand.type != 0 && this.firstOperand.operation == 2) {
				flags |= 0x4;
			}
			if (this.secondOperand.type != 0 && this.secondOperand.operation == 2) {
				flags |= 0x8;
			}
		}
		binaryWriter.putShort((short)flags);
		final int length1 = this.writeOperand(binaryWriter, this.firstOperand);
		final int length2 = this.writeOperand(binaryWriter, this.secondOperand);
		if (length1 > 0) {
			binaryWriter.clearPrepareString();
			binaryWriter.prepareString(this.firstOperand.value.m_text);
			binaryWriter.writeString();
		}
		if (length2 > 0) {
			binaryWriter.clearPrepareString();
			binaryWriter.prepareString(this.secondOperand.value.m_text);
			binaryWriter.writeString();
		}
		binaryWriter.write();
	}
	
	/**
	 * Mirrors readOperand: every listed type writes ten bytes. Types 10, 12 and 14 clear the value
	 * and then fall through into the type-6 layout. With an empty value that layout writes a zero
	 * length, so no text body follows.
	 */
	private int writeOperand(final BinaryWriter binaryWriter, final DOPER operand) throws Exception {
		int length = 0;
		switch (operand.type) {
			case 0: {
				binaryWriter.putZeros(10);
				break;
			}
			case 4: {
				binaryWriter.put((byte)operand.type);
				binaryWriter.put((byte)operand.operation);
				binaryWriter.putDouble(operand.value.m_nNumber);
				break;
			}
			case 8: {
				binaryWriter.put((byte)operand.type);
				binaryWriter.put((byte)operand.operation);
				final boolean error = operand.value.isError();
				binaryWriter.put((byte)BooleanUtil.b2i(error));
				binaryWriter.put(error ? operand.value.getExcelError() : (byte)BooleanUtil.b2i(operand.value.getLogical()));
				binaryWriter.putZeros(6);
				break;
			}
			case 10:
			case 12:
			case 14: {
				operand.value.setEmpty();
			}
			case 6: {
				binaryWriter.put((byte)operand.type);
				binaryWriter.put((byte)operand.operation);
				binaryWriter.putZeros(4);
				if (!operand.value.isEmpty()) {
					binaryWriter.clearPrepareString();
					// Only the length is written here. writeRecord prepares the string again and
					// writes its body after both operand blocks.
					length = binaryWriter.prepareString(operand.value.m_text);
				}
				binaryWriter.put((byte)length);
				binaryWriter.putZeros(3);
				break;
			}
		}
		return length;
	}
	
	// collapses runs of items with equal formatted text and returns the length of each run
	private int[] computeItemCounts() {
		// With zero or one value, a single count equal to the size is recorded, 0 or 1. For
		// example, formatted items 1,1,2,2,2,3 become values 1,2,3 with counts 2,3,1.
		final ColorTable counts = new ColorTable();
		counts.realloc(this.values.getSize());
		if (this.values.getSize() > 1) {
			int i = 0;
			while (i < this.values.getSize()) {
				final int start = i;
				final CharBuffer text = this.formatItem(i);
				for (++i; i < this.values.getSize() && text.compare(this.getGroup(), this.formatItem(i), true) == 0; ++i) {}
				final int runLength = i - start;
				if (runLength > 1) {
					this.values.delete(start + 1, runLength - 1);
					// After the duplicates are deleted, i points to start + 1, which is the next
					// distinct item.
					i -= runLength - 1;
				}
				counts.add(runLength);
			}
			counts.shrink();
		}
		else {
			counts.add(this.values.getSize());
		}
		return counts.getArray();
	}
	
	/**
	 * Forces the numeric operand type (4) for thresholds taken from numeric items.
	 */
	private void setFirstOperandValue(final short operation, final CellValue cellValue) {
		this.firstOperand.operation = operation;
		this.firstOperand.value.copy(cellValue);
		this.firstOperand.updateText();
		this.firstOperand.type = 4;
	}
	
	private void reapply() throws CellException {
		this.filter(false);
	}
	
	/**
	 * In top/bottom mode, this derives a threshold as the first operand. It first sums the row
	 * counts of the numeric items, from the first to the last numeric index in sorted order. The
	 * limit is the count, or count × total / 100 in integer division, so 10 percent of 25 rows
	 * gives 2. It then walks from the end of the run (top) or its start (bottom), adding counts
	 * until the sum reaches the limit. Top uses operation 6 and bottom uses operation 3. After
	 * that the sheet-level filter is refreshed.
	 */
	protected void filter(final boolean b) throws CellException {
		this.loadItems(b);
		if (this.topTen) {
			int first = -1;
			int last = -1;
			int total = 0;
			for (int i = 0; i < this.values.getSize(); ++i) {
				if (this.getItem(i).isNumber()) {
					if (first < 0) {
						first = i;
					}
					total += this.itemCounts[i];
					last = i;
				}
			}
			if (total > 0) {
				// A limit of 0, such as 10 percent of 5 rows, is reached at the first step, so the
				// threshold becomes the end item of the run.
				int limit = this.percent ? (this.topValue * total / 100) : this.topValue;
				int sum = 0;
				if (this.top) {
					for (int i = last; i >= first; --i) {
						sum += this.itemCounts[i];
						if (sum >= limit) {
							this.setFirstOperandValue((short)6, this.getItem(i));
							break;
						}
					}
					// The limit exceeded all the numeric rows, so the threshold widens to the far
					// end of the numeric run.
					if (sum > 0 && sum < limit) {
						this.setFirstOperandValue((short)6, this.getItem(first));
					}
				}
				else {
					for (int i = first; i <= last; ++i) {
						sum += this.itemCounts[i];
						if (sum >= limit) {
							this.setFirstOperandValue((short)3, this.getItem(i));
							break;
						}
					}
					if (sum > 0 && sum < limit) {
						this.setFirstOperandValue((short)3, this.getItem(last));
					}
				}
			}
		}
		this.axis.expandRange(this.area);
		this.axis.defineFilterName(this.area);
		this.axis.clearFilters();
		// The combo box shows its special colour whenever a filter is active.
		this.setUseSpecialColor(!this.showAll);
		this.axis.resetColumns();
	}
	
	protected void setUseSpecialColor(final boolean b) {
		this.getShapeModel().setUseSpecialColor(b);
	}
	
	protected int getTopCount() {
		return this.topValue;
	}
	
	public boolean isShowAll() {
		return this.showAll;
	}
	
	protected void setFirstCriterion(final short n, final String s) throws CellException {
		this.setCriteria(n, s, false, (short)0, null);
	}
	
	/**
	 * resetState(false) first clears top/bottom mode and both operands. With operation 2 the text
	 * is kept literally. Otherwise a numeric parse is tried, with text as the fallback. For
	 * example, "12" with operation 1 is stored as a number, but with operation 2 as text. When
	 * operation2 is 0 the second operand stays cleared and the join is AND. The filter is then
	 * reapplied.
	 */
	protected void setCriteria(final short operation, final String s, final boolean andOperator, final short operation2, final String s2) throws CellException {
		this.resetState(false);
		this.firstOperand.operation = operation;
		if (s == null || s.length() == 0) {
			this.firstOperand.value.setEmpty();
		}
		else if (operation == 2) {
			this.firstOperand.value.setText(s);
		}
		else if (!this.firstOperand.value.stringToNumber(this.getGroup(), s, null)) {
			this.firstOperand.value.setText(s);
		}
		this.firstOperand.updateType();
		this.firstOperand.updateText();
		if (operation2 == 0) {
			this.andOperator = true;
		}
		else {
			this.secondOperand.operation = operation2;
			if (s2 == null || s2.equals("")) {
				this.secondOperand.value.setEmpty();
			}
			else if (operation2 == 2) {
				this.secondOperand.value.setText(s2);
			}
			else if (!this.secondOperand.value.stringToNumber(this.getGroup(), s2, null)) {
				this.secondOperand.value.setText(s2);
			}
			this.secondOperand.updateType();
			this.secondOperand.updateText();
			this.andOperator = andOperator;
		}
		this.reapply();
	}
	
	/**
	 * Both operands are cleared, and filter computes the first one from the loaded values.
	 */
	protected void setTop10(final boolean top, final int topValue, final boolean percent) throws CellException {
		this.topTen = true;
		this.firstOperand.clear();
		this.secondOperand.clear();
		this.top = top;
		this.topValue = topValue;
		this.percent = percent;
		this.showAll = false;
		this.andOperator = true;
		this.reapply();
	}
	
	protected void showAll() throws CellException {
		this.resetState(true);
		this.reapply();
	}
	
	public FilterColumnApi getAPI() {
		if (this.api == null) {
			this.api = new API();
		}
		return this.api;
	}
	
	/**
	 * Parses operands the same way setCriteria does, but does not reset or reapply. The second
	 * operand is always rewritten, even when operation2 is 0. The top, percent and topValue fields
	 * are left untouched.
	 */
	private void setOperands(final int operation, final int operation2, final String s, final String s2, final boolean andOperator) {
		this.firstOperand.operation = operation;
		if (s == null || s.length() == 0) {
			this.firstOperand.value.setEmpty();
		}
		else if (operation == 2) {
			this.firstOperand.value.setText(s);
		}
		else if (!this.firstOperand.value.stringToNumber(this.getGroup(), s, null)) {
			this.firstOperand.value.setText(s);
		}
		this.firstOperand.updateType();
		this.secondOperand.operation = operation2;
		if (s2 == null || s2.length() == 0) {
			this.secondOperand.value.setEmpty();
		}
		else if (operation2 == 2) {
			this.secondOperand.value.setText(s2);
		}
		else if (!this.secondOperand.value.stringToNumber(this.getGroup(), s2, null)) {
			this.secondOperand.value.setText(s2);
		}
		this.secondOperand.updateType();
		this.firstOperand.updateText();
		this.secondOperand.updateText();
		this.andOperator = andOperator;
		this.topTen = false;
		this.showAll = false;
	}
	
	public void initializeFilterCriteriaValues(final String s, final String s2) throws CellException {
		// Both comparisons use operation 2, the second only when s2 is given. The two are joined
		// by OR.
		this.setOperands(2, (s2 != null) ? 2 : 0, s, s2, false);
	}
	
	public void initializeCustomFilter(final int n, final int n2, final String s, final String s2, final boolean b) throws CellException {
		this.setOperands(n, n2, s, s2, b);
	}
	
	/**
	 * Stores a precomputed numeric threshold without reapplying: operation 6 for top, 3 for
	 * bottom. Double.parseDouble throws NumberFormatException for text that is not numeric.
	 */
	public void initializeTop10Filter(final String text, final boolean top, final boolean percent, final int topValue) {
		this.showAll = false;
		this.topTen = true;
		if (top) {
			this.firstOperand.operation = 6;
		}
		else {
			this.firstOperand.operation = 3;
		}
		this.firstOperand.value.setValue(Double.parseDouble(text));
		this.firstOperand.type = 4;
		this.top = top;
		this.percent = percent;
		this.topValue = topValue;
		this.firstOperand.updateText();
		this.secondOperand.updateText();
	}
	
	/**
	 * Gives null for empty, error and other non-text, non-number, non-logical values. Whole
	 * numbers lose their fraction: 3.0 gives "3", while 2.5 stays "2.5". Beyond the int range the
	 * cast saturates and no longer equals the number, so 1e10 gives "1.0E10".
	 */
	private String textOf(final CellValue cellValue) {
		if (cellValue == null || cellValue.isEmpty()) {
			return null;
		}
		if (cellValue.isText()) {
			final CharBuffer charBuffer = new CharBuffer();
			cellValue.getText(charBuffer, this.getGroup());
			return charBuffer.toString();
		}
		if (cellValue.isNumber()) {
			final double number = cellValue.getNumber();
			final int n = (int)number;
			if (n == number) {
				return String.valueOf(n);
			}
			return String.valueOf(number);
		}
		else {
			if (cellValue.isLogical()) {
				return String.valueOf(cellValue.getLogical());
			}
			return null;
		}
	}
	
	public String getFirstFilterValue() {
		return this.textOf(this.firstOperand.value);
	}
	
	public String getSecondFilterValue() {
		return this.textOf(this.secondOperand.value);
	}
	
	public int getFirstOperation() {
		return this.firstOperand.operation;
	}
	
	public int getSecondOperation() {
		return this.secondOperand.operation;
	}
	
	public boolean isAndOperation() {
		return this.isAndOperator();
	}
	
	public boolean isTop() {
		return this.isForNameFilter();
	}
	
	public boolean isPercent() {
		return this.isPercentFilter();
	}
	
	public int getTopValue() {
		return this.getTopCount();
	}
	
    /**
     * The setObjects override keeps a typed reference to the same storage the base class uses, so
     * getItem needs no cast.
     */
    public static class Array extends com.mirafen.util.Array
    {
        private FilterCriteria[] items;
        
        @Override
        protected void setObjects(final Object[] items) {
            super.setObjects(items);
            this.items = (FilterCriteria[])items;
        }
        
        protected FilterCriteria getItem(final int index) {
            return this.items[index];
        }

		public Array() {
			super(FilterCriteria.class);
		}
    }
    
    /**
     * One comparison: an operation code indexing s_opToken, a stored type code, the value, and the
     * text form with the operator prefix.
     */
    class DOPER extends ObjectBase
    {
        int operation;
        int type;
        CellValue value;
        CellValue text;
        
        DOPER() {
            this.value = new CellValue();
            this.text = new CellValue();
        }
        
        public void clear() {
            this.operation = 0;
            this.type = 0;
            this.value.clear();
            this.text.clear();
        }
        
        public boolean isEmpty() {
            return this.value.isEmpty();
        }
        
        /**
         * Built on the destination copy of the outer FilterCriteria, because a DOPER needs an
         * enclosing instance.
         */
        public CopyableNode newInstance(final UndoContext context) {
            return ((FilterCriteria)FilterCriteria.this.getDstCopy(context)).new DOPER();
        }
        
        public void copy(final ArrayValue src, final UndoContext context) {
            final DOPER tgt = (DOPER)src;
            this.operation = tgt.operation;
            this.type = tgt.type;
            this.value.copy(tgt.value);
            this.text.copy(tgt.text);
        }
        
        /**
         * Non-empty values take their type from the value's own type. Empty values take it from
         * the operation: 2 gives 12, 5 gives 14, and anything else gives 10. writeOperand writes
         * all three of these empty types without a text body.
         */
        protected void updateType() {
            if (!this.value.isEmpty()) {
                switch (this.value.getType()) {
                    case 1: {
                        this.type = 4;
                        break;
                    }
                    case 3:
                    case 4: {
                        this.type = 8;
                        break;
                    }
                    default: {
                        this.type = 6;
                        break;
                    }
                }
                return;
            }
            if (this.operation == 2) {
                this.type = 12;
            }
            else if (this.operation == 5) {
                this.type = 14;
            }
            else {
                this.type = 10;
            }
        }
        
        /**
         * Prefixes the value's text with the operator symbol. For example, operation 6 with value
         * 5 gives ">=5".
         */
        protected void updateText() {
            final CharBuffer charBuffer = new CharBuffer();
            this.value.getText(charBuffer, FilterCriteria.this.getGroup());
            if (this.operation != 0) {
                charBuffer.insert(s_opToken[this.operation], 0);
            }
            this.text.setValue(charBuffer);
        }
    }
    
    public class Anchor extends AreaAnchor
    {
        /**
         * During undo the same anchor is kept. During a copy to another sheet, it returns the
         * anchor of the criteria at the same column index in the destination sheet's autofilter.
         */
        public CellAnchor getClonedAnchor(final UndoContext undoContext) {
            if (undoContext.isUndo()) {
                return this;
            }
            return ((CopyInfo)undoContext).getDstSheet().getDataFilter().getAutoFilter(FilterCriteria.this.axis.indexOfColumn(FilterCriteria.this)).anchor;
        }
        
        protected void onAnchorDeleted() {
            anchorDeleted = true;
        }
        
        public boolean diesWithCells(final short n) {
            // Adds the condition that bit 0x4 is set in n to the base class rule.
            return super.diesWithCells(n) && (n & 0x4) != 0x0;
        }
        
        Anchor(final Sheet sheet) {
            // Starts at cell 0,0 and is positioned by init in attachShape.
            super(sheet, 0, 0, 0, 0, eAutoFilter, 254);
        }
    }
	
    /**
     * Each public method brackets its work with getLock and releaseLock on the sheet. apply calls
     * getFilterOp and getFilterStr, which take and release the lock again while apply still holds
     * it.
     */
    protected class API extends ObjectBase implements FilterColumnApi
    {
        private Tokenizer tokens;
        private final short[] buffer1;
        private final String[] buffer2;

        public final void getLock() {
            FilterCriteria.this.getSheet().getLock();
        }

        public final void releaseLock() {
            FilterCriteria.this.getSheet().releaseLock();
        }

        protected FilterCriteria getOwner() {
            return FilterCriteria.this;
        }

		protected API() {
			this.buffer1 = new short[1];
			this.buffer2 = new String[1];
		}
        
        /**
         * b picks top over bottom and b2 picks percent over count. The count is passed as plain
         * text, so it has no operator symbol and passes the operation-2 check in the other apply.
         */
        public void apply(final boolean b, final int n, final boolean b2) throws CellException {
            this.getLock();
            final EOperator eOperator = b ? (b2 ? EOperator.eTop10Percent : EOperator.eTop10Items) : (b2 ? EOperator.eBottom10Percent : EOperator.eBottom10Items);
            try {
                this.apply(Integer.toString(n), eOperator, null);
            } finally {
                this.releaseLock();
            }
        }
        
        // splits a criterion into its leading comparison operator and the remaining text
        private void parseFilter(final String s, final short[] array, final String[] array2) {
            if (this.tokens == null) {
                this.tokens = new Tokenizer(FilterCriteria.this.getGroup());
            }
            // Operation 2 is the default when the text starts with no known operator symbol. In
            // that case getString returns the whole text.
            short n = 2;
            this.tokens.init(s);
            for (short i = 0; i < s_opSymbol.length; ++i) {
                if (this.tokens.clipToken(s_opSymbol[i])) {
                    n = s_opEnum[i];
                    break;
                }
            }
            array[0] = n;
            array2[0] = this.tokens.getString();
        }
        
        /**
         * A null or empty criterion gives 0, which setCriteria treats as "no second criterion".
         */
        public short getFilterOp(final String s) {
            this.getLock();
            if (s == null || s.length() == 0) {
                this.releaseLock();
                return 0;
            }
            this.parseFilter(s, this.buffer1, this.buffer2);
            final short n = this.buffer1[0];
            this.releaseLock();
            return n;
        }
        
        public String getFilterStr(final String s) {
            this.getLock();
            if (s == null || s.length() == 0) {
                this.releaseLock();
                return null;
            }
            this.parseFilter(s, this.buffer1, this.buffer2);
            final String s2 = this.buffer2[0];
            this.releaseLock();
            return s2;
        }
        
        public void apply(final String s, final EOperator eOperator, final String s2) throws CellException {
            this.getLock();
            try {
            // buffer1 and buffer2 are overwritten on every parse, so the operator and the text are
            // fetched by separate calls and read straight away.
            final short filterOp = this.getFilterOp(s);
            final short filterOp2 = this.getFilterOp(s2);
            final String filterStr = this.getFilterStr(s);
            final String filterStr2 = this.getFilterStr(s2);
            if (eOperator == EOperator.eAnd || eOperator == EOperator.eOr) {
                final boolean isAnd = eOperator == EOperator.eAnd;
                FilterCriteria.this.getShapeModel().setSelection(3, true);
                FilterCriteria.this.setCriteria(filterOp, filterStr, isAnd, filterOp2, filterStr2);
            }
            else {
                // In top/bottom mode the criterion must be a bare number. Empty text means 10, and
                // anything outside 1 to 500 raises SheetException. Integer.parseInt throws
                // NumberFormatException for text that is not a number.
                if (filterOp != 2) {
                    throw new SheetException(SheetException.eGeneric);
                }
                int count = 10;
                if (filterStr != null && filterStr.length() > 0) {
                    count = Integer.parseInt(filterStr, 10);
                }
                if (count < 1 || count > 500) {
                    throw new SheetException(SheetException.eGeneric);
                }
                final boolean isTop = eOperator == EOperator.eTop10Items || eOperator == EOperator.eTop10Percent;
                final boolean isPercent = eOperator == EOperator.eTop10Percent || eOperator == EOperator.eBottom10Percent;
                FilterCriteria.this.getShapeModel().setSelection(2, true);
                FilterCriteria.this.setTop10(isTop, count, isPercent);
            }
            } finally {
                this.releaseLock();
            }
        }
        
        /**
         * Single criterion joined with AND and no second operand.
         */
        public void apply(final String s) throws CellException {
            this.apply(s, EOperator.eAnd, null);
        }
        
        /**
         * Returns the text form including its operator prefix, or null when that text is empty.
         */
        public String getCriteria1() {
            this.getLock();
            String string = null;
            if (!FilterCriteria.this.getFirstOperand().text.isEmpty()) {
                string = FilterCriteria.this.getFirstOperand().text.m_text.toString();
            }
            this.releaseLock();
            return string;
        }
        
        public String getCriteria2() {
            this.getLock();
            String string = null;
            if (!FilterCriteria.this.getSecondOperand().text.isEmpty()) {
                string = FilterCriteria.this.getSecondOperand().text.m_text.toString();
            }
            this.releaseLock();
            return string;
        }
        
        public EOperator getOperator() {
            this.getLock();
            if (FilterCriteria.this.isTopTenFilter()) {
                EOperator eOperator;
                if (FilterCriteria.this.isForNameFilter()) {
                    eOperator = (FilterCriteria.this.isPercentFilter() ? EOperator.eTop10Percent : EOperator.eTop10Items);
                }
                else {
                    eOperator = (FilterCriteria.this.isPercentFilter() ? EOperator.eBottom10Percent : EOperator.eBottom10Items);
                }
                this.releaseLock();
                return eOperator;
            }
            final EOperator eOperator = FilterCriteria.this.isAndOperator() ? EOperator.eAnd : EOperator.eOr;
            this.releaseLock();
            return eOperator;
        }
        
        public String getName() {
            this.getLock();
            final String extractText = this.getOwner().extractText();
            this.releaseLock();
            return extractText;
        }
        
        /**
         * May load the values and is capped at 1000.
         */
        public int getNumUniqueValues() {
            this.getLock();
            final int uniqueCount = this.getOwner().uniqueCount();
            this.releaseLock();
            return uniqueCount;
        }
        
        public int getTop10Criteria() {
            this.getLock();
            final int topValue = FilterCriteria.this.topValue;
            this.releaseLock();
            return topValue;
        }
        
        /**
         * Formats the item at index n through the shared formattedText buffer, so the String is
         * taken before the lock is released.
         */
        public String getUniqueValue(final int n) {
            this.getLock();
            FilterCriteria.this.getItem(n).getFormattedText(FilterCriteria.this.formattedText, FilterCriteria.this.getGroup());
            final String string = FilterCriteria.this.formattedText.toString();
            this.releaseLock();
            return string;
        }
        
        public boolean isOn() {
            this.getLock();
            // Returns the inverse of the showAll flag.
            final boolean showAll = FilterCriteria.this.showAll;
            this.releaseLock();
            return !showAll;
        }
        
        public void showAll() throws CellException {
            this.getLock();
            this.getOwner().showAll();
            this.releaseLock();
        }
    }
}
