/*
 * Cache field whose items are all unique text, with no number or date values, and which keeps a
 * reference to a Formula.Field. It has no group or derived items: their counts are zero and their
 * getters return null for any index. Copies are made in two steps: sharedNewInstance builds the
 * object through the copy constructor, then sharedCopy maps the Formula.Field to its copy in the
 * same context.
 */
package pivot;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyUtil;
import com.mirafen.util.Copyable;

//-----------------------------------------------------------------------------
public class FieldRecord extends CacheField
{
  //---------------------------------------------------------------------------
  protected FieldRecord(FieldRecord    other, ComputeContext si)
  {
    // m_field stays null here until sharedCopy sets it.
    super(other, si);
  }


  //---------------------------------------------------------------------------
  protected FieldRecord(PivotCache stream)
  {
    super(stream);
    // After the stream is read, the field is flagged as holding all unique text items, with no
    // number or date values.
    setAllItems(true);
    setUniqueItems(true);
    setTextField(true);
    setNumberField(false);
    setNonDates(true);
  }
  
  
  //---------------------------------------------------------------------------
  public Copyable sharedNewInstance(ComputeContext si)
  {
    return new FieldRecord(this, si);
  }


  //---------------------------------------------------------------------------
  public void sharedCopy(CopySource n, ComputeContext si)
  {
    // n must be a FieldRecord, or the cast throws ClassCastException.
    FieldRecord other = (FieldRecord)n;
    // The base copy runs first. The layout field is then mapped to its copy in the same
    // UndoContext, so the copy points at the copied layout.
    super.sharedCopy(n, si);
    m_field = (Formula.Field)CopyUtil.getDstCopy(other.m_field, si);
  }


  //---------------------------------------------------------------------------
  protected Formula.Field getField()
  {
    return m_field;
  }
  

  //---------------------------------------------------------------------------
  protected void setField(Formula.Field field)
  {
    m_field = field;
  }
  

  //---------------------------------------------------------------------------
  protected int getGroupItemCount()
  {
    // A count of zero means the null returns of getGroupRecord and getGroupItem are never reached
    // through a valid index.
    return 0;
  }
  

  //---------------------------------------------------------------------------
  protected CacheValue getGroupRecord(int itemIndex)
  {
    return null;
  }
  

  //---------------------------------------------------------------------------
  protected CacheValue getGroupItem(int itemIndex)
  {
    return null;
  }
  

  //---------------------------------------------------------------------------
  protected int getDerivedItemCount()
  {
    // As with groups, a count of zero leaves no valid index for getDerivedRecord or
    // getDerivedItem, which both return null.
    return 0;
  }
  

  //---------------------------------------------------------------------------
  protected CacheValue getDerivedRecord(int i)
  {
    return null;
  }
  

  //---------------------------------------------------------------------------
  protected CacheValue getDerivedItem(int index)
  {
    return null;
  }
  

  //---------------------------------------------------------------------------
  private Formula.Field m_field;
}
