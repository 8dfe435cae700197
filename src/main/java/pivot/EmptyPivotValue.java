/*
 * A pivot cache value that stands for an empty cell. It writes an empty value into a CellValue,
 * has no key, compares equal to every source and every other cache value, and sorts with priority
 * 6. Its text form is one CharBuffer made on first request and then reused.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

public class EmptyPivotValue extends CacheValue
{
  private CharBuffer buffer;

  EmptyPivotValue()
  {
  }

  @Override
  public Copyable sharedNewInstance(ComputeContext context)
  {
    return new EmptyPivotValue();
  }

  @Override
  public int compare(CopySource source)
  {
    return 0;
  }

  @Override
  protected CharBuffer getValueAsCharBuffer(CellGroup group)
  {
    // The buffer is made only on first request; later calls return the same instance.
    if (this.buffer == null)
      this.buffer = new CharBuffer();

    return this.buffer;
  }

  @Override
  protected Object getKey()
  {
    return null;
  }

  @Override
  protected void getValueInValue(CellValue value)
  {
    value.setEmpty();
  }

  @Override
  protected int getSortingPriority()
  {
    return 6;
  }

  @Override
  protected int compare(CellGroup group, CacheValue other, boolean flag1, boolean flag2)
  {
    return 0;
  }
}
