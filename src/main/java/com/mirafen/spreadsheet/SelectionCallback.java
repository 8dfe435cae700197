/*
 * Callback told when a selection is shown, made or cancelled.
 */
package com.mirafen.spreadsheet;

public interface SelectionCallback {

  public abstract void onShow(int offset, int count);

  public abstract void onSelection();

  public abstract void onCancel();

}
