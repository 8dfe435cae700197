package numeric;

/**
 * The arithmetic of number formatting and layout: powers of ten, decimal exponents and the
 * rounding and bounding of numbers.
 */
public final class NumberComparator
{
    private NumberComparator()
    {
    }

    /**
     * d times ten to the power n; a negative power divides, which keeps decimal fractions exact.
     */
    public static double pow10(double d, int n)
    {
        return n >= 0 ? d * Math.pow(10, n) : d / Math.pow(10, -n);
    }

    public static double pow10(int n)
    {
        return pow10(1.0, n);
    }

    /**
     * The number of digits before the decimal point of d, counted from its first significant
     * digit: 3 for 123.4, 0 for 0.5 and -1 for 0.05.
     */
    public static int firstDigit(double d)
    {
        return (int) Math.floor(Math.log10(Math.abs(d))) + 1;
    }

    public static double log10(double d)
    {
        return Math.log10(d);
    }

    public static double floor(double d)
    {
        return Math.floor(d);
    }

    public static double ceil(double d)
    {
        return Math.ceil(d);
    }

    public static int min(int a, int b)
    {
        return Math.min(a, b);
    }

    public static int max(int a, int b)
    {
        return Math.max(a, b);
    }
}
