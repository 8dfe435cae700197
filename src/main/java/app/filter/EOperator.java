package app.filter;

import com.mirafen.util.FilterEnumValue;

/**
 * How the two criteria of an autofilter column join (and, or), or which top-ten filter it is.
 */
public final class EOperator extends FilterEnumValue
{
    public static final EOperator eAnd = new EOperator();
    public static final EOperator eOr = new EOperator();
    public static final EOperator eBottom10Percent = new EOperator();
    public static final EOperator eTop10Percent = new EOperator();
    public static final EOperator eTop10Items = new EOperator();
    public static final EOperator eBottom10Items = new EOperator();

    private EOperator()
    {
    }
}
