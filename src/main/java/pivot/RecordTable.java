/*
 * Keeps PivotLine records in a fixed table of 1000 buckets, chosen by each record's long address,
 * and answers membership and lookup for them. Add, contains and find all pass the address through
 * hashIndex, which also raises a shared overflow flag. While that flag is set, an address match is
 * not enough: contains also compares record contents, and find also compares item references.
 * Clear empties every bucket and lowers the flag again. The nested iterator walks the buckets in
 * index order and skips empty ones.
 */
package pivot;

import com.mirafen.util.Array;
import com.mirafen.util.StrategyCopyable;

public class RecordTable extends Array {
    public RecordTable() {
        super(PivotLine.Array.class);
        // 1000 buckets, matching the 0 to 999 range hashIndex returns.
        setSize(1000, true);
    }

    /**
     * Copying the table through the shared-copy path is not supported.
     */
    @Override
    public final StrategyCopyable newInstance(com.mirafen.util.StrategyCopyContext cxt) {
        throw new UnsupportedOperationException();
    }
    /**
     * Copying contents in from another item throws as well.
     */
    @Override
    protected void copyFromItem(com.mirafen.util.CopyItem source, com.mirafen.util.StrategyCopyContext cxt, boolean array) {
        throw new UnsupportedOperationException();
    }
    /**
     * Keeps buckets as a typed view of the array the base class stores.
     */
    @Override
    protected void setObjects(Object[] objs) {
        super.setObjects(objs);
        buckets= (PivotLine.Array[]) objs;
    }

    private boolean overflowed;

    // out-of-range keys switch lookups to a full record comparison
    private int hashIndex(long key) {
        // Once set, the flag stays until clear(), so every later lookup compares record contents
        // too.
        if (!overflowed && (key < 0 || key > 10000000000000L)) 
            overflowed= true;
        // The remainder keeps the key's sign, so it is folded to positive: 12345 gives 345, -7
        // gives 7.
        int hash = (int) (key % 1000);
        return (hash >= 0) ? hash : -hash;        
    }

    /**
     * Contains hashes the address first, so a key that raises the overflow flag is already checked
     * by contents before it is stored.
     */
    public boolean add(PivotLine item) {
        // Duplicates are rejected, returning false.
        if (contains(item)) 
            return false;
        int hash = hashIndex(item.getAddress());
        // Bucket arrays are made only when a bucket gets its first record.
        if (buckets[hash] == null)
            buckets[hash] = new PivotLine.Array();
        buckets[hash].add(item);
        return true;
    }

    @Override
    public void clear() {
        // Buckets are emptied but stay allocated, so the table keeps its 1000 slots and size then
        // returns 0.
        for (int i = getSize(); --i >= 0; ) {
            PivotLine.Array item = buckets[i];
            if (item != null) 
                item.clear();
        }
        overflowed= false;
    }
    
    public boolean contains(PivotLine item) {
        int hash = hashIndex(item.getAddress());
        PivotLine.Array a = buckets[hash];
        if (a != null) {
            // Buckets are scanned from the last record back.
            for (int i = a.getSize(); --i >= 0; ) 
                if (item.getAddress() == a.getItem(i).getAddress()
                        && (!overflowed || sameRecord(item, a.getItem(i))))
                    return true;
        }
        return false;
    }
    
    /**
     * Equal when count, type and detail flag agree and each slot holds null in both or items with
     * the same legacy index.
     */
    private static boolean sameRecord(PivotLine item1, PivotLine item2) {
        // Items are compared by legacy index rather than by reference.
        if ((item1.getDataCount() == item2.getDataCount())
                && (item1.getType() == item2.getType())
                && (item1.isDetailOnly() == item2.isDetailOnly())) {
            for (int i = 0; i < item1.getDataCount(); i++) {
                PivotItem sitem1 = item1.getItem(i);
                PivotItem sitem2 = item2.getItem(i);
                if (sitem1 != null) {
                    if (sitem2 == null)
                        return false;
                    if (sitem1.getLegacyNewIndex() != sitem2.getLegacyNewIndex())
                        return false;
                }
                else if (sitem2 != null)
                    return false;
            }            
            return true;
        }
        return false;
    }
    
    /**
     * Before overflow, the first address match found from the end of the bucket is returned, and
     * count, type, lineItem and record are ignored; after overflow, lineItem must equal the stored
     * record's isNullBased.
     */
    public PivotLine find(long address, int count, short type, 
            boolean lineItem, PivotLine.Record record) {
        int hash = hashIndex(address);
        PivotLine.Array a = buckets[hash];
        if (a != null) {
            for (int i = a.getSize(); --i >= 0; ) {
                PivotLine item = a.getItem(i);
                if (item.getAddress() == address) {
                	// After overflow only ItemRef entries of the record are checked, by reference;
                	// other entries are not compared.
                	if (overflowed) {
                		if (item.getDataCount() == count
                				&& item.getType() == type
                				&& lineItem == item.isNullBased()) {
                			int j= 0;
                			for (; j < count; j++) {
                				PivotItem it= record.getItem(j);
                				if ((it instanceof ItemRef) 
                						&& it != item.getItem(j))
                					break;
                			}
                			// j reaches count only when every ItemRef entry of the record is the
                			// very item stored in the same slot.
                			if (j >= count)
                				return item;
                		}
                	}
                    else
                    	return item;
                }
            }
        }
        return null;
    }

    @Override
    public java.util.Iterator iterator() {
        return new Iterator();
    }

    /**
     * Walks all 1000 buckets on each call; the count is not cached.
     */
    public int size() {
        int s= 0;
        for (int i = getSize(); --i >= 0; ) {
            PivotLine.Array item = buckets[i];
            if (item != null) 
                s+= item.getSize();
        }
        return s;
    }

    /**
     * Next must only be called while hasNext is true; the position is bucket i, entry j.
     */
    public class Iterator implements java.util.Iterator {
        private PivotLine nextRecord= null, current= null;
        private int i, j= 0;

        /**
         * If every bucket is empty, nextRecord stays null and hasNext is false from the start.
         */
        protected Iterator() {
            for (i= 0; i < buckets.length; i++) 
                if (buckets[i] != null && buckets[i].getSize() > 0) {
                    nextRecord= buckets[i].getItem(j);
                    break;
                }
        }

        public Object next() {
            current= nextRecord;
            // Steps to the next entry of the current bucket; past its end, j resets to 0 and the
            // loop moves on to the next non-empty bucket.
            nextRecord= ++j < buckets[i].getSize() ? buckets[i].getItem(j) : null;
            if (nextRecord == null) {
                j= 0;
                while (++i < buckets.length) 
                    if (buckets[i] != null && buckets[i].getSize() > 0) {
                        nextRecord= buckets[i].getItem(j);
                        break;
                    }
            }
            return current;
        }
        
        public boolean hasNext() {
            return nextRecord != null;
        }

        /**
         * Records cannot be removed through the iterator.
         */
        public void remove() {
            throw new UnsupportedOperationException();
        }            
    }
        
    private PivotLine.Array[] buckets;
}
