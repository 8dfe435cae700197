/*
 * Items anchored to a rectangular cell range. An anchor reports its kind and bounds, and it can be
 * shifted, resized, cropped, cloned and replicated. It also answers policy questions about moving,
 * sizing, copying or dying with cells. Params carries one operation's type code, source range and
 * destination to the check methods, which refuse the operation by throwing EditException.
 * Fragmenter collects anchors, starts a fragment on each one that overlaps a changed range, and
 * later finishes them all.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Sheet;

import com.mirafen.paint.ItemIndex;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.UndoContext;

import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
public interface CellAnchor extends AnchorIndex.Item, RangeSource, ArrayValue
{
  /**
   * Instances come only from the static factories, each of which fixes the type code: copy 0, move
   * 1, clear 2, edit copy 4, edit cut 5 and check locked 6; a copy with move set also yields 1.
   */
  final class Params
  {
    public short getType()
    {
      return type;
    }

    /**
     * Only the clear and copy factories set what; the others leave it at 0.
     */
    public short getWhat()
    {
      return what;
    }

    public int getRow1()
    {
      return row1;
    }

    public int getCol1()
    {
      return col1;
    }

    public int getRow2()
    {
      return row2;
    }

    public int getCol2()
    {
      return col2;
    }

    public static Params getClearParams(short clearWhat, Sheet sheet, int row1, int col1, int row2, int col2)
    {
      Params params = new Params((short)2, sheet, row1, col1, row2, col2);
      params.what = clearWhat;
      return params;
    }

    /**
     * Sets the destination like getMoveParams but forces prepend and append off; with move true it
     * shares type 1 with getMoveParams.
     */
    public static Params getCopyParams(short copyWhat, Sheet sheet, int row1, int col1, int row2, int col2,
      Sheet destSheet, int destRow, int destCol, boolean move)
    {
      Params params = new Params(move ? (short)1 : (short)0, sheet, row1, col1, row2, col2);
      params.what = copyWhat;
      params.destSheet = destSheet;
      params.destRow = destRow;
      params.destCol = destCol;
      params.prepend = params.append = false; // use requested defaults
      return params;
    }

    /**
     * Leaves what at 0 and takes prepend and append from the caller.
     */
    public static Params getMoveParams(Sheet sheet, int row1, int col1, int row2, int col2,
      Sheet destSheet, int destRow, int destCol, boolean prepend, boolean append)
    {
      Params params = new Params((short)1, sheet, row1, col1, row2, col2);
      params.destSheet = destSheet;
      params.destRow = destRow;
      params.destCol = destCol;
      params.prepend = prepend;
      params.append = append;
      return params;
    }

    /**
     * The edit copy, edit cut and check-locked params carry only the source range, leaving the
     * destination null and 0.
     */
    public static Params getEditCopyParams(Sheet sheet, int row1, int col1, int row2, int col2)
    {
      return new Params((short)4, sheet, row1, col1, row2, col2);
    }

    public static Params getEditCutParams(Sheet sheet, int row1, int col1, int row2, int col2)
    {
      return new Params((short)5, sheet, row1, col1, row2, col2);
    }

    public static Params getCheckLockedParams(Sheet sheet, int row1, int col1, int row2, int col2)
    {
      return new Params((short)6, sheet, row1, col1, row2, col2);
    }

    public String toString()
    {
      return super.toString();
    }

    private Params(short type, Sheet sheet, int row1, int col1, int row2, int col2)
    {
      this.type = type;
      this.sheet = sheet;
      this.row1 = row1;
      this.col1 = col1;
      this.row2 = row2;
      this.col2 = col2;
    }

    private short type;
    private short what;
    private boolean prepend, append;
    private Sheet sheet;
    private int row1, col1, row2, col2;
    private Sheet destSheet;
    private int destRow, destCol;
  }

  /**
   * Kind tag for an anchor, with a cellOccupant flag fixed at construction.
   */
  class EAnchorType extends ItemIndex.Item.EType
  {
    public boolean isCellOccupant()
    {
      return cellOccupant;
    }

    public EAnchorType(boolean cellOccupant)
    {
      this.cellOccupant = cellOccupant;
    }

    private final boolean cellOccupant;
  }

  /**
   * Interface fields are implicitly public, static and final, so each kind is one shared instance;
   * seven kinds are cell occupants and five are not.
   */
  static EAnchorType eMergedCell = new EAnchorType(false);
  static EAnchorType eShape = new EAnchorType(false);
  static EAnchorType eDataRange = new EAnchorType(true);
  static EAnchorType eReportRangeBand = new EAnchorType(true);
  static EAnchorType ePivotRange = new EAnchorType(true);
  static EAnchorType ePivotRangeBody = new EAnchorType(true);
  static EAnchorType ePivotRangePage = new EAnchorType(true);
  static EAnchorType eAutoFilter = new EAnchorType(false);
  static EAnchorType eConditionalFormat = new EAnchorType(false);
  static EAnchorType eHyperlink = new EAnchorType(false);
  static EAnchorType eMatrixRange = new EAnchorType(true);
  static EAnchorType eMatrixRangeLeaf = new EAnchorType(true);

  EAnchorType getType();

  boolean intersects(int row1, int col1, int row2, int col2);
  boolean isContainedBy(int row1, int col1, int row2, int col2);
  boolean prepareForFixup(boolean insert, boolean rows, int position, int offset);
  /**
   * Fixup position after preparation via prepareForFixup().
   */
  void fixup(boolean prepare, boolean insert, int position, int offset);

  CellAnchor getClonedAnchor(UndoContext undoContext);
  CellAnchor cloneAtOffset(UndoContext undoContext, int rowOffset, int colOffset);

  CellDecoration getCellDecoration();
  CellAnchor replicate(RowColumnAxis axis, boolean move);

  int getRow1();
  int getCol1();
  int getRow2();
  int getCol2();

  void offset(int rowOffset, int colOffset);
  void addSize(int rowSizeDelta, int colSizeDelta);
  void cropTop(int row);
  void cropLeft(int col);
  void cropBottom(int row);
  void cropRight(int col);

  /**
   * Fragmenter calls startFragment with the changed range on each overlapping anchor, and calls
   * finishFragment on those same anchors later in finishFragments().
   */
  void startFragment(int row1, int col1, int row2, int col2);
  void finishFragment();

  boolean movesWithCells();
  boolean sizesWithCells(boolean rows);
  boolean sizesWithPrepend(boolean rows);
  boolean sizesWithAppend(boolean rows);
  boolean prependsByDefault(boolean rows);
  boolean appendsByDefault(boolean rows);
  boolean copiesWithCells(short what);
  boolean floatsOverCells();
  boolean diesWithCells(short rowColumnWhat);
  boolean fragmentOnPartialChange();
  boolean replicatesWithCells(RowColumnAxis axis);
  boolean isProtected();

  /**
   * Each check receives the operation's Params and refuses it by throwing EditException.
   */
  void checkMove(Params params) throws EditException;
  void checkSize(Params params) throws EditException;
  void checkCopy(Params params) throws EditException;
  void checkDie(Params params) throws EditException;
  void checkPartialChange(Params params) throws EditException;
  void checkShear(Params params) throws EditException;
  void checkEditCopy(Params params) throws EditException;
  void checkEditCut(Params params) throws EditException;
  void checkReplicate(Params params) throws EditException;

  void clearHits();
  CellAnchor getNextHit();
  void setNextHit(CellAnchor nextHit);

  void insertAnchor(Sheet sheet, boolean undoing);
  void deleteAnchor(Sheet sheet, boolean undoing);

  /**
   * Use it in order: track() the candidates, fragment them against one range or against a removed
   * and added pair, then call finishFragments().
   */
  class Fragmenter
  {
    protected void track(CellAnchor anchor)
    {
      this.anchors.add(anchor);
    }

    /**
     * Every tracked anchor is tested and the tracked list is then emptied. The result is true
     * whenever any anchor was tracked, even if none overlapped, so three tracked anchors with no
     * overlap return true and add nothing.
     */
    protected boolean fragmentRange(int row1, int col1, int row2, int col2)
    {
      int count = anchors.getSize();
      for (int q = 0; q < count; q++)
      {
        CellAnchor anchor = (CellAnchor)anchors.get(q);
        if (anchor.intersects(row1, col1, row2, col2))
        {
          anchor.startFragment(row1, col1, row2, col2);
          add.add(anchor);
        }
      }
      anchors.clear();
      return count > 0;
    }

    /**
     * An anchor equal to an area is not fragmented against that area, and because of the else an
     * anchor overlapping both areas is fragmented only against removed.
     */
    protected boolean fragmentAreas(TAreaConst removed, TAreaConst added)
    {
      int count = anchors.getSize();
      for (int q = 0; q < count; q++)
      {
        CellAnchor anchor = (CellAnchor)anchors.get(q);
        if (!anchor.equals(removed) && anchor.intersects(removed.getRow1(), removed.getCol1(), removed.getRow2(), removed.getCol2()))
        {
          anchor.startFragment(removed.getRow1(), removed.getCol1(), removed.getRow2(), removed.getCol2());
          add.add(anchor);
        }
        else if (!anchor.equals(added) && anchor.intersects(added.getRow1(), added.getCol1(), added.getRow2(), added.getCol2()))
        {
          anchor.startFragment(added.getRow1(), added.getCol1(), added.getRow2(), added.getCol2());
          add.add(anchor);
        }
      }
      anchors.clear();
      return count > 0;
    }

    /**
     * Counts every anchor moved into the fragment list; nothing here clears that list, so it keeps
     * growing across fragment calls.
     */
    protected int getFragmentCount()
    {
      return add.getSize();
    }

    /**
     * Finishes every anchor collected so far, in the order it was collected.
     */
    protected void finishFragments()
    {
      int count = getFragmentCount();
      for (int q = 0; q < count; q++)
      {
        CellAnchor anchor = (CellAnchor)add.get(q);
        anchor.finishFragment();
      }
    }

    /**
     * Being protected, instances come from subclasses or from this package.
     */
    protected Fragmenter()
    {
    }

    /**
     * Tracked candidates, cast back to CellAnchor when read and emptied after each fragment pass.
     */
    private final TArea.Array anchors = new TArea.Array();
    /**
     * Anchors with a started fragment, waiting for finishFragments().
     */
    private final TArea.Array add = new TArea.Array();
  }
}
