package com.mirafen.spreadsheet;

import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ControlShape;
import com.mirafen.ss.FieldButtonShape;
import com.mirafen.ss.FormControlDrawing;
import com.mirafen.ss.Sheet;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeBase;
import com.mirafen.mvc.BaseView;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.TextExtent;
import com.mirafen.paint.Font;
import com.mirafen.paint.RegionRect;
import com.mirafen.util.CharBuffer;

/**
 * Defines a field check button that is linked to a logical cell value.
 */

public class FieldCheckButton extends ComboCell
{
	/**
	 * Set only through setFieldName; when it is null, paint draws the box but no text.
	 */
	private String fieldName;

	/**
	 * True for "checked"; otherwise, false.
	 */
	public boolean checked;

	// which cell we control
	int row;
	int col;

	/**
	 * @param sheet         Parent sheet
	 * @param context       Internal
	 * @param anchor        Anchor of the control.
	 */
	public FieldCheckButton(Sheet sheet, FormControlDrawing context, ShapeRegion anchor)
	{
		this(sheet, context, anchor, false);
	}

	/**
	 * @param sheet         Parent sheet
	 * @param drawing       Parent drawing
	 * @param anchor        Anchor of the control.
	 */
	public FieldCheckButton(Sheet sheet, ShapeDrawing drawing, ShapeRegion anchor, boolean deleted)
	{
		super(sheet, drawing, anchor, (short) 32763, deleted);
		((Model)getModel()).setType(2);
	}

	/**
	 * Specifies the field name associated with this control.
	 */
	public String getFieldName()
	{
		return fieldName;
	}


    /**
     * See the getFieldName property.
     */
	public void setFieldName(String newVal)
	{
		fieldName = newVal;
	}

	public void toggleState()
	{
		checked = !checked;
		try {
			m_sheet.setLogical(row, col, checked);
		} catch (CellException e) {
			checked = !checked;
		}
	}

	/**
	 * Records the linked cell and reads its logical value into checked. On a CellException,
	 * checked keeps its previous value.
	 */
	public void setCell(short nType, int nRow, int nCol)
	{
		row = nRow;
		col = nCol;
		try {
			checked = m_sheet.getLogical(row, col);
		} catch (CellException e) {

		}
	}

	public static class Controller extends ComboCell.Controller
	{
		public ComboCell.ClickerMouser createClickerMouser()
		{
			return new com.mirafen.spreadsheet.FieldCheckButton.ClickerMouser(this);
		}

		public Controller(com.mirafen.spreadsheet.FieldCheckButton.View view)
		{
			super(view);
		}
	}

	public static class ClickerMouser extends ComboCell.ClickerMouser
	{
		/**
		 * Acts on press, not release. The state and cell change first, then the client repaints,
		 * then a sheet Controller is notified, then action listeners run.
		 */
		public boolean down()
		{
			View view = (View) getView();
			BaseView client = ((ShapeBase.Adapter) view.getAdapter()).getClient().getView();
			com.mirafen.mvc.Controller controller = client.getController();
			FieldCheckButton fcFieldButton = (FieldCheckButton) view.getFieldButton().getShape();

			fcFieldButton.toggleState();
			client.invalidate();

			if (controller instanceof com.mirafen.spreadsheet.Controller)
			{
				((com.mirafen.spreadsheet.Controller) controller)
					.notifyObjClicked(new GRObject(fcFieldButton));
			}
			view.actionPerformed(getView());
			return true;
		}


		public boolean move()
		{
			return super.move();
		}

		public boolean up()
		{
			return super.up();
		}


		public boolean hit()
		{
			return super.hit();
		}


		ClickerMouser(com.mirafen.spreadsheet.FieldCheckButton.Controller controller)
		{
			super(controller);
		}
	}


	public static class View extends ComboCell.View
	{
		private CharBuffer text = new CharBuffer();
		private TextExtent extent = new TextExtent();

		public int getPaintFontColor()
		{
			return getComboBoxModel().getButtonColor();
		}


		/**
		* Tests for specified point within the rectangular view boundaries.
		* @param    x,y  The location (relative to the top left corner of the view).
		* @return    True if specified point is within the rectangular view boundaries.
		*/
		public boolean hit(int x, int y)
		{
			int nWidth = getViewRect().getWidth();
			int nHeight = getViewRect().getHeight();
			// Right and bottom edges are exclusive: in a 40x20 view, (39,19) hits and (40,0) does
			// not.
			return ((x >= 0) && (y >= 0) && (x < nWidth) && (y < nHeight));
		}

		/**
		* Paints the 3d frame, the check box with its mark and the field name.

		* @param dc              The target DeviceContextBase.
		* @param xViewRel        X coord of the view
		* @param yViewRel        Y coord of the view
		* @param width           Width of the view
		* @param height          Height of the view
		*/
		public void paint(DeviceContextBase dc, int xViewRel, int yViewRel, int width, int height)
		{
			// 3d frame
			dc.fillWithColor(xViewRel + 1, yViewRel + 1, width - 1, 1,
				67);
			// Inner edges: top and left in one color, bottom and right in another. The interior is
			// filled inside a 2-pixel inset.
			dc.fillWithColor(xViewRel + 1, yViewRel + 1, 1, height - 1,
				67);
			dc.fillWithColor(xViewRel + 1, yViewRel + height - 2, width - 2, 1,
				72);
			dc.fillWithColor(xViewRel + width - 2, yViewRel + 1, 1, height - 2,
				72);

			dc.fillWithColor(xViewRel + 2, yViewRel + 2, width - 4,
				height - 4, 2);

			// frame containing 3d
			dc.setFill(71);
			dc.frameRect(xViewRel, yViewRel, width, height);

			// 3d box
			int nWindowArrowInsetWidth = 15;
			int nWindowArrowInsetHeight = 15;
			// The 15-pixel check box shrinks to the view size, so it never spills past a smaller
			// view.
			if (nWindowArrowInsetWidth > width)
				nWindowArrowInsetWidth = width;
			if (nWindowArrowInsetHeight > height)
				nWindowArrowInsetHeight = height;

			// place at left
			int xViewRelInset = xViewRel + 2;

			// center vertically
			int yViewRelInset = yViewRel + (height - nWindowArrowInsetHeight) / 2;

			// The box sits 2 pixels from the left and is centred vertically: a height of 21 gives
			// a top offset of (21-15)/2 = 3.
			dc.paintThick3dRect(xViewRelInset, yViewRelInset,
				nWindowArrowInsetWidth, nWindowArrowInsetHeight, false, 1);

			FieldCheckButton fcFieldButton = (FieldCheckButton) getFieldButton().getShape();

			// check mark as a cross
			if (fcFieldButton.checked)
			{
				// The check mark is two diagonals spanning the whole box.
				dc.setPen(20, 3);
				dc.moveTo(xViewRelInset, yViewRelInset);
				dc.lineTo(xViewRelInset + nWindowArrowInsetWidth, yViewRelInset + nWindowArrowInsetHeight);
				dc.moveTo(xViewRelInset + nWindowArrowInsetWidth, yViewRelInset);
				dc.lineTo(xViewRelInset, yViewRelInset + nWindowArrowInsetHeight);
			}

			// text next to 3d box
			int xWindowLeftAdjust = xViewRelInset + nWindowArrowInsetWidth;
			// The text area is what remains to the right of the box, less 2 pixels. It is clamped
			// to 0 when the box fills the view.
			int nWindowWidth = width - 2 - nWindowArrowInsetWidth;
			if (nWindowWidth < 0)
				nWindowWidth = 0;
			String fieldName = fcFieldButton.getFieldName();
			if (fieldName != null)
			{
				Font font = new Font(getPaintFont());
				font.setSize((short) 200);
				dc.setFont(font);
				dc.setTextColor(getPaintFontColor());

				text.init(fieldName);

				dc.getTextExtent(text, extent);

				// The clip keeps the text right of the box and is restored afterwards, so later
				// painting is not cut.
				dc.saveClip();
				dc.setClipRect(xWindowLeftAdjust, yViewRel, nWindowWidth, height);
				RegionRect region = new RegionRect(xWindowLeftAdjust, yViewRel, xWindowLeftAdjust + nWindowWidth, yViewRel + height);
				dc.drawText(text, region, 162L);
				dc.restoreClip();
			}
		}

		protected int arrowOffset(int width)
		{
			return -1;
		}

		protected int buttonSize()
		{
			// Smallest of the width and height less kMargin, capped at getMaxSimpleSize. For
			// example, a 40x20 view gives min(38, 18, max).
			return com.mirafen.paint.IntMath.min(
				getViewRect().getWidth() - kMargin,
				getViewRect().getHeight() - kMargin,
				getMaxSimpleSize());
		}

		private FieldButtonShape getFieldButton()
		{
			// m_fcv must be a FieldButtonView, or this cast throws ClassCastException.
			return (FieldButtonShape) m_fcv;
		}

		public static int kMargin = 2;

		public View(ControlShape context)
		{
			super(context);
		}
	}
}
