/*
 * Edits only the first selected drawing object, calling GRObject setters directly in apply. Every
 * field is built whatever the mask, but only tabs whose bit is set are added, and apply writes
 * only those, so fields on hidden tabs never touch the object. The text bit is cleared for
 * anything but a text box before pages is stored. That keeps both the constructor and apply from
 * calling getText or setText on such an object.
 */
package com.mirafen.dialog;

import com.mirafen.GRObject;
import com.mirafen.GRObjectPos;
import com.mirafen.View;

import java.awt.Color;
import java.awt.Component;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JColorChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;

/**
 * Format / Object: the first selected drawing object. The pages are chosen by the bits of the
 * mask: 1 name, 2 text, 4 line, 8 position, 16 visibility.
 */
public class FormatObjectDlg extends BaseDialog {

    private final int pages;
    private final GRObject object;
    private final JTextField name, text, lineWeight, x1, y1, x2, y2;
    private final JButton lineColor = new JButton("Line color...");
    private final JCheckBox visible;
    /**
     * This stays null until a color is picked, and while it is null the object's line color is
     * left as it is.
     */
    private Color chosenLineColor;

    public FormatObjectDlg(View view, int pages) throws Exception {
        super(view, "Format Object", true);
        this.object = view.getSelectedObject(0);
        // Only a text box has a text (the others refuse getText).
        if (object.getType() != GRObject.eText) {
            pages &= ~2;
        }
        this.pages = pages;
        JTabbedPane tabs = new JTabbedPane();
        name = textField(object.getName(), 20);
        if ((pages & 1) != 0) {
            tabs.addTab("Name", page(new JLabel("Name:"), name));
        }
        // With the text bit off, the field is left empty and never read.
        text = textField((pages & 2) != 0 ? object.getText() : "", 20);
        if ((pages & 2) != 0) {
            tabs.addTab("Text", page(new JLabel("Text:"), text));
        }
        // Without the line bit, getLineWeight is not called and the field is never read.
        lineWeight = textField((pages & 4) != 0 ? String.valueOf(object.getLineWeight()) : "", 5);
        lineColor.addActionListener(this);
        if ((pages & 4) != 0) {
            tabs.addTab("Line", page(new JLabel("Weight (twips):"), lineWeight, lineColor));
        }
        GRObjectPos pos = object.getPos();
        x1 = textField(String.valueOf(pos.getX1()), 6);
        y1 = textField(String.valueOf(pos.getY1()), 6);
        x2 = textField(String.valueOf(pos.getX2()), 6);
        y2 = textField(String.valueOf(pos.getY2()), 6);
        if ((pages & 8) != 0) {
            tabs.addTab("Position", page(new JLabel("Left:"), x1, new JLabel("Top:"), y1,
                    new JLabel("Right:"), x2, new JLabel("Bottom:"), y2));
        }
        visible = new JCheckBox("Visible", object.isVisible());
        if ((pages & 16) != 0) {
            tabs.addTab("Properties", page(visible));
        }
        grid.insert(this, getContentPane(), tabs, 0, 0, 1, 3);
        addButtons(1);
    }

    private static JPanel page(Component... comps) {
        JPanel panel = new JPanel(new GridLayout(0, 1));
        for (Component c : comps) {
            panel.add(c);
        }
        return panel;
    }

    public void actionPerformed(ActionEvent evt) {
        if (evt.getSource() == lineColor) {
            Color c = JColorChooser.showDialog(this, "Line Color", chosenLineColor);
            if (c != null) chosenLineColor = c;
            return;
        }
        super.actionPerformed(evt);
    }

    protected void apply() throws Exception {
        if ((pages & 1) != 0) {
            object.setName(name.getText());
        }
        if ((pages & 2) != 0) {
            object.setText(text.getText());
        }
        if ((pages & 4) != 0) {
            // The weight is truncated to whole twips, so 12.7 becomes 12.
            object.setLineWeight((int) parseNumber(lineWeight.getText()));
            if (chosenLineColor != null) {
                object.setLineColor(View.color2RGB(chosenLineColor));
            }
        }
        if ((pages & 8) != 0) {
            // All four edges are set in one call, in the order left, top, right, bottom.
            object.setPos(parseNumber(x1.getText()), parseNumber(y1.getText()), parseNumber(x2.getText()),
                    parseNumber(y2.getText()));
        }
        if ((pages & 16) != 0) {
            object.setVisible(visible.isSelected());
        }
    }
}
