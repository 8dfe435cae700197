/*
 * Steps through the line items of the one pivot area that holds the context's selected ranges.
 * obtain() takes an instance from a per-cell-group pool and attach() caches the selected ranges.
 * start() picks the area, checks that the selection is consistent and records the selected field
 * span. next() then walks the line indices of each selected range in turn, and release() clears
 * references and returns the instance to the pool. Instances are reused, so start() must run
 * before next().
 */
package pivot;

import com.mirafen.ss.LockResult;
import com.mirafen.ss.TAreaConst;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CellGroupLocal;

/**
 *	Iterates over the line items of a selected pivot area.
 */
public class PivotLineIterator extends PivotCursor implements PivotIterator
{
  /**
   * Link to the next free iterator in the pool's list; null while the instance is in use.
   */
  private PivotLineIterator nextPooled;

  /**
   * Each cell group gets a one-element array whose slot is the head of a singly linked stack of
   * free iterators.
   */
  private static final CellGroupLocal pool = new CellGroupLocal()
  {
    protected Object initialValue(CellGroup cellGroup)
    {
      return new PivotLineIterator[1];
    }
  };

  private boolean valid;

  private LockResult sourceRanges;

  private int areaIndex;

  private PivotArea pivotArea;

  private boolean fieldTitles;

  private int firstSelectedFieldIndex;

  private int lastSelectedFieldIndex;

  private int startIndex;

  private int endIndex;

  private int lineItemIndex;

  private PivotLine lineItem;

  private PivotLineIterator(CellGroup cellGroup)
  {
    super(cellGroup);
  }

  /**
   * Pops the head of the stack, or creates a new iterator when the stack is empty. Unlinking
   * nextPooled keeps the returned instance from holding the rest of the chain.
   */
  static PivotLineIterator obtain(CellGroup cellGroup, RuleOwner pivotContext)
  {
    PivotLineIterator[] pools = (PivotLineIterator[])pool.get(cellGroup);
    PivotLineIterator this_ = pools[0];
    if (this_ == null) {
      this_ = new PivotLineIterator(cellGroup);
    } else {
      pools[0] = this_.nextPooled;
      this_.nextPooled = null;
    }
    this_.attach(pivotContext);
    return this_;
  }

  /**
   * @see PivotCursor#attach(RuleOwner)
   */
  void attach(RuleOwner pivotContext)
  {
    super.attach(pivotContext);
    sourceRanges = getContext().getSSRange();
  }

  /**
   * @see PivotCursor#release()
   */
  void release()
  {
    // References are dropped before pooling so an idle instance keeps no area, ranges or line
    // alive.
    sourceRanges = null;
    pivotArea = null;
    lineItem = null;

    PivotLineIterator[] pools = (PivotLineIterator[])pool.get(getSourceRange());
    nextPooled = pools[0];
    pools[0] = this;
    super.release();
  }

  void start()
  {
    final PivotRangeImpl pivotRange = getRange();

    // Needs a pivot range and at least one selected range; otherwise the rest of start() is
    // skipped.
    valid = pivotRange != null && sourceRanges.getAreaCount() > 0;

    pivotArea = null;

    if (valid) {
      // find pivot Area
      for (int i = 0; valid && pivotArea == null && i < sourceRanges.getAreaCount(); i++) {
        TAreaConst sourceRange = sourceRanges.getAreaConst(i);

        for (int j = 0; pivotArea == null && j < pivotRange.getAreaCount();
             j++) {
          PivotArea area;

          if ((area = pivotRange.getArea(j)).intersects(sourceRange)
              && (area.canIterate(sourceRange) || area.isFieldTitle(sourceRange)))
            pivotArea = area;
        }
      }

      valid &= pivotArea != null;

      // verify that no other area conflicts with the selected ranges
      for (int i = 0; valid && i < sourceRanges.getAreaCount(); i++) {
        TAreaConst sourceRange = sourceRanges.getAreaConst(i);

        for (int j = 0; valid && j < pivotRange.getAreaCount(); j++) {
          PivotArea area;

          valid &= (area = pivotRange.getArea(j)) == pivotArea
              || !area.iterationConflicts(sourceRange);
        }
      }

      fieldTitles = valid
          && this.pivotArea.isFieldTitle(sourceRanges.getAreaConst(0));

      // All selected ranges must agree on being field titles. Example: the first range is a title
      // and the second is not, so valid becomes false and fieldTitles false. If neither is a
      // title, valid stays true and fieldTitles stays false.
      for (int i = 1; valid && i < sourceRanges.getAreaCount(); i++) {
        fieldTitles &= valid = fieldTitles == pivotArea.isFieldTitle(
            sourceRanges.getAreaConst(i));
      }
    }

    if (valid) {
      // Starting at fieldCount+1 and -1 lets min and max take the first range's values; the result
      // is the union. Example: ranges over fields 1..2 and 0..1 give 0 and 2.
      firstSelectedFieldIndex = pivotArea.getFieldCount()
          + 1;
      lastSelectedFieldIndex = -1;

      // iterate for every area
      for (int a = 0; a < sourceRanges.getAreaCount(); a++) {
        TAreaConst area = sourceRanges.getAreaConst(a);

        firstSelectedFieldIndex = Math.min(
            firstSelectedFieldIndex, pivotArea.getFirstFieldIndex(area));
        lastSelectedFieldIndex = Math.max(
            lastSelectedFieldIndex, pivotArea.getLastFieldIndex(area));
      }

      // The -1 sentinels make the first next() call go through advance().
      lineItemIndex = -1;
      endIndex = -1;
      startIndex = -1;

      areaIndex = -1;
    }
  }

  /**
   * Moves to the next selected range and sets the start, end and current line indices from it;
   * returns false after the last range.
   */
  private boolean advance()
  {
    if (++areaIndex >= sourceRanges.getAreaCount())
      return false;

    TAreaConst sourceRange = sourceRanges.getAreaConst(areaIndex);

    final AxisFields helper = ((AxisFields)pivotArea);
    lineItemIndex = startIndex = helper.getFirstLineItemIndex(sourceRange);
    endIndex = helper.getLastLineItemIndex(sourceRange);

    return true;
  }

  boolean next()
  {
    if (areaIndex >= 0 && ++lineItemIndex <= endIndex || advance()) {

      lineItem = ((AxisFields)pivotArea).getLineItem(
          lineItemIndex);

      return true;
    }

    return false;
  }

  PivotArea getPivotArea()
  {
    return pivotArea;
  }

  boolean isFieldTitles()
  {
    return fieldTitles;
  }

  PivotLine getLineItem()
  {
    return lineItem;
  }

  int getLineItemIndex()
  {
    return lineItemIndex;
  }

  int getFieldIndex(PivotFieldBase field)
  {
    return pivotArea.getFieldIndex(field);
  }

  int getFieldCount()
  {
    return pivotArea.getFieldCount();
  }

  int getDataFieldIndex()
  {
    return pivotArea.getDataFieldIndex();
  }

  /**
   * The line-item getters are meaningful only after next() has returned true.
   */
  PivotItem getItem(int index)
  {
    return lineItem.getItem(index);
  }

  PivotFieldBase getField(int index)
  {
    return pivotArea.getField(index);
  }

  short getItemType()
  {
    return lineItem.getType();
  }

  int getFirstSelectedFieldIndex()
  {
    return firstSelectedFieldIndex;
  }

  int getLastSelectedFieldIndex()
  {
    return lastSelectedFieldIndex;
  }

  int getMaxViewIndex()
  {
    return lineItem.getDataCount();
  }
}
