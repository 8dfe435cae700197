package pivot;

import java.util.HashMap;

/**
 * Collects, for the items of one field, the records of the cache that fall in each, and works
 * out the value of an item: the summary function over the values its records hold in a column of
 * the cache. An item made by a calculated item rule or a calculated field formula has no records
 * of its own; it keeps its rule or formula and has no value until one computes it.
 */
public class PivotAnchor
{
    private final PivotRangeImpl range;
    private CacheField field;
    private int column;
    private final HashMap<Long, int[]> records = new HashMap<Long, int[]>();
    private final HashMap<Long, Object> rules = new HashMap<Long, Object>();

    public PivotAnchor(PivotRangeImpl range)
    {
        this.range = range;
    }

    /**
     * Starts over for the items of field, whose values come from column of the cache.
     */
    public void init(CacheField field, int column)
    {
        this.field = field;
        this.column = column;
        records.clear();
        rules.clear();
    }

    private static Long key(int x, int y)
    {
        return Long.valueOf(((long) x << 32) | (y & 0xffffffffL));
    }

    /**
     * Files record under the item at x, y.
     */
    public void addRecord(int x, int y, int record)
    {
        Long k = key(x, y);
        int[] list = records.get(k);
        if (list == null)
            list = new int[] { 0 };
        if (list[0] + 1 == list.length)
            list = java.util.Arrays.copyOf(list, list.length * 2);
        list[++list[0]] = record;
        records.put(k, list);
    }

    /**
     * Gives the item at x, y the rule that computes it.
     */
    public void addRule(int x, int y, PivotRule rule, int position, FieldItems owner, int kind)
    {
        if (rule != null)
            rules.put(key(x, y), rule);
    }

    /**
     * Gives the item at x, y the calculated field formula that computes it.
     */
    public void addFormula(int x, int y, Formula.Field formula, Object data, int kind)
    {
        if (formula != null)
            rules.put(key(x, y), formula);
    }

    public boolean isComputed(int x, int y)
    {
        return rules.containsKey(key(x, y));
    }

    /**
     * The value of the item at x, y: function over the numbers its records hold in the cache
     * field at cacheIndex (or in column when cacheIndex is negative). NaN for an item with no
     * records.
     */
    public double getValue(int x, int y, int cacheIndex, int column, DataFunction function)
    {
        int[] list = records.get(key(x, y));
        if (list == null || list[0] == 0)
            return Double.NaN;
        PivotCache cache = range.getCache();
        CacheField source = cache.getField2(cacheIndex >= 0 ? cacheIndex : Math.max(0, column));
        double[] values = new double[list[0]];
        int numbers = 0, nonEmpty = 0;
        for (int i = 1; i <= list[0]; i++)
        {
            CacheValue value = source.getDataValue(list[i]);
            if (value instanceof EmptyPivotValue)
                continue;
            nonEmpty++;
            if (value.isNumeric())
                values[numbers++] = value.getDoubleValue();
        }
        return function.evaluate(values, numbers, nonEmpty);
    }

    public CacheField getField()
    {
        return field;
    }

    public int getColumn()
    {
        return column;
    }
}
