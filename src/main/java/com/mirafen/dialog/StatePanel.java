package com.mirafen.dialog;

import javax.swing.JPanel;

/**
 * The panel of a dialog page whose buttons (PVStatePanelButton) keep a reference to it, so that
 * their handlers reach the page they belong to.
 */
public class StatePanel extends JPanel {
}
