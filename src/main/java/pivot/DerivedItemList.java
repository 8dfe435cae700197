/*
 * Presents a CacheField's items to the FieldObserver logic, with the base and derived views both
 * reading the same field, so derived item n is base item n. After a read it links the field to a
 * source field when a source index is recorded. Around a reset it saves each item's legacy new
 * index and can later write it back. resetEntries2 must run before restoreIndexes, which reads
 * m_savedIndexes.
 */
package pivot;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CellGroup;
import com.mirafen.util.UndoContext;

//-----------------------------------------------------------------------------
public class DerivedItemList extends FieldObserver
{
  //---------------------------------------------------------------------------
  DerivedItemList(CacheField field)
  {
    super(field, null);
  }
  

  //---------------------------------------------------------------------------
  public CopyableNode copy(UndoContext si)
  {
    // The copy observes the destination copy of the field that the undo context yields, not the
    // original field.
    return new DerivedItemList((CacheField)getField().getDstCopy(com.mirafen.util.StrategyCopyContext.of(si)));
  }
  

  //---------------------------------------------------------------------------
  public void copy(ArrayValue x, UndoContext si)
  {
    super.copy(x, si);
  }


  //---------------------------------------------------------------------------
  protected CacheValue getBaseItem(int index)
  {
    return getField().getItem(index);
  }


  //---------------------------------------------------------------------------
  protected CacheValue getBaseRecord(int itemIndex)
  {
    return getField().getValue(itemIndex);
  }
  
  
  //---------------------------------------------------------------------------
  protected int getNumBaseItems()
  {
    return getField().getItemCount();
  }
  

  //---------------------------------------------------------------------------
  protected CacheValue getDerivedItem(int index)
  {
    return getField().getItem(index);
  }


  //---------------------------------------------------------------------------
  protected CacheValue getDerivedRecord(int itemIndex)
  {
    return getField().getValue(itemIndex);
  }
  
  
  //---------------------------------------------------------------------------
  protected int getNumDerivedItems()
  {
    return getField().getItemCount();
  }
  

  //---------------------------------------------------------------------------
  protected CacheValue findDerivedItem(CellValue item, CellGroup group)
  {
    // Always null: no lookup by value is done here.
    return null;
  }

  
  //---------------------------------------------------------------------------
  protected void finishRead()
  {
    // A source index of 0 or less means no source field. Otherwise the source is looked up in the
    // owner, set, synced and given this field as a dependent. finishRefresh runs in both cases.
    final int sheetIndex = getSourceIndex();
    
    if (sheetIndex > 0)
    {
      CacheField source = getField().getOwner().getField2(sheetIndex);
      setSourceField(source);
      syncWith(source);
      source.getDependents().add(getField());
    }

    getField().finishRefresh();
  }
  

  //---------------------------------------------------------------------------
  protected void resetEntries(boolean resetNext)
  {
  }
  
  
  //---------------------------------------------------------------------------
  protected void resetEntries2(boolean resetNext)
  {
    CacheField field = getField();
    int n = getNumBaseItems();
    // A new array sized to the current item count replaces any earlier save.
    m_savedIndexes = new int[n];

    for (int i = 0; i < n; i++)
    {
      m_savedIndexes[i] = field.getItem(i).getLegacyNewIndex();
    }
    field.finishRefresh();
  }
  
  
  //---------------------------------------------------------------------------
  protected void restoreIndexes()
  {
    CacheField field = getField();
    int n = getNumBaseItems();
    for (int i = 0; i < n; i++)
    {
      // Needs an item count no larger than at the save in resetEntries2, since position i reads
      // m_savedIndexes[i].
      field.getItem(i).setLegacyNewIndex(m_savedIndexes[i]);
    }
  }
  
    
  //---------------------------------------------------------------------------
  protected void ungroup()
  {
  }
  

  //---------------------------------------------------------------------------
  transient int[] m_savedIndexes;
}
