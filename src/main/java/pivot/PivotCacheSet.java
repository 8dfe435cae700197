/*
 * Keeps a book's pivot caches in a shared, copyable array and acts as the hub through which pivot
 * ranges raise errors, ask for vetoable decisions and report changes. Decision requests (range too
 * large, value overwrite, page item rename) go to decisionListeners, and a veto turns into a false
 * result. Errors go to errorListeners, and changes go to changeListeners after an optional autofit
 * of the range's rows and columns. Unused caches are dropped by flagging them with remove and then
 * running compactCaches, which keeps caches that still have listeners and rebuilds indexes.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TAreaConst;
import com.mirafen.util.Array;
import com.mirafen.util.ChangeListener;
import com.mirafen.util.ChangeListenerList;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyHelper;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.ListenerList;
import com.mirafen.util.Shareable;
import com.mirafen.util.VetoException;
import com.mirafen.util.VetoListenerList;

import java.util.EventListener;
import java.util.EventObject;

public class PivotCacheSet extends com.mirafen.util.SharedObject implements PivotUpdateScope.Validator {

    /**
     * Only stores the book and creates empty arrays; the listener lists and event objects are
     * built by field initializers, which run before this body.
     */
    public PivotCacheSet(Book wb) {
        book = wb;

        caches = new com.mirafen.util.SharedArray(PivotCache.class);
        pivotRanges = new com.mirafen.util.Array(PivotRangeImpl.class);
    }

    @Override
    public Copyable sharedNewInstance(ComputeContext cc) {
        // Undo and cross-book copies bind the new set to the destination book; any other copy
        // keeps this set's book.
        final CopyInfo f = (CopyInfo) cc;
        Book b = f.isUndo() || f.isCopyBetweenBooks() ? f.getDstBook() : getBook();
        return new PivotCacheSet(b);
    }

    @Override
    public void sharedCopy(CopySource cs, ComputeContext cc) {
        final PivotCacheSet src = (PivotCacheSet) cs;
        // Cache contents are copied first, then the base class copies its own state.
        caches.copy(src.caches, cc);
        super.sharedCopy(cs, cc);
    }

    @Override
    public void clear() {
        super.clear();
        caches.clear();
    }

    @Override
    protected void destroy() {
        super.clear();
        caches.dispose();
    }

    @Override
    protected void copyDstReferences(Shareable dst, ComputeContext cc, boolean e) {
        PivotCacheSet src = (PivotCacheSet) dst;
        // Registers dst's cache array as the destination copy of this set's array, or passes null
        // when dst is null.
        CopyHelper.setDstCopy(caches, src != null ? src.caches : null, cc);
    }

    /**
     * Calls beginFields on each cache in index order.
     */
    protected void beginAllFields() {
        for (int i = 0; i < getCacheCount(); ++i) {
            final PivotCache cache = getCacheImpl(i);
            cache.beginFields();
        }
    }

    protected Book getBook() {
        return book;
    }

    public int getCacheCount() {
        return caches.getSize();
    }

    public PivotCache getCacheImpl(int id) {
        return (PivotCache) caches.getObject(id);
    }

    /**
     * Appends without resetting indexes; the no-argument overload below also resets them.
     */
    public void addCache(PivotCache cc) {
        caches.add(cc);
    }

    /**
     * Creates a cache bound to this set's book, appends it, then resets every cache's new index to
     * its current position.
     */
    public PivotCache addCache() {
        PivotCache cc = new PivotCache(book);
        addCache(cc);
        resetIndexes();
        return cc;
    }

    public void clearCache(PivotCache cc) {
        caches.clear(caches.find(cc));
    }

    /**
     * A cache already on this set's book is returned as is; otherwise a CopyInfo from this book to
     * the cache's book is built, dst is registered as this set's destination copy under it, and
     * the cache is copied through this set's array.
     */
    public PivotCache makeCopy(PivotCacheSet dst, PivotCache src) {
        if (src.getBook() == getBook())
            return src;

        CopyInfo cf = new CopyInfo(getBook(), src.getBook());
        dst.setDstCopy(this, cf);

        return (PivotCache) caches.makeCopy(src, cf);
    }

    /**
     * Public event-source view of the set; each add method forwards to the owning set, so
     * listeners added here or directly on the set land in the same lists.
     */
    protected class API implements PivotEventSource {
        protected final PivotCacheSet owner() {
            return PivotCacheSet.this;
        }

        public void addErrorListener(PivotErrorListener listener) {
            owner().addErrorListener(listener);
        }

        public void addDecisionListener(DecisionListener listener) {
            owner().addDecisionListener(listener);
        }

        public void addChangeListener(ChangeListener listener) {
            owner().addChangeListener(listener);
        }

    }

    /**
     * Passes the five flags unchanged to each non-null cache, walking from the last index down.
     */
    public void visitAllFormulas(boolean b, boolean f, boolean i, boolean r, short m) throws InterruptedException {
        // for every cache...
        for (int q = caches.getSize() ; --q >= 0;) {

            final PivotCache cc = (PivotCache) caches.getObject(q);

            if (cc != null) {
                cc.visitAllFormulas(b, f, i, r, m);
            }
        }
    }

    /**
     * Makes each cache's new index equal its current position, undoing any compaction mapping.
     */
    public void resetIndexes() {
		caches.setNewIndexToIdentity();
	}

    public void prepareForCompact() {
        caches.prepareNewIndex(0);
    }

	/**
	 * Releases each non-null cache carrying the unused flag that remove sets, then compacts the
	 * array from index 0.
	 */
	public void compact() {
		// for every cache...
		for (int q = caches.getSize() ; --q >= 0;) {

			final PivotCache cc = (PivotCache) caches.getObject(q);

			if (cc != null && cc.isUnusedIndexFlag())
				cc.release();
		}
		caches.compact(0);
	}

    /**
     * Order matters: the new index mapping is prepared first, caches that still have listeners are
     * marked used, compact then releases flagged caches, and identity indexes are restored last so
     * index lookups match positions again.
     */
    protected void compactCaches() {
        prepareForCompact();

        // for all caches...
        for (int q = caches.getSize() ; --q >= 0;) {

            // get cache
            PivotCache cc = (PivotCache) caches.getObject(q);

            // mark caches that are still in use
            if (cc != null && cc.hasListeners())
                cc.setUsedIndexFlag();
        }
        compact();

        resetIndexes();
    }

    /**
     * Searches sheets from last to first and returns the first range found at xy, or null when no
     * sheet has one there.
     */
    public PivotRangeImpl getPivotRange(CellPos xy) {
        for (int s = book.getSheetCount() ; --s >= 0;) {
            PivotRangeImpl cr = book.getSheet(s).getPivotRange(xy);

            if (cr != null) {
                return cr;
            }
        }

        return null;
    }

    /**
     * Appends into aa without clearing it; validate clears its own array before calling this.
     */
    public void getPivotRanges(Array aa) {
        // collect the pivot ranges of every sheet
        for (int s = book.getSheetCount() ; --s >= 0;) {
            book.getSheet(s).getPivotRanges(aa);
        }
    }

    private final ErrorListenerList errorListeners = new ErrorListenerList();

    public void addErrorListener(PivotErrorListener listener) {
		errorListeners.addListener(listener);
	}

    private final VetoableListenerList decisionListeners = new VetoableListenerList();

    public void addDecisionListener(DecisionListener listener) {
		decisionListeners.addListener(listener);
	}

    /**
     * getAPI runs here during field initialization; api has no initializer, so the instance
     * created now is kept and is the same source used by errorEvent.
     */
    private final ChangeListenerList changeListeners = new ChangeListenerList(getAPI());

    public void addChangeListener(EventListener listener) {
        changeListeners.addListener(listener);
    }

    /**
     * Rebuilds the range list on each call so ranges added or removed since the last call are
     * seen, then validates from last to first; the first CellException stops the loop and
     * propagates.
     */
    public void validate() throws CellException {
        pivotRanges.clear();

        getPivotRanges(pivotRanges);

        for (int j = pivotRanges.getSize() ; --j >= 0;)
        {
            PivotRangeImpl p = (PivotRangeImpl) pivotRanges.getObject(j);
            p.validate();
        }
    }

    private final com.mirafen.util.Array pivotRanges;

    private final com.mirafen.util.SharedArray caches;

	private final Book book;

    /**
     * True only when notifyAll completes; a VetoException from any decision listener makes it
     * false.
     */
    protected boolean notifyCheckRecalc() {
        try {
            decisionListeners.notifyAll(pivotRangeTooLargeEvent);
            return true;

        } catch (VetoException e) {
            return false;
        }
    }

    private final VetoableEvent

    		pivotRangeTooLargeEvent = new VetoableEvent(this) {

				// A listener answering false aborts the notification by throwing PivotErrors.
				@Override
				protected void dispatch(DecisionListener dl) throws VetoException {
            			if (!dl.onPivotRangeTooLarge())
            				throw new PivotErrors();
            	}
            };

    /**
     * Same veto pattern as notifyCheckRecalc, asking the value-overwrite question instead.
     */
    protected boolean notifyClear() {
        try {
            decisionListeners.notifyAll(valueOverwriteEvent);
            return true;

        } catch (VetoException e) {
            return false;
        }
    }

    private final VetoableEvent

    		valueOverwriteEvent = new VetoableEvent(this) {

				@Override
				protected void dispatch(DecisionListener dl) throws VetoException {
            			if (!dl.onValueOverwrite())
							throw new PivotErrors();
            	}
            };

    public void remove(PivotCache cc) {
		cc.setUnusedIndexFlag();
	}

	/**
	 * A fresh event is built per call because it carries the two names; a veto yields false.
	 */
	protected boolean notifyPageItemRename(String oldName, String newName) {
		RenameEvent re = new RenameEvent(this, oldName, newName);

        try {
            decisionListeners.notifyAll(re);
            return true;

        } catch (VetoException e) {
            return false;
        }
	}

	public boolean onPageItemRename(String oldName, String newName) {
		return notifyPageItemRename(oldName, newName);
	}

	/**
	 * Listeners receive the error type that fireError stored on errorListeners just before
	 * notifying, so this single event object serves every error.
	 */
	private final ErrorEvent

			errorEvent = new ErrorEvent(getAPI()) {
				@Override
				protected void notify(PivotErrorListener listener) { listener.onError(errorListeners.errorType); }
			};

	public boolean onPivotRangeTooLarge() {
		return notifyCheckRecalc();
	}

	public boolean onValueOverwrite() {
		return notifyClear();
	}

	/**
	 * A CellException raised while notifying is dropped, so it does not reach the caller.
	 */
	public void onError(PivotErrorListener.EType e) {
        try {
            errorListeners.fireError(errorEvent, e);

        } catch (CellException e2) {
        }
    }

	/**
	 * Autofit ranges are resized before change listeners run, so listeners see the new sizes; a
	 * CellException from either step skips the rest and is dropped.
	 */
	public void onChanged(PivotRangeImpl pr) {
        try {
        	if (pr.isAutoFit())
        		changed(pr);

        	changeListeners.changed(pr);

        } catch (CellException e) {
        }
    }

	/**
	 * Autofits rows and columns from the column before the data column to the range's right edge
	 * under the book lock, stores the widths from the data column onward on the range, then
	 * rewrites them, setting each run of adjacent equal widths in one call.
	 */
	protected void changed(PivotRangeImpl pr)
	{
		final TAreaConst area = pr.getBounds();

		final int col1  = pr.getDataColumn() - 1;
		final int col2  = area.getCol2();

		final Sheet st = pr.getSheet();

		// The lock is released in finally, so it is freed even when autofit fails.
		getBook().getLock();
		try
		{
			getBook().checkRecalc(true);

			st.setRowHeightAuto(
					area.getRow1(), col1,
					area.getRow2(), col2,
					false);

			st.setColWidthAuto(
					area.getRow1(), col1,
					area.getRow2(), col2,
					false);
			
			// One slot per column from first to col2, since col2 - col1 equals col2 - first + 1.
			final int[] widths = new int[ col2 - col1 ];

			final int first = pr.getDataColumn();

			for (int col = first
					; col <= col2; col++)
			{
				widths[ col - first ] = st.getColWidth(col);
			}
			
			pr.setColWidths(widths);
			
			int start = first;
			
			for (int col = first; col <= col2; col++)
			{
				// Closes a run at the last column or where the next width differs; testing col ==
				// col2 first keeps col + 1 - first inside the array. Example: first 3, col2 6,
				// widths 10,10,12,12 give setColWidth(3,4,10) and setColWidth(5,6,12).
				if (col == col2 || widths[ col - first ] != widths[ (col + 1) - first ])
				{
					if (start == col)
					{
						st.setColWidth(
								col,
								col,
								widths[ col - first ],
								false);
					}
					else
					{
						st.setColWidth(
								start,
								col,
								widths[ col - first ],
								false);
					}
					
					// The next run begins right after the column that closed this one.
					start = col + 1;
				}
			}
		}
		catch (CellException ce) { }
		finally { getBook().releaseLock(); }
	}

	/**
	 * Created lazily because field initializers call this before the constructor body runs.
	 */
	public PivotEventSource getAPI() {
		if (api == null)
			api = new API();

		return api;
	}

	private transient API api;

	protected abstract static class ErrorEvent extends EventObject
	{
		ErrorEvent(PivotEventSource source) { super(source); }
		
		protected abstract void notify(PivotErrorListener listener);
	}

	private abstract static class VetoableEvent extends EventObject
	{
		protected VetoableEvent(PivotCacheSet source) { super(source); }

		/**
		 * Does nothing by default; each concrete event decides which DecisionListener callback to
		 * ask.
		 */
		protected void dispatch(DecisionListener listener) throws VetoException { }
	}

	private static class VetoableListenerList extends VetoListenerList
	{
		/**
		 * Hands each event to its own dispatch, letting the event pick the DecisionListener method
		 * to call.
		 */
		@Override
		protected void notifyListener(EventListener listener, java.util.EventObject event)
			throws VetoException { ((VetoableEvent) event).dispatch((DecisionListener) listener); }
	}

	public static class ErrorListenerList extends ListenerList
	{
		@Override
		protected void notifyListener(EventListener listener, java.util.EventObject event)
		{
			((ErrorEvent) event).notify((PivotErrorListener) listener);
		}

		/**
		 * Written by fireError right before notifying and read by errorEvent during that
		 * notification.
		 */
		private PivotErrorListener.EType errorType;

        /**
         * The type is stored before notifyAll because the shared event object carries no type of
         * its own.
         */
        private void fireError(EventObject event, PivotErrorListener.EType e) throws CellException
        {
        	errorType = e;
            notifyAll(event);
        }
    }

	public PivotCache getRWPivotCache(int index)
	{
		return getCacheImpl(index);
	}

	private static class RenameEvent extends VetoableEvent {

		final String oldName;
		final String newName;

		@Override
		protected void dispatch(DecisionListener dl) throws VetoException {
			if (!dl.onPageItemRename(oldName, newName))
				throw new PivotErrors();
		}

		RenameEvent(PivotCacheSet source, String oldName, String newName) {
			super(source);
			this.oldName = oldName;
			this.newName = newName;
		}
	}

}
