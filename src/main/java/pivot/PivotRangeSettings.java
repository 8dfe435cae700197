/*
 * Keeps the user-facing settings of one pivot range as plain fields that can be read and changed
 * apart from the range itself. The constructor seeds defaults and a default name from the range
 * container. loadFrom overwrites these fields from an existing PivotRangeImpl, and saveTo pushes
 * them onto one, so changes reach a range through saveTo. Only setName and setPageWrapCount
 * validate their input; the other setters store their argument, with setNullString also turning
 * empty text into null.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;

public class PivotRangeSettings implements PivotTableSettings
{
	/**
	 * Supplies the range container, used for default names and duplicate lookups, and the workbook
	 * group used for name comparisons.
	 */
	private PivotDefinition context;
	private String name;
	private boolean displayErrorString;
	private boolean displayNullString;
	private String errorString;
	private String nullString;
	private int pageWrapCount;
	private boolean drillDownEnabled;
	private boolean preserveFormatting;
	private boolean repeatLabelsWhenPrinting;
	private boolean subtotalHiddenPageItems;
	private boolean useAcrossPageLayout;
	private boolean useAutoFormat;
	private boolean wantColumnGrandTotal;
	private boolean wantMergedLabels;
	private boolean wantPrintedTitles;
	private boolean wantRowGrandTotal;
	private boolean alwaysDisplayItems;

	/**
	 * Requires a context with a range container; the name comes from the container's default pivot
	 * range name, requested with a null argument. Null-string display starts on and error-string
	 * display off, with both texts null and a page wrap count of 0.
	 */
	protected PivotRangeSettings(final PivotDefinition context)
	{
		this.context = context;
		this.name = this.context.getRangeContainer().getPivotRangeDefaultName(null).toString();

		this.displayErrorString = false;
		this.displayNullString = true;
		this.errorString = null;
		this.nullString = null;
		this.pageWrapCount = 0;
		this.drillDownEnabled = true;
		this.preserveFormatting = true;
		this.repeatLabelsWhenPrinting = true;
		this.subtotalHiddenPageItems = false;
		this.useAcrossPageLayout = false;
		this.useAutoFormat = true;
		this.wantColumnGrandTotal = true;
		this.wantMergedLabels = false;
		this.wantPrintedTitles = false;
		this.wantRowGrandTotal = true;
		this.alwaysDisplayItems = true;
	}

	public String getName()
	{
		return this.name;
	}

	/**
	 * Rejects an empty name, then looks for an existing range under the new name. The lookup is
	 * skipped when the new name equals the current one ignoring case, so renaming Sales to SALES
	 * is allowed, while a name found on another range throws InvalidNameException. The name
	 * changes only after both checks pass.
	 */
	public void setName(String newName) throws PivotNameException, InvalidNameException
	{
		final CellGroup group = context.getWorkbookContext().getGroup();
		if (group.equalsIgnoreCase(newName, ""))
			throw new PivotNameException(PivotNameException.eInvalidPivotRangeName);
		if (!group.equalsIgnoreCase(newName, name) && context.getRangeContainer().getPivotRangeImpl(new CharBuffer(newName)) != null)
			throw new InvalidNameException(InvalidNameException.eDuplicatePivotRangeName);

		name = newName;
	}

	public boolean displayErrorString()
	{
		return displayErrorString;
	}

	public boolean displayNullString()
	{
		return displayNullString;
	}

	public String getErrorString()
	{
		return errorString;
	}

	public String getNullString()
	{
		return nullString;
	}

	public int getPageWrapCount()
	{
		return pageWrapCount;
	}

	public boolean isDrillDownEnabled()
	{
		return drillDownEnabled;
	}

	public boolean preserveFormatting()
	{
		return preserveFormatting;
	}

	public boolean repeatLabelsWhenPrinting()
	{
		return repeatLabelsWhenPrinting;
	}

	public boolean alwaysDisplayItems()
	{
		return alwaysDisplayItems;
	}

	public void setAlwaysDisplayItems(boolean alwaysDisplayItems)
	{
		this.alwaysDisplayItems = alwaysDisplayItems;
	}

	public void setDisplayErrorString(boolean b)
	{
		this.displayErrorString = b;
	}

	public void setDisplayNullString(boolean b)
	{
		this.displayNullString = b;
	}

	public void setErrorString(String s)
	{
		this.errorString = s;
	}

	/**
	 * Empty text is stored as null, so setNullString("") and setNullString(null) leave the same
	 * state. setErrorString keeps an empty string as given.
	 */
	public void setNullString(String s)
	{
		this.nullString = (s != null && s.length() != 0) ? s : null;
	}

	/**
	 * Accepts 0 through 255 inclusive. A value of 256 or -1 throws PivotException and leaves the
	 * previous count in place.
	 */
	public void setPageWrapCount(int pageWrapCount) throws PivotException
	{
		if (pageWrapCount < 0 || pageWrapCount > 255)
			throw new PivotException(PivotException.ePageWrapCountInvalid);
		this.pageWrapCount = pageWrapCount;
	}

	public void setDrillDownEnabled(boolean drillDownEnabled)
	{
		this.drillDownEnabled = drillDownEnabled;
	}

	public void setPreserveFormatting(boolean preserveFormatting)
	{
		this.preserveFormatting = preserveFormatting;
	}

	public void setRepeatLabelsWhenPrinting(boolean b)
	{
		this.repeatLabelsWhenPrinting = b;
	}

	public void setSubtotalHiddenPageItems(boolean subtotalHiddenPageItems)
	{
		this.subtotalHiddenPageItems = subtotalHiddenPageItems;
	}

	public void setUseAcrossPageLayout(boolean useAcrossPageLayout)
	{
		this.useAcrossPageLayout = useAcrossPageLayout;
	}

	public void setUseAutoFormat(boolean useAutoFormat)
	{
		this.useAutoFormat = useAutoFormat;
	}

	public void setWantColumnGrandTotal(boolean wantColumnGrandTotal)
	{
		this.wantColumnGrandTotal = wantColumnGrandTotal;
	}

	public void setWantMergedLabels(boolean wantMergedLabels)
	{
		this.wantMergedLabels = wantMergedLabels;
	}

	public void setWantPrintedTitles(boolean wantPrintedTitles)
	{
		this.wantPrintedTitles = wantPrintedTitles;
	}

	public void setWantRowGrandTotal(boolean wantRowGrandTotal)
	{
		this.wantRowGrandTotal = wantRowGrandTotal;
	}

	public boolean subtotalHiddenPageItems()
	{
		return subtotalHiddenPageItems;
	}

	public boolean useAcrossPageLayout()
	{
		return useAcrossPageLayout;
	}

	public boolean useAutoFormat()
	{
		return useAutoFormat;
	}

	public boolean wantColumnGrandTotal()
	{
		return wantColumnGrandTotal;
	}

	public boolean wantMergedLabels()
	{
		return wantMergedLabels;
	}

	public boolean wantPrintedTitles()
	{
		return wantPrintedTitles;
	}

	public boolean wantRowGrandTotal()
	{
		return wantRowGrandTotal;
	}

	/**
	 * A null source leaves every field unchanged. The name is copied without the empty and
	 * duplicate checks of setName, and the assert runs only when assertions are enabled.
	 */
	protected void loadFrom(final PivotRangeImpl src)
	{
		if (src == null)
		{
			return;
		}

		assert src.getName() != null;
		this.name = src.getName().toString();

		this.displayErrorString = src.useErrorCaption();
		this.displayNullString = src.useMissingCaption();

		final CharBuffer errorCaption = src.getErrorCaptionBuffer();
		// A missing caption becomes null rather than an empty string.
		this.errorString = (errorCaption != null) ? errorCaption.toString() : null;

		final CharBuffer missingCaption = src.getMissingCaptionBuffer();
		this.nullString = (missingCaption != null) ? missingCaption.toString() : null;

		this.pageWrapCount = src.getDefaultNameIndex();
		this.drillDownEnabled = src.isDrillingEnabled();
		this.preserveFormatting = src.preserveFormatting();
		this.subtotalHiddenPageItems = src.subtotalHiddenItems();
		this.useAcrossPageLayout = src.pageOverThenDown();
		this.useAutoFormat = src.useAutoFormatting();
		this.wantMergedLabels = src.wantMergedItems();
		this.wantRowGrandTotal = src.wantRowGrandTotals();
		this.wantColumnGrandTotal = src.wantColumnGrandTotals();
		this.alwaysDisplayItems = src.showItems();

		// Both print-title settings come from the source's format state rather than from the range
		// itself.
		this.wantPrintedTitles = src.formatStateGetter().wantFieldPrintTitles();
		this.repeatLabelsWhenPrinting = src.formatStateGetter().wantItemPrintTitles();
	}

	/**
	 * Writes every field, passing null caption texts on as null. The null check on dst is an
	 * assert and is skipped when assertions are off.
	 */
	protected void saveTo(final PivotRangeImpl dst)
	{
		assert dst != null;

		dst.setCacheName(name);
		dst.setUseErrorCaption(this.displayErrorString);
		dst.setUseMissingCaption(this.displayNullString);
		dst.setErrorCaptionText(this.errorString);
		dst.setMissingCaptionText(this.nullString);
		dst.setDefaultNameIndex(this.pageWrapCount);
		dst.setIsDrillingEnabled(this.drillDownEnabled);
		dst.setResultFlag(this.preserveFormatting);
		dst.setSubtotalHiddenItems(this.subtotalHiddenPageItems);
		dst.setPageOverThenDown(this.useAcrossPageLayout);
		dst.setUseAutoFormatting(this.useAutoFormat);
		dst.setWantRowGrandTotals(this.wantRowGrandTotal);
		dst.setWantColumnGrandTotals(this.wantColumnGrandTotal);
		dst.setWantMergedItems(this.wantMergedLabels);
		dst.setShowItems(this.alwaysDisplayItems);

		// The two print-title flags go to the destination's format state, the same place loadFrom
		// reads them from.
		dst.formatStateGetter().setWantFieldPrintTitles(this.wantPrintedTitles);
		dst.formatStateGetter().setWantItemPrintTitles(this.repeatLabelsWhenPrinting);
	}
}
