/*
 * Wraps a spreadsheet model as a Swing panel and public API. init builds a book, an SSView over
 * it, a Controller for that view and a SpreadsheetModel over both, and most public methods hand
 * their arguments to that model. Model events reach the inner ListenerAdapter, which fans them out
 * to the per-kind listener Vectors that the add and remove methods keep under the model lock. The
 * same adapter resolves clicked hyperlinks, attaching other workbooks or passing web links to
 * outside programs, and the view relays chart source events to its chart listeners. Methods that
 * touch several objects take the lock with getLock and give it back with releaseLock, in nested
 * pairs.
 */
package com.mirafen;

import chart.ChartSourceEvent;
import chart.ChartViewListener;

import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.Palette;
import com.mirafen.ss.Action;
import com.mirafen.ss.Book;
import com.mirafen.ss.SpreadsheetModel;
import com.mirafen.ss.BookViewInfo;
import com.mirafen.ss.FormControlApi;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ConditionalFormat;
import com.mirafen.spreadsheet.Controller;
import com.mirafen.spreadsheet.FindReplaceInfo;
import com.mirafen.ss.Hyperlink;
import com.mirafen.spreadsheet.NullViewListener;
import com.mirafen.ss.PrintInfo;
import com.mirafen.ss.ReadOptions;
import com.mirafen.util.Resources;
import com.mirafen.ss.Selection;
import com.mirafen.ss.ShapeAnchorImpl;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetViewInfo;
import com.mirafen.ss.EncryptionSettings;
import com.mirafen.util.LocaleUtil;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ModelException;

import app.peer.BaseControlAdapter;
import app.peer.ChartEvent;
import app.peer.ChartListener;
import ui.UIListener;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Clipboard;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.URL;
import java.util.EventListener;
import java.util.Vector;

import javax.swing.JFrame;

public class View extends Panel
  implements ChartViewListener, Serializable
{
  /**
   * Replies and buttons of messageBox: clearCells compares the reply with 4, the value of YES.
   */
  public static final short CANCEL = 2;
  public static final short NO = 8;
  public static final short OK = 1;
  public static final short YES = 4;

  /**
   * Copy options are bit flags that combine: CopyAll is 7, that is CopyFormulas 1 | CopyValues 2 |
   * CopyFormats 4. The copyRange overloads without an option pass 7.
   */
  public static final short CopyAll = 7;
  public static final short CopyFormats = 4;
  public static final short CopyFormulas = 1;
  public static final short CopyValues = 2;

  /**
   * Clear flags for editClear: any bit above the low three is rejected with error 2, and ClearDlg,
   * which has no bit set, asks the user before clearing all.
   */
  public static final short ClearDlg = 0;
  public static final short ClearFormats = 1;
  public static final short ClearCellValues = 2;
  public static final short ClearAll = 7;

  public static final short ShowAutomatic = 2;
  public static final short ShowOff = 0;
  public static final short ShowOn = 1;

  /**
   * Sheet hidden states; setSheetHidden narrows its int to short before handing it to the sheet.
   */
  public static final short SheetStateShown = 0;
  public static final short SheetStateHidden = 1;
  public static final short SheetStateVeryHidden = 2;

  /**
   * Shift types, passed unchanged to the model by insertRange, deleteRange, editInsert and
   * editDelete.
   */
  public static final short ShiftHorizontal = 1;
  public static final short ShiftVertical = 2;
  public static final short ShiftRows = 3;
  public static final short ShiftColumns = 4;

  public static final short TabsBottom = 1;
  public static final short TabsOff = 0;
  public static final short TabsTop = 2;

  /**
   * File types; write(String) and write(OutputStream) pass 11, the value of FileExcel97.
   */
  public static final short FileExcel97 = 11;

  public static final short FileXLSX = 15;

  public static final short FileExcel2007 = 16;

  public static final short TypeEmpty = 0;
  public static final short TypeNumber = 1;
  public static final short TypeText = 2;
  public static final short TypeLogical = 3;
  public static final short TypeError = 4;
  public static final long serialVersionUID = 1L;

  /**
   * Built by init; transient like the controller and the listener lists, so none of these go into
   * the panel's serialized form.
   */
  protected transient com.mirafen.ss.SSView m_ssView;

  protected transient Controller m_ssController;

  /**
   * Installed by initUIListeners whenever uiListenersEnabled holds; clearUIListeners removes,
   * destroys and nulls it.
   */
  private transient ContextMenuActionListener helperListener;

  /**
   * The optional second listener, made by reflection; it stays null when its class can't be found.
   */
  private transient ContextMenuActionListener extraUIListener;

  /**
   * initUIListeners installs the listeners only while this is true.
   */
  private transient boolean uiListenersEnabled = true;

  /**
   * One Vector per event kind, null until the first add; ListenerAdapter skips any kind whose list
   * is still null.
   */
  transient Vector startEditListeners;

  transient Vector endEditListeners;

  transient Vector cancelEditListeners;

  transient Vector validationFailedListeners;

  transient Vector selectionChangedListeners;

  transient Vector startRecalcListeners;

  transient Vector endRecalcListeners;

  transient Vector viewChangedListeners;

  transient Vector modifiedListeners;

  transient Vector objectListeners;

  transient Vector updateListeners;

  transient Vector chartListeners;

  transient Vector hyperlinkHandlers;

  /**
   * The model over m_ssView and m_ssController that most public methods delegate to; its getLock
   * and releaseLock are the view's lock.
   */
  protected SpreadsheetModel m_bookModel;

  /**
   * Read by ContextMenu.showPopupMenu, which shows nothing while this is false.
   */
  private boolean m_showContextMenus = true;

  /**
   * The single adapter registered with the sheet view, the controller and the book in init, and
   * removed from all three in destroy.
   */
  protected transient ListenerAdapter m_listenerAdapter;

  /**
   * Builds a view over a new book in no group, then hides the edit bar, with the change made under
   * the model lock.
   */
  public View()
  {
    this(null, null);

    getLock();

    setShowEditBar(false);

    releaseLock();
  }

  /**
   * Shares the other view's book, so both views show the same data; a null view gives a fresh
   * book.
   */
  public View(View otherView)
  {
    this(otherView != null ? otherView.getModelBook() : null, null);
  }

  public View(Book book, CellGroup group)
  {
    // The Panel gets its adapter here; init then binds that adapter to this container and to the
    // new sheet view and controller.
    super(new BookAdapter());
    try
    {
      LocaleUtil.setDefaultLocaleInfoFactory();
      // false: the panel's adapter is kept, and the book is initialised if it isn't already.
      init(book, group, false);
    }
    catch (IOException e)
    {
      // init declares IOException, which this constructor may not throw, so the exception is
      // wrapped in an unchecked one.
      throw new UndeclaredThrowableException(e);
    }
  }

  /**
   * Builds the object chain for a book under the book's lock, in this order: sheet view,
   * controller, adapter binding, listener adapter, spreadsheet model, UI listeners. With the flag
   * set, the panel is re-initialised with a new adapter and the book is left as it is. Without it,
   * a book that isn't initialised yet is initialised and told it is new.
   */
  protected void init(Book book, CellGroup group, boolean paramBoolean)
    throws IOException
  {
    if (book == null) {
      // A null book gets a new one in the given group, which may itself be null.
      book = new Book(group);
    }

    book.getLock();

    if (paramBoolean) {
      super.init(new BookAdapter());
    }
    else if (!book.isInited()) {
      book.init();
      book.onNewBook();
    }

    // The Panel's view field and m_ssView name the same sheet view.
    this.view = (this.m_ssView = new com.mirafen.ss.SSView(book, this.adapter));

    this.m_ssController = new Controller(this.m_ssView);

    // The view and the controller are linked to each other before the adapter is initialised with
    // both.
    this.view.setController(this.m_ssController);

    this.adapter.setContainer(this);
    this.adapter.init(this.m_ssView, this.m_ssController);

    // The field is set as the adapter is registered, so that destroy removes the very same
    // instance from all three sources.
    this.m_ssView.addViewListener(this.m_listenerAdapter=createListenerAdapter());
    this.m_ssController.addControllerListener(this.m_listenerAdapter);

    // book() reads the book through m_ssView, so this call must come after the view is created.
    book().addBookListener(this.m_listenerAdapter);

    // Made last, once the view and controller exist, because every delegating method reaches them
    // through this model.
    this.m_bookModel = new SpreadsheetModel(this.m_ssView, this.m_ssController);

    // initUIListeners adds its listeners through the adapter, so it runs after the adapter's init.
    initUIListeners();

    book.releaseLock();
  }

  /**
   * Hook for subclasses to supply their own adapter. It is called from init during the View
   * constructor, so a subclass's own fields are not yet set when it runs.
   */
  protected ListenerAdapter createListenerAdapter()
  {
    return new ListenerAdapter();
  }

  /**
   * The sheet view's book, read anew on each call.
   */
  protected final Book book() { return this.m_ssView.getBook(); }

  /**
   * Each add method appends under the model lock and stores back the list appendListener returns,
   * since that list may be new.
   */
  public void addCancelEditListener(CancelEditListener listener) {
    getLock();
    try
    {
      this.cancelEditListeners = appendListener(this.cancelEditListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Page breaks, like most calls below, go to the model with their arguments unchanged; any
   * CellException comes from the model.
   */
  public void addColPageBreak(int col)
    throws CellException
  {
    this.m_bookModel.addColPageBreak(col);
  }

  public void addEndEditListener(EndEditListener listener) {
    getLock();
    try
    {
      this.endEditListeners = appendListener(this.endEditListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addEndRecalcListener(EndRecalcListener listener) {
    getLock();
    try
    {
      this.endRecalcListeners = appendListener(this.endRecalcListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Appends the listener and returns the list, creating a Vector of capacity 1 when given null.
   * Duplicates are not checked, so a listener added twice is called twice for each event. The
   * callers already hold the lock, so it is taken here a second time and released in nested order.
   */
  Vector appendListener(Vector listeners, EventListener listener)
  {
    getLock();
    try
    {
      Vector list = listeners;
      if (list == null) {
        list = new Vector(1);
      }
      list.addElement(listener);

      Vector result = list;

      return result;
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Pending modified events are flushed before the new listener joins the list.
   */
  public void addModifiedListener(ModifiedListener listener)
  {
    getLock();
    try
    {
      flushModifiedEvents();
      this.modifiedListeners = appendListener(this.modifiedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * addChart calls this with type 4 and casts the result to GRChart.
   */
  public GRObject addObject(short objectType, double x1, double y1, double x2, double y2)
    throws CellException
  {
    return this.m_bookModel.addObject(objectType, x1, y1, x2, y2);
  }

  public void addObjectListener(ObjectListener listener)
  {
    getLock();
    try
    {
      this.objectListeners = appendListener(this.objectListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addPageBreak()
    throws CellException
  {
    this.m_bookModel.addPageBreak();
  }

  /**
   * The URL, file-name and byte-array forms go to the model's matching addPicture overloads.
   */
  protected GRObject addPicture(double x1, double y1, double x2, double y2, URL url)
    throws CellException
  {
    return this.m_bookModel.addPicture(x1, y1, x2, y2, url);
  }

  public GRObject addPicture(double x1, double y1, double x2, double y2, String fileName)
    throws CellException
  {
    return this.m_bookModel.addPicture(x1, y1, x2, y2, fileName);
  }

  protected GRObject addPictureX(double x1, double y1, double x2, double y2, byte[] bytes)
    throws CellException
  {
    return this.m_bookModel.addPicture(x1, y1, x2, y2, bytes);
  }

  protected GRObject addPolygon(double x1, double y1, double x2, double y2, Point[] relPoints, boolean arrows)
    throws CellException
  {
    return this.m_bookModel.addPolygon(x1, y1, x2, y2, relPoints, arrows);
  }

  public void addSelection(GRObject obj)
  {
    this.m_bookModel.addSelection(obj);
  }

  /**
   * The head of the drawing-object chain that getPictureShape, getChart and their count and remove
   * methods walk with getNextObject.
   */
  public GRObject getFirstObject()
  {
    return this.m_bookModel.getFirstObject();
  }

  protected GRObject getObject(int index)
  {
    return this.m_bookModel.getObject(index);
  }

  protected GRObject getObject(String objectId)
  {
    return this.m_bookModel.getObject(objectId);
  }

  public GRObject getSelectedObject(int index)
    throws CellException
  {
    return this.m_bookModel.getSelectedObject(index);
  }

  public void removeObject(GRObject object)
    throws CellException
  {
    this.m_bookModel.removeObject(object);
  }

  public int getSelectedObjectCount()
  {
    return this.m_bookModel.getSelectedObjectCount();
  }

  protected String getSelectionX()
  {
    return this.m_bookModel.getSelection();
  }

  protected void setSelection(GRObject obj)
  {
    this.m_bookModel.setSelection(obj);
  }

  public void addRowPageBreak(int row)
    throws CellException
  {
    this.m_bookModel.addRowPageBreak(row);
  }

  public void addSelection(int row1, int col1, int row2, int col2)
    throws CellException
  {
    this.m_bookModel.addSelection(row1, col1, row2, col2);
  }

  public void addSelectionChangedListener(SelectionChangedListener listener)
  {
    getLock();
    try
    {
      this.selectionChangedListeners = appendListener(this.selectionChangedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addStartEditListener(StartEditListener listener) {
    getLock();
    try
    {
      this.startEditListeners = appendListener(this.startEditListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addStartRecalcListener(StartRecalcListener listener) {
    getLock();
    try
    {
      this.startRecalcListeners = appendListener(this.startRecalcListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addUpdateListener(UpdateListener listener)
  {
    getLock();
    try
    {
      this.updateListeners = appendListener(this.updateListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addValidationFailedListener(ValidationFailedListener listener) {
    getLock();
    try
    {
      this.validationFailedListeners = appendListener(this.validationFailedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void addViewChangedListener(ViewChangedListener listener) {
    getLock();
    try
    {
      this.viewChangedListeners = appendListener(this.viewChangedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The three attach forms take a book, another view's model, or a name; openHyperlink uses the
   * name form with workbook names and paths.
   */
  public void attach(Book book)
  {
    this.m_bookModel.attach(book);
  }

  public void attach(View otherView)
  {
    this.m_bookModel.attach(otherView.getBookModel());
  }

  public void attach(String name)
    throws CellException
  {
    this.m_bookModel.attach(name);
  }

  public void cancelEdit()
  {
    this.m_bookModel.cancelEdit();
  }

  public int charWidthToTwips(int charWidth)
    throws CellException
  {
    return this.m_bookModel.charWidthToTwips(charWidth);
  }

  public void checkRecalc()
  {
    this.m_bookModel.checkRecalc();
  }

  /**
   * Packs the color into 0xRRGGBB, dropping alpha: Color(255, 128, 0) gives 0xFF8000. rgb2Color
   * does the reverse.
   */
  public static int color2RGB(Color color)
  {
    return color.getRed() << 16 | color.getGreen() << 8 | color.getBlue();
  }

  public void childIsActive()
  {
    getLock();
    try
    {
      getAdapter().childIsActive();
    }
    finally
    {
      releaseLock();
    }
  }

  public void clearRange(int row1, int col1, int row2, int col2, short what)
    throws CellException
  {
    this.m_bookModel.clearRange(row1, col1, row2, col2, what);
  }

  /**
   * Not a field copy: the clone is a new View over the same book, made through View(View).
   */
  public Object clone()
  {
    return new View(this);
  }

  /**
   * Copies between the sheet views under this view's lock; the other view's lock is not taken
   * here.
   */
  public void copyAll(View otherView)
    throws CellException
  {
    getLock();
    try
    {
      this.m_ssView.copyAll(otherView.getBookModel().getSSView());
    }
    finally
    {
      releaseLock();
    }
  }

  public void copyAllToBook(Book dstBook)
    throws CellException
  {
    this.m_bookModel.copyAllToBook(dstBook);
  }

  public void copyDataFromArray(int sheet, int row1, int col1, int row2, int col2, double[][] data)
    throws CellException
  {
    this.m_bookModel.copyDataFromArray(sheet, row1, col1, row2, col2, data);
  }

  public void copyDataToArray(int sheet, int row1, int col1, int row2, int col2, double[][] data)
    throws CellException
  {
    this.m_bookModel.copyDataToArray(sheet, row1, col1, row2, col2, data);
  }

  public void copyRange(int sheet1, int row1, int col1, int row2, int col2, View toView, int sheet2, int row3, int col3, int row4, int col4)
    throws CellException
  {
    // 7 is CopyAll.
    this.m_bookModel.copyRange(sheet1, row1, col1, row2, col2, toView.getBookModel(), sheet2, row3, col3, row4, col4, (short)7);
  }

  public void copyRange(int sheet1, int row1, int col1, int row2, int col2, View toView, int sheet2, int row3, int col3, int row4, int col4, short copyOptions)
    throws CellException
  {
    this.m_bookModel.copyRange(sheet1, row1, col1, row2, col2, toView.getBookModel(), sheet2, row3, col3, row4, col4, copyOptions);
  }

  public void copyRange(int row1, int col1, int row2, int col2, View toView, int row3, int col3, int row4, int col4)
    throws CellException
  {
    // The same-sheet overload also copies everything, with 7.
    this.m_bookModel.copyRange(row1, col1, row2, col2, toView.getBookModel(), row3, col3, row4, col4, (short)7);
  }

  public void copyRange(int row1, int col1, int row2, int col2, View toView, int row3, int col3, int row4, int col4, short copyOptions)
    throws CellException
  {
    this.m_bookModel.copyRange(row1, col1, row2, col2, toView.getBookModel(), row3, col3, row4, col4, copyOptions);
  }

  public void deleteAutoFillItems(int sectionIndex)
    throws CellException
  {
    this.m_bookModel.deleteAutoFillItems(sectionIndex);
  }

  public void deleteDefinedName(String name) throws CellException
  {
    this.m_bookModel.deleteDefinedName(name);
  }

  public void deleteRange(int row1, int col1, int row2, int col2, short shiftType)
    throws CellException
  {
    this.m_bookModel.deleteRange(row1, col1, row2, col2, shiftType);
  }

  public void deleteSheets(int sheet1, int count)
    throws CellException
  {
    this.m_bookModel.deleteSheets(sheet1, count);
  }

  /**
   * Tears down what init set up. The group is read first, while the model is still whole. Then the
   * listeners come off the sheet view, controller and book, the UI listeners go, the panel is
   * destroyed, and the group's lock is released last.
   */
  public void destroy()
  {
    if ((this.m_ssView == null) || (this.m_ssView.getGroup() == null)) {
      super.destroy();
    }
    getLock();

    CellGroup group = this.m_bookModel.getBook().getGroup();

    this.m_ssView.removeViewListener(this.m_listenerAdapter);

    this.m_ssController.removeControllerListener(this.m_listenerAdapter);

    this.m_bookModel.book().removeBookListener(this.m_listenerAdapter);

    // Done while the adapter still exists, because removeUIListener goes through getAdapter.
    clearUIListeners();

    super.destroy();

    group.releaseLock();
  }

  /**
   * Adds the context-menu listener, then tries to create the optional one by reflection, with this
   * view as its constructor argument.
   */
  private void initUIListeners() {
    if (this.uiListenersEnabled) {
      this.helperListener = new ContextMenuActionListener(this);
      addUIListener(this.helperListener);
      // The additional listener class is optional and only used when it is on the class path.
      try {
        Object[] args = { this };

        this.extraUIListener = ((ContextMenuActionListener)ObjectBase.getInstance(Class.forName("com.mirafen.N"), args));
        addUIListener(this.extraUIListener);
      }
      catch (ClassNotFoundException e) {
      }
    }
  }

  public void addUIListener(UIListener listener)
  {
    getAdapter().addUIListener(listener);
  }

  /**
   * Removes and destroys the listeners in the reverse order of adding them; nulling the fields
   * makes a second call do nothing.
   */
  private void clearUIListeners()
  {
    if (this.extraUIListener != null) {
      removeUIListener(this.extraUIListener);
      this.extraUIListener.destroy();
      this.extraUIListener = null;
    }
    if (this.helperListener != null) {
      removeUIListener(this.helperListener);
      this.helperListener.destroy();
      this.helperListener = null;
    }
  }

  protected void removeUIListener(UIListener listener)
  {
    getAdapter().removeUIListener(listener);
  }

  /**
   * Draws the book onto a Graphics, starting from viewTop and viewLeft, inside the box left, top,
   * width, height, for the given page and section ranges. The print settings come from the model's
   * print info, not from the screen view.
   */
  public void draw(Graphics graphics, int left, int top, int width, int height, int viewTop, int viewLeft, int[] rowCount, int[] colCount, int firstPage, int lastPage, int firstSection, int lastSection)
    throws CellException
  {
    getLock();

    DeviceContextBase dc = null;
    try {
      dc = this.adapter.getDC(graphics);

      if (dc == null)
      {
        // A Graphics the adapter can't wrap is reported as error 1.
        throwCellError((short)1);
      }

      PrintInfo printInfo = this.m_bookModel
        .getBookModelImpl().printInfo();

      this.m_ssView.createOverlaysForPrinter();

      // The print info supplies colour, scale and centring; the last argument is true when
      // gridlines, row headings or column headings are to be printed.
      this.m_ssView.draw(dc, left, top, width, height, viewTop, viewLeft, rowCount, colCount, firstPage, lastPage, firstSection, lastSection, true, true, printInfo
        .isNoColor(), printInfo
        .getScale(), printInfo
        .isHCenter(), printInfo
        .isVCenter(), (printInfo
        .isShowGridLines()) || (printInfo
        .isShowRowHeading()) || (printInfo
        .isShowColHeading()));
    }
    finally {
      // Runs even when getDC failed, so release may receive null; the lock is given back last.
      this.adapter.release(dc);
      releaseLock();
    }
  }

  /**
   * Always throws; because it is declared void, code after a call still reads as though flow could
   * continue.
   */
  final void throwCellError(short errorCode) throws CellException
  {
    throw new CellException(errorCode);
  }

  public void editClear(short flags) throws CellException {
    // true selects the stricter lock check in clearCells, checkLocked(15) instead of 14.
    clearCells(flags, true);
  }

  // The low three bits select what to clear; with none of them set the user is asked first.
  void clearCells(short flags, boolean paramBoolean)
    throws CellException
  {
    // The lock is given back on every path: by the finally when flags are set, and by hand on the
    // others.
    getLock();
    // When the controller deleted selected shapes, that is the whole clear and no cell changes.
    if (this.m_ssController.deleteSelectedShapes()) {
      releaseLock();
      return;
    }

    if ((flags & 0x7) != 0) {
      try {
        // Bits above the low three are an error: 9 (8 | 1) is rejected, while 3 (formats and
        // values) passes.
        if ((flags & (0x7 ^ 0xFFFFFFFF)) != 0) {
          throwCellError((short)2);
        }

        // If this check throws, no area is cleared.
        getAction().checkLocked(paramBoolean ? (short)15 : (short)14);
        // Areas are cleared one after another, so earlier areas stay cleared if a later one fails.
        for (int i = 0; i < this.m_bookModel.getSelectionCount(); i++) {
          getAction().clearRange(selection().getAreaConst(i), false, (short)6, flags, true);
        }

      }
      catch (RuntimeException e)
      {
        // Runtime failures leave as CellException, and the finally still releases the lock.
        throw new CellException(e);
      }
      finally
      {
        releaseLock();
      }
    }
    else {
      Resources resources = Resources.getResources(this.m_bookModel.getBook().getGroup());

      // With nothing selected there is nothing to ask about.
      if (this.m_bookModel.getSelectionCount() == 0) {
        releaseLock();
        return;
      }

      int j = messageBox(resources.getString(1073741887), resources.getString(1073741888), (short)12);

      // Released before recursing, so the nested call takes the lock afresh.
      releaseLock();

      if (j == 4) {
        // 4 is YES. The retry passes 7, which has bits set, so it clears everything without asking
        // again.
        clearCells((short)7, paramBoolean);
      }
    }
  }

  Action getAction() {
    return this.m_ssController.getAction();
  }

  Selection selection() {
    return this.m_ssView.getSelection();
  }

  public Palette getPalette() {
    return this.m_ssView.getPalette();
  }

  SheetViewInfo getViewInfo() {
    return this.m_ssView.getSheetViewInfo();
  }

  public void editCopy() throws CellException
  {
    this.m_bookModel.editCopy();
  }

  public void editCopyDown()
    throws CellException
  {
    this.m_bookModel.editCopyDown();
  }

  public void editCopyRight()
    throws CellException
  {
    this.m_bookModel.editCopyRight();
  }

  public void editCut()
    throws CellException
  {
    this.m_bookModel.editCut();
  }

  public void editDelete(short shiftType)
    throws CellException
  {
    this.m_bookModel.editDelete(shiftType);
  }

  public void editDeleteSheets()
    throws CellException
  {
    this.m_bookModel.editDeleteSheets();
  }

  public void editInsert(short shiftType)
    throws CellException
  {
    this.m_bookModel.editInsert(shiftType);
  }

  public void editInsertSheets()
    throws CellException
  {
    this.m_bookModel.editInsertSheets();
  }

  public void editPaste()
    throws CellException
  {
    this.m_bookModel.editPaste();
  }

  public void editPaste(short what) throws CellException
  {
    this.m_bookModel.editPaste(what);
  }

  /**
   * Checks the options as clearCells does: 3 (formulas and values) passes, and 8 raises error 2.
   */
  public void editPasteSpecial(short what)
    throws CellException
  {
    if ((what & (0x7 ^ 0xFFFFFFFF)) != 0) {
      throwCellError((short)2);
    }

    editPaste(what);
  }

  public void endEdit()
    throws CellException
  {
    this.m_bookModel.endEdit();
  }

  public void SetErrorText(int index, String customMsg) throws CellException
  {
    this.m_bookModel.setErrorText(index, customMsg);
  }

  public String errorNumberToText(int error) throws CellException
  {
    return this.m_bookModel.errorNumberToText(error);
  }

  /**
   * Uses default options (150 dpi) and a PdfPrinter of scope 0, the selected sheets. The file
   * stream is closed here because PdfStream leaves its stream open.
   */
  public void exportPDF(String fileName) throws CellException, IOException
  {
    PdfOptions options = new PdfOptions();
    FileOutputStream out = new FileOutputStream(fileName);
    PdfStream pdfStream = new PdfStream(out, options);
    PdfPrinter printer = new PdfPrinter(this, pdfStream, 0);
    printer.filePrint(null);
    out.close();
  }

  /**
   * The caller's stream is written to and left open.
   */
  public void exportPDF(OutputStream out) throws CellException {
    PdfOptions options = new PdfOptions();
    PdfStream pdfStream = new PdfStream(out, options);
    PdfPrinter printer = new PdfPrinter(this, pdfStream, 0);
    printer.filePrint(null);
  }

  public void filePrint(boolean showDialog) throws CellException {
    filePrint(showDialog, null);
  }

  /**
   * printerJob must be null or a java.awt.print.PrinterJob, or the cast throws ClassCastException.
   */
  public void filePrint(boolean showDialog, Object printerJob) throws CellException {
    this.m_bookModel.filePrint(showDialog, (java.awt.print.PrinterJob) printerJob);
  }

  public FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2, String searchStr, int searchFlags)
    throws CellException
  {
    return this.m_bookModel.findFirst(sheet1, row1, col1, sheet2, row2, col2, searchStr, searchFlags);
  }

  public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String searchStr, int searchFlags)
    throws CellException
  {
    return this.m_bookModel.findFirst(row1, col1, row2, col2, searchStr, searchFlags);
  }

  public FindReplaceInfo findFirst(String searchStr, int searchFlags) throws CellException
  {
    return this.m_bookModel.findFirst(searchStr, searchFlags);
  }

  public FindReplaceInfo findNext(String searchStr, int searchFlags) throws CellException
  {
    return this.m_bookModel.findNext(searchStr, searchFlags);
  }

  public FindReplaceInfo findNext(String searchStr, int searchFlags, FindReplaceInfo info)
  {
    return this.m_bookModel.findNext(searchStr, searchFlags, info);
  }

  public void flushModifiedEvents()
  {
    this.m_bookModel.flushModifiedEvents();
  }

  /**
   * Joins the two single-cell references with ':' under one lock, so both are formatted against
   * the same state.
   */
  public String formatRCNr(int row1, int col1, int row2, int col2, boolean absolute)
    throws CellException
  {
    getLock();
    try {
      return formatRCNr(row1, col1, absolute) + ":" + formatRCNr(row2, col2, absolute);
    }
    finally
    {
      releaseLock();
    }
  }

  public String formatRCNr(int row, int col, boolean absolute) throws CellException
  {
    return this.m_bookModel.formatRCNr(row, col, absolute);
  }

  public RangeRef formulaToRangeRef(String text)
    throws CellException
  {
    return this.m_bookModel.formulaToRangeRef(text);
  }

  public RangeRef formulaToRangeRefLocal(String textLC)
    throws CellException
  {
    return this.m_bookModel.formulaToRangeRefLocal(textLC);
  }

  public CellRef getActiveCell()
    throws CellException
  {
    return this.m_bookModel.getActiveCell();
  }

  public int getActiveCol()
  {
    return this.m_bookModel.getActiveCol();
  }

  public int getActiveRow()
  {
    return this.m_bookModel.getActiveRow();
  }

  public String getAutoFillItems(int sectionIndex) throws CellException
  {
    return this.m_bookModel.getAutoFillItems(sectionIndex);
  }

  public int getAutoFillItemsCount()
  {
    return this.m_bookModel.getAutoFillItemsCount();
  }

  /**
   * The view info holds a palette index, which is turned into a Color under the lock.
   */
  public Color getBackColor()
  {
    getLock();

    Color color = indexToColor(getViewInfo().getBackColor());

    releaseLock();

    return color;
  }

  /**
   * Each CellFormat wraps the model's format; the void overloads fill the caller's format instead
   * of making a new one.
   */
  public CellFormat getCellFormat() {
    return new CellFormat(this.m_bookModel.getCellFormat());
  }

  public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws CellException
  {
    return new CellFormat(this.m_bookModel.getCellFormat(row1, col1, row2, col2));
  }

  public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws CellException
  {
    return new CellFormat(this.m_bookModel.getCellFormat(sheet1, row1, col1, sheet2, row2, col2));
  }

  public void getCellFormat(CellFormat format)
  {
    this.m_bookModel.getCellFormat(format.getFormat());
  }

  public void getCellFormat(CellFormat format, int row1, int col1, int row2, int col2) throws CellException {
    this.m_bookModel.getCellFormat(format.getFormat(), row1, col1, row2, col2);
  }

  public void getCellFormat(CellFormat format, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws CellException
  {
    this.m_bookModel.getCellFormat(format.getFormat(), sheet1, row1, col1, sheet2, row2, col2);
  }

  public String getClip() throws CellException
  {
    return this.m_bookModel.getClip();
  }

  public String getClipValues() throws CellException {
    return this.m_bookModel.getClipValues();
  }

  /**
   * A single clipboard, held by the static clipboard adapter and shared by all views.
   */
  public static Clipboard getClipboard() {
    return BaseControlAdapter.s_clipboardAdapter.getClipboard();
  }

  public int getCol()
    throws CellException
  {
    return this.m_bookModel.getCol();
  }

  public String getColText(int col) throws CellException
  {
    return this.m_bookModel.getColText(col);
  }

  public int getColWidth(int col)
    throws CellException
  {
    return this.m_bookModel.getColWidth(col);
  }

  public int getColWidthTwips(int col)
    throws CellException
  {
    return this.m_bookModel.getColWidthTwips(col);
  }

  public short getColWidthUnits()
  {
    return this.m_bookModel.getColWidthUnits();
  }

  public int getDefaultColWidth()
  {
    return this.m_bookModel.getDefaultColWidth();
  }

  public void setColOutlineLevel(int col1, int col2, int nLevel, boolean collapsed)
    throws Exception
  {
    this.m_bookModel.setColOutlineLevel(col1, col2, nLevel, collapsed);
  }

  public int getColOutlineLevel(int col) throws Exception {
    return this.m_bookModel.getColOutlineLevel(col);
  }

  public void setSummaryColsBeforeDetail(boolean flag) {
    this.m_bookModel.setColSummaryBeforeDetail(flag);
  }

  public boolean isSummaryColsBeforeDetail() {
    return this.m_bookModel.isColSummaryBeforeDetail();
  }

  public String getDefaultFontName()
  {
    return this.m_bookModel.getDefaultFontName();
  }

  public int getDefaultFontSize()
  {
    return this.m_bookModel.getDefaultFontSize();
  }

  public int getDefaultRowHeight()
  {
    return this.m_bookModel.getDefaultRowHeight();
  }

  public String getDefinedName(int index) throws CellException
  {
    return this.m_bookModel.getDefinedName(index);
  }

  public String getDefinedName(String name) throws CellException {
    return this.m_bookModel.getDefinedName(name);
  }

  public int getDefinedNameCount() {
    return this.m_bookModel.getDefinedNameCount();
  }

  public String getDefinedNameLocal(String nameLC) throws CellException {
    return this.m_bookModel.getDefinedNameLocal(nameLC);
  }

  /**
   * The overloads without a cell act on the active cell, read when the call is made.
   */
  public String getEntry()
    throws CellException
  {
    return this.m_bookModel.getEntry(getActiveRow(), getActiveCol());
  }

  public String getEntry(int row, int col) throws CellException {
    return this.m_bookModel.getEntry(row, col);
  }

  public String getEntry(int sheet, int row, int col)
    throws CellException
  {
    return this.m_bookModel.getEntry(sheet, row, col);
  }

  public String getEntry(String name) throws CellException
  {
    return this.m_bookModel.getEntry(name);
  }

  public Color getExtraColor()
  {
    getLock();

    Color color = indexToColor(getViewInfo().getExtraColor());

    releaseLock();

    return color;
  }

  public String getFileName()
  {
    return this.m_bookModel.getFileName();
  }

  public NumberFormat getFirstNumberFormat()
    throws CellException
  {
    return this.m_bookModel.getFirstNumberFormat();
  }

  public int getFixedCol()
  {
    return this.m_bookModel.getFixedCol();
  }

  public int getFixedCols()
  {
    return this.m_bookModel.getFixedCols();
  }

  public int getFixedRow()
  {
    return this.m_bookModel.getFixedRow();
  }

  public int getFixedRows()
  {
    return this.m_bookModel.getFixedRows();
  }

  public String getFormattedText()
    throws CellException
  {
    return this.m_bookModel.getFormattedText(getActiveRow(), getActiveCol());
  }

  public String getFormattedText(int row, int col)
    throws CellException
  {
    return this.m_bookModel.getFormattedText(row, col);
  }

  public String getFormattedText(int sheet, int row, int col)
    throws CellException
  {
    return this.m_bookModel.getFormattedText(sheet, row, col);
  }

  public String getFormula()
    throws CellException
  {
    return this.m_bookModel.getFormula(getActiveRow(), getActiveCol());
  }

  public String getFormula(int row, int col)
    throws CellException
  {
    return this.m_bookModel.getFormula(row, col);
  }

  public String getFormula(int sheet, int row, int col)
    throws CellException
  {
    return this.m_bookModel.getFormula(sheet, row, col);
  }

  public String getFormulaLocal() throws CellException
  {
    return this.m_bookModel.getFormulaLocal(getActiveRow(), getActiveCol());
  }

  public String getFormulaLocal(int row, int col)
    throws CellException
  {
    return this.m_bookModel.getFormulaLocal(row, col);
  }

  public String getFormulaLocal(int sheet, int row, int col) throws CellException
  {
    return this.m_bookModel.getFormulaLocal(sheet, row, col);
  }

  public String getGroup()
  {
    return this.m_bookModel.getGroup();
  }

  public int getHeaderHeight() {
    return this.m_bookModel.getHeaderHeight();
  }

  public int getHeaderWidth() {
    return this.m_bookModel.getHeaderWidth();
  }

  public int getIterationMax() {
    return this.m_bookModel.getIterationMax();
  }

  public double getIterationMaxChange() {
    return this.m_bookModel.getIterationMaxChange();
  }

  public int getLastCol() {
    return this.m_bookModel.getLastCol();
  }

  public int getLastColForRow(int row) throws CellException {
    return this.m_bookModel.getLastColForRow(row);
  }

  public int getLastRow() {
    return this.m_bookModel.getLastRow();
  }

  public int getLeftCol() throws CellException
  {
    return this.m_bookModel.getLeftCol();
  }

  /**
   * The model's lock; calls nest, and each getLock is paired with one releaseLock.
   */
  public void getLock()
  {
    this.m_bookModel.getLock();
  }

  public int getMaxCol()
  {
    return this.m_bookModel.getMaxCol();
  }

  public int getMaxRow()
  {
    return this.m_bookModel.getMaxRow();
  }

  public int getMinCol()
  {
    return this.m_bookModel.getMinCol();
  }

  public int getMinRow()
  {
    return this.m_bookModel.getMinRow();
  }

  public short getMode()
  {
    return this.m_bookModel.getMode();
  }

  public int getNextColPageBreak(int col) throws CellException {
    return this.m_bookModel.getNextColPageBreak(col);
  }

  public NumberFormat getNextNumberFormat(NumberFormat prev) throws CellException {
    return this.m_bookModel.getNextNumberFormat(prev);
  }

  public int getNextRowPageBreak(int row) throws CellException {
    return this.m_bookModel.getNextRowPageBreak(row);
  }

  public double getNumber()
    throws CellException
  {
    return this.m_bookModel.getNumber();
  }

  public double getNumber(int row, int col) throws CellException
  {
    return this.m_bookModel.getNumber(row, col);
  }

  public double getNumber(int sheet, int row, int col)
    throws CellException
  {
    return this.m_bookModel.getNumber(sheet, row, col);
  }

  /**
   * Public indexes 0 to 55 map to palette entries 8 to 63: index 0 reads entry 8 and index 55
   * reads entry 63. Any other index raises error 2 before the lock is taken.
   */
  public Color getPaletteEntry(int index)
    throws CellException
  {
    if ((index < 0) || (index > 55)) {
      throw new CellException((short)2);
    }

    getLock();
    try
    {
      return paletteColor(index + 8);
    }
    finally {
      releaseLock();
    }
  }

  /**
   * Walks up the parent chain to the first JFrame; null when the view is not inside one.
   */
  public JFrame getParentFrame()
  {
    JFrame frame = null;

    if (frame == null) {
      for (Component component = this; (component = component.getParent()) != null; ) {
        if (component instanceof JFrame) {
          frame = (JFrame)component;
          break;
        }
      }
    }
    return frame;
  }

  public short getPolyEditMode()
  {
    return this.m_bookModel.getPolyEditMode();
  }

  public String getPrintArea() throws CellException
  {
    return this.m_bookModel.getPrintArea();
  }

  public String getPrintAreaLocal() throws CellException {
    return this.m_bookModel.getPrintAreaLocal();
  }

  public double getPrintBottomMargin() {
    return this.m_bookModel.getPrintBottomMargin();
  }

  public String getPrintFooter() {
    return this.m_bookModel.getPrintFooter();
  }

  public double getPrintFooterMargin() {
    return this.m_bookModel.getPrintFooterMargin();
  }

  public String getPrintHeader() {
    return this.m_bookModel.getPrintHeader();
  }

  public double getPrintHeaderMargin() {
    return this.m_bookModel.getPrintHeaderMargin();
  }

  public double getPrintLeftMargin() {
    return this.m_bookModel.getPrintLeftMargin();
  }

  public double getPrintRightMargin() {
    return this.m_bookModel.getPrintRightMargin();
  }

  public int getPrintScale() {
    return this.m_bookModel.getPrintScale();
  }

  public int getPrintScaleFitHPages() {
    return this.m_bookModel.getPrintScaleFitHPages();
  }

  public int getPrintScaleFitVPages() {
    return this.m_bookModel.getPrintScaleFitVPages();
  }

  public String getPrintTitles() throws CellException {
    return this.m_bookModel.getPrintTitles();
  }

  public String getPrintTitlesLocal() throws CellException {
    return this.m_bookModel.getPrintTitlesLocal();
  }

  public double getPrintTopMargin() {
    return this.m_bookModel.getPrintTopMargin();
  }

  public int getRow()
    throws CellException
  {
    return this.m_bookModel.getRow();
  }

  public int getRowHeight(int row) throws CellException {
    return this.m_bookModel.getRowHeight(row);
  }

  protected String getRowText(int row) throws CellException {
    return this.m_bookModel.getRowText(row);
  }

  public int getSelEndCol()
    throws CellException
  {
    return this.m_bookModel.getSelEndCol();
  }

  public int getSelEndRow()
    throws CellException
  {
    return this.m_bookModel.getSelEndRow();
  }

  public int getSelStartCol()
    throws CellException
  {
    return this.m_bookModel.getSelStartCol();
  }

  public int getSelStartRow()
    throws CellException
  {
    return this.m_bookModel.getSelStartRow();
  }

  public RangeRef getSelection()
    throws CellException
  {
    return this.m_bookModel.getSelection(0);
  }

  public RangeRef getSelection(int index)
    throws CellException
  {
    return this.m_bookModel.getSelection(index);
  }

  public int getSelectionCount()
  {
    return this.m_bookModel.getSelectionCount();
  }

  public String getSelectionLocal()
  {
    return this.m_bookModel.getSelectionLocal();
  }

  public int getSheet()
  {
    return this.m_bookModel.getSheet();
  }

  public String getSheetName(int sheet) throws CellException
  {
    return this.m_bookModel.getSheetName(sheet);
  }

  public void copySheet(int toIndex) throws Exception {
    this.m_bookModel.copySheet(toIndex);
  }

  /**
   * The hidden state of the current sheet.
   */
  public int getSheetHiddenState()
  {
    return this.m_bookModel.sheet().getHiddenState();
  }

  /**
   * The int is narrowed to short, so only its low 16 bits reach the sheet.
   */
  public void setSheetHidden(int state) throws CellException {
    this.m_bookModel.sheet().setHiddenState((short)state);
  }

  protected SheetViewInfo getSheetViewInfo()
  {
    return this.m_bookModel.getSheetViewInfo();
  }

  public short getShowHScrollBar()
  {
    return this.m_bookModel.getShowHScrollBar();
  }

  public short getShowSelections()
  {
    return this.m_bookModel.getShowSelections();
  }

  public short getShowTabs()
  {
    return this.m_bookModel.getShowTabs();
  }

  public short getShowVScrollBar()
  {
    return this.m_bookModel.getShowVScrollBar();
  }

  public String getTabbedText(int row1, int col1, int row2, int col2, boolean values)
    throws CellException
  {
    return this.m_bookModel.getTabbedText(row1, col1, row2, col2, values);
  }

  public String getText()
    throws CellException
  {
    return this.m_bookModel.getText(getActiveRow(), getActiveCol());
  }

  public String getText(int row, int col)
    throws CellException
  {
    return this.m_bookModel.getText(row, col);
  }

  public String getText(int sheet, int row, int col) throws CellException
  {
    return this.m_bookModel.getText(sheet, row, col);
  }

  protected String getTopLeftText() {
    return this.m_bookModel.getTopLeftText();
  }

  public int getTopRow()
    throws CellException
  {
    return this.m_bookModel.getTopRow();
  }

  public short getType()
    throws CellException
  {
    return this.m_bookModel.getType();
  }

  public short getType(int row, int col)
    throws CellException
  {
    return this.m_bookModel.getType(row, col);
  }

  public short getType(int sheet, int row, int col) throws CellException
  {
    return this.m_bookModel.getType(sheet, row, col);
  }

  public static String getVersionString()
  {
    return "    Mirafen 3.0.3  \n\n Copyright 2003-2010 Mirafen.";
  }

  public int getViewScale() {
    return this.m_bookModel.getViewScale();
  }

  public void setViewScale(int scale) throws CellException {
    this.m_bookModel.setViewScale(scale);
  }

  public String getWorkbookName()
  {
    return this.m_bookModel.getWorkbookName();
  }

  /**
   * Unpacks the palette's 0xRRGGBB value into an opaque Color.
   */
  Color paletteColor(int index) {
    int i = getPalette().getRGB(index);

    return new Color(i >> 16 & 0xFF, i >> 8 & 0xFF, i & 0xFF);
  }

  public void initWorkbook()
    throws CellException, OutOfMemoryError
  {
    this.m_bookModel.initWorkbook();
  }

  public void insertRange(int row1, int col1, int row2, int col2, short shiftType)
    throws CellException
  {
    this.m_bookModel.insertRange(row1, col1, row2, col2, shiftType);
  }

  public void insertSheets(int sheetIndex, int numSheets) throws CellException
  {
    this.m_bookModel.insertSheets(sheetIndex, numSheets);
  }

  protected boolean isAllowArrows() {
    return this.m_bookModel.isAllowArrows();
  }

  public boolean isAllowAutoFill() {
    return this.m_bookModel.isAllowAutoFill();
  }

  public boolean isAllowDelete() {
    return this.m_bookModel.isAllowDelete();
  }

  protected boolean isAllowEditHeaders() {
    return this.m_bookModel.isAllowEditHeaders();
  }

  public boolean isAllowFillRange() {
    return this.m_bookModel.isAllowFillRange();
  }

  protected boolean isAllowFormulas() {
    return this.m_bookModel.isAllowFormulas();
  }

  public boolean isAllowInCellEditing() {
    return this.m_bookModel.isAllowInCellEditing();
  }

  public boolean isAllowMoveRange() {
    return this.m_bookModel.isAllowMoveRange();
  }

  public boolean isAllowObjSelections() {
    return this.m_bookModel.isAllowObjSelections();
  }

  public boolean isAllowResize() {
    return this.m_bookModel.isAllowResize();
  }

  public boolean isAllowSelections() {
    return this.m_bookModel.isAllowSelections();
  }

  protected boolean isAllowTabs() {
    return this.m_bookModel.isAllowTabs();
  }

  public boolean isAutoRecalc() {
    return this.m_bookModel.isAutoRecalc();
  }

  public boolean isBorder() {
    return this.m_bookModel.isBorder();
  }

  public boolean isCanEditPaste() {
    return canEditPaste();
  }

  public boolean isCanEditPasteSpecial() {
    return canEditPasteSpecial();
  }

  public boolean isColHeaderSelected() {
    return this.m_bookModel.isColHeaderSelected();
  }

  public boolean isColHidden(int col) throws CellException {
    return this.m_bookModel.isColHidden(col);
  }

  public boolean isDefaultRowHeightAutomatic() {
    return this.m_bookModel.isDefaultRowHeightAutomatic();
  }

  public boolean isEnableProtection() {
    return this.m_bookModel.isEnableProtection();
  }

  public void setEnableProtection(boolean flag) {
    this.m_bookModel.setEnableProtection(flag);
  }

  public boolean isSheetProtected(int sheet) throws CellException {
    return this.m_bookModel.isSheetProtected(sheet);
  }

  /**
   * The model gets one fixed options value when protecting and another when unprotecting, with the
   * password passed in both cases.
   */
  public void setSheetProtected(int sheet, boolean flag, String password)
    throws Exception
  {
    int i = flag ? 17408 : -2147483648;
    this.m_bookModel.setSheetProtection(sheet, flag, password, i);
  }

  public boolean isEnterMovesDown() {
    return this.m_bookModel.isEnterMovesDown();
  }

  public boolean isFormatPaintMode() {
    return this.m_bookModel.isFormatPaintMode();
  }

  public boolean isIterationEnabled() {
    return this.m_bookModel.isIterationEnabled();
  }

  public boolean isLogical()
    throws CellException
  {
    return this.m_bookModel.isLogical(getActiveRow(), getActiveCol());
  }

  public boolean isLogical(int row, int col) throws CellException
  {
    return this.m_bookModel.isLogical(row, col);
  }

  public boolean isLogical(int sheet, int row, int col)
    throws CellException
  {
    return this.m_bookModel.isLogical(sheet, row, col);
  }

  public boolean isPrecisionAsDisplayed() {
    return this.m_bookModel.isPrecisionAsDisplayed();
  }

  public boolean isPrintColHeading() {
    return this.m_bookModel.isPrintColHeading();
  }

  public boolean isPrintGridLines() {
    return this.m_bookModel.isPrintGridLines();
  }

  public boolean isPrintHCenter() {
    return this.m_bookModel.isPrintHCenter();
  }

  public boolean isPrintLandscape() {
    return this.m_bookModel.isPrintLandscape();
  }

  public boolean isPrintLeftToRight() {
    return this.m_bookModel.isPrintLeftToRight();
  }

  public boolean isPrintNoColor() {
    return this.m_bookModel.isPrintNoColor();
  }

  public boolean isPrintRowHeading() {
    return this.m_bookModel.isPrintRowHeading();
  }

  public boolean isPrintScaleFitToPage() {
    return this.m_bookModel.isPrintScaleFitToPage();
  }

  public boolean isPrintVCenter() {
    return this.m_bookModel.isPrintVCenter();
  }

  public boolean isRepaint() {
    return this.m_bookModel.isRepaint();
  }

  public boolean isRowHeaderSelected() {
    return this.m_bookModel.isRowHeaderSelected();
  }

  public boolean isRowHeightAutomatic(int row) throws CellException {
    return this.m_bookModel.isRowHeightAutomatic(row);
  }

  public boolean isRowHidden(int row) throws CellException {
    return this.m_bookModel.isRowHidden(row);
  }

  protected boolean isRowMode() {
    return this.m_bookModel.isRowMode();
  }

  public boolean isScrollToLastRC() {
    return this.m_bookModel.isScrollToLastRC();
  }

  public boolean isSheetSelected(int index) throws CellException {
    return this.m_bookModel.isSheetSelected(index);
  }

  public boolean isShowColHeading() {
    return this.m_bookModel.isShowColHeading();
  }

  public boolean isShowEditBar() {
    return this.m_bookModel.isShowEditBar();
  }

  protected boolean isShowEditBarCellRef() {
    return this.m_bookModel.isShowEditBarCellRef();
  }

  public boolean isShowFormulas() {
    return this.m_bookModel.isShowFormulas();
  }

  public boolean isShowGridLines() {
    return this.m_bookModel.isShowGridLines();
  }

  public boolean isShowRowHeading() {
    return this.m_bookModel.isShowRowHeading();
  }

  public boolean isShowTypeMarkers() {
    return this.m_bookModel.isShowTypeMarkers();
  }

  public boolean isShowZeroValues() {
    return this.m_bookModel.isShowZeroValues();
  }

  public boolean isTopLeftHeaderSelected() {
    return this.m_bookModel.isTopLeftHeaderSelected();
  }

  /**
   * Shows the box through the adapter under the lock and returns the reply; clearCells compares
   * that reply with YES.
   */
  public int messageBox(String message, String title, short flags)
  {
    getLock();

    int i = getAdapter().messageBox(message, title, flags);

    releaseLock();

    return i;
  }

  public void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset)
    throws CellException
  {
    this.m_bookModel.moveRange(row1, col1, row2, col2, rowOffset, colOffset);
  }

  public void objectBringToFront()
  {
    this.m_bookModel.objectBringToFront();
  }

  public short objectPosToPixels(double x1, double y1, double x2, double y2, Rectangle rect)
    throws CellException
  {
    return this.m_bookModel.objectPosToPixels(x1, y1, x2, y2, rect);
  }

  public short objectPosToTwips(double x1, double y1, double x2, double y2, Rectangle rect)
    throws CellException
  {
    return this.m_bookModel.objectPosToTwips(x1, y1, x2, y2, rect);
  }

  public void objectSendToBack()
  {
    this.m_bookModel.objectSendToBack();
  }

  public short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle rect)
    throws CellException
  {
    return this.m_bookModel.rangeToPixels(row1, col1, row2, col2, rect);
  }

  public short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle rect)
    throws CellException
  {
    return this.m_bookModel.rangeToTwips(row1, col1, row2, col2, rect);
  }

  public void readXLSX(String fileName)
    throws Exception
  {
    this.m_bookModel.readXLSX(fileName);
  }

  public void readXLSX(InputStream inputStream) throws Exception {
    this.m_bookModel.readXLSX(inputStream);
  }

  public void writeXLSX(String fileName) throws Exception {
    this.m_bookModel.writeXLSX(fileName);
  }

  public void writeXLSX(OutputStream outputStream) throws Exception {
    this.m_bookModel.writeXLSX(outputStream);
  }

  public short read(InputStream inputStream)
    throws IOException, CellException
  {
    return this.m_bookModel.read(inputStream);
  }

  public short read(InputStream inputStream, String openPassword)
    throws IOException, CellException
  {
    // The password goes into a ReadOptions, and the file type of the read result is returned.
    return this.m_bookModel.read(inputStream, new ReadOptions(openPassword)).getFileType();
  }

  public short read(String fileName)
    throws IOException, CellException
  {
    return this.m_bookModel.read(fileName);
  }

  public short read(String fileName, String openPassword) throws IOException, CellException {
    return this.m_bookModel.read(fileName, new ReadOptions(openPassword)).getFileType();
  }

  public short readFromBlob(byte[] blob) throws CellException, IOException {
    return this.m_bookModel.readFromBlob(blob);
  }

  public short readURL(String urlPath) throws IOException, CellException {
    return this.m_bookModel.readURL(urlPath);
  }

  public short readURL(URL url) throws IOException, CellException {
    // Default ReadOptions, without a password.
    return this.m_bookModel.readURL(url, new ReadOptions()).getFileType();
  }

  public short readURL(String urlPath, String openPassword)
    throws Exception
  {
    return this.m_bookModel.readURL(urlPath, new ReadOptions(openPassword)).getFileType();
  }

  protected short readURL(String urlHostName, int urlPortNumber, String urlPath)
    throws IOException, CellException
  {
    return this.m_bookModel.readURL(urlHostName, urlPortNumber, urlPath);
  }

  public void recalc() throws CellException {
    this.m_bookModel.recalc();
  }

  /** Recalculates every formula of the workbook, whether or not it is marked as needing it. */
  public void recalcAll()
  {
    // Held for the whole recalculation and released in the finally, even when it fails.
    getLock();
    try {
      this.m_ssView.getBook().recalcAllNow();
    } finally {
      releaseLock();
    }
  }

  /** Whether right clicks open the view's context menus (the filter menus among them). */
  public boolean isShowContextMenus()
  {
    return this.m_showContextMenus;
  }

  public void setShowContextMenus(boolean show)
  {
    this.m_showContextMenus = show;
  }

  /**
   * Gives back one level of the lock taken by getLock.
   */
  public void releaseLock()
  {
    this.m_bookModel.releaseLock();
  }

  /**
   * Each remove method works under the lock, like the add methods.
   */
  public void removeCancelEditListener(CancelEditListener listener) {
    getLock();
    try
    {
      removeListener(this.cancelEditListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeColPageBreak(int col)
    throws CellException
  {
    this.m_bookModel.removeColPageBreak(col);
  }

  public void removeEndEditListener(EndEditListener listener) {
    getLock();
    try
    {
      removeListener(this.endEditListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeEndRecalcListener(EndRecalcListener listener) {
    getLock();
    try
    {
      removeListener(this.endRecalcListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * Vector.removeElement drops only the first match, so a listener that was added twice still gets
   * each event once more.
   */
  void removeListener(Vector listeners, EventListener listener)
  {
    getLock();
    try
    {
      listeners.removeElement(listener);
    }
    finally
    {
      releaseLock();
    }
  }

  /**
   * The flush runs while the listener is still in the list.
   */
  public void removeModifiedListener(ModifiedListener listener)
  {
    getLock();
    try
    {
      flushModifiedEvents();
      removeListener(this.modifiedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeObjectListener(ObjectListener listener)
  {
    getLock();
    try
    {
      removeListener(this.objectListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removePageBreak()
    throws CellException
  {
    this.m_bookModel.removePageBreak();
  }

  public void removeRowPageBreak(int row)
    throws CellException
  {
    this.m_bookModel.removeRowPageBreak(row);
  }

  public void removeSelectionChangedListener(SelectionChangedListener listener)
  {
    getLock();
    try
    {
      removeListener(this.selectionChangedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeStartEditListener(StartEditListener listener) {
    getLock();
    try
    {
      removeListener(this.startEditListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeStartRecalcListener(StartRecalcListener listener) {
    getLock();
    try
    {
      removeListener(this.startRecalcListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeUpdateListener(UpdateListener listener)
  {
    getLock();
    try
    {
      removeListener(this.updateListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeValidationFailedListener(ValidationFailedListener listener) {
    getLock();
    try
    {
      removeListener(this.validationFailedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public void removeViewChangedListener(ViewChangedListener listener) {
    getLock();
    try
    {
      removeListener(this.viewChangedListeners, listener);
    }
    finally
    {
      releaseLock();
    }
  }

  public boolean replace(String target, String replacement, int type, FindReplaceInfo info)
    throws CellException
  {
    return this.m_bookModel.replace(target, replacement, type, info);
  }

  /**
   * rewindLock takes a depth of the kind unwindLock returns; both go through the Panel's view.
   */
  public void rewindLock(int depth) {
    getView().rewindLock(depth);
  }

  /**
   * Reads the low 24 bits as 0xRRGGBB, ignoring the bits above: 0xFF8000 gives Color(255, 128, 0).
   */
  public static Color rgb2Color(int rgb) {
    return new Color(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF);
  }

  public void saveWindowInfo() {
    this.m_bookModel.saveViewInfo();
  }

  public void setActiveCell(int row, int col)
    throws CellException
  {
    this.m_bookModel.setActiveCell(row, col);
  }

  protected void setAllowArrows(boolean flag) {
    this.m_bookModel.setAllowArrows(flag);
  }

  public void setAllowAutoFill(boolean flag) {
    this.m_bookModel.setAllowAutoFill(flag);
  }

  public void setAllowDelete(boolean flag) {
    this.m_bookModel.setAllowDelete(flag);
  }

  protected void setAllowEditHeaders(boolean flag) {
    this.m_bookModel.setAllowEditHeaders(flag);
  }

  public void setAllowFillRange(boolean flag) {
    this.m_bookModel.setAllowFillRange(flag);
  }

  public void setAllowFormulas(boolean flag) {
    this.m_bookModel.setAllowFormulas(flag);
  }

  public void setAllowInCellEditing(boolean flag) {
    this.m_bookModel.setAllowInCellEditing(flag);
  }

  public void setAllowMoveRange(boolean flag) {
    this.m_bookModel.setAllowMoveRange(flag);
  }

  public void setAllowObjectSelections(boolean flag)
  {
    this.m_bookModel.setAllowObjectSelections(flag);
  }

  public void setAllowResize(boolean flag) {
    this.m_bookModel.setAllowResize(flag);
  }

  public void setAllowSelections(boolean flag) {
    this.m_bookModel.setAllowSelections(flag);
  }

  public void setAllowTabs(boolean flag) {
    this.m_bookModel.setAllowTabs(flag);
  }

  public void setAutoFillItems(int sectionIndex, String str)
    throws CellException
  {
    this.m_bookModel.setAutoFillItems(sectionIndex, str);
  }

  public void setAutoRecalc(boolean flag) {
    this.m_bookModel.setAutoRecalc(flag);
  }

  /**
   * Stored as the nearest palette index, so getBackColor may return a slightly different color.
   */
  public void setBackColor(Color color)
  {
    getLock();

    int i = getPalette().getNearestPaletteIndex(color.getRGB(), 1);

    getViewInfo().setBackColor(i);

    releaseLock();
  }

  public void setBorder(boolean flag) {
    this.m_bookModel.setBorder(flag);
  }

  /**
   * The clip rectangle is ignored; only the bounds are set.
   */
  public void setBoundsWithClip(int x, int y, int width, int height, int clipX, int clipY, int clipWidth, int clipHeight)
  {
    setBounds(x, y, width, height);
  }

  public void setCellFormat(CellFormat format)
    throws CellException
  {
    this.m_bookModel.setCellFormat(format.getFormat());
  }

  public void setCellFormat(CellFormat format, int row1, int col1, int row2, int col2)
    throws CellException
  {
    this.m_bookModel.setCellFormat(format.getFormat(), row1, col1, row2, col2);
  }

  public void setCellFormat(CellFormat format, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
    throws CellException
  {
    this.m_bookModel.setCellFormat(format.getFormat(), sheet1, row1, col1, sheet2, row2, col2);
  }

  public void setClip(String text)
    throws CellException
  {
    this.m_bookModel.setClip(text);
  }

  public void setClipValues(String text) throws CellException {
    this.m_bookModel.setClipValues(text);
  }

  /**
   * Replaces the clipboard used by every view.
   */
  public static void setClipboard(Clipboard clipboard) {
    BaseControlAdapter.s_clipboardAdapter.setClipboard(clipboard);
  }

  public void setCol(int col)
    throws CellException
  {
    this.m_bookModel.setCol(col);
  }

  public void setColHeaderSelected(boolean flag) {
    this.m_bookModel.setColHeaderSelected(flag);
  }

  public void setColHidden(int col1, int col2, boolean flag)
    throws CellException
  {
    this.m_bookModel.setColHidden(col1, col2, flag);
  }

  public void setColHidden(int col, boolean flag)
    throws CellException
  {
    this.m_bookModel.setColHidden(col, flag);
  }

  public void setColText(int col, String text) throws CellException
  {
    this.m_bookModel.setColText(col, text);
  }

  public void setColWidth(int col, int width)
    throws CellException
  {
    this.m_bookModel.setColWidth(col, width);
  }

  public void setColWidth(int col1, int col2, int width, boolean charUnits)
    throws CellException
  {
    this.m_bookModel.setColWidth(col1, col2, width, charUnits);
  }

  public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean useWrappedTextHt)
    throws CellException
  {
    this.m_bookModel.setColWidthAuto(row1, col1, row2, col2, useWrappedTextHt);
  }

  public void setColWidthTwips(int col, int width)
    throws CellException
  {
    this.m_bookModel.setColWidthTwips(col, width);
  }

  public void setColWidthTwips(int col1, int col2, int width, boolean charUnits)
    throws CellException
  {
    this.m_bookModel.setColWidthTwips(col1, col2, width, charUnits);
  }

  public void setColWidthUnits(short widthUnits)
    throws CellException
  {
    this.m_bookModel.setColWidthUnits(widthUnits);
  }

  public void setDefaultColWidth(int width)
    throws CellException
  {
    this.m_bookModel.setDefaultColWidth(width);
  }

  public void setDefaultFont(String name, int size) {
    this.m_bookModel.setDefaultFont(name, size);
  }

  public void setDefaultFontName(String name)
  {
    this.m_bookModel.setDefaultFontName(name);
  }

  public void setDefaultFontSize(int size)
  {
    this.m_bookModel.setDefaultFontSize(size);
  }

  public void setDefaultRowHeight(int height)
    throws CellException
  {
    this.m_bookModel.setDefaultRowHeight(height);
  }

  public void setDefaultRowHeightAutomatic(boolean flag)
    throws CellException
  {
    this.m_bookModel.setDefaultRowHeightAutomatic(flag);
  }

  public void setDefinedName(String name, String formula)
    throws CellException
  {
    this.m_bookModel.setDefinedName(name, formula);
  }

  public void setDefinedNameLocal(String nameLC, String formulaLC) throws CellException {
    this.m_bookModel.setDefinedNameLocal(nameLC, formulaLC);
  }

  public void setEnterMovesDown(boolean flag) {
    this.m_bookModel.setEnterMovesDown(flag);
  }

  /**
   * Whatever their name, the setTextAsValue overloads call the model's setEntry, not setText.
   */
  public void setTextAsValue(int sheet, int row, int col, String entry)
    throws CellException
  {
    this.m_bookModel.setEntry(sheet, row, col, entry);
  }

  public void setTextAsValue(int row, int col, String entry)
    throws CellException
  {
    this.m_bookModel.setEntry(row, col, entry);
  }

  public void setTextAsValue(String entry) throws CellException
  {
    this.m_bookModel.setEntry(getActiveRow(), getActiveCol(), entry);
  }

  public void setTextAsValue(String name, String entry) throws CellException
  {
    this.m_bookModel.setEntry(name, entry);
  }

  /**
   * Stored as the nearest palette index, as setBackColor does.
   */
  public void setExtraColor(Color color)
  {
    getLock();

    int i = getPalette().getNearestPaletteIndex(color.getRGB(), 2);

    getViewInfo().setExtraColor(i);

    releaseLock();
  }

  protected void setFileName(String fileName)
    throws IOException
  {
    this.m_bookModel.setFileName(fileName);
  }

  public void setFixedCol(int col)
    throws CellException
  {
    this.m_bookModel.setFixedCol(col);
  }

  public void setFixedCols(int cols)
    throws CellException
  {
    this.m_bookModel.setFixedCols(cols);
  }

  public void setFixedCols(int col, int cols)
    throws CellException
  {
    this.m_bookModel.setFixedCols(col, cols);
  }

  public void setFixedRow(int row)
    throws CellException
  {
    this.m_bookModel.setFixedRow(row);
  }

  public void setFixedRows(int rows)
    throws CellException
  {
    this.m_bookModel.setFixedRows(rows);
  }

  public void setFixedRows(int row, int rows)
    throws CellException
  {
    this.m_bookModel.setFixedRows(row, rows);
  }

  public void setFormatPaintMode(boolean flag)
    throws CellException
  {
    this.m_bookModel.setFormatPaintMode(flag);
  }

  public void setFormula(int sheet, int row, int col, String formula)
    throws CellException
  {
    this.m_bookModel.setFormula(sheet, row, col, formula);
  }

  public void setFormula(int row, int col, String formula)
    throws CellException
  {
    this.m_bookModel.setFormula(row, col, formula);
  }

  public void setArrayFormula(int row1, int col1, int row2, int col2, String formulaString) throws CellException
  {
    this.m_bookModel.enterArrayFormula(row1, col1, row2, col2, formulaString);
  }

  public void setFormula(String formula) throws CellException
  {
    this.m_bookModel.setFormula(formula);
  }

  public void setFormulaLocal(int sheet, int row, int col, String formulaLC)
    throws CellException
  {
    this.m_bookModel.setFormulaLocal(sheet, row, col, formulaLC);
  }

  public void setFormulaLocal(int row, int col, String formulaLC) throws CellException {
    this.m_bookModel.setFormulaLocal(row, col, formulaLC);
  }

  public void setFormulaLocal(String formulaLC) throws CellException {
    this.m_bookModel.setFormulaLocal(formulaLC);
  }

  public void setGroup(String name)
    throws CellException
  {
    this.m_bookModel.setGroup(name);
  }

  public void setHeaderHeight(int height) throws CellException {
    this.m_bookModel.setHeaderHeight(height);
  }

  public void setHeaderSelection(boolean selectAllRows, boolean selectAllCols, boolean selectAll) {
    this.m_bookModel.setHeaderSelection(selectAllRows, selectAllCols, selectAll);
  }

  public void setHeaderWidth(int width) throws CellException {
    this.m_bookModel.setHeaderWidth(width);
  }

  public void setIterationEnabled(boolean flag) {
    this.m_bookModel.setIterationEnabled(flag);
  }

  public void setIterationMax(int maxIterations) {
    this.m_bookModel.setIterationMax(maxIterations);
  }

  public void setIterationMaxChange(double change) {
    this.m_bookModel.setIterationMaxChange(change);
  }

  public void setLeftCol(int col) throws CellException {
    this.m_bookModel.setLeftCol(col);
  }

  public void setLogical(int sheet, int row, int col, boolean flag) throws CellException {
    this.m_bookModel.setLogical(sheet, row, col, flag);
  }

  public void setLogical(int row, int col, boolean flag)
    throws CellException
  {
    this.m_bookModel.setLogical(row, col, flag);
  }

  public void setLogical(boolean flag) throws CellException
  {
    this.m_bookModel.setLogical(getActiveRow(), getActiveCol(), flag);
  }

  public void setMaxCol(int col)
    throws CellException
  {
    this.m_bookModel.setMaxCol(col);
  }

  public void setMaxRow(int row)
    throws CellException
  {
    this.m_bookModel.setMaxRow(row);
  }

  public void setMinCol(int col) throws CellException {
    this.m_bookModel.setMinCol(col);
  }

  public void setMinRow(int row) throws CellException {
    this.m_bookModel.setMinRow(row);
  }

  public void setMode(short mode) throws CellException {
    this.m_bookModel.setMode(mode);
  }

  /**
   * getNumSheets and getSheetsCount make the same call, and so do setNumSheets and setSheetsCount.
   */
  public int getNumSheets()
  {
    return this.m_bookModel.getNumSheets();
  }

  public int getSheetsCount()
  {
    return this.m_bookModel.getNumSheets();
  }

  public void setNumSheets(int numSheets) throws CellException {
    this.m_bookModel.setNumSheets(numSheets);
  }

  public void setSheetsCount(int numSheets) throws CellException
  {
    this.m_bookModel.setNumSheets(numSheets);
  }

  public void setNumber(double number) throws CellException
  {
    this.m_bookModel.setNumber(getActiveRow(), getActiveCol(), number);
  }

  public void setNumber(int row, int col, double number) throws CellException
  {
    this.m_bookModel.setNumber(row, col, number);
  }

  public void setNumber(int sheet, int row, int col, double number)
    throws CellException
  {
    this.m_bookModel.setNumber(sheet, row, col, number);
  }

  /**
   * Only red, green and blue are passed on; alpha is dropped.
   */
  public void setPaletteEntry(int index, Color color)
    throws CellException
  {
    this.m_bookModel.setPaletteRGB(index, color.getRed(), color.getGreen(), color.getBlue());
  }

  public void setPolyEditMode(short mode) throws CellException {
    this.m_bookModel.setPolyEditMode(mode);
  }

  public void setPrecisionAsDisplayed(boolean flag) {
    this.m_bookModel.setPrecisionAsDisplayed(flag);
  }

  public void setPrintArea()
    throws CellException
  {
    this.m_bookModel.setPrintArea();
  }

  public void setPrintArea(String range)
    throws CellException
  {
    this.m_bookModel.setPrintArea(range);
  }

  public void setPrintAreaLocal(String range)
    throws CellException
  {
    this.m_bookModel.setPrintAreaLocal(range);
  }

  public void setPrintBottomMargin(double margin) {
    this.m_bookModel.setPrintBottomMargin(margin);
  }

  public void setPrintColHeading(boolean flag) {
    this.m_bookModel.setPrintColHeading(flag);
  }

  public void setPrintFooter(String footer) {
    this.m_bookModel.setPrintFooter(footer);
  }

  public void setPrintFooterMargin(double margin) {
    this.m_bookModel.setPrintFooterMargin(margin);
  }

  public void setPrintGridLines(boolean flag) {
    this.m_bookModel.setPrintGridLines(flag);
  }

  public void setPrintHCenter(boolean flag) {
    this.m_bookModel.setPrintHCenter(flag);
  }

  public void setPrintHeader(String header) {
    this.m_bookModel.setPrintHeader(header);
  }

  public void setPrintHeaderMargin(double margin) {
    this.m_bookModel.setPrintHeaderMargin(margin);
  }

  public void setPrintLandscape(boolean flag) {
    this.m_bookModel.setPrintLandscape(flag);
  }

  public void setPrintLeftMargin(double margin) {
    this.m_bookModel.setPrintLeftMargin(margin);
  }

  public void setPrintLeftToRight(boolean flag) {
    this.m_bookModel.setPrintLeftToRight(flag);
  }

  public void setPrintNoColor(boolean flag) {
    this.m_bookModel.setPrintNoColor(flag);
  }

  public void setPrintRightMargin(double margin) {
    this.m_bookModel.setPrintRightMargin(margin);
  }

  public void setPrintRowHeading(boolean flag) {
    this.m_bookModel.setPrintRowHeading(flag);
  }

  public void setPrintScale(int scale) throws CellException {
    this.m_bookModel.setPrintScale(scale);
  }

  public void setPrintScale(int scale, boolean fitToPages, int fitVPages, int fitHPages) throws CellException
  {
    this.m_bookModel.setPrintScale(scale, fitToPages, fitVPages, fitHPages);
  }

  public void setPrintScaleFitHPages(int nPages) throws CellException
  {
    this.m_bookModel.setPrintScaleFitHPages(nPages);
  }

  public void setPrintScaleFitToPage(boolean flag) {
    this.m_bookModel.setPrintScaleFitToPage(flag);
  }

  public void setPrintScaleFitVPages(int nPages) throws CellException
  {
    this.m_bookModel.setPrintScaleFitVPages(nPages);
  }

  public void setPrintTitles() throws CellException
  {
    this.m_bookModel.setPrintTitles();
  }

  public void setPrintTitles(String range) throws CellException {
    this.m_bookModel.setPrintTitles(range);
  }

  public void setPrintTitlesLocal(String range) throws CellException {
    this.m_bookModel.setPrintTitlesLocal(range);
  }

  public void setPrintTopMargin(double margin) {
    this.m_bookModel.setPrintTopMargin(margin);
  }

  public void setPrintVCenter(boolean flag) {
    this.m_bookModel.setPrintVCenter(flag);
  }

  public void setPrintPaperSize(int paperWidth, int paperHeight) throws CellException
  {
    this.m_bookModel.setPrintPaperSize(paperWidth, paperHeight);
  }

  public void setRepaint(boolean flag) {
    this.m_bookModel.setRepaint(flag);
  }

  public void setRow(int row)
    throws CellException
  {
    this.m_bookModel.setRow(row);
  }

  public void setRowHeaderSelected(boolean flag) {
    this.m_bookModel.setRowHeaderSelected(flag);
  }

  public void setRowHeight(int row, int height)
    throws CellException
  {
    this.m_bookModel.setRowHeight(row, height);
  }

  public void setRowHeight(int row1, int row2, int height, boolean charUnits, boolean automatic)
    throws CellException
  {
    this.m_bookModel.setRowHeight(row1, row2, height, charUnits, automatic);
  }

  public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean autoFitMode)
    throws CellException
  {
    this.m_bookModel.setRowHeightAuto(row1, col1, row2, col2, autoFitMode);
  }

  public void setRowHeightAutomatic(int row, boolean automatic) throws CellException {
    this.m_bookModel.setRowHeightAutomatic(row, automatic);
  }

  public void setRowHidden(int row1, int row2, boolean flag)
    throws CellException
  {
    this.m_bookModel.setRowHidden(row1, row2, flag);
  }

  public void setRowHidden(int row, boolean flag)
    throws CellException
  {
    this.m_bookModel.setRowHidden(row, flag);
  }

  protected void setRowMode(boolean flag) {
    this.m_bookModel.setRowMode(flag);
  }

  public void setRowText(int row, String text) throws CellException {
    this.m_bookModel.setRowText(row, text);
  }

  public void setRowOutlineLevel(int row1, int row2, int nLevel, boolean collapsed)
    throws Exception
  {
    this.m_bookModel.setRowOutlineLevel(row1, row2, nLevel, collapsed);
  }

  public int getRowOutlineLevel(int row) throws Exception {
    return this.m_bookModel.getRowOutlineLevel(row);
  }

  public void setSummaryRowsBeforeDetail(boolean flag)
  {
    this.m_bookModel.setRowSummaryBeforeDetail(flag);
  }

  public boolean isSummaryRowsBeforeDetail() {
    return this.m_bookModel.isRowSummaryBeforeDetail();
  }

  public void setScrollToLastRC(boolean flag) {
    this.m_bookModel.setScrollToLastRC(flag);
  }

  public void setSelEndCol(int col)
    throws CellException
  {
    this.m_bookModel.setSelEndCol(col);
  }

  public void setSelEndRow(int row)
    throws CellException
  {
    this.m_bookModel.setSelEndRow(row);
  }

  public void setSelStartCol(int col)
    throws CellException
  {
    this.m_bookModel.setSelStartCol(col);
  }

  public void setSelStartRow(int row)
    throws CellException
  {
    this.m_bookModel.setSelStartRow(row);
  }

  /**
   * Selection by corners, by RangeRef or by area text; the hyperlink code uses the text form.
   */
  public void setSelection(int row1, int col1, int row2, int col2)
    throws CellException
  {
    this.m_bookModel.setSelection(row1, col1, row2, col2);
  }

  public void setSelection(RangeRef range)
    throws CellException
  {
    this.m_bookModel.setSelection(range);
  }

  public void setSelection(String areas)
    throws CellException
  {
    this.m_bookModel.setSelection(areas);
  }

  public void setSelectionLocal(String areasLC)
    throws CellException
  {
    this.m_bookModel.setSelectionLocal(areasLC);
  }

  public void setSheet(int sheet) throws CellException {
    this.m_bookModel.setSheet(sheet);
  }

  public void setSheetName(int sheet, String name) throws CellException {
    this.m_bookModel.setSheetName(sheet, name);
  }

  public void setSheetSelected(int index, boolean selected) throws CellException {
    this.m_bookModel.setSheetSelected(index, selected);
  }

  public void setShowColHeading(boolean flag) {
    this.m_bookModel.setShowColHeading(flag);
  }

  public void setShowEditBar(boolean flag) {
    this.m_bookModel.setShowEditBar(flag);
  }

  protected void setShowEditBarCellRef(boolean flag) {
    this.m_bookModel.setShowEditBarCellRef(flag);
  }

  public void setShowFormulas(boolean flag) {
    this.m_bookModel.setShowFormulas(flag);
  }

  public void setShowGridLines(boolean flag) {
    this.m_bookModel.setShowGridLines(flag);
  }

  public void setShowHScrollBar(short scrollBar) throws CellException {
    this.m_bookModel.setShowHScrollBar(scrollBar);
  }

  public void setShowRowHeading(boolean flag) {
    this.m_bookModel.setShowRowHeading(flag);
  }

  public void setShowSelections(short show) throws CellException {
    this.m_bookModel.setShowSelections(show);
  }

  public void setShowTabs(short showTabs) throws CellException {
    this.m_bookModel.setShowTabs(showTabs);
  }

  public void setShowTypeMarkers(boolean flag) {
    this.m_bookModel.setShowTypeMarkers(flag);
  }

  public void setShowVScrollBar(short scrollBar) throws CellException {
    this.m_bookModel.setShowVScrollBar(scrollBar);
  }

  public void setShowZeroValues(boolean flag)
  {
    this.m_bookModel.setShowZeroValues(flag);
  }

  public RangeRef setTabbedText(int row, int col, boolean values, String tabbedString)
    throws CellException
  {
    return this.m_bookModel.setTabbedText(row, col, values, tabbedString);
  }

  public void setText(int sheet, int row, int col, String value)
    throws CellException
  {
    this.m_bookModel.setText(sheet, row, col, value);
  }

  public void setText(int row, int col, String value)
    throws CellException
  {
    this.m_bookModel.setText(row, col, value);
  }

  public void setText(String value)
    throws CellException
  {
    this.m_bookModel.setText(getActiveRow(), getActiveCol(), value);
  }

  protected void setTopLeftHeaderSelected(boolean flag) {
    this.m_bookModel.setTopLeftHeaderSelected(flag);
  }

  protected void setTopLeftText(String text) throws CellException
  {
    this.m_bookModel.setTopLeftText(text);
  }

  public void setTopRow(int row)
    throws CellException
  {
    this.m_bookModel.setTopRow(row);
  }

  public void setWorkbookName(String name)
  {
    this.m_bookModel.setWorkbookName(name);
  }

  public void showActiveCell()
    throws CellException
  {
    this.m_bookModel.showActiveCell();
  }

  public void showError(String message)
  {
    messageBox(message, "Mirafen", (short)513);
  }

  /**
   * Shows getMessage, which may be null.
   */
  public void showError(Throwable error)
  {
    showError(error.getMessage());
  }

  public void sort(int row1, int col1, int row2, int col2, boolean moveCols, int[] keyData) throws CellException
  {
    this.m_bookModel.sort(row1, col1, row2, col2, moveCols, keyData);
  }

  public void sort3(int row1, int col1, int row2, int col2, boolean moveCols, int key1, int key2, int key3)
    throws CellException
  {
    this.m_bookModel.sort3(row1, col1, row2, col2, moveCols, key1, key2, key3);
  }

  public void startEdit(boolean moveToEnd, boolean autoCalcSel, boolean heightUnits)
  {
    this.m_bookModel.startEdit(moveToEnd, autoCalcSel, heightUnits);
  }

  public int twipsToCharWidth(int twips)
    throws CellException
  {
    return this.m_bookModel.twipsToCharWidth(twips);
  }

  public CellRef twipsToRC(int x, int y)
  {
    return this.m_bookModel.twipsToRC(x, y);
  }

  public int unwindLock()
  {
    return getView().unwindLock();
  }

  protected void write(OutputStream out, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short fileType)
    throws IOException, CellException
  {
    this.m_bookModel.write(out, sheet1, row1, col1, sheet2, row2, col2, fileType);
  }

  protected void write(OutputStream outputStream, short fileType) throws IOException, CellException
  {
    this.m_bookModel.write(outputStream, fileType);
  }

  protected void write(String fileName, int startSheet, int startRow, int startCol, int endSheet, int endRow, int endCol, short fileType)
    throws IOException, CellException
  {
    this.m_bookModel.write(fileName, startSheet, startRow, startCol, endSheet, endRow, endCol, fileType);
  }

  public void write(String fileName, short fileType) throws IOException, CellException
  {
    this.m_bookModel.write(fileName, fileType);
  }

  public byte[] writeToBlob() throws IOException, CellException {
    return this.m_bookModel.writeToBlob();
  }

  public void writeURL(String fileName, short fileType) throws IOException, CellException {
    this.m_bookModel.writeURL(fileName, fileType);
  }

  public void writeURL(URL url, short fileType) throws IOException, CellException {
    this.m_bookModel.writeURL(url, fileType);
  }

  /**
   * Type 11 is FileExcel97; writeCSV uses type 3.
   */
  public void write(String fileName)
    throws IOException, CellException
  {
    this.m_bookModel.write(fileName, (short)11);
  }

  public void writeCSV(String fileName)
    throws IOException, CellException
  {
    this.m_bookModel.write(fileName, (short)3);
  }

  /**
   * The password goes into EncryptionSettings for file type 11, with the other settings fixed.
   */
  public void write(String fileName, String openPassword)
    throws IOException, CellException
  {
    this.m_bookModel.write(fileName, new EncryptionSettings((short)11, 0, openPassword, null, (short)2));
  }

  public void write(OutputStream outputStream) throws IOException, CellException
  {
    this.m_bookModel.write(outputStream, (short)11);
  }

  public void writeCSV(OutputStream outputStream) throws IOException, CellException
  {
    this.m_bookModel.write(outputStream, (short)3);
  }

  public void write(OutputStream outputStream, String openPassword)
    throws IOException, CellException
  {
    this.m_bookModel.write(outputStream, new EncryptionSettings((short)11, 0, openPassword, null, (short)2));
  }

  /**
   * The link is added to the model's current sheet.
   */
  public void addHyperlink(int row1, int col1, int row2, int col2, String url, int type, String location)
    throws CellException
  {
    this.m_bookModel.addHyperlink(this.m_bookModel.getSheet(), row1, col1, row2, col2, url, type, location);
  }

  /**
   * Wraps each model record in a HyperLink, in the model's order.
   */
  public HyperLink[] getHyperlinks(int row1, int col1, int row2, int col2)
  {
    Hyperlink[] records = this.m_bookModel.getHyperlinks(row1, col1, row2, col2);

    HyperLink[] links = new HyperLink[records.length];

    for (int i = 0; i < records.length; i++) {
      links[i] = new HyperLink(records[i]);
    }

    return links;
  }

  public HyperLink[] getHyperlinks(int sheet) throws CellException
  {
    Hyperlink[] records = this.m_bookModel.getHyperlinks(sheet);

    HyperLink[] links = new HyperLink[records.length];

    for (int i = 0; i < records.length; i++) {
      links[i] = new HyperLink(records[i]);
    }

    return links;
  }

  /**
   * Returns only the first record covering the cell; null when none does.
   */
  public HyperLink getHyperlink(int row, int col) throws Exception
  {
    Hyperlink[] records = this.m_bookModel.getHyperlinks(row, col, row, col);

    if ((records == null) || (records.length == 0)) {
      return null;
    }
    return new HyperLink(records[0]);
  }

  public void removeHyperlink(HyperLink link) throws CellException
  {
    this.m_bookModel.removeHyperlink(link.getHyperlinkRecord());
  }

  /**
   * Each ConditionFormat is unwrapped into the model's conditional format, and they are passed on
   * together as one array.
   */
  public void setConditionalFormats(ConditionFormat[] formats) throws CellException
  {
    ConditionalFormat[] conditionalFormats = new ConditionalFormat[formats.length];

    for (int i = 0; i < formats.length; i++) {
      conditionalFormats[i] = formats[i].getConditionalFormat();
    }
    this.m_bookModel.setConditionalFormats(conditionalFormats);
  }

  public ConditionFormat CreateConditionFormat()
  {
    // Bound to the sheet that is current when this is called.
    ConditionalFormat conditionalFormat = new ConditionalFormat(this.m_bookModel.getBook().getSheet(this.m_bookModel.getSheet()));

    return new ConditionFormat(conditionalFormat);
  }

  public void setDataValidation(DataValidation validation) throws Exception
  {
    this.m_bookModel.setDataValidation(validation.getValidationImpl());
  }

  public DataValidation CreateDataValidation()
  {
    return new DataValidation(this.m_bookModel.CreateDataValidation());
  }

  /**
   * null when the cell has no validation record.
   */
  public DataValidation getValidation(int row, int col) {
    com.mirafen.ss.DVRecord record = this.m_bookModel.getValidation(row, col);
    return record == null ? null : new DataValidation(record);
  }

  public void setTextSelection(int selStart, int selEnd) throws Exception
  {
    this.m_bookModel.setTextSelection(selStart, selEnd);
  }

  /**
   * The new font's values are copied into the view's existing tab font object.
   */
  public void setTabFont(String name, int height, boolean bold, boolean italic)
  {
    Font font = new Font(name, height, bold, italic);

    this.m_ssView.getTabFont().copy(font);
  }

  public void setChartSheet(int sheet)
    throws CellException
  {
    // The object checkSheet returns is initialised as a chart sheet.
    this.m_bookModel.checkSheet(sheet).initChartSheet();
  }

  public void moveSheet(int toIndex)
    throws CellException
  {
    this.m_bookModel.moveSheet(toIndex);
  }

  public boolean canEditPaste()
  {
    return this.m_bookModel.canEditPaste();
  }

  public boolean canEditPasteSpecial() {
    return this.m_bookModel.canEditPasteSpecial();
  }

  protected SpreadsheetModel getBookModel() {
    return this.m_bookModel;
  }

  /**
   * The JChart is made without a size, so its width and height are 0.
   */
  private ChartEvent newChartEvent(ChartSourceEvent event)
  {
    return new ChartEvent(new JChart(event.getChartModel()));
  }

  /**
   * Each element is cast to ChartListener; anything else in chartListeners throws
   * ClassCastException.
   */
  private ChartListener getListener(int index)
  {
    return (ChartListener)this.chartListeners.elementAt(index);
  }

  private int listenerCount()
  {
    // 0 while the list is still null.
    return this.chartListeners != null ? this.chartListeners.size() : 0;
  }

  private boolean hasListeners() {
    return listenerCount() > 0;
  }

  /**
   * Maps an internal object to its API object; when that object is the model itself, this view is
   * returned instead.
   */
  protected Object getAPIObject(Object source)
  {
    Object result = this.m_bookModel.getBookModelImpl().getAPIObject(source);
    if (result == this.m_bookModel) {
      result = this;
    }
    return result;
  }

  /**
   * One ChartEvent is built and given to every listener; the count is read again on each pass.
   */
  public void selectionChanged(ChartSourceEvent event)
  {
    if (hasListeners()) {
      ChartEvent chartEvent = newChartEvent(event);

      for (int i = 0; i < listenerCount(); i++)
        getListener(i).selectionChanged(chartEvent);
    }
  }

  public void viewChanged(ChartSourceEvent event)
  {
    if (hasListeners()) {
      ChartEvent chartEvent = newChartEvent(event);

      for (int i = 0; i < listenerCount(); i++)
        getListener(i).viewChanged(chartEvent);
    }
  }

  public PictureShape addPicture(double x1, double y1, double x2, double y2, byte[] bytes) throws Exception
  {
    // The model's new object is wrapped with units 3, as getPictureShape does.
    return new PictureShape(this.m_bookModel.addPicture(x1, y1, x2, y2, bytes), (short)3);
  }

  /**
   * Counts only objects whose shape is a picture. With objects chart, picture, picture and index
   * 1, the first picture lowers index to 0 and the second one is returned. A negative index throws
   * at the first picture, and an index past the last picture throws at the end.
   */
  public PictureShape getPictureShape(int index) throws Exception
  {
    GRObject object = this.m_bookModel.getFirstObject();

    while (object != null) {
      if ((object.getShapeImpl() instanceof com.mirafen.drawing.PictureShape)) {
        if (index < 0) {
          throw new Exception("No Picture found");
        }
        // index-- compares the old value and then counts down.
        if (index-- <= 0) {
          return new PictureShape(object, (short)3);
        }
      }

      object = object.getNextObject();
    }

    throw new Exception("No chart found");
  }

  /**
   * The same walk as getPictureShape; the matching object is removed through the model.
   */
  public void removePicture(int index) throws Exception
  {
    GRObject object = this.m_bookModel.getFirstObject();

    while (object != null) {
      if ((object.getShapeImpl() instanceof com.mirafen.drawing.PictureShape)) {
        if (index < 0) {
          throw new Exception("No image found");
        }
        if (index-- <= 0) {
          this.m_bookModel.removeObject(object);
          return;
        }
      }

      object = object.getNextObject();
    }

    throw new Exception("No image found");
  }

  /**
   * Counts the objects whose shape is a picture, walking the whole chain.
   */
  public int getPictureCount()
  {
    GRObject object = this.m_bookModel.getFirstObject();
    int i = 0;

    while (object != null) {
      if ((object.getShapeImpl() instanceof com.mirafen.drawing.PictureShape)) {
        i++;
      }

      object = object.getNextObject();
    }
    return i;
  }

  /**
   * Type 4 yields a GRChart, whose chart shape is wrapped for the public API.
   */
  public ChartShape addChart(double x1, double y1, double x2, double y2) throws Exception
  {
    GRChart chart = (GRChart)this.m_bookModel.addObject((short)4, x1, y1, x2, y2);

    com.mirafen.spreadsheet.ChartShape chartShape = chart.getFcChart();
    return new ChartShape(chartShape);
  }

  /**
   * Makes the sheet current before changing its type, so getDrawing below is read after the
   * switch; the chart is placed at a fixed anchor.
   */
  public ChartShape addChartSheet(int sheet) throws Exception
  {
    Sheet chartSheet = this.m_bookModel.getBook().getSheet(sheet);
    this.m_bookModel.setSheet(sheet);
    chartSheet.setSheetType((short)1);
    FormControlApi drawing = (FormControlApi)this.m_bookModel.getDrawing();

    com.mirafen.spreadsheet.ChartShape chartShape = drawing.addChart(drawing.createShapeAnchor(0, 19, 6, 29));
    return new ChartShape(chartShape);
  }

  /**
   * Charts are matched by GRChart type and pictures by their shape; the index walk is the same as
   * in getPictureShape.
   */
  public ChartShape getChart(int index) throws Exception
  {
    GRObject object = this.m_bookModel.getFirstObject();

    while (object != null) {
      if ((object instanceof GRChart)) {
        if (index < 0) {
          throw new Exception("No chart found");
        }
        if (index-- <= 0) {
          GRChart chart = (GRChart)object;

          return new ChartShape(chart.getFcChart());
        }
      }

      object = object.getNextObject();
    }

    throw new Exception("No chart found");
  }

  public void removeChart(int index) throws Exception
  {
    GRObject object = this.m_bookModel.getFirstObject();

    while (object != null) {
      if ((object instanceof GRChart)) {
        if (index < 0) {
          throw new Exception("No chart found");
        }
        if (index-- <= 0) {
          this.m_bookModel.removeObject(object);
          return;
        }
      }

      object = object.getNextObject();
    }

    throw new Exception("No chart found");
  }

  public int getChartCount()
  {
    GRObject object = this.m_bookModel.getFirstObject();
    int i = 0;

    while (object != null) {
      if ((object instanceof GRChart)) {
        i++;
      }

      object = object.getNextObject();
    }
    return i;
  }

  /**
   * Like paletteColor, but the channels are read through Palette's getters.
   */
  Color indexToColor(int index) {
    int i = getPalette().getRGB(index);

    return new Color(Palette.getRValue(i), Palette.getGValue(i), Palette.getBValue(i));
  }

  public Book getModelBook()
  {
    return this.m_bookModel.getBook();
  }

  public Sheet getSelSheet() {
    return this.m_bookModel.getBook().getSheet(this.m_bookModel.getSheet());
  }

  protected BookViewInfo getBookViewInfo() {
    return this.m_bookModel.getBookViewInfo();
  }

  protected Controller getSSController() {
    return this.m_ssController;
  }

  /**
   * The sheet view's adapter, cast to BookAdapter, the kind the constructor installs.
   */
  public BookAdapter getBookAdapter() {
    return (BookAdapter)getSSView().getAdapter();
  }

  protected com.mirafen.ss.SSView getSSView() {
    return this.m_ssView;
  }

  protected SpreadsheetModel getBM() {
    return this.m_bookModel;
  }

  /**
   * Adds a picture from the stream, anchored at the active cell with m_bDontSize set, then makes
   * it the only selected drawing object.
   */
  public void addPicture(InputStream in) throws CellException {
    ClientAnchorImpl anchor = new ClientAnchorImpl();
    anchor.m_bDontSize = true;

    int i = getActiveRow();
    int j = getActiveCol();
    // The other corner is one row and one column less: active cell 4, 2 gives 4, 2, 3, 1.
    anchor.set(i, j, i - 1, j - 1);

    ShapeImpl shape = this.m_bookModel.getDrawing().addPicture(in, new ShapeAnchorImpl(anchor, getSSView().getSheet()));

    // Cleared first, so the new shape ends up as the only selection.
    this.m_bookModel.getDrawing().clearSelection();
    this.m_bookModel.getDrawing().setSelection(shape);
  }

  public void paint(Graphics g) {
    super.paint(g);
  }

  /**
   * Turns events of the sheet view, controller and book into events on the View's listener lists.
   * Each callback builds one event with the view as its source and passes it to the listeners in
   * the order they were added. The edit and validation callbacks return what the listeners left in
   * the event. Clicked hyperlinks are resolved here too.
   */
  protected class ListenerAdapter extends NullViewListener
  {
    /**
     * The View whose lists are read; set to View.this in the constructor.
     */
    private final View outerView;

    // Text after the last '#', i.e. the cell reference part of a link.
    private String getFragment(String link)
    {
      // 'Book.xls#Sheet1!A1' gives 'Sheet1!A1'; 'Book.xls#' and a link without '#' give null.
      int i = link.lastIndexOf("#");

      if (i < 0) {
        return null;
      }

      String str = link.substring(i + 1);
      return str.length() >= 1 ? str : null;
    }

    // Text before the last '#', i.e. the document part of a link.
    private String getBaseName(String link)
    {
      // 'Book.xls#A1' gives 'Book.xls', '#A1' gives null, and a link without '#' comes back whole.
      int i = link.lastIndexOf("#");

      if (i < 0) {
        return link;
      }

      String str = link.substring(0, i);
      return str.length() >= 1 ? str : null;
    }

    /**
     * Selects the range in the target view and scrolls to it. For a range of more than one cell,
     * the bottom-right corner is shown first and the top-left last, so 'A1:D40' brings D40 into
     * view, then A1, which stays active. A null or empty range does nothing.
     */
    private void selectRange(String range, View targetView)
      throws CellException
    {
      if ((range == null) || (range.equals(""))) {
        return;
      }

      targetView.setSelection(range);

      RangeRef rangeRef = targetView.formulaToRangeRef(range);

      if ((rangeRef != null) && (
        (rangeRef.getRow1() != rangeRef.getRow2()) || 
        (rangeRef.getCol1() != rangeRef.getCol2())))
      {
        targetView.setActiveCell(rangeRef.getRow2(), rangeRef.getCol2());

        targetView.showActiveCell();

        targetView.setActiveCell(rangeRef.getRow1(), rangeRef.getCol1());
      }

      targetView.showActiveCell();
    }

    /**
     * The text after the last platform separator; a path without one comes back whole.
     */
    private String fileName(String path)
    {
      if (path == null) {
        return null;
      }
      int i = path.lastIndexOf(File.separator);

      if (i > -1) {
        return path.substring(i + 1); } return path;
    }

    /**
     * null both when nothing exists at the path and for an existing one-part name, whose
     * File.getParent is null.
     */
    private String parentDir(String path)
    {
      if (path == null) {
        return null;
      }
      File file = new File(path);
      if (file.exists())
        return file.getParent();
      return null;
    }

    /**
     * Tries in order: the link as this book's own file name, a .xls file path, the applet's
     * browser, a bracketed or '#'-prefixed workbook reference, and last outside programs for web
     * and mail links. Each step swallows its exceptions and falls through to the next.
     */
    private void openHyperlink(String link)
    {
      View ownerView = this.outerView;

      if (link == null) {
        return;
      }
      // The book's name serves as its path, giving both its file name and the directory that
      // relative links are resolved against.
      String bookPath = this.outerView.m_bookModel.getBook().getName();
      String bookFileName = fileName(bookPath);
      String bookDir = parentDir(bookPath);

      // A link naming this book's file, in any letter case, re-attaches by that name.
      if ((bookFileName != null) && (bookFileName.equalsIgnoreCase(link))) {
        try {
          ownerView.attach(link);
          return;
        }
        catch (Exception e)
        {
        }

      }

      if (link.lastIndexOf(".xls") >= 0) {
        String filePath = getBaseName(link);

        // Only a base ending exactly in '.xls' is opened: 'a.xlsx' has '.xls' at index 1, not 2,
        // and is skipped.
        int j = filePath.length() - 4;

        if (filePath.lastIndexOf(".xls") == j)
          try {
            // A name with no existing parent directory is taken relative to the book's directory.
            if ((parentDir(filePath) == null) && (bookDir != null)) {
              filePath = bookDir + File.separator + filePath;
            }

            boolean sameBook = (bookFileName != null) && (bookFileName.equalsIgnoreCase(link));

            ownerView.attach(filePath);
            // Any fragment after '#' is then selected in the attached view.
            if ((ownerView != null) && (getFragment(link) != null)) {
              selectRange(getFragment(link), ownerView);
            }
            if (ownerView != null)
              return;
          }
          catch (Exception e)
          {
          }
      }
      try
      {
        // Inside an applet, the browser shows the link, resolved against the document base.
        Applet applet = findApplet(ownerView);

        if (applet != null) {
          AppletContext appletContext = applet.getAppletContext();
          if (appletContext != null) {
            String url = link;

            if (link.startsWith("www.")) {
              url = "http://" + link;
            }
            appletContext.showDocument(new URL(applet.getDocumentBase(), url));
            return;
          }
        }
      }
      catch (Exception e) {
      }
      try {
        String targetBook = bracketText(link);

        // A leading '#' means this book: '#Sheet2!A1' targets the book's file name, with
        // 'Sheet2!A1' as the range.
        if (link.startsWith("#")) {
          targetBook = bookFileName;

          link = link.substring(1);
        }

        if (targetBook != null) {
          // Resolved against the book's directory, as in the .xls step.
          if ((parentDir(targetBook) == null) && (bookDir != null)) {
            targetBook = bookDir + File.separator + targetBook;
          }
          boolean sameBook = (bookPath != null) && (bookPath.equalsIgnoreCase(targetBook));

          ownerView.attach(targetBook);
          if (ownerView != null) {
            // The part after ']' is selected; without a bracketed name, the whole link is.
            selectRange(textAfterBracket(link), ownerView);
            return;
          }
        }
      }
      catch (Exception e) {
      }
      // Only a web or mail address goes on to the system's launcher; a file or program is not started.
      if (!link.matches("(?i)(https?://|mailto:).*")) {
        return;
      }
      try {
        Runtime runtime = Runtime.getRuntime();

        if (runtime != null) {
          // The helper program is tried first; the array form passes the link as one argument,
          // with no shell splitting it.
          runtime.exec(new String[] { "HyperlinkHelper", link });
          return;
        }
      }
      catch (Exception e) {
      }
      try {
        Runtime runtime = Runtime.getRuntime();

        // If starting the helper throws, rundll32 gets the link without its '#' part.
        if (runtime != null)
          runtime.exec(new String[] { "rundll32", "url.dll,FileProtocolHandler", 
            getBaseName(link) });
      }
      catch (Exception e)
      {
      }
    }

    // Workbook name written between '[' and ']' in a link, if any.
    private String bracketText(String link) {
      // '[Other.xls]Sheet1!A1' gives 'Other.xls'; '[]A1', a missing ']' or a ']' before the '['
      // give null.
      int i = link.indexOf("[");

      if (i < 0) {
        return null;
      }
      int j = link.indexOf("]");

      if ((j >= 0) && (j - i > 1)) {
        return link.substring(i + 1, j);
      }
      return null;
    }

    /**
     * '[Other.xls]Sheet1!A1' gives 'Sheet1!A1'; a link without a bracketed name comes back
     * unchanged.
     */
    private String textAfterBracket(String link) {
      if (bracketText(link) != null) {
        return link.substring(link.indexOf("]") + 1);
      }
      return link;
    }

    /**
     * Handlers are asked in reverse order of adding, and the first that returns true ends the
     * click. Otherwise type 0 selects within a workbook and every other type goes to
     * openHyperlink. Either way the click counts as handled.
     */
    public boolean hyperlinkClicked(String link, int type)
    {
      View ownerView = this.outerView;

      if (this.outerView.hyperlinkHandlers != null) {
        HyperlinkEvent event = new HyperlinkEvent(ownerView, link, type);
        for (int i = this.outerView.hyperlinkHandlers.size() - 1; i >= 0; i--) {
          if (((HyperlinkHandler)this.outerView.hyperlinkHandlers.elementAt(i)).hyperlinkClicked(event))
            return true;
        }
      }
      // A negative type with a bracketed workbook name is treated as type 0.
      if ((type < 0) && (bracketText(link) != null)) {
        type = 0;
      }

      switch (type)
      {
      case 0:
        try
        {
          // '[Other.xls]B2' attaches Other.xls and selects B2; without brackets the link is a
          // range in the current book.
          String str = bracketText(link);

          if (str != null) {
            link = textAfterBracket(link);
            ownerView.attach(str);
          }

          if (ownerView != null) {
            selectRange(link, ownerView);
          }
        }
        catch (Exception e)
        {
        }
        break;

      default:
        openHyperlink(link);
      }

      return true;
    }

    /**
     * Listeners are told in the order they were added; nothing happens while the list is null.
     */
    public void cancelEdit() {
      if (this.outerView.cancelEditListeners != null) {
        CancelEditEvent event = new CancelEditEvent(this.outerView);

        for (int i = 0; i < this.outerView.cancelEditListeners.size(); i++)
          ((CancelEditListener)this.outerView.cancelEditListeners.elementAt(i)).cancelEdit(event);
      }
    }

    /**
     * Every listener gets the same event, so a later one sees any change an earlier one made to
     * the text or the cancel flag. With listeners, the event's cancel flag is returned in place of
     * the one passed in; without them, the passed flag comes back.
     */
    public boolean endEdit(CharBuffer editText, boolean paramBoolean) {
      if (this.outerView.endEditListeners != null) {
        EndEditEvent event = new EndEditEvent(this.outerView, editText);

        for (int i = 0; i < this.outerView.endEditListeners.size(); i++)
          ((EndEditListener)this.outerView.endEditListeners.elementAt(i)).endEdit(event);
        paramBoolean = event.isCanceled();
      }
      return paramBoolean;
    }

    public void endRecalc(boolean interrupted) {
      if (this.outerView.endRecalcListeners != null) {
        // The interrupted flag becomes the event's flag, which getFlag reads.
        EndRecalcEvent event = new EndRecalcEvent(this.outerView, interrupted);

        for (int i = 0; i < this.outerView.endRecalcListeners.size(); i++)
          ((EndRecalcListener)this.outerView.endRecalcListeners.elementAt(i)).endRecalc(event);
      }
    }

    public void modified()
    {
      if (this.outerView.modifiedListeners != null) {
        ModifiedEvent event = new ModifiedEvent(this.outerView);
        for (int i = 0; i < this.outerView.modifiedListeners.size(); i++)
          ((ModifiedListener)this.outerView.modifiedListeners.elementAt(i)).modified(event);
      }
    }

    /**
     * A newly initialised book clears the model's drawing model.
     */
    public void bookInited()
    {
      this.outerView.m_bookModel.clearDrawingModel();
    }

    /**
     * Walks up the parent chain to the first Applet; null outside one.
     */
    private Applet findApplet(Component component)
    {
      for (Object current = component; 
        current != null; current = ((Component)current).getParent()) {
        if ((current instanceof Applet)) {
          return (Applet)current;
        }
      }
      return null;
    }

    public void selectionChanged() {
      if (this.outerView.selectionChangedListeners != null) {
        SelectionChangedEvent event = new SelectionChangedEvent(this.outerView);
        for (int i = 0; i < this.outerView.selectionChangedListeners.size(); i++)
          ((SelectionChangedListener)this.outerView.selectionChangedListeners.elementAt(i)).selectionChanged(event);
      }
    }

    /**
     * Works like endEdit: the event's final cancel flag is returned.
     */
    public boolean startEdit(CharBuffer editText, boolean paramBoolean) {
      if (this.outerView.startEditListeners != null) {
        StartEditEvent event = new StartEditEvent(this.outerView, editText);
        for (int i = 0; i < this.outerView.startEditListeners.size(); i++)
          ((StartEditListener)this.outerView.startEditListeners.elementAt(i)).startEdit(event);
        paramBoolean = event.isCanceled();
      }
      return paramBoolean;
    }

    /**
     * Each of the five object callbacks makes one ObjectEvent for the object and calls the
     * matching ObjectListener method.
     */
    public void objectClicked(GRObject object)
    {
      if (this.outerView.objectListeners != null) {
        ObjectEvent event = new ObjectEvent(this.outerView, object);
        for (int i = 0; i < this.outerView.objectListeners.size(); i++)
          ((ObjectListener)this.outerView.objectListeners.elementAt(i)).objectClicked(event);
      }
    }

    public void objectDblClicked(GRObject object)
    {
      if (this.outerView.objectListeners != null) {
        ObjectEvent event = new ObjectEvent(this.outerView, object);
        for (int i = 0; i < this.outerView.objectListeners.size(); i++)
          ((ObjectListener)this.outerView.objectListeners.elementAt(i)).objectDblClicked(event);
      }
    }

    public void objectGotFocus(GRObject object)
    {
      if (this.outerView.objectListeners != null) {
        ObjectEvent event = new ObjectEvent(this.outerView, object);
        for (int i = 0; i < this.outerView.objectListeners.size(); i++)
          ((ObjectListener)this.outerView.objectListeners.elementAt(i)).objectGotFocus(event);
      }
    }

    public void objectLostFocus(GRObject object)
    {
      if (this.outerView.objectListeners != null) {
        ObjectEvent event = new ObjectEvent(this.outerView, object);
        for (int i = 0; i < this.outerView.objectListeners.size(); i++)
          ((ObjectListener)this.outerView.objectListeners.elementAt(i)).objectLostFocus(event);
      }
    }

    public void objectValueChanged(GRObject object) {
      if (this.outerView.objectListeners != null) {
        ObjectEvent event = new ObjectEvent(this.outerView, object);
        for (int i = 0; i < this.outerView.objectListeners.size(); i++)
          ((ObjectListener)this.outerView.objectListeners.elementAt(i)).objectValueChanged(event);
      }
    }

    public void startRecalc()
    {
      if (this.outerView.startRecalcListeners != null) {
        StartRecalcEvent event = new StartRecalcEvent(this.outerView);

        for (int i = 0; i < this.outerView.startRecalcListeners.size(); i++)
          ((StartRecalcListener)this.outerView.startRecalcListeners.elementAt(i)).startRecalc(event);
      }
    }

    /**
     * The event carries the sheet's number, the cell, both buffers and the proposed action. After
     * all listeners have run, the event's action is returned, so a listener can change it; without
     * listeners the action passes through unchanged.
     */
    public short validationFailed(Sheet sheet, int row, int col, short action, CharBuffer paramCharBuffer1, CharBuffer paramCharBuffer2)
    {
      if (this.outerView.validationFailedListeners != null) {
        ValidationFailedEvent event = new ValidationFailedEvent(this.outerView, paramCharBuffer1, sheet
          .getSheetNumber(), row, col, paramCharBuffer2, action);

        for (int i = 0; i < this.outerView.validationFailedListeners.size(); i++)
          ((ValidationFailedListener)this.outerView.validationFailedListeners.elementAt(i)).validationFailed(event);
        action = event.getAction();
      }
      return action;
    }

    public void viewChanged() {
      if (this.outerView.viewChangedListeners != null) {
        ViewChangedEvent event = new ViewChangedEvent(this.outerView);
        for (int i = 0; i < this.outerView.viewChangedListeners.size(); i++)
          ((ViewChangedListener)this.outerView.viewChangedListeners.elementAt(i)).viewChanged(event);
      }
    }

    /**
     * Update listeners hear of each viewUpdate call.
     */
    public void viewUpdate() {
      if (this.outerView.updateListeners != null) {
        UpdateEvent event = new UpdateEvent(this.outerView);
        for (int i = 0; i < this.outerView.updateListeners.size(); i++)
          ((UpdateListener)this.outerView.updateListeners.elementAt(i)).update(event);
      }
    }

    /**
     * The spreadsheet model, handed out as an Object.
     */
    public Object getBookModel()
    {
      return this.outerView.m_bookModel;
    }

    public ListenerAdapter() {
      super();
      this.outerView = View.this;
    }
  }
}
