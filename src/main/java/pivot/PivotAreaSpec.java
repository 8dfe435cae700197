/*
 * Describes one pivot area's settings (type, several boolean flags, axis, field, offset, field
 * position) and its references from a field to cache indices. The nested abstract Impl supplies
 * fixed defaults: most setters discard their argument and the getters return constants. setField,
 * setOffset and setFieldPosition throw UnsupportedOperationException instead. Impl leaves
 * getReferenceCount, addReference and getReference to its subclasses.
 */
package pivot;

import com.mirafen.ss.TArea;

/** 
 *  Pivot field interface with a default implementation.
 */
public interface PivotAreaSpec
{
  /**
   * No flag is stored, so a getter returns its constant whatever was set before; a subclass must
   * override both halves of a pair to keep a value.
   */
  public static abstract class Impl implements PivotAreaSpec
  {
    /**
     * Package-private, so only classes in the pivot package can subclass Impl.
     */
    Impl()
    {
    }

    public void setField(int ID)
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Returns -1 because no field can be set through Impl.
     */
    public int getField() { return -1; };

    public void setType(int type) { };

    /**
     * Default type 1, while setType discards its argument.
     */
    public int getType() {return 1;};
    
    public void setIsDataOnly(boolean isDataOnly) {};
    
    /**
     * The defaults: data-only and outline are true, every other flag is false.
     */
    public boolean isDataOnly() {return true;};

    public void setIsLabelOnly(boolean isLabelOnly) {};
    
    public boolean isLabelOnly() {return false;};

    public void setIsRowGrandTotal(boolean isRowGrandTotal) {};
    
    public boolean isRowGrandTotal() {return false;};
    
    public void setIsColumnGrandTotal(boolean isColumnGrandTotal) {};

    public boolean isColumnGrandTotal() {return false;};
    
    public void setIsCacheIndex(boolean isCacheIndex) {};
    
    public boolean isCacheIndex() {return false;};
    
    public void setIsOutline(boolean isOutline) {};
    
    public boolean isOutline() {return true;};
    
    public void setOffset(TArea offset)
    {
      throw new UnsupportedOperationException();
    }

    /**
     * Always null here, so callers of the default must handle a missing offset.
     */
    public TArea getOffset() { return null; };

    public void setCollapsedLevelsAreSubtotals(boolean flag) { };

    public boolean collapsedLevelsAreSubtotals() { return false;};
    
    public void setAxis(int axis) { }

    public int getAxis() { return 0; }
    
    public void setFieldPosition(int position)
    {
      throw new UnsupportedOperationException();
    }

    public int getFieldPosition() { return 0; }
  }

  void setType(int type);

  int getType();
  
  void setIsDataOnly(boolean isDataOnly);
  
  boolean isDataOnly();

  void setIsLabelOnly(boolean isLabelOnly);
  
  boolean isLabelOnly();

  void setIsRowGrandTotal(boolean isRowGrandTotal);
  
  boolean isRowGrandTotal();

  void setIsColumnGrandTotal(boolean isColumnGrandTotal);
  
  boolean isColumnGrandTotal();

  void setIsCacheIndex(boolean isCacheIndex);
  
  boolean isCacheIndex();
  
  void setIsOutline(boolean isOutline);
  
  boolean isOutline();

  void setCollapsedLevelsAreSubtotals(boolean flag);
  
  boolean collapsedLevelsAreSubtotals();

  void setAxis(int axis);

  int getAxis();

  void setField(int ID);

  int getField();
  
  void setOffset(TArea offset);
  
  TArea getOffset();

  void setFieldPosition(int position);

  int getFieldPosition();

  /** Returns how many references are used by this field */
  int getReferenceCount();
  
  /** Adds a reference and returns it. */
  PivotFieldReference addReference(int index
                                  ,boolean createIfMissing
                                  );
  
  PivotFieldReference getReference(int index);
}
