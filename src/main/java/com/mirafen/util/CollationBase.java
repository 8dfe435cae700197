package com.mirafen.util;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * The character weights of one locale: which characters are letters, digits and combining marks
 * for the parsers (the parse weight of a character is its upper-case code, so that names
 * match in either case), and the weights that compare
 * text with or without regard to case and accents. A compare weight keeps the base character,
 * lower case without accents, in its low 16 bits, an upper-case flag in bit 16 and the accented
 * lower-case character above, so a mask from getCompareMask strips what a comparison ignores.
 * Subclasses name the ranges that compare by code alone and add ordering rules.
 */
public class CollationBase extends LocaleObject {
    private static final int classGroupId = nextClassGroupId();

    private static final int CASE_BIT = 1 << 16;
    private static final int ACCENT_SHIFT = 17;

    private final ArrayList<char[]> ranges = new ArrayList<>();
    /** Characters placed by the rules, with their position in the order. */
    private final HashMap<Character, Integer> order = new HashMap<>();
    private boolean initialized;

    public CollationBase() {
        super(classGroupId);
    }

    public static int getObjType() {
        return classGroupId;
    }

    /**
     * Builds the tables for the locale; later calls keep the first tables.
     */
    public void init(int localeId) {
        m_lcidUI = localeId;
        if (!initialized) {
            initialized = true;
            initRanges();
        }
    }

    /**
     * Adds the ranges and rules of the table; by default the ignorable ranges.
     */
    protected void initRanges() {
        addIgnorableRanges();
    }

    /**
     * The ranges whose characters compare by their code alone: by default the combining marks.
     */
    protected void addIgnorableRanges() {
        addRange('\u0300', '\u036f', "");
    }

    /**
     * Characters first to last compare by their code; rules then place characters of the range.
     */
    protected void addRange(char first, char last, String rules) {
        ranges.add(new char[] {first, last});
        addRules(rules);
    }

    /**
     * The characters of rules sort in the order given, after every character that no rule
     * places; a character placed twice keeps its first place.
     */
    protected void addRules(String rules) {
        for (int i = 0; i < rules.length(); i++)
            order.putIfAbsent(rules.charAt(i), order.size());
    }

    protected void addExtraRules(String rules) {
        addRules(rules);
    }

    protected void addWeights(String rules) {
        addRules(rules);
    }

    protected void addSpecialWeights(String rules) {
        addRules(rules);
    }

    private boolean inRange(char c) {
        for (char[] range : ranges)
            if (c >= range[0] && c <= range[1])
                return true;
        return false;
    }

    // ---- parse weights ----

    public short getParseWeight(char c) {
        return (short) Character.toUpperCase(c);
    }

    public boolean isLetter(short weight) {
        return Character.isLetter((char) weight);
    }

    public boolean isDigit(short weight) {
        return Character.isDigit((char) weight);
    }

    public boolean isLetterOrDigit(short weight) {
        return Character.isLetterOrDigit((char) weight);
    }

    public boolean isCombiningChar(short weight) {
        int type = Character.getType((char) weight);
        return type == Character.NON_SPACING_MARK || type == Character.COMBINING_SPACING_MARK
                || type == Character.ENCLOSING_MARK;
    }

    /**
     * Whether a sheet, book or name must be quoted in a reference: it is empty, starts with other
     * than a letter or underscore, holds other than letters, digits, underscores, periods and
     * combining marks, or reads as a cell reference such as A1 or R1C1.
     */
    public boolean needsQuotes(CharSequence name) {
        int n = name.length();
        if (n == 0)
            return true;
        char first = name.charAt(0);
        if (!isLetter(getParseWeight(first)) && first != '_')
            return true;
        for (int i = 1; i < n; i++) {
            short w = getParseWeight(name.charAt(i));
            if (!isLetterOrDigit(w) && w != '_' && w != '.' && !isCombiningChar(w))
                return true;
        }
        String s = name.toString().toUpperCase();
        return s.matches("[A-Z]{1,3}[0-9]+") || s.matches("R[0-9]*C[0-9]*");
    }

    /**
     * Whether a character of that parse weight forces a name into quotes: anything but a letter,
     * a digit, an underscore, a period or a combining mark.
     */
    public boolean needsQuotes(short weight) {
        return !isLetterOrDigit(weight) && weight != '_' && weight != '.' && !isCombiningChar(weight);
    }

    // ---- compare weights ----

    /**
     * The mask that keeps of a compare weight what a comparison regards.
     */
    public static int getCompareMask(boolean ignoreCase, boolean ignoreAccents) {
        int mask = 0xFFFF;
        if (!ignoreCase)
            mask |= CASE_BIT;
        if (!ignoreAccents)
            mask |= -1 << ACCENT_SHIFT;
        return mask;
    }

    public int getCompareWeight(char c) {
        if (inRange(c))
            return c | (c << ACCENT_SHIFT);
        char lower = Character.toLowerCase(c);
        char base = baseChar(lower);
        Integer place = order.get(base);
        int low = place != null ? 0xFFFF - order.size() + place : base;
        return low | (lower != c ? CASE_BIT : 0) | (lower << ACCENT_SHIFT);
    }

    private static char baseChar(char c) {
        if (c < 0x80)
            return c;
        String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
        return decomposed.charAt(0);
    }

    /**
     * Compares count1 chars of s1 with count2 chars of s2 by their compare weights.
     */
    public int compare(char[] s1, int count1, char[] s2, int count2, boolean ignoreCase) {
        int mask = getCompareMask(ignoreCase, false);
        for (int i = 0, n = Math.min(count1, count2); i < n; i++) {
            int w1 = getCompareWeight(s1[i]) & mask, w2 = getCompareWeight(s2[i]) & mask;
            if (w1 != w2) {
                int d = (w1 & 0xFFFF) - (w2 & 0xFFFF);
                return d != 0 ? d : Integer.compareUnsigned(w1, w2) < 0 ? -1 : 1;
            }
        }
        return count1 - count2;
    }

    public int compare(CharSequence s1, CharSequence s2, boolean ignoreCase) {
        CharBuffer a = new CharBuffer(s1), b = new CharBuffer(s2);
        return compare(a.m_chars, a.m_nLength, b.m_chars, b.m_nLength, ignoreCase);
    }
}
