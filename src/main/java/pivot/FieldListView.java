package pivot;

/**
 * View of a FieldItems list.
 * 
 */
public interface FieldListView {
  /**
   * Add an event listener.
   * 
   * @param listener the listener
   */
  public void addListener(com.mirafen.util.FieldListListener listener);

  /**
   * Returns whether selection is enabled.
   * 
   * @return boolean
   */
  public boolean isSelectionEnabled();

  /**
   * Sets whether selection is enabled.
   * 
   * @param flag boolean
   */
  public void setSelectionEnabled(boolean flag);

  /**
   * Returns whether the field list is shown.
   * 
   * @return boolean
   */
  public boolean isShowingFieldList();

  /**
   * Remove an event listener.
   * 
   * @param listener the listener
   */
  public void removeListener(com.mirafen.util.FieldListListener listener);

  /**
   * Show or hide the field list entirely.
   * 
   * @param flag boolean
   */
  public void setIsShowingFieldList(boolean flag);

  /**
   * Declares no members; adding, removing listeners and toggling selection or field list display
   * go through the interface methods.
   */
  static class Factory {
  }

}
