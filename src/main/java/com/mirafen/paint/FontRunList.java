package com.mirafen.paint;

import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * The fonts of a rich text string: a list of runs, each a font and the character position where
 * it starts, ordered by position. A run lasts up to the start of the next one.
 */
public class FontRunList extends ArrayUtil {

	private FontRun[] runs = new FontRun[0];
	private int count;

	public FontRunList() {
	}

	/** A list of the given runs, taken in their order. */
	public FontRunList(FontRun[] fontRuns) {
		for (FontRun run : fontRuns) {
			addFont(run.m_font, run.m_iPos);
		}
	}

	protected FontRunList(FontRunList source, ComputeContext context) {
		super(source, context);
	}

	@Override
	public Copyable newInstance(ComputeContext context) {
		return new FontRunList(this, context);
	}

	@Override
	public void copy(CopySource src, ComputeContext context) {
		FontRunList other = (FontRunList) src;
		count = 0;
		for (int i = 0; i < other.count; i++) {
			FontRun run = (FontRun) other.runs[i].clone(context);
			append(run);
		}
	}

	/** Takes the runs of the other list; the fonts are shared. */
	public void copy(FontRunList other) {
		copy(other, null);
	}

	public int getNumFonts() {
		return count;
	}

	public Font getFont(int index) {
		return runs[index].m_font;
	}

	/** Gives run index another font; its position stays. */
	public void setFont(int index, Font font) {
		runs[index].m_font = font;
	}

	public int getFontPos(int index) {
		return runs[index].m_iPos;
	}

	public boolean isEmpty() {
		return count == 0;
	}

	public void clear() {
		count = 0;
	}

	/** The index of the run that holds the character at pos: the last one starting at or before it. */
	public int findFontForPos(int pos) {
		int found = 0;
		for (int i = 0; i < count; i++) {
			if (runs[i].m_iPos <= pos) {
				found = i;
			} else {
				break;
			}
		}
		return found;
	}

	/** Makes the font the only run, from position 0; false when it already was. */
	public boolean setFont(Font font) {
		if (count == 1 && runs[0].m_iPos == 0 && runs[0].m_font == font) {
			return false;
		}
		count = 0;
		addFont(font, 0);
		return true;
	}

	/**
	 * Gives the characters from start on, length of them, the font, in a text of textLength
	 * characters; the characters after them keep the font they had.
	 */
	public boolean setFont(Font font, int start, int length, int textLength) {
		int end = start + length;
		Font after = count > 0 ? getFont(findFontForPos(end)) : null;
		boolean runAtEnd = false;
		int kept = 0;
		for (int i = 0; i < count; i++) {
			int pos = runs[i].m_iPos;
			if (pos == end) {
				runAtEnd = true;
			}
			if (pos < start || pos >= end) {
				runs[kept++] = runs[i];
			}
		}
		count = kept;
		addFont(font, start);
		if (after != null && end < textLength && !runAtEnd) {
			addFont(after, end);
		}
		return true;
	}

	/** Replaces the runs with the fonts starting at the given positions. */
	public boolean setFonts(Font[] fonts, int[] positions) {
		count = 0;
		for (int i = 0; i < fonts.length; i++) {
			addFont(fonts[i], positions[i]);
		}
		return true;
	}

	/**
	 * Inserts a run in position order; a run already starting at the position takes the new font.
	 */
	public void addFont(Font font, int pos) {
		int i = 0;
		while (i < count && runs[i].m_iPos < pos) {
			i++;
		}
		if (i < count && runs[i].m_iPos == pos) {
			runs[i].m_font = font;
			return;
		}
		FontRun run = new FontRun();
		run.m_font = font;
		run.m_iPos = pos;
		ensureCapacity(count + 1);
		System.arraycopy(runs, i, runs, i + 1, count - i);
		runs[i] = run;
		count++;
	}

	/** Drops each run whose font is the same as that of the run before it. */
	public void cleanup() {
		int kept = 0;
		for (int i = 0; i < count; i++) {
			if (kept > 0 && sameFont(runs[kept - 1].m_font, runs[i].m_font)) {
				continue;
			}
			runs[kept++] = runs[i];
		}
		count = kept;
	}

	private static boolean sameFont(Font a, Font b) {
		return a == b || (a != null && a.equals(b));
	}

	private void append(FontRun run) {
		ensureCapacity(count + 1);
		runs[count++] = run;
	}

	private void ensureCapacity(int size) {
		if (runs.length < size) {
			FontRun[] grown = new FontRun[Math.max(size, runs.length * 2)];
			System.arraycopy(runs, 0, grown, 0, count);
			runs = grown;
		}
	}

	public boolean equals(FontRunList other) {
		if (other == this) {
			return true;
		}
		if (other == null || other.count != count) {
			return false;
		}
		for (int i = 0; i < count; i++) {
			if (!runs[i].equals(other.runs[i])) {
				return false;
			}
		}
		return true;
	}

	public boolean equals(Object o) {
		return o instanceof FontRunList && equals((FontRunList) o);
	}

	public int hashCode() {
		int h = count;
		for (int i = 0; i < count; i++) {
			h = h * 31 + runs[i].m_iPos;
		}
		return h;
	}
}
