package app.filter;

import com.mirafen.ss.Region;
import com.mirafen.util.DS;

/**
 * One filter query: the database, criteria and extract ranges, or the fixed values of an
 * autofilter column, as the criteria extractor reads them.
 */
public class ExtractQuery
{
    private final Database db;
    private final Region dbRegion = new Region();
    private final Region criteriaRegion = new Region();
    private final Region extractRegion = new Region();

    private boolean function;
    private boolean uniqueRecords;
    private boolean fixedValues;
    private boolean join;
    private DS value1;
    private DS value2;
    private int column;
    private int selType;
    private DS[] selConditionValues;

    public ExtractQuery(Database db)
    {
        this.db = db;
    }

    public Database getDB()
    {
        return db;
    }

    public Region getDBRegion()
    {
        return dbRegion;
    }

    public Region getCriteriaRegion()
    {
        return criteriaRegion;
    }

    public Region getExtractRegion()
    {
        return extractRegion;
    }

    /** Whether the criteria come from a database function (DSUM and the like). */
    public boolean isFunction()
    {
        return function;
    }

    public void setFunction(boolean function)
    {
        this.function = function;
    }

    public boolean isUniqueRecords()
    {
        return uniqueRecords;
    }

    public void setUniqueRecords(boolean uniqueRecords)
    {
        this.uniqueRecords = uniqueRecords;
    }

    /** Whether the criteria are the given values on one column instead of a criteria range. */
    public boolean isFixedValues()
    {
        return fixedValues;
    }

    /** Whether the two fixed values must both hold (and) instead of either (or). */
    public boolean isJoin()
    {
        return join;
    }

    public DS getValue1()
    {
        return value1;
    }

    public DS getValue2()
    {
        return value2;
    }

    public int getColumn()
    {
        return column;
    }

    /** Sets the fixed values of an autofilter column. */
    public void setFixedValues(DS value1, DS value2, int column, boolean join)
    {
        this.fixedValues = true;
        this.value1 = value1;
        this.value2 = value2;
        this.column = column;
        this.join = join;
    }

    /** 0: the fixed values; 2: any of the selected values; 4 or 8: a font or fill color. */
    public int getSelType()
    {
        return selType;
    }

    public void setSelType(int selType)
    {
        this.selType = selType;
    }

    public boolean isMultiSels()
    {
        return selType == 2;
    }

    public boolean isColorSels()
    {
        return selType == 4 || selType == 8;
    }

    public DS[] getSelConditionValues()
    {
        return selConditionValues;
    }

    public void setSelConditionValues(DS[] values)
    {
        this.selConditionValues = values;
    }
}
