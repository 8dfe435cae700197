package com.mirafen.spreadsheet;

import com.mirafen.ss.Book;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Sheet;
import com.mirafen.util.ComputeContext;

/**
 * The CopyContext class contains information used when copying between books
 * or sheets.
 * <p>
 * The name that the com.mirafen.spreadsheet, formula and pivot files give com.mirafen.ss.CopyInfo:
 * one class, whose members are CopyInfo's.
 */
public class CopyContext extends CopyInfo
{
	public CopyContext()
	{
		super();
	}

	public CopyContext(Book book, Book srcBook)
	{
		super(book, srcBook);
	}

	public CopyContext(Sheet dstSheet, Sheet sheet)
	{
		super(dstSheet, sheet);
	}

	public final boolean isNullCopyContext()
	{
		return isNullCopyInfo();
	}

	public static CopyInfo getCopyContext(ComputeContext cc, com.mirafen.drawing.ShapeDrawing clientDrawing)
	{
		return getCopyInfo(cc, clientDrawing);
	}
}
