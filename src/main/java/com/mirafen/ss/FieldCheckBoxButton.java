package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.drawing.ShapeBase;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.mvc.BaseController;
import com.mirafen.mvc.BaseView;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.TextExtent;
import com.mirafen.util.CharBuffer;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Shape;

import javax.swing.JCheckBox;

public class FieldCheckBoxButton extends ComboCell {

	/**
	 * Cell linked by setCell; both values are 0 until it is called.
	 */
	int row, col;

	/**
	 * UI for the control
	 */
	MyCheckBox checkBox = new MyCheckBox();

	public FieldCheckBoxButton(Sheet sheet, FormControlDrawing drawing,
			ShapeRegion rect) {
		this(sheet, drawing, rect, false);
	}

	/**
	 * @param sheet
	 *            which control is added to.
	 * @param shapeDrawing
	 *            which control is added to.
	 * @param rect
	 *            the area of the control.
	 * @param isOverhang
	 *            whether the control may overhang the cell.
	 */
	public FieldCheckBoxButton(Sheet sheet, ShapeDrawing shapeDrawing,
			ShapeRegion rect, boolean isOverhang) {
		super(sheet, shapeDrawing, rect, (short) 11, isOverhang);
		((Model) this.getModel()).setType(2);
	}

	/**
	 * @param sheet
	 *            which control is added to.
	 * @param stub
	 *            for things like source and elementId.
	 */
	public FieldCheckBoxButton(Sheet sheet, ShapeBase.Stub stub) {
		super(sheet, stub);
	}

	/**
	 * Returns 1 when the check box is selected, else 0.
	 */
	public int getValue() throws CellException {
		return checkBox.isSelected() ? 1 : 0;
	}

	/**
	 * checkbox value for the form control
	 * 
	 * @return the checkBox
	 */
	public MyCheckBox getCheckBox() {
		return checkBox;
	}

	/**
	 * set the label
	 * 
	 * @param label
	 *            the label to set
	 */
	public void setCheckBoxLabel(String label) {
		checkBox.setLabel(label);
	}

	/**
	 * Writes the toggled check state to the linked cell.
	 * 
	 */
	public void toggleState() {
		// Only the linked cell is written here; the check box keeps its state until
		// setCheckedValue or setCell changes it. A failed write is ignored and leaves the cell
		// unchanged.
		boolean flag = !checkBox.isSelected();
		try {
			m_sheet.setLogical(row, col, flag);
		} catch (CellException ce) {
		}
	}

	/**
	 * set the check value of the FcButton
	 * 
	 * @param value
	 *            true to check, false to uncheck
	 */
	public void setCheckedValue(boolean value) {
		checkBox.setSelected(value);
	}

	/**
	 * Links the check box to a cell and shows the cell's logical value.
	 */
	public void setCell(short s, int row, int col) {
		this.row = row;
		this.col = col;
		try {
			// If the cell cannot be read as a logical value, the check box keeps its previous
			// state.
			boolean value = m_sheet.getLogical(row, col);
			checkBox.setSelected(value);
		} catch (CellException e) {
		}
	}

	/**********************************************************************
	 * Controller for the FieldCheckBoxButton object
	 */
	public static class Controller extends ComboCell.Controller {

		public Controller(FieldCheckBoxButton.View pvi) {
			super(pvi);
		}

		/**
		 * {@inheritDoc}
		 */
		public ComboCell.ClickerMouser createClickerMouser() {
			return new FieldCheckBoxButton.ClickerMouser(this);
		}

	}// class Controller

	/**********************************************************************
	 * Dispatches events for FieldCheckBoxButton Objects
	 */
	public static class ClickerMouser extends ComboCell.ClickerMouser {

		/**
		 * movement handler
		 */
		public boolean move() {
			return super.move();
		}

		/**
		 * release handler
		 */
		public boolean up() {
			return super.up();
		}

		/**
		 * hit handler
		 */
		public boolean hit() {
			return super.hit();
		}

		ClickerMouser(FieldCheckBoxButton.Controller cntlr) {
			super(cntlr);
		}

		public boolean down() {
			// Focus is released from the spreadsheet view before the toggle. The drawing view is
			// then invalidated so it repaints. Only a spreadsheet Controller receives the click
			// notification.
			FieldCheckBoxButton.View checkCell = (FieldCheckBoxButton.View) getView();

			// take the focus from the spreadsheet view
			checkCell.m_fcv.m_ssView.releaseFocus();
			ShapeBase.Adapter lsvm = (ShapeBase.Adapter) checkCell
					.getAdapter();
			BaseView shapeDrawingView = lsvm.getClient().getView();
			com.mirafen.mvc.Controller svc = shapeDrawingView.getController();
			FieldButtonShape buttonHost = checkCell.getButtonHost();
			FieldCheckBoxButton cksFcButton = buttonHost.getFcFieldButton();
			cksFcButton.toggleState();
			shapeDrawingView.invalidate();
			if (svc instanceof com.mirafen.spreadsheet.Controller) {
				((com.mirafen.spreadsheet.Controller) svc).
							notifyObjClicked(new GRObject(cksFcButton));
			}
			checkCell.actionPerformed(getView());

			return true;
		}
	}// ClickerMouser

	/***************************************************************
	 * View that shows the check box over the control's shape.
	 */
	public static class View extends ComboCell.View {

		private CharBuffer validationText = new CharBuffer();

		private TextExtent paintState = new TextExtent();

		/**
		 * @param controlOwner
		 *            shape that hosts this control
		 */
		public View(ControlShape controlOwner) {
			super(controlOwner);
			// The host button's check box becomes a child component here; destroy removes it.
			add(getButtonHost().getFcFieldButton().getCheckBox(), true);
		}

		/**
		 * Coordinates are view-local. A point is inside when 0 <= x < width and 0 <= y < height,
		 * so the right and bottom edges miss.
		 */
		public boolean hit(int x, int y) {
			int width = getViewRect().getWidth();
			int height = getViewRect().getHeight();
			if ((x >= 0 && y >= 0 && x < width && y < height)) {
				return true;
			} else
				return false;
		}//hit()

		/**
		 * Places the check box over the shape, clipped to the client area.
		 */
		public void paint(DeviceContextBase p, int x, int y, int clientWidth, int clientHeight) {

			FieldButtonShape jj = this.getButtonHost();

			FieldCheckBoxButton fcb = jj.getFcFieldButton();
			MyCheckBox cb = fcb.getCheckBox();

			IntRect rc = jj.getClientPainterRect();
			this.getPainter();
			// The clip is the painter's client rectangle. The box is inset by 1 pixel on each
			// side: a 20x10 shape gives an 18x8 box at (left+1, top+1).
			cb.setBoundsClip(rc.left, rc.top, rc.getWidth(), rc.getHeight());

			IntRect obRect = jj.getRC();

			cb.setBounds(obRect.left + 1, obRect.top + 1, obRect.getWidth() - 2, obRect.getHeight() - 2);

			ShapeBase.Adapter lsvm = (ShapeBase.Adapter) ((View) jj.getView()).getAdapter();
		}// paint

		/**
		 * Detaches the check box.
		 */
		public void destroy() {
			// Returns quietly when the host or its button is already gone, so destroy can run more
			// than once.
			FieldButtonShape jj = this.getButtonHost();
			// check in case the control has already been destroyed.
			if (jj == null) {
				return;
			}
			FieldCheckBoxButton fcFieldButton = jj.getFcFieldButton();
			if (fcFieldButton == null) {
				return;
			}
			remove(fcFieldButton.getCheckBox(), true);
		}// destroy()

		/**
		 * Get the shape that hosts the check box
		 * 
		 * @return the host shape.
		 */
		private FieldButtonShape getButtonHost() {
			return (FieldButtonShape) m_fcv;
		}

	}// View

	/**
	 * Check box that paints only inside its clip bounds.
	 * 
	 */
	public class MyCheckBox extends JCheckBox {

		/**
		 * MyCheckBox is an inner class, so clipBounds belongs to the enclosing
		 * FieldCheckBoxButton.
		 */
		public void paint(Graphics g) {
			// With no clip set, the box paints normally. An empty clip or no overlap paints
			// nothing. The clip is moved into the box's own coordinates, so bounds at (100,50) and
			// clip at (90,60) give a clip origin of (-10,10). The earlier clip is restored
			// afterwards.
			if (clipBounds == null) {
				super.paint(g);
			} else if (clipBounds.width > 0 && clipBounds.height > 0) {
				Shape oldClip = null;
				java.awt.Rectangle bounds = getBounds();
				if (bounds.intersects(clipBounds)) {
					if (!bounds.intersection(clipBounds).equals(bounds)) {
						// clip need be set
						oldClip = g.getClip();
						g.clipRect(clipBounds.x - bounds.x, clipBounds.y
								- bounds.y, clipBounds.width, clipBounds.height);
					}
					super.paint(g);
					if (oldClip != null) {
						g.setClip(oldClip);
					}
				}
			} else {
				// totally clipped, don't paint
			}

		}

		/**
		 * set bounds clip
		 * 
		 * @param x
		 * @param y
		 * @param width
		 * @param height
		 */
		public void setBoundsClip(int x, int y, int width, int height) {
			// One Rectangle is created on first use and then reused.
			if (clipBounds == null) {
				clipBounds = new Rectangle();
			}
			clipBounds.setBounds(x, y, width, height);
		}

	}

	/**
	 * used to create the checkBox clip used in Paint and SetBoundsClip
	 */
	private transient Rectangle clipBounds;

}// FieldCheckBoxButton
