/*
 * Exposes a workbook and its one view through a flat, cell-addressed API. Most public methods take
 * the view's lock, check row, column and sheet arguments through Helpers or the check methods
 * below, call the active Sheet, the Book, the Selection, the controller's Action or a view-info
 * object, and release the lock in a finally block. The view is the hub: sheet(), book(),
 * selection() and the view-info accessors look it up at call time, so a setSheet call changes
 * which sheet every later call reaches. Other paths read and write files, URLs and blobs,
 * including decrypting and encrypting XLSX containers, run clipboard copy, cut and paste, and
 * select or create drawing objects. One reusable LockResult and one FormatOutput buffer are shared
 * by the helpers that build ranges and text, so each result must be used before the next such
 * call.
 */
package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;

import io.ByteInputStream;
import io.FileSource;
import io.MemoryStream;
import io.OutputStreamWrapper;
import io.ResourceLocator;
import io.Storage;

import crypto.BinaryReader;
import crypto.Excel2007Encryption;
import crypto.Excel2010Encryption;
import crypto.XlsxEncryptor;

import hyperlink.HyperlinkList;

import compound.CompoundFile;

import opc.OpcPackage;

import app.peer.BaseControlAdapter;
import app.sheet.ui.ClipboardManager;

import filter.AutoFilterRange;

import com.mirafen.CellException;
import com.mirafen.CellRef;
import com.mirafen.spreadsheet.FindReplaceInfo;
import com.mirafen.GRObject;
import com.mirafen.ModifyActionEvent;
import com.mirafen.NumberFormat;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeDrawingModel;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.SelectionManager;
import com.mirafen.mvc.DataFlavors;
import com.mirafen.mvc.TextClipboardData;
import com.mirafen.mvc.TextContents;
import com.mirafen.mvc.ViewHandle;
import com.mirafen.paint.IntRect;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.InvalidRequestException;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.MissingImageMapException;
import com.mirafen.util.NothingToPasteException;
import com.mirafen.util.PasteException;
import com.mirafen.util.PrintFailedException;
import com.mirafen.util.Resources;
import com.mirafen.util.ShapeException;
import com.mirafen.util.SheetRangeException;
import com.mirafen.util.UrlConnection;
import com.mirafen.util.ValueFormat;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.print.PrinterJob;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class SpreadsheetModel implements ChartAccess, ViewProvider {

   /**
    * View through which every accessor finds the current book, sheet, selection and view info.
    * initView sets it and registers this model with it, so it must be set before any other method
    * runs.
    */
   transient SSView view;
   /**
    * Controller paired with the view. controller() returns it, and action() asks it for the Action
    * object that carries selection-based and undo-aware edits.
    */
   transient Controller ssController;
   /**
    * Last name given to setFileName. getFileName returns it, and attachToFileName compares other
    * models' names against it, so it must be set before that search runs.
    */
   transient String fileName;
   /**
    * Shared text buffer. getAPICharBuffer clears it and hands it out, and callers turn it into a
    * String before returning. initView replaces it with a fresh instance.
    */
   transient FormatOutput apiBuffer = new FormatOutput();
   /**
    * Reusable range holder that cellRange, sheetRange and formulaRange refill. initView builds it
    * against the view's group.
    */
   transient LockResult selectedRange;

   /**
    * Drawing model, built on first use by getDrawingModelImpl and dropped by clearDrawingModel.
    * canEditPaste and editPaste pass this field directly, so they may pass null when no drawing
    * call has run yet.
    */
   transient SpreadsheetFormControls drawingModel;

   private int lastSheet = -1;
   private int cachedVersion = -1;

   /**
    * Picks the reader mode for XLSX input: true passes mode 2 to the read director and false
    * passes mode 0. It starts true and only setXMLStaxMode changes it.
    */
   private boolean xmlStaxMode = true;

   private boolean initialized = false;

   /**
    * Chains to the Book constructor with a null book, which then builds a new Book from a null
    * cell group.
    */
   public SpreadsheetModel() {
      this(null);
   }

   public SpreadsheetModel(Book book) {
      this(book, null);
   }

   /**
    * With a null book, a new Book is built from the given cell group. The book's lock is held
    * while the view and controller are built and linked to each other, and it is released in
    * finally even if construction throws. The order matters: the controller is built from the
    * view, the view is then given the controller, and initView finally links both to this model.
    */
   public SpreadsheetModel(Book book, CellGroup cells) {
      if (book == null) {
         book = new Book(cells);
      }

      book.getLock();
      try {
         SSView view = new SSView(book, null);
         Controller ctrl = new Controller(view);
         view.setController(ctrl);
         initView(view, ctrl);
      } finally {
         book.releaseLock();
      }
   }

   /**
    * Takes a view and controller that are already built. The caller is expected to have linked
    * them to each other, because only initView's links are made here.
    */
   public SpreadsheetModel(SSView view, Controller ctrl) {
      initView(view, ctrl);
   }

   /**
    * Stores the view and controller and makes the view point back at this model. It then replaces
    * the shared text buffer and the reusable range so that both belong to this view's group. Every
    * other method relies on these fields being set.
    */
   protected void initView(SSView view, Controller ctrl) {
      this.view = view;
      this.view.setBookModel(this);

      this.ssController = ctrl;
      this.apiBuffer = new FormatOutput();
      this.selectedRange = new LockResult(view.getGroup());
   }

   /**
    * The column is checked before the lock is taken, so a bad column throws without locking. The
    * break is added to the active sheet only.
    */
   public void addColPageBreak(int col) throws CellException {
      Helpers.checkCol(col);

      getLock();
      try {
         sheet().addColPageBreak(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * The type check and remapping run under the lock. A type that GRObject rejects, and type 8,
    * fail with error 37. Type 9 is stored as type 20 before the active sheet creates the object at
    * the given coordinates.
    */
   public GRObject addObject(short objectType, double x1, double y1, double x2, double y2) throws CellException {
      getLock();
      try {
         // throwException always throws, so for a rejected type the remap and creation below are
         // never reached.
         if (!GRObject.isValidObjectType(objectType) || objectType == 8) {
            throwException((short) 37);
         }
         if (objectType == 9)
            objectType = 20;
         return sheet().addGRObject(objectType, x1, y1, x2, y2);
      } finally {
         releaseLock();
      }
   }

   /**
    * Adds breaks at the active cell. A row break is added only when the active row is above 0, and
    * a column break only when the active column is above 0. At row 0, column 0 nothing is added;
    * at row 5, column 0 only the row break is added. The nested calls take the lock again.
    */
   public void addPageBreak() throws CellException {
      getLock();
      try {
         requireActiveCell();
         if (getActiveRow() > 0) {
            addRowPageBreak(getActiveRow());
         }
         if (getActiveCol() > 0) {
            addColPageBreak(getActiveCol());
         }
      } finally {
         releaseLock();
      }
   }

   /**
    * Creates a type 7 object on the active sheet and then gives it the image bytes. The other two
    * addPicture overloads differ only in the image source: a URL stored as its string form, or a
    * file name.
    */
   public GRObject addPicture(double x1, double y1, double x2, double y2, byte[] bytes) throws CellException {
      getLock();
      try {
         GRObject r = sheet().addGRObject((short) 7, x1, y1, x2, y2);
         r.setImage(bytes);
         return r;
      } finally {
         releaseLock();
      }
   }

   public GRObject addPicture(double x1, double y1, double x2, double y2, URL url) throws CellException {
      GRObject r;
      getLock();
      try {
         r = sheet().addGRObject((short) 7, x1, y1, x2, y2);
         r.setImageURL(url.toString());
      } finally {
         releaseLock();
      }
      return r;
   }

   /**
    * Same path as the byte and URL overloads, except that the picture is given by file name and
    * only that name is stored on the object.
    */
   public GRObject addPicture(double x1, double y1, double x2, double y2, String fileName) throws CellException {
      GRObject r;
      getLock();
      try {
         r = sheet().addGRObject((short) 7, x1, y1, x2, y2);
         r.setImageFileName(fileName);
      } finally {
         releaseLock();
      }
      return r;
   }

   /**
    * Always throws InvalidRequestException. No polygon is created and the arguments are never
    * read.
    */
   public GRObject addPolygon(double x1, double y1, double x2, double y2, Point[] relPoints, boolean arrows)
         throws InvalidRequestException {
      throw new InvalidRequestException();
   }

   public void addRowPageBreak(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         sheet().addRowPageBreak(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * Adds a rectangle to the selection and keeps the existing areas. The setSelection overloads
    * replace the selection instead.
    */
   public void addSelection(int row1, int col1, int row2, int col2) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      getLock();
      try {
         selection().add(row1, col1, row2, col2);
      } finally {
         releaseLock();
      }
   }

   /**
    * Adds the shape to the drawing selection under the selection manager's current selection type.
    * A ShapeException is caught and dropped, so the caller sees no error.
    */
   public void addSelection(GRObject obj) {
      getLock();
      try {
         SelectionManager sel = selectionManager();
         sel.addSelection(obj.getShapeImpl(), sel.getSelectionType());
      } catch (ShapeException e) {
      } finally {
         releaseLock();
      }
   }

   /**
    * The current view settings are saved before the view switches to the other book, so they are
    * stored while the old book is still attached.
    */
   public void attach(Book book) {
      getLock();
      try {
         view.saveViewInfo();
         view.attach(book);
      } finally {
         releaseLock();
      }
   }

   /**
    * Same as attaching a Book, but the book comes from the other model. Only this model's lock is
    * taken, not the other model's.
    */
   public void attach(SpreadsheetModel model) {
      getLock();
      try {
         view.saveViewInfo();
         view.attach(model.getBook());
      } finally {
         releaseLock();
      }
   }

   /**
    * Unlike the two other attach overloads, this one does not save the view info before switching
    * by name.
    */
   public void attach(String name) throws CellException {
      getLock();
      try {
         view.attach(name);
      } finally {
         releaseLock();
      }
   }

   public void cancelEdit() {
      getLock();
      try {
         controller().cancelEdit();
      } finally {
         releaseLock();
      }
   }

   /**
    * Takes no lock of its own. getColWidthTwips calls it while the lock is already held.
    */
   public int charWidthToTwips(int charWidth) {
      // A character measures as the book measures it where it keeps its widths in twips.
      return sheet().charWidthToTwips(charWidth);
   }

   /**
    * Asks the book to recalculate if it needs to. Whether work is done depends on the book's own
    * state.
    */
   public void checkRecalc() {
      getLock();
      try {
         book().checkRecalc();
      } finally {
         releaseLock();
      }
   }

   /**
    * The what mask must be non-zero and use only its low three bits. For example, 5 passes because
    * 5 & 7 is 5 and 5 & ~7 is 0. 0 fails the first test and 9 fails the second, since 9 & ~7 is 8.
    * The clear goes through the Action, and any RuntimeException it raises comes back wrapped in a
    * CellException.
    */
   public void clearRange(int row1, int col1, int row2, int col2, short what) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);

      getLock();
      try {
         if ((what & 7) == 0 || (what & ~7) != 0)
            throw new MissingImageMapException();
         action().clearRange(row1, col1, row2, col2, false, (short) 6, what, true);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * Copies the whole content of this book into the destination, then pushes this view's book view
    * info onto it. Only this model's lock is taken.
    */
   public void copyAllToBook(Book dstBook) throws CellException {
      getLock();
      try {
         dstBook.copyAll(this.book());
         dstBook.propagateViewInfo(getBookViewInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Coordinates are checked before locking and the sheet index under the lock. The values go
    * straight into the sheet, not through the Action.
    */
   public void copyDataFromArray(int sheet, int row1, int col1, int row2, int col2, double[][] data) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      getLock();
      try {
         checkSheet(sheet).copyDataFromArray(row1, col1, row2, col2, data);
      } finally {
         releaseLock();
      }
   }

   /**
    * Mirror of copyDataFromArray: the rectangle's values are copied into the caller's array, with
    * the same argument checks.
    */
   public void copyDataToArray(int sheet, int row1, int col1, int row2, int col2, double[][] data) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      getLock();
      try {
         checkSheet(sheet).copyDataToArray(row1, col1, row2, col2, data);
      } finally {
         releaseLock();
      }
   }

   /**
    * Takes this model's lock and then the destination's, and releases them in reverse order in
    * finally. Both sheet indexes are checked first, then both rectangles. When copyOptions & 3
    * equals 2 (for example 2 or 6, but not 3), the destination book runs checkRecalc first if it
    * is set to recalculate automatically. The copy itself is a direct Sheet call.
    */
   public void copyRange(int sheet1, int row1, int col1, int row2, int col2,
                         SpreadsheetModel apiTo, int sheet2, int row3, int col3, int row4, int col4, short copyOptions)
         throws CellException {
      getLock();
      apiTo.getLock();
      try {
         Sheet from = checkSheet(sheet1);
         Sheet to = apiTo.checkSheet(sheet2);

         Helpers.checkRowsAndCols(row1, col1, row2, col2);
         Helpers.checkRowsAndCols(row3, col3, row4, col4);

         TArea range1 = new TArea(row1, col1, row2, col2);
         TArea range2 = new TArea(row3, col3, row4, col4);

         if ((copyOptions & 3) == 2) {
            Book toBook = to.getBook();
            if (toBook.isAutoRecalc()) {
               toBook.checkRecalc();
            }
         }
         from.copyRange(range1, to, range2, null, (short) 6, false, copyOptions, false);
      } finally {
         apiTo.releaseLock();
         this.releaseLock();
      }
   }

   /**
    * The source is this model's active sheet and the target is apiTo's active sheet. Copying
    * within the same model goes through the Action. Copying across models locks apiTo as well,
    * applies the same recalc rule for copyOptions & 3 == 2, and copies sheet to sheet with flag 15
    * instead of the 6 used by the multi-sheet overload.
    */
   public void copyRange(int row1, int col1, int row2, int col2,
                         SpreadsheetModel apiTo, int row3, int col3, int row4, int col4, short copyOptions)
         throws CellException {
      getLock();
      try {
         Helpers.checkRowsAndCols(row1, col1, row2, col2);
         Helpers.checkRowsAndCols(row3, col3, row4, col4);
         TArea range1 = new TArea(row1, col1, row2, col2);
         TArea range2 = new TArea(row3, col3, row4, col4);
         if (this == apiTo) {
            action().copyRange(range1, range2, (short) 6, false, copyOptions);
         } else {
            apiTo.getLock();
            try {
               Sheet currSheet = apiTo.getBook().getSheet(apiTo.getSheet());

               if ((copyOptions & 3) == 2) {
                  Book toBook = currSheet.getBook();
                  if (toBook.isAutoRecalc()) {
                     toBook.checkRecalc();
                  }
               }
               sheet().copyRange(range1, currSheet, range2, null, (short) 15, false, copyOptions, false);
            } finally {
               apiTo.releaseLock();
            }
         }
      } finally {
         releaseLock();
      }
   }

   /**
    * The index must lie in 0 up to the number of auto-fill sections minus one. checkAutoFillIndex
    * reads that count under the lock already held.
    */
   public void deleteAutoFillItems(int sectionIndex) throws CellException {
      getLock();
      try {
         checkAutoFillIndex(sectionIndex);
         book().getAutoFiller().deleteItems(sectionIndex);
      } finally {
         releaseLock();
      }
   }

   /**
    * Passes the name straight to the book, which decides what an unknown name does.
    */
   public void deleteDefinedName(String name) throws CellException {
      getLock();
      try {
         book().deleteDefinedName(name);
      } finally {
         releaseLock();
      }
   }

   /**
    * fixRange4Filter may split the range into pieces when filtering affects it. A null result
    * means the whole rectangle is deleted in one call. Otherwise the pieces are deleted from the
    * last array entry to the first, so that, with pieces in ascending order, one deletion does not
    * move the coordinates of the pieces still waiting. Runtime failures come back wrapped in a
    * CellException.
    */
   public void deleteRange(int row1, int col1, int row2, int col2, short shiftType) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      Helpers.checkShiftType(shiftType);

      getLock();
      try {
         TArea range = new TArea(row1, col1, row2, col2);
         TAreaConst[] ranges = action().fixRange4Filter(range, sheet());

         if (ranges == null) {
            action().deleteRange(row1, col1, row2, col2, shiftType);
         } else {
            for (int i = ranges.length; i > 0; ) {
               TAreaConst tmp = ranges[--i];
               action().deleteRange(tmp.getRow1(), tmp.getCol1(), tmp.getRow2(), tmp.getCol2(), shiftType);
            }
         }
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * The range checked runs from sheet1 to sheet1 + count - 1. For example, sheet1 2 and count 3
    * check sheets 2 to 4, while count 0 gives an end before the start and raises
    * SheetRangeException. The book's checkProhibited guard runs before anything is deleted.
    */
   public void deleteSheets(int sheet1, int count) throws CellException {
      getLock();
      try {
         checkSheets(sheet1, sheet1 + count - 1);
         book().checkProhibited(Integer.MIN_VALUE);
         book().deleteSheets(sheet1, count);
      } finally {
         releaseLock();
      }
   }

   /**
    * Fills the selection downward through the Action. Runtime failures come back wrapped in a
    * CellException, as in editCopyRight.
    */
   public void editCopyDown() throws CellException {
      getLock();
      try {
         action().copyDown();
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   public void editCopyRight() throws CellException {
      getLock();
      try {
         action().copyRight();
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * Shift types 1 and 4 count as column deletes and need sheet permission 256; the others need
    * 512. A missing permission gives error 30, and a selection of other than exactly one area
    * gives error 14. Only the first selected area is deleted.
    */
   public void editDelete(short shiftType) throws CellException {
      Helpers.checkShiftType(shiftType);
      getLock();
      boolean column = shiftType == 1 || shiftType == 4;
      try {
         if (!controller().isAllowedSheetAction(column ? 256 : 512)) {
            throwException((short) 30);
         }
         if (selection().getAreaCount() != 1) {
            throwException((short) 14);
         }
         TAreaConst area = selection().getAreaConst(0);
         action().deleteRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), shiftType);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * The controller fills the array with the first and last selected sheet. The count is last -
    * first + 1, so a selection of sheets 1 to 3 becomes deleteSheets(1, 3), which takes the lock
    * again.
    */
   public void editDeleteSheets() throws CellException {
      getLock();
      try {
         int[] tmp = new int[2];
         controller().getSingleSheetSelection(tmp);
         deleteSheets(tmp[0], tmp[1] - tmp[0] + 1);
      } finally {
         releaseLock();
      }
   }

   /**
    * Bits 0x30 are removed only to validate the shift type and to decide whether it is a column
    * insert; the full value still goes to insertRange. For example, 0x21 validates as 1, counts as
    * a column insert needing permission 32, and is passed on as 0x21.
    */
   public void editInsert(short shiftType) throws CellException {
      Helpers.checkShiftType((short) (shiftType & ~0x30));
      getLock();
      boolean column = (shiftType & ~0x30) == 1 || (shiftType & ~0x30) == 4;
      try {
         if (!controller().isAllowedSheetAction(column ? 32 : 64))
            throwException((short) 30);
         if (selection().getAreaCount() != 1) {
            throwException((short) 14);
         }
         TAreaConst area = selection().getAreaConst(0);
         action().insertRange(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), shiftType);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * Inserts as many sheets as are selected, at the first selected index, and then makes the first
    * new sheet active. Unlike insertSheets, it does not call the book's checkProhibited guard
    * first.
    */
   public void editInsertSheets() throws CellException {
      getLock();
      try {
         int[] tmp = new int[2];
         controller().getSingleSheetSelection(tmp);
         book().insertSheets(tmp[0], tmp[1] - tmp[0] + 1);
         setSheet(tmp[0]);
      } finally {
         releaseLock();
      }
   }

   /**
    * Ends in-cell editing through the controller with the arguments true and false.
    */
   public void endEdit() throws CellException {
      getLock();
      try {
         controller().endEdit(true, false);
      } finally {
         releaseLock();
      }
   }

   /**
    * Accepts indexes 0 to 50 only and takes no lock. The message is stored for the book's group
    * under its UI locale.
    */
   public void setErrorText(int index, String customMsg) throws CellException {
      if (index < 0 || index > 50) {
         throw new MissingImageMapException();
      }
      CellException.setMessage(index, getBook().getGroup(), getBook().getGroup().getUILocale(), customMsg);
   }

   /**
    * The palette entry and its range checks belong to the book's palette.
    */
   public void setPaletteRGB(int index, int red, int green, int blue) throws CellException {
      getLock();
      try {
         getBook().getPalette().setRGB(index, red, green, blue);
      } finally {
         releaseLock();
      }
   }

   /**
    * Uses the group's UI locale; the two-argument form takes the locale explicitly.
    */
   public String errorNumberToText(int error) throws CellException {
      return errorNumberToText(error, getBook().getGroup().getUILocale());
   }

   /**
    * Accepts error numbers 0 to 106, a wider range than setErrorText accepts. The message text is
    * looked up for the book's group in the given locale.
    */
   public String errorNumberToText(int error, int localeId) throws CellException {
      if (error < 0 || error > 106) {
         throw new MissingImageMapException();
      }
      return CellException.getMessage((short) error, getBook().getGroup(), localeId);
   }

   /**
    * Takes no lock. On a chart sheet the chart's own view prints, and a chart sheet without a
    * chart gives error 21. Other sheets print through SheetPrintJob, and a PrintFailedException
    * comes back wrapped in a CellException.
    */
   public void filePrint(boolean showDialog, PrinterJob pj) throws CellException {
      Sheet sheet = sheetImpl();
      if (sheet.isChartSheet()) {
         com.mirafen.spreadsheet.ChartShape ctl = sheet.getChartSheetFcChartImpl();
         if (ctl == null) {
            throw new CellException((short) 21);
         }
         ctl.getChartModel().getChartView().print(showDialog, pj);
         return;
      }

      try {
         SheetPrintJob ta = new SheetPrintJob(view, false, pj);
         ta.filePrint(showDialog);
      } catch (PrintFailedException e) {
         throw new CellException(e);
      }
   }

   /**
    * Coordinates are checked before locking, and the sheet span under the lock through
    * checkSheets. The FindReplaceInfo built over this rectangle is what later findNext and replace
    * calls continue from; the caller receives whatever its first find returns.
    */
   public FindReplaceInfo findFirst(int sheet1, int row1, int col1, int sheet2, int row2, int col2, String searchStr, int searchFlags)
         throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      getLock();
      try {
         checkSheets(sheet1, sheet2);
         FindReplaceInfo info = new FindReplaceInfo(bookImpl(), sheet1, row1, col1, sheet2, row2, col2);
         return info.find(searchStr, searchFlags, true, false);
      } finally {
         releaseLock();
      }
   }

   /**
    * Searches within the current selection and fails through requireSelection when nothing is
    * selected.
    */
   public FindReplaceInfo findFirst(String searchStr, int searchFlags) throws CellException {
      getLock();
      try {
         requireSelection();
         FindReplaceInfo info = new FindReplaceInfo(selection());
         return info.find(searchStr, searchFlags, true, false);
      } finally {
         releaseLock();
      }
   }

   /**
    * Restricts the search to the active sheet by using its index as both the first and last sheet.
    * The nested call checks the coordinates.
    */
   public FindReplaceInfo findFirst(int row1, int col1, int row2, int col2, String searchStr, int searchFlags)
         throws CellException {
      getLock();
      try {
         return findFirst(getSheet(), row1, col1, getSheet(), row2, col2, searchStr, searchFlags);
      } finally {
         releaseLock();
      }
   }

   /**
    * Keeps searching with the caller's FindReplaceInfo. It returns that same object when a match
    * is found and null otherwise, so a caller can loop until null.
    */
   public FindReplaceInfo findNext(String searchStr, int searchFlags, FindReplaceInfo info) {
      getLock();
      try {
         return (info.find(searchStr, searchFlags, false, true) != null) ? info : null;
      } finally {
         releaseLock();
      }
   }

   /**
    * Without an earlier FindReplaceInfo this builds a new one over the selection and runs a
    * continuing search, so the search state of earlier calls is not carried over.
    */
   public FindReplaceInfo findNext(String searchStr, int searchFlags) throws CellException {
      getLock();
      try {
         requireSelection();
         FindReplaceInfo info = new FindReplaceInfo(selection());
         return info.find(searchStr, searchFlags, false, true);
      } finally {
         releaseLock();
      }
   }

   public void flushModifiedEvents() {
      getLock();
      try {
         view.flushModifiedEvents();
      } finally {
         releaseLock();
      }
   }

   /**
    * One absolute flag applies to both the row and the column part. The text is built in the
    * shared buffer and copied to a String before the lock is released.
    */
   public String formatRCNr(int row, int col, boolean absolute) throws CellException {
      Helpers.checkRowAndCol(row, col);

      getLock();
      try {
         FormatOutput out = getAPICharBuffer();
         Helpers.formatRCNr(row, col, absolute, absolute, out);
         return out.toString();
      } finally {
         releaseLock();
      }
   }

   /**
    * Evaluates the text relative to the active cell, using the locale info returned for 536870912,
    * as every non-Local method in this class does. No result gives PasteException, and a result
    * that is not a range gives error 7.
    */
   public RangeRef formulaToRangeRef(String text) throws CellException {
      getLock();
      try {
         Book book = bookImpl();
         FormulaResult fr = book.m_cache.getCalcEngine().evaluate(
               text, sheetImpl(), getActiveRow(), getActiveCol(), false, book.getGroup().getBasicLocaleInfo(536870912));
         if (fr == null) {
            throw new PasteException();
         }
         RangeRef rr = fr.getRangeRef();
         if (rr == null) {
            throw new CellException((short) 7);
         }
         return rr;
      } finally {
         releaseLock();
      }
   }

   /**
    * Same as formulaToRangeRef, but the text is read with the group's basic UI locale info
    * instead.
    */
   public RangeRef formulaToRangeRefLocal(String textLC) throws CellException {
      getLock();
      try {
         Book book = bookImpl();
         FormulaResult fr = book.m_cache.getCalcEngine().evaluate(
               textLC, sheetImpl(), getActiveRow(), getActiveCol(), false, book.getGroup().getBasicLocaleInfo());
         if (fr == null) {
            throw new PasteException();
         }
         RangeRef rr = fr.getRangeRef();
         if (rr == null) {
            throw new CellException((short) 7);
         }
         return rr;
      } finally {
         releaseLock();
      }
   }

   /**
    * Requires at least one selected area. The reference combines the active pane with the active
    * row and column.
    */
   public CellRef getActiveCell() throws CopyPasteException {
      getLock();
      try {
         requireActiveCell();
         return new CellRef(getActivePane(), getActiveRow(), getActiveCol());
      } finally {
         releaseLock();
      }
   }

   public int getActiveCol() {
      getLock();
      try {
         return view.getActiveCol();
      } finally {
         releaseLock();
      }
   }

   public int getActivePane() {
      getLock();
      try {
         return view.getActivePane();
      } finally {
         releaseLock();
      }
   }

   public int getActiveRow() {
      getLock();
      try {
         return view.getActiveRow();
      } finally {
         releaseLock();
      }
   }

   public String getAutoFillItems(int sectionIndex) throws CellException {
      getLock();
      try {
         checkAutoFillIndex(sectionIndex);
         return book().getAutoFiller().getItems(sectionIndex);
      } finally {
         releaseLock();
      }
   }

   public int getAutoFillItemsCount() {
      getLock();
      try {
         return book().getAutoFiller().getSize();
      } finally {
         releaseLock();
      }
   }

   /**
    * Takes no lock and returns the view's current book.
    */
   public Book getBook() {
      return view.getBook();
   }

   /**
    * Returns this same object; there is no separate implementation object behind the model.
    */
   public com.mirafen.ss.SpreadsheetModel getBookModelImpl() {
      return this;
   }

   public BookViewInfo getBookViewInfo() {
      getLock();
      try {
         return view.getBookViewInfo();
      } finally {
         releaseLock();
      }
   }

   /**
    * Fills the caller's CellFormat from the Action's selection. A CellException is caught and
    * dropped, so on failure the object keeps whatever it held before.
    */
   public void getCellFormat(CellFormat cellFormat) {
      getLock();
      try {
         cellFormat.getCellFormats(action());
      } catch (CellException e) {
      } finally {
         releaseLock();
      }
   }

   /**
    * Reads the format of a rectangle on the active sheet; the CellFormat object decides how mixed
    * formats are merged.
    */
   public void getCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2) throws CellException {
      getLock();
      try {
         cellFormat.getCellFormats(sheetImpl(), row1, col1, row2, col2);
      } finally {
         releaseLock();
      }
   }

   public void getCellFormat(CellFormat cellFormat, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
         throws CellException {
      getLock();
      try {
         cellFormat.getCellFormats(book(), sheet1, row1, col1, sheet2, row2, col2);
      } finally {
         releaseLock();
      }
   }

   /**
    * Builds a CellFormat from the current selection and returns null when that fails with a
    * CellException.
    */
   public CellFormat getCellFormat() {
      try {

         getLock();
         return new CellFormat(action());
      } catch (CellException e) {
      } finally {
         releaseLock();
      }
      return null;
   }

   /**
    * Unlike the other overloads, this one takes no lock and passes the sheet span straight to the
    * book.
    */
   public CellFormat getCellFormat(int sheet1, int row1, int col1, int sheet2, int row2, int col2)
         throws CellException {
      return book().getCellFormat(sheet1, row1, col1, sheet2, row2, col2);
   }

   /**
    * Uses the active sheet's index as both the first and last sheet of the span.
    */
   public CellFormat getCellFormat(int row1, int col1, int row2, int col2) throws CellException {
      getLock();
      try {
         int sheet = sheet().getSheetNumber();
         return book().getCellFormat(sheet, row1, col1, sheet, row2, col2);
      } finally {
         releaseLock();
      }
   }

   /**
    * getClip returns the formatted text of the first selected area and getClipValues returns its
    * values, both through getSelectionText.
    */
   public String getClip() throws CellException {
      return getSelectionText(false);
   }

   public String getClipValues() throws CellException {
      return getSelectionText(true);
   }

   /**
    * Fails through requireActiveCell when nothing is selected, which getActiveCol alone does not
    * do.
    */
   public int getCol() throws CellException {
      getLock();
      try {
         requireActiveCell();
         return getActiveCol();
      } finally {
         releaseLock();
      }
   }

   public int getColOutlineLevel(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         return sheet().getColOutlineLevel(col);
      } finally {
         releaseLock();
      }
   }

   public String getColText(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         return sheet().getColText(col);
      } finally {
         releaseLock();
      }
   }

   public int getColWidth(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         return sheet().getColWidth(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Widths are kept in twips or in character units depending on the book. When the book uses
    * character units, the stored width is converted with charWidthToTwips.
    */
   public int getColWidthTwips(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         int w = sheet().getColWidth(col);
         if (!book().isColWidthInTwips()) {
            w = charWidthToTwips(w);
         }
         return w;
      } finally {
         releaseLock();
      }
   }

   public short getColWidthUnits() {
      getLock();
      try {
         return book().getColWidthUnits();
      } finally {
         releaseLock();
      }
   }

   /**
    * Copies only the first getSize() entries, because the backing array returned by getObjects may
    * be longer than the number of areas in use.
    */
   private TAreaConst[] toAreaConstArray(TArea.Array tmp) {
      int size = tmp.getSize();
      TAreaConst[] ret = new TAreaConst[size];
      System.arraycopy(tmp.getObjects(), 0, ret, 0, size);
      return ret;
   }

   /**
    * Returns the conditional formats that touch any of the selected areas, given to the sheet as
    * one array.
    */
   public ConditionalFormat[] getConditionalFormats() throws CellException {
      getLock();
      try {
         requireSelection();
         return sheet().getConditionalFormats(toAreaConstArray(selection().getAreas()));
      } finally {
         releaseLock();
      }
   }

   public int getDefaultColWidth() {
      getLock();
      try {
         return sheet().getDefaultColWidth();
      } finally {
         releaseLock();
      }
   }

   /**
    * The three default-font getters read the fields of the book's default font directly.
    * setDefaultFontName and setDefaultFontSize use them to keep the other two values.
    */
   public String getDefaultFontName() {
      getLock();
      try {
         return book().getDefaultFont().m_name;
      } finally {
         releaseLock();
      }
   }

   public int getDefaultFontSize() {
      getLock();
      try {
         return book().getDefaultFont().m_nHeight;
      } finally {
         releaseLock();
      }
   }

   public int getDefaultFontCharSet() {
      getLock();
      try {
         return book().getDefaultFont().m_iCharSet;
      } finally {
         releaseLock();
      }
   }

   public int getDefaultRowHeight() {
      getLock();
      try {
         return sheet().getDefaultRowHeight();
      } finally {
         releaseLock();
      }
   }

   /**
    * Resolves the name relative to the active cell, so relative parts of its formula depend on
    * where the cursor is.
    */
   public String getDefinedName(String name) throws CellException {
      getLock();
      try {
         return book().getDefinedName(name, getActiveRow(), getActiveCol());
      } finally {
         releaseLock();
      }
   }

   /**
    * The index is 1-based: index 1 reads entry 0, and 0 or anything above the count raises
    * MissingImageMapException. A name scoped to a sheet comes back with its sheet name in front;
    * for example, sheet Data and name Rate give "Data!Rate".
    */
   public String getDefinedName(int index) throws CellException {
      getLock();
      try {
         if (index <= 0 || index > book().getDefinedNameCount()) {
            throw new MissingImageMapException();
         }
         DefinedName dn = bookImpl().getDefinedName(index - 1);
         String name = dn.getName();
         Sheet sheet = dn.m_sheet;
         if (sheet != null) {
            name = sheet.getName() + "!" + name;
         }
         return name;
      } finally {
         releaseLock();
      }
   }

   public int getDefinedNameCount() {
      getLock();
      try {
         return book().getDefinedNameCount();
      } finally {
         releaseLock();
      }
   }

   /**
    * A name that is not found gives error 6. The formula is returned relative to the active cell
    * in the group's basic UI locale.
    */
   public String getDefinedNameLocal(String nameLC) throws CellException {
      getLock();
      try {
         DefinedName dn = bookImpl().findDefinedName(nameLC);
         if (dn == null) {
            throw new CellException((short) 6);
         }
         return dn.getFormula(bookImpl(), getActiveRow(), getActiveCol(), bookImpl().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Calling this builds the drawing model if it does not exist yet, as a side effect.
    */
   public DrawingAPI getDrawing() {
      getLock();

      try {
         return getDrawingModelImpl().getAPI();
      } finally {
         releaseLock();
      }
   }

   /**
    * Reads through the shared range holder on the active sheet. No row or column check is made
    * before the range is built.
    */
   public String getEntry(int row, int col) throws CellException {
      getLock();
      try {
         return getSheetEntry(sheet(), row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Same as the active-sheet form, but the sheet index is checked first through checkSheet.
    */
   public String getEntry(int sheet, int row, int col) throws CellException {
      getLock();

      try {
         return getSheetEntry(checkSheet(sheet), row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * The name or reference is evaluated by formulaRange, and the entry of the resulting range is
    * returned.
    */
   public String getEntry(String name) throws CellException {
      getLock();
      try {
         return formulaRange(name).getEntry();
      } finally {
         releaseLock();
      }
   }

   public String getFileName() {
      return fileName;
   }

   /**
    * Starts from a new NumberFormat and lets getNextNumberFormat step forward. That method
    * increments the index before its first lookup.
    */
   public NumberFormat getFirstNumberFormat() throws CellException {
      return getNextNumberFormat(new NumberFormat(view));
   }

   public GRObject getFirstObject() {
      getLock();
      try {
         return sheet().getFirstGRObject();
      } finally {
         releaseLock();
      }
   }

   public int getFixedCol() {
      getLock();
      try {
         return sheetViewInfo().getFixedCol1();
      } finally {
         releaseLock();
      }
   }

   public int getFixedCols() {
      getLock();
      try {
         return sheetViewInfo().getFixedCols();
      } finally {
         releaseLock();
      }
   }

   public int getFixedRow() {
      getLock();
      try {
         return sheetViewInfo().getFixedRow1();
      } finally {
         releaseLock();
      }
   }

   public int getFixedRows() {
      getLock();
      try {
         return sheetViewInfo().getFixedRows();
      } finally {
         releaseLock();
      }
   }

   /**
    * The row and column are checked inside formattedText, after the lock has been taken.
    */
   public String getFormattedText(int row, int col) throws CellException {
      getLock();
      try {
         return formattedText(sheet(), row, col);
      } finally {
         releaseLock();
      }
   }

   public String getFormattedText(int sheet, int row, int col) throws CellException {
      getLock();
      try {
         return formattedText(checkSheet(sheet), row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * The getFormula forms use the locale info returned for 536870912; the getFormulaLocal forms
    * use the group's basic UI locale. The lookup and the range checks happen in formulaText.
    */
   public String getFormula(int row, int col) throws CellException {
      getLock();
      try {
         return formulaText(sheet(), row, col, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public String getFormula(int sheet, int row, int col) throws CellException {
      getLock();

      try {
         return formulaText(checkSheet(sheet), row, col, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public String getFormulaLocal(int row, int col) throws CellException {
      getLock();
      try {
         return formulaText(sheet(), row, col, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public String getFormulaLocal(int sheet, int row, int col) throws CellException {
      getLock();

      try {
         return formulaText(checkSheet(sheet), row, col, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public String getGroup() {
      getLock();
      try {
         return book().getGroupName();
      } finally {
         releaseLock();
      }
   }

   public int getHeaderHeight() {
      getLock();
      try {
         return sheet().getHeaderHeight();
      } finally {
         releaseLock();
      }
   }

   public int getHeaderWidth() {
      getLock();
      try {
         return sheet().getHeaderWidth();
      } finally {
         releaseLock();
      }
   }

   public int getIterationMax() {
      getLock();
      try {
         return book().getIterationMax();
      } finally {
         releaseLock();
      }
   }

   public double getIterationMaxChange() {
      getLock();
      try {
         return book().getIterationMaxChange();
      } finally {
         releaseLock();
      }
   }

   public int getLastCol() {
      getLock();
      try {
         return sheet().getLastCol();
      } finally {
         releaseLock();
      }
   }

   public int getLastColForRow(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         return sheet().getLastColForRow(row);
      } finally {
         releaseLock();
      }
   }

   public int getLastRow() {
      getLock();
      try {
         return sheet().getLastRow();
      } finally {
         releaseLock();
      }
   }

   public int getLeftCol() throws CellException {
      getLock();
      try {
         return view.getLeftCol();
      } finally {
         releaseLock();
      }
   }

   public void getLock() {
      view.getLock();
   }

   public int getMaxCol() {
      getLock();
      try {
         return sheetViewInfo().getMaxCol();
      } finally {
         releaseLock();
      }
   }

   public int getMaxRow() {
      getLock();
      try {
         return sheetViewInfo().getMaxRow();
      } finally {
         releaseLock();
      }
   }

   public int getMinCol() {
      getLock();
      try {
         return sheetViewInfo().getMinCol();
      } finally {
         releaseLock();
      }
   }

   public int getMinRow() {
      getLock();
      try {
         return sheetViewInfo().getMinRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * Returns 0 when the book has no drawing group or the drawing model is not in drawing mode.
    * Otherwise drawing shape 0 maps to mode 2, 1 to 3, 2 to 1 and 3 to 6, which reverses setMode's
    * mapping. Any other shape falls through to 0.
    */
   public short getMode() {
      getLock();
      try {
         if (!hasDrawing() || !getDrawingModelImpl().isDrawingMode()) {
            return 0;
         }
         switch (getDrawingModelImpl().getDrawingModeShape()) {
            case 0:
               return 2;
            case 1:
               return 3;
            case 2:
               return 1;
            case 3:
               return 6;
         }
      } finally {
         releaseLock();
      }
      return 0;
   }

   /**
    * Asks the active sheet's column breaks for the next break after the given column; what it
    * returns when there is none is decided there.
    */
   public int getNextColPageBreak(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         return printInfo().getColBreaks().getNextBreak(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Takes no lock and changes prev in place. It increments the index and skips formats marked
    * hidden until it finds a visible one, then stores that format's type in prev and returns prev.
    * It returns null once the index reaches the book's format count, leaving the index past the
    * end.
    */
   public NumberFormat getNextNumberFormat(NumberFormat prev) throws CellException {
      ValueFormat vf;
      while (++prev.m_nIndex < bookImpl().getValueFormatCount()) {
         vf = bookImpl().getValueFormat(prev.m_nIndex);
         if (bookImpl().getValueFormat(prev.m_nIndex).isHidden()) {
            continue;
         }
         prev.m_eType = vf.getType();
         return prev;
      }
      return null;
   }

   public int getNextRowPageBreak(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         return printInfo().getRowBreaks().getNextBreak(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * The true flag passed to getNumber is passed the same way by every number read in this class.
    */
   public double getNumber(int sheet, int row, int col) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         return checkSheet(sheet).getNumber(row, col, true);
      } finally {
         releaseLock();
      }
   }

   public double getNumber(int row, int col) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         return sheetImpl().getNumber(row, col, true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Reads the active cell and fails through requireActiveCell when nothing is selected.
    */
   public double getNumber() throws CellException {
      getLock();

      try {
         requireActiveCell();
         return sheetImpl().getNumber(getActiveRow(), getActiveCol(), true);
      } finally {
         releaseLock();
      }
   }

   public int getNumSheets() {
      getLock();
      try {
         return book().getSheetCount();
      } finally {
         releaseLock();
      }
   }

   public GRObject getObject(String objectId) {
      getLock();
      try {
         return sheet().getGRObject(objectId);
      } finally {
         releaseLock();
      }
   }

   public GRObject getObject(int index) {
      getLock();
      try {
         return sheet().getGRObject(index);
      } finally {
         releaseLock();
      }
   }

   /**
    * Always returns 0. The lock is taken and released without a try block, since nothing between
    * them can throw.
    */
   public short getPolyEditMode() {
      getLock();
      int mode = 0;
      releaseLock();
      return (short) mode;
   }

   /**
    * getPrintArea uses the locale info returned for 536870912 and getPrintAreaLocal the basic UI
    * locale, both for the active sheet. getPrintTitles and getPrintTitlesLocal split the same way.
    */
   public String getPrintArea() throws CellException {
      getLock();
      try {
         return bookImpl().getPrintArea(sheetImpl(), getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public String getPrintAreaLocal() throws CellException {
      getLock();
      try {
         return bookImpl().getPrintArea(sheetImpl(), getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * The print getters and setters below all work on the PrintInfo of the active sheet, so
    * switching sheets changes what they read and write.
    */
   public double getPrintBottomMargin() {
      getLock();
      try {
         return printInfo().getBottomMargin();
      } finally {
         releaseLock();
      }
   }

   public String getPrintFooter() {
      getLock();
      try {
         return printInfo().getFooter();
      } finally {
         releaseLock();
      }
   }

   public double getPrintFooterMargin() {
      getLock();
      try {
         return printInfo().getFooterMargin();
      } finally {
         releaseLock();
      }
   }

   public String getPrintHeader() {
      getLock();
      try {
         return printInfo().getHeader();
      } finally {
         releaseLock();
      }
   }

   public double getPrintHeaderMargin() {
      getLock();
      try {
         return printInfo().getHeaderMargin();
      } finally {
         releaseLock();
      }
   }

   public double getPrintLeftMargin() {
      getLock();
      try {
         return printInfo().getLeftMargin();
      } finally {
         releaseLock();
      }
   }

   public short getPrintPaperSize() {
      getLock();
      try {
         return printInfo().getPaperSize();
      } finally {
         releaseLock();
      }
   }

   public double getPrintRightMargin() {
      getLock();
      try {
         return printInfo().getRightMargin();
      } finally {
         releaseLock();
      }
   }

   public int getPrintScale() {
      getLock();
      try {
         return printInfo().getScale();
      } finally {
         releaseLock();
      }
   }

   public int getPrintScaleFitHPages() {
      getLock();
      try {
         return printInfo().getFitWidth();
      } finally {
         releaseLock();
      }
   }

   public int getPrintScaleFitVPages() {
      getLock();
      try {
         return printInfo().getFitHeight();
      } finally {
         releaseLock();
      }
   }

   public int getPrintStartPageNumber() {
      getLock();
      try {
         return printInfo().getStartPageNumber();
      } finally {
         releaseLock();
      }
   }

   /**
    * Passes the page number to the active sheet's PrintInfo without checking it here.
    */
   public void setPrintStartPageNumber(int p1) throws CellException {
      getLock();
      try {
         printInfo().setStartPageNumber(p1);
      } finally {
         releaseLock();
      }
   }

   public String getPrintTitles() throws CellException {
      getLock();
      try {
         return bookImpl().getPrintTitles(sheetImpl(), getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public String getPrintTitlesLocal() throws CellException {
      getLock();
      try {
         return bookImpl().getPrintTitles(sheetImpl(), getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public double getPrintTopMargin() {
      getLock();
      try {
         return printInfo().getTopMargin();
      } finally {
         releaseLock();
      }
   }

   public int getRow() throws CellException {
      getLock();
      try {
         requireActiveCell();
         return getActiveRow();
      } finally {
         releaseLock();
      }
   }

   public int getRowHeight(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         Sheet sheet = sheetImpl();
         // For rows between sheet.autoHeightFirst and sheet.autoHeightLast, the painter is requested first
         // and its result discarded. Only the side effect of that call matters before the height
         // is read.
         if (row >= sheet.autoHeightFirst && row <= sheet.autoHeightLast) {
            view.getPainter(view.getActivePane(), 40);
         }
         // sheet() and sheetImpl() both return the view's current sheet, so the height is read
         // from the same sheet whose auto-height rows were tested above.
         return sheet().getRowHeight(row);
      } finally {
         releaseLock();
      }
   }

   public int getRowOutlineLevel(int row) throws CellException {
      Helpers.checkRow(row);

      getLock();
      try {
         return sheet().getRowOutlineLevel(row);
      } finally {
         releaseLock();
      }
   }

   public String getRowText(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         return sheet().getRowText(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * Looks up the shape at the index in the drawing selection. No shape there gives error 38;
    * otherwise the GRObject linked to the shape is returned.
    */
   public GRObject getSelectedObject(int index) throws CellException {
      getLock();
      try {
         ShapeImpl shape = selectionManager().getSelection(index);
         if (shape == null) {
            throw new CellException((short) 38);
         }
         return shape.m_cd.getGRObject();
      } finally {
         releaseLock();
      }
   }

   /**
    * Counts drawing objects, not cell areas. It also builds the drawing model if it does not exist
    * yet.
    */
   public int getSelectedObjectCount() {
      getLock();
      try {
         return getDrawingModelImpl().m_view.getSelection().getSelectionCount();
      } finally {
         releaseLock();
      }
   }

   public LockResult getSelectedRangeImpl() {
      return getSelectedRangeImpl(null);
   }

   /**
    * Reuses the caller's LockResult when one is given, else builds one for the view's group. It
    * clears it, copies the view's selection into it, and adds the sheets the view collects, so
    * stale areas or sheets from earlier use never remain.
    */
   public LockResult getSelectedRangeImpl(LockResult sr) {
      getLock();
      try {
         if (sr == null) {
            sr = new LockResult(view.getGroup());
         }
         sr.clear();
         sr.copy(view.getSelection(), getBook().getNullCopyInfo());
         view.collectSheets(sr);
         return sr;
      } finally {
         releaseLock();
      }
   }

   /**
    * Valid indexes run from 0 to the area count minus one. The reference carries the view's
    * current sheet.
    */
   public RangeRef getSelection(int index) throws CellException {
      getLock();
      try {
         Selection sel = selection();

         if (index < 0 || index >= sel.getAreaCount()) {
            throw new MissingImageMapException();
         }
         return new RangeRef(sel.getAreaConst(index), view.getSheet());
      } finally {
         releaseLock();
      }
   }

   /**
    * getSelection formats the areas with the locale info returned for 536870912, getSelectionLocal
    * with the basic UI locale.
    */
   public String getSelection() {
      getLock();
      try {
         return selection().areasToText(bookImpl().getGroup().getBasicLocaleInfo(536870912)).toString();
      } finally {
         releaseLock();
      }
   }

   public int getSelectionCount() {
      getLock();
      try {
         return selection().getAreaCount();
      } finally {
         releaseLock();
      }
   }

   public String getSelectionLocal() {
      getLock();
      try {
         return selection().areasToText(bookImpl().getGroup().getBasicLocaleInfo()).toString();
      } finally {
         releaseLock();
      }
   }

   /**
    * getSelStartRow, getSelStartCol, getSelEndRow and getSelEndCol all read only the first
    * selected area, after requireSelection has made sure there is one.
    */
   public int getSelEndCol() throws CellException {
      getLock();
      try {
         requireSelection();
         return selection().getAreaConst(0).getCol2();
      } finally {
         releaseLock();
      }
   }

   public int getSelEndRow() throws CellException {
      getLock();
      try {
         requireSelection();
         return selection().getAreaConst(0).getRow2();
      } finally {
         releaseLock();
      }
   }

   public int getSelStartCol() throws CellException {
      getLock();
      try {
         requireSelection();
         return selection().getAreaConst(0).getCol1();
      } finally {
         releaseLock();
      }
   }

   public int getSelStartRow() throws CellException {
      getLock();
      try {
         requireSelection();
         return selection().getAreaConst(0).getRow1();
      } finally {
         releaseLock();
      }
   }

   /**
    * Returns the number that the active sheet reports for itself, not a value stored in this
    * model.
    */
   public int getSheet() {
      getLock();
      try {
         return sheet().getSheetNumber();
      } finally {
         releaseLock();
      }
   }

   public String getSheetName(int sheet) throws CellException {
      getLock();
      try {
         return checkSheet(sheet).getName();
      } finally {
         releaseLock();
      }
   }

   public SheetViewInfo getSheetViewInfo() {
      getLock();
      try {
         return view.getSheetViewInfo();
      } finally {
         releaseLock();
      }
   }

   public short getShowHScrollBar() {
      getLock();
      try {
         return sheetViewInfo().getShowHScrollbar();
      } finally {
         releaseLock();
      }
   }

   public short getShowSelections() {
      getLock();
      try {
         return sheetViewInfo().getShowSelections();
      } finally {
         releaseLock();
      }
   }

   public short getShowTabs() {
      getLock();
      try {
         return bookViewInfo().getShowTabs();
      } finally {
         releaseLock();
      }
   }

   public short getShowVScrollBar() {
      getLock();
      try {
         return sheetViewInfo().getShowVScrollbar();
      } finally {
         releaseLock();
      }
   }

   public Controller getSSController() {
      return ssController;
   }

   public SSView getSSView() {
      return view;
   }

   /**
    * Coordinates are checked after locking. checkRecalc runs first, so the text reflects
    * recalculated values.
    */
   public String getTabbedText(int row1, int col1, int row2, int col2, boolean values) throws CellException {
      getLock();

      try {
         Helpers.checkRowsAndCols(row1, col1, row2, col2);
         book().checkRecalc();
         return sheetImpl().getClipText(row1, col1, row2, col2, values);
      } finally {
         releaseLock();
      }
   }

   /**
    * The text is built in the shared buffer and copied to a String before the lock is released, so
    * a later buffer use cannot change the result.
    */
   public String getText(int row, int col) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         FormatOutput out = getAPICharBuffer();
         sheetImpl().getText(row, col, true, out);
         return out.toString();
      } finally {
         releaseLock();
      }
   }

   public String getText(int sheet, int row, int col) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         FormatOutput out = getAPICharBuffer();
         checkSheet(sheet).getText(row, col, true, out);
         return out.toString();
      } finally {
         releaseLock();
      }
   }

   public String getTopLeftText() {
      getLock();
      try {
         return sheet().getTopLeftText();
      } finally {
         releaseLock();
      }
   }

   public int getTopRow() throws CellException {
      getLock();
      try {
         return view.getTopRow();
      } finally {
         releaseLock();
      }
   }

   /**
    * No range check is made here; the sheet's getType deals with the coordinates.
    */
   public short getType(int row, int col) throws CellException {
      getLock();
      try {
         return sheet().getType(row, col);
      } finally {
         releaseLock();
      }
   }

   public short getType(int sheet, int row, int col) throws CellException {
      getLock();

      try {
         return checkSheet(sheet).getType(row, col);
      } finally {
         releaseLock();
      }
   }

   public short getType() throws CellException {
      getLock();
      try {
         requireActiveCell();
         return sheet().getType(getActiveRow(), getActiveCol());
      } finally {
         releaseLock();
      }
   }

   public int getViewScale() {
      getLock();
      try {
         return sheetViewInfo().getScale();
      } finally {
         releaseLock();
      }
   }

   public String getWorkbookName() {
      getLock();
      try {
         return book().getName();
      } finally {
         releaseLock();
      }
   }

   /**
    * True when the book has a drawing group. objectBringToFront, objectSendToBack, editCopy,
    * editCut and getAPIObject test it before touching the drawing.
    */
   public boolean hasDrawing() {
      getLock();
      try {
         return getSSView().getBook().hasDrawingGroup();
      } finally {
         releaseLock();
      }
   }

   /**
    * Drops every sheet and builds a fresh workbook. The XLSX readers call it before parsing, and
    * again when parsing fails, so a failed read leaves an empty workbook rather than a partial
    * one.
    */
   public void initWorkbook() throws CellException, OutOfMemoryError {
      getLock();
      try {
         book().clearSheets();
         book().initBook();
      } finally {
         releaseLock();
      }
   }

   /**
    * As in editInsert, bits 0x30 are removed only for validation and still go to the Action.
    */
   public void insertRange(int row1, int col1, int row2, int col2, short shiftType) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      Helpers.checkShiftType((short) (shiftType & ~0x30));

      getLock();
      try {
         action().insertRange(row1, col1, row2, col2, shiftType);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * checkProhibited runs first. After inserting, the first new sheet becomes active; setSheet
    * checks that index against the new sheet count.
    */
   public void insertSheets(int sheetIndex, int numSheets) throws CellException {
      getLock();
      try {
         book().checkProhibited(Integer.MIN_VALUE);
         book().insertSheets(sheetIndex, numSheets);
         setSheet(sheetIndex);
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowArrows() {
      getLock();
      try {
         return sheetViewInfo().isAllowArrows();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowAutoFill() {
      getLock();
      try {
         return sheetViewInfo().isAllowAutoFill();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowCellTextDlg() {
      getLock();
      try {
         return sheetViewInfo().isAllowCellTextDlg();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowDelete() {
      getLock();
      try {
         return sheetViewInfo().isAllowDelete();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowEditHeaders() {
      getLock();
      try {
         return sheetViewInfo().isAllowEditHeaders();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowFillRange() {
      getLock();
      try {
         return sheetViewInfo().isAllowFillRange();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowFormulas() {
      getLock();
      try {
         return sheetViewInfo().isAllowFormulas();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowInCellEditing() {
      getLock();
      try {
         return sheetViewInfo().isAllowInCellEditing();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowMoveRange() {
      getLock();
      try {
         return sheetViewInfo().isAllowMoveRange();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowObjSelections() {
      getLock();
      try {
         return sheetViewInfo().isAllowObjectSelections();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowResize() {
      getLock();
      try {
         return sheetViewInfo().isAllowResize();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowSelections() {
      getLock();
      try {
         return sheetViewInfo().isAllowSelections();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowShortcutMenus() {
      getLock();
      try {
         return bookViewInfo().isAllowShortcutMenus();
      } finally {
         releaseLock();
      }
   }

   public boolean isAllowTabs() {
      getLock();
      try {
         return sheetViewInfo().isAllowTabs();
      } finally {
         releaseLock();
      }
   }

   public boolean isAutoRecalc() {
      getLock();
      try {
         return book().isAutoRecalc();
      } finally {
         releaseLock();
      }
   }

   public boolean isBorder() {
      getLock();
      try {
         return bookViewInfo().isBorder();
      } finally {
         releaseLock();
      }
   }

   public boolean isColHeaderSelected() {
      getLock();
      try {
         return selection().isColHeaderSelected();
      } finally {
         releaseLock();
      }
   }

   public boolean isColHidden(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         return sheetImpl().isColHidden(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Reads the flag straight from the active sheet's column info, as isRowSummaryBeforeDetail does
    * for rows.
    */
   public boolean isColSummaryBeforeDetail() {
      getLock();
      try {
         return sheetImpl().m_colInfo.summaryBeforeDetail;
      } finally {
         releaseLock();
      }
   }

   public boolean isDefaultRowHeightAutomatic() {
      getLock();
      try {
         return sheetImpl().isDefaultRowHeightAutomatic();
      } finally {
         releaseLock();
      }
   }

   public boolean isEnableProtection() {
      getLock();
      try {
         return sheet().isProtected();
      } finally {
         releaseLock();
      }
   }

   /**
    * A bad sheet index raises MissingImageMapException from checkSheet.
    */
   public boolean isSheetProtected(int sheet) throws MissingImageMapException {
      getLock();
      try {
         return checkSheet(sheet).isProtected();
      } finally {
         releaseLock();
      }
   }

   public boolean isEnterMovesDown() {
      getLock();
      try {
         return sheetViewInfo().isEnterMovesDown();
      } finally {
         releaseLock();
      }
   }

   public boolean isFormatPaintMode() {
      getLock();
      try {
         return controller().isFormatPaintMode();
      } finally {
         releaseLock();
      }
   }

   public boolean isIterationEnabled() {
      getLock();
      try {
         return book().isIterationEnabled();
      } finally {
         releaseLock();
      }
   }

   public boolean isLogical(int row, int col) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         return sheetImpl().getLogical(row, col, true);
      } finally {
         releaseLock();
      }
   }

   /**
    * checkSheetCell checks the sheet index and the cell bounds before the value is read directly
    * from the sheet.
    */
   public boolean isLogical(int sheet, int row, int col) throws CellException {
      getLock();

      try {
         Sheet theSheet = checkSheetCell(sheet, row, col);
         return theSheet.getLogical(row, col, true);
      } finally {
         releaseLock();
      }
   }

   public boolean isPrecisionAsDisplayed() {
      getLock();
      try {
         return book().isPrecisionAsDisplayed();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintAutoPageNumbering() {
      getLock();
      try {
         return printInfo().isAutoPageNumbering();
      } finally {
         releaseLock();
      }
   }

   public void setPrintAutoPageNumbering(boolean flag) {
      getLock();
      try {
         printInfo().setAutoPageNumbering(flag);
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintColHeading() {
      getLock();
      try {
         return printInfo().isShowColHeading();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintGridLines() {
      getLock();
      try {
         return printInfo().isShowGridLines();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintHCenter() {
      getLock();
      try {
         return printInfo().isHCenter();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintLandscape() {
      getLock();
      try {
         return printInfo().isLandscape();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintLeftToRight() {
      getLock();
      try {
         return printInfo().isLeftToRight();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintNoColor() {
      getLock();
      try {
         return printInfo().isNoColor();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintRowHeading() {
      getLock();
      try {
         return printInfo().isShowRowHeading();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintScaleFitToPage() {
      getLock();
      try {
         return printInfo().isFitToPage();
      } finally {
         releaseLock();
      }
   }

   public boolean isPrintVCenter() {
      getLock();
      try {
         return printInfo().isVCenter();
      } finally {
         releaseLock();
      }
   }

   public boolean isRepaint() {
      getLock();
      try {
         return view.isRepaint();
      } finally {
         releaseLock();
      }
   }

   public boolean isRowHeaderSelected() {
      getLock();
      try {
         return selection().isRowHeaderSelected();
      } finally {
         releaseLock();
      }
   }

   public boolean isRowHeightAutomatic(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         return sheetImpl().isRowHeightAutomatic(row);
      } finally {
         releaseLock();
      }
   }

   public boolean isRowHidden(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         return sheetImpl().isRowHidden(row);
      } finally {
         releaseLock();
      }
   }

   public boolean isRowMode() {
      getLock();
      try {
         return sheetViewInfo().isRowMode();
      } finally {
         releaseLock();
      }
   }

   public boolean isRowSummaryBeforeDetail() {
      getLock();
      try {
         return sheetImpl().m_rowInfo.summaryBeforeDetail;
      } finally {
         releaseLock();
      }
   }

   public boolean isScrollToLastRC() {
      getLock();
      try {
         return bookViewInfo().isScrollToLastRC();
      } finally {
         releaseLock();
      }
   }

   /**
    * Only the index is checked against the sheet count; the selected flag itself lives in the book
    * view info.
    */
   public boolean isSheetSelected(int index) throws CellException {
      getLock();
      try {
         checkSheet(index);
         return bookViewInfo().isSheetSelected(index);
      } finally {
         releaseLock();
      }
   }

   public boolean isShowColHeading() {
      getLock();
      try {
         return sheetViewInfo().isShowColHeading();
      } finally {
         releaseLock();
      }
   }

   public boolean isShowEditBar() {
      getLock();
      try {
         return bookViewInfo().isShowEditBar();
      } finally {
         releaseLock();
      }
   }

   public boolean isShowEditBarCellRef() {
      getLock();
      try {
         return bookViewInfo().isShowEditBarCellRef();
      } finally {
         releaseLock();
      }
   }

   public boolean isShowFormulas() {
      getLock();
      try {
         return sheetViewInfo().isShowFormulas();
      } finally {
         releaseLock();
      }
   }

   public boolean isShowGridLines() {
      getLock();
      try {
         return sheetViewInfo().isShowGridLines();
      } finally {
         releaseLock();
      }
   }

   public boolean isShowRowHeading() {
      getLock();
      try {
         return sheetViewInfo().isShowRowHeading();
      } finally {
         releaseLock();
      }
   }

   public boolean isShowTypeMarkers() {
      getLock();
      try {
         return bookViewInfo().isShowTypeMarkers();
      } finally {
         releaseLock();
      }
   }

   public boolean isShowZeroValues() {
      getLock();
      try {
         return sheetViewInfo().isShowZeroValues();
      } finally {
         releaseLock();
      }
   }

   public boolean isTopLeftHeaderSelected() {
      getLock();
      try {
         return selection().isTopLeftHeaderSelected();
      } finally {
         releaseLock();
      }
   }

   /**
    * The moved rectangle must stay within rows 0 to 1048575 and columns 0 to 16383. For example,
    * rows 10 to 20 with offset -11 would start at row -1 and are rejected before any lock is
    * taken.
    */
   public void moveRange(int row1, int col1, int row2, int col2, int rowOffset, int colOffset) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);

      if (row1 + rowOffset < 0 || row2 + rowOffset > 1048575 || col1 + colOffset < 0 ||
            col2 + colOffset > 16383)
         throw new MissingImageMapException();

      getLock();
      try {
         action().moveRange(row1, col1, row2, col2, rowOffset, colOffset, false, false, 0);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * Moves a chart to a chart sheet or to another sheet of its book.
    */
   public void setChartLocation(com.mirafen.spreadsheet.ChartShape control, int sheetIndex, boolean newSheet, String sheetName)
         throws CellException {
      // A chart sheet holds the chart itself, while on an ordinary sheet the chart is one shape
      // among others, so the four cases differ in what has to be created, moved or deleted.
      Sheet sheet = control.m_sheet;
      if (sheet.isChartSheet()) {
         // Asking for a new sheet while the chart already has its own chart sheet only renames
         // that sheet.
         if (newSheet) {
            sheet.setName(sheetName);
         } else {
            // The chart moves onto an existing sheet. If it moved, the now empty chart sheet is
            // deleted and the chart gets the view's default anchor. Nothing happens when the
            // target is the chart's own sheet.
            com.mirafen.spreadsheet.ChartShape ctl = moveChartToSheet(control, sheetIndex);
            if (ctl != null) {
               deleteSheets(sheet.getSheetNumber(), 1);
               ctl.setClientAnchor(view.getDefaultFCChartClientAnchor());
            }
         }
      } else {
         if (newSheet) {
            // A new sheet is inserted at the active index and turned into a chart sheet. The chart
            // is moved onto it and named, and the chart then sets itself up as a chart-sheet
            // chart.
            int index = getSheet();
            insertSheets(index, 1);
            Sheet realSheet = sheet.m_book.getSheetImpl(index);
            realSheet.initChartSheet();
            com.mirafen.spreadsheet.ChartShape ctl = moveChartToSheet(control, index);
            realSheet.setName(sheetName);
            ctl.initChartSheet();
         } else {
            com.mirafen.spreadsheet.ChartShape ctl = moveChartToSheet(control, sheetIndex);
            if (ctl != null) {
               ctl.setClientAnchor(view.getDefaultFCChartClientAnchor());
            }
         }
      }
      // Undo history is cleared on every path, including the rename-only path.
      controller().getUndoAdapter().clearUndoableEdits();
   }

   /**
    * Returns null, and does nothing, when the target index is the chart's own sheet. Otherwise it
    * copies the chart into a new ChartShape under the target drawing's patriarch group and adds it
    * to that drawing. It deletes the source chart only when the source has drawing data (m_cd),
    * then makes the target sheet active.
    */
   private com.mirafen.spreadsheet.ChartShape moveChartToSheet(com.mirafen.spreadsheet.ChartShape control, int sheetIndex) throws CellException {
      Sheet srcSheet = control.m_sheet;
      com.mirafen.spreadsheet.ChartShape dstCtl = null;
      if (sheetIndex != srcSheet.sheetIndex) {
         Sheet dstSheet = srcSheet.m_book.getSheetImpl(sheetIndex);
         ShapeDrawing dstDrawing = dstSheet.getDrawingImpl();
         dstCtl = new com.mirafen.spreadsheet.ChartShape(dstSheet, dstDrawing.getPatriarchGroupShape());
         dstCtl.copy(control, Helpers.getCopyInfoForDrawing(srcSheet, dstSheet));
         dstDrawing.addShape(dstCtl);
         if (control.m_cd != null) {
            control.delete();
         }
         setSheet(sheetIndex);
      }
      return dstCtl;
   }

   /**
    * Acts only when the book has a drawing group, and catches and drops a CellException, as
    * objectSendToBack does.
    */
   public void objectBringToFront() {
      getLock();
      try {
         if (hasDrawing()) {
            getDrawing().getSelectedShapes().bringToFront();
         }
      } catch (CellException e) {
      } finally {
         releaseLock();
      }
   }

   /**
    * The view fills an IntRect, which is copied into the caller's Rectangle as left, top, width
    * and height. The view's return code is cast to short. The three other conversion methods below
    * follow the same pattern.
    */
   public short objectPosToPixels(double x, double y, double w, double h, Rectangle r) throws CellException {
      getLock();
      try {
         IntRect r2 = new IntRect();
         short ret = (short) view.objectPosToPixels(x, y, w, h, r2);
         r.setBounds(r2.left, r2.top, r2.getWidth(), r2.getHeight());
         return ret;
      } finally {
         releaseLock();
      }
   }

   public short objectPosToTwips(double x, double y, double w, double h, Rectangle r) throws CellException {
      getLock();
      try {
         IntRect r2 = new IntRect();
         short ret = (short) view.objectPosToTwips(x, y, w, h, r2);
         r.setBounds(r2.left, r2.top, r2.getWidth(), r2.getHeight());
         return ret;
      } finally {
         releaseLock();
      }
   }

   public void objectSendToBack() {
      getLock();
      try {
         if (hasDrawing()) {
            getDrawing().getSelectedShapes().sendToBack();
         }
      } catch (CellException e) {
      } finally {
         releaseLock();
      }
   }

   public short rangeToPixels(int row1, int col1, int row2, int col2, Rectangle r)
         throws CellException {
      getLock();
      try {
         IntRect r2 = new IntRect();
         short ret = (short) view.rangeToPixels(row1, col1, row2, col2, r2);
         r.setBounds(r2.left, r2.top, r2.getWidth(), r2.getHeight());
         return ret;
      } finally {
         releaseLock();
      }
   }

   public short rangeToTwips(int row1, int col1, int row2, int col2, Rectangle r)
         throws CellException {
      getLock();
      try {
         IntRect r2 = new IntRect();
         short ret = (short) view.rangeToTwips(row1, col1, row2, col2, r2);
         r.setBounds(r2.left, r2.top, r2.getWidth(), r2.getHeight());
         return ret;
      } finally {
         releaseLock();
      }
   }

   /**
    * Reads the stream through the book under the lock and returns the file type the book reports.
    */
   public short read(InputStream inputStream) throws IOException, CellException {
      getLock();
      try {
         return book().read(inputStream);
      } finally {
         releaseLock();
      }
   }

   public FileSaveOptions read(InputStream inputStream, ReadOptions options) throws IOException, CellException {
      return read(inputStream, null, options);
   }

   /**
    * The locator is passed to the book along with the stream; the two-argument overload passes
    * null for it.
    */
   public FileSaveOptions read(InputStream inputStream, ResourceLocator locator, ReadOptions options) throws IOException, CellException {
      getLock();
      try {
         return book().read(inputStream, locator, options);
      } finally {
         releaseLock();
      }
   }

   /**
    * A name beginning with http:, https: or file: is read as a URL, which downloads it whole
    * first. Any other name is treated as a local file path.
    */
   public short read(String fileName) throws IOException, CellException {
      getLock();
      try {
         // if name is a URL, call readURL
         if (fileName.startsWith("http:") || fileName.startsWith("https:") || fileName.startsWith("file:")) {
            return readURL(fileName);
         }
         return book().read(fileName);
      } finally {
         releaseLock();
      }
   }

   /**
    * Unlike the one-argument form, runtime failures here come back wrapped in a CellException.
    */
   public FileSaveOptions read(String fileName, ReadOptions options) throws IOException, CellException {
      getLock();
      try {
         // if name is a URL, call readURL
         if (fileName.startsWith("http:") || fileName.startsWith("https:") || fileName.startsWith("file:")) {
            return readURL(fileName, options);
         }
         return book().read(fileName, options);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   public short readFromBlob(byte[] anABlob) throws CellException, IOException {
      getLock();
      try {
         return book().readFromBlob(anABlob);
      } finally {
         releaseLock();
      }
   }

   /**
    * Reads with default options and returns only the file type from the result.
    */
   public short readURL(String urlPath) throws IOException, CellException {
      URL url = new URL(urlPath);
      ReadOptions options = new ReadOptions();
      return readURL(url, options).getFileType();
   }

   public FileSaveOptions readURL(String urlPath, ReadOptions options) throws IOException, CellException {
      return readURL(new URL(urlPath), options);
   }

   /**
    * Builds an http URL from the host, port and path; the scheme is fixed.
    */
   public short readURL(String urlHostName, int urlPortNumber, String urlPath)
         throws IOException, CellException {
      URL url = new URL("http", urlHostName, urlPortNumber, urlPath);
      return readURL(url, new ReadOptions()).getFileType();
   }

   /**
    * Downloads the whole resource into memory before parsing.
    */
   public FileSaveOptions readURL(URL url, ReadOptions options) throws IOException, CellException {
      getLock();
      try {
         // The whole resource is in memory before the book parses it, so parsing never waits on
         // the network.
         byte[] bytes = readURLToBuffer(url);
         return getBook().read(bytes, options);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * Takes no lock. It copies the stream in 4096-byte chunks, skips reads that return zero bytes,
    * and stops at end of stream (-1). The input stream is closed in finally, even when a read
    * fails.
    */
   public byte[] readURLToBuffer(URL url) throws IOException {
      ByteArrayOutputStream baos = new ByteArrayOutputStream(4096);
      InputStream istream = url.openStream();
      try {
         byte[] input = new byte[4096];
         int numBytes;
         while ((numBytes = istream.read(input)) >= 0) {
            if (numBytes > 0)
               baos.write(input, 0, numBytes);
         }
      } finally {
         istream.close();
      }
      baos.close();
      return baos.toByteArray();
   }

   public void recalc() throws CellException {
      getLock();

      try {
         book().recalc();
      } finally {
         releaseLock();
      }
   }

   public void releaseLock() {
      view.releaseLock();
   }

   /**
    * Page breaks are added through the Sheet but removed through the active sheet's PrintInfo
    * break lists.
    */
   public void removeColPageBreak(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         printInfo().getColBreaks().remove(col);
      } finally {
         releaseLock();
      }
   }

   public void removeObject(GRObject object) throws CellException {
      getLock();
      try {
         sheet().removeGRObject(object);
      } finally {
         releaseLock();
      }
   }

   /**
    * Removes the column break and the row break at the active cell. It needs a selected area
    * first.
    */
   public void removePageBreak() throws CellException {
      getLock();
      try {
         requireActiveCell();
         printInfo().getColBreaks().remove(getActiveCol());
         printInfo().getRowBreaks().remove(getActiveRow());
      } finally {
         releaseLock();
      }
   }

   public void removeRowPageBreak(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         printInfo().getRowBreaks().remove(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * The FindReplaceInfo from findFirst or findNext says where to replace. Runtime failures come
    * back wrapped in a CellException.
    */
   public boolean replace(String target, String replace, int type, FindReplaceInfo info)
         throws CellException {
      getLock();
      try {
         return info.replace(target, replace, type);
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   public void saveViewInfo() {
      getLock();
      try {
         view.saveViewInfo();
      } finally {
         releaseLock();
      }
   }

   /**
    * Coordinates are checked under the lock, and the active cell is set on the selection without
    * moving its areas.
    */
   public void setActiveCell(int row, int col) throws CellException {
      getLock();
      try {
         Helpers.checkRowAndCol(row, col);
         selection().setActiveCell(row, col);
      } finally {
         releaseLock();
      }
   }

   /**
    * The setAllow* methods below store their flag in the active sheet's view info;
    * setAllowShortcutMenus is the exception and writes to the book view info.
    */
   public void setAllowArrows(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowArrows(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowAutoFill(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowAutoFill(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowCellTextDlg(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowCellTextDlg(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowDelete(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowDelete(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowEditHeaders(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowEditHeaders(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowFillRange(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowFillRange(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowFormulas(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowFormulas(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowInCellEditing(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowInCellEditing(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowMoveRange(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowMoveRange(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowObjectSelections(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowObjectSelections(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowResize(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowResize(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowSelections(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowSelections(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowShortcutMenus(boolean flag) {
      getLock();
      try {
         bookViewInfo().setAllowShortcutMenus(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAllowTabs(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setAllowTabs(flag);
      } finally {
         releaseLock();
      }
   }

   public void setAutoFillItems(int sectionIndex, String str) throws CellException {
      getLock();
      try {
         if (sectionIndex < 0 || sectionIndex > getAutoFillItemsCount()) {
            throw new MissingImageMapException();
         }
         book().getAutoFiller().setItems(sectionIndex, str);
      } finally {
         releaseLock();
      }
   }

   public void setAutoRecalc(boolean flag) {
      getLock();
      try {
         book().setAutoRecalc(flag);
      } finally {
         releaseLock();
      }
   }

   public void setBorder(boolean flag) {
      getLock();
      try {
         bookViewInfo().setBorder(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * The CellFormat object applies itself to the rectangle on the active sheet; the Action-based
    * overload applies it to the current selection instead.
    */
   public void setCellFormat(CellFormat cellFormat, int row1, int col1, int row2, int col2) throws CellException {
      getLock();

      try {
         cellFormat.setCellFormats(sheetImpl(), row1, col1, row2, col2);
      } finally {
         releaseLock();
      }
   }

   public void setCellFormat(CellFormat cellFormat, int sheet1, int row1, int col1, int sheet2, int row2, int col2)
         throws CellException {
      getLock();
      try {
         cellFormat.setCellFormats(book(), sheet1, row1, col1, sheet2, row2, col2);
      } finally {
         releaseLock();
      }
   }

   public void setCellFormat(CellFormat cellFormat) throws CellException {
      getLock();

      try {
         cellFormat.setCellFormats(action());
      } finally {
         releaseLock();
      }
   }

   /**
    * Pastes tabbed text at the active cell and selects the pasted range; setClipValues does the
    * same with values set to true.
    */
   public void setClip(String s) throws CellException {
      pasteTabbedText(s, false);
   }

   public void setClipValues(String s) throws CellException {
      pasteTabbedText(s, true);
   }

   /**
    * Column -1 selects whole rows over the first area's row span, with the active cell at column
    * 0. For example, a first area on rows 3 to 5 becomes rows 3 to 5, columns 0 to 16383, active
    * at row 3, column 0. Any other column is checked and becomes the active column, keeping the
    * active row.
    */
   public void setCol(int col) throws CellException {
      getLock();
      try {
         requireActiveCell();
         if (col == -1) {
            TAreaConst area = selection().getAreaConst(0);
            selectRange(area.getRow1(), 0, area.getRow2(), 16383, area.getRow1(), 0, true);
         } else {
            Helpers.checkCol(col);
            setActiveCell(getActiveRow(), col);
         }
      } finally {
         releaseLock();
      }
   }

   public void setColHeaderSelected(boolean flag) {
      getLock();
      try {
         selection().setColHeaderSelected(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * Columns are checked first, then the change goes through the Action; the one-column overload
    * passes the same column as both ends.
    */
   public void setColHidden(int col1, int col2, boolean flag) throws CellException {
      Helpers.checkCols(col1, col2);
      getLock();
      try {
         action().setColHidden(col1, col2, flag);
      } finally {
         releaseLock();
      }
   }

   public void setColHidden(int col, boolean flag) throws CellException {
      setColHidden(col, col, flag);
   }

   /**
    * Both the column span and the level with its collapsed flag are checked before locking, and
    * the change goes straight to the sheet.
    */
   public void setColOutlineLevel(int col1, int col2, int nLevel, boolean collapsed) throws CellException {
      Helpers.checkCols(col1, col2);
      Helpers.checkOutlineLevel(nLevel, collapsed);
      getLock();
      try {
         sheet().setColOutlineLevel(col1, col2, nLevel, collapsed);
      } finally {
         releaseLock();
      }
   }

   public void setColSummaryBeforeDetail(boolean flag) {
      getLock();
      try {
         sheetImpl().setColSummaryBeforeDetail(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * Header text may be null or up to 255 characters; longer text gives error 25 before the lock
    * is taken.
    */
   public void setColText(int col, String text) throws CellException {
      Helpers.checkCol(col);
      if (text != null && text.length() > 255)
         throwException((short) 25);

      getLock();
      try {
         action().setColText(col, text);
      } finally {
         releaseLock();
      }
   }

   /**
    * charUnits is passed through to the Action. The two-argument form passes false for it and uses
    * one column as both ends.
    */
   public void setColWidth(int col1, int col2, int width, boolean charUnits) throws CellException {
      Helpers.checkCols(col1, col2);
      getLock();
      try {
         action().setColWidth(col1, col2, width, charUnits);
      } finally {
         releaseLock();
      }
   }

   public void setColWidth(int col, int width) throws CellException {
      setColWidth(col, col, width, false);
   }

   /**
    * Does no argument check of its own and lets the view size the columns from the contents of the
    * given rectangle.
    */
   public void setColWidthAuto(int row1, int col1, int row2, int col2, boolean useWrappedTextHt) throws CellException {
      try {
         getLock();
         view.setColWidthAuto(row1, col1, row2, col2, useWrappedTextHt);
      } finally {
         releaseLock();
      }
   }

   /**
    * The width comes in as twips. If the book keeps widths in character units, it is converted
    * with twipsToCharWidth before being stored through the Action.
    */
   public void setColWidthTwips(int col1, int col2, int width, boolean charUnits) throws CellException {
      Helpers.checkCols(col1, col2);
      getLock();

      try {
         if (!book().isColWidthInTwips()) {
            width = twipsToCharWidth(width);
         }
         action().setColWidth(col1, col2, width, charUnits);
      } finally {
         releaseLock();
      }
   }

   public void setColWidthTwips(int col, int width) throws CellException {
      setColWidthTwips(col, col, width, false);
   }

   public void setColWidthUnits(short widthUnits) throws CellException {
      getLock();
      try {
         // Only 1 selects twips; every other value selects character units. The screen's resolution
         // is taken first, so that widths are converted at the one the view paints and saves with.
         app.sheet.ui.AwtDrawContext.initResolution(null, book().getGroup());
         bookImpl().setColWidthInTwips(widthUnits == 1);
      } finally {
         releaseLock();
      }
   }

   /**
    * Applies the array to all selected areas at once and needs at least one selected area.
    */
   public void setConditionalFormats(ConditionalFormat[] fmts) throws CellException {
      getLock();
      try {
         requireSelection();
         sheet().setConditionalFormats(fmts, toAreaConstArray(selection().getAreas()));
      } finally {
         releaseLock();
      }
   }

   public void setDefaultColWidth(int width) throws CellException {
      getLock();
      try {
         action().setDefaultColWidth(width);
      } finally {
         releaseLock();
      }
   }

   /**
    * The two-argument form passes character set 0.
    */
   public void setDefaultFont(String name, int size) {
      setDefaultFont(name, size, /* charSet = */ 0);
   }

   public void setDefaultFont(String name, int size, int charSet) {
      getLock();
      try {
         bookImpl().setDefaultFont(name, size, charSet);
      } finally {
         releaseLock();
      }
   }

   /**
    * Reads the current size and character set, then writes all three values back with the new
    * name. setDefaultFontSize does the same, keeping name and character set.
    */
   public void setDefaultFontName(String name) {
      getLock();
      try {
         setDefaultFont(name, getDefaultFontSize(), getDefaultFontCharSet());
      } finally {
         releaseLock();
      }
   }

   public void setDefaultFontSize(int size) {
      getLock();
      try {
         setDefaultFont(getDefaultFontName(), size, getDefaultFontCharSet());
      } finally {
         releaseLock();
      }
   }

   /**
    * Passes false as the automatic flag; setDefaultRowHeightAutomatic passes height -1 together
    * with its flag.
    */
   public void setDefaultRowHeight(int height) throws CellException {
      getLock();
      try {
         action().setDefaultRowHeight(height, false);
      } finally {
         releaseLock();
      }
   }

   public void setDefaultRowHeightAutomatic(boolean flag) throws CellException {
      getLock();
      try {
         action().setDefaultRowHeight(-1, flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * The formula is read relative to the active cell of the active sheet.
    */
   public void setDefinedName(String name, String formula) throws CellException {
      getLock();
      try {
         book().setDefinedName(name, formula, sheet(), getActiveRow(), getActiveCol());
      } finally {
         releaseLock();
      }
   }

   /**
    * The name and formula are read in the basic UI locale; the first argument, null, goes
    * unchanged to the book.
    */
   public void setDefinedNameLocal(String nameLC, String formulaLC) throws CellException {
      getLock();
      try {
         bookImpl().setDefinedName(null, sheetImpl(), getActiveRow(), getActiveCol(),
               nameLC, formulaLC, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Goes through the Action, while setSheetProtection calls the sheet directly.
    */
   public void setEnableProtection(boolean flag) {
      getLock();
      try {
         action().setEnableProtection(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * Sets the sheet protection state.
    */
   public void setSheetProtection(int sheet, boolean flag, String password, int options) throws CellException {
      getLock();
      try {
         // After the protection changes, the selection checks its state against the new protection
         // and is redrawn, so what is shown matches the new state.
         checkSheet(sheet).setProtection(flag, password, options);
         view.getSelection().checkProtection();
         view.invalidateSelection();
      } finally {
         releaseLock();
      }
   }

   public void setEnterMovesDown(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setEnterMovesDown(flag);
      } finally {
         releaseLock();
      }
   }

   public void setEntry(int row, int col, String entry) throws CellException {
      getLock();
      try {
         Helpers.checkRowAndCol(row, col);
         // Writes through the shared range holder, so the range object from cellRange is used at
         // once, before any other range helper refills it.
         cellRange(row, col).setEntry(entry);
      } finally {
         releaseLock();
      }
   }

   public void setEntry(int sheet, int row, int col, String entry) throws CellException {
      getLock();
      try {
         // checkSheetCell checks the sheet and the cell; sheetCellRange then looks the sheet up by
         // index again to build the range.
         checkSheetCell(sheet, row, col);
         sheetCellRange(sheet, row, col).setEntry(entry);
      } finally {
         releaseLock();
      }
   }

   public void setEntry(String name, String entry) throws CellException {
      getLock();
      try {
         // The target can be any reference or name that formulaRange evaluates to a range; the
         // whole range receives the entry.
         formulaRange(name).setEntry(entry);
      } finally {
         releaseLock();
      }
   }

   public void setFileName(String fileName) throws IOException {
      getLock();
      try {
         // The name is stored before anything else, because attachToFileName compares against this
         // field.
         this.fileName = fileName;
         // A null or empty name is only stored. Otherwise the view first tries to attach to
         // another open book loaded from the same name, and reads the file only if none is found.
         // A CellException becomes an IOException carrying only its message.
         if (fileName != null && fileName.length() > 0) {
            if (!attachToFileName(fileName)) {
               read(fileName);
            }
         }
      } catch (CellException e) {
         throw new IOException(e.getMessage());
      } finally {
         releaseLock();
      }
   }

   /**
    * Keeps the current number of fixed columns and only moves where they start.
    */
   public void setFixedCol(int col) throws CellException {
      getLock();
      try {
         setFixedCols(col, sheetViewInfo().getFixedCols());
      } finally {
         releaseLock();
      }
   }

   /**
    * Requires col and cols non-negative with col + cols at most 16384, else error 7. Frozen rows
    * that already exist are kept. For example, col 2 and cols 3 with no frozen rows freeze at the
    * active pane's top row, column 2, with no row split and a column split at 5. cols 0 with no
    * row split unfreezes the panes.
    */
   public void setFixedCols(int col, int cols) throws CellException {
      getLock();
      try {
         if (col < 0 || cols < 0 || col + cols > 16384) {
            throwException((short) 7);
         }
         SheetViewInfo info = sheetViewInfo();
         info.setFixedCol1(col);
         info.setFixedCols(cols);

         int y = 0;
         int ysplit = 0;
         if (sheetViewInfo().isFrozenPanes()) {
            y = sheetViewInfo().getTopRowInUpperPane();
            ysplit = sheetViewInfo().getSplitY();
         }
         if (ysplit > 0 || cols > 0) {
            view.setFrozen(ysplit != 0 ? y : info.getTopRowInActivePane(),
                  cols != 0 ? col : info.getLeftColInActivePane(),
                  ysplit != 0 ? y + ysplit : 0,
                  cols != 0 ? col + cols : 0,
                  false);
         } else {
            view.unfreeze();
         }
      } finally {
         releaseLock();
      }
   }

   public void setFixedCols(int cols) throws CellException {
      getLock();
      try {
         setFixedCols(sheetViewInfo().getFixedCol1(), cols);
      } finally {
         releaseLock();
      }
   }

   public void setFixedRow(int row) throws CellException {
      getLock();
      try {
         setFixedRows(row, sheetViewInfo().getFixedRows());
      } finally {
         releaseLock();
      }
   }

   /**
    * Mirror of setFixedCols for rows: row + rows must stay within 1048576, and frozen columns that
    * already exist are kept.
    */
   public void setFixedRows(int row, int rows) throws CellException {
      getLock();
      try {
         if (row < 0 || rows < 0 || row + rows > 1048576) {
            throwException((short) 7);
         }
         SheetViewInfo info = sheetViewInfo();
         info.setFixedRow1(row);
         info.setFixedRows(rows);

         int x = 0;
         int xsplit = 0;
         if (sheetViewInfo().isFrozenPanes()) {
            x = sheetViewInfo().getLeftColInLeftPane();
            xsplit = sheetViewInfo().getSplitX();
         }
         if (rows > 0 || xsplit > 0) {
            view.setFrozen(rows != 0 ? row : info.getTopRowInActivePane(),
                  xsplit != 0 ? x : info.getLeftColInActivePane(),
                  rows != 0 ? row + rows : 0,
                  xsplit != 0 ? x + xsplit : 0,
                  false);
         } else {
            view.unfreeze();
         }
      } finally {
         releaseLock();
      }
   }

   public void setFixedRows(int rows) throws CellException {
      getLock();
      try {
         setFixedRows(sheetViewInfo().getFixedRow1(), rows);
      } finally {
         releaseLock();
      }
   }

   /**
    * true starts format painting through the controller and false cancels it.
    */
   public void setFormatPaintMode(boolean flag) throws CellException {
      getLock();
      try {
         if (flag) {
            ssController.startFormatPaint();
         } else {
            ssController.cancelFormatPaint();
         }
      } finally {
         releaseLock();
      }
   }

   /**
    * The forms that take a row and column, or no cell, go through the Action. The forms with a
    * sheet index write straight to the checked sheet. All of them read formula text with the
    * locale info returned for 536870912.
    */
   public void setFormula(int row, int col, String formula) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         action().setFormula(row, col, false, formula, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public void setFormula(int sheet, int row, int col, String formula) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         checkSheet(sheet).setFormula(row, col, formula, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public void setFormula(String formula) throws CellException {
      getLock();

      try {
         requireActiveCell();
         action().setFormula(getActiveRow(), getActiveCol(), false, formula, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   /**
    * The Local forms read the formula in the basic UI locale, and are otherwise the same as
    * setFormula.
    */
   public void setFormulaLocal(int row, int col, String formulaLC) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         action().setFormula(row, col, false, formulaLC, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public void setFormulaLocal(int sheet, int row, int col, String formulaLC) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         checkSheet(sheet).setFormula(row, col, formulaLC, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   public void setFormulaLocal(String formulaLC) throws CellException {
      getLock();

      try {
         requireActiveCell();
         action().setFormula(getActiveRow(), getActiveCol(), false, formulaLC, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * The group name is stored on the book; getGroup reads it back the same way.
    */
   public void setGroup(String name) throws CellException {
      getLock();
      try {
         book().setGroupName(name);
      } finally {
         releaseLock();
      }
   }

   public void setHeaderHeight(int height) throws CellException {
      getLock();
      try {
         action().setHeaderHeight(height);
      } finally {
         releaseLock();
      }
   }

   /**
    * Sets the row-header, column-header and select-all states of the selection in one call.
    */
   public void setHeaderSelection(boolean selectAllRows, boolean selectAllCols, boolean selectAll) {
      getLock();
      try {
         selection().setHeadersSelected(selectAllRows, selectAllCols, selectAll);
      } finally {
         releaseLock();
      }
   }

   public void setHeaderWidth(int width) throws CellException {
      getLock();
      try {
         action().setHeaderWidth(width);
      } finally {
         releaseLock();
      }
   }

   public void setIterationEnabled(boolean flag) {
      getLock();
      try {
         book().setIterationEnabled(flag);
      } finally {
         releaseLock();
      }
   }

   public void setIterationMax(int maxIterations) {
      getLock();
      try {
         book().setIterationMax(maxIterations);
      } finally {
         releaseLock();
      }
   }

   public void setIterationMaxChange(double change) {
      getLock();
      try {
         book().setIterationMaxChange(change);
      } finally {
         releaseLock();
      }
   }

   /**
    * Scrolls the view so the column is at the left; only the bounds are checked here.
    */
   public void setLeftCol(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         view.setLeftCol(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * The active-sheet form goes through the Action, and the sheet form writes directly after
    * checkSheetCell.
    */
   public void setLogical(int row, int col, boolean flag) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         action().setLogical(row, col, flag);
      } finally {
         releaseLock();
      }
   }

   public void setLogical(int sheet, int row, int col, boolean flag) throws CellException {
      getLock();

      try {
         Sheet theSheet = checkSheetCell(sheet, row, col);
         theSheet.setLogical(row, col, flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * The column must not be below the current minimum column, which getMinCol reads under its own
    * lock before this method locks, and not above 16383.
    */
   public void setMaxCol(int col) throws CellException {
      if (col < getMinCol() || col > 16383)
         throw new MissingImageMapException();
      getLock();
      try {
         sheetViewInfo().setMaxCol(col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Same rule for rows, with 1048575 as the highest row.
    */
   public void setMaxRow(int row) throws CellException {
      if (row < getMinRow() || row > 1048575)
         throw new MissingImageMapException();
      getLock();
      try {
         sheetViewInfo().setMaxRow(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * Only the column bounds are checked; the new minimum is not compared with the maximum.
    */
   public void setMinCol(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         sheetViewInfo().setMinCol(col);
      } finally {
         releaseLock();
      }
   }

   public void setMinRow(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         sheetViewInfo().setMinRow(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * isValidMode accepts more values than are handled here. Modes 0, 1, 2, 3, 5, 6 and 20 act, and
    * the other accepted values (4, 7, 8, 9, 11, 13, 101, 102) reach the default branch and throw
    * InvalidRequestException. Modes 1, 2, 3 and 6 draw shapes 2, 0, 1 and 3, and modes 5 and 20
    * draw a form control of that same type.
    */
   public void setMode(short mode) throws CellException {
      getLock();
      try {
         if (!isValidMode(mode)) {
            throw new MissingImageMapException();
         }
         switch (mode) {
            case 0:
               getDrawingModelImpl().m_dgController.cancelDrawingMode();
               break;
            case 1:
               getDrawingModelImpl().m_dgController.drawShape((short) 2);
               break;
            case 2:
               getDrawingModelImpl().m_dgController.drawShape((short) 0);
               break;
            case 3:
               getDrawingModelImpl().m_dgController.drawShape((short) 1);
               break;
            case 5:
               getDrawingModelImpl().m_dgController.drawFormControl(new FormControl(SSView.fromClientView((ViewHandle) getDrawingModelImpl().m_clientView), (short) 5));
               break;
            case 6:
               getDrawingModelImpl().m_dgController.drawShape((short) 3);
               break;
            case 20:
               getDrawingModelImpl().m_dgController.drawFormControl(new FormControl(SSView.fromClientView((ViewHandle) getDrawingModelImpl().m_clientView), (short) 20));
               break;
            default:
               throw new InvalidRequestException();
         }
      } finally {
         releaseLock();
      }
   }

   public void setNumber(int row, int col, double v) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();
      try {
         action().setNumber(row, col, v);
      } finally {
         releaseLock();
      }
   }

   /**
    * checkSheetCell checks the sheet and the cell, and the number goes straight to that sheet.
    */
   public void setNumber(int sheet, int row, int col, double v) throws CellException {
      getLock();
      try {
         checkSheetCell(sheet, row, col).setNumber(row, col, v);
      } finally {
         releaseLock();
      }
   }

   /**
    * checkProhibited runs before the sheet count changes; how sheets are added or removed is up to
    * the book.
    */
   public void setNumSheets(int numSheets) throws CellException {
      getLock();
      try {
         book().checkProhibited(Integer.MIN_VALUE);
         book().setNumSheets(numSheets);
      } finally {
         releaseLock();
      }
   }

   /**
    * Accepts only 0 and takes no lock; any other mode throws InvalidRequestException.
    */
   public void setPolyEditMode(short mode) throws InvalidRequestException {
      if (mode != 0) {
         throw new InvalidRequestException();
      }
   }

   public void setPrecisionAsDisplayed(boolean flag) {
      getLock();
      try {
         book().setPrecisionAsDisplayed(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintArea(String range) throws CellException {
      getLock();
      try {
         bookImpl().setPrintArea(sheetImpl(), range, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public void setPrintAreaLocal(String range) throws CellException {
      getLock();
      try {
         bookImpl().setPrintArea(sheetImpl(), range, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Builds a comma-separated list of the selected areas, skipping whole-sheet areas, and writes
    * each as absolute top-left and bottom-right references joined by a colon. Two ordinary areas
    * give first:corner,second:corner. If every area is the whole sheet, an empty string is passed
    * on.
    */
   public void setPrintArea() throws CellException {
      getLock();
      try {
         FormatOutput out = getAPICharBuffer();
         TAreaConst area;
         for (int i = 0; i < selection().getAreaCount(); ++i) {
            area = selection().getAreaConst(i);
            if (!area.isWholeSheet()) {
               if (out.m_nLength > 0) {
                  out.append(',');
               }
               Helpers.formatRCNr(area.getRow1(), area.getCol1(), true, true, out);
               out.append(':');
               Helpers.formatRCNr(area.getRow2(), area.getCol2(), true, true, out);
            }
         }
         setPrintArea(out.toString());
      } finally {
         releaseLock();
      }
   }

   public void setPrintBottomMargin(double val) {
      getLock();
      try {
         printInfo().setBottomMargin(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintColHeading(boolean flag) {
      getLock();
      try {
         printInfo().setShowColHeading(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintFooter(String val) {
      getLock();
      try {
         printInfo().setFooter(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintFooterMargin(double val) {
      getLock();
      try {
         printInfo().setFooterMargin(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintGridLines(boolean flag) {
      getLock();
      try {
         printInfo().setShowGridLines(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintHCenter(boolean flag) {
      getLock();
      try {
         printInfo().setHCenter(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintHeader(String val) {
      getLock();
      try {
         printInfo().setHeader(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintHeaderMargin(double val) {
      getLock();
      try {
         printInfo().setHeaderMargin(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintLandscape(boolean flag) {
      getLock();
      try {
         printInfo().setLandscape(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintLeftMargin(double val) {
      getLock();
      try {
         printInfo().setLeftMargin(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintLeftToRight(boolean flag) {
      getLock();
      try {
         printInfo().setLeftToRight(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintNoColor(boolean flag) {
      getLock();
      try {
         printInfo().setNoColor(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintPaperSize(short paperSize) throws CellException {
      getLock();
      try {
         printInfo().setPaperSize(paperSize);
      } finally {
         releaseLock();
      }
   }

   public void setPrintPaperSize(int paperWidth, int paperHeight) throws CellException {
      getLock();
      try {
         printInfo().setPaperSize(paperWidth, paperHeight);
      } finally {
         releaseLock();
      }
   }

   public void setPrintRightMargin(double val) {
      getLock();
      try {
         printInfo().setRightMargin(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintRowHeading(boolean flag) {
      getLock();
      try {
         printInfo().setShowRowHeading(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * Scale must be 10 to 400; setViewScale uses the same limits.
    */
   public void setPrintScale(int scale) throws CellException {
      if (scale < 10 || scale > 400)
         throw new MissingImageMapException();
      getLock();
      try {
         printInfo().setScale(scale);
      } finally {
         releaseLock();
      }
   }

   /**
    * The page counts must be at least 1 only when fitting to pages. All four values are stored, so
    * a later switch to fitting keeps the counts given here.
    */
   public void setPrintScale(int scale, boolean fitToPages, int fitVPages, int fitHPages)
         throws CellException {
      if (scale < 10 || scale > 400 ||
            (fitToPages && (fitVPages < 1 || fitHPages < 1)))
         throw new MissingImageMapException();
      getLock();
      try {
         printInfo().setScale(scale);
         printInfo().setFitToPage(fitToPages);
         printInfo().setFitHeight(fitVPages);
         printInfo().setFitWidth(fitHPages);
      } finally {
         releaseLock();
      }
   }

   /**
    * Zero is allowed here, unlike the combined setPrintScale, which needs at least 1 when fitting;
    * setPrintScaleFitVPages follows the same rule.
    */
   public void setPrintScaleFitHPages(int nPages) throws CellException {
      if (nPages < 0) {
         throw new MissingImageMapException();
      }
      getLock();
      try {
         printInfo().setFitWidth(nPages);
      } finally {
         releaseLock();
      }
   }

   public void setPrintScaleFitToPage(boolean flag) {
      getLock();
      try {
         printInfo().setFitToPage(flag);
      } finally {
         releaseLock();
      }
   }

   public void setPrintScaleFitVPages(int nPages) throws CellException {
      if (nPages < 0) {
         throw new MissingImageMapException();
      }
      getLock();
      try {
         printInfo().setFitHeight(nPages);
      } finally {
         releaseLock();
      }
   }

   public void setPrintTitles(String range) throws CellException {
      getLock();
      try {
         bookImpl().setPrintTitles(sheetImpl(), range, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   public void setPrintTitlesLocal(String range) throws CellException {
      getLock();
      try {
         bookImpl().setPrintTitles(sheetImpl(), range, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Only areas that are whole rows or whole columns, but not both, become print titles. A
    * whole-sheet area and an ordinary rectangle are skipped. The kept areas are written like
    * setPrintArea's list.
    */
   public void setPrintTitles() throws CellException {
      getLock();

      try {
         FormatOutput out = getAPICharBuffer();
         TAreaConst area;
         boolean cols;
         boolean rows;
         for (int i = 0; i < selection().getAreaCount(); ++i) {
            area = selection().getAreaConst(i);

            cols = area.isWholeCols();
            rows = area.isWholeRows();

            if (cols || rows) {
               if (cols != rows) {
                  if (out.m_nLength > 0) {
                     out.append(',');
                  }
                  Helpers.formatRCNr(area.getRow1(), area.getCol1(), true, true, out);
                  out.append(':');
                  Helpers.formatRCNr(area.getRow2(), area.getCol2(), true, true, out);
               }
            }
         }
         setPrintTitles(out.toString());
      } finally {
         releaseLock();
      }
   }

   public void setPrintTopMargin(double val) {
      getLock();
      try {
         printInfo().setTopMargin(val);
      } finally {
         releaseLock();
      }
   }

   public void setPrintVCenter(boolean flag) {
      getLock();
      try {
         printInfo().setVCenter(flag);
      } finally {
         releaseLock();
      }
   }

   public void setRepaint(boolean flag) {
      getLock();
      try {
         view.setRepaint(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * Row -1 selects whole columns over the first area's column span, with the active cell at row
    * 0. Any other row is checked and becomes the active row, keeping the active column.
    */
   public void setRow(int row) throws CellException {
      getLock();
      try {
         requireActiveCell();
         if (row == -1) {
            TAreaConst area = selection().getAreaConst(0);
            selectRange(0, area.getCol1(), 1048575, area.getCol2(), 0, area.getCol1(), true);
         } else {
            Helpers.checkRow(row);
            setActiveCell(row, getActiveCol());
         }
      } finally {
         releaseLock();
      }
   }

   public void setRowHeaderSelected(boolean flag) {
      getLock();
      try {
         selection().setRowHeaderSelected(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * The rows are checked first, then height, unit flag and automatic flag go together through the
    * Action.
    */
   public void setRowHeight(int row1, int row2, int height, boolean charUnits, boolean automatic) throws CellException {
      Helpers.checkRows(row1, row2);
      getLock();
      try {
         action().setRowHeight(row1, row2, height, charUnits, automatic);
      } finally {
         releaseLock();
      }
   }

   public void setRowHeight(int row, int height) throws CellException {
      setRowHeight(row, row, height, false, false);
   }

   /**
    * The book is recalculated, with the true argument, before the view measures, so the heights
    * fit current values.
    */
   public void setRowHeightAuto(int row1, int col1, int row2, int col2, boolean autoFitMode) throws CellException {
      getLock();
      try {
         bookImpl().checkRecalc(true);
         view.setRowHeightAuto(row1, col1, row2, col2, autoFitMode, false);
      } finally {
         releaseLock();
      }
   }

   /**
    * Passes height -1 with the automatic flag through the five-argument setRowHeight.
    */
   public void setRowHeightAutomatic(int row, boolean automatic) throws CellException {
      setRowHeight(row, row, -1, false, automatic);
   }

   /**
    * The rows are checked first, then the change goes through the Action; the one-row form passes
    * the same row as both ends.
    */
   public void setRowHidden(int row1, int row2, boolean flag) throws CellException {
      Helpers.checkRows(row1, row2);
      getLock();
      try {
         action().setRowHidden(row1, row2, flag);
      } finally {
         releaseLock();
      }
   }

   public void setRowHidden(int row, boolean flag) throws CellException {
      setRowHidden(row, row, flag);
   }

   public void setRowMode(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setRowMode(flag);
      } finally {
         releaseLock();
      }
   }

   public void setRowOutlineLevel(int row1, int row2, int nLevel, boolean collapsed) throws CellException {
      Helpers.checkRows(row1, row2);
      Helpers.checkOutlineLevel(nLevel, collapsed);
      getLock();
      try {
         sheet().setRowOutlineLevel(row1, row2, nLevel, collapsed);
      } finally {
         releaseLock();
      }
   }

   public void setRowSummaryBeforeDetail(boolean flag) {
      getLock();
      try {
         sheetImpl().setRowSummaryBeforeDetail(flag);
      } finally {
         releaseLock();
      }
   }

   public void setRowText(int row, String text) throws CellException {
      Helpers.checkRow(row);
      if (text != null && text.length() > 255)
         throwException((short) 25);

      getLock();
      try {
         action().setRowText(row, text);
      } finally {
         releaseLock();
      }
   }

   public void setScrollToLastRC(boolean flag) {
      getLock();
      try {
         bookViewInfo().setScrollToLastRC(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * Uses only the rectangle of the RangeRef; any sheet it carries is ignored and the active sheet
    * is kept.
    */
   public void setSelection(RangeRef r) throws CellException {
      getLock();
      try {
         setSelection(r.getRow1(), r.getCol1(), r.getRow2(), r.getCol2());
      } finally {
         releaseLock();
      }
   }

   /**
    * Text areas are read with the locale info returned for 536870912; setSelectionLocal uses the
    * basic UI locale.
    */
   public void setSelection(String areas) throws CellException {
      getLock();
      try {
         view.setSelection(areas, getBook().getGroup().getBasicLocaleInfo(536870912));
      } finally {
         releaseLock();
      }
   }

   /**
    * Replaces the selection with one rectangle whose top-left corner becomes the active cell.
    */
   public void setSelection(int row1, int col1, int row2, int col2) throws CellException {
      getLock();
      try {
         Helpers.checkRowsAndCols(row1, col1, row2, col2);
         selectRange(row1, col1, row2, col2, row1, col1, true);
      } finally {
         releaseLock();
      }
   }

   /**
    * Replaces the drawing selection with this shape. As in addSelection, a ShapeException is
    * caught and dropped.
    */
   public void setSelection(GRObject obj) {
      getLock();
      try {
         SelectionManager sel = selectionManager();
         sel.setSelection(obj.getShapeImpl(), sel.getSelectionType());
      } catch (ShapeException e) {
      } finally {
         releaseLock();
      }
   }

   public void setSelectionLocal(String areasLC) throws CellException {
      getLock();
      try {
         view.setSelection(areasLC, getBook().getGroup().getBasicLocaleInfo());
      } finally {
         releaseLock();
      }
   }

   /**
    * Moves the right edge of the first area and keeps the rest. If the new end is left of the
    * start, the start moves with it. For example, columns 5 to 8 with end 3 become 3 to 3. The
    * result is a single area.
    */
   public void setSelEndCol(int col) throws CellException {
      Helpers.checkCol(col);
      getLock();
      try {
         requireSelection();
         TAreaConst area = selection().getAreaConst(0);
         int nCol1 = area.getCol1();
         if (nCol1 > col) {
            nCol1 = col;
         }
         setSelection(area.getRow1(), nCol1, area.getRow2(), col);
      } finally {
         releaseLock();
      }
   }

   /**
    * Same rule for the bottom edge: rows 4 to 9 with end 2 become 2 to 2.
    */
   public void setSelEndRow(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         requireSelection();
         TAreaConst area = selection().getAreaConst(0);
         int nRow1 = area.getRow1();
         if (nRow1 > row) {
            nRow1 = row;
         }
         setSelection(nRow1, area.getCol1(), row, area.getCol2());
      } finally {
         releaseLock();
      }
   }

   /**
    * Moves the left edge. If the new start is right of the end, the end follows it; for example,
    * columns 2 to 4 with start 6 become 6 to 6.
    */
   public void setSelStartCol(int col) throws CellException {
      Helpers.checkCol(col);

      getLock();
      try {
         requireSelection();
         TAreaConst area = selection().getAreaConst(0);
         int nCol2 = area.getCol2();
         if (nCol2 < col) {
            nCol2 = col;
         }
         setSelection(area.getRow1(), col, area.getRow2(), nCol2);
      } finally {
         releaseLock();
      }
   }

   /**
    * Same rule for the top edge.
    */
   public void setSelStartRow(int row) throws CellException {
      Helpers.checkRow(row);

      getLock();
      try {
         requireSelection();
         TAreaConst area = selection().getAreaConst(0);
         int nRow2 = area.getRow2();
         if (nRow2 < row) {
            nRow2 = row;
         }
         setSelection(row, area.getCol1(), nRow2, area.getCol2());
      } finally {
         releaseLock();
      }
   }

   /**
    * checkSheet gives MissingImageMapException for a bad index before the view switches.
    */
   public void setSheet(int sheet) throws CellException {
      getLock();
      try {
         view.setSheet(checkSheet(sheet));
      } finally {
         releaseLock();
      }
   }

   /**
    * checkProhibited runs before the index is checked and the name stored.
    */
   public void setSheetName(int sheet, String name) throws CellException {
      getLock();
      try {
         book().checkProhibited(Integer.MIN_VALUE);
         checkSheet(sheet).setName(name);
      } finally {
         releaseLock();
      }
   }

   /**
    * The index is not checked here, unlike isSheetSelected.
    */
   public void setSheetSelected(int index, boolean selected) throws CellException {
      getLock();
      try {
         bookViewInfo().setSheetSelected(index, selected);
      } finally {
         releaseLock();
      }
   }

   public void setShowColHeading(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setShowColHeading(flag);
      } finally {
         releaseLock();
      }
   }

   public void setShowEditBar(boolean flag) {
      getLock();
      try {
         bookViewInfo().setShowEditBar(flag);
      } finally {
         releaseLock();
      }
   }

   public void setShowEditBarCellRef(boolean flag) {
      getLock();
      try {
         bookViewInfo().setShowEditBarCellRef(flag);
      } finally {
         releaseLock();
      }
   }

   public void setShowFormulas(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setShowFormulas(flag);
      } finally {
         releaseLock();
      }
   }

   public void setShowGridLines(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setShowGridLines(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * checkOffOnAuto limits the value before locking; setShowSelections, setShowTabs and
    * setShowVScrollBar check their values the same way.
    */
   public void setShowHScrollBar(short scrollBar) throws CellException {
      Helpers.checkOffOnAuto(scrollBar);
      getLock();
      try {
         sheetViewInfo().setShowHScrollbar(scrollBar);
      } finally {
         releaseLock();
      }
   }

   public void setShowRowHeading(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setShowRowHeading(flag);
      } finally {
         releaseLock();
      }
   }

   public void setShowSelections(short show) throws CellException {
      Helpers.checkOffOnAuto(show);
      getLock();
      try {
         sheetViewInfo().setShowSelections(show);
      } finally {
         releaseLock();
      }
   }

   public void setShowTabs(short showTabs) throws CellException {
      Helpers.checkOffOnAuto(showTabs);
      getLock();
      try {
         bookViewInfo().setShowTabs(showTabs);
      } finally {
         releaseLock();
      }
   }

   public void setShowTypeMarkers(boolean flag) {
      getLock();
      try {
         bookViewInfo().setShowTypeMarkers(flag);
      } finally {
         releaseLock();
      }
   }

   public void setShowVScrollBar(short scrollBar) throws CellException {
      Helpers.checkOffOnAuto(scrollBar);
      getLock();
      try {
         sheetViewInfo().setShowVScrollbar(scrollBar);
      } finally {
         releaseLock();
      }
   }

   public void setShowZeroValues(boolean flag) {
      getLock();
      try {
         sheetViewInfo().setShowZeroValues(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * Builds a RangeRef anchored at the given cell on the active sheet, passes it to setClipText
    * with values and its opposite as the last two flags, and returns that same object.
    * pasteTabbedText then selects it.
    */
   public RangeRef setTabbedText(int row, int col, boolean values, String tabbedString) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();

      try {
         Sheet sheet = sheetImpl();
         RangeRef rr = new RangeRef(row, col, sheet);
         sheet.setClipText(tabbedString, rr, values, !values);
         return rr;
      } finally {
         releaseLock();
      }
   }

   // turns on word wrap for a cell whose text contains line breaks
   private void applyWordWrap(int sheet, int row, int col, String value) throws CellException {
      // Only a line feed triggers wrapping; text with only carriage returns is left alone. The
      // cell's one-cell format is read, changed and written back through setCellFormat, which
      // locks again.
      if (value != null && value.indexOf("\n") >= 0) {
         CellFormat format = checkSheetCell(sheet, row, col).getCellFormat(row, col, row, col);
         format.getAlignFormat().setWordWrap(true);
         setCellFormat(format, sheet, row, col, sheet, row, col);
      }
   }

   /**
    * The text is written straight to the checked sheet and then word wrap is applied to that same
    * cell.
    */
   public void setText(int sheet, int row, int col, String value) throws CellException {
      getLock();

      try {
         checkSheetCell(sheet, row, col).setText(row, col, value);
         applyWordWrap(sheet, row, col, value);
      } finally {
         releaseLock();
      }
   }

   /**
    * Writes through the Action on the active sheet. Word wrap then uses the active sheet's index
    * from getSheet.
    */
   public void setText(int row, int col, String value) throws CellException {
      Helpers.checkRowAndCol(row, col);
      getLock();
      try {
         action().setText(row, col, value);
         applyWordWrap(this.getSheet(), row, col, value);
      } finally {
         releaseLock();
      }
   }

   public void setTextSelection(int selStart, int selEnd) throws CellException {
      getLock();
      try {
         view.setTextSelection(selStart, selEnd);
      } finally {
         releaseLock();
      }
   }

   public void setTopLeftHeaderSelected(boolean flag) {
      getLock();
      try {
         selection().setTopLeftHeaderSelected(flag);
      } finally {
         releaseLock();
      }
   }

   /**
    * null or up to 255 characters; longer text gives error 25 before locking.
    */
   public void setTopLeftText(String text) throws CellException {
      if (text != null && text.length() > 255)
         throwException((short) 25);

      getLock();
      try {
         action().setTopLeftText(text);
      } finally {
         releaseLock();
      }
   }

   public void setTopRow(int row) throws CellException {
      Helpers.checkRow(row);
      getLock();
      try {
         view.setTopRow(row);
      } finally {
         releaseLock();
      }
   }

   /**
    * The scale is set on the active sheet and then on each other sheet the Action iterates over,
    * through that sheet's view info. The active sheet is skipped in the loop because it was set
    * first.
    */
   public void setViewScale(int scale) throws CellException {
      if (scale < 10 || scale > 400)
         throw new MissingImageMapException();
      getLock();
      try {
         sheetViewInfo().setScale(scale);

         Action action = action();
         Sheet currSheet = sheet();
         action.start();
         while (action.getNext()) {
            if (action.sheet != currSheet) {
               action.sheet.getSheetViewInfo(action.bookViewInfo).setScale(scale);
            }
         }
      } finally {
         releaseLock();
      }
   }

   public void setWorkbookName(String name) {
      getLock();
      try {
         book().setName(name);
      } finally {
         releaseLock();
      }
   }

   /**
    * getRow and getCol fail when nothing is selected, so the view only scrolls once there is an
    * active cell.
    */
   public void showActiveCell() throws CellException {
      getLock();
      try {
         view.showCell(getRow(), getCol());
      } finally {
         releaseLock();
      }
   }

   /**
    * When the controller wants undo records, a sheet edit named "Sort" is recorded before the sort
    * runs. sort3 records none.
    */
   public void sort(int row1, int col1, int row2, int col2, boolean moveCols, int[] keyData) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);

      getLock();
      try {
         if (getSSController().wantsUndoableEdit())
            getSSController().fireUndoableEdit(UndoableEdit.getSheetEdit(getSSView(), "Sort"));
         sheet().sort(row1, col1, row2, col2, moveCols, keyData);
      } finally {
         releaseLock();
      }
   }

   /**
    * Keys are counted up to the first zero. For example, keys 3, 0, 5 give one key, and 5 is
    * ignored. Keys 0, 4, 2 give none.
    */
   public void sort3(int row1, int col1, int row2, int col2, boolean moveCols, int key1, int key2, int key3) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);

      getLock();
      try {
         int[] keys = new int[3];
         keys[0] = key1;
         keys[1] = key2;
         keys[2] = key3;

         int len = 0;
         while (len < 3 && keys[len] != 0) {
            ++len;
         }
         sheetImpl().sort(row1, col1, row2, col2, moveCols, keys, len);
      } finally {
         releaseLock();
      }
   }

   /**
    * Passes the three flags to the controller's startCellEdit, with 0 and null for its last two
    * arguments.
    */
   public void startEdit(boolean moveToEnd, boolean autoCalcSel, boolean heightUnits) {
      getLock();
      try {
         ssController.startCellEdit(moveToEnd, autoCalcSel, heightUnits, 0, null);
      } finally {
         releaseLock();
      }
   }

   /**
    * Takes no lock, like charWidthToTwips; both ask the active sheet to convert.
    */
   public int twipsToCharWidth(int twips) {
      return sheet().twipsToCharWidth(twips);
   }

   /**
    * Converts the point specified by a pair of x and y coordinates into the cell containing it.
    */
   public CellRef twipsToRC(int x, int y) {
      getLock();
      try {
      	// The view fills the row and column; the pane recorded in the result is the active pane,
      	// not one found from the point.
      	CellOffset off = new CellOffset();
      	view.twipsToRC(x, y, off);
      	return new CellRef(getActivePane(), off.getRow(), off.getCol());
      } finally {
         releaseLock();
      }
   }

   public void write(String what, int startSheet, int startRow, int startCol, int endSheet, int endRow, int endCol, short fileType)
         throws IOException, CellException {
      // The file-type form wraps the type in EncryptionSettings and takes the tabbed-text path
      // below.
      write(what, startSheet, startRow, startCol, endSheet, endRow, endCol, new EncryptionSettings(fileType));
   }

   public void write(String what, int startSheet, int startRow, int startCol, int endSheet, int endRow, int endCol,
                     EncryptionSettings settings)
         throws IOException, CellException {
      // After a successful write the stream is closed and set to null. If writing or that close
      // fails, the finally block closes it again and deletes the partial file, so a failed export
      // leaves no half-written file.
      FileOutputStream stream = new FileOutputStream(what);
      try {
         write(stream, startSheet, startRow, startCol, endSheet, endRow, endCol, settings);
         stream.close();
         stream = null;
      } finally {
         if (stream != null) {
            stream.close();
            ArrayUtil.deleteFile(what);
         }
      }
   }

   public void write(String fileName, short fileType) throws IOException, CellException {
      // Type 15 goes to the XLSX writer. Every other type goes through EncryptionSettings and the
      // book's own writer.
      if (fileType == 15) {
         writeXLSX(fileName);
         return;
      }
      write(fileName, new EncryptionSettings(fileType));
   }

   /**
    * The settings' provider type is checked first. The book then writes with the active sheet
    * passed as context.
    */
   public void write(String fileName, EncryptionSettings settings)
         throws IOException, CellException {
      validateShapeType(settings.providerType);

      getLock();
      try {
         book().write(sheet(), fileName, settings);
      } finally {
         releaseLock();
      }
   }

   /**
    * Writes the workbook to the specified output stream.
    */
   public void write(OutputStream outputStream, short fileType) throws IOException, CellException {
      if (fileType == 15) {
         writeXLSX(outputStream);
         return;
      }

      // Same split as the file-name form: type 15 goes to writeXLSX and the rest to the
      // settings-based writer.
      write(outputStream, new EncryptionSettings(fileType));
   }

   /**
    * Writes the workbook to the specified output stream.
    */
   public void write(OutputStream outputStream, EncryptionSettings settings) throws IOException, CellException {
      // Checks the provider type before locking and leaves closing the stream to the caller.
      validateShapeType(settings.providerType);

      getLock();
      try {
         book().write(sheet(), outputStream, settings);
      } finally {
         releaseLock();
      }
   }

   public void write(OutputStream out, int sheet1, int row1, int col1, int sheet2, int row2, int col2, short fileType)
         throws IOException, CellException {
      write(out, sheet1, row1, col1, sheet2, row2, col2, new EncryptionSettings(fileType));
   }

   // writes the range of each sheet as tab- or comma-separated text
   public void write(OutputStream out, int sheet1, int row1, int col1, int sheet2, int row2, int col2,
                     EncryptionSettings settings)
         throws IOException, CellException {
      // Only provider types 3, 6, 15 and 16 are accepted. Types 6 and 16 write comma-separated
      // text, 3 and 15 tab-separated. Types 15 and 16 need code page 1200 or 1201, and 0 becomes
      // 1200. For example, type 16 with code page 0 writes CSV with 1200, while type 15 with 1252
      // is rejected. Types 3 and 6 pass their code page unchecked.
      if (settings.providerType != 3 && settings.providerType != 6
          && settings.providerType != 15 && settings.providerType != 16)
         throw new MissingImageMapException();
      boolean csv = (settings.providerType == 6 || settings.providerType == 16);
      int codePage = settings.codePage;
      if (settings.providerType == 15 || settings.providerType == 16) {
         if (codePage == 0) {
            codePage = 1200;
         } else if (codePage != 1200 && codePage != 1201) {
            throw new MissingImageMapException();
         }
      }
      Helpers.checkRowsAndCols(row1, col1, row2, col2);
      getLock();
      // A bad sheet span releases the lock here and rethrows, since the finally block below only
      // covers the writing.
      try {
         checkSheets(sheet1, sheet2);
      } catch (SheetRangeException e) {
         releaseLock();
         throw e;
      }
      try {
         Sheet sheet;
         OutputStreamWrapper ui = new OutputStreamWrapper(out);
         // Each sheet from sheet1 to sheet2 writes the same rectangle in turn to one wrapper, so
         // the output is several sheets placed one after another. Any exception comes back as an
         // IOException carrying only its message.
         for (; sheet1 <= sheet2; ++sheet1) {
            sheet = book().getSheet(sheet1);
            sheet.writeTabbedText(row1, col1, row2, col2, csv, ui, null, (short) codePage);
         }
         ui.release();
      } catch (Exception e) {
         throw new IOException(e.getMessage());
      } finally {
         releaseLock();
      }
   }

   public byte[] writeToBlob() throws IOException, CellException {
      // The no-argument form writes with type 11.
      return writeToBlob(new EncryptionSettings((short) 11));
   }

   public byte[] writeToBlob(EncryptionSettings es) throws IOException, CellException {
      getLock();
      try {
         return book().writeToBlob(sheet(), es);
      } finally {
         releaseLock();
      }
   }

   /**
    * Type 15 goes to the XLSX URL writer; other types go through the URL overload, which wraps
    * them in EncryptionSettings.
    */
   public void writeURL(String updateURL, short fileType) throws IOException, CellException {
      URL url = new URL(updateURL);
      if (fileType == 15) {
         writeXLSXURL(url);
      } else {
         writeURL(url, fileType);
      }
   }

   public void writeURL(URL url, short fileType) throws IOException, CellException {
      if (fileType == 15) {
         writeXLSXURL(url);
         return;
      } else {
         writeURL(url, new EncryptionSettings(fileType));
      }
   }

   /**
    * The provider type is checked before locking, then the book writes to the URL with the active
    * sheet passed as context.
    */
   public void writeURL(URL url, EncryptionSettings settings) throws IOException, CellException {
      validateShapeType(settings.providerType);
      getLock();
      try {
         bookImpl().writeURL(sheet(), url, settings);
      } finally {
         releaseLock();
      }
   }

   /**
    * The flag, name and options go to the book unchanged.
    */
   public void setBookProtection(boolean flag, String name, int options) throws CellException {
      getLock();
      try {
         book().setProtection(flag, name, options);
      } finally {
         releaseLock();
      }
   }

   //=================================================================================================================
   // other methods
   //=================================================================================================================

   void selectRange(int row1, int col1, int row2, int col2, int anAR, int anAC, boolean valid) {
      selection().setSelection(row1, col1, row2, col2, anAR, anAC, anAR, anAC);
      if (!valid)
         view.showCell(getActiveRow(), getActiveCol());
   }

   /**
    * Uses only the first selected area. getTabbedText takes the lock again and checks for a
    * pending recalc before reading.
    */
   String getSelectionText(boolean values) throws CellException {
      getLock();
      try {
         requireSelection();
         TAreaConst area = selection().getAreaConst(0);
         return getTabbedText(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), values);
      } finally {
         releaseLock();
      }
   }

   /**
    * Goes through sheetRange, which refills the shared range holder for this sheet and cell.
    */
   String getSheetEntry(Sheet sheet, int row, int col) throws CopyPasteException, CellException {
      return sheetRange(sheet, row, col).getEntry();
   }

   /**
    * sheet() and sheetImpl() both return the view's current sheet, and book() and bookImpl() the
    * view's book. Their results change whenever the view switches sheet or book.
    */
   public final Sheet sheet() {
      return view.getSheet();
   }

   public final Sheet sheetImpl() {
      return view.getSheet();
   }

   public final Controller controller() {
      return ssController;
   }

   public final Selection selection() {
      return view.getSelection();
   }

   /**
    * Fetched from the controller on each call rather than kept in a field.
    */
   public final Action action() {
      return ssController.getAction();
   }

   public final Book book() {
      return view.getBook();
   }

   public final Book bookImpl() {
      return view.getBook();
   }

   public final SheetViewInfo sheetViewInfo() {
      return view.getSheetViewInfo();
   }

   final BookViewInfo bookViewInfo() {
      return view.getBookViewInfo();
   }

   /**
    * The PrintInfo of whichever sheet is active at the moment of the call.
    */
   public final PrintInfo printInfo() {
      return sheetImpl().getPrintInfo();
   }

   /**
    * requireActiveCell and requireSelection apply the same test: at least one selected area, else
    * CopyPasteException.
    */
   void requireActiveCell() throws CopyPasteException {
      if (selection().getAreaCount() == 0) {
         throw new CopyPasteException();
      }
   }

   void requireSelection() throws CopyPasteException {
      if (selection().getAreaCount() == 0) {
         throw new CopyPasteException();
      }
   }

   /**
    * The upper bound excludes the count itself: with three sections, 0 to 2 pass and 3 fails.
    */
   void checkAutoFillIndex(int sectionIndex) throws CellException {
      if (sectionIndex < 0 || sectionIndex >= getAutoFillItemsCount()) {
         throw new MissingImageMapException();
      }
   }

   /**
    * Copy and cut call this so that they work on exactly one rectangle; other counts give
    * eOnlyOneArea.
    */
   void requireSingleArea() throws CopyPasteException {
      if (selection().getAreaCount() != 1) {
         throw new CopyPasteException(CopyPasteException.eOnlyOneArea);
      }
   }

   /**
    * Accepts 0 up to the sheet count minus one and returns that sheet.
    */
   public Sheet checkSheet(int sheet) throws MissingImageMapException {
      if (sheet < 0 || sheet >= book().getSheetCount()) {
         throw new MissingImageMapException();
      }
      return book().getSheet(sheet);
   }

   /**
    * The sheet index is checked before the cell, so a bad sheet gives MissingImageMapException
    * even when the cell is also out of range. Rows 0 to 1048575 and columns 0 to 16383 pass;
    * others give error 7.
    */
   Sheet checkSheetCell(int sheet, int row, int col) throws CellException {
      if (sheet < 0 || sheet >= book().getSheetCount()) {
         throw new MissingImageMapException();
      } else if (row < 0 || row > 1048575 || col < 0 || col > 16383) {
         throwException((short) 7);
      }
      return book().getSheet(sheet);
   }

   /**
    * Both ends must be valid and in order. For example, 2 to 1 fails, and so does any end equal to
    * the sheet count.
    */
   public void checkSheets(int sheet1, int sheet2) throws SheetRangeException {
      if (sheet1 < 0 || sheet2 >= book().getSheetCount() || sheet1 > sheet2) {
         throw new SheetRangeException();
      }
   }

   /**
    * Clears and returns the one shared buffer, so two callers must not hold it at once. Each
    * caller here converts it to a String before returning.
    */
   public final FormatOutput getAPICharBuffer() {
      apiBuffer.clear();
      return apiBuffer;
   }

   final SelectionRange cellRange(int row, int col) {
      // cellRange, sheetRange and formulaRange all refill the one selectedRange, so each call
      // replaces what the previous one set up. A returned SelectionRange should be used before the next
      // such call.
      view.prepareLock(selectedRange, false, true, false, false);
      // Only the areas are reset here, not the sheets, so the range holds this single cell on
      // whatever sheets prepareLock left in it.
      selectedRange.clearAreas();
      selectedRange.add(row, col);
      return selectedRange.getRangeAPI();
   }

   final SelectionRange sheetCellRange(int sheet, int row, int col) {
      return sheetRange(getBook().getSheet(sheet), row, col);
   }

   final SelectionRange sheetRange(Sheet sheet, int row, int col) {
      // Restricts selectedRange to the given sheet and a single cell. Unlike cellRange, it passes
      // false for the third prepareLock option.
      view.prepareLock(selectedRange, false, false, false, false);
      // The sheet list is reset to just this sheet before the cell is added, so earlier sheets
      // from another helper call are dropped.
      selectedRange.clearSheets();
      selectedRange.add(Sheet.fromAPI(sheet));

      selectedRange.clearAreas();
      selectedRange.add(row, col);
      return selectedRange.getRangeAPI();
   }

   final SelectionRange formulaRange(String formula) throws FormulaParseException {
      // Everything is cleared first, because the evaluation fills both sheets and areas. The text
      // is evaluated at row 0, column 0 of the active sheet in the basic UI locale, and a result
      // that cannot give a range throws FormulaParseException. A reference without a sheet, such
      // as B2:C3, is tied to the active sheet.
      selectedRange.clear();
      view.prepareLock(selectedRange, false, false, false, false);

      Book book = this.getBook();
      Sheet currSheet = view.getSheet();
      if (!book.getCalcEngine().evaluate(formula, currSheet, 0, 0, false, book.getGroup().getBasicLocaleInfo())
            .getRange(selectedRange)) {
         throw new FormulaParseException(MissingImageMapException.eGeneric);
      }
      if (selectedRange.getSheetCount() == 0)
         selectedRange.add(currSheet);
      return selectedRange.getRangeAPI();
   }

   /**
    * The row and column are checked before the sheet is asked for the text.
    */
   String formattedText(Sheet sheet, int row, int col) throws CellException {
      Helpers.checkRowAndCol(row, col);
      return sheet.getFormattedText(row, col);
   }

   String formulaText(Sheet sheet, int row, int col, LocaleInfo locale) throws CellException {
      Helpers.checkRowAndCol(row, col);
      return sheet.getFormula(row, col, locale);
   }

   // pastes a tab-separated string starting at the active cell
   void pasteTabbedText(String string, boolean values) throws CellException {
      getLock();
      try {
         // Needs an active cell. The pasted range, anchored at that cell, becomes the new
         // selection, replacing the old one.
         requireActiveCell();
         setSelection(setTabbedText(getActiveRow(), getActiveCol(), values, string));
      } finally {
         releaseLock();
      }
   }

   /**
    * Always throws the code as a CellException. Callers that write it as a plain statement never
    * reach the lines after it.
    */
   public static void throwException(short exceptionCode) throws CellException {
      throw new CellException(exceptionCode);
   }

   // rejects file types that cannot be written
   void validateShapeType(short shapeType) throws CellException {
      // Twelve provider types are accepted: 3, 4, 5, 6, 11, 12, 13, 14, 15, 16, 17 and 18.
      if (shapeType != 5 &&
            shapeType != 12 &&
            shapeType != 13 &&
            shapeType != 17 &&
            shapeType != 18 &&
            shapeType != 4 &&
            shapeType != 11 &&
            shapeType != 14 &&
            shapeType != 3 &&
            shapeType != 6 &&
            shapeType != 15 &&
            shapeType != 16) {
         throw new MissingImageMapException();
      }
   }

   /**
    * True for 0 to 9, 11, 13, 20, 101 and 102; setMode acts on only some of these.
    */
   boolean isValidMode(short mode) {
      return ((mode >= 0 && mode <= 9) ||
            mode == 102 ||
            mode == 101 ||
            mode == 11 ||
            mode == 13 ||
            mode == 20);
   }

   /**
    * Walks every other book in the shared cache and, for each, every listener's book model. The
    * first model whose file name equals this model's fileName is attached and true is returned.
    * This model's fileName must be set first, which setFileName does. A listener whose model is
    * null is skipped, and each non-null model is cast to SpreadsheetModel.
    */
   public boolean attachToFileName(String fileName) throws CellException {
      Book book = bookImpl();
      for (int i = 0; i < book.m_cache.getBookCount(); i++) {
         Book tmp = book.m_cache.getBook(i);
         if (tmp != book) {
            for (int a = 0; a < tmp.getBookListenerCount(); a++) {
               SpreadsheetModel model = (SpreadsheetModel) tmp.getBookListener(a).getBookModel();
               if (model != null && model.getFileName() != null) {
                  if (model.getFileName().equals(this.fileName)) {
                     attach(model);
                     return true;  // match found
                  }
               }
            }
         }
      }
      return false;
   }

   /**
    * The sheet index is checked first; the cell span is passed to the sheet unchanged.
    */
   public void addHyperlink(int sheet, int row1, int col1, int row2, int col2, String url, int type, String location)
         throws CellException {
      getLock();
      try {
         checkSheet(sheet).addHyperlink(row1, col1, row2, col2, url, type, location);
      } finally {
         releaseLock();
      }
   }

   public Hyperlink[] getHyperlinks(int sheet) throws CellException {
      getLock();
      try {
         return checkSheet(sheet).getHyperlinks();
      } finally {
         releaseLock();
      }
   }

   /**
    * Returns null when the active sheet has no hyperlinks in the span. Otherwise each link is
    * turned into its API object in order. No bounds check is made here.
    */
   public Hyperlink[] getHyperlinks(int row1, int col1, int row2, int col2) {
      getLock();
      try {
         HyperlinkList r = getSSView().getSheet().getHyperlinks(row1, col1, row2, col2);
         if (r == null) {
            return null;
         }
         Hyperlink[] ra = new Hyperlink[r.getHyperlinkCount()];
         for (int i = 0; i < ra.length; ++i) {
            ra[i] = r.getHyperlink(i).getAPI();
         }
         return ra;
      } finally {
         releaseLock();
      }
   }

   /**
    * The hyperlink is mapped back from its API object and removed from the sheet it belongs to,
    * which need not be the active sheet.
    */
   public void removeHyperlink(Hyperlink link) throws CellException {
      getLock();
      try {
         sheet.hyperlink.Hyperlink hlink = sheet.hyperlink.Hyperlink.fromAPI(link);
         hlink.getSheet().removeHyperlink(hlink);
      } finally {
         releaseLock();
      }
   }

   /**
    * The next getDrawingModelImpl call builds a fresh model from the view's client view.
    */
   public void clearDrawingModel() {
      drawingModel = null;
   }

   /**
    * Built on first use from the view's client view and then reused.
    */
   public SpreadsheetFormControls getDrawingModelImpl() {
      if (drawingModel == null) {
         drawingModel = new SpreadsheetFormControls(getSSView().getClientView());
      }
      return drawingModel;
   }

   private SelectionManager selectionManager() {
      return getDrawingModelImpl().m_view.getSelection();
   }

   /**
    * The controller maps to this model. Other objects are looked up in the drawing model when the
    * book has a drawing group, and null is returned otherwise.
    */
   public Object getAPIObject(Object obj) {
      Object ret = null;
      if (obj == ssController) {
         ret = this;
      } else if (hasDrawing()) {
         ret = getDrawing().getDrawingModelImpl().getAPIObject(obj);
      }
      return ret;
   }

   /**
    * Tests whether cells, drawing objects or clipboard text can be pasted.
    */
   public boolean canEditPaste() {
      getLock();
      try {
         // Pasting is possible when any of three sources allows it: the Action's cell paste, a
         // drawing paste when the sheet allows permission 1, or clipboard text found through
         // ClipboardData.
         return action().canEditPaste() ||
               (sheet().isAllowed(1)
                && ShapeDrawingModel.canEditPaste(drawingModel, getSSView().getAdapter().getClipboardAdapter()))
               || ClipboardData.canEditPaste(this.getSSView());
      } finally {
         releaseLock();
      }
   }

   public boolean canEditPasteSpecial() {
      getLock();
      try {
         return action().canEditPasteSpecial();
      } finally {
         releaseLock();
      }
   }

   /**
    * A cell copy comes first. It needs one area, copies that rectangle inside the sheet, records
    * this view as the source in the shared clipboard, and then puts ClipboardData on the platform
    * clipboard. Without a cell copy, the drawing copies its selection if it can, and otherwise
    * CopyPasteException is thrown.
    */
   public void editCopy() throws CellException {
      getLock();
      try {

         if (action().canEditCopy()) {
            requireSingleArea();
            TAreaConst area = selection().getAreaConst(0);
            sheet().editCopy(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            bookImpl().m_cache.clipboard.setView(getSSView());

            ClipboardData contents = new ClipboardData();
            contents.copy(getSSView());
            getSSView().getAdapter().getClipboardAdapter().setContents(contents);
         } else if (!hasDrawing() || !getDrawing().canEditCopy()) {
            throw new CopyPasteException(CopyPasteException.eGeneric);
         } else {
            getDrawing().editCopy();
         }
      } finally {
         releaseLock();
      }
   }

   /**
    * Same order of choices as editCopy. For cells, though, the clipboard contents are set before
    * the sheet cuts the rectangle, so the contents are captured before the cut.
    */
   public void editCut() throws CellException {
      getLock();
      try {
         if (action().canEditCut()) {
            requireSingleArea();
            ClipboardData contents = new ClipboardData();
            contents.cut(getSSView());
            getSSView().getAdapter().getClipboardAdapter().setContents(contents);

            TAreaConst area = selection().getAreaConst(0);
            sheet().editCut(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2());
            bookImpl().m_cache.clipboard.setView(getSSView());
         } else if (!hasDrawing() || !getDrawing().canEditCut()) {
            throw new CopyPasteException(CopyPasteException.eGeneric);
         } else {
            getDrawing().editCut();
         }
      } finally {
         releaseLock();
      }
   }

   /**
    * Listeners are told a CTRL_V change is starting on the first selected area, and a veto ends
    * the paste with nothing done. Otherwise the undo record is created before the paste, the
    * clipboard's string contents are pasted, the record is fired (newRegionEdit may give null) and
    * listeners get the matching end notice.
    */
   private void pasteClipboardText() throws PasteException {
      Book book = bookImpl();
      Sheet sheet = sheet();
      TAreaConst area = selection().getAreaConst(0);
      boolean vetoed = book.notifyStartRichModified(
            ModifyActionEvent.ModifyAction.CTRL_V,
            sheet.sheetIndex,
            area.getRow1(), area.getCol1(),
            area.getRow2(), area.getCol2(),
            -1, -1, -1, -1, -1);
      if (!vetoed) {
         UndoableEdit edit = newRegionEdit(Resources.getResources(getBook().getGroup()).getString(1073741932));
         TextClipboardData tc = (TextClipboardData) getSSView().getAdapter().getClipboardAdapter().getContents(DataFlavors.eStringFlavor);
         ClipboardData.paste(this.getSSView(), tc.getText());
         getSSController().fireUndoableEdit(edit);
         book.notifyEndRichModified(
               ModifyActionEvent.ModifyAction.CTRL_V,
               sheet.sheetIndex,
               area.getRow1(), area.getCol1(),
               area.getRow2(), area.getCol2(),
               -1, -1, -1, -1, -1);
      }

   }

   public void editPaste() throws CellException {
      editPaste(/* formulas = */ false);
   }

   /**
    * Choices are tried in order. Clipboard text changed outside since the last copy is pasted as
    * text. Next comes a cell paste through the Action, then any clipboard text, then a drawing
    * paste. With none of these, NothingToPasteException is thrown.
    */
   public void editPaste(boolean formulas) throws CellException {
      getLock();
      try {
         boolean arrayCopyMode = isArrayCopyMode();
         boolean clipChanged = isClipboardChanged();
         boolean hasClipboardText = ClipboardData.hasText(getSSView());

         if (hasClipboardText && clipChanged) {
            pasteClipboardText();
            return;
         } else if (action().sheetCanEditPaste()) {
            action().editPaste(formulas);
         } else if (hasClipboardText) {
            pasteClipboardText();
         } else if (ShapeDrawingModel.isValidClipboardForEditPaste(drawingModel, getSSView().getAdapter().getClipboardAdapter())) {
            getDrawing().editPaste();
         } else {
            throw new NothingToPasteException();
         }
      } finally {
         releaseLock();
      }
   }

   /**
    * True when the shared clipboard's mode is 2; editPaste(short) then skips the plain text path.
    */
   private boolean isArrayCopyMode() {
      return view.getBook().m_cache.clipboard.getMode() == 2;
   }

   private boolean isClipboardChanged() {
      // Only a ClipboardManager tells of a change made outside since the last copy.
      Object mgr = view.getAdapter().getClipboardAdapter();
      return mgr instanceof ClipboardManager && ((ClipboardManager) mgr).isChanged();
   }

   /**
    * With wot 2, clipboard text and no mode 2, the text is pasted. Otherwise paste special runs
    * when the sheet allows it, with an undo record around it. Failing both, a plain cell paste
    * must be possible (else NothingToPasteException) and wot must be 7 (else PasteException), and
    * that case pastes with formulas.
    */
   public void editPaste(short wot) throws CellException, IllegalStateException {
      getLock();
      try {
         if (!isArrayCopyMode() && wot == 2 && ClipboardData.hasText(getSSView())) {
            pasteClipboardText();
         } else if (action().sheetCanEditPasteSpecial()) {
            UndoableEdit oUndoableRegionEdit = newRegionEdit(Resources.getResources(getBook().getGroup()).getString(1073741933));
            action().editPasteSpecial(wot);
            getSSController().fireUndoableEdit(oUndoableRegionEdit);
         } else {
            if (!action().sheetCanEditPaste()) {
               throw new NothingToPasteException();
            }
            if (wot != 7) {
               throw new PasteException();
            }
            editPaste(true);
         }
      } finally {
         releaseLock();
      }
   }

   /**
    * Returns null when the controller wants no undo records; fireUndoableEdit is then given null.
    */
   private UndoableEdit newRegionEdit(String name) {
      if (getSSController().wantsUndoableEdit()) {
         return UndoableEdit.getRegionEdit(this.getSSView(), name);
      }
      return null;
   }

   public AutoFilterRange getAutoFilter() {
      getLock();
      try {
         return sheetImpl().getAutoFilter();
      } finally {
         releaseLock();
      }
   }

   /**
    * Moves sheets within the book to toIndex; which sheets move is decided by the book from the
    * book view passed in. copySheet works the same way.
    */
   public void moveSheet(int toIndex) throws CellException {
      getLock();
      try {
         bookImpl().moveSheet(toIndex, getBookView());
      } finally {
         releaseLock();
      }
   }

   public void copySheet(int toIndex) throws CellException {
      getLock();
      try {
         bookImpl().copySheet(toIndex, getBookView());
      } finally {
         releaseLock();
      }
   }

   /**
    * getBookViewInfo takes the lock; the API object comes from that view info.
    */
   public WorkbookView getBookView() {
      return getBookViewInfo().getAPI();
   }

   /**
    * The validation rule is applied to all selected areas at once and needs a selection.
    */
   public void setDataValidation(DVRecord record) throws CellException {
      getLock();
      try {
         requireSelection();
         sheetImpl().addValidation(record, toAreaConstArray(selection().getAreas()));
      } finally {
         releaseLock();
      }
   }

   /**
    * Takes no lock and ties the new record to the active sheet; nothing is stored until
    * setDataValidation.
    */
   public DVRecord CreateDataValidation() {
      return new DVRecord(sheetImpl());
   }

   public DVRecord getValidation(int row, int col) {
      return sheetImpl().getValidation(row, col);
   }

   /**
    * Only affects XLSX reads that start after this call.
    */
   public void setXMLStaxMode(boolean bXMLStaxMode) {
      xmlStaxMode = bXMLStaxMode;
   }

   public void readXLSX(String fileName) throws IOException, CellException {
      // The file is first opened only to test for a compound-file signature and is released at
      // once. A file with that signature is handed to the password overload with a null password.
      FileSource byteSource = FileSource.create(new File(fileName), "r");

      getLock();
      boolean success = false;

      Book book = bookImpl();
      try {
         boolean isEncrypted = CompoundFile.CheckSignature(byteSource);
         byteSource.release();
         if (isEncrypted) {
            readXLSX(fileName, null);
            success = true;
            return;
         }

         OpcPackage opcPackage = new OpcPackage(fileName);
         // The workbook is reset just before the read director fills it from the package, and the
         // package is closed after building.
         initWorkbook();
         WorkbookReader.getReadDirector(opcPackage, this, xmlStaxMode ? 2 : 0).Construct();
         opcPackage.close();
         // success is set once the package is built, so a failure in the steps after it does not
         // reset the workbook. A failure before this point does reset it in finally.
         success = true;
         book.setExcelTemplate(ResourceLocator.getARL(fileName));
         book.setWorkingFile(null);
         book.notifyBookInited();
         book.getCalcEngine().getReader(book, (short) 5, false).finishGlobals();
      } finally {
         if (!success) {
            initWorkbook();
         }
         releaseLock();
      }
   }

   /**
    * Opens the compound storage and picks the 2007 or 2010 decryptor from detectExcelVersion. A
    * null password falls back to a fixed built-in one, and a wrong password gives error 64. The
    * decrypted bytes are parsed from memory through readXLSX(InputStream). The storage, the lock
    * and the file source are all released in finally.
    */
   public void readXLSX(String fileName, String password) throws IOException, CellException {
      FileSource byteSource = FileSource.create(new File(fileName), "r");
      getLock();
      Storage h = null;
      try {
         h = CompoundFile.openStorage(byteSource, 16);

         Excel2007Encryption excelEncryption;
         if (detectExcelVersion(h) == Excel2010Encryption.ExcelVersion.Excel2007)
            excelEncryption = new Excel2007Encryption();
         else
            excelEncryption = new Excel2010Encryption();

         excelEncryption.Initialize(h);
         if (password == null)
            password = "VelvetSweatshop";
         if (!excelEncryption.CheckPassword(password)) {
            throw new CellException((short) 64, "Invalid Password");
         }
         ByteArrayOutputStream bytesOs = excelEncryption.Decrypt();
         readXLSX(new ByteArrayInputStream(bytesOs.toByteArray()));
      } finally {
         if (h != null) {
            h.release();
         }
         releaseLock();
         if (byteSource != null) {
            byteSource.release();
         }
      }
   }

   public void readXLSX(InputStream inputStream) throws IOException, CellException {
      readXLSXStream(inputStream, null, false);
   }

   /**
    * forceDecrypt is true here whatever the password, so the stream is always treated as an
    * encrypted container; readXLSX(InputStream) passes false and lets the signature decide.
    */
   public void readXLSX(InputStream inputStream, String password) throws IOException, CellException {
      readXLSXStream(inputStream, password, true);
   }

   // reads an XLSX stream, decrypting it first when forced or when it is an encrypted container
   private void readXLSXStream(InputStream inputStream, String password, boolean forceDecrypt) throws IOException, CellException {
      getLock();
      boolean success = false;

      Book book = bookImpl();
      try {
         ResourceLocator source = ResourceLocator.getARL(inputStream);
         // The cast expects ResourceLocator to expose the data as a ByteArrayInputStream and fails
         // with ClassCastException otherwise.
         ByteArrayInputStream bais = (ByteArrayInputStream) source.getJavaInputStream();
         ByteInputStream byteInputStream = source.getInputStream();
         if (forceDecrypt || CompoundFile.CheckSignature(byteInputStream)) {
            Storage h = null;
            try {
               MemoryStream zzInputStream = new MemoryStream(bais);
               h = CompoundFile.openStorage(zzInputStream, 16);

               Excel2007Encryption excelEncryption;
               if (detectExcelVersion(h) == Excel2010Encryption.ExcelVersion.Excel2007)
                  excelEncryption = new Excel2007Encryption();
               else
                  excelEncryption = new Excel2010Encryption();

               excelEncryption.Initialize(h);
               if (password == null)
                  password = "VelvetSweatshop";
               if (!excelEncryption.CheckPassword(password)) {
                  throw new CellException((short) 64, "Invalid Password");
               }

               ByteArrayOutputStream decryptedStream = excelEncryption.Decrypt();
               // After decryption the locator and the byte stream are both replaced by the
               // plaintext, so the package reader and the stored template see the decrypted data.
               source = ResourceLocator.getARL(new ByteArrayInputStream(decryptedStream.toByteArray()));
               bais = (ByteArrayInputStream) source.getJavaInputStream();
            } finally {
               if (h != null)
                  h.release();
            }
         }

         OpcPackage opcPackage = new OpcPackage(bais);
         initWorkbook();
         WorkbookReader.getReadDirector(opcPackage, this, xmlStaxMode ? 2 : 0).Construct();
         opcPackage.close();
         success = true;
         book.setExcelTemplate(source);
         book.setWorkingFile(null);
         book.notifyBookInited();
         book.getCalcEngine().getReader(book, (short) 5, false).finishGlobals();
      } finally {
         if (!success) {
            initWorkbook();
         }
         releaseLock();
      }
   }

   /**
    * Reads the first four bytes of the EncryptionInfo stream as a 32-bit integer. 262148 selects
    * the 2010 decryptor and any other value the 2007 one. The stream is released before returning.
    */
   private Excel2010Encryption.ExcelVersion detectExcelVersion(Storage h) throws IOException {
      ByteInputStream s = h.openStream("EncryptionInfo", 16);
      byte[] buf = new byte[4];
      int nRead = BinaryReader.ReadInt32(s, buf);
      s.release();
      return (nRead == 262148) ? Excel2010Encryption.ExcelVersion.Excel2010 : Excel2010Encryption.ExcelVersion.Excel2007;
   }

   public void writeXLSX(String fileName) throws IOException, CellException {
      getLock();
      try {
         Book book = bookImpl();
         // While writing, the book's recorded file type is set to 15, and it is set to 11 after a
         // successful write.
         book.getReadResults().fileType = 15;
         book.updateViewInfos();

         // The book is compacted and each index table is reset to identity, so written indexes
         // match the in-memory order. Pivot indexes are reset when a pivot group exists, and
         // tables are prepared before the package is opened.
         book.compact();
         book.cacheSheets.setNewIndexToIdentity();
         book.m_formats.setNewIndexToIdentity();
         book.m_fonts.setNewIndexToIdentity();
         book.m_valFormats.setNewIndexToIdentity();
         book.m_validationRules.setNewIndexToIdentity();
         if (book.hasPivotGroup()) {
            book.getPivotGroupImpl().resetIndexes();
         }
         book.getCalcEngine().getWriter(book, (short) 5, false).prepareAllTablesForWrite();

         // The file stream is closed in finally, and the package is disposed in an inner finally
         // before that, even when writing throws.
         FileOutputStream fileStream = new FileOutputStream(fileName);
         try {
            OpcPackage opcPackage = new OpcPackage(fileStream);
            try {
               XlsxWriter writer = new XlsxWriter(opcPackage, this);
               if (book.m_bInlineCellTextMode)
                  writer.setInlineMode(true);
               writer.Construct();
            } finally {
               opcPackage.Dispose();
            }
         } finally {
            fileStream.close();
         }
         book.getReadResults().fileType = 11;
      } finally {
         releaseLock();
      }
   }

   /**
    * Same preparation as the file-name form. The package is disposed only on success, and the
    * caller's stream is left open.
    */
   public void writeXLSX(OutputStream outputStream) throws IOException, CellException {
      getLock();
      try {
         Book book = bookImpl();
         book.getReadResults().fileType = 15;
         book.updateViewInfos();

         book.compact();
         book.cacheSheets.setNewIndexToIdentity();
         book.m_formats.setNewIndexToIdentity();
         book.m_fonts.setNewIndexToIdentity();
         book.m_valFormats.setNewIndexToIdentity();
         book.m_validationRules.setNewIndexToIdentity();
         if (book.hasPivotGroup()) {
            book.getPivotGroupImpl().resetIndexes();
         }
         book.getCalcEngine().getWriter(book, (short) 5, false).prepareAllTablesForWrite();

         OpcPackage opcPackage = new OpcPackage(outputStream);
         XlsxWriter writer = new XlsxWriter(opcPackage, this);
         if (book.m_bInlineCellTextMode)
            writer.setInlineMode(true);
         writer.Construct();

         opcPackage.Dispose();
         book.getReadResults().fileType = 11;
      } finally {
         releaseLock();
      }
   }

   /**
    * The plain XLSX is written to memory first and then encrypted into a compound storage created
    * over the file. The storage and the file source are released in finally.
    */
   public void writeXLSX(String fileName, String password) throws IOException, CellException {
      FileSource byteSource = FileSource.create(fileName, "rw");
      try {
         Storage h = CompoundFile.createStorage(byteSource, 18);
         try {
            XlsxEncryptor encryptor = new XlsxEncryptor();

            ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();
            writeXLSX(streamBuffer);

            MemoryStream byteBuffer = new MemoryStream(streamBuffer.toByteArray());
            encryptor.Encrypt(byteBuffer, password, h);
            byteBuffer.release();
         } finally {
            h.release();
         }
      } finally {
         byteSource.release();
      }
   }

   /**
    * Same as the file form, but the compound storage sits over a wrapper around the caller's
    * stream. The storage, memory source and wrapper are released in that order after encrypting.
    */
   public void writeXLSX(OutputStream outputStream, String password) throws IOException, CellException {
      OutputStreamWrapper bufferStream = new OutputStreamWrapper(outputStream);
      MemoryStream byteSource = new MemoryStream(bufferStream);
      Storage h = CompoundFile.createStorage(byteSource, 18);
      XlsxEncryptor encryptor = new XlsxEncryptor();

      ByteArrayOutputStream streamBuffer = new ByteArrayOutputStream();
      writeXLSX(streamBuffer);
      MemoryStream byteBuffer = new MemoryStream(streamBuffer.toByteArray());
      encryptor.Encrypt(byteBuffer, password, h);

      h.release();
      byteSource.release();
      bufferStream.release();
   }

   /**
    * The connection is closed in finally even when writing fails.
    */
   public void writeXLSXURL(URL updateURL) throws IOException, CellException {
      UrlConnection connection = new UrlConnection(updateURL);
      try {
         writeXLSX(connection.getOutputStream());
      } finally {
         connection.disconnect();
      }
   }

   /**
    * The formula text goes to the Action as a CharBuffer; the Action decides how the formula fills
    * the rectangle. Runtime failures come back wrapped in a CellException.
    */
   public void enterArrayFormula(int row1, int col1, int row2, int col2, String formulaString) throws CellException {
      Helpers.checkRowsAndCols(row1, col1, row2, col2);

      getLock();
      try {
         action().enterArrayFormula(null, row1, col1, row2, col2, new CharBuffer(formulaString));
      } catch (RuntimeException e) {
         throw new CellException(e);
      } finally {
         releaseLock();
      }
   }

   /**
    * Nothing happens when the cell does not exist. Otherwise the cell is emptied directly on the
    * sheet, the related books are told to look at stable cells, and a recalc is marked as needed.
    * No undo record or change notice is sent, and no bounds check is made.
    */
   public void clearCell(int row, int col) {
      getLock();
      try {
         SheetCell cell = sheetImpl().getCell(row, col);
         if (cell == null) {
            return;
         }
         cell.setEmpty();

         bookImpl().m_relatedBooks.setLookAtStableCells();
         bookImpl().invalidateRecalc();
      } finally {
         releaseLock();
      }
   }

   /**
    * Types 0, 1 and 2 store the message under keys 29, 71 and 50; for example, type 1 stores under
    * 71. Any other type throws FormulaParseException with eBadRC.
    */
   public void setCustomMessage(int type, String customMessage) throws CellException {
      final int[] bases = new int[]{29, 71, 50};
      if (type < 0 || type >= bases.length) {
         throw new FormulaParseException(FormulaParseException.eBadRC);
      }
      bookImpl().customMsgs.put(bases[type], customMessage);
   }

   /**
    * Has only a private constructor and no other members, so it cannot be created from outside
    * this class.
    */
   public static class Factory {

      private Factory() {
      }
   }

}
