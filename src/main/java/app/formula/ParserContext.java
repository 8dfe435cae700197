package app.formula;

import app.filter.Database;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellArray;
import com.mirafen.ss.BookManager;
import com.mirafen.ss.CalcEngine;
import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.DefinedName;
import com.mirafen.ss.Extractor;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContext;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.FormulaResult;
import com.mirafen.ss.FormulaToken;
import com.mirafen.ss.FormulaWriter;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.Region;
import com.mirafen.ss.RelatedBooks;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.SheetReference;
import com.mirafen.ss.ShapeWrapper;
import com.mirafen.ss.TArea;
import com.mirafen.ss.UndoableEdit;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DS;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.StringParser;
import com.mirafen.util.GroupStringParser;
import com.mirafen.util.WeightTableBase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The formula engine of a book manager: it parses formula text into tokens with FormulaParser,
 * writes them back as text, keeps the books that formulas refer to, hands out formula cells, and
 * evaluates and recalculates them. BookManager falls back to it when calc.FormulaEngine can't be
 * made; its recalculation then takes the cells in sheet order, not in the order they refer to
 * each other.
 */
public class ParserContext implements CalcEngine
{
    public CellGroup m_group;
    public BookManager m_manager;
    /** The books formulas refer to, by index. */
    public final List<SupBook> supBooks = new ArrayList<>();
    /** The open books, which the parser looks up by name. */
    public BookManager books;

    public void init(BookManager manager, CellGroup group)
    {
        m_manager = manager;
        books = manager;
        m_group = group;
    }

    // ---- books that formulas refer to ----

    public SupBook findSupBook(String name)
    {
        for (SupBook supBook : supBooks)
            if (name.equalsIgnoreCase(supBook.name) || (supBook.book != null && name.equalsIgnoreCase(supBook.book.getName())))
                return supBook;
        return null;
    }

    public SupBook findSupBook(int index)
    {
        return index >= 0 && index < supBooks.size() ? supBooks.get(index) : null;
    }

    public SupBook findSupBookFor(Book book)
    {
        for (SupBook supBook : supBooks)
            if (supBook.book == book)
                return supBook;
        return null;
    }

    /**
     * The book's entry, made when there is none: for the open book, else for the name.
     */
    public SupBook makeSupBook(Book book, boolean addIn, String name, Book currentBook)
    {
        SupBook supBook = book != null ? findSupBookFor(book) : findSupBook(name);
        if (supBook == null)
        {
            supBook = new SupBook(book, book != null ? book.getName() : name);
            supBooks.add(supBook);
        }
        supBook.used = true;
        return supBook;
    }

    /**
     * The sheets of the book as a formula of currentBook names them.
     */
    public ExternSheet getBookExternSheet(Book book, int firstSheet, int lastSheet, Book currentBook)
    {
        return getSupBookExternSheet(makeSupBook(book, false, null, currentBook), firstSheet, lastSheet);
    }

    public ExternSheet getSupBookExternSheet(SupBook supBook, int firstSheet, int lastSheet)
    {
        return new ExternSheet(supBook, (short) firstSheet, (short) lastSheet);
    }

    /**
     * Links the entries of books that are open now to those books, by name.
     */
    public void checkSupBooks()
    {
        if (m_manager == null)
            return;
        for (SupBook supBook : supBooks)
            if (supBook.book == null && supBook.name != null)
                supBook.book = m_manager.findBook(supBook.name);
    }

    public void invalidateSupBooks()
    {
        for (SupBook supBook : supBooks)
            if (supBook.name != null)
                supBook.book = null;
        checkSupBooks();
    }

    // ---- parsing ----

    /** The builder the parser last gave back, made again only when two parses overlap. */
    private TokenStream freeBuilder;

    public TokenStream _getFormulaBuilder()
    {
        TokenStream builder = freeBuilder != null ? freeBuilder : new TokenStream();
        freeBuilder = null;
        return builder;
    }

    public void release(TokenStream builder)
    {
        freeBuilder = builder;
    }

    /**
     * The formula that is the area of the sheet, absolute, as a formula of currentBook names it.
     */
    public Formula areaToFormula(Sheet sheet, Book currentBook, TArea area)
    {
        int n = sheet.getSheetNumber();
        ExternSheet externSheet = getBookExternSheet(sheet.m_book, n, n, currentBook);
        Token token = area.getRow1() == area.getRow2() && area.getCol1() == area.getCol2()
                ? new External3DRefToken(externSheet, area.getRow1(), area.getCol1(), false, false, (short) 0x3A, 0)
                : new External3DAreaToken(externSheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(),
                        false, false, false, false, (short) 0x3B, 0);
        BookReference formula = new I.ParsedFormula(token);
        formula.setReference(sheet, area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
        return formula;
    }

    /**
     * The formula that is the region's areas joined by the union operator.
     */
    public Formula regionToFormula(Sheet sheet, Book currentBook, Region region)
    {
        BookReference formula = (BookReference) areaToFormula(sheet, currentBook, region.getArea(0));
        Token last = formula.m_firstToken;
        for (int i = 1; i < region.getAreaCount(); i++)
        {
            last.m_next = ((BookReference) areaToFormula(sheet, currentBook, region.getArea(i))).m_firstToken;
            last.m_next.m_next = OpToken.getOp(OpToken.UNION).copyToken();
            last = last.m_next.m_next;
        }
        return formula;
    }

    /**
     * Parses the text of a formula, with or without its leading '='.
     */
    public Formula parse(String text, Book book, Sheet sheet, int row, int col, int formulaFlags,
            short[] tableIndex, LocaleInfo locale) throws FormulaParseException
    {
        GroupStringParser input = new GroupStringParser(m_group);
        input.init(text.startsWith("=") ? text.substring(1) : text);
        return parse(input, book, sheet, row, col, formulaFlags, tableIndex, locale);
    }

    /**
     * Parses the formula at the parser's position for the cell (row, col) of the sheet; relative
     * references are kept as offsets from that cell. With no locale the group's is taken.
     */
    public Formula parse(StringParser parser, Book book, Sheet sheet, int row, int col, int formulaFlags,
            short[] tableIndex, LocaleInfo locale) throws FormulaParseException
    {
        GroupStringParser input = parser instanceof GroupStringParser ? (GroupStringParser) parser : new GroupStringParser(m_group);
        if (input != parser)
            input.copy(parser);
        FormulaParser formulaParser = new FormulaParser(this);
        formulaParser.currentBook = book;
        formulaParser.currentSheet = sheet;
        formulaParser.currentRow = row;
        formulaParser.currentCol = col;
        return formulaParser.parseFormula(input, formulaFlags, tableIndex,
                locale != null ? locale : m_group.getBasicLocaleInfo());
    }

    public Formula parse(StringParser parser, com.mirafen.ss.TableReferenceResolver resolver, Book book, Sheet sheet,
            int row, int col, int formulaFlags, short[] tableIndex, LocaleInfo locale) throws FormulaParseException
    {
        return parse(parser, book, sheet, row, col, formulaFlags, tableIndex, locale);
    }

    public Formula parse(CharBuffer buffer, Book book, Sheet sheet, int row, int col, int formulaFlags,
            short[] tableIndex, LocaleInfo locale) throws FormulaParseException
    {
        return parse(buffer.toString(), book, sheet, row, col, formulaFlags, tableIndex, locale);
    }

    public Formula parse(CharBuffer buffer, Book book, FormulaContext editContext, short[] referenceNameIndex,
            LocaleInfo locale) throws FormulaParseException
    {
        Sheet sheet = book.getSheet(0);
        return parse(buffer.toString(), book, sheet, 0, 0, 0, referenceNameIndex, locale);
    }

    /**
     * Parses a formula of the book's first sheet that may also name the fields and items that
     * tokenIndex reads.
     */
    public Formula parse(CharBuffer buffer, Book book, com.mirafen.ss.IndexTokenSource tokenIndex, short[] referenceNameIndex,
            LocaleInfo locale) throws FormulaParseException
    {
        GroupStringParser input = new GroupStringParser(m_group);
        input.init(buffer);
        FormulaParser formulaParser = new FormulaParser(this);
        formulaParser.currentBook = book;
        formulaParser.currentSheet = book.getSheetImpl(0);
        formulaParser.tokenIndex = tokenIndex;
        return formulaParser.parseFormula(input, 0, referenceNameIndex,
                locale != null ? locale : m_group.getBasicLocaleInfo());
    }

    /**
     * The text of a formula of a pivot table: tokenIndex spells the fields and items it names.
     */
    public CharBuffer unparse(Formula formula, Book book, com.mirafen.ss.IndexTokenSource tokenIndex, LocaleInfo locale)
    {
        UnparseState state = new UnparseState(0, 0, 64);
        state.m_book = book;
        state.m_tokenIndex = tokenIndex;
        state.m_collation = com.mirafen.util.CollationWeightTable.getWeightTable(book.getGroup());
        for (Token t = ((BookReference) formula).m_firstToken; t != null; t = t.m_next)
            t.unparse(state);
        return state.m_iBuf >= 0 ? new CharBuffer(state.m_bufs[0]) : new CharBuffer();
    }

    public Formula numberToFormula(double value) throws FormulaParseException
    {
        DS number = new DS();
        number.setValue(value);
        return new I.ParsedFormula(new ValueToken(number));
    }

    public Formula valueToFormula(CellValue value) throws FormulaParseException
    {
        return new I.ParsedFormula(new ValueToken(value));
    }

    /**
     * A formula that is the array constant of the values, as {1,2;3,4} parses to.
     */
    public Formula arrayToFormula(com.mirafen.util.ConstantArray array)
    {
        com.mirafen.util.CellValueMatrix values = new com.mirafen.util.CellValueMatrix(array.getRowCount(), array.getColCount());
        for (int row = 0; row < array.getRowCount(); row++)
            for (int col = 0; col < array.getColCount(); col++)
                values.getValue(row, col).copy(array.getValue(row, col));
        return new I.ParsedFormula(new TokenStream.ArrayToken(values, (short) 64));
    }

    public Formula nameToFormula(DefinedName name)
    {
        return new I.ParsedFormula(new DefinedNameToken(name, (short) 0x23, 0));
    }

    public Formula nameToFormula(Book sourceBook, Book currentBook, DefinedName name)
    {
        return nameToFormula(name);
    }

    public CharBuffer unparse(boolean resolve, Formula formula, Book book, Sheet sheet, int row, int column,
            LocaleInfo locale)
    {
        return unparse(formula, book, sheet, row, column, locale);
    }

    public CharBuffer unparse(Formula formula, Book book, Sheet sheet, int row, int column, LocaleInfo locale)
    {
        // Every cell of an array formula shows it as its top left cell does, whose place the
        // relative references are offsets from.
        if (formula.isArrayFormula())
        {
            row = formula.getArrayRow1();
            column = formula.getArrayCol1();
        }
        UnparseState state = new UnparseState(row, column, 64);
        state.m_book = book;
        for (Token t = ((BookReference) formula).m_firstToken; t != null; t = t.m_next)
            t.unparse(state);
        return state.m_iBuf >= 0 ? new CharBuffer(state.m_bufs[0]) : new CharBuffer();
    }

    public CharBuffer unparse(Formula formula, Book book, Sheet sheet, int row, int column, LocaleInfo locale,
            int parseSettings)
    {
        return unparse(formula, book, sheet, row, column, locale);
    }

    public CharBuffer unparse(Formula formula, Book book, Sheet sheet, int row, int column, LocaleInfo locale,
            int parseSettings, FormulaToken range)
    {
        return unparse(formula, book, sheet, row, column, locale);
    }

    public CharBuffer unparse(Formula formula, Book book, FormulaContext fc, LocaleInfo locale)
    {
        return unparse(formula, book, null, 0, 0, locale);
    }

    /**
     * The name of built-in function number func, or null for none; the names are the same in
     * every locale (FuncTable).
     */
    public String getFunctionName(int lcid, short func)
    {
        FuncTable.getFuncLists(m_group, lcid);
        FuncToken function = func >= 0 && func < FuncToken.m_funcs.length && func != 255 ? FuncToken.m_funcs[func] : null;
        return function != null ? function.name : null;
    }

    public boolean isValidNameFirstChar(WeightTableBase wt, short iChar)
    {
        return Character.isLetter((char) iChar) || iChar == '_' || iChar == '\\';
    }

    public boolean isValidNameChar(WeightTableBase wt, short iChar)
    {
        return Character.isLetterOrDigit((char) iChar) || iChar == '_' || iChar == '.' || iChar == '\\';
    }

    // ---- cells ----

    /**
     * The factory of the cells that hold formulas: they are FormulaCells, which a plain cell is
     * not.
     */
    public SheetCell.Factory getCellFactory()
    {
        return new SheetCell.Factory()
        {
            public SheetCell create(Sheet sheet, SharedCellFormat format, int row, int col)
            {
                return new FormulaCell(sheet, format, row, col, null);
            }

            public boolean isPlain(SheetCell cell)
            {
                return cell instanceof FormulaCell;
            }
        };
    }

    public SheetCell getFormulaCell(Sheet sheet, SharedCellFormat format, int row, int col, Formula formula)
    {
        return new FormulaCell(sheet, format, row, col, (BookReference) formula);
    }

    public RelatedBooks getRelatedBooks(Book book)
    {
        return new BookGroup(book);
    }

    // ---- evaluation and recalculation ----

    /** The books whose formula cells must be calculated again. */
    protected final Set<Book> dirty = Collections.newSetFromMap(new IdentityHashMap<>());

    public FormulaResult evaluate(Formula formula, Sheet sheet, int row, int col, boolean global)
    {
        try
        {
            Argument result = new EvalState(this).evaluate((BookReference) formula, sheet, row, col);
            Argument copy = new Argument();
            copy.copy(result);
            return copy;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public FormulaResult evaluate(Formula formula, Sheet sheet, int row, int col, boolean global, boolean recalc)
    {
        return evaluate(formula, sheet, row, col, global);
    }

    /**
     * Parses and evaluates the text; text that is no formula gives the error #REF!.
     */
    public FormulaResult evaluate(String formula, Sheet sheet, int row, int col, boolean global, LocaleInfo locale)
    {
        try
        {
            return evaluate(parse(formula, sheet.m_book, sheet, row, col, 0, null, locale), sheet, row, col, global);
        }
        catch (FormulaParseException e)
        {
            Argument error = new Argument();
            error.setError((short) 4);
            return error;
        }
    }

    /**
     * Evaluates a formula whose index tokens (the fields and items of a pivot formula) take
     * their values from tokenIndex.
     */
    public FormulaResult evaluate(Formula formula, Sheet sheet, com.mirafen.ss.IndexTokenSource tokenIndex)
    {
        try
        {
            EvalState state = new EvalState(this);
            state.m_tokenIndex = tokenIndex;
            Argument copy = new Argument();
            copy.copy(state.evaluate((BookReference) formula, sheet, 0, 0));
            return copy;
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
            return null;
        }
    }

    public FormulaResult evaluate(Formula formula, Sheet sheet, FormulaContext fc)
    {
        return evaluate(formula, sheet, 0, 0, false);
    }

    public FormulaResult getValue()
    {
        return new Argument();
    }

    /**
     * Calculates every formula cell of the book once, sheet by sheet and row by row.
     */
    public void recalc(Book book, boolean needsDependees, boolean forceNoReset) throws InterruptedException
    {
        dirty.remove(book);
        Map<Formula, Argument> arrays = new IdentityHashMap<>();
        for (int s = 0; s < book.getSheetCount(); s++)
        {
            Sheet sheet = book.getSheetImpl(s);
            for (int row = 0; row < sheet.getRowCount(); row++)
            {
                CellArray cells = sheet.m_rows.get(row);
                for (int col = 0; cells != null && col < cells.getColCount(); col++)
                    if (cells.m_cells[col] instanceof FormulaCell)
                    {
                        FormulaCell cell = (FormulaCell) cells.m_cells[col];
                        cell.resetBusyAndCircular();
                        calcCell(cell, arrays);
                    }
            }
        }
    }

    /**
     * Evaluates the cell's formula and keeps the result as the cell's value. The cells of an array
     * formula share one result, kept in arrays, and each takes its own element; a cell outside
     * the result's rows or columns gets #N/A.
     */
    protected void calcCell(FormulaCell cell, Map<Formula, Argument> arrays)
    {
        BookReference formula = cell.m_formula;
        if (formula == null)
            return;
        boolean array = formula.isArrayFormula();
        int row = array ? formula.getArrayRow1() : cell.m_iRow;
        int col = array ? formula.getArrayCol1() : cell.m_iCol;
        CellValue value = new CellValue();
        Argument result = array ? arrays.get(formula) : null;
        if (result == null)
        {
            result = (Argument) evaluate(formula, cell.m_sheet, row, col, false);
            if (array)
                arrays.put(formula, result);
        }
        if (result != null)
        {
            result.checkROArray();
            int r = array ? cell.m_iRow - row : 0, c = array ? cell.m_iCol - col : 0;
            if (r < result.m_roArray.getRowCount() || result.m_roArray.getRowCount() == 1)
            {
                if (c < result.m_roArray.getColCount() || result.m_roArray.getColCount() == 1)
                    value.copy(result.m_roArray.getValue(result.m_roArray.getRowCount() == 1 ? 0 : r,
                            result.m_roArray.getColCount() == 1 ? 0 : c));
                else
                    value.setError((short) 7);
            }
            else
                value.setError((short) 7);
        }
        // A formula that gives an empty cell's value shows 0.
        if (value.isEmpty())
            value.setValue(0.0);
        cell.setValue(value);
    }

    public void recalc(Sheet sheet, int row, int col)
    {
        try
        {
            recalc(sheet.m_book, false, false);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    public void checkRecalc(Book book, boolean bStart, boolean bDirty) throws InterruptedException
    {
        if (bDirty || dirty.contains(book))
            recalc(book, false, false);
    }

    public boolean isNeedsRecalc(Book book)
    {
        return dirty.contains(book);
    }

    /**
     * Cells or sheets of the book moved, so what its formulas refer to changed: the book is
     * calculated again at the next check.
     */
    public void invalidateOrder(Book book)
    {
        dirty.add(book);
    }

    public void invalidateRecalc(Book book)
    {
        dirty.add(book);
    }

    public void checkInvokeLater(Book book)
    {
        try
        {
            checkRecalc(book, true, false);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }

    // ---- moving cells and sheets ----

    /**
     * References keep their place: relative ones move with their cell, and absolute ones are not
     * rewritten when cells move elsewhere.
     */
    /**
     * Cells of a sheet moved (Sheet's move: an insert, a delete or a cut and paste): the block
     * sheet1!row1:col1 .. sheet2!row2:col2 of book now stands at toSheet1!toRow1:toCol1 ..
     * toSheet2!toRow2:toCol2. Each formula cell takes its new place, and the references of the
     * sheet's formulas (relative ones are offsets from their cell) that pointed into the block
     * follow it, so a formula still reads the cells it read before the move.
     */
    public void fixup(Book book, int sheet1, int row1, int col1, int sheet2, int row2, int col2, Book toBook,
            int toSheet1, int toRow1, int toCol1, int toSheet2, int toRow2, int toCol2, int changeFlags)
    {
        checkSupBooks();
        int rowDelta = toRow1 - row1;
        int colDelta = toCol1 - col1;
        TArea block = new TArea();
        block.set(Math.min(row1, row2), Math.min(col1, col2), Math.max(row1, row2), Math.max(col1, col2));
        // A delete (flag 1) moves the block up or left over the deleted cells.
        TArea deleted = null;
        if ((changeFlags & 1) != 0 && (rowDelta < 0 || colDelta < 0))
        {
            int top = Math.min(row1, row2), left = Math.min(col1, col2);
            deleted = new TArea();
            if (rowDelta < 0)
                deleted.set(top + rowDelta, left, top - 1, Math.max(col1, col2));
            else
                deleted.set(top, left + colDelta, Math.max(row1, row2), left - 1);
        }
        Map<BookReference, Boolean> fixed = new IdentityHashMap<>();
        for (int s = 0; s < book.getSheetCount(); s++)
        {
            Sheet sheet = book.getSheetImpl(s);
            boolean movedSheet = book == toBook && s >= Math.min(sheet1, sheet2) && s <= Math.max(sheet1, sheet2);
            for (int row = 0; row < sheet.getRowCount(); row++)
            {
                CellArray cells = sheet.m_rows.get(row);
                for (int col = 0; cells != null && col < cells.getColCount(); col++)
                {
                    if (!(cells.m_cells[col] instanceof FormulaCell))
                        continue;
                    // The cell still holds the place it had before the move.
                    FormulaCell cell = (FormulaCell) cells.m_cells[col];
                    if (cell.m_formula != null && fixed.put(cell.m_formula, Boolean.TRUE) == null)
                    {
                        for (Token t = cell.m_formula.m_firstToken; t != null; t = t.m_next)
                        {
                            boolean moves = movesWith(t, movedSheet, book, sheet1);
                            fixupToken(t, moves ? block : null, moves ? deleted : null, rowDelta, colDelta,
                                    cell.m_iRow, cell.m_iCol, row, col);
                        }
                        // An array formula's range moves with its cells.
                        BookReference f = cell.m_formula;
                        if (f.isArrayFormula())
                            f.setArrayRange(this, f.getArrayRow1() + row - cell.m_iRow, f.getArrayCol1() + col - cell.m_iCol,
                                    f.getArrayRow2() + row - cell.m_iRow, f.getArrayCol2() + col - cell.m_iCol);
                    }
                    cell.m_iRow = row;
                    cell.m_iCol = col;
                }
            }
            // So do the formulas that the sheet's drawings hold (a chart's series, a control's
            // cells), which are read from the sheet's first cell.
            for (int d = 0; sheet.hasDrawing() && d < sheet.getDrawingImpl().getShapeCount(); d++)
            {
                ShapeWrapper holder = sheet.getDrawingImpl().getShapeImpl(d).m_cd;
                for (int f = 0; holder != null && f < holder.getFormulaCount(); f++)
                {
                    Formula formula = holder.getFormula(f);
                    if (!(formula instanceof BookReference) || fixed.put((BookReference) formula, Boolean.TRUE) != null)
                        continue;
                    for (Token t = ((BookReference) formula).m_firstToken; t != null; t = t.m_next)
                    {
                        boolean moves = movesWith(t, movedSheet, book, sheet1);
                        fixupToken(t, moves ? block : null, moves ? deleted : null, rowDelta, colDelta, 0, 0, 0, 0);
                    }
                }
            }
        }
        // The book's defined names follow the moved cells too.
        for (int k = 0; k < book.getDefinedNameCount(); k++)
        {
            Formula formula = book.getDefinedName(k).getFormula();
            if (formula instanceof BookReference && fixed.put((BookReference) formula, Boolean.TRUE) == null)
                for (Token t = ((BookReference) formula).m_firstToken; t != null; t = t.m_next)
                {
                    boolean moves = book == toBook && movesWith(t, false, book, sheet1);
                    fixupToken(t, moves ? block : null, moves ? deleted : null, rowDelta, colDelta, 0, 0, 0, 0);
                }
        }
        // So do the sheet ranges that the book's pivot caches are built from.
        for (int k = 0; k < book.getPivotCacheCount(); k++)
        {
            Formula formula = pivotSource(book, k);
            if (formula instanceof BookReference && fixed.put((BookReference) formula, Boolean.TRUE) == null)
                for (Token t = ((BookReference) formula).m_firstToken; t != null; t = t.m_next)
                {
                    boolean moves = book == toBook && movesWith(t, false, book, sheet1);
                    fixupToken(t, moves ? block : null, moves ? deleted : null, rowDelta, colDelta, 0, 0, 0, 0);
                }
        }
        dirty.add(book);
    }

    /** The formula of the sheet range that the book's k-th pivot cache is built from, or null. */
    private static Formula pivotSource(Book book, int k)
    {
        Object source = book.getPivotCache(k) == null ? null : book.getPivotCache(k).getProducer();
        return source instanceof SheetReference ? ((SheetReference) source).getFormula(book) : null;
    }

    /**
     * Whether the cells that t names lie on the moved sheet: a 3-D reference's sheets hold it, a
     * plain one stands on it.
     */
    private static boolean movesWith(Token t, boolean onMovedSheet, Book book, int movedSheet)
    {
        ExternSheet sheets = t instanceof External3DRefToken ? ((External3DRefToken) t).m_externSheet
                : t instanceof External3DAreaToken ? ((External3DAreaToken) t).m_externSheet : null;
        if (sheets == null)
            return onMovedSheet;
        return sheets.supBook.book == book && sheets.firstSheet <= movedSheet && movedSheet <= sheets.lastSheet;
    }

    /**
     * A reference token of a cell that stood at oldRow:oldCol and stands at newRow:newCol; the
     * parts that point into block (null when t names no moved cells) follow the move; a
     * reference whose cells all lie in deleted becomes a deleted reference (#REF!).
     */
    private static void fixupToken(Token t, TArea block, TArea deleted, int rowDelta, int colDelta, int oldRow,
            int oldCol, int newRow, int newCol)
    {
        if (t instanceof RefToken)
        {
            RefToken r = (RefToken) t;
            int row = at(r.m_iRow, r.m_bRowRelative, oldRow, 0xFFFFF);
            int col = at(r.m_iCol, r.m_bColRelative, oldCol, 0x3FFF);
            if (deleted != null && !r.isDeleted() && deleted.contains(row, col))
                r.m_eToken += t instanceof External3DRefToken ? 2 : 6;
            boolean inside = block != null && block.contains(row, col);
            r.m_iRow = store(inside ? row + rowDelta : row, r.m_bRowRelative, newRow, 0xFFFFF);
            r.m_iCol = store(inside ? col + colDelta : col, r.m_bColRelative, newCol, 0x3FFF);
        }
        else if (t instanceof AreaToken)
        {
            // Each corner follows the block on its own: an insert inside an area widens it.
            AreaToken a = (AreaToken) t;
            int r1 = at(a.m_iRow1, a.m_bRow1Relative, oldRow, 0xFFFFF);
            int c1 = at(a.m_iCol1, a.m_bCol1Relative, oldCol, 0x3FFF);
            int r2 = at(a.m_iRow2, a.m_bRow2Relative, oldRow, 0xFFFFF);
            int c2 = at(a.m_iCol2, a.m_bCol2Relative, oldCol, 0x3FFF);
            // A whole column (row) stays whole: moved rows (columns) leave its ends in place.
            if (r1 == 0 && r2 == 0xFFFFF)
                rowDelta = 0;
            if (c1 == 0 && c2 == 0x3FFF)
                colDelta = 0;
            // Cells shifted down (right) move an area only when its columns (rows) lie within theirs.
            if (block != null && (rowDelta != 0 && (Math.min(c1, c2) < block.getCol1() || Math.max(c1, c2) > block.getCol2())
                    || colDelta != 0 && (Math.min(r1, r2) < block.getRow1() || Math.max(r1, r2) > block.getRow2())))
                block = null;
            boolean inside1 = block != null && block.contains(r1, c1);
            boolean inside2 = block != null && block.contains(r2, c2);
            if (deleted != null && !a.isDeleted() && deleted.contains(r1, c1) && deleted.contains(r2, c2))
                a.m_eToken += t instanceof External3DAreaToken ? 2 : 6;
            else if (deleted != null && deleted.contains(r2, c2))
            {
                // The end of the area was deleted: it ends before the deleted cells.
                r2 = rowDelta < 0 ? deleted.getRow1() - 1 : r2;
                c2 = colDelta < 0 ? deleted.getCol1() - 1 : c2;
            }
            else if (deleted != null && deleted.contains(r1, c1))
            {
                // The start of the area was deleted: it starts where the cells after them moved.
                r1 = rowDelta < 0 ? deleted.getRow1() : r1;
                c1 = colDelta < 0 ? deleted.getCol1() : c1;
            }
            a.m_iRow1 = store(inside1 ? r1 + rowDelta : r1, a.m_bRow1Relative, newRow, 0xFFFFF);
            a.m_iCol1 = store(inside1 ? c1 + colDelta : c1, a.m_bCol1Relative, newCol, 0x3FFF);
            a.m_iRow2 = store(inside2 ? r2 + rowDelta : r2, a.m_bRow2Relative, newRow, 0xFFFFF);
            a.m_iCol2 = store(inside2 ? c2 + colDelta : c2, a.m_bCol2Relative, newCol, 0x3FFF);
        }
    }

    /** The row or column a reference part names from the cell at base. */
    private static int at(int value, boolean relative, int base, int mask)
    {
        return relative ? value + base & mask : value;
    }

    /** The reference part that names target from the cell at base. */
    private static int store(int target, boolean relative, int base, int mask)
    {
        return relative ? target - base & mask : target;
    }

    public void fixupRefsTo(DefinedName name)
    {
        checkSupBooks();
    }

    /**
     * The book's sheets moved: the sheet indexes its entry kept by name no longer hold.
     */
    public void fixupSheets(Book book, int[] newSheetIndexes)
    {
        SupBook supBook = findSupBookFor(book);
        if (supBook != null)
            supBook.sheetMap.clear();
        if (newSheetIndexes != null)
            remapSheets(book, (index, last) -> index < 0 || index >= newSheetIndexes.length ? index
                    : newSheetIndexes[index] & 0x7fffffff, false);
    }

    /**
     * Sheets first..last of book were inserted (count > 0) or deleted (count < 0): the 3-D
     * references follow the sheets they named; a span loses its deleted ends, and a reference to
     * deleted sheets only gives #REF!.
     */
    public void fixupSheets(Book book, int first, int last, int count)
    {
        fixupSheets(book, null);
        remapSheets(book, (index, isLast) -> index < first ? index
                : count > 0 || index > last ? index + count
                : isLast ? first - 1 : first, count < 0);
        dirty.add(book);
    }

    /** A sheet's new index; isLast tells the end of a span from its start. */
    private interface SheetIndexMap
    {
        int map(int index, boolean isLast);
    }

    /**
     * Gives the ExternSheets of book's cell formulas, defined names and pivot sources that name its
     * sheets their new indexes; when deleting, a span whose sheets are all gone names none.
     */
    private static void remapSheets(Book book, SheetIndexMap map, boolean deleting)
    {
        List<BookReference> formulas = new ArrayList<>();
        for (int s = 0; s < book.getSheetCount(); s++)
        {
            Sheet sheet = book.getSheetImpl(s);
            for (int row = 0; row < sheet.getRowCount(); row++)
            {
                CellArray cells = sheet.m_rows.get(row);
                for (int col = 0; cells != null && col < cells.getColCount(); col++)
                    if (cells.m_cells[col] instanceof FormulaCell && ((FormulaCell) cells.m_cells[col]).m_formula != null)
                        formulas.add(((FormulaCell) cells.m_cells[col]).m_formula);
            }
        }
        for (int n = 0; n < book.getDefinedNameCount(); n++)
            if (book.getDefinedName(n).getFormula() instanceof BookReference)
                formulas.add((BookReference) book.getDefinedName(n).getFormula());
        for (int k = 0; k < book.getPivotCacheCount(); k++)
            if (pivotSource(book, k) instanceof BookReference)
                formulas.add((BookReference) pivotSource(book, k));
        Set<ExternSheet> done = Collections.newSetFromMap(new IdentityHashMap<>());
        for (BookReference formula : formulas)
            for (Token t = formula.m_firstToken; t != null; t = t.m_next)
            {
                ExternSheet sheets = t instanceof External3DRefToken ? ((External3DRefToken) t).m_externSheet
                        : t instanceof External3DAreaToken ? ((External3DAreaToken) t).m_externSheet : null;
                if (sheets == null || sheets.supBook.book != book || sheets.firstSheet < 0 || !done.add(sheets))
                    continue;
                int firstSheet = map.map(sheets.firstSheet, false), lastSheet = map.map(sheets.lastSheet, true);
                boolean gone = deleting && firstSheet > lastSheet;
                sheets.firstSheet = (short) (gone ? -1 : Math.min(firstSheet, lastSheet));
                sheets.lastSheet = (short) (gone ? -1 : Math.max(firstSheet, lastSheet));
            }
    }

    public void fixupCopySheets(Book dstBook, Book srcBook, Sheet[] srcSheets)
    {
        makeSupBook(dstBook, false, null, dstBook);
    }

    // ---- the rest of the engine's duties ----

    /**
     * Records dst as the copy of this engine when the manager that holds it is copied.
     */
    public void setDstCopy(com.mirafen.util.Shareable dst, com.mirafen.util.ComputeContext context)
    {
        context.addDstCopy(this, dst);
    }

    public void checkGC(boolean excessPermGen)
    {
        gc();
    }

    public void gc()
    {
        supBooks.removeIf(supBook -> supBook.book == null && !supBook.used);
    }

    public void scheduleGC()
    {
        gc();
    }

    /**
     * After the shared fields, groupings or virtual names changed, calculates again the books
     * that were marked for it.
     */
    public void checkSharedFields()
    {
        if (!sharedChanged)
            return;
        sharedChanged = false;
        for (Book book : new ArrayList<>(dirty))
            checkInvokeLater(book);
    }

    public void checkEverything()
    {
        checkSupBooks();
        checkSharedFields();
    }

    /** Whether a data extension changed since the last checkSharedFields. */
    private boolean sharedChanged;
    private int resolvingDataExtensions;

    /**
     * A data extension that formulas read changed: every open book is calculated again at the
     * next check.
     */
    private void invalidateDataExtension()
    {
        sharedChanged = true;
        if (m_manager != null)
            for (int i = 0; i < m_manager.getBookCount(); i++)
                dirty.add(m_manager.getBook(i));
    }

    public void invalidateSharedFields()
    {
        invalidateDataExtension();
    }

    public void invalidateSharedGroupings()
    {
        invalidateDataExtension();
    }

    public void invalidateSharedVirtualNames()
    {
        invalidateDataExtension();
    }

    public void invalidateAllDataExtensions()
    {
        invalidateSharedFields();
        invalidateSharedGroupings();
        invalidateSharedVirtualNames();
    }

    /**
     * Marks every book entry unused; those that no formula marks again before the next gc, and
     * that stand for no open book, are dropped then.
     */
    public void setEverythingToUnused()
    {
        for (SupBook supBook : supBooks)
            supBook.used = false;
    }

    public void beginResolveDataExtensions(com.mirafen.ss.NameResolver.BuilderListener listener,
            com.mirafen.ss.NameSource backingDbSource, com.mirafen.ss.NameSource metaDbSource,
            com.mirafen.ss.NameSource defaultDbSource)
    {
        resolvingDataExtensions++;
    }

    public void endResolveDataExtensions()
    {
        resolvingDataExtensions--;
        if (resolvingDataExtensions == 0)
            invalidateAllDataExtensions();
    }

    public boolean isResolvingDataExtensions()
    {
        return resolvingDataExtensions > 0;
    }

    public Extractor getReader(Book book, short readerType, boolean refChanged)
    {
        return this::checkSupBooks;
    }

    public FormulaWriter getWriter(Book book, short writerType, boolean refChanged)
    {
        return this::checkSupBooks;
    }

    public SheetReference getConsolidationRange(Sheet sheet, Formula formula, boolean sumFunctions,
            boolean averageFunctions)
    {
        return new ConsolidationRange(sheet.m_book, sheet.getName(), (BookReference) formula);
    }

    /**
     * The range of the named sheet as an absolute reference; null when the book has no such sheet.
     */
    public SheetReference getConsolidationRange(Book book, String sheet, TArea range)
    {
        CharBuffer text = new CharBuffer("'" + sheet.replace("'", "''") + "'!");
        AreaToken.appendCell(text, range.getRow1(), range.getCol1(), false, false);
        text.append(':');
        AreaToken.appendCell(text, range.getRow2(), range.getCol2(), false, false);
        try
        {
            return new ConsolidationRange(book, sheet,
                    (BookReference) parse(text.toString(), book, book.getSheetImpl(0), 0, 0, 0, null, null));
        }
        catch (FormulaParseException e)
        {
            return null;
        }
    }

    /**
     * The source of a consolidation, such as a pivot table's: the formula that refers to the
     * cells, and the sheet it is read on.
     */
    static final class ConsolidationRange implements SheetReference
    {
        private final Book book;
        private final String sheet;
        private final BookReference formula;

        ConsolidationRange(Book book, String sheet, BookReference formula)
        {
            this.book = book;
            this.sheet = sheet;
            this.formula = formula;
        }

        /**
         * Reads the range into the cache: its first row names the fields, and each row below it is
         * a record. A sheet that no longer exists, or a range without a record row, is refused.
         */
        public void refresh(pivot.PivotCache cache) throws com.mirafen.CellException
        {
            Sheet source = source();
            AreaToken area = null;
            for (Token t = formula.m_firstToken; t != null && area == null; t = t.m_next)
                if (t instanceof AreaToken)
                    area = (AreaToken) t;
            if (source == null || area == null || area.m_iRow2 <= area.m_iRow1)
                throw new pivot.InvalidSourceException();
            int cols = area.m_iCol2 - area.m_iCol1 + 1;
            CharBuffer[] names = new CharBuffer[cols];
            com.mirafen.util.ValueFormat[] formats = new com.mirafen.util.ValueFormat[cols];
            CellValue value = new CellValue();
            for (int c = 0; c < cols; c++)
            {
                source.getValue(area.m_iRow1, area.m_iCol1 + c, value);
                names[c] = new CharBuffer();
                value.getText(names[c]);
                SheetCell first = source.getCell(area.m_iRow1 + 1, area.m_iCol1 + c);
                formats[c] = first == null ? null : first.getValueFormat();
            }
            cache.start(names, formats);
            for (int r = area.m_iRow1 + 1; r <= area.m_iRow2; r++)
            {
                cache.startRow();
                for (int c = 0; c < cols; c++)
                {
                    SheetCell cell = source.getCell(r, area.m_iCol1 + c);
                    if (cell == null || cell.isEmpty())
                        cache.putEmpty(c);
                    else if (cell.isText())
                        cache.putText(c, cell.m_text);
                    else if (cell.isLogical())
                        cache.putBoolean(c, cell.getLogical());
                    else if (cell.isError())
                        cache.putError(c, cell.getError());
                    else if (cell.getValueFormat() != null && cell.getValueFormat().isDateOrTime())
                        cache.putDateTime(c, cell.getNumber());
                    else
                        cache.putDouble(c, cell.getNumber());
                }
            }
            cache.done(true);
        }

        /**
         * After a workbook is read, the sheets the source refers to are marked in use, so they are
         * kept with the book.
         */
        public void finishRead()
        {
            setUsed();
        }

        public void setUsed()
        {
            for (Token t = formula.m_firstToken; t != null; t = t.m_next)
                t.setUsed();
        }

        public boolean isCopyOfSame(SheetReference sheetEx)
        {
            if (!(sheetEx instanceof ConsolidationRange) || !sheet.equalsIgnoreCase(sheetEx.getSheet()))
                return false;
            Token a = formula.m_firstToken, b = ((ConsolidationRange) sheetEx).formula.m_firstToken;
            for (; a != null && b != null; a = a.m_next, b = b.m_next)
                if (!a.equals(b))
                    return false;
            return a == b;
        }

        public Formula getFormula(Book book)
        {
            return formula;
        }

        public String getSheet()
        {
            Sheet source = source();
            return source != null ? source.getName() : sheet;
        }

        /**
         * The sheet that the formula's 3-D reference names: it follows the sheet when the sheet is
         * renamed or moved.
         */
        private Sheet source()
        {
            for (Token t = formula.m_firstToken; t != null; t = t.m_next)
                if (t instanceof External3DAreaToken)
                {
                    ExternSheet sheets = ((External3DAreaToken) t).m_externSheet;
                    if (sheets.supBook.book == book && sheets.firstSheet >= 0 && sheets.firstSheet < book.getSheetCount())
                        return book.getSheetImpl(sheets.firstSheet);
                }
            return book.findSheet(sheet);
        }
    }

    /**
     * The engine keeps no state of a book beside its cells, which the book's own edit restores.
     */
    public UndoableEdit getUndoableBookEdit(Book book)
    {
        return null;
    }

    public UndoableEdit getUndoableSheetEdit(Book book, LockResult area)
    {
        return null;
    }

    public Database createDatabase()
    {
        return new Database(true);
    }

    public SupBook makeExternalBook()
    {
        SupBook supBook = new SupBook(null, null);
        supBooks.add(supBook);
        return supBook;
    }

    /**
     * Registers an external book that the book's formulas refer to, read from the book's file:
     * the book itself gets its entry, and the external one is linked when it is open.
     */
    public SupBook addExternalBook(SupBook externalBook, Book book)
    {
        makeSupBook(book, false, null, book);
        checkSupBooks();
        return externalBook;
    }

    /**
     * A literal value in a formula: a number, text, logical, error or missing argument.
     */
    static final class ValueToken extends Token
    {
        private final DS value = new DS();

        ValueToken(CellValue value)
        {
            super(tokenId(value), 0);
            this.value.copy(value);
        }

        private static short tokenId(CellValue value)
        {
            switch (value.getType())
            {
                case CellValue.eNumber:
                    return 0x1F;
                case CellValue.eText:
                    return 0x17;
                case CellValue.eLogical:
                    return 0x1D;
                case CellValue.eError:
                    return 0x1C;
                default:
                    return 0x16;
            }
        }

        public Token clone(com.mirafen.ss.CopyInfo copyInfo)
        {
            return new ValueToken(value);
        }

        public boolean equals(Token token)
        {
            return super.equals(token) && ((ValueToken) token).value.compare(value, null) == 0;
        }

        public void evaluate(EvalState evalState) throws InterruptedException
        {
            evalState.m_calcToken = m_next;
            evalState.getPreIncVal().copy(value);
        }

        public void unparse(UnparseState unparseState)
        {
            CharBuffer buf = unparseState.m_bufs[++unparseState.m_iBuf];
            if (value.isText())
                buf.append('"' + value.m_text.toString().replace("\"", "\"\"") + '"');
            else if (!value.isEmpty())
            {
                CharBuffer text = new CharBuffer();
                value.getText(text);
                buf.append(text);
            }
        }
    }
}
