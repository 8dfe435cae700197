/*
 * Combines a menubar with a designer panel into one spreadsheet panel and turns menu clicks,
 * toggles and keyboard shortcuts into calls on the View, the designer panel and the dialogs. The
 * constructor moves each menu accelerator from the window-wide menu binding onto this panel, so a
 * shortcut fires only while focus is inside the panel and then goes through the same listener as a
 * mouse click. A container listener on the View records the formula text component found inside
 * each added Panel and the cell editor text component, and passes them to the registered
 * ComponentAddedListeners. insertText depends on that recorded formula component, and release
 * detaches the listeners when the panel is discarded.
 */
package com.mirafen.designer;

import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.Dialog;
import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.Panel;
import com.mirafen.RangeRef;
import com.mirafen.View;
import com.mirafen.dialog.AboutDlg;
import com.mirafen.dialog.ChartDataRangeDlg;
import com.mirafen.dialog.ColWidthDlg;
import com.mirafen.dialog.CondFormatDlg;
import com.mirafen.dialog.DefColWidthDlg;
import com.mirafen.dialog.DefRowHeightDlg;
import com.mirafen.dialog.DefaultFontDlg;
import com.mirafen.dialog.DefinedNameDlg;
import com.mirafen.dialog.DeleteDlg;
import com.mirafen.dialog.FindReplaceDlg;
import com.mirafen.dialog.FormatCellsDlg;
import com.mirafen.dialog.FormatObjectDlg;
import com.mirafen.dialog.FormatSheetDlg;
import com.mirafen.dialog.GotoDlg;
import com.mirafen.dialog.InsertDlg;
import com.mirafen.dialog.OptionsDlg;
import com.mirafen.dialog.PageSetupDlg;
import com.mirafen.dialog.PasteSpecialDlg;
import com.mirafen.dialog.RowHeightDlg;
import com.mirafen.dialog.SortDlg;
import com.mirafen.ss.SSView;
import com.mirafen.spreadsheet.UndoableGlobalEdit;
import com.mirafen.util.ComponentAddedListener;
import com.mirafen.util.LastFirstFocusTraversalPolicy;
import com.mirafen.util.ViewBuffer;
import com.mirafen.util.ViewUtility;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.ContainerListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.WeakHashMap;

import javax.swing.AbstractAction;
import javax.swing.ActionMap;
import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.JTextComponent;
import javax.swing.text.SimpleAttributeSet;

import org.apache.log4j.Logger;

/**
 * This is the Spreadsheeet UI component which is made up of a row of menus and
 * A Designer UI component. The menubar contains all the major functionality of
 * the spreadsheet such as file operations, blocks and format operations,
 * insert and delete operations and a few view operations. Listeners for all
 * of the menu items are handled here.
 */
public final class SpreadsheetPanelWithMenu extends JPanel implements ItemListener, ActionListener {
    private static final Logger LOG = Logger.getLogger(SpreadsheetPanelWithMenu.class);
    /**
     * The designer panel which contains the spreadsheet component and the toolbars.
     */
    private final PVDesignerPanel designerPanel;
    /**
     * The spreadsheet component.
     */
    private final View mirafenView;
    /**
     * References to the various menu items.
     */
    private final CellMenuBar menuBar;
    /**
     * Shared buffer instance that the cut, copy and paste branches hand to ViewUtility together
     * with the view and the current focus owner.
     */
    private ViewBuffer viewBuffer = ViewBuffer.getInstance();
    /**
     * Null until a Panel has been added to the view, so insertText returns false before that
     * happens.
     */
    private JTextComponent formulaTextArea;
    /**
     * Held weakly and set back to null when the same component is removed from the view, so that a
     * discarded cell editor is not kept alive by this panel.
     */
    private WeakReference<JTextComponent> cellEditTextArea;
    /**
     * Used as a weak set: only the keys matter and every value is null, so a listener that nothing
     * else references can be dropped from the map without calling release.
     */
    private final WeakHashMap<ComponentAddedListener, ?> componentAddedListeners = new WeakHashMap<>();

    /**
     * Initialize the combined spreadsheet panel. The spreadsheet panel contains a
     * menubar, toolbars and the spreadsheet.
     *
     * @param designerPanel The spreadsheet designer panel containing the toolbars.
     * @param mirafenView    The spreadsheet (view) component.
     * @param isApplication whether this is a stand-alone application
     */
    SpreadsheetPanelWithMenu(PVDesignerPanel designerPanel, View mirafenView, boolean isApplication) {

        this.designerPanel = designerPanel;
        this.mirafenView = mirafenView;
        // One LocalDesignerInfo serves both the menubar and the accelerators, so the shortcut keys
        // handed out below come from the same resource instance the menubar was built from.
        LocalDesignerInfo m_info = new LocalDesignerInfo();
        this.menuBar = new CellMenuBar(m_info, this, isApplication);
        // Add menu accelerators and bind their key strokes to this panel.
        installMenuAccelerators(menuBar, m_info);


        // create a container to hold our new menubar inserted above the
        // components provided by the Designer extension.
        setLayout(new BorderLayout());
        // The menubar takes the NORTH slot, and the designer panel, added with no constraint,
        // fills the CENTER of the BorderLayout.
        add(menuBar, BorderLayout.NORTH);
        add(designerPanel);

        // For focus traversal, add the edit menu, the format menu, the toolbar
        // components and the spreadsheet component to a list.
        designerPanel.getView().setFocusable(true);
        // The list order sets the traversal order: edit menu, format menu, then the toolbar
        // components, then the spreadsheet view last.
        List<Component> focusList = new ArrayList<>();
        focusList.add(menuBar.editMenu);
        focusList.add(menuBar.formatMenu);
        focusList.addAll(designerPanel.getToolbarFocusableComponents());
        focusList.add(designerPanel.getView());
        setFocusTraversalPolicy(new LastFirstFocusTraversalPolicy(focusList));
        // Without acting as a policy provider, the panel's own policy would be ignored and the
        // focus cycle root above it would decide the order.
        setFocusTraversalPolicyProvider(true);

        InputMap im = this.getInputMap(
                WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // ctrl-m sets focus to the edit menu of the menubar
        im.put(KeyStroke.getKeyStroke(KeyEvent.VK_M, InputEvent.CTRL_DOWN_MASK),
                "menuAction");
        this.getActionMap().put("menuAction",
                new AbstractAction() {
                    public void actionPerformed(ActionEvent e) {
                        LOG.info("Spreadsheet menubar focused via shortcut.");
                        menuBar.editMenu.requestFocus();
                    }
                });
        // Watches components that the view adds as children: a Panel is searched for its formula
        // text component, and a bare JTextComponent is taken as the in-cell editor.
        mirafenView.addContainerListener(new ContainerAdapter() {
            public void componentAdded(ContainerEvent e) {
                super.componentAdded(e);
                final Component component = e.getChild();
                // The Panel is checked first, so a Panel that is also a text component would never
                // reach the cell editor branch.
                if (component instanceof Panel) {
                    formulaTextArea = findTextComponentInContainer((Container) component);
                    if (formulaTextArea == null) {
                        // retry once after a short delay
                        try {
                            // Retries only once, after one second, and throws if the search still
                            // finds nothing; an interrupt while sleeping is also turned into a
                            // RuntimeException.
                            Thread.sleep(1000);
                            formulaTextArea = findTextComponentInContainer((Container) component);
                        } catch (InterruptedException e1) {
                            throw new RuntimeException("Sleep Interrupted. Error locating the mirafen formula text component = NULL.");
                        }
                        if (formulaTextArea == null) {
                            throw new RuntimeException("Error locating the mirafen formula text component = NULL.");
                        }
                    }
                    // The Ctrl+C binding is installed before the listeners are notified, so
                    // listeners already see the component with the copy action in place.
                    addActions(formulaTextArea, mirafenView);
                    notifyComponentAddedListeners(formulaTextArea);
                } else if (component instanceof JTextComponent) {
                    // A later added JTextComponent replaces the earlier reference, so only the
                    // most recent cell editor is tracked.
                    cellEditTextArea = new WeakReference<>((JTextComponent) component);
                    notifyComponentAddedListeners((JComponent) component);
                }

            }

            @Override
            public void componentRemoved(ContainerEvent e) {
                super.componentRemoved(e);
                Component component = e.getChild();
                // Clears the field only when the removed child is the editor currently held, so
                // removing any other child leaves the reference as it is.
                if (component.equals(getCellEditTextArea())) {
                    cellEditTextArea = null;
                }
            }
        });
    }

    /**
     * The listener is called at once with the view itself, and later with each formula or cell
     * editor component as it is added.
     */
    public void addComponentAddedListener(ComponentAddedListener listener) {
        componentAddedListeners.put(listener, null);
        listener.handleComponentAdded(mirafenView);
    }

    private void notifyComponentAddedListeners(JComponent component) {
        // Iterates over the weak keys, so a listener that has been garbage collected gets no
        // further calls.
        for (ComponentAddedListener componentAddedListener : componentAddedListeners.keySet()) {
            componentAddedListener.handleComponentAdded(component);
        }
    }

    /**
     * Binds Ctrl+C only in the WHEN_FOCUSED map of the given component, which overrides its own
     * copy key while it has focus.
     */
    private void addActions(JTextComponent textComponent, View view){
        ActionMap actionMap = textComponent.getActionMap();
        InputMap inputMap = textComponent.getInputMap(JComponent.WHEN_FOCUSED);
        actionMap.put("copyAction", new CopyAction(textComponent, view));
        inputMap.put(KeyStroke.getKeyStroke(KeyEvent.VK_C, InputEvent.CTRL_MASK), "copyAction");
    }

    /**
     * Copies only the selected text of its text component, not the cell range, through ViewUtility
     * with the view it was created for.
     */
    class CopyAction extends AbstractAction {
        View view;
        JTextComponent textField;

        public CopyAction(JTextComponent textComp, View view) {
            this.textField = textComp;
            this.view = view;
        }

        public void actionPerformed(ActionEvent e) {
            // When nothing is selected getSelectedText returns null, and that null is what is
            // passed on.
            ViewUtility.setClipboardContents(textField.getSelectedText(), view);
        }
    }


    /**
     * Returns null both when no editor has been recorded and when the weakly held editor has
     * already been collected.
     */
    public JTextComponent getCellEditTextArea() {
        return cellEditTextArea == null ? null : cellEditTextArea.get();
    }

    /**
     * Checks only whether the weak reference field is set, from the time an editor is added until
     * that same editor is removed.
     */
    public boolean isEditInProgress() {
        return cellEditTextArea != null;
    }

    /**
     * Depth-first search in child order that returns the first JTextComponent found, or null when
     * the subtree holds none.
     */
    public static JTextComponent findTextComponentInContainer(Container panel) {
        Component[] children = panel.getComponents();
        JTextComponent retVal;
        for (Component aChildren : children) {
            // The instance check comes before the Container check, so a text component is returned
            // without its own children being searched.
            if (aChildren instanceof JTextComponent) {
                return (JTextComponent) aChildren;
            } else if (aChildren instanceof Container) {
                retVal = findTextComponentInContainer(((Container) aChildren));
                if (retVal != null) {
                    return retVal;
                }
            }
        }
        return null;
    }

    /**
     * This is the main routine which has code for handling all menu item select
     * operations. It performs the requested function on the user's behalf.
     *
     * @param actionEvent message to pass on
     */
    public void actionPerformed(ActionEvent actionEvent) {
        // A SecurityException is shown as a resource message; any other throwable is shown with
        // its message in a box, after which focus goes back to the view.
        try {
            // Perform the selected function.
            int flag = 0;
            Object obj = actionEvent.getSource();
            // The focus owner is read before any dispatch, so cut, copy and paste act on whatever
            // had focus when the menu item fired, whether that is a text field or the grid.
            Component currentFocus = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
            // Matches the source by reference against the menubar fields, so only the first
            // matching branch runs and a source that matches none does nothing.
            if (obj == menuBar.fileNew) {
                designerPanel.fileNew();
            } else if (obj == menuBar.fileOpen) {
                designerPanel.fileOpen();
            } else if (obj == menuBar.fileClose) {
                // Close and exit do nothing in this handler.
                ;
            } else if (obj == menuBar.fileSave) {
                designerPanel.fileSave(false);
            } else if (obj == menuBar.fileSaveAs) {
                designerPanel.fileSave(true);
            } else if (obj == menuBar.fileRead) {
                // Read and write share the open and save-as paths; passing true to fileSave
                // selects the save-as behaviour.
                designerPanel.fileOpen();
            } else if (obj == menuBar.fileWrite) {
                designerPanel.fileSave(true);
            } else if (obj == menuBar.filePageSetup) {
                PageSetupDlg pagesetupdlg = new PageSetupDlg(mirafenView, 7);
                pagesetupdlg.show();
            } else if (obj == menuBar.filePrintSetArea) {
                designerPanel.getView().setPrintArea();
            } else if (obj == menuBar.filePrintSetTitles) {
                designerPanel.getView().setPrintTitles();
            } else if (obj == menuBar.filePrint) {
                designerPanel.getView().filePrint(false);
            } else if (obj == menuBar.fileExit) {
                ;
            } else if (obj == menuBar.editUndo) {
                // An unfinished cell edit is cancelled before undoing, so the undo applies to the
                // committed state, and undoUpdate then runs after the undo or redo.
                mirafenView.cancelEdit();
                designerPanel.undo();
                designerPanel.undoUpdate();
            } else if (obj == menuBar.editRedo) {
                designerPanel.redo();
                designerPanel.undoUpdate();
            } else if (obj == menuBar.editCut) {
                // enhanceCut, enhanceCopy and enhancePaste get the focus owner so they can act on
                // the focused component rather than always on the cell selection.
                ViewUtility.enhanceCut(viewBuffer, designerPanel.getView(), currentFocus);
            } else if (obj == menuBar.editCopy) {
                ViewUtility.enhanceCopy(viewBuffer, designerPanel.getView(), currentFocus);
            } else if (obj == menuBar.editPaste) {
                ViewUtility.enhancePaste(viewBuffer, designerPanel.getView(), currentFocus);
            } else if (obj == menuBar.editPasteSpecial) {
                PasteSpecialDlg pastespecialdlg = new PasteSpecialDlg(mirafenView);
                pastespecialdlg.show();
            } else if (obj == menuBar.editCopyCellFormat) {
                // Flips the current format paint mode; itemStateChanged flips the same mode for
                // this menu item.
                mirafenView.setFormatPaintMode(!mirafenView.isFormatPaintMode());
            } else if (obj == menuBar.editSelectAllObjects) {
                // Walks the linked object list from the first object through getNextObject and
                // adds each drawing object to the selection.
                for (GRObject grobject = mirafenView.getFirstObject();
                     grobject != null;
                     grobject = grobject.getNextObject()) {
                    designerPanel.getView().addSelection(grobject);
                }

            } else if (obj == menuBar.editPolygonPoints) {
                // Sets mode 1 from any other value and 0 when the mode is already 1.
                mirafenView.setPolyEditMode(mirafenView.getPolyEditMode() != 1 ? (short) 1 : 0);
            } else if (obj == menuBar.editSort) {
                SortDlg sortdlg = new SortDlg(mirafenView);
                sortdlg.show();
            } else if (obj == menuBar.editFillRight) {
                designerPanel.getView().editCopyRight();
            } else if (obj == menuBar.editFillDown) {
                designerPanel.getView().editCopyDown();
            } else if (obj == menuBar.editClearAll) {
                designerPanel.getView().editClear((short) 3);
            } else if (obj == menuBar.editClearFormats) {
                designerPanel.getView().editClear((short) 1);
            } else if (obj == menuBar.editClearContents) {
                designerPanel.getView().editClear((short) 2);
            } else if (obj == menuBar.editDelete) {
                // With at least one selection the delete dialog opens; otherwise a confirmation
                // message is shown, and editClear runs only when the box returns 1.
                if (designerPanel.getView().getSelectionCount() > 0) {
                    DeleteDlg deletedlg = new DeleteDlg(mirafenView);
                    deletedlg.show();
                } else {
                    String msg = LocalDesignerInfo.getString((short) 4);
                    flag = showMessage(msg, 3);
                    if (flag == 1) {
                        designerPanel.getView().editClear((short) 3);
                    }
                }

            } else if (obj == menuBar.editDeleteSheet) {
                // The sheets are deleted only when the message box returns 4.
                if (
                        showMessage(LocalDesignerInfo.getString((short) 8),
                                12) == 4) {
                    mirafenView.editDeleteSheets();
                }
            } else if (obj == menuBar.editFind || obj == menuBar.editReplace) {
                // Find and Replace open the same dialog.
                FindReplaceDlg findReplaceDlg = new FindReplaceDlg(mirafenView);
                findReplaceDlg.show();
            } else if (obj == menuBar.editGoto) {
                GotoDlg gotodlg = new GotoDlg(mirafenView);
                gotodlg.setVisible(true);
            } else if (obj == menuBar.editSelectAll) {
                // Selects from cell 0,0 to row index 1048575 and column index 16383, which spans
                // exactly the 1048576 rows and 16384 columns that the freeze panes branch treats
                // as a whole column or a whole row.
                mirafenView.setSelection(0, 0, 1048575, 16383);
            } else if (obj == menuBar.viewFormulaBar) {
                mirafenView.setShowEditBar(!mirafenView.isShowEditBar());
            } else if (obj == menuBar.viewToolbarsStandard) {
                designerPanel.setToolbarVisible((short) 0);
            } else if (obj == menuBar.viewToolbarsFormat) {
                designerPanel.setToolbarVisible((short) 2);
            } else if (obj == menuBar.viewToolbarsDrawing) {
                designerPanel.setToolbarVisible((short) 1);
            } else if (obj == menuBar.viewStatusBar) {
                designerPanel.setToolbarVisible((short) 3);
            } else if (obj == menuBar.insertCells) {
                InsertDlg insertdlg = new InsertDlg(mirafenView);
                insertdlg.show();
            } else if (obj == menuBar.insertRows) {
                mirafenView.editInsert((short) 3);
            } else if (obj == menuBar.insertColumns) {
                mirafenView.editInsert((short) 4);
            } else if (obj == menuBar.insertWorksheet) {
                mirafenView.editInsertSheets();
            } else if (obj == menuBar.insertPageBreak) {
                if (isPageBreakSelected()) {
                    mirafenView.removePageBreak();
                } else {
                    mirafenView.addPageBreak();
                }
            } else if (obj == menuBar.insertName) {
                DefinedNameDlg definednamedlg = new DefinedNameDlg(mirafenView);
                definednamedlg.show();
            } else if (obj == menuBar.formatCells) {
                // A protected sheet shows a message and returns before anything is recorded for
                // undo or any dialog opens.
                if (mirafenView.isEnableProtection()) {
                    mirafenView.messageBox(
                            "Cannot format cells when sheet is protected",
                            "Protected Sheet", (short) 1);
                    return;
                }
                // Fires an UndoableGlobalEdit for the view before the format dialog opens, and
                // only when the controller asks for undoable edits.
                addUndoableEdit(mirafenView);
                int formatMenus = 11;
                FormatCellsDlg formatCellsDlg = new FormatCellsDlg(mirafenView, formatMenus);
                formatCellsDlg.show();
            } else if (obj == menuBar.formatBold) {
                // Reads the format, flips bold and writes it back; on a protected sheet it does
                // nothing and shows no message, unlike Format Cells.
                if (!mirafenView.isEnableProtection()) {
                    CellFormat cellformat = mirafenView.getCellFormat();
                    cellformat.setFontBold(!cellformat.isFontBold());
                    mirafenView.setCellFormat(cellformat);
                }
            } else if (obj == menuBar.formatItalic) {
                if (!mirafenView.isEnableProtection()) {
                    CellFormat cellformat = mirafenView.getCellFormat();
                    cellformat.setFontItalic(!cellformat.isFontItalic());
                    mirafenView.setCellFormat(cellformat);
                }
            } else if (obj == menuBar.formatUnderline) {
                if (!mirafenView.isEnableProtection()) {
                    CellFormat cellformat = mirafenView.getCellFormat();
                    int underline = cellformat.getFontUnderline();

                    // Any nonzero underline value is reset to 0, and only 0 becomes 1.
                    if (underline == 0) {
                        cellformat.setFontUnderline((short) 1);
                    } else {
                        cellformat.setFontUnderline((short) 0);
                    }
                    mirafenView.setCellFormat(cellformat);
                }
            } else if (obj == menuBar.formatRowHeight) {
                if (mirafenView.isEnableProtection()) {
                    mirafenView.messageBox(
                            "Cannot change row height when sheet is protected",
                            "Protected Sheet", (short) 1);
                    return;
                }
                RowHeightDlg rowheightdlg = new RowHeightDlg(mirafenView);
                rowheightdlg.show();
            } else if (obj == menuBar.formatRowHide) {
                setRowHidden(true);
            } else if (obj == menuBar.formatRowUnhide) {
                setRowHidden(false);
            } else if (obj == menuBar.formatRowDefaultHeight) {
                DefRowHeightDlg defrowheightdlg = new DefRowHeightDlg(mirafenView);
                defrowheightdlg.show();
            } else if (obj == menuBar.formatColumnWidth) {
                if (mirafenView.isEnableProtection()) {
                    mirafenView.messageBox("Cannot change column width when sheet is protected", "Protected Sheet", (short) 1);
                    return;
                }
                ColWidthDlg colwidthdlg = new ColWidthDlg(mirafenView);
                colwidthdlg.show();
            } else if (obj == menuBar.formatColumnAutoFit) {
                // The lock is held across every selected range and released in finally, even when
                // setColWidthAuto throws partway through.
                mirafenView.getLock();
                try {
                    int selectionSize = mirafenView.getSelectionCount();
                    for (int i = 0; i < selectionSize; i++) {
                        RangeRef rangeref = mirafenView.getSelection(i);
                        mirafenView.setColWidthAuto(rangeref.getRow1(), rangeref.getCol1(),
                                rangeref.getRow2(), rangeref.getCol2(), false);
                    }
                } finally {
                    mirafenView.releaseLock();
                }
            } else if (obj == menuBar.formatColumnHide) {
                setColHidden(true);
            } else if (obj == menuBar.formatColumnUnhide) {
                setColHidden(false);
            } else if (obj == menuBar.formatColumnDefaultWidth) {
                DefColWidthDlg defcolwidthdlg = new DefColWidthDlg(mirafenView);
                defcolwidthdlg.show();
            } else if (obj == menuBar.formatSheetProperties) {
                FormatSheetDlg formatSheetDlg = new FormatSheetDlg(mirafenView, 19);
                formatSheetDlg.show();
            } else if (obj == menuBar.formatSheetProtection) {
                mirafenView.setEnableProtection(!mirafenView.isEnableProtection());
            } else if (obj == menuBar.formatDefaultFont) {
                DefaultFontDlg defaultfontdlg = new DefaultFontDlg(mirafenView);
                defaultfontdlg.show();
            } else if (obj == menuBar.formatConditionFormat) {
                CondFormatDlg condFormatDlg = new CondFormatDlg(mirafenView);
                condFormatDlg.show();
            } else if (obj == menuBar.formatObject) {
                // Uses the first selected object; when its type code is 4 it is cast to GRChart
                // and the chart data range dialog opens instead of the general object dialog.
                GRObject object = mirafenView.getSelectedObject(0);
                int objType = object.getType();
                if (objType == 4) {
                    ChartDataRangeDlg chartDataRangeDlg = new ChartDataRangeDlg(mirafenView, (GRChart) object);
                    chartDataRangeDlg.show();
                } else {
                    FormatObjectDlg formatobjectdlg = new FormatObjectDlg(mirafenView, 31);
                    formatobjectdlg.show();
                }
            } else if (obj == menuBar.formatBringToFront) {
                mirafenView.objectBringToFront();
            } else if (obj == menuBar.formatSendToBack) {
                mirafenView.objectSendToBack();
            } else if (obj == menuBar.formatFreezePanes) {
                // When no rows or columns are fixed this freezes panes at the selection start;
                // otherwise it unfreezes both.
                int row1 = designerPanel.getView().getSelStartRow();
                int row2 = designerPanel.getView().getSelEndRow();
                int col1 = designerPanel.getView().getSelStartCol();
                int col2 = designerPanel.getView().getSelEndCol();
                int topRow = designerPanel.getView().getTopRow();
                int leftCol = designerPanel.getView().getLeftCol();
                // The selection counts as a whole row when it spans 16384 columns, and as a whole
                // column when it spans 1048576 rows.
                boolean bWholeRow = col2 - col1 + 1 == 16384;
                boolean bWholeCol = row2 - row1 + 1 == 1048576;
                // Freezing is refused for whole-row or whole-column selections and for selections
                // that start above the top row or left of the left column, since the frozen counts
                // would be negative.
                if (designerPanel.getView().getFixedRows() == 0 && designerPanel.getView().getFixedCols() == 0) {
                    //not currently locked, try to lock now...
                    if (bWholeRow || bWholeCol || row1 < topRow || col1 < leftCol) {
                        String msg = LocalDesignerInfo.getString((short) 3);
                        showMessage(msg, 1);
                    } else {
                        // Example: top row 10, left column 2, selection starting at row 15, column
                        // 5 gives setFixedRows(10, 5) and setFixedCols(2, 3).
                        designerPanel.getView().setFixedRows(topRow, row1 - topRow);
                        designerPanel.getView().setFixedCols(leftCol, col1 - leftCol);
                    }
                } else {
                    //current locked, just unlock
                    designerPanel.getView().setFixedRows(0);
                    designerPanel.getView().setFixedCols(0);
                }
            } else if (obj == menuBar.toolsRecalc) {
                mirafenView.recalc();
            } else if (obj == menuBar.toolsOptions) {
                OptionsDlg optionsdlg = new OptionsDlg(mirafenView, 15);
                optionsdlg.show();
            } else if (obj == menuBar.helpContents) {
                showMessage(LocalDesignerInfo.getString((short) 6), 1);
            } else if (obj == menuBar.helpAbout) {
                AboutDlg aboutdlg = new AboutDlg(mirafenView);
                aboutdlg.show();
            }
        } catch (SecurityException ignored) {
            // Branches that return early, such as the protection checks, never reach these
            // handlers.
            showMessage(LocalDesignerInfo.getString((short) 5), 1);
        } catch (Throwable throwable) {
            // The box is shown on the designer panel's view with a null title, and focus is then
            // put back on that view.
            designerPanel.getView().messageBox(throwable.getMessage(), null,
                    (short) 1);
            designerPanel.getView().requestFocus();
        }
    }

    /**
     * This disposes every open com.mirafen Dialog in the application, not only those opened from
     * this panel.
     */
    public static void closeAllDialogs() {
        // Goes over all windows of the application, including hidden ones, and disposes each one
        // that is a com.mirafen Dialog.
        Window[] windows = Window.getWindows();
        for (Window window : windows) {
            if (window instanceof Dialog) {
                window.dispose();
            }
        }

    }

    public DesignerPanel getDesignerPanel() {
        return designerPanel;
    }

    public View getView() {
        return designerPanel.getView();
    }

    /**
     * Returns false when there is no view, no formula text component yet, or the active cell lies
     * beyond the view's maximum row or column.
     */
    public boolean insertText(String text, JComponent lastFocusedComponent) {
        boolean isInputAllowed = false;
        if (mirafenView == null || formulaTextArea == null || mirafenView.getActiveRow() > mirafenView.getMaxRow() || mirafenView.getActiveCol() > mirafenView.getMaxCol()) {
            return false;
        }
        // When no cell editor is active, an edit is started first, so the text lands in a cell
        // being edited rather than as a loose change to the formula field.
        if (getCellEditTextArea() == null) {
            mirafenView.startEdit(true, false, true);
        }
        Document doc = formulaTextArea.getDocument();
        // The text goes in at the formula component's caret, not at the end; a bad caret position
        // is only logged, and the method then returns false.
        int caretPosition = formulaTextArea.getCaretPosition();
        try {
            doc.insertString(caretPosition, text, new SimpleAttributeSet());
            isInputAllowed = true;
        } catch (BadLocationException e) {
            LOG.error("Unable to insert text. " + e.getMessage());
        }
        // Focus returns to the given component whether or not the insert worked, so
        // lastFocusedComponent must not be null once the early checks pass.
        lastFocusedComponent.requestFocus();
        return isInputAllowed;
    }

    /**
     * Install the menu accelerators and bind each of them to its menu item.
     *
     * @param menuBar   A menubar with the menus and menu items.
     * @param localDesignerInfo For String resources to find out the current
     *                  shortcut key character.
     */
    private void installMenuAccelerators(CellMenuBar menuBar, LocalDesignerInfo localDesignerInfo) {
        // Each getNextShortcutKey call takes the next key in sequence, so the order of these
        // twelve calls decides which key goes with which item, and reordering them swaps
        // shortcuts.
        setMenuAccelAndAction(menuBar.editUndo, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.editRedo, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.editCut, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.editCopy, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.editPaste, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.editFind, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.editReplace, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.editSelectAll, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.formatCells, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.formatBold, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.formatItalic, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
        setMenuAccelAndAction(menuBar.formatUnderline, KeyStroke.getKeyStroke(localDesignerInfo.getNextShortcutKey(), InputEvent.CTRL_DOWN_MASK));
    }

    /**
     * Used to make the page break item toggle: it removes a break at the selection start when
     * there is one and adds one otherwise.
     */
    private boolean isPageBreakSelected() {
        try {
            if (mirafenView.getSelectionCount() != 1) {
                return false;
            }

            int col = mirafenView.getSelStartCol();
            int row = mirafenView.getSelStartRow();
            int colPageBreak = mirafenView.getNextColPageBreak(col);
            int rowPageBreak = mirafenView.getNextRowPageBreak(row);
            // True when the next page break at or after the start column or start row is that same
            // column or row; a multiple selection, or a CellException from the lookups, gives
            // false.
            return col == colPageBreak || row == rowPageBreak;
        } catch (CellException cellException) {
            return false;
        }
    }

    /**
     * Handles the toggle items with the same effects as the matching branches of actionPerformed,
     * on the designer panel's view.
     */
    public void itemStateChanged(ItemEvent itemEvent) {
        View m_view = designerPanel.getView();
        try {
            Object obj = itemEvent.getSource();
            if (obj == menuBar.editCopyCellFormat) {
                m_view.setFormatPaintMode(!m_view.isFormatPaintMode());
            } else if (obj == menuBar.editPolygonPoints) {
                // Sets mode 1 from any other value and 0 when the mode is already 1.
                m_view.setPolyEditMode(m_view.getPolyEditMode() != 1 ? (short) 1 : 0);
            } else if (obj == menuBar.viewFormulaBar) {
                m_view.setShowEditBar(!m_view.isShowEditBar());
            } else if (obj == menuBar.viewToolbarsStandard) {
                designerPanel.setToolbarVisible((short) 0);
            } else if (obj == menuBar.viewToolbarsFormat) {
                designerPanel.setToolbarVisible((short) 2);
            } else if (obj == menuBar.viewToolbarsDrawing) {
                designerPanel.setToolbarVisible((short) 1);
            } else if (obj == menuBar.viewStatusBar) {
                designerPanel.setToolbarVisible((short) 3);
            } else if (obj == menuBar.formatSheetProtection) {
                m_view.setEnableProtection(!m_view.isEnableProtection());
            } else if (obj == menuBar.formatFreezePanes) {
                // Same freeze rule as in actionPerformed: freeze at the selection start when
                // nothing is fixed, refuse whole-row, whole-column or out-of-view starts, and
                // unfreeze otherwise.
                int row1 = m_view.getSelStartRow();
                int row2 = m_view.getSelEndRow();
                int col1 = m_view.getSelStartCol();
                int col2 = m_view.getSelEndCol();
                int topRow = m_view.getTopRow();
                int leftCol = m_view.getLeftCol();
                boolean bWholeRows = col2 - col1 + 1 == 16384;
                boolean bWholeCols = row2 - row1 + 1 == 1048576;
                if (m_view.getFixedRows() == 0 && m_view.getFixedCols() == 0) {
                    //not currently locked, try to lock now...
                    if (bWholeRows || bWholeCols || row1 < topRow || col1 < leftCol) {
                        String msg = LocalDesignerInfo.getString((short) 3);
                        showMessage(msg, 1);
                    } else {
                        m_view.setFixedRows(topRow, row1 - topRow);
                        m_view.setFixedCols(leftCol, col1 - leftCol);
                    }
                } else {
                    //current locked, just unlock
                    m_view.setFixedRows(0);
                    m_view.setFixedCols(0);
                }
            }
        } catch (Throwable throwable) {
            m_view.messageBox(throwable.getMessage(), null,
                    (short) 1);
            m_view.requestFocus();
        }
    }

    /**
     * Uses only the column bounds of each selected range, under the view lock that finally
     * releases.
     */
    private void setColHidden(boolean colHidden)
            throws CellException {
        mirafenView.getLock();
        try {
            int len = mirafenView.getSelectionCount();
            for (int i = 0; i < len; i++) {
                RangeRef rangeref = mirafenView.getSelection(i);
                mirafenView.setColHidden(rangeref.getCol1(), rangeref.getCol2(), colHidden);
            }
        } finally {
            mirafenView.releaseLock();
        }
    }

    /**
     * Set the accelerator of a menu item and bind the key stroke on this panel
     * to clicking that menu item.
     *
     * @param menuItem
     * @param keyStroke
     */
    private void setMenuAccelAndAction(final JMenuItem menuItem, final KeyStroke keyStroke) {

        // The accelerator is still set so the menu shows the shortcut, but the key is taken out of
        // the menu item's window-wide UI map below.
        menuItem.setAccelerator(keyStroke);
        // unregister from UIInputMap
        InputMap menuUIInputMap = SwingUtilities.getUIInputMap(menuItem, JComponent.WHEN_IN_FOCUSED_WINDOW);
        // Without this removal the key would also fire through the menu's WHEN_IN_FOCUSED_WINDOW
        // binding, even when focus is outside this panel.
        menuUIInputMap.remove(keyStroke);
        // register it to the InputMap of this panel
        InputMap spreadsheetPanelInputMap = this.getInputMap(
                WHEN_ANCESTOR_OF_FOCUSED_COMPONENT);
        // The menu item's text is the action key, so two items with the same text would share one
        // entry and the later one would win.
        spreadsheetPanelInputMap.put(keyStroke, menuItem.getText());
        this.getActionMap().put(menuItem.getText(), new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                // doClick goes through the item's own listeners, so a shortcut runs the same path
                // as a mouse click.
                menuItem.doClick();
            }
        });


    }

    /**
     * Uses only the row bounds of each selected range, under the view lock that finally releases.
     */
    private void setRowHidden(boolean rowHidden)
            throws CellException {
        mirafenView.getLock();
        try {
            int len = mirafenView.getSelectionCount();
            for (int i = 0; i < len; i++) {
                RangeRef rangeref = mirafenView.getSelection(i);
                mirafenView.setRowHidden(rangeref.getRow1(), rangeref.getRow2(), rowHidden);
            }
        } finally {
            mirafenView.releaseLock();
        }
    }

    /**
     * Shows the box with no title and returns the value messageBox gives back, which the delete
     * branches compare against.
     */
    private int showMessage(String msg, int type) {
        View m_view = designerPanel.getView();
        int ret = m_view.messageBox(msg, null, (short) type);
        return ret;
    }

    /**
     * Lays out the designer panel again so that the scrollbar visibility follows the current
     * state.
     */
    public void showOrHideScrollbars() {
        designerPanel.doLayout();
    }

    public void discardAllEdits() {
        designerPanel.discardAllEdits();
    }

    /**
     * The scrollbar update runs before the repaint, so the repaint draws the updated layout.
     */
    public void forceRepaint() {
        designerPanel.showOrHideScrollbars();
        designerPanel.repaint();
    }


    /**
     * Only fires when the controller wants undoable edits, and the controller's view must be an
     * SSView, or the cast throws.
     */
    public static void addUndoableEdit(View v) {
        if(v.getController().wantsUndoableEdit()){
            v.getController().fireUndoableEdit(new UndoableGlobalEdit((SSView) v.getController().getView(),""));
        }
    }

    /**
     * Removes every container listener on the view, including any not added by this class, and
     * empties the listener map; the recorded text components are left as they are.
     */
    public void release() {
        for (ContainerListener cl : mirafenView.getContainerListeners()) {
            mirafenView.removeContainerListener(cl);
        }
        componentAddedListeners.clear();
    }
}
