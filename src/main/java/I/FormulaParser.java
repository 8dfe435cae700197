package I;

import app.formula.Argument;
import app.formula.BaseParser;
import app.formula.BookReference;
import app.formula.DefinedNameToken;
import app.formula.ExternSheet;
import app.formula.ErrorName;
import app.formula.FieldSettings;
import app.formula.FuncTable;
import app.formula.FuncToken;
import app.formula.OpToken;
import app.formula.ParserContext;
import app.formula.StructRef;
import app.formula.SupBook;
import app.formula.SupSheet;
import app.formula.Token;
import app.formula.TokenStream;
import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.IndexTokenSource;
import com.mirafen.ss.SheetCell;
import com.mirafen.util.CollationTable;
import com.mirafen.util.FormulaSeparators;
import com.mirafen.util.CellValueBuffer;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CellValueMatrix;
import com.mirafen.util.FormulaStringParser;
import com.mirafen.util.GroupStringParser;
import com.mirafen.util.FunctionNameToken;
import com.mirafen.util.ValueFormat;

class FormulaParser extends BaseParser {
    int formulaFlags; 
    boolean addMode; 
    boolean allowNames; 
    boolean appendMode; 
    boolean wantFormula; 
    boolean stopAtEnd; 
    boolean absoluteRefs; 
    boolean allowHash; 
    /**
     * Expected type of the current argument: 64 at the start in append mode, 32 otherwise, then
     * set per argument by parseFunction.
     */
    short prevReturnType; 
    boolean argSpecial; 
    short tokenType; 

    /**
     * Nesting depth of function argument lists; list separators are only recognized inside one.
     */
    int parenDepth; 

    /**
     * The operator matched by the last call to nextToken, if any.
     */
    OpToken opToken; 
    FuncToken currentFunc; 
    int sheetIndexA; 
    int sheetIndexB; 
    short errorCode; 
    ExternSheet externalRef; 
    short formatIndex; 
    boolean hasFormat; 
    DefinedName definedName; 
    ErrorName pendingName; 

    // char lookup
    StructRef charLookup; 

    /**
     * Area of the last parsed reference.
     */
    TArea area; 
    FormulaStringParser input; 
    CollationTable charClassifier; 
    CharBuffer sheetName; 
    CellValueBuffer valueBuf; 
    com.mirafen.ss.RangeParser refFlags; 

    /**
     * Host interface
     */
    ParserContext host; 
    TokenStream tokens; 
    FormulaSeparators localeInfo; 
    FuncTable funcs; 
    com.mirafen.util.CharToken listSep; 
    com.mirafen.util.CharToken colSep; 
    com.mirafen.util.CharToken rowSep; 
    char[] listSepChars; 
    int resultType; 
    IndexTokenSource tokenSource; 
    /**
     * Holds 0, 1 or 2; starts at 0 in append mode and 1 otherwise, and is saved and restored
     * around every operand and argument.
     */
    int arrayState; 
    boolean inRow; 
    FormulaParser parent; 
    boolean extendedLocale;

    /**
     * Creates a formula parser.
     */
    FormulaParser(ParserContext h) {
        host = h;
        area = new TArea();
        input = new FormulaStringParser(host.m_group);
        charClassifier = input.m_wt;
        sheetName = new CharBuffer();
        valueBuf = new CellValueBuffer();
        refFlags = new com.mirafen.ss.RangeParser();
    }

    /**
     * When an error occurs while parsing a formula, this code is called.
     * 
     * @param errorCode The parse error code; only the first one is kept.
     */
    void fail(short errorCode) throws FormulaParseException {
        // Code 0 means no error, so only the first code of a parse is kept; parseFormula resets it
        // to 0. fail never returns.
        if (this.errorCode == 0)
            this.errorCode = errorCode;

        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }

    void pushOp(OpToken pOp) {
        tokens.addOperator(pOp, tokenFlags());
    }

    /**
     * Parse a formula.
     * 
     * @param formSource The source to read from.
     * @param formFlags Flags for how to parse the formula.
     * @param nFormat If not null, receives the value format index found for the formula.
     * @param li Locale info for separators and function names.
     * @exception FormulaParseException
     */
    BookReference parseFormula(FormulaStringParser formSource, int formFlags,
            short[] nFormat, FormulaSeparators li) throws FormulaParseException {
        // The extended locale parse flag is passed as this specific negative value.
        if (formFlags == -12288) {
            // -(-12288) is 12288, which is 0x3000, so extended locale mode also turns on append
            // mode (0x2000) and names (0x1000) below.
            formFlags = -formFlags;
            extendedLocale = true;
        } else {
            extendedLocale = false;
        }

        formulaFlags = formFlags;
        tokens = host._getFormulaBuilder();

        try {
            // Initialize formula parser.
            formatIndex = -1;
            hasFormat = false;
            addMode = (formFlags & 0x4000) != 0;
            tokens.startTokens(addMode);
            errorCode = 0;
            input.copy(formSource);
            appendMode = (formFlags & 0x2000) != 0;
            wantFormula = (formFlags & 0x100000) != 0;
            absoluteRefs = (formFlags & 0x200000) != 0;
            stopAtEnd = (formFlags & 0x10000) != 0;
            prevReturnType = appendMode ? (short) 64 : (short) 32;
            allowNames = (formFlags & 0x1000) != 0;
            argSpecial = false;
            allowHash = (formFlags & 0x40000) != 0;
            inRow = !appendMode;
            arrayState = appendMode ? 0 : 1;
            localeInfo = li;

            // If the locale isn't internal, get the separators from the locale info,
            // otherwise use ',' and ';'.
            if (!com.mirafen.util.LocaleTools.isAnyInternalLocale(
                    localeInfo.m_lcidFormat)) {
                listSep = localeInfo.m_ctListSeparator;
                listSepChars = localeInfo.m_listSepAsArray;
                colSep = localeInfo.m_ctArrayColSeparator;
                rowSep = localeInfo.m_ctArrayRowSeparator;
            } else {
                listSep = colSep = new com.mirafen.util.CharToken(host.m_group,
                        localeInfo.m_lcidUI, ',');
                rowSep = new com.mirafen.util.CharToken(host.m_group, localeInfo.m_lcidUI, ';');
                listSepChars = new char[1];
                listSepChars[0] = ',';
            }

            funcs = FuncTable.getFuncLists(host.m_group, localeInfo.m_lcidUI);
            parenDepth = 0;

            // Parse the formula
            if (nextToken((short) 0)) {
                parseLevel(9);
                
                // parseLevel returns at the first token it can't use; only the end token means the
                // whole input was consumed. Anything else, such as the ')' in "1)", ends in the
                // exception below.
                if (tokenType == 16393) {
                    // Flag 0x8000 asks for an extra finishing token.
                    if ((formFlags & 0x8000) != 0)
                        tokens.markFormulaFlag();

                    // Return the formula
                    return finishFormula();
                }
            }
        } finally {
            // Runs on success and failure alike, so the builder is always handed back and nFormat
            // always receives formatIndex, -1 when no format was found.
            if (tokens != null) {
                host.release(tokens);
            }
            
            tokens = null;

            if (nFormat != null)
                nFormat[0] = formatIndex;
        }

        // Also reached when the input is empty, since nextToken then returns false.
        throw new FormulaParseException(FormulaParseException.eBadFormula);
    }

    /**
     * After the formula has been parsed, this turns the parsed tokens into a formula and returns
     * it. If the flags ask for a reference result and the formula isn't one, the formula is
     * evaluated and rebuilt from the resulting reference; if that fails, an exception is thrown.
     */
    private BookReference finishFormula() throws FormulaParseException {
        BookReference ret = (BookReference) tokens.finishTokens();
        
        // With none of the low 11 flag bits set, any result is accepted. Otherwise a cell passes
        // with any of bits 7, an area with 6, a region with 4, base token 32 with 0x10 and a
        // constant with 8. Flags 2 accept cells and areas but not regions.
        if ((formulaFlags & 0x7ff) == 0)
            return ret;

        // A chain of name tokens joined by token 16 is evaluated here; bit 0x800 skips this
        // branch. If the value isn't accepted, the loop breaks and the general path below
        // evaluates the formula again.
        if (ret.m_firstToken.isNameToken()
                && (formulaFlags & 0x800) == 0) {
            Token tok = ret.m_firstToken.m_next;
            
            while (true) {
                if (tok == null) {
                    // Evaluate the formula to see what the result is.
                    Argument val = (Argument) host.evaluate(ret, currentSheet, 
                            baseRow(), baseCol(), false);
                    
                    if (val.isCell()) {
                        if ((formulaFlags & 7) != 0)
                            return ret;
                    } else if (val.isArea() || val.isArea3d()) {
                        if ((formulaFlags & 6) != 0)
                            return ret;
                    } else if (val.isRegion() && (formulaFlags & 4) != 0) {
                        return ret;
                    }

                    break;
                }

                if (!tok.isNameToken())
                    break;

                tok = tok.m_next;

                if (tok == null || tok.m_eToken != 16)
                    break;

                tok = tok.m_next;
            }
        } else if (ret.m_firstToken.m_next == null
                 && ret.m_firstToken.isReference()) {
            if (ret.m_firstToken.isRefToken()) {
                if ((formulaFlags & 7) != 0)
                    return ret;
            } else if (ret.m_firstToken.isAreaToken()) {
                if ((formulaFlags & 6) != 0)
                    return ret;
            } else if (ret.m_firstToken.getBaseToken() == 32) {
                if ((formulaFlags & 0x10) != 0)
                    return ret;
            } else if (ret.isConstant()) {
                if ((formulaFlags & 8) != 0)
                    return ret;
            }
        } else if (ret.m_firstToken.isReference() &&
                 (formulaFlags & 4) != 0) {
            // Accepted only as the first reference followed by pairs of reference tokens; any
            // other shape falls through to evaluation.
            Token tok = ret.m_firstToken.m_next;
            
            while (true) {
                if (tok == null) {
                    return ret;
                }

                if (!tok.isReference())
                    break;

                tok = tok.m_next;

                if (tok == null || !tok.isReference())
                    break;

                tok = tok.m_next;
            }
        }

        // Evaluate the formula and rebuild it from the resulting reference.
        host.release(tokens);
        // Clearing the field keeps the finally block in parseFormula from releasing the builder a
        // second time. The builder is released before evaluate runs.
        tokens = null;
        Argument val = (Argument) host.evaluate(ret, currentSheet, baseRow(),
                 baseCol(), false);
        
        if (val.isCell()) {
            if ((formulaFlags & 7) != 0) {
                val.getArea(area);
                return (BookReference) host.areaToFormula(val.getSheet(), currentBook, area);
            }
        } else if (val.isArea() || val.isArea3d()) {
            if ((formulaFlags & 6) != 0) {
                val.getArea(area);
                return (BookReference) host.areaToFormula(val.getSheet(), currentBook, area);
            }
        } else if (val.isRegion() && (formulaFlags & 4) != 0) {
            Region reg = val.getRegion();
            return (BookReference) host.regionToFormula(val.getSheet(), currentBook, reg);
        }

        // Can't do it, fail!
        throw new FormulaParseException(com.mirafen.util.ReferenceConversionException.eGeneric);
    }

    /**
     * Reads the next token and fails if it is a closing paren or a list separator, i.e. if an
     * operand is missing.
     */
    void skipEmptyArg() throws FormulaParseException {
        nextToken((short) 0);

        if (tokenType == 16386 || tokenType == 16387)
            fail((short) 1);
    }

    /**
     * Parse a level of operators. A level consists of a list of operators at the same level and
     * recursive calls to the next higher level.
     * 
     * @param level The level (0 is lowest level)
     */
    void parseLevel(int level) throws FormulaParseException {
        // A prefix operator of this level: its operand is parsed at the same level.
        if (tokenType == 16388 && level == opToken.precedence) {
            if (opToken.unary) {
                // Parse the operator.
                OpToken op = opToken;

                // Read the operand's first token.
                skipEmptyArg();

                // The operand is parsed at the same level so prefix operators can repeat, and the
                // operator is pushed after its operand.
                parseLevel(level);
                pushOp(op);
                resultType = op.returnsReference ? 32
                         : 64;

                return;
            }
        }

        if (level > 0) {
            parseLevel(level - 1);
        } else {
            int oldArrayState = arrayState;

            // Parse a normal token when we're at the lowest level.
            arrayState = (arrayState != 0) ? 2 : 0;

            parseToken();

            arrayState = oldArrayState;
        }

        // add any ops of this level
        while (tokenType == 16388 && level == opToken.precedence) {
            if (opToken.postfix) {
                // Postfix operator.
                OpToken op = opToken;

                pushOp(op);
                resultType = op.returnsReference ? 32
                         : 64;

                // Read the token after the operator.
                nextToken((short) 1);
            } else {
                // Parse the operator.
                OpToken op = opToken;
                int oldArrayState = arrayState;

                arrayState = (arrayState != 0) ? 2 : 0;

                // Read the right operand's first token.
                skipEmptyArg();

                // The right operand is parsed one level lower, so it takes no operator of this
                // level. The loop then pushes op and goes on, which makes operators of one level
                // left-associative: 1-2-3 gives 1 2 - 3 -, which is -4.
                if (level > 0)
                    parseLevel(level - 1);
                else
                    parseToken();

                arrayState = oldArrayState;

                pushOp(op);
                resultType = op.returnsReference ? 32
                         : 64;
            }
        }
    }

    /**
     * Gets any extra flags passed along with operators and tokens.
     */
    int tokenFlags() {
        return 0;
    }

    /**
     * Takes the value format of the referenced cell on the given sheet as the formula's format,
     * if none was found yet.
     * 
     * @param book The sheet holding the referenced cell.
     */
    void resolveFormat(Sheet book) {
        // The first referenced cell whose format is found in the book sets the formula's format;
        // hasFormat stops later references from replacing it.
        if (book != null && !hasFormat) {
            // Relative parts of area hold offsets, so the absolute cell is rebuilt by adding the
            // current position and wrapping. The + binds tighter than &, so the sum is masked: at
            // row 10, (10 + 1048571) & 0xfffff = 5.
            SheetCell cell = book.getCell(
                    refFlags.isRow1Relative() ? 
                            baseRow() + area.getRow1() 
                                & 0xfffff : 
                                area.getRow1(), 
                    refFlags.isCol1Relative() ? 
                            baseCol() + area.getCol1() 
                                & 0x3fff : 
                                area.getCol1());
            if (cell != null) {
                ValueFormat vf = cell.getValueFormat();
                this.formatIndex = (short) book.m_book.findValueFormat(vf);
                this.hasFormat = (this.formatIndex >= 0);
            }
        }
    }

    /**
     * If no format index is known yet, takes the one of the current function. The indexes 18 and
     * 19 are replaced by the locale's preferred time formats.
     */
    void resolveTimeFormat() {
        // A format from a cell reference wins; the function's one is used only while formatIndex
        // is still negative.
        if (currentFunc != null && formatIndex < 0) {
            formatIndex = currentFunc.formatIndex;

            switch (formatIndex) {
            case 18:
                formatIndex = 
                    currentBook.getGroup().getExtendedLocaleInfo()
                        .getPreferredTimeFormatIndex(false);
                break;

            case 19:
                formatIndex = 
                    currentBook.getGroup().getExtendedLocaleInfo()
                        .getPreferredTimeFormatIndex(true);
                break;
            }
        }
    }

    /**
     * Parses one operand (constant, reference, name, function call, array constant or
     * parenthesized expression) and then reads the token that follows it.
     * 
     * @exception FormulaParseException
     */
    void parseToken() throws FormulaParseException {
        boolean skipNextToken = true;

        // Types from 16385 up are parser tokens and are switched on directly; lower types go
        // through getBaseTokenId(tokenType) first.
        tokenSwitch: switch (tokenType >= 16385 ? tokenType
                 : getBaseTokenId(tokenType)) {
        case 23:
        case 28:
        case 29:
        case 31:
            // Constant value.
            tokens.
            putTokenValue(valueBuf, tokenFlags());
            resultType = 64;

            break;

        case 33:
        case 34:
            // Function call.
            resolveTimeFormat();
            parseFunction();

            break;

        case 35:
            // Name.
            addNameToken(false);
            resultType = 32;

            break;

        case 36:
            // Cell.
            tokens.addRef(area.getRow1(), area.getCol1(),
                    (!absoluteRefs) && refFlags.isRow1Relative(), 
                    (!absoluteRefs) && refFlags.isCol1Relative(), 
                    tokenType, tokenFlags());

            resultType = 32;
            resolveFormat(currentSheet);

            break;

        case 37:
            // Area.
            tokens.addArea(area.getRow1(), area.getCol1(),
                    area.getRow2(), area.getCol2(),
                    (!absoluteRefs) && refFlags.isRow1Relative(), 
                    (!absoluteRefs) && refFlags.isCol1Relative(), 
                    (!absoluteRefs) && refFlags.isRow2Relative(), 
                    (!absoluteRefs) && refFlags.isCol2Relative(), 
                    tokenType, tokenFlags());

            resultType = 32;
            resolveFormat(currentSheet);

            break;

        case 57:
            // External name.
            addNameToken(true);
            resultType = 32;

            break;

        case 58:
        case 60:
            // External reference.
            tokens.addRef3d(externalRef, area.getRow1(),
                    area.getCol1(), 
                    (!absoluteRefs) && refFlags.isRow1Relative(), 
                    (!absoluteRefs) && refFlags.isCol1Relative(), 
                    tokenType, tokenFlags());
            resultType = 32;
            // match up like we do with regular formulas
            if (externalRef.supBook.book != null
                    && sheetIndexA >= 0
                    && sheetIndexA < externalRef.supBook.book
                         .getSheetCount()) {
                resolveFormat(externalRef
                        .supBook.book
                        .getSheetImpl(sheetIndexA));
            }
            break;

        case 59:
            tokens.addArea3d(externalRef, area.getRow1(), area
                    .getCol1(), area.getRow2(), area
                    .getCol2(), 
                    (!absoluteRefs) && refFlags.isRow1Relative(), 
                    (!absoluteRefs) && refFlags.isCol1Relative(), 
                    (!absoluteRefs) && refFlags.isRow2Relative(), 
                    (!absoluteRefs) && refFlags.isCol2Relative(), 
                    tokenType, tokenFlags());
            resultType = 32;
            resultType = 32;
            if (externalRef.supBook.book != null
                    && sheetIndexA >= 0
                    && sheetIndexA < externalRef.supBook.book
                        .getSheetCount()) {
                resolveFormat(externalRef
                        .supBook.book
                        .getSheetImpl(sheetIndexA));
            }
            break;

        case 2176:
            // Token from the token source.
            tokens.addIndexToken(tokenType, tokenSource.getCurrentIndex(),
                    tokenFlags());
            resultType = 64;

            break;

        case 2464:
            // Char lookup token.
            tokens.addStructToken(charLookup, tokenType,
                    tokenFlags());
            resultType = 32;

            break;

        case 2688:
            resultType = 64;

            break;

        case 16385:
            // Open paren.
            int oldParenDepth = this.parenDepth;

            // Reset to 0 inside plain parentheses, so a list separator there is matched as an
            // operator by matchSeparator instead of ending a function argument. The outer depth is
            // restored after the ')'.
            parenDepth = 0;
            nextToken((short) 0);

            if (tokenType == 16386)
                // Empty parens.
                fail((short) 1);

            parseLevel(9);

            if (tokenType != 16386)
                fail((short) 2);

            tokens.addParen();
            parenDepth = oldParenDepth;

            break;

        // The ')' or separator stays the current token for parseFunction or the enclosing
        // parenthesis to check.
        case 16386:
        case 16387:
            // Close paren or list separator: handled by the caller.
            skipNextToken = false;

            break;

        case 16392:
            // Array constant.
            if (tokenSource != null)
                fail((short) 18);

            // Rows end at the row separator or '}', and every row must have as many values as the
            // first: {1,2;3,4} builds a 2 x 2 array, while {1,2;3} fails with code 1. Only
            // constants are accepted between separators.
            int x = 0;
            int rowLength = 0;
            int yCount = 0;
            int yTemp;
            CellValueMatrix array = new CellValueMatrix();

            while (true) {
                nextToken((short) 0);

                switch (tokenType) {
                case 23:
                case 28:
                case 29:
                case 31:
                    // Add the value.
                    yTemp = x + 1;
                    // The array grows as values arrive: during the first row the column count
                    // grows, afterwards only the row count.
                    if (yCount >= array.getRowCount() 
                            || x >= array.getColCount()) {
                        array.setSize(Math.max(yCount + 1, array.getRowCount()),
                                Math.max(x + 1, array.getColCount()));
                    }
                    array.getValue(yCount, x).copy(
                            valueBuf);
                    x = yTemp;
                    
                    break;

                default:
                    // Syntax error!
                    fail((short) 1);

                    return;
                }

                // Now is the next token closing curves?
                input.clipWhiteSpace();

                short n2 = input.getNextWeight();
                
                if (n2 == colSep.m_nWeight) {
                    // Skip the comma.
                } else if (n2 == rowSep.m_nWeight || n2 == 125 // close curves
                        ) {
                    // End of a row; the first row sets the column count.
                    if (yCount++ == 0)
                        rowLength = x;
                    else if (x != rowLength)
                        // All the rows must have the same number of colums! 
                        fail((short) 1);
                    
                    // Reset the x counter for the new row.
                    x = 0;

                    // Close curves?
                    if (n2 == 125) {
                        // Yes, so we're done parsing the array.
                        tokens.addArray(array, true,
                                adjustType(currentFunc, 
                                        (short) 64), tokenFlags());
                        resultType = 96;

                        break tokenSwitch;
                    }
                } else {
                    fail((short) 1);
                }
            }

        default:
            fail((short) 1);

            break;
        }

        // Read the token following the operand.
        if (skipNextToken)
            nextToken((short) 1);
    }

    /**
     * Adds a name token, an external one if {@code external} is true.
     * 
     * @param external
     */
    void addNameToken(boolean external) {
        if (!external)
            tokens.addToken(new DefinedNameToken(definedName, tokenType,
                    tokenFlags()), 1);
        else
            tokens.addToken(new FieldSettings(externalRef.supBook, 
                    definedName, pendingName, tokenType, tokenFlags()), 1);
    }

    /**
     * Parse a function of any kind.
     * 
     * @exception FormulaParseException
     */
    void parseFunction() throws FormulaParseException {
        int args = 0;

        FuncToken f = currentFunc;
        boolean isAddin = (f.m_eFuncNum == 255);
        boolean isSumif = f.m_eFuncNum == 255 && definedName != null
                && definedName.getName() != null
                && definedName.getName().equalsIgnoreCase("sumifs");
        
        short eFunctionNum = f.m_eFuncNum;
        short origType = tokenType;

        // Raised before the '(' is read so that nextToken recognizes list separators in this
        // argument list; lowered again at the end.
        parenDepth++;

        // Nested calls change prevReturnType and currentFunc; both are restored at the end so this
        // call finishes with its own.
        short oldRType = prevReturnType;

        // Functions with this flag are not allowed when reading from a token source.
        if (tokenSource != null && f.restricted) {
            fail((short) 18);
        }

        // The next token is a left paren.
        if (!nextToken((short) 0) || tokenType != 16385)
            fail((short) 3);

        // Parse the function arguments.
        while (true) {
            // Argument numbers passed to f are 1-based: the first argument uses args + 1 = 1.
            if (isSumif)
                prevReturnType = 32;
            else
                prevReturnType = f.getArgType(args + 1);
            argSpecial = f.getSpecial(args + 1);
            int oldArrayState = arrayState;
            if (f.getAggregate(args + 1))
                arrayState = 1;
            else if (arrayState == 1)
                arrayState = 2;

            // Set inRow to true if we're not in append mode, or else if we are in addmode and we were already in an inrow, or this parm is an aggregage.
            boolean oldInRow = inRow;

            inRow = !appendMode
                    || (addMode && (inRow || f.getAggregate(args + 1)));

            if (f.kind == 2) {
                // This is a special, so inrow should be false and arrayState = 0.
                arrayState = 0;
                inRow = false;
            }

            if (!nextToken((short) 0))
                break;

            // A ')' right after a separator adds a missing-value token 22 as one more argument, so
            // F(1,) has two arguments. F() has none and adds nothing.
            if (tokenType == 16386) {
                if (args != 0) {
                    // Empty last argument after a list separator.
                    args++;
                    tokens.addSimpleToken((short) 22, 
                            tokenFlags(), 1);
                }
                
                if (!isAddin && args < f.m_nMinArgs)
                    break;
            } else if (!isAddin && args == f.maxArgs) {
                fail((short) 2);
            } else {
                // A separator where an argument is expected, as in F(1,,2), becomes a
                // missing-value token, but only while another argument may follow or for add-ins.
                if (tokenType == 16387 
                        && (isAddin || (args + 1) < f.maxArgs)) {
                    // Empty argument: add a missing value.
                    tokens.addSimpleToken((short) 22, 
                            tokenFlags(), 1);
                } else {
                    // Input argument.
                    parseLevel(9);
                }

                args++;

                // If this function takes a reference as this arg, make sure arg is a ref.
                if (f.getNeedsReference(args) && resultType != 32) {
                    // Nope!
                    fail((short) 1);
                }
            }
            
            inRow = oldInRow;
            arrayState = oldArrayState;

            // IF (1) and CHOOSE (100) get extra tokens around their arguments.
            if (eFunctionNum == 1 ||
                     eFunctionNum == 100) {
                // These tokens are added after each argument and before the separator check, so
                // each one follows the argument it belongs to. The first argument gets addIfAttr for IF
                // and addChooseAttr for CHOOSE, later ones addSkipAttr.
                if (args != 1) {
                    tokens.addSkipAttr();
                } else {
                    if (eFunctionNum == 1) {
                        tokens.addIfAttr();
                    } else {
                        tokens.addChooseAttr();
                    }
                }
            }

            // Check for closing paren
            if (tokenType != 16387)
                break;

            if (!isAddin && args == f.maxArgs) {
                // Too many arguments!
                fail((short) 2);
            }
        }

        // Is there enough arguments?
        if (!isAddin) {
            // Add-ins skip every argument count check.
            if (args < f.m_nMinArgs)
                // A missing argument was called.
                fail((short) 7);
            else if (args > f.maxArgs)
                fail((short) 2);
        }

        if (tokenType != 16386) {
            // Closing paren was not found. 
            fail((short) 2);
        }

        // All finished with the arguments! Now set the appropriate function call.
        if (!isAddin && f.m_nMinArgs == f.maxArgs) {
            // Fixed argument count.
            tokens.addFunc(eFunctionNum, origType, tokenFlags());
            resultType = f.getReturnType();
        } else {
            // Variable argument count; add-ins take one more.
            if (isAddin)
                args++;

            tokens.addFuncVar(eFunctionNum, args, origType, tokenFlags());
            resultType = f.getReturnType();
        }

        prevReturnType = oldRType;
        argSpecial = false;
        parenDepth--;
        // matchName replaces currentFunc while the arguments are read; it is set back to f so the
        // caller sees this function.
        currentFunc = f;
    }

    /**
     * Extracts the next token from the input.
     * 
     * @param match 0 when an operand is expected, 1 when an operator is expected; then a space
     *            before the token is significant.
     * @return false if the end of the input was reached.
     * @exception FormulaParseException
     */
    boolean nextToken(short match) throws FormulaParseException {
        FuncToken currFunc = currentFunc;
        int startPos = input.m_nNext;
        boolean spaceFound = false;
        boolean found = true;

        // A leading space before '(' makes it an operator.
        if (match == 1 && input.clipChar((short) 32))
            spaceFound = true;

        // Only one leading space counts for spaceFound; further whitespace is just skipped.
        input.clipWhiteSpace();

        while (true) {
            short weight = input.getNextWeightWithoutAdvance();

            // Numbers are only read when an operand is expected.
            if (match == 0 && input
                    .clipDouble(localeInfo.m_ctDecimalSeparator)) {
                // We got a number.
                valueBuf.setValue(input.m_nDouble);
                tokenType = 31;

                break;
            } else if ((weight == listSep.m_nWeight) 
                    && parenDepth != 0) {
                // List separator inside an argument list.
                tokenType = 16387;
                // Outside an argument list the separator is not a token of its own and is matched
                // by matchSeparator as an operator.
                input.advance();

                break;
            }

            // Check for a squiggy open paren.
            if (weight == 123) {
                // Array open paren.
                tokenType = 16392;
                input.advance();

                break;
            } else if (weight == 40) {
                if (spaceFound) {
                    // Set the type to operator.
                    tokenType = 16388;
                    opToken = OpToken.getOp((short)15);
                    // Moves one character past startPos, consuming only the space, so the '(' is
                    // read again as the right operand's opening paren.
                    input.m_nNext = startPos + 1;

                    break;
                } else {
                    // Normal open paren.
                    tokenType = 16385;
                    input.advance();

                    break;
                }
            } else if (weight == 41) {
                // Closing paren.
                tokenType = 16386;
                input.advance();

                break;
            } else if (weight == 34) {
                // String.
                input.advance();

                CharBuffer b = valueBuf.makeEmptyText(0);
                short nextChar;
                
                while (true) {
                    nextChar = input.getNextWeight();
                    
                    if (nextChar == 0) {
                        // Missing ending quote; fails unless in extended locale mode.
                        if (!extendedLocale) {
                            // The position goes back to the opening quote before failing.
                            input.m_nNext = startPos;
                            fail((short) 5);
                        }
                        // In extended locale mode the string ends at the end of the input.
                        tokenType = 23;
                        break;
                    } else if (nextChar == 34) {
                        // Two quotes in a row stand for one, so "a""b" yields a"b.
                        if (input.getNextWeightWithoutAdvance() != 34) {
                            // It's just an ending quote.
                            tokenType = 23;
                            break;
                        }
                        // A doubled quote stands for one quote.
                        input.advance();
                    } else if (b.m_nLength > 255) {
                        input.m_nNext = startPos;
                        // Too many chars in this string.
                        fail((short) 6);
                    }

                    //append to the string
                    b.append(input.getCharFromOffset(-1));
                }

                break;
            }

            if (this.allowHash && weight == 35) {
                // Steps past the first '#' and needs a second one followed by a base-32 number.
                // Otherwise the position is restored so the '#' can still be read as an error
                // value below.
                int pos = input.m_nNext++;
                
                if (input.clipChar((short)35)
                        && input.clipBase32EncodedDouble()) {
                    valueBuf.setValue(input.m_nDouble);
                    tokenType = 31;

                    break;
                }
                
                input.m_nNext = pos;
            }

            if (weight != 0) {
                // If this is a letter, then it can't be a symbol.
                if (charClassifier.isLetter(weight) || !matchSeparator(match)) {
                    if (match == 0) {
                        // The order settles ambiguous text: a name followed by '(' is tried as a
                        // built-in function first, and text that reads as a cell or area becomes a
                        // reference before names are tried. Sheet prefixes, references and names
                        // are skipped when reading from a token source.
                        if (matchBuiltIn()) {
                            break;
                        } else if (tokenSource == null 
                                && parseSheetPrefix()) {
                            // Reference or name with a sheet prefix.
                            break;
                        } else if (tokenSource == null &&
                                parseAreaRef(false)) {
                            // Parse an internal reference.
                            break;
                        } else if (tokenSource == null 
                                && parseNameRef(currentBook, null)) {
                            // Parse an worksheet name, name variable.
                            break;
                        } else if (tokenSource != null
                            && nextIndexToken()) {
                            // Parse a token from the token source.
                            tokenType = tokenSource.getCurrentTokenID();
                            break;
                        } else if (valueBuf.getErrorToken(input)) {
                            // Parse an error token.
                            tokenType = 28;
                            break;
                        }
                    } else if (spaceFound) {
                        // A space between two operands becomes operator 15, with the position just
                        // past that space.
                        tokenType = 16388;
                        opToken = OpToken.getOp((short)15);
                        input.m_nNext = startPos + 1;

                        break;
                    }

                    // Reset the next position, and assume it's a syntax error.
                    input.m_nNext = startPos;
                    // The position was reset to where this token started, including any skipped
                    // space.
                    fail((short) 1);

                    tokenType = 16393;
                    found = false;
                }
            } else {
                // End of string reached.
                tokenType = 16393;
                found = false;
            }

            break;
        }

        // Adjust the token type with the adjustType function.
        tokenType = adjustType(currFunc, tokenType);

        return found;
    }

    /**
     * Reads a name of the token source; a name that it refuses makes the formula bad.
     */
    private boolean nextIndexToken() throws FormulaParseException {
        try {
            return tokenSource.getNextIndexToken(input);
        } catch (FormulaParseException e) {
            throw e;
        } catch (CellException e) {
            fail((short) 1);
            return false;
        }
    }

    /**
     * Adjusts the operand class of a value class token to the type expected by the enclosing
     * function or operator, depending on the previous return type, the array state and the mode.
     * 
     * @param func The function current when the token was read.
     * @param type One of the parse types to adjust.
     * @return The modified parse type, which may be equivalent to the input value.
     */
    short adjustType(FuncToken func, short type) {
        // Only value class tokens are adjusted.
        if ((type & 0x60) == 64) {
            // 1 for function call tokens.
            int anNum = (type == 65 
                    || type == 66) ? 1 : 0;

            // Only types whose 0x60 bits equal 0x40 reach here. Adding 0x20 moves a type to the
            // 0x60 class and subtracting 0x20 moves it to the 0x20 class, keeping the low bits: 68
            // becomes 100 or 36.
            if (appendMode && !addMode) {
                // Append mode.
                if (prevReturnType == 96
                        && (anNum == 0
                                || currentFunc.returnClass == 96))
                    type += 0x20;
                else if (prevReturnType == 32 
                            && (anNum == 0
                                || currentFunc.returnClass == 32)) {
                    type -= 0x20;

                    // A bare 64 would drop to 32 here; it is turned back into 64, or into 96 while
                    // an array state is active.
                    if (type == 32)
                        type = arrayState == 0 ? (short) 64 : (short) 96;
                } else if (prevReturnType == 64
                        && anNum == 0 && arrayState == 2)
                    type += 0x20;
                else if (type == 64 && anNum == 0 && arrayState != 0)
                    type = 96;
            } else {
                // Either non-append mode or add mode
                
                // Treat as an m-array.
                if (anNum == 0
                        && (arrayState == 2
                                || prevReturnType == 96
                                || (type == 64 && arrayState == 1) 
                                || argSpecial))
                    type += 0x20;
                // Treat as an aggregate.
                else if (anNum != 0
                        && currentFunc.kind != 2
                        && (inRow
                                || (prevReturnType == 96 
                                        && (currentFunc.returnClass == 96
                                                || currentFunc.returnClass == 79))))
                    type += 0x20;
                // Treat as R or r array.
                else if (prevReturnType == 32 &&
                        (anNum == 0 ||
                        anNum != 0 && currentFunc.kind == 2) &&
                        (arrayState == 0 && type != 64
                         || arrayState == 1)) {
                    type -= 0x20;
                }
            }
        }

        return type;
    }

    /**
     * Matches an operator or separator at the current input position.
     * 
     * @param onlyReturnOperators 0 when an operand is expected; then only operators with the F
     *            flag are matched, otherwise only those without it.
     */
    boolean matchSeparator(short onlyReturnOperators) {
        // Walks the operator list from OpToken.first and takes the first full match in list order, so an
        // operator whose text is a prefix of a longer one must come after it for the longer one to
        // match.
        this.opToken = OpToken.first;
        
        // For each the ops.
        while (opToken != null) {
            // Operator 16 uses the locale's list separator characters instead of its own text.
            char[] sepStr = opToken.m_eOpToken 
                                != 16
                            ? opToken.chars : listSepChars;

            // For each character in the sep string to test..
            for (int i = 0; i <= sepStr.length; i++) {
                // End of match string reached? If so, we have a full match! 
                if (i == sepStr.length) {
                    // With 0 only operators with F set may match, otherwise only those without it;
                    // a text match of the wrong kind moves on to the next operator.
                    if (onlyReturnOperators != 0 ? 
                            !opToken.unary :
                                opToken.unary) {
                        // Advance input past the seperator.
                        input.skip(i);

                        // Set type to operator and return success.
                        tokenType = 16388;

                        return true;
                    }

                    // Go around to the next operator.
                    break;
                }

                // Compare the parse weight of the operator's character with the input.
                short ch = charClassifier.getParseWeight(sepStr[i]);

                if (ch != input.getWeightFromOffset(i)) {
                    break;
                }
            }

            // Then we did not find a match, so try the next op.
            opToken = opToken.next;
        }

        // A seperator match was not found.
        return false;
    }

    /**
     * Matches a built-in name, which is a function name followed by '(' or the keywords "TRUE"
     * and "FALSE". If a function was found, then the currentFunc and tokenType variables of this
     * class will be set, the token will be skipped, and the method will return true. Otherwise it
     * returns false.
     * 
     * @param f The function to match.
     * @param lookAhead The weights of the function's name.
     */
    boolean matchName(FuncToken f, FunctionNameToken lookAhead) {
        short wCur;
        // Starts at 1 because matchBuiltIn has already compared the first weight.
        int j = 1;

        while (true) {
            wCur = input.getWeightFromOffset(j);

            // wCur then holds the weight just after the name.
            if (j == lookAhead.m_weights.length)
                break;

            // If the strings are not equal, just return.
            if (lookAhead.m_weights[j] != wCur)
                return false;

            // Advance the current input string character offset.
            j++;
        }

        // See if the character that we stopped at is alphanumeric.
        boolean letterOrDigit = charClassifier.isLetterOrDigit(wCur);

        // Skip white space, if any.
        while (input.isWhiteSpaceAtOffset(j)) {
            j++;
        }

        // Is the next character a '('? 
        if (input.getWeightFromOffset(j) == 40) {
            currentFunc = f;
            tokenType = f.variableArgs ? (short) 66
                     : (short) 65;

            // Whitespace between the name and '(' is allowed, so "SUM (" matches. skip(j) stops on
            // the '(', which parseFunction reads as the opening paren.
            input.skip(j);

            return true;
        }

        // Without '(', only TRUE and FALSE match, and only if no letter or digit follows.
        if (!letterOrDigit) {
            // TRUEX or TRUE1 don't match because a letter or digit directly follows the name.
            if (f.m_eFuncNum == 34) {
                // A TRUE constant.
                valueBuf.setValue(true);
                tokenType = 29;
                input.skip(j);
                return true;
            } else if (f.m_eFuncNum == 35) {
                // A FALSE constant.
                valueBuf.setValue(false);
                tokenType = 29;
                input.skip(j);
                return true;
                            }
        }

        return false;
    }

    /**
     * Matches against a list of built-in function names.
     */
    boolean matchBuiltIn() {
        // Weight of the next input character.
        short nCh = input.getNextWeightWithoutAdvance();
        FunctionNameToken[] funcNames;
        FuncToken[] funcList;

        // Try native funcs.
        funcNames = funcs.m_builtInNames;
        funcList = funcs.m_builtInFuncs;

        // Attempt to match in the normal function list.
        outer: for (int h = 0; h < funcNames.length; h++) {
            // Both name lists must be sorted by first weight, with funcList[h] belonging to
            // funcNames[h]. Names with a lower first weight are skipped, then only the group with
            // the same first weight is tried, and the search ends at the first different one.
            if (nCh > funcNames[h].m_weights[0])
                continue;

            for (h = h; h < funcNames.length; h++) {
                if (nCh != funcNames[h].m_weights[0]) {
                    // Leaving the group ends the native search and goes on to the locale names.
                    break outer;
                } else {
                    if (matchName(funcList[h], funcNames[h]))
                        return true;
                }
            }
        }

        // Try locale funcs.
        funcNames = funcs.m_localebuiltInNames;
        funcList = funcs.m_localebuiltInFuncs;

        // Attempt to match in the locale function list.
        for (int h = 0; h < funcNames.length; h++) {
            if (nCh > funcNames[h].m_weights[0])
                continue;

            for (h = h; h < funcNames.length; h++) {
                if (nCh != funcNames[h].m_weights[0])
                    return false;
                else {
                    if (matchName(funcList[h], funcNames[h]))
                        return true;
                }
            }
        }

        // Didn't match anything.
        return false;
    }

    private SupSheet findSupSheet(SupBook book, GroupStringParser input) {
        for (int i = 0; i < book.getSupSheetCount(); i++) {
            SupSheet supSheet = book.getSupSheet(i);
            int pos = input.m_nNext;

            if (supSheet == null)
                continue;

            // A match must be followed by ':' or the end. Otherwise the position is restored and
            // later sheets are tried, so Sheet1 doesn't stop the search on the text Sheet10.
            if (input.clipToken(supSheet.name)) {
                // Found the name. Now check for a ":"
                // or the end of the input
                char next = input.getNextCharWithoutAdvance();
                switch (next) {
                case ':':
                case (char) 0:
                    return supSheet;
                default:
                    input.m_nNext = pos;
                }
            }
        }
        return null;
    }

    /**
     * Looks a workbook up by name, then as a number where 0 is the current workbook, and otherwise
     * makes a new sup book for the name. The string parser is released on every path.
     */
    private SupBook findSupBookByName(String workbookName) {
        SupBook book = host.findSupBook(workbookName);
        if (book != null)
            return book;
        // next, attempt to match on the workbook index
        GroupStringParser workbookParser = host.m_group.getStringParser(workbookName);
        if (!workbookParser.clipInt()) {
            host.m_group.release(workbookParser);
            return null;
        }
        if (workbookParser.m_nInt == 0) {
            // this is a special sup book for the current wokbook
            SupBook thisBook = host.makeSupBook(currentBook, false, null, currentBook);
            host.m_group.release(workbookParser);
            return thisBook;
        } else {
            book = host.findSupBook(workbookParser.m_nInt);
            if (book != null) {
                host.m_group.release(workbookParser);
                return book;
            }
        }
        host.m_group.release(workbookParser);
        // failed to find book. So, finally try making a new one
        return host.makeSupBook(null, false,
                workbookName, currentBook);
    }

    private SupBook findSupBookFor(Book workbook) {
        // next, attempt to match an already open workbook
        SupBook book = host.findSupBookFor(workbook);
        if (book == null) {
            // this workbook isn't in the supbook list, so add it now
            book = host.makeSupBook(workbook, false, null, currentBook);
            // A new sup book gets every sheet name in sheet order before checkSupBooks runs.
            for (int i = 0; i < workbook.getSheetCount(); i++) {
                Sheet sheet = workbook.getSheet(i);
                book.addSheet(sheet.getName());
            }
            host.checkSupBooks();
        }
        return book;
    }

    /**
     * Reads the text before '!', as in [Book1]Sheet1:Sheet3 or Sheet2. Sets sheetIndexA and
     * sheetIndexB to -1 for a named book without a matching sheet, to -2 when the text from its
     * start names an open workbook, and otherwise to the sheet range in ascending order. Returns
     * null when ']' is missing or no sheet matches.
     */
    private SupBook parseExternalRef(GroupStringParser input) {
        SupBook book = null;
        int pos = input.m_nNext;
        boolean namedBook = false;

        // parse the workbook name now
        int bookNameStart = input.findChar((short) '[');
        if (bookNameStart >= 0) {
            input.getString(0, bookNameStart);
            int bookNameEnd = input.findChar((short) ']');
            if (bookNameEnd < 0)
                return book;
            String name = input.getString(bookNameStart + 1, bookNameEnd
                    - (bookNameStart + 1));
            Book workbook = host.books.findBook(name);
            if (workbook != null) {
                book = findSupBookFor(workbook);
            }
            if (book == null) {
                book = findSupBookByName(name);
                if (book == null)
                    return book;
                namedBook = true;
            }
            input.m_nNext = bookNameEnd + 1;
        } else {
            // Without brackets the sheets are looked up in the current workbook.
            book = findSupBookFor(currentBook);
        }

        // find the start sheet
        SupSheet startSheet = findSupSheet(book, input);
        if (startSheet == null) {
            // a book found by its name may be referenced with a name that's not a sheet
            if (namedBook)
                sheetIndexB = sheetIndexA = -1;
            else {
                Book referencedWorkbook;
                if (input.m_nNext == pos
                        && (referencedWorkbook = host.books
                                .findBook(input)) != null) {
                    sheetIndexB = sheetIndexA = -2;
                    return findSupBookFor(referencedWorkbook);
                } else
                    return null;
            }
        } else {
            // find the end sheet
            SupSheet sheet = startSheet;
            if (!input.atEnd()) {
                // findSupSheet only returns a sheet followed by ':' or the end, so anything left
                // here starts with ':'.
                if (input.getNextWeightWithoutAdvance() != ':')
                    throw new AssertionError();
                input.advance();
                sheet = findSupSheet(book, input);
                if (sheet == null)
                    return null;
            }
            book.sheetMap.setNewIndexToIdentity();
            sheetIndexA = startSheet.getLegacyNewIndex();
            sheetIndexB = sheet.getLegacyNewIndex();
            // A reversed range is swapped, so Sheet3:Sheet1 gives the same indexes as
            // Sheet1:Sheet3.
            if (sheetIndexA > sheetIndexB) {
                int swap = sheetIndexA;
                sheetIndexA = sheetIndexB;
                sheetIndexB = swap;
            }
        }
        return book;
    }

    /**
     * Parses a cell or area reference into {@link #area} and sets the token type.
     * 
     * @param forceArea True for an external reference, which gets the external token types.
     */
    boolean parseAreaRef(boolean forceArea) {
        if (refFlags.cvtArea(input, area, true)) {
            // external?
            if (!forceArea 
                    && wantFormula 
                    && currentSheet != null) {
                // With wantFormula set and a current sheet, a reference without prefix is still
                // stored as an external one to the current sheet, with types 90 and 91 instead of
                // 68 and 69.
                int sheetNumber = currentSheet.getSheetNumber();
                externalRef = host.getBookExternSheet(currentBook, 
                        sheetNumber, sheetNumber, currentBook);

                forceArea = true;
            }

            // Is this an area?
            if (refFlags.isArea()) {
                tokenType = forceArea ? (short) 91
                        : (short) 69;

                // Make this relative to the current cell?
                if (!absoluteRefs) {
                    // Relative parts are stored as offsets from the current cell, wrapped to 20
                    // bits for rows and 14 bits for columns. A row 5 reference parsed at row 10
                    // stores (5 - 10) & 0xfffff = 1048571.
                    if (refFlags.isRow1Relative()) {
                        area.setRow1(
                            (area.getRow1() - baseRow())
                                & 0xfffff);
                    }
                    if (refFlags.isCol1Relative())
                        area.setCol1(
                                (area.getCol1() - baseCol())
                                        & 0x3fff);
                    if (refFlags.isRow2Relative()) {
                        area.setRow2(
                                 (area.getRow2() - baseRow())
                                     & 0xfffff);
                    }
                    if (refFlags.isCol2Relative())
                        area.setCol2(
                                (area.getCol2() - baseCol())
                                        & 0x3fff);
                }
            } else {
                // Not an area. Must be a cell then.
                tokenType = forceArea ? (short) 90
                        : (short) 68;

                // Make this relative to the current cell?
                if (!absoluteRefs) {
                    if (refFlags.isRow1Relative())
                        area.setRow1(
                                 (area.getRow1() - baseRow())
                                     & 0xfffff);
                    if (refFlags.isCol1Relative())
                        area.setCol1(
                                 (area.getCol1() - baseCol())
                                     & 0x3fff);
                }
            }

            return true;
        } else // Wasn't a cell ref.
            return false;
    }

    /**
     * Parses a sheet prefix ending in '!' followed by a reference, name or error value.
     */
    boolean parseSheetPrefix() {
        boolean ret = false;
        int start = input.m_nNext;
        // A quoted name may contain '!' and doubled quotes: 'It''s'!A1 gives the sheet name It's.
        // The closing quote must be followed directly by '!', else nothing is parsed.
        boolean quoted = input.clipChar((short) '\'');

        sheetName.clear();

        // extract the sheet name
        while (true) {
            short ch = input.getNextWeight();
            
            if (quoted && ch == '\'') {
                ch = input.getNextWeight();
                if (ch == '\'') {
                    // a doubled quote stands for one quote
                    sheetName.append('\'');
                    continue;
                } else if (ch == '!') {
                    // this means the quote closed the sheet name
                    quoted = false;
                } else
                    break;
            }

            if (!quoted && ch == '!') {
                // this ends the sheet name
                GroupStringParser bookFromSubStream = host.m_group
                        .getStringParser(sheetName);
                SupBook book = parseExternalRef(bookFromSubStream);
                host.m_group.release(bookFromSubStream);
                
                if (book != null) {
                    externalRef = host.getSupBookExternSheet(book, 
                            sheetIndexA, sheetIndexB);
                    // After the prefix a reference is tried first, then a name, and an error value
                    // last.
                    ret = parseAreaRef(true)
                            || parseNameRef(book.book, 
                                    externalRef.supBook);
                    if (!ret) {
                        // A sheet prefix followed by an error value.
                        ret = valueBuf.getErrorToken(input);
                        if (ret)
                            tokenType = 60;
                    }
                }
                break;
            }
            
            if (ch == 0)
                break; // malformed reference

            sheetName.append(input.getCharFromOffset(-1));
        }

        // On any failure the input goes back to the start so other token kinds can be tried.
        if (!ret)
            input.m_nNext = start;
        return ret;
    }

    /**
     * Registers the pending name with book and sets token type 89; its sheet number is -1 when
     * book2 is null.
     */
    private void setPendingName(String name, SupBook book, Sheet book2) {
        pendingName = new ErrorName(host);
        pendingName.name = name;
        pendingName.sheetIndex = book2 != null
                 ? book2.getSheetNumber() : -1;
        book.externNames.add(pendingName);
        tokenType = 89;
    }

    /**
     * matches only the name reference
     */
    boolean parseNameRef(Book workbook, SupBook optionalBook) {
        boolean namesFound = false;
        int numChars = 0;
        short nextChar = input.getNextWeightWithoutAdvance();

        // Names start with '_', '\' or a letter.
        if (nextChar == '_' //
                || nextChar == '\\' //
                || charClassifier.isLetter(nextChar)) {
            // A name is at most 255 characters long.
            do {
                nextChar = input.getWeightFromOffset(++numChars);
            } while ((charClassifier.isLetterOrDigit(nextChar)
                    || (nextChar == '_') || (nextChar == '.') 
                    || (nextChar == '\\')
                    || (nextChar == '?')
                    || charClassifier.isCombiningChar(nextChar)) 
                        && numChars < 255);
        }

        if (numChars != 0) {
            // Setup the variable and find it.
            String name = new String(input.m_chars, input.m_nNext, numChars);
            Sheet restrictSheet = currentSheet;

            // With stopAtEnd and no book given, the name is looked up through an external link to
            // the current sheet.
            if (optionalBook == null && stopAtEnd) {
                // Reference the name through the current sheet.
                int index = currentSheet.getSheetNumber();
                sheetIndexA = sheetIndexB = index;

                externalRef = host.getBookExternSheet(workbook, index,
                        index, currentBook);

                optionalBook = externalRef.supBook;
            }
            
            if (optionalBook != null) {
                // The lookup is limited to one sheet only when the link points to a single real
                // sheet; ranges and the -1 or -2 indexes look up without a sheet.
                if (sheetIndexA >= 0 && sheetIndexA == sheetIndexB)
                    restrictSheet = optionalBook.book
                            .getSheetImpl(sheetIndexA);
                else
                    restrictSheet = null;
            }

            // A null workbook is accepted only with allowNames set; the name is recorded as
            // pending under optionalBook.
            if (workbook == null) {
                // No workbook: record the name as pending.
                if (!allowNames)
                    throw new AssertionError();

                setPendingName(name, optionalBook, restrictSheet);

                input.skip(numChars);
                input.clipWhiteSpace();
                namesFound = true;
            } else {
                // Name variables are non-case-sensitive.
                definedName = workbook
                        .findBestDefinedName(name, restrictSheet);
                    // if not found and allow a name to be created
                    if (definedName == null && allowNames) {
                        // A missing name is created empty when allowed. If creation fails,
                        // definedName stays null and the name counts as unknown.
                        try {
                            workbook.setDefinedName(null, null, 0, 0, name,
                                    null, workbook.getGroup()
                                                    .getBasicLocaleInfo(0x20000000));
                            definedName = workbook.findBestDefinedName(name,
                                restrictSheet);
                        } catch (CellException e) {
                            // the name could not be created
                        }
                    }
    
                if (definedName != null) {
                    // We found the name.
                    input.skip(numChars);
    
                    if (optionalBook != null) {
                        DefinedName saveDefinedName = definedName;
                        // Names of another workbook are kept as pending names, and definedName is
                        // cleared so the token refers to the pending name.
                        if (optionalBook.book == currentBook) {
                            // A name of this workbook needs no pending name.
                            pendingName = null;
                        } else {
                            // get the pending name
                            pendingName = optionalBook.addExternName(
                                workbook.getGroup(),
                                name,
                                restrictSheet != null ? 
                                        restrictSheet.getSheetNumber() 
                                                : -1);
                            definedName = null;
                        }
    
                        // if this is a global name, set the external link to be a sup-sheet link (-2,-2)
                        if (saveDefinedName.m_sheet == null && 
                                (externalRef.firstSheet != -2 || 
                                        externalRef.lastSheet != -2)) {
                            externalRef = host
                                    .getBookExternSheet(optionalBook.book, -2, -2,
                                            currentBook);
                        }
                        tokenType = 89;
                    } else {
                        tokenType = 67;
                    }
                    namesFound = true;
    
                    // If the next char is a '(', then this is a function.
                    if (input.getNextWeightWithoutAdvance() == '(') {
                        if (optionalBook != null) {
                            currentFunc = FuncToken.m_funcs[255];
                            addNameToken(true);
                        } else if ((currentFunc = FuncToken.getAddin(
                                funcs, name, host.m_group)) != null
                                && !definedName.isKnownName()) {
                            // we want to use this name as an addin
                            tokenType = 57;
                            // there is no explicit workbook, so make it a super sheet link
                            externalRef = host.getSupBookExternSheet(host
                                .makeSupBook(null, true, "", currentBook), 
                                -2, -2);
                            pendingName = externalRef.supBook.addExternName(
                                    workbook.getGroup(),
                                    name, -1);
                            definedName = null;
                            addNameToken(true);
                        } else {
                            currentFunc = FuncToken.m_funcs[255];
                            addNameToken(false);
                        }
    
                        // Will parse an addin function.
                        tokenType = 34;
                    }
                } else if (optionalBook == null) {
                    // Unknown name: it may still be an add-in function.
                    input.skip(numChars);
                    input.clipWhiteSpace();
                    short ch = input.getNextWeightWithoutAdvance();
                    if (ch == '(') {
                        currentFunc = FuncToken.getAddin(funcs,
                            name, host.m_group);
                        if (currentFunc != null) {
                            tokenType = 57;
                            externalRef = host.getSupBookExternSheet(host
                                    .makeSupBook(null, true, "", currentBook),
                                -2, -2);
                            pendingName = externalRef.supBook.addExternName(
                                    workbook.getGroup()
                                            , name, -1);
                            definedName = null;
                            addNameToken(true);
                            namesFound = true;
                            tokenType = 34;
                        }
                    }
                }
            }
        }
        return namesFound;
    }

}
