/*
 * Holds a sheet's filter state: one FilterCriteria per filtered column, an anchor over the header
 * row, and lazily built engines that hide rows or copy matching rows elsewhere. startAutoFilter
 * names the database range, creates the criteria, places the anchor and builds the drop-down
 * shapes; stopFilter takes them down and unhides rows. extract runs a criteria-range filter
 * through applyFilter, stopping any autofilter first. Inserting the anchor schedules run() on the
 * book's thread pool, which rebuilds the columns under the sheet lock. The region and scratch
 * fields are shared scratch space that many methods overwrite.
 */
package app.filter;

import com.mirafen.CellException;
import com.mirafen.RangeRef;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.AreaAnchor;
import com.mirafen.spreadsheet.BinaryReader;
import com.mirafen.spreadsheet.BinaryWriter;
import com.mirafen.ss.Book;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.Formula;
import com.mirafen.ss.SheetDrawingObject;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Helpers;
import com.mirafen.spreadsheet.RangeSource;
import com.mirafen.ss.Region;
import com.mirafen.ss.SelectionListener;
import com.mirafen.ss.Sheet;
import com.mirafen.spreadsheet.SheetErrorTypes;
import com.mirafen.ss.TArea;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.InvalidIndexException;
import com.mirafen.util.ObjectBase;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.ThreadPool;
import com.mirafen.util.UndoContext;

public class SheetAutoFilter extends CopyableObject implements Runnable, RangeSource, com.mirafen.util.PooledObject {
    /**
     * Anchor over the filter's header row; it is built with an empty area and later placed by
     * refreshAnchor or attachFilterControls.
     */
    public class Anchor extends AreaAnchor {
     
    	/**
    	 * On undo the anchor maps to itself; otherwise the context is cast to CopyInfo and the
    	 * destination sheet's own filter anchor is used.
    	 */
    	public CellAnchor getClonedAnchor(UndoContext si) {
             if (si.isUndo()) {
                      return this;
             }
             return ((CopyInfo) si).getDstSheet().getDataFilter().anchor;
        }
     

	@Override
        protected void onAnchorInserted() {
        	// Re-reads the header row from the anchor, then queues formatArea to run later on the
        	// thread pool.
        	activeRow = getRow1();
        	scheduleFormat();
        }
 
        protected void onAnchorDeleted() {
                try {
                	// Passes false because the anchor itself is already being deleted; any
                	// CellException is dropped.
                	stopFilter(false);
                } catch (CellException e) {
                }
         }
 
         public boolean diesWithCells(short flags) {
                 // Dies only when the base rule agrees and bit 4 of the flags is set.
                 return super.diesWithCells(flags) &&
                         (flags & 4) != 0;
         }
 
        Anchor() {
                // Reads the outer sheet field, so both outer constructors must assign sheet before
                // creating the anchor.
                super(sheet, 0, 0, 0, 0, eAutoFilter, 124);
        }        
    }

    /**
     * Scratch region used to look up the sheet's filter ranges.
     */
    private final transient Region region = new Region();

    /**
     * Overwritten by applyFilter, getFilterExcluding, refreshAnchor, initDataRange and
     * API.getRange; holds nothing between calls.
     */
    private final transient TArea scratch = new TArea();

    /**
     * Filter engine used when not extracting.
     */
    private transient FilterEngine filterEngine;

    /**
     * Filter engine used in extract mode.
     */
    private transient ExtractFilterEngine extractEngine;

    /**
     * Scratch filter engine used to do queries without affecting the
     * real filter state.
     */
    private transient ScratchFilterEngine scratchEngine;
    
	/**
	 * Set by extract; when null, applyFilter takes the database range from the sheet's defined
	 * region instead.
	 */
	private transient Formula databaseRef;

	private transient Formula criteriaRef;

	/**
	 * Set by scheduleFormat and cleared by run after formatArea has been done.
	 */
	private transient boolean dataWasExtracted;
	
	/**
	 * Keeps scheduleRun from queuing a second run while one is pending.
	 */
	private transient boolean pendingRun;

    /**
     * Filled by the first expandRange after rangeUnset is set, and returned by later calls.
     */
    private final TArea cachedRange = new TArea();

    /**
     * Anchor is used to track the autofilter column.
     */
    private final Anchor filterAnchor;

    /**
     * AutoFilters associated with this object.
     */
    private final FilterCriteria.Array filters = new FilterCriteria.Array();
    
    /**
     * Flag to indicate if this object is hiding data.
     */
    private boolean hidingData = false;

    /**
     * Records the last mode passed to applyFilter.
     */
    private boolean extractMode = true;

    private boolean findMode = false;

    /**
     * Cleared by setHidingData and by a non-extract applyFilter.
     */
    private TArea formatArea;

	/**
     * True until the filter range has been grown and cached.
     */
    private boolean rangeUnset = true;

    /**
     * Header row passed to growRange and createShapes.
     */
    private int activeRow;


    private final transient Sheet sheet;
    
    protected SheetAutoFilter(SheetAutoFilter src, UndoContext tu) {
        super(src, tu);
        // The source sheet is mapped to its copy, and sheet is assigned before the Anchor is built
        // because its constructor reads sheet.
        this.sheet = (Sheet) ObjectFactory.getDstCopy(src.sheet, tu);       
        filterAnchor = new Anchor();
    }
    
    public SheetAutoFilter(Sheet pSheet){
    	this.sheet = pSheet;
        filterAnchor = new Anchor();    	
    }
    
    
    public CopyableNode duplicate(UndoContext si) {
        return new SheetAutoFilter(this, si);
    }

    /**
     * Copy source into this.
     * @param dst ObjectBase to be copied into this ObjectBase
     * @param si mapping table / undo information
     */
    public void copyFrom(ArrayValue dst, UndoContext si) {
        // Copies the persistent state, then nulls the transient engines and range formulas so the
        // copy rebuilds them lazily.
        SheetAutoFilter src = (SheetAutoFilter) dst;

        cachedRange.copy(src.cachedRange);            
        filterAnchor.copy(src.filterAnchor, si);
        filters.copy(src.filters, si);
        hidingData = src.hidingData;
        extractMode = src.extractMode;
        findMode = src.findMode;
        this.formatArea = (TArea) ObjectFactory.clone(src.formatArea, si);
		this.rangeUnset = src.rangeUnset;
		this.activeRow = src.activeRow;
		    
        super.copyFrom(dst, si);
        
        extractEngine = null;                
        filterEngine = null;
        scratchEngine = null;                
		databaseRef = null;
		criteriaRef = null;
    }
    
    /**
     * Returns the sheet that owns this object
     * 
     * @return the owner's sheet
     */
    protected final Sheet getSheet() {
        return sheet;
    }
 
    /**
     * Returns the book
     * 
     * @return the owner's book
     */
    protected final Book getBook() {
        return sheet.m_book;
    }

    /**
     * The extract engine has its filtering flag reset on each call; the plain engine is created
     * once with true and ignores the filter argument.
     */
    protected FilterEngine getEngine(boolean extract, boolean filter) {
        if (extract) {
            if (extractEngine == null) {
                extractEngine = new ExtractFilterEngine();
            }
            extractEngine.setFiltering(filter);
            return extractEngine;                                                                                 
        }
        if (filterEngine == null) {
            filterEngine = new FilterEngine(true);
        }
        return filterEngine;                                                                                 
    }
    
    /**
     * Clears all filters but does not modify
     * property state.
     * 
     * @throws CellException
     */
    protected void clearFilters() throws CellException {
         // Unhides the rows, then has each criterion reapply its database filter while the
         // database area is valid.
         showAll(false);
         if (!getDatabaseArea().isInvalid()) {
   	         for (int i = 0; i < getAutoFilterCount(); i++) {
   	             getAutoFilter(i).applyDatabaseFilter();
   	         }
         }
    }
    
    private void applyFilter(boolean isExtractMode, boolean isFindMode) throws CellException {                      
        extractMode = isExtractMode;
		findMode = isFindMode;

		// Database and criteria come from the formulas given to extract when present, else from
		// the sheet's defined regions; the extract range always comes from the sheet.
		final FilterEngine fe = getEngine(isExtractMode, true);
		if (databaseRef == null) {
			fe.setDatabase(sheet, databaseRangeText());
		}
		else {
			databaseRef.getRange(scratch);
			fe.setDatabase(databaseRef.get3dSheet(), scratch.toString());
		}
		if (criteriaRef == null) {
			fe.setCriteria(sheet, criteriaRangeText());
		}
		else {
			criteriaRef.getRange(scratch);
		    fe.setCriteria(criteriaRef.get3dSheet(), scratch.toString());
		}
		fe.setExtract(sheet, extractRangeText());
		fe.extract(fe.getFilterInfo(false, isFindMode));
        // In extract mode hidingData follows whether the engine extracted any data.
        if (isExtractMode) {
           setHidingData(fe.dataWasExtracted());        	
        }
        else {
        	formatArea = null;
        }

    }

    public void extract(Formula database,
 	 	   Formula criteria,
			Formula extractTo,
			boolean isExtractMode,
			boolean isFindMode) throws SheetErrorTypes, CellException {
		// Any autofilter is stopped first, so the two kinds of filter don't run at once on this
		// sheet.
		stopAutoFilter();

		// With isExtractMode true the database must lie on this sheet, else SheetErrorTypes is
		// thrown.
		if (isExtractMode && sheet != database.get3dSheet()) {
			throw new SheetErrorTypes();
		}

		this.databaseRef = database;
		this.criteriaRef = criteria;

		database.get3dSheet().setDefinedNameForFilter(13, database);

		// The criteria range is named only when it lies on this sheet.
		if (sheet == criteria.get3dSheet()) {
			criteria.get3dSheet().setDefinedNameForFilter(5, criteria);
		}

		if (!isExtractMode) {
			/*
			 * The copy-to range must lie on this sheet, and any header cells
			 * it contains must match the header of the database range.
			 */

			Region region = new Region();
			Sheet extractSheet;

			getBook().m_cache.getCalcEngine().evaluate(extractTo, sheet, 0, 0, false)
				.getRegion(region);

			if (region.m_sheet != sheet) {
				throw new FilterRangeException(FilterRangeException.eOnlyCopyToActiveSheet);
			}
			extractSheet = region.m_sheet;

			Region databaseRegion = new Region();
			Sheet databaseSheet;

			// The database range is taken from the sheet's defined name.
			database.get3dSheet().getDatabaseRegion(databaseRegion);
			databaseSheet = databaseRegion.m_sheet;

			TArea dbArea = databaseRegion.getArea(0);
			int dbRow = dbArea.getRow1();
			int dbCol = dbArea.getCol1();
			int dbCol2 = dbArea.getCol2();

			TArea exArea = region.getArea(0);
			int exRow = exArea.getRow1();
			int exRow2 = exArea.getRow2();
			int exCol = exArea.getCol1();
			int exCol2 = exArea.getCol2();

			boolean blank = true;
			int i;
			int len = exCol2 + 1 - exCol;

			// Pairs each copy-to header cell with a database header cell, advancing dbCol; cells
			// before the first match are free, but once one matches every later cell must be
			// non-empty and equal. Example: copy-to columns 10..12 where column 10 matches and
			// column 11 is empty throws eBadExtractRange.
			for (i = exCol; i <= exCol2; i++, dbCol++) {
				SheetCell c = extractSheet.getCell(exRow, i);
				if (!blank && !(c != null && !c.isEmpty()
					&& c.equals(databaseSheet.getCell(dbRow, dbCol)))) {
					throw new FilterRangeException(FilterRangeException.eBadExtractRange);
				}
				if (c != null && databaseSheet.getCell(dbRow, dbCol) != null
					&& c.equals(databaseSheet.getCell(dbRow, dbCol))) {
					blank = false;
				}
			}

			// dbCol has moved len places, so dbCol - len restores the first database column and
			// the test compares widths. Example: database columns 2..5, blank one-row copy-to
			// 10..12: len 3 against width 4, so it throws; single cells and multi-row ranges skip
			// this check.
			if (blank && !exArea.isSingleCell() && exRow == exRow2 &&
				(len != dbCol2 + 1 - (dbCol - (exCol2 + 1 - exCol)))) {
				throw new FilterRangeException(FilterRangeException.eBadExtractRange);
			}

			// Only the validated copy-to range is named on this sheet.
			sheet.setDefinedNameForFilter(3, extractTo);
		}

		applyFilter(isExtractMode, isFindMode);
	}

	public int getAutoFilterCount() {
        return filters.getSize();
    }

    public final FilterCriteria getAutoFilter(int i) {
        return filters.getItem(i);
    }

    protected int indexOfColumn(FilterCriteria col) {
    	return filters.find(col);
    }

    /**
     * Returns the filter that results from applying all active
     * filters except the filter on the passed in column.
     * If col is less than 0 or greater than the number of filters
     * than will spit back results from all filters.
     * 
     * @param iExclude index of column to exclude.
     */
    protected ScratchFilterEngine getFilterExcluding(int iExclude) {
        // Resets the scratch engine, then runs every criterion except iExclude that isn't show-all
        // against its own range, using its two operands, button column and and/or flag; an index
        // outside the list excludes none.
        ScratchFilterEngine fe = getScratchEngine();
        fe.reset();
        Sheet sh = sheet;
        FilterCriteria col;
        int i, n = getAutoFilterCount();        
        for (i = 0; i < n; i++) {
            if (i != iExclude) {
                col = getAutoFilter(i);
                if (!col.isShowAll()) {
                    try {
                        col.loadRange(scratch);
                        fe.setDatabase(sh, scratch.toString());
                        fe.extract(fe.getFilterInfo(col.getFirstOperand().value, col.getSecondOperand().value,
                           col.getHandler().getColumn(), col.isAndOperator()));
                    } catch (CellException e) {
                    }
                }
            }
        }
        return fe;
    }

    private ScratchFilterEngine getScratchEngine() {
        if (scratchEngine == null) {
            scratchEngine = new ScratchFilterEngine();
        }
        return scratchEngine;
    }

    /**
     * Return a listener which can service the passed view.
     * 
     * @param v the view for which a listener is to be created.
     * @return the listener.
     */
    public SelectionListener getComboBoxListener(ComboCell.View v) {
        // Searches from the last criterion to the first for the one whose shape is the view's
        // combo box; returns null when none matches.
        AutoFilterComboListener listener = null;
        for (int i = getAutoFilterCount() - 1; i >= 0; i--) {
            FilterCriteria filter = getAutoFilter(i);
            if (filter.getShape() == v.m_comboBox) {
                listener = new AutoFilterComboListener(filter, v);
                break;
            }
        }
        return listener;
    }

    /**
     * Returns a range reference
     */
    private String criteriaRangeText() {
        // Returns the text of the first area, or null when the sheet defines none.
        String text = null;
        sheet.getCriteriaRegion(region);
        if (region.getAreaCount() > 0) {
           text = region.getArea(0).toString();
        }
        return text;
    }
    
    /**
     * Returns a range reference
     */
    private String databaseRangeText() {
        String text = null;
        sheet.getDatabaseRegion(region);
        if (region.getAreaCount() > 0) {
           text = region.getArea(0).toString();
        }
        return text;
    }
    
    /**
     * Returns a range refence
     */
    private String extractRangeText() {
        String text = null;
        sheet.getExtractRegion(region);
        if (region.getAreaCount() > 0) {
           text = region.getArea(0).toString();
        }
        return text;        
    }


    /**
     * On the first call grows the area to its contiguous
     * neighbors and caches it; later calls return the cached range.
     */
    protected void expandRange(TArea area) {
        // Only the first call after rangeUnset grows the area around activeRow; later calls ignore
        // the input and overwrite it with the cache until resetColumns clears it.
        if (rangeUnset) {
        	sheet.growRange(area, activeRow);
            cachedRange.copy(area);
			rangeUnset = false;
        } else {
            area.copy(cachedRange);
        }
    }

    protected TArea getDatabaseArea() {
        // Returns null when the sheet defines no database region.
        TArea area = null;
        sheet.getDatabaseRegion(region);
        if (region.getAreaCount() > 0) {        
           area = region.getArea(0);
        }
        return area;
    }

    /**
     * Finds AutoFilter shapes on the sheet
     * and attaches them to their corresponding
     * column object.
     */
    public void attachFilterControls() {
    	// The header row comes from the database area when defined; otherwise from the active
    	// range, where the anchor is also placed.
    	final TArea range = getDatabaseArea();
    	
    	if (range != null) {
    	   activeRow = range.getRow1();
    	}
    	else {
        	final RangeRef activeRange = sheet.getActiveRange();
        	activeRow = activeRange.getRow1();
    		filterAnchor.set(activeRange.getRow1(), activeRange.getCol1());    		    		
    	}
    	
        final int n = getAutoFilterCount();
        if (n > 0) {
            AutoFilterButtonHandler handler;
            ComboCell.Model model;
            ComboCell fc;
            int iCol, count = 0;
            ShapeImpl shape;
            SheetDrawingObject cc;
            ShapeDrawing dd;

            // Walk the shapes backwards, looking for AutoFilter combo boxes.
            dd = sheet.getDrawingImpl();
            // Walks shapes from last to first, keeping combo boxes of the checked type and control
            // codes whose handler is an AutoFilterButtonHandler, and stops once all n criteria
            // have one.
            for (int i = dd.getShapeCount(); --i >= 0;) {
                shape = dd.getShapeImpl(i);
                if (shape.m_eType == 2) {
                    cc = (SheetDrawingObject)shape;
                    if (cc.m_eControl == 20) {
                        fc = (ComboCell) cc;
                        model = (ComboCell.Model) fc.getModel();
                        if (model.getHandler() instanceof AutoFilterButtonHandler) {
                            handler = (AutoFilterButtonHandler) model.getHandler();
							// Criterion index is the button column minus the first column; for
							// example a range starting at column 3 and a button on column 5 give
							// criterion 2.
							iCol = handler.getColumn() - (range != null ? range.getCol1() : filterAnchor.getCol1());
                            getAutoFilter(iCol).setHandler(handler);
                            getAutoFilter(iCol).attachShape(fc);
                            if (++count == n) {
                                break;
                            }
                        }
                    }
                }
            }            
        	refreshAnchor();
        }
        try {
            // Failures here are ignored so attaching still finishes.
            commitFilters(true);		
        } catch (CellException ce) {
		}
   }
    
    protected void resetColumns() {
        int n = getAutoFilterCount();
        if (n > 0) {
            for (int i = 0; i < n; i++) {
                // Each criterion is marked dirty, and rangeUnset makes the next expandRange regrow
                // the range.
                getAutoFilter(i).markDirty();
            }
        }
        rangeUnset = true;
    }

    /**
     * Returns true if the filter is applied to data under it.
     */    
    public boolean isHidingData() {
		// With any criteria the result comes from them alone: true once one is not show-all, false
		// if all are; hidingData counts only when there are none.
		boolean hiding = hidingData;
		if (getAutoFilterCount() > 0) {
			for (int i = 0, n = getAutoFilterCount(); i < n; i++) {
				hiding = !getAutoFilter(i).isShowAll();
				if (hiding) {
					break;
				}
			}
		}
		return hiding;
	}

	/**
     * Reads up a filter.
     */
    public void read(BinaryReader ba) throws Exception {
        // The first short is the criterion index, so createAutoFilters must have made enough
        // criteria before records are read.
        int i = ba.getShort();
        FilterCriteria col = getAutoFilter(i);
        col.readRecord(ba);    	
    }
 
    public void createAutoFilters(int num) {
        for (int i = 0; i < num; i++) {
            // Appends num new criteria after any already present.
            filters.add(new FilterCriteria(this));
        }
    }

    /**
     * Removes the filter shapes and clears the filters.
     * 
     * @throws CellException 
     */
    protected void deleteAnchor() throws CellException {
    	// set show all state
		commitFilters(false);
        // After each shape is taken down with false, the list is emptied.
        filters.clear();
    }
    
    private void refreshAnchor() {
        int n = getAutoFilterCount();
        if (n > 0) {
            // set anchor
           final TArea area = getDatabaseArea();
           // Places the anchor on the first row of the expanded database range; nothing happens
           // without criteria or a database area.
           if (area != null) {
        	   scratch.copy(area);
    		   expandRange(scratch);
    		   scratch.setRow2(scratch.getRow1());
    		   filterAnchor.init(scratch);
    		   filterAnchor.insertAnchor(sheet, false);
    	   }
    	}
    }
    
    /**
     * Creates the combo box of each filter along the given row.
     * 
     * @param row header row
     * @param col1 column of the first filter
     */
    private void createShapes(int row, int col1) {
        int n = getAutoFilterCount();
    	for (int i = 0; i < n; i++) {
    		// Criterion i gets its shape at column col1 + i.
    		getAutoFilter(i).createShape(row, col1 + i);
    	}
		try {
			commitFilters(true);		
		} catch (CellException e) {
		}
    }
    
    private void commitFilters(boolean bShowAll) throws CellException {
        int n = getAutoFilterCount();
        for (int i = 0; i < n; i++) {
            // Calls removeShape on every criterion with the same flag.
            getAutoFilter(i).removeShape(bShowAll);
        }
    }

    public void setHidingData(boolean hiding) {
        hidingData = hiding;
        // Changing the flag also drops formatArea.
        formatArea = null;
    }

	protected void showAll() throws CellException {
        showAll(false);
    }
    
    /**
     * Show all filtered data.
     */
    public void showAll(boolean now) throws CellException {
        TArea area;
                       
        // Unhides every row of the first database area, if any.
        sheet.getDatabaseRegion(region);
        setHidingData(false);

        if (region.getAreaCount() > 0) {
            area = region.getArea(0);
            sheet.setRowHiddenDirect(area.getRow1(), area.getRow2(), false);
        }

        if (now) {
			int n = getAutoFilterCount();
			for (int i = 0; i < n; i++) {
				FilterCriteria col = getAutoFilter(i);
				
				// Sets each combo back to item 1 and the criterion to show-all, repeating the row
				// unhide each time.
				col.getShapeModel().setSelection(1, false);
				col.showAll();                  
				showAll(false);
			}
		}
	}
			
 
    public void startAutoFilter(TArea area) throws CellException {
    	int c1, c2;
    	// Order matters: rows are unhidden, the range named, criteria created, the anchor placed
    	// before shapes are built on the header row, then the sheet is redrawn.
    	showAll();
    	defineFilterName(area);
		activeRow = area.getRow1();
        c1 = area.getCol1();        
        c2 = area.getCol2();
        // One criterion per column; columns 2..6 give 5.
        createAutoFilters(c2 + 1 - c1);  
        refreshAnchor();         
        createShapes(area.getRow1(), c1);
        isReversed(area.getRow1(), area.getCol1(), area.getRow1(), area.getCol2());
        sheet.invalidateAll(false, false);
    }
    
    /**
     * Initializes the data range field. Called on events when
     * the user may have shuffled rows or columns.     
     */
    public void initDataRange() {        
        // Only fills the cache when rangeUnset is set; otherwise scratch just receives the cached
        // range.
        TArea area = getDatabaseArea();
        if (area != null) {
           scratch.copy(area);
           expandRange(scratch);
        }
    }
    
    /**
     * Returns true if the direction for filtering is right to left.
     * 
     * @return true if col1 is greater than col2
     */
    private boolean isReversed(int row1, int col1, int row2, int col2) {
        return (col1 <= col2)? false : true;
    }

    public void stopAutoFilter() throws CellException {
    	stopFilter(true);
    }
    
    protected void stopFilter(boolean bShowAll) throws CellException {
        if (getAutoFilterCount() > 0) {
            // deleteAnchor empties the criteria list, so the loops that follow find none; what
            // remains is unhiding the database rows and clearing the cached range.
            deleteAnchor();
		    // Shows all data and resets the range.
            showAll(true);
            resetColumns();
            // The anchor is removed from the sheet only when asked; onAnchorDeleted passes false.
            if (bShowAll) {
            	filterAnchor.deleteAnchor(sheet, false);
            }
        }
    }
    
    protected  void defineFilterName(TArea fr) throws CellException {
    	final TArea area = getDatabaseArea();
        // The name is rewritten only when no database area exists or it differs from fr.
        if (area == null || !area.equals(fr)) {
	        CharBuffer strBuffer = new CharBuffer();
	        Helpers.formatArea(sheet, fr.getRow1(), fr.getCol1(), fr.getRow2(), fr.getCol2(), 
	        		true, true, true, true, false, strBuffer);	
	        sheet.setDefinedNameForFilter(13, strBuffer.toString());
	    }
    }

	public void run() {
		// Runs under the sheet lock; errors from formatArea are dropped and pendingRun is cleared
		// before the lock is released.
		sheet.getLock();		
		try {
			if (dataWasExtracted) {
	            formatArea();
	            dataWasExtracted = false;	            
			} 
		} catch (CellException ce) {
		}
		pendingRun = false;
		sheet.releaseLock();
	}

	private void scheduleRun() {
		// Queues nothing when a run is pending or the book has no thread pool; in the latter case
		// dataWasExtracted stays set.
		if (!pendingRun) {
			ThreadPool pool = sheet.getBook().getGroup().getThreadPool();
			if (pool != null) {
				synchronized(this) {
					pendingRun = true;
				}
				pool.invokeLater(this);	
			}
		}
	}

	private void scheduleFormat() {
		this.dataWasExtracted = true;
		scheduleRun();
	}
	
    private void formatArea() throws CellException {			
		/*
		 * Inserts empty filters for columns that appeared between
		 * existing filter columns, then recreates the shapes.
		 */				 
		commitFilters(true);
		int n = getAutoFilterCount();
	    FilterCriteria filter;
		AutoFilterButtonHandler button;
		int col;
		int lastCol = 0;
		int firstInsert = -1;
		int numInsert = 0;
		
		// Syncs each button's column with its anchor column and records only the first gap.
		// Example: columns 2, 3, 6 give numInsert 6-3-1 = 2 at index 2, so two criteria are
		// inserted at 2 and 3.
		for (int i = 0; i < n; i++) {
			filter = getAutoFilter(i);
			col = filter.getAnchorColumn();
			button = filter.getHandler();
			button.setColumn(col);
			if (i > 0) {
				if (numInsert == 0) {
					numInsert = col - lastCol - 1;
					if (numInsert > 0) {
						firstInsert = i;
					}
				}
			}
			lastCol = col;
		}
		
		for (int i = 0; i < numInsert; i++) {
			filters.insert(new FilterCriteria(this), firstInsert + i);
		}

		// Shapes are rebuilt from the anchor's first column, and the range cache is cleared.
		createShapes(activeRow, filterAnchor.getCol1());
				
		resetColumns();
    }

	public void write(BinaryWriter writer) throws Exception {
        final int n = getAutoFilterCount();
        if (n > 0) {
           // Record 157 carries the count, then each criterion writes its index, matching what
           // read expects; nothing is written without criteria.
           writer.start(157);
           writer.putShort((short) n);
           writer.write();
           for (int i = 0; i < n; i++) {
              getAutoFilter(i).writeRecord(writer, i);
           }
        }        
    }

	public void recalc() {
		resetColumns();		
	}

	/**
	 * Each call takes and releases the sheet lock around the work.
	 */
	protected class API extends ObjectBase implements AutoFilterApi {

		protected API() {}

		public final void getLock() {
			sheet.getLock();
		}

		public final void releaseLock() {
			sheet.releaseLock();
		}

		public int getNumFilters() {
			getLock();
			int numFilters = getAutoFilterCount();
			releaseLock();
			return numFilters;
		}
	
		public FilterColumnApi getFilter(int index) throws InvalidIndexException {
			getLock();
			try {
				// Indexes outside 0 to count - 1 throw InvalidIndexException.
				if (index < 0 || index >= getAutoFilterCount()) {
					throw new InvalidIndexException();
				}
				return getAutoFilter(index).getAPI();
			} finally {
				releaseLock();
			}
		}
	
		public RangeRef getRange() {
			getLock();
			// Returns the cached range, or grows whatever scratch holds when the cache is unset.
			expandRange(scratch);
			RangeRef ref = new RangeRef(scratch);
			releaseLock();
			return ref;
		}
	
		public void stop() throws CellException {
			getLock();
			try {
				stopAutoFilter();
			} finally {
				releaseLock();
			}
		}
	}

	transient private API api;
	
	public AutoFilterApi getAPI() {
		// Created once and reused for later calls.
		if (api == null) {
			api = new API();
		}
		return api;
	}

	public TArea getAutoFilterRef() {
		return getDatabaseArea();
	}

}
