/*
 * Parses one criterion argument into an operator, a comparison value and, for text, a wildcard
 * pattern, then tests cells against that state in matches. An instance is reused: setCriteria
 * resets the operator and pattern on each call, so it must run before matches. Text that reads as
 * a number becomes a number criterion, so ">=5" gives op ">=" and value 5. A cell of another kind
 * than the criterion matches only under "<>".
 */
package app.formula;

import com.mirafen.ss.SheetCell;
import com.mirafen.util.CellValue;
import com.mirafen.util.CellGroup;

/**
 * Tests cells against one criterion of SUMIFS, COUNTIFS and the like: a value, or text with an
 * optional comparison (=, <>, <, >, <=, >=) before it. Text criteria ignore case, and with = or
 * no comparison the wildcards ? (one character) and * (any run) apply, ~ making the next one
 * literal.
 */
public class CriteriaMatcher
{
    private final CellGroup group;
    private final CellValue value = new CellValue();
    private String op = "=";
    private String pattern;

    public CriteriaMatcher(CellGroup group)
    {
        this.group = group;
    }

    public void setCriteria(Argument criteria)
    {
        op = "=";
        pattern = null;
        value.copy((CellValue) criteria);
        if (!criteria.isText())
            return;
        String text = criteria.m_text.toString();
        // Two-character prefixes are tried before "=", "<" and ">", so "<=5" is not read as "<"
        // followed by "=5".
        for (String prefix : new String[] {"<>", "<=", ">=", "=", "<", ">"})
        {
            if (text.startsWith(prefix))
            {
                op = prefix;
                text = text.substring(prefix.length());
                break;
            }
        }
        CellValue number = new CellValue();
        // An empty remainder, as from "=" alone, stays text with an empty pattern, which matches
        // only empty cells.
        if (!text.isEmpty() && number.stringToNumber(group, text, null))
            value.copy(number);
        else
        {
            // The remainder is kept both as the text value and as the pattern; "<>a*" gives op
            // "<>" and pattern "a*".
            value.setValue(text);
            pattern = text;
        }
    }

    /**
     * Whether the cell meets the criterion; a missing cell is empty. With lotus set, empty cells
     * count as 0 against number criteria.
     */
    public boolean matches(SheetCell cell, boolean lotus)
    {
        CellValue v = new CellValue();
        if (cell != null)
            v.copy(cell);
        if (v.isEmpty() && lotus && value.isNumber())
            v.setValue(0.0);
        int cmp;
        if (value.isNumber())
        {
            // A text or empty cell against a number criterion fails ">5" but passes "<>5".
            if (!v.isNumber())
                return op.equals("<>");
            cmp = Double.compare(v.m_nNumber, value.m_nNumber);
        }
        else if (value.isText())
        {
            if (pattern.isEmpty() && op.equals("="))
                return v.isEmpty();
            if (!v.isText())
                return op.equals("<>");
            String text = v.m_text.toString();
            // Only "=" and "<>" use wildcards; the other operators compare text order without
            // regard to case, taking ? and * literally.
            if (op.equals("=") || op.equals("<>"))
            {
                boolean match = wildcard(pattern.toUpperCase(), 0, text.toUpperCase(), 0);
                return op.equals("=") == match;
            }
            cmp = text.compareToIgnoreCase(pattern);
        }
        else if (value.isLogical() || value.isError())
        {
            // Logical and error values compare by m_nNumber only once their types agree.
            if (v.getType() != value.getType())
                return op.equals("<>");
            cmp = Double.compare(v.m_nNumber, value.m_nNumber);
        }
        else
            return v.isEmpty();
        // The default case covers "=".
        switch (op)
        {
            case "<>":
                return cmp != 0;
            case "<":
                return cmp < 0;
            case ">":
                return cmp > 0;
            case "<=":
                return cmp <= 0;
            case ">=":
                return cmp >= 0;
            default:
                return cmp == 0;
        }
    }

    /**
     * Whether the text matches the pattern's ? * ~ wildcards, without regard to case.
     */
    static boolean matchesWildcards(String pattern, String text)
    {
        return wildcard(pattern.toUpperCase(), 0, text.toUpperCase(), 0);
    }

    /**
     * Recursive matcher, where i indexes the upper-cased pattern and j the text.
     */
    private static boolean wildcard(String p, int i, String s, int j)
    {
        while (i < p.length())
        {
            char c = p.charAt(i);
            // A trailing ~ has nothing to escape, so it falls to the last branch and matches a
            // literal ~.
            if (c == '~' && i + 1 < p.length())
            {
                if (j >= s.length() || s.charAt(j) != p.charAt(i + 1))
                    return false;
                i += 2;
                j++;
            }
            else if (c == '*')
            {
                // A star tries every run, from empty up to the rest of the text; "A*C" against
                // "ABC" fails at k=1 and succeeds at k=2.
                for (int k = j; k <= s.length(); k++)
                    if (wildcard(p, i + 1, s, k))
                        return true;
                return false;
            }
            else
            {
                if (j >= s.length() || (c != '?' && c != s.charAt(j)))
                    return false;
                i++;
                j++;
            }
        }
        // The text must be used up as well, so "A?" does not match "ABC".
        return j == s.length();
    }
}
