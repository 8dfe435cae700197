/*
 * Turns a date-time cache field into a grouped field whose items are seconds, minutes, hours, days
 * or day ranges, months, quarters or years, chosen by groupType 1 through 7 as findEntry's switch
 * shows. buildEntries fills entries with one item for the start value, then the group items, then
 * one item for the end value, and reuses per-unit item arrays on refresh. finishRead then links
 * the field into the shared PivotFieldGroup chain and maps each base record to an entry through
 * findEntry. When a base field is given, start, end, increment and default flags live in that
 * shared grouping, and ungroup removes every chained member.
 */
package pivot;

import resources.ResourceUtil;

import com.mirafen.util.Array;
import com.mirafen.util.LocaleUtil;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ExtendedLocaleInfo;
import com.mirafen.util.CellGroup;
import com.mirafen.util.DateTimeValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.ValueFormat;

public class DateGroupField extends FieldBase {
    protected static final int[] bitMasks = {1, 2, 4, 8, 16, 32, 64};
    private static final int[] codeIndex = {0, 1, 2, 0, 3, 0, 0, 0, 4, 0, 0, 0, 0, 0, 0, 0,
            5, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            6, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            7};
    private static final int[] fieldWidths = {0, 62, 62, 26, 368, 14, 6, 2};
    // Days before each month, counting February as 29 days.
    private static final int[] monthOffsets = {0, 0, 31, 60, 91, 121, 152, 182, 213, 244, 274, 305, 335};
    // Resource ids of the default field names, indexed by group type.
    protected static final int[] groupNameIds = {0, 0, 1073741861, 1073741862, 1073741863, 1073741864, 1073741865, 1073741866};
    /**
     * Start value split into date-time parts by finishRead; findEntry and findDerivedItem read its
     * year and number to offset year and day-range indexes.
     */
    private transient DateTimeValue initialDateTime;
    /**
     * Scratch value that findEntry overwrites on each call with the unpacked parts of the item it
     * maps.
     */
    private transient DateTimeValue itemDateTime;
    /**
     * Scratch cell value that buildEntries sets to each number it formats into an item label.
     */
    private transient com.mirafen.util.CS cellValue;
    /**
     * True only while resetEntries2 runs updateItems; finishRead checks it and skips its own
     * buildEntries call.
     */
    private boolean rebuilding;
    /**
     * Set when ranged day grouping finds that the book's format 14 is not a date format; refresh
     * then runs finishRead again.
     */
    private boolean rebuildOnRefresh;
    /**
     * Items in the order findEntry addresses them: index 0 is the start label, the last is the end
     * label, and the group items sit between.
     */
    private final Array entries;
    /**
     * Per-unit caches of group items, kept across refreshes so markUsed can re-add the same items
     * instead of creating new ones; minuteEntries serves both second and minute grouping.
     */
    private final Array minuteEntries;
    private final Array hourEntries;
    private final Array dayEntries;
    private final Array monthEntries;
    private final Array quarterEntries;
    /**
     * 1 second, 2 minute, 3 hour, 4 day, 5 month, 6 quarter, 7 year, as findEntry's switch maps
     * them.
     */
    private int groupType;
    /**
     * Field group of the base field, shared by every date group built on that base; null when no
     * base field was given.
     */
    private final PivotFieldGroup grouping;
    /**
     * Element class for the entry arrays, loaded on first construction and cached.
     */
    static Class derivedItemClass;

    /**
     * Creates the six arrays with one element class and marks the field grouped; only with a base
     * field does it share that field's group and mark the field as a date group, so the
     * grouping-backed getters below need a base field.
     */
    public DateGroupField(CacheField field, CacheField baseField, int index, int cacheIndex) {
        super(field, baseField, index, cacheIndex);
        initialDateTime = new DateTimeValue();
        itemDateTime = new DateTimeValue();
        cellValue = new com.mirafen.util.CS((byte) 1, 0.0);
        rebuilding = false;
        rebuildOnRefresh = false;
        entries = new Array(derivedItemClass == null ? (derivedItemClass = loadClass("pivot.CacheValue")) : derivedItemClass);
        minuteEntries = new Array(derivedItemClass == null ? (derivedItemClass = loadClass("pivot.CacheValue")) : derivedItemClass);
        hourEntries = new Array(derivedItemClass == null ? (derivedItemClass = loadClass("pivot.CacheValue")) : derivedItemClass);
        dayEntries = new Array(derivedItemClass == null ? (derivedItemClass = loadClass("pivot.CacheValue")) : derivedItemClass);
        monthEntries = new Array(derivedItemClass == null ? (derivedItemClass = loadClass("pivot.CacheValue")) : derivedItemClass);
        quarterEntries = new Array(derivedItemClass == null ? (derivedItemClass = loadClass("pivot.CacheValue")) : derivedItemClass);
        getField().setGrouped(true);
        if (baseField != null) {
            this.grouping = baseField.getFieldGroup();
            getField().setDateGroup(true);
        } else {
            this.grouping = null;
        }
    }

    @Override
    public CopyableNode copy(com.mirafen.util.UndoContext undoContext) {
        // Copies field and base field through a strategy copy context built from the undo context,
        // passing the derived-item count and the record count as the two index arguments; the
        // group type is carried over by copyFrom.
        return new DateGroupField((CacheField) getField().getDstCopy(com.mirafen.util.StrategyCopyContext.of(undoContext)), (CacheField) getBaseField().getDstCopy(com.mirafen.util.StrategyCopyContext.of(undoContext)), getNumDerivedItems(), getField().getRecordCount());
    }

    @Override
    public void copyFrom(com.mirafen.util.ArrayValue arrayValue, com.mirafen.util.UndoContext undoContext) {
        // The source must itself be a DateGroupField, or this cast fails.
        this.groupType = ((DateGroupField) arrayValue).groupType;
        super.copyFrom(arrayValue, undoContext);
    }

    protected int getGroupType() {
        return this.groupType;
    }

    protected void setGroupType(int groupType) {
        this.groupType = groupType;
    }

    protected void assignGroupType(int groupType) {
        this.groupType = groupType;
    }

    /**
     * Maps a number that already is a unit index, using the same offsets as findEntry: for
     * seconds, minutes and hours value 0 is item 1, months and quarters count from 1, and year y
     * is item y + 1 − start year, e.g. 2021 with start 2020 is item 2. Days and other types are
     * packed from the group and looked up without clamping.
     */
    protected CacheValue findDerivedItem(com.mirafen.util.CellValue cs, CellGroup group) {
        short s = (short) cs.m_nNumber;
        switch (this.groupType) {
            case 1:
            case 2:
            case 3:
                return getDerivedItem(s + 1);
            case 5:
            case 6:
                return getDerivedItem(s);
            case 7:
                return getDerivedItem((s + 1) - this.initialDateTime.m_nYear);
            default:
                return findEntry(pivot.DateTimeValue.packDateTime(group, cs.m_nNumber), cs.m_nNumber, false);
        }
    }

    /**
     * The increment and the two default flags go to the shared grouping when there is one, so
     * every date group of a base field sees the same settings; otherwise the field's own values
     * are used.
     */
    public double getIncrement() {
        if (this.grouping != null) {
            return this.grouping.getIncrement();
        }
        return super.getIncrement();
    }

    public void setIncrement(double d) {
        if (this.grouping != null) {
            this.grouping.setIncrement(d);
        } else {
            super.setIncrement(d);
        }
    }

    public boolean useDefaultInitialValue() {
        if (this.grouping != null) {
            return this.grouping.useDefaultInitialValue();
        }
        return super.useDefaultInitialValue();
    }

    public void setUseDefaultInitialValue(boolean useDefault) {
        if (this.grouping != null) {
            this.grouping.setUseDefaultInitialValue(useDefault);
        } else {
            super.setUseDefaultInitialValue(useDefault);
        }
    }

    public boolean useDefaultFinalValue() {
        if (this.grouping != null) {
            return this.grouping.useDefaultFinalValue();
        }
        return super.useDefaultFinalValue();
    }

    public void setUseDefaultFinalValue(boolean useDefault) {
        if (this.grouping != null) {
            this.grouping.setUseDefaultFinalValue(useDefault);
        } else {
            super.setUseDefaultFinalValue(useDefault);
        }
    }

    /**
     * Start and end values are read from the shared grouping with no fallback, so a base field is
     * required.
     */
    public double getInitialValue() {
        return this.grouping.getInitialValue();
    }

    public long getInitialValueAsLong() {
        return this.grouping.getInitialValueAsLong();
    }

    public void setInitialValue(double d) {
    }

    public void setInitialValue(int year, int month, int day, int hour, int minute, int second) {
    }

    public double getFinalValue() {
        return this.grouping.getFinalValue();
    }

    public long getFinalValueAsLong() {
        return this.grouping.getFinalValueAsLong();
    }

    public void setFinalValue(double d) {
    }

    public void setFinalValue(int year, int month, int day, int hour, int minute, int second) {
    }

    @Override
    protected void resetEntries(boolean reset) throws PivotEditException {
    }

    /**
     * Rebuilds the entries, then updates the field's items with rebuilding set, so finishRead does
     * not build the entries a second time.
     */
    protected void resetEntries2(boolean reset) throws PivotEditException {
        buildEntries(reset);
        this.rebuilding = true;
        getField().updateItems();
        this.rebuilding = false;
    }

    /**
     * Builds entries from the start and end values; when reset is false it refreshes, reusing
     * cached unit items and comparing old and new bounds. The flag passed to addDerivedItem is
     * true on reset or for items outside the previous range. After ungrouping it throws
     * PivotEditException if the start exceeds the end or ranged days would need over 32500 items.
     */
    private void buildEntries(boolean reset) throws PivotEditException {
        CellGroup group = getField().getOwner().getBookGroup();
        ExtendedLocaleInfo extendedLocaleInfo = group.getExtendedLocaleInfo();
        ValueFormat valueFormat = new ValueFormat();
        FormatOutput numberFormatBuffer = new FormatOutput();
        FormatOutput numberFormatBuffer2 = new FormatOutput();
        // Bounds before any default is applied; compared below with the bounds read after begin*
        // to tell which boundary, year or day items are new.
        double initialValue = getInitialValue();
        double finalValue = getFinalValue();
        long initialValueAsLong = getInitialValueAsLong();
        long finalValueAsLong = getFinalValueAsLong();
        double d = Double.MAX_VALUE;
        double d2 = Double.MIN_VALUE;
        this.entries.clear();
        // With either default flag set, scans every item for the smallest and largest number.
        if (useDefaultInitialValue() || useDefaultFinalValue()) {
            int itemCount = getField().getItemCount();
            for (int i = 0; i < itemCount; i++) {
                double value = getField().getItem(i).getNumber();
                if (value < d) {
                    d = value;
                }
                if (value > d2) {
                    d2 = value;
                }
            }
        }
        if (useDefaultInitialValue()) {
            setInitialValue(Math.floor(d));
        }
        if (useDefaultFinalValue()) {
            // The end default is the largest value plus one, floored, e.g. 45000.75 gives 45001.
            setFinalValue(Math.floor(d2 + 1.0d));
        }
        if (getInitialValue() > getFinalValue()) {
            ungroup();
            throw new PivotEditException(PivotEditException.eEndingLessThanStart);
        }
        // Rebuild or refresh begins before items are added; it ends through resetItems or
        // endRefresh at the end of this method.
        if (reset) {
            beginRebuild();
        } else {
            beginRefresh();
        }
        // Bounds are read again because the defaults above may have changed them.
        double newInitialValue = getInitialValue();
        double newFinalValue = getFinalValue();
        long newInitialValueAsLong = getInitialValueAsLong();
        long newFinalValueAsLong = getFinalValueAsLong();
        this.cellValue.setValue(newInitialValue);
        valueFormat.parse(group, new CharBuffer(extendedLocaleInfo.getAutomaticFormat((short) 16)), null, extendedLocaleInfo);
        valueFormat.format(group, this.cellValue, numberFormatBuffer);
        // Entry 0, labeled with the start value; clamped lookups return it for numbers below the
        // start.
        this.entries.add(getField().addDerivedItem(numberFormatBuffer, reset || initialValueAsLong != newInitialValueAsLong));
        // One item per year from the first to the last year inclusive, e.g. 2019 to 2021 gives
        // three items at indexes 1 to 3.
        if (this.groupType == 7) {
            // The year is kept in the top bits of the packed date-time.
            int lastYear = (int) ((newFinalValueAsLong >> 48) & 65535);
            int firstYear = (int) ((newInitialValueAsLong >> 48) & 65535);
            int oldLastYear = (int) ((finalValueAsLong >> 48) & 65535);
            int oldFirstYear = (int) ((initialValueAsLong >> 48) & 65535);
            for (int year = firstYear; year <= lastYear; year++) {
                numberFormatBuffer.clear();
                numberFormatBuffer.append(year);
                this.entries.add(getField().addDerivedItem(numberFormatBuffer, reset || year < oldFirstYear || year > oldLastYear));
            }
        } else if (this.groupType == 4 && getIncrement() > 1.0d) {
            ValueFormat valueFormat2 = getField().getOwner().getBook().getValueFormat(14);
            if (valueFormat2.isDate()) {
                // If the start moved by a non-multiple of the increment, existing ranges no longer
                // line up, so the refresh ends and the method continues as a full rebuild.
                if (!reset && (((int) newInitialValue) - ((int) initialValue)) % getIncrement() != 0.0d) {
                    reset = true;
                    endRefresh();
                }
                // Example: start 100, end 110, increment 5 gives (110 + 4 − 100) / 5 + 2 = 4.8,
                // truncated to 4 reserved items; the loop then makes ranges 100–104, 105–109 and
                // 110–110.
                int count = (int) ((newFinalValue + (getIncrement() - 1.0d) - newInitialValue) / getIncrement() + 2.0d);
                if (count > 32500) {
                    ungroup();
                    throw new PivotEditException(PivotEditException.eTooManyItems);
                }
                reserveDerivedItems(count);
                int lastDay = (int) finalValue;
                int firstDay = (int) initialValue;
                // Each label is the formatted first day, a resource separator string, then the
                // formatted last day, capped at the end value.
                for (int day = (int) (newInitialValue); day <= newFinalValue; day = (int) (day + getIncrement())) {
                    this.cellValue.m_nNumber = day;
                    valueFormat2.format(group, this.cellValue, numberFormatBuffer);
                    numberFormatBuffer.append(ResourceUtil.getResources(group).getString(1073741862));
                    this.cellValue.m_nNumber = day + (getIncrement() - 1.0d);
                    if (this.cellValue.m_nNumber > newFinalValue) {
                        this.cellValue.m_nNumber = (int) newFinalValue;
                    }
                    valueFormat2.format(group, this.cellValue, numberFormatBuffer2);
                    numberFormatBuffer.append(numberFormatBuffer2);
                    this.entries.add(getField().addDerivedItem(numberFormatBuffer, reset || day < firstDay || day > lastDay));
                }
            } else {
                // Without a date format no day ranges can be labeled, so entries are invalidated
                // and refresh retries through finishRead.
                invalidateEntries();
                this.rebuildOnRefresh = true;
            }
        } else {
            this.cellValue.setValue(0.0d);
            switch (this.groupType) {
                case 1:
                case 2:
                    // On refresh a filled cache is re-added as is; otherwise sixty items are made,
                    // each the time separator followed by a two-digit number, e.g. ":07".
                    if (!reset && !this.minuteEntries.isEmpty()) {
                        markUsed(this.minuteEntries);
                        break;
                    } else {
                        this.minuteEntries.clear();
                        for (int i = 0; i < 60; i++) {
                            numberFormatBuffer.init(extendedLocaleInfo.m_ctTimeSeparator.m_ch);
                            numberFormatBuffer.appendZeroFill(i, 2);
                            addEntry(numberFormatBuffer, this.minuteEntries);
                        }
                        break;
                    }
                case 3:
                    valueFormat.parse(group, new CharBuffer(extendedLocaleInfo.getAutomaticFormat((short) 12)), null, extendedLocaleInfo);
                    // One hour as a fraction of a day.
                    double d3 = 0.041666666666666664;
                    this.cellValue.m_nNumber = 0.0d;
                    // Twenty-four labels formatted with automatic format 12, from 0 upward in
                    // steps of one hour.
                    if (!reset && !this.hourEntries.isEmpty()) {
                        markUsed(this.hourEntries);
                        break;
                    } else {
                        this.hourEntries.clear();
                        for (int i = 0; i < 24; i++) {
                            valueFormat.format(group, this.cellValue, numberFormatBuffer);
                            addEntry(numberFormatBuffer, this.hourEntries);
                            this.cellValue.m_nNumber += d3;
                        }
                        break;
                    }
                case 4:
                    // 366 day labels formatted from a fixed serial value counting up by one, so
                    // every day slot that monthOffsets can produce, February 29 included, has an
                    // item.
                    this.cellValue.setValue(35065.0d);
                    valueFormat.parse(group, new CharBuffer(extendedLocaleInfo.getAutomaticFormat((short) 13)), null, extendedLocaleInfo);
                    if (!reset && !this.dayEntries.isEmpty()) {
                        markUsed(this.dayEntries);
                        break;
                    } else {
                        this.dayEntries.clear();
                        for (int i = 0; i < 366; i++) {
                            valueFormat.format(group, this.cellValue, numberFormatBuffer);
                            addEntry(numberFormatBuffer, this.dayEntries);
                            this.cellValue.m_nNumber += 1.0d;
                        }
                        break;
                    }
                case 5:
                    if (!reset && !this.monthEntries.isEmpty()) {
                        markUsed(this.monthEntries);
                        break;
                    } else {
                        this.monthEntries.clear();
                        // Short month names 1 to 12, landing at entry indexes 1 to 12.
                        for (int month = 1; month <= 12; month++) {
                            numberFormatBuffer.init(extendedLocaleInfo.getShortMonthName(month));
                            addEntry(numberFormatBuffer, this.monthEntries);
                        }
                        break;
                    }
                case 6:
                    if (!reset && !this.quarterEntries.isEmpty()) {
                        markUsed(this.quarterEntries);
                        break;
                    } else {
                        this.quarterEntries.clear();
                        // Four labels from resource strings, for quarters 1 to 4 at entry indexes
                        // 1 to 4.
                        numberFormatBuffer.init(ResourceUtil.getResources(group).getString(1073741844));
                        addEntry(numberFormatBuffer, this.quarterEntries);
                        numberFormatBuffer.init(ResourceUtil.getResources(group).getString(1073741845));
                        addEntry(numberFormatBuffer, this.quarterEntries);
                        numberFormatBuffer.init(ResourceUtil.getResources(group).getString(1073741846));
                        addEntry(numberFormatBuffer, this.quarterEntries);
                        numberFormatBuffer.init(ResourceUtil.getResources(group).getString(1073741847));
                        addEntry(numberFormatBuffer, this.quarterEntries);
                        break;
                    }
            }
        }
        // Final entry, labeled with the end value; clamped lookups return the last derived item
        // for numbers past the end.
        this.cellValue.setValue(newFinalValue);
        valueFormat.parse(group, new CharBuffer(extendedLocaleInfo.getAutomaticFormat((short) 17)), null, extendedLocaleInfo);
        valueFormat.format(group, this.cellValue, numberFormatBuffer);
        this.entries.add(getField().addDerivedItem(numberFormatBuffer, reset || finalValueAsLong != newFinalValueAsLong));
        // Closes what began above: a rebuild resets the field's items, a refresh ends.
        if (reset) {
            getField().resetItems();
        } else {
            endRefresh();
        }
    }

    /**
     * New items go both into entries and into the unit cache, so a later refresh can reuse them
     * through markUsed.
     */
    private void addEntry(CharBuffer charBuffer, Array array) {
        CacheValue item = getField().addDerivedItem(charBuffer, true);
        this.entries.add(item);
        array.add(item);
    }

    /**
     * Re-adds each cached item to entries in cache order and sets its used-index flag, so items
     * keep the indexes they had when built.
     */
    private void markUsed(Array array) {
        int size = array.getSize();
        for (int i = 0; i < size; i++) {
            CacheValue item = (CacheValue) array.getObject(i);
            item.setUsedIndexFlag();
            this.entries.add(item);
        }
    }

    @Override
    protected void refresh() {
        // Only reruns after ranged day grouping was deferred for lack of a date format.
        if (this.rebuildOnRefresh) {
            finishRead();
        }
    }

    @Override
    protected void finishRead() {
        // A failed build returns early; buildEntries has already ungrouped the field in that case.
        if (!this.rebuilding) {
            try {
                buildEntries(false);
            } catch (PivotEditException e) {
                return;
            }
        }
        CacheField field = getField();
        // A non-derived field joins the grouping chain once: the first member links back to the
        // base field, each later one to the current last member, whose next pointer then moves to
        // this field.
        if (!field.isDerived()) {
            if (getLinkedField() == null) {
                if (this.grouping.getNextMember() == null) {
                    this.grouping.setNextMember(field);
                    setLinkedField(getBaseField());
                } else {
                    setLinkedField(this.grouping.getLastMember());
                    this.grouping.getLastMember().getFieldGroup().setNextMember(field);
                }
            }
            field.setSourceField(getBaseField());
        }
        // The start's date-time parts are set before the record loop because findEntry uses them
        // for year and day-range indexes.
        this.initialDateTime.numberToDateTime(getInitialValue(), 0);
        int recordCount = field.getRecordCount();
        reserveBaseRecords(recordCount);
        for (int i = 0; i < recordCount; i++) {
            pivot.DateTimeValue baseItem = (pivot.DateTimeValue) getBaseRecord(i);
            // Each base record is mapped with clamping, so values outside the start and end land
            // on the two boundary entries.
            setRecordItem(i, findEntry(baseItem.getPacked(), baseItem.getNumber(), true));
        }
    }

    private CacheValue entryAt(int i) {
        return (CacheValue) this.entries.getObject(i);
    }

    /**
     * Maps a packed date-time to its entry by unit. Day grouping with increment 1: March 1 has day
     * 1 and month 3, so 1 + monthOffsets[3] = 61. With increment 7 and start 45000, number 45010
     * gives (45010 − 45000) / 7 = 1, plus 1, entry 2. Without clamp, out-of-range values are not
     * redirected; unknown group types return null.
     */
    private CacheValue findEntry(long bits, double number, boolean clamp) {
        if (clamp) {
            if (Math.floor(number) < Math.floor(getInitialValue())) {
                return entryAt(0);
            }
            if (Math.floor(number) > Math.floor(getFinalValue())) {
                return entryAt(getNumDerivedItems() - 1);
            }
        }
        // Unpack the date-time fields from the packed bits.
        this.itemDateTime.m_nSecond = (short) (bits & 255);
        // Layout: second in bits 0–7, minute 8–15, hour 16–23, day 24–31, month 32–39; the year
        // mask takes bits 48–62.
        this.itemDateTime.m_nMinute = (short) ((bits & 65280) >> 8);
        this.itemDateTime.m_nHour = (short) ((bits & 16711680) >> 16);
        this.itemDateTime.m_nDay = (short) ((bits & 4278190080L) >> 24);
        this.itemDateTime.m_nMonth = (short) ((bits & 1095216660480L) >> 32);
        this.itemDateTime.m_nYear = (short) ((bits & 9222246136947933184L) >> 48);
        this.itemDateTime.m_nNumber = number;
        switch (this.groupType) {
            case 1:
                return entryAt(this.itemDateTime.m_nSecond + 1);
            case 2:
                return entryAt(this.itemDateTime.m_nMinute + 1);
            case 3:
                return entryAt(this.itemDateTime.m_nHour + 1);
            case 4:
                if (getIncrement() <= 1.0d) {
                    return entryAt(this.itemDateTime.m_nDay + monthOffsets[this.itemDateTime.m_nMonth]);
                }
                return entryAt(((int) ((Math.floor(this.itemDateTime.m_nNumber) - Math.floor(this.initialDateTime.m_nNumber)) / getIncrement())) + 1);
            case 5:
                return entryAt(this.itemDateTime.m_nMonth);
            case 6:
                // Integer division: months 1–3 give 1, 4–6 give 2, 10–12 give 4.
                return entryAt((this.itemDateTime.m_nMonth + 2) / 3);
            case 7:
                return entryAt((this.itemDateTime.m_nYear + 1) - this.initialDateTime.m_nYear);
            default:
                return null;
        }
    }

    @Override
    protected void ungroup() {
        // Uses this field when isPrimary() holds, else the base field; resets its items, walks its
        // next-member chain removing each field from the cache, then clears the grouped flag,
        // group info and observer.
        CacheField field = isPrimary() ? getField() : getBaseField();
        PivotCache fieldList = field.getOwner();
        field.resetItems();
        CacheField child = field.getFieldGroup().getNextMember();
        while (child != null) {
            fieldList.removeField(child);
            child = child.getFieldGroup().getNextMember();
        }
        field.setGrouped(false);
        field.setGroupInfo((GroupInfo) null);
        field.setObserver((FieldObserver) null);
    }

    @Override
    protected void makeNameUnique() {
        // Builds candidate names from the group type's resource template, formatting it with an
        // empty suffix first and then 2, 3 and so on, until no other field in the cache compares
        // equal under the book's locale comparator.
        int fieldCount = getField().getOwner().getFieldCount();
        int nameId = groupNameIds[this.groupType];
        com.mirafen.util.StringComparator stringComparator = LocaleUtil.getStringComparator(getField().getOwner().getBookGroup());
        CharBuffer template = new CharBuffer(ResourceUtil.getResources(getField().getOwner().getBookGroup()).getString(nameId));
        int suffix = 1;
        CharBuffer pattern = template;
        while (true) {
            CharBuffer candidate = new CharBuffer(ResourceUtil.formatString(pattern.toString(), suffix != 1 ? Integer.toString(suffix) : ""));
            int i = 0;
            while (true) {
                if (i >= fieldCount) {
                    break;
                }
                CacheField field = getField().getOwner().getField2(i);
                // The field itself is skipped, so its current name never counts as a clash.
                if (field == getField()) {
                    i++;
                } else if (stringComparator.compare(candidate.m_chars, candidate.m_nLength, field.getName().m_chars, field.getName().m_nLength, true) == 0) {
                    suffix++;
                    break;
                } else {
                    i++;
                }
            }
            // Reached only when the inner scan passed every field with no match.
            if (i >= fieldCount) {
                getField().setName(candidate);
                return;
            }
        }
    }

    /**
     * Wraps a missing class in NoClassDefFoundError that keeps the original exception as cause.
     */
    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }
}
