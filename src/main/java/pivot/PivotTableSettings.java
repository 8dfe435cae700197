/*
 * Declares the contract for a pivot table's table-wide options: seventeen settings, each read by
 * one query and written by one setter, covering boolean flags, two display strings, a name and a
 * page wrap count.
 */
package pivot;

import com.mirafen.CellException;

/**
 * Table-wide options, each boolean setter with a matching query such as wantRowGrandTotal. Only
 * setName and setPageWrapCount declare pivot-specific failures, so the other setters take any
 * value without such an error.
 */
public abstract interface PivotTableSettings
{
  public abstract boolean alwaysDisplayItems();

  public abstract boolean displayErrorString();

  public abstract boolean displayNullString();

  /**
   * The error string is read and written separately from the displayErrorString flag, so either
   * can change without the other.
   */
  public abstract String getErrorString();

  public abstract String getName();

  public abstract String getNullString();

  /**
   * The page wrap count is the only numeric setting declared here.
   */
  public abstract int getPageWrapCount();

  public abstract boolean isDrillDownEnabled();

  public abstract boolean preserveFormatting();

  public abstract boolean repeatLabelsWhenPrinting();

  public abstract void setAlwaysDisplayItems(boolean value);

  public abstract void setDisplayErrorString(boolean value);

  public abstract void setDisplayNullString(boolean value);

  public abstract void setErrorString(String errorString);

  /**
   * Renaming is the only setter that declares name exceptions, so a caller must handle
   * InvalidNameException and PivotNameException besides CellException.
   */
  public abstract void setName(String name)
    throws InvalidNameException, PivotNameException, CellException;

  public abstract void setNullString(String nullString);

  /**
   * A count can be refused here with a PivotException instead of being stored.
   */
  public abstract void setPageWrapCount(int count)
    throws PivotException, CellException;

  public abstract void setDrillDownEnabled(boolean value);

  public abstract void setPreserveFormatting(boolean value);

  public abstract void setRepeatLabelsWhenPrinting(boolean value);

  public abstract void setSubtotalHiddenPageItems(boolean value);

  public abstract void setUseAcrossPageLayout(boolean value);

  public abstract void setUseAutoFormat(boolean value);

  public abstract void setWantColumnGrandTotal(boolean value);

  public abstract void setWantMergedLabels(boolean value);

  public abstract void setWantPrintedTitles(boolean value);

  public abstract void setWantRowGrandTotal(boolean value);

  public abstract boolean subtotalHiddenPageItems();

  public abstract boolean useAcrossPageLayout();

  public abstract boolean useAutoFormat();

  public abstract boolean wantColumnGrandTotal();

  public abstract boolean wantMergedLabels();

  public abstract boolean wantPrintedTitles();

  public abstract boolean wantRowGrandTotal();
}
