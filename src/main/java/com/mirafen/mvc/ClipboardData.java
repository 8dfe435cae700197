package com.mirafen.mvc;

import java.io.Serializable;

/**
 * Data that the views put on the clipboard or take from it; its flavor tells its kind.
 */
public abstract class ClipboardData implements Serializable {

	private static final long serialVersionUID = 1L;

	public abstract DataFlavors getDataFlavor();

	/**
	 * Text handed to a sheet as a character source, read from its start to a '\0' at its end.
	 */
	public static class TextContent extends TextClipboardData implements common.CharSource {

		private static final long serialVersionUID = 1L;

		private int position;

		public TextContent(String text) {
			setText(text);
		}

		public void restart() {
			position = 0;
		}

		public char getNextChar() {
			String text = getText();
			if (text == null || position >= text.length())
				return '\0';
			return text.charAt(position++);
		}

		/** Lets go of the text once it has been read. */
		public void release() {
			setText(null);
			position = 0;
		}
	}
}
