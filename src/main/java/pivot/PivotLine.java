/*
 * Models one line, a row or a column, of a pivot axis. It holds an array of items with one per
 * field position, a type (0 for item lines, 13 for the grand total, 14 for the label line, other
 * values for subtotals) and a word of flag bits. compare orders lines for the axis,
 * updateDataCount fixes how many positions the line spans, and render writes that span into the
 * sheet using the pivot's anchor formats. setElement fills item slots while the line is built, but
 * a data field chosen there only enters items when updateDataCount runs. As a PivotItem, the line
 * mostly forwards to its last item and refuses edits.
 */
package pivot;

import com.mirafen.paint.NumberComparator;

import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.TextFormatter;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.SharedFormatBase;

public class PivotLine extends SharedFormatBase implements PivotItem {
    /**
     * Set only by the constructors and returned by getAddress; it is 0 for lines built with the
     * three-argument constructor.
     */
    private long address;
    /**
     * -1 on the public paths until setFormatString is called; it is only read back by
     * getFormatString.
     */
    private int formatString;
    private boolean customSubtotal;
    private boolean formatted;
    private boolean suppressed;
    private boolean named;
    private boolean pinned;
    /**
     * Leading positions that render leaves blank: renderRange writes items only from this index
     * on. getPosition returns it, and updateDataCount starts its walk here.
     */
    private int repeatedCount;
    private short type;
    /**
     * How many positions the line spans. It is set by updateDataCount and read by compare, render
     * and canSelect; items can extend past it, so getItemTotal may be larger.
     */
    private int dataCount;
    private int dataFieldIndex;
    /**
     * Bit word: 512 detail-only, 1024 null-based, 2048 summary, 4096 format, 8192 label, 16384
     * hidden, 0x10000 hit.
     */
    private int flags;
    /**
     * Items per field position, indexed from 0; setElement can only replace slots that hold null
     * items.
     */
    private final PivotItem.Array items;
    /**
     * Subtotal types 2 to 12 in order; the index of a type in this table is what
     * getSubtotalFunction and codeAt work with.
     */
    private static final short[] codeTable = new short[] {2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12};
    /**
     * -1 until setElement is given a data field. It then holds the data field item index that
     * updateDataCount places at the data position.
     */
    private int nullItemIndex;
    /**
     * Reused by render for each text cell it writes; init replaces its contents before every
     * write.
     */
    private CharBuffer textBuffer;
    /**
     * Linked only by insertSibling and null until then.
     */
    private PivotLine nextSibling;
    private PivotLine prevSibling;
    /**
     * -1 until setRowLimit is called. compare uses it to decide whether a detail-only format line
     * caps the compared span at its own data count.
     */
    private int rowLimit;

    /**
     * Base constructor for the public paths: it sets nullItemIndex, formatString and rowLimit to
     * -1 and leaves both sibling links null.
     */
    private PivotLine(int repeatedCount, short type, int dataCount, long address) {
        this.textBuffer = new CharBuffer();
        this.nullItemIndex = -1;
        this.items = new PivotItem.Array();
        this.items.preAllocate(dataCount);
        this.repeatedCount = repeatedCount;
        this.dataCount = dataCount;
        this.type = type;
        this.address = address;
        this.nextSibling = null;
        this.prevSibling = null;
        this.named = false;
        this.pinned = false;
        this.formatString = -1;
        this.rowLimit = -1;
    }

    PivotLine(int repeatedCount, short type, int dataCount) {
        this(repeatedCount, type, dataCount, 0L);
    }

    /**
     * Builds a line from stored attributes, with the type choosing which single flag is set. Type
     * 13 sets the summary bit and 14 the label bit. A subtotal type such as 5 sets the null-based
     * bit when nullBased is true, and the detail-only bit otherwise. Type 0 sets none.
     * dataFieldIndex is kept only when hasFormat is true.
     */
    PivotLine(long address, boolean pinned, boolean nullBased, short type, int dataCount, boolean hasFormat, int dataFieldIndex) {
        this(0, type, dataCount, address);
        this.setFormat(hasFormat);
        if (hasFormat) {
            this.assignDataFieldIndex(dataFieldIndex);
        }

        this.setPinned(pinned);
        switch(type) {
        case 0:
            break;
        case 13:
            this.setSummary2(true);
            break;
        case 14:
            this.setLabel(true);
            break;
        default:
            if (nullBased) {
                this.setNullFlag(true);
            } else {
                this.setDetailOnly(true);
            }
        }

    }

    /**
     * Used only by sharedNewInstance to make a copy target. Unlike the other constructors, it
     * leaves formatString, rowLimit and address at 0.
     */
    private PivotLine() {
        this.textBuffer = new CharBuffer();
        this.items = new PivotItem.Array();
        this.nullItemIndex = -1;
    }

    @Override
    public com.mirafen.util.Copyable sharedNewInstance(com.mirafen.util.ComputeContext context) {
        return new PivotLine();
    }

    @Override
    public void sharedCopy(com.mirafen.util.CopySource source, com.mirafen.util.ComputeContext context) {
        // Only counts, type, flags, data field index and null item index carry over. Address,
        // pinned, named, sibling links, rowLimit and formatString keep the values of the fresh
        // instance.
        PivotLine other = (PivotLine)source;
        this.repeatedCount = other.repeatedCount;
        this.type = other.type;
        this.dataCount = other.dataCount;
        this.flags = other.flags;
        this.dataFieldIndex = other.dataFieldIndex;
        this.nullItemIndex = other.nullItemIndex;
        super.sharedCopy(source, context);
        this.items.shallowCopy(other.items, context);
    }

    /**
     * Throws ArrayIndexOutOfBoundsException for an index outside 0 to 10.
     */
    protected static short codeAt(int index) {
        return codeTable[index];
    }

    protected final boolean isNamed() {
        return this.named;
    }

    protected final void markNamed() {
        this.named = true;
    }

    protected final boolean isPinned() {
        return this.pinned;
    }

    protected final void setPinned(boolean pinned) {
        this.pinned = pinned;
    }

    protected boolean isCustomSubtotal() {
        return this.customSubtotal;
    }

    protected void setCustomSubtotal(boolean customSubtotal) {
        this.customSubtotal = customSubtotal;
    }

    protected boolean isSuppressed() {
        return this.suppressed;
    }

    protected void setSuppressed(boolean suppressed) {
        this.suppressed = suppressed;
    }

    protected int getFormatString() {
        return this.formatString;
    }

    protected void setFormatString(int formatString) {
        this.formatString = formatString;
    }

    protected boolean isFormatted() {
        return this.formatted;
    }

    protected void setFormatted(boolean formatted) {
        this.formatted = formatted;
    }

    protected final PivotLine getNextSibling() {
        return this.nextSibling;
    }

    protected final PivotLine getPrevSibling() {
        return this.prevSibling;
    }

    /**
     * A null-based sibling is linked in front through prevSibling, and any other sibling after
     * through nextSibling. Only this line's link and one link of the sibling change; the former
     * neighbour's back link is left as it was.
     */
    protected final void insertSibling(PivotLine sibling) {
        if (sibling.isNullBased()) {
            sibling.prevSibling = this.prevSibling;
            this.prevSibling = sibling;
        } else {
            sibling.nextSibling = this.nextSibling;
            this.nextSibling = sibling;
        }

    }

    protected final boolean isDefaultType() {
        return this.type == 0;
    }

    protected final void assignDataFieldIndex(int dataFieldIndex) {
        this.dataFieldIndex = dataFieldIndex;
    }

    protected final void setRowLimit(int rowLimit) {
        this.rowLimit = rowLimit;
    }

    /**
     * Each setter here sets or clears one bit of flags through setFlagBit. The masks don't
     * overlap, so the setters combine freely.
     */
    protected final void setDetailOnly(boolean value) {
        this.setFlagBit(value, 512);
    }

    protected final void setNullFlag(boolean value) {
        this.setFlagBit(value, 1024);
    }

    protected final void setSummary2(boolean value) {
        this.setFlagBit(value, 2048);
    }

    protected final void setFormat(boolean value) {
        this.setFlagBit(value, 4096);
    }

    protected final void setLabel(boolean value) {
        this.setFlagBit(value, 8192);
    }

    protected final void setHiddenFlag(boolean value) {
        this.setFlagBit(value, 16384);
    }

    /**
     * Replaces every bit at once, the hit bit included.
     */
    protected final void setFlags(int flags) {
        this.flags = flags;
    }

    protected final int readDataFieldIndex() {
        return this.dataFieldIndex;
    }

    protected final int getRowLimit() {
        return this.rowLimit;
    }

    /**
     * The summary bit overrides the detail-only bit, so a line with both reads as not detail-only.
     */
    protected final boolean isDetailOnly() {
        return this.hasFlag(512) && !this.hasFlag(2048);
    }

    protected final boolean isNullBased() {
        return this.hasFlag(1024);
    }

    protected final boolean isSummary2() {
        return this.hasFlag(2048);
    }

    protected final boolean hasFormat() {
        return this.hasFlag(4096);
    }

    protected final boolean hasLabel() {
        return this.hasFlag(8192);
    }

    protected final int getFlags() {
        return this.flags;
    }

    protected void setRepeatedCount(int repeatedCount) {
        this.repeatedCount = repeatedCount;
    }

    protected int getRepeatedCount() {
        return this.repeatedCount;
    }

    protected void setDataCount(int dataCount) {
        this.dataCount = dataCount;
    }

    protected int getDataCount() {
        return this.dataCount;
    }

    /**
     * The grand total (type 13) counts as spanning zero positions.
     */
    protected int effectiveDataCount() {
        return this.type != 13 ? this.dataCount : 0;
    }

    /**
     * Maps a type to the sort code compareOrder uses: 0 for item lines, 1 for other non-null-based
     * types, 2 for 14, 3 for null-based subtotals and 4 for 13. For example, type 5 with nullBased
     * false gives 1, so it sorts before the same type when null-based, which gives 3.
     */
    protected static short itemCode(short type, boolean nullBased) {
        short code;
        switch(type) {
        case 0:
            code = 0;
            break;
        case 13:
            code = 4;
            break;
        case 14:
            code = 2;
            break;
        default:
            if (nullBased) {
                code = 3;
            } else {
                code = 1;
            }
        }

        return code;
    }

    protected short getTypeCode() {
        return itemCode(this.type, this.isNullBased());
    }

    /**
     * True ORs the mask in and false ANDs its complement, so other bits are untouched. For
     * example, flags 0x600 with mask 512 cleared gives 0x400.
     */
    private void setFlagBit(boolean value, int mask) {
        if (value) {
            this.flags |= mask;
        } else {
            this.flags &= ~mask;
        }

    }

    protected boolean hasFlag(int mask) {
        return (this.flags & mask) != 0;
    }

    // Tie-breaking order used once the item contents compare equal; never returns 0.
    private int compareOrder(PivotLine other) {
        int result;
        // Two pinned lines are ordered only by data count, and equal counts give 1, so comparing
        // such a pair either way returns 1.
        if (this.pinned && other.pinned) {
            if (this.getDataCount() - other.getDataCount() >= 0) {
                result = 1;
            } else {
                result = -1;
            }
        } else {
            // A pinned line sorts before an unpinned one.
            if (this.pinned) {
                return -1;
            }

            if (other.pinned) {
                return 1;
            }

            // Lines spanning more positions come first. With counts 3 and 2 the result is 1, so -1
            // is returned and the 3-position line sorts first.
            result = this.getDataCount() - other.getDataCount();
            if (result < 0) {
                return 1;
            }

            if (result > 0) {
                return -1;
            }

            // After data count, a lower itemCode sorts first, then a lower type, then data field
            // index; equal indices still return 1.
            result = this.getTypeCode() - other.getTypeCode();
            if (result < 0) {
                return -1;
            }

            if (result > 0) {
                return 1;
            }

            result = this.getType() - other.getType();
            if (result < 0) {
                return -1;
            }

            if (result > 0) {
                return 1;
            }

            if (this.readDataFieldIndex() - other.readDataFieldIndex() >= 0) {
                result = 1;
            } else {
                result = -1;
            }
        }

        return result;
    }

    @Override
    public int compare(com.mirafen.util.CopySource source) {
        // Summary lines sort last, null-based lines after all others, and the rest item by item,
        // with compareOrder breaking ties. Since no branch returns 0, no two lines compare equal.
        PivotLine other = (PivotLine)source;
        int index;
        if (this.isSummary2() && other.isSummary2()) {
            return this.compareOrder(other);
        } else if (this.isSummary2()) {
            return 1;
        } else if (other.isSummary2()) {
            return -1;
        } else {
            int diff;
            if (this.isNullBased() && other.isNullBased()) {
                // Null-based lines compare by the item at their last spanned position, which needs
                // a data count of at least 1 on both lines.
                int lastDiff = this.items.itemAt(this.getDataCount() - 1).getLegacyNewIndex() - other.items.itemAt(other.getDataCount() - 1).getLegacyNewIndex();
                if (lastDiff < 0) {
                    return -1;
                } else if (lastDiff > 0) {
                    return 1;
                } else {
                    diff = this.getType() - other.getType();
                    if (diff < 0) {
                        return -1;
                    } else if (diff > 0) {
                        return 1;
                    } else {
                        return this.readDataFieldIndex() >= other.readDataFieldIndex() ? 1 : -1;
                    }
                }
            } else if (this.isNullBased()) {
                return 1;
            } else if (other.isNullBased()) {
                return -1;
            } else {
                // Without the format bit, every item of this line is compared. With it, the span
                // is this line's data count when it is detail-only and within rowLimit, else the
                // other line's under the same test, else the smaller count. For example, counts 4
                // and 2 with neither qualifying give 2.
                int size = this.items.getSize();
                if (this.hasFormat()) {
                    if (this.isDetailOnly() && this.getDataCount() <= this.getRowLimit()) {
                        size = this.getDataCount();
                    } else if (other.isDetailOnly() && other.getDataCount() <= other.getRowLimit()) {
                        size = other.getDataCount();
                    } else {
                        size = NumberComparator.min(this.getDataCount(), other.getDataCount());
                    }
                }

                for(index = 0; index < size; ++index) {
                    PivotItem mine = this.items.itemAt(index);
                    PivotItem theirs = other.items.itemAt(index);
                    // Positions where both items are null items are skipped; a null item on only
                    // one side decides the order at once.
                    if (!mine.isNullItem() || !theirs.isNullItem()) {
                        if (mine.isNullItem()) {
                            return this.isNullBased() ? 1 : -1;
                        }

                        if (theirs.isNullItem()) {
                            return other.isNullBased() ? -1 : 1;
                        }

                        // The first position whose getLegacyNewIndex values differ decides the
                        // order.
                        diff = mine.getLegacyNewIndex() - theirs.getLegacyNewIndex();
                        if (diff < 0) {
                            return -1;
                        }

                        if (diff > 0) {
                            return 1;
                        }
                    }
                }

                return this.compareOrder(other);
            }
        }
    }

    /**
     * Writes one strip of the area: a column at col1 + offset through all rows when vertical, else
     * a row at row1 + offset through all columns. Positions outside from to to-1 are cleared with
     * the anchor format. For example, vertical, offset 2, col1 5, from 1 and to 3 fill rows row1+1
     * and row1+2 of column 7 and clear the rest.
     */
    private void renderRange(int offset, PivotRangeImpl pivot, Sheet sheet, TArea area, boolean vertical, int from, int to) {
        AnchorHelper anchors = pivot.deleteAnchorHelperGet();
        int firstRow = area.getRow1() + (vertical ? 0 : offset);
        int lastRow = vertical ? area.getRow2() : firstRow;
        int firstCol = area.getCol1() + (vertical ? offset : 0);
        int lastCol = vertical ? firstCol : area.getCol2();

        for(int r = firstRow; r <= lastRow; ++r) {
            for(int c = firstCol; c <= lastCol; ++c) {
                int index = vertical ? r - firstRow : c - firstCol;
                if (index < from || index >= to) {
                    sheet.setTextAndFormat(r, c, null, anchors.getCellFormat(r, c), false);
                } else {
                    // Cells past row 65535 or column 255 are left as they are.
                    if (r > '\uffff' || c > 255) {
                        continue;
                    }

                    PivotItem item = this.getItem(index);
                    if (item.isNullItem()) {
                        sheet.setTextAndFormat(r, c, null, pivot.deleteAnchorHelperGet().getCellFormat(r, c), false);
                        continue;
                    }

                    if (item.isSummary()) {
                        PivotSummary summary = (PivotSummary)item;
                        SharedCellFormat summaryFormat = pivot.deleteAnchorHelperGet().getCellFormat(r, c);
                        sheet.setTextAndFormat(r, c, summary.getName(), summaryFormat, false);
                        continue;
                    }

                    // Any item that is neither a null item nor a summary is cast to ItemRef here.
                    ItemRef ref = (ItemRef)item;
                    if (ref.showsName()) {
                        SharedCellFormat nameFormat = pivot.deleteAnchorHelperGet().getCellFormat(r, c);
                        sheet.setTextAndFormat(r, c, ref.getName(), nameFormat, false);
                    } else {
                        CacheValue value = ref.getValue();
                        if (value instanceof DateTimeValue) {
                            double number = value.getNumber();
                            SharedCellFormat cellFormat;
                            ValueFormat format;
                            // Time only, whole days and date-time values each get their own default format.
                            if (number < 1.0D) {
                                // The field's format is replaced only when it is the very object
                                // the book returns as its default, since the check is by
                                // reference. For example, 0.5 takes this branch (book format 19),
                                // 45000.0 the next (14) and 45000.25 the last (22).
                                format = ref.getCacheField().getValueFormat();
                                if (format == pivot.getBook().getDefaultValueFormat()) {
                                    format = pivot.getBook().getValueFormat(19);
                                }

                                cellFormat = pivot.deleteAnchorHelperGet().getNumberCellFormat(r, c, format);
                                sheet.setNumberAndFormat(r, c, value.getNumber(), cellFormat, false);
                            } else if (Math.IEEEremainder(number, 1.0D) == 0.0D) {
                                format = ref.getCacheField().getValueFormat();
                                if (format == pivot.getBook().getDefaultValueFormat()) {
                                    format = pivot.getBook().getValueFormat(14);
                                }

                                cellFormat = pivot.deleteAnchorHelperGet().getNumberCellFormat(r, c, format);
                                sheet.setNumberAndFormat(r, c, value.getNumber(), cellFormat, false);
                            } else {
                                format = ref.getCacheField().getValueFormat();
                                if (format == pivot.getBook().getDefaultValueFormat()) {
                                    format = pivot.getBook().getValueFormat(22);
                                }

                                cellFormat = pivot.deleteAnchorHelperGet().getNumberCellFormat(r, c, format);
                                sheet.setNumberAndFormat(r, c, value.getNumber(), cellFormat, false);
                            }
                        } else if (value.isNumeric()) {
                            // Other numbers keep the field's own format unchanged; non-numeric
                            // values are written as the item's name text.
                            SharedCellFormat numberFormat = pivot.deleteAnchorHelperGet().getNumberCellFormat(r, c, ref.getCacheField().getValueFormat());
                            sheet.setNumberAndFormat(r, c, value.getNumber(), numberFormat, false);
                        } else {
                            SharedCellFormat textFormat = pivot.deleteAnchorHelperGet().getCellFormat(r, c);
                            sheet.setTextAndFormat(r, c, item.getName(), textFormat, false);
                        }
                    }
                }
            }
        }

    }

    protected void render(int offset, PivotRangeImpl pivot, TArea area, boolean vertical) {
        // Writes nothing for a suppressed line, so its cells keep their earlier contents.
        Sheet sheet = pivot.getSheet();
        AnchorHelper anchors = pivot.deleteAnchorHelperGet();
        if (!this.isSuppressed()) {
            // Summary lines, and type-0 lines with a data count of 0, go to the last branch, which
            // writes one text in the strip's first cell.
            if (!this.isSummary2() && (!this.isDefaultType() || this.getDataCount() != 0)) {
                if (!this.isDetailOnly() && !this.isNullBased()) {
                    // A label line only clears its strip.
                    if (this.hasLabel()) {
                        int firstRow = area.getRow1() + (vertical ? 0 : offset);
                        int lastRow = vertical ? area.getRow2() : firstRow;
                        int firstCol = area.getCol1() + (vertical ? offset : 0);
                        int lastCol = vertical ? firstCol : area.getCol2();

                        for(int r = firstRow; r <= lastRow; ++r) {
                            for(int c = firstCol; c <= lastCol; ++c) {
                                sheet.setTextAndFormat(r, c, null, anchors.getCellFormat(r, c), false);
                            }
                        }
                    } else {
                        // Positions repeatedCount to dataCount-1 are written. With the format bit,
                        // a second pass widens the range to every item and rewrites the cells of
                        // the first pass.
                        this.renderRange(offset, pivot, sheet, area, vertical, this.getRepeatedCount(), this.getDataCount());
                        if (this.hasFormat()) {
                            this.renderRange(offset, pivot, sheet, area, vertical, this.getRepeatedCount(), this.getItemTotal());
                        }
                    }
                } else {
                    // Null-based lines put their caption at the last spanned position
                    // (dataCount-1), and detail-only lines at repeatedCount; every other cell of
                    // the strip is cleared. For example, a null-based line with dataCount 3 writes
                    // at index 2.
                    int itemIndex = this.isNullBased() ? this.getDataCount() - 1 : this.getRepeatedCount();
                    PivotItem item = this.getItem(itemIndex);
                    int firstRow = area.getRow1() + (vertical ? 0 : offset);
                    int lastRow = vertical ? area.getRow2() : firstRow;
                    int firstCol = area.getCol1() + (vertical ? offset : 0);
                    int lastCol = vertical ? firstCol : area.getCol2();

                    for(int r = firstRow; r <= lastRow; ++r) {
                        for(int c = firstCol; c <= lastCol; ++c) {
                            if (vertical ? r - firstRow == itemIndex : c - firstCol == itemIndex) {
                                if (r > '\uffff' || c > 255) {
                                    continue;
                                }
                                String text;

                                if (this.hasFormat()) {
                                    // For a format line, the caption names the data field summary
                                    // picked by dataFieldIndex.
                                    PivotSummary summary = pivot.dataFieldAreaGetter().getSummary(this.readDataFieldIndex());
                                    boolean hasSummary = false;
                                    PivotItem previous;
                                    // A detail-only line that already holds a summary before the
                                    // caption position prefers the cache field's caption, falling
                                    // back to formatted text when it is null.
                                    if (this.isDetailOnly()) {
                                        for(int i = 0; i < itemIndex; ++i) {
                                            previous = this.getItem(i);
                                            if (previous instanceof PivotSummary) {
                                                hasSummary = true;
                                                break;
                                            }
                                        }
                                    }

                                    if (hasSummary) {
                                        // Type 1 and the other subtotal types use different text
                                        // patterns; for the others, type - 2 selects the range
                                        // text, so type 2 selects 0.
                                        if (this.type == 1) {
                                            text = ((ItemRef)item).getCacheField().getCaption();
                                            if (text == null) {
                                                text = TextFormatter.formatString(pivot.checkAnchorsTextValue(), item.getName().toString());
                                            }
                                        } else {
                                            text = ((ItemRef)item).getCacheField().getCaption();
                                            if (text == null) {
                                                text = TextFormatter.formatString(pivot.clearContentsTextValue(), item.getName().toString(), pivot.clearRangeText(this.type - 2));
                                            }
                                        }
                                    } else if (this.type == 1) {
                                        text = TextFormatter.formatString(pivot.clearContentsTextValue(), item.getName().toString(), summary.buildName(true).toString());
                                    } else {
                                        String fieldText = TextFormatter.formatString(pivot.cloneText((short) (this.type - 2)), summary.getSourceField().getName().toString());
                                        text = TextFormatter.formatString(pivot.clearContentsTextValue(), item.getName().toString(), fieldText);
                                    }
                                } else {
                                    switch(this.type) {
                                    case 1:
                                        text = ((ItemRef)item).getCacheField().getCaption();
                                        if (text == null) {
                                            text = TextFormatter.formatString(pivot.checkAnchorsTextValue(), item.getName().toString());
                                        }
                                        break;
                                    default:
                                        text = TextFormatter.formatString(pivot.clearTextValue(), item.getName().toString(), pivot.clearRangeText(this.type - 2));
                                    }
                                }

                                // The shared buffer is reinitialised before each cell is written.
                                this.textBuffer.init(text);
                                SharedCellFormat cellFormat = anchors.getCellFormat(r, c);
                                sheet.setTextAndFormat(r, c, this.textBuffer, cellFormat, false);
                            } else {
                                sheet.setTextAndFormat(r, c, null, anchors.getCellFormat(r, c), false);
                            }
                        }
                    }
                }
            } else {
                int firstRow = area.getRow1() + (vertical ? 0 : offset);
                int lastRow = vertical ? area.getRow2() : firstRow;
                int firstCol = area.getCol1() + (vertical ? offset : 0);
                int lastCol = vertical ? firstCol : area.getCol2();

                for(int r = firstRow; r <= lastRow; ++r) {
                    for(int c = firstCol; c <= lastCol; ++c) {
                        if (r <= '\uffff' && c <= 255) {
                            // Only the strip's first cell gets text: the summary name for a format
                            // line, a fixed text for a type-0 line, and the formula text
                            // otherwise. The remaining cells are cleared.
                            if (vertical ? r - firstRow == 0 : c - firstCol == 0) {
                                String text;
                                if (this.hasFormat()) {
                                    PivotSummary summary = pivot.dataFieldAreaGetter().getSummary(this.readDataFieldIndex());
                                    text = TextFormatter.formatString(pivot.borderTextValue(), summary.buildName(true).toString());
                                } else if (this.isDefaultType()) {
                                    text = pivot.arrayCopyTextValue();
                                } else {
                                    text = pivot.getFormulaText();
                                }

                                this.textBuffer.init(text);
                                SharedCellFormat cellFormat = anchors.getCellFormat(r, c);
                                sheet.setTextAndFormat(r, c, this.textBuffer, cellFormat, false);
                            } else {
                                sheet.setTextAndFormat(r, c, null, anchors.getCellFormat(r, c), false);
                            }
                        }
                    }
                }
            }
        }

    }

    /**
     * Number of stored items, which can exceed dataCount.
     */
    protected int getItemTotal() {
        return this.items.getSize();
    }

    /**
     * Appends the item, so positions follow the order of the calls.
     */
    protected void addItem(PivotItem pivot) {
        this.items.add(pivot);
    }

    protected PivotItem getItem(int index) {
        return this.items.itemAt(index);
    }

    protected long getAddress() {
        return this.address;
    }

    protected short getType() {
        return this.type;
    }

    /** The type of the line, as a selection reads it: 0 an item line, 13 the grand total, 14 a blank line. */
    short getItemType() {
        return this.type;
    }

    /**
     * The kind of cache items the line carries: 0 when it carries none, as the only line of an
     * axis without fields, else 1.
     */
    short getCacheItemType() {
        return (short) (this.items.getSize() == 0 ? 0 : 1);
    }

    /** The number of fields the line spans, as PivotLineIterator reads it. */
    int getMaxViewIndex() {
        return this.getDataCount();
    }

    protected boolean isBlankPlain() {
        return this.isDefaultType() && !this.isPinned() && !this.isFormatted();
    }

    /**
     * Tests whether the line matches a selection of refs plus a summary. At each spanned position
     * below the size of refs, an ItemRef must be that ref (a null ref matches any) and any other
     * item must be the summary. Past the refs, only that summary or a null item passes. For
     * example, refs of size 1 with dataCount 2 need item 0 to equal refs[0] and item 1 to be the
     * summary or a null item.
     */
    protected boolean canSelect(PivotSummary summary, ItemRef.Array refs, boolean useDataField) {
        int index;
        PivotItem item;
        for(index = 0; index < this.dataCount; ++index) {
            item = this.getItem(index);
            if (index < refs.getSize()) {
                if (item instanceof ItemRef) {
                    if (refs.get(index) != null && item != refs.get(index)) {
                        break;
                    }
                } else if (item != summary) {
                    break;
                }
            } else if (item instanceof PivotSummary) {
                if (item != summary) {
                    break;
                }
            } else if (!item.isNullItem()) {
                break;
            }
        }

        // A matching detail-only line must also carry the right summary. With useDataField that is
        // the table's data field item at dataFieldIndex; otherwise it is the first summary stored
        // past the span. When there is no such summary, the line still matches.
        if (index == this.dataCount && this.isDetailOnly()) {
            if (useDataField) {
                return summary.getTable().dataField().getItem(this.readDataFieldIndex()) == summary;
            }

            for(int rest = this.dataCount; rest < this.getItemTotal(); ++rest) {
                item = this.getItem(rest);
                if (item.isSummary()) {
                    return this.getItem(rest) == summary;
                }
            }
        }

        return index == this.dataCount;
    }

    public void setRepeatedItemsCount(int count) {
        this.setRepeatedCount(count);
    }

    public void setDataFieldIndex(int index) {
        this.assignDataFieldIndex(index);
    }

    /**
     * Index -5 marks the line null-based. A data field's item index is only remembered until
     * updateDataCount. Any other field fills slot index with that field's item.
     */
    public void setElement(int index, int itemIndex, PivotFieldBase field) {
        if (itemIndex == -5) {
            this.setNullFlag(true);
        } else if (field.isDataField()) {
            this.nullItemIndex = itemIndex;
        } else {
            this.replaceNullItem(index, field.getAbstractItem(itemIndex));
        }

    }

    /**
     * The slot must hold a null item, so each slot is filled once; anything else raises an
     * AssertionError.
     */
    private void replaceNullItem(int index, PivotItem item) {
        if (!this.getItem(index).isNullItem()) {
            throw new AssertionError("We should only replace null items");
        } else {
            this.items.setObject(index, item);
        }
    }

    /**
     * Mirrors setElement: a data field on a non-item line reads -1, otherwise the slot's position
     * is returned. A -1 on a null-based line becomes -5, the value setElement expects.
     */
    public int getElement(int index, PivotFieldBase field) {
        int position;
        if (field.isDataField() && !this.isDefaultType()) {
            position = -1;
        } else {
            if (this.getItem(index) == null) {
                throw new AssertionError();
            }

            position = this.getItem(index).getPosition();
        }

        return position == -1 && this.isNullBased() ? -5 : position;
    }

    /**
     * Recomputes dataCount. Summary, detail-only and label lines span repeatedCount plus one when
     * they hold items, and null-based lines span every item. Other lines walk from repeatedCount
     * and stop at the first item not showing detail, or after the first item whose field items are
     * collapsed.
     */
    void updateDataCount(AxisFields axis) {
        int count = 0;
        if (!this.isSummary2() && !this.isDetailOnly() && !this.hasLabel()) {
            if (this.isNullBased()) {
                count = this.getItemTotal();
            } else {
                DataFieldArea.DataField dataField = axis.getOwner().dataField();
                // The data position applies only when the data field sits on this axis; otherwise
                // -1 matches no index.
                int dataPosition = dataField.getAxis() == axis ? dataField.getAxis().getDataFieldPosition() : -1;
                int index = this.getRepeatedCount();

                while(true) {
                    if (index >= this.getItemTotal()) {
                        break;
                    }

                    count = index + 1;
                    PivotItem item = this.getItem(index);
                    if (index == dataPosition) {
                        if (this.nullItemIndex >= 0) {
                            // The data field item remembered by setElement replaces the slot here.
                            this.items.setObject(dataPosition, dataField.getItem(this.nullItemIndex));
                        }
                    } else {
                        if (!item.isShowingDetail()) {
                            // A line stopped early still reaches past the data position. For
                            // example, with repeatedCount 0, data position 2 and item 0 not
                            // showing detail, count 1 becomes max(1, 3) = 3.
                            count = NumberComparator.max(count, dataPosition + 1);
                            break;
                        }

                        FieldItems fieldItems = (FieldItems)axis.getFieldItems(index);
                        // The line includes this item, since count is already index + 1, but goes
                        // no deeper when its field's items are collapsed.
                        if (fieldItems.isCollapsed()) {
                            break;
                        }
                    }

                    ++index;
                }
            }
        } else {
            count = this.getRepeatedCount() + (this.getItemTotal() <= 0 ? 0 : 1);
        }

        this.setDataCount(count);
    }

    public int getRepeatedItemsCount() {
        return this.getRepeatedCount();
    }

    public int getDataFieldIndex() {
        return this.readDataFieldIndex();
    }

    public static class Array extends com.mirafen.util.SharedArray {
        /**
         * Typed view of the backing array, refreshed in setObjects so getItem needs no cast.
         */
        private PivotLine[] items;

        @Override
        protected com.mirafen.util.Copyable newArrayInstance(com.mirafen.util.ComputeContext context) {
            return new Array();
        }

        @Override
        protected void setObjects(Object[] objects) {
            super.setObjects(objects);
            this.items = (PivotLine[])objects;
        }

        protected PivotLine getItem(int index) {
            return this.items[index];
        }

        public Array() {
            super(PivotLine.class);
        }
    }

    public static class Record extends com.mirafen.util.Array {
        private PivotItem[] items;

        @Override
        public com.mirafen.util.Copyable newInstance(com.mirafen.util.ComputeContext context) {
            return new Record();
        }

        @Override
        protected void setObjects(Object[] objects) {
            super.setObjects(objects);
            this.items = (PivotItem[])objects;
        }

        protected PivotItem getItem(int index) {
            return this.items[index];
        }

        /**
         * Copies entries 0 to size-1 of this record from source, last index first; source needs at
         * least that many entries.
         */
        protected void copyFrom(Record source) {
            int index = this.getSize();

            while(true) {
                --index;
                if (index < 0) {
                    return;
                }

                this.setObject(index, source.getObject(index));
            }
        }

        public Record() {
            super(PivotItem.class);
        }
    }

    // The line as an item of its axis: it is named by its innermost item and can't be renamed,
    // moved or given a formula; it hides with its items.

    public PivotItem getPart(int index) {
        return this.getItem(index);
    }

    public int getPartCount() {
        return this.getItemTotal();
    }

    public boolean isGrandTotal() {
        return this.type == 13;
    }

    public boolean isSubtotal() {
        // Every type other than 0, 13 and 14 counts as a subtotal, type 1 included.
        return this.type != 0 && this.type != 13 && this.type != 14;
    }

    /** True for a line of items, as opposed to a total or a blank line. */
    boolean isItemLine() {
        return this.type == 0;
    }

    /** True for a total of one field's items: a subtotal line, automatic or of a function. */
    boolean isFieldTotal() {
        return this.isSubtotal();
    }

    /** The index of the innermost field the line shows; -1 for a line that shows none. */
    int getFieldIndex() {
        return this.getMaxViewIndex() - 1;
    }

    /**
     * The subtotal function of a subtotal line (its index in codeTable), -1 for an automatic
     * subtotal or another line.
     */
    int getSubtotalFunction() {
        // Type 2 gives 0 and type 12 gives 10; types 0, 1, 13 and 14 are not in the table and give
        // -1.
        for (int i = 0; i < codeTable.length; i++) {
            if (codeTable[i] == this.type) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Collapses or expands the line: the item of its innermost shown field hides or shows its
     * detail, so the next layout ends or continues the line there.
     */
    void setCollapsed(boolean collapsed) {
        int index = this.getFieldIndex();
        // A line with a data count of 0 has index -1 and changes nothing.
        if (index >= 0 && this.getItem(index) != null) {
            this.getItem(index).setShowDetail(!collapsed);
        }
    }

    public void checkName(CharBuffer name) throws InvalidNameException {
        throw new com.mirafen.util.NotSupportedException();
    }

    public CharBuffer getName() {
        // The innermost item is the last stored one, not necessarily the one at dataCount - 1;
        // with no items the name is null.
        PivotItem inner = this.getItemTotal() > 0 ? this.getItem(this.getItemTotal() - 1) : null;
        return inner != null ? inner.getName() : null;
    }

    public CharBuffer getSourceName() {
        PivotItem inner = this.getItemTotal() > 0 ? this.getItem(this.getItemTotal() - 1) : null;
        return inner != null ? inner.getSourceName() : null;
    }

    public boolean isCalculated() {
        PivotItem inner = this.getItemTotal() > 0 ? this.getItem(this.getItemTotal() - 1) : null;
        return inner != null && inner.isCalculated();
    }

    public boolean isHit() {
        // The hit bit shares the flags word, so setFlags sets or clears it as well.
        return this.hasFlag(HIT);
    }

    public void setHit() {
        this.setFlagBit(true, HIT);
    }

    public void clearHit() {
        this.setFlagBit(false, HIT);
    }

    public boolean isNullItem() {
        return this.isNullBased();
    }

    /**
     * A line shows its detail while each of its items does.
     */
    public boolean isShowingDetail() {
        for (int i = 0; i < this.getItemTotal(); i++) {
            PivotItem item = this.getItem(i);
            if (item != null && !item.isShowingDetail())
                return false;
        }
        return true;
    }

    public boolean isSummary() {
        return this.isSummary2();
    }

    /**
     * A line is visible unless it is suppressed or one of its items is hidden; the data fields
     * on the line (summaries) have no visibility of their own.
     */
    public boolean isVisible() {
        // 16384 is the bit setHiddenFlag sets.
        if (this.isSuppressed() || this.hasFlag(16384))
            return false;
        for (int i = 0; i < this.getItemTotal(); i++) {
            PivotItem item = this.getItem(i);
            if (item != null && !item.isSummary() && !item.isVisible())
                return false;
        }
        return true;
    }

    public String getFormula(LocaleInfo localeInfo) {
        return null;
    }

    public CellGroup getGroup() {
        PivotItem inner = this.getItemTotal() > 0 ? this.getItem(this.getItemTotal() - 1) : null;
        return inner != null ? inner.getGroup() : null;
    }

    public int getPosition() {
        // A line's position is its repeated count; setPosition can't change it.
        return this.getRepeatedCount();
    }

    public void setFormula(String formula, LocaleInfo localeInfo) {
        throw new com.mirafen.util.NotSupportedException();
    }

    public void setName(CharBuffer name) {
        throw new com.mirafen.util.NotSupportedException();
    }

    public void setPosition(int position) {
        throw new com.mirafen.util.NotSupportedException();
    }

    public void setShowDetail(boolean showDetail) {
        // Forwards to every non-null item, which is what isShowingDetail checks.
        for (int i = 0; i < this.getItemTotal(); i++) {
            PivotItem item = this.getItem(i);
            if (item != null)
                item.setShowDetail(showDetail);
        }
    }

    public void setVisibility(boolean visible) {
        // Visibility is stored as the suppressed flag, which render and isVisible read; the items
        // are not touched.
        this.setSuppressed(!visible);
    }

    public PivotItemApi getItemAPI() {
        PivotItem inner = this.getItemTotal() > 0 ? this.getItem(this.getItemTotal() - 1) : null;
        return inner != null ? inner.getItemAPI() : null;
    }

    /**
     * Sits above every other flag mask, so the hit bit never collides with them.
     */
    private static final int HIT = 0x10000;
}
