package chart;

import java.util.HashSet;
import java.util.Set;

/**
 * The format of a chart as a whole: the parts that it covers register in its object table, each
 * by a kind and a sub-kind (the floor of a three-dimensional plot as 23 and 9).
 */
public class ChartFormat
{
    public final ObjectTable objectTable = new ObjectTable();

    /** The kinds and sub-kinds of the parts registered. */
    public static class ObjectTable
    {
        private final Set<Integer> entries = new HashSet<Integer>();

        public void register(int kind, int subKind)
        {
            entries.add(Integer.valueOf((kind << 16) | (subKind & 0xFFFF)));
        }
    }
}
