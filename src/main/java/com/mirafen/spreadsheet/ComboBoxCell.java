/*
 * Implements a spreadsheet drawing-object combo box with its own ';'-delimited item list, a Model
 * that holds selection and display settings, and a chain of Views that paint it. When items have
 * been added through addItem, Model.getItemText and getNumItems read that list; they ask the
 * ComboBoxHandler only when the list is empty. Each View links itself into the cell when it is
 * constructed and unlinks in destroy, so recalc can invalidate every live view before the model
 * and base class recalculate. The cell link and the item range are passed in and out as formula
 * text, parsed and unparsed by the book's calc engine. A Controller holds one ClickerMouser, which
 * sends button presses to View.onShow; onShow marks the button pressed and forwards to the
 * selection listener.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ControlShape;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.SelectionListener;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetDrawingObject;
import com.mirafen.ss.SheetPainter;
import com.mirafen.mvc.BaseModel;
import com.mirafen.mvc.Mouser;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;

import java.util.HashMap;

public class ComboBoxCell extends ComboCell implements CellDecoration {
    /**
     * Head of a singly linked list of views, chained through View.m_next; addView pushes new views
     * at the head.
     */
    private View firstView;
    private Model model;
    /**
     * Items set directly on this cell; when non-empty they replace the handler's items wherever
     * Model reads items.
     */
    DelimitedStringList items;
    private String openXMLStringBuffer;
    /**
     * Stays null until the first getDrawsRels call creates it.
     */
    private HashMap drawsRels;
    private boolean usedByFilter = false;

    /**********************************************************************
     * Duplicate
     **********************************************************************/
    protected ComboBoxCell(ComboBoxCell cbc, ComputeContext context) {
        // Leaves model and items unset; sharedCopy fills them after the copy framework creates
        // this instance through sharedNewInstance.
        super(cbc, context);
    }

    public ComboBoxCell(Sheet sheet, com.mirafen.drawing.ShapeRegion ca) {
        // Defaults linkToSheet to false.
        this(sheet, ca, false);
    }

    public ComboBoxCell(Sheet sheet, com.mirafen.drawing.ShapeRegion ca, boolean linkToSheet) {
        // Passes the fixed short value 20 as the type to the constructor below.
        this(sheet, ca, (short) 20, linkToSheet);
    }

    ComboBoxCell(Sheet sheet, com.mirafen.drawing.ShapeRegion anchor, short plot, boolean linkToSheet) {
        // Uses the sheet's own drawing as the drawing argument.
        this(sheet, sheet.getDrawingImpl(), anchor, plot, linkToSheet);
    }

    ComboBoxCell(Sheet sheet, com.mirafen.drawing.ShapeDrawing drawing, com.mirafen.drawing.ShapeRegion ca, short type, boolean linkToSheet) {
        /* call base class */
        super(sheet, drawing, ca, type, linkToSheet);

        // The model's constructor attaches a new ComboBoxHandler bound to it; the model then gets
        // the book's group.
        model = new Model(this);

        model.setGroup(sheet.m_book.getGroup());
        // Starts empty, so the handler supplies the items until addItem is called.
        items = new DelimitedStringList(';');
    }

    ComboBoxCell(Sheet sheet, com.mirafen.drawing.ShapeBase.Stub stub) {
        super(sheet, stub);

        // Same setup as the drawing constructor, for a cell built from a stub.
        model = new Model(this);

        model.setGroup(sheet.m_book.getGroup());
        items = new DelimitedStringList(';');
    }

    protected Copyable sharedNewInstance(ComputeContext context) {
        return new ComboBoxCell(this, context);
    }

    protected void sharedCopy(CopySource src, ComputeContext context) {
        // The model is cloned with the same context; Model.sharedNewInstance makes the clone an
        // inner Model of this cell's destination copy, so its owner is the copy.
        model = ( Model )Helpers.clone(((ComboBoxCell) src).model, context);
        DelimitedStringList srcItems = ((ComboBoxCell) src).items;
        // Items go into a new list one by one, so later edits to either cell leave the other's
        // items unchanged.
        items = new DelimitedStringList(';');
        try {
            // A CellException from getItem or addItem ends the loop and keeps the items copied up
            // to that point.
            for (int i = 0; i < srcItems.getItemCount(); i++) {
                items.addItem(srcItems.getItem(i));
            }
        } catch (CellException ex) {
        }
        // The base copy runs last, after model and items are in place.
        super.sharedCopy(src, context);
    }

    /**********************************************************************
     * ComboBoxCell
     **********************************************************************/
    public void addItem(String item) throws CellException {
        // Once this list is non-empty, Model takes item text and count from it instead of from the
        // handler.
        items.addItem(item);
    }

    public void deleteItem(int index) throws CellException {
        items.removeItem(index);
    }

    public String getItem(int index) throws CellException {
        return items.getItem(index);
    }

    /**
     * Returns the handler's current selection index.
     */
    public int getValue() throws CellException {
        return model.getSelection();
    }

    /**
     * Pushes the view at the head, so recalc visits views newest first.
     */
    private void addView(View view) {
        view.m_next = this.firstView;
        this.firstView = view;
    }

    /* CellDecoration */
    public CellDecoration getCellDecoration() {
        return this;
    }

    public String getDefaultName(int n) {
        return "";
    }

    /* ControlShape */
    public int getHeight() {
        return m_sheet.m_rowInfo.getDefaultHeight();
    }

    public int getWidth() {
        return m_sheet.m_rowInfo.getDefaultHeight();
    }

    public boolean hit(int x, int y) {
        // Only a type-2 model reports a hit here; every other type returns false at once.
        if (model.getType() != 2) {
            return false;
        }

        ClientAnchorImpl ca = m_cd.getClientAnchor();

        return x == ca.getRow1() && y == ca.getCol1();
    }

    public BaseModel getModel() {
        return model;
    }

    public boolean isAllowSelection() {
        // Selection is allowed for every type except 2.
        return model.getType() != 2;
    }

    public void recalc() {
        // Views are invalidated before the model recalculates, so each one repaints with the new
        // values on its next paint.
        for (View view = this.firstView; view != null; view = view.m_next) {
            view.invalidate();
        }

        model.recalc();
        super.recalc();
    }

    private void removeView(View view) {
        // Removing the head just advances firstView; otherwise the loop looks for the view's
        // predecessor. A view that is not in the list leaves the list unchanged.
        if (this.firstView != view) {
            for (View prev = this.firstView; prev != null; prev = prev.m_next) {
                if (prev.m_next == view) {

                    // take out of list
                    prev.m_next = view.m_next;

                    // Stops at the first match; each view is linked once, from its constructor.
                    return;
                }
            }
        } else {
            this.firstView = view.m_next;
        }
    }

    public Formula getFormula(int index) {
        return model.getFormulaAt(index);
    }

    public FormulaContainer getFormulaContainer(int index) {
        return model.getFormulaCellAt(index);
    }

    public int getFormulaCount() {
        return model.countFormulas();
    }

    public void setCellLink(String cellLink) {
        Book book = m_sheet.getBook();

        try {
            // Parses at row and column 0 with the book's basic locale. On a parse or cell error
            // the stack trace is printed and the link formula is left as it was.
            Formula formula = book.m_cache.getCalcEngine().parse(cellLink, book, null, 0, 0, 12288, null, book.getGroup().getBasicLocaleInfo());
            model.setLinkFormula(formula, true);
        } catch (FormulaParseException ex) {
            ex.printStackTrace();
        } catch (CellException ex) {
            ex.printStackTrace();
        }
    }

    public String getCellLink() {
        Book book = m_sheet.getBook();

        try {
            Formula formula = model.getLinkFormula();

            // Any exception from reading or unparsing the formula makes the method return null.
            return book.getCalcEngine().unparse(formula, book, null, 0, 0, book.getGroup().getBasicLocaleInfo()).toString();
        } catch (Exception ex2) {
            return null;
        }
    }

    /**
     * Parses the text the same way setCellLink does, but stores the formula as the source of the
     * item list.
     */
    public void setRange(String cellLink) {
        Book book = m_sheet.getBook();

        try {
            Formula formula = book.m_cache.getCalcEngine().parse(cellLink, book, null, 0, 0, 12288, null, book.getGroup().getBasicLocaleInfo());
            model.setItemsFormula(formula, true);
        } catch (FormulaParseException ex) {
            ex.printStackTrace();
        } catch (CellException ex) {
            ex.printStackTrace();
        }
    }

    public String getRange() {
        Book book = m_sheet.getBook();

        try {
            Formula formula = model.getItemsFormula();

            // Any exception makes the method return null instead of a range string.
            return book.getCalcEngine().unparse(formula, book, null, 0, 0, book.getGroup().getBasicLocaleInfo()).toString();
        } catch (Exception ex2) {
            return null;
        }
    }

    public boolean isAllowText() {
        return true;
    }

    public String getOpenXMLStringBuffer() {
        return openXMLStringBuffer;
    }

    public void setOpenXMLStringBuffer(String openXMLStringBuffer) {
        this.openXMLStringBuffer = openXMLStringBuffer;
    }

    public HashMap getDrawsRels() {
        // Created on first use.
        if (drawsRels == null) {
            drawsRels = new HashMap();
        }

        return drawsRels;
    }

    public boolean isUsedByFilter() {
        return usedByFilter;
    }

    public void setUsedByFilter(boolean usedByFilter) {
        this.usedByFilter = usedByFilter;
    }

    /*****************************************************************************
     * Sub classes
     *****************************************************************************/
    public class Model extends ComboCell.Model {
        /**
         * maxLines and minWidth are stored here, but getMaxLines and getMinWidth read the handler;
         * only superGetMaxLines and superGetMinWidth return these fields.
         */
        int maxLines = 8;
        int minWidth = 0;
        /**
         * setType keeps this in the range 0..3.
         */
        int type = 0;
        ComboBoxHandler handler;
        boolean useSpecialColor = false;

        /**
         * The cell whose items this model reads; both constructors bind it to the enclosing
         * instance.
         */
        private final ComboBoxCell owner;

        protected Copyable sharedNewInstance(ComputeContext context) {
            // Builds the copy as an inner Model of the destination cell, so its owner is the
            // copied cell and not the source.
            return (( ComboBoxCell )owner.getDstCopy(context)).new Model(this, context);
        }

        protected void sharedCopy(CopySource data, ComputeContext context) {
            Model src = (Model) data;
            maxLines = src.maxLines;
            minWidth = src.minWidth;
            type = src.type;
            useSpecialColor = src.useSpecialColor;
            // The handler is cloned with the same context rather than shared between source and
            // copy.
            handler = ( ComboBoxHandler )src.handler.clone(context);
            super.sharedCopy(data, context);
        }

        public CharBuffer getItemText(int index, boolean display) {
            // The index is 1-based against the 0-based explicit list: index 1 reads items[0]. A
            // lookup that throws CellException falls through to the handler.
            if (owner.items.getItemCount() > 0) {
                try {
                    return new CharBuffer(owner.items.getItem(index - 1));
                } catch (CellException ex) {
                }
            }

            // Used when the explicit list is empty or the lookup failed.
            return handler.getItemText(index, display);
        }

        public int getButtonColor() {
            // With useSpecialColor set the arrow takes the sheet's filter colour; otherwise it
            // uses the fixed value 3.
            if (getUseSpecialColor())
                return Sheet.getFilterColor();

            return 3;
        }

        public ComboBoxHandler getHandler() {
            return handler;
        }

        public int getMaxLines() {
            // Reads the handler, not this model's maxLines field.
            return handler.getMaxLines();
        }

        public int getMinWidth() {
            return handler.getMinWidth();
        }

        public int getNumItems() {
            // A non-empty explicit list wins; for example, three added items give 3 whatever the
            // handler holds.
            if (owner.items.getItemCount() > 0) {
                return owner.items.getItemCount();
            }

            return handler.getNumItems();
        }

        public int getSelection() {
            return handler.getSelection();
        }

        public int getType() {
            return type;
        }

        public boolean getUseSpecialColor() {
            return useSpecialColor;
        }

        public void recalc() {
            handler.recalc();
        }

        public void setHandler(ComboBoxHandler handler) {
            // the built model's own methods (setHandlerType, setSelectionWithoutUpdate) use it too
            super.setHandler(handler);
            // Also kept in this field, because the getters and setSelection here call handler
            // directly.
            this.handler = handler;
        }

        public void setMaxLines(int maxLines) {
            this.maxLines = maxLines;
        }

        public void setMinWidth(int minWidth) {
            this.minWidth = minWidth;
        }

        public void setSelection(int index, boolean display) {
            handler.setSelection(index, display);
        }

        public void setType(int type) {
            // Values outside 0..3, such as 5 or -1, are stored as 0.
            if (type < 0 || type > 3)
                type = 0;

            this.type = type;
        }

        public void setUseSpecialColor(boolean use) {
            useSpecialColor = use;
        }

        /**
         * These super* methods reach the ComboCell.Model code that the handler-delegating
         * overrides above bypass.
         */
        public CharBuffer superGetItemText(int index, boolean display) {
            return super.getItemText(index, display);
        }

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

        public void superSetSelection(int index, boolean display) {
            super.setSelection(index, display);
        }

        protected Model(Model src, ComputeContext context) {
            super(src, context);
            // The handler stays null here until sharedCopy clones the source's handler.
            owner = ComboBoxCell.this;
        }

        public Model(SheetDrawingObject fc) {
            super(fc);
            owner = ComboBoxCell.this;

            // Each new model gets its own handler, bound to this model.
            setHandler(new ComboBoxHandler(this));
        }
    }
    public static class ClickerMouser extends ComboCell.ClickerMouser {
        public boolean down() {
            // A press that is not a popup trigger and not button number 3 opens the list at the
            // press point and consumes the event; any other press goes to the adapter's userClick.
            if (!isPopupTrigger() && getButton() != 3) {
                // notify the listener that the combo box has been clicked
                (( View )getView()).onShow(getX(), getY());

                return true;
            }

            return controller.getAdapter().userClick();
        }

        public boolean move() {
            // Move and release are consumed and do nothing.
            return true;
        }

        public boolean up() {
            return true;
        }

        public boolean hit() {
            if (isPopupTrigger()) {
                return false;
            }

            View v = (View) getView();

            // The cursor is set before the hit test, so it changes even when the point misses: 12
            // for types other than 2, 0 for type 2.
            setCursor(v.getComboBoxModel().getType() != 2 ? (short) 12 : (short) 0);

            // Uses the view's own hit, which for type 2 covers only the button square.
            return v.hit(getX(), getY());
        }

        ClickerMouser(Controller controller) {
            super(controller);
        }
    }

    public static class Controller extends ComboCell.Controller {
        View view;
    		/**
    		 * Created once in the constructor through the overridable factory and reused for every
    		 * hit test.
    		 */
    		protected ClickerMouser createClickerMouser;

        protected final CopyableNode duplicate(com.mirafen.util.UndoContext context) {
            throw new UnsupportedOperationException();
        }

        protected final void copy2(ArrayValue src, com.mirafen.util.UndoContext context) {
            throw new UnsupportedOperationException();
        }

        protected boolean findMouser(Mouser[] list) {
            // The base class's mousers are tried first; the clicker is checked only if none of
            // them matched, and it then goes into list[0].
            boolean flag = super.findMouser(list);

            if (!flag) {
                if (createClickerMouser.hit()) {
                    list[0] = createClickerMouser;

                    flag = true;
                }
            }

            return flag;
        }

        public ClickerMouser createClickerMouser() {
            return new ClickerMouser(this);
        }

        public Controller(View view) {
            super(view);

            this.view = view;

            // Called from the constructor, so an override of createClickerMouser runs before a
            // subclass's own field initialisers.
            createClickerMouser = createClickerMouser();
        }
    }

    public static class View extends ComboCell.View {
        /**
         * Next view of the same cell in the cell's view list.
         */
        public View m_next;
        public ComboBoxCell m_comboBox;
        public ControlShape m_fcv;
        public SelectionListener m_listener;
        /**
         * True while the list is shown; the button is drawn pressed and the arrow moves one pixel
         * right and down.
         */
        public boolean m_bDown = false;
        Font paintFont;
        com.mirafen.paint.Bounds bounds = new com.mirafen.paint.Bounds();
        /**
         * Polygon buffers reused on every paint for the four arrow points.
         */
        int[] xPoints = new int[4];
        int[] yPoints = new int[4];

        protected CopyableNode duplicate(com.mirafen.util.UndoContext context) {
            throw new UnsupportedOperationException();
        }

        protected final void copy2(ArrayValue src, com.mirafen.util.UndoContext context) {
            throw new UnsupportedOperationException();
        }

        public void destroy() {
            // Unlinks first, so the cell's recalc no longer invalidates this view.
            m_comboBox.removeView(this);
            super.destroy();
        }

        public Model getComboBoxModel() {
            return (Model) getModel();
        }

        public SelectionListener getListener() {
            // the listener this view shows its list through (the built view asked for one too)
            return m_listener;
        }

        public Palette getPalette() {
            return m_fcv.getPainter().m_view.getPalette();
        }

        public Font getPaintFont() {
            return paintFont;
        }

        public com.mirafen.paint.IntRect getViewRect() {
            return m_fcv.getRC();
        }

        public boolean hit(int x, int y) {
            // Coordinates are relative to the view rect. Types other than 2 accept any point
            // inside it; type 2 accepts only the bottom-right button square. For example, a 100x20
            // rect with a 16-pixel button accepts x from 84 to 99 and y from 4 to 19.
            int cx = getViewRect().getWidth();
            int cy = getViewRect().getHeight();

            if (getComboBoxModel().getType() != 2)
                return x >= 0 && y >= 0 && x < cx && y < cy;

            int buttonWidth = buttonSize();

            return x >= cx - buttonWidth && y >= cy - buttonWidth && x < cx && y < cy;
        }

        public void onCancel() {
            // Repaints only when the pressed state actually changes.
            if (m_bDown) {
                m_bDown = false;
                invalidate();
            }

            if (m_listener != null)
                m_listener.onCancel();
        }

        public void onShow(int x, int y) {
            m_bDown = true;
            invalidate();
            // Focus is released from the sheet view before the listener shows the list.
            m_fcv.m_ssView.releaseFocus();

            if (m_listener != null)
                m_listener.onShow(x, y);
        }

        public int getMaxSimpleSize() {
            // The default row height is in twips (1440 per inch); with scaledPixelsY at 96, 255
            // twips gives 255*96/1440 + .5 = 17 pixels after truncation.
            double rowHeight = m_comboBox.m_sheet.m_rowInfo.getDefaultHeight();
            SheetPainter p = getPainter();

            // convert the row height to pixels
            return (int) (rowHeight * p.scaledPixelsY / 1440 + .5);
        }

        public SheetPainter getPainter() {
            return m_fcv.m_ssView.getPainter(m_fcv.m_ssView.getSheetViewInfo().getActivePane(), 123);
        }

        public void paint(DeviceContextBase graphPaint, int x, int y, int width, int height) {
            int offset = 1;
            // By default the button is a square as tall as the view, less a 1-pixel inset at top
            // and bottom.
            int buttonWidth = getViewRect().getHeight() - offset * 2;
            int type = getComboBoxModel().getType();
            int pa = arrowOffset(type);

            if (type != 2) {
                // The 3D frame takes one more pixel, so the button inset becomes 2.
                if (((Model) getModel()).uses3DShading()) {
                    graphPaint.paintThick3dRect(0, 0, getViewRect().getWidth(), getViewRect().getHeight(), false, 1);
                    offset++;
                } else {
                    graphPaint.setPen(4);
                    graphPaint.setFill(1);
                    graphPaint.rectangle(0, 0, getViewRect().getWidth(), getViewRect().getHeight());
                }

                paintText(graphPaint, x, y, width, height);
            } else {
                // Type 2 draws no frame or text, only a buttonSize square in the corner, shifted
                // by arrowOffset's 1.
                offset = 0;
                buttonWidth = buttonSize();
            }

            // paint the button
            int left = getViewRect().getWidth() - offset - buttonWidth + pa;
            // The button sits at the bottom-right corner: width 100, height 20, offset 1 and
            // button 18 give left 81 and top 1.
            int top = getViewRect().getHeight() - offset - buttonWidth + pa;
            graphPaint.paintChildButton(left, top, buttonWidth, buttonWidth, m_bDown);

            // paint the arrow
            int arrowWidth = ((buttonWidth - 4) / 4) * 2 | 1;
            // arrowWidth above is always odd: for button 18, (14/4)*2|1 = 7, so arrowHeight is 4,
            // arrowX is left+5 and arrowY is top+8.
            int arrowHeight = (arrowWidth + 1) / 2;
            int arrowX = left + (buttonWidth - arrowWidth - 1) / 2;
            int arrowY = top + (buttonWidth - arrowHeight) / 2 + 1;

            if (m_bDown) {
                ++arrowX;
                ++arrowY;
            }

            // The points make a downward triangle: top-left, bottom apex, top-right, then back to
            // the start, so polyLine closes the outline.
            xPoints[3] = xPoints[0] = arrowX;
            yPoints[3] = yPoints[0] = arrowY;
            xPoints[1] = arrowX + (arrowWidth + 1) / 2;
            yPoints[1] = arrowY + (arrowWidth + 1) / 2;
            xPoints[2] = arrowX + arrowWidth + 1;
            yPoints[2] = arrowY;

            int clr = getComboBoxModel().getButtonColor();

            graphPaint.setPen(clr);
            graphPaint.setFill(clr);

            // The arrow is filled, then outlined, in the same colour.
            graphPaint.fillPolygon(xPoints, yPoints, 4);
            graphPaint.polyLine(xPoints, yPoints, 4);

            // The base paint runs last, over the frame, text and button.
            super.paint(graphPaint, x, y, width, height);
        }

        /*********************************************
         * Draw the selected item's text inside the combo box
         *********************************************/
        void paintText(DeviceContextBase graphPaint, int x, int y, int width, int height) {
            graphPaint.setFont(getPaintFont());
            // Centres the text vertically: height 20 and text height 14 give off 3. The bounds
            // then shrink by 8 pixels on each side and move down one pixel.
            int off = ((height - graphPaint.getTextHeight()) / 2);
            bounds.setBounds(x, y, width, height);
            bounds.grow(-8, -off);
            bounds.y += 1;

            // Draws the display text of the current selection, which goes through getItemText's
            // 1-based lookup.
            graphPaint.drawText((getComboBoxModel().getItemText(getComboBoxModel().getSelection(), true)), bounds, 0L);
        }

        protected int arrowOffset(int type) {
            return type != 2 ? 0 : 1;
        }

        protected int buttonSize() {
            // The smallest of the view width, the view height and one default row converted to
            // pixels.
            return com.mirafen.paint.IntMath.min(getViewRect().getWidth(), getViewRect().getHeight(), getMaxSimpleSize());
        }

        public View(ControlShape fcv) {
            super(fcv);

            paintFont = new Font(fcv.m_adapter.getGroup());

            this.m_fcv = fcv;
            // The shape's object is cast to ComboBoxCell, and this view joins its list.
            m_comboBox = ( ComboBoxCell )m_fcv.m_fc;
            m_comboBox.addView(this);

            // May be null; onShow and onCancel skip the listener in that case.
            m_listener = m_fcv.m_ssView.getComboBoxListener(this);
            controller = new Controller(this);
            controller.setUndoAdapter(m_fcv.m_ssView.getController().getUndoAdapter());

            String paintFontName = com.mirafen.util.LocaleUtils.getUIFont(getGroup().getUILocale());

            // Font name comes from the group's UI locale; the size value is 200.
            paintFont.setFont(200, paintFontName, false, false);
        }
    }
}
