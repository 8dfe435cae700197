package com.mirafen;

import com.mirafen.beans.ResponseCellBean;
import com.vue.exam.core.util.CellIdent;

import java.util.Map;

/**
 * A listener/handler for events from the Adapter
 */
public interface SpreadsheetAdapterListener {

    /**
     * Notifies the listener that the responses have been updated
     * @param updatedResponseBeans Map<CellIdent, ResponseCellBean>
     * @param bottomDownGridView boolean
     */
    public void notifyResponseUpdate(Map<CellIdent, ResponseCellBean> updatedResponseBeans, boolean bottomDownGridView);

    /**
     * Updates the listener that the spreadsheet has been reset
     * @param updatedResponseBeans Map<CellIdent, ResponseCellBean>
     */
    public void notifyResetSpreadsheet(Map<CellIdent, ResponseCellBean> updatedResponseBeans);

}
