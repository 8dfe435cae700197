/*
 * Checks that makeLocaleID packs a language and a country into one int, which getLanguage and
 * getCountry read back. It also covers the regional and code-page queries on such ids, and the
 * numbered argument slots of LocalizedResources.formatString.
 */
package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class LocaleUtilsTest
{
    @Test
    void packsLanguageAndCountryIntoTheLocaleId()
    {
        int enUS = LocaleUtils.makeLocaleID("en", "US", (short) 0);
        assertEquals(1415342, enUS);
        assertEquals("en", LocaleUtils.getLanguage(enUS));
        assertEquals("US", LocaleUtils.getCountry(enUS));
        // the country bits that the file encryption checks for France
        assertEquals(430080, LocaleUtils.makeLocaleID("fr", "FR", (short) 0) & 0x3ff800);
        assertTrue(LocaleUtils.isKindOfRegionalLocale(enUS));
        // With an empty country the id does not count as regional.
        assertFalse(LocaleUtils.isKindOfRegionalLocale(LocaleUtils.makeLocaleID("de", "", (short) 0)));
        assertEquals(932, LocaleUtils.getCodePage(LocaleUtils.makeLocaleID("ja", "JP", (short) 0)));
    }

    @Test
    void resourceTextsTakeArgumentsInPlaceOfPercentNumbers()
    {
        assertEquals("Sheet3", LocalizedResources.formatString("Sheet%1", new String[] { "3" }));
        // %2 and %1 may appear in any order, and a '%' not followed by a digit stays as plain
        // text.
        assertEquals("b-a 100%", LocalizedResources.formatString("%2-%1 100%", new String[] { "a", "b" }));
    }
}
