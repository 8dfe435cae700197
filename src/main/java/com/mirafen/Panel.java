package com.mirafen;

import app.peer.BaseControlAdapter;
import ui.DragDropEvent;
import ui.DragDropListener;
import ui.DragDropSupport;
import ui.DragDropTarget;

import com.mirafen.mvc.BaseView;
import com.mirafen.mvc.UndoableEdit;
import com.mirafen.mvc.UndoableEditListener;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.Palette;
import com.mirafen.ss.Book;
import com.mirafen.ss.CalcUndoableEdit;
import com.mirafen.ss.SSView;
import com.mirafen.ss.SheetUndoEdit;
import com.mirafen.spreadsheet.UndoableGlobalEdit;
import com.mirafen.ss.UndoableSheetEdit;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;

import control.LockableView;

/**
* A JPanel that displays a spreadsheet view through its adapter.
*/
public class Panel extends JPanel
    implements LockableView,
               DragDropTarget,
               ui.PanelComponent {
  public static final long serialVersionUID = 1L;
  /**
   * Supplies painting, locking, layout, tooltips and the controller for this panel. It is set by
   * init and stays null until then when the no-argument constructor is used.
   */
  protected transient BaseControlAdapter adapter;
  /**
   * Kept in step with focus events in processEvent and read back by isFocus.
   */
  private transient boolean focused;

  /**
   * One instance is shared by every panel and handed out by getInsets, so changing it would change
   * the insets of all panels.
   */
  private static Insets noInsets = new Insets(0, 0, 0, 0);
  private transient Object viewData;
  private DragDropSupport dragDropSupport = new DragDropSupport();
  protected boolean m_bTextAntialiasing;
  protected transient BaseView view;

  /**
   * Leaves the adapter unset. getLock and paint use the adapter without a null check, so
   * constructLate must run before the panel is shown.
   */
  public Panel() {
  }

  public Panel(BaseControlAdapter _ViewAdapter) {
    constructLate(_ViewAdapter);
  }

  /**
   * Handle any extra params required in the second stage construction
   *
   * @param _ViewAdapter ViewAdapter
   */
  protected void constructLate(BaseControlAdapter _ViewAdapter) {
    // Binds the adapter before the panel registers for tooltips, because
    // getToolTipText(MouseEvent) does not check for null.
    init(_ViewAdapter);
    // register this component as a tool tip receiver
    ToolTipManager.sharedInstance().registerComponent(this);

    // set the preferred size of the panel
    setPreferredSize(new Dimension(288, 216));

  }

  /**
   *
   * @return Insets
   */
  public Insets getInsets() {
    // Always zero insets, so any border's insets are never reported.
    return noInsets;
  }

  public void getLock() {
    adapter.getLock();
  }

  public void releaseLock() {
    adapter.releaseLock();
  }

  /**
   * Rewinds the view's lock to the given depth.
   */
  public void rewindLock(int depth) {
    getView().rewindLock(depth);
  }

  /**
   * Unwinds the view's locks and returns the count.
   */
  public int unwindLock() {
    return getView().unwindLock();
  }

  /**
   * Call this to free up resource when the view is no longer used.
   */
  public void destroy() {
    // A panel that never received an adapter has nothing to free.
    if (adapter != null) {
      adapter.destroy();
    }
  }

  /**
   *
   * @return boolean
   */
  public boolean isDestroyed() {
    // A panel without an adapter reports that it is not destroyed.
    return adapter == null ? false : adapter.isDestroyed();
  }

  public void childIsActive() {
  }

  /**
   * This method is called by swing to tell the component it needs to layout
   * itself. It is defined in java.awt.Container.
   */
  public void doLayout() {
    // The adapter lays out first. With no layout manager, set in init, super.doLayout does not
    // move children.
    if (adapter != null) {
      adapter.doLayout();
    }
    super.doLayout();
  }

  /**
   * Finds the UndoableEditListener at the top of this component's hierarchy.
   * @return UndoableEditListener the nearest JFrame parent of
   * 	this component if it is an UndoableEditListener, otherwise null
   */
  public UndoableEditListener findUndoableEditListener() {
    return findUndoableEditListener(this);
  }

  /**
   * Finds the UndoableEditListener among the specified
   * component's ancestors.
   * @param child	A component that is a descendent of the desired JFrame.
   * @return UndoableEditListener The nearest JFrame parent of
   * 	the specified component if it is an UndoableEditListener,
   * 	otherwise null
   */
  public static UndoableEditListener findUndoableEditListener(
      Component child) {
    // With no JFrame ancestor, getParentFrame returns a new plain JFrame. That frame fails the
    // instanceof test, so the result is null.
    JFrame jParentFrame = getParentFrame(child);

    if (null != jParentFrame && jParentFrame instanceof UndoableEditListener) {
      return (UndoableEditListener) jParentFrame;
    }
    return null;
  }

  /**
   * Finds the parent.
   *
   * @return JFrame	The nearest JFrame parent of the specified
   * 	component.
   */
  public static JFrame getParentFrame(Component wkComponent) {
    Component jCurrentParent;

    // check all the ancestors for the type of JFrame we are looking for
    jCurrentParent = wkComponent;
    // The starting component counts if it is itself a JFrame.
    while ( (null != jCurrentParent) && !(jCurrentParent instanceof JFrame)) {
      jCurrentParent = jCurrentParent.getParent();
    }

    // return the nearest JFrame parent, or a new JFrame if there are no parents
    if (null == jCurrentParent) {
      // This method never returns null. Each call with no JFrame ancestor creates another new,
      // unshown frame.
      return new JFrame();
    }
    else {
      return (JFrame) jCurrentParent;
    }
  }

  /**
   * 
   * @return ViewAdapter
   */
  public BaseControlAdapter getAdapter() {
    return adapter;
  }

  /**
   * Gets the bounds of this component.
   *
   * @param out Bounds
   */
  public void getBounds(Bounds out) {
    Rectangle b = getBounds();
    out.setBounds(b.x, b.y, b.width, b.height);
  }

  /**
   * 
   * @return com.mirafen.mvc.Controller
   */
  public com.mirafen.mvc.Controller getController() {
    // Requires an adapter; there is no null check here.
    return adapter.getController();
  }

  /**
   * Returns the view.
   *
   * @return BaseView
   */
  public BaseView getView() {
    return adapter.getView();
  }

  /**
   * check if we have focus
   *
   * @return boolean
   */
  public boolean isFocus() {
    return focused;
  }

  /**
   * The Swing call to update display
   * @param g Graphics
   */
  public void paint(Graphics g) {

    // redirect call if not on paint thread
    if (! (SwingUtilities.isEventDispatchThread())) {
      // Drawing happens only on the event dispatch thread. From any other thread a repaint is
      // queued instead.
      repaint();
      return;
    }

    try {
      // The view lock is taken first and the AWT tree lock second. releaseLock runs in finally, so
      // an exception while painting does not leave the view locked.
      getLock();
      synchronized (getTreeLock()) {
        // Drawing is skipped once the adapter is destroyed or while it suppresses repaint.
        if ( (!isDestroyed()) && adapter.isRepaint()) {
          // Validates first so child components have their current bounds before they are painted.
          validate();

          // The order sets the layering: adapter content first, child components over it, then
          // selections on top of both.
          adapter.paint(g);
          super.paintChildren(g);
          adapter.paintSelections(g);
        }
      }
    }
    finally {
      releaseLock();
    }
  }

  /**
   * repaint override
   * @param tm long
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   */
  public void repaint(long tm, int x, int y, int width, int height) {
    // Requests are dropped while there is no adapter or it suppresses repaint, so nothing is
    // queued in that state.
    if (adapter != null && adapter.isRepaint()) {
      super.repaint(tm, x, y, width, height);
    }
  }

  /**
   * Sets the bounds of the panel; the clip arguments are ignored.
   *
   * @param x int
   * @param y int
   * @param width int
   * @param height int
   * @param clipX int
   * @param clipY int
   * @param clipW int
   * @param clipH int
   */
  public void setBoundsWithClip(int x, int y, int width, int height,
                                int clipX, int clipY,
                                int clipW, int clipH) {
    setBounds(x, y, width, height);
  }

  /**
   * Tells the tooltip manager to display a tooltip
   * @return String
   */
  public String getToolTipText() {
    // Null when there is no adapter, which Swing treats as no tooltip.
    return adapter != null ? adapter.getToolTipText() : null;
  }

  /**
   * Dispatch the call to the adapter.
   * @param event MouseEvent
   * @return String
   */
  public String getToolTipText(MouseEvent event) {
    // Unlike the no-argument form, this requires an adapter.
    return adapter.getToolTipText(event);
  }

  /**
   * The Swing call to update display
   * @param g Graphics
   */
  public void update(Graphics g) {
    paint(g);
  }

  /**
   * Tracks focus gained and lost before passing the event on.
   * @param event AWTEvent
   */
  protected void processEvent(AWTEvent event) {
    // Focus state is recorded before the event reaches listeners, so they already see the new
    // isFocus value.
    switch (event.getID()) {
      case FocusEvent.FOCUS_GAINED:
        focused = true;
        break;
      case FocusEvent.FOCUS_LOST:
        focused = false;
        break;
    }
    super.processEvent(event);
  }

  /**
   * We want to manage focus traversal keys.
   * @return boolean
   */
  public boolean isManagingFocus() {
    return true;
  }

  /**
   * Stores an object describing this view.
   * @param viewData Object
   */
  public void setViewData(Object viewData) {
    this.viewData = viewData;
  }

  /**
   * 
   * @return Object
   */
  public Object getViewData() {
    return viewData;
  }

  protected void init(BaseControlAdapter _ViewAdapter) {
    // no layout manager
    setLayout(null);
    // The adapter is stored before setContainer, so any callback from the adapter to this panel
    // finds it already set.
    this.adapter = _ViewAdapter;
    _ViewAdapter.setContainer(this);
  }

  /**
   * This allows the developer to add a drag drop listener.
   *
   * @param dl DragDropListener
   */
  public void addDragDropListener(DragDropListener dl) {
    dragDropSupport.add(dl);
  }

  /**
   * This allows the developer to remove a drag drop listener.
   *
   * @param dl DragDropListener
   */
  public void removeDragDropListener(DragDropListener dl) {
    dragDropSupport.remove(dl);
  }

  public Cursor processDragDropEvent(DragDropEvent event) {
    return dragDropSupport.fireEvent(event);
  }

  /**
   * Returns the current color palette.
   *
   * @return 	A color palette.
   */
  public Palette getPalette() {
    return getView().getPalette();
  }

  //UNDO

  /**
   * Returns a global undoable edit for the model book.
   */
  public UndoableEdit getUndoableEdit() {
    // Built from getModelBook, which returns null in this class.
    return new UndoableGlobalEdit(getModelBook());
  }

  /**
   * Asks the controller whether an undoable edit is wanted.
   */
  public boolean wantsUndoableEdit() {
    return getController().wantsUndoableEdit();
  }

  /**
   * Passes the edit on to the controller.
   * @param edit UndoableEdit
   */
  public void addEdit(UndoableEdit edit) {
    getController().fireUndoableEdit(edit);
  }

  /**
   * Returns a global undoable edit for the view.
   */
  public UndoableEdit getUndoableGlobalEdit(String undoDescription) {
    // Each of these edit factories casts the view to SSView, and a view of another type throws
    // ClassCastException.
    return new UndoableGlobalEdit( (SSView) getView(), undoDescription);
  }

  /**
   * Returns an undoable edit for a region of the view.
   */
  public UndoableEdit getUndoableRegionEdit(String undoDescription) {
    return new UndoableSheetEdit( (SSView) getView(), undoDescription);
  }

  /**
   * Returns an undoable edit for changes other than cell values.
   */
  public UndoableEdit getUndoableNonCellEdit(String undoDescription) {
    return new CalcUndoableEdit( (SSView) getView(),
                                undoDescription,
                                true);
  }

  /**
   * Returns an undoable edit for the sheet.
   */
  public UndoableEdit getUndoableSheetEdit(String undoDescription) {
    return new SheetUndoEdit( (SSView) getView(), undoDescription);
  }

  /**
   * Protected, so a subclass may supply the book; here it is always null.
   */
  protected Book getModelBook() {
    return null;
  }

  public void setTextAntialiasing(boolean bAntialiasing) {
    m_bTextAntialiasing = bAntialiasing;
    // The adapter's own field is set as well, so both values agree. This requires an adapter.
    adapter.m_bTextAntialiasing = bAntialiasing;
  }

  public void setSelLine(int iSel, int iStart, int iEnd) {
    if (adapter != null) {
      adapter.setSelLine(iSel, iStart, iEnd);
    }
  }

}
