/*
 * Adapts a spreadsheet view to the SpreadsheetAdapter contract: it builds the view and its menu
 * panel, loads a workbook from a resource stream or a saved blob, and reports cell responses to
 * registered listeners. Call init first, since every other method uses the view and panel it
 * creates, and call release last to tear them down. Edits flow from the view's end-edit,
 * object-click and undo/redo events into modified, which refreshes the tracked cell values or
 * counts changes, then notifies listeners. A static map shares one response tracker per
 * spreadsheet id across adapters, which reset uses as its baseline. A global key dispatcher
 * swallows keystrokes when the sheet's protection leaves no cell selectable.
 */
package com.mirafen.designer;

import com.mirafen.CellException;
import com.mirafen.EndEditEvent;
import com.mirafen.EndEditListener;
import com.mirafen.ObjectEvent;
import com.mirafen.ObjectListener;
import com.mirafen.SpreadsheetAdapter;
import com.mirafen.SpreadsheetAdapterListener;
import com.mirafen.SpreadsheetEvent;
import com.mirafen.SpreadsheetEventListener;
import com.mirafen.SpreadsheetEventType;
import com.mirafen.SpreadsheetResourceType;
import com.mirafen.ValidationFailedEvent;
import com.mirafen.ValidationFailedListener;
import com.mirafen.View;
import com.mirafen.ViewGateway;
import com.mirafen.beans.ResponseCellBean;
import com.mirafen.util.ComponentAddedListener;
import com.mirafen.util.RowsAndColumns;
import com.mirafen.util.SpreadsheetResponseTracker;
import com.mirafen.util.SpreadsheetType;
import com.mirafen.util.ViewBuffer;
import com.mirafen.util.ViewUtility;
import com.vue.exam.core.util.CellIdent;

import java.awt.Adjustable;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.KeyEventDispatcher;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseListener;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.UIManager;
import javax.swing.text.JTextComponent;

import org.apache.log4j.Logger;

/**
 * Acts as its own listener for view events, validation failures, end of edit and global key
 * dispatch, so every registration made in init has a matching removal in release.
 */
public class SpreadsheetAdapterMirafen implements SpreadsheetAdapter, SpreadsheetEventListener,
        ObjectListener, ValidationFailedListener, EndEditListener, KeyEventDispatcher
{
    private static final Logger LOG = Logger.getLogger(SpreadsheetAdapterMirafen.class);

    /**
     * Upper bound in bytes for the last serialized blob; endEdit refuses further input once
     * getSpreadsheetData has recorded a larger size.
     */
    protected static final int MAX_SS_TEXT_LENGTH = 350000;

    // Response trackers by spreadsheet id, shared across adapter instances.
    private static Map<String, SpreadsheetResponseTracker> trackers = new HashMap<>();
    /**
     * Tracker for this adapter's spreadsheet id, taken from or stored into the static map by the
     * load methods and replaced on reset; null until a load succeeds.
     */
    private SpreadsheetResponseTracker spreadsheetResponseTracker;
    private SpreadsheetPanelWithMenu panelWithMenu;
    private View mirafenView;
    /**
     * Response cells keyed by identifier, seeded by initResponseIdents and refreshed by
     * setNewCellValues; listeners receive this same map, not a copy.
     */
    private final Map<CellIdent, ResponseCellBean> identsToValues = new HashMap<>();

    private final List<SpreadsheetAdapterListener> changeListeners = new ArrayList<>();
    private SpreadsheetResourceType fileType = SpreadsheetResourceType.XLS;
    /**
     * Listeners removed from the view while input is disabled, kept here so enabling can add them
     * back.
     */
    private MouseListener[] msListeners;
    private KeyListener[] keyListeners;
    /**
     * Normalized row and column counts set by setRowsAndColumns; the view's last visible index is
     * one less.
     */
    private int maxRow;
    private int maxCol;
    /**
     * Byte length of the most recent blob, compared with MAX_SS_TEXT_LENGTH.
     */
    private int spreadsheetDataSize;
    /**
     * True between init and release; updateResponseTracker does nothing while it is false.
     */
    private boolean released = false;
    /**
     * Set by checkIfViewCanHandleKeyEvents when protection leaves no selectable cell; read by
     * dispatchKeyEvent on the event thread.
     */
    private final AtomicBoolean lockedAndProtected = new AtomicBoolean(false);
    /**
     * When false, processEvent ignores reset, undo and redo events.
     */
    private boolean inputEnabled = true;

    // detected when this adapter is constructed, and restored if changed on release
    private final Locale adapterLocale = Locale.getDefault();

    @Override
    public void init()
    {
        // Set before any listener is registered, so an event fired during setup can already update
        // the tracker.
        released = true;
        // Changes the JVM-wide default locale; release puts back the locale captured in
        // adapterLocale.
        Locale.setDefault(Locale.US);
        mirafenView = new View();
        PVDesignerPanel spreadsheetPanel = new PVDesignerPanel(mirafenView, false, this);
        // From here on the adapter uses the view returned by the panel, not the instance it passed
        // in.
        mirafenView = spreadsheetPanel.getView();
        panelWithMenu = new SpreadsheetPanelWithMenu(spreadsheetPanel, mirafenView, false);
        //do not show the standard toolbar
        spreadsheetPanel.setToolbarVisible(ToolBar.DRAW.getId());
        mirafenView.setShowContextMenus(false);
        mirafenView.setShowEditBar(true);
        mirafenView.addObjectListener(this);
        mirafenView.addValidationFailedListener(this);
        mirafenView.addEndEditListener(this);
        // Set the default locale to US
        View.setDefaultLocale(Locale.US);
        // Registers this adapter as the panel's adapter and as receiver of its reset, undo and
        // redo events, which arrive in processEvent.
        spreadsheetPanel.setAdapter(this);
        spreadsheetPanel.addSpreadsheetEventListener(this);

        // Repaint the view whenever a vertical scrollbar of the view is moved
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(this);
        // Only direct children of the view that implement Adjustable with vertical orientation get
        // a listener; horizontal scrollbars do not trigger a repaint.
        Component[] components = mirafenView.getComponents();
        for(Component component: components)
        {
            if(component instanceof Adjustable && ((Adjustable) component).getOrientation() == Adjustable.VERTICAL)
            {
                ((Adjustable) component).addAdjustmentListener(new AdjustmentListener()
                {
                    @Override public void adjustmentValueChanged(AdjustmentEvent e)
                    {
                        // repaints the spreadsheet on scroll
                        mirafenView.repaint();
                    }
                });
            }
        }
    }

    @Override
    public void endEdit(EndEditEvent endEditEvent)
    {
        // The size check runs before the null check, so once the limit is passed every edit is
        // cleared and a message is shown, whatever was typed.
        if(isExceedSizeLimit())
        {
            showMessage(LocalDesignerInfo.getStringUsingEnum(
                    LocalDesignerInfo.MessageIndex.MAX_SIZE_REACHED), null, 1);
            // The text is cleared but the edit is not cancelled, unlike the hyperlink and formula
            // cases below.
            endEditEvent.setEditString("");
            return;
        }
        String inputText = endEditEvent.getEditString();
        if (inputText == null) return;

        // The || short-circuits, so a hyperlink is reported first and the formula check, with its
        // own message, is skipped.
        if (isHyperlink(inputText) || isInvalidFormula(inputText))
        {
            endEditEvent.setEditString("");
            endEditEvent.setCanceled(true);
        }
    }

    /**
     * Uses the size from the last getSpreadsheetData call or setSpreadsheetDataSize, not the
     * current contents, so the check trails the newest edits.
     */
    protected boolean isExceedSizeLimit()
    {
        if (spreadsheetDataSize > MAX_SS_TEXT_LENGTH)
        {
            LOG.error(String.format("Spreadsheet %s reached the maximum size allowed %s",
                    spreadsheetDataSize, MAX_SS_TEXT_LENGTH));
            return true;
        }
        return false;
    }

    /**
     * Spaces are removed first, so input such as "= * (A1" becomes "=*(A1" and is rejected; the
     * pattern is only checked at the start of the text.
     */
    protected boolean isInvalidFormula(String inputText)
    {
        boolean invalidFormula = false;
        String badBoy = "=*(";
        inputText = inputText.replace(" ", "");
        if (inputText.startsWith(badBoy))
        {
            showMessage(LocalDesignerInfo.getStringUsingEnum(
                    LocalDesignerInfo.MessageIndex.INVALID_FORMULA),
                    LocalDesignerInfo.getStringUsingEnum(LocalDesignerInfo.MessageIndex.ERROR),
                    1);
            invalidFormula = true;
        }
        return invalidFormula;
    }

    /**
     * Upper-cases the input and matches anywhere, so "=hyperlink(x)" and "1+=Hyperlink" are both
     * refused.
     */
    protected boolean isHyperlink(String inputText)
    {
        // Do not allow hyperlinks to be added to spreadsheet.
        String badBoy = "=HYPERLINK";
        if (inputText.toUpperCase().contains(badBoy))
        {
            showMessage(LocalDesignerInfo.getStringUsingEnum(LocalDesignerInfo.MessageIndex.LINKS_NOT_ALLOWED),
                    LocalDesignerInfo.getStringUsingEnum(LocalDesignerInfo.MessageIndex.ERROR), 1);
            return true;
        }
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent e)
    {
        // Only consumes keys when focus is on the view itself or one of its direct children; keys
        // for other components pass through.
        Component comp = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusOwner();
        if(mirafenView != null && comp != null && (comp == mirafenView || comp.getParent() == mirafenView))
        {
            if(lockedAndProtected.get())
            {
                // Returning true tells the focus manager the event is handled, so the locked sheet
                // never receives it.
                return true;
            }
        }

        return false;
    }

    @Override
    public void objectClicked(ObjectEvent objectEvent)
    {
        LOG.debug("Spreadsheet object clicked event fired.");
        // Updates the tracker from the selected sheet before modified reads its change count.
        updateResponseTracker();
        modified();
    }

    @Override
    public void objectDblClicked(ObjectEvent objectEvent)
    {

    }

    @Override
    public void objectGotFocus(ObjectEvent objectEvent)
    {
    }

    @Override
    public void objectLostFocus(ObjectEvent objectEvent)
    {
    }

    @Override
    public void objectValueChanged(ObjectEvent objectEvent)
    {

    }

    @Override
    public void showOrHideScrollbars()
    {
        // Delegated to the panel; modified also calls this after each change.
        panelWithMenu.showOrHideScrollbars();
    }

    @Override
    public void loadSpreadsheet(String id, InputStream inputStream, int maxRow, int maxCol,
                                SpreadsheetType type)
    {
        LOG.debug("Load spreadsheet from resource file");
        try
        {
            if (inputStream != null)
            {
                // The format comes from setSpreadsheetResourceType, defaulting to XLS; an
                // unsupported type only logs, and loading continues with an empty view.
                if (fileType == SpreadsheetResourceType.XLS)
                {
                    mirafenView.read(inputStream);
                }
                else if (fileType == SpreadsheetResourceType.XLSX)
                {
                    mirafenView.readXLSX(inputStream);
                }
                else
                {
                    LOG.error("Unsupported file type" + fileType);
                }
            }

            // Must come before setVisibleRowsCols, which reads the normalized maxRow and maxCol
            // fields.
            setRowsAndColumns(maxRow, maxCol);

            setVisibleRowsCols();
            setDisplayOptions();
            // An existing tracker for the id is reused, so its initial snapshot stays the one
            // taken at the first load of that id in this JVM.
            spreadsheetResponseTracker = trackers.get(id);
            if (spreadsheetResponseTracker == null)
            {
                // use for a potential reset
                spreadsheetResponseTracker = new SpreadsheetResponseTracker(id, mirafenView, this.maxRow, this.maxCol, type);
                trackers.put(id, spreadsheetResponseTracker);
            }
            // A workbook with more than one sheet throws here; the catch below logs it and the
            // protection check is skipped.
            verifyNumberOfSheets();
            checkIfViewCanHandleKeyEvents();
        }
        catch (Exception e)
        {
            LOG.error("Unable to load spreadsheet. " + e.getMessage());
        }
    }

    /**
     * Decides whether the sheet is so protected that no cell can be selected and, if so, sets
     * lockedAndProtected so dispatchKeyEvent swallows keys. An unprotected sheet returns at once.
     * If the protection query fails, the error is logged and the sheet is checked as if protected.
     * A flag equal to Integer.MIN_VALUE returns without locking. A flag of 0, or a non-zero flag
     * without bit 1024 or 16384, locks input. With only 1024 set, for example flag 1024, the view
     * is searched for locked cells; with only 16384 set it is searched for unlocked cells; with
     * both set input stays enabled.
     */
    private void checkIfViewCanHandleKeyEvents()
    {
        try
        {
            if(!(mirafenView.isSheetProtected(mirafenView.getSheet())))
            {
                return;
            }
        }
        catch(CellException e)
        {
            LOG.error("Couldn't determine if spreadsheet is protected.", e);
        }

        // Filter all protections through a mask
        int protectionFlag = ViewGateway.getWorksheetProtectionFlag(mirafenView);

        if(sheetProtectionAllowed(protectionFlag, Integer.MIN_VALUE))
        {
            return;
        }
        // read from spreadsheetResponseTracker is for logging
        // its not worth failing the spreadsheet loading because the spreadsheetResponseTracker is null
        String spreadsheetId = spreadsheetResponseTracker == null ? "No ID" : spreadsheetResponseTracker.getId();

        boolean selectableCellsFound = true;

        if(!sheetProtectionAllowed(protectionFlag, 0) &&
                (sheetProtectionAllowed(protectionFlag, 1024) || sheetProtectionAllowed(protectionFlag, 16384)))
        {
            if(!sheetProtectionAllowed(protectionFlag, 1024))
            {
                selectableCellsFound = ViewUtility.viewContainsUnlockedCells(mirafenView, maxRow, maxCol);
                LOG.info("Spreadsheet disallows selection of locked cells [spreadsheetId=" + spreadsheetId +
                        ", protectionFlag=" + protectionFlag +
                        ", selectableCellsFound=" + selectableCellsFound + "]");
            }
            else if(!sheetProtectionAllowed(protectionFlag, 16384))
            {
                selectableCellsFound = ViewUtility.viewContainsLockedCells(mirafenView, maxRow, maxCol);
                LOG.info("Spreadsheet disallows selection of unlocked cells [spreadsheetId=" + spreadsheetId +
                        ", protectionFlag=" + protectionFlag +
                        ", selectableCellsFound=" + selectableCellsFound + "]");
            }
        }
        else
        {
            LOG.info("Spreadsheet disallows selection of all cells [spreadsheetId=" + spreadsheetId +
                    ", protectionFlag=" + protectionFlag + "]");
            selectableCellsFound = false;
        }

        if(!selectableCellsFound)
        {
            lockedAndProtected.set(true);
        }
    }

    // 0 and Integer.MIN_VALUE are compared as whole values, any other check is a bit mask test
    private static boolean sheetProtectionAllowed(int protectionFlag, int protectionToCheck)
    {
        // Zero would pass any mask test, since x & 0 == 0, so 0 and Integer.MIN_VALUE are matched
        // exactly; for example flag 17408 with check 1024 gives 17408 & 1024 == 1024, true.
        if((protectionToCheck != Integer.MIN_VALUE) && (protectionToCheck != 0))
        {
            return (protectionFlag & protectionToCheck) == protectionToCheck;
        }
        return protectionFlag == protectionToCheck;
    }

    @Override
    public void loadSpreadsheet(String id, byte[] stateData, InputStream initialData, int maxRow, int maxCol,
                                SpreadsheetType type)
    {
        // OK, Load the spreadsheet.
        try
        {
            LOG.debug("Loading spreadsheet from state file");
            // The saved blob becomes the visible state; the original resource is only read below,
            // when no tracker exists yet for this id.
            mirafenView.readFromBlob(stateData);
            setRowsAndColumns(maxRow, maxCol);
            setVisibleRowsCols();
            setDisplayOptions();

            spreadsheetResponseTracker = trackers.get(id);

            // Instantiate a new spreadsheet response tracker...
            if (spreadsheetResponseTracker == null)
            {
                // This initial view will not be shown to the user.  It is only placed in memory.
                View intialView = new View();
                // With no initial data the baseline view stays empty, so a later reset restores an
                // empty sheet.
                if (initialData != null)
                {
                    if (fileType == SpreadsheetResourceType.XLS)
                    {
                        intialView.read(initialData);
                    }
                    else if (fileType == SpreadsheetResourceType.XLSX)
                    {
                        intialView.readXLSX(initialData);
                    }
                    else
                    {
                        LOG.error("Unsupported file type" + fileType);
                    }
                }

                // use for a potential reset
                spreadsheetResponseTracker = new SpreadsheetResponseTracker(id, intialView, mirafenView, this.maxRow,
                        this.maxCol, type);
                trackers.put(id, spreadsheetResponseTracker);
            }
            verifyNumberOfSheets();
            checkIfViewCanHandleKeyEvents();
        }
        catch (Exception e)
        {
            LOG.error("Unable to load spreadsheet. " + e.getMessage());
        }
    }

    /**
     * Restores the tracker's initial workbook into the live view, replaces the tracker so earlier
     * history is gone, then recomputes the response cells from the restored sheet and hands them
     * to every listener as a reset. Any failure, including having no tracker yet, is logged and
     * the reset stops partway.
     */
    public void reloadSpreadsheet()
    {
        try
        {
            // Cancels any edit in progress so it is not committed onto the restored sheet.
            mirafenView.cancelEdit();
            mirafenView.readFromBlob(spreadsheetResponseTracker.getInitialSpreadsheet());
            setDisplayOptions();

            // recreate spreadsheetResponseTracker with new view so user won't be able to undo
            // the reset spreadsheet
            String trackerId = spreadsheetResponseTracker.getId();
            SpreadsheetType type = spreadsheetResponseTracker.getType();
            spreadsheetResponseTracker = new SpreadsheetResponseTracker(trackerId, mirafenView, maxRow, maxCol, type);
            // Removing before putting keeps one entry per id; put alone would replace the value
            // the same way.
            trackers.remove(trackerId);
            trackers.put(trackerId, spreadsheetResponseTracker);
            // the edits made before the reset can't be undone onto the restored sheet
            panelWithMenu.discardAllEdits();

            // restore the visible row and column limits
            setVisibleRowsCols();

            // Refreshes identsToValues from the restored cells before listeners get the map, so
            // they see reset values rather than the pre-reset answers.
            setNewCellValues(identsToValues);
            for (SpreadsheetAdapterListener listener : changeListeners)
            {
                listener.notifyResetSpreadsheet(identsToValues);
            }
            LOG.info("Spreadsheet reset called for: " + spreadsheetResponseTracker.getId());
        }
        catch (Exception e)
        {
            LOG.error("Unable to reload spreadsheet. " + e.getMessage());
        }
    }

    /**
     * Reapplies the display settings that reading a workbook can override; both load methods and
     * reset call it after reading.
     */
    private void setDisplayOptions() throws CellException
    {
        // Re-apply the current view scale.
        int viewScale = mirafenView.getViewScale();
        mirafenView.setViewScale(viewScale);

        // hide context menus and auto fill, show the edit bar
        mirafenView.setShowContextMenus(false);
        mirafenView.setAllowAutoFill(false);
        mirafenView.setShowEditBar(true);
        // hide the workbook tabs
        mirafenView.setShowTabs((short) 0);
    }

    /**
     * Wraps messageBox so the dialog uses the designer background, restoring both UIManager colors
     * in a finally block even if messageBox throws, then returns focus to the view; type is passed
     * straight through as the view's message box type.
     */
    private int showMessage(String msg, String title, int type)
    {
        Object paneBG = UIManager.get("OptionPane.background");
        Object panelBG = UIManager.get("Panel.background");
        int ret = 0;
        try
        {
            UIManager.put("OptionPane.background", Designer.PEARSON_BG_COLOR);
            UIManager.put("Panel.background", Designer.PEARSON_BG_COLOR);
            ret = mirafenView.messageBox(msg, title, (short) type);
        }
        finally
        {
            UIManager.put("OptionPane.background", paneBG);
            UIManager.put("Panel.background", panelBG);
        }
        mirafenView.requestFocus();

        return ret;
    }

    @Override
    public void processEvent(SpreadsheetEvent event)
    {
        LOG.debug("Spreadsheet processEvent fired.");
        // While input is disabled, reset, undo and redo requests are all dropped.
        if (!inputEnabled)
        {
            return;
        }

        if (event.getType() == SpreadsheetEventType.RESET)
        {
            String msg = LocalDesignerInfo.getString(LocalDesignerInfo.MessageIndex.CONFIRM_RESET.getAsShort());
            // Any answer other than 8 from the message box leads to a reset.
            if(showMessage(msg, null, 12) != 8)
            {
                reloadSpreadsheet();
            }
        }

        // A separate if from the reset branch; recalculating before updating the tracker makes
        // dependent formula cells reflect the undone or redone value.
        if (event.getType() == SpreadsheetEventType.UNDO || event.getType() == SpreadsheetEventType.REDO)
        {
            try
            {
                mirafenView.recalcAll();
                // updateResponseTracker is required for undo/redo since it does not call objectClicked first
                updateResponseTracker();
                modified();
            }
            catch (Exception e)
            {
                LOG.error("Unable to process event. " + e.getMessage());
            }
        }
    }

    @Override
    public SpreadsheetResponseTracker getSpreadsheetResponseTracker()
    {
        return spreadsheetResponseTracker;
    }

    /**
     * Runs on object clicks and after undo/redo, and only while the adapter is between init and
     * release; with no tracker loaded the call throws.
     */
    public void updateResponseTracker()
    {
        if (released)
        {
            spreadsheetResponseTracker.updateResponses(mirafenView.getSelSheet());
        }
    }

    @Override
    public void validationFailed(ValidationFailedEvent validationFailedEvent)
    {
        // Setting the action to 2 causes the spreadsheet validation error message to not be displayed.
        try
        {
            // Only an empty, non-null message suppresses the box; a null or non-empty message
            // keeps the view's default action.
            if (validationFailedEvent.getMessage() != null &&
                    validationFailedEvent.getMessage().isEmpty())
            {
                //to not display message box
                short dontDisplayMessageBox = 2;
                validationFailedEvent.setAction(dontDisplayMessageBox);
            }
        }
        catch (CellException e)
        {
            LOG.error("Unable to set validation event action: " + e);
        }
    }

    private void verifyNumberOfSheets()
    {
        int sheetsNumber = mirafenView.getNumSheets();
        // Zero or one sheet passes; more throws, which both load methods catch and log.
        if (sheetsNumber > 1)
        {
            LOG.error("The number of the worksheets in a workbook is " + sheetsNumber);
            throw new RuntimeException("Invalid Number of worksheets in a workbook " + sheetsNumber);
        }
    }

    /**
     * Initializes the spreadsheet with the response item identifiers and a default information.
     *
     * @param responseIdents Set of spreadsheet response item identifiers
     */
    @Override
    public void initResponseIdents(Set<String> responseIdents)
    {
        // Each response cell starts with a default bean; setNewCellValues compares later cell text
        // against the bean's formatted text.
        for (String ident : responseIdents)
        {
            CellIdent cellIdent = new CellIdent(ident);
            identsToValues.put(cellIdent, new ResponseCellBean());
        }
    }

    @Override
    public boolean insertText(String text, JComponent lastFocusedComponent)
    {
        return panelWithMenu.insertText(text, lastFocusedComponent);
    }

    @Override
    public JComponent getSpreadsheetComponent()
    {
        return panelWithMenu;
    }

    @Override
    public void setInputEnabled(boolean enabled)
    {
        // Selection is switched on the view first; the listener handling below blocks mouse and
        // keyboard input in other ways.
        mirafenView.setAllowSelections(enabled);
        inputEnabled = enabled;
        if (!enabled)
        {
            // When disable runs twice, the second call finds no listeners and keeps the saved
            // arrays instead of replacing them with empty ones.
            if (mirafenView.getMouseListeners().length != 0)
            {
                msListeners = mirafenView.getMouseListeners();
                for (MouseListener ms : msListeners)
                {
                    mirafenView.removeMouseListener(ms);
                }
            }
            if (mirafenView.getKeyListeners().length != 0)
            {
                keyListeners = mirafenView.getKeyListeners();
                for (KeyListener kl : keyListeners)
                {
                    mirafenView.removeKeyListener(kl);
                }
            }
            JTextComponent formulaTextArea = SpreadsheetPanelWithMenu.findTextComponentInContainer(panelWithMenu);
            if (formulaTextArea != null)
            {
                // removeNotify detaches the formula text component from its native peer so it
                // stops taking input; addNotify in the enable branch reattaches it.
                formulaTextArea.removeNotify();
            }
        }
        else
        {
            // Saved listeners are added back only if the view has none, so enabling twice does not
            // register duplicates.
            if (msListeners != null && mirafenView.getMouseListeners().length == 0)
            {
                for (MouseListener ms : msListeners)
                {
                    mirafenView.addMouseListener(ms);
                }
            }
            if (keyListeners != null && mirafenView.getKeyListeners().length == 0)
            {
                for (KeyListener kl : keyListeners)
                {
                    mirafenView.addKeyListener(kl);
                }
            }
            JTextComponent formulaTextArea = SpreadsheetPanelWithMenu.findTextComponentInContainer(panelWithMenu);
            if (formulaTextArea != null)
            {
                formulaTextArea.addNotify();
            }
        }
    }

    @Override
    public void setZoom(float zoomFactor)
    {
        try
        {
            // The view lock is held while the scale changes and released in finally even when
            // setViewScale throws.
            mirafenView.getLock();
            // The factor becomes a whole percentage, truncated: 1.25 gives 125 and 0.333 gives 33.
            int scale = (int) (zoomFactor * 100);
            mirafenView.setViewScale(scale);

        }
        catch (CellException e)
        {
            LOG.error("Unable to set zoom. " + e.getMessage());
        }
        finally
        {
            mirafenView.releaseLock();
            panelWithMenu.forceRepaint();
        }
    }

    /**
     * Returns the cell's display text, trimmed, with null or a read error turned into an empty
     * string so callers can compare without null checks.
     */
    protected String getCellText(int rowId, int colId)
    {
        String result;
        try
        {
            result = mirafenView.getFormattedText(rowId, colId);
            if (result == null)
            {
                result = "";
            }
        }
        catch (CellException ce)
        {
            LOG.error("Unable to get cell text.  Returning empty String. " + ce.getMessage());
            result = "";
        }
        return result.trim();
    }

    /**
     * Same null and error handling as getCellText, but for the formula; only setNewCellValues uses
     * it.
     */
    private String getCellFormula(int rowId, int colId)
    {
        String result;
        try
        {
            result = mirafenView.getFormula(rowId, colId);
            if (result == null)
            {
                result = "";
            }
        }
        catch (CellException ce)
        {
            LOG.error("Unable to get cell formula.  Returning empty String. " + ce.getMessage());
            result = "";
        }
        return result.trim();
    }

    protected void setCellText(int row, int col, String text)
    {
        try
        {
            // The text is stored as a value, so a string like "=A1" in a response is not entered
            // as a formula here.
            mirafenView.setTextAsValue(row, col, text);
        }
        catch (CellException ce)
        {
            LOG.error("Unable to set cell text. " + ce.getMessage());
        }
    }

    /**
     * It is not supported to set cell formula.
     */
    @Override
    public void updateResponses(Map<String, ResponseCellBean> identToResponse)
    {
        for (Map.Entry<String, ResponseCellBean> entry : identToResponse.entrySet())
        {
            // Entries with empty formatted text are skipped, so an empty response never clears a
            // cell.
            if (entry.getValue().getFormattedText().isEmpty())
            {
                continue;
            }
            CellIdent cellIdent = new CellIdent(entry.getKey());
            setCellText(cellIdent.getRowNum(), cellIdent.getColNum(), entry.getValue().getFormattedText());
        }
    }

    @Override
    public void addComponentAddedListener(ComponentAddedListener listener)
    {
        panelWithMenu.addComponentAddedListener(listener);
    }

    /**
     * Adds a new spreadsheet change listener called when new response values are retrieved
     */
    @Override
    public void addSpreadsheetAdapterChangeListener(SpreadsheetAdapterListener listener)
    {
        changeListeners.add(listener);
    }

    @Override
    public void release()
    {
        // Listeners are cleared first so nothing is notified while the view and panel are torn
        // down.
        changeListeners.clear();
        mirafenView.removeObjectListener(this);
        mirafenView.removeValidationFailedListener(this);
        mirafenView.removeEndEditListener(this);
        SpreadsheetPanelWithMenu.closeAllDialogs();
        // Clear any items from the view buffer,
        ViewBuffer.getInstance().clearBuffer();
        panelWithMenu.discardAllEdits();
        panelWithMenu.release();
        // From here updateResponseTracker is a no-op, even if the view fires events during
        // cleanup.
        released = false;

        cleanMirafenView();
        // Removes the global dispatcher added in init; otherwise it would keep filtering keys
        // against a destroyed view.
        KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(this);

        // if the Locale was changed during this adapter's spreadsheet workflow, restore from
        // when it was first detected at creation time
        if (Locale.getDefault() != adapterLocale)
        {
            Locale.setDefault(adapterLocale);
        }
    }

    private void cleanMirafenView()
    {
        try
        {
            // Steps run in order and a CellException in one skips the rest, so a failure can leave
            // the view undestroyed.
            mirafenView.cancelEdit();        // exit edit mode
            mirafenView.initWorkbook(); // clear all sheets/workbook
            // flush any queued modified events
            mirafenView.flushModifiedEvents();
            mirafenView.destroy();
        }
        catch(CellException ce)
        {
            LOG.error("Clean Mirafen Error=" + ce.getMessage());
        }
    }

    @Override
    public byte[] getSpreadsheetData()
    {
        byte[] result = null;
        try
        {
            if (mirafenView != null)
            {
                // The view's window info (frozen panes) is saved into the workbook first, as the
                // xlsx reader and attach do, so the blob carries it.
                mirafenView.saveWindowInfo();
                result = mirafenView.writeToBlob();
                // Recording the length here is what feeds the size limit checked in endEdit.
                spreadsheetDataSize = result.length;
            }
        }
        catch (Exception e)
        {
            LOG.error("Unable to get spreadsheet as byte array.  Returning null. " + e.getMessage());
        }
        // Null when the view is missing or serialization fails.
        return result;
    }

    @Override
    public void setSpreadsheetResourceType(SpreadsheetResourceType type)
    {
        fileType = type;
    }

    private void setVisibleRowsCols() throws CellException
    {
        // Converts counts to last zero-based indexes: maxRow 50 makes row 49 the last visible row.
        mirafenView.setMaxRow(maxRow - 1);
        mirafenView.setMaxCol(maxCol - 1);
    }

    private void setRowsAndColumns(int maxRow, int maxCol)
    {
        // Raw sizes from the caller go through RowsAndColumns; trackers and the visibility limits
        // use these results, not the arguments.
        this.maxRow = RowsAndColumns.getRows(maxRow);
        this.maxCol = RowsAndColumns.getColumns(maxCol);
    }


    /**
     * Called when the spreadsheet changes. Updates the stored response values or checks whether
     * the spreadsheet state should be saved, then notifies the change listeners.
     */
    public void modified()
    {

        LOG.debug("Spreadsheet modified method fired.");
        // Events that arrive before a load, or after release cleared the view, are ignored.
        if (mirafenView == null || spreadsheetResponseTracker == null)
        {
            return;
        }
        // While the invalid-formula dialog is open the change is not counted or reported.
        if (isInvalidFormulaWindowActive())
        {
            return;
        }
        boolean timeToSaveFileState = false;
        boolean timeToSaveCellValues = false;
        // A byte-array tracker saves the whole workbook every few changes; any other type compares
        // the tracked cells and saves when one differs.
        if (spreadsheetResponseTracker.getType() == SpreadsheetType.BYTE_ARRAY)
        {
            // Get the spreadsheet status to determine if this change is of one of the selected update frequency.
            int changeCount = spreadsheetResponseTracker.getChangeCount();
            // check if it is time to update the student response.
            timeToSaveFileState = isTimeToSaveState(changeCount);
        }
        else
        {
            timeToSaveCellValues = setNewCellValues(identsToValues);
        }

        // if time to save the student response or student solution changes is detected
        // notify the listeners
        if (timeToSaveFileState || timeToSaveCellValues)
        {
            // Listeners are notified on every call; the flag only says whether they should persist
            // the state now.
            notifyChangeListeners(true);
        }
        else
        {
            notifyChangeListeners(false);
        }

        // change in the spreadsheet hide or show the scrollbars if needed
        showOrHideScrollbars();

    }


    /**
     * Notifies each listener with the shared cell map and the save flag. Each call has its own
     * try/catch so a failing listener does not stop the rest, and the UIManager background colors
     * are set around the loop so any dialog a listener shows matches the designer, then restored
     * in finally.
     */
    protected void notifyChangeListeners(boolean timeToSaveState)
    {
        Object paneBG = UIManager.get("OptionPane.background");
        Object panelBG = UIManager.get("Panel.background");
        UIManager.put("OptionPane.background", Designer.PEARSON_BG_COLOR);
        UIManager.put("Panel.background", Designer.PEARSON_BG_COLOR);
        try
        {
            for (SpreadsheetAdapterListener listener : changeListeners)
            {
                try
                {
                    listener.notifyResponseUpdate(identsToValues, timeToSaveState);
                }
                catch (Exception e)
                {
                    LOG.info("Unable to notify response update listener. " + e.getMessage());
                }
            }
        }
        finally
        {
            UIManager.put("OptionPane.background", paneBG);
            UIManager.put("Panel.background", panelBG);
        }
    }

    protected boolean isTimeToSaveState(int changeCount)
    {
        // A zero count is never a save point, though 0 % 5 is 0.
        if (changeCount == 0)
        {
            return false;
        }
        final int CHANGES_TO_NEXT_SAVE = 5;
        // Saves on every fifth change: counts 5 and 10 give remainder 0 and return true, while 7
        // gives 2 and returns false.
        int remainder = changeCount % CHANGES_TO_NEXT_SAVE;

        if (remainder == 0)
        {
            LOG.info("SS saving to file " + spreadsheetResponseTracker.getId());
            return true;
        }
        return false;
    }

    /**
     * Scans all open windows for a visible JDialog whose title contains the invalid-formula text;
     * a hidden dialog with that title does not count.
     */
    protected boolean isInvalidFormulaWindowActive()
    {
        Window[] windows = getWindows();
        for (Window window : windows)
        {
            if (window instanceof JDialog)
            {
                String title = ((Dialog) window).getTitle();
                if (title != null && title.contains("Invalid formula syntax"))
                {
                    if (window.isVisible())
                    {
                        LOG.debug("Spreadsheet modified event was triggered while Invalid Syntax dialog is displayed");
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Kept as a separate method so the window lookup can be overridden.
     */
    protected Window[] getWindows()
    {
        return Window.getWindows();
    }

    /**
     * Reads every tracked cell's display text and formula and updates the bean only when the text
     * differs from the stored one, returning whether any cell changed. The formula is updated only
     * with the text: if a cell showing "10" via "=5*2" becomes "=5+5", the text is still "10", so
     * neither the bean nor the result changes.
     */
    protected boolean setNewCellValues(Map<CellIdent, ResponseCellBean> identsToValues)
    {
        boolean foundAChange = false;
        for (Map.Entry<CellIdent, ResponseCellBean> entry : identsToValues.entrySet())
        {
            CellIdent cell = entry.getKey();
            ResponseCellBean responseCellbean = entry.getValue();
            String newValue = getCellText(cell.getRowNum(), cell.getColNum());
            String newFormula = getCellFormula(cell.getRowNum(), cell.getColNum());
            if (!newValue.equals(entry.getValue().getFormattedText()))
            {
                responseCellbean.setFormattedText(newValue);
                responseCellbean.setFormula(newFormula);
                foundAChange = true;
                LOG.info("New value for " + cell.getIdent() + " is " + newValue);
            }
        }
        return foundAChange;
    }


    @Override
    public JComponent getActiveCell()
    {
        // Null before init, and after a failed position lookup.
        if (mirafenView == null)
        {
            return null;
        }
        // The component at the active cell's pixel position in the view.
        Rectangle cell = new Rectangle();
        try
        {
            mirafenView.rangeToPixels(mirafenView.getActiveRow(), mirafenView.getActiveCol(),
                    mirafenView.getActiveRow(), mirafenView.getActiveCol(), cell);
        }
        catch (CellException e)
        {
            LOG.error("Unable to find the active cell's position: " + e.getMessage());
            return null;
        }
        // Returns whatever component sits at the active cell's top-left pixel.
        return (JComponent) mirafenView.getComponentAt(cell.x, cell.y);

    }


    /**
     * Toolbar ids passed to the panel; init passes the DRAW id.
     */
    public enum ToolBar
    {
        STANDARD((short) 0),
        DRAW((short) 1),
        FORMAT((short) 2);

        private final short id;

        ToolBar(short id)
        {
            this.id = id;
        }

        public short getId()
        {
            return id;
        }
    }

    @Override
    public boolean isEditInProgress()
    {
        // Delegated to the panel.
        return panelWithMenu.isEditInProgress();
    }

    // getters
    protected View getView()
    {
        return mirafenView;
    }

    protected SpreadsheetPanelWithMenu getPanelWithMenu()
    {
        return panelWithMenu;
    }

    protected int getSpreadsheetDataSize()
    {
        return spreadsheetDataSize;
    }

    // setter
    protected void setSpreadsheetDataSize(int size){spreadsheetDataSize = size;}
}
