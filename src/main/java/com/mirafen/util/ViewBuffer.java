package com.mirafen.util;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.View;

import org.apache.log4j.Logger;

/**
 * Using a simple singleton to save a reference to the previous view and other
 * view information.
 */
public class ViewBuffer
{
	private static final Logger LOG = Logger.getLogger(ViewBuffer.class);

	/**
	 * The default value of the most recently set clipboard buffer.
	 */
	private String clipboardValue = "";
	/**
	 * The actual value of the most recently set clipboard buffer.
	 */
	private String actualClipboardValue = "";
	
	/**
	 * Whether the clipboard simply copied a range or if values were actually
	 * cut.
	 */
	private boolean copiedClipboard = true;
	
	/**
	 * The range reference of the most recently copied range.
	 */
	private RangeRef previousRangeRef;
	
	/**
	 * The view reference of the most recently selected view.
	 */
	private View previousView;
	
	/**
	 * The singleton instance.
	 */
	private static ViewBuffer instance = new ViewBuffer();
	
	/**
	 * Retrieves an instance reference of the single class
	 * 
	 * @return The instance reference
	 */
	public static ViewBuffer getInstance()
	{
		// Created when the class loads, so every caller shares this one buffer.
		return instance;
	}
	
	/**
	 * Singleton constructor.
	 */
	private ViewBuffer()
	{
		clipboardValue = "";
		actualClipboardValue = "";
		copiedClipboard = true;
		previousView = null;
		previousRangeRef = null;
	}
	
	/**
	 * Clears the buffer to start anew.
	 */
	public void clearBuffer()
	{
		clipboardValue = "";
		actualClipboardValue = "";
		copiedClipboard = true;
		// Ends editing in the previous view before dropping it. A failure there is only logged, so
		// the fields are still reset.
		if(previousView != null)
		{
			try
			{
				previousView.endEdit();
			}
			catch (CellException ce)
			{
				LOG.error("Spreadsheet unable to clear previous view buffer. "
					+ ce.getMessage());
			}
		}
		previousView = null;
		previousRangeRef = null;
	}
	
	public View getPreviousView()
	{
		return previousView;
	}
	
	/**
	 * Sets the view passed as the previous view.
	 * 
	 * @param view The view to be the newest.
	 */
	public void setPreviousView(View view)
	{
		this.previousView = view;
	}

	public String getClipboardValue()
	{
		return clipboardValue;
	}

	/**
	 * Sets the clipboard value.
	 * 
	 * @param clipboard The clipboard contents.
	 */
	public void setClipboardValue(String clipboard)
	{
		this.clipboardValue = clipboard;
	}
	
	public boolean isCopiedClipboard()
	{
		return copiedClipboard;
	}

	/**
	 * Sets whether the clipboard values are copied or cut.
	 * 
	 * @param copiedClipboard Whether the clipboard values are copied or cut.
	 */
	public void setCopiedClipboard(boolean copiedClipboard)
	{
		this.copiedClipboard = copiedClipboard;
	}

	public String getActualClipboardValue()
	{
		return actualClipboardValue;
	}

	public void setActualClipboardValue(String actualClipboardValue)
	{
		this.actualClipboardValue = actualClipboardValue;
	}

	public RangeRef getPreviousRangeRef()
	{
		return previousRangeRef;
	}
	
	public void setPreviousRangeRef(RangeRef previousRangeRef)
	{
		this.previousRangeRef = previousRangeRef;
	}
	
	/**
	 * Sets the clipboard and actual clipboard and other range information based
	 * on the passed in view.
	 * 
	 * @param v
	 *            The view that has the copied data in it to set the clipboard
	 *            to.
	 */
	public void setCopiedBuffers(View v)
	{
		previousView = v;
		// The view and its clipboard text are stored before the try block, so they stay set even
		// if a later call throws; previousRangeRef may then keep its earlier value.
		this.clipboardValue = ViewUtility.getClipboardContents(previousView);

		try
		{
			setActualClipboardValue(v.getClipValues());
			previousRangeRef = previousView.getSelection();
	
			// Check for any errors in the range setting in terms of out
			// of bounds references.
			int col2 = Math.min(previousRangeRef.getCol2(), v.getMaxCol());
			// Clamps the stored selection to the view's bounds; a selection ending at column 255
			// in a view whose getMaxCol() is 10 is stored as ending at 10. Rows are clamped the
			// same way.
			previousRangeRef.setCol2(col2);
			int row2 = Math.min(previousRangeRef.getRow2(), v.getMaxRow());
			previousRangeRef.setRow2(row2);
		}
		catch (CellException ce)
		{
			LOG.error("Spreadsheet copy range check failed. "
					+ ce.getMessage());
		}
		
	}
}
