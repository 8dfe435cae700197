/*
 * Compares a criterion value against a cell value. Numbers, logicals and errors compare
 * numerically, and an empty criterion compares equal to anything. Text uses a collation comparator
 * unless the settings ask for case sensitivity or a partial match. In those cases compareWildcard
 * scans the pattern, where ? takes one character, * takes any run and ~ makes the next wildcard
 * literal. A result of 0 means match.
 */
package formula;

import com.mirafen.util.CellValue;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.WeightTableBase;

class WildcardCriteria extends CellValue {

    WildcardCriteria(CriteriaSettings settings) {
        this.settings = settings;
    }

    public int compare(CellValue rhs, CellGroup group) {
        int cmp;
        
        if (isNumber()) {
            cmp = Comparators.numberComparator.compare(m_nNumber, rhs.m_nNumber);
        } else if (isText()) {
            CharBuffer rhsText = null;
            // When the settings use formatted text, the cell's formatted text is compared instead
            // of its raw m_text.
            if (settings.usesFormattedText()) {
                NumberFormatBuffer nfb = new NumberFormatBuffer();
                rhs.getFormattedText(nfb, group);
                rhsText = nfb;
            } else {
                rhsText = rhs.m_text;
            }

            // The collation result is negated, reversing the sign that the comparator returns for
            // rhs's text.
            if (!settings.isCaseSensitive() && !settings.isPartialMatch()) {
                cmp = settings.getCollation().getComparator(
                        settings.getComparatorIndex()).compareToPreparsed
                        (rhsText.m_chars, rhsText.getLength(), true) * -1;
            } else {
                cmp = compareWildcard(m_text, rhsText, 0, 0, group, settings.isPartialMatch());
            }
        } else if (isLogical() || isError()) {
            // Logicals and errors compare by their stored number; equal numbers give 0.
            if (m_nNumber < rhs.m_nNumber) {
                cmp = -1;
            } else if (m_nNumber <= rhs.m_nNumber) {
                cmp = 0;
            } else {
                cmp = 1;
            }
        } else {
            // Must be 'empty'.
            cmp = 0;
        }
        return cmp;
    }

    // Supports wildcards without position indicators.
    private int compareWildcard(CharBuffer patternSB, CharBuffer textSB,
                                int cpP0, int cpS0, CellGroup group, boolean partialMatch) {
        // True while wildcards are active (not escaped by '~').
        boolean escaped = true;
        WeightTableBase wt = group.getWeightTable();

        // If pattern is empty.
        int csPLen = patternSB.m_nLength;
        int csSLen = textSB.m_nLength;
        // An empty pattern equals only empty text and is less than any other text; non-empty
        // pattern against empty text gives +1.
        if (csPLen == 0)
            return (csSLen != 0 ? -1 : 0);
        if (csSLen == 0)
            return +1;

        // Compute comparison mask.
        int mask = WeightTableBase.getCompareMask(true, false);

        int cpP = cpP0;
        int cpS = cpS0;

        do {
            // Strip case and accents as necessary (keep as ints).
            int iP = wt.getCompareWeight(patternSB.m_chars[cpP]) & mask;
            int iS = wt.getCompareWeight(textSB.m_chars[cpS]) & mask;

            // cP is the masked weight viewed as a char, so wildcard tests apply after case and
            // accent stripping, while the lookahead tests read the raw pattern characters.
            char cP = (char) iP;
            if (cP == '~' && cpP < csPLen - 1
                    && (patternSB.m_chars[cpP + 1] == '?' || patternSB.m_chars[cpP + 1] == '*')) {
                // Next pattern character matches as a literal.
                cpP++;
                // Clearing the flag makes the following ? or * compare as an ordinary character in
                // the literal branch.
                escaped = false;
            } else if (cP == '~' && cpP < csPLen - 1 && patternSB.m_chars[cpP + 1] != '?'
                    && patternSB.m_chars[cpP + 1] != '*' && patternSB.m_chars[cpP + 1] != '~') {
                // Escape before an ordinary character is skipped.
                cpP++;
            } else if (cP == '?' && escaped) {
                // An active ? consumes exactly one character of each side.
                cpP++;
                cpS++;
            } else {
                if (cP == '*' && escaped) {
                    // Any ? right after * each consume one text character, so "*?" needs at least
                    // one character.
                    while (cpP < csPLen - 1 && patternSB.m_chars[cpP + 1] == '?') {
                        cpP++;
                        cpS++;
                    }
                    // A * at the end of the pattern matches all remaining text.
                    if (cpP == csPLen - 1) {
                        return 0;
                    }

                    int nc = wt.getCompareWeight(patternSB.m_chars[cpP + 1]) & mask;
                    for (int cp2S = cpS; cp2S < csSLen; cp2S++) {
                        // Tries each text position where the next pattern character could start
                        // and recurses on the rest. For pattern "a*c" against "abc", position 1
                        // ('b') fails and position 2 ('c') recurses to 0.
                        if (
                                // If concatenated prefix matched next letter.
                                ((nc == (wt.getCompareWeight(textSB.m_chars[cp2S]) & mask))
                                        ||
                                        // Or next pattern letter is an escape.
                                        (patternSB.m_chars[cpP + 1] == '~'))
                                        && compareWildcard(patternSB, textSB, cpP + 1, cp2S,
                                        group, partialMatch) == 0
                                ) {
                            return 0;
                        }
                    }
                    // No split point made the rest match, so the star fails with 1.
                    return 1;
                }
                // A literal mismatch orders by weight: a lower pattern weight gives -1.
                if (iP != iS) {
                    if (iP <= iS) {
                        return -1;
                    }
                    return 1;
                }
                // "~~" matches a single '~' in the text, so the second tilde is skipped after the
                // first one matched.
                if (cP == '~' && cpP < csPLen - 1 && patternSB.m_chars[cpP + 1] == '~') {
                    cpP++;
                }
                cpP++;
                cpS++;
                escaped = true;
            }
            // Once the pattern ends, remaining text still matches under partialMatch: "ab" against
            // "abc" gives 0 with it and -1 without.
            if (cpP == csPLen) {
                if (cpS == csSLen || partialMatch) {
                    return 0;
                }
                return -1;
            }
        } while (cpS != csSLen);
        // The text ran out first; only a lone, active * left in the pattern still matches, so "a?"
        // against "a" gives 1.
        if (cpP == csPLen - 1 &&
                (((char) (wt.getCompareWeight(patternSB.m_chars[cpP]) & mask)) == '*') &&
                escaped) {
            return 0;
        }
        return 1;
    }

    private CriteriaSettings settings;

}
