/*
 * Owns a workbook's pivot caches and acts as the hub for pivot events. Caches live in a copyable
 * shared array whose new-index mapping drives compaction, copy and undo, while pivot ranges are
 * not stored but gathered from every sheet on demand. Decision requests go to vetoable listeners
 * and are answered true unless one declines; errors are fanned out with the error type held on the
 * listener list; change notices trigger an optional autofit before listeners hear of them. The
 * inner API wraps listener registration in the book lock and also serves as the source of error
 * and change events.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.CellPos;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TAreaConst;
import com.mirafen.spreadsheet.CopyContext;
import com.mirafen.ss.CopyInfo;
import com.mirafen.util.DecisionVetoException;
import com.mirafen.util.Array;
import com.mirafen.util.ChangeListener;
import com.mirafen.util.CopyableSharedArray;
import com.mirafen.util.PivotCopyHelper;
import com.mirafen.util.CopyableSourceNode;
import com.mirafen.util.ChangeListeners;
import com.mirafen.util.NodeCopyContext;
import com.mirafen.util.VetoException;
import com.mirafen.util.VetoListenerList;
import com.mirafen.util.ListenerListBase;
import com.mirafen.util.NodeCopySource;
import com.mirafen.util.ShareableNode;

import java.util.EventListener;
import java.util.EventObject;

public class PivotCacheManager extends ShareableNode implements PivotUpdateScope.Validator {
	private final ErrorListenerList errorListeners = new ErrorListenerList();
	private final VetoableListenerList decisionListeners = new VetoableListenerList();
	private final ChangeListeners changeListeners;
	private final CopyableSharedArray caches;
	private final Book book;
	/**
	 * Scratch list reused by validate; it is cleared and refilled on each call.
	 */
	private final Array pivotRanges;
	/**
	 * Shared events with no payload; a listener that answers false makes dispatch throw, which the
	 * notify methods turn into a false result.
	 */
	private final VetoableEvent pivotRangeTooLarge = new VetoableEvent(this) {
		protected void dispatch(DecisionListener l) throws DecisionVetoException {
			if(!l.onPivotRangeTooLarge()) {
				throw new PivotErrors();
			}
		}
	};
	private final VetoableEvent valueOverwrite = new VetoableEvent(this) {
		protected void dispatch(DecisionListener l) throws DecisionVetoException {
			if(!l.onValueOverwrite()) {
				throw new PivotErrors();
			}
		}
	};
	/**
	 * The type is read from errorListeners at dispatch time, so it is only meaningful inside fire.
	 */
	private final ErrorEvent errorEvent = new ErrorEvent(this.getAPI()) {
		protected void notify(PivotErrorListener l) {
			l.onError(PivotCacheManager.this.errorListeners.errorType);
		}
	};
	private transient API api;
	static Class recordStreamClass;
	static Class pivotFieldSetClass;

	public PivotCacheManager(Book book) {
		this.changeListeners = new ChangeListeners(this.getAPI());
		this.book = book;
		// element classes are resolved by name once and cached
		this.caches = new CopyableSharedArray(recordStreamClass == null? (recordStreamClass = loadClass("pivot.PivotCache")):recordStreamClass);
		this.pivotRanges = new Array(pivotFieldSetClass == null? (pivotFieldSetClass = loadClass("pivot.PivotRangeImpl")):pivotFieldSetClass);
	}

	public CopyableSourceNode newCopy(NodeCopyContext undoCtx) {
		// undoCtx stands for the copy's CopyInfo, which it holds as its operation handle.
		CopyInfo ctx = (CopyInfo)undoCtx.getOpHandle();
		// The new manager is bound to the destination book for undo and for copies between books,
		// otherwise to this book. Caches are filled later by fillFrom, not here.
		Book newBook = !ctx.isUndo() && !ctx.isCopyBetweenBooks()?this.getBook():ctx.getDstBook();
		return new PivotCacheManager(newBook);
	}

	/**
	 * Copies the source's caches into this manager before the superclass copies its own state;
	 * newCopy leaves the cache list empty for this step.
	 */
	public void fillFrom(NodeCopySource srcObj, NodeCopyContext undoCtx) {
		PivotCacheManager source = (PivotCacheManager)srcObj;
		this.caches.copy(source.caches, undoCtx);
		super.fillFrom(srcObj, undoCtx);
	}

	public void clear() {
		super.clear();
		this.caches.clear();
	}

	protected void disposeMembers() {
		super.clear();
		this.caches.dispose();
	}

	/**
	 * Disposes each cache's members but leaves the caches in the list.
	 */
	protected void disposeCaches() {
		for(int i = 0; i < this.getCacheCount(); ++i) {
			this.getCacheImpl(i).disposeMembers();
		}
	}

	protected Book getBook() {
		return this.book;
	}

	public int getCacheCount() {
		return this.caches.getSize();
	}

	public PivotCache getCacheImpl(int index) {
		return (PivotCache)this.caches.getObject(index);
	}

	public void addCache(PivotCache cache) {
		this.caches.add(cache);
	}

	/**
	 * Unlike addCache(PivotCache), this also resets the new-index mapping to identity after
	 * adding.
	 */
	public PivotCache addCache() {
		PivotCache cache = new PivotCache(this.book);
		this.addCache(cache);
		this.resetIndexes();
		return cache;
	}

	public void clearCache(PivotCache cache) {
		int index = this.caches.find(cache);
		this.caches.clear(index);
	}

	protected void mapParts(com.mirafen.util.PF list, NodeCopyContext ctx, boolean cloneOnlyCurrent) {
		PivotCopyHelper.setDstCopy(this.caches, list != null?((PivotCacheManager)list).caches:null, ctx);
	}

	/**
	 * A cache already in this manager's book is returned unchanged; otherwise old is mapped to
	 * this manager in a fresh CopyContext so the cache copy lands in this manager's list.
	 */
	public PivotCache makeCopy(PivotCacheManager old, PivotCache cache) {
		if(cache.getBook() == this.getBook()) {
			return cache;
		} else {
			CopyContext ctx = new CopyContext(this.getBook(), cache.getBook());
			old.setDstCopy(this, ctx);
			return (PivotCache)this.caches.makeCopy(cache, ctx);
		}
	}

	public void visitAllFormulas(boolean srcSheetRefs, boolean dstSheetRefs, boolean srcNameRefs, boolean dstNameRefs, short newSheetIndex) throws InterruptedException {
		int count = this.caches.getSize();

		while(true) {
			--count;
			if(count < 0) {
				return;
			}

			PivotCache cache = (PivotCache)this.caches.getObject(count);
			if(cache != null) {
				cache.visitAllFormulas(srcSheetRefs, dstSheetRefs, srcNameRefs, dstNameRefs, newSheetIndex);
			}
		}
	}

	public void resetIndexes() {
		this.caches.setNewIndexToIdentity();
	}

	public void prepareForCompact() {
		this.caches.prepareNewIndex(0);
	}

	/**
	 * Walks from the last cache to the first; the array's own compaction runs only after every
	 * flagged cache is released.
	 */
	public void compact() {
		int count = this.caches.getSize();

		while(true) {
			--count;
			if(count < 0) {
				this.caches.compact(0);
				return;
			}

			PivotCache cache = (PivotCache)this.caches.getObject(count);
			if(cache != null && cache.isUnusedIndexFlag()) {
				// Only caches flagged unused are released before the list itself is compacted.
				cache.release();
			}
		}
	}

	/**
	 * Order matters: prepareForCompact readies the new-index map, caches that still have listeners
	 * are flagged used, then compact releases those still flagged unused and resetIndexes restores
	 * an identity mapping.
	 */
	protected void compactCaches() {
		this.prepareForCompact();
		int count = this.caches.getSize();

		while(true) {
			--count;
			if(count < 0) {
				this.compact();
				this.resetIndexes();
				return;
			}

			PivotCache cache = (PivotCache)this.caches.getObject(count);
			if(cache != null && cache.hasListeners()) {
				cache.setUsedIndexFlag();
			}
		}
	}

	/**
	 * Sheets are searched from last to first and the first range found at location is returned;
	 * null when no sheet has one.
	 */
	public PivotRangeImpl getPivotRange(CellPos location) {
		int count = this.book.getSheetCount();

		PivotRangeImpl pr;
		do {
			--count;
			if(count < 0) {
				return null;
			}

			pr = this.book.getSheet(count).getPivotRange(location);
		} while(pr == null);

		return pr;
	}

	public void getPivotRanges(Array list) {
		int count = this.book.getSheetCount();

		while(true) {
			--count;
			if(count < 0) {
				return;
			}

			this.book.getSheet(count).getPivotRanges(list);
		}
	}

	public void addErrorListener(PivotErrorListener l) {
		this.errorListeners.addListener(l);
	}

	public void addDecisionListener(DecisionListener l) {
		this.decisionListeners.addListener(l);
	}

	public void addChangeListener(EventListener l) {
		this.changeListeners.addListener(l);
	}

	/**
	 * Ranges are validated from last to first; a CellException from one stops the loop and
	 * propagates, leaving the rest unvalidated.
	 */
	public void validate() throws CellException {
		this.pivotRanges.clear();
		this.getPivotRanges(this.pivotRanges);
		int count = this.pivotRanges.getSize();

		while(true) {
			--count;
			if(count < 0) {
				return;
			}

			((PivotRangeImpl)this.pivotRanges.getObject(count)).validate();
		}
	}

	protected boolean notifyPageItemRename(String oldValue, String newValue) {
		PivotCacheManager.RenameEvent e = new PivotCacheManager.RenameEvent(this, oldValue, newValue);

		try {
			this.decisionListeners.notifyAll(e);
			return true;
		} catch (VetoException vetoed) {
			return false;
		}
	}

	protected boolean notifyPivotRangeTooLarge() {
		try {
			this.decisionListeners.notifyAll(this.pivotRangeTooLarge);
			return true;
		} catch (VetoException vetoed) {
			return false;
		}
	}

	protected boolean notifyValueOverwrite() {
		try {
			this.decisionListeners.notifyAll(this.valueOverwrite);
			return true;
		} catch (VetoException vetoed) {
			return false;
		}
	}

	public boolean onPageItemRename(String oldValue, String newValue) {
		return this.notifyPageItemRename(oldValue, newValue);
	}

	public boolean onPivotRangeTooLarge() {
		return this.notifyPivotRangeTooLarge();
	}

	public boolean onValueOverwrite() {
		return this.notifyValueOverwrite();
	}

	/**
	 * Sets the error type on the list and notifies each error listener; a CellException raised
	 * while notifying is dropped.
	 */
	public void onError(PivotErrorListener.EType code) {
		try {
			this.errorListeners.fire(this.errorEvent, code);
		} catch (CellException e) {
			;
		}

	}

	/**
	 * Autofit, when enabled for the range, runs before change listeners are told; a CellException
	 * from either step is dropped.
	 */
	public void onChanged(PivotRangeImpl range) {
		try {
			if(range.isAutoFit()) {
				this.autoFit(range);
			}

			this.changeListeners.changed(range);
		} catch (CellException e) {
			;
		}

	}

	// autofits the table area, lets the range adjust the widths and applies them in runs of equal width
	protected void autoFit(PivotRangeImpl range) {
		TAreaConst totalRange = range.getBounds();
		// Auto-sizing starts one column before the data column, while the stored widths start at
		// the data column.
		int colStart = range.getDataColumn() - 1;
		int colEnd = totalRange.getCol2();
		Sheet sheet = range.getSheet();
		this.getBook().getLock();

		try {
			this.getBook().checkRecalc(true);
			sheet.setRowHeightAuto(totalRange.getRow1(), colStart, totalRange.getRow2(), colEnd, false);
			sheet.setColWidthAuto(totalRange.getRow1(), colStart, totalRange.getRow2(), colEnd, false);
			// Length colEnd - colStart equals colEnd - dataColumn + 1, one entry per column from
			// the data column to colEnd inclusive.
			int[] widths = new int[colEnd - colStart];
			int start = range.getDataColumn();
			int end = colEnd;

			int idx;
			for(idx = start; idx <= end; ++idx) {
				widths[idx - start] = sheet.getColWidth(idx);
			}

			range.setColWidths(widths);
			idx = start;

			// Runs of equal width share one setColWidth call; i == colEnd is tested first so
			// widths is never read past its end. Widths 10, 10, 12 for columns 5 to 7 give calls
			// (5,6,10) and (7,7,12).
			for(int i = start; i <= colEnd; ++i) {
				if(i == colEnd || widths[i - start] != widths[i + 1 - start]) {
					if(idx == i) {
						sheet.setColWidth(i, i, widths[i - start], false);
					} else {
						sheet.setColWidth(idx, i, widths[i - start], false);
					}

					idx = i + 1;
				}
			}
		} catch (CellException e) {
			;
		}

		this.getBook().releaseLock();
	}

	/**
	 * Created on first use so that field initializers and the constructor, which need it as an
	 * event source, all get one shared instance.
	 */
	public PivotEvents getAPI() {
		if(this.api == null) {
			this.api = new PivotCacheManager.API();
		}

		return this.api;
	}

	public PivotCache getRWPivotCache(int index) {
		return this.getCacheImpl(index);
	}

	/**
	 * Only flags the cache; it is released by a later compact or compactCaches.
	 */
	public void remove(PivotCache cache) {
		cache.setUnusedIndexFlag();
	}

	/**
	 * A missing class is rethrown as NoClassDefFoundError with the lookup failure as its cause.
	 */
	static Class loadClass(String clsName) {
		try {
			return Class.forName(clsName);
		} catch (ClassNotFoundException e) {
			throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(e);
		}
	}

	/**
	 * Each listener gets the event through VetoableEvent.dispatch, so events passed to notifyAll
	 * must be VetoableEvents or the cast fails.
	 */
	private static class VetoableListenerList extends VetoListenerList {
		private VetoableListenerList() {
		}

		protected void notifyListener(EventListener listener, EventObject e) throws DecisionVetoException {
			((PivotCacheManager.VetoableEvent)e).dispatch((DecisionListener)listener);
		}
	}

	/**
	 * Default dispatch does nothing, so an event that does not override it never vetoes.
	 */
	private abstract static class VetoableEvent extends EventObject {
		protected void dispatch(DecisionListener listener) throws DecisionVetoException {
		}

		protected VetoableEvent(PivotCacheManager r) {
			super(r);
		}
	}

	private static class RenameEvent extends PivotCacheManager.VetoableEvent {
		final String oldName;
		final String newName;

		protected void dispatch(DecisionListener l) throws DecisionVetoException {
			if(!l.onPageItemRename(this.oldName, this.newName)) {
				throw new PivotErrors();
			}
		}

		RenameEvent(PivotCacheManager r, String oldValue, String newValue) {
			super(r);
			this.oldName = oldValue;
			this.newName = newValue;
		}
	}

	public static class ErrorListenerList extends ListenerListBase {
		private PivotErrorListener.EType errorType;

		protected void notifyListener(EventListener listener, EventObject e) {
			((PivotCacheManager.ErrorEvent)e).notify((PivotErrorListener)listener);
		}

		/**
		 * Stores errorType before notifying because ErrorEvent implementations read it from this
		 * list during notifyAll.
		 */
		private void fire(EventObject e, PivotErrorListener.EType errorType) throws CellException {
			this.errorType = errorType;
			this.notifyAll(e);
		}
	}

	protected abstract static class ErrorEvent extends EventObject {
		protected abstract void notify(PivotErrorListener listener);

		ErrorEvent(PivotEvents api) {
			super(api);
		}
	}

	/**
	 * Each registration runs between getLock and releaseLock on the owning book.
	 */
	protected class API implements PivotEvents {
		protected final PivotCacheManager getOwner() {
			return PivotCacheManager.this;
		}

		public final void getLock() {
			PivotCacheManager.this.book.getLock();
		}

		public final void releaseLock() {
			PivotCacheManager.this.book.releaseLock();
		}

		public void addErrorListener(PivotErrorListener l) {
			this.getLock();
			this.getOwner().addErrorListener(l);
			this.releaseLock();
		}

		public void addDecisionListener(DecisionListener l) {
			this.getLock();
			this.getOwner().addDecisionListener(l);
			this.releaseLock();
		}

		public void addChangeListener(ChangeListener l) {
			this.getLock();
			this.getOwner().addChangeListener(l);
			this.releaseLock();
		}
	}
}
