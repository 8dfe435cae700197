/*
 * Provides a worksheet drop-down: a drawing object whose Model keeps the selection in a
 * ListControl handler, while item text comes from the cell's own ItemList when that is non-empty
 * and from the handler otherwise. Each View (or the ListView variant) links itself into a singly
 * linked list headed by views, paints from the model, and gets a Controller whose ClickerMouser
 * turns clicks into View.onShow. Typing a filter character swaps in the sorted subset of items
 * starting with it and keeps the full list in itemsCache until clearFilter or showPopup restores
 * it. Copies go through sharedNewInstance and sharedCopy, which clone the model and items; views
 * and controllers refuse to be copied.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.mvc.Mouser;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.LocaleUtils;

import java.util.Arrays;
import java.util.HashMap;

/**
	A cell with a combo box.  In the 
	worksheet there is a pull down button which when pressed displays a 
	list of selections from which the user may choose.
	The list of selections can either be set explicitly or they can
	come from another range in the sheet.
*/
public class ComboCell extends SheetDrawingObject implements HitTestableShape, com.mirafen.spreadsheet.CellDecoration {

	public int linkedRow = -1;

	public int linkedCol = -1;
	
	/**
		An ComboBox view.
	*/
	public static class View extends com.mirafen.mvc.PanelLayout {
		
		/**
			Destroy this view.
		*/
		@Override
		public void destroy() {
			// Unlinks this view from the combo's list first, so later applyItems, showPopup,
			// selChanged and recalc walks no longer reach it.
			m_comboBox.removeView(this);
			super.destroy();
		}
		
		/**
			Get the combo box model.
		*/
		public ComboCell.Model getComboBoxModel() {
			return (ComboCell.Model)getModel();
		}
		
		/**
		 * Next view of the same ComboCell; addView pushes each new view at the head, so walks
		 * start from the most recently built view.
		 */
		public View m_next;
		
		public ComboCell m_comboBox;
		
		/**
		 * Hosting control shape: its rectangle gives this view's size, and its sheet view supplies
		 * the painter, focus, listener and undo adapter.
		 */
		public ControlShape m_fcv;
	
		public SelectionListener getListener() {
			return m_listener;
		}
		
		public SelectionListener m_listener;
		
		/**
		 * True while the button is drawn pressed: onShow sets it, onCancel clears it, and paint
		 * shifts the arrow one pixel right and down while it is set.
		 */
		public boolean m_bDown;

		Font paintFont;
		
		@Override
		public Palette getPalette() {
			return m_fcv.getPainter().m_view.getPalette();
		}
		
		public Font getPaintFont() {
			return paintFont;
		}
	
		public com.mirafen.paint.IntRect getViewRect() {
			return m_fcv.getRC();
		}
		
		/**
		 * For types other than 2 the whole view counts; for type 2 only the bottom-right square of
		 * side buttonSize() does, e.g. w=100, h=20, B=17 hits for x in [83,100) and y in [3,20).
		 */
		public boolean hit(int x, int y) {
			int w = getViewRect().getWidth();
			int h = getViewRect().getHeight();
			if (getComboBoxModel().getType() != 2)
				return
					x >= 0 &&
					y >= 0 &&
					x < w &&
					y < h;

			int B = buttonSize();
			return
				x >= w-B && 
				y >= h-B && 
				x < w &&
				y < h;
		}

		public void onCancel() {
			// Only repaints when the pressed state actually changes; the listener is told in
			// either case.
			if (m_bDown) {
				m_bDown = false;
				invalidate();
			}
			if (m_listener != null)
				m_listener.onCancel();
		}
		
		public void onShow(int x, int y) {
			// Focus is released from the sheet view before the listener is told, so the pressed
			// button is invalidated first.
			m_bDown = true;
			invalidate();
			m_fcv.m_ssView.releaseFocus();
			if (m_listener != null)
				m_listener.onShow(x, y);
		}
		

		/**
		 * Stays -1 until the constructor replaces it with the book's drop-down color, or with 1
		 * when the book gives -1.
		 */
		int backColor = -1;
		
		/**
		 * Adding 0.5 rounds to the nearest pixel: a default height of 255 with scaledPixelsY 96
		 * gives 255*96/1440 = 17.0, so 17.
		 */
		public int getMaxSimpleSize() {
			// row height in twips scaled to device pixels
			return (int)((double)
				m_comboBox.m_sheet.m_rowInfo.getDefaultHeight()*
				getPainter().scaledPixelsY/
				1440.0+0.5);
		}
		
		public SheetPainter getPainter() {
			// The active pane's painter supplies scaledPixelsY for getMaxSimpleSize.
			return m_fcv.m_ssView.getPainter(m_fcv.m_ssView.getSheetViewInfo().getActivePane(), 123);
		}
		
		@Override
		public void paint(com.mirafen.paint.DeviceContextBase dc, int x, int y, int w, int h) {
			int bx = 1;
			// B is fixed while bx is still 1, so the 3D branch keeps a button of height-2 but
			// moves it one pixel up and left; type 2 instead uses buttonSize() with no inset.
			int B = getViewRect().getHeight()-bx*2;
			
			int type = getComboBoxModel().getType();
			int typeOffset = typeOffset(type);
			
			if (type != 2) {
				if (((ComboCell.Model)getModel()).uses3DShading()) {
					dc.paintThick3dRect(0, 0, getViewRect().getWidth(), getViewRect().getHeight(), false, 1);
					bx = 2;
				}
				else {
					dc.setPen(4);
					dc.setFill(1);
					dc.rectangle(0, 0, getViewRect().getWidth(), getViewRect().getHeight()+1);
				}
				drawItemText(dc, x, y, w, h);
			}
			else {
				bx = 0;
				B = buttonSize();
			}
			
			// Worked case, flat frame, width 100, height 20: B=18, b1=100-1-18=81, b2=20-1-18=1;
			// with 3D shading bx=2 gives b1=80, b2=0; type 2 adds typeOffset 1 to both.
			int b1 = getViewRect().getWidth()-bx-B+typeOffset;
			int b2 = getViewRect().getHeight()-bx-B+typeOffset;
				
			dc.paintChildButton(b1, b2, B, B, m_bDown);
	
			// draw triangle
			int h1 = ((B-4)/4*2)|1;

			// h1 is forced odd; for B=18, h1=(14/4*2)|1=7, so ax=b1+5, ay=b2+8 and the points are
			// (ax,ay), (ax+4,ay+4), (ax+8,ay): a downward triangle 8 wide and 4 high.
			int ax = b1+(B-h1-1)/2;
			int ay = b2+(B-(h1+1)/2)/2+1;

			if (m_bDown) {
				ax++;
				ay++;
			}
			
			// The fourth point repeats the first so polyLine closes the outline on all three
			// sides.
			arrowX[3] = arrowX[0] = ax;
			arrowY[3] = arrowY[0] = ay;
			arrowX[1] = ax+(h1+1)/2;
			arrowY[1] = ay+(h1+1)/2;
			arrowX[2] = ax+h1+1;
			arrowY[2] = ay;
			
			// Button color is the sheet's filter color when the model's special color flag is on,
			// otherwise 3.
			int c = getComboBoxModel().getButtonColor();
			dc.setPen(c);
			dc.setFill(c);
			
			dc.fillPolygon(arrowX, arrowY, 4);
			dc.polyLine(arrowX, arrowY, 4);

			super.paint(dc, x, y, w, h);
		}
		
		
		/**
		 * Reused by every drawItemText call instead of being allocated per paint.
		 */
		com.mirafen.paint.Bounds textBounds = new com.mirafen.paint.Bounds();
		
		void drawItemText(
			com.mirafen.paint.DeviceContextBase dc, 
			int x, int y, int w, int h) {
			// A zero-size area draws nothing, not even the background.
			if (w == 0 && h == 0)
				return;
				
			dc.setFill(backColor);
			dc.fillRect(x, y, w, h);
	
			dc.setFont(getPaintFont());
			// ddy centres the text vertically: h=20 with a text height of 14 gives ddy=3, so the
			// bounds shrink by 8 on each side, by 3 top and bottom, and then move down one pixel.
			int ddy = dc.getTextHeight();
			ddy = (h-ddy)/2;
			
			textBounds.setBounds(x, y, w, h);
			textBounds.grow(-8, -ddy);
			textBounds.y++;
			
			CharBuffer text = getComboBoxModel().getItemText(getComboBoxModel().getSelection(), true);
			// while filtering with no selection, show the filter character
			if (m_comboBox.filterChar != 0 && text.length() == 0)
				text = new CharBuffer((char)m_comboBox.filterChar);
		
			dc.drawText(text, textBounds, 0L);
		}
		
		protected int typeOffset(int type) {
			// Type 2 places the button one pixel further right and down than the other types.
			return type != 2 ? 0 : 1;
		}
		
		protected int buttonSize() {
			// The button is a square no larger than the view's width, height or one default row in
			// pixels.
			return com.mirafen.paint.IntMath.min(getViewRect().getWidth(), getViewRect().getHeight(), getMaxSimpleSize());
		}
		
		@Override
		protected com.mirafen.util.Copyable sharedNewInstance(ComputeContext context) {
			throw new UnsupportedOperationException();
		}		

		@Override
		protected final void sharedCopy(com.mirafen.util.CopySource source, ComputeContext context) {
			throw new UnsupportedOperationException();
		}		
		
		public View(ControlShape em) {
			// Shares the shape's model; the constructor also links this view into the combo's list
			// and fetches its listener, so each View built here is reachable from its ComboCell
			// until destroy.
			super(((SheetDrawingObject)em.getShape()).getModel(), em.m_adapter);

			m_bDown = false;
			paintFont = new Font(em.m_adapter.getGroup());
			this.m_fcv = em;
			
			m_comboBox = (ComboCell)this.m_fcv.m_fc;
			
			m_comboBox.addView(this);
			
			m_listener = this.m_fcv.m_ssView.getComboBoxListener(this);
			
			controller = new ComboCell.Controller(this);
			
			controller.setUndoAdapter(this.m_fcv.m_ssView.getController().getUndoAdapter());
			
			CellGroup g = getGroup();
			
			String name = m_comboBox.getSheet().getBook().dropdownFontName;
			if (name == null)
				name = LocaleUtils.getUIFont(g.getUILocale());

			int fontSize = m_comboBox.getSheet().getBook().dropdownFontSize;
			// A book size of -1 means unset and falls back to 160.
			if (fontSize == -1)
				fontSize = 160;

			paintFont.setFont(fontSize, name, false, false);

			// If reading the book's color throws, the error is dropped and backColor keeps its
			// value from before the throw.
			try {
				backColor = m_comboBox.getSheet().getBook().dropdownBKColor;
				if (backColor == -1)
					backColor = 1;
			} catch (Throwable e) {
			}
		}

		/**
		 * Scratch point arrays for the arrow, overwritten by every paint.
		 */
		int[] arrowX = new int[4];
		int[] arrowY = new int[4];
		
	}
	
	/**
		A list box view (control 18): the items one a line from the top, the selected one
		shaded; a click selects the item under it.
	*/
	public static class ListView extends View {

		public ListView(ControlShape em) {
			super(em);
		}

		@Override
		public void paint(com.mirafen.paint.DeviceContextBase dc, int x, int y, int w, int h) {
			// Item i (1-based) occupies rows (i-1)*line to i*line; the loop stops once an item's
			// top reaches the height, e.g. line=20, height=50 draws items 1 to 3. No button is
			// drawn, since super.paint is not called.
			int width = getViewRect().getWidth();
			int height = getViewRect().getHeight();
			int line = getMaxSimpleSize();
			dc.setPen(4);
			dc.setFill(1);
			dc.rectangle(0, 0, width, height);
			dc.setFont(getPaintFont());
			Model model = getComboBoxModel();
			for (int i = 1; i <= model.getNumItems() && (i - 1) * line < height; i++) {
				com.mirafen.paint.IntRect item = new com.mirafen.paint.IntRect(2, (i - 1) * line, width - 2, i * line);
				if (i == model.getSelection())
					dc.fillWithColor(item.left, item.top, item.getWidth(), item.getHeight(), 22);
				dc.drawText(model.getItemText(i, true), item, com.mirafen.paint.DeviceContextBase.VCENTER);
			}
		}

		@Override
		public void onShow(int x, int y) {
			if (y < 0)
				return;
			getComboBoxModel().setSelection(y / getMaxSimpleSize() + 1, true);
			invalidate();
		}
	}

	/**
		Hit testing controller for  combo boxes.
	*/
	public static class Controller extends com.mirafen.mvc.PanelController {

		View view;

		@Override
		protected final com.mirafen.util.Copyable sharedNewInstance(ComputeContext context) {
			throw new UnsupportedOperationException();
		}		

		@Override
		protected final void sharedCopy(com.mirafen.util.CopySource source, ComputeContext context) {
			throw new UnsupportedOperationException();
		}		
		
		@Override
		protected boolean findMouser(Mouser[] pp) {
			// The base controller's mousers take precedence; the clicker mouser is tried only when
			// none of them claimed the event, and it is returned through pp[0].
			boolean b = super.findMouser(pp);
			if (!b) {
				if (createClickerMouser.hit()) {
					pp[0] = createClickerMouser;
					b = true;
				}
			}
			return b;
		}
		
		
		/**
		 * Built once in the constructor through the overridable createClickerMouser factory.
		 */
		protected ClickerMouser createClickerMouser;

		public ClickerMouser createClickerMouser() {
			return new ClickerMouser(this);
		}
		
		/**
			@param view The view.
		*/
		public Controller(View view) {
			super(view);
			this.view = view;
			
			createClickerMouser = createClickerMouser();
		}
	}
	
	/**
	 * An inner class, so item lookups read the enclosing ComboCell's ItemList.
	 */
	public class Model extends ListBoxControl {		
		
		/**
		 * Stored values returned only by superGetMaxLines and superGetMinWidth; getMaxLines and
		 * getMinWidth read the handler instead.
		 */
		int maxLines = 8;
		int minWidth = 0;

		/**
		 * Kept within 0 to 3 by setType; type 2 selects the button-only painting, hit test, cursor
		 * and cell decoration, and blocks selection.
		 */
		int type = 0;

		public int getButtonColor() {
			return getUseSpecialColor() ? Sheet.getFilterColor() : 3;
		} 
		
		/**
		 * Holds the selection, handler type and fallback item list; most list calls of this model
		 * delegate to it.
		 */
		ListControl handler;
		
		@Override
		protected com.mirafen.util.Copyable sharedNewInstance(ComputeContext context) {
			// The copy is built as an inner Model of the destination ComboCell found through
			// getDstCopy, so it reads that cell's items, not this one's.
			return ((ComboCell)ComboCell.this.getDstCopy(context)).new Model(this, context);
		}		
		 
		@Override
		protected void sharedCopy(com.mirafen.util.CopySource source, ComputeContext context) {
			Model m = (Model)source;
			
			maxLines = m.maxLines;
			minWidth = m.minWidth;
	 
			type = m.type;
			
			useSpecialColor = m.useSpecialColor;

			// The handler is cloned through the same context before the base class copies its own
			// state.
			handler = (ListControl)m.handler.clone(context);
			
			super.sharedCopy(source, context);
		}		

		public ListControl getHandler() {
			return handler;
		}
		
		public int getMaxLines() {
			return handler.getMaxLines();
		}
		
		public int getMinWidth() {
			return handler.getMinWidth();
		}
		
		@Override
		public int getNumItems() {

			// A non-empty local item list wins: with 3 local items the count is 3 whatever the
			// handler holds.
			return ComboCell.this.items.getCount() > 0? ComboCell.this.items.getCount() : handler.getNumItems();
		}
		
		@Override
		public CharBuffer getItemText(int n, boolean bProtectValue) {
			// n is 1-based, hence n-1; if the local lookup throws CellException, the handler's
			// text for n is returned instead.
			if (ComboCell.this.items.getCount() > 0) {
				try {
					CharBuffer b = new CharBuffer(ComboCell.this.items.getItem(n-1));
					return b;
				}
				catch (CellException e) {
				}
			}
			return handler.getItemText(n, bProtectValue);
		}
		
		@Override
		public int getSelection() {
			return handler.getSelection();
		}
		

		public int getType() {
			return type;
		}
		
		boolean useSpecialColor = false;
		
		public boolean getUseSpecialColor() {
			return useSpecialColor;
		}

		@Override
		public void recalc() {
			handler.recalc();
		}
		
		public void setHandler(ListControl e) {
			handler = e;
		}
		
		public void setMaxLines(int n) {
			maxLines = n;
		}

		public void setMinWidth(int n) {
			minWidth = n;
		}

		@Override
		public void setSelection(int n, boolean bScroll) {
			handler.setSelection(n, bScroll);
		}

		public void setSelectionWithoutUpdate(int n, boolean bScroll) {
			short h = handler.getType();
			// Handler type 6, which setValidationItems and applyItems set, selects directly; any
			// other type is restored after the selection.
			if (h == 6) {
				handler.setSelection(n, bScroll);
			}
			else {
				// switch the handler type temporarily while selecting
				handler.setType((short)0);
				handler.setSelection(n, bScroll);
				handler.setType(h);
			}
		} 
	          
		public void setHandlerType(int n) {
			handler.setType((short)n);
		}

		/**
			Sets the combo box type.  Values outside 0 to 3 are
			replaced by 0.
	
			@param type The type of combo box.
		*/
		public void setType(int type) {
			if (type < 0 || type > 3)
				type = 0;
			this.type = type;	
		}	
		
		public void setUseSpecialColor(boolean b) {
			useSpecialColor = b;
		}

		/**
		 * The super* methods expose the ListBoxControl behaviour that the overrides above replace
		 * with handler calls.
		 */
		public CharBuffer superGetItemText(int n, boolean bProtectValue) {
			return super.getItemText(n, bProtectValue);
		}
		
		/**
		 * Unlike the other super* methods this returns the Model's own field, not a base-class
		 * call.
		 */
		public int superGetMaxLines() {
			return maxLines;
		}
		
		public int superGetMinWidth() {
			return minWidth;
		}
		
		public int superGetNumItems() {
			return super.getNumItems();
		}
		
		public int superGetSelection() {
			return super.getSelection();
		}
		
		public void superRecalc() {
			super.recalc();
		}
		
		public void superSetSelection(int n, boolean bScroll) {
 			super.setSelection(n, bScroll);
		}

		protected Model(Model model, ComputeContext context) {
			super(model, context);
		}
		
		/**
		 * The handler is created around this model, so each Model starts with its own ListControl.
		 */
		public Model(SheetDrawingObject em) {
			super(em);
			
			handler = new ListControl(this);
		}
	}

	public static class ClickerMouser extends com.mirafen.mvc.Mouser {

		@Override
		public boolean down() {
			// Popup triggers and button 3 go to the adapter's userClick; any other press opens the
			// view's list.
			if (isPopupTrigger() || getButton() == 3) {
				return controller.getAdapter().userClick();
			}
			else {
				View view = (View)getView();
				view.onShow(getX(), getY());
				view.m_fcv.m_ssView.comboBoxClicked = true;
				// the keys go to the list of the sheet's validation box (SSView.handleDropdownKey)
				com.mirafen.GRObject box = view.m_comboBox.getSheet().validationBox;
				// dropdownOpen is true only when the sheet's validation box is this combo, which
				// routes keys to it.
				view.m_fcv.m_ssView.dropdownOpen = box != null && box.getShapeImpl() == view.m_comboBox;
			}

			return true; 
			
		}

		@Override
		public boolean move() {
			return true;
		}

		@Override
		public boolean up() {
			return true;
		}

		/**
			Whether a hit occurred.
		*/
		@Override
		public boolean hit() {
			// Popup triggers never hit; otherwise the cursor is set to 12, or to 0 for type 2,
			// before the view's own hit test decides.
			if (isPopupTrigger()) 
				return false;
			
			View view = (View)getView();
			setCursor(
				view.getComboBoxModel().getType() != 2 ? 
					(short)12 :
					(short)0);
			return view.hit(getX(), getY());
		}
		
		protected ClickerMouser(Controller clickH) {
			super(clickH, (short)12, false);
		}
	}
		
	private Model model;

	@Override
	public com.mirafen.mvc.BaseModel getModel() {
		return model; 
	}

	/**
	Returns whether the combo box can have focus and allow 
	keyboard input or selection.
	@return true if can can recieve focus.
	*/
	@Override
	public boolean isAllowSelection() {
		// Type 2 combos cannot take focus or keyboard selection.
		return model.getType() != 2;
	}
	
	@Override
	public boolean isAllowText() {
		return true;
	} 
		
	protected ComboCell(
		ComboCell m, 
		ComputeContext context) {
		super(m, context);
	}

	@Override
	protected com.mirafen.util.Copyable sharedNewInstance(ComputeContext context) {
		return new ComboCell(this, context);
	}

	@Override
	protected void sharedCopy(com.mirafen.util.CopySource source, ComputeContext context) {
		ComboCell c = (ComboCell)source;
		// The model is cloned through the context and the item list copied; the Open XML string is
		// shared, and drawsRels entries are put into this copy's own lazily created map only when
		// the source has one.
		model = (Model)Helpers.clone(c.model, context);
		items = new ItemList(c.items);
		super.sharedCopy(source, context);
		openXMLStringBuffer = c.openXMLStringBuffer;
		if (c.drawsRels != null)
			getDrawsRels().putAll(c.drawsRels);
		usedByFilter = c.usedByFilter;
	}
	
	/**
	 * Built with ';', the same separator setFilterChar splits on and joins with.
	 */
	ItemList items;
	
	
	/**
		Create a combo box.
		@param sheet The sheet.
		@param cd The shape region defining the size and location.
		@param bDirectPaint Passed on to the drawing object.
	*/
	public ComboCell(Sheet sheet, com.mirafen.drawing.ShapeRegion cd, boolean bDirectPaint) {
		// Uses display flags 20 for the public constructors.
		this(sheet, cd, (short)20, bDirectPaint);
	}
	
	/**
	Create a combo box.
	@param sheet The sheet.
	@param cd The shape region defining the size and location.
	*/
	public ComboCell(Sheet sheet, com.mirafen.drawing.ShapeRegion cd) {
		this(sheet, cd, false);
	}

	ComboCell(Sheet sheet, com.mirafen.drawing.ShapeRegion cd, short displayFlags, boolean bDirectPaint) {
		this(sheet, sheet.getDrawingImpl(), cd, displayFlags, bDirectPaint);
	}

	protected ComboCell(Sheet sheet, com.mirafen.drawing.ShapeBase.Stub stub) {
		super(sheet, stub, (short)20);

		model = new Model(this);
		model.setGroup(sheet.m_book.getGroup());
	
		items = new ItemList(';');
	}
	
	protected ComboCell(Sheet sheet, com.mirafen.drawing.ShapeDrawing area, com.mirafen.drawing.ShapeRegion cd, short displayFlags, boolean bDirectPaint) {
		super(sheet, area, cd,displayFlags, bDirectPaint);

		model = new Model(this);
		model.setGroup(sheet.m_book.getGroup());
	
		items = new ItemList(';');
	}
	
	public void addItem(String item) throws CellException {
		items.addItem(item);
	}

	/**
		<p>
		Sets the source address of a combo box.
		
		@param row The source row.
		@param col The source col.
	*/
	public void setCell(int row, int col) {
		// Points the model's source at a cell address.
		model.setCellAddress(row, col);
	}
	
	@Override
	public void clear() {
		model.clear();
	}
	
	/**
	 * Switches the handler to type 6, replaces the items and selects only for a non-negative
	 * selection; clearing itemsCache and filterChar makes a later filter start from these new
	 * items.
	 */
	public void setValidationItems(String items, int selection) throws CellException {
		model.setHandlerType(6);
		
		this.items.setItems(items);
		
		if (selection >= 0)
			model.setSelectionWithoutUpdate(selection, true);
		
		itemsCache = null;
		filterChar = 0;
	}
	
	public void deleteItem(int index) throws CellException {
		items.deleteItem(index);
	} 
	
	public String getItem(int index) throws CellException {
		return items.getItem(index);
	}
	
	public int getNumItems() {
		// Goes through the model, so the handler's count is used when the local list is empty.
		return model.getNumItems();
	}
	
	/**
	Retrieves the selected item.
	*/
	public int getValue() throws CellException {
		return model.getSelection();
	}
	
	/**
	Selects an item.
	@param value The index to select.
	*/
	public void setValue(int value) throws CellException {
		model.setSelection(value, true);
	}
	
	private View views;
	
	private void addView(View v) {
		v.m_next = views;
		views = v;
	}
	
	@Override
	public HitTestableShape getCellDecoration() {
		return this;
	}
	
	@Override
	public String getDefaultName(int n) {
		return "";
	}
	
	public int getHeight() {
		// Width and height both return the default row height, so the decoration is square.
		return m_sheet.m_rowInfo.getDefaultHeight();
	}

	public int getWidth() {
		return m_sheet.m_rowInfo.getDefaultHeight();
	}
	
	public boolean hit(int row, int col) {
		// Only a type 2 combo decorates a cell, namely its anchor's first row and column.
		if (model.getType() != 2)
			return false;
		ClientAnchorImpl anchor = m_cd.getClientAnchor();
		return row == anchor.getRow1() && col == anchor.getCol1();
	}
	

	/**
	 * 0 means no filter is active.
	 */
	private int filterChar = 0;
	
	
	/**
	 * Each key filters the cached full list, not the current subset; e.g. items
	 * pear;Apple;plum;banana and 'p' sort to Apple, banana, pear, plum and keep pear;plum; with
	 * item 1 selected. No match yields "", so applyItems skips selection.
	 */
	public void setFilterChar(int keyCode) throws CellException {
		filterChar = keyCode;
		// a filter character of 8 clears the filter
		if (filterChar == 8)
			filterChar = 0;
			
		if (filterChar == 0) {
			clearFilter();
			return;
		}

		if (itemsCache == null) {
			itemsCache = items.getItems();
		}
			
		String s = "";
		// split drops trailing empty strings, and the length check below skips empty ones in the
		// middle.
		String[] pp  = itemsCache.split(";");

		Arrays.sort(pp);
			
		String S1 = (char)filterChar + "";
		s = "";
		
		// keep the items starting with the filter character
		for (int i = 0; i < pp.length; i++) {
			String t = pp[i];
			if (t.length() > 0 && t.substring(0, 1).equalsIgnoreCase(S1)) 
				s += t + ";";
		}
		
		applyItems(s, 1);
	}
			
	/**
	 * Selection is set only for index >= 0 and a string longer than one character; every view is
	 * then cancelled and reopened at (-1,-1) so its popup shows the new items.
	 */
	private void applyItems(String items, int index) throws CellException {
		model.setHandlerType(6);
		this.items.setItems(items);
		if (index >= 0 && items.length() > 1)
			model.setSelectionWithoutUpdate(index, true);

		View view = views;
		while (view != null) {
			view.onCancel();
			view.onShow(-1, -1);
			view = view.m_next;
		}
	}
	
	private void clearFilter() throws CellException {
		// With no cache there is no active filter and nothing changes; the full list is applied
		// with index 0 before the cache is dropped.
		if (itemsCache != null) {
			applyItems(itemsCache, 0);
			itemsCache = null;
			filterChar = 0;
		}
	}
	
	/**
	 * Unfiltered items saved on the first filter key; null whenever no filter is active.
	 */
	private String itemsCache = null;

	public void showPopup() throws CellException {
		// Any filter is undone first, so the popup always opens on the full list.
		clearFilter();
			
		View view = views;
		while (view != null) {
			view.onShow(-1, -1);
			view = view.m_next;
		}
	}
	
	/**
	 * i is added to each view's selection. k below 1 closes the popups and makes the result false;
	 * k of 0 also tells each view's listener that its selection was chosen.
	 * The result is also false when a view has no popup. Every view's listener must be a
	 * PopupSelectionListener.
	 */
	public boolean selChanged(int i, int k) {
		View view = views;
		boolean b = true;
		
		if (k < 1)
			b = false;
		
		while (view != null) {
			Model model = view.getComboBoxModel();
			// n is taken from the selection before any change, e.g. selection 3 with i=-1 gives 2,
			// which goes to both the popup and the model.
			int n = model.getSelection() + i;
			
			SelectionListener listener = view.getListener();
				
			ListSelectionAdjuster popup = ((PopupSelectionListener)listener).getPopup();
			
			if (k < 1) 
				view.onCancel();
			
			if (popup != null) {
				popup.setSelection(n, i, k);
			}
			else
				b = false;
			
			// The model's selection changes even when the view has no popup.
			model.setSelection(n, true);
			if (k == 0 && listener != null)
				listener.onSelection();

			view = view.m_next;
		}

		return b;
	}

	@Override
	public void recalc() {
		// Views are invalidated before the model and base class recalculate.
		View view = views;
		while (view != null) {
			view.invalidate();
			view = view.m_next;
		}
		model.recalc();
		super.recalc();
	}	
	
	/**
		@param em the MVC view.
	*/
	private void removeView(View em) {
			// Removing the head moves views to its successor; otherwise the predecessor is
			// searched and relinked, and a view not in the list changes nothing.
			if (views != em) {
			View view = views;
			while (view != null) {
				if (view.m_next == em) {
					view.m_next = em.m_next;
					return;
				}
				view = view.m_next;
			}
			return;
		}
		views = em.m_next;
	}
	
	@Override
	public Formula getFormula(int row) {
		return model.getFormulaAt(row);
	}

	@Override
	public FormulaContainer getFormulaContainer(int row) {
		return model.getFormulaCellAt(row);
	}

	@Override
	public int getFormulaCount() {
		return model.countFormulas();
	}

	/**
	 * Parse or cell errors are printed rather than thrown, and the link formula is set only after
	 * a successful parse.
	 */
	public void setCellLink(String address) {
		Book doc = m_sheet.getBook();
		try {
			Formula cell = 
				doc.m_cache.getCalcEngine().parse(
					address, 
					doc, 
					null, 
					0, 
					0, 
					12288, 
					null,
					doc.getGroup().getBasicLocaleInfo());
				
			model.setLinkFormula(cell, true);
		} catch (FormulaParseException e) {
			e.printStackTrace();
		} catch (CellException e) {
			e.printStackTrace();
		}	
	}
	
	/**
	 * Any exception while reading or unparsing the link gives null.
	 */
	public String getCellLink() {
		Book doc = m_sheet.getBook();
		
		try {
			Formula cell = model.getLinkFormula();	
			
			CharBuffer buffer = 
				doc.getCalcEngine().unparse(cell, doc, null, 0, 0, doc.getGroup().getBasicLocaleInfo());
			return buffer.toString();
		}
		catch (Exception e) {
		}
		
		return null;
	}
	
	/**
	 * Same parsing as setCellLink, but the result becomes the items source.
	 */
	public void setRange(String address) {
		Book doc = m_sheet.getBook();
		try {
			Formula cell = 
				doc.m_cache.getCalcEngine().parse(
					address, 
					doc, 
					null, 
					0, 
					0, 
					12288, 
					null,
					doc.getGroup().getBasicLocaleInfo());
				
			model.setItemsFormula(cell, true);
		} catch (FormulaParseException e) {
			e.printStackTrace();
		} catch (CellException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any exception while reading or unparsing the range gives null.
	 */
	public String getRange() {
		Book doc = m_sheet.getBook();
		try {
			Formula cell = model.getItemsFormula();	
			
			CharBuffer buffer = 
				doc.getCalcEngine().unparse(cell, doc, null, 0, 0, doc.getGroup().getBasicLocaleInfo());
			return buffer.toString();
		}
		catch (Exception e) {
		}
		
		return null;
	}

	private String openXMLStringBuffer;

	public String getOpenXMLStringBuffer() {
		return openXMLStringBuffer;
	}

	public void setOpenXMLStringBuffer(String openXMLStringBuffer) {
		this.openXMLStringBuffer = openXMLStringBuffer;
	}
	
	private HashMap drawsRels;
	
	public HashMap getDrawsRels() {
		// Created on first use, so callers always get a map.
		if (drawsRels == null) 
			drawsRels = new HashMap();
		return drawsRels;
	}
	
	private boolean usedByFilter = false;
	
	public boolean isUsedByFilter() {
		return usedByFilter;
	}

	public void setUsedByFilter(boolean usedByFilter) {
		this.usedByFilter = usedByFilter;
	}
}
