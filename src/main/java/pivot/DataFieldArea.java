package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.StrategyCopyContext;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The data area of a pivot range: its data fields, each summing (or counting, averaging...) one
 * field of the source, and the cells where the row lines and the column lines cross. While the
 * range collects the records of the cache, each record is filed under the lines it falls in;
 * each cell then gets the function of its data field over the values of its records.
 */
public class DataFieldArea extends PivotArea
{
    private static final String[] FUNCTION_NAMES = {
        "Sum", "Count", "Average", "Max", "Min", "Product", "Count", "StdDev", "StdDevp", "Var", "Varp" };

    private final ArrayList<PivotSummary> summaries = new ArrayList<PivotSummary>();
    private final HashMap<PivotItem, HashMap<PivotItem, IntList>> records = new HashMap<PivotItem, HashMap<PivotItem, IntList>>();
    private final HashMap<Long, Double> results = new HashMap<Long, Double>();
    private AxisFields axis;
    private boolean calcPending;

    public DataFieldArea(PivotRangeImpl range)
    {
        super(range, (short) 4);
    }

    // ------------------------------------------------------------------ data fields

    public int getDataFieldCount()
    {
        return summaries.size();
    }

    public int getFieldCount()
    {
        return summaries.size();
    }

    public boolean hasFields()
    {
        return !summaries.isEmpty();
    }

    public PivotFieldBase getField(int index)
    {
        return summaries.get(index);
    }

    public PivotSummary getDataField(int index)
    {
        return summaries.get(index);
    }

    public PivotSummary getSummary(int index)
    {
        return summaries.get(index);
    }

    public DataFunction getDataFunction(int index)
    {
        return DataFunction.forType(functionOf(summaries.get(index).getSubtotalType()));
    }

    private static FieldSettings.EFunctionType functionOf(short subtotalType)
    {
        switch (subtotalType)
        {
            case 1: return FieldSettings.EFunctionType.eCount;
            case 2: return FieldSettings.EFunctionType.eAverage;
            case 3: return FieldSettings.EFunctionType.eMax;
            case 4: return FieldSettings.EFunctionType.eMin;
            case 5: return FieldSettings.EFunctionType.eProduct;
            case 6: return FieldSettings.EFunctionType.eCountNums;
            case 7: return FieldSettings.EFunctionType.eStdDev;
            case 8: return FieldSettings.EFunctionType.eStdDevp;
            case 9: return FieldSettings.EFunctionType.eVar;
            case 10: return FieldSettings.EFunctionType.eVarp;
            default: return FieldSettings.EFunctionType.eSum;
        }
    }

    /**
     * The name a data field gets when the user gave none: "Sum of Sales".
     */
    public CharBuffer createName(FieldItems field, short subtotalType, CharBuffer customName)
    {
        if (customName != null)
            return customName;
        int index = subtotalType >= 0 && subtotalType < FUNCTION_NAMES.length ? subtotalType : 0;
        return new CharBuffer(FUNCTION_NAMES[index] + " of " + field.getName());
    }

    /**
     * The position of the first data field over the field named fieldName, or -1.
     */
    public int findDataField(CharBuffer fieldName)
    {
        for (int i = 0; i < summaries.size(); i++)
            if (summaries.get(i).getSourceField().getName().toString().equalsIgnoreCase(fieldName.toString()))
                return i;
        return -1;
    }

    /**
     * The position of the data field named name, or -1.
     */
    public int findDataFieldByName(CharBuffer name)
    {
        for (int i = 0; i < summaries.size(); i++)
            if (summaries.get(i).getName().toString().equalsIgnoreCase(name.toString()))
                return i;
        return -1;
    }

    public int indexOf(CharBuffer name)
    {
        return findDataFieldByName(name);
    }

    public int indexOf(FieldItems field)
    {
        for (int i = 0; i < summaries.size(); i++)
            if (summaries.get(i).getSourceField() == field)
                return i;
        return -1;
    }

    public int indexOf(PivotFieldBase field)
    {
        return field instanceof FieldItems ? indexOf((FieldItems) field) : summaries.indexOf(field);
    }

    public PivotSummary findField(String name)
    {
        int index = findDataFieldByName(new CharBuffer(name));
        return index >= 0 ? summaries.get(index) : null;
    }

    /**
     * Adds a data field over field at position (-1 for the end).
     */
    public PivotSummary insertField(PivotArea from, FieldItems field, int position, boolean update) throws CellException
    {
        if (from != null)
            from.detachField(field);
        PivotSummary summary = new PivotSummary(field);
        if (position < 0 || position > summaries.size())
            position = summaries.size();
        summaries.add(position, summary);
        field.setUsed();
        // a second data field brings the data fields onto the axis the range keeps them on
        if (summaries.size() == 2 && getRange().dataField().getArea2() == null)
            getRange().activeArea().addField(null, getRange().dataField(), getRange().dataPosition());
        if (update)
            getRange().update();
        return summary;
    }

    /**
     * Appends a data field read from a file: over field, with its function, its calculation and
     * its name (null for the default one).
     */
    public PivotSummary createFieldEntry(FieldItems field, short subtotalType, int calcType, CharBuffer name)
    {
        PivotSummary summary = new PivotSummary(field, subtotalType, calcType, name);
        summaries.add(summary);
        field.setUsed();
        return summary;
    }

    /**
     * Drops the data fields over field.
     */
    public void removeField(FieldItems field, boolean update) throws CellException
    {
        for (int i = summaries.size(); --i >= 0;)
        {
            if (summaries.get(i).getSourceField() == field)
            {
                PivotSummary summary = summaries.remove(i);
                summary.fireSummaryRemoved();
                summary.setDeleted();
            }
        }
        if (update)
            getRange().update();
    }

    public void removeField(PivotFieldBase field) throws CellException
    {
        if (field instanceof PivotSummary && summaries.remove(field))
        {
            ((PivotSummary) field).fireSummaryRemoved();
            getRange().update();
        }
        else if (field instanceof FieldItems)
            removeField((FieldItems) field, true);
    }

    public void moveField(PivotArea to, PivotFieldBase field, int position) throws CellException
    {
        if (to == this && field instanceof PivotSummary && summaries.remove(field))
        {
            if (position < 0 || position > summaries.size())
                position = summaries.size();
            summaries.add(position, (PivotSummary) field);
            getRange().update();
        }
        else
            super.moveField(to, field, position);
    }

    public void markUsed(PivotRangeImpl range)
    {
        for (int i = 0; i < summaries.size(); i++)
        {
            summaries.get(i).getSourceField().setUsed();
            summaries.get(i).setDuplicateField(range);
        }
    }

    public void update()
    {
        getRange().update();
    }

    // ------------------------------------------------------------------ orientation

    /**
     * The axis the data fields stand on as a field of their own; null while they stand on
     * neither.
     */
    public void assignAxis(AxisFields axis)
    {
        this.axis = axis;
    }

    public AxisFields getAxis()
    {
        if (axis != null)
            return axis;
        PivotArea area = getRange().dataField().getArea2();
        return area instanceof AxisFields ? (AxisFields) area : null;
    }

    /**
     * 0 while the data fields stand on no axis, else the type of their axis: 1 rows, 2 columns.
     */
    public int getOrientation()
    {
        AxisFields a = getAxis();
        return a != null ? a.getType() : 0;
    }

    // ------------------------------------------------------------------ values

    public void resetData()
    {
        records.clear();
        results.clear();
        axis = null;
    }

    public void setCalcPending(boolean calcPending)
    {
        this.calcPending = calcPending;
    }

    public boolean isCalcPending()
    {
        return calcPending;
    }

    /**
     * Files a record of the cache under the cell of a row line and a column line.
     */
    public void addValue(PivotItem row, PivotItem col, int record)
    {
        cell(row, col).add(record);
    }

    /**
     * Makes sure the cell of a row line and a column line is computed, even with no records.
     */
    public void addCell(PivotItem row, PivotItem col)
    {
        cell(row, col);
    }

    public void addTotal(PivotItem row, PivotItem col)
    {
        cell(row, col);
    }

    private IntList cell(PivotItem row, PivotItem col)
    {
        HashMap<PivotItem, IntList> cols = records.get(row);
        if (cols == null)
        {
            cols = new HashMap<PivotItem, IntList>();
            records.put(row, cols);
        }
        IntList list = cols.get(col);
        if (list == null)
        {
            list = new IntList();
            cols.put(col, list);
        }
        return list;
    }

    public boolean needsCells()
    {
        return !summaries.isEmpty();
    }

    /**
     * Computes the cell at row line r and column line c: the function of its data field over the
     * values its records hold in the data field's source field.
     */
    public void computeCell(int r, int c)
    {
        PivotRangeImpl range = getRange();
        PivotItem row = range.rowAreaGetter().getItem(r);
        PivotItem col = range.columnAreaGetter().getItem(c);
        HashMap<PivotItem, IntList> cols = records.get(row);
        IntList list = cols != null ? cols.get(col) : null;
        if (list == null)
            return;
        int dataIndex = dataFieldIndexOf(row, col);
        if (dataIndex < 0 || dataIndex >= summaries.size())
            return;
        CacheField source = summaries.get(dataIndex).getSourceField().getCacheField();
        // A formula field has no records to summarize: its formula computes the cell from the
        // sums of the fields it names over the cell's records.
        if (source.isFormulaField())
        {
            Double value = evaluate(((DataItemFormula) source).getFormulaField(), list, null, row, col, false);
            if (value != null)
                results.put(key(r, c), value);
            return;
        }
        // A calculated item's line has no records either: its formula computes the cell from the
        // sums of the data field over the records of the items it names, in the same other line.
        boolean onRows = calculatedItemIn(row) >= 0;
        PivotLine calculated = (PivotLine) (onRows ? row : calculatedItemIn(col) >= 0 ? col : null);
        if (calculated != null)
        {
            Formula.Item itemFormula = ((ItemRef) calculated.getItem(calculatedItemIn(calculated))).getItemFormula();
            Double value = evaluate(itemFormula, null, source, row, col, onRows);
            if (value != null)
                results.put(key(r, c), value);
            return;
        }
        // A cell no record of the source falls in stays empty.
        if (list.size() == 0)
            return;
        double[] values = new double[list.size()];
        int numbers = 0, nonEmpty = 0;
        for (int i = 0; i < list.size(); i++)
        {
            CacheValue v = source.getDataValue(list.get(i));
            if (v instanceof EmptyPivotValue)
                continue;
            nonEmpty++;
            if (v.isNumeric())
                values[numbers++] = v.getDoubleValue();
        }
        results.put(key(r, c), cellFunction(row, col, dataIndex).evaluate(values, numbers, nonEmpty));
    }

    /**
     * The function of a cell: the line's own on a subtotal line of a function chosen for its
     * field (its type is the function's code), else the function of the cell's data field.
     */
    private DataFunction cellFunction(PivotItem row, PivotItem col, int dataIndex)
    {
        for (PivotItem line : new PivotItem[] { row, col })
            if (line instanceof PivotLine && ((PivotLine) line).getType() >= 2 && ((PivotLine) line).getType() <= 12)
                return DataFunction.forType(FieldSettings.s_functions[((PivotLine) line).getType() - 2]);
        return getDataFunction(dataIndex);
    }

    /**
     * The value of a calculated field's or item's formula: each field it names stands for the sum
     * of that field over the cell's records, each item for the sum of the data field's source over
     * that item's records; null when the formula gives no number.
     */
    private Double evaluate(Formula formula, IntList cellRecords, CacheField source, PivotItem row, PivotItem col, boolean onRows)
    {
        IndexTokenParser names = new IndexTokenParser(getRange().getCache(), false);
        for (int n = 0; n < formula.getNameCount(); n++)
        {
            ReferenceToken name = formula.getName(n);
            names.addIndex(name);
            // An item name stands for the data field's sum over that item's records.
            CacheField field = name.getBaseRef() != null ? source : name.getSheetRef();
            IntList records = name.getBaseRef() != null ? recordsOf(name.getBaseRef(), row, col, onRows) : cellRecords;
            double sum = 0;
            for (int i = 0; field != null && records != null && i < records.size(); i++)
            {
                CacheValue v = field.getDataValue(records.get(i));
                if (v.isNumeric())
                    sum += v.getDoubleValue();
            }
            name.setValue(sum);
        }
        com.mirafen.ss.FormulaResult result = getRange().getBook().getCalcEngine().evaluate(formula.getFormula(), getRange().getSheet(), names);
        return result != null && result.isNumber() ? Double.valueOf(result.getNumber()) : null;
    }

    /**
     * The position in line of a calculated item with a formula, or -1.
     */
    private static int calculatedItemIn(PivotItem line)
    {
        if (!(line instanceof PivotLine) || ((PivotLine) line).getType() != 0)
            return -1;
        PivotLine items = (PivotLine) line;
        for (int i = 0; i < items.getItemTotal(); i++)
            if (items.getItem(i) instanceof ItemRef && ((ItemRef) items.getItem(i)).getItemFormula() != null)
                return i;
        return -1;
    }

    /**
     * The records of the line that shows item where line shows its calculated item at position,
     * crossed with the other line of the cell.
     */
    private IntList recordsOf(CacheValue item, PivotItem row, PivotItem col, boolean onRows)
    {
        PivotLine line = (PivotLine) (onRows ? row : col);
        int position = calculatedItemIn(line);
        AxisFields axis = onRows ? getRange().rowAreaGetter() : getRange().columnAreaGetter();
        for (int i = 0; i < axis.getItemCount(); i++)
        {
            PivotItem other = axis.getItem(i);
            if (!(other instanceof PivotLine) || ((PivotLine) other).getType() != 0 || ((PivotLine) other).getItemTotal() != line.getItemTotal())
                continue;
            boolean same = true;
            for (int k = 0; k < line.getItemTotal() && same; k++)
                same = k == position ? ((PivotLine) other).getItem(k) instanceof ItemRef
                        && ((ItemRef) ((PivotLine) other).getItem(k)).getValue() == item
                        : ((PivotLine) other).getItem(k) == line.getItem(k);
            if (same)
            {
                HashMap<PivotItem, IntList> cols = records.get(onRows ? other : row);
                return cols != null ? cols.get(onRows ? col : other) : null;
            }
        }
        return null;
    }

    private int dataFieldIndexOf(PivotItem row, PivotItem col)
    {
        if (summaries.size() == 1)
            return 0;
        AxisFields a = getAxis();
        if (a != null && a.getType() == 1 && row instanceof PivotLine)
            return ((PivotLine) row).getDataFieldIndex();
        if (a != null && a.getType() == 2 && col instanceof PivotLine)
            return ((PivotLine) col).getDataFieldIndex();
        return 0;
    }

    private static Long key(int r, int c)
    {
        return Long.valueOf(((long) r << 32) | (c & 0xffffffffL));
    }

    /**
     * The value computed for row line r and column line c, or null.
     */
    public Double getValue(int r, int c)
    {
        return results.get(key(r, c));
    }

    // ------------------------------------------------------------------ cells

    public void layout()
    {
        PivotRangeImpl range = getRange();
        int rows = Math.max(1, range.rowAreaGetter().getItemCount());
        int cols = Math.max(1, range.columnAreaGetter().getItemCount());
        // Without data fields the area is the drop zone at the data corner.
        if (summaries.isEmpty())
            selectionArea.set(range.getDataRow(), range.getDataColumn(), range.getDataRow(), range.getDataColumn());
        else
            selectionArea.set(range.getDataRow(), range.getDataColumn(),
                    range.getDataRow() + rows - 1, range.getDataColumn() + cols - 1);
    }

    public void populateCells()
    {
        PivotRangeImpl range = getRange();
        Sheet sheet = range.getSheet();
        AnchorHelper formats = range.deleteAnchorHelperGet();
        for (java.util.Map.Entry<Long, Double> entry : results.entrySet())
        {
            int r = (int) (entry.getKey().longValue() >> 32);
            int c = (int) entry.getKey().longValue();
            int row = range.getDataRow() + r;
            int col = range.getDataColumn() + c;
            double value = entry.getValue().doubleValue();
            if (Double.isNaN(value))
                continue;
            int dataIndex = dataFieldIndexOf(range.rowAreaGetter().getItem(r), range.columnAreaGetter().getItem(c));
            sheet.setNumberAndFormat(row, col, value,
                    formats.getNumberCellFormat(row, col, summaries.get(dataIndex).getValueFormat2()), false);
        }
    }

    public boolean contains(int row, int col)
    {
        return isInArea(row, col);
    }

    /**
     * True when the cells row1..row2, col1..col2 touch the computed cells, which can't be edited.
     */
    public boolean checkLocked(int row1, int col1, int row2, int col2)
    {
        return selectionArea.getRow1() >= 0 && row1 <= selectionArea.getRow2() && row2 >= selectionArea.getRow1()
                && col1 <= selectionArea.getCol2() && col2 >= selectionArea.getCol1();
    }

    public boolean isDataArea()
    {
        return true;
    }

    /**
     * The data cells have no lines of their own to walk (PivotLineIterator walks an axis).
     */
    public boolean canIterate(TAreaConst area)
    {
        return false;
    }

    /**
     * Layout 1 is the labels of the data fields where they stand as a field on an axis: their
     * column of the row labels or their row of the column labels; null while they stand on no
     * axis. Any other layout is the data cells.
     */
    public LayoutInfo getLayoutInfo(int index)
    {
        if (index != 1)
            return createLayoutInfo(selectionArea, true, 1, selectionArea.getNrRows(), selectionArea.getNrCols(), false);
        AxisFields axis = getAxis();
        if (axis == null || !axis.containsDataField())
            return null;
        TArea labels = axis.getLabelArea();
        int position = axis.getDataFieldPosition();
        TArea area = axis.isRowAxis()
                ? new TArea(labels.getRow1(), labels.getCol1() + position, labels.getRow2(), labels.getCol1() + position)
                : new TArea(labels.getRow1() + position, labels.getCol1(), labels.getRow1() + position, labels.getCol2());
        return createLayoutInfo(area, false, 1, area.getNrRows(), area.getNrCols(), axis.isRowAxis());
    }

    public void getRules(RuleOwner list, TAreaConst range)
    {
        if (checkLocked(range.getRow1(), range.getCol1(), range.getRow2(), range.getCol2()))
        {
            boolean partial = range.getRow1() > selectionArea.getRow1() || range.getRow2() < selectionArea.getRow2()
                    || range.getCol1() > selectionArea.getCol1() || range.getCol2() < selectionArea.getCol2();
            list.addRule(PivotRule.createDataAreaRule(getRange(), partial));
        }
    }

    public void copy(DataFieldArea source, StrategyCopyContext context)
    {
        summaries.clear();
        for (int i = 0; i < source.summaries.size(); i++)
            summaries.add((PivotSummary) source.summaries.get(i).getDstCopy(context));
        selectionArea.copy(source.selectionArea);
    }

    /**
     * A growing list of record numbers.
     */
    private static final class IntList
    {
        private int[] values = new int[4];
        private int size;

        void add(int value)
        {
            if (size == values.length)
                values = java.util.Arrays.copyOf(values, size * 2);
            values[size++] = value;
        }

        int get(int index)
        {
            return values[index];
        }

        int size()
        {
            return size;
        }
    }

    /**
     * The data fields as a field of their own ("Values"), which can stand on the row or the
     * column axis; its items are the data fields. Its name, the range's data caption, starts
     * empty until a file or setDataCaption gives one.
     */
    public class DataField extends PivotFieldBase
    {
        public DataField(PivotRangeImpl table)
        {
            super(table, new CharBuffer());
        }

        public Copyable sharedNewInstance(ComputeContext context)
        {
            PivotRangeImpl table = (PivotRangeImpl) getTable().getDstCopy(context);
            return table.getDataFieldArea().new DataField(table);
        }

        public PivotSummary getItem(int index)
        {
            return summaries.get(index);
        }

        public int getItemCount()
        {
            return summaries.size();
        }

        public int indexOf(PivotSummary summary)
        {
            return summaries.indexOf(summary);
        }

        public PivotArea getArea()
        {
            return getArea2();
        }

        public AxisFields getAxis()
        {
            return DataFieldArea.this.getAxis();
        }

        public PivotItem getAbstractItem(int index)
        {
            return summaries.get(index);
        }

        protected int indexOfItem(PivotItem item)
        {
            return summaries.indexOf(item);
        }

        protected int getItemCount2()
        {
            return summaries.size();
        }

        public boolean isDataField()
        {
            return true;
        }

        protected CharBuffer getSourceName()
        {
            return getName();
        }

        public void finishRead()
        {
            for (int i = 0; i < summaries.size(); i++)
                summaries.get(i).validateBaseField();
        }

        boolean isVisibleOnSheet()
        {
            return getArea2() != null && summaries.size() > 1;
        }

        protected void release()
        {
            try
            {
                clearDuplicateField();
            }
            catch (CellException e)
            {
                // the button is gone with its sheet
            }
        }

        void onMoveBegin()
        {
            for (int i = 0; i < summaries.size(); i++)
                summaries.get(i).setHit();
        }

        void onMoveEnd()
        {
            for (int i = 0; i < summaries.size(); i++)
                summaries.get(i).clearHit();
        }

        protected void bindTable(PivotRangeImpl table)
        {
            markUsed(table);
        }

        protected boolean canAddToRowArea()
        {
            return true;
        }

        protected boolean canAddToDataArea()
        {
            return false;
        }

        protected boolean canAddToColumnArea()
        {
            return true;
        }

        protected boolean canAddToPageArea()
        {
            return false;
        }

        protected boolean canAddToNoArea()
        {
            return summaries.size() <= 1;
        }
    }
}
