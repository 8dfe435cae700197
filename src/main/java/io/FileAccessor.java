package io;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import stream.RandomAccessStream;

/** A file opened to write a selection's text ("rw" empties it). */
public class FileAccessor extends RandomAccessStream
{
    private FileAccessor(final RandomAccessFile file)
    {
        super(file);
    }

    public static FileAccessor create(final File path, final String mode) throws IOException
    {
        return new FileAccessor(open(path, mode));
    }
}
