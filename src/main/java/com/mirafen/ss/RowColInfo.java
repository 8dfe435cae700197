package com.mirafen.ss;

/**
 * One run of rows or of columns, startRC to endRC, that share one size, the hidden, collapsed and
 * custom-size flags, one outline level and one format. The runs of a sheet's rows (or columns)
 * are chained through next and prev, in order, and together cover every row (or column);
 * RowColInfoChain heads the chain and holds the defaults.
 */
public class RowColInfo {

    /** The run after this one, or null for the last run. */
    public RowColInfo next;

    RowColInfo prev;

    int startRC;

    int endRC;

    /** The size in twips: a column's width or a row's height. */
    public int width;

    /** The record flags read and written with the size. */
    public int flags;

    boolean hidden;

    boolean collapsed;

    /** Whether the size was set by hand rather than fitted to the contents. */
    public boolean customSize;

    boolean autoSize;

    /** For rows: whether the height follows the contents. */
    public boolean heightAutomatic = true;

    /** The outline level, 0 for none. */
    public int level;

    /** For rows: whether the run's heights wait to be measured again. */
    public boolean attentionFlag;

    SharedCellFormat format;

    RowColInfoChain owner;

    RowColInfo() {
    }

    /** A run with the attributes of src over first to last. */
    RowColInfo(RowColInfo src, int first, int last) {
        owner = src.owner;
        startRC = first;
        endRC = last;
        setAttributes(src);
    }

    void setAttributes(RowColInfo src) {
        width = src.width;
        flags = src.flags;
        hidden = src.hidden;
        collapsed = src.collapsed;
        customSize = src.customSize;
        autoSize = src.autoSize;
        heightAutomatic = src.heightAutomatic;
        level = src.level;
        format = src.format;
        attentionFlag = src.attentionFlag;
    }

    boolean sameAttributes(RowColInfo other) {
        return width == other.width && flags == other.flags && hidden == other.hidden
                && collapsed == other.collapsed && customSize == other.customSize
                && autoSize == other.autoSize && heightAutomatic == other.heightAutomatic
                && level == other.level && format == other.format
                && attentionFlag == other.attentionFlag;
    }

    public int getFirstRC() {
        return startRC;
    }

    public int getLastRC() {
        return endRC;
    }

    /** The run before this one, or null for the first run. */
    public RowColInfo getPrev() {
        return prev;
    }

    public RowColInfo getNext() {
        return next;
    }

    /** The run's format; the book's default format where none was set. */
    public SharedCellFormat getFormat() {
        if (format == null && owner != null && owner.sheet != null && owner.sheet.m_book != null)
            return owner.sheet.m_book.getDefaultFormat();
        return format;
    }

    public void setFormat(SharedCellFormat format) {
        this.format = format;
    }

    public int getSize() {
        return width;
    }

    public void setSize(int size, int flags, boolean autoSize) {
        this.width = size;
        this.flags = flags;
        this.autoSize = autoSize;
    }

    public boolean isAutoSize() {
        return autoSize;
    }

    public boolean isHidden() {
        return hidden;
    }

    public boolean isCollapsed() {
        return collapsed;
    }

}
