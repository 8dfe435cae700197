/*
 * Keeps a spreadsheet selection of one or more sheets and rectangular areas, and exposes it
 * through layered implementations of RangeApi. Outside callers use the API object from
 * getRangeAPI(). It takes the selection lock and validates arguments. It then forwards structural
 * calls to the default Impl, and cell content and format calls to activeImpl(). Impl maps each
 * call onto this class's own methods, which edit cells on every selected sheet and record undo
 * edits through the attached controller. activeImpl() is rebuilt by checkHooks() whenever
 * hooksStale is set: a controlling hook, or a mode-2 hook that is the only active one, is routed
 * through ExclusiveHookManager; other active hooks go through SharedHookManager; otherwise the
 * default Impl serves. An edit-depth counter set by beginEdit/endEdit makes invalidate() do
 * nothing, so hook state survives construction, copying and sheet refreshes.
 */
package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.mvc.Controller;
import com.mirafen.paint.FontRuns;
import com.mirafen.paint.RichCharBuffer;
import com.mirafen.util.Array;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.CopyableObject;
import com.mirafen.util.GeneralException;
import com.mirafen.util.IndexOutOfRangeException;
import com.mirafen.util.CellGroup;
import com.mirafen.util.ObjectFactory;
import com.mirafen.util.UndoContext;

import app.filter.FilterApi;
import app.filter.DataFilter;

import io.DataAccessor;
import io.FileAccessor;
import io.StreamAccessor;

import pivot.PivotControl;
import pivot.PivotSelectionHook;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.UndeclaredThrowableException;
import java.util.Arrays;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.ss.Book;
import com.mirafen.ss.CalcEngine;
import com.mirafen.ss.CellFormat;
import com.mirafen.ss.FileFormat;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContext;
import com.mirafen.ss.LockResult;
import com.mirafen.ss.SSView;
import com.mirafen.ss.SelectionRange;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.UndoableEdit;
/**
 * Sheet and area storage comes from the superclass; this class adds the API layers, hook routing,
 * undo wiring and the cell operations that run across every selected sheet.
 */
public class RangeSelection extends LockResult implements RangeSource
{

    public interface Hook
    {

        public abstract short checkRange(RangeSelection rangeselection);

        public abstract RangeApi getRangeAPI();
    }
    
    /**
     * Base for the inner API layers, so that their getLock/releaseLock act on the enclosing
     * RangeSelection's lock rather than on a lock of their own.
     */
    protected abstract class LockableImpl extends CopyableObject
    {

        public void getLock()
        {
            RangeSelection.this.getLock();
        }

        public void releaseLock()
        {
            RangeSelection.this.releaseLock();
        }

        protected LockableImpl()
        {
            super();
        }
    }
    
    /**
     * Base for the hook managers. Every structural call (lock, sheets, areas, bounds, header
     * flags) is final and goes straight to the owner's default Impl, so subclasses can change only
     * how entries, cell formats and filters are served.
     */
    public abstract static class HookAPIImpl extends CopyableObject
        implements RangeApi
    {

        public final void getLock()
        {
            owner.getDefaultImpl().getLock();
        }

        public final void releaseLock()
        {
            owner.getDefaultImpl().releaseLock();
        }
        
        public final void addSheet(Sheet sheet)
            throws CellException
        {
            owner.getDefaultImpl().addSheet(sheet);
        }

        public final void removeSheet(int i)
            throws SheetErrorTypes, CellException
        {
            owner.getDefaultImpl().removeSheet(i);
        }

        public final boolean contains(Sheet sheet)
        {
            return owner.getDefaultImpl().contains(sheet);
        }

        public final int addArea(int i, int j, int k, int l)
            throws CellException
        {
            return owner.getDefaultImpl().addArea(i, j, k, l);
        }

        public final void removeArea(int i)
            throws IndexOutOfRangeException, CellException
        {
            owner.getDefaultImpl().removeArea(i);
        }

        public final int getAreaCount()
        {
            return owner.getDefaultImpl().getAreaCount();
        }

        public final SelectionRange getArea(int i)
            throws IndexOutOfRangeException, CellException
        {
            return owner.getDefaultImpl().getArea(i);
        }
        
        public final SelectionRange getArea(SelectionRange range, int i)
            throws IndexOutOfRangeException, CellException
        {
            return owner.getDefaultImpl().getArea(range, i);
        }

        public final void setArea(int i, int j, int k, int l)
            throws CellException
        {
            owner.getDefaultImpl().setArea(i, j, k, l);
        }

        public final void advancedFilter(SelectionRange srcRange, boolean unique, boolean headerInput, SelectionRange dstRange)
            throws CellException
        {
            owner.getDefaultImpl().advancedFilter(srcRange, unique, headerInput, dstRange);
        }

        public final boolean contains(int i, int j)
            throws CellException
        {
            return owner.getDefaultImpl().contains(i, j);
        }

        public final PivotControl getPivotRangeRange()
        {
            return owner.getDefaultImpl().getPivotRangeRange();
        }

        public final int getCol1()
        {
            return owner.getDefaultImpl().getCol1();
        }

        public final int getCol2()
        {
            return owner.getDefaultImpl().getCol2();
        }

        public final int getContainingArea(int i, int j)
            throws CellException
        {
            return owner.getDefaultImpl().getContainingArea(i, j);
        }

        public final int getRow1()
        {
            return owner.getDefaultImpl().getRow1();
        }

        public final int getRow2()
        {
            return owner.getDefaultImpl().getRow2();
        }

        public final boolean isColHeaderSelected()
        {
            return owner.getDefaultImpl().isColHeaderSelected();
        }

        public final boolean isRowHeaderSelected()
        {
            return owner.getDefaultImpl().isRowHeaderSelected();
        }

        public void setColHeaderSelected(boolean selected)
        {
            owner.getDefaultImpl().setColHeaderSelected(selected);
        }

        public void setRowHeaderSelected(boolean selected)
        {
            owner.getDefaultImpl().setRowHeaderSelected(selected);
        }

        public final boolean isSheetProtected()
        {
            return owner.getDefaultImpl().isSheetProtected();
        }

        public final int setEntry(String text)
            throws CellException
        {
            return owner.getDefaultImpl().setEntry(text);
        }

        public final void setSheet(Sheet sheet)
        {
            owner.getDefaultImpl().setSheet(sheet);
        }

        public final int getSheetCount()
        {
            return owner.getDefaultImpl().getSheetCount();
        }

        public final Sheet getSheet(int i)
            throws IndexOutOfRangeException, CellException
        {
            return owner.getDefaultImpl().getSheet(i);
        }

        public final boolean isTopLeftHeaderSelected()
        {
            return owner.getDefaultImpl().isTopLeftHeaderSelected();
        }

        public void setTopLeftHeaderSelected(boolean selected)
        {
            owner.getDefaultImpl().setTopLeftHeaderSelected(selected);
        }

        /**
         * Writing is never routed through a hook manager, because API.write always calls the
         * default Impl; reaching either write overload here throws AssertionError.
         */
        public void write(File file, FileFormat documenttype)
            throws CellException, IOException
        {
            throw new AssertionError("Illegal call to range hook implementation of write(java.io.File, FileFormat)");
        }

        public void write(OutputStream outputstream, FileFormat documenttype)
            throws CellException, IOException
        {
            throw new AssertionError("Illegal call to range hook implementation of write(java.io.OutputStream, FileFormat)");
        }

        /**
         * owner is fixed here, and each forwarded call resolves owner.getDefaultImpl() at call
         * time, which creates the Impl on first use.
         */
        protected HookAPIImpl(RangeSelection range)
        {
            super();
            owner = range;
        }
        protected RangeSelection owner;

    }

    
    /**
     * Public face returned by getRangeAPI(). Each method takes the selection lock and validates
     * coordinates, indices, or the one-cell and one-area rules before forwarding. Structural calls
     * go to the default Impl. setArea, setSheet, cell formats and entries go to activeImpl(), so
     * that hooks can intercept them.
     */
    protected class API extends LockableImpl
        implements RangeApi
    {

        /**
         * Builds an API bound to the destination RangeSelection that the undo context pairs with
         * this one's owner, so the copied selection gets its own API object.
         */
        protected CopyableNode createCopy(UndoContext undocontext)
        {
            return ((RangeSelection)getDstCopy(undocontext)).new API();
        }

        protected void copyFrom(ArrayValue arrayvalue, UndoContext undocontext)
        {
            super.copyFrom(arrayvalue, undocontext);
        }

        /**
         * Used by fromAPI to map an API object back to its selection.
         */
        final RangeSelection getOwner()
        {
            return RangeSelection.this;
        }

        public int addArea(int i, int j, int k, int l)
            throws ChartException, CellException
        {
            getLock();
            // Coordinates are checked before anything is added, so an invalid rectangle leaves the
            // area list unchanged.
            Helpers.checkRowsAndCols(i, j, k, l);
            int index = RangeSelection.this.getDefaultImpl().addArea(i, j, k, l);
            releaseLock();
            return index;
        }

        public SelectionRange getArea(int i)
            throws IndexOutOfRangeException, CellException
        {
            getLock();
            try
            {
                // Rejects indices outside 0..getAreaCount()-1 before the Impl uses them; the
                // finally block releases the lock on that failure as well.
                RangeSelection.this.checkAreaIndex(i);
                return RangeSelection.this.getDefaultImpl().getArea(i);
            }
            finally
            {
                releaseLock();
            }
        }
        
        public SelectionRange getArea(SelectionRange range, int i)
            throws IndexOutOfRangeException, CellException
        {
            getLock();
            try
            {
                RangeSelection.this.checkAreaIndex(i);
                return RangeSelection.this.getDefaultImpl().getArea(range, i);
            }
            finally
            {
                releaseLock();
            }
        }

        public int getAreaCount()
        {
            getLock();
            int i = RangeSelection.this.getDefaultImpl().getAreaCount();
            releaseLock();
            return i;
        }

        public void removeArea(int i)
            throws IndexOutOfRangeException, CellException
        {
            getLock();
            RangeSelection.this.checkAreaIndex(i);
            RangeSelection.this.getDefaultImpl().removeArea(i);
            releaseLock();
        }

        public void setArea(int i, int j, int k, int l)
            throws ChartException, CellException
        {
            getLock();
            Helpers.checkRowsAndCols(i, j, k, l);
            // Goes through activeImpl(), which may first rebuild the hook routing. If a hook
            // manager is active, its final setArea still ends at the default Impl, which replaces
            // all areas with this one.
            RangeSelection.this.activeImpl().setArea(i, j, k, l);
            releaseLock();
        }

        public void setSheet(Sheet sheet)
        {
            getLock();
            // Routed like setArea; every path ends at Impl.setSheet, which leaves the selection on
            // this sheet alone.
            RangeSelection.this.activeImpl().setSheet(sheet);
            releaseLock();
        }

        public void advancedFilter(SelectionRange srcRange, boolean unique, boolean headerInput, SelectionRange dstRange)
            throws CellException
        {
            getLock();
            try
            {
            // Sheet 0 supplies the book and is the sheet that both ranges must lie on.
            Sheet sheet = RangeSelection.this.getSheet(0);
            Book book = sheet.getBook();
            // fromAPI casts, so srcRange must be an API object of a RangeSelection. Any other
            // SelectionRange implementation throws ClassCastException.
            RangeSelection src = RangeSelection.fromAPI(srcRange);
            // The source must be exactly one area on exactly one sheet, and that sheet must be
            // this selection's first sheet; for example, a source of two areas throws
            // eIllegalRange.
            if(src.getAreaCount() != 1 || src.getSheetCount() != 1 || src.getSheet(0) != sheet)
                throw new ChartException(ChartException.eIllegalRange);
            // The destination is optional, and a null dstRange maps to null here. A destination
            // that is given must meet the same one-area, same-sheet rule.
            RangeSelection dst = RangeSelection.fromAPI(dstRange);
            if(dst != null && (dst.getAreaCount() != 1 || dst.getSheetCount() != 1 || dst.getSheet(0) != sheet))
                throw new ChartException(ChartException.eIllegalRange);
            CalcEngine calcengine = book.getCalcEngine();
            // Both ranges become formulas through the book's calc engine and go to the Formula
            // overload below, which takes the lock again and calls the default Impl.
            advancedFilter(calcengine.rangeToFormula(book, src), unique, headerInput, dst != null ? calcengine.rangeToFormula(book, dst) : null);
            }
            finally
            {
                releaseLock();
            }
        }

        public void advancedFilter(Formula cf1, boolean unique, boolean headerInput, Formula cf2)
            throws SheetErrorTypes, CellException
        {
            getLock();
            RangeSelection.this.getDefaultImpl().advancedFilter(cf1, unique, headerInput, cf2);
            releaseLock();
        }

        public FilterApi autoFilter()
            throws CellException
        {
            getLock();
            FilterApi autofilterapi = RangeSelection.this.getDefaultImpl().autoFilter();
            releaseLock();
            return autofilterapi;
        }

        public void addSheet(Sheet sheet)
            throws ChartException, CellException
        {
            getLock();
            try
            {
                // A sheet from another book is refused; the book of sheet 0 is the reference.
                if(sheet.getBook() != RangeSelection.this.getSheet(0).getBook())
                    throw new ChartException(GeneralException.eGeneric);
                RangeSelection.this.getDefaultImpl().addSheet(sheet);
            }
            finally
            {
                releaseLock();
            }
        }
        
        public boolean contains(int i, int j)
            throws ChartException, CellException
        {
            getLock();
            // The cell is validated before the search, so out-of-range coordinates throw instead
            // of returning false.
            Helpers.checkRowAndCol(i, j);
            boolean contained = RangeSelection.this.getDefaultImpl().contains(i, j);
            releaseLock();
            return contained;
        }

        public boolean contains(Sheet sheet)
        {
            getLock();
            boolean contained = RangeSelection.this.getDefaultImpl().contains(sheet);
            releaseLock();
            return contained;
        }

        public int getCol1()
        {
            getLock();
            int i = RangeSelection.this.getDefaultImpl().getCol1();
            releaseLock();
            return i;
        }

        public int getCol2()
        {
            getLock();
            int i = RangeSelection.this.getDefaultImpl().getCol2();
            releaseLock();
            return i;
        }

        public int getContainingArea(int i, int j)
            throws ChartException, CellException
        {
            getLock();
            Helpers.checkRowAndCol(i, j);
            int k = RangeSelection.this.getDefaultImpl().getContainingArea(i, j);
            releaseLock();
            return k;
        }

        public int getRow1()
        {
            getLock();
            int i = RangeSelection.this.getDefaultImpl().getRow1();
            releaseLock();
            return i;
        }

        public int getRow2()
        {
            getLock();
            int i = RangeSelection.this.getDefaultImpl().getRow2();
            releaseLock();
            return i;
        }

        public boolean isColHeaderSelected()
        {
            getLock();
            boolean selected = RangeSelection.this.getDefaultImpl().isColHeaderSelected();
            releaseLock();
            return selected;
        }

        public boolean isRowHeaderSelected()
        {
            getLock();
            boolean selected = RangeSelection.this.getDefaultImpl().isRowHeaderSelected();
            releaseLock();
            return selected;
        }

        public void setColHeaderSelected(boolean selected)
        {
            getLock();
            RangeSelection.this.getDefaultImpl().setColHeaderSelected(selected);
            releaseLock();
        }

        public void setRowHeaderSelected(boolean selected)
        {
            getLock();
            RangeSelection.this.getDefaultImpl().setRowHeaderSelected(selected);
            releaseLock();
        }

        public final boolean isSheetProtected()
        {
            getLock();
            boolean sheetProtected = RangeSelection.this.getDefaultImpl().isSheetProtected();
            releaseLock();
            return sheetProtected;
        }

        public void removeSheet(int i)
            throws SheetErrorTypes, IndexOutOfRangeException, CellException
        {
            getLock();
            try
            {
                // The index is checked first, then removing the only remaining sheet is refused:
                // with one sheet, removeSheet(0) passes the index check and throws eLastSheet.
                RangeSelection.this.checkSheetIndex(i);
                if(RangeSelection.this.getSheetCount() == 1)
                    throw new SheetErrorTypes(SheetErrorTypes.eLastSheet);
                RangeSelection.this.getDefaultImpl().removeSheet(i);
            }
            finally
            {
                releaseLock();
            }
        }

        public int getSheetCount()
        {
            getLock();
            int count = RangeSelection.this.getDefaultImpl().getSheetCount();
            releaseLock();
            return count;
        }

        public Sheet getSheet(int i)
            throws IndexOutOfRangeException, CellException
        {
            getLock();
            RangeSelection.this.checkSheetIndex(i);
            Sheet sheet = RangeSelection.this.getDefaultImpl().getSheet(i);
            releaseLock();
            return sheet;
        }

        public boolean isTopLeftHeaderSelected()
        {
            getLock();
            boolean selected = RangeSelection.this.getDefaultImpl().isTopLeftHeaderSelected();
            releaseLock();
            return selected;
        }

        public void setTopLeftHeaderSelected(boolean selected)
        {
            getLock();
            RangeSelection.this.getDefaultImpl().setTopLeftHeaderSelected(selected);
            releaseLock();
        }

        public void setCellFormat(CellFormat cellformat)
            throws EditException, SheetErrorTypes, CellException
        {
            getLock();
            RangeSelection.this.activeImpl().setCellFormat(cellformat);
            releaseLock();
        }

        public String getEntry()
            throws SheetErrorTypes, CellException
        {
            getLock();
            // An entry can be read only from a selection of exactly one area that is one row by
            // one column.
            RangeSelection.this.checkOnlyOneCell();
            String s = RangeSelection.this.activeImpl().getEntry();
            releaseLock();
            return s;
        }

        public CellFormat getCellFormat()
            throws CellException
        {
            getLock();
            CellFormat cellformat = RangeSelection.this.activeImpl().getCellFormat();
            releaseLock();
            return cellformat;
        }

        public CellFormat getCellFormat(int i, int j)
            throws CellException
        {
            getLock();
            CellFormat cellformat = RangeSelection.this.activeImpl().getCellFormat(i, j);
            releaseLock();
            return cellformat;
        }

        public int setEntry(String text)
            throws CellException
        {
            getLock();
            // Wraps the text in a new CharBuffer and calls the CharBuffer overload of this API, so
            // the one-cell check and hook routing apply, and the lock is taken again inside.
            int i = setEntry(new CharBuffer(text));
            releaseLock();
            return i;
        }

        public int setEntry(CharBuffer data, FontRuns runs)
            throws SheetErrorTypes, CellException
        {
            getLock();
            // Same one-cell rule as getEntry, applied before any hook or sheet sees the entry.
            RangeSelection.this.checkOnlyOneCell();
            int i = RangeSelection.this.activeImpl().setEntry(data, runs);
            releaseLock();
            return i;
        }

        public int setEntry(CharBuffer data)
            throws SheetErrorTypes, CellException
        {
            getLock();
            RangeSelection.this.checkOnlyOneCell();
            int i = RangeSelection.this.activeImpl().setEntry(data);
            releaseLock();
            return i;
        }

        public void write(File file, FileFormat documenttype)
            throws CellException, IOException
        {
            getLock();
            try
            {
                // Runs before the default Impl opens any file or stream, so a refused selection or
                // format writes nothing.
                checkWritable(documenttype);
                RangeSelection.this.getDefaultImpl().write(file, documenttype);
            }
            finally
            {
                releaseLock();
            }
        }

        public void write(OutputStream outputstream, FileFormat documenttype)
            throws CellException, IOException
        {
            getLock();
            try
            {
                checkWritable(documenttype);
                RangeSelection.this.getDefaultImpl().write(outputstream, documenttype);
            }
            finally
            {
                releaseLock();
            }
        }

        /**
         * getAreaCount() here is this API's own method and locks again. A selection of two areas
         * throws eOnlyOneArea, and a FileFormat whose isSupported() is false throws
         * GeneralException.
         */
        private void checkWritable(FileFormat documenttype)
            throws CellException
        {
            if(getAreaCount() != 1)
                throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneArea);
            if(!documenttype.isSupported())
                throw new GeneralException();
            else
                return;
        }

        /**
         * The default Impl reaches getPivotRangeRange(), which runs checkHooks() so that the pivot
         * hook's state is refreshed before its API is returned.
         */
        public PivotControl getPivotRangeRange() {
            getLock();
            PivotControl pivotControl = RangeSelection.this.getDefaultImpl().getPivotRangeRange();
            releaseLock();
            return pivotControl;
        }


        protected API()
        {
            
        }

        
    }
    
    
    /**
     * Default RangeApi with no locking and no validation. Each call maps directly onto the outer
     * RangeSelection, turning incoming API objects (Sheet, SelectionRange) back into internal ones
     * and returning API views of results.
     */
    protected class Impl extends LockableImpl
        implements RangeApi
    {

        protected CopyableNode createCopy(UndoContext undocontext)
        {
            return ((RangeSelection)getDstCopy(undocontext)).new Impl();
        }

        protected void copyFrom(ArrayValue arrayvalue, UndoContext undocontext)
        {
            super.copyFrom(arrayvalue, undocontext);
        }

        /**
         * Returns getAreaCount() - 1, the last index after the add; for example, with two areas
         * before the call it returns 2.
         */
        public int addArea(int topRow, int leftCol, int bottomRow, int rightCol)
        {
            RangeSelection.this.add(topRow, leftCol, bottomRow, rightCol);
            return getAreaCount() - 1;
        }

        public SelectionRange getArea(int i)
        {
            // The null range passes through fromAPI as null.
            return getArea((SelectionRange) null, i);
        }
        
        public SelectionRange getArea(SelectionRange range, int i)
        {
            return RangeSelection.this.getArea(RangeSelection.fromAPI(range), i).getRangeAPI();
        }

        public int getAreaCount()
        {
            return RangeSelection.this.getAreaCount();
        }

        public void removeArea(int i)
        {
            RangeSelection.this.removeArea(i);
        }

        /**
         * The areas are cleared first, so the given rectangle replaces the existing areas instead
         * of joining them.
         */
        public void setArea(int topRow, int leftCol, int bottomRow, int rightCol)
        {
            RangeSelection.this.clearAreas();
            RangeSelection.this.add(topRow, leftCol, bottomRow, rightCol);
        }

        public void setSheet(Sheet sheet)
        {
            // Sheets are cleared first so the selection ends on this sheet alone. If a view is
            // attached and belongs to another book, clearInfo drops the view and undo adapter, and
            // getRegionEdit then returns null until setInfo is called again.
            RangeSelection.this.clearSheets();
            if(RangeSelection.this.view != null && RangeSelection.this.view.getBook() != sheet.getBook())
                RangeSelection.this.clearInfo();
            RangeSelection.this.add(Sheet.fromAPI(sheet));
        }

        public void advancedFilter(SelectionRange srcRange, boolean unique, boolean headerInput, SelectionRange dstRange)
            throws CellException
        {
            Book book = RangeSelection.this.getSheet(0).getBook();
            CalcEngine calcengine = book.getCalcEngine();
            // Unlike the API overload, this checks nothing about the ranges; they go straight to
            // formulas, and a null destination stays null.
            advancedFilter(calcengine.rangeToFormula(book, RangeSelection.fromAPI(srcRange)), unique, headerInput, dstRange != null ? calcengine.rangeToFormula(book, RangeSelection.fromAPI(dstRange)) : null);
        }

        public void advancedFilter(Formula cf1, boolean unique, boolean headerInput, Formula cf2)
            throws SheetErrorTypes, CellException
        {
            RangeSelection.this.advancedFilter(cf1, unique, headerInput, cf2);
        }

        public FilterApi autoFilter()
            throws CellException
        {
            return RangeSelection.this.autoFilter();
        }

        public void addSheet(Sheet sheet)
        {
            RangeSelection.this.add(Sheet.fromAPI(sheet));
        }
        
        public boolean contains(int i, int j)
        {
            return RangeSelection.this.contains(i, j);
        }

        public boolean contains(Sheet sheet)
        {
            return RangeSelection.this.contains(Sheet.fromAPI(sheet));
        }

        public int getCol1()
        {
            return RangeSelection.this.getCol1();
        }

        public int getCol2()
        {
            return RangeSelection.this.getCol2();
        }

        public int getContainingArea(int i, int j)
        {
            return RangeSelection.this.getContainingArea(i, j);
        }

        public int getRow1()
        {
            return RangeSelection.this.getRow1();
        }

        public int getRow2()
        {
            return RangeSelection.this.getRow2();
        }

        public boolean isColHeaderSelected()
        {
            return RangeSelection.this.isColHeaderSelected();
        }

        public boolean isRowHeaderSelected()
        {
            return RangeSelection.this.isRowHeaderSelected();
        }

        /**
         * Maps to hasProtectedSheet, which is true when any selected sheet is protected.
         */
        public final boolean isSheetProtected()
        {
            return RangeSelection.this.hasProtectedSheet();
        }

        public void setColHeaderSelected(boolean selected)
        {
            RangeSelection.this.setColHeaderSelected(selected);
        }

        public void setRowHeaderSelected(boolean selected)
        {
            RangeSelection.this.setRowHeaderSelected(selected);
        }

        public void removeSheet(int i)
        {
            RangeSelection.this.removeSheet(i);
        }
        
        public int getSheetCount()
        {
            return RangeSelection.this.getSheetCount();
        }

        public Sheet getSheet(int i)
        {
            return RangeSelection.this.getSheet(i).getSheetAPI();
        }

        public boolean isTopLeftHeaderSelected()
        {
            return RangeSelection.this.isTopLeftHeaderSelected();
        }

        public void setTopLeftHeaderSelected(boolean selected)
        {
            RangeSelection.this.setTopLeftHeaderSelected(selected);
        }

        public void setCellFormat(CellFormat cellformat)
            throws CellException
        {
            RangeSelection.this.setCellFormat(cellformat);
        }

        public String getEntry()
        {
            // Reads into the shared entryBuffer and copies it out as a String. setEntry(String)
            // reuses the same buffer, so its contents are overwritten by each of these calls.
            RangeSelection.this.getEntry(RangeSelection.this.entryBuffer);
            return RangeSelection.this.entryBuffer.toString();
        }

        public CellFormat getCellFormat()
            throws CellException
        {
            return RangeSelection.this.getCellFormat();
        }

        public CellFormat getCellFormat(int i, int j)
            throws CellException
        {
            return RangeSelection.this.getCellFormat(i, j);
        }

        public int setEntry(String text)
            throws CellException
        {
            // Loads the text into entryBuffer and enters that buffer. There is no one-cell check
            // at this level; the entry goes to the top-left cell of area 0.
            RangeSelection.this.entryBuffer.init(text);
            return RangeSelection.this.setEntry(RangeSelection.this.entryBuffer);
        }

        public int setEntry(CharBuffer data, FontRuns format)
            throws CellException
        {
            return RangeSelection.this.setEntry(data, format);
        }

        public int setEntry(CharBuffer data)
            throws CellException
        {
            return RangeSelection.this.setEntry(data);
        }

        public void write(File file, FileFormat type)
            throws CellException, IOException
        {
            // The file is opened with mode "rw", and the accessor is released in the finally block
            // even when writing throws.
            FileAccessor accessor = FileAccessor.create(file, "rw");
            try
            {
                RangeSelection.this.writeTo(accessor, type);
            }
            finally
            {
                accessor.release();
            }
        }

        public void write(OutputStream stream, FileFormat type)
            throws CellException, IOException
        {
            // Wraps the caller's stream for writeTo and then releases the wrapper.
            StreamAccessor streamaccessor = new StreamAccessor(stream);
            RangeSelection.this.writeTo(streamaccessor, type);
            streamaccessor.release();
        }

        protected Impl()
        {
            
        }


        public PivotControl getPivotRangeRange() {
            return RangeSelection.this.getPivotRangeRange().getAPI();
        }
    }
    
    /**
     * Routes entries, formats and filters to one hook's RangeApi, held in current. Before each
     * call, handled is reset to false. If it is still false after the hook returns, the default
     * Impl runs the same operation, and its result replaces the hook's, except in setEntry, where
     * both results are ORed.
     */
    class ExclusiveHookManager extends HookAPIImpl 
        implements RangeApi
    {

        void clearCurrent()
        {
            current = null;
        }

        void setCurrent(RangeApi rangeapi)
        {
            current = rangeapi;
        }

        public CopyableNode createCopy(UndoContext undocontext)
        {
            return ((RangeSelection)getDstCopy(undocontext)).new ExclusiveHookManager();
        }

        public void copyFrom(ArrayValue arrayvalue, UndoContext undocontext)
        {
            // current is mapped to its counterpart in the undo context; a null current stays null.
            ExclusiveHookManager exclusivehookmanager = (ExclusiveHookManager)arrayvalue;
            current = exclusivehookmanager.current != null ? (RangeApi)exclusivehookmanager.current.getDstCopy(undocontext) : null;
        }

        public void advancedFilter(Formula cf1, boolean unique, boolean headerInput, Formula cf2)
            throws SheetErrorTypes, CellException
        {
            handled = false;
            // Assumes current was set by checkHooks; with a null current this call throws.
            current.advancedFilter(cf1, unique, headerInput, cf2);
            if(!handled)
                getDefaultImpl().advancedFilter(cf1, unique, headerInput, cf2);
        }

        public FilterApi autoFilter()
            throws CellException
        {
            handled = false;
            FilterApi autofilterapi = current.autoFilter();
            if(!handled)
                autofilterapi = getDefaultImpl().autoFilter();
            return autofilterapi;
        }

        public CellFormat getCellFormat()
            throws CellException
        {
            handled = false;
            CellFormat cellformat = current.getCellFormat();
            if(!handled)
                cellformat = getDefaultImpl().getCellFormat();
            return cellformat;
        }

       public CellFormat getCellFormat(int i, int j)
            throws CellException
        {
            handled = false;
            CellFormat cellformat = current.getCellFormat(i, j);
            if(!handled)
                cellformat = getDefaultImpl().getCellFormat(i, j);
            return cellformat;
        }

       public String getEntry()
            throws SheetErrorTypes, CellException
        {
            handled = false;
            String s = current.getEntry();
            if(!handled)
                s = getDefaultImpl().getEntry();
            return s;
        }

        public void setCellFormat(CellFormat cellformat)
            throws EditException, SheetErrorTypes, CellException
        {
            handled = false;
            current.setCellFormat(cellformat);
            if(!handled)
                getDefaultImpl().setCellFormat(cellformat);
        }

        public int setEntry(CharBuffer charbuffer)
            throws SheetErrorTypes, CellException
        {
            // Results are combined bitwise; for example, a hook returning 1 with handled still
            // false and a default returning 2 give 3.
            int result = 0;
            handled = false;
            result |= current.setEntry(charbuffer);
            if(!handled)
                result |= getDefaultImpl().setEntry(charbuffer);
            return result;
        }

        public int setEntry(CharBuffer charbuffer, FontRuns fontruns)
            throws SheetErrorTypes, CellException
        {
            int result = 0;
            handled = false;
            result |= current.setEntry(charbuffer, fontruns);
            if(!handled)
                result |= getDefaultImpl().setEntry(charbuffer, fontruns);
            return result;
        }

        RangeApi current;

        ExclusiveHookManager()
        {
            super(RangeSelection.this);
        }
    }
    
    /**
     * Holds any number of hook APIs. Only setEntry fans out: each hook receives the entry in list
     * order, then the default Impl does, and all results are ORed. Formats, filters and getEntry
     * go to the default Impl alone.
     */
    class SharedHookManager extends HookAPIImpl
        implements RangeApi
    {

        public CopyableNode createCopy(UndoContext undocontext)
        {
            return ((RangeSelection)getDstCopy(undocontext)).new SharedHookManager();
        }

        public void copyFrom(ArrayValue arrayvalue, UndoContext undocontext)
        {
            SharedHookManager sharedhookmanager = (SharedHookManager)arrayvalue;
            // Capacity doubles from twice the current length until it covers the source count; for
            // example, length 4 with a source of 9 hooks tries 8, then settles on 16.
            if(hooks.length < sharedhookmanager.hookCount)
            {
                int i;
                for(i = hooks.length * 2; i < sharedhookmanager.hookCount; i *= 2);
                hooks = new RangeApi[i];
            }
            for(int j = 0; j < sharedhookmanager.hookCount; j++)
            {
                RangeApi rangeapi = sharedhookmanager.hooks[j];
                hooks[j] = rangeapi != null ? (RangeApi)rangeapi.getDstCopy(undocontext) : null;
            }

            // Slots past the copied count are nulled, so no earlier hook stays referenced beyond
            // hookCount.
            Arrays.fill(hooks, sharedhookmanager.hookCount, hooks.length, null);
            hookCount = sharedhookmanager.hookCount;
        }

        /**
         * Called at the start of each rebuild in checkHooks; the array keeps its capacity.
         */
        void clearHooks()
        {
            hookCount = 0;
            Arrays.fill(hooks, null);
        }

        /**
         * Doubles the array when it is full; for example, appending a fifth hook grows 4 slots to
         * 8.
         */
        void append(RangeApi rangeapi)
        {
            if(hookCount == hooks.length)
            {
                RangeApi grown[] = new RangeApi[hooks.length * 2];
                System.arraycopy(hooks, 0, grown, 0, hooks.length);
                hooks = grown;
            }
            hooks[hookCount++] = rangeapi;
        }

        public void advancedFilter(Formula cf1, boolean unique, boolean headerInput, Formula cf2)
            throws SheetErrorTypes, CellException
        {
            getDefaultImpl().advancedFilter(cf1, unique, headerInput, cf2);
        }

        public FilterApi autoFilter()
            throws CellException
        {
            return getDefaultImpl().autoFilter();
        }

        public CellFormat getCellFormat()
            throws CellException
        {
            return getDefaultImpl().getCellFormat();
        }

        public CellFormat getCellFormat(int i, int j)
            throws CellException
        {
            return getDefaultImpl().getCellFormat(i, j);
        }

        public String getEntry()
            throws SheetErrorTypes, CellException
        {
            return getDefaultImpl().getEntry();
        }

        public void setCellFormat(CellFormat cellformat)
            throws EditException, SheetErrorTypes, CellException
        {
            getDefaultImpl().setCellFormat(cellformat);
        }

        public int setEntry(CharBuffer charbuffer)
            throws SheetErrorTypes, CellException
        {
            int result = 0;
            for(int i = 0; i < hookCount; i++)
                result |= hooks[i].setEntry(charbuffer);

            result |= getDefaultImpl().setEntry(charbuffer);
            return result;
        }

        public int setEntry(CharBuffer charbuffer, FontRuns fontruns)
            throws SheetErrorTypes, CellException
        {
            int result = 0;
            for(int i = 0; i < hookCount; i++)
                result |= hooks[i].setEntry(charbuffer, fontruns);

            result |= getDefaultImpl().setEntry(charbuffer, fontruns);
            return result;
        }

        /**
         * Only indices below hookCount hold live hooks; the slots above are null.
         */
        RangeApi hooks[];
        int hookCount;

        SharedHookManager()
        {
            super(RangeSelection.this);
            hooks = new RangeApi[4];
        }
    }

	/**
	 * Scratch buffer shared by Impl.getEntry and Impl.setEntry(String); being transient, it is not
	 * part of serialized state.
	 */
	private final transient CharBuffer entryBuffer = new CharBuffer();

	/**
	 * Creates the selection in the sheet's group and adds the sheet inside an edit bracket, so any
	 * invalidate() that add triggers does not mark hooks stale or drop a controlling hook.
	 */
	public RangeSelection(Sheet sheet) {
		this(sheet.getGroup());
		beginEdit();
		add(sheet);
		endEdit();
	}

	/**
	 * Starts from the one-sheet selection above, then adds the area under its own edit bracket.
	 */
	public RangeSelection(Sheet sheet, TArea area) {
		this(sheet);
		beginEdit();
		add(area);
		endEdit();
	}

	/**
	 * Every constructor ends in initHooks(), so hookList always starts with the pivot selection
	 * hook.
	 */
	public RangeSelection(CellGroup group) {
		super(group);
		initHooks();
	}

	protected RangeSelection(RangeSelection copyOf, UndoContext undocontext) {
		super(copyOf, undocontext);
		initHooks();
	}

	/**
	 * Returns a fresh, empty selection in the same group.
	 */
	@Override
	protected LockResult newRange() {
		return new RangeSelection(getGroup());
	}

	protected RangeSelection createCopy(UndoContext context) {
		return new RangeSelection(this, context);
	}

	protected void copyFrom(LockResult arrayvalue, UndoContext undocontext) {
		// The whole copy runs under an edit bracket, so invalidate() calls made while copying
		// leave the hook state alone.
		beginEdit();
		RangeSelection copyFrom = (RangeSelection) arrayvalue;
		// Pairs the source's Impl and API objects with this selection's own in the undo context
		// before the hook managers and activeImpl are mapped, so that references to the source's
		// default Impl can resolve to this copy's.
		if (copyFrom.defaultImpl != null)
			copyFrom.defaultImpl.setDstCopy(getDefaultImpl(), undocontext);
		if (copyFrom.rangeApi != null)
			copyFrom.rangeApi.setDstCopy(getRangeAPI(), undocontext);
		pivotHook.copy(copyFrom.pivotHook, undocontext);
		exclusiveHooks.copy(copyFrom.exclusiveHooks, undocontext);
		sharedHooks.copy(copyFrom.sharedHooks, undocontext);
		hooksStale = copyFrom.hooksStale;
		needsSSUpdate = copyFrom.needsSSUpdate;
		// After the base selection state, the view, undo adapter, active implementation and
		// controlling hook are each replaced by their destination copies in the undo context.
		super.copy(arrayvalue, undocontext);
		view = (SSView) ObjectFactory.getDstCopy(copyFrom.view, undocontext);
		undoAdapter = (Controller) ObjectFactory.getDstCopy(copyFrom.undoAdapter,
				undocontext);
		hookList.shallowCopy(copyFrom.hookList, undocontext);
		activeImpl = (RangeApi) ObjectFactory.getDstCopy(copyFrom.activeImpl,
				undocontext);
		controllingHook = (RangeHook) ObjectFactory.getDstCopy(
				copyFrom.controllingHook, undocontext);
		endEdit();
	}

	@Override
	protected void invalidate() {
		// Ignored while editing. Otherwise it detaches the controlling hook; clearControllingHook
		// already rebuilds the routing, and hooksStale is then set back to true, so the next
		// activeImpl() rebuilds again with whatever the hooks report at that time.
		if (!isEditing()) {
			clearControllingHook();
			hooksStale = true;
		}
	}

	/**
	 * Forward scan that returns true for the first area holding the cell, and false when there are
	 * no areas.
	 */
	public boolean contains(int row, int col) {
		for (int i = 0; i < getAreaCount(); i++) {
			if (getAreaConst(i).contains(row, col))
				return true;
		}

		return false;
	}

	/**
	 * Compares by identity, so a distinct Sheet object that is equal in content does not match.
	 */
	public boolean contains(Sheet sheet) {
		for (int i = getSheetCount(); i-- > 0;) {
			if (getSheet(i) == sheet)
				return true;
		}

		return false;
	}

	public CellFormat getCellFormat() throws CellException {
		return new CellFormat(this);
	}

	public CellFormat getCellFormat(int row, int col) throws CellException {
		return new CellFormat(this, row, col);
	}

	/**
	 * Leftmost column over all areas; with no areas the starting value 32767 comes back. For
	 * example, areas covering columns 3-5 and 1-2 give 1.
	 */
	public int getCol1() {
		int col1 = 32767;

		for (int i = getAreaCount(); i-- > 0;) {
			TAreaConst area = getAreaConst(i);
			if (area.getCol1() < col1)
				col1 = area.getCol1();
		}

		return col1;
	}

	/**
	 * Rightmost column over all areas, and 0 with no areas; the same two areas give 5. Together,
	 * getRow1 to getCol2 describe the bounding box of all areas, which can include cells outside
	 * every area.
	 */
	public int getCol2() {
		int col2 = 0;

		for (int i = getAreaCount(); i-- > 0;) {
			TAreaConst area = getAreaConst(i);
			if (area.getCol2() > col2)
				col2 = area.getCol2();
		}

		return col2;
	}

	/**
	 * Scans from the last area down, so with overlapping areas the highest index wins: a cell
	 * inside areas 0 and 2 yields 2, and a cell outside all areas yields -1.
	 */
	public int getContainingArea(int row, int col) {
		for (int i = getAreaCount(); i-- > 0;) {
			if (getAreaConst(i).contains(row, col))
				return i;
		}

		return -1;
	}

	/**
	 * Reads only the top-left cell of area 0 on sheet 0; other areas and sheets are ignored.
	 */
	public void getEntry(CharBuffer charbuffer) {
		TAreaConst area = getAreaConst(0);
		getSheet(0).getCellText(area.getRow1(), area.getCol1(), true,
				charbuffer);
	}

	/**
	 * Topmost row over all areas; the large starting value is returned unchanged when there are no
	 * areas. For example, areas on rows 2-5 and 8-9 give 2.
	 */
	public int getRow1() {
		int row1 = 1073741823;

		for (int i = getAreaCount(); i-- > 0;) {
			TAreaConst area = getAreaConst(i);
			if (area.getRow1() < row1)
				row1 = area.getRow1();
		}

		return row1;
	}

	/**
	 * Bottommost row, and 0 with no areas; the same areas on rows 2-5 and 8-9 give 9.
	 */
	public int getRow2() {
		int row2 = 0;

		for (int i = getAreaCount(); i-- > 0;) {
			TAreaConst area = getAreaConst(i);
			if (area.getRow2() > row2)
				row2 = area.getRow2();
		}

		return row2;
	}

	boolean hasProtectedSheet() {
		for (int i = 0; i < getSheetCount(); i++) {
			if (getSheet(i).isProtected())
				return true;
		}

		return false;
	}

	/**
	 * The given CellFormat applies itself across this selection.
	 */
	public void setCellFormat(CellFormat cellformat)
			throws LockedCellException, EditException, SheetErrorTypes,
			CellException {
		cellformat.setCellFormats(this);
	}

	public int setEntry(CharBuffer data) throws CellException {
		return setEntry(data, null);
	}

	/**
	 * Enters one value at the top-left cell of area 0 on every selected sheet, ORing each sheet's
	 * result into the returned value.
	 */
	public int setEntry(CharBuffer data, FontRuns format)
			throws CellException {
		// Null when no undo adapter wants edits, in which case nothing is recorded.
		UndoableEdit undoableedit = getRegionEdit(1073741915);
		int changed = 0;
		try {
			LocaleInfo localeInfo = getGroup().getBasicLocaleInfo();
			TAreaConst area = getAreaConst(0);
			int row1 = area.getRow1();
			int col1 = area.getCol1();
			// The lock check covers only the single target cell, on each selected sheet.
			checkLocked(row1, col1, row1, col1, (short) 11);
			// Each font in the runs is replaced in place by the book's own font, so the caller's
			// FontRuns object is changed; the text is then wrapped together with those runs.
			if (format != null) {
				for (int i = 0; i < format.getNumFonts(); i++)
					format.setFont(i,
							getSheet(0).getBook().newFont(format.getFont(i)));

				data = new RichCharBuffer(data, format);
			}
			// The same row and column are used on every sheet; with two selected sheets, both
			// receive the entry at (row1, col1).
			for (int i = 0; i < getSheetCount(); i++)
				changed |= getSheet(i).enter(getBookListener(), localeInfo, row1, col1,
						data);

		} catch (SheetErrorTypes e) {
			// On failure the pending edit is killed, so no partial undo step is fired, and the
			// exception propagates.
			if (undoableedit != null)
				undoableedit.die();
			undoableedit = null;
			throw e;
		} catch (CellException e) {
			if (undoableedit != null)
				undoableedit.die();
			undoableedit = null;
			throw e;
		}
		// Fired only after every sheet has accepted the entry.
		if (undoableedit != null) {
			fireUndoableEdit(undoableedit);
			undoableedit = null;
		}
		return changed;
	}

	public void advancedFilter(Formula criteria, boolean unique,
			boolean headerInput, Formula copyToRange)
					throws CellException {
		// Allowed only on a single sheet with at most one area. The list handed to the data filter
		// is the selection's bounding box converted to a formula. extract receives criteria and
		// copyToRange ahead of headerInput and unique, which is a different order from this
		// method's parameters.
		if (getSheetCount() > 1)
			throw new SheetErrorTypes(
					SheetErrorTypes.eNoMultipleSheets);
		if (getAreaCount() > 1)
			throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneArea);
		Sheet sheet = getSheet(0);
		DataFilter dataFilter = sheet.getDataFilter();
		Book book = null;
		TArea tarea = new TArea();
		tarea.set(getRow1(), getCol1(), getRow2(), getCol2());
		book = sheet.getBook();
		CalcEngine calcengine = book.getCalcEngine();
		Formula templateFormula = calcengine.areaToFormula(
				sheet, book, tarea);
		dataFilter.extract(templateFormula, criteria, copyToRange, headerInput,
				unique);
	}

	public FilterApi autoFilter() throws CellException {
		// The same one-sheet, one-area rule as advancedFilter applies here.
		if (getSheetCount() > 1)
			throw new SheetErrorTypes(
					SheetErrorTypes.eNoMultipleSheets);
		if (getAreaCount() > 1)
			throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneArea);
		Sheet sheet = getSheet(0);
		DataFilter dataFilter = sheet.getDataFilter();
		TArea tarea = new TArea();
		getArea(0, tarea);
		// A single cell is grown into a surrounding range through growRange, and the call is
		// refused if that range is all empty. A larger area is refused when its intersect with the
		// sheet's active range returns false.
		if (tarea.isSingleCell()) {
			sheet.growRange(tarea, 0);
			if (sheet.allCellsInRangeAreEmpty(tarea))
				throw new SheetErrorTypes();
		} else {
			TArea activeArea = new TArea();
			sheet.getActiveRange(activeArea);
			if (!tarea.intersect(activeArea))
				throw new SheetErrorTypes();
		}
		// A range wider than 32767 columns is refused.
		if (tarea.getNrCols() > 32767)
			throw new SheetErrorTypes();
		// Any auto filter already on the sheet is stopped before a new one starts on tarea, whose
		// data filter API is returned.
		FilterApi autofilterapi = sheet.getAutoFilter();
		if (autofilterapi != null)
			autofilterapi.stop();
		dataFilter.startAutoFilter(tarea);
		return dataFilter.getAPI();
	}

	/**
	 * Never returns normally. CellException, IOException, runtime exceptions and errors are
	 * rethrown as they are, and any other throwable is wrapped in UndeclaredThrowableException.
	 * The return type lets a caller write throw rethrowChecked(e).
	 */
	private UndeclaredThrowableException rethrowChecked(Throwable throwable)
			throws CellException, IOException {
		if (throwable instanceof CellException)
			throw (CellException) throwable;
		if (throwable instanceof IOException)
			throw (IOException) throwable;
		if (throwable instanceof RuntimeException)
			throw (RuntimeException) throwable;
		if (throwable instanceof Error)
			throw (Error) throwable;
		else
			throw new UndeclaredThrowableException(throwable);
	}

	void writeTo(DataAccessor accessor, FileFormat documentType) 
			throws CellException, IOException {
		// Callers reach this only after checkWritable has accepted the format.
		assert documentType.isSupported();
		try {
			Sheet sheet = getSheet(0);
			Book book = sheet.getBook();
			int encodingId = book.getDocument().getDocumentSaveOptions()
					.getEncoding();
			// For formats that use an encoding, an unset id of 0 becomes 1200, and any id other
			// than 1200 or 1201 throws GeneralException.
			if (documentType.usesEncoding()) {
				if (encodingId == 0)
					encodingId = 1200;
				else if (encodingId != 1200
						&& encodingId != 1201)
					throw new GeneralException();
			}
			// Each sheet writes the same bounding box to the same accessor, one after another, in
			// sheet order.
			for (int i = 0; i < getSheetCount(); i++) {
				getSheet(i).writeTabbedText(getRow1(), getCol1(), getRow2(),
						getCol2(), documentType.getTextFormat(), accessor,
						null, (short) encodingId);
			}

		} catch (Exception e) {
			// Every exception, including the GeneralException above, passes through
			// rethrowChecked, so only CellException, IOException and unchecked throwables leave
			// this method.
			rethrowChecked(e);
		}
	}

	/**
	 * With a single sheet, bit 0x20 is cleared from flags first, and the sheets are checked only
	 * if any of the low 12 bits remain set. For example, flags 0x20 on one sheet becomes 0 and
	 * nothing is checked, while flags 11 checks every sheet.
	 */
	public void checkLocked(int topRow, int leftCol, int bottomRow,
			int rightCol, short flags) throws CellException {
		if (getSheetCount() == 1)
			flags &= 0xffdf;
		if ((flags & 0xfff) != 0) {
			for (int i = 0; i < getSheetCount(); i++)
				getSheet(i).checkLocked(topRow, leftCol, bottomRow, rightCol,
						flags);

		}
	}

	/**
	 * Checks each area's rectangle in turn and stops at the first exception.
	 */
	public void checkLocked(short flags) throws CellException {

		for (int areaIdx = 0; areaIdx < getAreaCount(); areaIdx++) {
			TAreaConst area = getAreaConst(areaIdx);
			checkLocked(area.getRow1(), area.getCol1(), area.getRow2(), area
					.getCol2(), flags);
		}
	}

	/**
	 * Afterwards getRegionEdit returns null and getBookListener returns null.
	 */
	public void clearInfo() {
		undoAdapter = null;
		view = null;
	}

	/**
	 * The undo adapter is kept only if it wants undoable edits; otherwise null is stored, which
	 * turns undo recording off. As a result, an edit from getRegionEdit always has an adapter to
	 * reach in fireUndoableEdit.
	 */
	public final void setInfo(Controller undoadapter, SSView view) {
		undoAdapter = undoadapter != null && undoadapter.wantsUndoableEdit() ? undoadapter
				: null;
		this.view = view;
	}

	/**
	 * The attached view serves as the formula context when entering values; it is null when no
	 * view is set.
	 */
	FormulaContext getBookListener() {
		return view;
	}

	public final boolean wantsUndoableEdit() {
		return undoAdapter != null;
	}

	/**
	 * The region type is passed through unchanged to UndoableEdit.getRegionEdit together with the
	 * view.
	 */
	public final UndoableEdit getRegionEdit(int regiontype) {
		return wantsUndoableEdit() ? UndoableEdit
				.getRegionEdit(view, regiontype) : null;
	}

	/**
	 * Null edits are ignored. A non-null edit needs undoAdapter to be set, which holds for edits
	 * obtained from getRegionEdit.
	 */
	public final void fireUndoableEdit(UndoableEdit undoableedit) {
		if (undoableedit != null)
			undoAdapter.fireUndoableEdit(undoableedit);
	}

	/**
	 * One instance each, reused by every rebuild in checkHooks.
	 */
	private final ExclusiveHookManager exclusiveHooks = new ExclusiveHookManager();

	private final SharedHookManager sharedHooks = new SharedHookManager();

	/**
	 * Starts true so that the first activeImpl() call builds the routing.
	 */
	private boolean hooksStale = true;

	/**
	 * Set by setControllingHook, and tells checkNeedsHooked to push an update to the controlling
	 * hook.
	 */
	private boolean needsSSUpdate = false;

	private SSView view;

	private Controller undoAdapter;

	/**
	 * Every registered hook in registration order, which is the order in which checkHooks asks for
	 * modes.
	 */
	private final Array hookList = new Array(RangeHook.class);

	/**
	 * Null until the first checkHooks, then the default Impl or one of the two managers.
	 */
	private RangeApi activeImpl;

	private RangeHook controllingHook;

	public void addHook(RangeHook hook) {
		hookList.add(hook);
	}

	private void initHooks() {
		// The pivot hook is stored in pivotHook and also registered, so checkHooks treats it like
		// any other hook.
		addHook(setPivotRange(createPivotRange()));
	}

	protected PivotSelectionHook createPivotRange()
	{
	    return new PivotSelectionHook(this);
	}

	protected PivotSelectionHook setPivotRange(PivotSelectionHook pivotselectionhook)
	{
	    pivotHook = pivotselectionhook;
	    return pivotselectionhook;
	}

	/**
	 * Refreshes the hook routing first, so the pivot hook has been cleared or invalidated for its
	 * current mode before it is returned.
	 */
	public PivotSelectionHook getPivotRangeRange()
	{
	    checkHooks();
	    return pivotHook;
	}
	
	// Rebuilds the active implementation from the controlling hook or from the registered hooks.
	public final void checkHooks()
	{
	    if(hooksStale)
	    {
	    	// Each rebuild starts from the default Impl with both managers emptied.
	    	activeImpl = getDefaultImpl();
	        exclusiveHooks().clearCurrent();
	        sharedHooks().clearHooks();
	        // A controlling hook takes over exclusively, and every other registered hook is
	        // cleared without being asked for its mode.
	        if(controllingHook != null)
	        {
	        	ExclusiveHookManager excl = exclusiveHooks();
	            excl.setCurrent(controllingHook.getSSRangeAPI());
	            activeImpl = excl;
	            for(int i = 0; i < hookList.getSize(); i++)
	            {
	                RangeHook rangehook = (RangeHook)hookList.getObject(i);
	                if(rangehook != controllingHook)
	                    rangehook.clear();
	            }
	
	        } else
	        {
	            // Otherwise each hook reports a mode. A mode of 2 claims exclusive routing only
	            // while the default is still active, and any other non-zero value joins the shared
	            // list and drops an exclusive claim. For example, hook A in mode 2 followed by
	            // hook B in mode 1 ends with the shared manager holding only B.
	            for(int j = 0; j < hookList.getSize(); j++)
	            {
	                RangeHook hook = (RangeHook)hookList.getObject(j);
	                short mode = hook.checkSSRange();
	                if(mode == 2 && activeImpl == getDefaultImpl())
	                {
	                	ExclusiveHookManager manager = exclusiveHooks();
	                    manager.setCurrent(hook.getSSRangeAPI());
	                    activeImpl = manager;
	                } else
	                if(mode != 0)
	                {
	                    SharedHookManager shared = sharedHooks();
	                    shared.append(hook.getSSRangeAPI());
	                    activeImpl = shared;
	                    exclusiveHooks().clearCurrent();
	                }
	                // Hooks reporting 0 are cleared, and all others are invalidated.
	                if(mode == 0)
	                    hook.clear();
	                else
	                    hook.invalidate();
	            }
	
	        }
	    }
	    hooksStale = false;
	}


	protected final RangeApi activeImpl()
	{
	    // Refreshes the routing first, so the result reflects the hook modes at the time of the
	    // call.
	    checkHooks();
	    return activeImpl;
	}

	public void setNeedsHooked()
	{
	    needsSSUpdate = true;
	}

	
	public RangeHook getControllingHook() {
		return controllingHook;
	}

	/**
	 * Runs under an edit bracket. The previous hook is unhooked unless it is the same hook, and
	 * controllingHook is null during that call, so getControllingHook returns null inside unhook.
	 * The routing is then rebuilt at once, and an update is flagged for checkNeedsHooked.
	 */
	public void setControllingHook(RangeHook hook) {
		beginEdit();
		RangeHook old = controllingHook;
		controllingHook = null;
		if ((old != null) && (old != hook)) {
			old.unhook();
			old = null;
		}
		controllingHook = hook;
		hooksStale = true;
		checkHooks();
		setNeedsHooked();
		endEdit();
	}

	public void checkLegalControllingHook() {
		if (controllingHook != null)
			controllingHook.checkLegal();
	}

	public final void clearControllingHook() {
		// The bracket keeps invalidate() from re-entering while the hook is detached.
		beginEdit();
		resetHook();
		endEdit();
	}

	void resetHook() {
		// The pending update is pushed while the hook is still set, because checkNeedsHooked
		// dereferences controllingHook; the hook is then detached, the flag cleared and the
		// routing rebuilt. checkNeedsHooked acts only at edit depth zero, so when this is reached
		// through clearControllingHook, which has already called beginEdit, the flag is cleared
		// without an update.
		checkNeedsHooked();
		RangeHook old = controllingHook;
		controllingHook = null;
		if (old != null) {
			old.unhook();
			old = null;
		}
		needsSSUpdate = false;
		hooksStale = true;
		checkHooks();
	}

	protected void checkNeedsHooked() {
		if (needsSSUpdate && !isEditing()) {
			// The bracket keeps invalidate() calls caused by the update from detaching the
			// controlling hook.
			beginEdit();
			controllingHook.updateSSRange();
			needsSSUpdate = false;
			endEdit();
		}

	}

	/**
	 * editDepth counts nested brackets; any depth above zero makes invalidate() and
	 * checkNeedsHooked do nothing.
	 */
	void beginEdit() {
		editDepth++;
	}

	void endEdit() {
		editDepth--;

	}

	boolean isEditing() {
		return editDepth != 0;
	}

	public void beginSheetRefresh() {
		beginEdit();
	}

	/**
	 * Only the outermost end triggers invalidate(); for example, two nested refreshes take the
	 * depth 1, 2, 1, 0, and invalidate runs once.
	 */
	public void endSheetRefresh() {
		endEdit();
		if (!isEditing())
			invalidate();
	}

	protected final ExclusiveHookManager exclusiveHooks() {
		return exclusiveHooks;
	}

	protected final SharedHookManager sharedHooks() {
		return sharedHooks;
	}

	/**
	 * Reset by ExclusiveHookManager before each hook call and read afterwards to decide whether
	 * the default Impl also runs.
	 */
	private boolean handled;

	private int editDepth;

	private pivot.PivotSelectionHook pivotHook;

	private Impl defaultImpl;

	/**
	 * Created on first use and kept for the life of this selection.
	 */
	public RangeApi getDefaultImpl() {
		if (defaultImpl == null)
			defaultImpl = new Impl();
		return defaultImpl;
	}

	/**
	 * Valid indices run from 0 to getAreaCount()-1.
	 */
	public final void checkAreaIndex(int i) throws IndexOutOfRangeException {
		if (i < 0 || i >= getAreaCount())
			throw new IndexOutOfRangeException();
		else
			return;
	}

	/**
	 * Valid indices run from 0 to getSheetCount()-1.
	 */
	public final void checkSheetIndex(int i) throws IndexOutOfRangeException {
		if (i < 0 || i >= getSheetCount())
			throw new IndexOutOfRangeException();
		else
			return;
	}

	/**
	 * Requires exactly one area that is one row by one column; an area two rows tall throws
	 * eOnlyOneCell just as two areas do.
	 */
	public final void checkOnlyOneCell() throws SheetErrorTypes {
		if (getAreaCount() != 1)
			throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneCell);
		TAreaConst range = getAreaConst(0);
		if (range.getNrRows() != 1 || range.getNrCols() != 1)
			throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneCell);
	}

	/**
	 * Created on first use, so every caller gets the same API object for this selection.
	 */
	public RangeApi getRangeAPI() {
		if (rangeApi == null)
			rangeApi = new API();
		return rangeApi;
	}

	public static RangeSelection fromAPI(SelectionRange cellrange) {
		// Null maps to null, and any other SelectionRange implementation throws ClassCastException.
		return cellrange != null ? ((API) cellrange).getOwner() : null;
	}

	private API rangeApi;
}
