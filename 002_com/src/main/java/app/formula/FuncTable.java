package app.formula;

import com.mirafen.util.CellValue;
import com.mirafen.util.FS;
import com.mirafen.util.ZC;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * The functions and function names known to the formulas of a group: the built-in ones by their
 * names, and the same in the group's locale. getFuncLists makes the table of a group once, with
 * the built-in functions in it.
 */
public class FuncTable
{
    public final Map<String, FuncToken> m_builtInFuncs = new HashMap<>();
    public final Map<String, String> m_builtInNames = new HashMap<>();
    public final Map<String, FuncToken> m_localebuiltInFuncs = new HashMap<>();
    public final Map<String, String> m_localebuiltInNames = new HashMap<>();

    private static final Map<ZC, FuncTable> tables = new WeakHashMap<>();

    public static synchronized FuncTable getFuncLists(ZC group)
    {
        return tables.computeIfAbsent(group, g -> new FuncTable());
    }

    private FuncTable()
    {
        add(aggregate("SUM", 4, 0, () -> new Accumulator()
        {
            double sum;
            void init() { sum = 0; }
            void enumerate(double value) { sum += value; }
            void finish(Argument result) { result.setValue(sum); }
        }));
        add(aggregate("AVERAGE", 5, 1, () -> new Accumulator()
        {
            double sum;
            int count;
            void init() { sum = 0; count = 0; }
            void enumerate(double value) { sum += value; count++; }
            void finish(Argument result)
            {
                if (count == 0)
                    result.setError((short) 2);
                else
                    result.setValue(sum / count);
            }
        }));
        add(aggregate("MIN", 6, 1, () -> new Accumulator()
        {
            double min;
            boolean any;
            void init() { min = 0; any = false; }
            void enumerate(double value) { if (!any || value < min) { min = value; any = true; } }
            void finish(Argument result) { result.setValue(min); }
        }));
        add(aggregate("MAX", 7, 1, () -> new Accumulator()
        {
            double max;
            boolean any;
            void init() { max = 0; any = false; }
            void enumerate(double value) { if (!any || value > max) { max = value; any = true; } }
            void finish(Argument result) { result.setValue(max); }
        }));
        add(aggregate("COUNT", 0, 0, () -> new Accumulator()
        {
            int count;
            void init() { count = 0; }
            void enumerate(double value) { count++; }
            void finish(Argument result) { result.setValue(count); }
        }));
        add(aggregate("PRODUCT", 183, 0, () -> new Accumulator()
        {
            double product;
            void init() { product = 1; }
            void enumerate(double value) { product *= value; }
            void finish(Argument result) { result.setValue(product); }
        }));
        add(new FuncToken("IF", 1, true, 255, 2, 3, (short) -1)
        {
            public void evaluate(EvalState evalState, int argCnt)
            {
                Argument condition = evalState.getCurVal();
                Argument ifTrue = condition.getNext();
                condition.checkValue(evalState);
                if (condition.isError())
                    return;
                if (condition.isText())
                {
                    condition.setError((short) 3);
                    return;
                }
                if (condition.getLogical())
                    condition.copy(ifTrue);
                else if (argCnt > 2)
                    condition.copy(ifTrue.getNext());
                else
                    condition.setValue(false);
            }
        });
        SumIfsFunction sumIfs = new SumIfsFunction((byte) 0, "SUMIFS", 1073742169, 3, 255);
        sumIfs.setAllRefArgs();
        add(sumIfs);
        add(new AverageIfFunction((byte) 0, "AVERAGEIF", 1073742168, 2, 3));
        add(new AverageIfsFunction((byte) 0, "AVERAGEIFS", 1073742168, 3, 255));
        add(new CountIfsFunction((byte) 0, "COUNTIFS", 1073742170, 2, 255));
    }

    private void add(FuncToken func)
    {
        m_builtInFuncs.put(func.name.toUpperCase(), func);
        m_builtInNames.put(func.name.toUpperCase(), func.name);
    }

    /**
     * A function that folds the numbers of its arguments: of cells and arrays only the numbers,
     * of plain values also logicals and text that reads as a number. The first error is the
     * result.
     */
    private static FuncToken aggregate(String name, int ident, int minArgs, Supplier<Accumulator> accumulator)
    {
        return new FuncToken(name, ident, true, 255, minArgs, 255, (short) -1)
        {
            public void evaluate(EvalState evalState, int argCnt)
            {
                Accumulator acc = accumulator.get();
                acc.init();
                Argument result = evalState.getCurVal();
                Argument arg = result;
                for (int i = 0; i < argCnt; i++, arg = arg.getNext())
                {
                    short error = addValues(evalState, arg, acc);
                    if (error != 0)
                    {
                        result.clearReference();
                        result.setError(error);
                        return;
                    }
                }
                result.clearReference();
                acc.finish(result);
            }
        };
    }

    private static short addValues(EvalState evalState, Argument arg, Accumulator acc)
    {
        if (arg.isRegion() || arg.isEitherArray())
        {
            arg.checkROArray();
            FS values = arg.m_roArray;
            for (int r = 0; r < values.getRowCount(); r++)
                for (int c = 0; c < values.getColCount(); c++)
                {
                    CellValue v = values.getValue(r, c);
                    if (v.isError())
                        return v.getError();
                    if (v.isNumber())
                        acc.enumerate(v.m_nNumber);
                }
            return 0;
        }
        if (arg.isError())
            return arg.getError();
        double[] n = new double[1];
        if (!OpToken.toNumber(evalState, arg, n))
            return 3;
        acc.enumerate(n[0]);
        return 0;
    }
}
