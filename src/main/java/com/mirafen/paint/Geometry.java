package com.mirafen.paint;

/**
 * Plane geometry helpers of the painting code.
 */
public final class Geometry {

	private Geometry() {
	}

	public static class Arith {

		/** How far, in device units, a point may lie from a line and still be on it. */
		public static final int LINE_TOLERANCE = 2;

		protected Arith() {
		}

		public static int min(int a, int b) {
			return Math.min(a, b);
		}

		public static int max(int a, int b) {
			return Math.max(a, b);
		}

		/**
		 * True when the point x, y lies on the segment from x1, y1 to x2, y2, within
		 * LINE_TOLERANCE of it.
		 */
		public static boolean isPointOnLine(int x1, int y1, int x2, int y2, int x, int y) {
			double dx = x2 - x1;
			double dy = y2 - y1;
			double lengthSquared = dx * dx + dy * dy;
			double t = lengthSquared == 0 ? 0 : ((x - x1) * dx + (y - y1) * dy) / lengthSquared;
			t = Math.max(0, Math.min(1, t));
			double px = x1 + t * dx - x;
			double py = y1 + t * dy - y;
			return px * px + py * py <= LINE_TOLERANCE * LINE_TOLERANCE;
		}
	}

	public static class Angles {

		protected Angles() {
		}

		/** The angle in radians of the direction from x2, y2 to x1, y1. */
		public static double getAngle(int x1, int y1, int x2, int y2) {
			return Math.atan2(y1 - y2, x1 - x2);
		}
	}

	public static class MathUtil {

		protected MathUtil() {
		}

		public static double sin(double radians) {
			return Math.sin(radians);
		}

		public static int max(int a, int b) {
			return Math.max(a, b);
		}
	}
}
