package pivot;

/**
 * A summary function of a data field or a subtotal: it sums, counts, averages or spreads the
 * values a cell of the range covers.
 */
public final class DataFunction
{
    private static final DataFunction[] functions = new DataFunction[11];

    private final FieldSettings.EFunctionType type;

    private DataFunction(FieldSettings.EFunctionType type)
    {
        this.type = type;
    }

    public static DataFunction forType(FieldSettings.EFunctionType type)
    {
        int index = type.getValue();
        if (functions[index] == null)
            functions[index] = new DataFunction(type);
        return functions[index];
    }

    public FieldSettings.EFunctionType getType()
    {
        return type;
    }

    /**
     * The result over the first count numbers of values; valueCount counts every non-empty
     * value, numbers or not, for the count function.
     */
    public double evaluate(double[] values, int count, int valueCount)
    {
        switch (type.getValue())
        {
            case 0:
            {
                double sum = 0;
                for (int i = 0; i < count; i++)
                    sum += values[i];
                return sum;
            }
            case 1:
                return valueCount;
            case 2:
                return count == 0 ? Double.NaN : evaluateSum(values, count) / count;
            case 3:
            {
                double max = count == 0 ? 0 : Double.NEGATIVE_INFINITY;
                for (int i = 0; i < count; i++)
                    max = Math.max(max, values[i]);
                return max;
            }
            case 4:
            {
                double min = count == 0 ? 0 : Double.POSITIVE_INFINITY;
                for (int i = 0; i < count; i++)
                    min = Math.min(min, values[i]);
                return min;
            }
            case 5:
            {
                double product = count == 0 ? 0 : 1;
                for (int i = 0; i < count; i++)
                    product *= values[i];
                return product;
            }
            case 6:
                return count;
            case 7:
                return Math.sqrt(variance(values, count, 1));
            case 8:
                return Math.sqrt(variance(values, count, 0));
            case 9:
                return variance(values, count, 1);
            default:
                return variance(values, count, 0);
        }
    }

    private static double evaluateSum(double[] values, int count)
    {
        double sum = 0;
        for (int i = 0; i < count; i++)
            sum += values[i];
        return sum;
    }

    /**
     * The variance of a sample (less = 1) or of a whole population (less = 0).
     */
    private static double variance(double[] values, int count, int less)
    {
        if (count - less <= 0)
            return Double.NaN;
        double mean = evaluateSum(values, count) / count;
        double squares = 0;
        for (int i = 0; i < count; i++)
            squares += (values[i] - mean) * (values[i] - mean);
        return squares / (count - less);
    }
}
