package com.mirafen.spreadsheet;

/** What an xlsx writer writes: the book. */
public class WriterContext
{
    private final com.mirafen.ss.Book book;

    public WriterContext(com.mirafen.ss.Book book)
    {
        this.book = book;
    }

    public com.mirafen.ss.Book getBook()
    {
        return book;
    }
}
