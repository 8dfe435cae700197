package com.mirafen.spreadsheet;

import com.mirafen.CellException;
import com.mirafen.mvc.SharedObject;
import com.mirafen.ss.FormulaCell;
import com.mirafen.ss.Formula;
import com.mirafen.ss.FormulaContainer;
import com.mirafen.ss.Sheet;
import com.mirafen.ss.SheetDrawingObject;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.CellValue;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.NumberFormatBuffer;

/**
 * Item and selection ranges of a list form control.
 */

public class ListItemsRange extends SharedObject {

  /**
   * Form control associated with this list range.
   */
  private final transient SheetDrawingObject formControl;

  /**
   * The range references with items.
   */
  private final FormulaCell itemRange;

  /**
   * Range reference with the result of list event.
   */
  private FormulaCell dataRange;

  /**
   * Data range kept while saving undo state.
   */
  private FormulaCell savedDataRange;

  /**
   * The number of items in the list.
   */
  private int numItems = 0;

  /**
   * Selected item index.
   */
  private int selection = 0;

  /**
   * Item list text for UI.
   */
  private CharBuffer formattedText = new CharBuffer();

  /**
   * Formula string.
   */
  private String formulaString;

  /**
   * The starting stream offset for displaying a stream
   * in a list.
   */
  private int streamStart;

  /**
   * Copy constructor.
   */
  protected ListItemsRange(ListItemsRange other, ComputeContext si) {
    super(other, si);

    formControl = (SheetDrawingObject) Helpers.getDstCopy(other.formControl, si);
    itemRange = (FormulaCell) Helpers.newInstance(other.itemRange, si);
  }

  /**
   * Constructor, owned by the form control.
   */
  ListItemsRange(SheetDrawingObject qStaticBox) {
    formControl = qStaticBox;
    itemRange = new FormulaCell(qStaticBox);
  }

  /**
   * Returns the copy of this list range for going to the undo context.
   */
  protected Copyable sharedNewInstance(ComputeContext si) {
    return new ListItemsRange(this, si);
  }

  /**
   * Copies all the attributes from an existing range.
   */
  protected void sharedCopy(CopySource x, ComputeContext si) {
    super.sharedCopy(x, si);
    ListItemsRange other = (ListItemsRange) x;

    itemRange.copy(other.itemRange, si);

    if (si.isUndoSave())
      savedDataRange = other.dataRange;
    else if (si.isUndoRollback())
      dataRange = other.savedDataRange;

    // The data range is rebuilt as a new FormulaCell owned by this control, not shared with the
    // other list. When the other has none, ours is cleared.
    if (other.dataRange != null) {
      dataRange = new FormulaCell(formControl);
      dataRange.copy(other.dataRange, si);
    } else
      dataRange = null;

    numItems = other.numItems;
    selection = other.selection;
    formattedText.copy(other.formattedText);
  }

  /**
   * Returns the form control that owns this list range.
   */
  public SheetDrawingObject getFormControl() {
    return formControl;
  }

  /**
   * Returns the data formula for the list event.
   */
  protected Formula getDataFormula() {
    return (dataRange != null) ? dataRange.getFormula() : null;
  }

  /**
   * dindex is 1-based: 1 reads value 0 of the item range, and 0 or a value past the item count
   * yields empty text. The same buffer is returned on every call, so its content is replaced by
   * the next call.
   */
  protected CharBuffer getItemText(int dindex, boolean stripcr) {
    formattedText.clear();
    if (dindex > 0 && dindex <= getNumItems()) {
      CellValue value = itemRange.getValueAt(dindex - 1);
      if (value != null) {
        NumberFormatBuffer sb = new NumberFormatBuffer();
        value.getFormattedText(sb, getGroup());
        if (stripcr) {
          sb.removeCRLFs();
        }
        formattedText.append(sb);
      }
    }
    return formattedText;
  }

  /**
   * Returns the number of items this list range represents.
   */
  protected int getNumItems() {
    return numItems;
  }

  /**
   * Returns the compiled reference formula that contains
   * the items for the list.
   */
  protected Formula getItemFormula() {
    Formula rref = null;
    if (itemRange != null)
      rref = itemRange.getFormula();
    return rref;
  }

  /**
   * Returns the selected item index.
   */
  protected int getSelection() {
    // type 1 is a numeric cell
    if (dataRange != null && getSheet().getType(dataRange.getRow1(), dataRange.getCol1()) == 1)
      selection = (int) getSheet().getNumber(dataRange.getRow1(), dataRange.getCol1());
    // A numeric linked cell overrides the stored selection and is written back to the field. A
    // fractional value such as 2.9 truncates to 2. The result is clamped only from above, so 7
    // with 5 items gives 5.
    int nitems = getNumItems();
    if (selection > nitems)
      selection = nitems;
    return selection;
  }

  /**
   * Returns the sheet that owns this list range.
   */
  private Sheet getSheet() {
    return formControl.getSheet();
  }

  /**
   * Returns true if the control should be displayed with 3D shading.
   */
  protected boolean is3dShading() {
    return formControl.m_b3DShading;
  }

  /**
   * Invalidates the item range and the data range.
   */
  protected void recalc() {
    itemRange.invalidate();
    if (dataRange != null)
      dataRange.invalidate();
  }

  /**
   * Sets the compiled data event formula for this list range.
   * 
   * @param fOrig          compiled reference to the list event that should be updated
   * @param OK_to_clobber it is OK to clobber an existing value with the event result
   */
  protected void setDataFormula(Formula fOrig, boolean OK_to_clobber) throws CellException {
    // The data range is created on first use. Writing the current selection into it happens only
    // when clobbering is allowed; otherwise the cell keeps its value.
    if (dataRange == null)
      dataRange = new FormulaCell(formControl);
    dataRange.setFormula(fOrig);
    dataRange.recalc();
    if (OK_to_clobber)
      dataRange.putDataPoint(selection);

  }

  /**
   * Sets the number of items in the list.
   */
  protected void setNumItems(int nitems) {
    numItems = nitems;
  }

  /**
   * Sets the compiled reference formula that contains the list items.
   * 
   * @param fOrig          formula for list items
   * @param OK_to_clobber whether to update the number of items from the range
   */
  protected void setItemFormula(Formula fOrig, boolean OK_to_clobber) throws CellException {
    // The range is recalculated before counting so the count reflects the new formula. Without
    // clobbering, numItems keeps its old value.
    itemRange.setFormula(fOrig);
    itemRange.recalc();
    if (OK_to_clobber)
      setNumItems(itemRange.getDataPointCountInRows());
  }

  /**
   * Sets the selected item index.
   */
  protected void setSelection(int dindex, boolean clipToItemsRange) {
    // With clipping and 5 items, 8 becomes 5 and -1 becomes 0. Without clipping the value is
    // stored as given.
    if (clipToItemsRange) {
      if (dindex > getNumItems())
        dindex = getNumItems();
      else if (dindex < 0)
        dindex = 0;
    }

    selection = dindex;
    if (dataRange != null) {
      try {
        dataRange.putDataPoint(selection);
      } catch (CellException e) {

        // If the linked cell cannot be written, the link is dropped so later selections do not try
        // again. The selection field is still updated.
        dataRange = null;
      }
    }
  }

  /**
   * Sets whether we are drawing our control with a 3D border.
   */
  public void setUse3dShading(boolean set3D) {
    formControl.m_b3DShading = set3D;
  }

  /**
   * Returns the Nth formula used by this list range.
   * 
   * @param nth index to formula
   * @return null if there is no nth formula
   */
  protected Formula getFormulaAt(int nth) {
    // The item range is counted before the data range, and only ranges holding a formula take an
    // index. With no item formula, the data formula is index 0. getFormulaHolderAt and
    // getFormulaCount2 must keep this same order and rule.
    int n = 0;

    if (itemRange != null) {
      if (itemRange.isFormula() && n++ == nth)
        return itemRange.getFormula();
    }

    if (dataRange != null) {
      if (dataRange.isFormula() && n++ == nth)
        return dataRange.getFormula();
    }
    return null;
  }

  /**
   * Returns the Nth formula holder used by this list range.
   * 
   * @param nth index to formula
   * @return null if there is no nth formula
   */
  protected FormulaContainer getFormulaHolderAt(int nth) {
    int n = 0;
    if (itemRange != null && itemRange.isFormula()) {
      if (n++ == nth)
        return itemRange;
    }
    if (dataRange != null && dataRange.isFormula()) {
      if (n++ == nth)
        return dataRange;
    }
    return null;
  }

  /**
   * Returns the formula count for this list range.
   */
  protected int getFormulaCount2() {
    int n = 0;
    if (itemRange != null && itemRange.isFormula())
      n++;
    if (dataRange != null && dataRange.isFormula())
      n++;
    return n;
  }

  /**
   * Sets the formula string.
   */
  protected void setFormulaString(String formulaString) {
    this.formulaString = formulaString;
  }

  /**
   * Returns the formula string.
   */
  protected String getFormulaString() {
    return formulaString;
  }

  /**
   * Returns the stream offset at which this list control starts displays it values.
   */
  public int getStreamStart() {
    return streamStart;
  }

  /**
   * Sets the stream offset at which this list control displays it values.
   */
  public void setStreamStart(int streamStart) {
    this.streamStart = streamStart;
  }
}
