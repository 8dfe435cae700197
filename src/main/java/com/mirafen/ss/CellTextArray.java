/*
 * Stores per-column text in TextHolder slots, growing the array on write and shrinking it on
 * clear. It also copies ranges of text between such arrays, repeating the source when the target
 * is longer.
 */
package com.mirafen.ss;

import com.mirafen.util.Array;

public class CellTextArray extends Array {

	public CellTextArray() {
		super(TextHolder.class, new com.mirafen.util.CopyStrategies.ArrayStrategy());
	}

	@Override
	public com.mirafen.util.Copyable newInstance(com.mirafen.util.ComputeContext ctxt) {
		return new CellTextArray();
	}

	public void setText(int col, String str) {
		try {
			if (str != null) {
				growSize(col + 1);
				TextHolder textHolder = (TextHolder) getObject(col);

				if (textHolder == null) {
					textHolder = new TextHolder();

					setObject(col, textHolder);
				}
				textHolder.setText(str);
			} else {
				clear(col, 1);
				shrink();
			}
		} catch (OutOfMemoryError e) {
			// When memory runs out, the text is dropped and the array is trimmed back.
			shrink();
		}
	}

	public String getText(int nCol) {
		TextHolder textHolder = (TextHolder) getObject(nCol);
		String str = textHolder != null ? textHolder.text : null;
		return str;
	}

	public void copyTextRange(int colStart, int colEnd, CellTextArray src, int colSrcStart, int colSrcEnd) {
		int cmnds = colEnd - colStart + 1;
		int srcSize = src.getSize();

		if (colSrcStart >= srcSize)
			clear(colStart, cmnds);
		else {
			if (cmnds == colSrcEnd) {
				int delta = colSrcStart + colSrcEnd - 1 - srcSize;
				if (delta > 0) {
					clear(colEnd - delta + 1, delta);
					colEnd -= delta;
					colSrcEnd -= delta;
				}
			}

			// Copying forward when the target starts before an overlapping source in the same
			// array, and backward otherwise, reads each source entry before it is overwritten.
			if (this == src && colStart < colSrcStart && colEnd >= colSrcStart) {
				// colSrcEnd serves as the repeat length: target column n reads source offset (n -
				// colStart) % colSrcEnd, so a length of 2 over four columns reads offsets 0, 1, 0,
				// 1.
				for (int n = colStart; n <= colEnd; ++n)
					setText(n, src.getText(colSrcStart + ((n - colStart) % colSrcEnd)));
			} else {
				for (int n = colEnd; n >= colStart; --n)
					setText(n, src.getText(colSrcStart + ((n - colStart) % colSrcEnd)));
			}
		}
	}
}
