package io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import stream.RandomAccessStream;

/** A file opened to read ("r") or to write ("rw", which empties it). */
public class FileSource extends RandomAccessStream
{
    private FileSource(final RandomAccessFile file)
    {
        super(file);
    }

    public static FileSource create(final File path, final String mode) throws IOException
    {
        return new FileSource(open(path, mode));
    }

    public static FileSource create(final String path, final String mode) throws IOException
    {
        return create(new File(path), mode);
    }
}
