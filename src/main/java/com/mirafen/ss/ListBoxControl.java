package com.mirafen.ss;

import app.formula.AreaToken;
import app.formula.BookReference;
import app.formula.Token;

import com.mirafen.CellException;
import com.mirafen.GRObject;
import com.mirafen.mvc.SharedObject;
import com.mirafen.util.CellValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.FormatOutput;
import com.mirafen.util.CharBuffer;

public class ListBoxControl extends SharedObject {

  // Instance fields

  /**
   * Holder of this control.
   */
  private final transient SheetDrawingObject formControl;

  /**
   * Cell holding the formula that defines the items of the dropdown. Never
   * null.
   */
  private final FormulaCell itemsCell;

  /**
   * Link cell of this control and its copy kept for undo.
   */
  private FormulaCell linkCell, savedLinkCell;

  /**
   * Cached number of items.
   */
  private int numItems;

  /**
   * Currently selected item. Index 1,2,...numItems, 0= no item selected.
   */
  private int selectedIndex;

  /**
   * Buffer for the text representation of an item.
   */
  private CharBuffer itemTextBuffer;

  /**
   * Cached text representation of this control.
   */
  private String formattedText;

  /**
   * Position in stream when opened from file.
   */
  private int streamStart;

  private int group;
  private byte checkState;

  /**
   * Control-type specific parameters.
   */
  public int m_scrollbarValue = 0;
  public int m_scrollbarMinValue = 0;
  public int m_scrollbarMaxValue = 0;
  public int m_scrollbarIncrement = 1;
  public int m_scrollbarPage = 0;
  public int m_scrollbarHorizontal = 0;
  public int m_scrollbarWidth = 0;

  public boolean bAutoLine = true;

  public int m_wListSelType = 0; // multiple selection type
  public boolean[] m_wListSels; // Multiple selection array

  /**
   * Cell address used when writing the selected item text to the link cell.
   */
  private int cellRow;
  private int cellCol;

  /**
   * While set, selection changes are not written to the link cell.
   */
  public boolean inReading = false;

  // Constructors

  /**
   * Cloning constructor.
   */
  protected ListBoxControl(ListBoxControl other, ComputeContext ctx) {
    super(other, ctx);

    // Each copy gets its own text buffer, so copies never share item text.
    itemTextBuffer = new CharBuffer();

    formControl = (SheetDrawingObject) Helpers.getDstCopy(other.formControl,
        ctx);

    itemsCell = (FormulaCell) Helpers.newInstance(other.itemsCell, ctx);

  }

  /**
   * Construct an empty control held by the given shape.
   */
  ListBoxControl(SheetDrawingObject shape) {
    super();
    itemTextBuffer = new CharBuffer();
    formControl = shape;
    itemsCell = new FormulaCell(shape);
  }

  // Copying

  @Override
  protected Copyable sharedNewInstance(ComputeContext ctx) {
    return new ListBoxControl(this, ctx);
  }

  @Override
  protected void sharedCopy(CopySource copySource, ComputeContext ctx) {
    super.sharedCopy(copySource, ctx);
    ListBoxControl src = (ListBoxControl) copySource;

    itemsCell.copy(src.itemsCell, ctx);

    // On undo save, the source's link cell object itself is kept, not a copy of it.
    if (ctx.isUndoSave()) {
      savedLinkCell = src.linkCell;
    } else if (ctx.isUndoRollback()) {
      linkCell = src.savedLinkCell;
    }

    // The link cell ends up as a new cell held by this control's shape, filled from the source's
    // link cell, or as null when the source has none.
    if (src.linkCell != null) {
      linkCell = new FormulaCell(formControl);
      linkCell.copy(src.linkCell, ctx);
    } else {
      linkCell = null;
    }

    numItems = src.numItems;
    selectedIndex = src.selectedIndex;
    itemTextBuffer.copy(src.itemTextBuffer);
    copyState(src);

  }

  /**
   * Copies simple type data members from another ListBoxControl.
   *
   * @param src
   *          source control to copy from.
   */
  protected void copyState(ListBoxControl src) {
    formattedText = src.formattedText;
    streamStart = src.streamStart;
    group = src.group;
    checkState = src.checkState;

    bAutoLine = src.bAutoLine;
    m_scrollbarValue = src.m_scrollbarValue;
    m_scrollbarMinValue = src.m_scrollbarMinValue;
    m_scrollbarMaxValue = src.m_scrollbarMaxValue;
    m_scrollbarIncrement = src.m_scrollbarIncrement;
    m_scrollbarPage = src.m_scrollbarPage;
    m_scrollbarHorizontal = src.m_scrollbarHorizontal;
    m_scrollbarWidth = src.m_scrollbarWidth;

    m_wListSelType = src.m_wListSelType;
    // A null source array keeps this control's current array. Otherwise the array is copied, so
    // the two controls never share it.
    if (src.m_wListSels != null) {
      int size = src.m_wListSels.length;
      m_wListSels = new boolean[size];
      System.arraycopy(src.m_wListSels, 0, m_wListSels, 0, size);
    }

  }

  public SheetDrawingObject getFormControl() {
    return formControl;
  }

  /**
   * Clears the link cell.
   */
  @Override
  public void clear() {

    if (linkCell != null) {
      linkCell.clear();
    }
  }

  /**
   * Returns the link formula of this control, or null without a link cell.
   */
  public Formula getLinkFormula() {

    Formula linkFormula;

    if (linkCell != null)
      linkFormula = linkCell.getFormula();
    else
      linkFormula = null;

    return linkFormula;
  }

  /**
   * Gets the text for an item.
   *
   * @param index
   *          item to get.
   * @param removeLineBreaks
   *          whether to remove CR/LF characters from the text.
   * @return text of item
   */
  protected CharBuffer getItemText(int index, boolean removeLineBreaks) {

    itemTextBuffer.clear();

    // Items are numbered from 1 while the items cell is indexed from 0. An index of 0 or above
    // numItems leaves the buffer empty. The returned buffer is shared and is overwritten by the
    // next call.
    if (index > 0 && index <= getNumItems()) {

      CellValue item = itemsCell.getValueAt(index - 1);

      if (item != null) {
        FormatOutput out = new FormatOutput();
        item.getFormattedText(out, getGroup());
        if (removeLineBreaks)
          out.removeCRLFs();
        itemTextBuffer.append(out);
      }

    }

    return itemTextBuffer;
  }

  protected int getNumItems() {
    return numItems;
  }

  /**
   * Gets the formula used to make up the items.
   */
  public Formula getItemsFormula() {

    Formula itemFormula;

    if (itemsCell != null) {
      itemFormula = itemsCell.getFormula();
    } else {
      itemFormula = null;
    }

    return itemFormula;
  }

  /**
   * Gets the selected item, taken from the link cell when it holds a number.
   */
  protected int getSelection() {

    // A numeric link cell overrides the stored selection. The cast truncates, so 2.7 becomes 2.
    if (linkCell != null) {
      Sheet sheet = getSheet();
      // type 1: the link cell holds a number
      if (sheet.getType(linkCell.getRow1(), linkCell.getCol1()) == 1)
        selectedIndex = (int) sheet.getNumber(linkCell.getRow1(),
            linkCell.getCol1());
    }

    int numItems = getNumItems();

    // The value is only capped from above; a negative number read from the link cell is returned
    // unchanged.
    if (selectedIndex > numItems) {
      selectedIndex = numItems;
    }

    return selectedIndex;
  }

  // Private methods

  private Sheet getSheet() {
    return formControl.getSheet();
  }

  // Protected methods

  public boolean uses3DShading() {
    return formControl.m_b3DShading;
  }

  /**
   * This only marks the cells for recalculation; numItems and selectedIndex stay as they are.
   */
  protected void recalc() {
    // invalidates the formulas so that they get recalculated
    itemsCell.invalidate();
    if (linkCell != null) {
      linkCell.invalidate();
    }
  }

  /**
   * Sets the link cell formula.
   *
   * @param linkFormula
   *          the link cell formula.
   * @param updateLinkCell
   *          flag to write the current selection to the link cell.
   * @throws CellException
   */
  public void setLinkFormula(Formula linkFormula, boolean updateLinkCell)
      throws CellException {

    if (linkCell == null) {
      linkCell = new FormulaCell(formControl);
    }

    linkCell.setFormula(linkFormula);
    linkCell.recalc();

    if (updateLinkCell) {
      // A CellException from this write leaves the new formula installed and propagates to the
      // caller.
      linkCell.putDataPoint(selectedIndex);
    }
  }

  /**
   * Writes the given value to the cell referenced by the link formula.
   */
  public void setSelValue(int sel) {
    Formula linkFormula = getLinkFormula();
    TArea linkCellLoc = new TArea();

    if (linkFormula != null && linkFormula.getRange(linkCellLoc)) {
      int row1 = linkCellLoc.getRow1();
      int col1 = linkCellLoc.getCol1();

      Sheet sheet = getSheet();
      try {
        // A failed write is ignored; the selection stays only in selectedIndex.
        sheet.setNumber(row1, col1, sel);
      } catch (CellException e) {
      }
    }
  }

  /**
   * Sets the cached number of items in the dropdown. Does not affect the items
   * cell.
   *
   * @param numItems
   *          number of items to appear in the dropdown.
   */
  protected void setNumItems(int numItems) {
    this.numItems = numItems;
  }

  /**
   * Sets the items formula.
   *
   * @param itemFormula
   *          the listbox values.
   * @param updateNumItems
   *          flag to trigger numItems update.
   * @throws CellException
   */
  public void setItemsFormula(Formula itemFormula, boolean updateNumItems)
      throws CellException {
    // The formula must be a non-null BookReference, or this cast fails before the items cell is
    // touched.
    BookReference brf = (BookReference) itemFormula;
    Token token = brf.m_firstToken;
    if (token instanceof AreaToken) {
      AreaToken area = (AreaToken) token;
      // Clearing with a zero mask sets every flag of the leading area token to 0. Only a formula
      // whose first token is an area token is changed.
      area.m_flags &= 0;
    }

    itemsCell.setFormula(itemFormula);
    itemsCell.recalc();

    if (updateNumItems) {

      // The cached count is refreshed only on request; otherwise numItems keeps its old value.
      int numItems = itemsCell.getDataPointCountInRows();

      setNumItems(numItems);
    }
  }

  /**
   * Sets the selected item in the dropdown and writes it to the link cell.
   *
   * @param newSelectedItem
   *          newly selected item.
   */
  protected void setSelection(int newSelectedItem, boolean disallowImpossible) {

    // Clamps into 0..numItems. With 5 items, 9 becomes 5 and -3 becomes 0. Without the flag, any
    // value is stored.
    if (disallowImpossible) {
      if (newSelectedItem > getNumItems())
        newSelectedItem = getNumItems();
      else if (newSelectedItem < 0)
        newSelectedItem = 0;
    }

    selectedIndex = newSelectedItem;

    // A failed write drops the link cell, so later selections are no longer written anywhere.
    if (linkCell != null && !inReading) {
      try {
        linkCell.putDataPoint(selectedIndex);
        setSelValue(selectedIndex);
      } catch (CellException e) {
        linkCell = null;
      }
    }
  }

  public void setSelection(int selType, boolean[] selection) {
    m_wListSelType = selType;
    // A null selection still updates the type but keeps the previous selection array.
    if (selection != null) {
      int size = selection.length;
      m_wListSels = new boolean[size];
      System.arraycopy(selection, 0, m_wListSels, 0, size);
    }
  }

  void setCellAddress(int row, int col) {
    this.cellRow = row;
    this.cellCol = col;
  }

  /**
   * Sets the selected item in the dropdown and writes its text to the link
   * cell.
   *
   * @param newSelectedIndex
   *          newly selected item.
   */
  protected void setSelectedIndex(int newSelectedIndex,
      boolean disallowImpossible) {

    if (disallowImpossible) {
      if (newSelectedIndex > getNumItems())
        newSelectedIndex = getNumItems();
      else if (newSelectedIndex < 0)
        newSelectedIndex = 0;
    }

    selectedIndex = newSelectedIndex;

    // Selecting 0 stores the index but leaves the link cell unchanged. The text goes to the
    // address from setCellAddress, not to the link formula's range.
    if (linkCell != null && newSelectedIndex > 0) {
      try {
        CharBuffer selectedString = getItemText(selectedIndex, true);
        linkCell.putCellValue(cellRow, cellCol, selectedString);
        // Listeners are notified only after the text has been written.
        getSheet().getBook().notifyObjectValueChanged(new GRObject(formControl));
      } catch (CellException e) {
        linkCell = null;
      }

    }
  }

  public void setUse3dShading(boolean use3dShading) {
    formControl.m_b3DShading = use3dShading;
  }

  // --------------------------------------------------------------------------
  //
  // The following 3 methods number the formulas of this listbox:
  // items first, then the link cell, counting only cells holding a formula.

  /**
   * Provides access to the formulas based on numbers.
   *
   * @param n
   *          number of formula.
   * @return requested formula, or null.
   */
  public Formula getFormulaAt(int n) {
    int i = 0;
    // Formulas are numbered from 0, and the counter only advances past a cell that holds a
    // formula. With both cells holding formulas, n=0 gives the items formula, n=1 the link formula
    // and n=2 null. With only the link cell holding one, that formula is number 0.
    if (itemsCell != null && itemsCell.isFormula() && i++ == n)
      return itemsCell.getFormula();
    else if (linkCell != null && linkCell.isFormula() && i++ == n)
      return linkCell.getFormula();
    return null;
  }

  public FormulaContainer getFormulaCellAt(int n) {
    int i = 0;
    // Uses the same numbering as getFormulaAt, so the same n selects the same cell there and here.
    if (itemsCell != null && itemsCell.isFormula() && i++ == n)
      return itemsCell;
    else if (linkCell != null && linkCell.isFormula() && i++ == n)
      return linkCell;
    return null;
  }

  /**
   * Reports the number of formulas in this listbox.
   *
   * @return number of formulas.
   */
  public int countFormulas() {
    // Valid numbers for getFormulaAt and getFormulaCellAt run from 0 to this count minus 1.
    int count = 0;
    if (itemsCell != null && itemsCell.isFormula())
      count++;
    if (linkCell != null && linkCell.isFormula())
      count++;
    return count;
  }

  /**
   * Sets the text representation of this control.
   *
   * @param formattedText
   *          formatted text to set.
   */
  protected void setFormattedText(String formattedText) {
    this.formattedText = formattedText;
  }

  /**
   * Gets the text representation of this control.
   */
  protected String getFormattedText() {
    return formattedText;
  }

  public int getStreamStart() {
    return streamStart;
  }

  public void setStreamStart(int streamStart) {
    this.streamStart = streamStart;
  }

  public byte getCheckState() {
    return checkState;
  }

  public void setCheckState(byte checkState) {
    this.checkState = checkState;
  }

}
