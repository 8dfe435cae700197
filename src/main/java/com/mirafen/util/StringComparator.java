package com.mirafen.util;

/**
 * Compares and hashes text by the compare weights of a locale's weight table.
 */
public class StringComparator implements StringComparison
{
    private final WeightTableBase weightTable;
    /** The criterion text that preparse keeps, and how it is to be compared. */
    private char[] criterion = new char[0];
    private boolean criterionIgnoresCase = true;

    public StringComparator(WeightTableBase weightTable)
    {
        this.weightTable = weightTable;
    }

    public int compare(char[] s1, int count1, char[] s2, int count2, boolean ignoreCase)
    {
        return weightTable.compare(s1, count1, s2, count2, ignoreCase);
    }

    /**
     * Keeps the criterion text; true when it holds wildcards (? or *, a ~ taking the next
     * character literally), so it matches text only and never a number.
     */
    public boolean preparse(char[] text, int length, boolean ignoreCase)
    {
        criterion = java.util.Arrays.copyOf(text, length);
        criterionIgnoresCase = ignoreCase;
        for (int i = 0; i < length; i++) {
            if (text[i] == '~')
                i++;
            else if (text[i] == '?' || text[i] == '*')
                return true;
        }
        return false;
    }

    /**
     * A hash that agrees with compare ignoring case: texts that compare equal hash alike.
     */
    public int hashCode(char[] chars, int count)
    {
        int mask = WeightTableBase.getCompareMask(true, false);
        int h = 0;
        for (int i = 0; i < count; i++)
            h = 31 * h + (weightTable.getCompareWeight(chars[i]) & mask);
        return h;
    }
}
