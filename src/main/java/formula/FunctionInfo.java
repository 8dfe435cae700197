/*
 * Maps worksheet functions by their file-format number and by upper-case name, filled once by the
 * static block through add. Each entry's Body reads the operands from the evaluator's stack slots
 * vals[index] onward and writes the result into vals[index]. Folding functions run through a fresh
 * Formula and Evaluator.iterate. One-number functions run through math. SUMIF and COUNTIF run
 * through conditional, which splits a comparison prefix off the criterion, builds a
 * WildcardCriteria and scans the range cell by cell.
 */
package formula;

import com.mirafen.spreadsheet.RangeValue;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CollationBase;
import com.mirafen.util.CellGroup;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/**
 * A worksheet function: its number in the file format, its name, how many arguments it takes and
 * what it computes. getFunc and find look functions up by number and by name.
 */
public class FunctionInfo {
    /**
     * What a function computes from the count operands at vals[index] on; the result goes to
     * vals[index].
     */
    interface Body {
        void evaluate(Evaluator calc, StackValue[] vals, int index, int count);
    }

    /**
     * Narrows the number and argument counts to short. m_nReturnType is not set here and stays 0.
     */
    FunctionInfo(int index, String name, int minArgs, int maxArgs, Body body) {
        m_iIndex = (short) index;
        m_name = name;
        m_nMinArgs = (short) minArgs;
        m_nMaxArgs = (short) maxArgs;
        this.body = body;
    }

    /**
     * Null when the table has no function of that number.
     */
    public static FunctionInfo getFunc(int index) {
        return byIndex.get(index);
    }

    /**
     * Every function of the table.
     */
    public static java.util.Collection<FunctionInfo> all() {
        // A read-only view over the live table. Functions made by unknown are never in it.
        return java.util.Collections.unmodifiableCollection(byIndex.values());
    }

    /**
     * The function of the name, in any case; null when there is none.
     */
    public static FunctionInfo find(String name) {
        // The keys are the names exactly as passed to add, so this lookup only works because every
        // name in the table is written in upper case.
        return byName.get(name.toUpperCase());
    }

    /**
     * A function the table does not know: it keeps its name and arguments and gives #NAME?.
     */
    public static FunctionInfo unknown(String name) {
        // Number -1 and up to 255 arguments, so any call parses. The entry is not added to the
        // table, so each call makes a new object.
        return new FunctionInfo(-1, name.toUpperCase(), 0, 255, (calc, vals, index, count) -> vals[index].setError((short) 5));
    }

    public void evaluate(Evaluator calc, StackValue[] vals, int index, int count) {
        body.evaluate(calc, vals, index, count);
    }

    /**
     * Sorts the first count values by their numbers.
     */
    public static void sortValues(CellValue[] values, int count, boolean descending) {
        // Only the slots 0 to count-1 are reordered. Double.compare puts NaN after every other
        // number when ascending.
        Arrays.sort(values, 0, count, (a, b) -> descending
                ? Double.compare(b.m_nNumber, a.m_nNumber) : Double.compare(a.m_nNumber, b.m_nNumber));
    }

    public final short m_iIndex;
    public final String m_name;
    public final short m_nMinArgs;
    public final short m_nMaxArgs;
    /**
     * The type of value the function returns; 0 when a value of any type.
     */
    public short m_nReturnType;
    private final Body body;

    /**
     * A second add with the same number or name would replace the first entry.
     */
    private static final Map<Integer, FunctionInfo> byIndex = new HashMap<>();
    private static final Map<String, FunctionInfo> byName = new HashMap<>();

    private static void add(int index, String name, int minArgs, int maxArgs, Body body) {
        FunctionInfo info = new FunctionInfo(index, name, minArgs, maxArgs, body);
        byIndex.put(index, info);
        byName.put(name, info);
    }

    private static Body aggregate(java.util.function.Supplier<Formula> agg) {
        // A new Formula for every call, so no total carries over between evaluations. The count
        // argument is not used: Formula.evaluate counts from the stack top instead, so slots 2 to
        // 4 with the top at slot 4 give 4 - 2 + 1 = 3 operands.
        return (calc, vals, index, count) -> agg.get().evaluate(calc, vals, index);
    }

    /**
     * One number in, one out; the first element of an array or range is taken.
     */
    private static Body math(java.util.function.DoubleUnaryOperator f) {
        return (calc, vals, index, count) -> {
            StackValue v = vals[index];
            // Only the first element of a range or array is used.
            CellValue arg = v.getElement(0, 0);
            double[] n = new double[1];
            if (arg.isError()) {
                v.setError(arg.getError());
            } else if (!OperatorToken.toNumber(calc, arg, n)) {
                v.setError((short) 3);
            } else {
                double r = f.applyAsDouble(n[0]);
                // A non-finite result becomes error 6. For example SQRT(-1) gives NaN and
                // EXP(1000) gives infinity.
                if (Double.isNaN(r) || Double.isInfinite(r))
                    v.setError((short) 6);
                else
                    v.setValue(r);
            }
        };
    }

    /**
     * AND (all) and OR: the logicals and numbers of the operands (text and empty cells of ranges
     * passed over); none at all gives #VALUE!.
     */
    private static Body logical(boolean all) {
        // result starts at all. The first value whose logical differs from all sets result to
        // !all, and later values cannot change it back.
        return aggregate(() -> new Formula() {
            boolean result;
            boolean any;
            void init() { result = all; any = false; }
            void enumerate(Evaluator calc, StackValue v) {
                if (v.isNumber() || v.isLogical()) {
                    any = true;
                    if (v.getLogical() != all)
                        result = !all;
                }
            }
            void finish(StackValue v) {
                // any stays false when nothing logical or numeric was seen, for example AND over a
                // range that holds only text.
                if (any)
                    v.setValue(result);
                else
                    v.setError((short) 3);
            }
        });
    }

    /**
     * SUMIF and COUNTIF: the cells of the first range that meet the criterion, summing the cells
     * at the same place in the sum range, or else in the first range.
     */
    private static void conditional(Evaluator calc, StackValue[] vals, int index, int count, boolean sum) {
        StackValue range = vals[index];
        StackValue criterion = vals[index + 1];
        // Without a third operand, the criteria range itself is summed.
        StackValue sumRange = count > 2 ? vals[index + 2] : range;
        CellValue crit = criterion.getElement(0, 0);
        if (crit.isError()) {
            range.setError(crit.getError());
            return;
        }
        CellGroup group = calc.m_calcEngine.m_group;
        // Only a text criterion can carry a comparison prefix. Every other criterion is tested for
        // equality.
        String text = crit.isText() ? crit.m_text.toString() : null;
        short op = OperatorToken.EQUAL;
        if (text != null) {
            // The two-character operators are tried first, so "<=5" becomes the code -1 with the
            // text "5", not "<" with the text "=5".
            String[] ops = {"<>", "<=", ">=", "=", "<", ">"};
            // -1 and -2 are local codes for <= and >=, which only matches reads.
            short[] codes = {OperatorToken.NOT_EQUAL, -1, -2, OperatorToken.EQUAL, OperatorToken.LESS, OperatorToken.GREATER};
            for (int i = 0; i < ops.length; i++) {
                if (text.startsWith(ops[i])) {
                    op = codes[i];
                    text = text.substring(ops[i].length());
                    break;
                }
            }
        }
        WildcardCriteria criteria = makeCriteria(group, crit, text);
        range.checkROArray();
        // The criteria range alone sets how many cells are tested.
        int rows = range.m_roArray.getRowCount(), cols = range.m_roArray.getColCount();
        // The sum range takes the criteria range's size from its first cell.
        if (sumRange != range && sumRange.m_eType == StackValue.eReference)
            sumRange.setReference(sumRange.m_sheet, sumRange.m_row1, sumRange.m_col1, sumRange.m_row1 + rows - 1, sumRange.m_col1 + cols - 1);
        sumRange.checkROArray();
        double total = 0;
        int matched = 0;
        for (int r = 0; r < rows; r++) {
            for (int c = 0; c < cols; c++) {
                CellValue cell = range.m_roArray.getValue(r, c);
                if (!matches(criteria, op, cell, group))
                    continue;
                matched++;
                // A matching cell outside the sum range is still counted, but it adds nothing.
                if (sum && r < sumRange.m_roArray.getRowCount() && c < sumRange.m_roArray.getColCount()) {
                    CellValue add = sumRange.m_roArray.getValue(r, c);
                    // An error in a summed cell ends the whole call with that error. Errors in
                    // cells that do not match are never read.
                    if (add.isError()) {
                        range.setError(add.getError());
                        return;
                    }
                    if (add.isNumber())
                        total += add.m_nNumber;
                }
            }
        }
        // The result replaces the criteria range in the first slot.
        range.setValue(sum ? total : matched);
    }

    /**
     * A criterion's value: the text after its comparison, read as a number where it is one, else
     * the criterion itself; text may hold the wildcards ? and *.
     */
    private static WildcardCriteria makeCriteria(CellGroup group, CellValue crit, String text) {
        // A '~' also counts as a wildcard marker.
        boolean wildcards = text != null && (text.indexOf('*') >= 0 || text.indexOf('?') >= 0 || text.indexOf('~') >= 0);
        // Without a weight table in the group, a default CollationBase is used.
        CollationBase collation = group != null && group.getWeightTable() != null ? group.getWeightTable() : new CollationBase();
        Comparators comparators = new Comparators(collation);
        char[] chars = text != null ? text.toCharArray() : new char[0];
        // Each criterion gets its own Comparators holding exactly one comparator, so the returned
        // index is 0.
        int comparator = comparators.addComparator(chars, chars.length);
        WildcardCriteria criteria = new WildcardCriteria(new CriteriaSettings(comparators, comparator, wildcards, false, false));
        if (text == null) {
            // A non-text criterion, such as a number or a logical, is kept as it is.
            criteria.copy(crit);
        } else {
            CellValue number = new CellValue();
            // Text that reads as a number by the group's settings becomes that number, so "<=5"
            // compares against the number 5. Empty text stays text.
            if (!text.isEmpty() && number.stringToNumber(group, text, null))
                criteria.copy(number);
            else
                criteria.setValue(new CharBuffer(text));
        }
        return criteria;
    }

    private static boolean matches(WildcardCriteria criteria, short op, CellValue cell, CellGroup group) {
        // A number criterion only meets numbers, a text criterion only text.
        if (criteria.isNumber() != cell.isNumber() || criteria.isText() != cell.isText())
            return op == OperatorToken.NOT_EQUAL;
        // The cases below use cmp with the criterion on the left, so the signs read reversed. For
        // example, "<5" holds for the cell 3 because the criterion 5 is above it, giving cmp > 0.
        int cmp = criteria.compare(cell, group);
        switch (op) {
            case OperatorToken.NOT_EQUAL:
                return cmp != 0;
            case OperatorToken.LESS:
                return cmp > 0;
            case OperatorToken.GREATER:
                return cmp < 0;
            case -1:
                return cmp >= 0;
            case -2:
                return cmp <= 0;
            default:
                return cmp == 0;
        }
    }

    static {
        add(0, "COUNT", 0, 30, aggregate(() -> new Formula() {
            int count;
            void init() { count = 0; }
            // Only numbers reach enumerate(double). Logicals and numeric text given directly are
            // turned into numbers by iterate first, so they count.
            void enumerate(double number) { count++; }
            void finish(StackValue v) { if (!v.isError()) v.setValue(count); }
        }));
        add(1, "IF", 2, 3, (calc, vals, index, count) -> {
            // The condition is made a read-only array before it is tested.
            vals[index].checkROArray();
            // Moves the stack top to the last argument given: vals[index + 1] for two arguments,
            // vals[index + 2] for three.
            calc.m_val = vals[index + count - 1];
            new ConditionalToken().finishSpecialIf(calc, vals[index], vals[index + 1], count > 2 ? vals[index + 2] : null);
        });
        add(4, "SUM", 0, 30, aggregate(() -> new Formula() {
            double sum;
            void init() { sum = 0; }
            void enumerate(double number) { sum += number; }
            void finish(StackValue v) { if (!v.isError()) v.setValue(sum); }
        }));
        add(5, "AVERAGE", 1, 30, aggregate(() -> new Formula() {
            double sum;
            int count;
            void init() { sum = 0; count = 0; }
            void enumerate(double number) { sum += number; count++; }
            void finish(StackValue v) {
                if (v.isError())
                    return;
                // No number among the operands, for example a range holding only text, gives error
                // 2.
                if (count == 0)
                    v.setError((short) 2);
                else
                    v.setValue(sum / count);
            }
        }));
        add(6, "MIN", 1, 30, aggregate(() -> new Formula() {
            double min;
            // haveMin lets the first number replace the starting 0. With no numbers at all, the
            // result stays 0.
            boolean haveMin;
            void init() { min = 0; haveMin = false; }
            void enumerate(double number) { if (!haveMin || number < min) { min = number; haveMin = true; } }
            void finish(StackValue v) { if (!v.isError()) v.setValue(min); }
        }));
        add(7, "MAX", 1, 30, aggregate(MaxFunction::new));
        add(11, "NPV", 2, 30, (calc, vals, index, count) -> {
            CellValue rate = vals[index].getElement(0, 0);
            double[] growth = new double[1];
            if (rate.isError()) {
                vals[index].setError(rate.getError());
                return;
            }
            if (!OperatorToken.toNumber(calc, rate, growth)) {
                vals[index].setError((short) 3);
                return;
            }
            GeometricSumFunction npv = new GeometricSumFunction();
            // The operands after the rate are summed with the rate as the growth of the series.
            double sum = npv.sumSeries(calc, vals, index + 1, count - 1, growth[0]);
            // An error left in the first series operand by sumSeries becomes the result.
            if (vals[index + 1].isError())
                vals[index].setError(vals[index + 1].getError());
            else if (Double.isInfinite(sum) || Double.isNaN(sum))
                vals[index].setError((short) 2); // a rate of -1 divides by 0
            else
                vals[index].setValue(sum);
        });
        add(20, "SQRT", 1, 1, math(Math::sqrt));
        add(21, "EXP", 1, 1, math(Math::exp));
        // Zero and negative inputs are mapped to NaN, so LN(0) gives error 6 through math.
        add(22, "LN", 1, 1, math(x -> x > 0 ? Math.log(x) : Double.NaN));
        add(24, "ABS", 1, 1, math(Math::abs));
        add(26, "SIGN", 1, 1, math(Math::signum));
        add(32, "LEN", 1, 1, (calc, vals, index, count) -> {
            CellValue arg = vals[index].getElement(0, 0);
            CharBuffer text = new CharBuffer();
            if (arg.isError()) {
                vals[index].setError(arg.getError());
                return;
            }
            // Reads the value's text by the group's settings, so a number is measured by the
            // length of its text.
            arg.getText(text, calc.m_calcEngine.m_group);
            vals[index].setValue(text.length());
        });
        add(36, "AND", 1, 30, logical(true));
        add(37, "OR", 1, 30, logical(false));
        // Does not use vals or index: the negation acts on the evaluator's stack top.
        add(38, "NOT", 1, 1, (calc, vals, index, count) -> OperatorToken.apply(calc, OperatorToken.NEGATE));
        add(63, "RAND", 0, 0, (calc, vals, index, count) -> vals[index].setValue(Math.random()));
        add(183, "PRODUCT", 0, 30, aggregate(() -> new Formula() {
            double product;
            // Starting at 1 makes PRODUCT of no numbers equal 1.
            void init() { product = 1; }
            void enumerate(double number) { product *= number; }
            void finish(StackValue v) { if (!v.isError()) v.setValue(product); }
        }));
        add(247, "STEYX", 2, 2, (calc, vals, index, count) -> new StandardErrorFunction().evaluate(calc, vals, index));
        add(252, "FREQUENCY", 2, 2, (calc, vals, index, count) -> new FrequencyFunction().evaluate(calc, vals, index));
        add(345, "SUMIF", 2, 3, (calc, vals, index, count) -> conditional(calc, vals, index, count, true));
        // The maximum of two arguments means COUNTIF never receives a sum range.
        add(346, "COUNTIF", 2, 2, (calc, vals, index, count) -> conditional(calc, vals, index, count, false));
        // An add-in function: the principal grown by each rate of the schedule in turn.
        // The text to show for a link: the friendly name when given, else the link itself.
        add(359, "HYPERLINK", 1, 2, (calc, vals, index, count) -> vals[index].copy(vals[index + count - 1].getElement(0, 0)));
        add(480, "FVSCHEDULE", 2, 2, (calc, vals, index, count) -> {
            CellValue principal = vals[index].getElement(0, 0);
            double[] n = new double[1];
            // An error principal keeps its own code. A principal that is not a number gives error
            // 3.
            if (principal.isError() || !OperatorToken.toNumber(calc, principal, n)) {
                vals[index].setError(principal.isError() ? principal.getError() : (short) 3);
                return;
            }
            ProductFunction schedule = new ProductFunction();
            // The principal is placed into the fold before the schedule runs.
            schedule.product = n[0];
            // Folds the one operand at index + 1. iterate leaves its result in that slot and makes
            // it the stack top.
            calc.iterate(schedule, 1, index + 1);
            // Copies the folded result down into the function's own result slot.
            vals[index].copy((RangeValue) vals[index + 1]);
        });
    }
}
