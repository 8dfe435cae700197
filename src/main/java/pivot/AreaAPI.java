package pivot;

/**
 * The public face of an area of a pivot range: the row, column, page or data area.
 */
public interface AreaAPI
{
    PivotRangeSource.EArea getType();

    int getFieldCount();

    PivotFieldApi getField(int index);
}
