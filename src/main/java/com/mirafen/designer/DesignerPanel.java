package com.mirafen.designer;

import com.mirafen.CellException;
import com.mirafen.ModifiedEvent;
import com.mirafen.ModifiedListener;
import com.mirafen.SpreadsheetAdapter;
import com.mirafen.SpreadsheetEvent;
import com.mirafen.SpreadsheetEventListener;
import com.mirafen.SpreadsheetEventType;
import com.mirafen.View;
import com.mirafen.mvc.UndoAdapter;
import com.mirafen.mvc.UndoableEdit;
import com.mirafen.tools.ToolbarStd;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JToolBar;

/**
 * The designer: the spreadsheet view with its toolbars above it and a status bar below it. It is
 * the undo adapter of the view's controller, so the edits that the view fires are kept here and
 * undone and redone from here; every undo, redo and reset is announced to the
 * SpreadsheetEventListeners.
 */
public class DesignerPanel extends JPanel implements ModifiedListener, UndoAdapter, ActionListener {

    /** Toolbar ids, as setToolbarVisible takes them; 3 is the status bar. */
    public static final short STANDARD = 0, DRAW = 1, FORMAT = 2, STATUS = 3;

    private final View view;
    protected final boolean isApplication;
    protected final SpreadsheetAdapter spreadsheetAdapter;

    /** The toolbars by id: standard, drawing, formatting. */
    protected final JToolBar[] toolbars = new JToolBar[3];
    /** The status bar: the active cell of the view. */
    protected final JLabel sbar = new JLabel(" ");

    private final Deque<UndoableEdit> undoEdits = new ArrayDeque<>();
    private final Deque<UndoableEdit> redoEdits = new ArrayDeque<>();
    private final List<SpreadsheetEventListener> spreadsheetEventListeners = new ArrayList<>();
    /** The file that the workbook was opened from or last saved to, where Save writes it. */
    private String fileName;

    private JButton btNew, btOpen, btSave, btPrint, btCut, btCopy, btPaste, btUndo, btRedo, btReset;

    public DesignerPanel(View view, boolean isApplication, SpreadsheetAdapter spreadsheetAdapter) {
        this.view = view;
        this.isApplication = isApplication;
        this.spreadsheetAdapter = spreadsheetAdapter;

        toolbars[STANDARD] = new ToolbarStd(view);
        btNew = button(toolbars[STANDARD], "New");
        btOpen = button(toolbars[STANDARD], "Open");
        btSave = button(toolbars[STANDARD], "Save");
        btPrint = button(toolbars[STANDARD], "Print");
        btCut = button(toolbars[STANDARD], "Cut");
        btCopy = button(toolbars[STANDARD], "Copy");
        btPaste = button(toolbars[STANDARD], "Paste");
        toolbars[DRAW] = new JToolBar();
        btUndo = button(toolbars[DRAW], "Undo");
        btRedo = button(toolbars[DRAW], "Redo");
        btReset = button(toolbars[DRAW], "Reset");
        toolbars[FORMAT] = new JToolBar();
        button(toolbars[FORMAT], "Bold");
        button(toolbars[FORMAT], "Italic");
        button(toolbars[FORMAT], "Underline");

        JPanel bars = new JPanel();
        bars.setLayout(new BoxLayout(bars, BoxLayout.Y_AXIS));
        for (JToolBar bar : toolbars) {
            bar.setFloatable(false);
            bar.setAlignmentX(Component.LEFT_ALIGNMENT);
            // An application starts with the standard and formatting toolbars; an embedded
            // designer starts with none and shows the ones its host asks for.
            bar.setVisible(isApplication && bar != toolbars[DRAW]);
            bars.add(bar);
        }
        sbar.setVisible(isApplication);

        setLayout(new BorderLayout());
        // The view comes first, so that the first text component of the panel is its edit bar's
        // (the adapter's setInputEnabled looks it up so).
        add(view, BorderLayout.CENTER);
        add(bars, BorderLayout.NORTH);
        add(sbar, BorderLayout.SOUTH);

        view.getController().setUndoAdapter(this);
        view.addModifiedListener(this);
        undoUpdate();
    }

    private JButton button(JToolBar bar, String text) {
        JButton button = new JButton(text);
        button.setFocusable(true);
        button.addActionListener(this);
        bar.add(button);
        return button;
    }

    public View getView() {
        return view;
    }

    /** Toolbar buttons: the same calls as the menu items of the same names. */
    public void actionPerformed(ActionEvent e) {
        Object src = e.getSource();
        String text = ((JButton) src).getText();
        try {
            if (src == btNew) {
                fileNew();
            } else if (src == btOpen) {
                fileOpen();
            } else if (src == btSave) {
                fileSave(false);
            } else if (src == btPrint) {
                view.filePrint(true);
            } else if (src == btCut) {
                view.editCut();
            } else if (src == btCopy) {
                view.editCopy();
            } else if (src == btPaste) {
                view.editPaste();
            } else if (src == btUndo) {
                view.cancelEdit();
                undo();
                undoUpdate();
            } else if (src == btRedo) {
                redo();
                undoUpdate();
            } else if (src == btReset) {
                fireSpreadsheetEvent(SpreadsheetEventType.RESET);
            } else if ("Bold".equals(text) || "Italic".equals(text) || "Underline".equals(text)) {
                if (!view.isEnableProtection()) {
                    com.mirafen.CellFormat format = view.getCellFormat();
                    if ("Bold".equals(text)) {
                        format.setFontBold(!format.isFontBold());
                    } else if ("Italic".equals(text)) {
                        format.setFontItalic(!format.isFontItalic());
                    } else {
                        format.setFontUnderline(format.getFontUnderline() == 0 ? (short) 1 : (short) 0);
                    }
                    view.setCellFormat(format);
                }
            }
        } catch (Throwable t) {
            view.messageBox(t.getMessage(), null, (short) 1);
        }
        view.requestFocus();
    }

    /** Shows the toolbar of the id if it is hidden and hides it if it is shown; 3 is the status bar. */
    public void setToolbarVisible(short id) {
        Component bar = id == STATUS ? sbar : id >= 0 && id < toolbars.length ? toolbars[id] : null;
        if (bar != null) {
            bar.setVisible(!bar.isVisible());
            revalidate();
            repaint();
        }
    }

    /** The buttons of the toolbars that are shown, in toolbar order, for focus traversal. */
    public List<Component> getToolbarFocusableComponents() {
        List<Component> list = new ArrayList<>();
        for (JToolBar bar : toolbars) {
            if (bar.isVisible()) {
                for (Component c : bar.getComponents()) {
                    if (c.isFocusable() && c.isEnabled()) {
                        list.add(c);
                    }
                }
            }
        }
        return list;
    }

    /** The status bar follows the active cell. */
    public void modified(ModifiedEvent modifiedEvent) {
        updateStatus();
    }

    protected void updateStatus() {
        try {
            sbar.setText(view.formatRCNr(view.getActiveRow(), view.getActiveCol(), false));
        } catch (CellException e) {
            sbar.setText(" ");
        }
    }

    /** A new empty workbook; the edits of the old one are forgotten. */
    public void fileNew() throws Exception {
        view.initWorkbook();
        fileName = null;
        discardAllEdits();
    }

    /** Reads a workbook chosen by the user: .xlsx files as such, others as xls. */
    public void fileOpen() throws Exception {
        JFileChooser chooser = new JFileChooser();
        if (chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
            return;
        }
        String path = chooser.getSelectedFile().getPath();
        if (path.toLowerCase().endsWith(".xlsx")) {
            view.readXLSX(path);
        } else {
            view.read(path);
        }
        fileName = path;
        discardAllEdits();
    }

    /**
     * Writes the workbook to its file, or, with saveAs or without a file name yet, to a file the
     * user chooses.
     */
    public void fileSave(boolean saveAs) throws Exception {
        String path = fileName != null ? fileName : view.getFileName();
        if (saveAs || path == null || path.length() == 0) {
            JFileChooser chooser = new JFileChooser();
            if (path != null && path.length() > 0) {
                chooser.setSelectedFile(new File(path));
            }
            if (chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
                return;
            }
            path = chooser.getSelectedFile().getPath();
        }
        if (path.toLowerCase().endsWith(".xlsx")) {
            view.writeXLSX(path);
        } else {
            view.write(path);
        }
        fileName = path;
    }

    /** Undoes the last edit, if any, and announces it. */
    public void undo() {
        UndoableEdit edit = undoEdits.pollLast();
        if (edit != null) {
            edit.undo();
            redoEdits.addLast(edit);
            fireSpreadsheetEvent(SpreadsheetEventType.UNDO);
        }
    }

    /** Redoes the last undone edit, if any, and announces it. */
    public void redo() {
        UndoableEdit edit = redoEdits.pollLast();
        if (edit != null) {
            edit.redo();
            undoEdits.addLast(edit);
            fireSpreadsheetEvent(SpreadsheetEventType.REDO);
        }
    }

    public boolean canUndo() {
        return !undoEdits.isEmpty();
    }

    public boolean canRedo() {
        return !redoEdits.isEmpty();
    }

    /** Enables the undo and redo buttons as there is something to undo or redo. */
    public void undoUpdate() {
        btUndo.setEnabled(canUndo());
        btRedo.setEnabled(canRedo());
    }

    public void discardAllEdits() {
        for (UndoableEdit edit : undoEdits) {
            edit.die();
        }
        for (UndoableEdit edit : redoEdits) {
            edit.die();
        }
        undoEdits.clear();
        redoEdits.clear();
        undoUpdate();
    }

    /** A new edit of the view: it can be undone, and what was undone before can't be redone. */
    public void addEdit(UndoableEdit edit) {
        undoEdits.addLast(edit);
        for (UndoableEdit undone : redoEdits) {
            undone.die();
        }
        redoEdits.clear();
        undoUpdate();
    }

    public void clearUndoableEdits() {
        discardAllEdits();
    }

    /** Lays the panel out again so the view shows or hides its scroll bars for its new size. */
    public void showOrHideScrollbars() {
        view.revalidate();
    }

    public void addSpreadsheetEventListener(SpreadsheetEventListener listener) {
        spreadsheetEventListeners.add(listener);
    }

    public void removeSpreadsheetEventListener(SpreadsheetEventListener listener) {
        spreadsheetEventListeners.remove(listener);
    }

    protected void fireSpreadsheetEvent(SpreadsheetEventType type) {
        SpreadsheetEvent event = new SpreadsheetEvent(this, type);
        for (SpreadsheetEventListener listener : new ArrayList<>(spreadsheetEventListeners)) {
            listener.processEvent(event);
        }
    }
}
