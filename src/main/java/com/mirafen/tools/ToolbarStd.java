package com.mirafen.tools;

import com.mirafen.View;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JToolBar;

/**
 * The designer's standard toolbar. Besides the buttons that the designer adds, it holds the zoom
 * box: its percentages stay sorted by value, a percentage typed in joins them, and picking one sets
 * the view's scale.
 */
public class ToolbarStd extends JToolBar implements ActionListener {

    private final View view;
    private final DefaultComboBoxModel<String> zoomModel = new DefaultComboBoxModel<>();
    private final JComboBox<String> zoom = new JComboBox<>(zoomModel);
    private final PercentStringComparator comparator = new PercentStringComparator(this);
    /** Set while the box is changed from here, whose own action events are then ignored. */
    private boolean updating;

    public ToolbarStd(View view) {
        this.view = view;
        for (String percent : new String[] {"200%", "150%", "100%", "75%", "50%", "25%"}) {
            addZoom(percent);
        }
        zoom.setEditable(true);
        zoom.setSelectedItem(view.getViewScale() + "%");
        zoom.addActionListener(this);
        add(zoom);
    }

    /** Puts the percentage in its place by value, unless it is there already. */
    void addZoom(String percent) {
        int i = 0;
        while (i < zoomModel.getSize()) {
            int c = comparator.compare(percent, zoomModel.getElementAt(i));
            if (c == 0) {
                return;
            }
            if (c < 0) {
                break;
            }
            i++;
        }
        zoomModel.insertElementAt(percent, i);
    }

    public JComboBox<String> getZoomBox() {
        return zoom;
    }

    /** A percentage picked or typed ("80" or "80%") becomes the view's scale. */
    public void actionPerformed(ActionEvent e) {
        if (updating) {
            return;
        }
        String text = String.valueOf(zoom.getSelectedItem()).trim();
        if (!text.endsWith("%")) {
            text = text + "%";
        }
        updating = true;
        try {
            int scale = Integer.parseInt(text.substring(0, text.length() - 1).trim());
            view.setViewScale(scale);
            addZoom(scale + "%");
            zoom.setSelectedItem(scale + "%");
        } catch (Exception ex) {
            zoom.setSelectedItem(view.getViewScale() + "%");
        } finally {
            updating = false;
        }
    }
}
