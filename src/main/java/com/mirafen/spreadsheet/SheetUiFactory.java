/*
 * Extends DrawingUiFactory with factory methods for spreadsheet UI parts: a combo box popup,
 * edit-bar and in-cell text areas, and a chart view listener.
 */
package com.mirafen.spreadsheet;

import chart.ChartViewListener;
import com.mirafen.drawing.DrawingUiFactory;
import com.mirafen.mvc.ViewRegion;
import ui.TextAreaHost;
import app.peer.EditBarTextArea;

public interface SheetUiFactory extends DrawingUiFactory
{
	public com.mirafen.ss.ListSelectionAdjuster createComboBoxPopup(com.mirafen.ss.ComboCell.View view);
	public EditBarTextArea createEditBarTextArea(EditBar editBar);
	public TextAreaHost createInCellTextArea(com.mirafen.ss.SSView v, com.mirafen.mvc.EditorData rView, int cRow, boolean rightToLeftOrientation);
	public ChartViewListener getChartViewListener();
}
