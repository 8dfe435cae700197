package com.mirafen;

import java.util.EventListener;

/**
 * Implementations use getType to tell undo, redo and reset apart.
 */
public interface SpreadsheetEventListener extends EventListener {

  /**
   * Process the spreadsheet event
   * @param spreadsheetEvent SpreadsheetEvent
   */
  public void processEvent(SpreadsheetEvent spreadsheetEvent);
}
