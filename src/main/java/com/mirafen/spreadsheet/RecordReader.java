package com.mirafen.spreadsheet;

import java.io.IOException;

import com.mirafen.ss.StreamRecordReader;

import stream.DataSource;

/** The record reader of a workbook stream, under the name that this part's readers use. */
public class RecordReader extends StreamRecordReader
{
    public RecordReader(DataSource source) throws IOException
    {
        super(source);
    }

    public RecordReader(byte[] data)
    {
        super(data);
    }
}
