package com.mirafen.util;

/**
 * The reader that is loading a book, handed to the parts that restore their state from it.
 */
public interface LoadContext
{
}
