package util;

/**
 * A growable list of ints, as the filter code counts its values with it: realloc reserves room,
 * add appends, shrink frees the room past the last entry, and getArray hands the entries out.
 */
public class ColorTable
{
    private int[] values = new int[0];
    private int size;

    public ColorTable()
    {
    }

    /**
     * Makes room for capacity entries; the entries held are kept, and a capacity below the
     * number held keeps them all.
     */
    public void realloc(int capacity)
    {
        int[] grown = new int[Math.max(capacity, size)];
        System.arraycopy(values, 0, grown, 0, size);
        values = grown;
    }

    /**
     * Appends value and returns its position.
     */
    public int add(int value)
    {
        if (size == values.length)
            realloc(Math.max(16, size * 2));
        values[size] = value;
        return size++;
    }

    public int getSize()
    {
        return size;
    }

    /**
     * Frees the room past the last entry.
     */
    public void shrink()
    {
        if (values.length > size)
            realloc(size);
    }

    /**
     * The entries, in an array of their own as long as the list.
     */
    public int[] getArray()
    {
        int[] array = new int[size];
        System.arraycopy(values, 0, array, 0, size);
        return array;
    }
}
