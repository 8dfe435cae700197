/*
 * The kinds of change a SpreadsheetEvent reports: undo, redo or reset.
 */
package com.mirafen;

public enum SpreadsheetEventType {

  UNDO, REDO, RESET

}
