package com.mirafen;

/**
 * The type of spreadsheet resource format
 */
public enum SpreadsheetResourceType {

  /**
   * XLS is the binary workbook format and XLSX the zipped XML format.
   */
  XLS, XLSX
}
