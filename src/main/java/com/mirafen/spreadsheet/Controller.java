/*
 * Runs the spreadsheet view's input handling. It turns key presses, typed characters, mouse hits,
 * focus changes and wheel turns into selection moves, scrolling, cell edits, format painting and
 * sheet-tab actions. A cell edit starts in startCellEdit, which snapshots the selection, selected
 * sheets and sheet number into the editor's SelectionState, then publishes currentEdit and
 * activeTextArea. It ends through endEdit, where finishEdit restores that snapshot and
 * commitEditValue writes the text through Action. The registered ControllerListeners can veto both
 * steps. While a formula is open, insertReference types the current selection into it, and
 * isEditing is true exactly while activeTextArea is non-null.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.UndoableEdit;

import com.mirafen.ss.SSView;
import com.mirafen.ss.CellEditor;
import com.mirafen.ss.EditInfo;
import com.mirafen.ss.CopyAction;
import com.mirafen.ss.ClientTextbox;

import track.PdfOptions;

import pivot.PivotRangeImpl;
import pivot.PivotRangeController;

import app.peer.EditBarTextArea;

import ui.TextArea;
import ui.TextAreaHost;
import ui.UIComponent;
import ui.UIEvent;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.RangeRef;
import com.mirafen.drawing.DrawingController;
import com.mirafen.mvc.MouseTracker;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.Font;
import com.mirafen.paint.FontRuns;
import com.mirafen.paint.FontRunList;
import com.mirafen.paint.RegionRect;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.DateTimeParts;
import com.mirafen.util.CellGroup;
import com.mirafen.util.MessageCodes;

import java.awt.Toolkit;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.ss.Action;
import com.mirafen.ss.Book;
import com.mirafen.ss.BookViewInfo;
import com.mirafen.ss.Selection;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetViewInfo;
import com.mirafen.ss.SheetPainter;
import com.mirafen.ss.AxisList;
import com.mirafen.ss.UiResources;
import com.mirafen.ss.SheetCell;
import com.mirafen.ss.SharedCellFormat;
/**
 * The controller is also the TextAreaListener and TextAreaSizer of its own in-cell editor:
 * setEditTarget and showEditor register it, and sizeTextArea answers the editor's resize requests.
 */
@SuppressWarnings("all")
public class Controller extends com.mirafen.mvc.ControllerBase implements RangeSource, ui.TextAreaListener, ui.TextAreaSizer, com.mirafen.drawing.TextboxEditSupport {

	/**
	 * Every book, sheet, selection and painter query goes through this view, so the controller
	 * holds no sheet data of its own.
	 */
	final transient SSView view;
	/**
	 * hitTest offers the mouse to these trackers in a fixed priority order; the first whose hit()
	 * returns true receives the drag.
	 */
	transient MouseTracker scrollTracker;
	transient MouseTracker columnResizeTracker;
	transient MouseTracker rowResizeTracker;
	transient MouseTracker autoFillTracker;
	transient MouseTracker formatPaintTracker;
	transient MouseTracker objectTracker;
	transient MouseTracker tabTracker;
	transient MouseTracker addTracker;
	transient MouseTracker addListenerTracker;
	/**
	 * Scratch rectangle shared by layoutEditor and sizeTextArea; each overwrites it with
	 * rangeToPixels before reading it.
	 */
	transient RegionRect cellRect;
	/**
	 * Active cell recorded by recordEditAnchor before a move; autoFillIfNeeded compares the new
	 * active cell against it.
	 */
	transient CellAddress editAnchor;
	/**
	 * Set by init and invalidateEdit, and cleared by prepareEdit once refreshEditText has run, so
	 * the edit text is resynced at most once per invalidation.
	 */
	transient boolean layoutDirty;
	/**
	 * Created lazily by getEditState and reused for every cell edit; holds the SelectionState
	 * snapshot taken when an edit starts.
	 */
	public transient CellEditor editState;
	/**
	 * Non-null only while an edit is open; for cell edits it is the same object as editState, and
	 * finishEdit commits only in that case.
	 */
	public transient CellEditor currentEdit;
	/**
	 * These three flags are captured by recordEditAnchor before a move: the enter mode, whether
	 * the current cell editor is in use, and whether an auto-fill should follow the move.
	 */
	transient boolean textOnly;
	transient boolean formulaArray;
	transient boolean autoFillPending;
	/**
	 * Raised only by cancelEdit; key handlers compare it before and after endEdit to learn whether
	 * the edit was cancelled meanwhile.
	 */
	transient int beepCount;
	/**
	 * Re-entry guard so showing the locked-cell error cannot trigger a second error while the
	 * first is shown.
	 */
	transient boolean showingLockedError;
	/**
	 * The text area that currently owns editing; isEditing tests this field alone, not
	 * currentEdit.
	 */
	private TextArea activeTextArea;
	/**
	 * These two edit-bar areas form the matrix section; isEditingMatrixSection is true when either
	 * one is active.
	 */
	private EditBarTextArea clipboardTarget;
	private EditBarTextArea editTarget;
	/**
	 * Last bounds given to the in-cell editor; sizeTextArea returns false for a request equal to
	 * them.
	 */
	private Bounds editorBounds;
	/**
	 * Source range of a pending format paint; non-null means format-paint mode, and
	 * applyFormatPaint clears it before doing anything else.
	 */
	transient TArea formatPaintSource;
	/**
	 * Snapshot that beginMatrixEdit fills when a matrix-section area takes over editing.
	 */
	private SelectionState formatPaintState;
	/**
	 * Wheel delta not yet turned into whole scroll steps; its sign is kept between calls.
	 */
	private int wheelRemainder;
	private int wheelStep;
	/**
	 * True only when the last hitTest chose objectTracker; every hitTest resets it first.
	 */
	private boolean draggingCells;

	/** Selection and sheet state saved when an edit starts, restored when it ends. */
	public class SelectionState {
		/**
		 * Set only while finishEdit switches back to the saved sheet; insertReference does nothing
		 * while it is set.
		 */
		private boolean formatPaintActive;
		/**
		 * Selection as it stood when the edit began; finishEdit copies it back over the live
		 * selection.
		 */
		private Selection selection;
		/**
		 * Selected-sheet flags at edit start, compared with Arrays.equals to detect a sheet change
		 * during the edit.
		 */
		private boolean[] sheetsSelected;
		/**
		 * Sheet number at edit start; layoutEditor and sizeTextArea place the editor only while
		 * this sheet is shown.
		 */
		private int savedSheet;

		public String toString() {
			return super.toString();
		}

		/**
		 * The Selection is built against the SheetViewInfo that is current when the state is
		 * created.
		 */
		private SelectionState() {
			selection = new Selection(Controller.this.getSheetViewInfo());
		}
	}
	/**
	 * Grown by doubling in addControllerListener; only the first listenerCount slots are live.
	 */
	private ControllerListener[] listeners;
	private int listenerCount;
	transient Action cachedAction;
	/**
	 * Scratch buffer reused by insertReference and refreshEditText, so neither may hold its
	 * contents across the other.
	 */
	CharBuffer editBuffer;
	/**
	 * Handles editing of shape textboxes; the textbox methods at the end of the class forward to
	 * it.
	 */
	private TextboxEditorManager textboxEditor;
	/**
	 * These three function names are looked up once in the UI locale by insertReference and then
	 * reused for later pivot references.
	 */
	private transient java.lang.String pivotDataName;
	private transient java.lang.String pivotDateName;
	private transient java.lang.String pivotTimeName;
	/**
	 * Pane order for key code 117: from pane 0, nextPane gives 2, then 3, then 1, then back to 0;
	 * previousPane walks the same cycle in reverse.
	 */
	final static transient int[] nextPane;
	final static transient int[] previousPane;
	
	/**
	 * Every tracker receives this controller, and init marks the edit layout dirty so the first
	 * prepareEdit resyncs the edit text.
	 */
	public Controller(SSView view) {
		super(view);
		this.editorBounds = new Bounds();
		this.wheelRemainder = 0;
		this.wheelStep = 0;
		this.draggingCells = false;
		this.listeners = new ControllerListener[2];
		this.editBuffer = new CharBuffer();
		this.textboxEditor = new TextboxEditorManager(this);
		
		this.view = view;
		scrollTracker = new ScrollTracker(this);
		columnResizeTracker = new ColumnResizeTracker(this);
		rowResizeTracker = new RowResizeTool(this);
		autoFillTracker = new AutoFillTool(this);
		formatPaintTracker = new FormatPaintTracker(this);
		objectTracker = new com.mirafen.ss.RangeDragTool(this);
		tabTracker = new TabTracker(this);
		addTracker = new AddTracker(this);
		addListenerTracker = new PdfOptions(this);
		cellRect = new RegionRect();
		editAnchor = new CellAddress();
		init();
	}
	
	protected CopyableNode createEditSession(com.mirafen.util.UndoContext undoContextOut) {
		throw new UnsupportedOperationException();
	}
	
	protected void initEditSession(com.mirafen.util.ArrayValue session, com.mirafen.util.UndoContext undoContext) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Appends the listener, doubling the array when it is full (2, 4, 8 slots); the same listener
	 * may be added more than once.
	 */
	public void addControllerListener(ControllerListener listener) {
		if (listenerCount == listeners.length) {
			ControllerListener[] listeners2 = new ControllerListener[listeners.length * 2];
			System.arraycopy(listeners, 0, listeners2, 0, listenerCount);
			listeners = listeners2;
		}
		listeners[listenerCount++] = listener;
	}
	
	/**
	 * Raising beepCount before ending lets a caller that snapshotted the counter see that the edit
	 * was discarded rather than committed.
	 */
	public void cancelEdit() {
		beepCount++;
		endEdit(false, false);
	}
	
	/**
	 * Leaves format-paint mode without touching the selection or any cells.
	 */
	public void cancelFormatPaint() {
		formatPaintSource = null;
	}
	
	/**
	 * Clears every selected area. The low three bits of cellAreas choose what is cleared, and
	 * recalcOption is passed on to Action.
	 */
	public void editClear(short cellAreas, short recalcOption) throws LockedCellException, EditException, ChartException, CellException {
		Selection selection = getSheetViewInfo().getSelection();
		// With none of the three bits set, the user is asked whether to clear everything; with no
		// selected area, nothing happens.
		if ((cellAreas & 7) == 0) {
			UiResources resources = UiResources.getResources(getBook().getGroup(), getAdapter().getUILocale());
			if (selection.getAreaCount() != 0) {
				// Only a message-box result of 4 leads on, by calling again with all three bits
				// (7).
				if (view.messageBox(resources.getString(1073741887), resources.getString(1073741888), (short)12) == 4) editClear((short)7, recalcOption);
				return;
			}
			return;
		}
		// Bits above the low three are rejected before any lock check or change.
		if ((cellAreas & ~7) != 0) throw new ChartException(MessageCodes.eGeneric);
		// Clearing with only bit 1 adds flag 16384 to the option handed to checkLocked.
		if (cellAreas == 1) recalcOption |= 16384;
		getAction().checkLocked(recalcOption);
		// checkLocked has run first, so the clearing starts only after the lock check for the
		// whole selection has passed.
		for (int i = 0; i < selection.getAreaCount(); i++) getAction().clearRange(selection.getAreaConst(i), false, (short)0, cellAreas, true);
	}

	/**
	 * With shapes selected, Delete and Edit > Clear delete them, as one undoable edit, and leave
	 * the cells; false when no shape is selected.
	 */
	public boolean deleteSelectedShapes() throws CellException {
		com.mirafen.drawing.DrawingView drawing = view.getDrawingView();
		if (drawing.getSelection() == null || drawing.getSelection().getSelectionCount() == 0) return false;
		// The undo edit is created before deleteSelection and fired after it returns; if
		// deleteSelection throws, nothing is fired.
		com.mirafen.drawing.UndoEdit edit = wantsUndoableEdit() ? com.mirafen.drawing.UndoEdit.getInsDelShapeEdit(drawing, 1073741924) : null;
		drawing.deleteSelection();
		if (edit != null) fireUndoableEdit(edit);
		return true;
	}

	/**
	 * The formulaArray parameter shadows the field of the same name and is passed on to
	 * commitEditValue unchanged.
	 */
	private void finishEdit(boolean commitValue, boolean formulaArray) {
		if (currentEdit != null) {
			assert activeTextArea == currentEdit.getCurrentEditor();
			view.invalidateSelection();
			if (currentEdit == getEditState()) {
				if (sheet() != null) {
					// The user may have switched sheets during the edit to pick a reference, so
					// the original sheet and sheet selection are brought back before the value is
					// written.
					if (sheet().getSheetNumber() != editState.getSelectionState().savedSheet || !equals(getBookViewInfo().getSheetsSelected(), editState.getSelectionState().sheetsSelected)) {
						getBookViewInfo().setSheetsSelected(editState.getSelectionState().sheetsSelected);
						// While the sheet switch runs, formatPaintActive is true, which makes
						// insertReference return without inserting a reference.
						editState.getSelectionState().formatPaintActive = true;
						view.setSheet(currentBook().getSheet(editState.getSelectionState().savedSheet));
						editState.getSelectionState().formatPaintActive = false;
					}
				}
				// The live selection is replaced by the one saved at edit start, so
				// commitEditValue writes into the cell that was being edited.
				getSheetViewInfo().getSelection().silentCopy(editState.getSelectionState().selection, getBook().getNullCopyInfo());
				// If the commit is refused (listener veto, formulas not allowed, or an error), the
				// editor stays open and activeTextArea stays set, so endEdit returns false.
				if (commitEditValue(commitValue, formulaArray)) {
					currentEdit = null;
					view.setEditInfo((EditInfo)null);
					editState.setEditing(false);
					editState.setCurrentEditor((TextArea)null);
					activeTextArea = null;
					removeEditorComponent();
					view.requestFocus();
					invalidateEdit();
				}
			}
			else {
				// When currentEdit is not the main editor, the edit is detached without committing
				// anything.
				setCurCellEdit(null);
				activeTextArea = null;
			}
		}
	}
	
	/**
	 * Ends any textbox edit first, then the cell edit. Returns true when no text area is left
	 * active, so callers move the selection only after a successful close.
	 */
	public boolean endEdit(boolean commitValue, boolean formulaArray) {
		if (currentEdit != null) {
			endEditTextbox(commitValue);
			finishEdit(commitValue, formulaArray);
		}
		return activeTextArea == null;
	}
	
	/**
	 * Always reports the focus event as consumed.
	 */
	public boolean focusGained(UIComponent dispatcher) {
		boolean consumed = true;
		if (!super.focusGained(dispatcher)) {
			// When the base class does not handle it, a text area gaining focus becomes the
			// current editor while an edit is open, and otherwise focus goes back to the view; any
			// other component hands focus to the active editor.
			if (dispatcher instanceof TextArea) if (isEditing()) startEditIfAllowed((TextArea)dispatcher); else view.requestFocus();
			else focusEditor();
		}
		return consumed;
	}
	
	/**
	 * Builds one Action on first use and returns that same instance afterwards.
	 */
	public Action getAction() {
		Action action;
		if (cachedAction == null) cachedAction = action = new Action(this);
		else action = cachedAction;
		return action;
	}
	
	public Book getBook() {
		return view.getBook();
	}
	
	public CellGroup getGroup() {
		return view.getGroup();
	}
	
	public BookViewInfo getBookViewInfo() {
		return view.getBookViewInfo();
	}
	
	/**
	 * Callable only while editing and with an open edit, as the asserts require.
	 */
	public TextArea getCurCellEdit() {
		assert isEditing();
		assert currentEdit != null;
		return currentEdit.getCurrentEditor();
	}
	
	public SheetObjectAdapter createEditBarController() {
		return new SheetObjectAdapter(getSSView().editBar);
	}
	
	public DrawingController createDrawingController() {
		return new DrawingController(this, getSSView().getDrawingView());
	}
	
	public PivotRangeController createPivotRangeController() {
		return new PivotRangeController(this, getSSView().getPivotRangeView());
	}
	
	public Selection getSelection() {
		return getSheetViewInfo().getSelection();
	}
	
	public Sheet getSheet() {
		return view.getSheet();
	}
	
	public SheetViewInfo getSheetViewInfo() {
		return view.getSheetViewInfo();
	}
	
	/**
	 * Fills sheets with the first and last selected sheet when the selection is one unbroken run.
	 * For example, sheets 2, 3 and 4 selected out of 6 give {2, 4}. With no selected sheet, or
	 * with a gap such as 1 and 3, it calls throwSXException with 35.
	 */
	public void getSingleSheetSelection(int[] sheets) throws CellException {
		int first = 0;
		int curSheetCount = currentBook().getSheetCount();
		BookViewInfo bookViewInfo = getBookViewInfo();
		while (!bookViewInfo.isSheetSelected(first)) if (++first == curSheetCount) throwSXException((short)35);
		int lastSelectedSheet;
		for (lastSelectedSheet = first; lastSelectedSheet + 1 < curSheetCount && bookViewInfo.isSheetSelected(lastSelectedSheet + 1); lastSelectedSheet++) ;
		for (int i = lastSelectedSheet + 1; i < curSheetCount; i++) {
			if (bookViewInfo.isSheetSelected(i)) throwSXException((short)35);
		}
		sheets[0] = first;
		sheets[1] = lastSelectedSheet;
	}
	
	public SSView getSSView() {
		return view;
	}
	
	public void init() {
		layoutDirty = true;
	}

	/**
	 * Marks the edit text stale and asks the view to update later; prepareEdit does the actual
	 * resync.
	 */
	public void invalidateEdit() {
		layoutDirty = true;
		view.updateGUILater();
	}
	
	public boolean isEditing() {
		return activeTextArea != null;
	}
	
	/**
	 * Matrix-section editing means one of the two edit-bar areas is active; navigation keys and
	 * plain cell starts are held back while it lasts.
	 */
	public boolean isEditingMatrixSection() {
		return isEditing() && (activeTextArea == clipboardTarget || activeTextArea == editTarget);
	}
	
	public boolean isFormatPaintMode() {
		return formatPaintSource != null;
	}

	/**
	 * True when any selected sheet is protected; for any unselected sheet the protection state
	 * does not matter.
	 */
	public boolean isSelectedSheetProtected() {
		for (int i = 0; i < currentBook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i) && currentBook().getSheet(i).isProtected()) return true;
		}
		return false;
	}
	
	/**
	 * An action is allowed only when every selected sheet allows it; with no sheet selected, the
	 * result is true.
	 */
	public boolean isAllowedSheetAction(int action) {
		for (int i = 0; i < currentBook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i) && !currentBook().getSheet(i).isAllowed(action)) return false;
		}
		return true;
	}
	
	/**
	 * Handles keys by key code, after the base class and any open drop-down get the first chance.
	 * Navigation keys act only when selections are allowed and no matrix section is being edited.
	 * Returns whether the key was used.
	 */
	public boolean keyPressed(UIComponent dispatcher, int keyCode) {
		boolean consumed = super.keyPressed(dispatcher, keyCode);
		if (consumed) return consumed;
		// During a textbox edit the key is left unconsumed so that it reaches the textbox's own
		// text area.
		if (isEditTextbox()) return false;
		// The keys of an open cell edit are the edit's: a drop-down left open closes as with Escape.
		if (isEditing()) view.handleDropdownKey(false, 27);
		else if (view.handleDropdownKey(isControlDown(), keyCode)) return true;
		// Painter read before any scrolling; the page keys compare its first visible row with the
		// one after the scroll.
		SheetPainter painter = view.getPainter(view.getActivePane(), 127);
		boolean altDown = isAltDown();
		if (!altDown) {
			Sheet curSheet = sheet();
			boolean emptySelection = getSheetViewInfo().getSelection().isEmptySelection();
			boolean hasSelected1Area = (getSheetViewInfo().getSelection().getAreaCount() > 0);
			boolean allowSelections = getSheetViewInfo().isAllowSelections();
			boolean allowCellTextDlg = getSheetViewInfo().isAllowCellTextDlg();
			boolean shiftDown;
			boolean scrollLock;
			boolean controlDown = isControlDown();
			// The selection-dependent flags are true only while at least one area is selected, so
			// modifiers have no effect on an empty selection.
			boolean sel1AreaWithCTRL = hasSelected1Area & controlDown;
			boolean bHasSelected1AreaShiftDown = hasSelected1Area & (shiftDown = isShiftDown());
			boolean endingTab;
			boolean ctrlAlt;
			scrollLock = isScrollLock();
			// ctrlAlt holds when an area is selected and both Shift and Control are down; it
			// commits as an array formula and suppresses the move after the commit.
			ctrlAlt = (bHasSelected1AreaShiftDown & sel1AreaWithCTRL);
			endingTab = !altDown && !controlDown && !shiftDown;
			try {
				switch (keyCode) {
					// Key code 9 commits the edit and moves the active cell sideways. The move
					// happens only when the commit succeeded, the key is not ctrlAlt, selections
					// are allowed and the edit was not cancelled during endEdit.
					case 9:
						if (!controlDown) {
							consumed = true;
							// Local snapshot shadowing the field; if cancelEdit ran inside
							// endEdit, the counter differs and the move is skipped.
							int beepCount = this.beepCount;
							if (!ctrlAlt) recordEditAnchor();
							if (getSheetViewInfo().isAllowTabs()) {
								// With tabs disallowed the key is left unconsumed, though an
								// auto-fill check still runs afterwards.
								if (endEdit(true, ctrlAlt) && !ctrlAlt && hasSelected1Area && allowSelections && this.beepCount == beepCount) {
									advanceAndShow(true, bHasSelected1AreaShiftDown);
								}
							}
							else consumed = false;
							if (!ctrlAlt) autoFillIfNeeded();
						}
						break;
					// Key code 10 pastes when Action reports a paste is possible; otherwise it
					// commits and moves down (backward with Shift), like key 9.
					case 10: {
						consumed = true;
						if (getAction().canEditPaste()) getAction().editPaste(true);
						else {
							int beepCount = this.beepCount;
							if (!ctrlAlt) recordEditAnchor();
							// Read before endEdit, because ending the edit clears activeTextArea
							// and the test would then always be false.
							boolean editingMatrixSection = isEditingMatrixSection();
							if (endEdit(true, ctrlAlt) && !ctrlAlt && hasSelected1Area && allowSelections && this.beepCount == beepCount && !editingMatrixSection) {
								advanceAndShow(false, bHasSelected1AreaShiftDown);
							}
							if (!ctrlAlt) autoFillIfNeeded();
						}
						break;
					}
					// Key code 27 with no modifier cancels a pending cut or copy first; only when
					// none is pending does it drop format-paint mode and discard an open edit.
					case 27:
						if (endingTab) {
							consumed = true;
							if (getAction().isCutOrCopyMode()) getAction().cancelClipboard();
							else {
								cancelFormatPaint();
								if (activeTextArea != null) endEdit(false, false);
							}
						}
						break;
					// Key code 127 acts only when no edit is open: it deletes selected shapes if
					// there are any, otherwise it clears the selected areas (bits 6, option 15)
					// under one undoable edit, if deleting is allowed.
					case 127:
						if (activeTextArea == null && endingTab) {
							consumed = true;
							if (deleteSelectedShapes()) break;
							if (getSheetViewInfo().isAllowDelete() && hasSelected1Area) {
								view.showActiveCell();
								UndoableEdit edit = null;
								if (wantsUndoableEdit()) edit = UndoableEdit.getRegionEdit(view, 1073741924);
								editClear((short)6, (short)15);
								if (edit != null) fireUndoableEdit(edit);
							}
						}
						break;
					// These two codes are left unconsumed.
					case 123:
					case 118:
						break;
					// Key code 117 moves to the next visible pane (previous with Shift) unless
					// panes are frozen; a do-while is used so the active pane itself is never
					// chosen.
					case 117:
						if (!sel1AreaWithCTRL) {
							consumed = true;	
							if (!getSheetViewInfo().isFrozenPanes()) {
								int activePane, targetPane;
								targetPane = activePane = view.getActivePane();
								do {
									// For example, from pane 0 with panes 2 and 3 hidden, nextPane
									// gives 2, 3 and then 1; 1 is visible, so it becomes active.
									targetPane = bHasSelected1AreaShiftDown ? previousPane[targetPane] : nextPane[targetPane];
								} while (targetPane != activePane && !view.isVisiblePane(targetPane));
								if (targetPane != activePane) view.setActivePane(targetPane, true);
							}
						}
						break;
					case 114:
						if (endingTab && getBookViewInfo().isAllowDesigner()) {
							consumed = true;
							toggleDesigner(!isControlDown());
						}
						break;
					// Key code 115 acts only inside a formula edit.
					case 115:
						if (endingTab) {
							consumed = true;
							if (currentEdit != null && currentEdit.isFormula()) cycleReferenceType();
						}
						break;
					// Key code 120 recalculates only after any open edit commits; Control with
					// Shift forces a full recalculation first.
					case 120:
						consumed = true;
						if (endEdit(true, false)) {
							if (isControlDown() && isShiftDown()) currentBook().forceRecalc();
							currentBook().recalc();
						}
						break;
					// Key code 113 opens a multi-line text dialog for the entry.
					case 113:
						if (endingTab) {
							consumed = true;
							// Precedence reads this as (not editing and (locked, or no edit could
							// start, or the text has no newline)) or dialog not allowed. So an
							// open edit goes straight to the dialog, while a fresh one does so
							// only when its text contains a newline.
							if (!isEditing() && ((!hasSelected1Area && !emptySelection && isCurSheetProtected()) || !startCellEdit(false, true, false, 0, null) || editState.getCurrentEditor().indexOf('\n') < 0) || !allowCellTextDlg) break;
							// Repeats until endEdit accepts the text. Cancelling the dialog
							// discards the edit and leaves the loop through the inner break.
							do {
								String s = getAdapter().editText(UiResources.getResources(getBook().getGroup(), getAdapter().getUILocale()).getString(1073741891), editState.getCurrentEditor().getText(), 6, 50, editState.getCurrentEditor().getSelectionStart(), editState.getCurrentEditor().getSelectionEnd());
								if (s != null) editState.getCurrentEditor().setCheckedText(s);
								else {
									cancelEdit();
									break;
								}
							} while (!endEdit(true, false));
						}
						break;
					default:
						// Navigation starts from the extent cell when extending with Shift and
						// from the active cell otherwise; the copy keeps getNextEdge from moving
						// the selection's own cell.
						com.mirafen.ss.CellOffset start = new com.mirafen.ss.CellOffset();
						start.copy(bHasSelected1AreaShiftDown ? getSheetViewInfo().getSelection().extentCell : getSheetViewInfo().getSelection().getActiveCellConst());
						// An edit in enter mode still lets navigation keys move the selection,
						// which commits nothing here.
						if (allowSelections && !isEditingMatrixSection() && (currentEdit == null || currentEdit.enterMode)) {
							consumed = true;
							switch (keyCode) {
								// Key codes 33 and 34 scroll by a page. Without Control, the
								// active cell then follows to the new first visible row. With
								// Control and an area selected, they instead switch to the
								// previous or next sheet whose hidden state is 0, and beep when
								// there is none.
								case 33:
								case 34:
									if (!sel1AreaWithCTRL) {
										AxisList rowManager = painter.m_rowList;
										boolean pageUp = (keyCode == 33);
										int firstRow = rowManager.getFirstVisible();
										scrollBy(!sel1AreaWithCTRL, pageUp ? 3 : 2, 0, true);
										if (!scrollLock) {
											// The scroll is laid out before the new first row is read.
											int targetRow = view.getPainter(view.getActivePane(), 127).m_rowList.getFirstVisible();
											// When the scroll did not move (first visible row
											// unchanged), the cell jumps to the first visible row
											// (33) or the last visible row (34) instead.
											if (firstRow == targetRow) targetRow = (pageUp ? rowManager.getFirstVisible() : rowManager.getLastVisible());
											if (sel1AreaWithCTRL) moveSelectionTo(start.getRow(), targetRow, bHasSelected1AreaShiftDown, false, false);
											else moveSelectionTo(targetRow, start.getCol(), bHasSelected1AreaShiftDown, false, false);
										}
									}
									else {
										int targetSheet = sheet().getSheetNumber();
										int index = targetSheet;
										if (keyCode != 33) {
											while (++index < currentBook().getSheetCount()) {
												if (currentBook().getSheet(index).getHiddenState() == 0) {
													targetSheet = index;
													break;
												}
											}
										}
										else {
											while (--index >= 0) {
												if (currentBook().getSheet(index).getHiddenState() == 0) {
													targetSheet = index;
													break;
												}
											}
										}
										if (targetSheet != sheet().getSheetNumber()) view.setSheet(currentBook().getSheet(targetSheet));
										else beep();
									}
									break;
								// Key code 35 with Control goes to the last cell of the sheet's
								// active range; without it, to the last used column of the row, or
								// column 0 when getLastColForRow reports none (below 0). The key
								// is then left unconsumed.
								case 35:
									if (controlDown) {
										RangeRef usedRange = curSheet.getActiveRange();
										moveSelectionTo(usedRange.getRow2(), usedRange.getCol2(), bHasSelected1AreaShiftDown, false, true);
									}
									else {
										int lastCol = curSheet.getLastColForRow(start.getRow());
										moveSelectionTo(start.getRow(), (lastCol >= 0 ? lastCol : 0), bHasSelected1AreaShiftDown, false, true);
									}
									consumed = false;
									break;
								case 36: {
									SheetViewInfo sheetViewInfo = getSheetViewInfo();
									// Key code 36 goes to column 0, or to the frozen column when
									// panes are frozen; with Control the row goes to 0 (or the
									// frozen row) too, otherwise it stays.
									int index = sel1AreaWithCTRL ? (sheetViewInfo.isFrozenPanes() ? sheetViewInfo.getFrozenRow() : 0) : start.getRow();
									moveSelectionTo(index, (sheetViewInfo.isFrozenPanes() ? sheetViewInfo.getFrozenCol() : 0), bHasSelected1AreaShiftDown, false, false);
									break;
								}
								// The four arrow codes share one pattern: unconsumed when arrows
								// are disallowed, a one-line scroll under scroll lock, a jump to
								// the next data edge with Control, and otherwise a single-cell
								// step.
								case 37:
									if (!getSheetViewInfo().isAllowArrows()) {
										consumed = false;
										break;
									}
									if (scrollLock) scrollBy(false, 1, 0, true);
									else if (sel1AreaWithCTRL) {
										// getNextEdge moves start in place to the edge found in
										// the given direction.
										curSheet.getNextEdge((short)0, start);
										moveSelectionTo(start.getRow(), start.getCol(), bHasSelected1AreaShiftDown, false, false);
									}
									else {
										advanceActiveCell(0, -1, bHasSelected1AreaShiftDown);
									}
									break;
								case 38:
									if (!getSheetViewInfo().isAllowArrows()) {
										consumed = false;
										break;
									}
									if (scrollLock) scrollBy(true, 1, 0, true);
									else if (sel1AreaWithCTRL) {
										curSheet.getNextEdge((short)2, start);
										moveSelectionTo(start.getRow(), start.getCol(), bHasSelected1AreaShiftDown, false, false);
									}
									else {
										advanceActiveCell(-1, 0, bHasSelected1AreaShiftDown);
									}
									break;
								case 39:
									if (!getSheetViewInfo().isAllowArrows()) {
										consumed = false;
										break;
									}
									if (scrollLock) scrollBy(false, 0, 0, true);
									else if (sel1AreaWithCTRL) {
										curSheet.getNextEdge((short)1, start);
										moveSelectionTo(start.getRow(), start.getCol(), bHasSelected1AreaShiftDown, false, false);
									}
									else {
										advanceActiveCell(0, 1, bHasSelected1AreaShiftDown);
									}
									break;
								case 40:
									if (!getSheetViewInfo().isAllowArrows()) {
										consumed = false;
										break;
									}
									if (scrollLock) scrollBy(true, 0, 0, true);
									else if (sel1AreaWithCTRL) {
										curSheet.getNextEdge((short)3, start);
										moveSelectionTo(start.getRow(), start.getCol(), bHasSelected1AreaShiftDown, false, false);
									}
									else {
										advanceActiveCell(1, 0, bHasSelected1AreaShiftDown);
									}
									break;
								default:
									consumed = false;
									break;
							}
						}
						break;
				}
			}
			catch (CellException e) {
				// A CellException from any key action is shown to the user, and the key stays
				// consumed.
				view.showError(e);
			}
		}
		else if (keyCode == 10) {
			// With Alt down, key code 10 inserts a line break into the active text area; the key
			// is consumed even when no edit is open.
			consumed = true;
			if (isEditing()) {
				activeTextArea.replaceSelection("\n");
			}
		}
		return consumed;
	}
	
	/**
	 * Routes typed characters to the open cell editor, or starts a new edit with the character as
	 * its first text.
	 */
	public boolean keyTyped(UIComponent dispatcher, char ch) {
		if (super.keyTyped(dispatcher, ch)) return true;
		if (isEditTextbox()) return false;
		com.mirafen.util.WeightTableBase weightTable = getBook().getGroup().getWeightTable();
		if (isEditing() && activeTextArea == editState.getCurrentEditor()) {
			// startCellEdit can append '%' to a typed number and put the caret before it. Typing
			// '%' there moves the caret past the existing sign instead of adding a second one: for
			// "12%" with the caret at 2, position equals length minus 1 and the character is '%',
			// so the caret goes to 3.
			if (editState.getCurrentEditor().isFocus() && editState.autoPercent && ch == '%') {
				int position = editState.getCurrentEditor().getSelectionStart();
				String text = editState.getCurrentEditor().getText();
				if (position >= 0 && position == editState.getCurrentEditor().getSelectionEnd() && position == text.length() - 1 && text.charAt(position) == '%') {
					editState.getCurrentEditor().setCaretPosition(position + 1);
					return true;
				}
			}
			// Only printable characters (32 and up) are inserted here; control characters are left
			// for other handlers.
			if (getAdapter().isFocus() && ch >= 32) {
				editState.getCurrentEditor().replaceSelection(String.valueOf(ch));
				return true;
			}
		}
		else if (!isEditing() && ((isControlDown() == isAltDown()) || (com.mirafen.util.StringParser.isCellChar(ch) && !weightTable.isLetterOrDigit(weightTable.getParseWeight(ch)))) && (ch == 8 || com.mirafen.util.StringParser.isCellChar(ch))) {
			// Starts an edit for backspace (8, giving empty text) or a cell character, when
			// Control and Alt are both up or both down, or the character is not a letter or digit.
			// The caret goes right after the typed character, ahead of any '%' that was appended.
			String string = (ch == 8 ? "" : new Character(ch).toString());
			if (startCellEdit(true, true, true, ch, string) && getEditState().getCurrentEditor() != null) {
				editState.getCurrentEditor().setCaretPosition(string.length());
				return true;
			}
		}
		return false;
	}
	
	/** A shape's textbox is being edited: the keys typed go to its text area, not to a cell. */
	public boolean isEditTextbox() {
		return textboxEditor.getMFTextArea() != null || (view.getEditInfo() != null && !view.getEditInfo().isCellEdit());
	}
	
	/**
	 * Always reports the click as consumed.
	 */
	public boolean mouseDown(UIComponent dispatcher, int mouseX, int mouseY) {
		if (super.mouseDown(dispatcher, mouseX, mouseY)) return true;
		if (dispatcher instanceof TextArea) {
			// Clicking a matrix-section area commits the current edit and, if that succeeds, moves
			// editing into the clicked area.
			if (dispatcher == clipboardTarget) {
				if (activeTextArea != clipboardTarget) {
					if (endEdit(true, false)) beginMatrixEdit(clipboardTarget);
				}
			}
			else if (dispatcher == editTarget) {
				if (activeTextArea != editTarget) {
					if (endEdit(true, false)) beginMatrixEdit(editTarget);
				}
			}
			else if (currentEdit == null) {
				// Clicking another text area with no open edit leaves the matrix section first,
				// then starts a cell edit showing the existing entry.
				if (isEditingMatrixSection()) endEdit(true, false);
				if (!isEditing()) startCellEdit(false, false, false, 0, null);
			}
		}
		return true;
	}
	
	/**
	 * Picks the tracker for a mouse press and stores it in trackerRef[0]. addTracker is tried
	 * before the base class, and the sheet trackers only when the press lands inside the pane's
	 * painter rectangle.
	 */
	protected boolean hitTest(MouseTracker[] trackerRef) {
		draggingCells = false;
		boolean consumed = addTracker.hit();
		if (consumed) trackerRef[0] = addTracker;
		else if (!(consumed = super.hitTest(trackerRef))) {
			int mouseX = getAdapter().getMouseX();
			int mouseY = getAdapter().getMouseY();
			// An inactive view ignores the press unless its show-selections setting is 1.
			if (!view.isActive() && view.getSheetViewInfo().getShowSelections() != 1) return consumed;
			int activePane = view.getPane(mouseX, mouseY);
			if (activePane >= 0) {
				if (painterFor(activePane, 127).getRect().ptInRect(mouseX, mouseY)) {
					SSView thisView = (SSView)getView();
					// The view whose formula edit is open in this book; a non-interactive view may
					// still scroll while that edit is live, so a reference can be picked by
					// dragging.
					SSView curEditView = (SSView)currentBook().m_cache.getCurrentBookListener();
					Controller curEditController = (curEditView != null ? (Controller)curEditView.getController() : null);
					if (getSheetViewInfo().isAllowSelections()) {
						if (consumed = true) {
							if (view.isChartSheet()) consumed = false;
							else if (view.interactive) {
								boolean allowResize = getSheetViewInfo().isAllowResize();
								// The resize, auto-fill and tab trackers need resizing allowed
								// plus the matching sheet action. Format painting and range
								// dragging need no protected sheet selected. After those come
								// addListenerTracker and scrollTracker.
								if (allowResize && isAllowedSheetAction(1073741824) && columnResizeTracker.hit()) trackerRef[0] = columnResizeTracker;
								else if (allowResize && isAllowedSheetAction(8) && autoFillTracker.hit()) trackerRef[0] = autoFillTracker;
								else if (allowResize && isAllowedSheetAction(16) && tabTracker.hit()) trackerRef[0] = tabTracker;
								else if (!isSelectedSheetProtected() && formatPaintTracker.hit()) trackerRef[0] = formatPaintTracker;
								else if (!isSelectedSheetProtected() && objectTracker.hit()) {
									trackerRef[0] = objectTracker;
									draggingCells = true;
								}
								else if (addListenerTracker.hit()) trackerRef[0] = addListenerTracker;
								else if (scrollTracker.hit()) trackerRef[0] = scrollTracker;
								else consumed = false;
							}
							else if (curEditController != null && curEditView.isActive() && curEditController.currentEdit == curEditController.getEditState() && curEditController.currentEdit.isFormula() && scrollTracker.hit()) trackerRef[0] = scrollTracker;
							else consumed = false;
						}
					}
					// Row resizing is the last fallback and is tried even when selections are
					// disallowed.
					if (!consumed) {
						if (consumed = true) {
							if (rowResizeTracker.hit()) trackerRef[0] = rowResizeTracker;
							else consumed = false;
						}
					}
				}
			}
		}
		return consumed;
	}
	
	/**
	 * Removes every occurrence of the listener, by identity, and compacts the rest in order.
	 */
	public void removeControllerListener(ControllerListener listener) {
		int indexWrite = 0;
		for (int indexRead = 0; indexRead < listenerCount; indexRead++) {
			if (listeners[indexRead] != listener) listeners[indexWrite++] = listeners[indexRead];
		}
		listenerCount = indexWrite;
	}
	
	/**
	 * Ignored while a matrix-section area owns editing, so focus moves cannot pull editing away
	 * from it.
	 */
	private void startEditIfAllowed(TextArea textArea) {
		if (!isEditingMatrixSection()) setCurCellEdit(textArea);
	}
	
	/**
	 * activeTextArea and focus change only when switchEditor reports a switch.
	 */
	public void setCurCellEdit(TextArea textArea) {
		if (getEditState().switchEditor(textArea)) {
			activeTextArea = getEditState().getCurrentEditor();
			focusEditor();
		}
	}
	
	/**
	 * Opens a cell edit on the active cell and returns whether an edit is open afterwards. If one
	 * is already open, it returns true at once. containsKey means a typed key starts the edit;
	 * negate prefers the in-cell text area; keyCode '=' counts as a formula start.
	 */
	public boolean startCellEdit(boolean containsKey, boolean negate, boolean enterMode, int keyCode, String keyString) {
		// Any pending cut or copy is cancelled first, even when the edit then fails to start.
		getAction().cancelClipboard();
		int isEmpty = (!containsKey && keyString != null ? 1 : 0);
		if (currentEdit == null) {
			// A locked active cell on a protected selected sheet, or an empty selection on a
			// protected sheet, refuses the edit.
			if (isCurCellLocked() || (view.getSelection().isEmptySelection() && isCurSheetProtected())) {
				if (!showingLockedError) {
					showingLockedError = true;
					if (getSheetViewInfo().isAllowLockedCellsErrMsg()) view.showError(new LockedCellException(LockedCellException.eLockedCells));
					showingLockedError = false;
				}
				return false;
			}
			// Chart sheets and selections that cannot be shown never start an edit.
			if (view.isChartSheet()) return false;
			if (!view.getSelection().isShowableSelection()) return false;
			TextArea textArea = null;
			getEditState().enterMode = enterMode;
			// The edit starts only when an edit-bar editor exists or in-cell editing is allowed;
			// otherwise textArea stays null and the method beeps.
			if (editState.cellEditor != null || getSheetViewInfo().checkAllowInCellEditing()) {
				view.prepareCellEdit();
				editState.resetEditor(sheet().getBook().getDefaultFont());
				// With no typed key, the existing entry is loaded. An array formula has its outer
				// braces stripped, so "{=A1*2}" becomes "=A1*2"; a CellException leaves the text
				// null.
				if (keyString == null && !containsKey) {
					try {
						keyString = view.getActiveCellRange().getEntry();
						if (sheet().isArrayFormula(view.getActiveRow(), view.getActiveCol())) keyString = keyString.substring(1, keyString.length() - 1);
					}
					catch (CellException e) {
					}
				}
				SheetCell cell = sheet().getCell(view.getActiveRow(), view.getActiveCol());
				// An empty cell takes a temporary format for its position, so cellFormat is set
				// for both empty and filled cells.
				SharedCellFormat cellFormat = (cell == null ? sheet().getTmpFormat(view.getActiveRow(), view.getActiveCol(), 1) : cell.getFormat());
				byte color = 1;
				// typing into a percent-formatted cell appends '%' when the text is numeric
				if (containsKey && cellFormat.getValueFormat().getType() == 5) {
					// Each character's parse weight must be a digit or equal '-'. So "12" becomes
					// "12%", "ab" stays unchanged, and an empty string (from backspace) becomes
					// "%".
					boolean bPercent = true;
					if (keyString != null) {
						com.mirafen.util.WeightTableBase weightTable = getBook().getGroup().getWeightTable();
						int ch = keyString.length();
						while (bPercent) {
							if (ch-- <= 0) break;
							short category = weightTable.getParseWeight(keyString.charAt(ch));
							bPercent &= (weightTable.isDigit(category) || category == '-');
						}
						if (bPercent) keyString += '%';
					}
					else keyString = "%";
				}
				// Font, runs, wrap and alignment are copied only when there is text. With a typed
				// key, only the cell's first run font is used; otherwise all runs are copied.
				if (keyString != null) {
					editState.setText(keyString);
					if (cellFormat != null) {
						editState.setFont(cellFormat.getFont());
						if (cell != null && cell.getTextRuns() != null) {
							if (containsKey) editState.setFont(cell.getTextRuns().getFont(0));
							else {
								FontRuns fontRuns = new FontRuns();
								fontRuns.copy(cell.getTextRuns());
								editState.setRuns(fontRuns);
							}
						}
						editState.setWordWrap(cellFormat.m_bWrap);
						// Alignments 2, 4 and 6 map to editor alignment 2; 3 and 5 map to 3.
						// General (0) gives 3 for numbers and 1 otherwise; 1 stays 1; any other
						// value leaves the editor's alignment unchanged.
						switch (cellFormat.getHorizontalAlignment()) {
							case 2:
							case 4:
							case 6:
								editState.setHorizontalAlignment(2);
								break;
							case 3:
							case 5:
								editState.setHorizontalAlignment(3);
								break;
							case 0:
								if (cell == null) editState.setHorizontalAlignment(1);
								else if (cell.isNumber()) editState.setHorizontalAlignment(3);
								else if (cell.isText()) editState.setHorizontalAlignment(1);
								else editState.setHorizontalAlignment(1);
								break;
							case 1:
								editState.setHorizontalAlignment(1);
								break;
							default:
								break;
						}
						switch (cellFormat.m_eVAlignment) {
							case 1:
								editState.setVerticalAlignment(1);
								break;
							case 2:
								editState.setVerticalAlignment(2);
								break;
							default:
								editState.setVerticalAlignment(0);
								break;
						}
						// The editor fill colour stays 1 unless the cell has a fill pattern, in
						// which case the pattern's foreground index is used.
						if (cellFormat.m_nFillPattern != 0) color = (byte) cellFormat.m_nFGColor.getIndex();
					}
				}
				// With formulas disallowed, editing still goes ahead for a cell that is not a
				// formula and not started by '='.
				if (getSheetViewInfo().isAllowFormulas() || ((cell == null || !cell.isFormula()) && keyCode != '=')) {
					int beepCount = this.beepCount;
					// A listener veto, or a cancelEdit run by a listener, aborts the start before
					// any editor is shown.
					if (notifyStartEdit(editState.getCharBuffer()) || beepCount != this.beepCount) return false;
					showEditor(color);
					textArea = editState.cellEditor;
					// The in-cell area replaces the edit-bar editor when no edit-bar editor exists
					// or negate asks for it.
					if (textArea == null || (negate && editState.getInCellTextArea() != null)) {
						textArea = editState.getInCellTextArea();
					}
				}
			}
			if (textArea != null) {
				// The selection, selected sheets and sheet number are snapshotted before the edit
				// is published. finishEdit and layoutEditor rely on them.
				SelectionState selectionState = editState.getSelectionState();
				selectionState.selection.silentCopy(getSheetViewInfo().getSelection(), getBook().getNullCopyInfo());
				selectionState.sheetsSelected = getBookViewInfo().getSheetsSelected();
				selectionState.savedSheet = sheet().getSheetNumber();
				// Publishing currentEdit here is what turns the later finishEdit and
				// insertReference steps on.
				view.setEditInfo(currentEdit = editState);
				editState.setEditing(true);
				editState.refStart = -1;
				layoutEditor();
				setCurCellEdit(textArea);
				// Selects the whole text for a call with no typed key but given text, such as the
				// auto-fill value passed by autoFillIfNeeded.
				if (isEmpty != 0) editState.selectRange(0, editState.getCharBuffer().getLength());
				activeTextArea = currentEdit.getCurrentEditor();
				textArea.requestFocus();
			}
			else beep();
			// The selection is repainted even when the start failed.
			view.invalidateSelection();
		}
		// True also when the edit was already open before the call.
		return currentEdit != null;
	}
	
	public static void beep() {
		Toolkit.getDefaultToolkit().beep();
	}
	
	/**
	 * Starts editing in a matrix-section area, provided it is editable. It snapshots into
	 * formatPaintState and sets only activeTextArea. Because currentEdit stays null, endEdit
	 * returns false for as long as this editing lasts.
	 */
	private void beginMatrixEdit(EditBarTextArea textArea) {
		if (textArea.isEditable()) {
			getAction().cancelClipboard();
			SelectionState selectionState = formatPaintState;
			selectionState.selection.silentCopy(getSheetViewInfo().getSelection(), getBook().getNullCopyInfo());
			selectionState.sheetsSelected = getBookViewInfo().getSheetsSelected();
			selectionState.savedSheet = sheet().getSheetNumber();
			activeTextArea = textArea;
			textArea.requestFocus();
			view.invalidateSelection();
		}
	}

	/**
	 * Requires exactly one selected area; that area is copied so later selection changes do not
	 * move the paint source.
	 */
	public void startFormatPaint() throws CellException {
		Selection selection = getSheetViewInfo().getSelection();
		if (selection.getAreaCount() != 1) throwSXException((short)14);
		formatPaintSource = new TArea(selection.getAreaConst(0));
		view.notifyViewUpdate();
	}
	
	public void textValueChanged(TextArea textArea) {
	}

	/**
	 * Both notifiers call every listener in registration order.
	 */
	public void notifyObjClicked(GRObject object) {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].objectClicked(object);
		}
	}
	
	public void notifyObjDblClicked(GRObject object) {
		for (int i = 0; i < listenerCount; i++) {
			listeners[i].objectDblClicked(object);
		}
	}
	
	/**
	 * Listeners are asked in registration order, and the first that returns true vetoes the start.
	 */
	public boolean notifyStartEdit(CharBuffer text) {
		for (int i = 0; i < listenerCount; i++) {
			if (listeners[i].startEdit(text, false)) return true;
		}
		return false;
	}
	
	/**
	 * The first listener returning true vetoes the commit; commitEditValue then reopens the
	 * editor.
	 */
	boolean endListenerEdit(CharBuffer text) {
		for (int i = 0; i < listenerCount; i++) {
			if (listeners[i].endEdit(text, false)) return true;
		}
		return false;
	}
	
	/**
	 * Walks from the most recently added listener down, and stops at the first that handles the
	 * link.
	 */
	public void hyperlinkClicked2(String link, int linkType) {
		for (int i = listenerCount - 1; i >= 0; i--) {
			if (listeners[i].hyperlinkClicked(link, linkType)) return;
		}
	}
	
	void cancelListenerEdits() {
		for (int i = 0; i < listenerCount; i++) listeners[i].cancelEdit();
	}
	
	void showError(String message) {
		getView().showError(message);
	}
	
	/** Copies textBuffer into outputBuffer, doubling every double quote. */
	private void escapeQuotes(com.mirafen.util.StringParser tokenizer, CharBuffer outputBuffer, CharBuffer textBuffer) {
		outputBuffer.clear();
		tokenizer.init(textBuffer);
		int cursor = 0;
		// Relies on each getNextWeight call consuming one character so that cursor stays aligned
		// with the tokenizer. For example, ab"c is copied as ab""c.
		while (tokenizer.getNrCharsLeft() > 0) {
			if (tokenizer.getNextWeight() == '"') outputBuffer.append(textBuffer.charAt(cursor));
			outputBuffer.append(textBuffer.charAt(cursor++));
		}
	}
	
	/**
	 * Puts a reference to the current selection into an open formula edit at the caret, then
	 * commits the edit. In a matrix section it commits there too, and otherwise ends any textbox
	 * edit. Returns whether a reference was inserted; in the matrix case, whether editing stayed
	 * in the matrix section.
	 */
	public boolean insertReference() {
		boolean committed = false;
		if (currentEdit != null) {
			// Skipped while finishEdit is switching sheets, so restoring the sheet cannot insert a
			// reference.
			if (!currentEdit.getSelectionState().formatPaintActive) {
				if (currentEdit.isFormula()) {
					String pivotValueFormula = null;
					Selection selection = getSheetViewInfo().getSelection();
					int areaCount = selection.getAreaCount();
					// A single-cell selection inside a pivot range becomes a pivot lookup call
					// instead of a plain cell reference.
					if (areaCount == 1) {
						TAreaConst activeRange = selection.getAreaConst(0);
						Sheet activeSheet = (selection.getSheetCount() == 0 ? sheet() : selection.getSheet(0));
						int r1 = activeRange.getRow1();
						int r2 = activeRange.getRow2();
						int c1 = activeRange.getCol1();
						int c2 = activeRange.getCol2();
						PivotRangeImpl activePivotSet = null;
						int pivotRangeCount = activeSheet.getPivotRangeCount();
						if (pivotRangeCount > 0 && r1 == r2 && c1 == c2) activePivotSet = activeSheet.getPivotRange(activeRange);
						if (activePivotSet != null) {
							CellGroup group = getBook().getGroup();
							// Each function name is looked up once in the UI locale and kept in
							// its field for later calls.
							if (pivotDataName == null) {
								pivotDataName = currentBook().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short)358);
							}
							if (pivotDateName == null) {
								pivotDateName = currentBook().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short)65);
							}
							if (pivotTimeName == null) {
								pivotTimeName = currentBook().getCalcEngine().getFunctionName(group.getBasicLocaleInfo().m_lcidUI, (short)66);
							}
							pivot.BuilderNameSource source = activePivotSet.getBuilderNameSource();
							source.init(r1, c2);
							CharBuffer summaryName = source.getSummaryName();
							int count = source.getNameCount();
							com.mirafen.util.StringParser tokenizer = group.getStringParser();
							// If any of the names or the summary is missing, no pivot text is
							// built, and the plain reference below is used.
							if (summaryName != null && pivotDataName != null && pivotDateName != null && pivotTimeName != null) {
								// A bad reference, or more than 14 field names, inserts an error
								// token in place of the call.
								if (source.isBadRef() || count > 14) pivotValueFormula = com.mirafen.util.CellValue.getValueErrorToken((short)4, group, group.getUILocale()).toString();
								else {
									// The text built is NAME("summary", ref, "field1", item1,
									// ...), where ref is the pivot range's top-left cell.
									pivotValueFormula = pivotDataName + '(';
									CharBuffer tmpBuffer = new CharBuffer();
									TArea _bounds = activePivotSet.getBounds();
									// A reference to another sheet is qualified with the sheet,
									// and one to another book is also prefixed with [bookname].
									if (currentEdit.getOwner().getSheet() == sheet()) {
										Helpers.formatArea(_bounds.getRow1(), _bounds.getCol1(), _bounds.getRow1(), _bounds.getCol1(), true, true, true, true, false, tmpBuffer);
									}
									else {
										Helpers.formatArea(sheet(), _bounds.getRow1(), _bounds.getCol1(), _bounds.getRow1(), _bounds.getCol1(), true, true, true, true, false, tmpBuffer);
										if (currentEdit.getOwner().getBook() != currentBook()) {
											tmpBuffer.insert(']', 0);
											tmpBuffer.insert(currentBook().getName(), 0);
											tmpBuffer.insert('[', 0);
										}
									}
									CharBuffer tmpBuffer2 = new CharBuffer();
									escapeQuotes(tokenizer, tmpBuffer2, summaryName);
									pivotValueFormula = pivotValueFormula + '"' + tmpBuffer2.toString() + '"' + ", " + tmpBuffer.toString();
									for (int i = 0; i < count; i++) {
										escapeQuotes(tokenizer, tmpBuffer, source.getFieldName(i));
										// Each field name is quoted with quotes doubled, and a
										// comma always follows it, so an empty item leaves an
										// empty argument, as in "f1",,"f2".
										pivotValueFormula = pivotValueFormula + ',' + '"' + tmpBuffer.toString() + '"' + ',';
										com.mirafen.util.CellValue fieldValue = source.getItemValue(i);
										if (fieldValue == null || fieldValue.isEmpty()) continue;
										if (fieldValue.isText()) {
											tmpBuffer2.clear();
											fieldValue.getText(tmpBuffer, group);
											escapeQuotes(tokenizer, tmpBuffer2, tmpBuffer);
											pivotValueFormula = pivotValueFormula + '"' + tmpBuffer2.toString() + '"';
										}
										else if (!fieldValue.isLogical() && !fieldValue.isError() && (!fieldValue.isNumber() || source.isDateTime(i))) {
											// Non-number values, and numbers in date-time fields,
											// are written as date and time calls built from the
											// serial value; logical and error values go to
											// appendValue instead.
											DateTimeParts dateTime = new DateTimeParts(fieldValue.m_nNumber);
											dateTime.numberToDateTime(0);
											// A whole part of at least 1 gives a date call, and a
											// fractional part gives a time call, joined with '+'.
											// A value below 1 yields only the time call.
											if (fieldValue.m_nNumber >= 1.0) {
												pivotValueFormula = pivotValueFormula + pivotDateName + '(';
												tmpBuffer.clear();
												group.append(dateTime.m_nYear, tmpBuffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
												tmpBuffer.append(',');
												group.append(dateTime.m_nMonth, tmpBuffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
												tmpBuffer.append(',');
												group.append(dateTime.m_nDay, tmpBuffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
												pivotValueFormula = pivotValueFormula + tmpBuffer + ')';
												if (Math.IEEEremainder(fieldValue.m_nNumber, 1.0) != 0.0) pivotValueFormula = pivotValueFormula + '+';
											}
											if (Math.IEEEremainder(fieldValue.m_nNumber, 1.0) != 0.0) {
												pivotValueFormula = pivotValueFormula + pivotTimeName + '(';
												tmpBuffer.clear();
												group.append(dateTime.m_nHour, tmpBuffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
												tmpBuffer.append(',');
												group.append(dateTime.m_nMinute, tmpBuffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
												tmpBuffer.append(',');
												group.append(dateTime.m_nSecond, tmpBuffer, group.getBasicLocaleInfo().m_ctDecimalSeparator);
												pivotValueFormula = pivotValueFormula + tmpBuffer + ')';
											}
										}
										else {
											tmpBuffer.clear();
											fieldValue.appendValue(tmpBuffer, group, group.getBasicLocaleInfo());
											pivotValueFormula = pivotValueFormula + tmpBuffer;
										}
									}
									pivotValueFormula = pivotValueFormula + ')';
								}
							}
							// The parser from the group is handed back once the pivot text is
							// done.
							group.release(tokenizer);
						}
					}
					if (pivotValueFormula == null) {
						String entry = null;
						if (areaCount > 0) {
							TAreaConst area = selection.getAreaConst(0);
							area.getRow1();
							area.getCol1();
						}
						// When the selection is exactly one merged area, only its top-left cell is
						// referenced; other selections use areasToText.
						if (entry == null && areaCount == 1) {
							TAreaConst area = selection.getAreaConst(0);
							int row = area.getRow1();
							int col = area.getCol1();
							SheetCell cell = sheet().getCell(row, col);
							if (cell != null && cell.m_format.m_bMergeCells && sheet().getMergedCell(row, col).equals(area)) {
								editBuffer.clear();
								Helpers.formatRCNr(row, col, false, false, editBuffer);
								pivotValueFormula = editBuffer.toString();
							}
						}
						if (pivotValueFormula == null) pivotValueFormula = selection.areasToText(getBook().getGroup().getBasicLocaleInfo()).toString();
					}
					int insertedLength = pivotValueFormula.length();
					int selectionStart = currentEdit.getCurrentEditor().getSelectionStart();
					int selectionEnd = currentEdit.getCurrentEditor().getSelectionEnd();
					// Position 0 lies before the leading '=', so the insertion point is forced to
					// at least 1.
					if (selectionStart < 1) {
						if (selectionEnd < 1) selectionEnd = 1;
						selectionStart = 1;
						currentEdit.getCurrentEditor().select(1, selectionEnd);
					}
					// With the caret at the end of the previously inserted reference, that
					// reference is selected so the new one replaces it, and repeated clicks keep
					// swapping one reference.
					if (selectionStart == selectionEnd && selectionStart == currentEdit.refEnd) currentEdit.getCurrentEditor().select(currentEdit.refStart, currentEdit.refEnd);
					String bookName = null;
					// A reference into another book adds its name in brackets, counted as the name
					// length plus 2.
					if (currentEdit.getOwner().getBook() != currentBook()) {
						bookName = currentBook().getName();
						insertedLength += bookName.length() + 2;
						currentEdit.getCurrentEditor().replaceSelection("[" + bookName + "]");
					}
					// A sheet prefix "Sheet!" or "First:Last!" is added when the book or the sheet
					// selection changed since the edit began. Each name counts its length plus 1
					// for the '!' or ':', so "Sheet2!A1" gives an insertedLength of 9.
					if (bookName != null || sheet().getSheetNumber() != getEditState().getSelectionState().savedSheet || !equals(getBookViewInfo().getSheetsSelected(), editState.getSelectionState().sheetsSelected)) {
						int[] selectedSheets = new int[2];
						try {
							getSingleSheetSelection(selectedSheets);
							String name = currentBook().getSheet(selectedSheets[0]).getName();
							// If the selected sheets are not one run, getSingleSheetSelection
							// throws, and the catch below drops only the prefix.
							insertedLength += name.length() + 1;
							currentEdit.getCurrentEditor().replaceSelection(name);
							if (selectedSheets[1] != selectedSheets[0]) {
								String name2 = currentBook().getSheet(selectedSheets[1]).getName();
								insertedLength += name2.length() + 1;
								currentEdit.getCurrentEditor().replaceSelection(":" + name2);
							}
							currentEdit.getCurrentEditor().replaceSelection("!");
						}
						catch (CellException e) {
						}
					}
					currentEdit.getCurrentEditor().replaceSelection(pivotValueFormula);
					currentEdit.refreshFromEditor();
					selectionEnd = currentEdit.getCurrentEditor().getSelectionEnd();
					// refStart and refEnd bracket the whole inserted text, prefixes included, for
					// the caret check above and for cycleReferenceType.
					currentEdit.refStart = selectionEnd - insertedLength;
					currentEdit.refEnd = selectionEnd;
					committed = true;
				}
				// The live selection is cloned because finishEdit restores the one saved at edit
				// start; the clone is reapplied only if the commit succeeds.
				Selection selection = getSheetViewInfo().getSelection().clone(getSheetViewInfo());
				if (endEdit(true, false)) getSheetViewInfo().setSelection(getSheetViewInfo().getActivePane(), selection);
			}
		}
		// If endEdit fails, editing stays in the matrix section, and the sheets and selection the
		// user had picked are put back.
		if (isEditingMatrixSection()) {
			Selection selection = getSheetViewInfo().getSelection().clone(getSheetViewInfo());
			boolean[] sheetsSelected = getBookViewInfo().getSheetsSelected();
			int savedSheet = sheet().getSheetNumber();
			committed = !endEdit(true, false);
			if (!committed) {
				getBookViewInfo().setSheetsSelected(sheetsSelected);
				view.setSheet(currentBook().getSheet(savedSheet));
				getSheetViewInfo().setSelection(getSheetViewInfo().getActivePane(), selection);
			}
		}
		else endEditTextbox(true);
		return committed;
	}
	
	/**
	 * Copies formats from the saved source range onto the single selected area. Any exit,
	 * including an error or a cancel, ends format-paint mode, because the source is cleared before
	 * anything else.
	 */
	public void applyFormatPaint(boolean b) throws CellException {
		if (formatPaintSource != null) {
			TArea source = formatPaintSource;
			formatPaintSource = null;
			Selection selection = getSheetViewInfo().getSelection();
			if (selection.getAreaCount() != 1) throw new SheetErrorTypes(SheetErrorTypes.eOnlyOneArea);
			TArea progress = new TArea(selection.getAreaConst(0));
			// A target that overlaps the source is refused with a message and an AbortException.
			if (new TArea().intersect(progress, source)) {
				showError(UiResources.getResources(getBook().getGroup(), getAdapter().getUILocale()).getString(1073741892));
				throw new com.mirafen.util.AbortException();
			}
			Action action = getAction();
			// selected sheets times rows times columns; for example, 1 sheet and a 20 by 10 target
			// give 200.
			int progressBarCells = view.getSelectedSheetCount() * progress.getNrRows() * progress.getNrCols();
			action.checkLocked(progress.getRow1(), progress.getCol1(), progress.getRow2(), progress.getCol2(), (short)45);
			action.checkAllowedSheetAction(4);
			// For 100 or more target cells and b set, the cells the iterator visits are counted.
			// If the estimate exceeds that count by more than 100 (200 estimated and 50 visited
			// leaves 150), the user is asked, and a result of 2 abandons the paint.
			if (progressBarCells >= 100 && b) {
				int cellCount = 0;
				action.start();
				while (action.getNext()) {
					Sheet sheet = action.getSheet();
					com.mirafen.ss.CellRangeIterator range = new com.mirafen.ss.CellRangeIterator(sheet, progress);
					if (range.getFirst()) {
						do {
							cellCount++;
						} while (range.getNext());
					}
				}
				if (progressBarCells - cellCount > 100) {
					UiResources resources = UiResources.getResources(getBook().getGroup(), getAdapter().getUILocale());
					if (view.messageBox(resources.formatString(1073741893, java.lang.Integer.toString(progressBarCells - cellCount)), resources.getString(1073741894), (short)3) == 2) return;
				}
			}
			UndoableEdit edit = null;
			// The undo edit is taken before copyRange and fired after it; a CellException from
			// copyRange leaves the edit unfired.
			if (wantsUndoableEdit()) edit = UndoableEdit.getRegionEdit(view, 1073741925);
			action.copyRange(progress, source, (short)0, false, (short)4);
			if (edit != null) fireUndoableEdit(edit);
		}
	}
	
	TextArea getEditorArea() {
		return getEditState().cellEditor;
	}
	
	/**
	 * Moves listener registration from the old edit-bar editor to the new one, and discards any
	 * open edit before the swap. Passing the editor already set does nothing.
	 */
	void setEditTarget(TextArea textArea) {
		TextArea current = getEditorArea();
		if (current != textArea) {
			if (current != null) current.removeListener(this);
			if (textArea == null) {
				getAdapter().removeListeners(current);
			}
			else {
				getAdapter().addListeners(textArea);
				textArea.addListener(this);
			}
			endEdit(false, false);
			editState.cellEditor = textArea;
		}
	}
	
	/**
	 * Lazily creates the shared cell editor; the other methods reach editState directly only after
	 * this has run once.
	 */
	public CellEditor getEditState() {
		if (editState == null) editState = new CellEditor(this);
		return editState;
	}
	
	/**
	 * Called before a move so autoFillIfNeeded can compare the new active cell with this anchor.
	 */
	void recordEditAnchor() {
		textOnly = getEditState().enterMode;
		formulaArray = getEditState().isCurrentCellEditor();
		autoFillPending = getSheetViewInfo().isAllowAutoFill() && isEditing();
		editAnchor.copy(getSheetViewInfo().getSelection().getActiveCellConst());
	}
	
	/**
	 * Offers an auto-fill value only when the move went exactly one row down or one column right
	 * from the anchor; for example, an anchor at (5,2) and an active cell at (6,2) give a
	 * difference of (1,0).
	 */
	void autoFillIfNeeded() throws CellException {
		if (autoFillPending) {
			CellAddress sizeRef = new CellAddress(getSheetViewInfo().getSelection().getActiveCellConst());
			sizeRef.subtract(editAnchor);
			if ((sizeRef.getRow() == 1 && sizeRef.getCol() == 0) || (sizeRef.getCol() == 1 && sizeRef.getRow() == 0)) {
				com.mirafen.util.SeriesList[] valueListRef = new com.mirafen.util.SeriesList[1];
				int[] selectedItemRef = new int[1];
				if (currentBook().getAutoFiller().getFillValue(sheet(), editAnchor.getRow(), editAnchor.getCol(), valueListRef, selectedItemRef, null, (sizeRef.getRow() == 0 ? 0 : editAnchor.getRow()), (sizeRef.getCol() == 0 ? 0 : editAnchor.getCol()))) {
					String item = valueListRef[0].getItem(selectedItemRef[0]);
					// The suggested item opens a new edit whose whole text is selected, so typing
					// replaces it.
					startCellEdit(false, !formulaArray, textOnly, 0, item);
				}
			}
		}
	}
	
	/**
	 * With no text area active, the edit-bar editor is reloaded from the active cell's entry, with
	 * the caret at the end; it is written only when the text differs. Both matrix areas are
	 * emptied.
	 */
	void refreshEditText() {
		if (activeTextArea == null) {
			if (editState != null) {
				if (editState.cellEditor != null) {
					assert currentEdit == null;
					try {
						editBuffer.init(view.getActiveCellRange().getEntry());
						if (!editBuffer.equals(editState.cellEditor.getText())) {
							editState.cellEditor.setCheckedText(editBuffer.toString());
							editState.cellEditor.select(editBuffer.getLength(), editBuffer.getLength());
						}
					}
					catch (CellException e) {
					}
				}
			}
			if (clipboardTarget != null && editTarget != null) {
				clipboardTarget.setCheckedText("");
				editTarget.setCheckedText("");
			}
		}
	}
	
	/**
	 * Runs the resync once per invalidation; later calls do nothing until invalidateEdit or init
	 * marks the layout dirty again.
	 */
	public void prepareEdit() {
		if (layoutDirty) {
			refreshEditText();
			layoutDirty = false;
		}
	}
	
	void advanceAndShow(boolean horizontal, boolean backward) {
		Selection selection = getSheetViewInfo().getSelection();
		selection.advanceActiveCell(horizontal, backward);
		// The validation box moves with a single active cell, as on a move by a click or a key.
		if (selection.isSingleCell()) view.updateValidationBox(new TArea(selection.activeCell));
		view.showActiveCell();
	}
	
	void scrollBy(boolean vertical, int incFrac, int incRows, boolean useTrackerPane) {
		view.scrollTo(vertical, false, incFrac, incRows, useTrackerPane);
	}
	
	/**
	 * Turns wheel deltas into whole scroll steps of stepSize / unit, keeping the leftover for the
	 * next call; unit must be non-zero. For example, with a step of 120 and a delta of -250, the
	 * remainder 250 yields 2 steps backward and keeps -10.
	 */
	public void scrollWheel(int delta, int stepSize, int unit) {
		int steps = 0;
		wheelRemainder += delta;
		wheelStep = stepSize / unit;
		int scrollFlags = view.getActivePane();
		// The magnitude is counted down as a positive number and then negated again, so the
		// leftover keeps its sign.
		if (wheelRemainder <= -wheelStep) {
			wheelRemainder = -wheelRemainder;
			while (wheelRemainder >= wheelStep) {
				wheelRemainder -= wheelStep;
				steps++;
			}
			wheelRemainder = -wheelRemainder;
			view.scrollTo(true, (scrollFlags & 1) == 0, 1, 0, true, steps);
		}
		else if (wheelRemainder >= wheelStep) {
			// Positive deltas of at least one step scroll forward; a smaller delta is only
			// accumulated.
			while (wheelRemainder >= wheelStep) {
				wheelRemainder -= wheelStep;
				steps++;
			}
			view.scrollTo(true, (scrollFlags & 1) == 0, 0, 0, true, steps);
		}
	}
	
	void toggleDesigner(boolean flag) {
	}
	
	/** Cycles the absolute/relative form of the reference at the caret (F4). */
	private void cycleReferenceType() {
		int selStart = currentEdit.getCurrentEditor().getSelectionStart();
		int selEnd = currentEdit.getCurrentEditor().getSelectionEnd();
		// With the caret at the end of the last inserted reference, that whole reference is
		// selected, so repeated presses act on the same text.
		if (selStart == selEnd && selStart == currentEdit.refEnd) currentEdit.getCurrentEditor().select(selStart = currentEdit.refStart, selEnd = currentEdit.refEnd);
		com.mirafen.util.StringParser tokenizer = new com.mirafen.util.StringParser(getAdapter().getGroup());
		tokenizer.init(currentEdit.getCharBuffer().m_chars, selStart, selEnd);
		// The parse starts after the last '!' in the span, so a sheet prefix is left as it is.
		for (int i = tokenizer.m_nLength - 1; i > tokenizer.m_nNext; i--) {
			if (tokenizer.m_chars[i] == '!') {
				tokenizer.m_nNext = i + 1;
				break;
			}
		}
		AreaRefParser ref = new AreaRefParser();
		// The selection must parse as one area reference and be consumed completely, otherwise the
		// method only beeps.
		if (!(ref.cvtArea(tokenizer, true) && tokenizer.atEnd())) beep();
		else {
			int col1Lock = 0;
			int col2Lock = 0;
			CharBuffer buffer = new CharBuffer();
			for (int i = 0; ; ) {
				int r1 = ref.rows[i];
				int c1 = ref.cols[i];
				col1Lock = 0;
				col2Lock = 0;
				// formatRCNr receives false for each locked part: type 1 locks both, type 2 only
				// the first, type 3 only the second, and any other type neither.
				switch (ref.refTypes[i]) {
					case 1:
						col2Lock = 1;
						col1Lock = 1;
						break;
					case 2:
						col1Lock = 1;
						break;
					case 3:
						col2Lock = 1;
						break;
					default:
						break;
				}
				buffer.append(currentBook().formatRCNr(r1, c1, col1Lock == 0, col2Lock == 0));
				// Formats one cell, or two joined by ':' for a two-part reference.
				if (++i == (ref.twoPart ? 2 : 1)) break;
				buffer.append(':');
			}
			currentEdit.getCurrentEditor().replaceSelection(buffer.toString());
			currentEdit.refreshFromEditor();
			selEnd = currentEdit.getCurrentEditor().getSelectionEnd();
			// The new text becomes the remembered reference, so the next press finds it selected.
			currentEdit.refStart = selEnd - buffer.getLength();
			currentEdit.refEnd = selEnd;
		}
	}
	
	public boolean isCurSheetProtected() {
		for (int i = 0; i < currentBook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i) && currentBook().getSheet(i).isProtected()) return true;
		}
		return false;
	}
	
	/**
	 * True when, on any selected protected sheet, the format at the active cell is locked;
	 * unprotected sheets are not checked.
	 */
	public boolean isCurCellLocked() {
		int activeRow = view.getActiveRow();
		int activeCol = view.getActiveCol();
		for (int i = 0; i < currentBook().getSheetCount(); i++) {
			if (getBookViewInfo().isSheetSelected(i)) {
				Sheet sheet = currentBook().getSheet(i);
				if (sheet.isProtected()) {
					SharedCellFormat format = sheet.getTmpFormat(sheet.getCell(activeRow, activeCol), activeRow, activeCol, 0);
					if (format.isLocked()) return true;
				}
			}
		}
		return false;
	}
	
	/**
	 * Moves the active cell, or the extent with extendSelection, toward the target, stepping over
	 * hidden rows and columns from the current reference cell. The view scrolls up or left when
	 * the target lies above or left of it.
	 */
	void moveSelectionTo(int row, int col, boolean extendSelection, boolean m, boolean findLastInRow) {
		SheetViewInfo viewInfo = getSheetViewInfo();
		int targetPane = viewInfo.pickActivePane(row, col);
		CellAddress reference = (extendSelection ? viewInfo.getSelection().extentCell : viewInfo.getSelection().activeCell);
		SheetPainter painter = painterFor(targetPane, 35);
		// findLastInRow applies the visibility step an extra time before scrolling.
		if (findLastInRow) {
			row = painter.m_rowList.nextVisible(reference.getRow(), row);
			col = painter.m_colList.nextVisible(reference.getCol(), col);
		}
		if (row < view.getTopRow()) view.setTopRow(row);
		if (col < view.getLeftCol()) view.setLeftCol(col);
		int targetRow = painter.m_rowList.nextVisible(reference.getRow(), row);
		int targetCol = painter.m_colList.nextVisible(reference.getCol(), col);
		if (extendSelection) {
			extendSelectionTo(targetRow, targetCol, m);
		}
		else {
			// If setSelectionRange refuses the target, the active cell advances one step toward it
			// instead.
			if (!view.setSelectionRange(targetRow, targetCol, targetRow, targetCol, targetRow, targetCol, targetRow, targetCol, m)) {
				advanceAndShow(targetCol != reference.col, (targetRow < reference.row || targetCol < reference.col));
			}
		}
	}
	
	void extendSelectionTo(int row, int col, boolean m) {
		extendSelectionToPane(row, col, (m ? -1 : view.getActivePane()));
	}

	public void extendSelectionToPane(int row, int col, int activePane) {
		Selection selection = getSheetViewInfo().getSelection();
		boolean isChange = (selection.getExtentRow() != row);
		boolean isChange2 = (selection.getExtentCol() != col);
		if (isChange | isChange2) {
			selection.extend(row, col);
			// Passing a pane below 0 extends without scrolling; otherwise only the changed
			// coordinate is scrolled into view.
			if (activePane >= 0) view.showCell(activePane, (isChange ? row : selection.getActiveRow()), (isChange2 ? col : selection.getActiveCol()));
			view.invalidateSelection();
		}
	}
	
	/**
	 * A step that starts inside a merged area continues past its far edge. For example, moving
	 * right from the merged area A1:C1 lands on D1.
	 */
	void advanceActiveCell(int dRow, int dCol, boolean b) throws CellException {
		recordEditAnchor();
		CellAddress reference = (b ? getSheetViewInfo().getSelection().extentCell : getSheetViewInfo().getSelection().activeCell);
		int targetRow = reference.getRow() + dRow;
		int targetCol = reference.getCol() + dCol;
		Sheet target = getSheet();
		TArea mergedCell = target.getMergedCell(reference.getRow(), reference.getCol());
		if (mergedCell != null) {
			// step past the merged area the active cell belongs to
			while (target.getMergedCell(targetRow, targetCol) == mergedCell) {
				targetRow += dRow;
				targetCol += dCol;
				// Stops at the sheet limits (row 1073741823, column 32767) so the loop cannot run
				// forever.
				if (targetRow < 0 || targetRow > 1073741823 || targetCol < 0 || targetCol > 32767) break;
			}
		}
		moveSelectionTo(targetRow, targetCol, b, false, false);
		autoFillIfNeeded();
	}
	
	/**
	 * Creates the in-cell text area once and adds it to the view. Any Throwable during creation is
	 * swallowed, leaving no in-cell area.
	 */
	void showEditor(int fillColor) {
		if (getSheetViewInfo().checkAllowInCellEditing() && getEditState().getInCellTextArea() == null) {
			try {
				TextAreaHost mfTextArea = editState.createTextArea(view.editBar == null ? null : view.editBar.getPanel(), fillColor);
				mfTextArea.setScale(getSheetViewInfo().getScale());
				mfTextArea.setSizer(this);
				view.add(mfTextArea.getNativeComponent(), true, 3);
				mfTextArea.setAutoSize(true);
			}
			catch (Throwable e) {
			}
		}
	}
	
	/**
	 * Places the in-cell editor over the cell being edited, or over its whole merged area, grown
	 * by 2 pixels and up to the editor's preferred size. It is parked at -1000,-1000 when the
	 * edit's sheet is not shown or the range is not on screen.
	 */
	public void layoutEditor() {
		if (editState != null) {
			TextAreaHost component = editState.getInCellTextArea();
			if (component != null) {
				component.setScale(getSheetViewInfo().getScale());
				component.setSizer(this);
				CellRef editFocus = editState.getSelectionState().selection.getActiveCellConst();
				int anchorRow, anchorCol;
				int extentRow, extentCol;
				extentRow = anchorRow = editFocus.getRow();
				extentCol = anchorCol = editFocus.getCol();
				TArea area = getSheet().getMergedCell(anchorRow, anchorCol);
				if (area != null) {
					anchorRow = area.getRow1();
					anchorCol = area.getCol1();
					extentRow = area.getRow2();
					extentCol = area.getCol2();
				}
				int retval = (sheet().getSheetNumber() == editState.getSelectionState().savedSheet ? view.rangeToPixels(anchorRow, anchorCol, extentRow, extentCol, cellRect) : 0);
				if (retval != 1) cellRect.set(-1000, -1000, 0, 0);
				else {
					cellRect.inflate(2, 2);
					int preferredHeight = component.getPreferredSize().height;
					if (cellRect.getHeight() < preferredHeight) cellRect.bottom = cellRect.top + (preferredHeight);
					int preferredWidth = component.getPreferredSize().width;
					if (cellRect.getWidth() < preferredWidth) cellRect.right = cellRect.left + (preferredWidth);
					component.setMinSize(cellRect.left, cellRect.top, cellRect.right, cellRect.bottom);
					SheetPainter painter = view.getPainter(view.getActivePane(), 35);
					// The editor may grow up to the pane's visible extent, clamped to the axis
					// maximum.
					int maxLeft = painter.m_colList.startPos + 1;
					int maxTop = painter.m_rowList.startPos + 1;
					int maxRight = painter.m_colList.endPos + 1;
					int maxBottom = painter.m_rowList.endPos + 1;
					if (maxRight > painter.m_colList.maxPos) maxRight = painter.m_colList.maxPos;
					if (maxBottom > painter.m_rowList.maxPos) maxBottom = painter.m_rowList.maxPos;
					component.setMaxSize(maxLeft - 2, maxTop - 2, maxRight + 2, maxBottom + 2);
				}
				// editorBounds records the placement so sizeTextArea can ignore a request for the
				// same bounds.
				component.setBounds(editorBounds.x = cellRect.left, editorBounds.y = cellRect.top, editorBounds.width = cellRect.getWidth(), editorBounds.height = cellRect.getHeight());
				view.invalidateSelection();
			}
		}
	}
	
	/**
	 * Focus returns to the view only when the removed editor had it.
	 */
	void removeEditorComponent() {
		if (editState != null) {
			TextAreaHost component = editState.getInCellTextArea();
			if (component != null) {
				boolean canFocus = component.isFocus();
				view.remove(component.getNativeComponent(), true);
				editState.releaseTextArea();
				if (canFocus) view.requestFocus();
			}
		}
	}
	
	/**
	 * Writes the edited text to the cell and returns true when the edit may close. The local
	 * currentEdit is a TextArea that shadows the CellEditor field; this.currentEdit refers to the
	 * field.
	 */
	private boolean commitEditValue(boolean shouldCommit, boolean formulaArray) {
		TextArea currentEdit = null;
		boolean handleListeners = false;
		com.mirafen.mvc.UndoableEdit undoableEdit = null;
		try {
			currentEdit = getEditState().getCurrentEditor();
			int activeRow = view.getActiveRow();
			int activeCol = view.getActiveCol();
			// With no current editor, falls back to the in-cell area or the edit-bar editor.
			if (currentEdit == null && this.currentEdit == editState) {
				currentEdit = (!editState.isCurrentCellEditor() || editState.cellEditor == null ? editState.getInCellTextArea() : editState.cellEditor);
			}
			if (currentEdit == null) shouldCommit = false;
			if (currentEdit != null && shouldCommit) {
				String contents = view.getActiveCellRange().getEntry();
				// Array formulas are compared without their braces, matching how startCellEdit
				// loaded them.
				if ((sheet().isArrayFormula(activeRow, activeCol))) contents = contents.substring(1, contents.length() - 1);
				editState.setText(contents);
				// The value is written only when the text changed or the array-formula state
				// differs from the cell's.
				if (editState.isModified() || formulaArray != sheet().isArrayFormula(activeRow, activeCol)) {
					handleListeners = true;
					this.currentEdit.refreshFromEditor();
					if (this.currentEdit.isFormula()) {
						// A formula typed where formulas are disallowed beeps and reopens the
						// editor out of enter mode, so arrow keys edit text instead of moving
						// away.
						if (!getSheetViewInfo().isAllowFormulas()) {
							beep();
							editState.enterMode = false;
							setCurCellEdit(currentEdit);
							return false;
						}
					}
					else {
						// Non-formula text can never be entered as an array formula.
						formulaArray = false;
					}
				}
			}
			setCurCellEdit(null);
			CharBuffer editedString = editState.getCharBuffer();
			// An unchanged edit tells all listeners it was cancelled and closes.
			if (!handleListeners) {
				cancelListenerEdits();
				return true;
			}
			boolean vetoed = endListenerEdit(editedString);
			// A listener that ended the edit during endListenerEdit makes the commit stop here.
			if (this.currentEdit == null) return false;
			if (vetoed) {
				setCurCellEdit(currentEdit);
				return false;
			}
			Action action = getAction();
			// Empty text clears the cell; any other text is entered as a value or formula.
			if (editedString.getLength() != 0) {
				FontRunList fontsLeftOver = null;
				if (editState.getInCellTextArea() != null) {
					fontsLeftOver = editState.getRuns();
				}
				if (formulaArray) {
					if (wantsUndoableEdit()) undoableEdit = UndoableEdit.getRegionEdit(view, 1073741915);
					Font formatFont = null;
					if (fontsLeftOver != null) {
						// The array formula takes the first run's font, applied afterwards to the
						// active cell when it differs.
						if (fontsLeftOver.getNumFonts() > 0) formatFont = currentBook().newFont(fontsLeftOver.getFont(0));
					}
					TAreaConst activeRegion = view.getSelection().getAreaConst(0);
					// The array formula fills the first selected area.
					action.enterArrayFormula(view, activeRegion.getRow1(), activeRegion.getCol1(), activeRegion.getRow2(), activeRegion.getCol2(), editedString);
					if (formatFont != null) {
						SheetCell cell = sheet().getCell(activeRow, activeCol);
						if (cell != null && !cell.m_format.m_font.equals(formatFont)) cell.setFont(formatFont);
					}
				}
				else {
					FontRuns fontRuns = null;
					if (fontsLeftOver != null && fontsLeftOver.getNumFonts() > 0) {
						fontRuns = new FontRuns();
						fontRuns.copy(fontsLeftOver);
					}
					// Bit 16 of the setEntry result clears the cell's text runs.
					if ((view.getActiveCellRange().setEntry(editedString, fontRuns) & 16) != 0) {
						sheet().getCell(activeRow, activeCol).setTextRuns(null);
					}
				}
			}
			else {
				if (wantsUndoableEdit()) undoableEdit = UndoableEdit.getRegionEdit(view, 1073741915);
				action.clearRange(activeRow, activeCol, activeRow, activeCol, false, (short)11, (short)6, false);
			}
			if (undoableEdit != null) {
				fireUndoableEdit(undoableEdit);
				undoableEdit = null;
			}
			return true;
		}
		catch (CellException e) {
			// On a CellException the editor reopens out of enter mode with focus, and the unfired
			// undo edit is discarded through die.
			editState.enterMode = false;
			setCurCellEdit(currentEdit);
			currentEdit.requestFocus();
			if (undoableEdit != null) undoableEdit.die();
		}
		catch (OutOfMemoryError e) {
			// Running out of memory shows error 3 and keeps the edit open.
			view.showError(new CellException((short)3));
		}
		return false;
	}
	
	/**
	 * Focus moves to the editor only when the view is active and focused.
	 */
	public void focusEditor() {
		if (view.isActive() && view.isFocus() && isEditing()) activeTextArea.requestFocus();
	}
	
	Book currentBook() {
		return view.getBook();
	}
	
	Sheet sheet() {
		return view.getSheet();
	}
	
	SheetPainter painterFor(int pane, int bounds) {
		return view.getPainter(pane, bounds);
	}
	
	SheetPainter getActivePainter(int bounds) {
		return painterFor(view.getActivePane(), bounds);
	}
	
	SheetPainter defaultPainter() {
		return getActivePainter(0);
	}
	
	/**
	 * Answers the in-cell editor's resize requests by widening the covered cell range until it
	 * holds the requested bounds, then rewrites bounds to that range. The view lock is taken first
	 * and released on every return path.
	 */
	public boolean sizeTextArea(Bounds bounds) {
		view.getLock();
		// Unchanged bounds, or no in-cell editor, leave everything as it is and return false.
		if (bounds.equals(editorBounds)) {
			view.releaseLock();
			return false;
		}
		view.invalidateSelection();
		if (editState == null) {
			view.releaseLock();
			return false;
		}
		if (editState.getInCellTextArea() == null) {
			view.releaseLock();
			return false;
		}
		CellRef editFocus = editState.getSelectionState().selection.getActiveCellConst();
		int anchorRow = editFocus.getRow();
		int extentRow = editFocus.getRow();
		int anchorCol = editFocus.getCol();
		int extentCol = editFocus.getCol();
		TArea area = getSheet().getMergedCell(anchorRow, anchorCol);
		if (area != null) {
			anchorRow = area.getRow1();
			anchorCol = area.getCol1();
			extentRow = area.getRow2();
			extentCol = area.getCol2();
		}
		// grow the covered cell range until it contains the requested bounds
		boolean spaceNeeded = true;
		int maxRow = getSheetViewInfo().getMaxRow();
		int maxCol = getSheetViewInfo().getMaxCol();
		// Each pass grows each side by at most one row or column, and stops at row or column 0 and
		// at the sheet maximum. For example, a request 30 pixels wider than the cell adds columns
		// on the right until the right edge passes it.
		while (spaceNeeded) {
			int retval = (sheet().getSheetNumber() == editState.getSelectionState().savedSheet ? view.rangeToPixels(anchorRow, anchorCol, extentRow, extentCol, cellRect) : 0);
			if (!(retval == 1)) break;
			cellRect.inflate(2, 2);
			if (cellRect.getHeight() < bounds.height) cellRect.bottom = cellRect.top + bounds.height;
			spaceNeeded = false;
			if (bounds.x < cellRect.left && anchorCol > 0) {
				spaceNeeded = true;
				anchorCol--;
			}
			if (bounds.y < cellRect.top && anchorRow > 0) {
				spaceNeeded = true;
				anchorRow--;
			}
			if (bounds.x + bounds.width > cellRect.right && extentCol < maxCol) {
				spaceNeeded = true;
				extentCol++;
			}
			if (bounds.y + bounds.height > cellRect.bottom && extentRow < maxRow) {
				spaceNeeded = true;
				extentRow++;
			}
		}
		bounds.x = cellRect.left;
		bounds.y = cellRect.top;
		bounds.width = cellRect.right - cellRect.left;
		bounds.height = cellRect.bottom - cellRect.top;
		// The width is clipped so the editor ends at the default painter's right edge.
		if (bounds.right() > defaultPainter().getRect().right) bounds.width = (defaultPainter().getRect().right - bounds.x);
		editorBounds.setBounds(bounds);
		view.releaseLock();
		return true;
	}
	
	/**
	 * Asks for a view update when the edit's text area reports a font change, unless the view is
	 * inside eat-selection-changed handling.
	 */
	public void update(TextArea textArea, int updateSelStart, int updateSelEnd, int updateTextEnd) {
		if (!view.m_bInEatSelectionChanged && view.getEditInfo() != null) {
			TextAreaHost medTextArea = view.getEditInfo().getMFTextArea();
			if (medTextArea != null && medTextArea.isFontChanged()) {
				view.notifyViewUpdate();
			}
		}
	}
	
	public boolean isDraggingCells() {
		return draggingCells;
	}
	
	/**
	 * Renames a sheet tab through a text prompt, with names of up to 40 characters. A protected
	 * book shows an error instead.
	 */
	protected void onDblClickTab(final int tab) {
		if (currentBook().isProhibited(java.lang.Integer.MIN_VALUE)) view.showError(new LockedCellException(LockedCellException.eBookIsProtected));
		else {
			// The prompt repeats after a failed rename until a rename succeeds or the prompt is
			// cancelled (null).
			while (true) {
				CharBuffer currentName = new CharBuffer();
				view.getTabModel().getTabText(tab, currentName);
				UiResources resources = UiResources.getResources(view.getGroup(), view.getAdapter().getUILocale());
				String newName = view.getAdapter().editText(resources.getString(1073741895), currentName.toString(), 1, 40, -1, -1);
				if (newName == null) break;
				else {
					try {
						UndoableEdit undoableEdit = null;
						if (wantsUndoableEdit()) undoableEdit = UndoableEdit.getNonCellEdit(view, 1073741899, true);
						view.setTabText(tab, newName);
						fireUndoableEdit(undoableEdit);
						break;
					}
					catch (CellException e) {
						view.showError(e);
					}
				}
			}
		}
	}
	
	/**
	 * Shared wrapper for the tab actions: it checks book protection, records a global undo edit
	 * around the action, and shows any Throwable as an error.
	 */
	private void runTabAction(int actionResId, TabAction action) {
		if(currentBook().isProhibited(java.lang.Integer.MIN_VALUE))view.showError(new LockedCellException(LockedCellException.eBookIsProtected));
		else{
			try{
				UndoableEdit undoableEdit = null;
				if(wantsUndoableEdit()) undoableEdit = UndoableEdit.getGlobalEdit(view, actionResId);
				action.run();
				fireUndoableEdit(undoableEdit);
			}
				catch(Throwable t){
					view.showError(t);
				}
		}
	}
	
	protected void onMoveTabs(final int insertAt) {
		runTabAction(1073741896, new TabAction(){
			public void run() throws CellException {
				getBook().moveSheet(insertAt, getSSView().getBookViewInfo().getAPI());
			}
		});
	}
	
	protected void onCopyTabs(final int insertAt) {
		runTabAction(1073741897, new TabAction(){
			public void run() throws CellException {
				getBook().copySheet(insertAt, getSSView().getBookViewInfo().getAPI());		
			}
		});
	}
	
	/**
	 * Appends one sheet, shows it, and scrolls the tab strip to it.
	 */
	protected void onNewTab() {
		runTabAction(1073741898, new TabAction(){
			public void run() throws CellException {
				getBook().setNumSheets(getBook().getSheetCount()+1);
				getSSView().setSheet(getBook().getSheet(getBook().getSheetCount()-1));
				getSSView().ensureVisibleTab(getBook().getSheetCount());
			}
		});
	}
	
	protected String getNewTabTooltipText(){
		// Uses the same string resource as the new-tab undo label.
		return UiResources.getResources(getSSView().getGroup()).getString(1073741898);
	}
	
	protected UIEvent.EContext getTabContext() {
		return CopyAction.eContextSheetTabs;
	}
	
	/**
	 * The textbox methods below forward to the textbox editor; endEdit calls endEditTextbox before
	 * every cell commit.
	 */
	public void endEditTextbox(boolean commitValue) {
		textboxEditor.endEdit(commitValue);
	}
	
	public TextAreaHost getEditTextboxArea() {
		return textboxEditor.getMFTextArea();
	}
	
	public boolean isEditTextbox(ClientTextbox textbox) {
		return textboxEditor.isEditing(textbox);
	}
	
	public boolean isEditTextbox(UIComponent drawing) {
		return textboxEditor.isEditing(drawing);
	}
	
	public void setEditTextboxBounds(RegionRect bounds) {
		textboxEditor.setEditorBounds(bounds);
	}
	
	public void startEditTextbox(ClientTextbox textbox, RegionRect bounds) {
		textboxEditor.startEdit(textbox, bounds);
	}
	
	public SelectionState newSelectionState() {
		return new SelectionState();
	}

	/** Whether two sheet selections hold the same sheets. */
	private static boolean equals(boolean[] a, boolean[] b) {
		// Arrays.equals counts two null arrays as equal and a null against a non-null array as
		// different.
		return java.util.Arrays.equals(a, b);
	}
	
	static {
		// Both arrays are indexed by pane number 0 to 3, and each maps a pane to its neighbour.
		nextPane = new int[] { 2, 0, 3, 1 };
		previousPane = new int[] { 1, 3, 0, 2 };
	}
	
	private interface TabAction{
		public void run() throws CellException;
	}
	
	
}
