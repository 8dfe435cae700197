package pivot;

/**
 * PivotLayoutOptions is an interface that comprises key pivot table layout options.
 *
 * @see EDisplayForm
 */
public interface PivotLayoutOptions
{
    /**
     * Represents the Pivot Table display form.
     *
     * <p>
     *
     * Use the <code>EDisplayForm.eTabular</code>, <code>EDisplayForm.eOutline</code><BR>
     * constants to specify pivot table display form.
     */
    public static final class EDisplayForm extends com.mirafen.util.TypedEnum
    {
        /**
         * Use <code>EDisplayForm.eTabular</code> representing tabular display form.
         */
        public static final EDisplayForm eTabular = new EDisplayForm();

        /**
         * Use <code>EDisplayForm.eOutline</code> representing outline display form.
         */
        public static final EDisplayForm eOutline = new EDisplayForm();
    }

    /**
     * Returns the display form.
     */
    EDisplayForm getDisplayForm();

    /**
     * Sets the display form.
     *
     * @param cForm the display form.
     */
    void setDisplayForm(EDisplayForm cForm);

    /**
     * Returns true if blank lines are being added.
     */
    boolean wantBlankLines();

    /**
     * Set whether blank lines are inserted.
     *
     * @param bValue the value.
     */
    void setWantBlankLines(boolean bValue);

    /**
     * Returns true if page breaks are being added.
     */
    boolean wantPageBreaks();

    /**
     * Set whether page breaks are inserted.
     *
     * @param bValue the value.
     */
    void setWantPageBreaks(boolean bValue);

    /**
     * Returns true if subtotals appear on the top of each item.
     */
    boolean wantTopSubtotals();

    /**
     * Set whether subtotals will appear on the top of each item.
     *
     * @param bValue the value.
     */
    void setWantTopSubtotals(boolean bValue);
}
