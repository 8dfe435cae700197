/*
 * Implements SSViewFactory over ViewFactoryBase with stub hooks, so requests for a combo popup, an
 * image or shape adapter, a chart listener, or edit-bar and in-cell text areas all come back as
 * null.
 */
package com.mirafen.ss;

import ui.TextAreaHost;

import app.chart.ChartViewListener;
import app.peer.EditBarTextArea;
import com.mirafen.spreadsheet.EditBar;

import com.mirafen.drawing.ImageDrawable;
import com.mirafen.drawing.ShapeGeometry;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.mvc.EditorData;
import com.mirafen.mvc.ViewFactoryBase;
import com.mirafen.paint.IntRect;

import java.nio.ByteBuffer;

/**
 * Every factory method returns null, so this class supplies none of these view components.
 */
public class DefaultSheetHooks extends ViewFactoryBase implements SSViewFactory
{

	public ListSelectionAdjuster createComboBoxPopup(ComboCell.View view)
	{
		return null;
	}

	public ImageDrawable createImageAdapter(ByteBuffer bb, int imageType)
	{
		// The buffer and image type are not read, so no image is decoded.
		return null;
	}

	public ShapeGeometry getShapeAdapter(ShapeImpl drawingObject, IntRect r)
	{
		return null;
	}

	public ChartViewListener getChartViewListener()
	{
		return null;
	}

	public EditBarTextArea createEditBarTextArea(EditBar editbar)
	{
		return null;
	}

	public TextAreaHost createInCellTextArea(SSView ev, EditorData context, int column, boolean multiline)
	{
		// The view, editor context, column and multiline flag are ignored.
		return null;
	}
}
