/*
 * Holds the shared state and default behaviour of one field of a pivot range: its name, the area
 * it sits in, a row-field flag, a mask of hit flags, a deleted flag and an optional filter
 * drop-down shape on a sheet. Many operations throw NotSupportedException or a not-in-page-area
 * PivotTableException here, so a field kind that supports them has to override them; these include
 * calculated items, grouping, formulas, settings, items and page selection. The inner FieldApi is
 * the public face of a field. Most of its methods take the table lock, reject a deleted field with
 * ObjectDeletedException and reject an invalid cache with PivotRangeException. Most of its changes
 * are wrapped in a PivotUpdateScope that is begun, applied and ended around the call into the
 * field. Array is a typed list of fields that looks fields up by name, and NullItem is a nameless
 * placeholder item owned by each field.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyHelper;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;
import com.mirafen.util.InvalidIndexException;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.NotSupportedException;
import com.mirafen.util.ObjectArray;
import com.mirafen.util.ObjectDeletedException;
import com.mirafen.util.SharedFormatBase;
import com.mirafen.util.ValueFormat;

public abstract class PivotFieldBase extends SharedFormatBase implements PivotField {
  abstract protected int indexOfItem(PivotItem i);

  abstract boolean isVisibleOnSheet();

  /**
   * Takes no hit state here and always answers false; the hit mask itself is set through the
   * setHit overloads further down.
   */
  public boolean setHitItems(int hit) {
    return false;
  }

  protected boolean isMovable() {
    return true;
  }

  /**
   * The field whose values this field groups; null for a field made by no grouping.
   */
  protected PivotFieldBase getGroupBase() {
    return null;
  }

  /**
   * Typed list of fields: setObjects keeps a PivotFieldBase[] view of the backing storage, so
   * itemAt and indexOfName read fields without casting each element.
   */
  public static class Array extends ObjectArray {
    /**
     * Set only by setObjects; the cast there throws ClassCastException if the array handed over is
     * not a PivotFieldBase[].
     */
    private PivotFieldBase[] entries;

    @Override
    protected Copyable sharedNewInstance(ComputeContext ctx) {
      return new Array();
    }

    @Override
    protected void setObjects(Object[] objects) {
      super.setObjects(objects);
      entries = (PivotFieldBase[])objects;
    }

    /**
     * Reads the typed array directly with no check against getSize, so an index past the array's
     * length throws ArrayIndexOutOfBoundsException.
     */
    protected PivotFieldBase itemAt(int p) {
      return entries[p];
    }

    /**
     * The field at index p and the index of the field named name: the names the data field's
     * base-field list uses for itemAt and indexOfName.
     */
    public PivotFieldBase get(int p) {
      return itemAt(p);
    }

    public int indexOf(CharBuffer name) {
      return indexOfName(name);
    }

    /**
     * Scans from the last entry back to the first and returns the first match met, so with
     * duplicate names the highest index wins: for names A, B, A and a search for A the result is
     * 2. Each field compares its own name, passing its own cell group and true to compare. Returns
     * -1 when nothing matches, and at once on an empty array.
     */
    protected int indexOfName(CharBuffer name) {
      PivotFieldBase field;
      int i;

      for (i = getSize(); --i >= 0;) {
        field = itemAt(i);
        if (field.getName().compare(field.getGroup(), name, true) == 0) {
          return i;
        }
      }

      return -1;
    }

    public Array() {
      super(PivotFieldBase.class);
    }
  }

  /**
   * Unwraps a facade to the field it was created for; a null argument throws NullPointerException.
   */
  public static PivotFieldBase fromAPI(PivotFieldApi pivotField) {
    return pivotField.getField();
  }

  /**
   * Placeholder item with no name, formula, group or API handle, position -1 and never visible.
   * The only state it keeps is its own hit flag, toggled by setHit and clearHit and independent of
   * the field's hitMask. Its setters for name, formula, position, detail and visibility do
   * nothing.
   */
  private class NullItem extends SharedFormatBase implements PivotItem {
    private boolean hit;

    @Override
    public Copyable sharedNewInstance(ComputeContext ctx) {
      return null;
    }

    public void checkName(CharBuffer newName) {
    }

    public CharBuffer getName() {
      return null;
    }

    public CharBuffer getSourceName() {
      return null;
    }

    public boolean isCalculated() {
      return false;
    }

    public boolean isHit() {
      return hit;
    }

    public boolean isNullItem() {
      return true;
    }

    public boolean isShowingDetail() {
      return false;
    }

    public boolean isSummary() {
      return false;
    }

    public boolean isVisible() {
      return false;
    }

    public String getFormula(LocaleInfo localeInfo) {
      return null;
    }

    public CellGroup getGroup() {
      return null;
    }

    public PivotItemApi getItemAPI() {
      return null;
    }

    public int getPosition() {
      return -1;
    }

    public void setFormula(String formulaString, LocaleInfo info) {
    }

    public void setHit() {
      hit = true;
    }

    public void setName(CharBuffer name) {
    }

    public void clearHit() {
      hit = false;
    }

    public void setPosition(int position) {
    }

    public void setShowDetail(boolean showDetail) {
    }

    public void setVisibility(boolean visible) {
    }
  }

  /**
   * Inner class, so each facade is tied to one field and getField returns that enclosing instance.
   * Its lock methods go to the table, so every field of a table shares one lock. Each locked
   * method releases it in a finally block, even when it throws.
   */
  protected class FieldApi implements PivotFieldApi {
    public final PivotFieldBase getField() {
      return PivotFieldBase.this;
    }

    /**
     * Performs the actual work of adding calculated item
     */
    private PivotItemApi addCalculatedItemInternal(String name, String formula, LocaleInfo info) throws CellException {
      // Callers hold the lock and have already rejected a deleted field. The steps run in order:
      // check the cache, open an update scope, create the item, apply the scope, take the item's
      // API handle and only then end the scope.
      ItemRef refI;
      PivotUpdateScope updateScope;
      PivotItemApi itemApi;

      if (getTable().cacheInvalid()) {
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
      }
      // This scope begins on the root table, as do those for grouping, deleting calculated items
      // and formulas; hide, settings, page and position changes begin theirs on the field's own
      // table.
      updateScope = PivotUpdateScope.begin(getTable().getRootTable(), getTable().getBook());
      refI = getField().createCalculatedItem(name, formula, info);

      updateScope.apply();

      itemApi = refI.getItemAPI();

      updateScope.end();

      return itemApi;
    }

    public PivotItemApi addCalculatedItem(String name, String formula) throws CellException {
      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }
        // Passes the locale info the cell group returns for the flag value given here, whereas
        // addCalculatedItemLocal uses the no-argument getBasicLocaleInfo; the same pairing
        // separates getFormula from getFormulaLocal and setFormula from setFormulaLocal.
        return addCalculatedItemInternal(name, formula, getGroup().getBasicLocaleInfo(536870912));
      } finally {
        releaseLock();
      }
    }

    /**
     * Adds a calculated item derived from formula string in local format.
     *
     * @param name Name of calculated item
     * @param formula the formula string
     * @return the calculated item that was added to field.
     * @throws CellException
     */
    public PivotItemApi addCalculatedItemLocal(String name, String formula) throws CellException {
      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }
        return addCalculatedItemInternal(name, formula, getGroup().getBasicLocaleInfo());
      } finally {
        releaseLock();
      }
    }

    /**
     * Applies the given field grouping definition to this field.
     */
    public void applyFieldGroupDef(FieldGroupDefAPI fieldGroupDef) throws CellException {
      // Order: lock, deleted check, cache check, then the grouping change inside an update scope
      // on the root table. The argument is cast to GroupingSettings, so any other FieldGroupDefAPI
      // implementation fails with ClassCastException; the field version here throws
      // NotSupportedException.
      PivotUpdateScope usc;

      getLock();

      try {
        // Can't do anything with a deleted field
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        // Throw if the internal cache has become invalid
        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        usc = PivotUpdateScope.begin(getTable().getRootTable(), getTable().getBook());
        getField().setFieldGroupDef((GroupingSettings)fieldGroupDef);
        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    public boolean canAddToArea(AreaAPI area) {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        // Converts the API area with PivotArea.fromAPI and answers with the field's canAddToArea
        // rules for that area's type.
        return getField().canAddToArea(PivotArea.fromAPI(area));
      } finally {
        releaseLock();
      }
    }

    public void checkCanAddCalculatedItem() throws PivotTableException, PivotRangeException {
      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // Reached only for a live field with a valid cache; the field version here throws
        // NotSupportedException, so the outcome depends on the field kind.
        getField().checkCanAddCalculatedItem2();
      } finally {
        releaseLock();
      }
    }

    /**
     * Validation only: it returns normally when the field is live and the cache valid, and has
     * nothing else to check.
     */
    public void checkCanShowDateGroupDialog() throws PivotRangeException {
      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

      } finally {
        releaseLock();
      }
    }


    public void checkCanShowFieldSettings() throws PivotRangeException {
      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

      } finally {
        releaseLock();
      }
    }

    /**
     * Makes the same two checks as the other dialog checks but without taking the table lock; the
     * numeric group check below does the same.
     */
    public void checkCanShowItemFilterDlg() throws PivotRangeException {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      if (getTable().cacheInvalid()) {
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
      }
    }

    public void checkCanShowNumericGroupDialog() throws PivotRangeException {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      if (getTable().cacheInvalid()) {
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
      }
    }

    public FieldGroupDefAPI createFieldGroupDef() throws PivotRangeException {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // The field hands back a GroupingSettings, which the return type shows is also the
        // FieldGroupDefAPI the caller gets.
        return getField().createFieldGroupDef2();
      } finally {
        releaseLock();
      }
    }

    public void deleteCalculatedItem(String name) throws CellException {
      PivotUpdateScope usc;

      getLock();

      try  {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // Removal runs inside an update scope on the root table; the field version here throws
        // NotSupportedException.
        usc = PivotUpdateScope.begin(getTable().getRootTable(), getTable().getBook());
        getField().removeCalculatedItem(name);

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    public int getCalculatedItemCount() {
      // The deleted check runs before the lock is taken, unlike most methods here. A
      // PivotTableException from the field becomes a count of 0 instead of reaching the caller.
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      getLock();
      try {
        return getField().getCalculatedItemCount2();
      } catch (PivotTableException e) {
        return 0;
      } finally {
        releaseLock();
      }
    }

    /**
     * No range check on i here; the field decides, and a PivotTableException from it gives null.
     */
    public PivotItemApi getCalculatedItem(int i) {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      getLock();
      try {
        return getField().getCalculatedItem(i).getItemAPI();
      } catch (PivotTableException ex) {
        return null;
      } finally {
        releaseLock();
      }
    }

    /**
     * A PivotTableException yields false; the field version here answers false without throwing,
     * so any field kind can be asked.
     */
    public boolean hasCalculatedItem() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      getLock();
      try {
        return getField().hasCalculatedItem2();
      } catch (PivotTableException ex) {
        return false;
      } finally {
        releaseLock();
      }
    }

    /**
     * Neither locks nor checks the cache; the field version here throws NotSupportedException.
     */
    public PivotItems getDataFieldSettings() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().getDataFieldSettings2();
    }

    /**
     * Locks and rejects a deleted field but, unlike createFieldGroupDef, skips the cache check.
     */
    public FieldGroupDefAPI getFieldGroupDef() {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        return getField().getFieldGroupDef2();
      } finally {
        releaseLock();
      }
    }

    /**
     * Shared by getFormula and getFormulaLocal, which differ only in the locale info passed.
     */
    private String formulaText(LocaleInfo lI) {
      return getField().getFormula(lI);
    }

    public String getFormula() {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        return formulaText(getGroup().getBasicLocaleInfo(536870912));
      } finally {
        releaseLock();
      }
    }

    public String getFormulaLocal() {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        return formulaText(getGroup().getBasicLocaleInfo());
      } finally {
        releaseLock();
      }
    }

    public FieldSettings getFieldSettings() {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }
        return getField().getFieldSettings2();
      } finally {
        releaseLock();
      }
    }

    public PivotItemApi getItem(int i) throws InvalidIndexException {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }
        // getItemCount takes the table lock again while it is already held here, so this relies on
        // the lock allowing nested acquisition. A count that fails with PivotTableException is
        // read as 0, which makes every index invalid; with 3 items, i = 3 or i = -1 throws
        // InvalidIndexException.
        if (i < 0 || i >= getItemCount()) {
          throw new InvalidIndexException();
        }

        return getField().getAbstractItem(i).getItemAPI();
      } finally {
        releaseLock();
      }
    }

    public PivotItemApi getItem(String nameA) {
      PivotItem item;

      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        // Reuses the field's one scratch buffer instead of allocating; it is filled and read only
        // while the lock is held. A name with no matching item gives null.
        scratchBuffer.init(nameA);
        item = getField().findItem(scratchBuffer);

        return item != null ? item.getItemAPI() : null;
      } finally {
        releaseLock();
      }
    }

    /**
     * Gets number of items for given field.
     *
     * @return number of items of the given field.
     */
    public int getItemCount() {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        return getField().getItemCount2();
      } catch (PivotTableException e) {
        return 0;
      } finally {
        releaseLock();
      }
    }

    /**
     * Must be paired with releaseLock; the locked methods here do that in a finally block.
     */
    public void getLock() {
      getTable().acquireLock();
    }

    /**
     * Gets the name of the field
     *
     * @return name of field
     */
    public String getName() {
      // No lock and no cache check. If the field was never given a name, toString is called on
      // null and throws NullPointerException, whereas getNameString returns null.
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().getName().toString();
    }

    /**
     * Has no deleted check, so it answers even for a deleted field; getOrientation does its own
     * check before calling it.
     */
    public PivotArea getArea() {
      return getField().getArea2();
    }

    /**
     * Gets the orientation of this field.
     *
     * @return orientation of this field
     */
    public PivotRangeSource.EArea getOrientation() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      // Starts at type 0, kept when the field has no area and is not a row field. An area gives
      // its own type, and a field flagged by setAxis(8) that has no area reports type 4.
      PivotRangeSource.EArea area = PivotRangeSource.EArea.fromType((short)0);
      PivotArea myArea = getArea();

      if (myArea != null) {
        area = PivotRangeSource.EArea.fromType(myArea.getType());
      }
      else {
        if (isRowField()) {
          area = PivotRangeSource.EArea.fromType((short)4);
        }
      }

      return area;
    }

    public int getPosition() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().getPosition();
    }

    /**
     * Gets the source name of this field.
     *
     * @return the source name of this field.
     */
    public String getSourceName() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().getSourceName().toString();
    }

    public PivotFieldApi getSummary(int i) throws PivotTableException, InvalidIndexException {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      // The bound comes from getSummaryCount, so on a field using the getSummaryCount2 here,
      // NotSupportedException is thrown before the index is tested.
      if (i < 0 || i >= getSummaryCount()) {
        throw new InvalidIndexException();
      }

      return getField().getSummaryField(i).getFieldAPI();
    }

    public int getSummaryCount() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().getSummaryCount2();
    }

    public CalculatedField getSummaryFieldSettings() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().getSummaryFieldSettings2();
    }

    public void hide() throws CellException {
      PivotUpdateScope usc;

      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // The scope here begins on the field's own table, not the root table; hideField removes
        // nothing when the field has no area to leave.
        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        getField().hideField();

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    public boolean isCalculated() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().isCalculated();
    }

    public boolean isDataField() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().isDataField();
    }

    /**
     * Reports the deleted flag and, unlike most accessors here, never throws
     * ObjectDeletedException; both tests read the same flag.
     */
    public boolean isDeleted() {
      if (getField().isDeleted()) {
        return true;
      }

      return getField().isDeleted();
    }

    public boolean isGrouped() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().isGrouped2();
    }

    public boolean isInner() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().isInnerField();
    }

    public boolean isNumeric() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().isNumeric2();
    }

    public boolean isSummary() {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      return getField().isSummary();
    }

    public void releaseLock() {
      getTable().releaseLock();
    }

    public void setDataFieldSettings(PivotItems dataFieldSet) throws CellException {
      PivotUpdateScope usc;

      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // Same lock, deleted and cache order as the other setters; the change goes through an
        // update scope on the field's own table.
        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        getField().setDataFieldSettings(dataFieldSet);

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    public void setFieldSettings(FieldSettings fieldSettings) throws CellException {
      PivotUpdateScope usc;

      getLock();
      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        // The cast means only a FieldSettingsData can be passed; any other FieldSettings throws
        // ClassCastException.
        getField().setFieldSettingsData((FieldSettingsData)fieldSettings);

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    /**
     * Callers hold the lock and have rejected a deleted field; only the cache check is left before
     * the scope, which begins on the root table.
     */
    private void setFormulaInternal(String formulaString, LocaleInfo lI) throws CellException {
      PivotUpdateScope usc;

      // Throw if the internal cache has become invalid
      if (getTable().cacheInvalid()) {
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
      }

      usc = PivotUpdateScope.begin(getTable().getRootTable(), getTable().getBook());
      getField().setFormula(formulaString, lI);
      usc.apply();
      usc.end();
    }

    public void setFormula(String formulaString) throws CellException {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        setFormulaInternal(formulaString, getGroup().getBasicLocaleInfo(536870912));
      } finally {
        releaseLock();
      }
    }

    public void setFormulaLocal(String formulaString) throws CellException {
      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        setFormulaInternal(formulaString, getGroup().getBasicLocaleInfo());
      } finally {
        releaseLock();
      }
    }

    /**
     * Sets the name of this field
     *
     * @param nameA the new name.
     */
    public void setName(String nameA) throws CellException {
      // Takes no lock and opens no update scope. Order: deleted check, cache check, null check,
      // then the outer checkName. That check throws InvalidNameException only when a different
      // field already has the name, so renaming a field to its own name passes. The name is copied
      // into a fresh buffer before the field stores it.
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      if (getTable().cacheInvalid()) {
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
      }

      if (nameA == null) {
        throw new PivotNameException(PivotNameException.eInvalidFieldName);
      }

      CharBuffer buffer = new CharBuffer(nameA);
      checkName(buffer);
      getField().setName(buffer);
    }

    /**
     * Sets the summary field settings.
     *
     * @param fieldSettings
     * @throws CellException
     */
    public void setSummaryFieldSettings(CalculatedField fieldSettings) throws CellException {
      PivotUpdateScope usc;

      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // The settings are validated before the update scope is opened, so rejected settings throw
        // before any change begins; both steps throw NotSupportedException in the field version
        // here.
        checkAction(fieldSettings);

        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        getField().applyAction(fieldSettings);
        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    /**
     * No lock. A field outside the page area throws PivotTableException from getPageItem, as the
     * version here always does; a null page item gives null.
     */
    public PivotItemApi getPage() throws PivotTableException {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      PivotItem pageItem = getField().getPageItem();
      return pageItem != null ? pageItem.getItemAPI() : null;
    }

    public void setPage(String item) throws CellException {
      PivotUpdateScope usc;

      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        // Selects the page item by name; the field version here throws PivotTableException because
        // the field is not in the page area.
        getField().setPageByName(item);

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    public void setPage(PivotItemApi item) throws CellException {
      PivotUpdateScope usc;

      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }


        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        // The API item is converted back to an ItemRef before the field sets it.
        getField().setPageItem(ItemRef.fromAPI(item));

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    public PivotItemApi[] getPageItems() throws PivotTableException {
      if (getField().isDeleted()) {
        throw new ObjectDeletedException();
      }

      // Taken outside the try, so a PivotTableException from getPageItemArray reaches the caller,
      // while any exception during the conversion gives null.
      final PivotItem.Array items = getField().getPageItemArray();
      try {
        return ItemRef.toItemApis(items);
      }
      catch (Exception e) {
        return null;
      }
    }

    public void setPosition(int index) throws CellException {
      PivotUpdateScope usc;

      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // Runs the outer setPosition, which adjusts the index and may turn it into the end marker
        // -1, inside an update scope on the field's own table.
        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        getField().setPosition(index);

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }

    public void ungroup() throws CellException {
      PivotUpdateScope usc;

      getLock();

      try {
        if (getField().isDeleted()) {
          throw new ObjectDeletedException();
        }

        // An ungrouped field returns quietly before the cache check, so the call succeeds even
        // when the cache is invalid.
        if (!getField().isGrouped2()) {
          return;
        }

        if (getTable().cacheInvalid()) {
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);
        }

        // The cast below requires that a grouped field be a FieldItems; removeGrouping then runs
        // inside this scope.
        usc = PivotUpdateScope.begin(getTable(), getTable().getBook());
        ((FieldItems)getField()).removeGrouping();

        usc.apply();
        usc.end();
      } finally {
        releaseLock();
      }
    }
  }

  /**
   * Reference back to pivot table
   */
  private final PivotRangeImpl pivotTable;

  /**
   * The area that this field is assigned to.
   */
  private PivotArea area;

  /**
   * Set through setAxis(8) or setRowField. For a summary field it makes getPosition, setPosition
   * and hideField use the data field or its area instead of the field's own area. It also makes
   * getOrientation report type 4 when there is no area.
   */
  private boolean rowField;

  /**
   * Reused by FieldApi.getItem(String) for name lookups; every lookup shares it, so it is filled
   * only under the table lock.
   */
  private final CharBuffer scratchBuffer;

  /**
   * Name of field
   */
  private CharBuffer fieldName;

  /**
   * Filter drop-down shape created for this field.
   */
  private ComboCell duplicateField;

  protected final PivotRangeImpl getTable() {
    return pivotTable;
  }

  /**
   * Shared copy method.
   */
  @Override
  public void sharedCopy(CopySource src, ComputeContext ctx) {
    // The name is copied into a new buffer, so the two fields never share one, and rowField is
    // copied before the superclass copy. The area is not taken from the source: this field takes
    // its own table's area of the same type, or none. The drop-down shape is mapped to its copy
    // only for an undo or a whole-book copy; in other copies this field's shape is left as it was.
    PivotFieldBase that;
    CharBuffer copyText;
    CopyInfo copyInfo;
    PivotArea thatArea;

    that = (PivotFieldBase)src;
    // Cast unconditionally, so ctx must be a CopyInfo even when isUndo alone decides the branch
    // below.
    copyInfo = (CopyInfo)ctx;

    copyText = that.fieldName;
    fieldName = copyText != null ? new CharBuffer(copyText) : null;
    rowField = that.rowField;

    super.sharedCopy(src, ctx);

    thatArea = that.getArea2();
    area = thatArea != null ? getTable().getArea(thatArea.getType()) : null;

    if (ctx.isUndo() || copyInfo.isCopyEntireBook()) {
      duplicateField = (ComboCell)CopyHelper.getDstCopy(that.duplicateField, ctx);
    }
  }

  /**
   * Indicates that this pivot field has been deleted.
   */
  private boolean deleted = false;

  /**
   * @return true if this field has been deleted.
   */
  public boolean isDeleted() {
    return deleted;
  }

  /**
   * One-way: nothing here clears the flag. The table is updated at once, and from then on most
   * FieldApi calls throw ObjectDeletedException.
   */
  public void setDeleted() {
    deleted = true;
    pivotTable.update();
  }

  protected abstract void release();

  /**
   * Bit mask of hit flags for this field.
   */
  private int hitMask;

  /**
   * FieldApi takes its locale info from this cell group.
   */
  public CellGroup getGroup() {
    return getTable().getCellGroup();
  }

  protected final Book getBook2() {
    return pivotTable.getBook();
  }

  /**
   * Both format getters answer null here, so this class itself supplies no value format.
   */
  protected ValueFormat getValueFormat2() {
    return null;
  }

  protected ValueFormat getFormatFor(boolean b) {
    return null;
  }

  /**
   * One placeholder per field, created with it and handed out by getNullItem.
   */
  private final NullItem nullItem = new NullItem();

  protected PivotItem getNullItem() {
    return nullItem;
  }

  /**
   * @param fieldTable
   */
  protected PivotFieldBase(PivotRangeImpl fieldTable) {
    // A field starts with no area, no name and no drop-down shape, and is not flagged as a row
    // field; only the scratch buffer is allocated.
    pivotTable = fieldTable;
    area = null;
    rowField = false;
    fieldName = null;
    duplicateField = null;
    scratchBuffer = new CharBuffer();
  }

  /**
   * @param fieldTable
   * @param name
   */
  PivotFieldBase(PivotRangeImpl fieldTable, CharBuffer name) {
    // Stores the given buffer itself, not a copy, so a later setName writes into that same buffer
    // through init.
    this(fieldTable);
    fieldName = name;
  }

  abstract void onMoveBegin();

  abstract void onMoveEnd();

  /**
   * Replaces the whole mask; 0 clears every hit.
   */
  public void setHit(int hitMask) {
    this.hitMask = hitMask;
  }

  public void setHit(short idx) {
    // Sets bit idx and leaves the other bits alone: idx 3 turns mask 0b0001 into 0b1001. Java uses
    // only the low five bits of an int shift count, so idx 33 sets the same bit as idx 1.
    hitMask |= 1 << idx;
  }

  public void setHit() {
    // Replaces the mask with its low 16 bits set; any bit from 16 up that was set earlier is
    // cleared.
    hitMask = 0xffff;
  }

  public void clearHit() {
    hitMask = 0;
  }

  public int getHit() {
    return hitMask;
  }

  /**
   * True when any bit is set, whichever overload set it.
   */
  public boolean isHit() {
    return hitMask != 0;
  }

  /**
   * Same shift rule as setHit(short): idx 35 tests bit 3.
   */
  public boolean isHit(short idx) {
    return (hitMask & (1 << idx)) != 0;
  }

  protected boolean isRowField() {
    return rowField;
  }

  protected void setRowField(boolean rowField) {
    this.rowField = rowField;
  }

  protected PivotArea getArea2() {
    return area;
  }

  /**
   * Only stores the reference; it does not add the field to the area's list, which getPosition
   * reads through area.indexOf.
   */
  protected void setArea(PivotArea area) {
    this.area = area;
  }

  /**
   * Orders this field, as an item of the data field, against another item: by position. The
   * summary field overrides it to sort first.
   */
  protected int compareItems(PivotItem item) {
    // Negative when this field comes first: position 2 against an item at 5 gives -3.
    return getPosition() - item.getPosition();
  }

  /**
   * Marks what the field uses in the book when the range is marked used; the summary field
   * also keeps its value format.
   */
  protected void setDuplicateField(PivotRangeImpl range) {
    // Overload resolution picks this version only for a PivotRangeImpl argument; addShapeToSheet
    // passes a ComboCell and so reaches the shape-storing overload.
    setUsed();
  }

  /**
   * Throws NullPointerException when the field has no name; getNameString returns null instead.
   */
  public String getName000() {
    return getName().toString();
  }

  public int getPosition() {
    // A summary row field's position is its index in the table's data field, and the cast requires
    // that such a field be a PivotSummary. Any other field uses its index in its area, or 0 when
    // it has none, which cannot be told apart from the first position.
    if (isSummary() && isRowField()) {
      return getTable().dataField().indexOf((PivotSummary)this);
    }
    else {
      return area != null ? area.indexOf(this) : 0;
    }
  }

  /**
   * Determines whether this field can be moved to a specific relative position
   *
   * @param type
   * @return
   */
  protected boolean canMove(PivotSelectionActions.EMoveType type) {
    PivotArea area;
    int count;
    int position;

    // A field with no area can never move.
    if ((area = getArea2()) == null) {
      return false;
    }

    count = area.getCount();
    position = getPosition();

    // Backward moves need the field past position 0; forward moves need it before the last slot.
    // With count 3, a field at 2 can go to the previous or beginning slot but not to the next or
    // end. Any other move type is refused.
    if (type == PivotSelectionActions.EMoveType.eToBeginning || type == PivotSelectionActions.EMoveType.eToPrevious) {
      if (position <= 0) {
        return false;
      }
    }
    else if (type == PivotSelectionActions.EMoveType.eToEnd || type == PivotSelectionActions.EMoveType.eToNext) {
      if (position >= (count - 1)) {
        return false;
      }
    }
    else {
      return false;
    }

    return true;
  }

  /**
   * Adds a filter drop-down shape to the sheet at the given anchor.
   *
   * @param sheet the sheet where this filter button will be added.
   * @param left left coordinate
   * @param top top coordinate
   * @param right right coordinate
   * @param bottom bottom coordinate
   *
   * @throws CellException
   */
  protected void addShapeToSheet(Sheet sheet, int left, int top, int right, int bottom, boolean hidden) throws CellException {
    ComboCell btn;
    ComboCell.Model model;
    ClientAnchorImpl anchor;

    // The button is built on this anchor, marked as used by a filter and given the model and
    // handler types set below. It is then added to the sheet's drawing and stored as this field's
    // drop-down through the ComboCell overload. A button already stored is replaced in the field
    // without being deleted from the sheet here; clearDuplicateField is the path that deletes a
    // shape.
    anchor = new ClientAnchorImpl();
    anchor.set(left, top, right, bottom);
    anchor.m_bDontMove = true;

    btn = new ComboCell(sheet, anchor, hidden);
    btn.setUsedByFilter(true);
    model = (ComboCell.Model)btn.getModel();
    model.setType(2);
    model.getHandler().setType((short)1);

    sheet.getDrawingImpl().addShape(btn);
    setDuplicateField(btn);
  }

  protected void clearDuplicateField() throws CellException {
    // Deletes the shape from its sheet only when one exists and is not yet deleted, then drops the
    // reference in every case, so a second call does nothing.
    if (duplicateField != null && !duplicateField.isDeleted()) {
      duplicateField.deleteNoCheck();
    }

    duplicateField = null;
  }

  /**
   * A null argument deletes the current shape and clears it; a button only replaces the stored
   * reference.
   */
  protected void setDuplicateField(ComboCell field) throws CellException {
    if (field == null) {
      clearDuplicateField();
    }
    else {
      duplicateField = field;
    }
  }

  protected ComboCell getDuplicateField() {
    return duplicateField;
  }

  public boolean isSummary() {
    return false;
  }

  public boolean isDataField() {
    return false;
  }

  public boolean isCalculated() {
    return false;
  }

  /**
   * FieldApi.isNumeric returns this, so a field kind that does not override it reports numeric.
   */
  protected boolean isNumeric2() {
    return true;
  }

  protected void onUpdate() throws CellException {
  }

  protected void onDetach() {
  }

  public CharBuffer getName() {
    return fieldName;
  }

  /**
   * The first name is copied into a new buffer. Later names are written into the existing buffer
   * with init, so a buffer obtained earlier from getName shows the new name, as does a buffer
   * passed to the named constructor. No duplicate check happens here; FieldApi.setName runs
   * checkName first.
   */
  public void setName(CharBuffer name) {
    if (fieldName == null) {
      fieldName = new CharBuffer(name);
    }
    else {
      fieldName.init(name);
    }
  }

  /**
   * findField looks the name up in the table; finding this same field is allowed, so a field may
   * keep its own name.
   */
  public void checkName(CharBuffer name) throws InvalidNameException {
    PivotFieldBase field = getTable().findField(name);
    if (field != null && field != this) {
      throw new InvalidNameException(InvalidNameException.eDuplicateFieldName);
    }
  }

  protected abstract void bindTable(PivotRangeImpl table);

  protected boolean isAutoSortable() {
    return false;
  }

  /**
   * The five checks below answer canAddToArea for each handled area type and for no area.
   */
  protected abstract boolean canAddToRowArea();

  protected abstract boolean canAddToDataArea();

  protected abstract boolean canAddToColumnArea();

  protected abstract boolean canAddToPageArea();

  protected abstract boolean canAddToNoArea();

  /**
   * Tests if it is ok to add to a type of area
   *
   * @param area area to test
   * @return true if it is ok to add to area
   */
  protected boolean canAddToArea(PivotArea area) {
    if (area == null) {
      return canAddToNoArea();
    }
    else {
      // Types 1 to 4 ask the row, column, page and data checks. Every other type is allowed. A
      // null area asks canAddToNoArea.
      switch (area.getType()) {
      case 1:
        return canAddToRowArea();
      case 2:
        return canAddToColumnArea();
      case 3:
        return canAddToPageArea();
      case 4:
        return canAddToDataArea();
      default:
        return true;
      }
    }
  }

  /**
   * Call to set the position of a field.
   * @param position The new position of the field.
   * @throws CellException
   */
  public void setPosition(int position) throws CellException {
    PivotArea area;
    int count;
    int pos;

    // pos is read before any adjustment; asking for the current position returns without moving
    // anything or updating the table.
    pos = getPosition();
    if (pos == position) {
      return;
    }

    // A move to a later slot is shifted by one before moveField. With four fields, moving the
    // field at 1 to 2 passes 3; moving it to 3, the last slot, gives 4, which the range test below
    // turns into -1.
    if (pos < position) {
      position++;
    }

    // A summary field can only be reordered as a row field, within the data field area. Other
    // summary fields, and any field with no area, throw eCannotReorder.
    if (isSummary()) {
      if (isRowField()) {
        area = getTable().dataFieldAreaGetter();
      }
      else {
        throw new PivotFieldException(PivotFieldException.eCannotReorder);
      }
    }
    else {
      area = getArea2();
    }

    if (area == null) {
      throw new PivotFieldException(PivotFieldException.eCannotReorder);
    }

    // Any target outside 0 to count - 1 reaches moveField as -1, the value moveToEnd passes for
    // the end of the area; this includes -1 itself.
    count = area.getCount();
    if (position < 0 || position >= count) {
      position = -1;
    }

    area.moveField(area, this, position);

    // The table is updated after every actual move.
    getTable().update();
  }

  /**
   * Moves this field to the beginning of the area
   * @throws CellException
   */
  protected void moveToBeginning() throws CellException {
    setPosition(0);
  }

  /**
   * Moves this field to the end of the area
   *
   * @throws CellException
   */
  protected void moveToEnd() throws CellException {
    setPosition(-1);
  }

  /**
   * Moves this field to the next position within the area
   * @throws CellException
   */
  protected void moveNext() throws CellException {
    // setPosition adds one more for a forward move, so a field at 1 passes 3 to moveField; from
    // the last slot the target falls out of range and becomes -1.
    setPosition(getPosition() + 1);
  }

  /**
   * Moves this field to the previous position within the area
   * @throws CellException
   */
  protected void movePrevious() throws CellException {
    // At position 0 the target is -1, the end marker, which would send the field to the end;
    // canMove refuses eToPrevious at position 0.
    setPosition(getPosition() - 1);
  }

  /**
   * This and the following defaults, except hasCalculatedItem2, throw NotSupportedException. A
   * field kind that supports data settings, summaries, calculated items, grouping, formulas,
   * settings or items must override the ones it uses.
   */
  protected PivotItems getDataFieldSettings2() {
    throw new NotSupportedException();
  }

  protected void setDataFieldSettings(PivotItems fieldSettings) throws PivotTableException {
    throw new NotSupportedException();
  }

  protected PivotSummary getSummaryField(int index) {
    throw new NotSupportedException();
  }

  protected int getSummaryCount2() {
    throw new NotSupportedException();
  }

  protected CalculatedField getSummaryFieldSettings2() {
    throw new NotSupportedException();
  }

  protected void checkAction(CalculatedField summaryFieldSettings) throws PivotTableException {
    throw new NotSupportedException();
  }

  protected void applyAction(CalculatedField settings) throws CellException {
    throw new NotSupportedException();
  }

  /**
   * Performs the actual work of adding a calculated item for this field.
   */
  protected ItemRef createCalculatedItem(String name, String formulaData, LocaleInfo info) throws CellException {
    throw new NotSupportedException();
  }

  protected void setFieldGroupDef(GroupingSettings fieldGroupDef) throws CellException {
    throw new NotSupportedException();
  }

  protected void checkCanAddCalculatedItem2() throws PivotTableException {
    throw new NotSupportedException();
  }

  protected GroupingSettings createFieldGroupDef2() {
    throw new NotSupportedException();
  }

  protected GroupingSettings getFieldGroupDef2() {
    throw new NotSupportedException();
  }

  protected void removeCalculatedItem(String item) throws CellException {
    throw new NotSupportedException();
  }

  protected int getCalculatedItemCount2() throws PivotTableException {
    throw new NotSupportedException();
  }

  protected ItemRef getCalculatedItem(int index) throws PivotTableException {
    throw new NotSupportedException();
  }

  protected String getFormula(LocaleInfo lI) {
    throw new NotSupportedException();
  }

  protected boolean hasCalculatedItem2() throws PivotTableException {
    return false;
  }

  /**
   * Sets the formula for calculated field.
   *
   * @param formulaString
   * @param lI
   * @throws CellException
   */
  protected void setFormula(String formulaString, LocaleInfo lI) throws CellException {
    throw new NotSupportedException();
  }

  protected FieldSettingsData getFieldSettings2() {
    throw new NotSupportedException();
  }

  protected void setFieldSettingsData(FieldSettingsData settings) throws CellException {
    throw new NotSupportedException();
  }

  public PivotItem getAbstractItem(int index) {
    throw new NotSupportedException();
  }

  protected PivotItem findItem(CharBuffer pivotItem) {
    throw new NotSupportedException();
  }

  protected int getItemCount2() throws PivotTableException {
    throw new NotSupportedException();
  }

  protected void hideField() throws CellException {
    PivotRangeImpl table = getTable();
    PivotArea area = getArea2();

    // A summary row field that has no area is removed from the data field area instead. Without
    // any area nothing is removed and the table is not updated.
    if (isSummary() && area == null && isRowField()) {
      area = table.dataFieldAreaGetter();
    }

    if (area != null) {
      area.removeField(this);
      table.update();
    }
  }


  /**
   * Answers false here, so FieldApi.ungroup returns at once for a field that does not override it.
   */
  protected boolean isGrouped2() {
    return false;
  }

  /**
   * Ungroups a grouped field. A field here is never grouped; the field with items overrides it.
   */
  public void removeGrouping() {
    throw new NotSupportedException();
  }

  /**
   * The page methods all throw eFieldNotInPageArea here; FieldApi passes that exception on from
   * getPage, setPage and getPageItems.
   */
  protected PivotItem getPageItem() throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  protected void setPageByName(String pageItem) throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  protected void setPageItem(ItemRef pageItem) throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  protected PivotItem.Array getPageItemArray() throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  protected boolean isInnerField() {
    int type;
    PivotArea area;
    boolean inner;

    // Only a field in area type 1 or 2, the types canAddToArea treats as row and column, can be
    // inner, and then only at the area's inner index. A field at position 1 of such an area whose
    // inner index is 1 is inner; one at 0 is not.
    area = getArea2();
    if (area != null) {
      type = area.getType();

      inner = (type == 1 || type == 2);

      return inner && getPosition() == area.getInnerIndex();
    }

    return false;
  }

  protected CharBuffer getSourceName() {
    throw new NotSupportedException();
  }

  /**
   * Not serialized; created on the first getFieldAPI call, so later calls return the same facade.
   */
  private transient FieldApi fieldApi;

  public PivotFieldApi getFieldAPI() {
    if (fieldApi == null) {
      fieldApi = new FieldApi();
    }

    return fieldApi;
  }

  public int getIndex() {
    return getLegacyNewIndex();
  }

  /**
   * Null when the field has no name, unlike getName000.
   */
  public String getNameString() {
    CharBuffer buffer = nameBuffer();

    return buffer != null ? buffer.toString() : null;
  }

  private CharBuffer nameBuffer() {
    return fieldName;
  }

  /**
   * Takes one axis value per call: 1, 2 and 4 set the row, column and body area, 8 only sets the
   * row-field flag and leaves the area alone, and 0 changes nothing. Any other value, a
   * combination such as 3 included, throws AssertionError. No value clears an area or a row flag
   * set earlier.
   */
  public void setAxis(int axis) {
    if (axis == 1) {
      setArea(getTable().rowAreaGetter());
    }
    else if (axis == 2) {
      setArea(getTable().columnAreaGetter());
    }
    else if (axis == 4) {
      setArea(getTable().bodyAreaGetter());
    }
    else if (axis == 8) {
      setRowField(true);
    }
    else if (axis != 0) {
      throw new AssertionError();
    }
  }
}
