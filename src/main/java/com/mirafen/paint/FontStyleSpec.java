package com.mirafen.paint;

import com.mirafen.util.PropertySpec;

/**
 * The properties of a font style, each of which a style may define or leave open, and the
 * underline styles by their file format codes.
 */
public interface FontStyleSpec {

	/** An underline style; two styles are the same when their codes are. */
	public static class EUnderline {

		private final short code;

		public EUnderline(short code) {
			this.code = code;
		}

		public short getValue() {
			return code;
		}

		public boolean equals(Object o) {
			return o instanceof EUnderline && ((EUnderline) o).code == code;
		}

		public int hashCode() {
			return code;
		}
	}

	public static final EUnderline eUnderlineNone = new EUnderline((short) 0),
			eUnderlineSingle = new EUnderline((short) 1),
			eUnderlineDouble = new EUnderline((short) 2);

	/** A font style property; each takes the next position of one sequence from 0 on. */
	public static final class EProperty extends PropertySpec.EProperty {

		private static int counter = 0;

		public int getNextPosition() {
			return counter++;
		}
	}

	public static final EProperty eName = new EProperty(),
			eSize = new EProperty(),
			eColor = new EProperty(),
			eBold = new EProperty(),
			eItalic = new EProperty(),
			eUnderline = new EProperty(),
			eStrikethrough = new EProperty(),
			eOutline = new EProperty(),
			eShadow = new EProperty(),
			eCharSet = new EProperty(),
			eSubscript = new EProperty(),
			eSuperscript = new EProperty();
}
