package com.mirafen.dialog;

import com.mirafen.CellException;
import com.mirafen.Filter;
import com.mirafen.View;
import com.mirafen.tools.CheckBoxScrollPane;

import java.awt.Container;
import java.awt.event.ActionEvent;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

/** 
 * Dialog which allows choosing "Unique Values" to show for a Filter.
 * 
 * @see Filter
 */
public class FilterItemsDialog extends com.mirafen.Dialog {

    private final Filter filter;
    private CheckBoxScrollPane list;

    /**
     * Upper limit on the rows shown; the constructor lowers it to the number of unique values plus
     * one when the list is shorter.
     */
    private int visibleRows = 11; //will be clipped if there are less rows
    /**
     * Cleared while the dialog sets boxes itself, so actionPerformed ignores any events those
     * changes raise. It is true only between such updates.
     */
    private boolean updating = true;

    public FilterItemsDialog(View view, Filter filter) {
        super(view, "", true);

        if (filter == null) {
            throw new AssertionError();
        }
        this.filter = filter;

        // Row 0 is the "All" box, hence the +1. With 4 unique values this gives min(11, 5) = 5
        // rows; with 20 values it stays at 11.
        visibleRows = Math.min(visibleRows, filter.getNumUniqueValues() + 1);  //+1 for All 
        list = new CheckBoxScrollPane();
        list.setVisibleRows(visibleRows);
        list.addActionListener(this);

        populateList();

        // do the layout
        Container pane = getContentPane();
        com.mirafen.tools.DialogGridLayout grid = new com.mirafen.tools.DialogGridLayout();

        grid.insert(this, pane, list, 0, 0, 1, 2);
        grid.insert(this, pane, btOK, 2, 0, 1, 1, 0, 0, 0, 0, grid.getInsets(2), 2, 10);
        grid.insertHN(this, pane, btCancel, 2, 1);
    }

    @Override
    protected JComponent getFocusComponent() {
        return list;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        // Only user clicks are handled. Changes made below run with updating cleared, so they do
        // not trigger this handler again.
        if (updating && e.getSource() instanceof JCheckBox) {
            if (e.getSource() == list.getCheckBox(0)) { //the "All"-box                  
                updating = false;
                final boolean checked = list.isItemSelected(0);
                final int n = list.getItemCount();
                // Starts at 1 so the "All" box keeps the state just read from it.
                for (int i = 1; i < n; i++) {
                    list.setItemSelected(i, checked);
                }
                updating = true;
            } else { //a Value-box
                updating = false;
                syncAllItem();
                updating = true;
            }
        }
        super.actionPerformed(e);
    }

    @Override
    protected void onOK() {
        super.onOK();

        //count the selected items
        int nSelected = 0;
        int n = list.getItemCount();
        // Index 0 is "All", so the count covers only the value boxes.
        for (int i = 1; i < n; i++) {
            if (list.isItemSelected(i))
                nSelected++;
        }

        //set the show items
        int k = 0;
        int[] show = new int[nSelected];
        for (int i = 1; i < n; i++) {
            // Box i stands for unique value i-1. With boxes 1 and 3 checked, show becomes {0, 2}.
            if (list.isItemSelected(i))
                show[k++] = i - 1;
        }

        try {
            boolean all = list.isItemSelected(0);
            // A checked "All" box wins, and the show array is then not used.
            if (all)
                filter.showAll();
            else
                filter.setShowItems(show);
        } catch (CellException e) {
            // The exception is printed and not rethrown.
            e.printStackTrace();
        }
    }

    /**
     * Constructs the list from the filter.
     */
    private void populateList() {
        //add the All and items
        updating = false;

        String[] items = uniqueItems();
        for (int i = 0; i < items.length; i++) {
            list.addItem(items[i]);
            // For i = 0 ("All") this is called with -1, which only matches when the filter shows
            // everything. syncAllItem then sets that box anyway.
            list.setItemSelected(i, isFilterItemVisible(i - 1));
        }

        //update the All-check
        syncAllItem();

        list.checkLayout();
        updating = true;
    }

    /**
     * @param itemIndex index of a unique value of the filter
     * @return true if the filter shows the item
     */
    public boolean isFilterItemVisible(int itemIndex) {
        // A null or empty array means every item is shown.
        int[] show = filter.getShowItems();

        //null or 0-length means All
        if (show == null || show.length == 0)
            return true;

        //see if it's in the array
        for (int i = 0; i < show.length; i++)
            if (show[i] == itemIndex)
                return true;

        //got this far, it isn't there
        return false;
    }

    private String[] uniqueItems() {
        int n = filter.getNumUniqueValues();

        // Slot 0 holds "All", and slot i holds unique value i-1. With n = 3, the array has 4
        // entries.
        String[] ret = new String[n + 1];
        ret[0] = "All";
        for (int i = 1; i < n + 1; i++) {
            ret[i] = filter.getUniqueValue(i - 1);
        }
        return ret;
    }

    /**
     * Syncs the "All"-checkbox with the presence, or lack of, "all other" items checked.
     */
    private void syncAllItem() {
        //count selection
        int n = list.getItemCount();
        // The loop stops at the first unchecked value box, so count equals n only when every value
        // box is checked. With n = 4 and boxes 1 to 3 checked, count = 4 and "All" is checked.
        int count = 1; //counts the All item itself
        for (int i = 1; i < n; i++) { //don't need to check the all-item (0)
            if (list.isItemSelected(i))
                count++;
            else
                break;
        }

        list.setItemSelected(0, (count == n));
    }
}
