package com.mirafen.spreadsheet;

import com.mirafen.ss.Formula;
import com.mirafen.ss.Sheet;

import java.io.IOException;

import com.mirafen.ss.CompoundReader;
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
    }

    public BinaryReader(DataSource source) throws IOException
    {
        super(source);
    }

    public BinaryReader(byte[] data)
    {
        super(data);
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
