package pivot;

import com.mirafen.util.InvalidIndexException;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.PasteException;

/**
 * The grouping of a field's items: by ranges of numbers, or by date parts (seconds to years)
 * between a start and an end value. Every call takes the lock of the field's range.
 */
public interface FieldGroupDefAPI
{
    void getLock();
    void releaseLock();
    boolean allowIncrementAdjustment();
    String[] getDateTypeTitles() throws PasteException;
    double getFinalValue();
    String getFinalValueAsString();
    double getIncrement();
    String getIncrementAsString();
    double getInitialValue();
    String getInitialValueAsString();
    int getDateTypeTitleCount() throws PasteException;
    EType getType();
    boolean isDateTypeEnabled(int n) throws PasteException, InvalidIndexException;
    boolean isDateTypeEnabled(EDateType dateComboIndex) throws PasteException;
    void setDateTypeEnabled(int n, boolean b) throws PasteException, InvalidIndexException;
    void setDateTypeEnabled(EDateType dateComboIndex, boolean b) throws PasteException;
    void setFinalValue(double value);
    void setFinalValue(String s) throws MissingImageMapException;
    void setIncrement(double valueTemp);
    void setIncrement(String s) throws MissingImageMapException;
    void setInitialValue(double value);
    void setInitialValue(String s) throws MissingImageMapException;
    void setWantsDefaultFinalValue(boolean wantsDefault);
    void setWantsDefaultInitialValue(boolean wantsDefault);
    boolean wantsDefaultFinalValue();
    boolean wantsDefaultInitialValue();

    /**
     * What the grouping groups: dates or numbers.
     */
    public static final class EType
    {
        public static final EType eDate = new EType((short) 0);
        public static final EType eNumeric = new EType((short) 1);

        private final short value;

        private EType(short value)
        {
            this.value = value;
        }

        public short getValue()
        {
            return value;
        }
    }

    /**
     * The date parts a date grouping can group by; the value is the index of the part's title.
     */
    public static final class EDateType
    {
        public static final EDateType eSeconds = new EDateType((short) 0);
        public static final EDateType eMinutes = new EDateType((short) 1);
        public static final EDateType eHours = new EDateType((short) 2);
        public static final EDateType eDays = new EDateType((short) 3);
        public static final EDateType eMonths = new EDateType((short) 4);
        public static final EDateType eQuarters = new EDateType((short) 5);
        public static final EDateType eYears = new EDateType((short) 6);

        private final short value;

        private EDateType(short value)
        {
            this.value = value;
        }

        public short getValue()
        {
            return value;
        }
    }
}
