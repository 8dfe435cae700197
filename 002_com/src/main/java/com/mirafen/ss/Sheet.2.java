package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.paint.SpatialIndex;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableBase;
import com.mirafen.util.DataTable;
import com.mirafen.util.EditException;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.ShapeException;

public class Sheet extends CopyableBase implements ChartAccess {
   private _Clear m_clearInstance;
   private _CopyRange m_copyInstance;
   public com.mirafen.util.ReusableCharBuffer m_tmpBuffer;
   public com.mirafen.util.StringParser m_tmpStringParser;
   CellFormat2[] m_formats;
   CellFormat2[] m_rowFormats;
   CellFormat2[] m_colFormats;

   /**
    * Sort settings used by compare(): the sorted area, whether the sort
    * keys are columns, the key indexes (negative for descending) and their count.
    */
   TArea dirtyArea;
   boolean dirtyFlag;
   int[] m_sortKeys;
   int m_sortKeyCount;

   private _Move m_moveInstance;

   /**
    * Target of setEntry(String, String).
    */
   Sheet m_refSheet;
   int m_refRow;
   int m_refCol;

   private int m_count;
   int m_sheetIndex;
   public final Book m_book;
   private final DrawingClientImpl m_drawingClient;
   public boolean m_bLotusEvaluation;
   boolean dirty;
   int protectionFlags;
   boolean hasPasswordFlag;

   /**
    * Encrypted password, 0 if none.
    */
   short passwordType;

   private int m_iterationDepth;
   public short m_eSheetType;
   String m_topLeftText;
   HeaderTextList cellNames;
   HeaderTextList cellStyles2;

   /**
    * Code name.
    */
   String codeName;

   public RowColInfoTable m_rowInfo;
   public RowColInfoTable m_colInfo;

   /**
    * Array of rows.
    */
   public CellArray.Array m_rows;

   private com.mirafen.util.Array m_objects;
   private com.mirafen.util.Array m_objectsEx;
   private DataTable m_table;
   private final SheetViewInfoCollection m_viewInfos;

   /**
    * List of anchors.
    */
   public final AnchorCollection m_anchors;
   public final AnchorCollection m_anchorsEx;
   boolean m_checkSheetName;
   boolean m_lockChecked = false;

   public void setColText(int col, String text) throws CellException {
      cellStyles2.setText(col, text);
      // A null text removes the column's text, and the list is then shrunk.
      if (text == null) {
         cellStyles2.shrink();
      }
      invalidateAll(false, false);
   }

   /**
    * Set protection of sheet.
    */
   public void setEnableProtection(boolean lock) {
      // This throws even when lock is true, so a password-protected sheet can be neither
      // unprotected nor re-protected without its password.
      if (dirty && passwordType != 0) {
         // It's an error to disable protection if the
         // sheet is protected by a password.
         throw new RuntimeException("Invalid password.");
      } else {
         dirty = lock;
         if (lock) {
            protectionFlags = 17408;
            hasPasswordFlag = true;
         }
         // Enabling through this overload always drops the password. Disabling keeps the earlier
         // allow flags.
         passwordType = 0;
      }
      m_book.modified(true);
      m_book.invalidate(131072);
   }

   /**
    * Set protection of sheet with password.
    */
   public void setEnableProtection(boolean lock, String password) throws CellException {
      try {
         setProtection(lock, password, 17408);
      }
      catch (RuntimeException e) {
         throw new CellException(e);
      }
   }

   /**
    * Set protection of sheet with password.
    */
   public void setProtection(boolean protect, String password, int allowFlags) throws ShapeException, FormulaParseException {
      short type = 0;
      if (password != null && password.length() > 0) {
         com.mirafen.util.TextConverter conv = LocaleUtils.getTextConverter(m_book.getGroup());
         CharBuffer cb = new CharBuffer(password);
         // Two bytes per char is assumed to hold the converted password. An empty or null password
         // leaves type 0, so no password is set.
         byte[] bytes = new byte[password.length() * 2];
         int encLength = conv.fromUnicode(bytes, cb, 0, cb.m_nLength);
         type = PasswordCrypto.encryptPassword(bytes, encLength, false);
      }

      // its okay to change protection flags if currently disabled.
      if (dirty && passwordType != 0 && passwordType != type) {
         throw new RuntimeException("Invalid password.");
      }
      dirty = protect;
      if (dirty) {
         protectionFlags = allowFlags;
         hasPasswordFlag = true;
      }
      // The hash is kept only while protected. Unprotecting always clears it.
      passwordType = dirty ? type : 0;
      m_book.modified(true);
      m_book.invalidate(131072);
   }

   /**
    * Packs the protection state into one int and turns protection off: low 16 bits hold the
    * password hash and bit 31 is set when protection was on. A hash of 0x1234 on a protected sheet
    * gives 0x80001234.
    */
   public int suspendProtection() {
      // Masking keeps a negative hash from sign-extending into bit 31; a hash of (short)-1 packs
      // as 0xFFFF, not 0xFFFFFFFF.
      int prot = passwordType & 0xffff;
      if (dirty) {
         prot |= 0x80000000;
      }
      dirty = false;
      passwordType = 0;
      return prot;
   }

   /**
    * Reverses suspendProtection: the low 16 bits become the password hash and any bit from 31
    * upward turns protection back on. An int from suspendProtection sign-extends to a long that
    * keeps this test true. The allow flags are left as they are.
    */
   public void resumeProtection(long prot) {
      passwordType = (short)(prot & 0xffff);
      dirty = (prot & (~0x7fffffff)) != 0;
   }

   /**
    * Sets the text, date, or formula in the given cell.
    */
   public void setEntry(int row, int col, String entry) throws CellException {
      LocaleInfo localeInfo = getBook().getGroup().getBasicLocaleInfo();
      FormulaContext context = null;
      enter(context, localeInfo, row, col, m_tmpBuffer.init(entry));
   }

   /**
    * Sets the text, date or formula for the given cells.
    */
   public void setEntry(String range, String entry) throws CellException {
      // resolveRange fills m_refSheet, m_refRow and m_refCol. Only that one cell receives the
      // entry, and the range is released afterwards.
      resolveRange(range);
      m_refSheet.setEntry(m_refRow, m_refCol, entry);
      releaseRange();
   }

   /**
    * Sets the text, date or formula for the given cells.
    */
   public void setFormula(int row, int col, String formula) throws CellException {
      m_tmpStringParser.init(formula);
      setFormula(row, col, false, m_tmpStringParser, false, m_book.getGroup().getBasicLocaleInfo(536870912));
   }

   /**
    * Implements Cell.setLogical.
    */
   public void setLogical(int row, int col, boolean value) throws CellException {
      // Only the extended-anchor lock check (bit 8) runs here. The cell-format lock test (bit 1)
      // is not requested.
      checkLocked(row, col, row, col, (short) 8);
      if (prepareAnchors()) {
         CellEntry cl = newCellEntry();
         cl.m_value.setValue(value);
         // A true result means an anchor has taken the value, and no cell is written.
         if (processAnchorEntry(row, col, cl, true)) {
            return;
         }
      }

      SheetCell cell = newCell(row, col, false, true, true);
      cell.setValue(value);
   }

   public void setLotusEvaluation(boolean lotusEval) {
      // Calculation is reset only when the setting changes.
      if (m_bLotusEvaluation != lotusEval) {
         m_bLotusEvaluation = lotusEval;
         m_book.modified(true);
         resetCalculation();
      }
   }

   /**
    * Same as setNumber except does not perform anchor processing.
    */
   public void setNumberDirect(int row, int col, double value) {
      SheetCell cell = newCell(row, col, false, true, true);
      cell.setValue(value);
      // With precision as displayed, the stored value is rounded through the cell's number format.
      if (m_book.isPrecisionAsDisplayed()) {
         cell.m_format.m_valueFormat.setPrecisionAsDisplayed(getGroup(), cell);
      }
   }

   /**
    * Implements Cell.setNumber.
    */
   public void setNumber(int row, int col, double value) throws ShapeException, EditException, CellException {
      // Only the extended-anchor lock check (bit 8) runs here, as in setLogical.
      checkLocked(row, col, row, col, (short) 8);
      if (prepareAnchors()) {
         CellEntry cl = newCellEntry();
         cl.m_value.setValue(value);
         if (processAnchorEntry(row, col, cl, true)) {
            return;
         }
      }

      setNumberDirect(row, col, value);
   }

   /**
    * Determines whether to display rows outlined above or below
    * the detail rows.
    */
   public void setRowSummaryBeforeDetail(boolean above) {
      m_rowInfo.setSummaryBeforeDetail(above);
      invalidateAll(false, true);
   }

   /**
    * Implements Cell.setRowOutlineLevel.
    */
   public void setRowOutlineLevel(int row, int level, int size, boolean bHidden) throws CellException {
      // The book lock is released in finally, even when a step between prepareChange and
      // beginChange throws.
      m_book.getLock();

      try {
         prepareChange(true, false, row, 0);
         m_rowInfo.setOutlineLevel(row, level, size, bHidden);
         invalidateAll(false, true);
         beginChange(true, false, row, 0);
      }
      finally {
         m_book.releaseLock();
      }
   }

   /**
    * Implements Cell.setRowOutlineCollapsed.
    */
   public void setRowOutlineCollapsed(int row, boolean isCollapsed) throws CellException {
      // The row info is updated only when the collapsed state actually changes.
      if (getRowInfo(row).isCollapsed() != isCollapsed) {
         m_rowInfo.setCollapsed(row, isCollapsed);
      }
   }

   /**
    * Implements Cell.setRowText.
    */
   public void setRowText(int row, String text) throws CellException {
      cellNames.setText(row, text);
      // A null text removes the row's text, and the list is then shrunk.
      if (text == null) {
         cellNames.shrink();
      }
      invalidateRow(row, true, false);
   }

   /**
    * Validates a sheet name.  Throws NameException if the
    * given name is not a valid sheet name.
    */
   public static void checkInvalidSheetName(String newName) throws NameException {
      // A null name passes without an exception. Only non-null names are checked.
      if (newName != null) {
         boolean invalid = false;
         // Names must be 1 to 31 characters. The listed characters are rejected anywhere in the
         // name, and an apostrophe is rejected at either end.
         if (newName.length() < 1 || newName.length() > 31) {
           invalid = true;
         } else if (newName.indexOf(':') >= 0 ||
                    newName.indexOf('\\') >= 0 ||
                    newName.indexOf('/') >= 0 ||
                    newName.indexOf('?') >= 0 ||
                    newName.indexOf('*') >= 0 ||
                    newName.indexOf('[') >= 0 ||
                    newName.indexOf(']') >= 0 ||
                    newName.startsWith("'") || newName.endsWith("'")) {
            invalid = true;
         }
         if (invalid) {
            throw new NameException(NameException.eInvalidSheetName);
         }
      }
   }

   /**
    * Checks for duplicate sheet name.
    */
   private void checkDuplicateName(String newName) throws DuplicateNameErrors {
      int sheetCount = m_book.getSheetCount();
      while (sheetCount-- > 0) {
         Sheet sheet = m_book.getSheetImpl(sheetCount);
         // The sheet itself and sheets without a name are skipped, so renaming a sheet to its
         // current name does not fail.
         if (sheet != this && sheet.getName() != null) {
            if (sheet.isName(newName)) {
               throw new DuplicateNameErrors(DuplicateNameErrors.eDuplicateSheetName);
            }
         }
      }
   }

   private void validateSheetName(String newName) throws NameException, DuplicateNameErrors {
      checkInvalidSheetName(newName);
      checkDuplicateName(newName);
   }

   /**
    * Sets the user visible name of this sheet.  This method will
    * thrown an exception if the sheet name is not valid.  The
    * sheet name must not start with or end in a apostrophe.
    * The following characters are not allowed in sheet names:
    * :, \, /, ?, *, [, ]  The name should be 1 to 31 characters.
    */
   public void setName(String newName) throws CellException {
      // Validation comes first, so an invalid or duplicate name leaves the sheet unchanged.
      validateSheetName(newName);
      setNameInternal(newName, true, true);
   }

   /**
    * Sets the code name of this sheet.
    */
   public void setCodeName(String newCodeName) throws CellException {
      m_book.checkCodeName(newCodeName, this);
      codeName = newCodeName;
   }

   /**
    * Unlike setCodeName, this skips the book's code-name check.
    */
   public void setCodeNameDirect(String newCodeName) throws CellException {
      codeName = newCodeName;
   }

   /**
    * Set type of sheet.
    */
   public void setSheetType(short type) {
      m_eSheetType = type;
   }

   /**
    * Set text of cell.
    */
   public void setText(int row, int col, String text) throws ShapeException, EditException, CellException {
      // Only the extended-anchor lock check (bit 8) runs here, as in setLogical.
      checkLocked(row, col, row, col, (short) 8);
      // Text longer than 32767 characters is rejected with code 25. Null text is allowed.
      if (text != null && text.length() > 32767) {
         throw new CellException((short) 25);
      }
      if (prepareAnchors()) {
         CellEntry cl = newCellEntry();
         cl.m_value.setText(text);
         if (processAnchorEntry(row, col, cl, true)) {
            return;
         }
      }

      SheetCell cell = newCell(row, col, false, true, true);
      // Any previous value is removed before the text is stored.
      cell.clearValue();
      cell.setText(text);
   }

   /*
    * Sets the "Top Left Text" string of this sheet.
    */
   public void setTopLeftText(String topLeftText) {
      m_topLeftText = topLeftText;
      invalidateAll(false, false);
   }

   public void setHeadlessSheetViewInfo(SheetViewInfo viewInfo) {
      getHeadlessSheetViewInfo().copy(viewInfo);
      m_book.modified(false);
   }

   /*
    * Checks whether the specified cell is locked.
    * If the cell is not allocated by the sheet then
    * it searches up for the row format and then up for the col format.
    * @return true, if cell is locked for edit.
    */
   public boolean isCellLocked(int row, int col) {
      SheetCell cell = getCell(row, col);
      CellFormat2 prop;
      // A cell with no entry takes its lock from the row format when that format uses its own
      // locked and hidden settings, and from the column format otherwise.
      if (cell == null) {
         RowColInfo ri = getRowInfo(row);
         prop = ri.getFormat();
         if (!prop.isUseLockedAndHidden()) {
            ri = getColInfo(col);
            prop = ri.getFormat();
         }
      } else {
         prop = cell.getFormat();
      }
      return prop.isLocked();
   }

   /**
    * Verifies that the specified range may be changed.  Throws if a
    * locked cell, a partial array formula or a blocking anchor is hit.
    */
   public void checkLocked(int row1, int col1, int row2, int col2, short checks) throws CellException, EditException {
      // Each check is opt-in by a bit of checks: 1 tests cell locks unless isAllowed(268435456), 2
      // rejects partial array formulas only while recalculation is allowed, 4 checks anchors, 8,
      // 0x10 and 0x20 check extended anchors, and 0x4000 is passed on to them.
      int checkLocked = (checks & 1) != 0 && !isAllowed(268435456) ? 1 : 0;
      int checkArray = (checks & 2) != 0 && m_book.isRecalcAllowed() ? 1 : 0;
      boolean bAskGUI = (checks & 0x4000) != 0;

      if ((checkLocked | checkArray) != 0) {
         // When lock checking is on and isAllowed(536870912) is false, this throws before any cell
         // is looked at.
         if (checkLocked != 0 && !isAllowed(536870912)) {
            throw new CellException((short) 29, "Locked cells cannot be modified.");
         }

         int maxColPlus1 = col2;
         int row = row1;
         int lastRow = row2;
         // Only allocated rows are scanned here; rows after getRow2() are handled by the run-based
         // loop below.
         if (lastRow > getRow2()) {
            lastRow = getRow2();
         }
         for (; row <= lastRow; row++) {
            int col = col1;
            int maxCol2 = col2;
            CellArray rowHandler = m_rows.get(row);
            if (rowHandler != null) {
               if (maxCol2 > rowHandler.getCell2()) {
                  maxCol2 = rowHandler.getCell2();
               }
               for (; col <= maxCol2; col++) {
                  SheetCell cell = rowHandler.m_cells[col];
                  if (checkLocked != 0) {
                     CellFormat2 prop;
                     if (cell == null) {
                        prop = getRowInfo(row).getFormat();
                        if (!prop.isUseLockedAndHidden()) {
                           prop = getColInfo(col).getFormat();
                        }
                     } else {
                        prop = cell.getFormat();
                     }

                     if (prop.isLocked()) {
                        throw new CellException((short) 29, "Locked cells cannot be modified.");
                     }
                  }
                  if (cell != null && checkArray != 0 && cell.isArrayFormula()) {
                     Formula formula = cell.getFormula();
                     // An array formula that reaches outside the range would be edited only in
                     // part, so it is rejected.
                     if (formula.getArrayRow1() < row1 || formula.getArrayRow2() > row2 || formula.getArrayCol1() < col1 || formula.getArrayCol2() > col2) {
                        throw new EditException(EditException.ePartialArrayFormula);
                     }
                  }
               }
            }

            // "col" points to the first column after the allocated cells of this row.
            if (checkLocked != 0 && col <= col2) {
               CellFormat2 rowProp = getRowInfo(row).getFormat();
               if (rowProp.isUseLockedAndHidden()) {
                  if (rowProp.isLocked()) {
                     throw new CellException((short) 29, "Locked cells cannot be modified.");
                  }
               } else if (col <= maxColPlus1) {
                  int saveCol = maxColPlus1;
                  maxColPlus1 = col - 1;
                  do {
                     RowColInfo ci = getColInfo(col);
                     if (ci.getFormat().isLocked()) {
                        throw new CellException((short) 29, "Locked cells cannot be modified.");
                     }
                     // getLastRC() ends a run of columns that share one info, so each run is
                     // tested once. For example, one info covering columns 5 to 9 moves col from 5
                     // to 10.
                     col = ci.getLastRC() + 1;
                  } while (col <= saveCol);
               }
            }
         }

         // check remaining rows without allocated cells.
         if (checkLocked != 0) {
            RowColInfo ri;
            // Rows are walked by row-info runs rather than one at a time, which keeps a
            // whole-sheet range cheap to check.
            for (; row <= row2; row = ri.getLastRC() + 1) {
               ri = getRowInfo(row);
               if (ri.getFormat().isUseLockedAndHidden()) {
                  if (ri.getFormat().isLocked()) {
                     throw new CellException((short) 29, "Locked cells cannot be modified.");
                  }
               } else if (col1 <= maxColPlus1) {
                  RowColInfo ci;
                  for (int c = col1; c <= maxColPlus1; c = ci.getLastRC() + 1) {
                     ci = getColInfo(c);
                     if (ci.getFormat().isLocked()) {
                        throw new CellException((short) 29, "Locked cells cannot be modified.");
                     }
                  }
                  // Columns already checked are not walked again for the following rows.
                  maxColPlus1 = col1;
               }
            }
         }
      }

      // anchors.
      if ((checks & 4) != 0) {
         CellAnchor.Params p = CellAnchor.Params.getCheckLockedParams(this, row1, col1, row2, col2);
         SpatialIndex.Iterator it = m_anchors.getIterator(null, row1, col1, row2, col2);
         while (it.next()) {
            CellAnchor anchor = (CellAnchor)it.get();
            // Only anchors that straddle the range edge are asked to check a partial change.
            // Anchors fully inside the range are changed as a whole.
            if (!anchor.isContainedBy(row1, col1, row2, col2)) {
               anchor.checkPartialChange(p);
            }
         }
         it.release();
      }

      // extended anchors.
      if ((checks & 0x38) != 0) {
         int checkCellLocked = (checks & 8) != 0 ? 1 : 0;
         int checkNewArray = (checks & 0x10) != 0 ? 1 : 0;
         int checkMultiSheet = (checks & 0x20) != 0 ? 1 : 0;

         SpatialIndex.Iterator it = m_anchorsEx.getIterator(null, row1, col1, row2, col2);
         while (it.next()) {
            ExtendedAnchor xanchor = (ExtendedAnchor)it.get();
            if (checkCellLocked != 0) {
               xanchor.checkLocked(row1, col1, row2, col2, bAskGUI);
            }
            if (checkNewArray != 0) {
               xanchor.checkNewArrayFormula(row1, col1, row2, col2);
            }
            if (checkMultiSheet != 0) {
               xanchor.checkMultiSheetCellEdit(row1, col1, row2, col2);
            }
         }
         it.release();
      }
   }

   public void checkAllowed(int what) throws ShapeException {
      if (!isAllowed(what)) {
         throw new ShapeException(ShapeException.eSheetIsProtected);
      }
   }

   public void clear(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills) throws ShapeException, EditException, CellException {
      clearAndFinish(row1, col1, row2, col2, keepText, how, when, mergeFills, true, false, false);
   }

   /**
    * Begins clear operation but does not perform to allow
    * checking for locked cells, filters anchors, etc.
    */
   public void prepareForClear(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills) throws CellException, EditException {
      // Only the _Clear object is built here. The caller may run lock and anchor checks before
      // calling finishClear.
      beginClear(row1, col1, row2, col2, keepText, how, when, mergeFills, true, false, false);
   }

   /**
    * Prepare Clear operation.  Creates the _Clear object but does
    * not perform the clear.
    */
   private void beginClear(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills, boolean updateCalc, boolean clearNotes, boolean fromEdit) throws CellException, EditException {
      prepareEdit();

      m_clearInstance = new _Clear(row1, col1, row2, col2, keepText, how, when, mergeFills, updateCalc, clearNotes, fromEdit);
   }

   public void cleanupClear() {
      // Safe to call with no pending clear. Anchor hits are reset before the instance is dropped.
      if (m_clearInstance != null) {
         m_clearInstance.resetAnchorHits();
         m_clearInstance = null;
      }
   }

   /**
    * Implements Sheet.clear.
    */
   private void clearAndFinish(int row1, int col1, int row2, int col2, boolean keepText, short how, short when, boolean mergeFills, boolean updateCalc, boolean clearNotes, boolean fromEdit) throws CellException, EditException {
      beginClear(row1, col1, row2, col2, keepText, how, when, mergeFills, updateCalc, clearNotes, fromEdit);
      finishClear();
   }

   /*
    * Does 2nd half of clear.
    */
   public void finishClear() {
      m_clearInstance.performClear();
      cleanupClear();
   }

   /**
    * Updates the dependency graph tree and handles
    * links to updated range.
    */
   private void fixupCalcEngine(Book src, int oldRow1, int oldCol1, int oldRow2, int oldCol2, int rowOff, int colOff, Book dest, int newRow1, int newCol1, int newRow2, int newCol2, int update, int relToTopLeft, int copyFlags, boolean fixupLinks) {
      // Nothing is updated when the book has no calc engine or fixupLinks is false.
      if (m_book.getCalcEngine() != null && fixupLinks) {
         m_book.getCalcEngine().fixup(src, oldRow1, oldCol1, oldRow2, oldCol2, rowOff, colOff, dest, newRow1, newCol1, newRow2, newCol2, update, relToTopLeft, copyFlags);
      }
   }

   /**
    * Checks whether a merged cell range partly overlaps the given range.
    */
   public boolean hasIntersectingMergedCells(int row1, int col1, int row2, int col2) {
      CellAnchor anchor = m_anchors.getAnchorsLinkedList(CellAnchor.eMergedCell, row1, col1, row2, col2);
      while (anchor != null) {
         // Only merged ranges that overlap the given range without lying fully inside it count.
         if (!anchor.isContainedBy(row1, col1, row2, col2) && anchor.intersects(row1, col1, row2, col2)) {
            return true;
         }
         anchor = anchor.getNextHit();
      }
      return false;
   }

   /*
    * Prepare copy range operation.  The second half, after "checkLocked",
    * is run in finishCopyRange().
    */
   public void prepareForCopyRange(TAreaConst tani, Sheet sheet, TAreaConst tanto, Sheet sheet2, short copyFilters, boolean bTrans, short pasteType, boolean guiOperation, boolean unused, boolean includeNames) throws CellException, EditException, CopyPasteException {
      prepareEdit();
      m_copyInstance = new _CopyRange(tani, sheet, tanto, sheet2, copyFilters, bTrans, pasteType, guiOperation, unused, includeNames);
   }

   public void cleanupCopyRange() {
      // Safe to call with no pending copy. Hits are released before the instance is dropped.
      if (m_copyInstance != null) {
         m_copyInstance.releaseHits();
         m_copyInstance = null;
      }
   }

   public void copyRange(TAreaConst tani, Sheet sheet, TAreaConst tanto, Sheet sheet2, short copyFilters, boolean bTrans, short pasteType, boolean guiOperation) throws CellException {
      copyRange(tani, sheet, tanto, sheet2, copyFilters, bTrans, pasteType, guiOperation, false);
   }

   /**
    * Copies the contents of the given range to the receiver
    * beginning at the upper left corner of the given dest.
    */
   public void copyRange(TAreaConst src, Sheet srcSheet, TAreaConst dest, Sheet destSheet, short copyFlags, boolean transposed, short pasteFlags, boolean guiOperation, boolean unused) throws CellException, EditException, FormulaParseException, CopyPasteException {
      prepareForCopyRange(src, srcSheet, dest, destSheet, copyFlags, transposed, pasteFlags, guiOperation, unused, false);
      finishCopyRange();
   }

   public void copyRange(TAreaConst src, Sheet srcSheet, TAreaConst dest, Sheet destSheet, short copyFlags, boolean transposed, short pasteFlags, boolean guiOperation, boolean unused, boolean includeNames) throws CellException {
      prepareForCopyRange(src, srcSheet, dest, destSheet, copyFlags, transposed, pasteFlags, guiOperation, unused, includeNames);
      finishCopyRange();
   }

   /*
    * Performs the second half of copy after lock checking.
    */
   public void finishCopyRange() throws ShapeException, EditException, FormulaParseException, CopyPasteException {
      m_copyInstance.performCopy();
      cleanupCopyRange();
   }

   /**
    * Returns and allocates (if needed) an object containing column
    * and format information.
    */
   public RowColInfo getColInfo(int col) {
      return m_colInfo.getInfo(col);
   }

   /**
    * Returns and allocates (if needed) an object containing row
    * and format information.
    */
   public RowColInfo getRowInfo(int row) {
      return m_rowInfo.getInfo(row);
   }

   /**
    * Returns the cell's format, or a temporary format when there is no cell.
    */
   public CellFormat2 getTmpFormat(SheetCell cellDefn, int row, int col, int numFormat) {
      if (cellDefn == null) {
         return getTmpFormat(row, col, numFormat);
      } else {
         // The cell's own format object is returned, not a temporary one.
         return cellDefn.m_format;
      }
   }

   @Override
   public void clear() {
      releaseReferences(false);
   }

   @Override
   protected com.mirafen.util.Copyable newInstanceEx(com.mirafen.util.ComputeContext context) {
      return new Sheet(this, context);
   }

   /**
    * Compares two rows or columns by the current sort keys.
    */
   public int compare(int row1, int row2) {
      int result = 0;
      int i,j;
      int index1 = row1;
      int index2 = row2;

      // More than one sort key takes three comparison passes.
      int passes = (m_sortKeyCount <= 1) ? 1 : 3;
      for (j = 0; j < passes; j++) {
         for (i = 0; i < m_sortKeyCount; i++) {
            int sortBy = m_sortKeys[i];
            if (sortBy < 0) {
               sortBy = -sortBy;
            }

            SheetCell cell1;
            SheetCell cell2;
            if (dirtyFlag) {
               // Keys are 1-based offsets from the sorted area. A key of -2 with dirtyFlag set and
               // an area starting at column 3 compares column 4 in descending order.
               int col = dirtyArea.getCol1() + sortBy - 1;
               cell1 = getCell(index1, col);
               cell2 = getCell(index2, col);
            } else {
               int row = dirtyArea.getRow1() + sortBy - 1;
               cell1 = getCell(row, index1);
               cell2 = getCell(row, index2);
            }
            if (cell1 != null && !cell1.isEmpty()) {
               if (cell2 == null || cell2.isEmpty()) {
                  // An empty cell always sorts after a filled one. This return comes before the
                  // sign flip, so descending keys keep empty cells last too.
                  return -1;
               }
               if (passes <= 1) {
                  result = cell1.compare(m_book.getGroup(), cell2, true, true);
               } else {
                  result = cell1.multiPassCompare(j, m_book.getGroup(), cell2, true, true);
               }
            } else {
               if (cell2 != null && !cell2.isEmpty()) {
                  return 1;
               }
               result = 0;
            }
            if (result != 0) {
               if (m_sortKeys[i] < 0) {
                  result = -result;
               }
               break;
            }
         }
         if (result != 0) {
            break;
         }
      }
      if (result == 0) {
         // Equal rows keep their original order, which makes the sort stable.
         result = index1 - index2; // use index order.
      }
      return result;
   }

   /**
    * Copies the given view info to the other view infos of this sheet.
    */
   public void propagateViewInfo(SheetViewInfo viewInfo) {
      CopyInfo copyInfo = new CopyInfo();
      applyViewInfo(viewInfo, copyInfo);
   }

   void applyViewInfo(SheetViewInfo viewInfo, CopyInfo copyInfo) {
      Sheet newOwner = viewInfo.getSheet();
      // A view info owned by another sheet needs this sheet mapped to its owner so that references
      // are copied across.
      if (newOwner != this) {
         copyInfo.mapSheet(this, newOwner);
      }

      int i = m_viewInfos.getViewInfoCount();
      while (i-- > 0) {
         SheetViewInfo vi = m_viewInfos.getViewInfo2(i);
         // The source view info is skipped. Every other view info is copied from it within its own
         // iteration.
         if (vi != viewInfo) {
            copyInfo.beginIteration();
            vi.copy(viewInfo, copyInfo);
            copyInfo.endIteration();
         }
      }
   }
}
