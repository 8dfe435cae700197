package com.mirafen.paint;

import java.util.ArrayList;
import java.util.List;

/**
 * The indexed colors of a workbook. Slots 8 to 63 hold the workbook's 56 colors; slots 0 to 7 and
 * from 64 up are the fixed and system colors that views fill in. A color value is either an RGB
 * value, in the form 0xRRGGBB with an optional alpha byte on top, or, when it lies in 0 up to
 * getNumColors(), a palette index.
 */
public class Palette {

	private static final int NUM_COLORS = 88;

	/** The workbook colors of slots 8 to 63 at creation. */
	private static final int[] DEFAULT_COLORS = {
		0x000000, 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0xFFFF00, 0xFF00FF, 0x00FFFF,
		0x800000, 0x008000, 0x000080, 0x808000, 0x800080, 0x008080, 0xC0C0C0, 0x808080,
		0x9999FF, 0x993366, 0xFFFFCC, 0xCCFFFF, 0x660066, 0xFF8080, 0x0066CC, 0xCCCCFF,
		0x000080, 0xFF00FF, 0xFFFF00, 0x00FFFF, 0x800080, 0x800000, 0x008080, 0x0000FF,
		0x00CCFF, 0xCCFFFF, 0xCCFFCC, 0xFFFF99, 0x99CCFF, 0xFF99CC, 0xCC99FF, 0xFFCC99,
		0x3366FF, 0x33CCCC, 0x99CC00, 0xFFCC00, 0xFF9900, 0xFF6600, 0x666699, 0x969696,
		0x003366, 0x339966, 0x003300, 0x333300, 0x993300, 0x993366, 0x333399, 0x333333 };

	private final int[] rgbs = new int[NUM_COLORS];
	private final List<PaletteListener> listeners = new ArrayList<PaletteListener>();

	public Palette() {
		setDefaultRGBs();
	}

	public static int getNumColors() {
		return NUM_COLORS;
	}

	public static int RGB(int red, int green, int blue) {
		return ((red & 0xFF) << 16) | ((green & 0xFF) << 8) | (blue & 0xFF);
	}

	public static int getRValue(int rgb) {
		return (rgb >> 16) & 0xFF;
	}

	public static int getGValue(int rgb) {
		return (rgb >> 8) & 0xFF;
	}

	public static int getBValue(int rgb) {
		return rgb & 0xFF;
	}

	/** The color without its alpha byte. */
	public static int stripAValue(int color) {
		return color & 0x00FFFFFF;
	}

	/** True when the color value is a palette index. */
	public static boolean isPaletteColor(int color) {
		return color >= 0 && color < NUM_COLORS;
	}

	/** True for the indices of the fixed and system colors below the workbook colors. */
	public static boolean isExcelSystemColor(int color) {
		return color >= 0 && color < 8;
	}

	/** True for the indices of the 56 workbook colors. */
	public static boolean isExcelPaletteColor(int color) {
		return color >= 8 && color <= 63;
	}

	/** Restores the workbook colors and the fixed colors to their defaults. */
	public void setDefaultRGBs() {
		for (int i = 0; i < 8; i++) {
			rgbs[i] = DEFAULT_COLORS[i];
		}
		for (int i = 0; i < DEFAULT_COLORS.length; i++) {
			rgbs[8 + i] = DEFAULT_COLORS[i];
		}
		// system text and background colors
		rgbs[64] = 0x000000;
		rgbs[65] = 0xFFFFFF;
		modified(0, NUM_COLORS - 1);
	}

	/** Restores the default colors. */
	public void clear() {
		setDefaultRGBs();
	}

	/**
	 * The RGB value of a color value: the entry of a palette index, or the value itself, without
	 * alpha, for an RGB value.
	 */
	public int getRGB(int color) {
		if (isPaletteColor(color)) {
			return rgbs[color];
		}
		return stripAValue(color);
	}

	/** The red channel, 0 to 255, of the color value. */
	public int getRed(int color) {
		return getRValue(getRGB(color));
	}

	public int getGreen(int color) {
		return getGValue(getRGB(color));
	}

	public int getBlue(int color) {
		return getBValue(getRGB(color));
	}

	public void setRGB(int index, int rgb) {
		rgbs[index] = stripAValue(rgb);
		modified(index, index);
	}

	public void setRGB(int index, int red, int green, int blue) {
		setRGB(index, RGB(red, green, blue));
	}

	/**
	 * The index, from start up, of the entry nearest to the RGB value, by the sum of the squared
	 * differences of the three components. The first of equally near entries wins.
	 */
	public int getNearestPaletteIndex(int rgb, int start) {
		rgb = stripAValue(rgb);
		int best = start;
		long bestDistance = Long.MAX_VALUE;
		for (int i = Math.max(start, 0); i < NUM_COLORS; i++) {
			int c = rgbs[i];
			long dr = getRValue(c) - getRValue(rgb);
			long dg = getGValue(c) - getGValue(rgb);
			long db = getBValue(c) - getBValue(rgb);
			long distance = dr * dr + dg * dg + db * db;
			if (distance < bestDistance) {
				bestDistance = distance;
				best = i;
				if (distance == 0) {
					break;
				}
			}
		}
		return best;
	}

	/** The color value as an index, searching the whole palette. */
	public int asPaletteIndex(int color) {
		return asPaletteIndex(color, 0);
	}

	/** The color value as an index: an index stays, an RGB value gives its nearest entry. */
	public int asPaletteIndex(int color, int start) {
		if (isPaletteColor(color)) {
			return color;
		}
		return getNearestPaletteIndex(color, start);
	}

	public void addPaletteListener(PaletteListener listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removePaletteListener(PaletteListener listener) {
		listeners.remove(listener);
	}

	/** Tells the listeners that the slots from start to end changed. */
	private void modified(int start, int end) {
		CellIterator slots = new CellIterator(start, end);
		for (PaletteListener listener : listeners) {
			listener.modified(slots);
		}
	}
}
