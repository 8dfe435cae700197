package com.mirafen.paint;

import com.mirafen.util.CharBuffer;

/**
 * A rich text: its characters and the layout of its spans, as text boxes, comments and the cell
 * editor hold it.
 */
public class LineText {

	private final CharBuffer text = new CharBuffer();
	private final CellTextFormat style = new CellTextFormat();

	public String getText() {
		return text.toString();
	}

	public void setText(String value) {
		text.init(value == null ? "" : value);
	}

	/** The characters themselves; changes to the buffer change the text. */
	public CharBuffer getCharBuffer() {
		return text;
	}

	public CellTextFormat getStyle() {
		return style;
	}

	public FontRunList getRuns() {
		return style.getRuns();
	}

	/** The text takes these runs; a plain run list is copied into the format's own kind. */
	public void setRuns(FontRunList runs) {
		if (runs == null || runs instanceof FontRuns) {
			style.setRuns((FontRuns) runs);
		} else {
			FontRuns copy = new FontRuns();
			copy.copy(runs);
			style.setRuns(copy);
		}
	}

	/** Gives the whole text one font. */
	public void setFont(Font font) {
		FontRuns runs = new FontRuns();
		runs.setFont(font);
		style.setRuns(runs);
	}

	/** Gives the characters from start up to end the font; the others keep theirs. */
	public void setFont(Font font, int start, int end) {
		FontRuns runs = style.getRuns();
		runs.setFont(font, start, end - start, text.length());
	}

	/** The font of the run at the index; null when the text has no runs. */
	public Font getFont(int index) {
		FontRunList runs = style.getRuns();
		return runs == null || runs.isEmpty() ? null : runs.getFont(index);
	}

	public int getHorizontalAlignment() {
		return style.getHorizontalAlignment();
	}

	public void setHorizontalAlignment(int align) {
		style.setHorizontalAlignment(align);
	}

	public int getVerticalAlignment() {
		return style.getVerticalAlignment();
	}

	public void setVerticalAlignment(int align) {
		style.setVerticalAlignment(align);
	}

	public boolean isWordWrap() {
		return style.isWordWrap();
	}

	public void setWordWrap(boolean wordWrap) {
		style.setWordWrap(wordWrap);
	}

	/** The kind of orientation of the text, as its style gives it. */
	public int getOrientationType() {
		return style.getOrientationType();
	}
}
