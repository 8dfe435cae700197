package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.paint.RectRegion;
import com.mirafen.paint.RegionRect;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.NumberFormatBuffer;
import com.mirafen.util.WeightTableBase;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.ss.Formula;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.Book;
import com.mirafen.ss.SheetCell;
/**
 * Walks a set of rectangles on one or more sheets cell by cell, looking for text and optionally
 * replacing it. The walk wraps around the region and across sheets, and it stops when it comes
 * back to its start cell.
 */
public class FindReplaceInfo
    extends RectRegion
{
    /**
     * Search values.
     */
    static public final int kInValues = 0;

    /**
     * Search formulas.
     */
    static public final int kInFormulas = 8;

    /**
     * Search one row at a time (default).
     */
    static public final int kByRows = 0;

    /**
     * Search one column at a time.
     */
    static public final int kByColumns = 4;

    /**
     * Perform case-sensitive search.
     */
    static public final int kMatchCase = 1;

    /**
     * Match only entire cells instead of substrings. For example, if
     * kMatchEntireCells were specified, searching for "blue" would not
     * match ("blueberry") as a substring, but it would match ("blue") as
     * an entire cell.
     */
    static public final int kMatchEntireCells = 2;

    /**
     * Replace all occurrences.
     */
    static public final int kReplaceAll = 16;

    /**
     * Make matching sensitive to character width.
     */
    static public final int kMatchWidth = 32;

    Book book;
    Sheet sheet;
    SheetCell cell;
    Formula formula;
    boolean arrayFormula;
    int col;
    int row;
    int rectIndex;
    int sheetIndex;
    int sheetNumber;
    int maxRow;
    int maxCol;
    int startRow;
    int startCol;
    int startSheetNumber;
    /**
     * Set when loadCell visits the start cell. advance stops only on reaching the start cell again
     * with this set, so one full cycle is searched.
     */
    boolean wrapped;
    Sheet[] sheets;
    /**
     * A bit set of the k* constants. kInValues and kByRows are 0, so they apply whenever their
     * counterpart bit is absent.
     */
    int flags;
    int matchStart;
    /**
     * Element 0 holds the end of the last match, filled through findWildcard.
     */
    int[] matchEnd = new int[1];
    long foundCount;
    long replacedCount;
    com.mirafen.util.FormatOutput formulaText = new com.mirafen.util.FormatOutput();
    CharBuffer        findText = new CharBuffer();
    CharBuffer        replaceText = new CharBuffer();
    RegionRect        regionBox=new RegionRect();
    TArea area=new TArea();


    /**
     * Initializes the information object for searching a range of cells.
     * @param book The book in which to search.
     * @param sheet The index of the first sheet to scan.
     * @param row1 The first row in the range to scan.
     * @param col1 The first column in the range to scan.
     * @param sheet2 The index of the second (last) sheet to scan.
     * @param row2 The last row in the range to scan.
     * @param col2 The last column in the range to scan.
     */
    public FindReplaceInfo
        (
        Book book,
        int sheet,
        int row1,
        int col1,
        int sheet2,
        int row2,
        int col2
        )
    {
        this.book = book;

        // sheet2 must be at least sheet. Otherwise the array is empty or has a negative size, and
        // construction throws.
        sheets = new Sheet[sheet2
                                  - sheet + 1];

        for(int i = 0
                         ;i < sheets.length
                         ; i++)
        {
            sheets[i] = book.getSheetImpl(sheet + i);
        }

        startSheetNumber = sheet;

        startRow=row=row1;
        startCol=col=col1;
        // Rectangles are half-open, with right and bottom exclusive. Columns 1 to 2 and rows 3 to
        // 5 become add(1, 3, 3, 6).
        add(col1,row1,col2+1,row2+1);
        getRgnBox(regionBox);
        // This runs after the region is built, because selectSheet uses the rectangles to pull the
        // start cell into the used range.
        selectSheet(0);

    }

    /**
     * Initializes the information object for searching a selection.
     */
    public FindReplaceInfo
        (
        Selection selection
        )
    {
        this.sheet = selection.view.getSheet();
        this.book = sheet.m_book;

        sheets    = new Sheet[] {sheet};

        startSheetNumber = sheet.getSheetNumber();
        startRow  = row = selection.getActiveRow();
        startCol  = col = selection.getActiveCol();

        int areaCount = selection.getAreaCount();

        // With no areas or a single selected cell, the whole sheet is searched from the active
        // cell. advance still never passes the sheet's used range.
        if(areaCount == 0 || selection.isSingleCell())
        {
            add(0, 0, 32768, 1073741824);
        }
        else
        {
            for(int i = 0
                             ;i < areaCount
                             ; i++)
            {
                TAreaConst area = selection.getAreaConst(i);

                add
                ( area.getCol1()
                , area.getRow1()
                , area.getCol2()+1
                , area.getRow2()+1
                );
            }
        }
        selectSheet(0);

        //move to the current cell
        while(! getRect(rectIndex).contains(col,row))
        {
            rectIndex++;
        }
        getRgnBox(regionBox);
    }


    /**
     * Initializes search parameters and finds the first matching cell. Returns
     * this information object if a match was found, null otherwise.
     *
     * @param findStr          Text to search for.
     * @param flags            Can be a combination of: <br>
     *                         {@link #kInFormulas kInFormulas} <br>
     *                         {@link #kInValues kInValues} <br>
     *                         {@link #kByRows kByRows} <br>
     *                         {@link #kByColumns kByColumns} <br>
     *                         {@link #kMatchCase kMatchCase} <br>
     *                         {@link #kMatchEntireCells kMatchEntireCells}<br>
     *                         {@link #kMatchWidth kMatchWidth}<br>
     *
     * @param firstTime        Whether to restart the search from the first
     *                         rectangle of the searched region.
     *
     * @param sameCell         Whether to skip the current cell and start the
     *                         search at the next one.
     */
    public FindReplaceInfo find
        (
        String findStr,
        int flags,
        boolean firstTime,
        boolean sameCell
        )
    {
        findText.init(findStr);
        this.flags = flags;

        if(firstTime)
        {
            rectIndex = 0;

            RegionRect rect = getRect(0);

            // A column search starts in a rectangle whose left edge is the region's leftmost
            // column.
            if((flags & kByColumns) != 0)
            {
                while(rect.left > regionBox.left)
                {
                    rect = getRect(++rectIndex);
                }
            }

            startRow=row=rect.top;
            startCol=col=rect.left;

            // Restarting on the first sheet with the wrap marker cleared makes the next cycle end
            // back at this cell.
            selectSheet(0);
            startSheetNumber = sheetNumber;
            wrapped = false;
        }

        // Without sameCell, a non-blank current cell is tested where it stands. Otherwise the
        // search moves on first and returns null if advance has come full circle.
        return (sameCell || !loadCell()) && !advance()?null:nextMatch();
    }

    /**
     * Returns the current column of the cell found, or last column if no match
     * was found.
     */
    public int getCol()
    {
        return col;
    }

    /**
     * Returns the number of cells found in a search and replace operation
     * @see #replace
     */
    public long getFoundCount()
    {
        return foundCount;
    }

    /**
     * Returns the number of cells replaced in a search and replace operation
     * @see #replace
     */
    public long getReplacedCount()
    {
        return replacedCount;
    }

    /**
     * Returns the current row of the cell found, or last row if no match was
     * found.
     */
    public int getRow()
    {
        return row;
    }

    /**
     * Returns the current sheet of the cell found, or last sheet if no match
     * was found.
     */
    public int getSheet()
    {
        // This is the sheet number, not the position in the sheets array.
        return sheetNumber;
    }

    /**
     * Replaces occurrences of findStr with replaceStr. Returns true if any
     * replacements were made.
     * Note: on an array formula, the replace is only performed when the
     * position is at the top left corner.
     * @param findStr     Text to search for.
     * @param replaceStr  Text to replace occurrences of findStr by.
     * @param flags       Can be a combination of: <br>
     *                    {@link #kInFormulas kInFormulas} <br>
     *                    {@link #kInValues kInValues} <br>
     *                    {@link #kByRows kByRows} <br>
     *                    {@link #kByColumns kByColumns} <br>
     *                    {@link #kMatchCase kMatchCase} <br>
     *                    {@link #kMatchEntireCells kMatchEntireCells} <br>
     *                    {@link #kReplaceAll kReplaceAll} <br>
     *                    {@link #kMatchWidth kMatchWidth}<br>
     */
    public boolean replace
        (
        String findStr, String replaceStr,
        int flags
        )
        throws CellException
    {
        findText.init(findStr);
        replaceText.init(replaceStr);

        boolean bReplaceAll=(flags & kReplaceAll)!=0;

        //for replace all, force search by rows so we don't have to wrap
        if(bReplaceAll)
            flags &= (~kByColumns);

        // Replacement always edits the text loadCell reads in formula mode, never the formatted
        // display text.
        this.flags = flags | kInFormulas;

        // The current cell is checked before find restarts, because find moves the position to the
        // region's first cell.
        boolean foundSame =
            loadCell()
            && matchAt(0);

        if(bReplaceAll)
        {
            if(find(findStr,this.flags,true,false)==null)
                return false;

            //avoid counting this cell twice
            if(foundSame)
                --foundCount;
            // Each pass replaces the current cell and moves on. The loop ends when advance returns
            // to the scan start or no further cell matches.
            do
            {
                replace();
            }
            while(advance() && nextMatch()!=null);

            return true;
        }

        // Without kReplaceAll only the current cell changes, and only if it matches; the position
        // does not move.
        if(!foundSame)
            return false;

        replace();

        return true;
    }

    /**
     * Replaces all matches in the current cell and enters the changed text.
     */
    public void replace() throws CellException
    {
        // Each new search resumes just after the inserted text, so a replacement containing the
        // find text is not matched again. For example, "aa" with "a" replaced by "ab" gives "aba",
        // then "abab", then stops. An empty find text matches only empty text, so it runs once.
        do
        {
            // Uses matchStart and matchEnd[0] from the last successful matchAt, which must have
            // run on this cell's loaded text.
            formulaText.replace
                ( matchStart
                , matchEnd[0]
                , replaceText
                );
        }
        while(findText.getLength() > 0 && matchAt(matchStart +
                                                  replaceText.getLength()));

        if(arrayFormula)
        {
            int row1=formula.getArrayRow1()
                        ;
            int col1=formula.getArrayCol1()
                        ;
            //only do formula once
            if(row==row1 && col==col1)
            {
                // The whole array range is entered from the top-left cell's text. Other cells of
                // the array leave the sheet unchanged but still add to replacedCount.
                sheet.enterArrayFormula
                    ( null
                    , row1
                    , col1
                    , formula.getArrayRow2()
                    , formula.getArrayCol2()
                    , formulaText);
            }
        }
        else
        {
            sheet.enter
                ( null
                , book.getGroup().getBasicLocaleInfo()
                , row, col, formulaText);
        }

        ++replacedCount;
    }

    /**
     * Loads buffer with formatText or formula text of the designated cell.
     * Returns false if cell is null or blank, true otherwise.
     */
    boolean loadCell()
    {
        // Marking the start cell on its first visit is what lets advance end the scan when it
        // arrives there again.
        if(row == startRow && col == startCol &&
           sheetNumber==startSheetNumber)
        {
            wrapped = true;
        }

        cell = sheet.getCell(row, col);

        // These are cleared for every cell, so replace never uses a previous cell's formula.
        formula = null;
        arrayFormula = false;

        boolean useFormula=(flags & kInFormulas) == kInFormulas;
        // Blank cells are skipped, except that in formula mode a blank cell holding a formula is
        // still searched.
        if(cell == null || (cell.isEmpty() && (!useFormula || 
                                               cell.getFormula()==null)))
        {
            return false;
        }
        if(useFormula)
        {
            formula = cell.getFormula();

            if(formula != null &&
               formula.isArrayFormula())
            {
                    arrayFormula=true
                                     ;
            }
            // Formula mode searches the cell's entry text; value mode searches its formatted text.
            sheet.getCellText
                ( row, col
                , false
                , formulaText);
        }
        else
        {
            sheet.getFormattedText
                ( row, col
                , false, formulaText);
        }
        return true;
    }

    /**
     * Sets sheet and range assuming that we just hit a new sheet
     */

    void selectSheet(int index)
    {
        sheet=sheets[sheetIndex = index];
        sheetNumber=sheet.getSheetNumber()
                        ;

        sheet.getActiveRange(area);
        // A negative end in the active range is clamped to 0, so row 0 and column 0 are still
        // visited.
        if((maxRow = area.getRow2())<0)
            maxRow=0;
        if((maxCol = area.getCol2())<0)
            maxCol=0;

        //keep the start cell inside the used range of the start sheet
        if(sheetNumber == startSheetNumber &&
           (startRow > maxRow || startCol > maxCol))
        {
            // advance never moves past maxRow or maxCol, so a start cell beyond them would never
            // be reached and the scan could not stop.
            int i = 0;
            for(
                             ;i < getNrRects()
                             ; i++)
            {
                RegionRect rect = getRect(i);

                if(rect.contains(startCol, startRow))
                {
                    if(startRow > maxRow)
                        startRow = maxRow;
                    if(startCol > maxCol)
                        startCol = maxCol;

                    // Clamping to the used range can land above or left of the rectangle, so the
                    // start is pulled back inside it.
                    if(startRow < rect.top)
                        startRow = rect.top;
                    if(startCol < rect.left)
                        startCol = rect.left;

                    return;
                }
            }

            //otherwise use the top left of rectangle i
            RegionRect rect = getRect(i);
            startRow=rect.top;
            startCol=rect.left;

        }
    }

    /**
     * Advances so that row and column are positioned at the Cell the next time
     * nextMatch is called. Returns true if more to search, false otherwise.
     */
    boolean advance()
    {
        int nrRects = getNrRects();

        boolean byColumns = (flags & kByColumns) != 0;

        if(!byColumns)
        {
            // The row-by-row walk steps the column within the rectangle. Past its right edge or
            // maxCol, the column returns to the left edge and the row steps. Past the bottom or
            // maxRow, the next rectangle begins. After the last rectangle, the next sheet begins,
            // wrapping to the first.
            do
            {
                RegionRect rect = getRect(rectIndex);
                if(++col >= rect.right || col > maxCol)
                {
                    col=rect.left
                            ;
                    if(++row >= rect.bottom || row > maxRow)
                    {
                        ++rectIndex;
                        if(rectIndex == nrRects)
                        {
                            rectIndex=0
                                          ;

                            if(++sheetIndex == sheets.length)
                            {
                                sheetIndex=0
                                               ;
                            }

                            // A new sheet has its own used range, so maxRow, maxCol and possibly
                            // the start cell are recomputed.
                            selectSheet(sheetIndex);
                        }

                        RegionRect rect2 = getRect(rectIndex);
                        row=rect2.top
                                ;
                        col=rect2.left
                                ;
                    }
                }
                // The stop check runs before loadCell, so the start cell is not searched a second
                // time.
                if(row == startRow && col == startCol &&
                   sheetNumber==startSheetNumber &&
                   wrapped)
                {
                    return false;
                }
            }
            while(!loadCell());
        }
        else
        {
            // The same walk with the axes swapped: the row steps first, then the column.
            do
            {
                RegionRect rect = getRect(rectIndex);
                if(++row >= rect.bottom || row > maxRow)
                {
                    row=rect.top
                            ;
                    if(++col >= rect.right || col > maxCol)
                    {
                        ++rectIndex;
                        if(rectIndex == nrRects)
                        {
                            rectIndex=0
                                          ;
                            if(++sheetIndex == sheets.length)
                            {
                                sheetIndex=0
                                               ;
                            }
                            selectSheet(sheetIndex);
                        }
                        RegionRect rect2 = getRect(rectIndex);
                        row=rect2.top
                                ;
                        col=rect2.left
                                ;
                    }
                }
                if(row == startRow && col == startCol &&
                   sheetNumber==startSheetNumber &&
                   wrapped)
                {
                    return false;
                }
            }
            while(!loadCell());
        }

        return true
                   ;
    }

    /**
     * Returns true if buffer matches findStr starting at index start, and sets
     * matchStart to the start and matchEnd[0] to the end of the match.
     */
    boolean matchAt(int start)
    {
        // An empty find text matches only empty cell text, as a zero-length span at 0.
        if(findText.getLength() == 0)
        {
            if(formulaText.getLength() == 0)
            {
                matchEnd[0] = (matchStart=0);
                return true;
            }
        }
        else
        {
            // Case is ignored unless kMatchCase is set, and character width unless kMatchWidth is
            // set. A negative start means no match.
            matchStart = formulaText.findWildcard
                ( book.getGroup().getWeightTable()
                ,  start, findText
                ,  0, (flags &kMatchCase) == 0
                ,  (flags&kMatchWidth) == 0
                ,  matchEnd);

            // With kMatchEntireCells, the match must run from 0 to the full text length.
            if(matchStart >= 0 &&
               ((flags & kMatchEntireCells) == 0 ||
                (matchStart == 0 &&
                 matchEnd[0] == formulaText.getLength())))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Advances to the next match, returning null if none was found. Otherwise,
     * returns the information object again.
     */
    FindReplaceInfo nextMatch()
    {
        // The current cell is tested before any move. foundCount rises once per matching cell, not
        // once per occurrence.
        do
        {
            if(matchAt(0))
            {
                ++foundCount
                    ;

                return this;
            }
        }
        while(advance());

        return null;
    }
}
