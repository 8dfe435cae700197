package com.mirafen.designer;

import com.mirafen.CellException;
import com.mirafen.ModifiedEvent;
import com.mirafen.SpreadsheetAdapter;
import com.mirafen.View;
import com.mirafen.ss.Sheet;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Rectangle;

import org.apache.log4j.Logger;

/**
 * Extend MiraFen Designer Panel to provide automatic showing and hiding
 * of scroll bars.
 */
public class PVDesignerPanel extends DesignerPanel {

    private static final Logger LOG = Logger.getLogger(PVDesignerPanel.class);
    
    private SpreadsheetAdapterMirafen adapter;
    
    /**
     * New designer panel. 
     * 
     * @param view view
     * @param isApplication isApplication
     * @param spreadsheetAdapter adapter
     */
    PVDesignerPanel(View view, boolean isApplication,
            SpreadsheetAdapter spreadsheetAdapter) {
        super(view, isApplication, spreadsheetAdapter);
    }

    /**
     * Set scroll bar visibility status before layout. 
     */
    public void doLayout() {
        // Visibility is settled before the superclass lays out the children, so that layout uses
        // the updated scroll bar settings.
        showOrHideScrollbars();
        super.doLayout();
    }

    /**
     * Return the preferred size. Can not alter sheet so depend on MiraFen to 
     * provide this information.
     * 
     * @return dimension for DesignerPanel
     */
    public java.awt.Dimension getPreferredSize() {
        return super.getView().getPreferredSize();
    }
    
    /**
     * Values on the sheet have been changed, which might cause a response
     * to be tracked. 
     */
    public void modified(ModifiedEvent modifiedEvent) {
        super.modified(modifiedEvent);
        // The adapter is null until setAdapter is called, and until then only the superclass
        // handles the change.
        if (adapter!=null) {
            adapter.updateResponseTracker();
            adapter.modified();
        }
    }
    
    /**
     * Show or hide scroll bars depending on sheet contents. 
     */
    public void showOrHideScrollbars() {
        
        View  mirafenView = super.getView();
        
        try {
            // Before the panel is added to a container the parent is null; the resulting exception
            // is caught below and logged, and the scroll bar settings stay unchanged.
            Container parent = this.getParent();
            java.awt.Rectangle dim = parent.getBounds();
            float width = dim.width;
            
            // The available height excludes the height of sbar.
            float height = dim.height - sbar.getBounds().height;
            
            mirafenView.setColWidthUnits((short)1);
            
            Sheet sheet = mirafenView.getSelSheet();
            
            //set the scroll bars
            doCalculations(mirafenView, width, height, sheet);
            
        } catch (Exception e) {
            LOG.error("Unable to determine whether or not to show " +
                     "scrollbars " + e.getMessage());
        }
    }

    /**
     * Do the work to determine if scrollbars should be shown. 
     * 
     * @param mirafenView view
     * @param width width
     * @param height height
     * @param sheet sheet
     * @throws CellException
     */
    protected void doCalculations(View mirafenView, float width,
            float height, Sheet sheet) throws CellException {
        //determine whether the horizontal scroll bar should be shown
        int numCols = sheet.getLastCol();
        // With the inclusive loop below, indices 0 through lastCol+1 are summed, one column beyond
        // the last used one.
        numCols = numCols + 1;
        float collWidth = 0;
        for (int i = 0; i <= numCols; i++) {
            collWidth += mirafenView.getColWidth(i);
        }
        // Example: a total of 3000 at view scale 150 gives 3000 / 15 * 1.5 = 300, plus 50 = 350,
        // so the bar shows when the width is below 350.
        collWidth = collWidth / 15;
        collWidth = collWidth * (mirafenView.getViewScale() / 100.0F);
        collWidth += 50;
        if (width < collWidth) {
            mirafenView.setShowHScrollBar((short)1);
        } else {
            mirafenView.setShowHScrollBar((short)0);
        }
        
        //determine whether the vertical scroll bar should be shown
        int numRows = sheet.getRowCount();
        // As with columns, the inclusive loop sums row indices 0 through rowCount+1.
        numRows = numRows + 1;
        float rowHeight = 0;
        for (int i = 0; i <= numRows; i++) {
            rowHeight += mirafenView.getRowHeight(i);
        }
        rowHeight = rowHeight / 15;
        rowHeight = rowHeight * (mirafenView.getViewScale() / 100.0F);
        // Rows add a margin of 100, where columns add 50.
        rowHeight += 100;
        if (height < rowHeight) {
            mirafenView.setShowVScrollBar((short)1);
        } else {
            mirafenView.setShowVScrollBar((short)0);
        }
    }
    
    public void setAdapter (SpreadsheetAdapterMirafen adapter) {
        this.adapter = adapter;
    }
}
