package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.StrategyCopyContext;

import java.util.ArrayList;

/**
 * An area of a pivot range that fields are placed in, in order: the row area (type 1), the
 * column area (2), the page area (3) or the data area (4). After a layout it knows the cells it
 * covers.
 */
public abstract class PivotArea
{
    private final PivotRangeImpl range;
    private final short type;
    protected final ArrayList<PivotFieldBase> fields = new ArrayList<PivotFieldBase>();
    protected final TArea selectionArea = new TArea(-1, -1, -1, -1);
    /**
     * The cells a selection painter frames round the area, set with its bounds by an area that
     * lays its fields out cell by cell.
     */
    protected final TArea drawArea = new TArea(-1, -1, -1, -1);
    /**
     * The cell of each field, in field order, as layoutCell placed them since layoutCells began.
     */
    private final Region cells = new Region();
    private final CharBuffer workBuffer = new CharBuffer();
    private int hideCount;
    private transient API api;

    protected PivotArea(PivotRangeImpl range, short type)
    {
        this.range = range;
        this.type = type;
    }

    /**
     * An area named by the message its drop zone shows while empty: rscDropRowFields,
     * rscDropColumnFields, rscDropPageFields and rscDropDataItems stand in the order of the area
     * types 1 to 4.
     */
    protected PivotArea(PivotRangeImpl range, int dropMessage)
    {
        this(range, (short) (dropMessage - 1073741888));
    }

    public short getType()
    {
        return type;
    }

    public PivotRangeImpl getRange()
    {
        return range;
    }

    /**
     * The range of the area under the page area's name.
     */
    public PivotRangeImpl getPivotFieldSet()
    {
        return range;
    }

    public PivotRangeImpl getOwner()
    {
        return range;
    }

    public int getFieldCount()
    {
        return fields.size();
    }

    public int getCount()
    {
        return fields.size();
    }

    public PivotFieldBase getField(int index)
    {
        return fields.get(index);
    }

    /**
     * A value typed into a cell of the area, handed on by the range's body anchor: true when the
     * area takes the entry itself. The areas leave the cell to the sheet, as the page area does.
     */
    protected boolean onEntry(int row, int col, com.mirafen.ss.EntryInfo entry) throws CellException
    {
        return false;
    }

    /**
     * The filter listener for the drop-down that view shows, when the drop-down is the filter
     * button of one of this area's fields; else null.
     */
    public PivotFilterListener getFilterControl(com.mirafen.ss.ComboCell.View view)
    {
        for (int i = 0; i < fields.size(); i++)
            if (view.m_comboBox != null && fields.get(i).getDuplicateField() == view.m_comboBox)
                return new PivotFilterListener(fields.get(i).getFieldAPI(), view);
        return null;
    }

    /**
     * The field whose labels or title the cell shows; null for a cell that shows no field.
     */
    public PivotFieldBase getFieldAt(int row, int col)
    {
        return null;
    }

    /** True for the area of the data cells. */
    public boolean isDataArea()
    {
        return false;
    }

    public PivotFieldBase getFieldAt(int index)
    {
        return fields.get(index);
    }

    public int indexOf(PivotFieldBase field)
    {
        return fields.indexOf(field);
    }

    public boolean hasFields()
    {
        return !fields.isEmpty();
    }

    /**
     * The position of the innermost field, the one nearest the data.
     */
    public int getInnerIndex()
    {
        return fields.size() - 1;
    }

    /**
     * Places field at position (at the end for -1 or a position past the end), taking it out of
     * the area it stood in first.
     */
    public void addField(PivotArea from, PivotField field, int position) throws CellException
    {
        PivotFieldBase f = (PivotFieldBase) field;
        PivotArea current = from != null ? from : f.getArea2();
        if (current != null)
            current.detachField(f);
        if (position < 0 || position > fields.size())
            position = fields.size();
        fields.add(position, f);
        f.setArea(this);
        onFieldAdded(f);
        range.update();
    }

    /**
     * Moves field from this area to position in to.
     */
    public void moveField(PivotArea to, PivotFieldBase field, int position) throws CellException
    {
        to.addField(this, field, position);
    }

    public void removeField(PivotFieldBase field) throws CellException
    {
        detachField(field);
        range.update();
    }

    /**
     * Takes the field out of the area without laying the range out again.
     */
    public void detachField(PivotFieldBase field)
    {
        if (fields.remove(field))
        {
            field.setArea(null);
            onFieldRemoved(field);
        }
    }

    protected void onFieldAdded(PivotFieldBase field) throws CellException
    {
    }

    protected void onFieldRemoved(PivotFieldBase field)
    {
    }

    /**
     * True when the area shows the item of a record: a page field showing one item lets only the
     * records with that item through; the other areas take all visible items.
     */
    public boolean includes(FieldItems field, ItemRef item)
    {
        return !item.isHidden();
    }

    /**
     * The cells the area covers after the last layout.
     */
    public TArea getSelectionArea()
    {
        return selectionArea;
    }

    /**
     * The cells of the fields when the area laid them out one by one, else the cells it covers.
     */
    public Region getRegion()
    {
        Region region = new Region();
        if (cells.getAreaCount() > 0)
            region.add(cells);
        else if (selectionArea.getRow1() >= 0)
            region.add(selectionArea);
        return region;
    }

    // ------------------------------------------------------------------ laying out cell by cell

    /**
     * Where an area laid its fields out: the cells it covers, and the grid the fields stand on in
     * them (how many go on a line, the rows and columns each takes, and whether they fill down
     * first).
     */
    public static class LayoutInfo
    {
        private final TArea area;
        private final int maxWidth, fieldHeight, fieldWidth;
        private final boolean byRows;

        protected LayoutInfo(TArea area, int maxWidth, int fieldHeight, int fieldWidth, boolean byRows)
        {
            this.area = area;
            this.maxWidth = maxWidth;
            this.fieldHeight = fieldHeight;
            this.fieldWidth = fieldWidth;
            this.byRows = byRows;
        }

        public TArea getArea()
        {
            return area;
        }
    }

    /**
     * The layout of the fields on area; with copy the info keeps the cells area covers now, else
     * area itself.
     */
    protected LayoutInfo createLayoutInfo(TArea area, boolean copy, int maxWidth, int fieldHeight, int fieldWidth, boolean byRows)
    {
        return new LayoutInfo(copy ? new TArea(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2()) : area,
                maxWidth, fieldHeight, fieldWidth, byRows);
    }

    /**
     * Starts a layout: the fields have no cells until layoutCell gives them theirs.
     */
    protected void layoutCells() throws CellException
    {
        cells.clear();
    }

    /**
     * Gives the next field its cell.
     */
    protected void layoutCell(int row, int col)
    {
        cells.add(row, col, row, col);
    }

    /**
     * Forgets the last layout: the area and its fields cover no cells.
     */
    protected void resetLayout()
    {
        cells.clear();
        selectionArea.set(-1, -1, -1, -1);
        drawArea.set(-1, -1, -1, -1);
    }

    protected void setBounds(int row1, int col1, int row2, int col2)
    {
        selectionArea.set(row1, col1, row2, col2);
    }

    protected void setDrawBounds(int row1, int col1, int row2, int col2)
    {
        drawArea.set(row1, col1, row2, col2);
    }

    /**
     * Makes room for count fields, as a reader does before it adds them.
     */
    protected void setCount(int count)
    {
        fields.ensureCapacity(count);
    }

    /**
     * A buffer for the texts the area reads and writes, reused from call to call.
     */
    protected CharBuffer getWorkBuffer()
    {
        return workBuffer;
    }

    /**
     * The sheet the area writes its cells on.
     */
    protected Sheet getTargetSheet()
    {
        return range.getSheet();
    }

    protected Book getBook()
    {
        return range.getBook();
    }

    // ------------------------------------------------------------------ copies

    /**
     * The copy of this area in context: made by newCopy and filled by fillFrom on the first request, and
     * recorded in the context before it is filled, so that what leads back here finds it.
     */
    public Object getDstCopy(ComputeContext context)
    {
        Object copy = context.getDstCopy(this);
        if (copy == null)
        {
            StrategyCopyContext ji = StrategyCopyContext.of(context);
            PivotArea made = newCopy(ji);
            context.setDstCopy(this, made);
            made.fillFrom(this, ji);
            copy = made;
        }
        return copy;
    }

    /**
     * The empty copy of this area: the area of the same type that the copy of the range holds.
     */
    protected PivotArea newCopy(StrategyCopyContext context)
    {
        return ((PivotRangeImpl) range.getDstCopy(context)).getArea(type);
    }

    /**
     * Fills this area from source.
     */
    protected void fillFrom(PivotArea source, StrategyCopyContext context)
    {
        copy(source, context);
    }

    /**
     * Whether the cell holds the name of the field; areas that write no field names hold none.
     */
    public boolean isFieldTitleAt(PivotFieldBase field, int row, int col)
    {
        return false;
    }

    public boolean isInArea(int row, int col)
    {
        return selectionArea.getRow1() >= 0 && row >= selectionArea.getRow1() && row <= selectionArea.getRow2()
                && col >= selectionArea.getCol1() && col <= selectionArea.getCol2();
    }

    public boolean ownsCell(int row, int col)
    {
        return isInArea(row, col);
    }

    /**
     * An empty area shows a frame to drop fields into.
     */
    public boolean isDropZone()
    {
        return fields.isEmpty();
    }

    /**
     * The frame a selection painter draws round the area: 1 for a drop zone, 0 for an area with
     * fields.
     */
    public int getFrameStyle()
    {
        return isDropZone() ? 1 : 0;
    }

    /**
     * While hidden, the area draws no frame; hide and show nest.
     */
    public int getHideCount()
    {
        return hideCount;
    }

    public void hide()
    {
        hideCount++;
    }

    public void show()
    {
        if (hideCount > 0)
            hideCount--;
    }

    /**
     * Takes the fields and the laid-out cells of source, an area of the range this range is a
     * copy of.
     */
    public void copy(PivotArea source, StrategyCopyContext context)
    {
        fields.clear();
        for (int i = 0; i < source.fields.size(); i++)
        {
            PivotFieldBase f = (PivotFieldBase) source.fields.get(i).getDstCopy(context);
            fields.add(f);
            f.setArea(this);
        }
        selectionArea.copy(source.selectionArea);
        drawArea.copy(source.drawArea);
        cells.clear();
        cells.add(source.cells);
    }

    // ------------------------------------------------------------------ iterating a selection

    public boolean intersects(TAreaConst area)
    {
        return selectionArea.getRow1() >= 0 && area.getRow1() <= selectionArea.getRow2() && area.getRow2() >= selectionArea.getRow1()
                && area.getCol1() <= selectionArea.getCol2() && area.getCol2() >= selectionArea.getCol1();
    }

    /**
     * True when the lines of the area can be walked over the selected cells: they lie inside the
     * area, which has fields.
     */
    public boolean canIterate(TAreaConst area)
    {
        return hasFields() && area.getRow1() >= selectionArea.getRow1() && area.getRow2() <= selectionArea.getRow2()
                && area.getCol1() >= selectionArea.getCol1() && area.getCol2() <= selectionArea.getCol2();
    }

    /**
     * True when the selected cells are field titles: the cells of the row above the area, one
     * for each field.
     */
    public boolean isFieldTitle(TAreaConst area)
    {
        TArea labels = getLabelArea();
        int titleRow = labels.getRow1() - 1;
        return hasFields() && titleRow >= 0 && area.getRow1() == titleRow && area.getRow2() == titleRow
                && area.getCol1() >= labels.getCol1() && area.getCol2() < labels.getCol1() + getFieldCount();
    }

    /**
     * The cells of the items, below the row of the field titles.
     */
    protected TArea getLabelArea()
    {
        return selectionArea;
    }

    public boolean iterationConflicts(TAreaConst area)
    {
        return intersects(area) && !canIterate(area);
    }

    /**
     * The cells of the area a double click does not act on: the field titles.
     */
    public Region getExcludedRegion()
    {
        Region region = new Region();
        TArea labels = getLabelArea();
        int titleRow = labels.getRow1() - 1;
        if (hasFields() && titleRow >= 0)
            region.add(new TArea(titleRow, labels.getCol1(), titleRow, labels.getCol1() + getFieldCount() - 1));
        return region;
    }

    public int getFieldIndex(PivotFieldBase field)
    {
        return indexOf(field);
    }

    public int getDataFieldIndex()
    {
        for (int i = 0; i < getFieldCount(); i++)
            if (getField(i) instanceof DataFieldArea.DataField)
                return i;
        return -1;
    }

    /**
     * The first and last field whose cells the selection covers: the field titles stand one a
     * column, as the labels of all areas but the column area, whose fields take one row each.
     */
    public int getFirstFieldIndex(TAreaConst area)
    {
        TArea labels = getLabelArea();
        int index = getType() == 2 && !isFieldTitle(area) ? area.getRow1() - labels.getRow1() : area.getCol1() - labels.getCol1();
        return Math.max(0, Math.min(index, getFieldCount() - 1));
    }

    public int getLastFieldIndex(TAreaConst area)
    {
        TArea labels = getLabelArea();
        int index = getType() == 2 && !isFieldTitle(area) ? area.getRow2() - labels.getRow1() : area.getCol2() - labels.getCol1();
        return Math.max(0, Math.min(index, getFieldCount() - 1));
    }

    public AreaAPI getAPI()
    {
        if (api == null)
            api = new API();
        return api;
    }

    public static PivotArea fromAPI(AreaAPI area)
    {
        return area != null ? ((API) area).getArea() : null;
    }

    protected class API implements AreaAPI
    {
        PivotArea getArea()
        {
            return PivotArea.this;
        }

        public PivotRangeSource.EArea getType()
        {
            return PivotRangeSource.EArea.fromType(type);
        }

        public int getFieldCount()
        {
            return PivotArea.this.getFieldCount();
        }

        public PivotFieldApi getField(int index)
        {
            return PivotArea.this.getField(index).getFieldAPI();
        }
    }
}
