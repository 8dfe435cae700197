package com.mirafen.paint;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The characters of a rich text together with its font runs.
 */
public class RichCharBuffer extends CharBuffer {

	public FontRunList m_textRuns;

	public RichCharBuffer() {
	}

	/** The text of the buffer, whose characters are shared, with the runs. */
	public RichCharBuffer(CharBuffer text, FontRunList textRuns) {
		m_chars = text.m_chars;
		m_nLength = text.m_nLength;
		m_textRuns = textRuns;
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new RichCharBuffer();
	}

	/** Takes the characters and the runs of the source; the runs are shared. */
	@Override
	public void copy(CopySource src, ComputeContext context) {
		super.copy(src, context);
		if (src instanceof RichCharBuffer) {
			m_textRuns = ((RichCharBuffer) src).m_textRuns;
		}
	}

	public FontRunList getTextRuns() {
		return m_textRuns;
	}

	/** The runs of text when it is a rich text, else null. */
	public static FontRunList getTextRuns(CharBuffer text) {
		return text instanceof RichCharBuffer ? ((RichCharBuffer) text).m_textRuns : null;
	}

	public void setTextRuns(FontRunList textRuns) {
		m_textRuns = textRuns;
	}
}
