/*
 * Builds the designer's menu bar from named entries. Each entry name is both the field that holds
 * the item and the key whose label LocalDesignerInfo.getMenuText returns. The constructor walks
 * the menus from top to bottom. The private helpers create each menu, submenu, plain item or check
 * box item, attach the one listener through the interface that fits, and append it to its parent,
 * so the order of the calls sets the order on screen.
 */
package com.mirafen.designer;

import java.awt.event.ActionListener;
import java.awt.event.ItemListener;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;

/**
 * The designer's menus: File, Edit, View, Insert, Format, Tools and Help. Plain items report to
 * the listener's actionPerformed; the check box items (modes and toggles) report to its
 * itemStateChanged only, so that one click toggles once. The items are fields so that the
 * listener can tell the source of an event by identity.
 */
public class CellMenuBar extends JMenuBar {

    /**
     * Set once in the constructor; the order of the menu calls there, not the order of these
     * names, fixes their left-to-right order on the bar.
     */
    public final JMenu fileMenu, editMenu, viewMenu, insertMenu, formatMenu, toolsMenu, helpMenu;

    /**
     * Item fields are not final, so entries the constructor skips stay null: fileClose and
     * fileExit are null unless isApplication is true, and code that does more than compare them by
     * identity must check for null.
     */
    public JMenuItem fileNew, fileOpen, fileClose, fileSave, fileSaveAs, fileRead, fileWrite,
            filePageSetup, filePrintSetArea, filePrintSetTitles, filePrint, fileExit;

    /**
     * editCopyCellFormat and editPolygonPoints hold JCheckBoxMenuItem objects built by check;
     * their checked state is read through isSelected, which JMenuItem already has, so no cast is
     * needed.
     */
    public JMenuItem editUndo, editRedo, editCut, editCopy, editPaste, editPasteSpecial,
            editCopyCellFormat, editSelectAllObjects, editPolygonPoints, editSort, editFillRight,
            editFillDown, editClearAll, editClearFormats, editClearContents, editDelete,
            editDeleteSheet, editFind, editReplace, editGoto, editSelectAll;

    /**
     * Every item in this group is a check box item, so these report only item events, never action
     * events.
     */
    public JMenuItem viewFormulaBar, viewToolbarsStandard, viewToolbarsFormat, viewToolbarsDrawing,
            viewStatusBar;

    public JMenuItem insertCells, insertRows, insertColumns, insertWorksheet, insertPageBreak,
            insertName;

    /**
     * formatSheetProtection and formatFreezePanes are check box items; the rest of this group are
     * plain items.
     */
    public JMenuItem formatCells, formatBold, formatItalic, formatUnderline, formatRowHeight,
            formatRowHide, formatRowUnhide, formatRowDefaultHeight, formatColumnWidth,
            formatColumnAutoFit, formatColumnHide, formatColumnUnhide, formatColumnDefaultWidth,
            formatSheetProperties, formatSheetProtection, formatDefaultFont, formatConditionFormat,
            formatObject, formatBringToFront, formatSendToBack, formatFreezePanes;

    public JMenuItem toolsRecalc, toolsOptions;

    public JMenuItem helpContents, helpAbout;

    /**
     * Read by menu, submenu, item and check for every label.
     */
    private final LocalDesignerInfo info;
    /**
     * This field and the next hold the same listener object, kept under two types so that item and
     * check can each register it as the interface their kind of item uses.
     */
    private final ActionListener actionListener;
    private final ItemListener itemListener;

    /**
     * @param info          supplies the menu texts
     * @param listener      receives the items' action and item events
     * @param isApplication a stand-alone application also gets Close and Exit
     */
    public <L extends ActionListener & ItemListener> CellMenuBar(LocalDesignerInfo info, L listener,
            boolean isApplication) {
        // These three assignments come before any menu call because the helpers read the fields;
        // moving them below the first menu call would throw a NullPointerException on the first
        // label.
        this.info = info;
        this.actionListener = listener;
        this.itemListener = listener;

        fileMenu = menu("fileMenu");
        fileNew = item(fileMenu, "fileNew");
        fileOpen = item(fileMenu, "fileOpen");
        // Close, and further down the separator and Exit, are added only for a stand-alone
        // application, so an embedded File menu ends with Print and no trailing separator.
        if (isApplication) {
            fileClose = item(fileMenu, "fileClose");
        }
        fileSave = item(fileMenu, "fileSave");
        fileSaveAs = item(fileMenu, "fileSaveAs");
        fileMenu.addSeparator();
        fileRead = item(fileMenu, "fileRead");
        fileWrite = item(fileMenu, "fileWrite");
        fileMenu.addSeparator();
        filePageSetup = item(fileMenu, "filePageSetup");
        filePrintSetArea = item(fileMenu, "filePrintSetArea");
        filePrintSetTitles = item(fileMenu, "filePrintSetTitles");
        filePrint = item(fileMenu, "filePrint");
        if (isApplication) {
            fileMenu.addSeparator();
            fileExit = item(fileMenu, "fileExit");
        }

        editMenu = menu("editMenu");
        editUndo = item(editMenu, "editUndo");
        editRedo = item(editMenu, "editRedo");
        editMenu.addSeparator();
        editCut = item(editMenu, "editCut");
        editCopy = item(editMenu, "editCopy");
        editPaste = item(editMenu, "editPaste");
        editPasteSpecial = item(editMenu, "editPasteSpecial");
        editCopyCellFormat = check(editMenu, "editCopyCellFormat");
        editMenu.addSeparator();
        editSelectAllObjects = item(editMenu, "editSelectAllObjects");
        editPolygonPoints = check(editMenu, "editPolygonPoints");
        editSort = item(editMenu, "editSort");
        // Submenus get no listener of their own; only the items inside them report events.
        JMenu fill = submenu(editMenu, "editFill");
        editFillRight = item(fill, "editFillRight");
        editFillDown = item(fill, "editFillDown");
        JMenu clear = submenu(editMenu, "editClear");
        editClearAll = item(clear, "editClearAll");
        editClearFormats = item(clear, "editClearFormats");
        editClearContents = item(clear, "editClearContents");
        editDelete = item(editMenu, "editDelete");
        editDeleteSheet = item(editMenu, "editDeleteSheet");
        editMenu.addSeparator();
        editFind = item(editMenu, "editFind");
        editReplace = item(editMenu, "editReplace");
        editGoto = item(editMenu, "editGoto");
        editSelectAll = item(editMenu, "editSelectAll");

        viewMenu = menu("viewMenu");
        viewFormulaBar = check(viewMenu, "viewFormulaBar");
        JMenu toolbars = submenu(viewMenu, "viewToolbars");
        viewToolbarsStandard = check(toolbars, "viewToolbarsStandard");
        viewToolbarsFormat = check(toolbars, "viewToolbarsFormat");
        viewToolbarsDrawing = check(toolbars, "viewToolbarsDrawing");
        viewStatusBar = check(viewMenu, "viewStatusBar");

        insertMenu = menu("insertMenu");
        insertCells = item(insertMenu, "insertCells");
        insertRows = item(insertMenu, "insertRows");
        insertColumns = item(insertMenu, "insertColumns");
        insertWorksheet = item(insertMenu, "insertWorksheet");
        insertPageBreak = item(insertMenu, "insertPageBreak");
        insertName = item(insertMenu, "insertName");

        formatMenu = menu("formatMenu");
        formatCells = item(formatMenu, "formatCells");
        formatBold = item(formatMenu, "formatBold");
        formatItalic = item(formatMenu, "formatItalic");
        formatUnderline = item(formatMenu, "formatUnderline");
        JMenu row = submenu(formatMenu, "formatRow");
        formatRowHeight = item(row, "formatRowHeight");
        formatRowHide = item(row, "formatRowHide");
        formatRowUnhide = item(row, "formatRowUnhide");
        formatRowDefaultHeight = item(row, "formatRowDefaultHeight");
        JMenu column = submenu(formatMenu, "formatColumn");
        formatColumnWidth = item(column, "formatColumnWidth");
        formatColumnAutoFit = item(column, "formatColumnAutoFit");
        formatColumnHide = item(column, "formatColumnHide");
        formatColumnUnhide = item(column, "formatColumnUnhide");
        formatColumnDefaultWidth = item(column, "formatColumnDefaultWidth");
        JMenu sheet = submenu(formatMenu, "formatSheet");
        formatSheetProperties = item(sheet, "formatSheetProperties");
        formatSheetProtection = check(sheet, "formatSheetProtection");
        formatDefaultFont = item(formatMenu, "formatDefaultFont");
        formatConditionFormat = item(formatMenu, "formatConditionFormat");
        formatMenu.addSeparator();
        formatObject = item(formatMenu, "formatObject");
        formatBringToFront = item(formatMenu, "formatBringToFront");
        formatSendToBack = item(formatMenu, "formatSendToBack");
        formatMenu.addSeparator();
        formatFreezePanes = check(formatMenu, "formatFreezePanes");

        toolsMenu = menu("toolsMenu");
        toolsRecalc = item(toolsMenu, "toolsRecalc");
        toolsOptions = item(toolsMenu, "toolsOptions");

        helpMenu = menu("helpMenu");
        helpContents = item(helpMenu, "helpContents");
        helpAbout = item(helpMenu, "helpAbout");
    }

    /**
     * Top-level menus go straight onto this bar, appended in call order.
     */
    private JMenu menu(String name) {
        JMenu menu = new JMenu(info.getMenuText(name));
        add(menu);
        return menu;
    }

    /**
     * Unlike menu, attaches the new menu under parent instead of the bar, so it appears as a
     * cascading entry of that menu.
     */
    private JMenu submenu(JMenu parent, String name) {
        JMenu menu = new JMenu(info.getMenuText(name));
        parent.add(menu);
        return menu;
    }

    /**
     * Plain items register only the action listener, so a click reaches actionPerformed once.
     */
    private JMenuItem item(JMenu parent, String name) {
        // getMenuText returns the name itself when the table has no entry for it, so a misspelled
        // key shows up as a raw label rather than failing.
        JMenuItem item = new JMenuItem(info.getMenuText(name));
        item.addActionListener(actionListener);
        parent.add(item);
        return item;
    }

    /**
     * Check box items register only the item listener, which also fires when setSelected changes
     * the state from code, not only on a click; the declared return type lets the result go into
     * the JMenuItem fields.
     */
    private JMenuItem check(JMenu parent, String name) {
        JCheckBoxMenuItem item = new JCheckBoxMenuItem(info.getMenuText(name));
        item.addItemListener(itemListener);
        parent.add(item);
        return item;
    }
}
