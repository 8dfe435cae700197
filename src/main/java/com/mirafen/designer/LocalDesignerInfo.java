/*
 * Keeps the designer's fixed English strings in three static tables and hands them out on request.
 * MessageIndex constants map by ordinal onto MESSAGES, so getString and getStringUsingEnum return
 * the same text for the same message. getMenuText looks up a label by the key CellMenuBar passes.
 * getNextShortcutKey steps through SHORTCUT_KEYS with a per-instance counter, so the order of the
 * calls decides which key each accelerator gets.
 */
package com.mirafen.designer;

import java.awt.event.KeyEvent;

/**
 * The designer's strings: the messages that the panel and the adapter show, the menu texts, and,
 * in the order the panel installs them, the shortcut keys of the menu items.
 */
public class LocalDesignerInfo {

    /** The messages by name; getAsShort() is the index that getString takes. */
    public enum MessageIndex {
        /**
         * The order of these constants must match MESSAGES entry for entry, since the ordinal is
         * the array index: CONFIRM_RESET has ordinal 10 and reads MESSAGES[10], the reset
         * confirmation. Inserting a constant without inserting its message shifts every later text
         * by one.
         */
        ERROR, INVALID_FORMULA, LINKS_NOT_ALLOWED, FREEZE_PANES_SELECTION, CONFIRM_CLEAR_ALL,
        SECURITY_ERROR, HELP_CONTENTS, LOCKED_CELLS, CONFIRM_DELETE_SHEET, MAX_SIZE_REACHED,
        CONFIRM_RESET, CLIPBOARD_DATA_SIZE_ERROR, FILE_SIZE_ERROR, PASTING_ERROR;

        /**
         * With 14 constants the cast to short loses nothing.
         */
        public short getAsShort() {
            return (short) ordinal();
        }
    }

    /**
     * Fourteen entries, one per MessageIndex constant, in the same order.
     */
    private static final String[] MESSAGES = {
        "Error",
        "Invalid formula syntax. Please check the formula and try again.",
        "Hyperlinks are not allowed in this spreadsheet.",
        "Select a cell inside the visible area, below and right of the panes to freeze.",
        "Nothing is selected. Clear the contents and formats of the whole sheet?",
        "This operation is not allowed by the security settings.",
        "Help is not available.",
        "Cannot paste to locked cells of a protected sheet.",
        "The selected sheets will be deleted permanently. Continue?",
        "The spreadsheet has reached the maximum size allowed. The entry was not accepted.",
        "This will reset the spreadsheet and discard your changes. Continue?",
        "The copied data is too large to paste.",
        "The spreadsheet would exceed the maximum size allowed.",
        "The data could not be pasted.",
    };

    /** Undo, redo, cut, copy, paste, find, replace, select all, cells, bold, italic, underline. */
    private static final int[] SHORTCUT_KEYS = {
        KeyEvent.VK_Z, KeyEvent.VK_Y, KeyEvent.VK_X, KeyEvent.VK_C, KeyEvent.VK_V, KeyEvent.VK_F,
        KeyEvent.VK_H, KeyEvent.VK_A, KeyEvent.VK_1, KeyEvent.VK_B, KeyEvent.VK_I, KeyEvent.VK_U,
    };

    /**
     * Index of the next SHORTCUT_KEYS entry to hand out; it starts at 0 for each instance and only
     * grows, so one instance gives out each key at most once.
     */
    private int nextShortcut;

    /** The message at index, or an empty string for an index that has none. */
    public static String getString(short index) {
        // The bounds check turns a negative or too-large index into the fallback instead of an
        // ArrayIndexOutOfBoundsException.
        return index >= 0 && index < MESSAGES.length ? MESSAGES[index] : "";
    }

    /**
     * Goes through the ordinal, so it depends on the enum and MESSAGES staying in step.
     */
    public static String getStringUsingEnum(MessageIndex index) {
        return getString(index.getAsShort());
    }

    /**
     * The key code of the next shortcut, in the order the menu accelerators are installed; past
     * the last one, 0 (no key).
     */
    public int getNextShortcutKey() {
        // The counter advances only while keys remain: the twelfth call returns VK_U and moves the
        // counter to 12, and every later call returns 0 without incrementing it.
        return nextShortcut < SHORTCUT_KEYS.length ? SHORTCUT_KEYS[nextShortcut++] : 0;
    }

    /** The text of a menu or menu item, by the name of its CellMenuBar field. */
    public String getMenuText(String name) {
        // A linear scan in which the first pair whose key equals name wins, so a duplicated key
        // would hide its later label; entry[0] is the key and entry[1] the text.
        for (String[] entry : MENU_TEXTS) {
            if (entry[0].equals(name)) {
                return entry[1];
            }
        }
        return name;
    }

    /**
     * Static, so it is initialised with the class before any lookup even though it sits below
     * getMenuText; the keys are the CellMenuBar field names, and different keys may share a label,
     * as the two Hide entries do.
     */
    private static final String[][] MENU_TEXTS = {
        {"fileMenu", "File"}, {"fileNew", "New"}, {"fileOpen", "Open..."}, {"fileClose", "Close"},
        {"fileSave", "Save"}, {"fileSaveAs", "Save As..."}, {"fileRead", "Read..."},
        {"fileWrite", "Write..."}, {"filePageSetup", "Page Setup..."},
        {"filePrintSetArea", "Set Print Area"}, {"filePrintSetTitles", "Set Print Titles"},
        {"filePrint", "Print..."}, {"fileExit", "Exit"},
        {"editMenu", "Edit"}, {"editUndo", "Undo"}, {"editRedo", "Redo"}, {"editCut", "Cut"},
        {"editCopy", "Copy"}, {"editPaste", "Paste"}, {"editPasteSpecial", "Paste Special..."},
        {"editCopyCellFormat", "Copy Cell Format"}, {"editSelectAllObjects", "Select All Objects"},
        {"editPolygonPoints", "Edit Polygon Points"}, {"editSort", "Sort..."},
        {"editFill", "Fill"}, {"editFillRight", "Right"}, {"editFillDown", "Down"},
        {"editClear", "Clear"}, {"editClearAll", "All"}, {"editClearFormats", "Formats"},
        {"editClearContents", "Contents"}, {"editDelete", "Delete..."},
        {"editDeleteSheet", "Delete Sheet"}, {"editFind", "Find..."}, {"editReplace", "Replace..."},
        {"editGoto", "Go To..."}, {"editSelectAll", "Select All"},
        {"viewMenu", "View"}, {"viewFormulaBar", "Formula Bar"}, {"viewToolbars", "Toolbars"},
        {"viewToolbarsStandard", "Standard"}, {"viewToolbarsFormat", "Formatting"},
        {"viewToolbarsDrawing", "Drawing"}, {"viewStatusBar", "Status Bar"},
        {"insertMenu", "Insert"}, {"insertCells", "Cells..."}, {"insertRows", "Rows"},
        {"insertColumns", "Columns"}, {"insertWorksheet", "Worksheet"},
        {"insertPageBreak", "Page Break"}, {"insertName", "Name..."},
        {"formatMenu", "Format"}, {"formatCells", "Cells..."}, {"formatBold", "Bold"},
        {"formatItalic", "Italic"}, {"formatUnderline", "Underline"}, {"formatRow", "Row"},
        {"formatRowHeight", "Height..."}, {"formatRowHide", "Hide"}, {"formatRowUnhide", "Unhide"},
        {"formatRowDefaultHeight", "Default Height..."}, {"formatColumn", "Column"},
        {"formatColumnWidth", "Width..."}, {"formatColumnAutoFit", "AutoFit Selection"},
        {"formatColumnHide", "Hide"}, {"formatColumnUnhide", "Unhide"},
        {"formatColumnDefaultWidth", "Standard Width..."}, {"formatSheet", "Sheet"},
        {"formatSheetProperties", "Properties..."}, {"formatSheetProtection", "Protection"},
        {"formatDefaultFont", "Default Font..."}, {"formatConditionFormat", "Conditional Formatting..."},
        {"formatObject", "Object..."}, {"formatBringToFront", "Bring to Front"},
        {"formatSendToBack", "Send to Back"}, {"formatFreezePanes", "Freeze Panes"},
        {"toolsMenu", "Tools"}, {"toolsRecalc", "Recalc"}, {"toolsOptions", "Options..."},
        {"helpMenu", "Help"}, {"helpContents", "Contents"}, {"helpAbout", "About..."},
    };
}
