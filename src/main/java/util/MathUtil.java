package util;

/**
 * Arithmetic helpers of the chart code.
 */
public final class MathUtil
{
    private MathUtil()
    {
    }

    /**
     * value clamped to the range from low to high: low when below it, high when above it.
     */
    public static int bound(int low, int value, int high)
    {
        return value < low ? low : value > high ? high : value;
    }
}
