package com.mirafen.ss;

/**
 * The rows or the columns of a sheet: the head of the chain of RowColInfo runs that covers
 * indices 0 to max, with the default size, the outline settings, and the position arithmetic
 * that turns an index and an offset into a distance from the sheet's top (or left) edge and back.
 * The head's own attributes are the default entry (getDefault).
 */
public class RowColInfoChain extends RowColInfo implements com.mirafen.util.Copyable {

    /** Twips in one screen pixel at 96 dots an inch. */
    private static final int TWIPS_PER_PIXEL = 15;

    final Sheet sheet;

    final boolean isRow;

    int max;

    /** The size of a row or column whose size was never set. */
    public int defaultSize;

    /** The default column width, in the book's column-width units. */
    public int defaultWidth;

    public boolean defaultAutoSize;

    public boolean defaultAutomatic = true;

    /** Whether sizes set through the view count as set by hand. */
    public boolean customFlag;

    /** Whether a size was changed since the rows were last measured. */
    public boolean attentionFlag;

    public boolean summaryBeforeDetail;

    /** Whether a group's summary row (or column) follows its details. */
    public boolean summaryBelow = true;

    /** The last index: the last row or the last column. */
    public int count;

    /** The run that moveFirst and moveNext stand on. */
    public RowColInfo current;

    /** The index and the offset into it that the last calcRCFromLPos call found. */
    public int index;

    public int offset;

    /** The same results under the names the anchors read. */
    public int A;

    public int E;

    /**
     * The rows of sheet, or its columns when columns is true.
     */
    public RowColInfoChain(Sheet sheet, boolean columns) {
        this.sheet = sheet;
        this.isRow = !columns;
        this.owner = this;
        this.max = isRow ? 1048575 : 16383;
        this.count = max;
        clear();
    }

    /**
     * An empty chain for the destination sheet of the copy (the copy info's, else this sheet's
     * copy), of the same kind.
     */
    public com.mirafen.util.Copyable newInstance(com.mirafen.util.ComputeContext context) {
        Sheet dst = context instanceof CopyInfo ? ((CopyInfo) context).getDstSheet() : null;
        if (dst == null)
            dst = (Sheet) Helpers.getDstCopy(sheet, context);
        return new RowColInfoChain(dst, !isRow);
    }

    /**
     * Takes the source's settings and a copy of each of its runs (their formats as the copy's),
     * so that later changes to either side leave the other as it was.
     */
    public void copy(com.mirafen.util.CopySource source, com.mirafen.util.ComputeContext context) {
        RowColInfoChain src = (RowColInfoChain) source;
        setAttributes(src);
        format = (SharedCellFormat) Helpers.getDstCopy(src.format, context);
        max = src.max;
        count = src.count;
        defaultSize = src.defaultSize;
        defaultWidth = src.defaultWidth;
        defaultAutoSize = src.defaultAutoSize;
        defaultAutomatic = src.defaultAutomatic;
        customFlag = src.customFlag;
        attentionFlag = src.attentionFlag;
        summaryBeforeDetail = src.summaryBeforeDetail;
        summaryBelow = src.summaryBelow;
        next = null;
        current = null;
        RowColInfo last = null;
        for (RowColInfo run = src.next; run != null; run = run.next) {
            RowColInfo copy = new RowColInfo(run, run.startRC, run.endRC);
            copy.owner = this;
            copy.format = (SharedCellFormat) Helpers.getDstCopy(run.format, context);
            copy.prev = last;
            if (last == null)
                next = copy;
            else
                last.next = copy;
            last = copy;
        }
        if (next == null)
            clear();
    }

    /** Sets the last index, the default sizes and one run over all indices. */
    public void initDefaults(int max, int size, int defaultWidth, boolean isRow) {
        this.max = max;
        this.count = max;
        this.defaultSize = size;
        this.defaultWidth = defaultWidth;
        this.width = size;
        clear();
    }

    /** Drops every run and leaves one default run over all indices. */
    public void clear() {
        RowColInfo info = new RowColInfo(this, 0, max);
        info.format = null;
        info.prev = null;
        info.next = null;
        next = info;
        current = null;
    }

    public RowColInfo getDefault() {
        return this;
    }

    public RowColInfo getFirstInfo() {
        return next;
    }

    /** The run that holds index i. */
    public RowColInfo getInfo(int i) {
        if (i > max)
            i = max;
        RowColInfo info = next;
        while (info.next != null && info.endRC < i)
            info = info.next;
        return info;
    }

    public boolean moveFirst() {
        current = next;
        return current != null;
    }

    public boolean moveNext() {
        if (current != null)
            current = current.next;
        return current != null;
    }

    /** Makes index i the first of a run and returns that run. */
    private RowColInfo split(int i) {
        RowColInfo info = getInfo(i);
        if (info.startRC == i)
            return info;
        RowColInfo tail = new RowColInfo(info, i, info.endRC);
        info.endRC = i - 1;
        tail.next = info.next;
        tail.prev = info;
        if (info.next != null)
            info.next.prev = tail;
        info.next = tail;
        return tail;
    }

    /** Splits the runs so that first to last are runs of their own, and returns the first. */
    private RowColInfo range(int first, int last) {
        if (first < 0)
            first = 0;
        if (last < max)
            split(last + 1);
        return split(first);
    }

    /** Joins neighbouring runs with the same attributes. */
    public void normalize() {
        RowColInfo info = next;
        while (info != null && info.next != null) {
            RowColInfo following = info.next;
            if (info.sameAttributes(following)) {
                info.endRC = following.endRC;
                info.next = following.next;
                if (following.next != null)
                    following.next.prev = info;
            } else {
                info = following;
            }
        }
    }

    /** Joins the runs after the file's row and column records are read. */
    void joinRuns() {
        normalize();
    }

    public int getSize(int i) {
        return getInfo(i).width;
    }

    public int getDefaultSize() {
        return defaultSize;
    }

    public int getDefaultHeight() {
        return defaultSize;
    }

    /** The size of the heading band across these rows (or columns). */
    public int getHeaderSize() {
        return isRow ? defaultSize : defaultWidth;
    }

    public void setSize(int first, int last, int size, boolean custom, boolean markModified) {
        for (RowColInfo info = range(first, last); info != null && info.startRC <= last; info = info.next) {
            info.width = size;
            info.customSize = custom;
            info.heightAutomatic = !custom;
        }
        if (markModified)
            attentionFlag = true;
        normalize();
    }

    /** Marks first to last as sized automatically (fitted to their cells) or as set by hand. */
    public void setAutomatic(int first, int last, boolean automatic) {
        for (RowColInfo info = range(first, last); info != null && info.startRC <= last; info = info.next) {
            info.customSize = !automatic;
            info.heightAutomatic = automatic;
        }
        normalize();
    }

    /** Sets the default size; the runs that still had the default size, and not by hand, take it too. */
    public void setDefaultSize(int size, boolean hidden) {
        int old = width;
        defaultSize = size;
        width = size;
        this.hidden = hidden;
        for (RowColInfo info = next; info != null; info = info.next) {
            if (!info.customSize && info.width == old)
                info.width = size;
        }
        normalize();
    }

    public void setHidden(int first, int last, boolean hidden) {
        for (RowColInfo info = range(first, last); info != null && info.startRC <= last; info = info.next)
            info.hidden = hidden;
        normalize();
    }

    public void setCollapsed(int i, boolean collapsed) {
        range(i, i).collapsed = collapsed;
        normalize();
    }

    public void setFormat(int first, int last, SharedCellFormat format) {
        for (RowColInfo info = range(first, last); info != null && info.startRC <= last; info = info.next)
            info.format = format;
        normalize();
    }

    /** Sets the attributes of first to last as a file record gives them. */
    /**
     * Sets the runs from first to last as a file gives them: whether the size follows the
     * contents, whether it is the default size, the size, the format (null keeps it), the outline
     * level and whether the run is collapsed and hidden.
     */
    public void setInfo(int first, int last, boolean autoSize, boolean isDefaultSize, int size, SharedCellFormat format,
                        int level, boolean collapsed, boolean hidden) {
        for (RowColInfo info = range(first, last); info != null && info.startRC <= last; info = info.next) {
            info.width = size;
            info.autoSize = autoSize;
            info.heightAutomatic = autoSize;
            info.customSize = !autoSize && !isDefaultSize;
            info.level = level;
            info.collapsed = collapsed;
            info.hidden = hidden;
            if (format != null)
                info.format = format;
        }
        normalize();
    }

    /** Passes the format of each run in first to last through the applier. */
    public void applyFormats(int first, int last, FormatApplier applier) {
        if (first > last)
            return;
        for (RowColInfo info = range(first, last); info != null && info.startRC <= last; info = info.next)
            info.format = applier.findFormat(info.getFormat());
        normalize();
    }

    public void changeFormats(int first, int last, FormatApplier applier) {
        applyFormats(first, last, applier);
    }

    /** Passes the format of each run in first to last through the formatter's internFormat. */
    public void formatRange(int first, int last, com.mirafen.spreadsheet.RangeFormatter formatter) {
        if (first > last)
            return;
        for (RowColInfo info = range(first, last); info != null && info.startRC <= last; info = info.next)
            info.format = formatter.internFormat(info.getFormat());
        normalize();
    }

    public void formatLeadingRange(int first, int last, com.mirafen.spreadsheet.RangeFormatter formatter) {
        formatRange(first, last, formatter);
    }

    // ----- outlines

    public void setSummaryBeforeDetail(boolean before) {
        summaryBeforeDetail = before;
        summaryBelow = !before;
    }

    public int getOutlineLevel(int i) {
        return getInfo(i).level;
    }

    /** The outline level of index i. */
    public int getLevel(int i) {
        return getInfo(i).level;
    }

    /** The index just before the run that holds rc, or -1 when that run starts at 0. */
    public int findGroup(int rc) {
        return getInfo(rc).startRC - 1;
    }

    /** The index just after the run that holds rc; above count when that run ends the sheet. */
    public int findGroupEnd(int rc) {
        return getInfo(rc).endRC + 1;
    }

    /** 0 for no outline, 1 for a detail row (or column), 2 for a summary that has a group beside it. */
    public short getOutlineType(int i) {
        if (getCollapseState(i) != 0)
            return 2;
        return (short) (getInfo(i).level > 0 ? 1 : 0);
    }

    /**
     * Sets the outline level. Columns give (first, last, level, collapsed); rows give (row, level,
     * height, hidden).
     */
    public void setOutlineLevel(int a, int b, int c, boolean flag) {
        if (isRow) {
            RowColInfo info = range(a, a);
            info.level = b;
            info.width = c;
            info.hidden = flag;
        } else {
            for (RowColInfo info = range(a, b); info != null && info.startRC <= b; info = info.next) {
                info.level = c;
                info.collapsed = flag;
            }
        }
        normalize();
    }

    /** The index beside the summary i where its group lies, or -1 at the sheet's edge. */
    private int groupSide(int i) {
        int j = summaryBelow ? i - 1 : i + 1;
        return j >= 0 && j <= max ? j : -1;
    }

    /** 0 where i has no group beside it, 1 where that group is hidden, 2 where it shows. */
    public short getCollapseState(int i) {
        int j = groupSide(i);
        if (j < 0 || getInfo(j).level <= getInfo(i).level)
            return 0;
        return (short) (getInfo(j).hidden ? 1 : 2);
    }

    /**
     * Shows (expand) or hides the group beside the summary i and returns the group's first
     * index.
     */
    public int toggleOutline(int i, boolean expand) {
        int level = getInfo(i).level;
        int step = summaryBelow ? -1 : 1;
        int first = i;
        int last = i;
        for (int j = i + step; j >= 0 && j <= max && getInfo(j).level > level; j += step) {
            if (step < 0)
                first = j;
            else
                last = j;
        }
        if (first == last)
            return i;
        int groupFirst = step < 0 ? first : i + 1;
        int groupLast = step < 0 ? i - 1 : last;
        for (RowColInfo info = range(groupFirst, groupLast); info != null && info.startRC <= groupLast; info = info.next) {
            if (!expand)
                info.hidden = true;
            else if (info.level == level + 1 || !info.hidden)
                info.hidden = false;
        }
        range(i, i).collapsed = !expand;
        normalize();
        return groupFirst;
    }

    /** Shows the rows (or columns) of outline level up to level and hides the deeper ones. */
    public void showOutlineLevel(int level) {
        for (RowColInfo info = next; info != null; info = info.next)
            info.hidden = info.level > level;
        for (RowColInfo info = next; info != null; info = info.next) {
            int j = groupSide(summaryBelow ? info.endRC : info.startRC);
            info.collapsed = j >= 0 && getInfo(j).level > info.level && getInfo(j).hidden;
        }
        normalize();
    }

    // ----- positions

    private long sizeOf(RowColInfo info, boolean pixels) {
        if (info.hidden)
            return 0;
        return pixels ? (info.width + TWIPS_PER_PIXEL / 2) / TWIPS_PER_PIXEL : info.width;
    }

    private long getLPos(int i, int off, boolean pixels) {
        long pos = 0;
        for (RowColInfo info = next; info != null && info.startRC < i; info = info.next) {
            int last = Math.min(info.endRC, i - 1);
            pos += sizeOf(info, pixels) * (last - info.startRC + 1);
        }
        return pos + off;
    }

    /** The distance in pixels from the sheet's edge to offset off into index i. */
    public long getLPosPixels(int i, int off) {
        return getLPos(i, off, true);
    }

    /** The distance in twips from the sheet's edge to offset off into index i. */
    public long getLPosTwips(int i, int off) {
        return getLPos(i, off, false);
    }

    private void calcRCFromLPos(long pos, boolean pixels) {
        int i = 0;
        long rest = pos < 0 ? 0 : pos;
        for (RowColInfo info = next; info != null; info = info.next) {
            long size = sizeOf(info, pixels);
            int n = info.endRC - info.startRC + 1;
            if (size > 0 && rest < size * n) {
                i = info.startRC + (int) (rest / size);
                rest -= (i - info.startRC) * size;
                break;
            }
            rest -= size * n;
            i = info.endRC;
            if (info.next == null)
                rest = sizeOf(info, pixels);
        }
        index = A = i;
        offset = E = (int) rest;
    }

    /** Sets index and offset (A and E) to the place pos pixels from the sheet's edge. */
    public void calcRCFromLPosPixels(long pos) {
        calcRCFromLPos(pos, true);
    }

    public void calcRCFromLPosTwips(long pos) {
        calcRCFromLPos(pos, false);
    }

    // ----- moves and copies

    /** Removes index i; the indices after it move up one and the last run reaches max again. */
    public void delete(int i) {
        relocate(i, i + 1, max - i);
    }

    /**
     * Moves the attributes of count indices from src to dst; the indices left behind take the
     * defaults.
     */
    public void relocate(int dst, int src, int count) {
        if (count <= 0 || dst == src)
            return;
        int srcLast = Math.min(max, src + count - 1);
        RowColInfo moved = null;
        RowColInfo tail = null;
        for (RowColInfo info = range(src, srcLast); info != null && info.startRC <= srcLast; info = info.next) {
            RowColInfo copy = new RowColInfo(info, info.startRC - src + dst, info.endRC - src + dst);
            if (tail == null)
                moved = copy;
            else
                tail.next = copy;
            tail = copy;
        }
        RowColInfo defaults = new RowColInfo(this, 0, 0);
        defaults.format = null;
        defaults.level = 0;
        defaults.customSize = false;
        defaults.hidden = false;
        defaults.collapsed = false;
        for (RowColInfo info = range(src, srcLast); info != null && info.startRC <= srcLast; info = info.next)
            info.setAttributes(defaults);
        for (RowColInfo copy = moved; copy != null; copy = copy.next) {
            if (copy.startRC > max)
                break;
            int last = Math.min(max, copy.endRC);
            for (RowColInfo info = range(copy.startRC, last); info != null && info.startRC <= last; info = info.next)
                info.setAttributes(copy);
        }
        normalize();
    }

    private SharedCellFormat mapFormat(SharedCellFormat format, CopyInfo context) {
        if (format == null || context == null || !context.isCopyBetweenBooks() || context.getDstBook() == null)
            return format;
        return context.getDstBook().newFormat((SharedCellFormat) format.clone(context));
    }

    /** Takes the defaults and outline settings of src ahead of a copy from its sheet. */
    public void prepareCopy(RowColInfoChain src) {
        max = src.max;
        count = src.count;
        defaultSize = src.defaultSize;
        defaultWidth = src.defaultWidth;
        defaultAutoSize = src.defaultAutoSize;
        defaultAutomatic = src.defaultAutomatic;
        summaryBeforeDetail = src.summaryBeforeDetail;
        summaryBelow = src.summaryBelow;
        setAttributes(src);
    }

    /** Makes these runs a copy of src's, the formats brought into this sheet's book. */
    public void copy(RowColInfoChain src, CopyInfo context) {
        prepareCopy(src);
        format = mapFormat(src.format, context);
        customFlag = src.customFlag;
        RowColInfo tail = null;
        for (RowColInfo info = src.next; info != null; info = info.next) {
            RowColInfo copy = new RowColInfo(info, info.startRC, info.endRC);
            copy.owner = this;
            copy.format = mapFormat(info.format, context);
            copy.prev = tail;
            if (tail == null)
                next = copy;
            else
                tail.next = copy;
            tail = copy;
        }
        current = null;
    }

    /**
     * Fills dstCount indices from dstFirst with the srcCount indices of src from srcFirst,
     * repeating the source indices where the target is longer.
     */
    public void copyFrom(int dstFirst, int dstCount, int srcFirst, int srcCount, RowColInfoChain src,
                         boolean checkLocked, CopyInfo context) {
        if (dstCount <= 0 || srcCount <= 0)
            return;
        RowColInfo[] pattern = new RowColInfo[srcCount];
        for (int k = 0; k < srcCount; k++) {
            RowColInfo info = new RowColInfo(src.getInfo(srcFirst + k), 0, 0);
            info.owner = this;
            info.format = mapFormat(info.format, context);
            pattern[k] = info;
        }
        for (int k = 0; k < dstCount && dstFirst + k <= max; k++) {
            int i = dstFirst + k;
            range(i, i).setAttributes(pattern[k % srcCount]);
        }
        normalize();
    }
}
