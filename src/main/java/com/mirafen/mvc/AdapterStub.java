package com.mirafen.mvc;

import com.mirafen.paint.TextLayout;

/**
 * The adapter that a view uses where no window shows it, such as while a book is read, printed or
 * measured: besides the adapter's work it measures text without a device context.
 */
public abstract class AdapterStub extends ViewAdapter {

	/** A text layout that measures in the fonts of this adapter's window system. */
	public abstract TextLayout createTextLayout();
}
