package com.mirafen.ss;

/**
 * The outside face of one sheet's view settings in one workbook view: what
 * WorkbookView.getSheetView hands out and SheetViewInfo.fromAPI takes back.
 */
public interface SheetView
{
    void getLock();

    void releaseLock();

    WorkbookView getBookView();

    Sheet getSheet();

    boolean isSheetSelected();

    void setSheetSelected(boolean value);
}
