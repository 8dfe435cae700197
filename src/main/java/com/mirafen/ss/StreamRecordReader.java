package com.mirafen.ss;

import java.io.IOException;

import stream.DataSource;

/** A RecordReader over the records of a workbook stream. */
public class StreamRecordReader extends RecordReader
{
    public StreamRecordReader(DataSource source) throws IOException
    {
        super(source);
    }

    public StreamRecordReader(byte[] data)
    {
        super(data);
    }
}
