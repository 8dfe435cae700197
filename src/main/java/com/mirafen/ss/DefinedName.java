package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CompareContext;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.DateTimeUtil;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.SharedFormatBase;
import com.mirafen.util.StringComparator;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.WeightTableBase;

/**
 * Represents a cell range name. A cell range name associates a text name with a
 * single cell or with a range of cells.
 */
public class DefinedName extends SharedFormatBase implements FormulaContainer
{
    /**
     * Gets the type of this name.
     */
    public short getType()
    {
        return type;
    }

    /**
     * Gets the last change count of this name.
     */
    public int getLastChangeCount()
    {
        return this.changeCount;
    }

    /**
     * Sets the last change count of this name.
     */
    public void setLastChangeCount(int changeCount)
    {
        // The count is held in a 16-bit char, so the value is truncated. For example 65537 is
        // stored and later read back as 1.
        this.changeCount = (char) changeCount;
    }

    /**
     * Gets the last change count checked for this name.
     */
    public int getLastChangeCountChecked()
    {
        return this.changeCountChecked;
    }

    /**
     * Sets the last change count checked for this name.
     */
    public void setLastChangeCountChecked(int changeCountChecked)
    {
        // This is truncated to 16 bits in the same way as the change count.
        this.changeCountChecked = (char) changeCountChecked;
    }

    @Override
    protected Copyable sharedNewInstance(ComputeContext context)
    {
        return new DefinedName((Book) book.getDstCopy(context));
    }

    @Override
    public int compare(CopySource it)
    {
        DefinedName other = (DefinedName) it;
        // Returns 0 when the two names are equal and 1 otherwise; it gives no ordering. Name text
        // is compared case-insensitively through the group. Sheets are compared by identity.
        int result =
            (hidden == other.hidden
                && function == other.function
                && global == other.global
                && proc == other.proc
                && shared == other.shared
                && builtIn == other.builtIn
                && marked == other.marked
                && parameter == other.parameter
                && stripped == other.stripped
                && virtualName == other.virtualName
                && outputParameter == other.outputParameter
                && functionGroup == other.functionGroup
                && scope == other.scope
                && m_sheet == other.m_sheet
                && ((m_formula != null) ? 1 : 0) == ((other.m_formula != null) ? 1 : 0)
                && book
                    .getGroup()
                    .equalsIgnoreCase(nameText, other.nameText)) ? 0 : 1;
        // By this point both formulas are null or both are non-null, so equals is only reached
        // when this formula is non-null.
        if ((result == 0) && (m_formula != null) && !m_formula.equals(other.m_formula))
            result = 1;
        return result;
    }

    @Override
    public int compare(CopySource it, CompareContext info)
    {
        DefinedName other = (DefinedName) it;
        int result;
        StringComparator cmp = info.getGroup().getStringComparator();
        // Orders by name text first. When the texts tie, it orders by sheet name.
        result =
            cmp.compare(
                nameText.toCharArray(),
                nameText.length(),
                other.nameText.toCharArray(),
                other.nameText.length(),
                true);
        if (result == 0)
        {
            // A book-level name (null sheet) sorts after a sheet-local name with the same text.
            // Two book-level names compare equal.
            if (m_sheet == null)
            {
                result = (other.m_sheet != null) ? 1 : 0;
            }
            else
            {
                result =
                    (other.m_sheet != null)
                        ? cmp.compare(
                            m_sheet.getName().toCharArray(),
                            m_sheet.getName().length(),
                            other.m_sheet.getName().toCharArray(),
                            other.m_sheet.getName().length(),
                            true)
                        : -1;
            }
        }
        return result;
    }

    @Override
    protected void sharedCopy(CopySource copySource, ComputeContext context)
    {
        int uniquifyNameIdx;
        DefinedName other = (DefinedName) copySource;
        CopyInfo info = (CopyInfo) context;
        // An undo rollback resets the change count to 0xffff, the same value the constructor sets.
        // It then invalidates recalculation for related books.
        if (context.isUndoRollback())
        {
            changeCount = 0xffff;
            getBook().m_relatedBooks.invalidateRecalc();
        }
        hidden = other.hidden;
        function = other.function;
        global = other.global;
        proc = other.proc;
        shared = other.shared;
        builtIn = other.builtIn;
        functionGroup = other.functionGroup;
        scope = other.scope;
        marked = other.marked;
        parameter = other.parameter;
        stripped = other.stripped;
        type = other.type;
        virtualName = other.virtualName;
        outputParameter = other.outputParameter;
        Book newBook = book;
        // The formula is cloned through the copy context rather than shared with the source.
        m_formula = (other.m_formula == null) ? null : other.m_formula.clone(info);
        String proposedName = other.nameText;
        nameText = null;
        int nsuffix = 2;
        // Built-in names are never renamed. For other names, each retry builds a new candidate
        // from the source text plus "_" and the next suffix. For example, if "Sales" and "Sales_2"
        // both exist, the result is "Sales_3".
        while ((newBook != null)
            && !builtIn
            && (newBook.findDefinedName(proposedName) != null))
        {
            String oldName = other.nameText;
            char[] sbChars = oldName.toCharArray();
            for (uniquifyNameIdx = sbChars.length; uniquifyNameIdx > 0; uniquifyNameIdx--)
                if (!Character.isDigit(sbChars[uniquifyNameIdx - 1]))
                    break;
            boolean sepUnderscore = (uniquifyNameIdx > 0)
                && (sbChars[uniquifyNameIdx - 1] == '_');
            if (sepUnderscore)
                uniquifyNameIdx--;
            else
                uniquifyNameIdx = oldName.length();
            proposedName = new String(sbChars) + "_" + (nsuffix++);
        }
        nameText = proposedName;
        // Sheet-local names are mapped to the corresponding sheet in the destination copy.
        m_sheet =
            (other.m_sheet != null)
                ? (Sheet) other.m_sheet.getDstCopy(context)
                : null;
        // This must run after nameText is set, because it reads nameText.
        updateNeedsParens();
    }

    public Book getBook()
    {
        return book;
    }

    /**
     * Finds the defined name with this name that best matches the given sheet,
     * or this name if there is none.
     */
    public DefinedName getBestDefinedName(Sheet sheet)
    {
        DefinedName definedName = book.findBestDefinedName(getName(), sheet);
        return (definedName == null) ? this : definedName;
    }

    /**
     * Gets the name in unparsed form. Cell references in relative format are
     * relative to the row and col passed in.
     */
    public String getUnparsedFormula(
        Book book,
        int row,
        int col,
        LocaleInfo info)
    {
        String unparsedFormula;
        if (m_formula == null)
            return "";
        unparsedFormula =
            book.m_cache.getCalcEngine().unparse(m_formula, book, null, row, col, info).toString();
        // For eAuto_Open names, the first and last characters of the text are dropped. Text of
        // length 0 or 1 is returned unchanged.
        if ((type == DefinedName.eAuto_Open) && (unparsedFormula.length() > 1))
            unparsedFormula =
                unparsedFormula.substring(1, unparsedFormula.length() - 1);
        return unparsedFormula;
    }

    /**
     * Gets the formula text of this name. Cell references in relative format are
     * relative to the row and col passed in. For types 4 and 16388 the numeric
     * value is shown as date/time text when possible.
     */
    public String getFormula(
        Book workbook,
        int row,
        int col,
        LocaleInfo numberInfo)
    {
        String unparsedFormula;
        if (m_formula == null)
            return "";
        unparsedFormula =
            workbook.m_cache.getCalcEngine()
                .unparse(m_formula, workbook, null, row, col, numberInfo)
                .toString();
        if (type == DefinedName.eAuto_Open)
        {
            if (unparsedFormula.length() > 1)
                unparsedFormula =
                    unparsedFormula.substring(1, unparsedFormula.length() - 1);
        }
        else if (
            (type == 4) || (type == 16388))
        {
            StringParser parser =
                workbook.group.getStringParser(unparsedFormula);
            // The number is read using the locale's thousands and decimal separators. m_nDouble
            // must be read before the parser is released back to the group.
            parser.clipDouble(
                numberInfo.m_ctThousandsSeparator,
                numberInfo.m_ctDecimalSeparator);
            double doubleValue = parser.m_nDouble;
            workbook.group.release(parser);
            String dateText = dateTimeText(doubleValue);
            // If the value has neither a date part nor a time part, the plain formula text is
            // kept.
            unparsedFormula = (dateText != null) ? dateText : unparsedFormula;
        }
        return unparsedFormula;
    }

    private String dateTimeText(double value)
    {
        // The date uses value format 14 and the time uses the locale's preferred time format. When
        // both are present they are joined by one space. Returns null when neither applies.
        StringBuffer buf = new StringBuffer();
        if (DateTimeUtil.hasDisplayableDateComponent(value))
            buf.append(
                formatNumber(
                    value,
                    book.getValueFormat(14)));
        if (DateTimeUtil.hasValidTimeComponent(value))
        {
            if (buf.length() > 0)
                buf.append(' ');
            buf.append(
                formatNumber(
                    value,
                    book.getValueFormat(
                        book
                            .getGroup()
                            .getExtendedLocaleInfo()
                            .getPreferredTimeFormatIndex(
                            true))));
        }
        if (buf.length() > 0)
            return buf.toString();
        return null;
    }

    private String formatNumber(double value, ValueFormat format)
    {
        FormatOutput fmt = new FormatOutput();
        // A null format, or a format of type 9, yields an empty string.
        if ((format != null) && (format.getType() != 9))
        {
            CellValue cellValue = new CellValue();
            cellValue.setValue(value);
            format.format(book.getGroup(), cellValue, fmt);
        }
        return fmt.toString();
    }

    /**
     * Gets the formula that this name refers to.
     */
    public final Formula getFormula()
    {
        return m_formula;
    }

    /**
     * Gets the name; built-in names are returned by their built-in text.
     */
    public String getName()
    {
        String name;
        if (builtIn)
        {
            // A built-in name stores a single char whose code is an index into builtinNames. For
            // example, char 6 maps to "Print_Area". Codes of 14 or more map to
            // "UnsupportedBuiltinName". nameText must be non-empty here.
            if (nameText.charAt(0) < kNrBuiltinNames)
                name = builtinNames[nameText.charAt(0)];
            else
                name = "UnsupportedBuiltinName";
        }
        else
            name = nameText;
        return name;
    }

    public String getOOName()
    {
        String name;
        if (builtIn)
        {
            // This is the same lookup as getName, but with the "_xlnm." prefix added. For example,
            // char 6 gives "_xlnm.Print_Area".
            if (nameText.charAt(0) < kNrBuiltinNames)
                name = "_xlnm." + builtinNames[nameText.charAt(0)];
            else
                name = "UnsupportedBuiltinName";
        }
        else
            name = nameText;
        return name;
    }

    /**
     * Gets the stored name text as is; built-in names are not translated.
     */
    public final String getNameDirect()
    {
        return nameText;
    }

    /**
     * Always returns null.
     */
    public Sheet getSheet()
    {
        return null;
    }

    /**
     * Gets the number of the sheet for sheet-local names, -1 otherwise.
     */
    public int getSheetNumber()
    {
        // This reads m_sheet directly, not getSheet.
        return (m_sheet != null) ? m_sheet.getSheetNumber() : -1;
    }

    /**
     * Indicates whether the name must be enclosed in parentheses.
     */
    public final boolean requiresParens()
    {
        return needsParens;
    }

    /**
     * Case-insensitive hash of the name text.
     *
     * @return int
     */
    @Override
    public int hashCode()
    {
        // Each char is upper-cased before hashing, so "ab" and "AB" both hash to 31*65+66 = 2081.
        // A null name hashes to 0.
        int h = 0;
        if (nameText != null)
        {
            int len = nameText.length();
            for (int i = 0; i < len; i++)
            {
                h = 31 * h + Character.toUpperCase(nameText.charAt(i));
            }
        }
        return h;
    }

    /**
     * Sets the name to the supplied formula.
     *
     * @param book workbook to which formula applies
     * @param activeSheet current active sheet
     * @param row row from which to anchor refs when parsing
     * @param col col from which to anchor refs when parsing
     * @param formula formula to set name to
     * @param info locale information used for parsing
     * @throws CellException
     *             if the formula cannot be parsed
     */
    public void setFormula(
        Book book,
        Sheet activeSheet,
        int row,
        int col,
        String formula,
        LocaleInfo info) throws CellException
    {
        Formula newFormula =
            book.m_cache.getCalcEngine()
                .parse(
                    formula,
                    book,
                    activeSheet,
                    row,
                    col,
                    36864,
                    null,
                    info);
        // The formula is compared by reference. A distinct but equal formula still bumps the
        // change count.
        if (newFormula != m_formula)
        {
            m_formula = newFormula;
            setLastChangeCount(this.book.m_relatedBooks.getNewChangeCount());
        }
    }

    public void setFormula(Formula newFormula)
    {
        // only update when the formula has changed
        if (newFormula != m_formula)
        {
            m_formula = newFormula;
            setLastChangeCount(book.m_relatedBooks.getNewChangeCount());
        }
    }

    /**
     * Clears the existing formula.
     */
    public void clearFormula()
    {
        // The change count is bumped only when a formula was actually removed.
        if (m_formula != null)
        {
            m_formula = null;
            setLastChangeCount(book.m_relatedBooks.getNewChangeCount());
        }
    }

    /**
     * Sets the name; built-in names are recognised case-insensitively.
     */
    public void setName(String qualifiedName) throws CellException
    {
        assignName(qualifiedName, false);
    }

    void assignName(String qualifiedName, boolean allowBuiltin)
        throws CellException
    {
        // Reset first so that a name that was built-in loses the flag when renamed to ordinary
        // text.
        builtIn = false;

        // check for builtin
        char i;
        for (i = 0; i < kNrBuiltinNames; i++)
        {
            String builtinName = builtinNames[i];
            if (book.getGroup().equalsIgnoreCase(qualifiedName, builtinName))
            {
                // i is builtin type
                StringBuffer buf = new StringBuffer();
                // Appending the char i stores a one-character string whose code is the built-in
                // index. For example, "print_area" becomes char 6.
                buf.append(i);
                qualifiedName = buf.toString();
                builtIn = true;
                break;
            }
        }

        nameText = qualifiedName;
        updateNeedsParens();
    }

    /**
     * Sets the name text directly without checking for built-in names.
     */
    public final void setNameDirect(String name)
    {
        nameText = name;
        updateNeedsParens();
    }

    /**
     * Replaces the formula without validation or change count update.
     *
     * @return Formula previous swapped out formula
     */
    public Formula swapFormula(Formula newFormula)
    {
        // Returns the previous formula so the caller can restore it later. The change count is
        // left as it was.
        Formula oldFormula = m_formula;
        m_formula = newFormula;
        return oldFormula;
    }

    public final boolean hasChangeCount()
    {
        return true;
    }

    // hidden name area - start

    /**
     * Gets a value indicating whether this name is hidden.
     */
    public boolean isHidden()
    {
        return hidden;
    }

    public void setHidden(boolean b)
    {
        // The book is marked modified even if the flag does not change.
        book.modified(false);
        this.hidden = b;
    }

    // hidden name area - end

    private void updateNeedsParens()
    {
        // Names longer than four characters never need parentheses. Shorter names need them only
        // when they parse as a cell reference, or when there is no book to check against.
        if (nameText.length() > 4)
        {
            needsParens = false;
        }
        else
        {
            if (book == null)
            {
                needsParens = true;
                return;
            }
            StringParser parser = book.getGroup().getStringParser(nameText);
            needsParens = RefParser.parseRef(parser) >= 0;
            book.getGroup().release(parser);
        }
    }

    public static String builtinNameOf(int i)
    {
        return builtinNames[i];
    }

    DefinedName(Book book)
    {
        this.book = book;
        // The count starts at 0xffff, the same value an undo rollback sets.
        changeCount = 0xffff;
    }

    private static boolean isValidFirstChar(WeightTableBase table, short nWeight)
    {
        // A name may start with a letter, an underscore, a backslash, or a char whose parse weight
        // is -4 or -3.
        if (table.isLetter(nWeight))
            return true;
        if (nWeight == '_')
            return true;
        if (nWeight == '\\')
            return true;
        if (nWeight == -4)
            return true;
        if (nWeight == -3)
            return true;
        return false;
    }

    private static boolean isValidNameChar(WeightTableBase table, short nWeight)
    {
        // Later characters may also be digits, '.', '?' or combining chars.
        if (table.isLetterOrDigit(nWeight))
            return true;
        if (nWeight == '_')
            return true;
        if (nWeight == '.')
            return true;
        if (nWeight == '\\')
            return true;
        if (nWeight == '?')
            return true;
        if (nWeight == -4)
            return true;
        if (nWeight == -3)
            return true;
        if (table.isCombiningChar(nWeight))
            return true;
        return false;
    }

    private static boolean validateName(
        CellGroup cellGroup,
        String sh,
        DefinedNameValidatorHandler handler)
    {
        WeightTableBase table;
        boolean nameValid = true;
        StringParser parser = cellGroup.getStringParser(sh);
        RefParser parser_r = new RefParser();
        CellOffset cellOffset = new CellOffset();
        boolean cellRefLike =
            parser_r.cvtRCNr(parser, cellOffset);
        // A string counts as reference-like only if the reference parse consumes all of it.
        // Otherwise the parser is rewound so the name can be checked character by character.
        if (cellRefLike && !parser.atEnd())
        {
            cellRefLike = false;
            parser.restart();
        }
        if (cellRefLike)
        {
            // A reference-like string has every character reported as invalid, one by one, until
            // the handler says to stop.
            nameValid = false;
            for (int i = 0; i < sh.length(); i++)
            {
                if (!handler.onInvalidChar(i, sh.charAt(i)))
                    break;
            }
        }
        else
        {
            table = parser.m_wt;
            // for name building, need to check that first char is a letter
            // in a language neutral way
            short nWeight = parser.getNextWeight();
            boolean keepGoing = true;
            if (!DefinedName.isValidFirstChar(table, nWeight))
            {
                nameValid = false;
                keepGoing = !sh.isEmpty() && handler.onInvalidChar(0, sh.charAt(0));
            }
            if (keepGoing)
            {
                for (int i = 1; i < sh.length(); i++)
                {
                    char ch = sh.charAt(i);
                    nWeight = table.getParseWeight(ch);
                    if (!isValidNameChar(table, nWeight))
                    {
                        nameValid = false;
                        if (!handler.onInvalidChar(i, ch))
                            break;
                    }
                }
            }
        }
        // The parser is always released, whichever branch ran.
        cellGroup.release(parser);
        return nameValid;
    }

    /**
     * Validates the given name string, and replaces any invalid chars with an
     * underscore.
     *
     * @param sh the name to validate
     * @return the potentially modified name
     */
    public static String makeValidName(final CellGroup cellGroup, final String sh)
    {
        // Each invalid char is replaced in place, so the length stays the same. For example, one
        // invalid char at index 2 of a five-char name gives a five-char result with '_' at index
        // 2. A string that parses entirely as a reference comes back as all underscores.
        final StringBuffer buf = new StringBuffer(sh);
        DefinedName.validateName(cellGroup, sh, new DefinedNameValidatorHandler()
        {
            public boolean onInvalidChar(int i, char ch)
            {
                buf.setCharAt(i, '_');
                return true; // keep going
            }
        });
        return buf.toString();
    }

    /**
     * Validates the given name string.
     *
     * @param sh the name to validate
     * @return true if the name is valid, else false
     */
    public static boolean isValidName(CellGroup cellGroup, String sh)
    {
        // Stops at the first invalid char, so only the boolean result is meaningful.
        return validateName(cellGroup, sh, new DefinedNameValidatorHandler()
        {
            public boolean onInvalidChar(int i, char ch)
            {
                return false; // stop
            }
        });
    }

    boolean matchesName(String s, Sheet sheet)
    {
        // Sheets are compared by identity, so a null sheet matches only book-level names. Built-in
        // names are compared by their translated text.
        return m_sheet == sheet
            && book.getGroup().equalsIgnoreCase(getName(), s);
    }

    boolean matchesNameDirect(String s, Sheet sheet)
    {
        // This compares the stored text, so a built-in name matches only its one-char code.
        return m_sheet == sheet
            && book.getGroup().equalsIgnoreCase(getNameDirect(), s);
    }

    public void evaluateRegion(Sheet activeSheet, Region r)
    {
        // The region is cleared up front. It stays empty when there is no formula or when the
        // result carries no sheet. The formula is evaluated at row 0, col 0.
        r.clear();
        if (m_formula != null)
        {
            activeSheet.m_book.m_cache.getCalcEngine()
                .evaluate(m_formula, activeSheet, 0, 0, false)
                .getRegion(r);
            if (r.m_sheet == null)
                r.clear();
        }
    }

    public boolean showInDlg()
    {
        // Hidden from the dialog if the name is empty, has no formula, or is a built-in whose
        // index is out of range.
        return (nameText.length() > 0)
            && (m_formula != null)
            && (!builtIn || (nameText.charAt(0) < kNrBuiltinNames));
    }

    public boolean isOutputParameter()
    {
        // The output flag counts only on parameter names. Stripped is handled the same way.
        return parameter && outputParameter;
    }

    public void setOutputParameter(boolean b)
    {
        outputParameter = b;
    }

    public boolean isParameter()
    {
        return parameter;
    }

    public boolean isSystemParameter()
    {
        // The "AC_" prefix match is case-sensitive.
        return parameter && nameText.startsWith("AC_");
    }

    public boolean isStripped()
    {
        return parameter && stripped;
    }

    public boolean isVirtual()
    {
        return virtualName;
    }

    public void setStripped(boolean b)
    {
        stripped = b;
    }

    /**
     * Returns the data range of this name.
     */
    public String getDataRange()
    {
        return dataRange;
    }

    /**
     * Set the data range for this name.
     */
    public void setDataRange(String dataRange)
    {
        this.dataRange = dataRange;
    }

    public boolean isDataRange()
    {
        // An empty string still counts as a data range; only null does not.
        return dataRange != null;
    }

    public boolean isBuiltIn()
    {
        return builtIn;
    }

    public void setFunction(boolean truth)
    {
        this.function = truth;
    }

    public void setFunctionGroup(int group)
    {
        this.functionGroup = group;
    }

    public void setProc(boolean b)
    {
        proc = b;
    }

    /**
     * Checks whether the name is one of the known function names, with or
     * without the "_xlfn." prefix.
     */
    public boolean isKnownName()
    {
        // Matching is case-insensitive, with or without the "_xlfn." prefix. For example,
        // "_xlfn.iferror" matches.
        String theName = nameText;
        int nrFns = knownFunctionNames.length;
        CellGroup group = book.getGroup();
        for (int fn = 0; fn < nrFns; fn++)
        {
            String knownName = knownFunctionNames[fn];
            if (group.equalsIgnoreCase(theName, knownName))
                return true;
            if (group.equalsIgnoreCase(theName, "_xlfn." + knownName))
                return true;
        }
        return false;
    }

    private String nameText;

    private boolean needsParens;

    /**
     * Unsigned 16-bit field, so getters return values from 0 to 65535.
     */
    private char changeCount;

    private char changeCountChecked;

    /**
     * formula that gets computed based on this name.
     */
    public Formula m_formula;

    /**
     * computed value for formula
     */
    public CellValue m_value;

    /**
     * sheet for which it is defined.
     */
    public Sheet m_sheet;

    boolean flagged;

    /**
     * flag indicating if Insert Names should display this name
     */
    boolean hidden;

    boolean function;

    boolean global;

    boolean proc;

    boolean shared;

    boolean builtIn;

    boolean marked;

    boolean parameter;

    boolean outputParameter;

    boolean virtualName;

    boolean stripped;

    short type;

    int functionGroup;

    byte scope;

    /**
     * back pointer to book in which this name was created
     */
    final Book book;

    private String dataRange = null;

    // built-in name types area - start
    /**
     * Built-in name type: consolidate area
     */
    public static final short eConsolidate_Area = 0x0000;

    /**
     * Built-in name type: auto open
     */
    public static final short eAuto_Open = 0x0001;

    /**
     * Built-in name type: auto close
     */
    public static final short eAuto_Close = 0x0002;

    /**
     * Built-in name type: extract
     */
    public static final short eExtract = 0x0003;

    /**
     * Built-in name type: database
     */
    public static final short eDatabase = 0x0004;

    /**
     * Built-in name type: criteria area
     */
    public static final short eCriteria = 0x0005;

    /**
     * Built-in name type: print area
     */
    public static final short ePrint_Area = 0x0006;

    /**
     * Built-in name type: print titles
     */
    public static final short ePrint_Titles = 0x0007;

    /**
     * Built-in name type: recorder
     */
    public static final short eRecorder = 0x0008;

    /**
     * Built-in name type: data form
     */
    public static final short eData_Form = 0x0009;

    /**
     * Built-in name type: auto activate
     */
    public static final short eAuto_Activate = 0x000A;

    /**
     * Built-in name type: auto deactivate
     */
    public static final short eAuto_Deactivate = 0x000B;

    /**
     * Built-in name type: sheet title
     */
    public static final short eSheet_Title = 0x000C;

    /**
     * Built in name type: filtered range
     */
    public static final short e_FilterDatabase = 0x000D;

    // built-in name types area - end
    private static final String[] builtinNames =
        new String[] {
            // Nr_Consolidate_Area
            "Consolidate_Area",
            // Nr_Auto_Open
            "Auto_Open",
            // Nr_Auto_Close
            "Auto_Close",
            // Nr_Extract
            "Extract",
            // Nr_Database
            "Database",
            // Nr_Criteria
            "Criteria",
            // Nr_Print_Area
            "Print_Area",
            // Nr_Print_Titles
            "Print_Titles",
            // Nr_Recorder
            "Recorder",
            // Nr_Data_Form
            "Data_Form",
            // Nr_Auto_Activate
            "Auto_Activate",
            // Nr_Auto_Deactivate
            "Auto_Deactivate",
            // Nr_Sheet_Title
            "Sheet_Title",
            // Nr_FilterDatabase
            "_FilterDatabase" };

    public static final int kParseFlags = 1085440;

    /**
     * Must equal builtinNames.length. The name lookups use it as the bound.
     */
    public static final int kNrBuiltinNames = 14;

    private interface DefinedNameValidatorHandler
    {
        /**
         * @param i index of char that has failed validation
         * @param ch char that has failed validation
         * @return should we continue trying to validate
         */
        boolean onInvalidChar(int i, char ch);
    }

    private static final String[] knownFunctionNames={
            "SUMIFS",
            "IFERROR",
            "AVERAGEIF",
            "AVERAGEIFS",
        "COUNTIFS"};
}
