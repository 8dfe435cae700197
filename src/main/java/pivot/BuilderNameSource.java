package pivot;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;

/**
 * What a formula builder asks a pivot range to write a reference to one of its data cells: the
 * data field and, for each field that fixes the cell, the field's name and its item.
 */
public interface BuilderNameSource
{
    /**
     * Takes the cell at row, col of the range.
     */
    void init(int row, int col);

    CharBuffer getSummaryName();

    int getNameCount();

    CharBuffer getFieldName(int index);

    DS getItemValue(int index);

    boolean isDateTime(int index);

    /**
     * True when the cell can't be referred to by names.
     */
    boolean isBadRef();
}
