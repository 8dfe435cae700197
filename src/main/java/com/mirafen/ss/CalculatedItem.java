package com.mirafen.ss;

/** The document a book belongs to, holding how the book is saved. */
public class CalculatedItem
{
    public CalculatedItem(final Book book)
    {
        this.book = book;
    }

    public Book getBook()
    {
        return book;
    }

    /** The save settings; each call hands the same object, so settings made stay. */
    public WriteContext getDocumentSaveOptions()
    {
        return saveOptions;
    }

    private final Book book;
    private final WriteContext saveOptions = new WriteContext();
}
