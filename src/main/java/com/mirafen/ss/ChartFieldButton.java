/*
 * Combo-cell control shown as a field button in a chart drawing. It paints its field name in the
 * chart label's font, with an optional arrow. getPreferredSize sizes the name plus room for the
 * arrow. View paints the frame, the text and the base arrow. Controller installs a ClickerMouser
 * that fires the view's action on mouse down, before the base handling runs. The chart is the
 * drawing's client, which must be a ChartModel.
 */
package com.mirafen.ss;

import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.TextExtent;
import com.mirafen.util.CharBuffer;

/**
 * Button for filter-control for charts.  Shows name of dataset.
 **/
public class ChartFieldButton extends ComboCell
{
	//------------------------------------------------------------------------------
    // Data members.
    //------------------------------------------------------------------------------

	private String fieldName;
	private boolean showArrow;
	
	//------------------------------------------------------------------------------
    // Accessing members.
    //------------------------------------------------------------------------------

	public app.chart.ChartModel getChart()
	{
		return (app.chart.ChartModel) m_dg.getClient();
	}

	public String getFieldName()
	{
		return (fieldName);
	}

	public void setFieldName(String fieldName)
	{
		this.fieldName = fieldName;
	}

	/** A field button in the drawing of a pivot chart, at the anchor. */
	public ChartFieldButton(Sheet sheet, com.mirafen.drawing.ShapeDrawing drawing, com.mirafen.drawing.ShapeRegion anchor)
	{
		super(sheet, drawing, anchor, (short) 20, false);
	}

	/**
	 * Width is 6 device units plus the measured name, plus the default row height in device units
	 * plus 1 when the arrow shows; height is 180% of the font height taken as twips, so height 200
	 * gives 360 twips before conversion.
	 */
	public void getPreferredSize(DeviceContextBase dc, TextExtent size)
	{
		Font font = getChart().getLabel().getFont();
		dc.setFont(font);
		
		int comboWidth = 0;

		if (showArrow)
		{
			comboWidth = dc.twips2DeviceY(m_sheet.m_rowInfo.getDefaultHeight()) + 1;
		}

		size.cx = 6 + dc.getTextExtentX(getFieldName()) + comboWidth;
		size.cy = dc.twips2DeviceY(180 * font.getHeight() / 100);
	}

	public boolean isShowArrow()
	{
		return (showArrow);
	}

	//------------------------------------------------------------------------------
    // View.
    //------------------------------------------------------------------------------

	public static class View extends ComboCell.View
	{
		private CharBuffer textBuffer = new CharBuffer();
		private TextExtent textExtent = new TextExtent();

		public static int kMargin = 2;
		
		public app.chart.ChartModel getChart()
		{
			return (getChartView().getChart());
		}

		@Override
		public Font getPaintFont()
		{
			return (getChart().getLabel().getFont());
		}
		
		public int getPaintFontColor()
		{
			return (getChart().getLabel().getFontColorIndex());
		}

		// INTERFACE.

		@Override
		public boolean hit(int x, int y)
		{
			// Half-open test in view-local coordinates: with width 50, x = 49 hits, x = 50 misses,
			// and negative values never hit.
			int xAlloc = this.getViewRect().getWidth();
			int yAlloc = this.getViewRect().getHeight();

			boolean userChanged = (x >= 0 && y >= 0 && x < xAlloc && y < yAlloc);
			return (userChanged);						 			 
		}
		
		@Override
		public void paint(DeviceContextBase dc, int x0, int y0, int xAlloc, int yAlloc)
		{
			// Frame with light top/left and dark bottom/right edges.

			dc.fillWithColor(x0+1, y0+1, xAlloc-1, 1, 67);
			dc.fillWithColor(x0+1, y0+1, 1, yAlloc-1, 67);
			dc.fillWithColor(x0+1, y0+yAlloc-2, xAlloc-2, 1, 72);
			dc.fillWithColor(x0+xAlloc-2, y0+1, 1, yAlloc-2, 72);

			dc.fillWithColor(x0+2, y0+2, xAlloc-4, yAlloc-4, 2);
			dc.setFill(71);
			dc.frameRect(x0, y0, xAlloc, yAlloc);

			// Paint the content of the cell.

			ChartFieldButton field = getChartView().getFcFieldButton();
			// The name comes from the chart view's field button, not from this view's own control;
			// a null name paints the frame only, with no text or arrow.
			String fieldName = field.getFieldName();

			if (fieldName != null)
			{
				dc.setFont(getPaintFont());
				dc.setTextColor(getPaintFontColor());
				
				textBuffer.init(fieldName);
				dc.getTextExtent(textBuffer, textExtent);

				// The clip keeps a long name inside the button and is restored before the base
				// arrow paint.
				dc.saveClip();
				dc.setClipRect(x0, y0, xAlloc, yAlloc);

				// Text starts 3 units in with a centred baseline of y0 + yAlloc/2 - cy/2 + ascent;
				// yAlloc 20, cy 14 and ascent 11 give y0 + 14.
				dc.drawText(textBuffer.getChars(), 0, textBuffer.getLength(), 
					x0+3, y0+yAlloc/2 - textExtent.cy/2 + dc.getTextAscent());

				dc.restoreClip();

				if (field.isShowArrow())
					super.paint(dc, x0, y0, xAlloc, yAlloc);
			}
		}
		
		// IMPLEMENTATION.

		protected int getScaledArrowSize(int zoom)
		{
			return (-1);
		}

		@Override
		protected int buttonSize()
		{
			// Width 30, height 18 and a base maximum of 16 give min(28, 16, 16) = 16.
			return (com.mirafen.paint.IntMath.min(getViewRect().getWidth()-kMargin,
				getViewRect().getHeight()-kMargin, getMaxSimpleSize()));
		}
		
		/**
		 * Fails with ClassCastException when m_fcv is not a ButtonChartView.
		 */
		private ButtonChartView getChartView() { return (ButtonChartView) m_fcv; }

		// CONSTRUCTION.

		public View(ControlShape control)
		{
			super(control);
		}
	}

	//------------------------------------------------------------------------------
    // Controller.
    //------------------------------------------------------------------------------

	public static class Controller extends ComboCell.Controller
	{
		@Override
		public ComboCell.ClickerMouser createClickerMouser()
		{
			return new ClickerMouser(this);
		}
		
		public Controller(View container) { super(container); }
	}

	//------------------------------------------------------------------------------
    // ClickerMouser.
    //------------------------------------------------------------------------------

	public static class ClickerMouser extends ComboCell.ClickerMouser
	{
		ClickerMouser(Controller control)
		{
			super(control);
		}

		@Override
		public boolean down()
		{
			// The view's action fires, with the view as its source, before the base press handling
			// runs.
			getView().actionPerformed(getView());
			return super.down();
		}

		@Override
		public boolean move()
		{
			return super.move();
		}

		@Override
		public boolean up()
		{
			return super.up();
		}

		@Override
		public boolean hit()
		{
			return super.hit();
		}
	}
}
