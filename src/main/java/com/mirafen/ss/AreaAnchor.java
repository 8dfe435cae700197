package com.mirafen.ss;

import com.mirafen.paint.RTree;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.EditException;
import com.mirafen.util.UndoContext;

/**
 * An anchor associated with an area of the grid.
 * <p>
 * The class that com.mirafen.spreadsheet holds as AreaAnchor, here on com.mirafen.ss.Sheet and
 * the CellAnchor of this package.
 */

public class AreaAnchor extends TArea implements CellAnchor {

  private final Sheet sheet;
  private final EAnchorType anchorType;
  /**
   * In each bit from 0x1 to 0x80, a clear bit turns the behaviour on. Flags 0x1 therefore stop the
   * anchor moving with cells and leave the rest on. Bit 0x100 works the other way round: set means
   * fragment.
   */
  private final int flags;
  /**
   * This is true except while one of this anchor's own geometry methods is running.
   */
  private transient boolean readOnly;
  /**
   * This guards against deleteAnchor being re-entered during onAnchorDeleted or the index removal.
   */
  private transient boolean deleting;
  private transient CellAnchor nextHit;
  private transient Array fragments;
  private transient boolean dead;
  /**
   * This tracks membership in sheet.m_anchors only, through rtOnAdd and rtOnRemove.
   */
  private boolean onSheet;

  /**
   * The transient fields start at their Java defaults here, so the copy is not read-only.
   */
  protected AreaAnchor(AreaAnchor other, UndoContext si) {
    super(other, si);
    Object dstSheet = si != null ? si.getDstCopy(other.sheet) : null;
    sheet = dstSheet != null ? (Sheet) dstSheet : other.sheet;
    anchorType = other.anchorType;
    flags = other.flags;
  }

  /**
   * A new anchor is read-only and off the sheet until insertAnchor is called.
   */
  public AreaAnchor(Sheet sheet2, int row1, int col1, int row2, int col2, EAnchorType anchorType2, int flags) {
    super(row1, col1, row2, col2);
    sheet = sheet2;
    anchorType = anchorType2;
    this.flags = flags;
    readOnly = true;
    onSheet = false;
    deleting = false;
  }

  public void copy(ArrayValue x, UndoContext si) {
    super.copy(x, si);
    AreaAnchor other = (AreaAnchor) x;
    // Only undo copies take the on-sheet state. A rollback of an anchor that was on the sheet also
    // revives it.
    if (si.isUndo()) {
      onSheet = other.onSheet;
      if (si.isUndoRollback() && onSheet) {
        dead = false;
      }
    }
  }

  protected Sheet getSheet2() {
    return sheet;
  }

  public RTree.Item.EType rtGetType() {
    return anchorType;
  }

  public EAnchorType getType() {
    return anchorType;
  }

  /**
   * The anchor is taken out of the sheet index before its bounds change and put back afterwards,
   * so the index never holds it under stale bounds. addToList is captured first because the delete
   * can clear onSheet.
   */
  public void init(TArea t) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    // super.copy is needed here, because this class's copy(TArea) calls init and would recurse.
    super.copy(t);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  public void copy(TArea t) {
    init(t);
  }

  public CopyableNode newInstance(UndoContext si) {
    return new AreaAnchor(this, si);
  }

  public CellAnchor getClonedAnchor(ComputeContext si) {
    return (CellAnchor) clone(si);
  }

  public CellAnchor cloneAtOffset(ComputeContext si, int rowOffset, int colOffset) {
    CellAnchor tt = (CellAnchor) this.clone(si);
    tt.offset(rowOffset, colOffset);
    return tt;
  }

  public void checkMove(Params p) throws EditException {
  }

  public void checkSize(Params p) throws EditException {
  }

  public void checkCopy(Params p) throws EditException {
  }

  public void checkDie(Params p) throws EditException {
  }

  public void checkPartialChange(Params p) throws EditException {
  }

  public void checkShear(Params p) throws EditException {
  }

  public void checkEditCut(Params p) throws EditException {
  }

  public void checkEditCopy(Params p) throws EditException {
  }

  public void checkReplicate(Params p) throws EditException {
  }

  public HitTestableShape getCellDecoration() {
    return null;
  }

  public CellAnchor replicate(Axis axis, boolean before) {
    assert (false); // should not be called
    return null;
  }

  protected void onAnchorInserted() {
  }

  protected void onAnchorDeleted() {
  }

  protected Array collectAnchors(int row1, int col1, int row2, int col2) {
    return null;
  }

  protected CellAnchor getParentAnchor() {
    return null;
  }

  public boolean isOnSheet() {
    return onSheet;
  }

  public boolean isDead() {
    return dead;
  }

  public void rtOnAdd(RTree list) {
    super.rtOnAdd(list);
    if (list == sheet.m_anchors) {
      onSheet = true;
    }
  }

  public void rtOnRemove(RTree list) {
    super.rtOnRemove(list);
    if (list == sheet.m_anchors) {
      onSheet = false;
    }
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  public boolean prepareForFixup(boolean rowAxis, boolean before, int index, int count) {
    return false;
  }

  public void fixup(boolean rowAxis, boolean before, int index, int count) {
  }

  /**
   * Both corners shift: rows 3..5 offset by 2 become rows 5..7.
   */
  public void offset(int dr, int dc) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    super.add(dr, dc);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  /**
   * Only the second corner moves: rows 3..5 with dr 2 become rows 3..7.
   */
  public void addSize(int dr, int dc) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    setRow2(getRow2() + dr);
    setCol2(getCol2() + dc);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  public void cropTop(int row) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    setRow1(row);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  public void cropLeft(int col) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    setCol1(col);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  public void cropBottom(int row) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    setRow2(row);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  public void cropRight(int col) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    setCol2(col);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  public boolean movesWithCells() {
    return (flags & 0x1) == 0;
  }

  public boolean sizesWithCells(boolean before) {
    return (flags & 0x2) == 0;
  }

  public boolean sizesWithPrepend(boolean before) {
    return (flags & 0x4) == 0;
  }

  public boolean sizesWithAppend(boolean before) {
    return (flags & 0x8) == 0;
  }

  public boolean prependsByDefault(boolean before) {
    return (flags & 0x10) == 0;
  }

  public boolean appendsByDefault(boolean before) {
    return (flags & 0x20) == 0;
  }

  public boolean copiesWithCells(short reason) {
    return (flags & 0x40) == 0;
  }

  public boolean floatsOverCells() {
    return false;
  }

  public boolean diesWithCells(short reason) {
    return (flags & 0x80) == 0;
  }

  public boolean fragmentOnPartialChange() {
    return (flags & 0x100) != 0;
  }

  public boolean replicatesWithCells(Axis axis) {
    return false;
  }

  public boolean isProtected() {
    return false;
  }

  public void set(int row1, int col1, int row2, int col2) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    super.set(row1, col1, row2, col2);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  public void set(int row, int col) {
    set(row, col, row, col);
  }

  public void union(TAreaConst t) {
    readOnly = false;
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    super.union(t);
    if (addToList) {
      insertAnchor(sheet, true);
    }
    readOnly = true;
  }

  /**
   * Takes this anchor off the sheet and puts the anchors collected for the
   * given area on the sheet in its place.
   */
  public final void startFragment(int row1, int col1, int row2, int col2) {
    // dead is set only after the delete, because deleteAnchor does nothing for a dead anchor.
    boolean addToList = onSheet;
    if (onSheet) {
      deleteAnchor(sheet, true);
    }
    dead = true;
    fragments = collectAnchors(row1, col1, row2, col2);
    if (addToList) {
      for (int n = fragments.getSize(); n-- > 0; ) {
        ((CellAnchor) fragments.get(n)).insertAnchor(sheet, true);
      }
    }
  }

  /**
   * Removes the fragments from the sheet and re-inserts the parent anchors
   * of the fragments that are still alive.
   */
  public void finishFragment() {
    // fragments must have been set by startFragment. Parents are put back only if some fragment
    // was actually on the sheet. Each parent is added once, and only for fragments that are still
    // alive.
    boolean removed = false;
    for (int n = fragments.getSize(); n-- > 0; ) {
      AreaAnchor fragment = (AreaAnchor) fragments.get(n);
      if (fragment.onSheet) {
        fragment.deleteAnchor(sheet, true);
        removed = true;
      }
    }
    Array parents = new Array();
    for (int n = fragments.getSize(); n-- > 0; ) {
      AreaAnchor fragment = (AreaAnchor) fragments.get(n);
      if (!fragment.dead) {
        CellAnchor parent = fragment.getParentAnchor();
        if (parent != null && parents.find(parent) == -1) {
          parents.add(parent);
        }
      }
    }
    if (removed) {
      for (int n = parents.getSize(); n-- > 0; ) {
        AreaAnchor parent = (AreaAnchor) parents.get(n);
        if (!parent.onSheet) {
          parent.insertAnchor(sheet, true);
        }
      }
    }
    fragments = null;
  }

  /**
   * Every link in the chain is cleared, so no anchor keeps a stale next hit.
   */
  public final void clearHits() {
    for (CellAnchor hit = nextHit; hit != null; ) {
      CellAnchor tt = hit.getNextHit();
      hit.setNextHit(null);
      hit = tt;
    }
    nextHit = null;
  }

  public void setNextHit(CellAnchor t) {
    nextHit = t;
  }

  public CellAnchor getNextHit() {
    return nextHit;
  }

  public void insertAnchor(Sheet sheet, boolean link) {
    // Inserting always revives the anchor, even one marked dead by a delete.
    dead = false;
    insertAnchorDirect(sheet);
    if (link) {
      onAnchorInserted();
    }
  }

  /**
   * unlink true is a temporary removal: no callback runs and the anchor stays alive. unlink false
   * notifies onAnchorDeleted and marks the anchor dead before the index removal.
   */
  public void deleteAnchor(Sheet sheet, boolean unlink) {
    if (isDead() || deleting) {
      return;
    }
    deleting = true;
    if (!unlink) {
      onAnchorDeleted();
      dead = true;
    }
    deleteAnchorDirect(sheet);
    deleting = false;
  }

  public void insertAnchorDirect(Sheet sheet) {
    sheet.m_anchors.insert(this);
  }

  public void deleteAnchorDirect(Sheet sheet) {
    this.sheet.m_anchors.delete(this); // removes from the owning sheet, not the given one
  }
}
