/*
 * A cache value backed by a string held in a CharBuffer, which serves at once as its key, its
 * value and its basis for ordering. Items sort with priority 2, and compare(CopySource) places
 * strings after number items and before every other kind. sharedNewInstance builds a new item
 * through the copy constructor, and sharedCopy carries the calculated flag across before the base
 * state. The nested Hashtable adapts java.util.Hashtable so that CharBuffer keys are wrapped in
 * HashKey, whose hash and equality both come from a supplied StringComparator.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.StringComparator;

public class StringSharedItem extends CacheValue
{

  /**
   * A new item built from a key always starts out not calculated.
   */
  StringSharedItem(final CharBuffer key)
  {
    compare = new CharBuffer(key);
    calculated = false;
  }

  StringSharedItem(final StringSharedItem sourceItem, final ComputeContext undoContext)
  {
    super(sourceItem, undoContext);
    compare = new CharBuffer(sourceItem.compare);
  }

  /**
   * Creates a copy of this item.
   */
  public Copyable sharedNewInstance(final ComputeContext undoContext)
  {
    return new StringSharedItem(this, undoContext);
  }

  /**
   * Copies the calculated flag and the base state from 'objSource'.
   */
  public void sharedCopy(final CopySource objSource, final ComputeContext undoContext)
  {
    // objSource must be a StringSharedItem; any other type makes this cast throw
    // ClassCastException.
    final StringSharedItem source = (StringSharedItem) objSource;
    calculated = source.calculated;

    super.sharedCopy(objSource, undoContext);

  }


  protected Object getKey()
  {
    return compare;
  }

  /**
    * Compares this item with 'otherItem'.
    * @param otherItem the item to compare this object with.
    * @return the string comparison for another string item, 1 for a number item, -1 otherwise.
    */
  public int compare(final CopySource otherItem)
  {
    if ( otherItem instanceof StringSharedItem )
    {
      final StringSharedItem value = (StringSharedItem) otherItem;
      // Between two string items, the order is whatever CharBuffer comparison returns for their
      // buffers.
      return compare.compare(value.compare);
    }
    else
      if ( otherItem instanceof NumberItem)
        return 1;
      else
        return -1;
  }

  protected CharBuffer getValueAsCharBuffer(final CellGroup group)
  {
    return compare;
  }

  protected CharBuffer getCharBuffer()
  {
    return compare;
  }

  protected void getValueInValue(final CellValue value)
  {
    value.setCharBuffer(compare);
  }

  protected int getSortingPriority()
  {
    return 2;
  }

  protected int compare(final CellGroup keys, final CacheValue refItem, final boolean withNulls , final boolean caseIsRelevant)
  {
    // refItem must be a StringSharedItem; the key group and the case flag are passed through to
    // the buffer comparison.
    final StringSharedItem s = (StringSharedItem) refItem;
    return this.compare.compare(keys, s.compare, caseIsRelevant);
  }

  /**
   * Returns true if this item is marked as calculated.
   */
  public boolean isCalculated()
  {
    return calculated;
  }
  protected void setCalculated(final boolean value)
  {
    calculated = value;
  }

  // wraps a CharBuffer so that hashing and equality use the given comparator
  private static class HashKey
  {
    private final CharBuffer buffer;
    /**
     * Computed once in the constructor from this key's own buffer, using the same comparator that
     * equals uses.
     */
    private final int hashValue;

    public boolean equals(final Object o)
    {
      final HashKey key = (HashKey) o;
      // Equality is decided by the comparator, so keys it treats as equal also share a hash value
      // from that comparator.
      final int i = compare.compare(buffer.m_chars, buffer.m_nLength, key.buffer.m_chars, key.buffer.m_nLength, true);
      return ( i == 0 );
    }

    public int hashCode()
    {
      return hashValue;
    }

    protected HashKey(final CharBuffer buffer, final StringComparator compare)
    {
      this.buffer = new CharBuffer(buffer);
      this.compare = compare;
      hashValue = compare.hashCode( this.buffer.m_chars, this.buffer.m_nLength );
    }

    private final StringComparator compare;
  }

  /**
   * A Map whose key-taking methods wrap each key in a HashKey, which means keys must be
   * CharBuffers. keySet and entrySet return the HashKey wrappers rather than the original buffers.
   */
  public static class Hashtable implements java.util.Map
  {

    public void clear()
    {
      table.clear();
    }

    public boolean containsKey(final java.lang.Object key)
    {
      return table.containsKey(wrapKey(key));
    }

    public boolean containsValue(final java.lang.Object value)
    {
      return table.containsValue(value);
    }

    public java.util.Set entrySet()
    {
      return table.entrySet();
    }

    public Object get(final java.lang.Object object)
    {
      return table.get(wrapKey(object));
    }

    public boolean isEmpty()
    {
      return table.isEmpty();
    }

    public java.util.Set keySet()
    {
      return table.keySet();
    }

    public java.lang.Object put(final java.lang.Object object, final java.lang.Object object1)
    {
      return table.put(wrapKey(object), object1);
    }

    public void putAll(final java.util.Map map)
    {
      table.putAll(map);
    }

    public java.lang.Object remove(final java.lang.Object object)
    {
      return table.remove(wrapKey(object));
    }

    public int size()
    {
      return table.size();
    }

    public java.util.Collection values()
    {
      return table.values();
    }

    /**
     * A key that is not a CharBuffer throws ClassCastException. Each call builds a new wrapper, so
     * lookups succeed through equals and hashCode rather than identity.
     */
    private final Object wrapKey(final Object o)
    {
      return new HashKey((CharBuffer) o, compare);
    }

    Hashtable(final StringComparator compare, final int initialSize)
    {
      this.compare = compare;
      // initialSize is passed straight through as the capacity of the backing table.
      table = new java.util.Hashtable( initialSize );
    }
    private final java.util.Hashtable table;
    private final StringComparator compare;
  }

  /**
   * This one buffer serves as the item's key, its value and its comparison basis.
   */
  private final CharBuffer compare;
  private boolean calculated;
}
