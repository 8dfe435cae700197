/*
 * Holds row page breaks in the first pageBreakCount slots of an int array, null initially and
 * after clear. add keeps the rows ascending, which getNextBreak relies on. add, remove, clear and
 * setBreaks mark the owning PrintInfo modified, but copy does not.
 */
package com.mirafen.spreadsheet;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.UndoContext;
import com.mirafen.ss.PrintInfo;

/**
 * @hidden
 * @exclude
 */

public class PageBreakList extends ObjectBase
{
	int pageBreakCount;
	int[] pageBreaks;
	PrintInfo printInfo;

	/**
	 * Ignores a row that is already a break; otherwise inserts it before the first larger row,
	 * e.g. [5, 20] plus 12 gives [5, 12, 20]. With no breaks both copies are skipped, so a null
	 * array is fine.
	 */
	public void add(int row)
	{
		if (!isPageBreak(row))
		{
			int pos = 0;
			while (pos < pageBreakCount && pageBreaks[pos] < row)
				pos++;

			int[] newBreaks = new int[pageBreakCount + 1];
			newBreaks[pos] = row;

			if (pos > 0)
				System.arraycopy(pageBreaks, 0, newBreaks, 0, pos);

			if (pageBreakCount > pos)
			{
				System.arraycopy(pageBreaks, pos, newBreaks, pos + 1,
						pageBreakCount - pos);
			}

			pageBreaks = newBreaks;
			++pageBreakCount;

			printInfo.setModified(true);
		}
	}

	public void copy(ArrayValue source, UndoContext undoContext)
	{
		copy((PageBreakList) source);
	}

	public void copy(PageBreakList source)
	{
		try
		{
			pageBreaks = source.pageBreaks == null ? null
					: source.pageBreaks.clone();
			pageBreakCount = source.pageBreakCount;

		}
		catch (Throwable e)
		{
			throw rethrow(e);
		}
	}

	public CopyableNode newInstance(UndoContext undoContext)
	{
		return new PageBreakList(printInfo);
	}

	public void clear()
	{
		pageBreaks = null;
		pageBreakCount = 0;
		printInfo.setModified(true);
	}

	/**
	 * Returns the first break at or after row, or -1; e.g. breaks [5, 12] give 12 for row 6.
	 */
	public int getNextBreak(int row)
	{
		for (int i = 0; i < pageBreakCount; i++)
		{
			if (pageBreaks[i] >= row)
				return pageBreaks[i];
		}
		return -1;
	}

	public int getBreakCount()
	{
		return pageBreakCount;
	}

	private int indexOfBreak(int row)
	{
		for (int i = 0; i < pageBreakCount; i++)
		{
			if (pageBreaks[i] == row)
				return i;
		}
		return -1;
	}

	public boolean isPageBreak(int row)
	{
		return indexOfBreak(row) >= 0;
	}

	/**
	 * The argument is a row, turned into its position by indexOfBreak; an unknown row changes
	 * nothing.
	 */
	public void remove(int index)
	{
		index = indexOfBreak(index);
		if (index >= 0)
		{
			if (pageBreakCount == 1)
				clear();
			else
			{
				System.arraycopy(pageBreaks, index + 1, pageBreaks, index,
						pageBreakCount - (index + 1));
				--pageBreakCount;
			}
			printInfo.setModified(true);
		}
	}

	PageBreakList(PrintInfo printInfo)
	{
		this.printInfo = printInfo;
	}

	public void setBreaks(int[] rowPageBreak)
	{
		pageBreaks = new int[rowPageBreak.length];
		System.arraycopy(rowPageBreak, 0, pageBreaks, 0, rowPageBreak.length);
		pageBreakCount = pageBreaks.length;
		printInfo.setModified(true);
	}

	public int[] getBreaks()
	{
		return pageBreaks;
	}

	/**
	 * The unchecked cast lets any Throwable leave copy without a throws clause; the return type
	 * only lets callers write throw.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable t)
			throws T
	{
		throw (T) t;
	}
}
