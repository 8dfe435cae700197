/*
 * Checks the comparison flags of StringUtil.equals and isNullOrEmpty. It also checks the comma
 * tokenizer, which keeps commas and backslash-escaped quotes inside quoted items.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

class StringUtilTest
{
    @Test
    void comparesWithTrimCaseAndNullRules()
    {
        // The third argument trims and the fourth ignores case, as the three cases here show.
        assertTrue(StringUtil.equals(" Sum ", "sum", true, true));
        assertFalse(StringUtil.equals(" Sum ", "sum", false, true));
        assertFalse(StringUtil.equals("Sum", "sum", true, false));
        // The fifth argument lets null equal a string that trims to empty.
        assertTrue(StringUtil.equals(null, "  ", true, false, true));
        assertFalse(StringUtil.equals(null, "  ", true, false, false));
        // The flag decides whether blanks count as empty.
        assertTrue(StringUtil.isNullOrEmpty("   ", true));
        assertFalse(StringUtil.isNullOrEmpty("   ", false));
    }

    @Test
    void splitsCommaListsKeepingQuotedCommas()
    {
        List<Object> parts = Collections.list(new StringUtil.SimpleCommaDelimitedTokenizer("a,\"b,c\",\"d\\\"e\","));
        // A trailing comma yields a final empty item, and a backslash escapes a quote inside
        // quotes.
        assertEquals(List.of("a", "b,c", "d\"e", ""), parts);
        assertFalse(new StringUtil.SimpleCommaDelimitedTokenizer("").hasMoreElements());
    }
}
