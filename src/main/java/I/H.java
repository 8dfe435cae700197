/*
 * Turns formula text into postfix token chains, writes token chains back as text, evaluates them,
 * and recalculates every formula cell of a book in dependency order. Each parse overload funnels
 * into compile, where the nested Parser writes tokens through a TokenSink bound to the formula's
 * own cell, and wrap records the area when the formula is a lone reference. unparse lets each
 * token write itself into a PlotApi buffer stack. recalc walks the book's cells depth first
 * through calcCell, using an Evaluator's look to find the cells a formula reads and calculating
 * those first. circularCells, calcStack and inCycle belong to one recalc run and are cleared when
 * it starts, so getCircularCells reports only the latest run.
 */
package I;

import com.mirafen.ss.Book;
import com.mirafen.ss.BookManager;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.SharedCellFormat;
import com.mirafen.spreadsheet.ChartException;
import com.mirafen.ss.Formula;
import com.mirafen.ss.DefinedName;
import com.mirafen.spreadsheet.ParsedFormulaElement;
import com.mirafen.spreadsheet.RangeValue;
import com.mirafen.spreadsheet.ReferenceSource;
import com.mirafen.ss.UndoableEdit;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.util.ArrayLiteral;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CollationBase;
import com.mirafen.util.FormulaContext;
import com.mirafen.util.CellGroup;
import com.mirafen.util.StringParser;
import formula.Evaluator;
import formula.ExternSheet;
import formula.FunctionInfo;
import formula.OperatorToken;
import formula.PlotApi;
import formula.StackValue;
import formula.Token;
import formula.TokenSink;
import formula.tokens.ParseContext;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

/**
 * The formula engine of the formula package's tokens and functions (formula.Evaluator runs them
 * on it) for the books of a group: it parses formula text into tokens, writes them back as text, evaluates them and recalculates a
 * book's formula cells, each after the formula cells it refers to. A cell whose formula leads back
 * to itself is a circular reference: it is left at 0 and listed in getCircularCells.
 */
public class H
{
    public CellGroup m_group;
    /**
     * Set only by init; until then getUndoableBookEdit returns null.
     */
    private BookManager registry;
    /**
     * Filled by calcCell, cleared at the start of each recalc, and copied out by getCircularCells.
     */
    private final List<String> circularCells = new ArrayList<>();
    /**
     * The cells whose calculation is under way, outermost first; when a cycle is found, the cells
     * above the revisited cell are exactly the ones on the cycle.
     */
    private final List<SheetCell> calcStack = new ArrayList<>();
    /**
     * Marks every cell found on a cycle, so that a cell still unwinding on the stack is zeroed and
     * reported when it finishes, even if its own references never hit the revisited cell; keyed by
     * object identity.
     */
    private final Map<SheetCell, Boolean> inCycle = new IdentityHashMap<>();

    public void init(BookManager registry, CellGroup group)
    {
        this.registry = registry;
        this.m_group = group;
    }

    // ---- parsing ----

    public Formula parse(String str, Book book, Sheet sheet, int row, int col, int limit, short[] compiled,
            FormulaContext context) throws ChartException
    {
        // limit, compiled and context are not used by any parse overload; only the text and the
        // cell position reach compile.
        return compile(str, book, sheet, row, col);
    }

    public Formula parse(StringParser str, Book book, Sheet sheet, int row, int col, int limit,
            short[] compiled, FormulaContext context) throws ChartException
    {
        // Only the characters the StringParser has not yet read are compiled: getNrCharsLeft
        // characters starting at m_nNext.
        return compile(new String(str.m_chars, str.m_nNext, str.getNrCharsLeft()), book, sheet, row, col);
    }

    public Formula parse(CharBuffer buffer, Book book, Sheet sheet, int row, int col, int limit,
            short[] compiled, FormulaContext context) throws ChartException
    {
        return compile(buffer.toString(), book, sheet, row, col);
    }

    public Formula parse(CharBuffer buffer, Book book, ReferenceSource source, short[] compiled,
            FormulaContext context) throws ChartException
    {
        // The source's active cell stands as the formula's cell, so relative references are
        // measured from it.
        return compile(buffer.toString(), book, source.getSheet(), source.getActiveRow(), source.getActiveCol());
    }

    /**
     * Parses the text for the cell at row and col of sheet. A formula that is one reference also
     * records that reference.
     */
    Formula compile(String text, Book book, Sheet sheet, int row, int col) throws ChartException
    {
        // The ParseContext carries row and col, and writeCell subtracts them to store relative
        // references as offsets, so these must be the position of the cell that owns the formula.
        TokenSink sink = new ParseContext(book, sheet, row, col).newWriter();
        // A text the grammar refuses throws ChartException here, before any Formula is built.
        new Parser(text, book, sheet, sink).parseFormula();
        return wrap(sink.getFirstToken(), sheet, row, col);
    }

    private Formula wrap(Token first, Sheet sheet, int row, int col)
    {
        // The Formula keeps only the first token; the rest are reached through each token's m_next
        // chain.
        Formula formula = new Formula(new Object[] {first});
        // Only a formula that is a lone reference or a two-reference range is evaluated, to learn
        // the area it names; for example "=B2:C4" records rows 1 to 3, columns 1 to 2. A value
        // that is no reference, or an interruption, leaves no reference recorded.
        if (sheet != null && isReference(first))
        {
            try
            {
                StackValue value = new Evaluator(this).evaluate(first, sheet, row, col);
                if (value.isReference())
                    formula.setReference(value.getSheet(), value.m_row1, value.m_col1, value.m_row2, value.m_col2);
            }
            catch (InterruptedException e)
            {
                // The interrupt flag is set again so callers can still see it; the formula is
                // returned without a recorded reference.
                Thread.currentThread().interrupt();
            }
        }
        return formula;
    }

    /**
     * Whether the tokens are a reference alone or a range of two references.
     */
    private static boolean isReference(Token first)
    {
        // Tokens are in postfix order, so "A1" is one reference token and "A1:B3" is reference,
        // reference, then a RANGE operator that ends the chain.
        if (first == null || !first.isRefToken())
            return false;
        Token second = first.m_next;
        if (second == null)
            return true;
        return second.isRefToken() && second.m_next instanceof OperatorToken
                && ((OperatorToken) second.m_next).m_eOpToken == OperatorToken.RANGE && second.m_next.m_next == null;
    }

    static Token firstToken(Formula formula)
    {
        // A formula with no tokens gives null, which makes unparse's loop write nothing and return
        // an empty buffer.
        Object[] tokens = formula.getTokens();
        return tokens != null && tokens.length > 0 ? (Token) tokens[0] : null;
    }

    public Formula numberToFormula(double value) throws ChartException
    {
        CellValue number = new CellValue();
        number.setValue(value);
        return valueToFormula(number);
    }

    public Formula valueToFormula(CellValue value) throws ChartException
    {
        // A one-token formula holding the literal; no reference is recorded for it.
        return new Formula(new Object[] {ParseContext.literal(value, 0)});
    }

    public Formula arrayToFormula(ArrayLiteral literal) throws ChartException
    {
        // Array literals are refused, just as parseFormula refuses text that starts with '{'.
        throw new ChartException(ChartException.eBadFormula);
    }

    public Formula areaToFormula(TArea area)
    {
        // With no sheet, writeArea sees a null area sheet and writes plain cell references with no
        // external sheet.
        return areaToFormula(null, null, area);
    }

    public Formula areaToFormula(Sheet sheet, Book book, TArea area)
    {
        // The cell position 0, 0 is harmless here because writeArea writes only absolute
        // references, which ignore it.
        TokenSink sink = new ParseContext(book, sheet, 0, 0).newWriter();
        // The Parser is given empty text and used only for writing the area's tokens.
        new Parser("", book, sheet, sink).writeArea(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        Formula formula = new Formula(new Object[] {sink.getFirstToken()});
        // The reference is taken from the area directly, without evaluating the tokens as wrap
        // does.
        formula.setReference(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        return formula;
    }

    // ---- text ----

    public CharBuffer unparse(boolean notation, Formula b, Book book, Sheet sheet, int row, int col,
            FormulaContext context)
    {
        // notation does not change the text written.
        return unparse(b, book, sheet, row, col, context);
    }

    public CharBuffer unparse(Formula b, Book book, Sheet sheet, int row, int col, FormulaContext context)
    {
        // Each token's unparse pushes or combines buffers on the api's stack; after the last token
        // the finished text is in the first buffer. m_iBuf below zero means no token pushed
        // anything, which gives an empty buffer.
        PlotApi api = new PlotApi(book, row, col);
        for (Token t = firstToken(b); t != null; t = t.m_next)
            t.unparse(api);
        return api.m_iBuf >= 0 ? api.m_bufs[0] : new CharBuffer();
    }

    public CharBuffer unparse(Formula f0, Book book, Sheet sheet, int row, int col, FormulaContext context,
            int someCode)
    {
        // someCode does not change the text written.
        return unparse(f0, book, sheet, row, col, context);
    }

    public CharBuffer unparse(Formula f1, Book book, Sheet sheet, int row, int col, FormulaContext context,
            int someCode, ParsedFormulaElement parsed)
    {
        // someCode and parsed do not change the text written.
        return unparse(f1, book, sheet, row, col, context);
    }

    public CharBuffer unparse(Formula f1, Book book, ReferenceSource source, FormulaContext context)
    {
        return unparse(f1, book, source.getSheet(), source.getActiveRow(), source.getActiveCol(), context);
    }

    public String getFunctionName(int fnNo, short func)
    {
        // fnNo is not used; the function is found by its code alone, and an unknown code gives
        // null.
        FunctionInfo info = FunctionInfo.getFunc(func);
        return info != null ? info.m_name : null;
    }

    public boolean isValidNameFirstChar(CollationBase collationBase, short c)
    {
        // A name may start with a letter, underscore or backslash; digits and '.' are allowed only
        // after the first character, as isValidNameChar shows. collationBase is not used.
        return Character.isLetter((char) c) || c == '_' || c == '\\';
    }

    public boolean isValidNameChar(CollationBase collationBase, short c)
    {
        return Character.isLetterOrDigit((char) c) || c == '_' || c == '.' || c == '\\';
    }

    // ---- evaluation ----

    public RangeValue evaluate(Formula formula, Sheet sheet, int row, int col, boolean clear)
    {
        try
        {
            // Each call gets a fresh Evaluator; the clear flag is not used. On interruption the
            // flag is set again and an error value is returned instead of a result.
            return new Evaluator(this).evaluate(firstToken(formula), sheet, row, col);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            StackValue value = new StackValue();
            value.setError((short) 3);
            return value;
        }
    }

    public RangeValue evaluate(Formula formula, Sheet sheet, int row, int col, boolean fallback, boolean lax)
    {
        // lax does not change the evaluation.
        return evaluate(formula, sheet, row, col, fallback);
    }

    /**
     * Parses and evaluates the text; text that is no formula gives null.
     */
    public RangeValue evaluate(String formula, Sheet sheet, int row, int col, boolean fallback, FormulaContext context)
    {
        try
        {
            // The book is taken from the sheet, so sheet must not be null. Text compile refuses
            // throws ChartException, which becomes null; context is not used.
            return evaluate(compile(formula, sheet.m_book, sheet, row, col), sheet, row, col, fallback);
        }
        catch (ChartException e)
        {
            return null;
        }
    }

    public RangeValue evaluate(Formula formula, Sheet sheet, ReferenceSource source)
    {
        return evaluate(formula, sheet, source.getActiveRow(), source.getActiveCol(), false);
    }

    public RangeValue getValue()
    {
        // A fresh, empty value on every call.
        return new StackValue();
    }

    // ---- recalculation ----

    public void recalc(Sheet sheet, int row, int col)
    {
        try
        {
            // row and col are not used: the whole book of the sheet is recalculated, and an
            // interruption only sets the flag again.
            recalc(sheet.m_book, false, true);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Recalculates every formula cell of the book, each after the formula cells it refers to.
     */
    public void recalc(Book book, boolean minimum, boolean nothrow) throws InterruptedException
    {
        // Results of the previous run are discarded, so getCircularCells afterwards reports this
        // run only.
        circularCells.clear();
        calcStack.clear();
        inCycle.clear();
        // done is fresh per run; arrays caches the whole result of each array formula, by Formula
        // identity, so every cell of the array reads its element without evaluating the formula
        // again.
        Map<SheetCell, Boolean> done = new IdentityHashMap<>();
        Map<Formula, StackValue> arrays = new IdentityHashMap<>();
        for (int s = 0; s < book.getSheetCount(); s++)
        {
            Sheet sheet = book.getSheetImpl(s);
            // Cells are visited row by row up to the sheet's last used row and column; cells
            // already calculated through recursion are skipped. minimum and nothrow do not change
            // the walk.
            for (int row = 0; row <= sheet.getLastRow(); row++)
                for (int col = 0; col <= sheet.getLastCol(); col++)
                {
                    SheetCell cell = sheet.getCell(row, col);
                    if (cell != null && cell.isFormula() && !done.containsKey(cell))
                        calcCell(sheet, row, col, cell, done, arrays);
                }
        }
    }

    /**
     * Calculates the cell's formula after the formula cells it refers to. done maps a cell being
     * calculated to false and a calculated one to true; meeting a cell still at false again is a
     * circular reference.
     */
    private void calcCell(Sheet sheet, int row, int col, SheetCell cell, Map<SheetCell, Boolean> done,
            Map<Formula, StackValue> arrays) throws InterruptedException
    {
        Formula formula = cell.getFormula();
        boolean array = formula.isArrayFormula();
        // An array formula is evaluated at its top-left cell, so its references are looked up from
        // there for every cell of the array.
        int anchorRow = array ? formula.getArrayRow1() : row;
        int anchorCol = array ? formula.getArrayCol1() : col;
        // The cell is marked in progress before its references are visited, so any path that leads
        // back to it is caught as a cycle.
        done.put(cell, Boolean.FALSE);
        calcStack.add(cell);
        Evaluator calc = new Evaluator(this);
        boolean circular = false;
        // look yields the areas the formula reads without computing values; a 3D reference spans
        // sheets m_firstSheet to m_lastSheet, any other reference is visited once on its own
        // sheet.
        for (StackValue ref : calc.look(firstToken(formula), sheet, anchorRow, anchorCol))
        {
            int first = ref.m_eType == StackValue.e3DReference ? ref.m_firstSheet : 0;
            int last = ref.m_eType == StackValue.e3DReference ? ref.m_lastSheet : 0;
            for (int s = first; s <= last; s++)
            {
                Sheet refSheet = ref.m_eType == StackValue.e3DReference ? ref.m_book.getSheetImpl(s) : ref.m_sheet;
                // The area is clipped to the sheet's used extent, so a large reference such as
                // A1:A1048576 scans only up to getLastRow.
                int row2 = Math.min(ref.m_row2, refSheet.getLastRow());
                int col2 = Math.min(ref.m_col2, refSheet.getLastCol());
                for (int r = ref.m_row1; r <= row2; r++)
                    for (int c = ref.m_col1; c <= col2; c++)
                    {
                        SheetCell other = refSheet.getCell(r, c);
                        if (other == null || !other.isFormula())
                            continue;
                        // Unseen formula cells are calculated first, depth first, so their values
                        // are ready before this cell's formula runs.
                        Boolean state = done.get(other);
                        if (state == null)
                            calcCell(refSheet, r, c, other, done, arrays);
                        else if (!state && !(array && other.getFormula() == formula))
                        {
                            // A cell still in progress was reached again, which is a cycle, unless
                            // it shares this array formula, since cells of one array are evaluated
                            // together. Example: A1=B1 and B1=A1; A1 starts, B1 starts, B1 meets
                            // A1 in progress and marks B1 and A1, so both get 0 and both are
                            // listed.
                            circular = true;
                            // Walks down from the top of the stack until the revisited cell,
                            // marking each cell passed.
                            for (int i = calcStack.size() - 1; i >= 0 && calcStack.get(i) != other; i--)
                                inCycle.put(calcStack.get(i), Boolean.TRUE);
                            inCycle.put(other, Boolean.TRUE);
                        }
                    }
            }
        }
        CellValue value = new CellValue();
        // A cell on a cycle gets 0 instead of its formula's result.
        if (circular || inCycle.containsKey(cell))
        {
            circularCells.add(sheet.getName() + "!" + cellName(row, col));
            value.setValue(0.0);
        }
        else if (array)
        {
            // The first cell of an array to be calculated evaluates the whole array and caches it;
            // each cell then reads the element at its offset from the anchor, e.g. anchor B2 and
            // cell D3 read element (1, 2).
            StackValue result = arrays.get(formula);
            if (result == null)
            {
                result = new StackValue();
                result.copy((RangeValue) calc.evaluate(firstToken(formula), sheet, anchorRow, anchorCol));
                arrays.put(formula, result);
            }
            value.copy(result.getElement(row - anchorRow, col - anchorCol));
        }
        else
        {
            // A plain formula keeps only element (0, 0), so a formula that yields a range stores
            // its first value.
            value.copy(calc.evaluate(firstToken(formula), sheet, row, col).getElement(0, 0));
        }
        cell.setValue(value);
        // The pop comes only after the value is stored, keeping calcStack in step with the
        // recursion; then the cell is marked finished.
        calcStack.remove(calcStack.size() - 1);
        done.put(cell, Boolean.TRUE);
    }

    private static String cellName(int row, int col)
    {
        CharBuffer buf = new CharBuffer();
        OperatorToken.appendReference(buf, row, col, true, true);
        return buf.toString();
    }

    /**
     * The cells found in a circular reference by the last recalculation, as Sheet!A1.
     */
    public List<String> getCircularCells()
    {
        // A copy, so the caller's list is not changed by the next recalc.
        return new ArrayList<>(circularCells);
    }

    public void checkRecalc(Book book, boolean recheck, boolean clearDep) throws InterruptedException
    {
        // Nothing happens unless recheck is set; clearDep is not used.
        if (recheck)
            recalc(book, false, true);
    }

    // ---- the rest of the engine's duties ----

    public void checkSupBooks()
    {
        // External books are linked by name when a formula is parsed; there is nothing to check.
    }

    public void checkSharedFields()
    {
        // No shared fields are kept apart from the formulas.
    }

    public void checkEverything()
    {
        // Both checks do nothing.
        checkSupBooks();
        checkSharedFields();
    }

    public void checkInvokeLater(Book book)
    {
        try
        {
            // Recalculates at once, on the calling thread.
            checkRecalc(book, true, false);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public void fixupCopySheets(Book book, Book book2, Sheet[] sheets)
    {
        // Copied sheets keep their formulas' tokens: references within a sheet are relative to
        // it, and references to other sheets name them by index.
    }

    public SheetCell.Factory getCellFactory()
    {
        return new SheetCell.Factory();
    }

    public SheetCell getFormulaCell(Sheet sheet, SharedCellFormat format, int row, int col, Formula formula)
    {
        // row and col are not used.
        SheetCell cell = new SheetCell(sheet, format);
        cell.setFormula(formula);
        return cell;
    }

    public void invalidateSupBooks()
    {
        // Nothing is cached about external books.
    }

    public void invalidateSharedFields()
    {
        // Nothing is cached about shared fields.
    }

    public void invalidateSharedGroupings()
    {
        // Nothing is cached about groupings.
    }

    public void invalidateSharedVirtualNames()
    {
        // Nothing is cached about virtual names.
    }

    public void invalidateAllDataExtensions()
    {
        invalidateSharedFields();
        invalidateSharedGroupings();
        invalidateSharedVirtualNames();
    }

    public void setEverythingToUnused()
    {
        // The formulas hold their own used marks.
    }

    public void scheduleGC()
    {
        // Formulas are dropped with their cells; there is no collection to run.
    }

    public UndoableEdit getUndoableBookEdit(Book book)
    {
        // Gives null until init has stored a registry.
        return registry != null ? registry.getUndoableBookEdit(book) : null;
    }

    /**
     * A defined name in a formula: it evaluates the name's formula for the cell being calculated
     * and reads the cells that formula reads. A name whose formula leads back to itself gives
     * #REF!, one without a formula #NAME?.
     */
    static final class NameToken extends Token
    {
        /**
         * The DefinedName is held by reference, so changes to its formula are seen the next time
         * this token runs.
         */
        private final DefinedName name;
        private final String text;
        /**
         * Set while this token's name formula is being evaluated or looked at; meeting it set
         * again means the name leads back to itself. It lives on this token instance, so a clone
         * starts with it cleared.
         */
        private boolean evaluating;

        NameToken(DefinedName name, String text)
        {
            super((short) 0x23, 0);
            this.name = name;
            this.text = text;
        }

        public Token clone(com.mirafen.spreadsheet.CopyContext context)
        {
            // The clone shares the DefinedName and the text as written.
            return new NameToken(name, text);
        }

        public boolean equals(Token token)
        {
            // Two name tokens are equal when super.equals holds and both point to the same
            // DefinedName object.
            return super.equals(token) && ((NameToken) token).name == name;
        }

        public void evaluate(Evaluator calc) throws InterruptedException
        {
            // The outer Evaluator's next token is set first so it continues after this one; the
            // name formula runs in a separate Evaluator and leaves the outer one's state alone.
            calc.m_calcToken = m_next;
            Formula formula = name.getFormula();
            StackValue value = calc.getPreIncVal();
            if (formula == null)
                value.setError((short) 5);
            else if (evaluating)
                value.setError((short) 4);
            else
            {
                evaluating = true;
                try
                {
                    // The name formula is evaluated at the outer cell's offsets, so relative
                    // references inside it resolve against the cell being calculated.
                    value.copy((RangeValue) new Evaluator(calc.m_calcEngine).evaluate(firstToken(formula), calc.m_sheet,
                            calc.m_iRelativeRowOffset, calc.m_iRelativeColOffset));
                }
                finally
                {
                    // Cleared in finally, so an interruption or exception does not leave the name
                    // marked as evaluating.
                    evaluating = false;
                }
            }
        }

        public void look(Evaluator calc) throws InterruptedException
        {
            // Each area the name formula reads is passed on to the outer Evaluator as if the cell
            // read it directly, so recalc calculates those cells first; a name with no formula, or
            // one already being looked at, adds nothing.
            calc.m_lookToken = m_next;
            Formula formula = name.getFormula();
            if (formula == null || evaluating)
                return;
            evaluating = true;
            try
            {
                for (StackValue ref : new Evaluator(calc.m_calcEngine).look(firstToken(formula), calc.m_sheet,
                        calc.m_iRelativeRowOffset, calc.m_iRelativeColOffset))
                {
                    if (ref.m_eType == StackValue.e3DReference)
                        calc.check3DRef(ref.m_book, ref.m_firstSheet, ref.m_row1, ref.m_col1, ref.m_lastSheet, ref.m_row2,
                                ref.m_col2);
                    else
                        calc.checkArea(ref.m_sheet, ref.m_row1, ref.m_col1, ref.m_row2, ref.m_col2);
                }
            }
            finally
            {
                evaluating = false;
            }
        }

        public void unparse(PlotApi api)
        {
            // A new buffer is pushed holding the name exactly as it was written.
            api.push();
            api.m_bufs[api.m_iBuf].append(text);
        }
    }

    /**
     * Reads formula text: operators by their precedence, numbers, text in double quotes, TRUE and
     * FALSE, error values, references such as A1, $B$2, A1:C3 and Sheet2!A1 or 'My sheet'!A1:B2,
     * defined names, and calls of the functions FunctionInfo knows. Anything else is refused with
     * eBadFormula; a name that is neither a function, a reference nor a defined name gives #NAME?
     * when evaluated.
     */
    static final class Parser
    {
        private final String text;
        private final Book book;
        private final Sheet sheet;
        private final TokenSink sink;
        /**
         * Index of the next unread character; it moves back only where area and word undo a
         * look-ahead.
         */
        private int pos;

        Parser(String text, Book book, Sheet sheet, TokenSink sink)
        {
            this.text = text;
            this.book = book;
            this.sheet = sheet;
            this.sink = sink;
        }

        void parseFormula() throws ChartException
        {
            // Leading spaces and one '=' are passed; a leading '{' or empty text fails.
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == '{')
                fail();
            if (pos < text.length() && text.charAt(pos) == '=')
                pos++;
            skipSpaces();
            if (pos >= text.length())
                fail();
            comparison();
            skipSpaces();
            // Leftover text fails, e.g. "1 2": after 1 the space is not an intersection because
            // '2' is no letter, so "2" is left unread.
            if (pos < text.length())
                fail();
        }

        /**
         * Precedence rises from comparison through concat, additive, term, power, percent, unary,
         * range and area to primary. Each level writes its operator after both operands, giving
         * postfix order: "1+2*3" becomes 1 2 3 * +.
         */
        private void comparison() throws ChartException
        {
            concat();
            for (;;)
            {
                skipSpaces();
                short op;
                // Two-character operators are tried before their one-character prefixes; otherwise
                // "<=" would be read as '<' followed by a stray '='.
                if (text.startsWith("<>", pos)) op = OperatorToken.NOT_EQUAL;
                else if (text.startsWith("<=", pos)) op = OperatorToken.LESS_EQUAL;
                else if (text.startsWith(">=", pos)) op = OperatorToken.GREATER_EQUAL;
                else if (text.startsWith("=", pos)) op = OperatorToken.EQUAL;
                else if (text.startsWith("<", pos)) op = OperatorToken.LESS;
                else if (text.startsWith(">", pos)) op = OperatorToken.GREATER;
                else return;
                pos += op == OperatorToken.NOT_EQUAL || op == OperatorToken.LESS_EQUAL || op == OperatorToken.GREATER_EQUAL ? 2 : 1;
                concat();
                sink.writeOperator(op, 0);
            }
        }

        private void concat() throws ChartException
        {
            additive();
            // The loop makes '&' left associative: a&b&c becomes a b & c &.
            while (accept('&'))
            {
                additive();
                sink.writeOperator(OperatorToken.CONCAT, 0);
            }
        }

        private void additive() throws ChartException
        {
            term();
            for (;;)
            {
                if (accept('+'))
                {
                    term();
                    sink.writeOperator(OperatorToken.ADD, 0);
                }
                else if (accept('-'))
                {
                    term();
                    sink.writeOperator(OperatorToken.SUBTRACT, 0);
                }
                else
                    return;
            }
        }

        private void term() throws ChartException
        {
            power();
            for (;;)
            {
                if (accept('*'))
                {
                    power();
                    sink.writeOperator(OperatorToken.MULTIPLY, 0);
                }
                else if (accept('/'))
                {
                    power();
                    sink.writeOperator(OperatorToken.DIVIDE, 0);
                }
                else
                    return;
            }
        }

        private void power() throws ChartException
        {
            percent();
            // '^' is left associative here: 2^3^2 writes 2 3 ^ 2 ^, which is (2^3)^2 = 64.
            while (accept('^'))
            {
                percent();
                sink.writeOperator(OperatorToken.POWER, 0);
            }
        }

        private void percent() throws ChartException
        {
            unary();
            // Each '%' writes one PERCENT, so "50%%" writes two.
            while (accept('%'))
                sink.writeOperator(OperatorToken.PERCENT, 0);
        }

        private void unary() throws ChartException
        {
            // Unary signs sit below power in this ladder, so "-2^2" writes 2 UNARY_MINUS 2 ^,
            // which is (-2)^2 = 4.
            if (accept('-'))
            {
                unary();
                sink.writeOperator(OperatorToken.UNARY_MINUS, 0);
            }
            else if (accept('+'))
            {
                unary();
                sink.writeOperator(OperatorToken.UNARY_PLUS, 0);
            }
            else
                range();
        }

        /**
         * References joined by ':' bind tighter than their intersection by spaces.
         */
        private void range() throws ChartException
        {
            area();
            while (intersection())
            {
                area();
                sink.writeOperator(OperatorToken.INTERSECT, 0);
            }
        }

        private void area() throws ChartException
        {
            primary();
            for (;;)
            {
                // accept skips spaces before looking for ':'; putting pos back keeps those spaces
                // unread so intersection can still see them.
                int mark = pos;
                if (!accept(':'))
                {
                    pos = mark;
                    return;
                }
                primary();
                sink.writeOperator(OperatorToken.RANGE, 0);
            }
        }

        /**
         * Whether spaces stand between two references here, as in A1:B3 B2:C4, which is their
         * intersection; the spaces are passed.
         */
        private boolean intersection()
        {
            // Only spaces followed by the start of an operand count: a letter, '$', a quote or
            // '('. So in "A1 +B1" the space is not an intersection and additive reads the '+'.
            if (pos >= text.length() || text.charAt(pos) != ' ')
                return false;
            int next = pos;
            while (next < text.length() && text.charAt(next) == ' ')
                next++;
            if (next == text.length())
                return false;
            char c = text.charAt(next);
            if (!Character.isLetter(c) && c != '$' && c != '\'' && c != '(')
                return false;
            pos = next;
            return true;
        }

        private void primary() throws ChartException
        {
            skipSpaces();
            if (pos >= text.length())
                fail();
            char c = text.charAt(pos);
            if (c == '(')
            {
                // The whole expression inside is parsed, and a PARENTHESES token is written so the
                // parentheses can be written back as text.
                pos++;
                comparison();
                expect(')');
                sink.writeOperator(OperatorToken.PARENTHESES, 0);
            }
            else if (c == '"')
                string();
            else if (Character.isDigit(c) || c == '.')
                number();
            else if (c == '#')
                error();
            else if (c == '\'')
                reference(quotedSheet());
            else
                word();
        }

        private void number() throws ChartException
        {
            int start = pos;
            // Digits and dots are taken greedily; "1.2.3" then fails in parseDouble. An 'E' with
            // no digits after it is put back and left unread, so "1E" fails later as leftover
            // text.
            while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
                pos++;
            if (pos < text.length() && (text.charAt(pos) == 'E' || text.charAt(pos) == 'e'))
            {
                int mark = pos++;
                if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
                    pos++;
                if (pos < text.length() && Character.isDigit(text.charAt(pos)))
                    while (pos < text.length() && Character.isDigit(text.charAt(pos)))
                        pos++;
                else
                    pos = mark;
            }
            CellValue value = new CellValue();
            try
            {
                value.setValue(Double.parseDouble(text.substring(start, pos)));
            }
            catch (NumberFormatException e)
            {
                fail();
            }
            sink.putTokenValue(value, 0);
        }

        private void string() throws ChartException
        {
            StringBuilder s = new StringBuilder();
            // The opening quote is passed; a doubled quote inside stands for one quote, so "a""b"
            // gives a"b. Text with no closing quote fails.
            pos++;
            for (;;)
            {
                if (pos >= text.length())
                    fail();
                char c = text.charAt(pos++);
                if (c == '"')
                {
                    if (pos < text.length() && text.charAt(pos) == '"')
                        pos++;
                    else
                        break;
                }
                s.append(c);
            }
            CellValue value = new CellValue();
            value.setValue(s.toString());
            sink.putTokenValue(value, 0);
        }

        private void error() throws ChartException
        {
            // The error texts for codes 1 to 7 are compared in turn, ignoring case; the first that
            // matches at pos is taken, and none fails.
            for (short code = 1; code <= 7; code++)
            {
                String token = CellValue.getValueErrorToken(code, null);
                if (text.regionMatches(true, pos, token, 0, token.length()))
                {
                    pos += token.length();
                    CellValue value = new CellValue();
                    value.setError(code);
                    sink.putTokenValue(value, 0);
                    return;
                }
            }
            fail();
        }

        private String quotedSheet() throws ChartException
        {
            StringBuilder s = new StringBuilder();
            // The same doubling rule holds for quotes in a sheet name, and the name must be
            // followed by '!'.
            pos++;
            for (;;)
            {
                if (pos >= text.length())
                    fail();
                char c = text.charAt(pos++);
                if (c == '\'')
                {
                    if (pos < text.length() && text.charAt(pos) == '\'')
                        pos++;
                    else
                        break;
                }
                s.append(c);
            }
            expect('!');
            return s.toString();
        }

        /**
         * A name: a function call, TRUE or FALSE, a sheet name before '!', a cell reference, or
         * else an unknown name.
         */
        private void word() throws ChartException
        {
            int start = pos;
            // '$' counts as a name character, so "$A$1" is read as one word and later handed to
            // cell.
            while (pos < text.length() && isNameChar(text.charAt(pos)))
                pos++;
            if (pos == start)
                fail();
            String name = text.substring(start, pos);
            // A span of sheets, Sheet1:Sheet3!A1, names its first and last sheet.
            if (pos < text.length() && text.charAt(pos) == ':')
            {
                // If no name followed by '!' comes after the ':', the ':' is left for area: in
                // "A1:B2" the scan ends after B2 with no '!', so only "A1" is taken.
                int end = pos + 1;
                while (end < text.length() && isNameChar(text.charAt(end)))
                    end++;
                if (end > pos + 1 && end < text.length() && text.charAt(end) == '!')
                {
                    name = text.substring(start, end);
                    pos = end;
                }
            }
            // A name followed by '(' is a call, except a cell-shaped name, which is a call only
            // when FunctionInfo.find knows it.
            if (pos < text.length() && text.charAt(pos) == '(' && (!isCell(name) || FunctionInfo.find(name) != null))
            {
                pos++;
                function(name);
                return;
            }
            if (pos < text.length() && text.charAt(pos) == '!')
            {
                pos++;
                reference(name);
                return;
            }
            if (name.equalsIgnoreCase("TRUE") || name.equalsIgnoreCase("FALSE"))
            {
                CellValue value = new CellValue();
                value.setValue(name.equalsIgnoreCase("TRUE"));
                sink.putTokenValue(value, 0);
                return;
            }
            if (isCell(name))
            {
                // pos goes back to the start so cell reads the '$' signs, letters and digits
                // itself.
                pos = start;
                cell(null);
                return;
            }
            // The defined name is looked up in the book with the formula's sheet given; with no
            // book there is none.
            DefinedName definedName = book != null ? book.findBestDefinedName(name, sheet) : null;
            if (definedName != null)
            {
                sink.writeOperand(new NameToken(definedName, name));
                return;
            }
            CellValue value = new CellValue();
            value.setError((short) 5);
            sink.putTokenValue(value, 0);
        }

        private void function(String name) throws ChartException
        {
            FunctionInfo func = FunctionInfo.find(name);
            int count = 0;
            skipSpaces();
            // "F()" has no arguments. An empty argument, as in F(1,,2), gets an empty value and
            // still counts, so that call has 3.
            if (!accept(')'))
            {
                do
                {
                    skipSpaces();
                    if (pos < text.length() && (text.charAt(pos) == ',' || text.charAt(pos) == ')'))
                        sink.putTokenValue(new CellValue(), 0);
                    else
                        comparison();
                    count++;
                }
                while (accept(','));
                expect(')');
            }
            // An unknown function is kept with its arguments and gives #NAME?.
            if (func == null)
                func = FunctionInfo.unknown(name);
            // The argument count is checked at parse time, for unknown functions too, against the
            // limits FunctionInfo gives.
            if (count < func.m_nMinArgs || count > func.m_nMaxArgs)
                fail();
            sink.writeFunction(func, count, (short) 0, 0);
        }

        /**
         * A reference on the named sheet, or a span of sheets First:Last.
         */
        private void reference(String sheetName) throws ChartException
        {
            // "First:Last" is split at the ':'; every sheet named must exist in the book, or
            // parsing fails.
            int colon = sheetName.indexOf(':');
            int first = sheetIndex(colon < 0 ? sheetName : sheetName.substring(0, colon));
            int last = colon < 0 ? first : sheetIndex(sheetName.substring(colon + 1));
            cell(new ExternSheet(new ExternSheet.Link(book, null), (short) first, (short) last, (short) first));
            // A second cell after ':' is on the same sheets, as in Sheet2!A1:B2, and is joined
            // with RANGE.
            if (accept(':'))
            {
                cell(new ExternSheet(new ExternSheet.Link(book, null), (short) first, (short) last, (short) first));
                sink.writeOperator(OperatorToken.RANGE, 0);
            }
        }

        private int sheetIndex(String name) throws ChartException
        {
            // Sheet names match ignoring case and the first match wins; with no book every name
            // fails.
            for (int i = 0; book != null && i < book.getSheetCount(); i++)
                if (book.getSheetImpl(i).getName().equalsIgnoreCase(name))
                    return i;
            fail();
            // fail always throws, so this return is never reached; Java still requires it.
            return -1;
        }

        /**
         * A cell reference such as $A$1; relative parts are stored as offsets from the cell the
         * formula is parsed for, as the tokens read them.
         */
        private void cell(ExternSheet externSheet) throws ChartException
        {
            skipSpaces();
            boolean absCol = accept('$');
            int col = 0, letters = 0;
            // At most three letters are read, as a base-26 number with A as 1: "AB" gives 1*26+2 =
            // 28, column index 27.
            while (pos < text.length() && Character.isLetter(text.charAt(pos)) && letters < 3)
            {
                col = col * 26 + (Character.toUpperCase(text.charAt(pos++)) - 'A' + 1);
                letters++;
            }
            boolean absRow = accept('$');
            int row = 0, digits = 0;
            while (pos < text.length() && Character.isDigit(text.charAt(pos)))
            {
                row = row * 10 + (text.charAt(pos++) - '0');
                digits++;
            }
            // Up to 16384 columns and 1048576 rows, counting from 1; "A0" fails, and so does a
            // fourth letter, since "ABCD1" stops at 'D' with no digits read.
            if (letters == 0 || digits == 0 || row == 0 || col > 0x4000 || row > 0x100000)
                fail();
            // Converted to 0-based indexes; a part without '$' is relative.
            writeCell(externSheet, row - 1, col - 1, !absRow, !absCol);
        }

        private void writeCell(ExternSheet externSheet, int row, int col, boolean rowRelative, boolean colRelative)
        {
            ParseContext context = sink.getParseContext();
            // Relative parts are stored as offsets wrapped to 20 bits for rows and 14 bits for
            // columns: a formula in C3 (row 2, column 2) referring to relative A1 stores row
            // (0-2)&0xFFFFF = 0xFFFFE and column 0x3FFE. Absolute parts are stored as they are.
            int r = rowRelative ? (row - context.row) & 0xFFFFF : row;
            int c = colRelative ? (col - context.col) & 0x3FFF : col;
            if (externSheet == null)
                sink.writeCellReference(r, c, rowRelative, colRelative, (short) 0x24, 0);
            else
                sink.writeExternalReference(externSheet, r, c, rowRelative, colRelative, (short) 0x3A, 0);
        }

        /**
         * Writes the area as absolute references, on the given sheet when it is not the formula's.
         */
        void writeArea(Sheet areaSheet, int row1, int col1, int row2, int col2)
        {
            // An external sheet is written only when the area is on a sheet other than the
            // parser's and a book is known.
            ExternSheet externSheet = areaSheet != null && areaSheet != sheet && book != null
                    ? new ExternSheet(new ExternSheet.Link(book, null), (short) areaSheet.getSheetNumber(),
                            (short) areaSheet.getSheetNumber(), (short) areaSheet.getSheetNumber())
                    : null;
            writeCell(externSheet, row1, col1, false, false);
            // A single cell is written alone, with no RANGE.
            if (row1 != row2 || col1 != col2)
            {
                writeCell(externSheet, row2, col2, false, false);
                sink.writeOperator(OperatorToken.RANGE, 0);
            }
        }

        private static boolean isCell(String name)
        {
            // Only the shape is checked, optional '$', one to three letters, optional '$', digits;
            // the row and column limits are checked in cell.
            return name.matches("\\$?[A-Za-z]{1,3}\\$?[0-9]+");
        }

        private static boolean isNameChar(char c)
        {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.' || c == '$' || c == '\\';
        }

        private boolean accept(char c)
        {
            // Spaces are passed before each check, so operators and separators may have spaces
            // around them.
            skipSpaces();
            if (pos < text.length() && text.charAt(pos) == c)
            {
                pos++;
                return true;
            }
            return false;
        }

        private void expect(char c) throws ChartException
        {
            if (!accept(c))
                fail();
        }

        private void skipSpaces()
        {
            while (pos < text.length() && text.charAt(pos) == ' ')
                pos++;
        }

        private static void fail() throws ChartException
        {
            // Every refusal gives the same eBadFormula, with no position in the text.
            throw new ChartException(ChartException.eBadFormula);
        }
    }
}
