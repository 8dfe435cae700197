package com.mirafen;

import com.mirafen.beans.ResponseCellBean;
import com.mirafen.util.ComponentAddedListener;
import com.mirafen.util.SpreadsheetResponseTracker;
import com.mirafen.util.SpreadsheetType;

import java.io.InputStream;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

/**
 * A simple adapter interface for swing spreadsheets
 */
public interface SpreadsheetAdapter {

    /**
     * Returns the Swing component that corresponds to the Spreadsheet
     * @return JComponent
     */
    public JComponent getSpreadsheetComponent();

    /**
     * Returns the spreadsheet data
     * @return byte[]
     */
    public byte[] getSpreadsheetData();

    /**
     * Initializes the spreadsheet
     */
    public void init();

    /**
     * Releases the spreadsheet
     */
    public void release();

    /**
     * Sets the resource type of the spreadsheet
     * @param spreadsheetResourceType SpreadsheetResourceType
     */
    public void setSpreadsheetResourceType(SpreadsheetResourceType spreadsheetResourceType);

    /**
     * Initialized the spreadsheet with the given result response idents
     * @param cellIdents Set<String>
     */
    public void initResponseIdents(final Set<String> cellIdents);

    /**
     * Returns the active cell
     *
     * @return JComponent
     */
    public JComponent getActiveCell();

    /**
     * Inserts text at the active cell, or the cell passed in as a parameter
     * @param text String
     * @param currentTextCell JComponent
     * @return boolean true if the text was able to be inserted successfully
     */
    public boolean insertText(String text, JComponent currentTextCell);

    /**
     * Returns true if a cell edit is currently in progress
     * @return boolean
     */
    public boolean isEditInProgress();

    /**
     * Sets whether input is enabled
     * @param enabled boolean
     */
    public void setInputEnabled(boolean enabled);

    /**
     * Sets the zoom of the spreadsheet
     * @param zoom float
     */
    public void setZoom(float zoom);

    /**
     * Adds a SpreadsheetAdapterListener to this component
     * @param listener SpreadsheetAdapterListener
     */
    public void addSpreadsheetAdapterChangeListener(SpreadsheetAdapterListener listener);

    /**
     * Adds a ComponentAddedListener to this component
     * @param listener ComponentAddedListener
     */
    public void addComponentAddedListener(ComponentAddedListener listener);

    /**
     * Loads the spreadsheet with the given data, stream, size and type
     * @param fileName String
     * @param spreadsheetBytes byte[]
     * @param spreadsheetInputStream InputStream
     * @param width int
     * @param height int
     * @param spreadsheetType SpreadsheetType
     */
    public void loadSpreadsheet(String fileName, byte[] spreadsheetBytes, InputStream spreadsheetInputStream, int width, int height, SpreadsheetType spreadsheetType);

    /**
     * Loads the spreadsheet with the given stream, size and type
     * @param fileName String
     * @param spreadsheetInputStream InputStream
     * @param width int
     * @param height int
     * @param spreadsheetType SpreadsheetType
     */
    public void loadSpreadsheet(String fileName, InputStream spreadsheetInputStream, int width, int height, SpreadsheetType spreadsheetType);

    /**
     * Update the spreadsheet with the given responses
     * @param responseBeans Map<String, ResponseCellBean>
     */
    public void updateResponses(Map<String, ResponseCellBean> responseBeans);

    /**
     * Show or hide the scroll bars on the spreadsheet
     */
    public void showOrHideScrollbars();

    /**
     * Return the SpreadsheetResponseTracker handling this spreadsheet instance
     * @return SpreadsheetResponseTracker
     */
    public SpreadsheetResponseTracker getSpreadsheetResponseTracker();
}
