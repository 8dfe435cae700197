package pivot;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.PF;

/**
 * Rules compare fields by reference, not by name or index.
 */
public interface PivotField extends PF {
    boolean isDeleted();
    CharBuffer getName();
    PivotItem getAbstractItem(int index);

    /**
     * The data field, a summary of a data field, or a calculated field are not plain fields of
     * the source.
     */
    boolean isDataField();

    boolean isSummary();

    boolean isCalculated();

    /**
     * The copy of this field in the copy the context carries out.
     */
    Object getDstCopy(com.mirafen.util.ComputeContext context);

    /**
     * The fields of a range or a cache, found by name.
     */
    class Array extends com.mirafen.util.Array {
        public Array() {
            super(PivotField.class);
        }

        public PivotField get(int index) {
            return (PivotField) getObject(index);
        }

        /**
         * The position of the field named name, ignoring case, or -1.
         */
        public int indexOf(CharBuffer name) {
            for (int i = 0; i < getSize(); i++) {
                CharBuffer n = get(i).getName();
                if (n != null && name != null && n.toString().equalsIgnoreCase(name.toString()))
                    return i;
            }
            return -1;
        }

        public void setNewIndexToUnused() {
            for (int i = 0; i < getSize(); i++)
                ((com.mirafen.util.ArrayUtil) get(i)).setUnusedIndexFlag();
        }

        public void setNewIndexToIdentity() {
            for (int i = 0; i < getSize(); i++)
                ((com.mirafen.util.ArrayUtil) get(i)).setNewIndex(i);
        }

        /**
         * Ends the life of the fields held, as a range that dies lets go of them, and empties the
         * list.
         */
        public void dispose() {
            for (int i = 0; i < getSize(); i++)
                ((com.mirafen.util.SharedObject) get(i)).clear();
            clear();
        }
    }
}
