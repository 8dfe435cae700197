package app.formula;

import com.mirafen.util.CellValue;
import com.mirafen.util.CellValueMatrix;
import com.mirafen.util.CellGroup;

import com.mirafen.util.GroupStringParser;
import com.mirafen.util.FunctionNameToken;
import com.mirafen.util.WeightTableBase;

import formula.Evaluator;
import formula.FunctionInfo;
import formula.StackValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.Supplier;

/**
 * The functions and function names known to the formulas of a group: the built-in ones, their
 * names as weighted strings sorted by their first weight (as the parser scans them) beside the
 * functions in the same order, and the same in the group's locale. The built-in functions are
 * made once, and FuncToken.m_funcs holds them by number; getFuncLists makes the table of a group
 * and locale once.
 */
public class FuncTable
{
    public final FunctionNameToken[] m_builtInNames;
    public final FuncToken[] m_builtInFuncs;
    public final FunctionNameToken[] m_localebuiltInNames;
    public final FuncToken[] m_localebuiltInFuncs;

    private static final Map<CellGroup, Map<Integer, FuncTable>> tables = new WeakHashMap<>();
    private static final List<FuncToken> builtIns = new ArrayList<>();

    public static synchronized FuncTable getFuncLists(CellGroup group, int lcid)
    {
        return tables.computeIfAbsent(group, g -> new HashMap<>()).computeIfAbsent(lcid,
                l -> new FuncTable(new GroupStringParser(group).m_wt));
    }

    public static FuncTable getFuncLists(CellGroup group)
    {
        return getFuncLists(group, 0);
    }

    /**
     * The built-in function of the name, in either list, or null.
     */
    public FuncToken find(String name)
    {
        for (int i = 0; i < m_builtInFuncs.length; i++)
            if (m_builtInFuncs[i].name.equalsIgnoreCase(name))
                return m_builtInFuncs[i];
        for (int i = 0; i < m_localebuiltInFuncs.length; i++)
            if (m_localebuiltInFuncs[i].name.equalsIgnoreCase(name))
                return m_localebuiltInFuncs[i];
        return null;
    }

    private FuncTable(WeightTableBase wt)
    {
        FunctionNameToken[] names = new FunctionNameToken[builtIns.size()];
        for (int i = 0; i < names.length; i++)
            names[i] = new FunctionNameToken(wt, builtIns.get(i).name);
        Integer[] order = new Integer[names.length];
        for (int i = 0; i < order.length; i++)
            order[i] = i;
        Arrays.sort(order, Comparator.comparingInt(i -> names[i].m_weights[0]));
        m_builtInNames = new FunctionNameToken[names.length];
        m_builtInFuncs = new FuncToken[names.length];
        for (int i = 0; i < order.length; i++)
        {
            m_builtInNames[i] = names[order[i]];
            m_builtInFuncs[i] = builtIns.get(order[i]);
        }
        // The function names are the same in every locale.
        m_localebuiltInNames = new FunctionNameToken[0];
        m_localebuiltInFuncs = new FuncToken[0];
    }

    /** The accumulators of the aggregate functions, by function number, for SUBTOTAL. */
    private static final java.util.Map<Integer, Supplier<Accumulator>> accumulators = new java.util.HashMap<>();

    static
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
        // MAX itself is the formula package's (MaxFunction); this accumulator serves SUBTOTAL.
        aggregate("MAX", 7, 1, () -> new Accumulator()
        {
            double max;
            boolean any;
            void init() { max = 0; any = false; }
            void enumerate(double value) { if (!any || value > max) { max = value; any = true; } }
            void finish(Argument result) { result.setValue(max); }
        });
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
            boolean any;
            void init() { product = 1; any = false; }
            void enumerate(double value) { product *= value; any = true; }
            // no number at all gives 0, as MIN and MAX do
            void finish(Argument result) { result.setValue(any ? product : 0); }
        }));
        add(subtotal());
        add(new FuncToken("IF", 1, true, 255, 2, 3, (short) -1)
        {
            /** The formula package's IF, which takes an array condition cell by cell. */
            final FuncToken arrayIf = packageFunction(FunctionInfo.getFunc(1));

            public void evaluate(EvalState evalState, int argCnt)
            {
                Argument condition = evalState.getCurVal();
                Argument ifTrue = condition.getNext();
                if (condition.isEitherArray() && (condition.getRowCount() > 1 || condition.getColCount() > 1))
                {
                    arrayIf.evaluate(evalState, argCnt);
                    return;
                }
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
        // TRUE() and FALSE(); without parentheses the parser reads their names as the logical
        // constants.
        for (boolean logical : new boolean[] {true, false})
            add(new FuncToken(logical ? "TRUE" : "FALSE", logical ? 34 : 35, false, 255, 0, 0, (short) -1)
            {
                public void evaluate(EvalState evalState, int argCnt)
                {
                    evalState.m_val.clearReference();
                    evalState.m_val.setValue(logical);
                }
            });
        // The functions of the formula package's table that this one has not (MAX, NPV, FREQUENCY,
        // STEYX, SUMIF, COUNTIF, FVSCHEDULE, ...) run there.
        for (FunctionInfo info : FunctionInfo.all())
            if (info.m_iIndex >= 0 && info.m_iIndex < FuncToken.m_funcs.length && info.m_iIndex != 255 && FuncToken.m_funcs[info.m_iIndex] == null)
                add(packageFunction(info));
        // Number 255: a function called by name, whose first argument is the function that the
        // name gives (a defined name such as SUMIFS gives its function object).
        FuncToken.m_funcs[255] = new FuncToken("", -1, false, 255, 1, 255, (short) -1)
        {
            public void evaluate(EvalState evalState, int argCnt)
            {
                Argument first = evalState.m_val;
                if (first.m_eType != Argument.eFunction || first.m_func == null)
                {
                    short error = first.isError() ? first.getError() : 5;
                    first.clearReference();
                    first.setError(error);
                    return;
                }
                FuncToken func = first.m_func;
                evalState.m_val = first.getNext();
                func.evaluate(evalState, argCnt - 1);
                first.copy(evalState.m_val);
                evalState.m_val = first;
            }
        };
        // As an add-in's, its arguments are handed on as references; the function reads them.
        FuncToken.m_funcs[255].setAllRefArgs();
    }

    /**
     * A function of the formula package: its arguments go onto the stack of that package's
     * evaluator (a reference as a reference, an array as an array), it runs there for the same
     * cell, and its result comes back as the first argument's slot.
     */
    private static FuncToken packageFunction(FunctionInfo info)
    {
        FuncToken func = new FuncToken(info.m_name, info.m_iIndex, false, 255, info.m_nMinArgs, info.m_nMaxArgs, (short) -1)
        {
            public void evaluate(EvalState evalState, int argCnt)
            {
                I.H engine = new I.H();
                engine.init(evalState.m_calcEngine.m_manager, evalState.m_calcEngine.m_group);
                Evaluator calc = new Evaluator(engine);
                calc.m_sheet = evalState.m_sheet;
                calc.m_iRelativeRowOffset = evalState.m_iRow;
                calc.m_iRelativeColOffset = evalState.m_iCol;
                Argument result = evalState.getCurVal();
                Argument arg = result;
                for (int i = 0; i < argCnt; i++, arg = arg.getNext())
                    toStackValue(arg, calc.getPreIncVal());
                if (argCnt == 0)
                    calc.getPreIncVal();
                info.evaluate(calc, calc.m_vals, 0, argCnt);
                fromStackValue(calc.m_vals[0], result);
            }
        };
        func.setAllRefArgs();
        return func;
    }

    private static void toStackValue(Argument arg, StackValue value)
    {
        if (arg.m_eType == Argument.eRef)
            value.setReference(arg.m_sheet, arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2());
        else if (arg.m_eType == Argument.e3DRef)
            value.set3DReference(arg.m_book, arg.m_firstSheet, arg.getRow1(), arg.getCol1(), arg.m_lastSheet, arg.getRow2(),
                    arg.getCol2());
        else if (arg.isEitherArray())
        {
            CellValueMatrix values = arg.m_eType == Argument.eArray ? arg.m_rwArray : arg.m_roArray;
            value.makeRWArray(values.getRowCount(), values.getColCount());
            for (int r = 0; r < values.getRowCount(); r++)
                for (int c = 0; c < values.getColCount(); c++)
                    value.m_rwArray.getRow(r)[c].copy((CellValue) values.getValue(r, c));
        }
        else
            value.copy((CellValue) arg);
    }

    private static void fromStackValue(StackValue value, Argument result)
    {
        if (value.m_eType == StackValue.eReference)
            result.setReference(value.m_sheet, value.m_row1, value.m_col1, value.m_row2, value.m_col2);
        else if (value.m_eType == StackValue.e3DReference)
            result.set3DReference(value.m_book, value.m_firstSheet, value.m_row1, value.m_col1, value.m_lastSheet,
                    value.m_row2, value.m_col2);
        else if (value.isArray())
        {
            int rows = value.m_rwArray.getRowCount();
            int cols = value.m_rwArray.getColCount();
            result.makeRWArray(rows, cols);
            for (int r = 0; r < rows; r++)
                for (int c = 0; c < cols; c++)
                    result.m_rwArray.getValue(r, c).copy(value.m_rwArray.getRow(r)[c]);
        }
        else
        {
            result.clearReference();
            result.copy((CellValue) value);
        }
    }

    private static void add(FuncToken func)
    {
        builtIns.add(func);
        FuncToken.m_funcs[func.m_eFuncNum] = func;
    }

    /**
     * A function that folds the numbers of its arguments: of cells and arrays only the numbers,
     * of plain values also logicals and text that reads as a number. The first error is the
     * result.
     */
    /**
     * SUBTOTAL(function, ref...): the aggregate that the function code names over the references;
     * codes above 100 leave out hidden rows. The codes of the aggregates this table has: 1
     * AVERAGE, 2 COUNT, 4 MAX, 5 MIN, 6 PRODUCT, 9 SUM; the others give #VALUE!.
     */
    private static FuncToken subtotal()
    {
        int[] functions = {-1, 5, 0, -1, 7, 6, 183, -1, -1, 4};
        FuncToken func = new FuncToken("SUBTOTAL", 344, true, 255, 2, 255, (short) -1)
        {
            public void evaluate(EvalState evalState, int argCnt)
            {
                Argument result = evalState.getCurVal();
                double[] code = new double[1];
                int function = OpToken.toNumber(evalState, result, code) ? (int) code[0] : -1;
                Supplier<Accumulator> supplier = function % 100 > 0 && function % 100 < functions.length && function < 112
                        ? accumulators.get(functions[function % 100]) : null;
                if (supplier == null)
                {
                    result.clearReference();
                    result.setError((short) 3);
                    return;
                }
                Accumulator acc = supplier.get();
                acc.init();
                Argument arg = result.getNext();
                for (int i = 1; i < argCnt; i++, arg = arg.getNext())
                {
                    short error = 0;
                    if (function > 100 && arg.m_eType == Argument.eRef)
                        for (int row = arg.getRow1(); row <= arg.getRow2() && error == 0; row++)
                        {
                            if (arg.m_sheet.isRowHidden(row))
                                continue;
                            Argument visible = new Argument();
                            visible.setReference(arg.m_sheet, row, arg.getCol1(), row, arg.getCol2());
                            error = addValues(evalState, visible, acc, functions[function % 100] == 0);
                        }
                    else
                        error = addValues(evalState, arg, acc, functions[function % 100] == 0);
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
        func.setAllRefArgs();
        func.setAllAggregate();
        return func;
    }

    private static FuncToken aggregate(String name, int ident, int minArgs, Supplier<Accumulator> accumulator)
    {
        accumulators.put(ident, accumulator);
        FuncToken func = new FuncToken(name, ident, true, 255, minArgs, 255, (short) -1)
        {
            public void evaluate(EvalState evalState, int argCnt)
            {
                Accumulator acc = accumulator.get();
                acc.init();
                Argument result = evalState.getCurVal();
                Argument arg = result;
                for (int i = 0; i < argCnt; i++, arg = arg.getNext())
                {
                    short error = addValues(evalState, arg, acc, ident == 0);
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
        // The arguments are taken as references, so that a range gives all its cells.
        func.setAllRefArgs();
        func.setAllAggregate();
        return func;
    }

    /**
     * Feeds the numbers of the argument to acc and gives the first error, or 0; counting (COUNT),
     * errors and values that are no numbers are passed over.
     */
    private static short addValues(EvalState evalState, Argument arg, Accumulator acc, boolean counting)
    {
        if (arg.m_eType == Argument.e3DRef)
        {
            // the same cells on each sheet of the span
            for (int s = arg.m_firstSheet; s <= arg.m_lastSheet; s++)
            {
                Argument onSheet = new Argument();
                onSheet.setReference(arg.m_book.getSheetImpl(s), arg.getRow1(), arg.getCol1(), arg.getRow2(), arg.getCol2());
                short error = addValues(evalState, onSheet, acc, counting);
                if (error != 0)
                    return error;
            }
            return 0;
        }
        if (arg.isRegion() || arg.isEitherArray())
        {
            arg.checkROArray();
            CellValueMatrix values = arg.m_roArray;
            for (int r = 0; r < values.getRowCount(); r++)
                for (int c = 0; c < values.getColCount(); c++)
                {
                    CellValue v = values.getValue(r, c);
                    if (v.isError() && !counting)
                        return v.getError();
                    if (v.isNumber())
                        acc.enumerate(v.m_nNumber);
                }
            return 0;
        }
        if (arg.isError())
            return counting ? 0 : arg.getError();
        double[] n = new double[1];
        if (!OpToken.toNumber(evalState, arg, n))
            return (short) (counting ? 0 : 3);
        acc.enumerate(n[0]);
        return 0;
    }
}
