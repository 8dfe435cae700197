/*
 * Loads a book from a compound-file storage that holds a Workbook stream. The constructor rewinds
 * the data source and opens the storage. readBook opens the Workbook stream, starts the book's
 * load, lets BinaryReader fill the book and then ends the load. It releases only that stream, so
 * releaseStorage must be called separately afterwards.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.util.FileRecoveryHandler;

import ole.BookFinishListener;
import com.mirafen.ss.FileFormat;
import io.Storage;
import stream.DataSource;

class ExcelBookReader implements FileRecoveryHandler, BookFinishListener
{
	public Object getFileRecoveryCookie()
	{
		return fileRecovery.getRecoverableFileException() != null ? fileRecovery.getRecoverableFileException().getCookie() : null;
	}
	
	public ExcelBookReader(Book book, DataSource stream, RecoveryContext fileRecovery) throws Exception
	{
		this.book = book;
		this.fileRecovery = fileRecovery;
		stream.seek(0);
		
		storage =  compound.CompoundFile.openStorage(stream, 16);
	}
	
	FileFormat readBook() throws Exception
	{
		// Stays true until the load completes, so the finally block resets the book with
		// init(true) after any failure.
		boolean dirty = true;
		DataSource s = openWorkbookStream();
		BinaryReader r = null;
		
		try 
		{
			book.init(false);
			book.beginLoad();
			
			r = new BinaryReader(book, s, null, false, fileRecovery, storage, getFileRecoveryCookie());
			fileFormat = r.read();
			
			book.endLoad();
			
			dirty = false;
			
			// A working file is filled in only when the load left none.
			if (book.workingFile == null)
			{
				book.workingFile = book.getWorkingFile();
			}
			
			FileFormat format = fileFormat;
			r.releaseStream();
			return format;
		}
		catch (Exception e)
		{
			if (r != null)
			{
				r.releaseStream();
			}
			throw e;
		}
		finally
		{
			if (dirty)
			{
				book.init(true);
			}
			
			s.release();
		}
	}

	DataSource openWorkbookStream() throws Exception
	{
		try
		{
			fileFormat = FileFormat.EXCEL_97_WORKBOOK;
			return storage.openStream("Workbook", 16);
		}
		catch (Exception e)
		{
			throw new CellException((short) 12, e);
		}
	}

	void releaseStorage() throws Exception
	{
		storage.release();
	}

	FileFormat fileFormat = FileFormat.EXCEL_97_WORKBOOK;
	Book book;
	final Storage storage;
	final RecoveryContext fileRecovery;
}
