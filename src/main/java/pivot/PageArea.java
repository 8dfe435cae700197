/*
 * Lays out and maintains the page fields of a pivot: a block of title and value cells above the
 * pivot's bounds, where each page field shows the item it is filtered to. layoutCells works out
 * the block's position and stores the LayoutInfo that getFieldAt, populateCells and clearCells
 * read, so it has to run before them. Fields are placed on a grid of getRowCount rows by
 * getColCount columns, three sheet columns per field, filled down first or across first according
 * to the pivot's pageOverThenDown setting. Each field also gets a drop-down on the sheet and an
 * Anchor that turns typing in its cells into renames, field moves or a new page item. attachField,
 * insertField and removeField each delete the anchors before they change the field list.
 */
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

public class PageArea extends PivotArea
  implements com.mirafen.spreadsheet.PivotPageArea
{
  /**
   * Anchors in field order, so position i holds the anchor whose rule index is i; getClonedAnchor
   * relies on this.
   */
  private final com.mirafen.util.Array anchors = new com.mirafen.util.Array(anchorClass == null ? (anchorClass = loadClass("pivot.PageArea$Anchor")) : anchorClass);

  /**
   * Number of fields the anchors were last built for; at zero, deleteAnchors and clearCells return
   * at once. setCount and fillFrom also set it, and deleteAnchors leaves it unchanged.
   */
  private int anchorCount;
  /**
   * Label shown in a value cell when no item is selected; getAddLabel loads it once from the pivot
   * locale's resources.
   */
  private CharBuffer addLabel;
  /**
   * Result of the last layoutCells, or null when the page block did not fit above the pivot.
   */
  private PivotArea.LayoutInfo layoutInfo = null;
  /**
   * Class of the inner Anchor, loaded once through loadClass.
   */
  static Class anchorClass;

  /**
   * A CellException from attachField is caught here and not passed on to the caller.
   */
  public void add(PivotFieldBase field)
  {
    try
    {
      attachField(field);
    }
    catch (CellException e)
    {
    }
  }

  PageArea(PivotRangeImpl pivotRange)
  {
    super(pivotRange, 1073741891);
  }

  protected PivotArea newCopy(StrategyCopyContext context)
  {
    return new PageArea((PivotRangeImpl)getPivotFieldSet().getDstCopy(context));
  }

  /**
   * The context must be a CopyInfo, because it is cast to one.
   */
  protected void fillFrom(PivotArea source, StrategyCopyContext context)
  {
    PageArea other = (PageArea)source;
    CopyInfo copyInfo = (CopyInfo)context;

    this.anchorCount = other.anchorCount;

    this.anchors.copy(other.anchors, context);

    super.fillFrom(source, context);
  }

  /**
   * The layout is reset first. Each field's items are then reset, walking from the last field to
   * the first, and deleted fields also lose their selected page item.
   */
  protected void resetFields()
  {
    resetLayout();

    int i = getFieldCount();
    while (--i >= 0)
    {
      PivotFieldBase field = getFieldAt(i);

      ((FieldItems)field).reset(false, false);

      if (field.isDeleted()) {
        ((FieldItems)field).setItemInfo((ItemRef)null);
      }
    }
  }

  protected void setCount(int count)
  {
    super.setCount(count);

    this.anchorCount = count;
  }

  protected CharBuffer getAddLabel()
  {
    if (this.addLabel == null) {
      this.addLabel = new CharBuffer(PivotResources.getResources(getPivotFieldSet().getLocale()).getString(1073741884));
    }
    return this.addLabel;
  }

  /**
   * With no selected item, an item counts if it is not hidden or the pivot shows all items. With a
   * selected item, only that same object counts, compared by identity; for example, selecting B
   * excludes A even when A is visible.
   */
  public boolean includes(FieldItems field, ItemRef item)
  {
    ItemRef selected = field.getCacheInfo();

    return ((selected == null) && ((!item.isHidden()) || (getPivotFieldSet().isShowAll()))) || ((selected != null) && (selected == item));
  }

  protected void layoutCells()
    throws ShapeOperationException, CellException
  {
    super.layoutCells();

    PivotRangeImpl pivotRange = getPivotFieldSet();

    TArea bounds = pivotRange.getBounds();

    int i = getRowCount();
    int j = getColCount();

    // True when fields fill down first, which is when pageOverThenDown is false.
    boolean bool = !isColumnMajor();

    // The block ends two rows above the pivot's first row, which leaves one empty row in between,
    // and it starts as many rows higher as there are page rows. For example, bounds starting at
    // row 10 with 3 page rows give a first row of 6 and a last row of 8; with 0 page rows both are
    // 8.
    int k = i >= 1 ? bounds.getRow1() - 1 - i : bounds.getRow1() - 2;

    int m = bounds.getCol1();
    int n = bounds.getRow1() - 2;
    int i1 = bounds.getCol2();

    // A negative first row means the block does not fit above the pivot, so the area gets -1 rows
    // and no layout info is kept.
    if (k < 0)
    {
      setBounds(-1, m, -1, i1);
      setDrawBounds(-1, m, -1, i1);

      this.layoutInfo = null;
      return;
    }

    int i2 = getFieldCount();

    for (int i3 = 0; i3 < i2; i3++)
    {
      // Each field takes one row and a stride of three columns: title, value and one spare column.
      // For example, filling down with 2 rows, field 3 lands at row k+1, column m+3.
      int i4 = k + (bool ? i3 % i : i3 / j);

      int i5 = m + 3 * (bool ? i3 / i : i3 % j);

      layoutCell(i4, i5);

      // The right edge grows to cover the value cell of the rightmost field, but never drops below
      // the pivot's last column.
      if (i1 < i5 + 1) {
        i1 = i5 + 1;
      }
    }

    // Column 255 is the same limit populateCells keeps when it writes cells.
    if (i1 > 255) {
      i1 = 255;
    }

    setBounds(k, m, n, i1);
    setDrawBounds(k, m, n, i1);

    this.layoutInfo = createLayoutInfo(getSelectionArea(), true, pivotRange.getDefaultNameIndex(), 1, 3, bool);
  }

  /**
   * There is only one layout, so the index is ignored.
   */
  protected PivotArea.LayoutInfo getLayoutInfo(int index)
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

  protected Anchor getAnchor(int index)
  {
    return (Anchor)this.anchors.getObject(index);
  }

  protected void shiftAnchors(int rowOffset, int colOffset)
  {
    int i = getAnchorCount();

    for (int j = 0; j < i; j++)
      getAnchor(j).offset(rowOffset, colOffset);
  }

  /**
   * Only matters once there are fields. The test uses the corners of the selection area with one
   * added to its last row.
   */
  public boolean iterationConflicts(TAreaConst area)
  {
    return (getFieldCount() > 0) && (area.intersects(getSelectionArea().getRow1(), getSelectionArea().getCol1(), getSelectionArea().getRow2() + 1, getSelectionArea().getCol2()));
  }

  public boolean canIterate(TAreaConst area)
  {
    return false;
  }

  public boolean isFieldTitle(TAreaConst area)
  {
    return getFieldAt(area.getRow1(), area.getCol1()) != null;
  }

  public int getFirstFieldIndex(TAreaConst area)
  {
    return getFieldIndex(getFieldAt(area.getRow1(), area.getCol1()));
  }

  public int getLastFieldIndex(TAreaConst area)
  {
    return getFieldIndex(getFieldAt(area.getRow1(), area.getCol1()));
  }

  /**
   * Needs the layout from layoutCells. A cell matches a field when it is on the field's row and in
   * either its title column or the value column next to it; the spare third column and any cell
   * outside the layout area give null. For example, filling across with 2 columns, field 3 is at
   * row offset 1 and column offset 3 or 4.
   */
  public PivotFieldBase getFieldAt(int row, int col)
  {
    TArea area = this.layoutInfo.getArea();
    if (area.contains(row, col))
    {
      int i = getFieldCount();

      int j = getRowCount();
      int k = getColCount();

      boolean bool = isColumnMajor();

      for (int m = 0; m < i; m++)
      {
        int n = bool ? m / k : m % j;

        int i1 = bool ? m % k : m / j;

        if ((area.getRow1() + n == row) && ((area.getCol1() + i1 * 3 == col) || (area.getCol1() + i1 * 3 + 1 == col))) {
          return getFieldAt(m);
        }
      }
    }

    return null;
  }

  /**
   * The anchors are deleted before the field list changes, because they are indexed by field
   * position. The field is appended at the end and starts with no selected page item.
   */
  protected void attachField(PivotFieldBase field)
    throws ShapeOperationException, PivotEditException, CellException
  {
    deleteAnchors();

    super.addField(null, field, getFieldCount());

    field.setArea(this);

    ((FieldItems)field).setItemInfo((ItemRef)null);
  }

  protected void insertField(PivotArea from, PivotFieldBase field, int position, boolean update)
    throws ShapeOperationException, PivotEditException, CellException
  {
    deleteAnchors();

    PivotArea oldArea = field.getArea2();

    super.addField(from, field, position);

    FieldItems fieldItems = (FieldItems)field;
    fieldItems.setArea(this);

    // A field that comes from no area and has no items yet gets its items reset.
    if ((oldArea == null) && (fieldItems.getItemCount() == 0)) {
      fieldItems.reset(false, false);
    }

    fieldItems.setItemInfo((ItemRef)null);

    if (update) {
      ((FieldItems)field).update();
    }

    // The pivot is refreshed after every insert, whether or not update was requested.
    getPivotFieldSet().refresh();
  }

  protected void removeField(PivotFieldBase field, boolean update)
    throws ShapeOperationException, CellException
  {
    deleteAnchors();

    super.detachField(field);

    PivotArea owner = null;

    // The removed field is left with no area.
    field.setArea(owner);

    if (update)
      ((FieldItems)field).update();
  }

  public short getType()
  {
    return 3;
  }

  // A page field covers its title cell and the value cell to the right of it.
  public boolean isInArea(int row, int col)
  {
    boolean bool = super.isInArea(row, col);
    if (bool)
    {
      bool = false;

      Region region = getRegion();
      int i = region.getAreaCount();
      // Areas are tested from the last to the first, and the loop stops at the first hit. A cell
      // passes when it, or the cell to its left, lies in an area.
      do
      {
        if (--i < 0)
        {
          break;
        }
        TArea area = region.getArea(i);

        bool = (area.contains(row, col)) || (area.contains(row, col - 1));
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
    Sheet sheet = getPivotFieldSet().getSheet();
    Region region = getRegion();

    deleteAnchors();

    this.anchorCount = getFieldCount();

    if (this.anchorCount == 0) {
      getPivotFieldSet().setPageCounts(0, 0);
    }
    // Walking from the last field and inserting each anchor at the front yields field order, with
    // region area i used for field i.
    int i = this.anchorCount;
    while (--i >= 0)
    {
      TArea area = region.getArea(i);

      getFieldAt(i).addShapeToSheet(sheet, area.getRow1(), area.getCol1() + 1, area.getRow1() + 1, area.getCol1() + 2, false);

      Anchor anchor = new Anchor(sheet, area.getRow1(), area.getCol1(), area.getRow1(), area.getCol1() + 1, i);

      anchor.insertAnchor(sheet, false);

      this.anchors.insert(anchor, 0);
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

    Sheet sheet = getPivotFieldSet().getSheet();

    if ((sheet == null) || (!sheet.hasDrawing()))
    {
      return;
    }
    int i = getFieldCount();
    while (--i >= 0)
    {
      PivotFieldBase field = getFieldAt(i);

      if (field.getDuplicateField() != null)
      {
        field.clearDuplicateField();

        Anchor anchor = getAnchor(i);

        if ((anchor != null) && (anchor.isOnSheet())) {
          anchor.deleteAnchor(sheet, false);
        }
      }
    }

    this.anchors.clear();
  }

  protected void populateCells()
  {
    int i = getFieldCount();

    if (i <= 0) {
      return;
    }
    AnchorHelper anchorHelper = getPivotFieldSet().deleteAnchorHelperGet();
    Sheet sheet = getTargetSheet();

    TArea area = this.layoutInfo.getArea();

    boolean bool = isColumnMajor();

    int j = getRowCount();

    int k = getColCount();

    // Cell positions follow the same grid as layoutCells, three columns per field. The title is
    // written only while its column is within 255, and the value only while the value column is
    // within 255 too.
    for (int m = 0; m < i; m++)
    {
      int n;
      int i1;
      if (bool)
      {
        n = area.getRow1() + m / k;

        i1 = area.getCol1() + m % k * 3;
      }
      else
      {
        n = area.getRow1() + m % j;

        i1 = area.getCol1() + m / j * 3;
      }

      FieldItems field = (FieldItems)getFieldAt(m);

      if (i1 <= 255)
      {
        SharedCellFormat titleFormat = anchorHelper.getCellFormat(n, i1);

        sheet.setTextAndFormat(n, i1, field.getName(), titleFormat, false);
      }

      if (i1 < 255)
      {
        boolean bool2 = false;
        ValueFormat valueFormat = null;
        CharBuffer text = getWorkBuffer();

        // With no selected item, the value cell shows the pivot's containsTextValue text when some
        // items are hidden and show-all is off, and the add label otherwise.
        if (field.getCacheInfo() == null)
        {
          if ((field.getHiddenItemCount() > 0) && (!getPivotFieldSet().isShowAll()))
          {
            text.init(getPivotFieldSet().containsTextValue());
          }
          else
          {
            text.init(getAddLabel());
          }
        }
        else
        {
          ItemRef item = field.getCacheInfo();

          text.init(item.getName());

          // A numeric selected item gets horizontal alignment 1; a date-time item also gets the
          // book's value format 14.
          bool2 = item.getBaseItem().isNumeric();

          if ((bool2) && ((item.getBaseItem() instanceof DateTimeValue))) {
            valueFormat = getBook().getValueFormat(14);
          }
        }
        SharedCellFormat valueCellFormat = anchorHelper.getNumberCellFormat(n, i1 + 1, valueFormat);

        if (bool2)
        {
          // The helper's format is cloned and only the clone is changed, then registered through
          // newFormat, so the format the helper returned stays unmodified.
          SharedCellFormat alignedFormat = (SharedCellFormat)valueCellFormat.clone(getBook().getNullCopyInfo());

          alignedFormat.setHorizontalAlignment((short)1);

          valueCellFormat = getBook().newFormat(alignedFormat);
        }

        sheet.setTextAndFormat(n, i1 + 1, text, valueCellFormat, false);
      }
    }
  }

  protected void clearCells()
    throws ShapeOperationException, CellException
  {
    // Both guards come before deleteAnchors, so with no recorded anchors or no layout the anchors
    // are kept.
    if (this.anchorCount == 0) {
      return;
    }
    if (this.layoutInfo == null) {
      return;
    }
    deleteAnchors();

    TArea area = this.layoutInfo.getArea();

    Sheet sheet = getPivotFieldSet().getSheet();

    boolean bool = isColumnMajor();

    int i = getRowCount();

    int j = getColCount();

    // The anchor count, not the current field count, decides how many title and value cell pairs
    // are cleared, at the grid positions of the layout. A CellException on one pair is ignored, so
    // the remaining pairs are still cleared.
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
        sheet.clearRange(area.getRow1() + m, area.getCol1() + n * 3, area.getRow1() + m, area.getCol1() + n * 3 + 1, (short)7);
      }
      catch (CellException e)
      {
      }
    }
  }

  /**
   * Page cells are never reported as locked.
   */
  protected boolean checkLocked(int row1, int col1, int row2, int col2)
  {
    return false;
  }

  protected boolean onEntry(int row, int col, EntryInfo entry)
  {
    return false;
  }

  /**
   * Index i of fieldArray pairs with index i of itemArray. For every field in this area, each item
   * that is visible, not hidden and not missing must be that paired item, and it may appear only
   * once. For example, visible items {A} with A paired gives true, while {A, B} gives false.
   */
  protected boolean validateItems(PivotFieldBase.Array fieldArray, ItemRef.Array itemArray)
  {
    for (int i = 0; i < fieldArray.getSize(); i++)
    {
      FieldItems field = (FieldItems)fieldArray.get(i);
      if (field.getArea() != this) {
        continue;
      }
      ItemRef found = null;

      for (int j = 0; j < field.getItemCount(); j++)
      {
        ItemRef item = field.getItemAt(j);

        if ((!item.isVisible()) || (item.isHidden()) || (item.isMissing())) {
          continue;
        }
        if ((found == null) && (item == itemArray.getItem(i)))
          found = item;
        else {
          return false;
        }
      }
    }

    return true;
  }

  /**
   * Each region area is taken as the area of the field with the same index. A selection covering
   * the whole area adds a field title rule. A selection containing the value cell adds a data
   * items rule filtered on that field, limited to the selected page item when there is one.
   */
  public void getRules(RuleOwner owner, TAreaConst selection)
  {
    if (selection.intersects(getSelectionArea()))
    {
      Region region = getRegion();
      int i = region.getAreaCount();
      for (int j = 0; j < i; j++)
      {
        TArea area = region.getArea(j);
        if (selection.contains(area))
          owner.addRule(PivotRule.createFieldTitleRule(getPivotFieldSet(), getFieldAt(j)));

        if (selection.contains(area.getRow1(), area.getCol1() + 1))
        {
          FieldItems field = (FieldItems)getFieldAt(j);
          ItemRef item = field.getCacheInfo();

          PivotRule rule = PivotRule.createDataItemsRule(getPivotFieldSet(), false, false, false);

          ItemFilter filter = new ItemFilter(rule, field, true);

          if (item != null)
            filter.addItem(item);
          rule.addFilter(filter);
          owner.addRule(rule);
        }
      }
    }
  }

  /**
   * A missing class is rethrown as NoClassDefFoundError, with the ClassNotFoundException as its
   * cause.
   */
  static Class loadClass(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(e);
    }
  }

  /**
   * Sheet anchor over one page field's title and value cells; ruleIndex is that field's position
   * in the page area.
   */
  protected class Anchor extends SheetAnchor
  {
    private final int ruleIndex;
    private final PageArea pageArea;

    protected Anchor(Sheet anchorSheet, int top, int left, int bottom, int right, int index)
    {
      super(anchorSheet, top, left, bottom, right, ePivotRangePage, 255);

      this.pageArea = PageArea.this;

      this.ruleIndex = index;
    }

    public CopyableNode newInstance(UndoContext context)
    {
      CopyInfo copyInfo = (CopyInfo)context;
      // When copying between sheets, the copy goes on the destination sheet. Otherwise it stays on
      // this anchor's sheet, except during undo, when the destination sheet is used. The new
      // anchor belongs to the copied page area and keeps the same bounds and rule index.
      Sheet dstSheet = copyInfo.isCopyBetweenSheets() == true ? copyInfo.getDstSheet() : !copyInfo.isUndo() == true ? getSheet2() : copyInfo.getDstSheet();

      return ((PageArea)this.pageArea.getDstCopy(context)).new Anchor(dstSheet, getRow1(), getCol1(), getRow2(), getCol2(), this.ruleIndex);
    }

    public PivotRangeImpl getPivotRange()
    {
      return this.pageArea.getPivotFieldSet();
    }

    public CellAnchor getClonedAnchor(ComputeContext context)
    {
      CopyInfo copyInfo = (CopyInfo)context;

      // Finds the counterpart by position in the copied page area's anchor list, which works
      // because anchors are stored in field order.
      return (Anchor)((PageArea)this.pageArea.getDstCopy(copyInfo)).anchors.getObject(this.ruleIndex);
    }

    /**
     * Returns false for cells outside this anchor. Formulas and empty text raise
     * PivotEditException, and the pivot is refreshed before the text is matched.
     */
    public boolean onEntry(int row, int col, EntryInfo entry, boolean singleCell)
      throws ShapeOperationException, PivotEditException, PivotMoveException, CellException
    {
      if (!contains(row, col)) {
        return false;
      }
      if (entry.isFormula()) {
        throw new PivotEditException(PivotEditException.eNoFormulasAllowed);
      }
      CharBuffer text = this.pageArea.getWorkBuffer();
      PivotRangeImpl pivotRange = getPivotRange();

      entry.getValue().getText(text, pivotRange.getLocale());

      if (text.isEmpty()) {
        throw new PivotEditException(PivotEditException.eNoNullName);
      }
      FieldItems field = (FieldItems)this.pageArea.getFieldAt(row, col);

      pivotRange.refresh();
      // In the title cell, the name of another field moves that field into this position. Any new
      // name is given to this field, unless it equals the data field's name, which raises
      // PivotMoveException.
      if (col == getCol1())
      {
        int i = pivotRange.findFieldIndexByBuffer(text);
        if (i == -1)
        {
          if (pivotRange.getDataField().getName().compare(pivotRange.getLocale(), text, true) == 0) {
            throw new PivotMoveException(PivotMoveException.eCannotMoveDataToPage);
          }

          field.setName(text);
        }
        else
        {
          int k = this.pageArea.getFieldIndex(field);

          FieldItems otherField = pivotRange.getFieldAt(i);

          if (otherField != field)
            this.pageArea.addField(null, otherField, k);
        }
      }
      else
      {
        // In the value cell, an item name selects that item and the add label clears the
        // selection. Any other text renames the selected item if renamePageItem accepts it; with
        // no selection it raises eNotAnItem.
        int j = field.indexOfItem(text);
        if (j == -1)
        {
          if (text.compare(pivotRange.getLocale(), this.pageArea.getAddLabel(), true) == 0)
          {
            field.setItemInfo((ItemRef)null);
          }
          else
          {
            ItemRef item = field.getCacheInfo();
            if (item == null) {
              throw new PivotEditException(PivotEditException.eNotAnItem);
            }
            if (pivotRange.renamePageItem(item.getName().toString(), text.toString()))
            {
              item.setName(text);
            }

          }

        }
        else
        {
          field.setPageItem(field.getItem(j));
        }
      }
      return true;
    }

    /**
     * Always throws PivotEditException with ePartialChange, whatever the params.
     */
    public void checkShear(CellAnchor.Params params) throws com.mirafen.util.EditException
    {
      throw new PivotEditException(PivotEditException.ePartialChange);
    }
  }
}
