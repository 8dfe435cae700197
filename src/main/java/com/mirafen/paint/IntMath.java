package com.mirafen.paint;

/**
 * Integer helpers of the painting code.
 */
public final class IntMath {

	private IntMath() {
	}

	/** The nearest int, halves rounded up. */
	public static int roundInt(double value) {
		return (int) Math.floor(value + 0.5);
	}

	public static int min(int a, int b) {
		return Math.min(a, b);
	}

	public static int min(int a, int b, int c) {
		return Math.min(a, Math.min(b, c));
	}

	public static int max(int a, int b) {
		return Math.max(a, b);
	}

	public static int max(int a, int b, int c) {
		return Math.max(a, Math.max(b, c));
	}
}
