package pivot;

import com.mirafen.util.CellGroup;

/**
 * used to iterate either an item or set of data in the pivot area.
 */
public abstract class PivotCursor
{
    /**
     * Set once at construction and kept across release; context and range exist only between
     * attach and release.
     */
    private CellGroup sourceRange;
    private RuleOwner context;
    private PivotRangeImpl range;

    /**
     * Creates a new instance of PivotCursor.
     */
    PivotCursor(CellGroup sourceRange)
    {
        this.sourceRange = sourceRange;
    }

    /**
     * Initialise the cursor
     */
    void attach(RuleOwner context)
    {
        this.context = context;
        // The range is read from the context once, at attach time, and is not refreshed
        // afterwards.
        this.range = context.getPivotRange();
    }

    //********************************************************************************
    //
    // Simple Functions
    //
    //********************************************************************************

    /**
     * Accessor
     */
    final CellGroup getSourceRange()
    {
        return sourceRange;
    }

    /**
     * Accessor
     */
    final RuleOwner getContext()
    {
        return context;
    }

    final PivotRangeImpl getRange()
    {
        return range;
    }

    //********************************************************************************
    //
    // Do Functions
    //
    //********************************************************************************

    /**
     * Detach the cursor from its pivot range
     */
    void release()
    {
        // After release, getContext and getRange return null until attach is called again; the
        // source range is kept.
        context = null;
        range = null;
    }

    /**
     * Moves the cursor to its initial position
     */
    abstract void start();

    /**
     * Advances the cursor
     */
    abstract boolean next();

    abstract int getFieldIndex(PivotFieldBase filterField);

    abstract PivotArea getPivotArea();

    /**
     * Returns true if we are currently at the coords of the field titles.
     */
    abstract boolean isFieldTitles();

    /**
     * get current line items
     */
    abstract PivotLine getLineItem();

    abstract int getLineItemIndex();

    /**
     *  Get the number of fields along the current orientation
     */
    abstract int getFieldCount();

    /**
     * returns the current active data field.
     **/
    abstract int getDataFieldIndex();

    /**
     * get xItem or yItem depending on the state of the cursor.
     */
    abstract PivotItem getItem(int fieldIndex);

    abstract PivotFieldBase getField(int fieldIndex);

    /**
     * @return the type of item at the current cursor position
     */
    abstract short getItemType();

    /**
     * returns the first selected field that lies along the current orientation.
     */
    abstract int getFirstSelectedFieldIndex();

    /**
     * returns the last selected field that lies along the current orientation.
     */
    abstract int getLastSelectedFieldIndex();

    /**
     * used to get the approximate range for screen exposing range iteration
     **/
    abstract int getMaxViewIndex();
}
