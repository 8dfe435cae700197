package pivot;

/**
 * Represents a reference of a pivot field to cache indices.
 */
public interface PivotFieldReference
{
    /** The field ID */
    int getField();
    
    boolean isSelected();

    /**
     * The getter takes an index, while setCacheIndex takes only a value.
     */
    int getCacheIndex(int i);
    void setCacheIndex(int value);

    void setItemIndexCount(int value);
    int getItemIndexCount();
    
    void setApplyFlags(int flags);
    int getApplyFlags();
}
