package pivot;

import java.util.EventListener;

/**
 * Asked before a pivot range does something the user may want to stop; answering false stops it.
 */
public interface DecisionListener extends EventListener
{
    /**
     * A page item is about to be renamed from oldName to newName.
     */
    boolean onPageItemRename(String oldName, String newName);

    /**
     * A pivot range is about to grow past the rows or columns of the sheet.
     */
    boolean onPivotRangeTooLarge();

    /**
     * A pivot range is about to write over cells that hold values.
     */
    boolean onValueOverwrite();
}
