package formula;

/**
 * How text criteria match: case sensitive or not, whole text or a prefix, against the stored or
 * the formatted text, and with which comparator when wildcards play no part.
 */
public class CriteriaSettings {
    public CriteriaSettings(Comparators collation, int comparatorIndex, boolean caseSensitive,
                            boolean partialMatch, boolean formattedText) {
        this.collation = collation;
        this.comparatorIndex = comparatorIndex;
        this.caseSensitive = caseSensitive;
        this.partialMatch = partialMatch;
        this.formattedText = formattedText;
    }

    public boolean usesFormattedText() {
        return formattedText;
    }

    public boolean isCaseSensitive() {
        return caseSensitive;
    }

    public boolean isPartialMatch() {
        return partialMatch;
    }

    public Comparators getCollation() {
        return collation;
    }

    public int getComparatorIndex() {
        return comparatorIndex;
    }

    private final Comparators collation;
    private final int comparatorIndex;
    private final boolean caseSensitive;
    private final boolean partialMatch;
    private final boolean formattedText;
}
