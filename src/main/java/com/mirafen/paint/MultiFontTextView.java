package com.mirafen.paint;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;

/**
 * Lays out and draws text whose characters take several fonts, given as font runs: one line after
 * another, broken at line feeds and, with DeviceContextBase.WORDBREAK, at spaces to fit the width, and aligned in
 * the rectangle by the DeviceContextBase alignment flags.
 */
public class MultiFontTextView {

	private final ViewAdapter adapter;
	private final CellGroup group;
	private final ReadingOrderResolver readingOrderResolver = new ReadingOrderResolver();

	public MultiFontTextView(ViewAdapter adapter, CellGroup group) {
		this.adapter = adapter;
		this.group = group;
	}

	public ViewAdapter getAdapter() {
		return adapter;
	}

	public ReadingOrderResolver getReadingOrderResolver() {
		return readingOrderResolver;
	}

	/** Finds the reading order of a text from its first letter of a strong direction. */
	public class ReadingOrderResolver {

		/**
		 * 2 when the first letter of a strong direction reads right to left, 1 when it reads left
		 * to right; without such a letter, the direction of the user interface language.
		 */
		public int resolveContextReadingOrder(char[] chars, int start, int length) {
			for (int i = start; i < start + length; i++) {
				switch (Character.getDirectionality(chars[i])) {
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT:
				case Character.DIRECTIONALITY_RIGHT_TO_LEFT_ARABIC:
					return 2;
				case Character.DIRECTIONALITY_LEFT_TO_RIGHT:
					return 1;
				default:
					break;
				}
			}
			return isRightToLeftLocale() ? 2 : 1;
		}

		private boolean isRightToLeftLocale() {
			if (group == null) {
				return false;
			}
			int language = group.getUILocale() & 0x3ff;
			return language == 0x01 || language == 0x0d; // Arabic, Hebrew
		}
	}

	/** Draws the text on one line from x, y, each run in its font. */
	public void textOut(DeviceContextBase dc, int x, int y, CharBuffer text, int offset, int length, FontRunList runs, long flags) {
		Font saved = new Font(dc.getCurrentFont());
		int end = offset + length;
		int ascent = lineAscent(dc, runs, offset, end);
		int pos = offset;
		while (pos < end) {
			int next = nextRunStart(runs, pos, end);
			selectFont(dc, runs, pos);
			dc.drawChars(text, pos, next - pos, x, y + ascent);
			x += dc.getTextExtentX(text, pos, next - pos);
			pos = next;
		}
		dc.setFont(saved);
	}

	public void drawText(DeviceContextBase dc, LineText lineText, IntRect rc, long flags) {
		drawText(dc, lineText.getCharBuffer(), rc, lineText.getStyle(), flags);
	}

	/** Draws the text with the runs and the alignments of the spans, unless flags give their own. */
	public void drawText(DeviceContextBase dc, CharBuffer text, IntRect rc, CellTextFormat spans, long flags) {
		if ((flags & (DeviceContextBase.LEFT | DeviceContextBase.CENTER | DeviceContextBase.RIGHT)) == 0 && !spans.isHorizontalAlignmentAuto()) {
			switch (spans.getHorizontalAlignment()) {
			case 2:
				flags |= DeviceContextBase.CENTER;
				break;
			case 3:
				flags |= DeviceContextBase.RIGHT;
				break;
			default:
				flags |= DeviceContextBase.LEFT;
				break;
			}
		}
		if ((flags & (DeviceContextBase.TOP | DeviceContextBase.VCENTER | DeviceContextBase.BOTTOM)) == 0 && !spans.isVerticalAlignmentAuto()) {
			switch (spans.getVerticalAlignment()) {
			case 1:
				flags |= DeviceContextBase.VCENTER;
				break;
			case 2:
				flags |= DeviceContextBase.BOTTOM;
				break;
			default:
				flags |= DeviceContextBase.TOP;
				break;
			}
		}
		if (spans.isWordWrap()) {
			flags |= DeviceContextBase.WORDBREAK;
		}
		// the text turns as the spans' orientation says, unless the flags give their own
		if ((flags & DeviceContextBase.ROTATIONMASK) == 0 && spans.getOrientationValue() != 0) {
			flags |= DeviceContextBase.getRotationValue(spans.getOrientationValue());
		}
		drawText(dc, text, rc, flags, spans.getRuns());
	}

	/**
	 * Lays the text out in the rectangle. With DeviceContextBase.CALCRECT (or CALCWIDTHTHENHEIGHT,
	 * CALCHEIGHTTHENWIDTH) nothing is drawn: rc.bottom receives the bottom of the text and, with
	 * DeviceContextBase.CALCWIDTH, rc.right its right edge. With DeviceContextBase.CALCBESTFITRECT the text is drawn cut to the
	 * rectangle. Text turned by a right angle (the rotation bits of the flags: 90 reads upwards,
	 * -90 downwards) is laid out along the height of the rectangle, its lines side by side, and
	 * measured the same way: rc.right then receives the lines' depth and rc.bottom their length.
	 */
	public void drawText(DeviceContextBase dc, CharBuffer text, IntRect rc, long flags, FontRunList runs) {
		flags = DeviceContextBase.measureFlags(flags);
		int turn = (flags & DeviceContextBase.ROTATIONMASK) == 0 ? 0 : (int) ((flags & DeviceContextBase.ROTATIONMASK) >>> DeviceContextBase.ROTATIONSHIFT) - 91;
		boolean turned = turn == 90 || turn == -90;
		if (!turned && (runs == null || runs.isEmpty())) {
			dc.drawText(text, rc, flags);
			return;
		}
		Font saved = new Font(dc.getCurrentFont());
		int length = text.getLength();
		int maxWidth = turned ? rc.getHeight() : rc.getWidth();
		int maxHeight = turned ? rc.getWidth() : rc.getHeight();
		boolean wrap = (flags & DeviceContextBase.WORDBREAK) != 0 && (flags & DeviceContextBase.SINGLELINE) == 0;

		// break into lines: starts, ends, widths and heights
		java.util.List<int[]> lines = new java.util.ArrayList<int[]>();
		int lineStart = 0;
		while (lineStart <= length) {
			int lineEnd = lineStart;
			int lastBreak = -1;
			int width = 0;
			while (lineEnd < length && text.m_chars[lineEnd] != '\n') {
				int w = charWidth(dc, text, runs, lineEnd);
				if (wrap && width + w > maxWidth && lineEnd > lineStart) {
					break;
				}
				if (text.m_chars[lineEnd] == ' ') {
					lastBreak = lineEnd;
				}
				width += w;
				lineEnd++;
			}
			boolean endedWithBreak = lineEnd < length && text.m_chars[lineEnd] == '\n';
			int next;
			if (lineEnd < length && !endedWithBreak && lastBreak > lineStart) {
				lineEnd = lastBreak;
				next = lastBreak + 1;
			} else {
				next = endedWithBreak ? lineEnd + 1 : lineEnd;
			}
			lines.add(new int[] { lineStart, lineEnd, measure(dc, text, runs, lineStart, lineEnd),
				lineHeight(dc, runs, lineStart, lineEnd) });
			if (next >= length && !endedWithBreak) {
				break;
			}
			lineStart = next;
		}

		int totalHeight = 0;
		int widest = 0;
		for (int[] line : lines) {
			totalHeight += line[3];
			widest = Math.max(widest, line[2]);
		}
		if ((flags & DeviceContextBase.CALCRECT) != 0) {
			if (turned) {
				rc.right = rc.left + totalHeight;
				if ((flags & DeviceContextBase.CALCWIDTH) != 0) {
					rc.bottom = rc.top + widest;
				}
			} else {
				rc.bottom = rc.top + totalHeight;
				if ((flags & DeviceContextBase.CALCWIDTH) != 0) {
					rc.right = rc.left + widest;
				}
			}
			dc.setFont(saved);
			return;
		}

		boolean clip = (flags & DeviceContextBase.CALCBESTFITRECT) != 0;
		if (clip) {
			dc.saveClip(rc);
		}
		// x and y are taken in the rectangle's own frame, turned with the text
		int y = 0;
		if ((flags & DeviceContextBase.VCENTER) != 0) {
			y = (maxHeight - totalHeight) / 2;
		} else if ((flags & DeviceContextBase.BOTTOM) != 0) {
			y = maxHeight - totalHeight;
		}
		for (int[] line : lines) {
			int x = 0;
			if ((flags & DeviceContextBase.CENTER) != 0) {
				x = (maxWidth - line[2]) / 2;
			} else if ((flags & DeviceContextBase.RIGHT) != 0) {
				x = maxWidth - line[2];
			}
			int ascent = lineAscent(dc, runs, line[0], line[1]);
			int pos = line[0];
			while (pos < line[1]) {
				int next = nextRunStart(runs, pos, line[1]);
				selectFont(dc, runs, pos);
				drawRun(dc, text, pos, next - pos, rc, turn, x, y + ascent);
				x += dc.getTextExtentX(text, pos, next - pos);
				pos = next;
			}
			y += line[3];
		}
		if (clip) {
			dc.restoreClip();
		}
		dc.setFont(saved);
	}

	/** Draws a run whose baseline starts at x, y of the rectangle's frame, turned by turn degrees. */
	private static void drawRun(DeviceContextBase dc, CharBuffer text, int pos, int count, IntRect rc, int turn, int x, int y) {
		if (turn == 90) {
			dc.drawChars(text, pos, count, rc.left + y, rc.bottom - x, -Math.PI / 2);
		} else if (turn == -90) {
			dc.drawChars(text, pos, count, rc.right - y, rc.top + x, Math.PI / 2);
		} else {
			dc.drawChars(text, pos, count, rc.left + x, rc.top + y);
		}
	}

	private static int nextRunStart(FontRunList runs, int pos, int end) {
		if (runs == null) {
			return end;
		}
		int i = runs.findFontForPos(pos) + 1;
		if (i < runs.getNumFonts() && runs.getFontPos(i) < end) {
			return Math.max(runs.getFontPos(i), pos + 1);
		}
		return end;
	}

	private static void selectFont(DeviceContextBase dc, FontRunList runs, int pos) {
		if (runs != null && !runs.isEmpty()) {
			Font font = runs.getFont(runs.findFontForPos(pos));
			if (font != null) {
				dc.setFont(font);
			}
		}
	}

	private static int charWidth(DeviceContextBase dc, CharBuffer text, FontRunList runs, int pos) {
		selectFont(dc, runs, pos);
		return dc.getTextExtentX(text, pos, 1);
	}

	private static int measure(DeviceContextBase dc, CharBuffer text, FontRunList runs, int start, int end) {
		int width = 0;
		int pos = start;
		while (pos < end) {
			int next = nextRunStart(runs, pos, end);
			selectFont(dc, runs, pos);
			width += dc.getTextExtentX(text, pos, next - pos);
			pos = next;
		}
		return width;
	}

	private static int lineHeight(DeviceContextBase dc, FontRunList runs, int start, int end) {
		int height = 0;
		int pos = start;
		do {
			selectFont(dc, runs, pos);
			height = Math.max(height, dc.getTextHeight());
			pos = nextRunStart(runs, pos, end);
		} while (pos < end);
		return height;
	}

	private static int lineAscent(DeviceContextBase dc, FontRunList runs, int start, int end) {
		int ascent = 0;
		int pos = start;
		do {
			selectFont(dc, runs, pos);
			ascent = Math.max(ascent, dc.getTextAscent());
			pos = nextRunStart(runs, pos, end);
		} while (pos < end);
		return ascent;
	}
}
