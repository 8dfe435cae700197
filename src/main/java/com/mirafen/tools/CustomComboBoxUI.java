/*
 * A combo box UI whose popup is a ComboPopup made for the owning ComboBoxBase. The owner's sample
 * panel listens to the popup's mouse and mouse-motion events.
 */
package com.mirafen.tools;

import javax.swing.plaf.basic.BasicComboBoxUI;

class CustomComboBoxUI
    extends BasicComboBoxUI {

  @Override
  protected javax.swing.plaf.basic.ComboPopup createPopup() {
    ComboPopup popup;
    popup = new ComboPopup(owner);
    popup.getAccessibleContext().setAccessibleParent(comboBox);
    popup.addMouseListener(owner.getSamplePanel());
    popup.addMouseMotionListener(owner.getSamplePanel());
    return popup;
  }

  final ComboBoxBase owner;

  CustomComboBoxUI(ComboBoxBase comboboxbase) {

    owner = comboboxbase;
  }
}
