/*
 * Keeps the last match in found, a FindReplaceInfo from the view that chains searches: a null
 * value starts with findFirst, and otherwise findNext continues from it. Close is the base cancel
 * button moved beside the search buttons, and Find Next is the default button, so Enter searches.
 * Each action reads the text and flags afresh. Errors from the view are shown in a message box
 * instead of being passed on.
 */
package com.mirafen.dialog;

import com.mirafen.View;
import com.mirafen.spreadsheet.FindReplaceInfo;

import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

/**
 * Edit / Find and Replace: Find Next finds the next cell of the selection that holds the text
 * and makes it the active cell; Replace replaces it in the cell found and finds the next; Replace
 * All replaces it everywhere in the selection.
 */
public class FindReplaceDlg extends BaseDialog {

    private final JTextField find;
    private final JTextField replace;
    private final JCheckBox matchCase = new JCheckBox("Match case");
    private final JCheckBox entireCells = new JCheckBox("Match entire cell contents");
    private final JCheckBox byColumns = new JCheckBox("Search by columns");
    private final JCheckBox inFormulas = new JCheckBox("Look in formulas");
    private final JButton btFindNext = new JButton("Find Next");
    private final JButton btReplace = new JButton("Replace");
    private final JButton btReplaceAll = new JButton("Replace All");
    private final JLabel status = new JLabel(" ");
    /**
     * This is null before the first search and after Replace All or a failed search; otherwise it
     * is the cell that Replace acts on and Find Next continues from.
     */
    private FindReplaceInfo found;

    public FindReplaceDlg(View view) {
        super(view, "Find and Replace", false);
        find = textField("", 20);
        replace = textField("", 20);
        addRow("Find what:", find, 0);
        addRow("Replace with:", replace, 1);
        grid.insert(this, getContentPane(), matchCase, 1, 2);
        grid.insert(this, getContentPane(), entireCells, 1, 3);
        grid.insert(this, getContentPane(), byColumns, 1, 4);
        grid.insert(this, getContentPane(), inFormulas, 1, 5);
        grid.insert(this, getContentPane(), status, 1, 6);
        grid.insertHN(this, getContentPane(), btFindNext, 2, 0);
        grid.insertHN(this, getContentPane(), btReplace, 2, 1);
        grid.insertHN(this, getContentPane(), btReplaceAll, 2, 2);
        btCancel.setText("Close");
        grid.insertHN(this, getContentPane(), btCancel, 2, 3);
        getRootPane().setDefaultButton(btFindNext);
    }

    /**
     * Each checked box adds its bit, so Match case with Search by columns gives kMatchCase |
     * kByColumns.
     */
    int getFlags() {
        int flags = 0;
        if (matchCase.isSelected()) flags |= FindReplaceInfo.kMatchCase;
        if (entireCells.isSelected()) flags |= FindReplaceInfo.kMatchEntireCells;
        if (byColumns.isSelected()) flags |= FindReplaceInfo.kByColumns;
        if (inFormulas.isSelected()) flags |= FindReplaceInfo.kInFormulas;
        return flags;
    }

    /** Finds the next match, from the start of the selection the first time; false when none is left. */
    boolean findNext() throws Exception {
        String text = find.getText();
        // Changing the search text does not reset found, so a new text continues from the last
        // match instead of from the start.
        found = found == null ? view.findFirst(text, getFlags()) : view.findNext(text, getFlags(), found);
        if (found == null) {
            status.setText("Cannot find the data you are searching for.");
            return false;
        }
        // The match becomes the active cell and is scrolled into view.
        view.setActiveCell(found.getRow(), found.getCol());
        view.showActiveCell();
        status.setText(" ");
        return true;
    }

    public void actionPerformed(ActionEvent evt) {
        Object src = evt.getSource();
        try {
            if (src == btFindNext) {
                findNext();
                return;
            }
            if (src == btReplace) {
                // With no match yet, Replace only searches, so the first click finds and the
                // second replaces.
                if (found != null) {
                    view.replace(find.getText(), replace.getText(), getFlags(), found);
                }
                findNext();
                return;
            }
            if (src == btReplaceAll) {
                apply();
                return;
            }
        } catch (Exception e) {
            // The error is shown and the dialog stays open.
            view.messageBox(e.getMessage(), getTitle(), (short) 1);
            return;
        }
        super.actionPerformed(evt);
    }

    /** Replace All: every match of the selection. */
    protected void apply() throws Exception {
        // The search starts again from the first match, whatever Find Next reached before.
        found = view.findFirst(find.getText(), getFlags());
        if (found != null) {
            // kReplaceAll is added so that one replace call covers every match, and the info
            // passed in then reports the count.
            view.replace(find.getText(), replace.getText(), getFlags() | FindReplaceInfo.kReplaceAll, found);
            status.setText(found.getReplacedCount() + " replacement(s) made.");
        } else {
            status.setText("Cannot find the data you are searching for.");
        }
        // Clearing found makes the next Find Next start from the first match.
        found = null;
    }
}
