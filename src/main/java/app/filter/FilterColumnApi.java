package app.filter;

import com.mirafen.CellException;

/**
 * The public face of one autofilter column (FilterCriteria.getAPI): its criteria, its values,
 * and applying or clearing its filter.
 */
public interface FilterColumnApi
{
    /** A top-ten filter: top or bottom, how many, items or percent. */
    void apply(boolean top, int count, boolean percent) throws CellException;

    /** Criteria joined by the operator, or a top-ten filter of the first criterion's count. */
    void apply(String criteria1, EOperator operator, String criteria2) throws CellException;

    void apply(String criteria) throws CellException;

    short getFilterOp(String criteria);

    String getFilterStr(String criteria);

    String getCriteria1();

    String getCriteria2();

    EOperator getOperator();

    String getName();

    int getNumUniqueValues();

    int getTop10Criteria();

    String getUniqueValue(int index);

    boolean isOn();

    void showAll() throws CellException;
}
