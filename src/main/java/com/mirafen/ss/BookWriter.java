package com.mirafen.ss;

import output.DocumentWriter;
import stream.DataSink;

import com.mirafen.util.ArrayUtil;

/** BookWriter is used to write the Book to an IO stream. */
abstract class BookWriter extends ArrayUtil implements DocumentWriter
{
// CONSTRUCTOR
    public BookWriter(Book book, WriteContext context)
    {
        this.book = book;
        this.context = context;
    }
    
    /**
     * An exception from validation propagates out of write, so nothing is returned.
     */
    private void validatePivotGroups() throws Exception
    {
      if (book.hasPivotGroup())
      {
        book.getPivotGroupImpl().validate();
      }
      
      return;
    }
// WRITE BOOK STREAM INTO FILE
/**  Validates the pivot groups of the Book. Always returns false. */
public boolean write() throws Exception
{
  //validate the pivot groups before saving
  validatePivotGroups();
  
  return false;
}

public abstract void close() throws Exception;

// STATICS
    static BookWriter create(Book book, DataSink out, WriteContext context)  throws Exception 
    {
        // Every target gets a BinaryBookWriter, and no other subclass is chosen here.
        return new BinaryBookWriter(book, out, context);
    }

    Book book;
    WriteContext context;
}
