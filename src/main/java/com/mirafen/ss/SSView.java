package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;
import com.mirafen.spreadsheet.EditBar;
import com.mirafen.spreadsheet.SheetObjectAdapter;

import hyperlink.Hyperlink;
import sheet.hyperlink.SingleCellLinks;

import numeric.NumberComparator;

import pivot.PivotSelectionPainter;

import app.sheet.ui.AwtDrawContext;

import com.mirafen.mvc.Controls.Scrollbar;
import scroll.ScrollbarModelBase;

import com.mirafen.BookAdapter;
import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.ModifyActionEvent;
import com.mirafen.drawing.ShapeRegion;
import com.mirafen.drawing.ClientController;
import com.mirafen.drawing.ClientPainter;
import com.mirafen.drawing.ClientView;
import com.mirafen.drawing.DrawingClient;
import com.mirafen.drawing.DrawingView;
import com.mirafen.drawing.SelectionManager;
import com.mirafen.drawing.ShapeDrawing;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.drawing.ShapeView;
import com.mirafen.drawing.UndoableObject;
import com.mirafen.mvc.AdapterStub;
import com.mirafen.mvc.ClipboardAdapter;
import com.mirafen.mvc.Mouser;
import com.mirafen.mvc.TabStrip;
import com.mirafen.mvc.ViewAdapter;
import com.mirafen.mvc.ViewController;
import com.mirafen.mvc.ViewHandle;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.IconData;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.paint.RectRegion;
import com.mirafen.paint.ScreenPreferences;
import com.mirafen.paint.TextLayout;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CancelException;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.Copyable;
import com.mirafen.util.DstCopy;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.NestingCounter;
import com.mirafen.util.ShapeException;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.ViewException;

import java.awt.image.BufferedImage;
import java.awt.print.PrinterAbortException;
import java.util.Arrays;
import java.util.Map;

/**
 * Spreadsheet view of a Book with up to four panes, each drawn by its own SheetPainter. Pane 3
 * (top-left) is always shown. Pane 1 (top-right) needs an X split, pane 2 (bottom-left) needs a Y
 * split, and pane 0 (bottom-right) needs both. Panes with the same bit 1 share a row band; panes
 * with the same bit 2 share a column band.
 */
public final class SSView extends TabStrip implements FormulaContext {

	/**
	 * Check bits passed to getPainter and beginPainting. kCheckLayout (71) combines row, column,
	 * object and split layout; kCheckAll (127) is all seven bits.
	 */
	public static final int kCheckRowLayout = 1;
	public static final int kCheckColLayout = 2;
	public static final int kCheckObjLayout = 4;
	public static final int kCheckRowHeight = 8;
	public static final int kCheckViewLayout = 16;
	public static final int kCheckPainter = 32;
	public static final int kCheckSplitLayout = 64;
	public static final int kCheckLayout = 71;
	public static final int kCheckAll = 127;
	/**
	 * Overlay slot indices passed to addOverlay and removeOverlay.
	 */
	public static final int kDataRangeOverlay = 0;
	public static final int kDrawingOverlay = 1;
	public static final int kPivotRangeOverlay = 2;
	public static final int kMatrixRangeOverlay = 3;

	private transient Bounds outerRect;
	private transient IntRect scratchRect;
	transient RectRegion rowRegion;
	transient RectRegion addRegion;
	transient IntRect bookListenerRect;
	transient IntRect overlayRect;
	transient IntRect[] frozenSplitRects;

	private final boolean undoSave;
	/** Whether the user acts on this view with the mouse: false for the copies that undo keeps. */
	public final boolean interactive;

	/**
	 * Order set by the constructor: 0 primary vertical, 1 secondary vertical, 2 primary
	 * horizontal, 3 secondary horizontal.
	 */
	private ScrollbarModel[] scrollbarModels = new ScrollbarModel[4];

	/**
	 * One painter per pane, indexed by pane number.
	 */
	private SheetPainter[] panePainters = { new SheetPainter(0),
			new SheetPainter(1), new SheetPainter(2), new SheetPainter(3) };
	private DeviceContextBase paintDC;
	/**
	 * True only when beginPainting took the context from getDC; endPainting must then release it.
	 */
	private boolean ownsPaintDC;
	/**
	 * While true, the painters are stale. Getters read positions from the SheetViewInfo instead,
	 * and the next getPainter call re-initialises all four painters and clears this flag.
	 */
	boolean refreshPending = true;
	/**
	 * Nesting depth of beginPainting. Only the outermost begin and end bind or release the device
	 * context.
	 */
	private int paintDepth;

	/**
	 * Accumulated by modified() and consumed by applyPendingUpdates(). After each apply, minimums
	 * are reset high and maximums to -2, so the first later modified() call sets the range.
	 */
	private int pendingFlags;
	private int pendingPaneFlags;
	private int pendingSheetMin;
	private int pendingChangeMin;
	private int pendingIntMin;
	private int pendingSheetMax;
	private int pendingLayoutMax;
	private int pendingRecalcMax;

	private final ClientViewImpl clientView = new ClientViewImpl(this);

	private boolean freezeFlagsStale = true;

	/**
	 * Re-entry guard for the immediate part of modified(). scrollbarChanged also ignores events
	 * while it is set.
	 */
	public boolean m_bInModified;
	public boolean m_bInEatSelectionChanged;

	boolean updating;
	NestingCounter reentryGuard = new NestingCounter();
	transient boolean syncPending;
	transient boolean splitPending;
	transient boolean sheetChanged;
	transient boolean layoutDirty;
	/** Makes the next repaint of a pane invalidate the whole client area instead of scrolling. */
	transient boolean forceFullRepaint;

	private String hyperlinkText = null;
	private String hyperlinkToolTip = null;
	private int hyperlinkType = -1;
	private int hyperlinkRow;
	private int hyperlinkCol;

	transient int[] lastPaneSize = new int[2];

	private int viewListenerCount;
	/**
	 * Grows by doubling. The same listener may be added more than once.
	 */
	private ViewListener[] viewListeners = new ViewListener[2];

	private int scrollDirection = 0;
	private int scrollAccumulator = 0;
	public boolean m_bInScrollMode = false;
	private int[] scrollAnchor = new int[2];

	public int m_nAutoScrollPane = -1;

	public transient EditBar editBar;
	private EditInfo editInfo;
	transient long lastModifiedCount;

	private Object bookModel = null;
	private TabModelImpl tabModel = new TabModelImpl();

	protected Book m_book;
	private Bounds clientRect;
	private Bounds[] paneRects = new Bounds[4];

	private boolean wasActive;
	private boolean rowScrollDirty;
	private boolean colScrollDirty;

	private DrawingView drawingView;

	private PivotSelectionPainter pivotRangeView;

	transient boolean selectionVisible;

	public SSView m_parentInfoView;

	private BookViewInfo bookViewInfo;

	boolean dropdownOpen = false;
	/** Set when the button of a combo box control on the sheet is pressed. */
	public boolean comboBoxClicked;

	/**
	 * Builds the four scrollbar models before the tab model is installed. A null book is replaced
	 * by a new Book that the superclass owns.
	 */
	public SSView(Book m_book, ViewAdapter viewAdapter) {
		super(m_book != null ? m_book : new Book(), viewAdapter);
		attachScrollbarModel(vScrollbars[0], scrollbarModels[0] = new ScrollbarModel(true, false));
		attachScrollbarModel(vScrollbars[1], scrollbarModels[1] = new ScrollbarModel(true, true));
		attachScrollbarModel(hScrollbars[0], scrollbarModels[2] = new ScrollbarModel(false, false));
		attachScrollbarModel(hScrollbars[1], scrollbarModels[3] = new ScrollbarModel(false, true));
		setTabModel(tabModel);
		undoSave = false;
		interactive = true;

		if (m_book == null) {
			// The book created for the super() call is recovered here through getModel().
			m_book = (Book) getModel();
		}
		this.m_book = m_book;
		initMetrics();
		initFlags();
		// Book view info is created lazily. With no sheets it is deferred until getBookViewInfo()
		// is first called.
		if (m_book.getSheetCount() > 0) {
			getBookViewInfo();
		}
		m_book.addBookListener(this);
		// Baseline for flushModifiedEvents(), so listeners hear only about later changes.
		lastModifiedCount = m_book.getModifiedCount();
	}

	/**
	 * Copy constructor used by the copy/undo machinery.
	 */
	protected SSView(SSView src, ComputeContext ctx) {
		// Fields are filled later by sharedCopy(). undoSave suppresses updateGUI() and
		// invalidateAll() for undo snapshots.
		super(src, ctx);
		setTabModel(tabModel);
		undoSave = ctx != null && ctx.isUndoSave();
		interactive = !undoSave;
	}

	private void attachScrollbarModel(Scrollbar scrollbar, ScrollbarModel model) {
		if (scrollbar != null) {
			scrollbar.setScrollbarModel(model);
		}
	}

	@Override
	protected Copyable sharedNewInstance(ComputeContext ctx) {
		return new SSView(this, ctx);
	}

	@Override
	protected void sharedCopy(CopySource copySrc, ComputeContext ctx) {
		// The view's own fields are copied before super.sharedCopy. The parent view and the book
		// view info are resolved after it. pivotRangeView is shared with the source, not cloned.
		SSView src = (SSView) copySrc;
		m_book = (Book) Helpers.clone(src.m_book, ctx);
		clientRect = (Bounds) Helpers.clone(src.clientRect, ctx);
		paneRects = (Bounds[]) Helpers.clone(src.paneRects, ctx);
		wasActive = src.wasActive;
		rowScrollDirty = src.rowScrollDirty;
		colScrollDirty = src.colScrollDirty;
		drawingView = (DrawingView) Helpers.clone(src.drawingView, ctx);
		pivotRangeView = src.pivotRangeView;
		selectionVisible = src.selectionVisible;

		super.sharedCopy(copySrc, ctx);
		m_parentInfoView = (SSView) Helpers.getDstCopy(src.m_parentInfoView, ctx);
		bookViewInfo = (BookViewInfo) Helpers.clone(src.bookViewInfo, ctx);
		// Has no effect for undo-save copies, because invalidateAll() checks undoSave.
		invalidateAll();
	}

	public ClientView getClientView() {
		return clientView;
	}

	/**
	 * The handle must be a ClientViewImpl; any other type throws ClassCastException.
	 */
	public static SSView fromClientView(ViewHandle handle) {
		return ((ClientViewImpl) handle).getOwner();
	}

	@Override
	public void createOverlaysForPrinter() {
		ensureDrawingView();
	}

	private void ensureDrawingView() {
		if (!hasDrawingView() && m_book.hasDrawingGroup()) {
			getDrawingView();
		}
	}

	private boolean hasDrawingView() {
		return drawingView != null;
	}

	/**
	 * Created on first use. When no sheet is active yet, the view and the book view info are set
	 * up first. The controller is attached only when it is a Controller.
	 */
	public DrawingView getDrawingView() {
		if (drawingView == null) {
			if (getSheet() == null) {
				resetView();
				getBookViewInfo();
			}
			drawingView = new DrawingView(m_book.getDrawingGroupImpl(), getClientView());

			if (controllerRef != null && controllerRef instanceof Controller) {
				drawingView.setController(((Controller) controllerRef).createDrawingController());
			}

			addOverlay(kDrawingOverlay, drawingView);
		}
		return drawingView;
	}

	private void ensurePivotRangeView() {
		if (m_book.isInited()) {
			Sheet sheet = getSheet();
			if (pivotRangeView == null && sheet != null && sheet.getPivotRangeCount() > 0) {
				getPivotRangeView();
			}
		}
	}

	public boolean hasPivotRangeView() {
		ensurePivotRangeView();
		return pivotRangeView != null;
	}

	public PivotSelectionPainter getPivotRangeView() {
		if (pivotRangeView == null) {
			pivotRangeView = new PivotSelectionPainter(this);
			if (controllerRef instanceof Controller) {
				pivotRangeView.setController(((Controller) controllerRef).createPivotRangeController());
			}
			addOverlay(kPivotRangeOverlay, pivotRangeView);
		}
		return pivotRangeView;
	}

	@Override
	public void getLock() {
		getGroup().getLock();
	}

	@Override
	public void releaseLock() {
		getGroup().releaseLock();
	}

	public Palette createPalette() {
		return new Palette();
	}

	public TextLayout createTextLayout() {
		return adapterStub.createTextLayout();
	}

	public void startRecalc() {
		relayoutPanes(false);
	}

	public boolean richStartModified(ModifyActionEvent.ModifyAction action, int startRow, int startColumn, int endRow,
			int endColumn, int selStartRow, int selStartColumn, int selEndRow, int selEndColumn, int rows, int cols) {
		return false;
	}

	public void richEndModified(ModifyActionEvent.ModifyAction action, int startRow, int startColumn, int endRow,
			int endColumn, int selStartRow, int selStartColumn, int selEndRow, int selEndColumn, int rows, int cols) {
	}

	public void endClipboard() {
		ClipboardAdapter clipboardAdapter = getAdapter().getClipboardAdapter();
		if (clipboardAdapter != null) {
			clipboardAdapter.clearContents();
		}
	}

	public void endRecalc(boolean success) {
		relayoutPanes(true);
	}

	public short validationFailed(Sheet sheet, int row, int col, short actionId, CharBuffer title, CharBuffer msg) {
		return actionId;
	}

	/**
	 * The book listener is removed and edits are ended before m_book is cleared, because those
	 * steps still go through the book.
	 */
	@Override
	public void destroy() {
		m_book.removeBookListener(this);

		if (bookViewInfo != null) {
			bookViewInfo.detach();
		}

		Controller controller = (Controller) getController();
		if (controller != null) {
			controller.endEdit(false, false);
			controller.cancelFormatPaint();
			if (editBar != null) {
				editBar.destroy();
			}
		}

		m_book = null;

		super.destroy();
	}

	/**
	 * Drops the drawing view so the next getDrawingView() builds one for the re-initialised book.
	 */
	public void bookInited() {
		getSelection().destroyDrawingSelection();

		removeOverlay(kDrawingOverlay);
		drawingView = null;
	}

	public void bookUpdate(boolean force) throws InterruptedException {
	}

	/**
	 * Applies the flags queued by modified(). The branches are exclusive: a full painter reset
	 * (bits 0xf) replaces per-pane layout resets, and those replace row-range invalidation.
	 */
	private void applyPendingUpdates() {
		Controller controller = (Controller) getController();
		if (pendingFlags != 0) {
			if ((pendingFlags & 0x800) != 0) {
				invalidateSelection();
			}

			// Any pending bit other than 8 cancels a running format paint.
			if (controller != null && (pendingFlags & ~8) != 0) {
				controller.cancelFormatPaint();
			}

			if ((pendingFlags & 0x40000) != 0) {
				invalidateTabView();
			}

			if ((pendingFlags & 0xf) != 0) {
				resetPainters();
			} else if ((pendingPaneFlags & 0xc) != 0) {
				for (int i = 0; i < 4; i++) {
					if ((pendingPaneFlags & 8) != 0) {
						panePainters[i].m_colList.resetLayout();
					}
					if ((pendingPaneFlags & 4) != 0) {
						panePainters[i].m_rowList.resetLayout();
					}
				}
				invalidate();
				// it replaces the row-range invalidation, so the edit bar takes the active cell again
				invalidateEdit();
			} else if ((pendingFlags & 0xe0) != 0 && getSheet() != null) {
				int iSheet = getSheet().getSheetNumber();
				if (iSheet >= pendingSheetMin && iSheet <= pendingSheetMax) {
					invalidateRowRange(pendingChangeMin, pendingLayoutMax, (pendingPaneFlags & 0x10) != 0);
				}
			}
			pendingFlags = 0;
			pendingPaneFlags = 0;
			pendingSheetMin = 32768;
			pendingSheetMax = -2;
			pendingChangeMin = 1048576;
			pendingLayoutMax = -2;
			pendingIntMin = 16384;
			pendingRecalcMax = -2;
		}
	}

	/** A drawing context from the view's adapter; hand it back through release. */
	DeviceContextBase getDC() {
		return getAdapter().getDC();
	}

	void release(DeviceContextBase dc) {
		getAdapter().release(dc);
	}

	/**
	 * Does nothing beyond super for undo-save copies or re-entrant calls. Pending updates are
	 * applied again after painting, because the painting pass can queue more.
	 */
	@Override
	public void updateGUI() {
		if (!undoSave && !updating) {
			updating = true;
			super.updateGUI();

			Controller controller = (Controller) getController();

			applyPendingUpdates();
			// a pivot range made on the sheet since gets the view that takes its clicks
			ensurePivotRangeView();

			boolean active = isActive();

			if (wasActive != active) {
				wasActive = active;

				// On activation, the controller shares another view's edit state when that view is
				// editing a formula. Otherwise it rebinds to its own current-cell editor, or to
				// the in-cell text area when the cell editor is missing.
				if (active) {
					CellEditor edit;
					if (controller != null && (edit = controller.editState) != null) {
						SSView view = edit.getView();
						if (view != null && view != this && view.getController() != null
								&& ((Controller) view.getController()).getEditState().isFormula()) {
							// another view is editing a formula: share its edit state
							controller.currentEdit = ((Controller) view.getController()).editState;
						} else if (controller.currentEdit != null) {
							controller.setCurCellEdit(edit.isCurrentCellEditor() && controller.editState.cellEditor != null
									? edit.cellEditor : edit.getInCellTextArea());
						}
					}
				} else if (controller != null && controller.currentEdit != controller.editState) {
					controller.currentEdit = null;
				}

				if (controller != null) {
					controller.focusEditor();
				}
			}

			if (splitPending) {
				notifySelectionChanged();
				splitPending = false;
			}

			updateSelectionVisibility();

			if (editBar != null) {
				editBar.update();
			}

			if (controller != null) {
				controller.prepareEdit();
			}

			int activePane = getSheetViewInfo().getActivePane();
			for (int i = 0; i < 4; i++) {
				// beginPainting with kCheckAll performs any pending layout for each visible pane.
				if (isVisiblePane(i) && beginPainting(i, null, kCheckAll)) {
					if (sheetChanged) {
						notifyViewChanged();

						if (controller != null && i == activePane) {
							controller.layoutEditor();
						}
						// Cleared after the first pane that paints, so viewChanged fires once per
						// update.
						sheetChanged = false;
					}
					endPainting(i);
				}
			}

			paintChartSheet();
			if (hasDrawingView()) {
				drawingView.updatePanes();
			}

			for (int i = 0; i < 4; i++) {
				if (isVisiblePane(i)) {
					refreshPaneIfCleared(i);
				}
			}
			// Cleared only after every visible pane has refreshed its selection.
			clearSyncFlag();

			applyPendingUpdates();
			flushModifiedEvents();

			notifyViewUpdate();
			// updating is reset before checkInvokeLater, so work run from there can trigger a new
			// update.
			updating = false;
			Book book = getBook();
			book.getCalcEngine().checkInvokeLater(book);

			super.updateGUI();
			return;
		}
		super.updateGUI();
	}

	private boolean hasBookViewInfo() {
		return bookViewInfo != null;
	}

	public void modified(int flags, int paneFlags) {
		// The default ranges are empty (minimum above maximum). Calls through this overload add no
		// sheet or row range to the pending state.
		modified(flags, paneFlags, 16384, 100000, 16384, -2, -2, -2);
	}

	/**
	 * Acts immediately only when book view info exists. The flags and ranges are always merged
	 * into the pending state for applyPendingUpdates().
	 */
	public void modified(int flags, int paneFlags, int sheetMinRow, int changeMinRow, int intMinRow,
			int sheetMaxRow, int layoutMaxRow, int recalcMaxRow) {
		if (hasBookViewInfo()) {
			// keep a parent view showing the same sheet in sync
			if (m_parentInfoView != null && getSheet() == m_parentInfoView.getSheet() && paneFlags == 0) {
				// Exactly flag 8 copies sheet view info to the parent view; bits 0x40002 copy book
				// view info. The parent is notified with pane flags 0.
				if (flags == 8 && getSheet() == m_parentInfoView.getSheet()) {
					m_parentInfoView.getSheetViewInfo().copy(getSheetViewInfo());
					m_parentInfoView.modified(flags, 0);
				} else if ((flags & 0x40002) != 0 && getBook() == m_parentInfoView.getBook()) {
					m_parentInfoView.getBookViewInfo().copy(getBookViewInfo());
					m_parentInfoView.modified(flags, 0);
				}
			}

			if ((flags & 0x20000) != 0) {
				invalidateTabs();
			}

			if ((flags & 0x4000) != 0) {
				invalidateLayout();
			}

			if ((flags & 0x1000) != 0) {
				notifyViewScaleChanged();
			}

			// Bit 0x100 is always handled here and cleared, so it never reaches the pending flags.
			// m_bInEatSelectionChanged stops selection revalidation from re-entering.
			if ((flags & 0x100) != 0) {
				if (!m_bInEatSelectionChanged) {
					m_bInEatSelectionChanged = true;
					for (int i = 0; i < 4; i++) {
						if (getSheetViewInfo() != null) {
							getSheetViewInfo().getSelection(i).revalidate();
						}
					}
					invalidateSelection();

					Controller controller = (Controller) getController();
					if (controller != null && !controller.insertReference()) {
						splitPending = true;
					}

					m_bInEatSelectionChanged = false;
				}
				flags &= ~0x100;
			}

			// Nested calls made while this block runs skip it; their flags and ranges are still
			// merged below.
			if (!m_bInModified) {
				m_bInModified = true;

				if ((flags & 0x40000) != 0) {
					invalidateTabView();
				}

				if ((flags & 0x1000f) != 0) {
					if ((paneFlags & 0x80) != 0) {
						sheetViewInfoChanged();
					}

					if (m_book != null && m_book.getSheetCount() > 0) {
						if ((flags & 1) != 0) {
							setBook(m_book, true, m_book.getHeadlessBookViewInfo().getActiveSheet(), true);
						}
						if ((flags & 4) != 0 && (paneFlags & 0x300) != 0) {
							ensureVisibleTab(getBookViewInfo().getActiveSheetIndex());
						}
						// Bits 1 and 4 are removed once handled, but only when the book has
						// sheets.
						flags &= ~5;
					}

					if ((paneFlags & 0x40) != 0) {
						resetView();
					}

					if ((flags & 2) != 0) {
						syncEditBarHeight();
					}

					if ((flags & 0xa) != 0) {
						for (int i = 0; i < 4; i++) {
							scrollbarModels[i].changed();
						}
					}

					if ((flags & 0x10000) != 0) {
						for (int i = 0; i < 4; i++) {
							getSelection(i).resetPaint();
						}
					}
					resetPainters();
				}

				updateGUILater();
				m_bInModified = false;
			}
		}

		// Ranges are merged as a union: the smallest minimum and the largest maximum win.
		pendingFlags |= flags;
		pendingPaneFlags |= paneFlags;
		if (sheetMinRow < pendingSheetMin) {
			pendingSheetMin = sheetMinRow;
		}
		if (changeMinRow < pendingChangeMin) {
			pendingChangeMin = changeMinRow;
		}
		if (intMinRow < pendingIntMin) {
			pendingIntMin = intMinRow;
		}
		if (sheetMaxRow > pendingSheetMax) {
			pendingSheetMax = sheetMaxRow;
		}
		if (layoutMaxRow > pendingLayoutMax) {
			pendingLayoutMax = layoutMaxRow;
		}
		if (recalcMaxRow > pendingRecalcMax) {
			pendingRecalcMax = recalcMaxRow;
		}
	}

	public void addViewListener(ViewListener vl) {
		if (viewListenerCount == viewListeners.length) {
			ViewListener[] nl = new ViewListener[viewListeners.length * 2];
			System.arraycopy(viewListeners, 0, nl, 0, viewListenerCount);
			viewListeners = nl;
		}
		viewListeners[viewListenerCount++] = vl;
	}

	/**
	 * Removes every occurrence of vl and keeps the order of the rest. Freed slots are set to null
	 * so removed listeners are not retained.
	 */
	public void removeViewListener(ViewListener vl) {
		int x = 0;

		for (int i = 0; i < viewListenerCount; i++) {
			if (viewListeners[i] != vl) {
				viewListeners[x++] = viewListeners[i];
			}
		}
		for (int i = x; i < viewListenerCount; i++) {
			viewListeners[i] = null;
		}
		viewListenerCount = x;
	}

	public void notifyViewUpdate() {
		for (int i = 0; i < viewListenerCount; i++) {
			viewListeners[i].viewUpdate();
		}
	}

	public void objectValueChanged(GRObject ce) {
	}

	void notifySelectionChanged() {
		for (int i = 0; i < viewListenerCount; i++) {
			viewListeners[i].selectionChanged();
		}
	}

	void notifyViewChanged() {
		for (int i = 0; i < viewListenerCount; i++) {
			viewListeners[i].viewChanged();
		}
	}

	void notifyModified() {
		for (int i = 0; i < viewListenerCount; i++) {
			viewListeners[i].modified();
		}
	}

	public int getLeftCol() {
		return getLeftCol(getSheetViewInfo().getActivePane());
	}

	/**
	 * While refreshPending is set, the painters are stale, so the value comes from the view info.
	 */
	public int getLeftCol(int pane) {
		return refreshPending ? getSheetViewInfo().getLeftColInPane(pane)
				: panePainters[pane].getColumnStart();
	}

	public void setLeftCol(int value) {
		setLeftCol(getSheetViewInfo().getActivePane(), value);
	}

	/**
	 * Scrolls the pane so value is its leftmost column. When the view info reports a change, value
	 * is replaced by the column it actually stored. Painters are touched only when not
	 * refreshPending. The view info is always marked modified.
	 */
	public void setLeftCol(int pane, int value) {
		boolean changed = getSheetViewInfo().scrollLeftColInPane(pane, value);
		if (changed) {
			value = getSheetViewInfo().getLeftColInPane(pane);
		}
		if (!refreshPending) {
			for (int i = 0; i < 4; i++) {
				if ((i & 2) == (pane & 2)
						&& (panePainters[i].getColumnStart() != value || colDirtyAny())) {
					panePainters[i].m_colList.alignEnd = false;
					panePainters[i].m_colList.setStart(value);
					changed = true;
				}
			}
		}
		if (changed) {
			invalidateAll();
		}

		getSheetViewInfo().modified();
	}

	public int getTopRow() {
		return getTopRow(getSheetViewInfo().getActivePane());
	}

	public int getTopRow(int pane) {
		return refreshPending ? getSheetViewInfo().getTopRowInPane(pane)
				: panePainters[pane].getRowStart();
	}

	public void setTopRow(int value) {
		setTopRow(getSheetViewInfo().getActivePane(), value);
	}

	/**
	 * Row counterpart of setLeftCol, using the row band (bit 1).
	 */
	public void setTopRow(int pane, int value) {
		boolean changed = getSheetViewInfo().scrollTopRowInPane(pane, value);
		if (changed) {
			value = getSheetViewInfo().getTopRowInPane(pane);
		}
		if (!refreshPending) {
			for (int i = 0; i < 4; i++) {
				if ((i & 1) == (pane & 1)
						&& (panePainters[i].getRowStart() != value || rowDirtyAny())) {
					panePainters[i].m_rowList.alignEnd = false;
					panePainters[i].m_rowList.setStart(value);
					changed = true;
				}
			}
		}
		if (changed) {
			invalidateAll();
		}

		getSheetViewInfo().modified();
	}

	/**
	 * Binds a device context to the pane painter. Calls nest; only the
	 * outermost call acquires the context. Every successful call must be
	 * matched by {@link #endPainting(int)}.
	 */
	boolean beginPainting(int pane, DeviceContextBase dc, int flags) {
		// Incremented first; every failure path below restores it.
		paintDepth++;
		SheetPainter pa;
		if (isRepaint() && (pa = getPainter(pane, 0)) != null) {
			if (paintDepth == 1) {
				// A caller-supplied context is never released here. Without one, getDC is used and
				// owned. If getDC returns null, an AwtDrawContext on a 1x1 image lets measuring proceed
				// without a screen.
				if (dc == null) {
					dc = getDC();
					if (dc != null) {
						ownsPaintDC = true;
					} else {
						dc = new AwtDrawContext();
						dc.init(null, new BufferedImage(1, 1, BufferedImage.TYPE_INT_RGB).createGraphics(),
								adapterStub, false, getGroup());
					}
				}
				try {
					if (dc == null) {
						dc = getDC();
					}
					pa.bindDC(dc);
				} catch (Throwable e) {
					if (ownsPaintDC) {
						release(dc);
						ownsPaintDC = false;
					}
					paintDepth--;
					return false;
				}
				paintDC = dc;
				try {
					if ((flags & kCheckViewLayout) != 0) {
						checkLayout();
					}
					// Applies the queued automatic row-height range (first <= last) across columns
					// 0 to 16383, then clears it. Failures are ignored so painting can go on.
					if ((flags & kCheckRowHeight) != 0) {
						Sheet sheet = getSheet();
						if (sheet.autoHeightFirst <= sheet.autoHeightLast) {
							try {
								setRowHeightAuto(sheet.autoHeightFirst, 0, sheet.autoHeightLast, 16383, true, true);
								sheet.clearAutoHeightRange();
							} catch (Throwable t) {
							}
						}
					}

					SheetPainter painter = getPainter(pane, 0);
					painter.bindDC(dc);
					painter.updateLists(flags);
				} catch (Throwable e) {
					endPainting(pane);
					return false;
				}
			}
			if (pa.dc == null) {
				int t = 0;
			}
			return true;
		}
		paintDepth--;
		return false;
	}

	/**
	 * Only the outermost call releases the painter's context, and only an owned context is
	 * released back to the view.
	 */
	void endPainting(int pane) {
		if (--paintDepth == 0) {
			getPainter(pane, 0).releaseDC();
			if (ownsPaintDC) {
				release(paintDC);
				ownsPaintDC = false;
			}
			paintDC = null;
		}
	}

	public boolean setColumnWidthAuto(Sheet sheet, int row1, int col1, int row2, int col2,
			boolean insert) throws CellException {
		setColWidthAuto(sheet, row1, col1, row2, col2, insert, false);
		return true;
	}

	public void setColWidthAuto(int row1, int col1, int row2, int col2,
			boolean insert) throws CellException {
		setColWidthAuto(getSheet(), row1, col1, row2, col2, insert, false);
	}

	/**
	 * Flags the range so the attention pass measures only its cells, then unflags it. The rows and
	 * columns are clipped to the sheet's last used row and column.
	 */
	public void setColumnWidthAuto(Sheet sheet, LockResult range) throws CellException {
		Sheet sheetImpl = sheet;
		sheetImpl.setAttentionFlag(range, true);
		try {
			int row2 = NumberComparator.min(sheetImpl.getLastRow(), range.getRow2());
			int col2 = NumberComparator.min(sheetImpl.getLastCol(), range.getCol2());
			// Columns are reset to default width only when the range covers every row, 0 to 1048575.
			setColWidthAuto(sheetImpl, range.getRow1(), range.getCol1(), row2, col2,
					range.getRow1() == 0 && range.getRow2() == 1048575, true);
		} finally {
			sheetImpl.setAttentionFlag(range, false);
		}
	}

	/**
	 * For each column from col1 to col2, measures the formatted text of rows row1 to row2 and sets
	 * the width to the widest result plus a margin. With the whole row range, the column heading
	 * text is also measured. With attention, only flagged cells count. A column with nothing
	 * measured keeps its width. A context is borrowed when none is bound.
	 */
	public void setColWidthAuto(Sheet sheet, int row1, int col1, int row2, int col2,
			boolean changeColumns, boolean attention) throws CellException {
		getBookViewInfo();
		SheetViewInfo sheetView = getSheetViewInfo(sheet);

		boolean unsetDC = false;

		if (paintDC == null) {
			if (!beginPainting(sheetView.getActivePane(), null, kCheckRowHeight)) {
				return;
			}
			unsetDC = true;
		}

		try {
			Book book = sheet.m_book;
			CellGroup group = book.group;
			book.checkRecalc(true);

			boolean changed = changeColumns;
			AxisMetrics cols = panePainters[sheetView.getActivePane()].colBorders;
			AxisMetrics rows = panePainters[sheetView.getActivePane()].rowBorders;

			int scale = sheetView.getScale();
			int linepixelY = paintDC.getLogPixelsY();
			int startCol = col1;

			sheet.beginAutoSize(false, true, 0, startCol);
			try {
				int firstCol = col1;
				// The widths are captured before the reset below, so wrapped text is laid out
				// against the widths shown before resizing.
				int[] colWidths = new int[col2 - col1 + 1];
				for (int i = 0; i < colWidths.length; i++) {
					colWidths[i] = cols.getPixels(col1 + i);
				}
				if (changeColumns) {
					sheet.m_colInfo.setSize(col1, col2, sheet.m_colInfo.getDefaultSize(), true, false);
				}

				int orgColWidth = cols.unitWidth;
				IntRect txtBounds = null;
				SharedCellFormat lastFormat = null;
				ValueFormat formatInfo = null;
				FontRunList textRuns = null;
				FormatOutput formatValue = new FormatOutput();

				// Margin added to every result, in the result's units: 182 as is in 1/256-unit
				// mode, or converted to twips.
				double widthMargin = 182.0;
				if (book.colWidthInTwips) {
					widthMargin = paintDC.device2TwipsY(182.0 * orgColWidth * 100.0 / (256.0 * scale));
				}

				for (; col1 <= col2; col1++) {
					CellIterator iter = new CellIterator(sheet, row1, col1, row2, col1);
					// when the whole column is sized, the column heading text is measured first
					boolean allRows = row1 == 0 && row2 == 1048575;
					if (iter.getFirst()) {
						int bestWidth = -1;
						while (true) {
							// In attention mode, cells without the attention flag are skipped.
							if (attention && !iter.m_cell.needsAttention()) {
								if (iter.getNext()) {
									continue;
								}
							} else {
								SharedCellFormat format = allRows ? sheet.getColHeaderFormat() : iter.m_cell.getFormat();
								int rowHeight = rows.getPixels(iter.m_nRow);
								int colWidthPixels = colWidths[col1 - firstCol];
								// Cells merged across several columns are not measured, so they
								// never widen a single column.
								boolean isMergedInColumn = format.m_bMergeCells
										&& sheet.getMergedCell(iter.m_nRow, col1).getNrCols() > 1;

								if (rowHeight > 0 && !isMergedInColumn) {
									// Font and format data are reloaded only when the format
									// object changes (identity comparison).
									if (format != lastFormat) {
										lastFormat = format;
										formatInfo = format.m_valueFormat;
										textRuns = allRows ? null : iter.m_cell.getTextRuns();
										Font font = format.m_font;
										paintDC.setFont(font, scale, linepixelY);
									}

									boolean formatted = false;
									short orient = lastFormat.m_eOrientation;

									if (allRows) {
										orient = 0;
										formatValue.resetFormat();
										String colText = sheet.getColText(col1);
										if (formatted = colText != null) {
											formatValue.init(colText);
										}
									} else if (!iter.m_cell.isEmpty()) {
										formatted = formatInfo.format(group, iter.m_cell, formatValue);
									}
									if (formatted) {
										int excessWidth = 0;
										if (!allRows) {
											// Zero numbers are measured as empty when zero values
											// are hidden.
											if (iter.m_cell.isNumber() && !sheetView.isShowZeroValues()
													&& iter.m_cell.isZero()) {
												formatValue.resetFormat();
											}
											// Space-fill characters are measured separately and
											// added, for unrotated text without rich runs.
											if (orient == 0 && textRuns == null) {
												for (int n = 0; n < formatValue.m_nSpaceChars; n++) {
													excessWidth += paintDC.getTextWidth(formatValue.m_spaceChars[n].m_cChar);
												}
											}
										}

										if (txtBounds == null) {
											txtBounds = new IntRect();
										}

										// drawText updates txtBounds; its right edge is used as
										// the text width below.
										txtBounds.set(0, 0, colWidthPixels - 3 * paintDC.getPixelsPerPointX(),
												rowHeight - 1);
										long alignFlags = orient != 0
												? 0x1000L | DeviceContextBase.getRotationValue(orient)
												: 32768L;

										// Text is laid out wrapped when the format wraps, the text
										// has a line break, or horizontal alignment is 5.
										if ((allRows || iter.m_cell.isText()) && (lastFormat.m_bWrap
												|| formatValue.findCRLF(0) >= 0
												|| lastFormat.getHorizontalAlignment() == 5)) {
											alignFlags |= 0x100L;
										}
										paintDC.drawText(formatValue, txtBounds, alignFlags, textRuns);

										int txtW = excessWidth + (txtBounds.right + paintDC.getTextDescent());
										HitTestableShape decoration = sheet.getCellDecoration(iter.m_nRow, iter.m_nCol);
										if (decoration != null) {
											// Decoration width is converted from twips to pixels
											// with rounding.
											txtW += (int) ((double) decoration.getWidth()
													* paintDC.getLogPixelsY() / 1440.0 + 0.5);
										}

										int result;
										// Pixels to twips at the device X resolution, then divided
										// by the zoom. For example, 96 px at 96 dpi is 1440 twips,
										// or 720 at scale 200.
										if (book.colWidthInTwips) {
											result = txtW * 1440 / paintDC.getLogPixelsX();
											if (scale != 100) {
												result = (int) (result * 100.0 / scale + 0.5);
											}
										} else {
											// Otherwise in 1/256 of the unit width. For example,
											// 70 px with a unit width of 7 gives 2560.
											result = (int) (txtW * 256.0 / orgColWidth + 0.5);
										}

										if (result > 65280) {
											result = 65280;
										}

										if (bestWidth == -1 || result > bestWidth) {
											bestWidth = result;
										}
									}
								}
								if (!allRows) {
									if (iter.getNext()) {
										continue;
									}
								} else {
									// In whole-column mode, the heading pass runs once; iteration
									// then restarts at the first data cell.
									allRows = false;
									if (iter.getFirst()) {
										continue;
									}
								}
							}
							if (bestWidth != -1) {
								changed = true;
								// A column is resized only when at least one cell was measured.
								sheet.m_colInfo.setSize(col1, col1, (int) (bestWidth + widthMargin + 0.5), false, false);
							}
							break;
						}
					}
				}
			} finally {
				sheet.endAutoSize(false, true, 0, startCol);
				if (changed) {
					book.incrementCheckRecalc();
					// The recalc counter is decremented in finally, so it stays balanced if
					// notifyModified throws.
					try {
						book.notifyModified(64, 8, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 1048575,
								16383);
						sheet.invalidateRowHeights(0, 1048575);
					} finally {
						book.decrementCheckRecalc();
					}
				}
			}
		} catch (Exception e) {
			// Every exception, a CellException included, is wrapped in a new CellException.
			throw new CellException(e);
		} finally {
			if (unsetDC) {
				endPainting(sheetView.getActivePane());
			}
		}
	}

	int screenResolutionX() {
		return ScreenPreferences.getPreferences(getGroup()).getScreenResolutionX();
	}

	int screenResolutionY() {
		return ScreenPreferences.getPreferences(getGroup()).getScreenResolutionY();
	}

	/** The text layout of the view's group, which the painters measure and draw cell text with. */
	com.mirafen.paint.TextLayoutInfo getTextLayoutInfo() {
		return com.mirafen.paint.TextLayoutInfo.getTextLayoutInfo(getGroup());
	}

	public void setRowHeightAuto(int row1, int col1, int row2, int col2,
			boolean changeRows, boolean attention) throws CellException {
		setRowHeightAuto(getSheet(), row1, col1, row2, col2, changeRows, attention);
	}

	public boolean setRowHeightAuto(Sheet sheet, int row1, int col1, int row2, int col2,
			boolean changeRows) throws CellException {
		setRowHeightAuto(sheet, row1, col1, row2, col2, changeRows, false);
		return true;
	}

	/**
	 * For rows row1 to row2 whose size is not custom and whose attention flag matches attention,
	 * measures the cells of columns col1 to col2 from right to left and computes a height in
	 * twips. Neighbouring rows with the same result are written with one setSize call. A context
	 * is borrowed when none is bound.
	 */
	public void setRowHeightAuto(Sheet sheet, int row1, int col1, int row2, int col2,
			boolean changeRows, boolean attention) throws CellException {
		SheetViewInfo svi = sheet.getHeadlessSheetViewInfo();
		boolean clearDC = false;
		if (this.paintDC == null) {
			if (!beginPainting(svi.getActivePane(), null, 0)) {
				return;
			}
			clearDC = true;
		}

		try {
		AxisMetrics cols = panePainters[svi.getActivePane()].colBorders;
		int startRow = row1;
		sheet.beginAutoSize(true, false, startRow, 0);
		try {
		Book book = sheet.m_book;
		IntRect txtBounds = null;
		int scale = getSheetViewInfo().getScale();
		boolean changed = false;
		int minRowHeight = sheet.m_rowInfo.getDefaultSize();
		int maxTextHeight = 0;
		int linepixelY = this.paintDC.getLogPixelsY();

		// tallest default font over the column range
		RowColInfo info;
		// Steps by RowColInfo runs, so each run of columns sharing an info is measured once.
		for (int col = col1; col <= col2; col = info.getLastRC() + 1) {
			info = sheet.m_colInfo.getInfo(col);
			Font font = info.getFormat().getFont();
			this.paintDC.setFont(font, scale, linepixelY);
			int textHeight = this.paintDC.getTextHeight();
			if (textHeight > maxTextHeight) {
				maxTextHeight = textHeight;
			}
		}
		// Minimum height from the tallest column font: pixel height plus one, converted to twips
		// with rounding, then divided by the zoom. For example, 15 px at 96 dpi and scale 100
		// gives 240.
		int minHeightTwips = (((maxTextHeight + 1) * 1440 + linepixelY / 2) / linepixelY * 100 + scale / 2) / scale;

		Font lastFont = null;
		SharedCellFormat lastFormat = null;
		ValueFormat formatObj = null;
		FormatOutput formatText = new FormatOutput();
		int rangeStart = row1;
		int pendingHeight = -1;
		// Rows past this point have no data, so the rest of their row-info run can be skipped.
		int lastRow = sheet.getRow2();
		if (lastRow > row2) {
			lastRow = row2;
		}
		int row = row1;
		while (row <= row2) {
			int rowHeight = 0;
			RowColInfo rowInfo = sheet.m_rowInfo.getInfo(row);
			CellArray rowRecord = null;
			measure: {
				if (!rowInfo.customSize) {
					if (attention == rowInfo.attentionFlag) {
						rowRecord = sheet.getRow(row);
						// -1 when the row has no record. The walk then only measures the row
						// format and finishes.
						int lastCol = rowRecord != null ? rowRecord.getCell2() : -1;
						if (lastCol > col2) {
							lastCol = col2;
						}
						SharedCellFormat format = rowInfo.getFormat();
						// The row-format pass (cell == null) measures against the default column
						// width.
						int width = cols.getDefaultPixels();
						SheetCell cell = null;
						// walks the cells of the row from right to left
						while (true) {
							if (format != lastFormat) {
								lastFormat = format;
								formatObj = lastFormat.m_valueFormat;
								Font font = lastFormat.m_font;
								if (font != lastFont) {
									DeviceContextBase dc = this.paintDC;
									lastFont = font;
									dc.setFont(font, scale, linepixelY);
								}
							}
							TArea mergedCell = null;
							// A merged cell counts only when the merge is one row high and starts
							// at this column. mergedCell is always assigned here when the format
							// merges cells.
							if (width > 0 && (!lastFormat.m_bMergeCells
									|| (mergedCell = sheet.getMergedCell(row, lastCol + 1)).getNrRows() == 1
									&& mergedCell.getCol1() == lastCol + 1)) {
								// One line of the current font is the floor for every measured
								// position, empty ones included.
								int heightNeeded = this.paintDC.getTextHeight() + 1;
								if (cell != null) {
									FontRunList textRuns = cell.getTextRuns();
									short orient = lastFormat.m_eOrientation;
									boolean byWrap = cell.isText() && (lastFormat.m_bWrap
											|| cell.m_text.findCRLF(0) >= 0
											|| lastFormat.getHorizontalAlignment() == 5);
									// Only wrapped, rotated or rich-text cells are drawn to
									// measure them; the rest use the single-line height.
									if ((byWrap || orient != 0 || textRuns != null)
											&& formatObj.format(book.group, cell, formatText)) {
										if (txtBounds == null) {
											txtBounds = new IntRect();
										}
										txtBounds.set(0, 0, width - 4, 0);
										if (lastFormat.getHorizontalAlignment() == 1 && lastFormat.getIndent() != 0) {
											txtBounds.left += this.paintDC.getAverageCharWidth() * lastFormat.getIndent();
										}
										// A merged cell's width extends over the merge's other
										// columns.
										if (lastFormat.m_bMergeCells) {
											int mergeCol = mergedCell.getCol1();
											while (true) {
												mergeCol++;
												if (mergeCol > mergedCell.getCol2()) {
													break;
												}
												txtBounds.right += cols.getPixels(mergeCol);
											}
										}
										// With alignment 6 and wrap, the width extends over the
										// following empty cells that have the same alignment,
										// stopping at column 16383.
										if (lastFormat.getHorizontalAlignment() == 6 && lastFormat.m_bWrap) {
											int fillStart = lastCol + 1;
											int fillEnd;
											for (fillEnd = lastCol + 1; fillEnd < 16383; fillEnd++) {
												SheetCell next = sheet.getCell(row, fillEnd + 1);
												if (next != null && !next.isEmpty() || (next == null
														? sheet.getTmpFormat(row, fillEnd + 1, 1) : next.m_format)
														.getHorizontalAlignment() != 6) {
													break;
												}
											}
											if (fillEnd > fillStart) {
												int fillCol = fillStart;
												while (++fillCol <= fillEnd) {
													txtBounds.right += cols.getPixels(fillCol);
												}
											}
										}
										if (txtBounds.right > 0) {
											long alignFlags = 16384L;
											if (byWrap) {
												alignFlags |= 0x100L;
											}
											if (orient != 0) {
												alignFlags |= DeviceContextBase.getRotationValue(orient);
											}
											this.paintDC.drawText(formatText, txtBounds, alignFlags, textRuns);
											if (txtBounds.bottom + 1 > heightNeeded) {
												heightNeeded = txtBounds.bottom + 1;
											}
										}
									}
								}
								if (heightNeeded > rowHeight) {
									rowHeight = heightNeeded;
								}
							}
							SheetCell[] cells;
							int cellCol;
							do {
								// The walk has passed col1, so the row is complete and its height
								// is finalised.
								if (lastCol < col1) {
									HitTestableShape decoration = sheet.getCellDecoration(row, lastCol);
									if (decoration != null) {
										int decorationHeight = (int) ((double) decoration.getHeight()
												* this.paintDC.getLogPixelsY() / 1440.0 + 0.5);
										if (decorationHeight > rowHeight) {
											rowHeight = decorationHeight;
										}
									}
									// Clamped to 546 pixels, converted to twips at the screen Y
									// resolution with rounding, then divided by the zoom. For
									// example, 20 px at 96 dpi is 300 twips, or 200 at scale 150.
									// The font minimum, and the sheet default when changeRows is
									// set, apply after that.
									int maxPixels = 546;
									if (rowHeight > maxPixels) {
										rowHeight = maxPixels;
									}
									rowHeight = (rowHeight * 1440 + screenResolutionY() / 2) / screenResolutionY();
									if (scale != 100) {
										rowHeight = (int) (rowHeight * 100.0 / scale + 0.5);
									}
									if (rowHeight < minHeightTwips) {
										rowHeight = minHeightTwips;
									}
									if (changeRows && rowHeight < minRowHeight) {
										rowHeight = minRowHeight;
									}
									break measure;
								}
								// Steps left to the next non-null cell of the row record.
								cells = rowRecord.m_cells;
								cellCol = lastCol;
								lastCol = cellCol - 1;
							} while ((cell = cells[cellCol]) == null);
							format = cell.getFormat();
							width = cols.getPixels(lastCol + 1);
						}
					}
					// Custom-size rows keep their stored height.
					rowHeight = rowInfo.getSize();
				}
			}
			boolean advanced = false;
			// Run-length writing: a different height flushes the pending run from rangeStart to
			// row - 1.
			if (pendingHeight != rowHeight) {
				if (pendingHeight != -1) {
					sheet.m_rowInfo.setSize(rangeStart, row - 1, pendingHeight,
							sheet.m_rowInfo.customFlag && attention, attention);
					pendingHeight = -1;
				}
				// Only rows whose height actually changes start a new pending run.
				if (!rowInfo.customSize && rowHeight != sheet.getRowHeight(row)) {
					changed = true;
					pendingHeight = rowHeight;
					rangeStart = row;
				}
				if (rowRecord == null) {
					// skip over empty rows sharing the same row info
					int lastRC = rowInfo.getLastRC();
					// Outside the attention set, or past the last used row, the rest of the
					// row-info run is skipped.
					if (attention != rowInfo.attentionFlag) {
						row = lastRC;
					}
					while (row < lastRC) {
						if (row > lastRow) {
							row = lastRC;
						} else if (sheet.getRow(row + 1) != null) {
							break;
						}
						row++;
						advanced = true;
					}
				}
			} else if (row > lastRow) {
				row = rowInfo.getLastRC();
			}
			if (!advanced) {
				row++;
			}
		}
		// Flushes the last run. row is stepped back to the last processed row and clamped to row2.
		// In attention mode, the run ends before the first row of a row-info run that is not
		// flagged.
		if (pendingHeight != -1) {
			if (--row > row2) {
				row = row2;
			}
			if (attention) {
				RowColInfo rowInfo = sheet.m_rowInfo.getInfo(row);
				if (!rowInfo.attentionFlag) {
					row = rowInfo.getFirstRC() - 1;
				}
			}
			sheet.m_rowInfo.setSize(rangeStart, row, pendingHeight, sheet.m_rowInfo.customFlag && attention, attention);
		}
		// Listeners are notified once, after all rows are written.
		if (changed) {
			book.incrementCheckRecalc();
			book.notifyModified(32, 4, sheet.getSheetNumber(), 0, 0, sheet.getSheetNumber(), 1048575, 16383);
			book.decrementCheckRecalc();
		}
		} finally {
			sheet.endAutoSize(true, false, startRow, 0);
		}
		} finally {
			if (clearDC) {
				endPainting(svi.getActivePane());
			}
		}
	}

	/**
	 * The drawing and pivot views get matching sub-controllers, or null when hooks is not a
	 * Controller.
	 */
	@Override
	public void setController(ViewController hooks) {
		super.setController(hooks);
		if (hooks instanceof Controller) {
			Controller controller = (Controller) hooks;
			if (hasDrawingView()) {
				drawingView.setController(controller.createDrawingController());
			}
			if (hasPivotRangeView()) {
				pivotRangeView.setController(controller.createPivotRangeController());
			}
		} else {
			if (hasDrawingView()) {
				drawingView.setController(null);
			}
			if (hasPivotRangeView()) {
				pivotRangeView.setController(null);
			}
		}
	}

	public void copyAll(SSView view) throws CellException {
		if (this != view && m_book != null && m_book != view.m_book) {
			try {
				m_book.copyAll(view.m_book);
				getBookViewInfo();
			} catch (OutOfMemoryError e) {
				// On out-of-memory, the book is re-initialised rather than left half-copied, and
				// the error is rethrown.
				m_book.initBook();
				throw e;
			}
		}
	}

	private void initMetrics() {
		outerRect = new Bounds();
		scratchRect = new IntRect();
		bookListenerRect = new IntRect();
		overlayRect = new IntRect();
		clientRect = new Bounds();
		for (int i = 0; i < 4; i++) {
			paneRects[i] = new Bounds();
		}
		frozenSplitRects = new IntRect[4];
		for (int i = 0; i < 4; i++) {
			frozenSplitRects[i] = new IntRect();
		}
		rowRegion = new RectRegion();
		addRegion = new RectRegion();
	}

	private void initFlags() {
		syncPending = true;
		sheetChanged = true;
		setRepaint(true);
	}

	/**
	 * Selected sheets plus the active sheet, which is always included.
	 */
	LockResult collectSheets(LockResult out) {
		out.beginSheetRefresh();
		out.clearSheets();
		BookViewInfo bvi = getBookViewInfo();
		for (int i = 0; i < m_book.getSheetCount(); i++) {
			if (bvi.isSheetSelected(i)) {
				out.add(m_book.getSheet(i));
			}
		}
		out.add(getSheet());
		out.endSheetRefresh();
		return out;
	}

	LockResult collectSelection(LockResult out) {
		out.copy(getSelection(), m_book.getNullCopyInfo());
		return out;
	}

	LockResult collectActiveCell(LockResult out) {
		out.clearAreas();
		out.add(getSelection().getActiveCellRange().getAreaConst(0));
		return out;
	}

	/**
	 * A selection takes precedence over the active cell. The undo adapter is passed only when undo
	 * is requested and a controller exists.
	 */
	LockResult prepareLock(LockResult out, boolean undo, boolean sheets,
			boolean selection, boolean activeCell) {
		out.setInfo(getController() != null && undo ? getController().getUndoAdapter() : null, this);
		if (selection) {
			collectSelection(out);
		} else if (activeCell) {
			collectActiveCell(out);
		}
		if (sheets) {
			collectSheets(out);
		}
		return out;
	}

	public SelectionRange getActiveCellRange() {
		return prepareLock(getSheetViewInfo().getSelection().getActiveCellRange(), true, true, false, false)
				.getRangeAPI();
	}

	public Selection getSelection() {
		return getSheetViewInfo().getSelection();
	}

	public Selection getSelection(int pane) {
		return getSheetViewInfo().getSelection(pane);
	}

	public LockResult getSelectedRange(LockResult out) {
		if (out == null) {
			out = new LockResult(getGroup());
		}
		out.copy(getSelection(), m_book.getNullCopyInfo());
		out.beginSheetRefresh();
		BookViewInfo bvi = getBookViewInfo();
		for (int i = 0; i < m_book.getSheetCount(); i++) {
			if (bvi.isSheetSelected(i)) {
				out.add(m_book.getSheet(i));
			}
		}
		out.add(getSheet());
		out.endSheetRefresh();
		return out;
	}

	Mouser mouser() {
		ViewController controller = getController();
		return controller == null ? null : controller.getMouser();
	}

	public void setAutoScrollPane(int pane) {
		m_nAutoScrollPane = pane;
	}

	public void clearAutoScrollPane() {
		m_nAutoScrollPane = -1;
	}

	/**
	 * With frozen panes, the scrolling pane is the one past the freeze: 0 with both splits, 1 with
	 * only an X split, and 2 otherwise. Unfrozen, it is the auto-scroll pane if set, else the
	 * active pane.
	 */
	int getScrollPane() {
		SheetViewInfo svi = getSheetViewInfo();
		if (svi.isFrozenPanes()) {
			return svi.isSplitX() ? (int) (byte) (svi.isSplitY() ? 0 : 1) : 2;
		}
		return m_nAutoScrollPane < 0 ? getActivePane() : m_nAutoScrollPane;
	}

	/**
	 * Pane groups used by checkScroll: 1 and 3 form the upper band, 0 and 2 (next) the lower band,
	 * 2 and 3 the left band, 0 and 1 the right band.
	 */
	private boolean isInterruptPane(int pane) {
		return pane == 1 || pane == 3;
	}

	private boolean isInvokeLaterPane(int pane) {
		return pane == 0 || pane == 2;
	}

	private boolean isLayoutPane(int pane) {
		return pane == 2 || pane == 3;
	}

	private boolean isRecalcPane(int pane) {
		return pane == 0 || pane == 1;
	}

	/**
	 * Unfrozen, both axes may auto-scroll. Frozen, an axis without a split may always scroll. The
	 * result is cached until invalidateCheckScroll().
	 */
	private void updateFreezeFlags() {
		if (freezeFlagsStale) {
			SheetViewInfo svi = getSheetViewInfo();
			if (svi.isFrozenPanes()) {
				rowScrollDirty = !svi.isSplitY();
				colScrollDirty = !svi.isSplitX();
			} else {
				colScrollDirty = true;
				rowScrollDirty = true;
			}
			freezeFlagsStale = false;
		}
	}

	@Override
	public void invalidateCheckScroll() {
		freezeFlagsStale = true;
	}

	/**
	 * With frozen splits, an axis starts auto-scrolling once the active pane is in its scrolling
	 * band, or the pointer moves into that band from the frozen band. It then stays enabled until
	 * invalidateCheckScroll(). A pointer at or before the fixed area scrolls back (event 1); past
	 * the pane bounds, it scrolls forward (event 0).
	 */
	@Override
	public void checkScroll(Mouser mouser, int x, int y) {
		int pane = getScrollPane();
		updateFreezeFlags();
		if (!rowScrollDirty || !colScrollDirty) {
			int activePane = getActivePane();
			int hitPane = getPane(x, y);
			if (!rowScrollDirty) {
				rowScrollDirty = isInvokeLaterPane(activePane)
						|| isInterruptPane(activePane) && isInvokeLaterPane(hitPane);
			}
			if (!colScrollDirty) {
				colScrollDirty = isRecalcPane(activePane)
						|| isLayoutPane(activePane) && isRecalcPane(hitPane);
			}
		}
		SheetPainter painter = getPainter(pane, 0);
		if (painter != null) {
			if (colScrollDirty && mouser.isScrollX()) {
				if (x <= painter.m_colList.fixedEnd) {
					scrollTo(false, (pane & 2) == 0, 1, 0, true);
				} else if (x >= painter.clientRect.right) {
					scrollTo(false, (pane & 2) == 0, 0, 0, true);
				}
			}
			if (rowScrollDirty && mouser.isScrollY()) {
				if (y <= painter.m_rowList.fixedEnd) {
					scrollTo(true, (pane & 1) == 0, 1, 0, true);
				} else if (y >= painter.clientRect.bottom) {
					scrollTo(true, (pane & 1) == 0, 0, 0, true);
				}
			}
		}
	}

	@Override
	protected void getMargins(IntRect margins) {
		margins.bottom = 0;
		margins.right = 0;
		margins.left = 0;
		margins.top = editBar != null && getBookViewInfo().isShowEditBar() ? editBar.getEditBarHeight() : 0;
	}

	/**
	 * Toggles anchor scrolling. It starts only if a scrollbar is shown. The anchor mode is 0 for
	 * both scrollbars, 1 for horizontal only, and 2 for vertical only.
	 */
	public void setScrollMode(int x, int y) {
		if (m_bInScrollMode) {
			endScrollMode();
		} else if (tabModel.isShowHScrollbar() || tabModel.isShowVScrollbar()) {
			m_bInScrollMode = true;
			getAdapter().setTimer();
			getAdapter().setAnchor(x, y,
					tabModel.isShowHScrollbar() ? (short) (tabModel.isShowVScrollbar() ? 0 : 1) : (short) 2);
			invalidateScrollAnchor();
			scrollAnchor[0] = x;
			scrollAnchor[1] = y;
			drawScrollAnchor();
		}
	}

	public void endScrollMode() {
		getAdapter().killTimer();
		invalidateScrollAnchor();
		m_bInScrollMode = false;
	}

	public boolean getInScrollMode() {
		return m_bInScrollMode;
	}

	public void drawScrollAnchor() {
		if (m_bInScrollMode) {
			getAdapter().drawScrollAnchor(scrollAnchor[0], scrollAnchor[1]);
		}
	}

	public void variableScroll(int x, int y) {
		int dx = x - scrollAnchor[0];
		int dy = y - scrollAnchor[1];
		int idx = dx >= 0 ? dx : -dx;
		int idy = dy >= 0 ? dy : -dy;
		// A 13-pixel dead zone around the anchor. The dominant axis wins; ties go to horizontal.
		// When one scrollbar is hidden, the other axis is used.
		if (Math.sqrt(dx * dx + dy * dy) > 13.0) {
			if ((idx < idy || !tabModel.isShowHScrollbar()) && tabModel.isShowVScrollbar()) {
				// Vertical speed: under 12 px gives 0, under 24 gives 1, under 240 gives (d - 12)
				// / 6, and past that it grows 32 per pixel. For example, 60 px gives 8.
				int steps = idy < 240 ? idy < 24 ? idy < 12 ? 0 : 1 : (idy - 12) / 6 : (idy - 240) * 32 + 40;
				byte direction = (byte) (dy >= 0 ? 1 : -1);
				if (x < clientRect.x + clientRect.width && x > clientRect.x
						&& y < clientRect.y + clientRect.height && y > clientRect.y) {
					if (direction < 0) {
						mouser().setCursor((short) 16);
					} else if (direction > 0) {
						mouser().setCursor((short) 15);
					}
				}
				accumulateScroll(true, steps, direction);
			}
			if ((idx >= idy || !tabModel.isShowVScrollbar()) && tabModel.isShowHScrollbar()) {
				// Horizontal speed: d / 12 under 360 px, then 8 per pixel. For example, 120 px
				// gives 10.
				int steps = idx < 360 ? idx / 12 : (idx - 360) * 8 + 30;
				byte direction = (byte) (dx >= 0 ? 1 : -1);
				if (x < clientRect.x + clientRect.width && x > clientRect.x
						&& y < clientRect.y + clientRect.height && y > clientRect.y) {
					if (direction < 0) {
						mouser().setCursor((short) 17);
					} else if (direction > 0) {
						mouser().setCursor((short) 18);
					}
				}
				accumulateScroll(false, steps, direction);
			}
		} else {
			mouser().setCursor(tabModel.isShowHScrollbar()
					? tabModel.isShowVScrollbar() ? (short) 19 : (short) 20
					: (short) 21);
		}
	}

	/**
	 * Each tick adds steps to the accumulator, and scrollTo consumes it in units of 10. A zero
	 * speed stops the scroll.
	 */
	void accumulateScroll(boolean vertical, int steps, int direction) {
		if (steps == 0) {
			scrollAccumulator = 0;
			this.scrollDirection = 0;
		} else {
			if (direction != this.scrollDirection) {
				// A reversal seeds 10, so the first tick in the new direction moves one step.
				scrollAccumulator = 10;
				this.scrollDirection = direction;
			}
			scrollAccumulator += steps;
			if (this.scrollDirection < 0) {
				scrollTo(vertical, false, 9, 0, true);
			} else if (this.scrollDirection > 0) {
				scrollTo(vertical, false, 8, 0, true);
			}
			drawScrollAnchor();
		}
	}

	public void scrollTo(boolean vertical, boolean frozen, int scrollEvent, int requested, boolean repaint) {
		scrollTo(vertical, frozen, scrollEvent, requested, repaint, 1);
	}

	/**
	 * Moves the start of the row or column list. Event 0 and 1 step forward and back, 2 jumps past
	 * the last visible index, 3 aligns the end to one before the start, 4 and 5 go to requested,
	 * and 8 and 9 consume the auto-scroll accumulator. Two passes update both panes sharing the
	 * axis: frozen uses pane 2 or 1, then 0; unfrozen uses 3, then 1 or 2.
	 */
	public void scrollTo(boolean vertical, boolean frozen, int scrollEvent, int requested,
			boolean repaint, int stepBy) {
		Axis axis = vertical ? Axis.ROWS : Axis.COLUMNS;
		if (isChartSheet()) {
			SheetPainter painter = getPainter(3, 0);
			if (painter.isReady()) {
				Scrollbar scrollbar = vertical ? vScrollbars[0] : hScrollbars[0];
				painter.chartPainter.scrollChart(vertical, scrollEvent, requested, stepBy, scrollbar.getMinimum(),
						scrollbar.getMaximum() - scrollbar.getVisibleAmount());
			}
		} else {
			getSheetViewInfo();
			byte pane = frozen ? (byte) (vertical ? 2 : 1) : (byte) 3;
			for (int pass = 0; pass < 2; pass++) {
				SheetPainter painter = getPainter(pane, 0);
				if (painter.isReady()) {
					AxisList list = vertical ? painter.m_rowList : painter.m_colList;
					if (getAdapter().isRepaint()) {
						applyPendingUpdates();
					}
					int prevPos = list.getStart();
					int resultPos = prevPos;
					int minRC = list.getMinRC();
					int maxRC = list.maxRC;
					int capRC = list.getEndRC();
					boolean constrainMax = false;
					switch (scrollEvent) {
						case 8:
							if (m_bInScrollMode) {
								stepBy = 0;
								// Each 10 units of accumulator is one step. For example, 18 gives
								// 1 step with 8 left. Zero steps still moves 1, below.
								while (scrollAccumulator >= 10) {
									scrollAccumulator -= 10;
									stepBy++;
								}
							}
							// fall through
						case 0:
							if (stepBy == 0) {
								stepBy = 1;
							}
							// Until the list reaches maxRC, stepping forward places the next index
							// at the end (alignEnd) instead of moving the start.
							if (capRC >= maxRC) {
								resultPos += stepBy;
							} else {
								resultPos = capRC + stepBy;
								constrainMax = true;
							}
							break;
						case 9:
							if (m_bInScrollMode) {
								stepBy = 0;
								while (scrollAccumulator >= 10) {
									scrollAccumulator -= 10;
									stepBy++;
								}
							}
							// fall through
						case 1:
							if (stepBy == 0) {
								stepBy = 1;
							}
							resultPos -= stepBy;
							break;
						case 2:
							resultPos = capRC + 1;
							break;
						case 3:
							resultPos--;
							constrainMax = true;
							break;
						case 4:
						case 5:
							{
								Sheet sheet = getSheet();
								// While the thumb is dragged, the position does not move onto
								// hidden rows or columns.
								if ((vertical ? frozen ? vScrollbars[1] : vScrollbars[0]
										: frozen ? hScrollbars[1] : hScrollbars[0]).getValueIsAdjusting()) {
									// while dragging the thumb, do not land on hidden rows or columns
									if (requested > resultPos) {
										if (sheet.isRCHidden(axis, requested - 1) && !sheet.isRCHidden(axis, resultPos + 1)) {
											break;
										}
										resultPos = requested;
										break;
									}
									if (!sheet.isRCHidden(axis, requested)) {
										resultPos = requested;
									}
									break;
								}
								resultPos = requested;
								break;
							}
						default:
							break;
					}
					// The anchor glyph is repainted when the position moves.
					if (m_bInScrollMode && resultPos != prevPos && prevPos != 0) {
						invalidateScrollAnchor();
					}
					// Clamped; reaching the minimum forces start alignment, and reaching the
					// maximum forces end alignment.
					if (resultPos < minRC) {
						resultPos = minRC;
						constrainMax = false;
					} else if (resultPos > maxRC) {
						resultPos = maxRC;
						constrainMax = true;
					}
					// Compared with capRC when aligning the end, otherwise with the start. Nothing
					// changes unless the position differs.
					if (resultPos != (constrainMax ? capRC : prevPos)) {
						list.targetRC = resultPos;
						if (constrainMax) {
							list.alignEnd = true;
						} else {
							list.alignStart = true;
						}
						if (repaint) {
							repaintPane(pane);
						}
					}
				}
				pane = frozen ? (byte) 0 : (byte) (vertical ? 1 : 2);
			}
		}
	}

	@Override
	public void scrollbarChanged(Scrollbar scrollbar, int scrollEvent) {
		// Ignored during updates, modified() and guarded sections, so the view's own scrollbar
		// syncing does not feed back. A primary scrollbar drives the frozen pane only when frozen
		// with a split on its axis.
		if (!updating && !m_bInModified && !reentryGuard.isSet()) {
			int value = scrollbar.getValue();
			if (scrollbar == hScrollbars[0]) {
				SheetViewInfo svi = getSheetViewInfo();
				scrollTo(false, svi.isFrozenPanes() && svi.isSplitX(), scrollEvent, value, true);
			} else if (scrollbar == hScrollbars[1]) {
				scrollTo(false, true, scrollEvent, value, true);
			} else if (scrollbar == vScrollbars[0]) {
				SheetViewInfo svi = getSheetViewInfo();
				scrollTo(true, svi.isFrozenPanes() && svi.isSplitY(), scrollEvent, value, true);
			} else if (scrollbar == vScrollbars[1]) {
				scrollTo(true, true, scrollEvent, value, true);
			} else {
				super.scrollbarChanged(scrollbar, scrollEvent);
			}
		}
	}

	@Override
	public void scrollbarReleased(Scrollbar scrollbar) {
		invalidateScrollPos(true);
	}

	@Override
	public void onResize() {
		super.onResize();
		updateViewRect();
	}

	@Override
	public void onMove() {
		super.onMove();
		updateViewRect();
	}

	/** Stores the client rectangle, in twips, in the book view info. */
	private void updateViewRect() {
		try {
			getLock();
			// Pixels to twips at the screen resolution. For example, x = 96 at 96 dpi is stored as
			// 1440.
			int x = clientRect.x * 1440 / screenResolutionX();
			int y = clientRect.y * 1440 / screenResolutionY();
			bookViewInfo.setViewRect(x, y, x + clientRect.width * 1440 / screenResolutionX(),
					y + clientRect.height * 1440 / screenResolutionY());
			if (editBar != null) {
				editBar.invalidateLayout();
			}
		} finally {
			releaseLock();
		}
	}

	/**
	 * Copies the live view info into the book's headless copies, which attach(Book) and modified()
	 * read.
	 */
	public void saveViewInfo() {
		if (bookViewInfo != null) {
			for (int i = 0; i < m_book.getSheetCount(); i++) {
				Sheet sheetImpl = m_book.getSheetImpl(i);
				sheetImpl.setHeadlessSheetViewInfo(sheetImpl.getSheetViewInfo(bookViewInfo));
			}
			m_book.setHeadlessBookViewInfo(bookViewInfo);
		}
	}

	public Sheet getSheet() {
		return getBookViewInfo().getActiveSheet();
	}

	public boolean isChartSheet() {
		return getSheet().isChartSheet();
	}

	/**
	 * An in-progress formula edit is left open. Any other edit must end successfully, or the sheet
	 * stays unchanged.
	 */
	public void setSheet(Sheet sheet) {
		getBookViewInfo();
		if (getSheet() != sheet) {
			boolean requiresExit = false;
			Controller controller = (Controller) getController();
			if (controller != null) {
				CellEditor edit = controller.editState;
				requiresExit = edit != null && edit.isFormula();
			}
			if (requiresExit || controller == null || controller.endEdit(true, false)) {
				bookViewInfo.setActiveSheet(sheet.getSheetNumber());
				sheetChanged = true;
				sheetViewInfoChanged();
			}
		}
	}

	public void sheetViewInfoChanged() {
		splitPending = true;
		resetPainters();
		invalidateLayout();
	}

	private void resetView() {
		resetPainters();
		sheetViewInfoChanged();
	}

	/**
	 * Only marks the painters stale; the next getPainter call re-initialises all four.
	 */
	void resetPainters() {
		if (!refreshPending) {
			refreshPending = true;
			invalidateAll();
		}
	}

	public BookViewInfo getBookViewInfo() {
		if (bookViewInfo == null) {
			bookViewInfo = getBook().createBookViewInfo(this);
			resetView();
		}
		return bookViewInfo;
	}

	/** The sheet's view info in this view, made when the view has none for the sheet yet. */
	public SheetViewInfo getSheetViewInfo(Sheet sheet) {
		SheetViewInfo info = sheet.getSheetViewInfo(getBookViewInfo());
		return info != null ? info : sheet.createSheetViewInfo(getBookViewInfo());
	}

	public SheetViewInfo getSheetViewInfo() {
		return getBookViewInfo().getActiveSheetViewInfo();
	}

	public Object saveViewState(CopyInfo info) {
		return new DrawingViewState(getBookViewInfo(), getSheetViewInfo(), info);
	}

	public void restoreViewState(Object snapShot, CopyInfo info) {
		DrawingViewState dvs = (DrawingViewState) snapShot;
		getBookViewInfo().copyViewState(dvs.m_bvi, info);
		getSheetViewInfo().copyViewState(dvs.m_svi, info);
		resetPainters();
		invalidateLayout();
		invalidateSelection();
		invalidateTabView();
	}

	public SheetPainter getPainter(int pane) {
		// 123 is kCheckAll without kCheckObjLayout.
		return getPainter(pane, 123);
	}

	/**
	 * With refreshPending set, all painters are re-initialised first. A painter whose zoom differs
	 * from the view scale invalidates every row height. Flags 0 skips all checks. With
	 * kCheckPainter, layout runs through beginPainting and endPainting when needed, and null is
	 * returned if painting cannot begin.
	 */
	public SheetPainter getPainter(int pane, int flags) {
		if (refreshPending) {
			Sheet sheet = getSheet();
			if (sheet == null) {
				return null;
			}
			SheetViewInfo svi = getSheetViewInfo();
			for (int i = 0; i < 4; i++) {
				SheetPainter pa = panePainters[i];
				if (pa.zoom != 0 && pa.zoom != svi.getScale()) {
					sheet.invalidateRowHeights(0, 1048575);
				}
				pa.attach(sheet, getBookViewInfo(), this, getAdapter(), false, false);
			}
			refreshPending = false;
		}
		if ((flags & kCheckSplitLayout) != 0) {
			flushPendingLayout();
		}
		SheetPainter pa = panePainters[pane];
		if ((flags & kCheckPainter) != 0) {
			boolean check = false;
			if ((flags & kCheckRowHeight) != 0) {
				Sheet sheet = getSheet();
				if (sheet.autoHeightFirst <= sheet.autoHeightLast) {
					check = true;
				}
			}
			if (check || pa.layoutCount == 0 || pa.needsRefresh(flags)) {
				if (!beginPainting(pane, null, flags)) {
					return null;
				}
				endPainting(pane);
			}
		}
		return pa;
	}

	public void invalidateRows(Sheet sheet, int firstChanged, int lastChanged, boolean dataRefresh) {
		if (getSheet() == sheet) {
			invalidateRowRange(firstChanged, lastChanged, dataRefresh);
		}
	}

	public void invalidateAll(Sheet sheet) {
		if (getSheet() == sheet) {
			invalidateAll();
		}
	}

	@Override
	public boolean isBorder() {
		return bookViewInfo == null || bookViewInfo.isBorder();
	}

	@Override
	public void paint(DeviceContextBase dc, int left, int top, int width, int height) {
		// Each visible pane is clipped to its own bounds; overlays are painted afterwards by
		// super.
		for (int i = 0; i < 4; i++) {
			if (isVisiblePane(i) && beginPainting(i, dc, kCheckAll)) {
				SheetPainter painter = getPainter(i, 0);
				scratchRect.set(left, top, left + width, top + height);
				if (scratchRect.intersect(painter.clientRect)) {
					dc.saveClip(scratchRect);
					painter.paintSheet(left, top, width, height);
					dc.restoreClip();
				}
				endPainting(i);
			}
		}
		super.paint(dc, left, top, width, height);
	}

	public void setActivePane(int pane) {
		setActivePane(pane, false);
	}

	public void setActivePane(int pane, boolean reveal) {
		getSheetViewInfo().setPane(pane);
		if (reveal) {
			showActiveCell();
		}
	}

	void setActivePaneWithCell(int pane, com.mirafen.spreadsheet.CellAddress ref) {
		SheetViewInfo viewInfo = getSheetViewInfo();
		viewInfo.setPane(pane);
		ref.set(viewInfo.getSelection().getActiveRow(), viewInfo.getSelection().getActiveCol());
	}

	public void showCell(int row, int col) {
		showCell(getActivePane(), row, col);
	}

	public void showCell_old(int pane, int row, int col) {
		applyPendingUpdates();
		for (int i = 0; i < 4; i++) {
			if (i != (pane ^ 3) && isVisiblePane(i) && beginPainting(i, null, kCheckAll)) {
				SheetPainter painter = getPainter(i, 0);
				boolean scroll = false;
				if ((i & 1) == (pane & 1)) {
					scroll |= painter.m_rowList.ensureVisible(row);
				}
				if ((i & 2) == (pane & 2)) {
					scroll |= painter.m_colList.ensureVisible(col);
				}
				if (scroll) {
					repaintPane(i);
				}
				endPainting(i);
			}
		}
	}

	/**
	 * Panes in the target's row band reveal the row, and panes in its column band reveal the
	 * column.
	 */
	public void showCell(int pane, int row, int col) {
		applyPendingUpdates();
		for (int i = 0; i < 4; i++) {
			// the pane diagonally opposite never shares rows or columns with the target pane
			if (i != (pane ^ 3) && isVisiblePane(i) && beginPainting(i, null, kCheckAll)) {
				SheetPainter painter = getPainter(i, 0);
				try {
					boolean scroll = false;
					if ((i & 1) == (pane & 1)) {
						scroll |= painter.m_rowList.ensureVisible(row);
					}
					if ((i & 2) == (pane & 2)) {
						scroll |= painter.m_colList.ensureVisible(col);
					}
					if (scroll) {
						repaintPane(i);
					}
				} finally {
					endPainting(i);
				}
			}
		}
	}

	public void invalidateScrollPos(boolean all) {
		invalidateOverlays();
		if (all && !refreshPending) {
			for (int i = 0; i < 4; i++) {
				AxisList rowList = panePainters[i].m_rowList;
				panePainters[i].m_colList.scrollInvalid = true;
				rowList.scrollInvalid = true;
			}
		}
		updateGUILater();
	}

	public void invalidateScrollAnchor() {
		if (m_bInScrollMode) {
			// Same 13-pixel radius as the dead zone in variableScroll.
			invalidate(scrollAnchor[0] - 13, scrollAnchor[1] - 13, scrollAnchor[0] + 13, scrollAnchor[1] + 13);
		}
		updateGUILater();
	}

	private boolean hasChartNotSizeWith() {
		com.mirafen.spreadsheet.ChartShape chart = getSheet().getChartSheetFcChartImpl();
		return chart != null && !chart.isSizeWith();
	}

	protected IntPoint getSplit() {
		return getSheetViewInfo().getSplit();
	}

	protected IntPoint getSplitPixels() {
		IntPoint split = getSplit();
		twipsToPixels(split);
		return split;
	}

	@Override
	public Bounds getSplittableRect() {
		// 7 pixels at the right and bottom are left out of the splittable area.
		return new Bounds(clientRect.x, clientRect.y, clientRect.width - 7, clientRect.height - 7);
	}

	@Override
	public void snapToGrid(IntPoint pt) {
		if (clientRect.contains(pt.x, pt.y)) {
			pt.x = snap(pt.x, true);
			pt.y = snap(pt.y, false);
		}
		SheetPainter painter = getPainter(3, 123);
		// Keeps the point past the fixed area and at least 7 pixels from the right and bottom
		// edges.
		pt.x = NumberComparator.min(NumberComparator.max(pt.x, painter.m_colList.fixedEnd + 1), clientRect.right() - 7);
		pt.y = NumberComparator.min(NumberComparator.max(pt.y, painter.m_rowList.fixedEnd + 1), clientRect.bottom() - 7);
	}

	/** Snaps a pixel position to the nearest row or column boundary. */
	protected int snap(int value, boolean xAxis) {
		AxisList list = xAxis ? getPainter(3, 0).m_colList : getPainter(3, 0).m_rowList;
		list.calcRCFromLPos(value);
		int priorCell = list.getRCFromLPosRC();
		list.measure(priorCell, priorCell, true);
		// Rounds to the nearer boundary. For example, a cell spanning 100 to 120 has its midpoint
		// at 110.25, so 111 snaps to 120. Indices outside the list return the value unchanged.
		if (value > list.getStartPos() + (list.getEndPos() - list.getStartPos() + 0.5) / 2.0) {
			priorCell++;
		}
		if ((priorCell < 0) | (priorCell > list.maxRC)) {
			return value;
		}
		list.measure(priorCell, priorCell, true);
		return (int) list.getStartPos();
	}

	void paintChartSheet() {
		if (isShowing() && isChartSheet()) {
			getPainter(0, 0).chartPainter.fillScrollbars(hScrollbars[0], vScrollbars[0]);
		}
	}

	int getRowScrollPos(int pane) {
		SheetPainter painter = getPainter(pane, 0);
		return painter == null ? 0 : painter.m_rowList.getMinRC();
	}

	void refreshPaneIfCleared(int pane) {
		if (syncPending) {
			refreshPane(pane);
		}
	}

	/**
	 * Any open validation drop-down flag is cleared by a selection change.
	 */
	public boolean setSelectionRange(int row1, int col1, int row2, int col2, int activeRow, int activeCol,
			int focusRow, int focusCol, boolean noReveal) {
		if (dropdownOpen) {
			dropdownOpen = false;
		}
		boolean result = getSheetViewInfo().getSelection().setSelection(row1, col1, row2, col2, activeRow,
				activeCol, focusRow, focusCol);
		if (result) {
			// cells chosen, the shapes are no longer selected
			getSheetViewInfo().clearSelections();
			updateValidationBox(new TArea(row1, col1, row2, col2));
		}
		if (result && !noReveal) {
			revealActiveCell();
		}
		return result;
	}

	TArea resolveMergedArea(Sheet sheet, TArea area) {
		int row1 = area.getRow1();
		int col1 = area.getCol1();
		if (sheet.hasMergedCells(row1, col1, row1, col1)) {
			TArea mergedCell = sheet.getMergedCell(row1, col1);
			return new TArea(mergedCell);
		}
		return area;
	}

	/** Positions the validation drop-down box on the given single-cell selection. */
	public void updateValidationBox(TArea area) {
		// Only single-cell selections show a box. Merged cells use the merge area, and the box is
		// hidden first.
		if (!area.isSingleCell()) {
			return;
		}
		SSView view = this;
		Sheet sheet = view.getSheet();
		Controller controller = (Controller) view.getController();
		GRObject validationBox = sheet.getValidationBox();
		if (validationBox != null) {
			try {
				validationBox.setCell((short) 0, -1, -1);
				TArea erArea = resolveMergedArea(sheet, area);
				DVRecord dv = sheet.getValidation(erArea.getRow1(), erArea.getCol1());
				if (dv != null) {
					if (dv.getType() == DVRecord.eUser) {
						// limit the box to 255 units of row height
						double h = sheet.getRowHeight(erArea.getRow1());
						double errfix = 1.0;
						// Rows taller than 255 get a box 255/h of the row high. For example, h =
						// 510 gives half a row.
						if (h > 255.0) {
							errfix = 255.0 / h;
						}
						validationBox.setPos(erArea.getCol1(), erArea.getRow1(), erArea.getCol2() + 1,
								erArea.getRow2() + errfix);
						// A reference formula lists the cell texts row by row, clipped to the
						// sheet's last row, each followed by ';'. A non-reference is used as a
						// literal list with quotes, NULs and commas turned into ';'.
						String str = dv.getFormula1();
						try {
							Region region = view.getRegion(str, controller.getBook().getGroup().getBasicLocaleInfo());
							if (region.getAreaCount() != 0) {
								Sheet listSheet = region.m_sheet;
								if (listSheet == null) {
									listSheet = sheet;
								}
								TArea t = region.getArea(0);
								int r1 = t.getRow1();
								int r2 = t.getRow2();
								int c1 = t.getCol1();
								int c2 = t.getCol2();
								int maxRow = listSheet.getLastRow();
								if (r2 > maxRow) {
									r2 = maxRow;
								}
								String resolved = "";
								for (int i = r1; i <= r2; i++) {
									for (int j = c1; j <= c2; j++) {
										resolved = resolved + listSheet.getText(i, j) + ";";
									}
								}
								str = resolved;
							}
						} catch (CellException e) {
							// not a reference: treat the formula as a literal list
							str = str.replaceAll("\"", ";").replaceAll("\0", ";").replaceAll(",", ";");
						}
						validationBox.setCell((short) 2, erArea.getRow1(), erArea.getCol1());
						String contents = sheet.getText(erArea.getRow1(), erArea.getCol1());
						// Empty items (doubled separators) are dropped, as the drop-down's list drops
						// them, so that a match's index is the list's.
						String[] array = Arrays.stream(str.split(";")).filter(s -> !s.isEmpty()).toArray(String[]::new);
						if (m_book.dropdownSorted) {
							Arrays.sort(array);
						}
						String items = "";
						for (int i = 0; i < array.length; i++) {
							items = items + array[i] + ";";
						}
						// First case-insensitive match of the cell text. It is passed plus one, so
						// 0 means no match.
						int k;
						for (k = 0; k < array.length && !array[k].equalsIgnoreCase(contents); k++) {
						}
						if (k == array.length) {
							k = -1;
						}
						validationBox.setValidationItems(items, k + 1);
					} else {
						// Other validation types hide the box and apply the rule to the cell
						// format.
						validationBox.setPos(0.0, 0.0, 0.0, 0.0);
						String str = dv.getValidationFormula1(erArea.getRow1(), erArea.getCol1());
						if (str != null) {
							CellFormat cf = new CellFormat(sheet, erArea.getRow1(), erArea.getCol1(), erArea.getRow1(),
									erArea.getCol1());
							cf.setValidationRule(sheet.getBook(), str, erArea.getRow1(), erArea.getCol1());
							String etxt = dv.getErrorBoxText();
							String etitle = dv.getErrorBoxTitle();
							if (etxt != null && !etxt.equalsIgnoreCase("\0")) {
								cf.setValidationText(etxt);
								if (etitle != null && !etitle.equalsIgnoreCase("\0")) {
									cf.setValidationErrorTitle(etitle);
								}
							}
							cf.setCellFormats(sheet, erArea.getRow1(), erArea.getCol1(), erArea.getRow1(),
									erArea.getCol1());
						}
					}
				} else {
					validationBox.setPos(0.0, 0.0, 0.0, 0.0);
				}
			} catch (CellException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Key handling for the validation drop-down. Returns true when the key
	 * was consumed.
	 */
	public boolean handleDropdownKey(boolean ctrlDown, int key) {
		// Active when the drop-down is open, or when Ctrl+Up or Ctrl+Down opens it. Key codes
		// follow the Java virtual keys: 38 up, 40 down, 9 tab, 10 enter, 27 escape. While it is
		// open, other keys are swallowed.
		int direction = 0;
		int action = 1;
		boolean navigationKey = key == 38 || key == 40 || key == 9 || key == 10 || key == 27;
		boolean alphaNumeric = key > 64 && key < 91 || key > 96 && key < 123 || key > 47 && key < 58 || key == 8;
		boolean otherKey = !navigationKey && !alphaNumeric;
		boolean upDownKey = key == 38 || key == 40;
		// Keys are classified before the numpad substitution, so a numpad key keeps the class of
		// its original code.
		if (getAdapter() instanceof BookAdapter && ((BookAdapter) getAdapter()).isNumPad()) {
			key = ((BookAdapter) getAdapter()).getNumPadChar();
		}
		if (ctrlDown && !dropdownOpen && upDownKey || dropdownOpen) {
			if (otherKey) {
				return true;
			}
			TArea area = getSheetViewInfo().getSelection().getArea(0);
			if (!area.isSingleCell()) {
				return false;
			}
			Sheet sheet = getSheet();
			GRObject validationBox = sheet.getValidationBox();
			if (validationBox != null) {
				try {
					validationBox.setCell((short) 0, -1, -1);
					DVRecord dv = sheet.getValidation(area.getRow1(), area.getCol1());
					if (dv == null) {
						validationBox.setPos(0.0, 0.0, 0.0, 0.0);
						return false;
					}
					if (dv.getType() != DVRecord.eUser) {
						validationBox.setPos(0.0, 0.0, 0.0, 0.0);
						return false;
					}
					double h = sheet.getRowHeight(area.getRow1());
					double errfix = 1.0;
					if (h > 255.0) {
						errfix = 255.0 / h;
					}
					validationBox.setPos(area.getCol1(), area.getRow1(), area.getCol2() + 1, area.getRow2() + errfix);
					validationBox.setCell((short) 2, area.getRow1(), area.getCol1());
					ComboCell impl = (ComboCell) validationBox.getShapeImpl();
					if (!dropdownOpen) {
						impl.showPopup();
						dropdownOpen = true;
						return true;
					}
					if (alphaNumeric) {
						impl.setFilterChar(key);
						return true;
					}
					if (key == 38) {
						direction = -1;
					} else if (key == 40) {
						direction = 1;
					} else if (key != 10 && key != 9) {
						if (key == 27) {
							action = -1;
						}
					} else {
						action = 0;
					}
					// action 1 moves, 0 accepts (enter or tab), -1 cancels (escape). Tab returns
					// false so the caller still handles it.
					dropdownOpen = impl.selChanged(direction, action);
					if (action < 0) {
						// the box shows the cell's own item again
						updateValidationBox(area);
					}
					if (key != 9) {
						return true;
					}
					return false;
				} catch (CellException e) {
					e.printStackTrace();
					return false;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Toggles freezing. Frozen panes unfreeze. A split freezes at the cells under it. Otherwise
	 * the freeze goes at the active cell, or at the middle of the visible range when that cell is
	 * off screen or at the top-left.
	 */
	public void autoFreezePanes() {
		SheetViewInfo svi = getSheetViewInfo();
		if (svi.isFrozenPanes()) {
			unfreeze();
		} else if (svi.isSplit()) {
			// convert the current split position to a cell position
			IntPoint split = tabModel.getClientSplit();
			SheetPainter painter = getPainter(3, -1);
			if (split.x > 0) {
				painter.m_colList.calcRCFromLPos(split.x);
				split.x = painter.m_colList.getRCFromLPosRC();
			}
			if (split.y > 0) {
				painter.m_rowList.calcRCFromLPos(split.y);
				split.y = painter.m_rowList.getRCFromLPosRC();
			}
			setFrozen(svi.getTopRowInUpperPane(), svi.getLeftColInLeftPane(), split.y, split.x, true);
		} else {
			int row = svi.getSelection().getActiveRow();
			int col = svi.getSelection().getActiveCol();
			SheetPainter painter = getPainter(3, -1);
			if (row < painter.m_rowList.getStart() || row > painter.m_rowList.getEndRC()
					|| col < painter.m_colList.getStart() || col > painter.m_colList.getEndRC()
					|| row == svi.getTopRowInUpperPane() && col == svi.getLeftColInLeftPane()) {
				row = painter.m_rowList.getStart() + (painter.m_rowList.getEndRC() - painter.m_rowList.getStart() + 1) / 2;
				col = painter.m_colList.getStart() + (painter.m_colList.getEndRC() - painter.m_colList.getStart() + 1) / 2;
			}
			if (row != svi.getTopRowInUpperPane() || col != svi.getLeftColInLeftPane()) {
				setFrozen(svi.getTopRowInUpperPane(), svi.getLeftColInLeftPane(), row, col, false);
			}
		}
	}

	/**
	 * Frozen without a split just clears. Otherwise the freeze becomes a plain split at the same
	 * pixel position.
	 */
	public void unfreeze() {
		SheetViewInfo svi = getSheetViewInfo();
		if (svi.isFrozenPanes()) {
			if (svi.isFrozenWithoutSplit()) {
				svi.clearSplit();
			} else {
				int splitX = svi.getSplitX();
				int splitY = svi.getSplitY();
				SheetPainter painter = getPainter(3, -1);
				if (splitX > 0) {
					painter.m_colList.measure(splitX, splitX, true);
					splitX = (int) painter.m_colList.getStartPos();
				}
				if (splitY > 0) {
					painter.m_rowList.measure(splitY, splitY, true);
					splitY = (int) painter.m_rowList.getStartPos();
				}
				tabModel.setClientSplit(splitX, splitY);
			}
		}
	}

	/**
	 * Notifications are held while the top row and left column are set. row and col are kept at or
	 * past that corner.
	 */
	public void setFrozen(int topRow, int leftCol, int row, int col, boolean atLeftTop) {
		SheetViewInfo svi = getSheetViewInfo();
		svi.beginNoNotify();
		setTopRow(topRow);
		setLeftCol(leftCol);
		if (row <= topRow) {
			row = topRow;
		}
		if (col <= leftCol) {
			col = leftCol;
		}
		getSheetViewInfo().setFrozen(row, col, atLeftTop);
		invalidateAll();
		svi.endNoNotify(true);
	}

	/**
	 * Frozen panes: requesting both axes toggles the split, and a single axis throws. A plain
	 * split on either axis is removed when both are requested. Otherwise each axis toggles, and a
	 * new split goes at the active cell, else the middle visible cell, else the middle of the
	 * client area. A position must be at least 7 pixels past the fixed area and 14 before the
	 * content end.
	 */
	@Override
	public void autoSplit(boolean splitRows, boolean splitCols) throws ViewException {
		boolean resetX = false;
		boolean resetY = false;
		SheetViewInfo svi = getSheetViewInfo();
		if (svi.isFrozenPanes()) {
			if (splitRows && splitCols) {
				if (svi.isFrozenWithoutSplit()) {
					svi.allowConvertFrozenToSplit();
					autoFreezePanes();
				} else {
					int priorPaneFlags = visiblePaneMask();
					svi.clearSplit();
					restorePaneSelection(priorPaneFlags);
					invalidateAll();
				}
				return;
			}
			throw new ViewException(ViewException.eFreezePanesConflict);
		}
		Selection selection = svi.getSelection();
		IntPoint split = tabModel.getClientSplit();
		if (splitRows && splitCols && (split.x > 0 || split.y > 0)) {
			split.y = 0;
			split.x = 0;
		} else {
			if (splitCols) {
				if (svi.isFrozenPanes()) {
					split.x = svi.isFrozenWithoutSplit() && split.x > 0 ? getPainter(1, 123).clientRect.left : 0;
				} else if (split.x > 0) {
					split.x = 0;
				} else if (clientRect.width >= 21) {
					// split at the active column, or at the middle if that is too close to an edge
					AxisList colList = getPainter(3, 123).m_colList;
					int first = colList.getStart();
					int last = colList.getLastVisible();
					int activeCol = selection.getActiveCol();
					colList.measure(activeCol, activeCol, true);
					split.x = (int) colList.getStartPos();
					if (split.x < colList.fixedEnd + 7 || split.x > colList.contentEnd - 14) {
						resetX = splitRows;
						int mid = first + (last - first + 1) / 2;
						colList.measure(mid, mid, true);
						split.x = (int) colList.getStartPos();
						if (split.x < colList.fixedEnd + 7 || split.x > colList.contentEnd - 14) {
							split.x = clientRect.x + (clientRect.width - 7) / 2;
						}
					}
				}
			}
			if (splitRows) {
				if (svi.isFrozenPanes()) {
					split.y = svi.isFrozenWithoutSplit() && split.y > 0 ? getPainter(2, 123).clientRect.top : 0;
				} else if (split.y > 0) {
					split.y = 0;
				} else if (clientRect.height >= 21) {
					AxisList rowList = getPainter(3, 123).m_rowList;
					int first = rowList.getStart();
					int last = rowList.getLastVisible();
					int activeRow = selection.getActiveRow();
					rowList.measure(activeRow, activeRow, true);
					split.y = (int) rowList.getStartPos();
					if (split.y < rowList.fixedEnd + 7 || split.y > rowList.contentEnd - 14) {
						resetY = splitCols;
						int mid = first + (last - first + 1) / 2;
						rowList.measure(mid, mid, true);
						split.y = (int) rowList.getStartPos();
						if (split.y < rowList.fixedEnd + 7 || split.y > rowList.contentEnd - 14) {
							split.y = clientRect.y + (clientRect.height - 7) / 2;
						}
					}
				}
			}
			// When both axes were requested and exactly one fell back from the active cell, that
			// axis gets no split.
			if (resetX != resetY) {
				if (resetX) {
					split.x = 0;
				}
				if (resetY) {
					split.y = 0;
				}
			}
		}
		tabModel.setClientSplit(split.x, split.y);
	}

	/**
	 * Positions inside the fixed area count as no split. A new split records the row or column
	 * under the pointer as the pane's start, falling back to pane 3's start. The position is
	 * stored in twips.
	 */
	void setSplitPosition(int x, int y) {
		SheetViewInfo svi = getSheetViewInfo();
		SheetPainter painter = getPainter(3, 123);
		if (x <= painter.m_colList.fixedEnd - clientRect.x + 1) {
			x = 0;
		}
		if (y <= painter.m_rowList.fixedEnd - clientRect.y + 1) {
			y = 0;
		}
		IntPoint twips = new IntPoint(x, y);
		pixelsToTwips(twips);
		if (twips.x != svi.getSplitX() || twips.y != svi.getSplitY()) {
			int paneFlags = visiblePaneMask();
			IntPoint split = svi.getSplit();
			com.mirafen.spreadsheet.CellAddress rc = new com.mirafen.spreadsheet.CellAddress();
			if (split.x == 0 && x != 0) {
				if (!getPainter(3, 123).m_colList.hitTest(x + clientRect.x, rc, true)) {
					rc.col = svi.getLeftColInPane(3);
				}
				svi.setSplitLeftCol(rc.col);
			}
			if (split.y == 0 && y != 0) {
				if (!getPainter(3, 123).m_rowList.hitTest(y + clientRect.y, rc, true)) {
					rc.row = svi.getTopRowInPane(3);
				}
				svi.setSplitTopRow(rc.row);
			}
			svi.setSplit(twips.x, twips.y);
			restorePaneSelection(paneFlags);
			invalidateAll();
		}
	}

	void setTextSelection(int start, int end) throws CellException {
		getSheetViewInfo().getSelection().setTextSelection(getSheet(), start, end);
	}

	public void setSelection(String sRegions, LocaleInfo li) throws CellException {
		Region region = getRegion(sRegions, li);
		setSheet(region.m_sheet);
		getSheetViewInfo().getSelection().setSelection(region);
	}

	public void setSelection(Formula exp) throws CellException {
		FormulaResult result = getBook().getCalcEngine().evaluate(exp, getSheet(), getActiveRow(), getActiveCol(), false);
		setSheet(result.getSheet());
		if (result.isCell()) {
			getSelection().setSelection(result.getRow1(), result.getCol1());
		} else if (result.isArea()) {
			getSelection().setSelection(result.getRow1(), result.getCol1(), result.getRow2(), result.getCol2());
		} else {
			if (!result.isRegion()) {
				throw new CellException((short) 2);
			}
			getSelection().setSelection(result.getRegion());
		}
	}

	public void showActiveCell() {
		showCell(getActiveRow(), getActiveCol());
	}

	void revealActiveCell() {
		showCell(getActiveRow(), getActiveCol());
	}

	/** Brings the active cell into view before its edit starts, so the in-cell editor lies over it. */
	public void prepareCellEdit() {
		revealActiveCell();
	}

	@Override
	public void invalidateLayout() {
		super.invalidateLayout();
		layoutDirty = true;
	}

	void syncEditBarHeight() {
		if (editBar != null) {
			editBar.updateEditBarSize(false);
			super.getClientRect(outerRect);
			if (clientRect.y != outerRect.y + editBar.getEditBarHeight()) {
				invalidateAll();
			}
		}
	}

	@Override
	public void layoutView() {
		// The edit bar is laid out in the view's whole area; the client rect is carved out of it
		// by the tab strip's layout below.
		getOuterRect(clientRect);
		ensureDrawingView();
		Controller controller = (Controller) getController();
		BookViewInfo bvi = getBookViewInfo();
		boolean includeEditor = controller != null && clientRect.width > 0 && clientRect.height > 0
				&& bvi.isShowEditBar();
		int height = 0;
		// The edit bar takes the top of the outer rect; getMargins reserves its height. Its bounds
		// are reapplied after super.layoutView.
		if (includeEditor) {
			if (editBar == null) {
				add(editBar = new EditBar(controller), false);
				SheetObjectAdapter editBarController = controller.createEditBarController();
				editBar.setController(editBarController);
				editBar.getAdapter().init(editBar, editBarController);
			}
			height = editBar.getEditBarHeight();
			getOuterRect(outerRect);
			editBar.getAdapter().setBounds(outerRect.x, outerRect.y, outerRect.width, height);
		}
		super.layoutView();
		super.getClientRect(clientRect);
		if (editBar != null) {
			getOuterRect(outerRect);
			editBar.getAdapter().setBounds(outerRect.x, outerRect.y, outerRect.width, height);
		}
		flushPendingLayout();
	}

	private void flushPendingLayout() {
		if (layoutDirty) {
			// Measured before layoutDeviceRects, which resets the list layouts.
			boolean stillDirty = hasLayoutChange();
			layoutDeviceRects();
			layoutDirty = stillDirty;
		}
	}

	private boolean hasLayoutChange() {
		boolean painterIsDirty = false;
		SheetViewInfo svi = getSheetViewInfo();
		if (svi.isFrozenPanes()) {
			SheetPainter painter = getPainter(3, 0);
			painterIsDirty = painter.m_rowList.isDirty() || painter.m_colList.isDirty();
			if (!painterIsDirty && svi.isSplitX()) {
				SheetPainter other = getPainter(1, 0);
				painterIsDirty = other.m_colList.isDirty() || other.m_rowList.isDirty();
			}
			if (!painterIsDirty && svi.isSplitY()) {
				SheetPainter other = getPainter(2, 0);
				painterIsDirty = other.m_colList.isDirty() || other.m_rowList.isDirty();
			}
			if (!painterIsDirty && svi.isSplitX() && svi.isSplitY()) {
				SheetPainter other = getPainter(0, 0);
				painterIsDirty = other.m_colList.isDirty() || other.m_rowList.isDirty();
			}
		}
		return painterIsDirty;
	}

	/** Computes the pixel rectangle of each of the four panes from the split position. */
	private void layoutDeviceRects() {
		SheetViewInfo svi = getSheetViewInfo();
		IntPoint split;
		if (svi.isFrozenPanes()) {
			split = svi.getSplit();
			if (split.x > 0) {
				split.x += svi.getLeftColInLeftPane();
			}
			if (split.y > 0) {
				split.y += svi.getTopRowInUpperPane();
			}
		} else {
			split = tabModel.getClientSplit();
		}
		// Frozen splits are row and column indices offset from the top-left, converted to pixel
		// edges, with no gap. Plain splits are pixels with a 7-pixel gap. For example, client x 0,
		// width 500, split 200: panes 3 and 2 are 200 wide, and panes 1 and 0 start at 207 and are
		// 293 wide.
		int splitSocket = 7;
		if (svi.isFrozenPanes()) {
			SheetPainter painter = getPainter(3, 59);
			painter.setClientRect(clientRect);
			painter.m_colList.resetLayout();
			painter.m_rowList.resetLayout();
			if (split.x > 0) {
				painter.m_colList.clearHidden();
				painter.m_colList.measure(split.x, split.x, true);
				split.x = (int) painter.m_colList.getStartPos();
			}
			if (split.y > 0) {
				painter.m_rowList.clearHidden();
				painter.m_rowList.measure(split.y, split.y, true);
				split.y = (int) painter.m_rowList.getStartPos();
			}
			splitSocket = 0;
		}
		if (split.x > 0) {
			if (split.y > 0) {
				paneRects[2].x = paneRects[3].x = clientRect.x;
				paneRects[2].width = paneRects[3].width = split.x - clientRect.x;
				paneRects[0].x = paneRects[1].x = split.x + splitSocket;
				paneRects[0].width = paneRects[1].width = clientRect.right() - split.x - splitSocket;
				paneRects[1].y = paneRects[3].y = clientRect.y;
				paneRects[1].height = paneRects[3].height = split.y - clientRect.y;
				paneRects[0].y = paneRects[2].y = split.y + splitSocket;
				paneRects[0].height = paneRects[2].height = clientRect.bottom() - split.y - splitSocket;
			} else {
				paneRects[3].x = clientRect.x;
				paneRects[3].width = split.x - clientRect.x;
				paneRects[1].x = split.x + splitSocket;
				paneRects[1].width = clientRect.right() - split.x - splitSocket;
				paneRects[1].y = paneRects[3].y = clientRect.y;
				paneRects[1].height = paneRects[3].height = clientRect.height;
				paneRects[0].clear();
				paneRects[2].clear();
			}
		} else if (split.y > 0) {
			paneRects[2].x = paneRects[3].x = clientRect.x;
			paneRects[2].width = paneRects[3].width = clientRect.width;
			paneRects[3].y = clientRect.y;
			paneRects[3].height = split.y - clientRect.y;
			paneRects[2].y = split.y + splitSocket;
			paneRects[2].height = clientRect.bottom() - split.y - splitSocket;
			paneRects[0].clear();
			paneRects[1].clear();
		} else {
			paneRects[3].setBounds(clientRect);
			for (int i = 0; i < 3; i++) {
				paneRects[i].clear();
			}
		}
		for (int i = 0; i < 4; i++) {
			SheetPainter pa = getPainter(i, 0);
			if (pa != null) {
				pa.setClientRect(paneRects[i]);
			}
		}
	}

	public void invalidateEdit() {
		if (controllerRef != null) {
			((Controller) controllerRef).invalidateEdit();
		}
	}

	public void invalidateAll() {
		if (!undoSave) {
			invalidateSelection();
			invalidateScrollPos(true);
			invalidateScrollAnchor();
			invalidateLayout();
			invalidateTabs();
			for (int i = 0; i < 4; i++) {
				panePainters[i].reset();
			}
			invalidateOverlays();
			invalidate(clientRect);
		}
	}

	/**
	 * Returns null when the painters are stale or their text is dirty, after invalidating the
	 * whole view.
	 */
	SheetPainter paneForPaint(int pane) {
		if (isShowing() && isRepaint()) {
			if (!refreshPending && !hasTextDirty()) {
				return getPainter(pane, 0);
			}
			invalidate();
		}
		return null;
	}

	/**
	 * The dirty band is widened 5 pixels each way and clipped below the header and at clipEnd. A
	 * pane with frozen rows gets a second pass. withCol starts the area at x 0 to include the
	 * header.
	 */
	void invalidateRowRange(int rowStart, int rowEnd, boolean withCol) {
		if (isShowing()) {
			for (int i = 0; i < 4; i++) {
				boolean first = true;
				SheetPainter pa = paneForPaint(i);
				while (pa != null && pa.isReady()) {
					if (pa.m_rowList.invalidateRange(rowStart, rowEnd, first)) {
						int top = pa.m_rowList.dirtyStart;
						int bottom = pa.m_rowList.dirtyEnd;
						top -= 5;
						if (top < pa.m_rowList.headerEnd + 1) {
							top = pa.m_rowList.headerEnd + 1;
						}
						bottom += 5;
						if (bottom > pa.m_rowList.clipEnd) {
							bottom = pa.m_rowList.clipEnd;
						}
						int left = withCol ? 0 : pa.m_colList.headerEnd + 1;
						invalidate(left, top, pa.m_colList.contentEnd + 2 - left, bottom - top);
					}
					if (!first || pa.m_rowList.frozenCount == 0) {
						break;
					}
					first = false;
				}
			}
			int activeRow = getActiveRow();
			if (activeRow >= rowStart && activeRow <= rowEnd) {
				invalidateEdit();
			}
		}
	}

	final void invalidateArea(TArea area) {
		invalidateRect(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), true, true);
	}

	/**
	 * Adds a 5-pixel margin, kept clear of the headers.
	 */
	void invalidateRect(int top, int left, int bottom, int right,
			boolean extendColWidth, boolean extendRowHeight) {
		for (int i = 0; i < 4; i++) {
			SheetPainter pa = paneForPaint(i);
			if (pa != null && pa.isReady()
					&& pa.calcRectIfInside(top, left, bottom, right, scratchRect, extendColWidth, extendRowHeight)) {
				if ((scratchRect.left -= 5) < pa.m_colList.headerEnd + 1) {
					scratchRect.left = pa.m_colList.headerEnd + 1;
				}
				if ((scratchRect.top -= 5) < pa.m_rowList.headerEnd + 1) {
					scratchRect.top = pa.m_rowList.headerEnd + 1;
				}
				scratchRect.right += 5;
				scratchRect.bottom += 5;
				invalidate(scratchRect);
			}
		}
	}

	/**
	 * Invalidates the column-header strip over columns startCol to endCol.
	 */
	void invalidateRowSpan(int startCol, int endCol) {
		for (int i = 0; i < 4; i++) {
			SheetPainter pa = paneForPaint(i);
			if (pa != null && pa.isReady() && pa.calcRectIfInside(pa.m_rowList.origin.getValue(), startCol,
					pa.m_rowList.origin.getValue(), endCol, scratchRect, true, true)) {
				scratchRect.top = pa.m_rowList.headerStart;
				scratchRect.bottom = pa.m_rowList.headerEnd + 1;
				scratchRect.left -= 2;
				scratchRect.right += 2;
				invalidate(scratchRect);
			}
		}
	}

	/**
	 * Invalidates the row-header strip over rows startRow to endRow.
	 */
	void invalidateColSpan(int startRow, int endRow) {
		for (int i = 0; i < 4; i++) {
			SheetPainter pa = paneForPaint(i);
			if (pa != null && pa.isReady() && pa.calcRectIfInside(startRow, pa.m_colList.origin.getValue(), endRow,
					pa.m_colList.origin.getValue(), scratchRect, true, true)) {
				scratchRect.top -= 2;
				scratchRect.bottom += 2;
				scratchRect.left = pa.m_colList.headerStart;
				scratchRect.right = pa.m_colList.headerEnd + 1;
				invalidate(scratchRect);
			}
		}
	}

	void invalidateAllPanes() {
		for (int i = 0; i < 4; i++) {
			SheetPainter pa = paneForPaint(i);
			if (pa != null && pa.isReady()) {
				scratchRect.set(pa.m_colList.headerStart, pa.m_rowList.headerStart, pa.m_colList.headerEnd + 1,
						pa.m_rowList.headerEnd + 1);
				invalidate(scratchRect);
			}
		}
	}

	/**
	 * A painter with frozen rows or columns is relaid out once per frozen part.
	 */
	void relayoutPanes(boolean recalc) {
		if (isRepaint()) {
			for (int i = 0; i < 4; i++) {
				SheetPainter pa = paneForPaint(i);
				if (pa != null && pa.isReady()) {
					pa.invalidateChangedCells(this, recalc, true, true);
					if (pa.m_rowList.frozenCount != 0) {
						pa.invalidateChangedCells(this, recalc, false, true);
					}
					if (pa.m_colList.frozenCount != 0) {
						pa.invalidateChangedCells(this, recalc, true, false);
					}
					if (pa.m_rowList.frozenCount != 0 && pa.m_colList.frozenCount != 0) {
						pa.invalidateChangedCells(this, recalc, false, false);
					}
				}
			}
		}
	}

	void copyPaneArea(DeviceContextBase dc, int dx, int dy, IntRect rect) {
		invalidateScrollAnchor();
		dc.saveClip(rect);
		dc.copyArea(rect.left, rect.top, rect.getWidth(), rect.getHeight(), dx, dy);
		dc.restoreClip();
	}

	/**
	 * After the blit, only the uncovered strips are invalidated. Their edges snap to cell edges
	 * with 4 extra pixels. With movement on both axes, both header strips are added.
	 * bookListenerRect and overlayRect hold the horizontal and vertical strips here, and at most
	 * four rectangles result.
	 */
	@Override
	protected void scrollWindow(int pane, int dx, int dy, IntRect rect) {
		super.scrollWindow(pane, dx, dy, rect);
		if ((dx | dy) != 0 && beginPainting(pane, null, 0)) {
			SheetPainter pa = panePainters[pane];
			rect.right++;
			rect.bottom++;
			if (rect.right > pa.m_colList.clipEnd) {
				rect.right = pa.m_colList.clipEnd;
			}
			if (rect.top < pa.m_rowList.clipStart) {
				rect.top = pa.m_rowList.clipStart;
			}
			if (rect.bottom > pa.m_rowList.clipEnd) {
				rect.bottom = pa.m_rowList.clipEnd;
			}
			copyPaneArea(paintDC, dx, dy, rect);
			Mouser mouser = mouser();
			if (mouser != null) {
				mouser.offsetInvert(dx, dy);
			}
			// collect the strips uncovered by the blit
			int count = 0;
			if (dx != 0 && dy != 0) {
				frozenSplitRects[0].set(0, rect.top, pa.m_colList.fixedEnd + 1, rect.bottom);
				frozenSplitRects[1].set(rect.left, 0, rect.right, pa.m_rowList.fixedEnd + 1);
				count = 2;
			}
			bookListenerRect.copy(rect);
			overlayRect.copy(rect);
			if (dx != 0) {
				if (dx > 0) {
					overlayRect.right = rect.left = pa.m_colList.snapToEdge(rect.left, 5) + dx + 4;
				} else {
					overlayRect.left = rect.right = pa.m_colList.snapToEdge(rect.right, -2) + dx - 4;
				}
			}
			if (dy != 0) {
				if (dy > 0) {
					bookListenerRect.bottom = rect.top = pa.m_rowList.snapToEdge(rect.top, 2) + dy + 4;
				} else {
					bookListenerRect.top = rect.bottom = pa.m_rowList.snapToEdge(rect.bottom, -2) + dy - 4;
				}
			}
			if (dx != 0) {
				if (dy != 0) {
					if (dy > 0) {
						overlayRect.top = bookListenerRect.bottom;
					} else {
						overlayRect.bottom = bookListenerRect.top;
					}
					frozenSplitRects[count++].copy(bookListenerRect);
					frozenSplitRects[count++].copy(overlayRect);
				} else {
					frozenSplitRects[count++].copy(overlayRect);
				}
			} else if (dy != 0) {
				frozenSplitRects[count++].copy(bookListenerRect);
			}
			if (!getSheetViewInfo().isSplit()) {
				clearSyncFlag();
			}
			for (int i = 0; i < count; i++) {
				invalidate(frozenSplitRects[i]);
			}
			endPainting(pane);
			return;
		}
	}

	/**
	 * forceFullRepaint invalidates the whole client area. Otherwise the scroll amount is computed
	 * per axis. Once both lists are clean, the change is committed and blitted; movement on both
	 * axes that cannot be blitted together repaints everything. Overlays are invalidated unless a
	 * blit happened.
	 */
	void repaintPane(int pane) {
		if (!isRepaint()) {
			return;
		}
		SheetPainter pa = panePainters[pane];
		if (forceFullRepaint) {
			invalidateOverlays();
			invalidate(clientRect);
			return;
		}
		scratchRect.set(pa.m_colList.clipStart, pa.m_rowList.clipStart, pa.m_colList.contentEnd + 4,
				pa.m_rowList.contentEnd + 4);
		if (scratchRect.right > pa.m_colList.clipEnd) {
			scratchRect.right = pa.m_colList.clipEnd;
		}
		if (scratchRect.bottom > pa.m_rowList.clipEnd) {
			scratchRect.bottom = pa.m_rowList.clipEnd;
		}
		int scrollXL = 0;
		int scrollYL = 0;
		boolean scrollY = false;
		boolean rowsDirty = pa.m_rowList.isDirty();
		int[] pixels = new int[1];
		int[] rcDst = new int[2];
		if (rowsDirty) {
			scrollY = pa.m_rowList.computeScroll(pixels, rcDst);
			scrollYL = pixels[0];
			scratchRect.top = rcDst[0];
			scratchRect.bottom = rcDst[1];
		}
		boolean scrollX = false;
		boolean colsDirty = pa.m_colList.isDirty();
		if (colsDirty) {
			scrollX = pa.m_colList.computeScroll(pixels, rcDst);
			scrollXL = pixels[0];
			scratchRect.left = rcDst[0];
			scratchRect.right = rcDst[1];
		}
		pa.updatePaintInfo();
		boolean scrolled = false;
		if (!forceFullRepaint && !pa.m_rowList.isDirty() && !pa.m_colList.isDirty()) {
			if (colsDirty || rowsDirty) {
				pa.commitScroll();
			}
			if (rowsDirty) {
				if (colsDirty) {
					if (scrolled |= scrollY && scrollX) {
						scrollWindow(pane, scrollXL, scrollYL, scratchRect);
					} else {
						invalidate(clientRect);
					}
				} else if (scrolled |= scrollY) {
					scrollWindow(pane, scrollXL, scrollYL, scratchRect);
				} else {
					invalidate(scratchRect);
				}
			} else if (colsDirty) {
				if (scrolled |= scrollX) {
					scrollWindow(pane, scrollXL, scrollYL, scratchRect);
				} else {
					invalidate(scratchRect);
				}
			}
			if (colsDirty || rowsDirty) {
				Controller controller = (Controller) getController();
				if (controller != null && pane == getSheetViewInfo().getActivePane()) {
					controller.layoutEditor();
				}
			}
		} else {
			invalidate(clientRect);
		}
		if (!scrolled) {
			invalidateOverlays();
		}
	}

	/**
	 * Painters are retargeted only when the sheet changes. A new book drops the book view info so
	 * it is recreated for that book.
	 */
	public void setBook(Book book, boolean activate, Sheet sheet, boolean reset) {
		Book oldBook = this.m_book;
		Sheet oldSheet = getSheet();
		boolean bookChanged = book != oldBook;
		if (bookChanged) {
			oldBook.removeBookListener(this);
			setModel(book);
			if (editBar != null) {
				editBar.setModel(book);
			}
		}
		if (sheet != oldSheet) {
			if (bookChanged) {
				book.addBookListener(this);
				this.m_book = book;
			}
			for (int i = 0; i < 4; i++) {
				panePainters[i].book = book;
				panePainters[i].palette = book.getPalette();
				panePainters[i].sheet = sheet;
			}
			sheetViewInfoChanged();
			if (bookChanged | reset) {
				if (bookChanged) {
					bookViewInfo = null;
				}
				resetView();
			}
		}
	}

	/**
	 * showSelections 2 shows the selection only while active, 0 never, and any other value always.
	 */
	void updateSelectionVisibility() {
		boolean wasVisible = selectionVisible;
		selectionVisible = false;
		SheetViewInfo viewInfo = getSheetViewInfo();
		if (viewInfo.getShowSelections() == 2) {
			selectionVisible = isActive();
		} else {
			selectionVisible = viewInfo.getShowSelections() != 0;
		}
		if (wasVisible != selectionVisible) {
			syncPending = true;
			for (int i = 0; i < 4; i++) {
				if (isVisiblePane(i)) {
					getPainter(i, 123).updatePaintInfo();
				}
			}
			updateGUILater();
		}
	}

	public void invalidateSelection() {
		invalidateEdit();
		syncPending = true;
		if (hasDrawingView()) {
			getDrawingView().invalidateSelection();
		}
		updateGUILater();
	}

	void clearSyncFlag() {
		syncPending = false;
	}

	/**
	 * forceFullRepaint counts as dirty for all three checks.
	 */
	boolean hasTextDirty() {
		return forceFullRepaint || panePainters[0].isFormatDirty() || panePainters[1].isFormatDirty()
				|| panePainters[2].isFormatDirty() || panePainters[3].isFormatDirty();
	}

	boolean rowDirtyAny() {
		return forceFullRepaint || panePainters[0].m_rowList.isDirty() || panePainters[1].m_rowList.isDirty()
				|| panePainters[2].m_rowList.isDirty() || panePainters[3].m_rowList.isDirty();
	}

	boolean colDirtyAny() {
		return forceFullRepaint || panePainters[0].m_colList.isDirty() || panePainters[1].m_colList.isDirty()
				|| panePainters[2].m_colList.isDirty() || panePainters[3].m_colList.isDirty();
	}

	public int getActivePane() {
		return getSheetViewInfo().getActivePane();
	}

	public int getActiveRow() {
		return getSheetViewInfo().getSelection().getActiveCellConst().getRow();
	}

	public int getActiveCol() {
		return getSheetViewInfo().getSelection().getActiveCellConst().getCol();
	}

	/** True when the context holds a copy of this view already. */
	public boolean hasDstCopy(ComputeContext ctx) {
		return ctx.hasDstCopy(this);
	}

	/**
	 * Paints the views in the overlay slots, such as the drawing layer, over the pane that the
	 * painter laid out, clipped to rect.
	 */
	void paintOverlays(DeviceContextBase dc, SheetPainter painter, IntRect rect) {
		dc.saveClip(rect);
		for (int slot = kDataRangeOverlay; slot <= kMatrixRangeOverlay; slot++) {
			com.mirafen.mvc.BaseView overlay = getOverlay(slot);
			if (overlay != null) {
				overlay.paint(dc, rect.left, rect.top, rect.getWidth(), rect.getHeight());
			}
		}
		dc.restoreClip();
	}

	static boolean alwaysFalse() {
		return false;
	}

	/** Whether the fill handle is kept from filling; the same check as the range drag's. */
	public static boolean isFillSuppressed() {
		return alwaysFalse();
	}

	public int getSelectedSheetCount() {
		return getBookViewInfo().getSelectedSheetCount();
	}

	public Region getRegion(String expr, LocaleInfo li) throws CellException {
		return m_book.getRegion(expr, getSheet().getSheetNumber(), getActiveRow(), getActiveCol(), li);
	}

	public void attach(SSView view) {
		setBook(view.m_book, true, view.getSheet(), false);
	}

	public void attach(String fileName) throws CellException {
		Book book = getBook().findBook(fileName);
		if (book == null) {
			throwSXException((short) 6);
		} else {
			attach(book);
		}
	}

	public void attach(Book book) {
		setBook(book, true, book.getHeadlessBookViewInfo().getActiveSheet(), false);
	}

	/**
	 * Twips to pixels with rounding, (x * ppi + 720) / 1440. For example, 1440 at 96 dpi gives 96.
	 * Points in the header area return -1.
	 */
	public void twipsToRC(int x, int y, com.mirafen.spreadsheet.CellAddress rc) {
		int activePane = getSheetViewInfo().getActivePane();
		if (beginPainting(activePane, null, 123)) {
			SheetPainter pa = panePainters[activePane];
			int px = (x * pa.scaledPixelsX + 720) / 1440;
			int py = (y * pa.scaledPixelsY + 720) / 1440;
			pa.applyCellOffset(px, py, rc, true, true);
			if (px <= pa.m_colList.fixedEnd) {
				rc.setCol(-1);
			}
			if (py <= pa.m_rowList.fixedEnd) {
				rc.setRow(-1);
			}
			endPainting(activePane);
		}
	}

	public void pixelsToRC(int pane, int x, int y, com.mirafen.spreadsheet.CellAddress rc) {
		if (beginPainting(pane, null, 123)) {
			SheetPainter pa = panePainters[pane];
			pa.applyCellOffset(x, y, rc, true, true);
			if (x <= pa.m_colList.fixedEnd) {
				rc.setCol(-1);
			}
			if (y <= pa.m_rowList.fixedEnd) {
				rc.setRow(-1);
			}
			endPainting(pane);
		}
	}

	public final int rangeToPixels(int top, int left, int bottom, int right, IntRect bounds) {
		return rangeToPixels(getSheetViewInfo().getActivePane(), top, left, bottom, right, bounds);
	}

	/**
	 * Throws InternalError when painting cannot begin.
	 */
	public int rangeToPixels(int pane, int top, int left, int bottom, int right, IntRect bounds) {
		if (!beginPainting(pane, null, 123)) {
			throw new InternalError();
		}
		int result = panePainters[pane].calcRectForRange(top, left, bottom, right, bounds, true, true);
		endPainting(pane);
		return result;
	}

	/** Convert twips to pixels */
	void twipsToPixels(IntPoint split) {
		SheetPainter painter = getPainter(getSheetViewInfo().getActivePane(), 0);
		if (painter != null) {
			// For example, 1440 twips at 96 dpi give 96 px.
			split.x = (int) ((double) split.x * painter.scaledPixelsX / 1440.0 + 0.5);
			split.y = (int) ((double) split.y * painter.scaledPixelsY / 1440.0 + 0.5);
		}
	}

	/** Convert pixels to twips */
	void pixelsToTwips(IntPoint split) {
		SheetPainter painter = getPainter(getSheetViewInfo().getActivePane(), 59);
		if (painter != null) {
			split.x = (int) (split.x * 1440.0 / painter.scaledPixelsX + 0.5);
			split.y = (int) (split.y * 1440.0 / painter.scaledPixelsY + 0.5);
		}
	}

	/** Convert pixels to twips */
	void convertPixelsToTwips(IntRect bounds) {
		SheetPainter painter = getPainter(getSheetViewInfo().getActivePane(), 59);
		if (painter != null) {
			bounds.left = (int) (bounds.left * 1440.0 / painter.scaledPixelsX + 0.5);
			bounds.right = (int) (bounds.right * 1440.0 / painter.scaledPixelsX + 0.5);
			bounds.top = (int) (bounds.top * 1440.0 / painter.scaledPixelsY + 0.5);
			bounds.bottom = (int) (bounds.bottom * 1440.0 / painter.scaledPixelsY + 0.5);
		}
	}

	public int rangeToTwips(int top, int left, int bottom, int right, IntRect bounds) throws CellException {
		int result = rangeToPixels(top, left, bottom, right, bounds);
		convertPixelsToTwips(bounds);
		return result;
	}

	public int objectPosToPixels(double x1, double y1, double x2, double y2, IntRect bounds) throws CellException {
		int pane = getSheetViewInfo().getActivePane();
		if (!beginPainting(pane, null, 123)) {
			throwSXException((short) 1);
		}
		CellRange pos = new CellRange();
		pos.setBounds(x1, y1, x2, y2);
		int result = panePainters[pane].rangeToPos(pos, bounds);
		endPainting(pane);
		return result;
	}

	public int objectPosToTwips(double x1, double y1, double x2, double y2, IntRect bounds) throws CellException {
		int result = objectPosToPixels(x1, y1, x2, y2, bounds);
		convertPixelsToTwips(bounds);
		return result;
	}

	/** Lays out the list from viewStart; returns true if the requested extent fits. */
	boolean scrollRange(AxisList list, int viewStart, int viewExtent) {
		// viewExtent 0 means as many indices as fit.
		int value = viewExtent == 0 ? list.maxExtent : viewStart + viewExtent - 1;
		list.setEnd(value);
		list.setStart(viewStart);
		list.layout();
		return viewExtent == 0 || list.lastRC >= value;
	}

	/**
	 * Renders into dc with a separate painter. rowCount and colCount carry the requested counts in
	 * (0 means all) and the laid-out counts out. The printing state of dc is restored at the end.
	 */
	public void draw(DeviceContextBase dc, int left, int top, int width, int height, int viewTop, int viewLeft,
			int[] rowCount, int[] colCount, int firstPage, int lastPage, int firstSection, int lastSection,
			boolean printing, boolean showGrid, boolean monochrome, int printScale, boolean centerAcross,
			boolean centerDown, boolean border) throws CellException {
		boolean wasPrinting = dc.isPrinting();
		dc.setPrinting(printing);
		int originalRowCount = rowCount[0];
		int originalColCount = colCount[0];
		SheetPainter painter = new SheetPainter();
		painter.attach(getSheet(), getBookViewInfo(), this, getAdapter(), printing, showGrid);
		if (panePainters[3].palette != null) {
			painter.palette = panePainters[3].palette;
		}
		painter.monochrome = monochrome;
		painter.zoom = printScale;
		painter.reset();
		painter.bindDC(dc);
		IntRect bounds = painter.clientRect;
		painter.m_colList.clipEnd = width;
		bounds.right = width;
		IntRect bounds1 = painter.clientRect;
		painter.m_rowList.clipEnd = height;
		bounds1.bottom = height;
		painter.m_rowList.setPageRange(firstPage, lastPage);
		painter.m_colList.setPageRange(firstSection, lastSection);
		TArea zone = new TArea(viewTop, viewLeft, viewTop + originalRowCount - 1, viewLeft + originalColCount - 1);
		if (originalRowCount == 0) {
			zone.setRow2(1048575);
		}
		if (originalColCount == 0) {
			zone.setCol2(16383);
		}
		// shrink the zoom until the requested rows and columns fit
		while (true) {
			boolean finished = true;
			if (!scrollRange(painter.m_rowList, viewTop, originalRowCount)) {
				finished = false;
			}
			if (!scrollRange(painter.m_colList, viewLeft, originalColCount)) {
				finished = false;
			}
			if (painter.zoom <= 10 || finished) {
				break;
			}
			painter.zoom--;
			painter.applyZoom();
		}
		painter.updateLists(kCheckLayout);
		rowCount[0] = painter.m_rowList.lastRC - painter.m_rowList.origin.getValue() + 1;
		colCount[0] = painter.m_colList.lastRC - painter.m_colList.origin.getValue() + 1;
		IntRect contentRect = new IntRect(0, 0, painter.m_colList.contentEnd + 1, painter.m_rowList.contentEnd + 1);
		int clientLeft = left;
		int clientTop = top;
		if (centerAcross) {
			clientLeft += (painter.clientRect.right - contentRect.right) / 2;
		}
		if (centerDown) {
			clientTop += (painter.clientRect.bottom - contentRect.bottom) / 2;
		}
		dc.setViewportOrg(clientLeft, clientTop);
		painter.paintSheet(painter.clientRect.left, painter.clientRect.top, painter.clientRect.getWidth(),
				painter.clientRect.getHeight());
		paintOverlays(dc, painter, painter.clientRect);
		if (border) {
			// Border lines are centred on the content edges using the painter's pen size.
			int penX = painter.borderX;
			int penY = painter.borderY;
			dc.blackness(contentRect.left - penX / 2, contentRect.top - penY / 2,
					contentRect.right - contentRect.left + penX, penY);
			dc.blackness(contentRect.left - penX / 2, contentRect.bottom - penY / 2,
					contentRect.right - contentRect.left + penX, penY);
			dc.blackness(contentRect.left - penX / 2, contentRect.top - penY / 2, penX,
					contentRect.bottom - contentRect.top + penY);
			dc.blackness(contentRect.right - penX / 2, contentRect.top - penY / 2, penX,
					contentRect.bottom - contentRect.top + penY);
		}
		painter.releaseDC();
		dc.setPrinting(wasPrinting);
	}

	/**
	 * Listeners are notified once per change of the book's modified count.
	 */
	public void flushModifiedEvents() {
		long latest = m_book.getModifiedCount();
		if (lastModifiedCount != latest) {
			notifyModified();
			lastModifiedCount = latest;
		}
	}

	void refreshPane(int pane) {
		getPainter(pane, 123).updatePaintInfo();
		if (hasDrawingView()) {
			getDrawingView().invalidateSelection();
		}
	}

	/** Active pane in bits 4 and up, one bit per visible pane below. */
	int visiblePaneMask() {
		int paneFlags = getSheetViewInfo().getActivePane() << 4;
		for (int i = 0; i < 4; i++) {
			if (isVisiblePane(i)) {
				paneFlags |= 1 << i;
			}
		}
		return paneFlags;
	}

	/**
	 * Acts only when the set of visible panes changed. The saved selection moves to the first
	 * visible pane showing the active cell, else the old pane if it is visible, else pane 3.
	 */
	void restorePaneSelection(int paneFlags) {
		int oldPane = paneFlags >>> 4;
		SheetViewInfo svi = getSheetViewInfo();
		Selection selSaved = svi.getSelection(oldPane).clone(svi);
		if ((visiblePaneMask() & 0xf) != (paneFlags & 0xf)) {
			checkLayout();
			int pane = 0;
			int row = selSaved.getActiveRow();
			int col = selSaved.getActiveCol();
			for (; pane < 4; pane++) {
				if (isVisiblePane(pane)) {
					SheetPainter pa = getPainter(pane, 123);
					if (row >= pa.m_rowList.getStart() && row <= pa.m_rowList.getLastVisible()
							&& col >= pa.m_colList.getStart() && col <= pa.m_colList.getLastVisible()) {
						break;
					}
				}
			}
			if (pane >= 4) {
				pane = isVisiblePane(oldPane) ? oldPane : 3;
			}
			for (int i = 0; i < 4; i++) {
				if (isVisiblePane(i)) {
					if (i == pane) {
						svi.getSelection(i).copy(selSaved, getBook().getNullCopyInfo());
					} else if ((paneFlags & (1 << i)) == 0) {
						svi.getSelection(i).setSelection(svi.getTopRowInPane(i), svi.getLeftColInPane(i));
					}
				}
			}
			setActivePane(pane);
			return;
		}
	}

	public boolean isVisiblePane(int pane) {
		return ((pane & 1) != 0 || getSheetViewInfo().isSplitY()) && ((pane & 2) != 0 || getSheetViewInfo().isSplitX());
	}

	public int getPane(int x, int y) {
		return getPane(x, y, false);
	}

	/**
	 * Searches panes 3 down to 0 and returns -1 when none contains the point. With scrollable, the
	 * result is mapped to the nearest scrolling pane.
	 */
	public int getPane(int x, int y, boolean scrollable) {
		int pane = 4;
		int prev;
		do {
			prev = pane;
			pane = prev - 1;
		} while (prev > 0 && (!isVisiblePane(pane) || !getPainter(pane, 0).clientRect.contains(x, y)));
		if (scrollable) {
			pane = findNearestScrollingPane(pane, x, y);
		}
		return pane;
	}

	/**
	 * Unfrozen, returns the active pane. Frozen, a point outside every pane is assigned by its
	 * position relative to the pane rectangles.
	 */
	public int findNearestPane(int x, int y) {
		SheetViewInfo viewInfo = getSheetViewInfo();
		if (!viewInfo.isFrozenPanes()) {
			return getActivePane();
		}
		int result = getPane(x, y);
		if (result < 0) {
			if (viewInfo.isSplitX()) {
				if (viewInfo.isSplitY()) {
					if (x >= paneRects[0].right() && y >= paneRects[0].y
							|| x >= paneRects[0].x && y >= paneRects[0].bottom()) {
						result = 0;
					} else if (x >= paneRects[1].right() && y >= paneRects[1].y
							|| x >= paneRects[1].x && y <= paneRects[1].y) {
						result = 1;
					} else if (x <= paneRects[2].x && y >= paneRects[2].y
							|| x <= paneRects[2].right() && y >= paneRects[2].bottom()) {
						result = 2;
					} else {
						result = 3;
					}
				} else if (x < paneRects[1].right() && (x < paneRects[1].x || y > paneRects[1].y)
						&& (x < paneRects[1].x || y < paneRects[1].bottom())) {
					result = 3;
				} else {
					result = 1;
				}
			} else if (viewInfo.isSplitY()) {
				if (y < paneRects[2].bottom() && (x > paneRects[2].x || y < paneRects[2].y)
						&& (x < paneRects[2].right() || y < paneRects[2].y)) {
					result = 3;
				} else {
					result = 2;
				}
			}
		}
		return result;
	}

	/**
	 * A negative pane is derived from the side of each split. Frozen, a pane in a frozen band
	 * switches to its scrolling counterpart once that pane has scrolled past the split.
	 */
	public int findNearestScrollingPane(int pane, int x, int y) {
		SheetViewInfo svi = getSheetViewInfo();
		if (pane < 0) {
			pane = (svi.isSplitX() && x >= paneRects[1].x ? 0 : 2)
					| (svi.isSplitY() && y >= paneRects[2].y ? 0 : 1);
		}
		if (svi.isFrozenPanes()) {
			if ((pane & 1) != 0 && svi.isSplitY() && panePainters[2].getRowStart() > svi.getSplitY()) {
				pane ^= 1;
			}
			if ((pane & 2) != 0 && svi.isSplitX() && panePainters[1].getColumnStart() > svi.getSplitX()) {
				pane ^= 2;
			}
		}
		return pane;
	}

	public void checkForInterrupt() throws InterruptedException {
		getGroup().checkForInterrupt();
	}

	public Book getBook() {
		return m_book;
	}

	@Override
	public Palette getPalette() {
		return m_book.getPalette();
	}

	public void setTabText(int index, String name) throws CellException {
		m_book.getSheet(index).setName(name);
	}

	public boolean doObjSelection() {
		SheetViewInfo viewInfo = getSheetViewInfo();
		return viewInfo.isAllowSelections() && viewInfo.getShowSelections() != 0
				&& viewInfo.isAllowObjectSelections() && getSheet().isAllowed(1)
				&& ((Controller) getController()).endEdit(true, false);
	}

	public Object getBookModel() {
		return bookModel;
	}

	void setBookModel(Object model) {
		this.bookModel = model;
	}

	public PaintInfo getPaintInfo(PaintInfo info, int[] cols, int[] rows, boolean monochrome, boolean colours,
			boolean background) {
		if (info == null) {
			info = new PaintInfo();
		}
		info.init(cols, rows, monochrome, colours, background, this);
		return info;
	}

	public ShapeDrawing getActiveDrawing() {
		try {
			return getSheet().getDrawingImpl();
		} catch (Exception e) {
			return null;
		}
	}

	void notifyViewScaleChanged() {
		if (hasDrawingView()) {
			getDrawingView().viewScaleChanged();
		}
	}

	public int getViewScale() {
		return getSheetViewInfo().getScale();
	}

	public boolean hasActiveDrawing() {
		return getSheet().hasDrawing();
	}

	public void followHyperlink() {
		followHyperlink(hyperlinkRow, hyperlinkCol, hyperlinkText, hyperlinkType);
	}

	public void followHyperlink(int row, int col, String link, int type) {
		Sheet sheet = getSheet();
		if (!sheet.getCell(row, col).isError()) {
			((Controller) getController()).hyperlinkClicked2(link, type);
			sheet.markHyperlinkAsFollowed(row, col);
			invalidateRowRange(row, row, false);
		}
	}

	public String getHyperlinkToolTipText() {
		return hyperlinkToolTip;
	}

	/** Records the hyperlink under the given pixel position, if any. */
	public boolean isHyperlink(int x, int y) {
		// Cleared before hit-testing, so a miss leaves no stale link for followHyperlink().
		hyperlinkText = null;
		hyperlinkToolTip = null;
		hyperlinkType = -1;
		int pane = getPane(x, y);
		if (pane < 0) {
			return false;
		}
		SheetPainter painter = getPainter(pane, 127);
		if (painter.clientRect.contains(x, y)) {
			com.mirafen.spreadsheet.CellAddress rc = new com.mirafen.spreadsheet.CellAddress();
			if (painter.m_colList.hitTest(x, rc, false) && painter.m_rowList.hitTest(y, rc, false)) {
				Sheet sheet = getSheet();
				int row = rc.getRow();
				int col = rc.getCol();
				TArea merged = sheet.getMergedCell(row, col);
				if (merged != null) {
					row = merged.getRow1();
					col = merged.getCol1();
				}
				SingleCellLinks hyperlinks = sheet.getHyperlinks(row, col, row, col);
				// Only a cell with exactly one hyperlink counts. Merged cells use their top-left
				// cell, and formula hyperlinks that fail return false.
				if (hyperlinks != null && hyperlinks.getHyperlinkCount() == 1) {
					Hyperlink hyperlink = hyperlinks.getHyperlink(0);
					hyperlinkText = hyperlink.getQualifiedLink();
					hyperlinkToolTip = hyperlink.getToolTipText();
					hyperlinkType = hyperlink.getQualifiedType();
					hyperlinkRow = row;
					hyperlinkCol = col;
					return true;
				}
				if (sheet.isFormulaHyperlink(row, col)) {
					try {
						hyperlinkText = sheet.getHyperlinkText(row, col);
						hyperlinkToolTip = sheet.getHyperlinkToolTipText(row, col);
						hyperlinkType = sheet.getHyperlinkType(row, col);
						hyperlinkRow = row;
						hyperlinkCol = col;
						return true;
					} catch (Exception e) {
						return false;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Order: the data filter, then pivot ranges from last to first, then the default listener.
	 */
	public SelectionListener getComboBoxListener(ComboCell.View view) {
		SelectionListener listener = null;
		Sheet sheet = getSheet();
		if (sheet.hasDataFilter()) {
			listener = sheet.getDataFilter().getComboBoxListener(view);
		}
		if (listener == null) {
			int n = sheet.getPivotRangeCount();
			while (--n >= 0) {
				SelectionListener filterListener = sheet.getPivotRangeImpl(n).getFilterControlListener(view);
				if (filterListener != null) {
					return filterListener;
				}
			}
			listener = new DefaultComboListener(view);
		}
		return listener;
	}

	/**
	 * Centred over the middle half of the pane, at least 331 by 196 pixels. For example, an
	 * 800x600 pane gives 200,150 to 600,450.
	 */
	public ShapeRegion getDefaultFCChartClientAnchor() {
		SheetViewInfo svi = getSheetViewInfo();
		SheetPainter painter = getPainter(svi.isFrozenPanes()
				? svi.isSplitX() ? (int) (byte) (svi.isSplitY() ? 0 : 1) : 2 : 3, 123);
		painter.getClientRect(scratchRect);
		// centered at half the pane size, with a minimum size
		IntRect bounds = new IntRect(scratchRect.left + scratchRect.getWidth() / 4,
				scratchRect.top + scratchRect.getHeight() / 4, scratchRect.right - scratchRect.getWidth() / 4,
				scratchRect.bottom - scratchRect.getHeight() / 4);
		if (331 > bounds.getWidth()) {
			bounds.right = bounds.left + 331;
		}
		if (196 > bounds.getHeight()) {
			bounds.bottom = bounds.top + 196;
		}
		return painter.getClientAnchor(null, bounds.left, bounds.top, bounds.right, bounds.bottom);
	}

	public void invertDropRange(int pane, TArea range) {
		if (pane >= 0) {
			DeviceContextBase dc = getDC();
			invertDropRange(pane, dc, range);
			release(dc);
		}
	}

	public void invertDropRange(int pane, DeviceContextBase dc, TArea range) {
		if (beginPainting(pane, dc, 123)) {
			getPainter(pane, 0).invertDropRange(range);
			endPainting(pane);
		}
	}

	public void invertDropRect(int pane, IntRect rect) {
		if (pane >= 0) {
			DeviceContextBase dc = getDC();
			invertDropRect(pane, dc, rect);
			release(dc);
		}
	}

	public void invertDropRect(int pane, DeviceContextBase dc, IntRect rect) {
		if (beginPainting(pane, dc, 123)) {
			getPainter(pane, 0).invertDropRect(rect);
			endPainting(pane);
		}
	}

	public void releaseFocus() {
		modified(256, 0);
	}

	public EditBar getEditBar() {
		return editBar;
	}

	public EditInfo getEditInfo() {
		return editInfo;
	}

	public void setEditInfo(EditInfo editInfo) {
		this.editInfo = editInfo;
	}

	@Override
	protected AdapterStub createAdapterStub() {
		return new SSAdapterStub(this);
	}

	void syncScrollViews() {
		for (int i = 0; i < 4; i++) {
			scrollbarModels[i].changed();
		}
	}

	/** An exception is shown as showError(Exception) shows it; another throwable by its message. */
	public void showError(Throwable t) {
		if (t instanceof Exception) {
			showError((Exception) t);
		} else if (t != null) {
			showError(t.getLocalizedMessage() != null ? t.getLocalizedMessage() : t.toString());
		}
	}

	@Override
	public void showError(Exception e) {
		// Cancel and printer-abort exceptions are silent. Custom messages are looked up by error
		// code.
		if (e != null && !(e instanceof CancelException) && !(e instanceof PrinterAbortException)) {
			if (e instanceof CellException) {
				short error = ((CellException) e).getError();
				Map customMsgs = m_book.customMsgs;
				if (customMsgs.containsKey((int) error)) {
					showError((String) customMsgs.get(Integer.valueOf(error)));
				} else {
					messageBox(e.getLocalizedMessage(), "", (short) 513);
				}
			} else {
				showError(e.getLocalizedMessage());
			}
		}
	}

	/**
	 * An independent snapshot, so later changes to the live view info do not alter it.
	 */
	private static class DrawingViewState {

		public BookViewInfo m_bvi;

		public SheetViewInfo m_svi;

		public DrawingViewState(BookViewInfo bvi, SheetViewInfo svi, CopyInfo info) {
			m_bvi = new BookViewInfo(bvi.getBook());
			m_bvi.copyViewState(bvi, info);
			m_svi = new SheetViewInfo(m_bvi.getActiveSheet(), m_bvi);
			m_svi.copyViewState(svi, info);
		}
	}

	/**
	 * Adapter through which the drawing layer reaches the owning SSView.
	 */
	private static class ClientViewImpl extends ArrayUtil implements CopyTarget, ClientView, ViewHandle {
		SSView owner;
		long copyHandle;
		CopyTarget undoCopy;
		int copyHint;

		SSView getOwner() {
			return owner;
		}

		public boolean hasDstCopy(ComputeContext ctx) {
			return true;
		}

		public void setDstCopy(DstCopy dstCopy, ComputeContext ctx) {
			copyHandle = ctx.addDstCopy(this, dstCopy);
		}

		/**
		 * Reuses an existing copy, then the owner's copy, then clones. In undo-save mode the copy
		 * keeps a link to this instance, which newInstance returns on rollback.
		 */
		public DstCopy getDstCopy(ComputeContext ctx) {
			if (ctx.isValidCopyHandle((int) copyHandle)) {
				return (DstCopy) ctx.getDstCopy((int) copyHandle, this);
			}
			if (owner.hasDstCopy(ctx)) {
				return ((SSView) owner.getDstCopy(ctx)).getClientView();
			}
			DstCopy dstCopy = (DstCopy) clone(ctx);
			copyHandle = ctx.addDstCopy(this, dstCopy);
			if (ctx.isUndoSave()) {
				((ClientViewImpl) dstCopy).undoCopy = this;
			}
			return dstCopy;
		}

		@Override
		public Copyable newInstance(ComputeContext ctx) {
			owner.m_book.setCopyHint(ctx.getHint());
			if (ctx.isUndoRollback()) {
				return undoCopy;
			}
			// The copy hint is set on the drawing view only for the owner copy, then restored.
			int oldHint = Helpers.setCopyHint(owner.drawingView, ctx.getHint());
			ClientView clientView = ((SSView) owner.newInstance(ctx)).getClientView();
			Helpers.setCopyHint(owner.drawingView, oldHint);
			return clientView;
		}

		@Override
		public void copy(CopySource copySrc, ComputeContext ctx) {
			ClientViewImpl src = (ClientViewImpl) copySrc;
			src.owner.m_book.setCopyHint(ctx.getHint());
			int oldHint = Helpers.setCopyHint(src.owner.drawingView, ctx.getHint());
			owner.copy(src.owner, ctx);
			copyHint = ctx.getHint();
			Helpers.setCopyHint(src.owner.drawingView, oldHint);
		}

		public void clientCopy(CopySource copySrc, ComputeContext ctx) {
			// Copies once per hint.
			if (copyHint != ctx.getHint()) {
				copy(copySrc, ctx);
			}
		}

		public ViewAdapter getAdapter() {
			return owner.getAdapter();
		}

		public Palette getPalette() {
			return owner.getPalette();
		}

		public void updateGUILater() {
			owner.updateGUILater();
		}

		public void releaseLock() {
			owner.releaseLock();
		}

		public void getLock() {
			owner.getLock();
		}

		public boolean canEditPasteShapes() {
			return owner.getSelection().getAreaCount() == 1;
		}

		public void checkAllowSelection(ShapeImpl drawing, short source) throws ShapeException {
			if (owner.getBookViewInfo().getSelectedSheetCount() > 1) {
				throw new ShapeException(ShapeException.eGeneric);
			}
			owner.getSheet().getDrawingClient().checkAllowSelection(drawing, source);
			if (!owner.getSheetViewInfo().isAllowObjectSelections()) {
				throw new ShapeException(ShapeException.eSheetIsProtected);
			}
		}

		public SelectionManager getDrawingSelection() {
			try {
				owner.getSheet().getDrawing();
				return owner.getSheetViewInfo().getSelection().getDrawingSelection();
			} catch (Exception e) {
				return null;
			}
		}

		public ClientPainter getClientPainter(int pane) {
			return owner.getPainter(pane, 123);
		}

		public Object saveViewState() {
			return owner.saveViewState(owner.m_book.getNullCopyInfo());
		}

		public DrawingClient getActiveDrawingClient() {
			try {
				return owner.getSheet().getDrawingClient();
			} catch (Exception e) {
				return null;
			}
		}

		public int getPane(int x, int y, boolean scrollable) {
			return owner.getPane(x, y, scrollable);
		}

		public DrawingView getDrawingView() {
			return owner.getDrawingView();
		}

		public UndoableObject getUndoableObject() {
			return owner.m_book.getUndoable();
		}

		public int getViewScale() {
			return owner.getViewScale();
		}

		public boolean isScrollable() {
			return true;
		}

		public void restoreViewState(Object drawingViewState) {
			owner.restoreViewState(drawingViewState, owner.m_book.getNullCopyInfo());
		}

		public int getActivePane() {
			return owner.getActivePane();
		}

		public void release(ShapeView view) {
		}

		public ClientController getClientController() {
			return (Controller) owner.getController();
		}

		public int getPane(int x, int y) {
			return owner.getPane(x, y);
		}

		public void getPaneBounds(int pane, IntRect rect) {
			rect.set(owner.paneRects[pane]);
		}

		public boolean isVisiblePane(int pane) {
			return owner.isVisiblePane(pane);
		}

		/**
		 * Maps to isSplitY: a horizontal divider splits the rows.
		 */
		public boolean isHSplit() {
			return owner.getSheetViewInfo().isSplitY();
		}

		public boolean isVSplit() {
			return owner.getSheetViewInfo().isSplitX();
		}

		public void setActivePane(int pane) {
			owner.setActivePane(pane);
		}

		/**
		 * The view class depends on m_eControl; unknown values get ControlShapeView.
		 */
		public ShapeView newShapeView(ShapeImpl obj, ViewAdapter viewAdapter) {
			switch (((SheetDrawingObject) obj).m_eControl) {
				case 5:
					return new ChartShapeView(owner, viewAdapter);
				case 7:
				case 8:
				case 32765:
					return new CheckControlView(owner, viewAdapter);
				case 11:
					return new ListBoxView(owner, viewAdapter);
				case 20:
					return new ComboBoxCellView(owner, viewAdapter);
				case 32767:
					return new EmbeddedSheetView(owner, viewAdapter);
				default:
					return new ControlShape(owner, viewAdapter);
			}
		}

		public boolean hasActiveDrawing() {
			return owner.hasActiveDrawing();
		}

		public ShapeDrawing getActiveDrawing() {
			return owner.getActiveDrawing();
		}

		ClientViewImpl(SSView view) {
			owner = view;
		}
	}

	class TabModelImpl implements TabStrip.TabModel {
		public int getCurrentTab() {
			return SSView.this.getSheet() == null ? 0 : SSView.this.getSheet().getSheetNumber();
		}

		public int getTabCount() {
			return SSView.this.m_book != null ? SSView.this.m_book.getSheetCount() : 0;
		}

		public boolean isTabHidden(int tabIndex) {
			return SSView.this.m_book.getSheet(tabIndex).getHiddenState() != 0;
		}

		/**
		 * Hidden sheets get empty text and return false.
		 */
		public boolean getTabText(int tabIndex, CharBuffer value) {
			Sheet sheet = SSView.this.m_book.getSheet(tabIndex);
			boolean show = sheet.getHiddenState() == 0;
			value.init(show ? sheet.getName() : "");
			return show;
		}

		public IconData getTabIcon(int tabIndex) {
			return null;
		}

		public boolean isTabSelected(int tabIndex) {
			return SSView.this.getBookViewInfo().isSheetSelected(tabIndex);
		}

		public void setFirstShownTab(int tabIndex) {
			if (SSView.this.bookViewInfo != null) {
				SSView.this.bookViewInfo.setFirstShownSheetTab(tabIndex);
			}
		}

		public int getFirstShownTab() {
			return SSView.this.bookViewInfo != null ? SSView.this.bookViewInfo.getFirstShownSheetTab() : 0;
		}

		public void setTabSelected(int tabIndex, boolean selected) {
			SSView.this.getBookViewInfo().setSheetSelected(tabIndex, selected);
		}

		public boolean isShowVScrollbar() {
			if (SSView.this.isChartSheet()) {
				return SSView.this.hasChartNotSizeWith();
			}
			switch (SSView.this.getSheetViewInfo().getShowVScrollbar()) {
				case 1:
					return true;
				case 2:
					return SSView.this.isActive();
				default:
					return false;
			}
		}

		public boolean isShowHScrollbar() {
			if (SSView.this.isChartSheet()) {
				return SSView.this.hasChartNotSizeWith();
			}
			switch (SSView.this.getSheetViewInfo().getShowHScrollbar()) {
				case 1:
					return true;
				case 2:
					return SSView.this.isActive();
				default:
					return false;
			}
		}

		public boolean isShowSplitters() {
			return false;
		}

		public boolean isActiveSplitters() {
			return true;
		}

		public boolean isShowNewTab() {
			return false;
		}

		public boolean isDraggableTabs() {
			return false;
		}

		/**
		 * Offsets into view coordinates only when positive, so 0 still means no split.
		 */
		public IntPoint getClientSplit() {
			IntPoint result = SSView.this.getSplitPixels();
			if (result.x > 0) {
				result.x += SSView.this.clientRect.x;
			}
			if (result.y > 0) {
				result.y += SSView.this.clientRect.y;
			}
			return result;
		}

		/**
		 * Within 7 pixels of the far edge counts as no split.
		 */
		public void setClientSplit(int x, int y) {
			if (x > 0) {
				x -= SSView.this.clientRect.x;
				if (x >= SSView.this.clientRect.width - 7) {
					x = 0;
				}
			}
			if (y > 0) {
				y -= SSView.this.clientRect.y;
				if (y >= SSView.this.clientRect.height - 7) {
					y = 0;
				}
			}
			SSView.this.setSplitPosition(x, y);
		}

		public void setCurrentTab(int tabIndex) {
			SSView.this.setSheet(SSView.this.m_book.getSheet(tabIndex));
			SSView.this.invalidateTabView();
		}

		public double getTabRatio() {
			return SSView.this.getBookViewInfo().getSheetTabRatio();
		}

		public void setTabRatio(double ratio) {
			SSView.this.getBookViewInfo().setSheetTabRatio(ratio);
		}

		public short getShowTabs() {
			return SSView.this.getBookViewInfo().getShowTabs();
		}
	}

	/**
	 * The primary scrollbar drives the upper or left pane, unless frozen with a split on its axis.
	 * The secondary always drives the lower or right pane.
	 */
	public class ScrollbarModel extends ScrollbarModelBase {
		private final boolean vertical;
		private final boolean secondary;
		private int changedMax = -1;

		private Sheet getSheetOrActive() {
			Sheet sheet = SSView.this.getSheet();
			return sheet != null ? sheet
					: SSView.this.getBook().getSheetImpl(SSView.this.getBookViewInfo().getActiveSheetIndex());
		}

		/** The sheet's view info in this view, or the sheet's default one before this view made its own. */
		private SheetViewInfo sheetViewInfo() {
			return getSheetOrActive().createViewInfo(SSView.this.getBookViewInfo());
		}

		@Override
		public void changed() {
			// Ignored until the book is initialised.
			if (SSView.this.getBook() != null && SSView.this.getBook().isInited()) {
				super.changed();
			}
		}

		@Override
		protected boolean isInverted() {
			return false;
		}

		@Override
		public int getValue() {
			if (SSView.this.getBook() == null || getSheetOrActive() == null) {
				return 0;
			}
			SheetViewInfo svi = sheetViewInfo();
			return vertical
					? !secondary && (!svi.isFrozenPanes() || !svi.isSplitY()) ? svi.getTopRowInUpperPane()
							: svi.getTopRowInLowerPane()
					: !secondary && (!svi.isFrozenPanes() || !svi.isSplitX()) ? svi.getLeftColInLeftPane()
							: svi.getLeftColInRightPane();
		}

		@Override
		public int getExtent() {
			return 1;
		}

		@Override
		public int getMinimum() {
			if (SSView.this.getBook() == null || getSheetOrActive() == null) {
				return 0;
			}
			SheetViewInfo svi = sheetViewInfo();
			// With a frozen split, the range starts at the frozen row or column.
			return vertical ? svi.isFrozenPanes() && svi.isSplitY() ? svi.getFrozenRow() : svi.getMinRow()
					: svi.isFrozenPanes() && svi.isSplitX() ? svi.getFrozenCol() : svi.getMinCol();
		}

		@Override
		public int getMaximum() {
			if (SSView.this.getBook() == null || getSheetOrActive() == null) {
				return 0;
			}
			// keep the maximum stable while the thumb is being dragged
			if (changedMax < 0 || !getValueIsAdjusting()) {
				// At least value + 10 or the last used index, capped at the sheet maximum. For
				// example, value 100 and last row 50 give 111.
				changedMax = NumberComparator.max(getValue() + 10,
						vertical ? getSheetOrActive().getLastRow() : getSheetOrActive().getLastCol());
				changedMax = NumberComparator.min(changedMax,
						vertical ? sheetViewInfo().getMaxRow() : sheetViewInfo().getMaxCol());
			}
			return changedMax + 1;
		}

		@Override
		protected void _setValue(int value) {
			if (SSView.this.getBook() != null) {
				SheetViewInfo svi = sheetViewInfo();
				if (vertical) {
					if (!secondary && (!svi.isFrozenPanes() || !svi.isSplitY())) {
						svi.setTopRowInUpperPane(value);
					} else {
						svi.setTopRowInLowerPane(value);
					}
				} else if (!secondary && (!svi.isFrozenPanes() || !svi.isSplitX())) {
					svi.setLeftColInLeftPane(value);
				} else {
					svi.setLeftColInRightPane(value);
				}
			}
		}

		/**
		 * Extent, minimum and maximum are derived from the view info, so these setters have no
		 * effect.
		 */
		@Override
		protected void _setExtent(int len) {
		}

		@Override
		protected void _setMinimum(int min) {
		}

		@Override
		protected void _setMaximum(int max) {
		}

		public ScrollbarModel(boolean vertical, boolean secondary) {
			super(SSView.this.adapterStub);
			this.vertical = vertical;
			this.secondary = secondary;
		}
	}
}
