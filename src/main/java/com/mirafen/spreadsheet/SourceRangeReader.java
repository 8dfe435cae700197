package com.mirafen.spreadsheet;

import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetReference;
import com.mirafen.ss.TArea;

import com.mirafen.util.CellFileException;

import java.io.IOException;

/**
 * The formula reader of a binary workbook stream that CompoundReader reads: the cells' and names'
 * formulas are read there (BiffFormula), so this reader serves the pivot caches' source records
 * that PivotRangeReader hands it, and its other callbacks have nothing to do.
 */
public class SourceRangeReader implements FormulaReader
{
    private static final int DCONREF = 0x51;
    private static final int DCONNAME = 0x52;

    private final com.mirafen.ss.Book book;

    public SourceRangeReader(com.mirafen.ss.Book book)
    {
        this.book = book;
    }

    public Formula getFormulaFromIndex(int externSheet, int index)
    {
        return null;
    }

    public void readExternName(String name, boolean isGlobal, int supIndex)
    {
    }

    public Sheet getSheetFromOldIndex(int index)
    {
        return null;
    }

    public void readExternSheet(Sheet sheet, int referenceCount, ExternNameTable nameTable)
    {
    }

    public void readExternSheet(int sup, int sup2, int i, int supCount, int flags)
    {
    }

    public Formula readFormula(byte[] ptgs, int length, int offset, int readBytes, Sheet sheet, int row, int col, int flags)
    {
        return null;
    }

    public void readFormulas(BinaryReader ole)
    {
    }

    public void readSupBook(boolean sameBook, boolean addIn, String ref, String[] sheetNames)
    {
    }

    public void readSharedVName(String name)
    {
    }

    public void readSharedGrouping(String name)
    {
    }

    public void readSharedField(String name)
    {
    }

    public void readSharedVRef(int firstRow, int lastRow)
    {
    }

    /**
     * A DCONREF record: the source range (rows, then columns) and its sheet, which a source in the
     * same workbook names after a 0x02 character; a DCONNAME record: the defined name of the
     * source. Null for another source record.
     */
    public SheetReference readConsolidationRange(BinaryReader ole, boolean paletteInit)
        throws CellFileException, IOException
    {
        if (ole.getRecordType() == DCONNAME)
            return new SourceRange(ole.readString(), null);
        if (ole.getRecordType() != DCONREF)
            return null;
        int row1 = ole.getWord(), row2 = ole.getWord();
        int col1 = ole.get() & 0xFF, col2 = ole.get() & 0xFF;
        String sheet = ole.readString();
        if (sheet.length() > 0 && sheet.charAt(0) == 2)
            sheet = sheet.substring(1);
        return new SourceRange(sheet, new TArea(row1, col1, row2, col2));
    }

    /**
     * A source read before the book's sheets and names are in (the pivot caches come before the
     * sheet and NAME records): the range of the named sheet, or of the defined name where range is
     * null, made when it is first used once the book holds that sheet or name; until then it has
     * no formula.
     */
    private final class SourceRange implements SheetReference
    {
        private final String sheet;
        private final TArea range;
        private SheetReference resolved;

        SourceRange(String sheet, TArea range)
        {
            this.sheet = sheet;
            this.range = range;
        }

        private SheetReference resolved()
        {
            if (resolved == null && range != null)
                resolved = book.getCalcEngine().getConsolidationRange(book, sheet, range);
            else if (resolved == null && book.findDefinedName(sheet) != null)
            {
                com.mirafen.ss.Region region = new com.mirafen.ss.Region();
                book.findDefinedName(sheet).evaluateRegion(book.getSheet(0), region);
                resolved = book.getCalcEngine().getConsolidationRange(book, region.m_sheet.getName(), region.getArea(0));
            }
            return resolved;
        }

        public void refresh(pivot.PivotCache cache) throws com.mirafen.CellException
        {
            SheetReference r = resolved();
            if (r == null)
                throw new pivot.InvalidSourceException();
            r.refresh(cache);
        }

        public void finishRead()
        {
            SheetReference r = resolved();
            if (r != null)
                r.finishRead();
        }

        public void setUsed()
        {
            SheetReference r = resolved();
            if (r != null)
                r.setUsed();
        }

        public boolean isCopyOfSame(SheetReference other)
        {
            SheetReference r = resolved();
            return r != null && r.isCopyOfSame(other instanceof SourceRange ? ((SourceRange) other).resolved() : other);
        }

        public Formula getFormula(com.mirafen.ss.Book book)
        {
            return resolved() != null ? resolved().getFormula(book) : null;
        }

        public String getSheet()
        {
            return resolved() != null ? resolved().getSheet() : null;
        }
    }

    public void finishGlobals()
    {
    }

    public void finishSheet(Sheet sheet)
    {
    }
}
