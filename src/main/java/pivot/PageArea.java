package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.EntryInfo;
import com.mirafen.ss.CellAnchor;
import com.mirafen.ss.SheetAnchor;
import com.mirafen.ss.Region;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.TArea;
import com.mirafen.ss.TAreaConst;
import com.mirafen.ss.SharedCellFormat;
import com.mirafen.ss.CopyInfo;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ShapeOperationException;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.StrategyCopyContext;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.UndoContext;
import com.mirafen.util.ComputeContext;

/**
 * Page area of a pivot. Each field takes a title cell and a value cell to its right, and fields
 * sit on a grid with a stride of three columns.
 */
public class PageArea extends PivotArea
  implements com.mirafen.spreadsheet.PivotPageArea
{
  private final com.mirafen.util.Array anchors = new com.mirafen.util.Array(anchorClass == null ? (anchorClass = loadClass("pivot.PageArea$Anchor")) : anchorClass);

  /**
   * Number of fields the anchors were last created for. Zero makes deleteAnchors and clearCells
   * return at once, and clearCells clears this many fields, not the current count.
   */
  private int anchorCount;
  private CharBuffer addLabel;
  private PivotArea.LayoutInfo layoutInfo = null;
  static Class anchorClass;

  /**
   * An error from attaching is swallowed, so the caller gets no sign of failure.
   */
  public void add(PivotFieldBase paramItemBase)
  {
    try
    {
      attachField(paramItemBase);
    }
    catch (CellException localCellException)
    {
    }
  }

  PageArea(PivotRangeImpl paramPivotFieldSet)
  {
    super(paramPivotFieldSet, 1073741891);
  }

  protected PivotArea newCopy(StrategyCopyContext paramUndoContext)
  {
    return new PageArea((PivotRangeImpl)getPivotFieldSet().getDstCopy(paramUndoContext));
  }

  protected void fillFrom(PivotArea paramArrayValue, StrategyCopyContext paramUndoContext)
  {
    PageArea localPageArea = (PageArea)paramArrayValue;
    CopyInfo localCopyContext = (CopyInfo)paramUndoContext;

    this.anchorCount = localPageArea.anchorCount;

    this.anchors.copy(localPageArea.anchors, paramUndoContext);

    super.fillFrom(paramArrayValue, paramUndoContext);
  }

  /**
   * Fields are walked from last to first. A field that is not valid after its reset also loses its
   * selection.
   */
  protected void resetFields()
  {
    resetLayout();

    int i = getFieldCount();
    while (--i >= 0)
    {
      PivotFieldBase localItemBase = getFieldAt(i);

      ((FieldItems)localItemBase).reset(false, false);

      if (localItemBase.isDeleted()) {
        ((FieldItems)localItemBase).setItemInfo((ItemRef)null);
      }
    }
  }

  protected void setCount(int paramInt)
  {
    super.setCount(paramInt);

    this.anchorCount = paramInt;
  }

  protected CharBuffer getAddLabel()
  {
    if (this.addLabel == null) {
      this.addLabel = new CharBuffer(PivotResources.getResources(getPivotFieldSet().getLocale()).getString(1073741884));
    }
    return this.addLabel;
  }

  /**
   * A field with no selected item shows every item that is not hidden, or every item when show-all
   * is set. A field with a selected item shows only that item.
   */
  public boolean includes(FieldItems paramPivotField, ItemRef paramCacheFieldInfo)
  {
    ItemRef localCacheFieldInfo = paramPivotField.getCacheInfo();

    return ((localCacheFieldInfo == null) && ((!paramCacheFieldInfo.isHidden()) || (getPivotFieldSet().isShowAll()))) || ((localCacheFieldInfo != null) && (localCacheFieldInfo == paramCacheFieldInfo));
  }

  /**
   * The area ends two rows above the body, so the row right above the body stays outside it. With
   * 3 rows and body row 10: k = 10-1-3 = 6, fields use rows 6 to 8, and n = 8. If k < 0 there is
   * no room: the bounds get row -1 and layoutInfo becomes null.
   */
  protected void layoutCells()
    throws ShapeOperationException, CellException
  {
    super.layoutCells();

    PivotRangeImpl localPivotFieldSet = getPivotFieldSet();

    TArea localTArea = localPivotFieldSet.getBounds();

    int i = getRowCount();
    int j = getColCount();

    boolean bool = !isColumnMajor();

    int k = i >= 1 ? localTArea.getRow1() - 1 - i : localTArea.getRow1() - 2;

    int m = localTArea.getCol1();
    int n = localTArea.getRow1() - 2;
    int i1 = localTArea.getCol2();

    if (k < 0)
    {
      setBounds(-1, m, -1, i1);
      setDrawBounds(-1, m, -1, i1);

      this.layoutInfo = null;
      return;
    }

    int i2 = getFieldCount();

    // When isColumnMajor is false, fields fill i rows down and then move 3 columns right. With i =
    // 2, field 3 lands at (k+1, m+3). Otherwise they fill j columns across and then move down.
    for (int i3 = 0; i3 < i2; i3++)
    {
      int i4 = k + (bool ? i3 % i : i3 / j);

      int i5 = m + 3 * (bool ? i3 / i : i3 % j);

      layoutCell(i4, i5);

      // i1 grows to the value column of the rightmost field.
      if (i1 < i5 + 1) {
        i1 = i5 + 1;
      }
    }

    // 255 is the highest column used; populateCells checks against the same limit.
    if (i1 > 255) {
      i1 = 255;
    }

    setBounds(k, m, n, i1);
    setDrawBounds(k, m, n, i1);

    this.layoutInfo = createLayoutInfo(getSelectionArea(), true, localPivotFieldSet.getDefaultNameIndex(), 1, 3, bool);
  }

  protected PivotArea.LayoutInfo getLayoutInfo(int paramInt)
  {
    return this.layoutInfo;
  }

  protected int getLayoutInfoCount()
  {
    return 1;
  }

  private final int getRowCount()
  {
    return getPivotFieldSet().getRowPageCount();
  }

  private final int getColCount()
  {
    return getPivotFieldSet().getColumnPageCount();
  }

  private final boolean isColumnMajor()
  {
    return getPivotFieldSet().pageOverThenDown();
  }

  protected int getAnchorCount()
  {
    return this.anchors.getSize();
  }

  protected Anchor getAnchor(int paramInt)
  {
    return (Anchor)this.anchors.getObject(paramInt);
  }

  protected void shiftAnchors(int paramInt1, int paramInt2)
  {
    int i = getAnchorCount();

    for (int j = 0; j < i; j++)
      getAnchor(j).offset(paramInt1, paramInt2);
  }

  /**
   * The row below the selection area also counts as a conflict.
   */
  public boolean iterationConflicts(TAreaConst paramTAreaConst)
  {
    return (getFieldCount() > 0) && (paramTAreaConst.intersects(getSelectionArea().getRow1(), getSelectionArea().getCol1(), getSelectionArea().getRow2() + 1, getSelectionArea().getCol2()));
  }

  public boolean canIterate(TAreaConst paramTAreaConst)
  {
    return false;
  }

  public boolean isFieldTitle(TAreaConst paramTAreaConst)
  {
    return getFieldAt(paramTAreaConst.getRow1(), paramTAreaConst.getCol1()) != null;
  }

  public int getFirstFieldIndex(TAreaConst paramTAreaConst)
  {
    return getFieldIndex(getFieldAt(paramTAreaConst.getRow1(), paramTAreaConst.getCol1()));
  }

  /**
   * Returns the same index as getFirstFieldIndex, because only the top-left cell of the selection
   * decides the field.
   */
  public int getLastFieldIndex(TAreaConst paramTAreaConst)
  {
    return getFieldIndex(getFieldAt(paramTAreaConst.getRow1(), paramTAreaConst.getCol1()));
  }

  /**
   * Maps a cell back to a field with the same grid as populateCells. Both the title and value
   * columns match; the third column of each stride matches nothing. Needs layoutInfo to be
   * non-null.
   */
  public PivotFieldBase getFieldAt(int paramInt1, int paramInt2)
  {
    TArea localTArea = this.layoutInfo.getArea();
    if (localTArea.contains(paramInt1, paramInt2))
    {
      int i = getFieldCount();

      int j = getRowCount();
      int k = getColCount();

      boolean bool = isColumnMajor();

      for (int m = 0; m < i; m++)
      {
        int n = bool ? m / k : m % j;

        int i1 = bool ? m % k : m / j;

        if ((localTArea.getRow1() + n == paramInt1) && ((localTArea.getCol1() + i1 * 3 == paramInt2) || (localTArea.getCol1() + i1 * 3 + 1 == paramInt2))) {
          return getFieldAt(m);
        }
      }
    }

    return null;
  }

  /**
   * Anchors go before the field set changes. The attached field's selected item is cleared.
   */
  protected void attachField(PivotFieldBase paramItemBase)
    throws ShapeOperationException, PivotEditException, CellException
  {
    deleteAnchors();

    super.addField(null, paramItemBase, getFieldCount());

    paramItemBase.setArea(this);

    ((FieldItems)paramItemBase).setItemInfo((ItemRef)null);
  }

  /**
   * The previous owner is read before the superclass moves the field. A field with no previous
   * owner and no items is reset. The update flag is applied here only after ownership is set,
   * which is why the superclass always gets false.
   */
  protected void insertField(PivotArea paramFieldRef, PivotFieldBase paramItemBase, int paramInt, boolean paramBoolean)
    throws ShapeOperationException, PivotEditException, CellException
  {
    deleteAnchors();

    PivotArea localFieldRef = paramItemBase.getArea2();

    super.addField(paramFieldRef, paramItemBase, paramInt);

    FieldItems localPivotField = (FieldItems)paramItemBase;
    localPivotField.setArea(this);

    if ((localFieldRef == null) && (localPivotField.getItemCount() == 0)) {
      localPivotField.reset(false, false);
    }

    localPivotField.setItemInfo((ItemRef)null);

    if (paramBoolean) {
      ((FieldItems)paramItemBase).update();
    }

    getPivotFieldSet().refresh();
  }

  protected void removeField(PivotFieldBase paramItemBase, boolean paramBoolean)
    throws ShapeOperationException, CellException
  {
    // Anchors go before the field is removed; the field then has no owner.
    deleteAnchors();

    super.detachField(paramItemBase);

    PivotArea localFieldRef = null;

    paramItemBase.setArea(localFieldRef);

    if (paramBoolean)
      ((FieldItems)paramItemBase).update();
  }

  public short getType()
  {
    return 3;
  }

  // A page field covers its title cell and the value cell to the right of it.
  public boolean isInArea(int paramInt1, int paramInt2)
  {
    boolean bool = super.isInArea(paramInt1, paramInt2);
    if (bool)
    {
      bool = false;

      Region localRegion = getRegion();
      int i = localRegion.getAreaCount();
      do
      {
        if (--i < 0)
        {
          break;
        }
        TArea localTArea = localRegion.getArea(i);

        bool = (localTArea.contains(paramInt1, paramInt2)) || (localTArea.contains(paramInt1, paramInt2 - 1));
      }
      while (!bool);
    }

    return bool;
  }

  /**
   * Old anchors go first. With no fields the pivot keeps 0 by 0 page cells. Each field gets its
   * drop-down on its value cell, and its anchor covers the title and value cells with the field
   * index as rule index; the list holds the anchors in field order. The region needs at least as
   * many areas as there are fields.
   */
  protected void createAnchors()
    throws ShapeOperationException, CellException
  {
    Sheet localSheet = getPivotFieldSet().getSheet();
    Region localRegion = getRegion();

    deleteAnchors();

    this.anchorCount = getFieldCount();

    if (this.anchorCount == 0) {
      getPivotFieldSet().setPageCounts(0, 0);
    }
    int i = this.anchorCount;
    while (--i >= 0)
    {
      TArea localTArea = localRegion.getArea(i);

      getFieldAt(i).addShapeToSheet(localSheet, localTArea.getRow1(), localTArea.getCol1() + 1, localTArea.getRow1() + 1, localTArea.getCol1() + 2, false);

      Anchor localAnchor = new Anchor(localSheet, localTArea.getRow1(), localTArea.getCol1(), localTArea.getRow1(), localTArea.getCol1() + 1, i);

      localAnchor.insertAnchor(localSheet, false);

      this.anchors.insert(localAnchor, 0);
    }
  }

  /**
   * Does nothing when no anchors are recorded, when there is no sheet, or when the sheet has no
   * drawing; in those cases the list is kept. Only fields that have a drop-down get it deleted,
   * and their anchor with it. anchorCount is left unchanged.
   */
  protected void deleteAnchors()
    throws ShapeOperationException, CellException
  {
    if (this.anchorCount == 0) {
      return;
    }

    Sheet localSheet = getPivotFieldSet().getSheet();

    if ((localSheet == null) || (!localSheet.hasDrawing()))
    {
      return;
    }
    int i = getFieldCount();
    while (--i >= 0)
    {
      PivotFieldBase localItemBase = getFieldAt(i);

      if (localItemBase.getDuplicateField() != null)
      {
        localItemBase.clearDuplicateField();

        Anchor localAnchor = getAnchor(i);

        if ((localAnchor != null) && (localAnchor.isOnSheet())) {
          localAnchor.deleteAnchor(localSheet, false);
        }
      }
    }

    this.anchors.clear();
  }

  /**
   * A title is written only at column 255 or less, and a value only below 255, so that col+1 stays
   * within 255. The value shows the selected item's name. With no item selected it shows the
   * default label, or the add label when show-all is set or the field has no default label.
   */
  protected void populateCells()
  {
    int i = getFieldCount();

    if (i <= 0) {
      return;
    }
    AnchorHelper localSheetSource = getPivotFieldSet().deleteAnchorHelperGet();
    Sheet localSheet = getTargetSheet();

    TArea localTArea = this.layoutInfo.getArea();

    boolean bool = isColumnMajor();

    int j = getRowCount();

    int k = getColCount();

    for (int m = 0; m < i; m++)
    {
      int n;
      int i1;
      if (bool)
      {
        n = localTArea.getRow1() + m / k;

        i1 = localTArea.getCol1() + m % k * 3;
      }
      else
      {
        n = localTArea.getRow1() + m % j;

        i1 = localTArea.getCol1() + m / j * 3;
      }

      FieldItems localPivotField = (FieldItems)getFieldAt(m);

      if (i1 <= 255)
      {
        SharedCellFormat localCellFormat = localSheetSource.getCellFormat(n, i1);

        localSheet.setTextAndFormat(n, i1, localPivotField.getName(), localCellFormat, false);
      }

      if (i1 < 255)
      {
        boolean bool2 = false;
        ValueFormat localValueFormat = null;
        CharBuffer localCharBuffer = getWorkBuffer();

        if (localPivotField.getCacheInfo() == null)
        {
          if ((localPivotField.getHiddenItemCount() > 0) && (!getPivotFieldSet().isShowAll()))
          {
            localCharBuffer.init(getPivotFieldSet().containsTextValue());
          }
          else
          {
            localCharBuffer.init(getAddLabel());
          }
        }
        else
        {
          ItemRef localCacheFieldInfo = localPivotField.getCacheInfo();

          localCharBuffer.init(localCacheFieldInfo.getName());

          bool2 = localCacheFieldInfo.getBaseItem().isNumeric();

          // Numeric BaseItem values get value format 14 and a copy of the cell format with
          // horizontal alignment 1.
          if ((bool2) && ((localCacheFieldInfo.getBaseItem() instanceof DateTimeValue))) {
            localValueFormat = getBook().getValueFormat(14);
          }
        }
        SharedCellFormat localCellFormat2 = localSheetSource.getNumberCellFormat(n, i1 + 1, localValueFormat);

        if (bool2)
        {
          SharedCellFormat localCellFormat1 = (SharedCellFormat)localCellFormat2.clone(getBook().getNullCopyInfo());

          localCellFormat1.setHorizontalAlignment((short)1);

          localCellFormat2 = getBook().newFormat(localCellFormat1);
        }

        localSheet.setTextAndFormat(n, i1 + 1, localCharBuffer, localCellFormat2, false);
      }
    }
  }

  /**
   * Anchors go before clearing. A failure on one field does not stop the others.
   */
  protected void clearCells()
    throws ShapeOperationException, CellException
  {
    if (this.anchorCount == 0) {
      return;
    }
    if (this.layoutInfo == null) {
      return;
    }
    deleteAnchors();

    TArea localTArea = this.layoutInfo.getArea();

    Sheet localSheet = getPivotFieldSet().getSheet();

    boolean bool = isColumnMajor();

    int i = getRowCount();

    int j = getColCount();

    for (int k = 0; k < this.anchorCount; k++)
    {
      int m;
      int n;
      if (bool)
      {
        m = k / j;
        n = k % j;
      }
      else
      {
        m = k % i;
        n = k / i;
      }
      try
      {
        localSheet.clearRange(localTArea.getRow1() + m, localTArea.getCol1() + n * 3, localTArea.getRow1() + m, localTArea.getCol1() + n * 3 + 1, (short)7);
      }
      catch (CellException localCellException)
      {
      }
    }
  }

  protected boolean checkLocked(int paramInt1, int paramInt2, int paramInt3, int paramInt4)
  {
    return false;
  }

  protected boolean onEntry(int paramInt1, int paramInt2, EntryInfo paramFormatHolder)
  {
    return false;
  }

  /**
   * For each field owned by this area, only items that are visible, not hidden and not locked
   * count. At most one such item may exist, and it must be the entry at the same index in the
   * second array; anything else returns false.
   */
  protected boolean validateItems(PivotFieldBase.Array paramArray, ItemRef.Array paramArray1)
  {
    for (int i = 0; i < paramArray.getSize(); i++)
    {
      FieldItems localPivotField = (FieldItems)paramArray.get(i);
      if (localPivotField.getArea() != this) {
        continue;
      }
      ItemRef localCacheFieldInfo1 = null;

      for (int j = 0; j < localPivotField.getItemCount(); j++)
      {
        ItemRef localCacheFieldInfo2 = localPivotField.getItemAt(j);

        if ((!localCacheFieldInfo2.isVisible()) || (localCacheFieldInfo2.isHidden()) || (localCacheFieldInfo2.isMissing())) {
          continue;
        }
        if ((localCacheFieldInfo1 == null) && (localCacheFieldInfo2 == paramArray1.getItem(i)))
          localCacheFieldInfo1 = localCacheFieldInfo2;
        else {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * A field gets a title rule when the selection covers its whole area, and a data-item rule when
   * the selection covers its value cell. A selected item is added as the filter.
   */
  public void getRules(RuleOwner paramHook, TAreaConst paramTAreaConst)
  {
    if (paramTAreaConst.intersects(getSelectionArea()))
    {
      Region localRegion = getRegion();
      int i = localRegion.getAreaCount();
      for (int j = 0; j < i; j++)
      {
        TArea localTArea = localRegion.getArea(j);
        if (paramTAreaConst.contains(localTArea))
          paramHook.addRule(PivotRule.createFieldTitleRule(getPivotFieldSet(), getFieldAt(j)));

        if (paramTAreaConst.contains(localTArea.getRow1(), localTArea.getCol1() + 1))
        {
          FieldItems localPivotField = (FieldItems)getFieldAt(j);
          ItemRef localCacheFieldInfo = localPivotField.getCacheInfo();

          PivotRule localPivotAreaRule = PivotRule.createDataItemsRule(getPivotFieldSet(), false, false, false);

          ItemFilter localPivotDataItems = new ItemFilter(localPivotAreaRule, localPivotField, true);

          if (localCacheFieldInfo != null)
            localPivotDataItems.addItem(localCacheFieldInfo);
          localPivotAreaRule.addFilter(localPivotDataItems);
          paramHook.addRule(localPivotAreaRule);
        }
      }
    }
  }

  static Class loadClass(String paramString)
  {
    try
    {
      return Class.forName(paramString);
    }
    catch (ClassNotFoundException localClassNotFoundException)
    {
      // A missing class becomes a NoClassDefFoundError that keeps the original as its cause.
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(localClassNotFoundException);
    }
  }

  /**
   * Sheet range over one page field's title and value cells. ruleIndex is the field index given
   * when the anchor was created.
   */
  protected class Anchor extends SheetAnchor
  {
    private final int ruleIndex;
    private final PageArea pageArea;

    protected Anchor(Sheet paramSheet, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5)
    {
      super(paramSheet, paramInt1, paramInt2, paramInt3, paramInt4, ePivotRangePage, 255);

      this.pageArea = PageArea.this;

      this.ruleIndex = paramInt5;
    }

    public CopyableNode newInstance(UndoContext paramUndoContext)
    {
      CopyInfo localCopyContext = (CopyInfo)paramUndoContext;
      // Copying between sheets or undoing uses the destination sheet; any other copy keeps the
      // anchor's own sheet.
      Sheet localSheet = localCopyContext.isCopyBetweenSheets() == true ? localCopyContext.getDstSheet() : !localCopyContext.isUndo() == true ? getSheet2() : localCopyContext.getDstSheet();

      return ((PageArea)this.pageArea.getDstCopy(paramUndoContext)).new Anchor(localSheet, getRow1(), getCol1(), getRow2(), getCol2(), this.ruleIndex);
    }

    public PivotRangeImpl getPivotRange()
    {
      return this.pageArea.getPivotFieldSet();
    }

    public CellAnchor getClonedAnchor(ComputeContext paramUndoContext)
    {
      CopyInfo localCopyContext = (CopyInfo)paramUndoContext;

      // Finds the anchor in the copied page area's list at position ruleIndex.
      return (Anchor)((PageArea)this.pageArea.getDstCopy(localCopyContext)).anchors.getObject(this.ruleIndex);
    }

    /**
     * Returns false for cells outside the anchor. Formulas and empty text are rejected. In the
     * title column, text naming another field moves that field into this position. Unknown text
     * renames the field, unless it matches the data field's name. In the value column, an item
     * name selects that item and the add label clears the selection. Other text renames the
     * selected item when canRename allows it, and fails when no item is selected.
     */
    public boolean onEntry(int paramInt1, int paramInt2, EntryInfo paramFormatHolder, boolean paramBoolean)
      throws ShapeOperationException, PivotEditException, PivotMoveException, CellException
    {
      if (!contains(paramInt1, paramInt2)) {
        return false;
      }
      if (paramFormatHolder.isFormula()) {
        throw new PivotEditException(PivotEditException.eNoFormulasAllowed);
      }
      CharBuffer localCharBuffer = this.pageArea.getWorkBuffer();
      PivotRangeImpl localPivotFieldSet = getPivotRange();

      paramFormatHolder.getValue().getText(localCharBuffer, localPivotFieldSet.getLocale());

      if (localCharBuffer.isEmpty()) {
        throw new PivotEditException(PivotEditException.eNoNullName);
      }
      FieldItems localPivotField1 = (FieldItems)this.pageArea.getFieldAt(paramInt1, paramInt2);

      localPivotFieldSet.refresh();
      if (paramInt2 == getCol1())
      {
        int i = localPivotFieldSet.findFieldIndexByBuffer(localCharBuffer);
        if (i == -1)
        {
          if (localPivotFieldSet.getDataField().getName().compare(localPivotFieldSet.getLocale(), localCharBuffer, true) == 0) {
            throw new PivotMoveException(PivotMoveException.eCannotMoveDataToPage);
          }

          localPivotField1.setName(localCharBuffer);
        }
        else
        {
          int k = this.pageArea.getFieldIndex(localPivotField1);

          FieldItems localPivotField2 = localPivotFieldSet.getFieldAt(i);

          if (localPivotField2 != localPivotField1)
            this.pageArea.addField(null, localPivotField2, k);
        }
      }
      else
      {
        int j = localPivotField1.indexOfItem(localCharBuffer);
        if (j == -1)
        {
          if (localCharBuffer.compare(localPivotFieldSet.getLocale(), this.pageArea.getAddLabel(), true) == 0)
          {
            localPivotField1.setItemInfo((ItemRef)null);
          }
          else
          {
            ItemRef localCacheFieldInfo = localPivotField1.getCacheInfo();
            if (localCacheFieldInfo == null) {
              throw new PivotEditException(PivotEditException.eNotAnItem);
            }
            if (localPivotFieldSet.renamePageItem(localCacheFieldInfo.getName().toString(), localCharBuffer.toString()))
            {
              localCacheFieldInfo.setName(localCharBuffer);
            }

          }

        }
        else
        {
          localPivotField1.setPageItem(localPivotField1.getItem(j));
        }
      }
      return true;
    }

    /**
     * Any partial change to the anchor's range is refused.
     */
    public void checkShear(CellAnchor.Params paramParams) throws com.mirafen.util.EditException
    {
      throw new PivotEditException(PivotEditException.ePartialChange);
    }
  }
}
