package com.mirafen;

import com.mirafen.ss.SSView;

/**
 * One of the number formats of a view's book, as View.getFirstNumberFormat and
 * getNextNumberFormat walk them; the walk skips hidden formats.
 */
public class NumberFormat {

	/** The index of the format in the book; -1 before the first. */
	public int m_nIndex = -1;
	/** The kind of the format, as its value format gives it. */
	public short m_eType;

	private final SSView view;

	public NumberFormat(SSView view) {
		this.view = view;
	}

	/** The kind of the format, such as number, currency, date or text. */
	public short getType() {
		return m_eType;
	}

	/** The format's text, such as "0.00" or "d-mmm-yy". */
	public String getFormat() {
		return view.getBook().getValueFormat(m_nIndex).unparse(view.getBook().getGroup());
	}

	public String toString() {
		return getFormat();
	}
}
