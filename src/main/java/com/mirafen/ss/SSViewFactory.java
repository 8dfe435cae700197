/*
 * Builds, beyond ShapeFactory, the sheet view's edit-bar and in-cell text areas and a combo-box
 * popup, and supplies a chart view listener.
 */
package com.mirafen.ss;

import ui.TextAreaHost;

import app.chart.ChartViewListener;
import app.peer.EditBarTextArea;
import com.mirafen.spreadsheet.EditBar;
import com.mirafen.drawing.ShapeFactory;
import com.mirafen.mvc.EditorData;

public interface SSViewFactory extends ShapeFactory {

  public EditBarTextArea createEditBarTextArea(EditBar parent);

  public TextAreaHost createInCellTextArea(SSView ownerView, EditorData nonWizData, int style, boolean loading);

  public ListSelectionAdjuster createComboBoxPopup(ComboCell.View parent);

  public ChartViewListener getChartViewListener();
}
