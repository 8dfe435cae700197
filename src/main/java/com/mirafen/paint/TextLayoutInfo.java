package com.mirafen.paint;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;

import java.util.HashMap;
import java.util.Map;

/**
 * What text layout needs to know of the characters of a text in a user interface language: the
 * reading order of a text, and for each character whether it needs complex shaping, is a space that
 * justification may widen, or may take extra spacing between letters.
 */
public class TextLayoutInfo {

	/** The character needs complex shaping, so the text must be drawn in one piece. */
	public static final int COMPLEX = 0x10000000;
	/** The character is a space that justification may widen. */
	public static final int SPACE = 0x200000;
	/** The character may take extra spacing after it, as ideographs do. */
	public static final int EXPANDABLE = 0x400000;

	private static final Map<Integer, TextLayoutInfo> instances = new HashMap<Integer, TextLayoutInfo>();

	private final int locale;

	private TextLayoutInfo(int locale) {
		this.locale = locale;
	}

	/** The layout information for the user interface language (an LCID). */
	public static synchronized TextLayoutInfo getTextLayoutInfo(int locale) {
		TextLayoutInfo info = instances.get(locale);
		if (info == null) {
			info = new TextLayoutInfo(locale);
			instances.put(locale, info);
		}
		return info;
	}

	/** The layout information for the user interface language of the group. */
	public static TextLayoutInfo getTextLayoutInfo(CellGroup group) {
		return getTextLayoutInfo(group != null ? group.getUILocale() : 0);
	}

	/**
	 * 2 when the first letter of a strong direction reads right to left, 1 when it reads left to
	 * right; without such a letter, the direction of the user interface language.
	 */
	public int resolveContextReadingOrder(CharSequence text) {
		for (int i = 0; i < text.length(); i++) {
			switch (Character.getDirectionality(text.charAt(i))) {
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
			case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
				return 2;
			case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
				return 1;
			default:
				break;
			}
		}
		int language = locale & 0x3ff;
		return language == 0x01 || language == 0x0d ? 2 : 1; // Arabic, Hebrew
	}

	/** The flags of each character of the text; the owner is not used to tell them. */
	public int[] getTextLayoutInfo(Object owner, CharBuffer text) {
		int[] flags = new int[text.length()];
		for (int i = 0; i < flags.length; i++) {
			char c = text.charAt(i);
			if (Character.isWhitespace(c) || Character.isSpaceChar(c)) {
				flags[i] = SPACE;
			} else if (isComplex(c)) {
				flags[i] = COMPLEX;
			} else if (Character.isIdeographic(c)) {
				flags[i] = EXPANDABLE;
			}
		}
		return flags;
	}

	private static boolean isComplex(char c) {
		byte direction = Character.getDirectionality(c);
		if (direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT
				|| direction == Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC
				|| direction == Character.DIRECTIONALITY_NONSPACING_MARK) {
			return true;
		}
		Character.UnicodeBlock block = Character.UnicodeBlock.of(c);
		return block == Character.UnicodeBlock.THAI || block == Character.UnicodeBlock.DEVANAGARI
				|| block == Character.UnicodeBlock.BENGALI || block == Character.UnicodeBlock.TAMIL;
	}
}
