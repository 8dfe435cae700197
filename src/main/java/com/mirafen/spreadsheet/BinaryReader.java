package com.mirafen.spreadsheet;

import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;

import java.io.IOException;

import com.mirafen.ss.CompoundReader;
import com.mirafen.ss.CustomCellFormat;
import com.mirafen.paint.IndexedColor;
import com.mirafen.ss.FileFormat;

import io.Storage;
import stream.DataSource;

/**
 * Reads the records of a binary (BIFF8) workbook stream, and hands the formula tokens that it
 * meets to a FormulaReader.
 */
public class BinaryReader extends RecordReader
{
    private FormulaReader formulaReader;
    private Book book;
    private DataSource source;
    private RecoveryContext fileRecovery;
    private Storage storage;

    /**
     * A reader of the Workbook stream s of the storage, that read fills the book from; recovering
     * and recoveryCookie tell of an earlier read that failed, which this reader reads again whole.
     */
    public BinaryReader(Book book, DataSource s, FormulaReader formulaReader, boolean recovering,
            RecoveryContext fileRecovery, Storage storage, Object recoveryCookie) throws IOException
    {
        super(s);
        this.book = book;
        this.source = s;
        this.formulaReader = formulaReader;
        this.fileRecovery = fileRecovery;
        this.storage = storage;
    }

    public BinaryReader(DataSource source) throws IOException
    {
        super(source);
        this.source = source;
    }

    public BinaryReader(byte[] data)
    {
        super(data);
    }

    /** The reader that compiles the formulas of the stream, null where none was given. */
    public FormulaReader getCalcReader()
    {
        return formulaReader;
    }

    /** The compound file that holds the stream, null where it was read from bytes. */
    public Storage getStorage()
    {
        return storage;
    }

    /**
     * Reads the differential format (DXFN) at the position of the current record into format:
     * the number format index or text, the font's bold, italic and colour, and the fill pattern
     * with its colours; the alignment, border and protection blocks are passed over.
     */
    public void readCustomFormat(CustomCellFormat format) throws IOException
    {
        int flags = getInt();
        int more = getWord();
        if ((flags & 0x02000000) != 0)
        {
            if ((more & 1) != 0)
            {
                int cb = getWord();
                skip(cb - 2);
            }
            else
            {
                skip(2);
            }
        }
        if ((flags & 0x04000000) != 0)
        {
            int start = position;
            skip(64);
            skip(4);
            int style = getInt();
            int weight = getWord();
            skip(6);
            int color = getInt();
            skip(4);
            int styleNinch = getInt();
            skip(8);
            int weightNinch = getInt();
            if (styleNinch == 0)
            {
                format.setIsFontItalicDefined(true);
                format.setIsFontItalic((style & 2) != 0);
            }
            if (weightNinch == 0)
            {
                format.setIsFontBoldDefined(true);
                format.setIsFontBold(weight >= 700);
            }
            if (color != -1)
            {
                format.setIsFontColorDefined(true);
                format.setFontColor(new IndexedColor(color));
            }
            position = start + 118;
        }
        if ((flags & 0x08000000) != 0)
        {
            skip(8);
        }
        if ((flags & 0x10000000) != 0)
        {
            skip(8);
        }
        if ((flags & 0x20000000) != 0)
        {
            int pattern = getWord() >> 10;
            int colors = getWord();
            if ((flags & 0x10000) == 0)
            {
                format.setIsFillPatternDefined(true);
                format.setFillPattern((byte) pattern);
            }
            if ((flags & 0x20000) == 0)
            {
                format.setIsPatternFGDefined(true);
                format.setFGColor(new IndexedColor(colors & 0x7F));
            }
            if ((flags & 0x40000) == 0)
            {
                format.setIsPatternBGDefined(true);
                format.setBGColor(new IndexedColor((colors >> 7) & 0x7F));
            }
        }
    }

    /** Sets the reader that compiles the formulas that readFormula meets. */
    public void setFormulaReader(FormulaReader reader)
    {
        formulaReader = reader;
    }

    /**
     * Reads the sheets and cells of the stream into the book. A failure is kept in the recovery
     * context with the type of the record where it happened, and thrown on.
     */
    public FileFormat read() throws Exception
    {
        try
        {
            CompoundReader.readWorkbook(book, this);
        }
        catch (Exception e)
        {
            if (fileRecovery != null)
            {
                fileRecovery.setRecoverableFileException(new RecoveryContext.RecoverableFileException(e, Integer.valueOf(getRecordType())));
            }
            throw e;
        }
        return FileFormat.EXCEL_97_WORKBOOK;
    }

    /** Releases the stream that the records were read from. */
    public void releaseStream() throws IOException
    {
        if (source != null)
        {
            source.release();
            source = null;
        }
    }

    /**
     * Compiles the formula tokens at offset of the current record through the formula reader: the
     * tokens are length bytes long, readBytes with their extra data.
     */
    public Formula readFormula(Sheet sheet, int row, int col, int offset, int length, int readBytes, int flags)
    {
        if (formulaReader == null || length == 0)
        {
            return null;
        }
        return formulaReader.readFormula(getData(), length, offset, readBytes, sheet, row, col, flags);
    }
}
