/*
 * Holds the editable settings for grouping one pivot cache field by date or by number: start and
 * end bounds, whether each bound follows the field's own smallest or largest value, the step, and
 * for dates which date parts are enabled. readSettings must run first. It scans the field's items
 * for minValue and maxValue and loads either the field's existing group or defaults. The setters
 * and string accessors then edit that state, converting bounds through the context's date parser
 * or number formatter. writeSettings validates the result and writes it back to the cache field as
 * a date or numeric grouping.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CellValue;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.DateTime;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.InvalidIndexException;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PasteException;
import com.mirafen.util.StringParser;
import com.mirafen.util.ValueFormat;

public class GroupingSettings extends ArrayUtil implements FieldGroupDefAPI {
    /**
     * Fixed at construction. Each date-part accessor throws PasteException unless this is eDate,
     * and the conversion helpers return null or 0 for any other type.
     */
    private final EType type;
    private final CellGroup context;
    /**
     * Titles of the date parts offered for grouping, loaded from resources. Each index pairs with
     * the same index in dateTypeEnabled and in GroupItem.DATE_TYPE_FLAGS.
     */
    private final String[] dateTypeTitles;
    /**
     * Parallel to dateTypeTitles and all false when created. readSettings marks the field's
     * current parts, and writeSettings ORs the flags of the marked ones.
     */
    private final boolean[] dateTypeEnabled;
    private final CharBuffer text = new CharBuffer();
    // working vars
    private final DateTime dateTime = new DateTime();
    /**
     * Together with text, cellValue and formatOutput, this is scratch state reused by every
     * valueToString call, so the string getters call it only while holding the context lock.
     */
    private final ValueFormat valueFormat = new ValueFormat(0, false);

    /**
     * Smallest and largest item values found by readSettings, and 0 before it runs. The
     * default-bound flags and the value setters compare against them.
     */
    private double minValue, maxValue;
    private final FormatOutput formatOutput = new FormatOutput();
    private final CellValue cellValue = new CellValue();
    // data
    private boolean defaultFinalValue;
    private boolean defaultInitialValue;
    private double initialValue;
    private double finalValue;
    private double increment;

    /**
     * Reached through createDateGrouping and createNumericGrouping. Date titles are loaded for
     * numeric grouping too, so the enabled array has the same length for both types.
     */
    protected GroupingSettings(CellGroup context, EType type) {
        this.context = context;
        this.type = type;
        dateTypeTitles = PivotResources.getResources(this.context).getStringArray(1073741886);
        dateTypeEnabled = new boolean[dateTypeTitles.length];
    }

    // ----------------------------------------------------------------------
    private CellGroup getContext() {
        return context;
    }

    // ----------------------------------------------------------------------
    private String valueToString(double d) {
        final CellGroup context = getContext();
        // Dates are serial numbers. A whole value such as 45000 is formatted with locale format
        // 14, while 45000.25 has a positive fractional part and uses format 22.
        if (type == EType.eDate) {
            int valueFormatIndex = 14;
            if ((d - (int) d) > 0)
                valueFormatIndex = 22;

            loadValueFormat(valueFormatIndex, context);
            cellValue.setValue(d);
            valueFormat.format(context, cellValue, formatOutput);
            return formatOutput.toString();
        } else if (type == EType.eNumeric) {
            // The reused buffer is cleared first so text from an earlier call does not remain in
            // the result.
            text.clear();
            CacheValue.formatNumber(context, text, d);
            return text.toString();
        }
        return null;
    }

    // ----------------------------------------------------------------------
    private double parseValue(String s) throws MissingImageMapException {
        final CellGroup context = getContext();
        if (type == EType.eDate) {
            // On a parse failure the exception propagates before any setter assigns, so the
            // setter's field keeps its old value.
            final StringParser parser = context.getStringParser(s);
            if (!dateTime.stringToDateTime(context, parser, null)) {
                throw new MissingImageMapException();
            }

            // Converts the parsed date and time to the serial number form that the bounds use.
            dateTime.dateTimeToNumber();
            return dateTime.m_nNumber;
        } else if (type == EType.eNumeric) {
            // Malformed text throws NumberFormatException rather than MissingImageMapException.
            double d = Double.valueOf(s);
            return d;
        }
        return 0;
    }

    // ----------------------------------------------------------------------
    private void loadValueFormat(int valueFormatIndex, CellGroup context) {
        // Parses the locale's value format string at the given index into the shared valueFormat,
        // replacing whatever format the previous call loaded.
        final StringParser parser = context.getStringParser(context
                .getExtendedLocaleInfo().m_valueFormats[valueFormatIndex]);
        if (valueFormat.parse(context, parser, null,
                LocaleUtils.getBasicLocaleInfo(context, 1610612736))) {
        }
    }

    private static double log10(double d) {
        // Base-10 logarithm by change of base. It gives -Infinity for 0 and NaN for negative
        // input.
        return Math.log(d) / Math.log(10);
    }

    public void getLock() {
        // Callers must pair this with releaseLock, as the string getters do in a finally block.
        getContext().getLock();
    }

    public void releaseLock() {
        getContext().releaseLock();
    }

    public boolean allowIncrementAdjustment() {
        try {
            // Numeric grouping allows a custom step. Date grouping allows it only when eDays is
            // enabled and no other part is: days alone gives true, days plus months gives false.
            // The PasteException declared by getDateTypeTitleCount is mapped to false.
            boolean allowed = (type == EType.eNumeric);
            if (!allowed) {
                final short defaultDateComboIndex = EDateType.eDays.getValue();
                allowed = dateTypeEnabled[defaultDateComboIndex];
                if (allowed) {
                    // Determine whether any other selected except default.
                    final int numOf = getDateTypeTitleCount();
                    for (int f = 0; f < numOf; f++) {
                        if (f != defaultDateComboIndex) {
                            if (dateTypeEnabled[f]) {
                                allowed = false;
                                break;
                            }
                        }
                    }
                }
            }
            return allowed;
        } catch (PasteException pe) {
            return false;

        }
    }

    public String[] getDateTypeTitles() throws PasteException {
        if (type != EType.eDate)
            throw new PasteException();

        // Returns the internal array itself, so changes made by the caller show up here.
        return dateTypeTitles;
    }

    public double getFinalValue() {
        return finalValue;
    }

    public String getFinalValueAsString() {
        // Formats under the context lock because valueToString writes to the shared working
        // objects. The lock is released in finally even when formatting throws.
        getLock();
        try {
            return valueToString(finalValue);
        } finally {
            releaseLock();
        }
    }

    public double getIncrement() {
        return increment;
    }

    public String getIncrementAsString() {
        getLock();
        try {
            return valueToString(increment);
        } finally {
            releaseLock();
        }
    }

    public double getInitialValue() {
        return initialValue;
    }

    public String getInitialValueAsString() {
        getLock();
        try {
            return valueToString(initialValue);
        } finally {
            releaseLock();
        }
    }

    public int getDateTypeTitleCount() throws PasteException {
        if (type != EType.eDate)
            throw new PasteException();

        return dateTypeTitles.length;
    }

    public EType getType() {
        return type;
    }

    public boolean isDateTypeEnabled(int n) throws PasteException, InvalidIndexException {
        if (type != EType.eDate)
            throw new PasteException();

        // An index outside 0..count-1 throws InvalidIndexException, unlike the EDateType overload,
        // which throws PasteException.
        if ((n >= 0) && (n < getDateTypeTitleCount()))
            return dateTypeEnabled[n];
        else
            throw new InvalidIndexException();
    }

    public boolean isDateTypeEnabled(EDateType dateComboIndex) throws PasteException {
        if (type != EType.eDate)
            throw new PasteException();

        final short idx = dateComboIndex.getValue();
        if ((idx >= 0) && (idx < dateTypeTitles.length))
            return dateTypeEnabled[idx];

        throw new PasteException();
    }

    public void setDateTypeEnabled(int n, boolean b) throws PasteException, InvalidIndexException {
        if (type != EType.eDate)
            throw new PasteException();

        if ((n >= 0) && (n < getDateTypeTitleCount())) {
            // Only the flag changes here. The grouping itself changes when writeSettings combines
            // all enabled parts.
            dateTypeEnabled[n] = b;
        } else {
            throw new InvalidIndexException();
        }
    }

    public void setDateTypeEnabled(EDateType dateComboIndex, boolean b) throws PasteException {
        if (type != EType.eDate)
            throw new PasteException();

        final short idx = dateComboIndex.getValue();
        if ((idx >= 0) && (idx < dateTypeTitles.length)) {
            dateTypeEnabled[idx] = b;
        } else {
            throw new PasteException();
        }
    }

    public void setFinalValue(double value) {
        // The end counts as default exactly when it equals maxValue, using exact comparison. With
        // items spanning 10..250, setting 250 turns the flag on and 240 turns it off.
        finalValue = value;
        setWantsDefaultFinalValue(finalValue == maxValue);
    }

    public void setFinalValue(String s) throws MissingImageMapException {
        finalValue = parseValue(s);
        setWantsDefaultFinalValue(finalValue == maxValue);
    }

    public void setIncrement(double valueTemp) {
        // No range check here. writeSettings later rejects a non-positive step, or for most date
        // part combinations replaces it with 1.0.
        increment = valueTemp;
    }

    public void setIncrement(String s) throws MissingImageMapException {
        increment = parseValue(s);
    }

    public void setInitialValue(double value) {
        // Mirrors setFinalValue, comparing against minValue.
        initialValue = value;
        setWantsDefaultInitialValue(initialValue == minValue);
    }

    public void setInitialValue(String s) throws MissingImageMapException {
        initialValue = parseValue(s);
        setWantsDefaultInitialValue(initialValue == minValue);
    }

    public void setWantsDefaultFinalValue(boolean wantsDefault) {
        // Turning the flag on snaps finalValue to maxValue. Turning it off keeps the current
        // value.
        defaultFinalValue = wantsDefault;
        if (wantsDefault)
            finalValue = maxValue;
    }

    public void setWantsDefaultInitialValue(boolean wantsDefault) {
        defaultInitialValue = wantsDefault;
        if (wantsDefault)
            initialValue = minValue;
    }

    public boolean wantsDefaultFinalValue() {
        return defaultFinalValue;
    }

    public boolean wantsDefaultInitialValue() {
        return defaultInitialValue;
    }

    protected void writeSettings(FieldItems fi) throws PivotTableException, CellException {
        // Bounds are checked first, so an end below the start throws before the field changes;
        // equal bounds pass. With no enabled date part the method returns without touching the
        // field. For any flag combination other than 8, the step is overwritten with 1.0 in this
        // object as well. Numeric grouping and flag value 8 both require a step above zero.
        final CacheField field = fi.getCacheField();

        // Bounds the grouping can't use are refused before the field changes.
        if (initialValue > finalValue)
            throw new PivotTableException(PivotTableException.eEndingLessThanStart);

        if (type == EType.eDate) {
            // get combined date flags
            int flags = 0;
            final int numOf = getDateTypeTitleCount();
            for (int f = 0; f < numOf; f++) {
                // The flag table is indexed by title position, so it needs at least as many
                // entries as there are titles.
                if (dateTypeEnabled[f])
                    flags |= GroupItem.DATE_TYPE_FLAGS[f];
            }

            // nothing to write without any date type
            if (flags == 0) {
                return;
            }

            // only a days-only grouping keeps its increment
            if (flags != 8)
                increment = 1.0;
            else if (increment <= 0)
                throw new PivotTableException(PivotTableException.eIncrementNotPositive);

            field.setDateGrouping(flags, defaultInitialValue,
                    defaultFinalValue, initialValue, finalValue,
                    increment);
        } else if (type == EType.eNumeric) {
            if (increment <= 0)
                throw new PivotTableException(PivotTableException.eIncrementNotPositive);
            field.setNumericGrouping(defaultInitialValue,
                    defaultFinalValue, initialValue, finalValue,
                    increment);
        }
    }

    protected void readSettings(FieldItems fieldItem) {
        // Without an existing group, both bounds sit at the range ends with default flags on. For
        // dates, only months is enabled with step 1.0. For numbers, the step is derived from the
        // range width.
        minValue = maxValue = 0.0;

        final CacheField field = fieldItem.getCacheField();

        // find min/max of cache field
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        final int cnt = field.getItemCount();
        for (int i = 0; i < cnt; i++) {
            final double value = field.getItem(i).getNumber();
            if (value < min)
                min = value;
            if (value > max)
                max = value;
        }

        // handle min == max case
        if (min == max) {
            // Identical items, such as all 7, become the range 7..8, so the step computation below
            // sees a width of 1.
            max = min + 1;
        }

        minValue = min;
        maxValue = max;

        final PivotFieldGroup fieldGroup = field.getFieldGroup();

        // Then use PivotFieldGroup if available
        if (fieldGroup != null) {
            defaultInitialValue = fieldGroup.useDefaultInitialValue();
            defaultFinalValue = fieldGroup.useDefaultFinalValue();
            initialValue = fieldGroup.getInitialValue();
            finalValue = fieldGroup.getFinalValue();
            increment = fieldGroup.getIncrement();
        } else {
            // Defaults
            defaultInitialValue = true;
            defaultFinalValue = true;
            initialValue = minValue;
            finalValue = maxValue;
        }

        if (type == EType.eDate) {
            // dateTypeTitles items
            if (fieldGroup != null) {
                // The field group is the first GroupItem of a chain. Each link holds a 1-based
                // date type, so type 3 sets index 2, and the walk stops at a link with no next
                // field.
                GroupItem groupItem = (GroupItem) fieldGroup;
                while (groupItem != null) {
                    // determine number
                    final int entry = groupItem.getDateType();
                    dateTypeEnabled[entry - 1] = true;

                    // get next
                    final CacheField nextField = groupItem.getNextField();
                    groupItem = (nextField != null) ? (GroupItem) nextField.getFieldGroup() : null;
                }
            } else {
                dateTypeEnabled[EDateType.eMonths.getValue()] = true;
                increment = 1.0;
            }
        } else if (type == EType.eNumeric) {
            // common code for setting numeric grouping values
            if (fieldGroup == null) {
                // The step is the largest power of ten not above a third of the width. Width 250
                // gives b = 2.398 and c = 2.477; c > b, so d = 1.477 and the step is 10. Width 400
                // gives b = 2.602 and d = c = 2.477, so the step is 100.
                final double delta = maxValue - minValue;

                final double a = log10(3);
                final double b = log10(delta);
                final double c = a + Math.floor(b);
                final double d = (c > b) ? (c - 1) : c;

                // we want the result to have only one leading-digit and the
                // remaining trailing digits are dropped. we calculate this by
                // flooring the log of the result and raising 10 to that power.
                increment = Math.pow(10, Math.floor(d));
            }
        }
    }

    // ----------------------------------------------------------------------
    // Static Methods
    // ----------------------------------------------------------------------
    protected static FieldGroupDefAPI createDateGrouping(CellGroup context) {
        // The bounds and date parts only become meaningful after readSettings has been called.
        return new GroupingSettings(context, EType.eDate);
    }

    protected static FieldGroupDefAPI createNumericGrouping(CellGroup context) {
        return new GroupingSettings(context, EType.eNumeric);
    }

} // end of GroupingSettings class
