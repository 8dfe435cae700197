package com.mirafen.tools;

import javax.swing.plaf.basic.BasicComboPopup;

/** The list popup of a {@link ComboBoxBase}, made by its {@link CustomComboBoxUI}. */
class ComboPopup extends BasicComboPopup {

  ComboPopup(ComboBoxBase owner) {
    super(owner);
  }
}
