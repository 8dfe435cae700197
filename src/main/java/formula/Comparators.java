package formula;

import com.mirafen.util.CollationBase;

/**
 * The comparators that criteria use: one for numbers, and per text criterion one that holds the
 * criterion's text, preparsed once and compared with many cells.
 */
public class Comparators {
    public static final NumberComparator numberComparator = new NumberComparator();

    public static class NumberComparator {
        public int compare(double lhs, double rhs) {
            return lhs < rhs ? -1 : lhs > rhs ? 1 : 0;
        }
    }

    public static class TextComparator {
        TextComparator(CollationBase collation) {
            this.collation = collation;
        }

        /**
         * Keeps the first length chars of text as the criterion; true when there is one.
         */
        public boolean preparse(char[] text, int length, boolean ignoreCase) {
            this.text = text.clone();
            this.length = length;
            this.ignoreCase = ignoreCase;
            return length > 0;
        }

        /**
         * Compares the first length chars of other with the preparsed criterion.
         */
        public int compareToPreparsed(char[] other, int length, boolean ignoreCase) {
            int cmp = collation.compare(other, length, text, this.length, ignoreCase && this.ignoreCase);
            return cmp < 0 ? -1 : cmp > 0 ? 1 : 0;
        }

        private final CollationBase collation;
        private char[] text = new char[0];
        private int length;
        private boolean ignoreCase = true;
    }

    public Comparators(CollationBase collation) {
        this.collation = collation;
    }

    /**
     * Adds a comparator for a text criterion and returns its index.
     */
    public int addComparator(char[] text, int length) {
        TextComparator comparator = new TextComparator(collation);
        comparator.preparse(text, length, true);
        TextComparator[] grown = java.util.Arrays.copyOf(comparators, comparators.length + 1);
        grown[comparators.length] = comparator;
        comparators = grown;
        return comparators.length - 1;
    }

    public TextComparator getComparator(int index) {
        return comparators[index];
    }

    private final CollationBase collation;
    private TextComparator[] comparators = new TextComparator[0];
}
