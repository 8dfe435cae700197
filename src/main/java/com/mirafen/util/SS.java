package com.mirafen.util;

public class SS extends CollationTable {
    
    @Override
    protected void addRangesAndRules() {
        addCharRange((char) 0, (char) 0x36f,  ""); // combining
        addCharRange((char) 0x1e00, (char) 0x1eff, ""); // latin extended additional

        // 0x2000-0x206f	General Punctuation
        // 0x2070-0x209f	Superscripts and Subscripts
        // 0x20a0-0x20cf	Currency Symbols
        // 0x20d0-0x20ff	Combining Diacritical Marks

        // 0x2100-0x214f	Letterlike Symbols
        // 0x2150-0x218f	Number Forms
        // 0x2190-0x21ff	Arrows
        // 0x2200-0x22ff	Mathematical Operators
        // 0x2300-0x23ff	Miscellaneous Technical
        // 0x2400-0x243f	Control Pictures
        // 0x2440-0x245f	Optical Character Recognition
        // 0x2460-0x24ff	Enclosed Alphanumerics
        // 0x2500-0x257f	Box Drawing
        // 0x2580-0x259f	Block Elements
        // 0x25a0-0x25ff	Geometric Shapes
        // 0x2600-0x26ff	Miscellaneous Symbols

        addCharRange((char) 0x2000, (char) 0x267f,  ""); // 0x2000-0x267f symbols

        // 0x2700-0x27bf	Dingbats
        // 0x27c0-0x27ef	Miscellaneous Mathematical Symbols-A
        // 0x27f0-0x27ff	Supplemental Arrows-A
        // 0x2800-0x28ff	Braille Patterns
        // 0x2900-0x293f	Supplemental Arrows-B
        // 0x2940-0x29ff	Miscellaneous Mathematical Symbols-B
        // 0x2a00-0x2aff	Supplemental Mathematical Operators

        addCharRange((char) 0x2700, (char) 0x27bf,  ""); // 0x2700-0x27bf symbols

        addCharRange((char) 0x2800, (char) 0x28ff,  ""); // 0x2800-0x28ff Braille Patterns

        addCharRange((char) 0xfb00, (char) 0xfb4f,  ""); // Alphabetic Presentation Forms
        // 0xfb50-0xfdff		Arabic Presentation Forms-A
        // 0xfe00-0xfe0f		Variation Selectors
        // 0xfe20-0xfe2f		Combining Half Marks
        // 0xfe30-0xfe4f		CJK Compatibility Forms
        // 0xfe50-0xfe6f		Small Form Variants
        // 0xfe70-0xfeff		Arabic Presentation Forms-B
        // 0xfff0-0xffff		Specials

        addCharRange((char) 0xfe20, (char) 0xfe2f,  ""); // Combining Half Marks

        addCharRange((char) 0xfe50, (char) 0xfe6f,  ""); // Small Form Variants

        addCharRange((char) 0xff00, (char) 0xffef,  ""); // Half/full width forms

        addWeightRules("");
        
        addSpecialWeightRules("");
    }

    /**
     * Get a Table of character weights for an instance of {@link WorkbookGroup},
     * for its UI locale.
     */
    public static SS getWeightTable(WorkbookGroup workbook) {
        return getWeightTable(workbook, (workbook != null) ? workbook.getUILocale() : 0);
    }
    /**
     * Get a Table of character weights for an instance of {@link WorkbookGroup},
     * for a specified locale.
     */
    public static SS getWeightTable(WorkbookGroup workbook, int locale) {
        SS stringTable = null;
        if (locale == 0)
            locale = LocaleTools.getDefault();

        if (!LocaleTools.isKindOfRegionalLocale(locale))
            locale = 1415342;

        LocaleObject obj = (workbook != null) ? workbook.getLocaleObj(getObjType(), locale, locale) : null;
        if (obj == null) {
            try {
                stringTable = (SS) LocalizedFactory.createLocalizedInstance(SS.class, locale);
            }
            catch (Throwable t) {
                stringTable = new SS();
            }
            ((CollationTable) stringTable).init(locale);

            if (workbook != null)
                workbook.addLocaleObj(stringTable);
        }
        else
            stringTable = (SS) obj;

        return stringTable;
    }
}
