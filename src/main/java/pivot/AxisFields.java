package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.util.StrategyCopyContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

/**
 * The row area (type 1) or the column area (type 2) of a pivot range. Its fields, outer to inner,
 * make the lines of the axis: one line for each combination of items the records hold, a
 * subtotal line after (or before) the lines of each item of an outer field, and a grand total
 * line at the end. The data fields, when there are several, can stand on an axis as a field of
 * their own, and then each line repeats for each data field.
 */
public class AxisFields extends PivotArea
{
    private final ArrayList<PivotLine> lines = new ArrayList<PivotLine>();
    private final HashMap<String, PivotLine> collected = new HashMap<String, PivotLine>();
    private final TArea labelArea = new TArea(-1, -1, -1, -1);
    private boolean complete = true;
    private boolean calcPending;

    public AxisFields(PivotRangeImpl range, boolean rows)
    {
        super(range, rows ? (short) 1 : (short) 2);
    }

    boolean isRowAxis()
    {
        return getType() == 1;
    }

    public PivotRangeImpl getPivotRange()
    {
        return getRange();
    }

    public int indexOf(FieldItems field)
    {
        return super.indexOf(field);
    }

    public int indexOfField(PivotFieldBase field)
    {
        return super.indexOf(field);
    }

    public PivotFieldBase getFieldItems(int index)
    {
        return getField(index);
    }

    public void addField(PivotArea from, DataFieldArea.DataField dataField, int position) throws CellException
    {
        super.addField(from, dataField, position);
    }

    public void removeField(FieldItems field, boolean update) throws CellException
    {
        detachField(field);
        if (update)
            getRange().update();
    }

    public void update()
    {
        getRange().update();
    }

    // ------------------------------------------------------------------ data field on the axis

    public boolean containsDataField()
    {
        return getDataFieldPosition() >= 0;
    }

    /**
     * The position of the data fields among the fields of the axis, or -1.
     */
    public int getDataFieldPosition()
    {
        for (int i = 0; i < getFieldCount(); i++)
            if (getField(i) instanceof DataFieldArea.DataField)
                return i;
        return -1;
    }

    /**
     * The position of the innermost item field, the one the lines end with.
     */
    public int getFieldIndex()
    {
        for (int i = getFieldCount(); --i >= 0;)
            if (getField(i) instanceof FieldItems)
                return i;
        return -1;
    }

    // ------------------------------------------------------------------ collecting the records

    public void resetItems()
    {
        lines.clear();
        collected.clear();
    }

    /**
     * Brings the items of each field in line with the cache.
     */
    public void initItems()
    {
        for (int i = 0; i < getFieldCount(); i++)
            if (getField(i) instanceof FieldItems)
                ((FieldItems) getField(i)).prepare();
    }

    public void beginCollect()
    {
        initItems();
        resetItems();
    }

    public void endCollect()
    {
        lines.clear();
        lines.addAll(collected.values());
        collected.clear();
    }

    /**
     * Every record the range lets through has a place on the axis.
     */
    public boolean acceptsRecord(PivotRangeImpl.CacheRecord record)
    {
        return true;
    }

    /**
     * Files a record: finds or makes its line, the subtotal lines of its outer items and the
     * grand total line, and returns them, so the record adds its value to the cells of each.
     */
    public PivotItem.Array addRecord(PivotRangeImpl.CacheRecord record, int dataFields, boolean totals)
    {
        PivotItem.Array touched = new PivotItem.Array();
        int count = getFieldCount();
        int dataPosition = getDataFieldPosition();
        PivotItem[] parts = new PivotItem[count];
        for (int i = 0; i < count; i++)
        {
            PivotFieldBase field = getField(i);
            if (field instanceof FieldItems)
            {
                FieldItems f = (FieldItems) field;
                CacheValue value = (CacheValue) record.getObject(f.getCacheField().getLegacyNewIndex());
                parts[i] = f.getItemForIndex(value.getLegacyNewIndex());
            }
        }
        // An item that hides its detail ends the line: the records of its inner items make one line.
        int shown = count;
        for (int i = 0; i < count - 1; i++)
            if (i != dataPosition && parts[i] != null && !parts[i].isShowingDetail())
            {
                shown = i + 1;
                break;
            }
        int repeats = dataPosition >= 0 ? Math.max(1, dataFields) : 1;
        DataFieldArea.DataField dataField = getRange().dataField();
        for (int d = 0; d < repeats; d++)
        {
            if (dataPosition >= 0 && d < dataField.getItemCount())
                parts[dataPosition] = dataField.getItem(d);
            touched.add(line(parts, shown, (short) 0, dataPosition >= 0 ? d : -1));
            if (!totals)
                continue;
            // A field gets subtotals when a field of items stands inside it, not the data fields alone.
            for (int k = shown - 1; k >= 1; k--)
            {
                PivotFieldBase field = getField(k - 1);
                if (field instanceof FieldItems && ((FieldItems) field).getSubtotalCount() > 0 && k - 1 != dataPosition
                        && shown - k > (dataPosition >= k ? 1 : 0))
                    for (short type : subtotalTypes((FieldItems) field))
                        touched.add(line(parts, k, type, dataPosition >= 0 ? d : -1));
            }
            if (count > (dataPosition >= 0 ? 1 : 0) && wantsGrandTotal())
                touched.add(line(parts, dataPosition == 0 ? 1 : 0, (short) 13, dataPosition >= 0 ? d : -1));
        }
        return touched;
    }

    private boolean wantsGrandTotal()
    {
        return isRowAxis() ? getRange().isWantColGrand() : getRange().isWantRowGrand();
    }

    /**
     * The line type of each subtotal of field: 1 for its automatic subtotal, which takes the
     * function of each data field, else the code of each function chosen for it.
     */
    private static short[] subtotalTypes(FieldItems field)
    {
        if (field.getSubtotalType() == FieldSettings.ESubtotalType.eAutomatic)
            return new short[] { 1 };
        FieldSettingsData settings = field.getFieldSettings2();
        short[] types = new short[field.getSubtotalCount()];
        for (int i = 0, n = 0; i < FieldSettings.s_functions.length; i++)
            if (settings.hasSubtotal(FieldSettings.s_functions[i]))
                types[n++] = PivotLine.codeAt(i);
        return types;
    }

    private PivotLine line(PivotItem[] parts, int length, short type, int dataIndex)
    {
        StringBuilder key = new StringBuilder().append(type).append(':').append(dataIndex);
        for (int i = 0; i < length; i++)
            key.append(':').append(System.identityHashCode(parts[i]));
        String k = key.toString();
        PivotLine line = collected.get(k);
        while (line != null && !holdsItems(line, parts, length))
        {
            k = k + '#';
            line = collected.get(k);
        }
        if (line == null)
        {
            line = new PivotLine(0L, false, false, type, length, dataIndex >= 0, Math.max(0, dataIndex));
            for (int i = 0; i < length; i++)
                line.addItem(parts[i]);
            if (dataIndex >= 0)
                line.setDataFieldIndex(dataIndex);
            collected.put(k, line);
        }
        return line;
    }

    private static boolean holdsItems(PivotLine line, PivotItem[] parts, int length)
    {
        for (int i = 0; i < length; i++)
            if (line.getItem(i) != parts[i])
                return false;
        return true;
    }

    /**
     * Orders the lines by the order of the items of each field; a subtotal line follows the lines
     * it totals (or precedes them when its field wants subtotals on top), the subtotals of one
     * item in the order of their functions and data fields, and the grand totals come last, one
     * a data field in the data fields' order.
     */
    public void sortItems()
    {
        Collections.sort(lines, new Comparator<PivotLine>()
        {
            public int compare(PivotLine a, PivotLine b)
            {
                if (a.getType() == 13 || b.getType() == 13)
                    return a.getType() == b.getType() ? Integer.compare(a.getDataFieldIndex(), b.getDataFieldIndex())
                            : (a.getType() == 13 ? 1 : -1);
                int n = Math.min(a.getItemTotal(), b.getItemTotal());
                for (int i = 0; i < n; i++)
                {
                    int pa = positionOf(i, a.getItem(i));
                    int pb = positionOf(i, b.getItem(i));
                    if (pa != pb)
                        return pa < pb ? -1 : 1;
                }
                if (a.getItemTotal() == b.getItemTotal())
                    return a.getType() != b.getType() ? Integer.compare(a.getType(), b.getType())
                            : Integer.compare(a.getDataFieldIndex(), b.getDataFieldIndex());
                PivotLine shorter = a.getItemTotal() < b.getItemTotal() ? a : b;
                PivotFieldBase field = getField(shorter.getItemTotal() - 1);
                boolean top = field instanceof FieldItems && ((FieldItems) field).wantTopSubtotals()
                        && getRange().getOptions().isIndented2();
                int shorterFirst = top ? -1 : 1;
                return shorter == a ? shorterFirst : -shorterFirst;
            }
        });
    }

    /**
     * Orders the lines by the items of the fields at the given positions, in that order; lines
     * equal on those keep their order, and the grand total stays last.
     */
    public void sortBy(final int[] fieldIndexes)
    {
        Collections.sort(lines, new Comparator<PivotLine>()
        {
            public int compare(PivotLine a, PivotLine b)
            {
                if (a.getType() == 13 || b.getType() == 13)
                    return a.getType() == b.getType() ? 0 : (a.getType() == 13 ? 1 : -1);
                for (int k = 0; k < fieldIndexes.length; k++)
                {
                    int i = fieldIndexes[k];
                    int pa = i < a.getItemTotal() ? positionOf(i, a.getItem(i)) : -1;
                    int pb = i < b.getItemTotal() ? positionOf(i, b.getItem(i)) : -1;
                    if (pa != pb)
                        return pa < pb ? -1 : 1;
                }
                return 0;
            }
        });
    }

    private int positionOf(int fieldIndex, PivotItem item)
    {
        PivotFieldBase field = getField(fieldIndex);
        if (item == null)
            return -1;
        if (field instanceof DataFieldArea.DataField)
            return ((DataFieldArea.DataField) field).indexOf((PivotSummary) item);
        return ((FieldItems) field).indexOfItem(item);
    }

    /**
     * Counts for each line how many of its leading items repeat those of the line before, so a
     * label is written once for the lines it heads, and the data count of each line.
     */
    public void buildTotals(boolean totals)
    {
        PivotLine previous = null;
        for (int i = 0; i < lines.size(); i++)
        {
            PivotLine line = lines.get(i);
            int repeated = 0;
            if (previous != null && line.getType() == 0)
                while (repeated < Math.min(line.getItemTotal(), previous.getItemTotal()) - 1
                        && line.getItem(repeated) == previous.getItem(repeated))
                    repeated++;
            line.setRepeatedCount(repeated);
            line.updateDataCount(this);
            previous = line;
        }
    }

    public void setCalcPending(boolean calcPending)
    {
        this.calcPending = calcPending;
    }

    /**
     * Adds a line for each calculated item of the inner field that no record filled.
     */
    public void applyCalcItems()
    {
        int inner = getFieldIndex();
        if (inner < 0 || !calcPending)
            return;
        FieldItems field = (FieldItems) getField(inner);
        for (int i = 0; i < field.getItemCount(); i++)
        {
            ItemRef item = field.getItem(i);
            if (!item.isCalculatedItem() || item.isHidden())
                continue;
            boolean found = false;
            for (int l = 0; l < lines.size() && !found; l++)
                found = lines.get(l).getItemTotal() > inner && lines.get(l).getItem(inner) == item;
            if (!found)
            {
                PivotLine line = new PivotLine(0L, false, false, (short) 0, inner + 1, false, 0);
                for (int k = 0; k < inner; k++)
                    line.addItem(getField(k) instanceof FieldItems ? ((FieldItems) getField(k)).getNullItem() : null);
                line.addItem(item);
                lines.add(line);
            }
        }
        calcPending = false;
        sortItems();
    }

    public void setComplete(boolean complete)
    {
        this.complete = complete;
    }

    public boolean isComplete()
    {
        return complete;
    }

    // ------------------------------------------------------------------ lines

    public int getItemCount()
    {
        return lines.size();
    }

    public PivotItem getItem(int index)
    {
        return lines.get(index);
    }

    public PivotLine getLine(int index)
    {
        return lines.get(index);
    }

    public PivotLine getLineItem(int index)
    {
        return lines.get(index);
    }

    public int getLineCount()
    {
        return lines.size();
    }

    public void ensureLineCapacity(int count)
    {
        lines.ensureCapacity(count);
    }

    /**
     * Appends a line read from a file: it repeats the items of the line before it at its first
     * repeatedCount positions, is of the given item type and holds itemCount items.
     */
    public PivotLine addLine(int repeatedCount, short type, int itemCount)
    {
        PivotLine line = new PivotLine(repeatedCount, type, itemCount);
        lines.add(line);
        return line;
    }

    /**
     * The line of the axis the named fields and items pick: each field of the axis that is named
     * must show its item on the line, and the line goes no deeper than the fields named; a line
     * ending before a named field is its subtotal, which must be of function. -1 when no line
     * matches; 0 for an axis without fields.
     */
    public int findOffset(DataFunction function, PivotField.Array fields, ItemRef.Array items)
    {
        if (getFieldCount() == 0)
            return 0;
        int depth = 0;
        for (int f = 0; f < getFieldCount(); f++)
            if (fields.find(getField(f)) >= 0)
                depth = f + 1;
        for (int l = 0; l < lines.size(); l++)
        {
            PivotLine line = lines.get(l);
            if (depth == 0 ? line.getType() != 13 : line.getItemTotal() != depth || line.getType() == 13)
                continue;
            boolean match = true;
            for (int f = 0; f < depth && match; f++)
            {
                int named = fields.find(getField(f));
                match = named < 0 || line.getItem(f) == items.get(named);
            }
            if (match && depth < getFieldCount() && line.getType() != 0 && function != null
                    && line.getType() != PivotLine.codeAt(function.getType().getValue()))
                match = false;
            if (match)
                return l;
        }
        return -1;
    }

    public boolean isTotalLine(PivotLine line)
    {
        return line.getType() != 0;
    }

    /**
     * A line shows while it is visible and each of its outer items shows its detail; the data
     * fields on the line (summaries) have no detail of their own.
     */
    public boolean isShown(PivotItem line)
    {
        if (!line.isVisible())
            return false;
        if (line instanceof PivotLine)
        {
            PivotLine l = (PivotLine) line;
            for (int i = 0; i < l.getItemTotal() - 1; i++)
                if (l.getItem(i) != null && !l.getItem(i).isSummary() && !l.getItem(i).isShowingDetail())
                    return false;
        }
        return true;
    }

    /**
     * The item of field on line lineIndex, or null.
     */
    public PivotItem getItemAt(PivotFieldBase field, int lineIndex)
    {
        int f = indexOf(field);
        if (f < 0 || lineIndex < 0 || lineIndex >= lines.size())
            return null;
        PivotLine line = lines.get(lineIndex);
        return f < line.getItemTotal() ? line.getItem(f) : null;
    }

    /**
     * The line a cell lies on along the axis: for the row axis the line of its row, for the
     * column axis the line of its column, wherever the cell stands across the axis (a data cell
     * or a label); -1 for a cell before or past the lines.
     */
    public int getItemIndexAt(int row, int col)
    {
        if (labelArea.getRow1() < 0)
            return -1;
        int index = isRowAxis() ? row - labelArea.getRow1() : col - labelArea.getCol1();
        return index >= 0 && index < lines.size() ? index : -1;
    }

    /**
     * The field whose items a cell of the labels shows: on the row axis one column a field, on
     * the column axis one row a field; null off the labels.
     */
    /**
     * The line whose labels the cell shows; null off the labels.
     */
    PivotLine getLineItemAt(int row, int col)
    {
        int index = getItemIndexAt(row, col);
        return index >= 0 ? getLineItem(index) : null;
    }

    /**
     * The items of field on the item lines that share line's items of the fields outside it, in
     * the order of the lines.
     */
    private ArrayList<ItemRef> siblingItems(PivotFieldBase field, PivotLine line)
    {
        ArrayList<ItemRef> items = new ArrayList<ItemRef>();
        int f = indexOfField(field);
        if (f < 0 || line == null || line.getItemTotal() <= f)
            return items;
        for (PivotLine other : lines)
        {
            if (other.getType() != 0 || other.getItemTotal() <= f || !(other.getItem(f) instanceof ItemRef))
                continue;
            boolean sameOuter = true;
            for (int k = 0; k < f && sameOuter; k++)
                sameOuter = other.getItem(k) == line.getItem(k);
            if (sameOuter && !items.contains(other.getItem(f)))
                items.add((ItemRef) other.getItem(f));
        }
        return items;
    }

    /** The last item of field beside line's item (see siblingItems); null when there is none. */
    ItemRef getLastItem(PivotFieldBase field, PivotLine line)
    {
        ArrayList<ItemRef> items = siblingItems(field, line);
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /** The item of field after line's item among its siblings; null for the last. */
    ItemRef getNextItem(PivotFieldBase field, PivotLine line)
    {
        ArrayList<ItemRef> items = siblingItems(field, line);
        int index = items.isEmpty() ? -1 : items.indexOf(line.getItem(indexOfField(field)));
        return index >= 0 && index + 1 < items.size() ? items.get(index + 1) : null;
    }

    /** The item of field before line's item among its siblings; null for the first. */
    ItemRef getPreviousItem(PivotFieldBase field, PivotLine line)
    {
        ArrayList<ItemRef> items = siblingItems(field, line);
        int index = items.isEmpty() ? -1 : items.indexOf(line.getItem(indexOfField(field)));
        return index > 0 ? items.get(index - 1) : null;
    }

    public PivotFieldBase getFieldAt(int row, int col)
    {
        if (getItemIndexAt(row, col) < 0)
            return null;
        int f = isRowAxis() ? col - labelArea.getCol1() : row - labelArea.getRow1();
        return f >= 0 && f < getFieldCount() ? getField(f) : null;
    }

    /**
     * Whether the cell holds the name of the field, as populateCells writes it above its labels.
     */
    public boolean isFieldTitleAt(PivotFieldBase field, int row, int col)
    {
        int f = indexOf(field);
        return f >= 0 && labelArea.getRow1() >= 0 && row == Math.max(0, labelArea.getRow1() - 1) && col == labelArea.getCol1() + f;
    }

    public int getFirstLineItemIndex(TAreaConst area)
    {
        int first = isRowAxis() ? area.getRow1() - labelArea.getRow1() : area.getCol1() - labelArea.getCol1();
        return Math.max(0, Math.min(first, lines.size() - 1));
    }

    public int getLastLineItemIndex(TAreaConst area)
    {
        int last = isRowAxis() ? area.getRow2() - labelArea.getRow1() : area.getCol2() - labelArea.getCol1();
        return Math.max(0, Math.min(last, lines.size() - 1));
    }

    // ------------------------------------------------------------------ cells

    /**
     * Rows of the row axis run down from the data row, its labels fill the columns left of the
     * data; columns of the column axis run right from the data column, its labels fill the rows
     * above the data.
     */
    public void layout()
    {
        PivotRangeImpl range = getRange();
        TArea bounds = range.getBounds();
        int n = Math.max(1, lines.size());
        if (isRowAxis())
            labelArea.set(range.getDataRow(), bounds.getCol1(), range.getDataRow() + n - 1,
                    Math.max(bounds.getCol1(), range.getDataColumn() - 1));
        else
            labelArea.set(range.getHeaderRow(), range.getDataColumn(),
                    Math.max(range.getHeaderRow(), range.getDataRow() - 1), range.getDataColumn() + n - 1);
        selectionArea.copy(labelArea);
        // The area takes in the row of its field titles above the labels.
        if (getFieldCount() > 0 && labelArea.getRow1() > 0)
            selectionArea.setRow1(labelArea.getRow1() - 1);
    }

    protected TArea getLabelArea()
    {
        return labelArea;
    }

    /**
     * The title cells of the fields, one area a field in their order: a tool that picks a field
     * by its title takes the index of the area hit as the field's.
     */
    public com.mirafen.ss.Region getRegion()
    {
        com.mirafen.ss.Region region = new com.mirafen.ss.Region();
        for (int f = 0; labelArea.getRow1() >= 0 && f < getFieldCount(); f++)
            region.add(Math.max(0, labelArea.getRow1() - 1), labelArea.getCol1() + f, Math.max(0, labelArea.getRow1() - 1), labelArea.getCol1() + f);
        return region;
    }

    public void finishLayout()
    {
        for (int i = 0; i < lines.size(); i++)
            lines.get(i).updateDataCount(this);
    }

    /**
     * Writes the labels of the lines and the names of the fields above them.
     */
    public void populateCells()
    {
        PivotRangeImpl range = getRange();
        for (int i = 0; i < lines.size(); i++)
            lines.get(i).render(i, range, labelArea, !isRowAxis());
        AnchorHelper formats = range.deleteAnchorHelperGet();
        for (int f = 0; f < getFieldCount(); f++)
        {
            int row = isRowAxis() ? Math.max(0, labelArea.getRow1() - 1) : Math.max(0, labelArea.getRow1() - 1);
            int col = isRowAxis() ? labelArea.getCol1() + f : labelArea.getCol1() + f;
            if (getField(f).getName() != null)
                range.getSheet().setTextAndFormat(row, col, getField(f).getName(), formats.getCellFormat(row, col), false);
        }
    }

    /**
     * Takes the filter buttons of the fields off the sheet.
     */
    public void release()
    {
        for (int i = 0; i < getFieldCount(); i++)
            getField(i).release();
    }

    public boolean isInArea(int row, int col)
    {
        return labelArea.getRow1() >= 0 && row >= labelArea.getRow1() && row <= labelArea.getRow2()
                && col >= labelArea.getCol1() && col <= labelArea.getCol2();
    }

    /**
     * True when the cells touch the labels of the axis, which only the range writes.
     */
    public boolean checkLocked(int row1, int col1, int row2, int col2)
    {
        return labelArea.getRow1() >= 0 && row1 <= labelArea.getRow2() && row2 >= labelArea.getRow1()
                && col1 <= labelArea.getCol2() && col2 >= labelArea.getCol1();
    }

    /**
     * The row area hides the sheet's gridlines while it has fields laid out in outline form.
     */
    public boolean hidesGridlines()
    {
        for (int i = 0; i < getFieldCount(); i++)
            if (getField(i) instanceof FieldItems && ((FieldItems) getField(i)).wantOutline() && getFieldCount() > 1)
                return true;
        return false;
    }

    /**
     * Adds a line item rule for the lines the range covers.
     */
    public void getRules(RuleOwner list, TAreaConst range)
    {
        if (checkLocked(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()))
            list.addRule(PivotRule.createLineItemRule(getRange()));
    }

    public void copy(AxisFields source, StrategyCopyContext context)
    {
        super.copy(source, context);
        labelArea.copy(source.labelArea);
    }
}
