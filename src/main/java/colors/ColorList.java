package colors;

/**
 * A list of ARGB colors, each with a use count. A unique list holds each color once: adding a
 * color that is already there counts one more use of it. A sorted list keeps its colors in
 * ascending order and finds them by binary search.
 */
public class ColorList
{
    private int[] colors;
    private int[] frequencies;
    private int size;
    private final boolean unique;
    private boolean sorted;
    private final boolean countFrequency;

    /**
     * @param initial colors to start with, or null
     * @param unique whether each color is held once
     * @param sorted whether the colors are kept in ascending order
     * @param countFrequency whether adding a color that is held counts a use of it
     */
    public ColorList(int[] initial, boolean unique, boolean sorted, boolean countFrequency)
    {
        this.unique = unique;
        this.countFrequency = countFrequency;
        int capacity = initial != null ? Math.max(initial.length, 16) : 16;
        colors = new int[capacity];
        frequencies = new int[capacity];
        if (initial != null)
            for (int color : initial)
                add(color);
        setSorted(sorted);
    }

    public int getSize()
    {
        return size;
    }

    public int get(int pos)
    {
        if (pos < 0 || pos >= size)
            throw new IndexOutOfBoundsException(Integer.toString(pos));
        return colors[pos];
    }

    /** Replaces the color at a position. */
    public void put(int pos, int color)
    {
        if (pos < 0 || pos >= size)
            throw new IndexOutOfBoundsException(Integer.toString(pos));
        colors[pos] = color;
    }

    /** The colors as an array of their own, as long as the list. */
    public int[] getArray()
    {
        int[] array = new int[size];
        System.arraycopy(colors, 0, array, 0, size);
        return array;
    }

    /** Frees the room past the last color. */
    public void shrink()
    {
        if (colors.length > size) {
            int[] c = new int[size];
            int[] f = new int[size];
            System.arraycopy(colors, 0, c, 0, size);
            System.arraycopy(frequencies, 0, f, 0, size);
            colors = c;
            frequencies = f;
        }
    }

    /** The position of the color, or a negative number if it is not in the list. */
    public int find(int color)
    {
        if (sorted) {
            int low = 0;
            int high = size - 1;
            while (low <= high) {
                int mid = (low + high) >>> 1;
                if (colors[mid] < color)
                    low = mid + 1;
                else if (colors[mid] > color)
                    high = mid - 1;
                else
                    return mid;
            }
            return -(low + 1);
        }
        for (int i = 0; i < size; i++)
            if (colors[i] == color)
                return i;
        return -1;
    }

    /**
     * Adds a color and returns its position. A unique list that holds the color already
     * returns its position, counting one more use.
     */
    public int add(int color)
    {
        int pos = unique || sorted ? find(color) : -1;
        if (pos >= 0 && unique) {
            if (countFrequency)
                frequencies[pos]++;
            return pos;
        }
        int insertAt = sorted ? (pos >= 0 ? pos : -(pos + 1)) : size;
        if (size == colors.length) {
            int capacity = Math.max(16, size * 2);
            int[] c = new int[capacity];
            int[] f = new int[capacity];
            System.arraycopy(colors, 0, c, 0, size);
            System.arraycopy(frequencies, 0, f, 0, size);
            colors = c;
            frequencies = f;
        }
        System.arraycopy(colors, insertAt, colors, insertAt + 1, size - insertAt);
        System.arraycopy(frequencies, insertAt, frequencies, insertAt + 1, size - insertAt);
        colors[insertAt] = color;
        frequencies[insertAt] = 1;
        size++;
        return insertAt;
    }

    public void removePos(int pos)
    {
        if (pos < 0 || pos >= size)
            throw new IndexOutOfBoundsException(Integer.toString(pos));
        System.arraycopy(colors, pos + 1, colors, pos, size - pos - 1);
        System.arraycopy(frequencies, pos + 1, frequencies, pos, size - pos - 1);
        size--;
    }

    public int getFrequency(int pos)
    {
        return frequencies[pos];
    }

    public void setFrequency(int pos, int frequency)
    {
        frequencies[pos] = frequency;
    }

    public void increaseFrequency(int pos)
    {
        frequencies[pos]++;
    }

    /** Turning sorting on sorts the colors, each keeping its use count. */
    public void setSorted(boolean sorted)
    {
        if (sorted && !this.sorted) {
            for (int i = 1; i < size; i++) {
                int c = colors[i];
                int f = frequencies[i];
                int j = i - 1;
                while (j >= 0 && colors[j] > c) {
                    colors[j + 1] = colors[j];
                    frequencies[j + 1] = frequencies[j];
                    j--;
                }
                colors[j + 1] = c;
                frequencies[j + 1] = f;
            }
        }
        this.sorted = sorted;
    }
}
