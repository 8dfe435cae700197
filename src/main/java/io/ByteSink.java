package io;

/** A sink of bytes, as a sheet writes its text to. */
public interface ByteSink extends ByteOutput
{
}
