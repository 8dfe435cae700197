/*
 * Static helpers run the copy, cut and paste actions of a spreadsheet view. Copy and cut take the
 * selection of the active view, skip it if any cell has a drop-down, and record it in a ViewBuffer
 * along with whether it was a copy. A later paste reads that buffer back. It rejects locked
 * targets on protected sheets, oversized data and targets that do not fit. Otherwise it copies the
 * cells to the active cell, and after a cut it clears the source and checks the pasted formulas
 * for circular references. The private constructor keeps the class from being instantiated.
 */
package com.mirafen.util;

import app.formula.CircularRefFinder;
import app.formula.FormulaCell;

import com.google.common.collect.Range;
import com.mirafen.CellException;
import com.mirafen.CellFormat;
import com.mirafen.DataValidation;
import com.mirafen.RangeRef;
import com.mirafen.View;
import com.mirafen.designer.LocalDesignerInfo;
import com.mirafen.designer.LocalDesignerInfo.MessageIndex;
import com.mirafen.mvc.UndoableEdit;
import com.mirafen.spreadsheet.Controller;
import com.mirafen.ss.Helpers;
import com.mirafen.ss.SSView;
import com.mirafen.ss.Sheet;
import com.mirafen.spreadsheet.UndoableGlobalEdit;

import java.awt.Component;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class ViewUtility {
	private static final Logger LOG = Logger.getLogger(ViewUtility.class);
	/**
	 * Compared with the character length of the buffered clipboard value.
	 */
	private static final int MAX_CLIPBOARD_DATA_LENGTH = 35000;
	/**
	 * Compared with the byte length of the view serialized by writeToBlob.
	 */
	private static final int MAX_SS_TEXT_LENGTH = 350000;
	/**
	 * Text written into a pasted cell whose formula turns out to be part of a circular reference.
	 */
	private static final String INVALID_REFERENCE = "#REF!";
	private static final Pattern PATTERN = Pattern.compile("[$]?[a-zA-Z]+[$]?[\\d]+");

	/**
	 * Returns true when the source range fits between the active cell and the view's last row and
	 * column. Example: source columns 2..4 is 3 wide; with maxCol 10 and activeCol 9 only 2
	 * columns remain, so the result is false. A null range needs 0 cells and always fits.
	 */
	public static boolean isAvailableToPaste(View currentView, RangeRef prevRange) {
		int prevTotalCols = 0;
		int prevTotalRows = 0;
		int availableCols = 0;
		int availableRows = 0;
		boolean paste = true;
		if (prevRange != null) {
			prevTotalCols = prevRange.getCol2() + 1 - prevRange.getCol1();
			prevTotalRows = prevRange.getRow2() + 1 - prevRange.getRow1();
		}
		// If the view lookup throws, the available counts stay 0, so any non-null range is
		// reported as not fitting.
		try {
			availableCols = 1 + currentView.getMaxCol() - currentView.getActiveCol();
			availableRows = 1 + currentView.getMaxRow() - currentView.getActiveRow();
		} catch (Exception ce) {
			LOG.error("Spreadsheet check is available to paste failed. " + ce.getMessage());
		}
		if (availableCols < prevTotalCols || availableRows < prevTotalRows) {
			paste = false;
		}
		return paste;
	}

	/**
	 * Returns an empty string when the clipboard holds no text flavor or reading it fails.
	 */
	public static String getClipboardContents(View view) {
		String result = "";
		Clipboard clipboard = View.getClipboard();
		Transferable contents = clipboard.getContents(null);
		boolean hasTransferableText = (contents != null) && contents.isDataFlavorSupported(DataFlavor.stringFlavor);
		if (hasTransferableText) {
			try {
				result = (String) contents.getTransferData(DataFlavor.stringFlavor);
			} catch (UnsupportedFlavorException | IOException ex) {
				LOG.error("Get clipboard contents failed. " + ex.getMessage());
			}
		}
		return result;
	}

	public static void setClipboardContents(String value, View view) {
		Clipboard clipboard = View.getClipboard();
		StringSelection selection = new StringSelection(value);
		clipboard.setContents(selection, selection);
		View.setClipboard(clipboard);
	}

	/**
	 * Copies the source range from the buffered previous view so its top-left lands on the
	 * target's active cell. Example: source rows 3..5 with active row 10 fill rows 10..12. Each
	 * target cell is then unlocked. When isCopy is false (a cut), the source formulas are put back
	 * on the target and every target cell is checked for circular references.
	 */
	public static void copyCellData(RangeRef selectedRef, View targetView, Short option, boolean isCopy) {
		int col1 = selectedRef.getCol1();
		int col2 = selectedRef.getCol2();
		int row1 = selectedRef.getRow1();
		int row2 = selectedRef.getRow2();

		int activeRow = targetView.getActiveRow();
		int activeCol = targetView.getActiveCol();
		View prevView = ViewBuffer.getInstance().getPreviousView();

		String[][] formulas;
		formulas = new String[row2 - row1 + 1][col2 - col1 + 1];

		try {
			// On a cut, remember the source formulas so they can be set on the target cells afterwards.
			if (!isCopy) {
				for (int rowCnt = 0; rowCnt < row2 - row1 + 1; rowCnt++) {
					for (int colCnt = 0; colCnt < col2 - col1 + 1; colCnt++) {
						String entry = prevView.getEntry(row1 + rowCnt, col1 + colCnt);
						if (entry.startsWith("=")) {
							formulas[rowCnt][colCnt] = entry;
						}
					}
				}
			}
			targetView.copyRange(activeRow, activeCol, activeRow + (row2 - row1), activeCol + (col2 - col1), prevView, row1, col1, row2,
					col2, option);
		} catch (CellException e) {
			LOG.error("Error when copying cell data. Message is: " + e.getMessage());
		}

		// The loop bound equals activeRow + (row2 - row1) inclusive, and rowCnt and colCnt index
		// the formulas array captured from the source.
		for (int row = activeRow, rowCnt = 0; row < row2 + activeRow + 1 - row1; row++, rowCnt++) {
			for (int col = activeCol, colCnt = 0; col < col2 + activeCol + 1 - col1; col++, colCnt++) {
				try {
					// This add formula to the cell
					if (!isCopy) {
						String entry = formulas[rowCnt][colCnt];
						if (entry != null && entry.startsWith("=")) {
							// The leading "=" is stripped because setFormula is given the formula
							// body only.
							String entryValue = entry.substring(1);
							targetView.setFormula(row, col, entryValue);
						}
					}
					CellFormat targetCellFormat = targetView.getCellFormat(row, col, row, col);
					if (targetCellFormat.isLocked()) {
						targetCellFormat.setLocked(false);
						targetView.setCellFormat(targetCellFormat, row, col, row, col);
					} 
				} catch (CellException ex) {
					LOG.error("Set selected spreadsheet cell formats failed. " + ex.getMessage());
				}
			}
		}
		// The circular-reference check runs only after every target cell has its formula, so
		// references between pasted cells are already in place.
		if (!isCopy) {
			for (int row = activeRow; row < row2 + activeRow + 1 - row1; row++) {
				for (int col = activeCol; col < col2 + activeCol + 1 - col1; col++) {
					try {
						validateCellForCircularReference(targetView, row, col);
					} catch (Exception e) {
						LOG.info(e.getMessage());
					}

				}
			}
		}
	}

	/**
	 * Only an existing formula cell is checked. The finder's results are copied into a new map
	 * before finder.clear() is called, and the log is built from that copy. If any cycle is found,
	 * its cells are logged and the cell's text is replaced with INVALID_REFERENCE.
	 */
	private static void validateCellForCircularReference(View targetView, int row, int col)
			throws com.mirafen.CellException {
		Sheet selectedSheet = targetView.getSelSheet();
		HashMap circularReferencesViolations = null;
		if (selectedSheet.getCell(row, col) != null) {
			if (selectedSheet.getCell(row, col).isFormula()) {
				// Find circular references among the entered cells.
				FormulaCell formulaCell = (FormulaCell) selectedSheet.getCell(row, col);
				CircularRefFinder finder = new CircularRefFinder(selectedSheet);
				finder.startFind(formulaCell, row, col);
				circularReferencesViolations = new HashMap();
				circularReferencesViolations.putAll(finder.getCircular());
				finder.clear();
			}
		}

		if (circularReferencesViolations != null) {
			if (!circularReferencesViolations.isEmpty()) {
				String logMessage = "Circular reference found at:";
				Iterator mapIterator = circularReferencesViolations.entrySet().iterator();
				while (mapIterator.hasNext()) {
					Map.Entry mapEntry = (Map.Entry) mapIterator.next();
					FormulaCell cellInfoKey = (FormulaCell) mapEntry.getKey();
					FormulaCell cellInfoValue = (FormulaCell) mapEntry.getValue();
					logMessage += " " + Helpers.formatRCNr(cellInfoKey.m_iRow, cellInfoKey.m_iCol, false);
					// When key and value are different cells, the entry is logged as a pair
					// together with the checked cell's text; otherwise only one cell is logged.
					if (!cellInfoKey.equals(cellInfoValue)) {
						logMessage += "-" + Helpers.formatRCNr(cellInfoValue.m_iRow, cellInfoValue.m_iCol, false) + " - "
								+ targetView.getText(row, col);
					}

				}

				LOG.info(logMessage);
				targetView.setText(row, col, INVALID_REFERENCE);
			}
		}
	}

	 /**
	  * True only for a cell whose validation has type 3; a cell with no validation gives false.
	  */
	 protected static boolean isDropDownCell(View view, int row, int col) {
	        DataValidation dataVal = view.getValidation(row, col);
	        if (dataVal != null) {
	            if (dataVal.getType() == 3) {
	                return true;
	            }
	        }
	        return false;
	    }
	 
	 /**
	  * A CellException while reading the format is logged and the cell counts as unlocked.
	  */
	 private static boolean isLockedCell(View view, int row, int col){
	     try {
			CellFormat cellFormat = view.getCellFormat(row, col, row, col);
		    if (!cellFormat.isLocked()){
		    	return false;
		    }
		 } catch (CellException e) {
			LOG.error("Checking to see if the cell is locked threw exception: "+e.getMessage());
			return false;
		 }
	     return true;
	 }
	 
	/**
	 * Scans the range clipped to the view's last row and column, so a selection reaching past them
	 * is only scanned up to those bounds. It returns true if any scanned cell has a drop-down.
	 */
	public static boolean containDropDownRangeRef(View view, RangeRef rangeRef) {
		boolean contain = false;
		int row1 = rangeRef.getRow1();
		int row2 = Math.min(rangeRef.getRow2(), view.getMaxRow());

		int col1 = rangeRef.getCol1();
		int col2 = Math.min(rangeRef.getCol2(), view.getMaxCol());

		int rows = row2 - row1;
		int columns = col2 - col1;

		for (int row = row1; row < row1 + rows + 1; row++) {
			for (int col = col1; col < col1 + columns + 1; col++) {
				if (isDropDownCell(view, row, col)) {
					contain = true;
					LOG.warn("Source Cell contains drop down.");
					// The break leaves only the inner loop; later rows are still scanned, but the
					// result stays true.
					break;
				}
			}
		}
		return contain;
	}

	/**
	 * Scans the paste target rather than the source: the source range's size placed at the active
	 * cell.
	 */
	public static boolean checkPrepareCopyRangeRefContainDropDown(View view, RangeRef prevRangeRef) {
		boolean contain = false;
		int row1 = prevRangeRef.getRow1();
		int row2 = prevRangeRef.getRow2();

		int col1 = prevRangeRef.getCol1();
		int col2 = prevRangeRef.getCol2();

		int activeRow = view.getActiveRow();
		int activeCol = view.getActiveCol();
		
		for (int row = activeRow; row < row2 + activeRow + 1 - row1; row++) {
			for (int col = activeCol; col < col2 + activeCol + 1 - col1; col++) {
				if (isDropDownCell(view, row, col)) {
					contain = true;
					LOG.warn("Target Cell contains drop down.");
					break;
				}
			}
		}
		return contain;
	}
	
	/**
	 * Like the drop-down check, this scans the paste target at the active cell using the source's
	 * size, and looks for locked cells instead.
	 */
	public static boolean checkPrepareCopyRangeRefContainLockedCells(View view, RangeRef prevRangeRef) {
		boolean contain = false;
		int row1 = prevRangeRef.getRow1();
		int row2 = prevRangeRef.getRow2();

		int col1 = prevRangeRef.getCol1();
		int col2 = prevRangeRef.getCol2();

		int activeRow = view.getActiveRow();
		int activeCol = view.getActiveCol();
		
		for (int row = activeRow; row < row2 + activeRow + 1 - row1; row++) {
			for (int col = activeCol; col < col2 + activeCol + 1 - col1; col++) {
				if (isLockedCell(view, row, col)) {
					contain = true;
					LOG.warn("Target Cell contains locked cell.");
					break;
				}
			}
		}
		return contain;
	}
	
	/**
	 * Scans rows 0..maxRow-1 and columns 0..maxCol-1 and stops at the first unlocked cell. It
	 * returns false if either bound is 0.
	 */
	public static boolean viewContainsUnlockedCells(View view, int maxRow, int maxCol){	
		for (int row = 0; row < maxRow; row++){
			for (int col = 0; col< maxCol; col++){
				boolean cellIsLocked = isLockedCell(view, row, col);
				if (!cellIsLocked){
					return true;
					}
				}
			}
		return false;
	}

	/**
	 * Same scan as viewContainsUnlockedCells, but stops at the first locked cell.
	 */
	public static boolean viewContainsLockedCells(View view, int maxRow, int maxCol){	
		for (int row = 0; row < maxRow; row++){
			for (int col = 0; col< maxCol; col++){
				boolean cellIsLocked = isLockedCell(view, row, col);
				if (cellIsLocked){
					return true;
					}
				}
			}
		return false;
	}
	
	/**
	 * Uses the focused component when it is a View and the given view does not hold focus;
	 * otherwise the given view is used.
	 */
	public static View getActiveView(View view, Component currentFocus) {
		View activeView = null;
		if (!view.isFocusOwner() && currentFocus instanceof View) {
			activeView = (View) currentFocus;
		} else {
			activeView = view;
		}
		return activeView;
	}

	/**
	 * Fires an undoable edit only when the controller asks for one. Callers run this before cells
	 * change.
	 */
	private static void addUndoableEdit(View view) throws CellException {
		Controller controller = (Controller) view.getController();
		if (controller.wantsUndoableEdit()) {
			controller.fireUndoableEdit(getUndoableEdit(view));
		}
	}
	
	private static UndoableEdit getUndoableEdit(View view) throws CellException {
	    return new UndoableGlobalEdit((SSView) view.getController().getView(), "");
	}

	/**
	 * Returns an empty string when both limits hold. The clipboard length is checked first, so
	 * when both are exceeded only the clipboard message is returned.
	 */
	public static String checkSizeLimit(ViewBuffer viewBuffer, View activeView) {
		String result = "";
		if (viewBuffer.getActualClipboardValue().length() > MAX_CLIPBOARD_DATA_LENGTH) {
			result = LocalDesignerInfo.getStringUsingEnum(MessageIndex.CLIPBOARD_DATA_SIZE_ERROR);
		} else if (ViewUtility.getSpreadsheetDataSize(activeView) > MAX_SS_TEXT_LENGTH) {
			result = LocalDesignerInfo.getStringUsingEnum(MessageIndex.FILE_SIZE_ERROR);
		}
		return result;
	}
	
	public static void enhancePaste(ViewBuffer viewBuffer, View view, Component currentFocus) {
		// Pastes with option 7, the same value the clear calls below pass.
		enhancePaste(viewBuffer, view, currentFocus, (short) 7);
	}
	
	/**
	 * Each failure path either returns early or shows a message box and stops, so cells change
	 * only after all checks pass. The source range is then either copied again (copy) or cleared
	 * and unlocked (cut).
	 */
	public static void enhancePaste(ViewBuffer viewBuffer, View view, Component currentFocus, short option) {
		try {
			View prevView = viewBuffer.getPreviousView();
			RangeRef prevRangeRef = viewBuffer.getPreviousRangeRef();
			if (prevView == null || prevRangeRef == null) {
				LOG.info("Pasting action will be ignored because previous selection might contain drop down, or no previous selection.");
				return;
			}
			View actionView = getActiveView(view, currentFocus);
			Sheet selSheet = actionView.getSelSheet();
			Sheet preSheet = prevView.getSelSheet();
			

			boolean containDropDown = false;
			// Locked cells block a paste only on a protected sheet; on an unprotected sheet this
			// check is skipped.
			if (selSheet.isProtected()) {
				containDropDown = checkPrepareCopyRangeRefContainLockedCells(actionView, prevRangeRef);
				if (containDropDown) {
					LOG.warn("Cannot paste to locked cells.");
					//Only reached when the sheet is protected and the target range contains a locked cell.
					String message = LocalDesignerInfo.getString((short) 7);
					actionView.messageBox(message, null, (short) 1);
					return;
				}
			}

			String errorMessage = ViewUtility.checkSizeLimit(viewBuffer, actionView);
			if (!errorMessage.isEmpty()) {
				// The buffer is cleared, so the oversized data cannot be pasted again.
				viewBuffer.clearBuffer();
				LOG.error(errorMessage);
				actionView.messageBox(errorMessage, null, (short) 1);
			} else {
				// The undo edit is recorded on the target before copyCellData writes to it.
				addUndoableEdit(actionView);
				containDropDown = checkPrepareCopyRangeRefContainDropDown(actionView, prevRangeRef);
				
				if (preSheet.canEditPaste() && !containDropDown) {
					if (ViewUtility.isAvailableToPaste(actionView, prevRangeRef)) {
						copyCellData(prevRangeRef, actionView, option, viewBuffer.isCopiedClipboard());
						// After a copy, the source range is copied again on the previous sheet.
						if (viewBuffer.isCopiedClipboard()) {
							preSheet.editCopy(prevRangeRef.getRow1(), prevRangeRef.getCol1(), prevRangeRef.getRow2(),
									prevRangeRef.getCol2());
						} else {
							// A cut also records an undo edit on the source view before that view
							// is cleared.
							addUndoableEdit(prevView);
							// With separate views the whole source range is cleared. With the same
							// view, source cells that overlap the freshly pasted target must be
							// kept.
							if ((!actionView.equals(prevView))) {
								preSheet.clearRange(prevRangeRef.getRow1(), prevRangeRef.getCol1(),
										prevRangeRef.getRow2(), prevRangeRef.getCol2(), (short) 7);
							} else {
								clearCutCellsInSingleView(prevRangeRef, prevView);
							}
							
							//Unlock the cut source cells.
							CellFormat targetCellFormat = prevView.getCellFormat(prevRangeRef.getRow1(), prevRangeRef.getCol1(), prevRangeRef.getRow2(), prevRangeRef.getCol2());
							if (targetCellFormat.isLocked()) {
								targetCellFormat.setLocked(false);
								prevView.setCellFormat(targetCellFormat, prevRangeRef.getRow1(), prevRangeRef.getCol1(), prevRangeRef.getRow2(), prevRangeRef.getCol2());
							} 
						}
						LOG.info("Paste action was taken.");
					} else {
						String msg = LocalDesignerInfo.getStringUsingEnum(MessageIndex.PASTING_ERROR);
						actionView.messageBox(msg, null, (short) 1);
					}
				} else {
					// The buffer is kept when the target holds a drop-down and cleared when the
					// source sheet refuses the paste.
					if (!containDropDown) {
						viewBuffer.clearBuffer();
					}
				}
			}
		} catch (CellException ex) {
			LOG.error("Spreadsheet enhance paste failed. " + ex.getMessage());
		}
	}

	/**
	 * Clears a cut source in the same view it was pasted into. When the source and target
	 * rectangles overlap on both axes, only source cells outside the target are cleared. Example:
	 * source rows 2..4 pasted at row 3 covers rows 3..5, so with matching columns only row 2 is
	 * cleared. With no overlap, the whole source range is cleared on the sheet.
	 */
	static void clearCutCellsInSingleView(RangeRef sourceCellsRef, View view) throws CellException {
		int col1 = sourceCellsRef.getCol1();
		int col2 = sourceCellsRef.getCol2();
		int row1 = sourceCellsRef.getRow1();
		int row2 = sourceCellsRef.getRow2();
		int activeRow = view.getActiveRow();
		int activeCol = view.getActiveCol();

		final int activeRowPlus = activeRow + (row2 - row1);
		final int activeColPlus = activeCol + (col2 - col1);

		Range<Integer> rowRange = Range.closed(row1, row2);
		Range<Integer> colRange = Range.closed(col1, col2);
		Range<Integer> targetRowRange = Range.closed(activeRow, activeRowPlus);
		Range<Integer> targetColRange = Range.closed(activeCol, activeColPlus);

		// Closed ranges that merely touch also count as connected, and in that case the per-cell
		// loop clears the whole source.
		if (rowRange.isConnected(targetRowRange) && colRange.isConnected(targetColRange)) {
			for (int row = row1; row <= row2; row++) {
				for (int col = col1; col <= col2; col++) {
					if (!targetRowRange.contains(row) || !targetColRange.contains(col)) {
						view.clearRange(row, col, row, col, (short) 7);
					}
				}
			}
		} else {
			Sheet selSheet = view.getSelSheet();
			selSheet.clearRange(sourceCellsRef.getRow1(), sourceCellsRef.getCol1(), sourceCellsRef.getRow2(),
					sourceCellsRef.getCol2(), (short) 7);
		}
	}

	/**
	 * Does nothing if the selection holds a drop-down. Otherwise it marks the buffer as a copy and
	 * then stores the view. A later paste relies on that flag to leave the source in place.
	 */
	public static void enhanceCopy(ViewBuffer viewBuffer, View view, Component currentFocus) {
		try {
			View actionView = getActiveView(view, currentFocus);

			boolean containDropDown = containDropDownRangeRef(actionView, actionView.getSelection());
			if (containDropDown) {
				return;
			}
			viewBuffer.setCopiedClipboard(true);
			actionView.editCopy();
			viewBuffer.setCopiedBuffers(actionView);

			LOG.info("Copy action was taken.");
		} catch (CellException ce) {
			LOG.error("Spreadsheet enhance copy failed. " + ce.getMessage());
		}
	}

	/**
	 * Does nothing if the selection holds a drop-down. The undo edit is fired before editCut
	 * changes the cells. The flag is set to false, so the next paste clears the source.
	 */
	public static void enhanceCut(ViewBuffer viewBuffer, View view, Component currentFocus) {
		try {
			View actionView = getActiveView(view, currentFocus);

			boolean containDropDown = containDropDownRangeRef(actionView, actionView.getSelection());
			if (containDropDown) {
				return;
			}
			addUndoableEdit(actionView);

			if (actionView != null) {
				actionView.editCut();
				viewBuffer.setCopiedClipboard(false);
				viewBuffer.setCopiedBuffers(actionView);
				LOG.info("Cut action was taken.");
			}
		} catch (CellException ce) {
			LOG.error("Spreadsheet enhanced cut failed. " + ce.getMessage());
		}
	}

	/**
	 * endEdit is called before serializing so the cell being edited is included. A failure gives
	 * 0, which passes the size limit in checkSizeLimit.
	 */
	public static int getSpreadsheetDataSize(View currentView) {
		byte[] result = null;
		try {
			currentView.endEdit();
			result = currentView.writeToBlob();
		} catch (Exception e) {
			LOG.error("Get spreadsheet data size failed. " + e.getMessage());
		}

		return result != null ? result.length : 0;
	}

	private ViewUtility() {
	}
}
