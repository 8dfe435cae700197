package com.mirafen.ss;

import ui.InCellTextArea;

import com.mirafen.drawing.ImageDrawable;
import com.mirafen.drawing.ShapeGeometry;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.mvc.CellEditContext;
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

	public ImageDrawable createImageAdapter(ByteBuffer bb, ImageTypes.ImageType imageType)
	{
		return null;
	}

	public ShapeGeometry getShapeAdapter(ShapeImpl drawingObject, IntRect r)
	{
		return null;
	}

	public Chart.ChartViewListener getChartViewListener()
	{
		return null;
	}

	public TextAreas.EditBarTextArea createEditBarTextArea(EditBar editbar)
	{
		return null;
	}

	public InCellTextArea createInCellTextArea(SSView ev, CellEditContext context, int column, boolean multiline)
	{
		return null;
	}
}
