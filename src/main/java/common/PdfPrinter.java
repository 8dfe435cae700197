package common;

import java.math.BigDecimal;
import java.math.MathContext;

/**
 * Number helpers of the pivot groupings: the order of two numbers, and a number rounded to a
 * count of significant digits so that a quotient such as 2.9999999999999996 counts as 3 before it
 * is truncated.
 */
public final class PdfPrinter
{
	private PdfPrinter ()
	{
	}

	/** -1, 0 or 1 as a is below, equal to or above b. */
	public static int compare (double a, double b)
	{
		return a < b ? -1 : a > b ? 1 : 0;
	}

	/** The value rounded half up to the given number of significant digits; NaN and infinities as they are. */
	public static double fudgeSlow (double value, int digits)
	{
		if (value == 0 || Double.isNaN (value) || Double.isInfinite (value))
			return value;
		return BigDecimal.valueOf (value).round (new MathContext (digits, java.math.RoundingMode.HALF_UP)).doubleValue ();
	}
}
