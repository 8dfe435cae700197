package com.mirafen.spreadsheet;

import com.mirafen.paint.CellPoint;
import com.mirafen.ss.BookViewInfo;
import com.mirafen.ss.FormulaContext;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetView;
import com.mirafen.ss.WorkbookView;
import com.mirafen.paint.Palette;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.LoadContext;
import com.mirafen.util.UndoContext;

/**
 * SheetViewInfo class stores the view settings of a sheet.
 *
 * @see BookViewInfo
 */

public final class SheetViewInfo extends com.mirafen.ss.SheetViewInfo implements com.mirafen.util.ViewSettings, Cloneable {

	/** The selection of each pane. */
	final private Selection     selections[];

	/** The extent of the split panes. */
	final private CellPoint     split;

	/** The bookViewInfo this sheet is contained in. */
	final private BookViewInfo  bookViewInfo;

	/** The sheet this view belongs to. */
	final private transient Sheet sheet;

	/** Number of nested begins for modified (). */
	private int         nestDepth = 0;

	/** True if modified () has been called between beginNoNotify () and endNoNotify () calls. */
	private boolean     notifyPending = false;

	/** The accumulated modification flags between beginNoNotify () and endNoNotify () calls. */
	private int         pendingFlags = 0;

	/** True while init () is running. */
	private boolean     initializing = false;

	/**
	 * The handle is bound to this object and is what fromAPI unwraps.
	 */
	final private SheetView api = new API ();
	
	/** The bookView serial number of this sheet. */
	private int         serialNumber;

	/** True if the sheet is selected in the book view. */
	private boolean     selected;

	/** The first fixed column and the number of fixed columns. */
	private int         fixedCol1, fixedCols;

	/** The first fixed row and the number of fixed rows. */
	private int         fixedRow1, fixedRows;

	/** True if the fixed rows and columns have to be recalculated. */
	private boolean       fixedDirty;

	private boolean     frozen, frozenWithoutSplit;

	/** The left column in the right pane. */
	private int         rightPaneLeftCol;

	/** The top row in the bottom pane. */
	private int         lowerPaneTopRow;

	/** Chart sheet horizontal position (-1 for inactive). */
	private int         chartSheetHPos;

	/** Chart sheet vertical position (-1 for inactive). */
	private int         chartSheetVPos;

	/** Flags of allowed user actions. */
	private boolean     allowArrows, allowAutoFill, allowCellTextDlg, allowDelete, allowEditHeaders;

	private boolean     allowFillRange, allowFormulas, allowInCellEditing, allowLockedCellsErrMsg;

	private boolean     allowMoveRange, allowObjectSelections, allowResize;

	private boolean     allowSelections, allowTabs, rightToLeft, enterMovesDown, rowMode, showColHeading;

	/** Display flags. */
	private boolean     showFormulas, showGridLines, showOutlines, showRowHeading, showZeroValues, useDefaultHdrRGB;

	/** The horizontal scrollbar state. */
	private short       showHScrollbar;

	/** The selection display state and the vertical scrollbar state. */
	private short       showSelections, showVScrollbar;

	/** The palette index of the back color. */
	private int         backColor;

	/** The palette index of the extra color. */
	private int         extraColor;

	/** The left column of the left pane. */
	private int         leftCol;

	/** The maximum column in the spreadsheet. */
	private int         maxCol;

	/** The maximum row in the spreadsheet. */
	private int         maxRow;

	/** The minimum column in the spreadsheet. */
	private int         minCol;

	/** The minimum row in the spreadsheet. */
	private int         minRow;

	/** The scale of the sheet as an integer percentage. */
	private short       scale;

	/** The top row of the upper pane. */
	private int         topRow;

	/** The index of the currently active pane (not applicable in frozen panes). */
	private int        pane;

	/**
	 * Constructs the SheetViewInfo class object.
	 *
	 * @param sheet The sheet to construct the SheetViewInfo object from.
	 * @param bookViewInfo The bookViewInfo this SheetViewInfo is contained in.
	 */
	SheetViewInfo (Sheet sheet, BookViewInfo bookViewInfo) {
		super (sheet, bookViewInfo, bookViewInfo.getSerialNumber ());

		// Notifications stay blocked while the fields are first filled. endNoNotify (false) then
		// discards the pending one, so construction never reaches the listener.
		beginNoNotify ();

		this.sheet = sheet;
		selections = new Selection[4];

		for (int i=0; i<4; i++) {

			selections[i] = new Selection (this);
		}
		split = new CellPoint ();

		// bookViewInfo must be assigned before init (), because getActiveSheetIfSingle reads it.
		this.bookViewInfo = bookViewInfo;
		serialNumber = this.bookViewInfo.getSerialNumber ();
	    init ();
        endNoNotify (false);
	}

	protected SheetViewInfo (SheetViewInfo src, UndoContext ctx)
	{
		super (src, ctx);
		ctx.addDstCopy (src, this);
		selections = new Selection[4];
		split = new CellPoint ();
		
		sheet = (Sheet) src.sheet.getDstCopy (ctx);
		
		this.bookViewInfo = src.bookViewInfo.getDstCopy (ctx);
		// An undo copy keeps the original serial number. Any other copy takes the serial number of
		// the destination book view.
		if (ctx.isUndo ()) {
			serialNumber = src.serialNumber;
		}
		else {
			serialNumber = this.bookViewInfo.getSerialNumber ();
		}
	}
	
	public Copyable newInstance (ComputeContext ctx)
	{
		return new SheetViewInfo (this, StrategyCopyContext.of (ctx));
	}
	
	public void copy (CopySource src, ComputeContext ctx)
	{
		SheetViewInfo info = (SheetViewInfo) src;
		
		// The copy is made with notifications blocked and the pending one discarded, so restoring
		// state sends no modified call.
		beginNoNotify ();
	
		selected = info.selected;
		ArrayUtil.copy (info.selections, selections, ctx);
		split.copy (info.split, StrategyCopyContext.of (ctx));
		allowArrows = info.allowArrows;
		allowAutoFill = info.allowAutoFill;
		allowCellTextDlg = info.allowCellTextDlg;
		allowDelete = info.allowDelete;
		allowEditHeaders = info.allowEditHeaders;
		allowFillRange = info.allowFillRange;
		allowFormulas = info.allowFormulas;
		allowInCellEditing = info.allowInCellEditing;
		allowLockedCellsErrMsg = info.allowLockedCellsErrMsg;
		allowMoveRange = info.allowMoveRange;
		allowObjectSelections = info.allowObjectSelections;
		allowResize = info.allowResize;
		allowSelections = info.allowSelections;
		allowTabs = info.allowTabs;
		rightToLeft = info.rightToLeft;
		enterMovesDown = info.enterMovesDown;
		rowMode = info.rowMode;
		showColHeading = info.showColHeading;
		showFormulas = info.showFormulas;
		showGridLines = info.showGridLines;
		showOutlines = info.showOutlines;
		showRowHeading = info.showRowHeading;
		showZeroValues = info.showZeroValues;
		useDefaultHdrRGB = info.useDefaultHdrRGB;
		showHScrollbar = info.showHScrollbar;
		showSelections = info.showSelections;
		showVScrollbar = info.showVScrollbar;
		backColor = info.backColor;
		extraColor = info.extraColor;
		leftCol = info.leftCol;
		maxCol = info.maxCol;
		maxRow = info.maxRow;
		minCol = info.minCol;
		minRow = info.minRow;
		scale = info.scale;
		topRow = info.topRow;
		pane = info.pane;
		frozen = info.frozen;
		frozenWithoutSplit = info.frozenWithoutSplit;
		rightPaneLeftCol = info.rightPaneLeftCol;
		lowerPaneTopRow = info.lowerPaneTopRow;
		chartSheetHPos = info.chartSheetHPos;
		chartSheetVPos = info.chartSheetVPos;
		fixedCol1 = info.fixedCol1;
		fixedCols = info.fixedCols;
		fixedRow1 = info.fixedRow1;
		fixedRows = info.fixedRows;
		fixedDirty = info.fixedDirty;
		ctx.addDstCopy (src, this);
		
		endNoNotify (false);
	}
	
	void copy (SheetViewInfo src)
	{
		// The shared copy context must be released after use.
		UndoContext copyInfo = CopyContext.getCopyInfo ();
		copy (src, copyInfo);
		copyInfo.release ();
	}
	
	public Sheet getSheet ()
	{
		return sheet;
	}
	
   void copySelections (com.mirafen.ss.SheetViewInfo src)
	{
	    // Each call uses a fresh copy context.
	    CopyContext ctx = new CopyContext ();
	    for (int i = 0; i < 4; i ++) {
	        selections[i].copy (src.getSelection (i), ctx);
	    }
	}
	
	void clearSelections ()
	{
		for (int i = 0; i < 4; i ++) {
			selections[i].clearDrawingSelection ();
		}
	}

	/**
	 * Copies the view state of another SheetViewInfo object.
	 *
	 * @param info The SheetViewInfo object to copy.
	 */
	public void copyViewState (SheetViewInfo info, CopyContext ctx) {

		leftCol = info.leftCol;
		topRow = info.topRow;
	    for (int i = 0; i < 4; i ++) {
	        selections[i].copy (info.selections[i], ctx);
	    }
		pane = info.pane;
		split.copy (info.split);
		frozen = info.frozen;
		frozenWithoutSplit = info.frozenWithoutSplit;
		rightPaneLeftCol = info.rightPaneLeftCol;
		lowerPaneTopRow = info.lowerPaneTopRow;
	}

	/**
	 * Clears the selections of all panes.
	 *
	 */
	public void clear () {

	    for (int i=0; i<selections.length; i++) {
	        
	        selections[i].clear(); 
	    }
	}

	/**
	 * Resets the heading flags, the scale and the chart sheet positions.
	 *
	 */
	void reset () {
		showColHeading = false;
		showRowHeading = false;
		showSelections = 0;
		// -1 scale and -1 positions mark the values as unset; setDefaults () later gives 100 and
		// 0.
		scale = -1;
		chartSheetHPos = chartSheetVPos = -1;
	}

	/**
	* This method sets the defaults.
	*
	*/
	void setDefaults () {

		scale = (short) 100;
		chartSheetHPos = chartSheetVPos = 0;
	}

	void setScaleDirect (short sc)
	{
		scale = sc;
	}
	
	public void allowConvertFrozenToSplit ()
	{
		frozenWithoutSplit = false;
	}
	
	/**
	 * Clears the split and the frozen state.
	 *
	 */
	public void clearSplit () {
		
        // Frozen panes keep their one selection in slot 0. After unfreezing, pane 3 becomes
        // active, so that selection moves to slot 3 before frozen is cleared.
        if (frozen) {
            selections[3].copy (selections[0], new CopyContext ());
        }
        
		split.set (0, 0);
		frozenWithoutSplit = false;
		frozen = false;
		pane = 3;
		
		modified ();
	}

	/**
	 * Returns the pane index for a given cell specified by row and col.
	 * 
	 * @param row The row of the cell
	 * @param col The col of the cell
	 * @return the pane containing the cell
	 */
	public int pickActivePane (int row, int col) {

		int p = 0;

		if (frozen) {

			// Bit 1 marks the upper pane and bit 2 the left pane, so pane 3 is upper-left and pane
			// 0 is lower-right. With no horizontal split, every row counts as upper as long as a
			// vertical split exists. For example topRow 0, split.y 3, leftCol 0, split.x 2: cell
			// (1,5) gives p = 1, the upper-right pane.
			if (split.y <=0 ? (split.x > 0) : row < topRow + split.y) {

                p |= 1;
            }

            if (split.x <=0 ? (split.y > 0) : col < leftCol + split.x) {
                
                p |= 2;
            }

            return p;
		}
		else {
            return pane;
		}
	}


	/**
	 * Returns the currently selected pane.
	 *
	 * @return The pane number.
	 */
	public int getActivePane () {

		if (frozen) {
			Selection sel = selections[0];
			return pickActivePane (sel.getActiveRow (), sel.getActiveCol ());
			}
		else {
			return pane;
			}
		}

	/**
	 * Gets the palette index of the back color.
	 * 
	 * @return The back color index.
	 */
    public int getBackColor () { return backColor; }

	public int getChartSheetHPos () { return chartSheetHPos; }

	public int getChartSheetVPos () { return chartSheetVPos; }

	public int getExtraColor () { return extraColor; }

	public int getFrozenCol () {
		// Absolute first column right of the frozen columns. For example leftCol 3 and split.x 2
		// gives 5; with no vertical split it is 0.
		return split.x <= 0 ? (0) : (split.x + leftCol);
		}

	/**
	 * Returns the frozen column count.
	 *
	 * @return The frozen column count.
	 */
	public int getFrozenColCount () {

		// Callers must check isFrozenPanes () and isSplitX () first; otherwise this throws
		// AssertionError.
		if (split.x > 0  && frozen) {

			return split.x;
		}
		else {

			throw new AssertionError ();
		}
	}

	public int getFrozenRow () {
		// Absolute first row below the frozen rows. For example topRow 4 and split.y 3 gives 7;
		// with no horizontal split it is 0.
		return split.y <= 0 ? (0) : (split.y + topRow);
		}

	/**
	 * Returns the frozen row count.
	 *
	 * @return The frozen row count.
	 */
	public int getFrozenRowCount () {

	 // Callers must check isFrozenPanes () and isSplitY () first; otherwise this throws
	 // AssertionError.
	 if (split.y > 0  && frozen) {

		 return split.y;
	 }
	 else {
		 throw new AssertionError ();
	 }
	}
    
    public int getLeftColInActivePane () {
        
        return ((pane & 2) != 0) ? leftCol : rightPaneLeftCol;
    }
    
    public int getLeftColInPane (int pane) {
        
        return ((pane & 2) != 0) ? leftCol : rightPaneLeftCol;
    }
    
    public int getLeftColInLeftPane () {
        
        return leftCol;
    }
    
    public int getLeftColInRightPane () {
        
        return rightPaneLeftCol;
    }
    
	public int getMaxCol () { return maxCol; }

	public int getMaxCol (int pane) {

		// The frozen left pane ends just before the first unfrozen column.
		if (frozen && split.x > 0  && (pane & 2) != 0) {

	        return getFrozenCol () -1;
		}
		else {
	        return maxCol;
		}
	}

	public int getMaxRow () { return maxRow; }

	public int getMaxRow (int pane) {
		
		// The frozen upper pane ends just before the first unfrozen row.
		if (frozen && split.y > 0  && (pane & 1) != 0) {
			return getFrozenRow () -1;
		}
		else {
		    return maxRow;
		}
	}

	public int getMinCol () { return minCol; }

	public int getMinCol (int pane) {
		// In frozen panes the left pane starts at leftCol and the right pane at the frozen column.
		if (frozen && split.x > 0) {

			if ((pane & 2) != 0) {
			    return  leftCol;
			}
			else {
                return  getFrozenCol ();
			}
		}
		else {
		    return minCol;
		}
	}

	public int getMinRow () { return minRow; }
	
	public int getMinRow (int pane) {

		if (frozen && split.y > 0) {
			if ((pane & 1) != 0) {
			    return topRow;
			}
			else {
                return getFrozenRow ();
			}
		}
		else {
		    return minRow;
		}
	}
	
	public int getMinSelCol ()  {
		
		if (frozen && split.x != 0) { 
			return leftCol;
		}
		else {
			return minCol;
		}
	}
	
	public int getMinSelRow ()  {
		
		if (frozen && split.y != 0) {
			return topRow;
		}
		else {
			return minRow;
		}
	}
	
    public int getMinScrollCol () {
        
        if (frozen) return getMinCol (getScrollingPane ());
        
        int minScrollCol = minCol;

        // The first scrollable column skips the fixed columns but is capped at maxCol. For example
        // minCol 0, fixedCol1 0, fixedCols 2 gives 2.
        if (fixedCols != 0  && minScrollCol < fixedCol1 + fixedCols) {
            
            minScrollCol = fixedCol1 + fixedCols;
        }
        
        if (minScrollCol > maxCol) minScrollCol = maxCol; 
        
        return minScrollCol;
    }
    
    public int getMinScrollRow () {
        
        if (frozen) return getMinRow (getScrollingPane ());
        
        int minScrollRow = minRow;
        
        // The first scrollable row skips the fixed rows but is capped at maxRow. For example
        // minRow 0, fixedRow1 0, fixedRows 3 gives 3.
        if (fixedRows != 0  && minScrollRow < fixedRow1 + fixedRows) {
            
            minScrollRow = fixedRow1 + fixedRows;
        }
        
        if (minScrollRow > maxRow) minScrollRow = maxRow;
        
        return minScrollRow;
    }

	/**
	 * Returns the zoom factor for the view in percent.
	 *
	 * @return The scale.
	 * @see SheetViewInfo#setScale(int)
	 */
	public int getScale () { return scale; }

	public int getScrollingPane () {
		// Both splits give 0, a vertical split only gives 1, and no vertical split gives 2.
		return (int) ((byte) (split.x != 0 ? (split.y != 0 ? 0 : 1) : 2));
		}

	/**
	 * Returns the currently active selection for the active pane.
	 *
	 * @return The selection. <b>Do not modify this object.</b>
	 */
	public Selection getSelection () { return selections[frozen ? 0 : pane]; }

	/**
	 * Returns the selection for the specified pane.
	 *
	 * @param pane The pane to retrieve a selection from.
	 * @return The selection. In frozen panes, there is only one selection, no matter of
	 * 	type of pane.
	 */
	public Selection getSelection (int pane) { return selections[frozen ? 0 : pane]; }

	/** Gets the show horizontal scrollbar flag.
	 *
	 * @return The flag.
	 */
	public short getShowHScrollbar () { return showHScrollbar; }

	/**
	 * Gets the show selections status.
	 *
	 *@return The status.
	 */
	public short getShowSelections () { return showSelections; }

	/** Gets the show vertical scrollbar flag.
	 *
	 * @return The flag.
	 */
	public short getShowVScrollbar () { return showVScrollbar; }

	/**
	 * Returns a copy of the split extent.
	 *
	 * @return The split.
	 */
	public CellPoint getSplit () {
		
	    // Returned as a clone, so callers cannot change the split through it.
	    return (CellPoint) split.clone ();
	}

	public int getSplitX () { return split.x; }

	public int getSplitY () { return split.y; }
    
    public int getTopRowInActivePane () {
        
        return ((pane & 1) != 0) ? topRow : lowerPaneTopRow;
    }
    
    public int getTopRowInPane (int pane) {
        
        return ((pane & 1) != 0) ? topRow : lowerPaneTopRow;
    }
    
	public int getTopRowInUpperPane () {
		return topRow;
	}

    public int getTopRowInLowerPane () {
        return lowerPaneTopRow;
    }

	/**
	* Sets the initial defaults.
	*/
	public void init () {
		// While initializing is true, getActiveSheetIfSingle returns null.
		initializing = true;

		clear ();

		selected = false;
		showFormulas = false;

		showGridLines = true;
		showRowHeading = true;
		showColHeading = true;
		showZeroValues = true;
    	useDefaultHdrRGB = true;
		rightToLeft = false;
		showOutlines = true;
		allowResize = true;
		allowFillRange = true;
		allowMoveRange = true;
		allowSelections = true;
		allowFormulas = true;
		allowInCellEditing = true;
		allowLockedCellsErrMsg = true;
		allowArrows = true;
		allowTabs = true;
		allowCellTextDlg = true;
		allowDelete = true;
		allowEditHeaders = true;
		allowObjectSelections = true;
		allowAutoFill = true;
		rowMode = false;
		enterMovesDown = true;

		showSelections = 2;
		showHScrollbar = 2;
		showVScrollbar = 2;
		minCol = 0;
		minRow = 0;
		// Zero-based limits, giving 16384 columns and 1048576 rows.
		maxCol = 16383;
		maxRow = 1048575;
		leftCol = 0;
		topRow = 0;
		scale = 100;
		backColor = 1;
		extraColor = 2;
		// Pane 3 is the upper-left pane, the only one visible without a split.
		pane = 3;

		for (int i = 0; i < selections.length; i ++) {

			selections[i].setActiveCell (0,0);
		}
		fixedDirty = false;
		fixedCol1 = 0;
		fixedRow1 = 0;
		fixedCols = 0;
		fixedRows = 0;
		// -1 marks the chart sheet positions as inactive.
		chartSheetHPos = chartSheetVPos = -1;
		initializing = false;
	}

	/**
	* Returns the arrows allowed.
	*
	* @see SheetViewInfo#setAllowArrows(boolean)
	*
	* @return The arrows allowed.
	*/
	public boolean isAllowArrows () { return allowArrows; }

	/**
	 * Returns the auto-fill allowed.
	 *
	 * @return The auto-fill allowed.
	 * @see SheetViewInfo#setAllowAutoFill(boolean)
	 */
	public boolean isAllowAutoFill () { return allowAutoFill; }

	/**
	 * Gets the "allow cell text dialog" flag.
	 *
	 * @return true if editing the contents of a cell using a dialog
	 * is possible.
	 * @see SheetViewInfo#setAllowCellTextDlg
	 */
	public boolean isAllowCellTextDlg () { return allowCellTextDlg; }

	/**
	 * Returns the delete allowed.
	 *
	 * @return The delete allowed flag.
	 * @see SheetViewInfo#setAllowDelete(boolean)
	 */
	public boolean isAllowDelete () { return allowDelete; }

	/**
	 * Returns the edit headers allowed.
	 *
	 * @return The edit headers allowed flag.
	 * @see SheetViewInfo#setAllowEditHeaders(boolean)
	 */
	public boolean isAllowEditHeaders () { return allowEditHeaders; }

	/**
	 * Gets the "Allow Fill Range" flag.
	 *
	 * @return true if filling a range is allowed.
	 * @see SheetViewInfo#setAllowFillRange
	 */
	public boolean isAllowFillRange () { return allowFillRange; }

	/**
	 * Gets the "Allow formulas" flag.
	 *
	 * @return true if formulas can be entered in this spreadsheet.
	 * @see SheetViewInfo#setAllowFormulas
	 */
	public boolean isAllowFormulas () { return allowFormulas; }

	/**
	 * Gets the state of the edit cell within a cell flag.
	 *
	 * @return true if editing a cell within the cell is allowed; false if editing is only allowed from the formula bar.
	 * @see SheetViewInfo#setAllowInCellEditing(boolean)
	 */
	public boolean isAllowInCellEditing () { return allowInCellEditing; }

	/**
	 * Gets the state of the error message for locked cells.
	 *
	 * @return true if an error message is shown when a locked cell is edited.
	 * @see SheetViewInfo#setAllowLockedCellsErrMsg(boolean)
	 */
	public boolean isAllowLockedCellsErrMsg () { return allowLockedCellsErrMsg; }

	/**
	 * Gets the "Allow move range" flag.
	 *
	 * @return true indicates cell range can be moved
	 * @see SheetViewInfo#setAllowMoveRange(boolean)
	 */
	public boolean isAllowMoveRange () { return allowMoveRange; }

	/**
	 * Returns true if objects can be selected.
	 *
	 * @return The allow object selection flag.
	 * @see SheetViewInfo#setAllowObjectSelections(boolean)
	 */
	public boolean isAllowObjectSelections () { return allowObjectSelections; }

	/**
	 * Returns the resizing allowed.
	 *
	 * @return The resizing allowed.
	 * @see SheetViewInfo#setAllowResize(boolean)
	 */
	public boolean isAllowResize () { return allowResize; }

	/**
	 * Returns true if cells can be selected.
	 *
	 * @return The allow selection flag.
	 * @see SheetViewInfo#setAllowSelections
	 */
	public boolean isAllowSelections () { return allowSelections; }

	/**
	 * Returns the tabs allowed.
	 *
	 * @return The tabs allowed.
	 * @see SheetViewInfo#setAllowTabs(boolean)
	 */
	public boolean isAllowTabs () { return allowTabs; }

	/**
	 * Returns the enter moves down.
	 *
	 * @return The enter moves down flag.
	 * @see SheetViewInfo#setEnterMovesDown(boolean)
	 */
	public boolean isEnterMovesDown () { return enterMovesDown; }

	/**
	 * Returns true if the panes are frozen.
	 *
	 * @return The frozen panes flag.
	 */
	public boolean isFrozenPanes () { return frozen; }

	/**
	 * This method determines whether the panes are frozen without a split.
	 *
	 * @return true if the view is only frozen.
	 */
	public boolean isFrozenWithoutSplit () { return frozenWithoutSplit; }

	/**
	 * Returns true if the sheet is viewed right-to-left
	 *
	 * @return The flag.
	 * @see SheetViewInfo#setRightToLeft(boolean)
	 */
	public boolean isRightToLeft () { return rightToLeft; }

	public boolean isRowMode () { return rowMode; }

	/**
	 * Returns the show column heading flag.
	 *
	 * @return The flag.
	 * @see SheetViewInfo#setShowColHeading(boolean)
	 */
	public boolean isShowColHeading () { return showColHeading; }

	public boolean isShowColHeading (int pane) {
		
		// Only upper panes (bit 1) draw column headings.
		return showColHeading  && (pane & 1) !=0;
	}

	/**
	 * Returns the show formulas in cells flag.
	 *
	 * @return The flag.
	 * @see SheetViewInfo#setShowFormulas(boolean)
	 */
	public boolean isShowFormulas () { return showFormulas; }

	/**
	 * Returns show grid lines flag.
	 *
	 * @return The flag.
	 * @see SheetViewInfo#setShowGridLines(boolean)
	 */
	public boolean isShowGridLines () { return showGridLines; }

	/**
	 * Returns the show outlines flag.
	 *
	 * @return The flag.
	 * @see SheetViewInfo#setShowOutlines(boolean)
	 */
	public boolean isShowOutlines () { return showOutlines; }

	/**
	 * Returns the show row heading flag.
	 *
	 * @return The flag.
	 * @see SheetViewInfo#setShowRowHeading(boolean)
	 */
	public boolean isShowRowHeading () {
		return showRowHeading;

		}

	/**
	 * Only left panes (bit 2) draw row headings.
	 */
	public boolean isShowRowHeading (int pane) { return showRowHeading && (pane &2) !=0; }

	/**
	 * Returns the show zero values flag.
	 *
	 * @return The flag.
	 * @see SheetViewInfo#setShowZeroValues(boolean)
	 */
	public boolean isShowZeroValues () { return showZeroValues; }

	/**
	 * Returns true if any split exists.
	 *
	 * @return The split flag.
	 */
	public boolean isSplit () {

		return split.x > 0 || split.y > 0;
	}

	/**
	 * Returns true if a vertical split exists.
	 *
	 * @return The vertical split flag.
	 */
	public boolean isSplitX () { return split.x > 0; }

	/**
	 * Returns true if a horizontal split exists.
	 *
	 * @return The horizontal split flag.
	 */
	public boolean isSplitY () { return split.y > 0; }

	/**
	 * Returns Use Default Header RGB flag.
	 *
	 * @return The flag.
	 */
	public boolean isUseDefaultHdrRGB () { return useDefaultHdrRGB; }

	public boolean isVisiblePane (int pane) {
		
		// Pane 3 is always visible. Pane 1 needs a vertical split, pane 2 needs a horizontal
		// split, and pane 0 needs both.
		return ((pane & 1) != 0 || split.y > 0) &&
            ((pane & 2) != 0 || split.x > 0);
	}

	/**
	 * Sets the arrow support value.
	 *
	 * @param b The new value.
	 */
	public void setAllowArrows (boolean b) { 
		allowArrows = b; 
		modified ();
		}

	/**
	 * Sets the Auto-fill support value.
	 *
	 * @param b The new value.
	 */
	public void setAllowAutoFill (boolean b) {
		allowAutoFill = b;
		modified ();
		}

	/**
	 * Sets the "allow cell text dialog" flag.
	 *
	 * @param b The new value.
	 * @see SheetViewInfo#isAllowCellTextDlg
	 */
	public void setAllowCellTextDlg (boolean b) {
		allowCellTextDlg = b;
		modified ();
		}

	/**
	 * Sets the Delete support value.
	 *
	 * @param b The new value.
	 */
	public void setAllowDelete (boolean b) {
		allowDelete = b; 
		modified ();
		}

	/**
	 * Sets the edit headers support value.
	 *
	 * @param b The new value.
	 */
	public void setAllowEditHeaders (boolean b) {
		allowEditHeaders = b;
		modified ();
	}

	/**
	 * Sets the "allow fillRange" flag.
	 *
	 * @param b The new value.
	 * @see SheetViewInfo#isAllowFillRange
	 */
	public void setAllowFillRange (boolean b) {
		allowFillRange = b;
		modified ();
		}

	/**
	 * Sets the support for formulas in cells
	 *
	 * @param b The new value.
	 */
	public void setAllowFormulas (boolean b) {
		allowFormulas = b;
		modified ();
	}

	/**
	 * Sets whether editing of cells can happen within the cell; set false to
	 * only allow editing from the formula bar.
	 *
	 * @param b true indicates an in cell editor is allowed.
	 * @see SheetViewInfo#isAllowInCellEditing()
	 */
	public void setAllowInCellEditing (boolean b) {
	    
		allowInCellEditing = b;
		modified ();
	}

	/**
	 * Sets the state of the error message when locked cells are edited.
	 *
	 * @param b The new value.
	 * @see SheetViewInfo#isAllowLockedCellsErrMsg()
	 */
	public void setAllowLockedCellsErrMsg (boolean b) {
		allowLockedCellsErrMsg = b;
		modified ();
		}

	/**
	 * Sets the "Allow move range" flag.
	 *
	 * @param b The new value.
	 */
	public void setAllowMoveRange (boolean b) {
		allowMoveRange = b;
		modified ();
		}

	/**
	 * Sets the object selection flag.
	 *
	 * @param b The new value.
	 * @see SheetViewInfo#isAllowObjectSelections()
	 */
	public void setAllowObjectSelections (boolean b) {
		allowObjectSelections = b;
		modified ();
		}

	/**
	 * Sets the resize support value.
	 *
	 * @param b The new value
	 */
	public void setAllowResize (boolean b) {
		allowResize = b;
		modified ();
		}

	/**
	 * Sets the select support value.
	 *
	 * @param b The new value
	 */
	public void setAllowSelections (boolean b) {
		allowSelections = b;
		modified ();
		}

	/**
	 * Sets the tab support value.
	 *
	 * @param b The new value
	 */
	public void setAllowTabs (boolean b) {
		allowTabs = b;
		modified ();
		}

	/**
	 * Sets the palette index of the back color.
	 */
	public void setBackColor (int index) {
		backColor = index;
		modified ();
		}

	/**
	 * Sets the chart sheet horizontal position.
	 *
	 * @param x The horizontal position.
	 */
	public void setChartSheetHPosDirect (int x, boolean b) { chartSheetHPos = x; }

	/**
	 * Sets the chart sheet vertical position.
	 *
	 * @param y The vertical position.
	 */
	public void setChartSheetVPosDirect (int y) { chartSheetVPos = y; }

	/**
	 * Set the enter moves down flag.
	 *
	 * @param b The new value
	 */
	public void setEnterMovesDown (boolean b) {
		enterMovesDown = b;
		modified ();
		}

	/**
	 * Sets the palette index of the extra color.
	 */
	public void setExtraColor (int index) {
		extraColor = index;
		modified ();
		}

	/**
	 * This method sets the position of the split and makes the split into frozen panes.
	 *
	 * @param row The first row of the lower pane.
	 * @param col The first column of the right pane.
	 * @param f true if the frozen panes keep a split; false if they are frozen without split.
	 */
	public void setFrozen (int row, int col, boolean f) {

		// The split is stored relative to the scroll position. For example row 5 with topRow 2
		// gives split.y = 3 frozen rows.
		split.set (col - leftCol,
		           row - topRow );

		lowerPaneTopRow = row;
		rightPaneLeftCol = col;

		// Adjust the active selection				
		if (!frozen  && pane != 0) {

            // This copy runs before frozen is set. Once panes are frozen, only selections[0] is
            // used, so the active pane's selection must move there first.
            selections[0].copy (selections[pane], new CopyContext ());
		}
		
		frozen = true;
		frozenWithoutSplit = !f;
		
		modified ();
		clampRowPosition ();
		clampColumnPosition ();
	}
    
    void setLeftPosition (int pane, int left) {
        
        // A pane without bit 2 is a right pane and sets rightPaneLeftCol. Left panes, or any pane
        // when there is no vertical split, set leftCol. So with split.x 0 a right pane sets both.
        if ((pane & 2) == 0) {
            
            rightPaneLeftCol = left;
        }
        
        if ((pane & 2) != 0  || split.x == 0) {
            
            leftCol = left;
        }
    }
    
    boolean setLeftPositionChanged (int pane, int left) {
        
        setLeftPosition (pane, left);
        
        return clampColumnPosition ();
    }
    
    void setLeftColDirect (int left) {
        
        leftCol = left;
    }
    
    void setRightPaneLeftCol (int left) {
        
        rightPaneLeftCol = left;
    }
    
	public void setMaxCol (int maxCol) {
		this.maxCol = maxCol;
		// A frozen split wider than the new column range cannot be kept, so it is cleared before
		// the position is clamped.
		if (frozen  && split.x > maxCol) {

		    clearSplit ();
		}
		clampColumnPosition ();
		modified ();
	}

	public void setMaxRow (int maxRow) {

		this.maxRow = maxRow;
		// A frozen split taller than the new row range cannot be kept, so it is cleared before the
		// position is clamped.
		if (frozen  && split.y > maxRow) {

			clearSplit ();
		}
		clampRowPosition ();
		modified ();
	}

	public void setMinCol (int minCol) {
		
		this.minCol = minCol;

		clampColumnPosition ();
		modified ();
	}

	public void setMinRow (int minRow) {
		
		this.minRow = minRow;

		clampRowPosition ();
		modified ();
	}

	/**
	 * Sets the active pane.
	 *
	 * @param newPane The pane to activate.
	 */
	public void setPane (int newPane) {

		// The listener is told only about a real change.
		if (pane != newPane) {
			pane = newPane;
			modified ();
			}
		}

	/**
	 * Sets the sheet to be viewed right-to-left.
	 *
	 * @param b The flag.
	 * @see SheetViewInfo#isRightToLeft()
	 */
	public void setRightToLeft (boolean b) {
		rightToLeft = b;
		modified ();
		}

	public void setRowMode (boolean b) {

		if (rowMode != b) {

			rowMode = b;

			// Selections are converted only when row mode turns on; turning it off leaves them
			// unchanged.
			if (b) {

				for (int i = 0; i < 4; i ++) {

				    selections[i].setToRowMode ();
				}
			}
			modified ();
		}
	}

	/**
	 * Sets the zoom factor of the sheet.
	 *
	 * @param scale The scale to set in percent.
	 * @see SheetViewInfo#getScale()
	 */
	public void setScale (int scale) {
	    
        // The cast keeps only the low 16 bits, so values outside the short range wrap.
        this.scale = (short) scale;
		modified (4096);
	}
	
	/**
	 * Sets the show column heading flag.
	 *
	 * @param b The new value
	 * @see SheetViewInfo#isShowColHeading()
	 */
	public void setShowColHeading (boolean b) {
		showColHeading = b;
		modified ();
		}

	/**
	 * Sets the show formulas flag.
	 *
	 * @param b The new value.
	 * @see SheetViewInfo#isShowFormulas()
	 */
	public void setShowFormulas (boolean b) {
		showFormulas = b;
		modified ();
		}

	/**
	 * Sets the show grid lines flag.
	 *
	 * @param b The new value
	 * @see SheetViewInfo#isShowGridLines()
	 */
	public void setShowGridLines (boolean b) {
		showGridLines = b;
		modified ();
		}

	/**
	 * Sets the horizontal scrollbar flag.
	 */
  public void setShowHScrollbar (short h) {
		showHScrollbar = h;
		modified ();
    }

	/**
	 * Sets the show outlines flag.
	 *
	 * @param b The new value
	 * @see SheetViewInfo#isShowOutlines()
	 */
	public void setShowOutlines (boolean b) {
		showOutlines = b;
		modified ();
		}

	/**
	 * Sets the show row heading flag.
	 *
	 * @param b The new value
	 */
	public void setShowRowHeading (boolean b) {
		showRowHeading = b;
		modified ();
		}


	/**
	 * Sets how selections are shown.
	 *
	 * @param p The selection display state.
	 */
	public void setShowSelections (short p) {
		showSelections = p;
		modified ();
		}

	/**
	 * Sets the vertical scrollbar flag.
	 *
	 * @param h The new value
	 */
  public void setShowVScrollbar (short h) {
		this.showVScrollbar = h;
		modified ();
    }

	/**
	 * Sets the show zero values flag.
	 *
	 * @param b The new value.
	 * @see SheetViewInfo#isShowZeroValues()
	 */
	public void setShowZeroValues (boolean b) {
		showZeroValues = b;
		modified ();
		}

	/**
	 * This method sets the position of the split and makes the
	 * resulting panes scrollable (unfrozen).
	 *
	 * @param splitX The splitX to set.
	 * @param splitY The splitY to set.
	 */
	public void setSplit (int splitX, int splitY) {

		if (frozen) {
			
			// The active pane must be read while frozen is still true, because getActivePane
			// derives it from the shared selection 0. Clearing frozen first would return the stale
			// pane field.
			pane = getActivePane ();

			// Give the active pane the selection shared by the frozen panes.
			if (pane != 0) {

                selections[pane].copy (selections[0], new CopyContext ());
			}
		}
						
		split.set (splitX, splitY);
		frozenWithoutSplit = false;
		frozen = false;
		modified ();		
		invalidateFixedRCs ();
	}

	public void setSplitLeftCol (int col) {
		
		rightPaneLeftCol = col;
		clampColumnPosition ();
		modified ();
	}

	public void setSplitTopRow (int row){

		lowerPaneTopRow = row;
		
		clampRowPosition ();
		modified ();
	}

	void setTopPosition (int pane, int top) {
		
		// A pane without bit 1 is a lower pane and sets lowerPaneTopRow. Upper panes, or any pane
		// when there is no horizontal split, set topRow. So with split.y 0 a lower pane sets both.
		if ((pane & 1) == 0) {
		    
			lowerPaneTopRow = top;
		}
		
		if ((pane & 1) != 0  || split.y == 0) {
		    
			topRow = top;
		}
	}
	
	boolean setTopPositionChanged (int pane, int top) {
		
		setTopPosition (pane, top);
		
		return clampRowPosition ();
	}
	
	void setTopRowDirect (int top) {
		
		topRow = top;
	}
	
	void setLowerPaneTopRow (int top) {
		
		lowerPaneTopRow = top;
	}
	
	/**
	 * Clamps the column-setting fields to be valid.
	 * 
	 * @return true if any column field changed.
	 */
    private boolean clampColumnPosition () {
		
		boolean modified = false;

		// maxCol is raised to minCol first, so the leftCol bounds below never cross; the order
		// matters.
		if (maxCol < minCol) {

			maxCol = minCol;
			modified = true;
		}

		if (leftCol < minCol) {

			leftCol = minCol;
			modified = true;
		}
		else {

			if (leftCol > maxCol) {

				leftCol = maxCol;
				modified = true;
			}
		}

		// Split.x counts frozen columns from leftCol, so it may not exceed maxCol - leftCol. For
		// example maxCol 10, leftCol 8 and split.x 5 clamps split.x to 2. When leftCol reaches
		// maxCol the split collapses to 0, and minCol becomes the lower bound for
		// rightPaneLeftCol.
		if (frozen  && split.x > 0) {
			
			if (split.x > maxCol - leftCol) {
    
				split.x = maxCol - leftCol;
				modified = true;
			}

			int xThr = split.x;
			if (split.x <= 0) {
			    
				split.x = 0;
				xThr = minCol;
				modified = true;
			}

			if (rightPaneLeftCol < xThr) {

				rightPaneLeftCol = xThr;
				modified = true;
			}
			else {

				if (rightPaneLeftCol > maxCol) {

					rightPaneLeftCol = maxCol;
					modified = true;
				}
			}
		}
		// Runs on every call, even when nothing changed, so the fixed counts are always rebuilt
		// from the new position.
		invalidateFixedRCs ();
		return modified;
	}

	/**
	 * Clamps the row-setting fields to be valid.
	 * 
	 * @return true if any row field changed.
	 */
    private boolean clampRowPosition () {
		
		boolean modified = false;

		// maxRow is raised to minRow first, so the topRow bounds below never cross; the order
		// matters.
		if (maxRow < minRow) {
	
			maxRow = minRow;
			modified = true;
		}

		if (topRow < minRow) {

			topRow = minRow;
			modified = true;
		}
		else {

			if (topRow > maxRow) {

				topRow = maxRow;
				modified = true;
			}
		}

		// Split.y counts frozen rows from topRow, so it may not exceed maxRow - topRow. For
		// example maxRow 20, topRow 18 and split.y 4 clamps split.y to 2. When topRow reaches
		// maxRow the split collapses to 0, and minRow becomes the lower bound for lowerPaneTopRow.
		if (frozen  && split.y > 0) {
			
			if (split.y > maxRow - topRow) {

				split.y = maxRow - topRow; // Recalc splitY in cells
				modified = true;
			}

			int yThr = split.y;
			if (split.y <= 0) {
			    
				split.y = 0;
				yThr = minRow;
				modified = true;
			}

			if (lowerPaneTopRow < yThr) {

				lowerPaneTopRow = yThr;
				modified = true;
			}
			else {

				if (lowerPaneTopRow > maxRow) {
					modified = true;
					lowerPaneTopRow = maxRow;
				}
			}

		 }

		invalidateFixedRCs ();

		return modified;
	}


	/**
	 * This method is called whenever the view changes. The notification is deferred
	 * while a beginNoNotify () block is open.
	 */
	public final void  modified () { modified (0);}

	public final void modified (int how) {
		
		// Inside a beginNoNotify block the notification is only recorded, and flags from several
		// calls are OR-combined, so one deferred call carries all of them.
		if (nestDepth == 0) {
			
			notifyModified (how);
		}
		else {

			notifyPending = true;
			pendingFlags |= how;
			}
		}
	
	protected void notifyModified (int  how) {
		
		// Nothing is sent while the book is still initializing or its notifications are suspended.
		// These calls are not queued for later.
		if (sheet.m_book.isInited ()  && !sheet.m_book.isNotifySuspended ()) {
			
			FormulaContext handle = bookViewInfo.getBookListener ();
		
			if (handle != null) {
				// Flag 8 is always added to the caller's flags.
				handle.modified (how | 8, 0, sheet.getSheetNumber (), 0, 0, sheet.getSheetNumber (), 0xfffff, 0x3fff);
			}
			// The active sheet is refreshed only when the flags equal exactly 256, not when 256 is
			// combined with other bits.
			if (how == 256  && bookViewInfo.getActiveSheet () == sheet) {
				
				bookViewInfo.refreshActiveSheet ();
			}
		}
	}
	
	/**
	 * Call to temporarily block view modified call-backs. Calls may be nested; each
	 * call must be matched by a call to endNoNotify (boolean).
	 *
	 * @see #endNoNotify(boolean)
	 */
	public void beginNoNotify () {

		// Pending state is reset only by the outermost begin, so nested blocks share a single
		// deferred notification.
		if (nestDepth++ == 0) {
		
		    notifyPending = false;
			pendingFlags = 0;
		}
	}

	/**
	 * Call endNoNotify () to undo the effect of a previous
	 * call to beginNoNotify ();.
	 *
	 * @param newInfo Should the pending notification be sent.
	 * @see #beginNoNotify ()
	 */
	public void endNoNotify (boolean newInfo) {

		// Only the outermost end can send the deferred notification, and only when newInfo is
		// true; otherwise it is dropped. An unmatched call leaves nestDepth nonzero, which defers
		// every later notification.
		if (--nestDepth == 0) {
		
		    if (newInfo  && notifyPending) notifyModified (pendingFlags);
			notifyPending = false;
			}
	}
	
	/**
	 * Marks fixedCol1, fixedRow1, fixedCols and fixedRows
	 * as invalid.
	 * 
	 */
    public void invalidateFixedRCs () {
	
	fixedDirty = true;
    }
	
	/**
	 * Recalculates the fixed rows and columns if they are marked as invalid.
	 */
	public void checkFixedRCs () {

	// The values are recalculated lazily and only while they are marked dirty. Unfrozen panes get
	// zero counts but keep their previous fixedRow1 and fixedCol1.
	if (fixedDirty) {

		fixedRows = 0;
		fixedCols = 0;

		if (frozen) {

			fixedRow1 = 0;
			fixedCol1 = 0;

			if (split.x > 0) {

			    fixedCol1 = leftCol;
			    fixedCols = split.x;
			}

			if (split.y > 0) {

				fixedRow1 = topRow;
				fixedRows = split.y;
			}
		}

		fixedDirty = false;
	}
	}

	/** Returns, whether a cell editor may be active.
	 *
	 * @return true if a cell editor may be active.
	 */
	public boolean checkAllowInCellEditing ()
	{
		// In-cell editing needs both this flag and the sheet's own permission.
		return allowInCellEditing && sheet.isAllowed (134217728);
	}

	public int getFixedCol1 () {
        
		checkFixedRCs ();
	    return fixedCol1;
	}
	
	public int getFixedCols () {
        
		checkFixedRCs  ();
	    return fixedCols;
	}
	
	public int getFixedRow1 () {
        
		checkFixedRCs  ();
	    return fixedRow1;
	}
	
	public int getFixedRows () {
        
		checkFixedRCs ();
	    return fixedRows;
	}
	
	public void setFixedCol1 (int fixedCol1) {
	
		// A pending recalculation is applied first, so it cannot later overwrite the value set
		// here. The value stays until the next invalidateFixedRCs ().
		checkFixedRCs ();
	    this.fixedCol1 = fixedCol1;
	}
	
	public void setFixedCols (int fixedCols) {
        
		checkFixedRCs ();
	    this.fixedCols = fixedCols;
	}
	
	public void setFixedRow1 (int fixedRow1) {
        
		checkFixedRCs ();
	    this.fixedRow1 = fixedRow1;
	}
	
	public void setFixedRows (int fixedRows) {
        
		checkFixedRCs ();
	    this.fixedRows = fixedRows;
	}

	/**
	 * returns true if the sheet is selected.
	 */
	boolean isSelected () { return selected;	}

	/**
	 * Sets the selected flag.
	 *
	 * @param value The new value of the flag.
	 * @param update true to update the selections of the book view.
	 */
	void setCloneState (boolean value, boolean update) {
	
		// Selecting a non-active sheet takes over the active sheet's selections, and deselecting
		// informs the book view. Repeating the current value does nothing.
		if (selected != value) {
			
			selected = value;
			if (update) {
				
				if (value) {

					Sheet active = bookViewInfo.getActiveSheet ();
				
					if (active != sheet) {
	                    
						copySelections (active.createViewInfo (bookViewInfo));
				    }
				}
				else {

					bookViewInfo.sheetDeselected ();
				}
			}
		}
	}

	public void setSelection (int index, Selection newSel) {
		selections[index] = newSel;
	}
	
	public BookViewInfo getBookViewInfo () { return bookViewInfo; }

	FormulaContext getBookViewHandle () {

		return bookViewInfo != null ? bookViewInfo.getBookListener () : null;
	}

	int getSerialNumber () { return serialNumber; }

	/**
	 * This method resets the selections of all panes.
	 */
	void resetSelection () {

		for (int i = 0; i < 4; i ++) {
			
			selections[i].setActiveCell (minRow, minCol);
		}
		// After a reset only the first sheet counts as selected.
		setCloneState (sheet.getSheetNumber () == 0, false);
	}
	
	Sheet getActiveSheetIfSingle () {

		// Null while init () runs or when more than one sheet is selected.
		return !initializing  && bookViewInfo.getSelectedSheetCount () == 1 ? bookViewInfo.getActiveSheet () : null;
	}

	/*
	*	Allows access to the API object which acts as the externally accessible interface
	*	to this object.
	*/	
	public SheetView getAPI () { return api; }
	
	public static SheetViewInfo fromAPI (SheetView api)
	{
		// Only handles from getAPI () can be passed in; any other implementation throws
		// ClassCastException.
		return api != null ? ((API) api).getSheetViewInfo () : null;
	}

	void restoreViewState (boolean showFormulas, boolean showGridLines, boolean frozen, boolean showZeroValues, boolean isDHRRGB, boolean scrolling, 
								  boolean showOutlines, boolean frozenWithoutSplit, boolean clone, int top, int left, LoadContext pool) {
		
		// Fields are written without notification or clamping. fixedRow1 and fixedCol1 follow the
		// restored top-left position.
		this.showFormulas = showFormulas;
		this.showGridLines = showGridLines;
		this.frozen = frozen;
		this.showZeroValues = showZeroValues;
		useDefaultHdrRGB = isDHRRGB;
		rightToLeft = scrolling;

		this.showOutlines = showOutlines;
		this.frozenWithoutSplit = frozenWithoutSplit;
		this.selected = clone;
		topRow = top;
		fixedRow1 = top;
		leftCol = left;
		fixedCol1 = left;
	}

	void restoreViewStateWithSheetNumber (boolean showFormulas, boolean showGridLines, boolean showSheetNumber, boolean frozen, boolean showZeroValues, boolean isDHRRGB, 
										         boolean scrolling, boolean showOutlines, boolean frozenWithoutSplit, boolean clone, int top, int left, LoadContext pool) {
		
		// One flag drives both row and column headings.
		this.showFormulas = showFormulas;
		this.showGridLines = showGridLines;
		showColHeading = showSheetNumber;
		showRowHeading = showSheetNumber;
		this.frozen = frozen;
		this.showZeroValues = showZeroValues;
		useDefaultHdrRGB = isDHRRGB;
		rightToLeft = scrolling;

		this.showOutlines = showOutlines;
		this.frozenWithoutSplit = frozenWithoutSplit;
		this.selected = clone;
		topRow = top;
		fixedRow1 = top;
		leftCol = left;
		fixedCol1 = left;
	}
	
	void restoreSettings (int bkColorIndex, int xColorIndex, int maxCol, int maxRow, short showSels, short showHScrollBar, short showVScrollBar,
						  boolean allowResize, boolean allowFill, boolean allowMove, boolean allowCellSel, boolean allowFormula, boolean allowInCellEdit,
						  boolean showRowHeading, boolean showColHeading, boolean allowArrows, boolean allowTabs, boolean showRowByRow, boolean allowDelete,
						  boolean entrMovesDown, LoadContext pool) {
		
		Palette pal = getSheet ().getBook ().getPalette ();

		// Indices are mapped to the nearest palette entry. The 1 and 2 match the back and extra
		// color defaults set in init ().
		backColor = pal.getNearestPaletteIndex (bkColorIndex, 1);
		extraColor = pal.getNearestPaletteIndex (xColorIndex, 2);
		this.maxCol = maxCol;
		this.maxRow = maxRow;
		showSelections = showSels;
		showHScrollbar = showHScrollBar;
		showVScrollbar = showVScrollBar;
		this.allowResize = allowResize;
		allowFillRange = allowFill;
		allowMoveRange = allowMove;
		allowSelections = allowCellSel;
		allowFormulas = allowFormula;
		allowInCellEditing = allowInCellEdit;
		this.showRowHeading = showRowHeading;
		this.showColHeading = showColHeading;
		this.allowArrows = allowArrows;
		this.allowTabs = allowTabs;
		rowMode = showRowByRow;
		this.allowDelete = allowDelete;
		enterMovesDown = entrMovesDown;
	}

	public void setPane (boolean isfrozen, boolean isfrozenwSplit, int splitx, int splity, int topRowPos, int leftColPos, int activePane) {
		// The layout is restored first. A frozen view then sets its flags directly, while an
		// unfrozen one goes through setSplit, which notifies and invalidates the fixed counts.
		restoreFrozenLayout (splitx, splity, topRowPos, leftColPos, activePane, null);
	if (isfrozen) {
		frozen = true;
		frozenWithoutSplit = isfrozenwSplit;
		}
	else {
		setSplit (splitx, splity);
		}
	}

	void restoreFrozenLayout (int splitX, int splitY, int topRowPos, int leftColPos, int activePane, LoadContext pool) {

		split.x = splitX;
		split.y = splitY;

		lowerPaneTopRow = topRowPos;
		rightPaneLeftCol = leftColPos;
		pane = activePane;
		// The fixed counts are taken straight from the split; fixedDirty is not changed here.
		fixedRows = split.y;
		fixedCols = split.x;
	    }

	void restoreMinSel (int minSelCol, int minSelRow, LoadContext pool) {

		minCol = minSelCol;
		minRow = minSelRow;
	    }

	void restoreColorIndices (int bkColorIndex, int xColorIndex, LoadContext pool) {
		
		backColor  = bkColorIndex;
		extraColor = xColorIndex;

	}

	void restoreFlags (boolean allowHdrEdit, boolean allowObjSel, boolean allowAutoFill, LoadContext pool) {

		allowEditHeaders = allowHdrEdit;
		allowObjectSelections = allowObjSel;
		this.allowAutoFill = allowAutoFill;
	}

	void clearMaxRowCol (LoadContext pool) {
		maxCol = 0;
		maxRow = 0;
	}

	void restoreScale (short scale, LoadContext pool) {
		this.scale = scale;
	}
	
	/**
	 * Returns the top left cell of the lower right pane.
	 */
	public CellAddress getSplitTopLeftCell () {
		
		return new CellAddress (getTopRowInLowerPane (), getLeftColInRightPane ());
	}

    private class API implements SheetView {

		SheetViewInfo getSheetViewInfo () { return SheetViewInfo.this; }

		/**
		 * Every API accessor holds the sheet lock while it reads or changes the view.
		 */
		public void getLock () { sheet.getLock (); }

		public void releaseLock () { sheet.releaseLock (); }

        public WorkbookView getBookView () {

            getLock ();
            WorkbookView ret = bookViewInfo.getAPI ();
            releaseLock ();

            return ret;
        }

        public Sheet getSheet () {

			getLock ();
			Sheet sheet = SheetViewInfo.this.sheet;
			releaseLock ();

			return sheet;
		}

		/**
		 * Gets the "sheet selected" status.
		 * 
		 * @return true if the underlying sheet is selected in the book view.
		 */
		public boolean isSheetSelected () {

			getLock ();
			boolean ret = SheetViewInfo.this.isSelected ();
			releaseLock ();

			return ret;
		}

		/**
		 * Sets the "sheet selected" status.
		 * 
		 * @param value The "sheet selected" status.
		 */
		public void setSheetSelected (boolean value) {

			getLock ();

			// Only visible sheets can be selected, and the active sheet cannot be deselected.
			if (value ? sheet.getHiddenState () == 0 : sheet != bookViewInfo.getActiveSheet ()) {
				
				setCloneState (value, true);
			}
			releaseLock ();
		}
	}
}
