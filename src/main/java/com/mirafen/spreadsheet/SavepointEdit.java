package com.mirafen.spreadsheet;

import com.mirafen.mvc.UndoableEdit;

/**
 * The <code>SavepointEdit</code> interface is an undoable edit that
 * supports save points.
 */

public interface SavepointEdit extends UndoableEdit, FormulaVisitor {

  /**
   * Save undo/redo state.
   */
  public void saveStep();

  /**
   * Rollback undo/redo to save point.
   */
  public void rollbackStep();

  /**
   * Cleanup after a swap error.
   */
  public void cleanupAfterSwapError();
}
