/*
 * Models one field of a pivot range and keeps the state that the field kinds built on it share:
 * the owner range, the area placement, a name buffer, an optional filter drop-down shape, a hit
 * bitmask and a placeholder null item. Position, move and hide operations work on the field's own
 * area, or on the owner's data field area for a summary field at the beginning, and they call
 * owner.refresh() after a change. Most feature methods throw here and are overridden by subclasses
 * that support the feature. The inner API class is the public entry point: it wraps the owner's
 * lock, the deletion and validity checks, and a PivotUpdateScope around the protected methods.
 * Array is a typed copyable list of fields with a lookup by name, and NullItem is an item whose
 * only state is a hit flag.
 */
package O;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.CopyInfo;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.FeatureNotSupportedException;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.FieldDeletedException;
import pivot.AreaAPI;
import pivot.CalculatedField;
import pivot.FieldGroupDefAPI;
import pivot.FieldSettings;
import pivot.FieldSettingsData;
import pivot.GroupingSettings;
import pivot.InvalidNameException;
import pivot.ItemRef;
import pivot.PivotArea;
import pivot.PivotFieldException;
import pivot.PivotField;
import pivot.PivotFieldApi;
import pivot.PivotSelectionActions;
import pivot.PivotFieldBase;
import pivot.PivotItem;
import pivot.PivotItemApi;
import pivot.PivotItems;
import pivot.PivotNameException;
import pivot.PivotRangeException;
import pivot.PivotRangeImpl;
import pivot.PivotRangeSource;
import pivot.PivotSummary;
import pivot.PivotTableException;
import pivot.PivotUpdateScope;

/**
 * Concrete subclasses supply initialize, onCreate, onRemove, isValid, attach, indexOfItem and the
 * four canBe... area rules, and can override the feature methods that throw
 * FeatureNotSupportedException here.
 */
public abstract class DF extends PivotFieldBase implements PivotField {

  /**
   * Class name that Array's constructor resolves through classForName the first time one is built.
   */
  private static final String sClassName = "O.DF";
  /**
   * Cached result of classForName(sClassName); it stays null, and is looked up again by the next
   * Array, if the lookup fails.
   */
  static Class dfClass;
  private final PivotRangeImpl owner;
  /**
   * Created on first use by getFieldAPI; being transient, it is rebuilt on demand after
   * deserialization rather than restored.
   */
  private transient API fieldApi;
  private PivotArea area;
  private boolean deleted = false;
  private boolean atBeginning;
  /**
   * Bit i is set by setHit(short i) and tested by isHit(short i); setHit() sets the low 16 bits
   * and clearHit() empties the mask.
   */
  private int hitMask;
  /**
   * The drop-down built by addShape; sharedCopy copies it only for undo or whole-book copies.
   */
  private ComboCell shape;
  private final NullItem nullItem = new NullItem();
  /**
   * Reusable buffer that API.getItem(String) fills with the name it looks up, so one lookup's text
   * replaces the last one's.
   */
  private final CharBuffer scratchName;
  private CharBuffer name;
  
  /**
   * Stores the given buffer itself, not a copy, so a later setName writes into that same buffer
   * through init.
   */
  DF(PivotRangeImpl owner, CharBuffer name) {
    this(owner);
    this.name = name;
  }

  /**
   * The field starts unplaced (no area), not at the beginning, with no name and no shape.
   */
  DF(PivotRangeImpl owner) {
    super(owner);
    this.owner = owner;
    area = null;
    atBeginning = false;
    name = null;
    shape = null;
    scratchName = new CharBuffer();
  }

  /**
   * Copies the field's state from a source field, mapping its area to the destination owner's area
   * and copying the shape only in some copy modes.
   */
  public void sharedCopy(CopySource parent, ComputeContext copyController) {

    DF src = (DF) parent;
    CopyInfo controller = (CopyInfo) copyController;
    boolean undo = copyController.isUndo();
    // The copy is field-only when it is neither an undo nor a whole-book copy.
    boolean justTheField = !undo && !controller.isCopyEntireBook();

    // A fresh buffer is made so the copy and the source never share one name buffer.
    name = src.name != null ? new CharBuffer(src.name) : null;

    atBeginning = src.atBeginning;
    super.sharedCopy(parent, copyController);

    PivotArea inArea = src.getArea();
    // The area is looked up by type in the destination owner, so a source field in a row area
    // lands in this owner's row area, never the source's area object.
    area =
        inArea != null ? this.getOwner().getArea(inArea.getType()) : null;

    // undo || !justTheField reduces to undo || isCopyEntireBook(); a field-only copy leaves shape
    // as it was.
    if (undo || !justTheField) {
      shape = (ComboCell) com.mirafen.util.TypedCopyHelper.getDstCopy(src.shape,
          copyController);
    }
  }

  public boolean isDeleted() {
    return (deleted);
  }

  /**
   * Besides setting the flag, the owner is notified through refresh(). Every API call checks this
   * flag before doing anything else.
   */
  public void setDeleted() {
    deleted = true;
    owner.refresh();
  }

  protected abstract void initialize();

  protected final PivotRangeImpl getOwner() {
    return owner;
  }

  protected final Book getBook() {
    return owner.getBook();
  }

  /**
   * The owner's locale, typed as CellGroup; Array.indexOf compares names with it and the API
   * builds its LocaleInfo from it.
   */
  public final CellGroup getGroup() {
    return getOwner().getLocale();
  }

  /**
   * Both getValueFormat variants return null in this base class.
   */
  protected ValueFormat getValueFormat() {
    return null;
  }

  protected ValueFormat getValueFormat(boolean atCurrentCell) {
    return null;
  }

  protected PivotItem getNullItem() {
    return nullItem;
  }

  abstract void onCreate();

  abstract void onRemove();

  abstract boolean isValid();

  /**
   * Replaces the whole mask, unlike setHit(short), which adds a single bit.
   */
  public final void setHit(int hitMask) {
    this.hitMask = hitMask;
  }

  public final void setHit(short index) {
    // Example: a mask of 0x1 with index 3 becomes 0x1 | 0x8 = 0x9.
    this.hitMask |= 1 << index;
  }

  public final void setHit() {
    hitMask = 0xFFFF;
  }

  public final void clearHit() {
    hitMask = 0;
  }

  public final int getHit() {
    return hitMask;
  }

  public final boolean isHit() {
    return hitMask != 0;
  }

  public final boolean isHit(short index) {
    // Tests one bit, so isHit(3) on a mask of 0x9 is true and isHit(1) is false.
    return ((hitMask & (1 << index)) != 0);
  }

  /**
   * The base field marks no items for any axis and reports false.
   */
  public boolean setHitItems(int axis) {
    return false;
  }

  protected boolean canReorder() {
    return true;
  }

  protected boolean isAtBeginning() {
    return atBeginning;
  }

  protected void setAtBeginning(boolean atBeginning) {
    this.atBeginning = atBeginning;
  }

  protected PivotArea getArea() {
    return (area);
  }

  protected void setArea(PivotArea inArea) {
    area = inArea;
  }

  /**
   * A summary field at the beginning gets its position from the owner's data field area. Otherwise
   * it is the index in its area, and an unplaced field reports 0, the same as the first slot.
   */
  public int getPosition() {
    if (isSummary() && isAtBeginning()) {
      PivotFieldBase field = this;
      return (getOwner().getDataFieldArea().indexOf(field));
    }

    return ((getArea() != null) ?
            getArea().indexOf(this) : 0);
  }

  /**
   * Only previous, beginning, next and end moves are recognised; any other move type gives false,
   * and so does an unplaced field.
   */
  protected boolean canMove(PivotSelectionActions.EMoveType moveType) {
    PivotArea fieldArea = getArea();

    if (fieldArea == null)
      return (false);

    int fieldCount = fieldArea.getCount();
    // Example: in an area of 3 fields, position 0 can move only forward, position 2 only back, and
    // position 1 either way.
    int at = getPosition();

    if (moveType == PivotSelectionActions.EMoveType.eToPrevious
        || moveType == PivotSelectionActions.EMoveType.eToBeginning) {
        if (at > 0)
          return (true);
    }

    else if (moveType == PivotSelectionActions.EMoveType.eToNext
        || moveType == PivotSelectionActions.EMoveType.eToEnd) {
        if (at < (fieldCount - 1))
          return (true);
    }

    return (false);
  }

  /**
   * Builds a filter drop-down anchored at the given cell and offsets, registers it with the
   * sheet's drawing, and attaches it as this field's shape.
   */
  protected void addShape(Sheet sheet, int x, int y, int col, int row, boolean add)
      throws CellException {
    // create shape and attach to the field
    ClientAnchorImpl anchor;
    anchor = new ClientAnchorImpl();
    anchor.set(x, y, col, row);
    // The anchor is marked with m_bDontMove before the shape is built from it.
    anchor.m_bDontMove = true;

    ComboCell shape = new ComboCell(sheet, anchor, add);
    shape.setUsedByFilter(true);

    ComboCell.Model model = (ComboCell.Model) shape.getModel();
    // The model and handler type codes are set before the shape is added to the drawing.
    model.setType(2);
    model.getHandler().setType((short) 1);

    sheet.getDrawingImpl().addShape(shape);

    // setShape only stores a non-null shape; removeShape is the call that deletes one.
    setShape(shape);
  }

  /**
   * Deletes the attached shape unless it is already deleted, and clears the reference in every
   * case, so calling it twice is harmless.
   */
  protected void removeShape() throws CellException {
    if (shape != null) {
      if (!shape.isDeleted())
        shape.deleteNoCheck();
    }
    shape = null;
  }

  /**
   * A null argument removes and deletes the current shape; any other value replaces the reference.
   */
  protected void setShape(ComboCell newShape)
      throws CellException {

    if (newShape == null) {
      removeShape();
    } else {
      shape = newShape;
    }
  }

  protected ComboCell getShape() {
    return (shape);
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

  protected boolean isNumeric() {
    return true;
  }

  /**
   * Returns the field's own buffer, not a copy, so a caller that edits it renames the field.
   */
  public CharBuffer getName() {
    return name;

  }

  /**
   * Copies the text, reusing the existing buffer through init when there is one, so holders of the
   * old buffer see the new name.
   */
  public void setName(CharBuffer name) {
    if (this.name == null) {
      this.name = new CharBuffer(name);
    } else {
      this.name.init(name);
    }
  }

  /**
   * A match on this field itself passes, so renaming a field to its current name is allowed.
   */
  public void checkName(CharBuffer name) throws InvalidNameException {
    PivotFieldBase check = getOwner().findField(name);
    if (check != null && check != this) {
      throw new InvalidNameException(InvalidNameException.eDuplicateFieldName);
    }

  }

  protected void reset() throws CellException {
  }

  protected void dispose() {
  }

  protected abstract void attach(PivotRangeImpl owner);

  protected boolean isGroupable() {
    return false;
  }

  protected abstract boolean canBeRowArea();

  protected abstract boolean canBeColumnArea();

  protected abstract boolean canBeDataArea();

  protected abstract boolean canBeUnplaced();

  /**
   * Decides by area type: a null area defers to canBeUnplaced, types 1, 2 and 3 defer to the row,
   * column and data rules, and any other type is accepted.
   */
  protected boolean canAddToArea(PivotArea area) {

    if (area == null)
      return (canBeUnplaced());

    switch (area.getType()) {

      case 1:
        return (canBeRowArea());

      case 2:
        return (canBeColumnArea());

      default:
        return (true);

      case 3:
        return (canBeDataArea());
    }
  }

  /**
   * Moves the field to a new index in its area and refreshes the owner; a target equal to the
   * current position does nothing.
   */
  public void setPosition(int position) throws CellException {
    int at = getPosition();

    if (at == position)
      return;

    // if we are moving forward then let there be one extra one inserted.
    if (at < position)
      position++;

    PivotArea area;

    // A summary field can be reordered only while it is at the beginning, and then it moves within
    // the owner's data field area rather than its own area.
    if (isSummary()) {
      if (!isAtBeginning())
        throw new PivotFieldException(PivotFieldException.eCannotReorder);

      area = getOwner().getDataFieldArea();

    } else {
      area = getArea();
    }

    if (area == null)
      throw new PivotFieldException(PivotFieldException.eCannotReorder);

    int fieldCount = area.getCount();

    // Example: at 1 moving to 4 in an area of 5 becomes 5, which is out of range, so -1 is passed
    // to moveField; moveToLast's -1 also stays -1.
    if (position < 0 || position >= fieldCount)
      position = -1;

    // move the field to the area.
    area.moveField(area, this, position);

    getOwner().refresh();
  }

  protected void moveToFirst() throws CellException {
    // Through setPosition, so the same summary and area rules apply.
    setPosition(0);
  }

  protected void moveToLast() throws CellException {
    setPosition(-1);
  }

  protected void moveToNext() throws CellException {
    // Example: at 2 this calls setPosition(3), which becomes 4 because the move is forward.
    setPosition(getPosition() + 1);
  }

  protected void moveToPrevious() throws CellException {
    // Example: at 2 this calls setPosition(1); backward moves get no adjustment.
    setPosition(getPosition() - 1);
  }

  /**
   * The feature methods below throw FeatureNotSupportedException here, and subclasses that support a feature override them.
   */
  protected PivotItems getDataFieldSettingsImpl() {
    throw new FeatureNotSupportedException();
  }

  protected void setDataFieldSettings(PivotItems newInterface)
      throws PivotTableException {
    throw new FeatureNotSupportedException();
  }

  protected PivotSummary getSummaryField(int index) {
    throw new FeatureNotSupportedException();
  }

  protected int getSummaryCount() {
    throw new FeatureNotSupportedException();
  }

  protected CalculatedField getSummarySettings() {
    throw new FeatureNotSupportedException();
  }

  protected void checkSummarySettings(CalculatedField settings)
      throws PivotTableException {
    throw new FeatureNotSupportedException();
  }

  protected void setSummarySettings(CalculatedField settings)
      throws CellException {
    throw new FeatureNotSupportedException();

  }

  protected ItemRef addCalculatedItemImpl(String name, String formula, LocaleInfo locale)
      throws CellException {
    throw new FeatureNotSupportedException();
  }

  protected void applyFieldGroup(GroupingSettings group)
      throws CellException {
    throw new FeatureNotSupportedException();

  }

  protected void validateCalculatedItems() throws PivotTableException {
    throw new FeatureNotSupportedException();
  }

  protected GroupingSettings createFieldGroup() {
    throw new FeatureNotSupportedException();
  }

  protected GroupingSettings getFieldGroup() {
    throw new FeatureNotSupportedException();
  }

  protected void removeCalculatedItem(String name) throws CellException {
    throw new FeatureNotSupportedException();
  }

  protected int getCalculatedItemCount() throws PivotTableException {
    throw new FeatureNotSupportedException();
  }

  protected ItemRef getCalculatedItem(int index)
      throws PivotTableException {
    throw new FeatureNotSupportedException();
  }

  protected String getFormula(LocaleInfo locale) {
    throw new FeatureNotSupportedException();
  }

  /**
   * Unlike its neighbours, this reports false instead of throwing, so the API's hasCalculatedItem
   * answers false for fields without the feature.
   */
  protected boolean hasCalculatedItems() throws PivotTableException {
    return false;
  }

  protected void setFormula(String formula, LocaleInfo locale)
      throws CellException {
    throw new FeatureNotSupportedException();
  }

  protected FieldSettingsData getFieldSettings() {
    throw new FeatureNotSupportedException();
  }

  protected void setFieldSettingsImpl(FieldSettingsData settings)
      throws CellException {
    throw new FeatureNotSupportedException();
  }

  public PivotItem getAbstractItem(int index) {
    throw new FeatureNotSupportedException();
  }

  protected PivotItem findItem(CharBuffer name) {
    throw new FeatureNotSupportedException();
  }

  /**
   * Subclasses map one of their items to its index.
   */
  protected abstract int indexOfItem(PivotItem abstractItem);

  protected int getItemCount() throws PivotTableException {
    throw new FeatureNotSupportedException();
  }

  /**
   * A summary field at the beginning has no area of its own, so the owner's data field area is
   * used. With no area the call does nothing and the owner is not notified.
   */
  protected void hideField() throws CellException {
    PivotRangeImpl table = getOwner();
    PivotArea area = getArea();
    if (isSummary() && area == null && isAtBeginning()) {
      area = table.getDataFieldArea();
    }

    if (area != null) {
      area.removeField(this);
      table.refresh();
    }
  }

  protected boolean isGrouped() {
    return false;
  }

  /**
   * The page methods throw PivotTableException with eFieldNotInPageArea here; fields in the page
   * area override them.
   */
  protected PivotItem getPageItem() throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  protected void setPage(String name) throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  protected void setPageItem(ItemRef page) throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  protected PivotItem.Array getPageItems() throws PivotTableException {
    throw new PivotTableException(PivotTableException.eFieldNotInPageArea);
  }

  /**
   * Only areas of type 1 and 2 can have an inner field. It is the one whose position equals the
   * area's getInnerIndex().
   */
  protected boolean isInner() {

    PivotArea area = getArea();
    if (area == null ||
        (area.getType() != 1 &&
            area.getType() != 2)) {
      return false;
    }

    return (getPosition() == area.getInnerIndex());
  }

  protected CharBuffer getSourceName() {
    throw new FeatureNotSupportedException();
  }

  /**
   * Built once per field and reused, so repeated calls return the same API object.
   */
  public PivotFieldApi getFieldAPI() {
    if (fieldApi == null)
      fieldApi = new API();

    return (fieldApi);
  }

  /**
   * Goes back from the public interface to the field behind it.
   */
  public static PivotFieldBase fromAPI(PivotFieldApi field) {
    return (field.getField());
  }

  /**
   * Prints the stack trace and returns null when the class cannot be found, so the caller sees
   * null rather than an exception.
   */
  static Class classForName(String method) {
    try {
      return (Class.forName(method));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return (null);
  }

  /**
   * Returns getLegacyNewIndex() from the base class.
   */
  public int getIndex() {
    return (getLegacyNewIndex());
  }

  /**
   * Null when the field has no name yet; otherwise a String copy of the buffer.
   */
  public String getNameText() {
    CharBuffer name = getNameBuffer();
    return (name != null ?
            name.toString() : null);
  }

  private CharBuffer getNameBuffer() {
    return name;
  }

  /**
   * Axis codes 1, 2 and 4 select the owner's row, column and page areas; 8 sets the at-beginning
   * flag and leaves the area as it is; 0 changes nothing; any other value fails with
   * AssertionError.
   */
  public void setAxis(int axis) {
    if (axis == 1)
      setArea(getOwner().getRowArea());
    else if (axis == 2)
      setArea(getOwner().getColumnArea());
    else if (axis == 4)
      setArea(getOwner().getPageArea());
    else if (axis == 8)
      setAtBeginning(true);
    else if (axis != 0) {
      throw new AssertionError();
    }
  }

  /**
   * Typed view over CopyableArray, so get returns fields without a cast at each call.
   */
  public static class Array extends com.mirafen.util.CopyableArray
  {
    private DF items[];
    
    protected com.mirafen.util.DeepCopyable sharedNewInstance(com.mirafen.util.StrategyCopyContext copyController)
    {
      return (new Array());
    }
    /**
     * Keeps a typed reference to the same array the base class holds; the cast needs the array
     * passed in to be a DF[] at run time.
     */
    protected void setObjects(Object objects[])
    {
      super.setObjects(objects);

      items = (DF[]) objects;
    }

    public DF get(int index)
    {
      return (items[index]);
    }

    protected int indexOf(CharBuffer name)
    {
      // Searches from the last index down, so when two fields compare equal the higher index is
      // returned; -1 means no match.
      for (int f = getSize(); --f >= 0;)
      {
        DF field = get(f);
        // Compares with the field's group and true as the third argument; 0 means the names are
        // equal.
        if (field.getName().compare(field.getGroup(), name, true) == 0)
        {
          return (f);
        }
      }
      return (-1);
    }

    public Array()
    {
      // The element class is resolved once and cached in dfClass for later arrays.
      super(dfClass != null ? dfClass :
        (dfClass = classForName(DF.sClassName)));
    }
  }

  /**
   * Placeholder item from getNullItem: its setters do nothing, its getters give null, false or -1,
   * and only the hit flag can change.
   */
  private class NullItem extends com.mirafen.util.FormattedPivotObject implements PivotItem
  {
    private boolean hit;
    
    /**
     * A copy produces no new instance.
     */
    public com.mirafen.util.DeepCopyable sharedNewInstance(com.mirafen.util.StrategyCopyContext copyController)
    {
      return (null);
    }

    public void checkName(CharBuffer name)
    {
    }

    public CharBuffer getName()
    {
      return (null);
    }

    public CharBuffer getSourceName()
    {
      return (null);
    }

    public boolean isCalculated()
    {
      return (false);
    }

    public boolean isHit()
    {
      return (hit);
    }

    public boolean isNullItem()
    {
      return (true);
    }

    public boolean isShowingDetail()
    {
      return (false);
    }

    public boolean isSummary()
    {
      return (false);
    }

    public boolean isVisible()
    {
      return (false);
    }

    public String getFormula(LocaleInfo locale)
    {
      return (null);
    }

    public CellGroup getGroup()
    {
      return (null);
    }

    public PivotItemApi getItemAPI()
    {
      return (null);
    }

    public int getPosition()
    {
      return (-1);
    }

    public void setFormula(String formula, LocaleInfo locale)
    {
    }

    public void setHit()
    {
      hit = true;
    }

    public void setName(CharBuffer name)
    {
    }

    public void clearHit()
    {
      hit = false;
    }

    public void setPosition(int p)
    {
    }

    public void setShowDetail(boolean show)
    {
    }

    public void setVisibility(boolean visibility)
    {
    }
  }

  /**
   * Each public call takes the owner's lock with acquireLock() and gives it back with
   * releaseLock(). Changing calls first refuse a deleted field and an owner where isInvalid()
   * holds. They then open undo with PivotUpdateScope.begin before the change and call undo.apply
   * and undo.end after it.
   */
  protected class API implements PivotFieldApi
  {

    public final DF getField()
    {
      return (DF.this);
    }

    /**
     * The item's API is fetched after undo.apply and before undo.end, so it is taken once the
     * change is recorded.
     */
    private PivotItemApi addCalculatedItemInternal(String name, String formula, LocaleInfo locale)
        throws CellException
    {
      // The caller has already rejected a deleted field; this checks the owner and records the add
      // on the root table's undo.
      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      PivotUpdateScope undo =
          PivotUpdateScope.begin(getOwner().getRootTable(), getOwner().getBook());
      ItemRef item = getField().addCalculatedItemImpl(name, formula, locale);
      undo.apply();
      PivotItemApi result = item.getItemAPI();
      undo.end();

      return (result);
    }

    /**
     * This variant passes a fixed argument to getBasicLocaleInfo, while addCalculatedItemLocal
     * uses the no-argument form; the same split separates getFormula from getFormulaLocal and
     * setFormula from setFormulaLocal.
     */
    public PivotItemApi addCalculatedItem(String name, String formula)
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        PivotItemApi result = addCalculatedItemInternal(name, formula,
            getGroup().getBasicLocaleInfo(536870912));

        return (result);
      }
      finally
      {
        releaseLock();
      }
    }

    public PivotItemApi addCalculatedItemLocal(String name, String formula)
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        PivotItemApi result =
            addCalculatedItemInternal(name, formula, getGroup().getBasicLocaleInfo());

        return (result);
      }
      finally
      {
        releaseLock();
      }
    }

    public void applyFieldGroupDef(FieldGroupDefAPI group)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      PivotUpdateScope undo =
          PivotUpdateScope.begin(getOwner().getRootTable(), getOwner().getBook());
      // The argument is cast to GroupingSettings, the type that createFieldGroupDef and
      // getFieldGroupDef return.
      getField().applyFieldGroup((GroupingSettings) group);
      undo.apply();
      undo.end();
      releaseLock();
    }

    public boolean canAddToArea(AreaAPI area)
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // The API area is converted back to a PivotArea, and the field's canAddToArea rules decide.
      boolean result = getField().canAddToArea(PivotArea.fromAPI(area));

      releaseLock();

      return (result);
    }

    public void checkCanAddCalculatedItem()
        throws PivotTableException, PivotRangeException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        if (getOwner().isInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        // In the base class this throws FeatureNotSupportedException; subclasses decide what
        // blocks a new calculated item.
        getField().validateCalculatedItems();
      }
      finally
      {
        releaseLock();
      }
    }

    /**
     * The four checkCanShow methods run only the deleted check and the isInvalid() check;
     * returning normally means both passed.
     */
    public void checkCanShowDateGroupDialog()
        throws PivotRangeException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      releaseLock();
    }

    public void checkCanShowFieldSettings()
        throws PivotRangeException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      releaseLock();
    }

    public void checkCanShowItemFilterDlg()
        throws PivotRangeException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      releaseLock();
    }

    public void checkCanShowNumericGroupDialog()
        throws PivotRangeException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      releaseLock();
    }

    public FieldGroupDefAPI createFieldGroupDef()
        throws PivotRangeException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      // The returned settings can later be passed to applyFieldGroupDef, which casts them back.
      GroupingSettings group = getField().createFieldGroup();
      releaseLock();

      return (group);
    }

    public void deleteCalculatedItem(String name)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      PivotUpdateScope undo =
          PivotUpdateScope.begin(getOwner().getRootTable(), getOwner().getBook());
      getField().removeCalculatedItem(name);
      undo.apply();
      undo.end();
      releaseLock();
    }

    public int getCalculatedItemCount()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      try
      {
        int count = getField().getCalculatedItemCount();
        releaseLock();

        return (count);
      }
      catch (PivotTableException e)
      {
        // A PivotTableException from the field counts as having no calculated items.
        releaseLock();
        return (0);
      }
    }

    public PivotItemApi getCalculatedItem(int index)
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      try
      {
        // A PivotTableException from the field gives a null result instead of propagating.
        PivotItemApi item = getField().getCalculatedItem(index).getItemAPI();

        releaseLock();
        return (item);
      }
      catch (PivotTableException e)
      {
      }

      releaseLock();
      return (null);
    }

    public boolean hasCalculatedItem()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      try
      {
        // A PivotTableException here also gives false.
        boolean result = getField().hasCalculatedItems();
        releaseLock();
        return (result);
      }
      catch (PivotTableException e)
      {
      }
      releaseLock();
      return (false);
    }

    public PivotItems getDataFieldSettings()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // The base field throws FeatureNotSupportedException; data-field subclasses return their
      // settings.
      PivotItems di = getField().getDataFieldSettingsImpl();
      releaseLock();

      return (di);
    }

    public FieldGroupDefAPI getFieldGroupDef()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      GroupingSettings def = getField().getFieldGroup();
      releaseLock();

      return (def);
    }

    /**
     * Shared by getFormula and getFormulaLocal, which differ only in the LocaleInfo they build.
     */
    private String formula(LocaleInfo locale)
    {
      return (getField().getFormula(locale));
    }

    public String getFormula()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      String result = formula(getGroup().getBasicLocaleInfo(536870912));
      releaseLock();

      return (result);
    }

    public String getFormulaLocal()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      String result = formula(getGroup().getBasicLocaleInfo());
      releaseLock();

      return (result);
    }

    public FieldSettings getFieldSettings()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      FieldSettingsData settings = getField().getFieldSettings();
      releaseLock();

      return (settings);
    }

    public PivotItemApi getItem(int index)
        throws com.mirafen.util.OutOfRangeException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        // The bound comes from this API's getItemCount, which returns 0 when the field raises
        // PivotTableException, so every index then throws OutOfRangeException.
        if (index < 0 || index >= getItemCount())
          throw new com.mirafen.util.OutOfRangeException();

        // The index has already been checked against the item count, so getAbstractItem gets only
        // in-range values.
        PivotItemApi result = getField().getAbstractItem(index).getItemAPI();

        return (result);
      }
      finally
      {
        releaseLock();
      }
    }

    public PivotItemApi getItem(String name)
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // The shared scratch buffer is filled while the lock is held.
      scratchName.init(name);

      PivotItem item = getField().findItem(scratchName);

      // A name that findItem does not find gives null, not an exception.
      PivotItemApi result = (item != null) ?
                  item.getItemAPI() :
          null;

      releaseLock();

      return (result);
    }

    public int getItemCount()
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        int result = getField().getItemCount();

        releaseLock();

        return (result);
      }
      catch (PivotTableException e)
      {
      }

      releaseLock();

      return (0);
    }

    public void getLock()
    {
      // Every API method locks through the owner, so all fields of one owner share a single lock.
      getOwner().acquireLock();
    }

    public String getName()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // Calls toString on the field's buffer, which needs the field to have a name.
      String name = getField().getName().toString();
      releaseLock();

      return (name);
    }

    /**
     * Reads the area without taking the lock or checking deletion; getOrientation calls it while
     * already holding the lock.
     */
    public PivotArea getArea()
    {
      return (getField().getArea());
    }

    public PivotRangeSource.EArea getOrientation()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // Starts from type 0 for an unplaced field.
      PivotRangeSource.EArea orientation = PivotRangeSource.EArea.fromType((short) 0);

      PivotArea area = getArea();
      if (area != null)
      {
        // Example: a field in an area of type 2 reports fromType(2); an unplaced field at the
        // beginning reports fromType(4).
        orientation = PivotRangeSource.EArea.fromType(area.getType());
      }
      else if (getField().isAtBeginning())
      {
        orientation = PivotRangeSource.EArea.fromType((short) 4);
      }

      releaseLock();

      return (orientation);
    }

    public int getPosition()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      int at = getField().getPosition();
      releaseLock();

      return (at);
    }

    public String getSourceName()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      String name = getField().getSourceName().toString();
      releaseLock();

      return (name);
    }

    public PivotFieldApi getSummary(int index)
        throws PivotTableException, com.mirafen.util.OutOfRangeException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        // The bound comes from this API's getSummaryCount, which throws for fields without
        // summaries.
        if (index < 0 || index >= getSummaryCount())
          throw new com.mirafen.util.OutOfRangeException();

        PivotFieldApi result = getField().getSummaryField(index).getFieldAPI();

        return (result);
      }
      finally
      {
        releaseLock();
      }
    }

    public int getSummaryCount()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      int count = getField().getSummaryCount();
      releaseLock();

      return (count);
    }

    public CalculatedField getSummaryFieldSettings()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // The base class throws FeatureNotSupportedException here.
      CalculatedField settings = getField().getSummarySettings();
      releaseLock();

      return (settings);
    }

    public void hide()
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        if (getOwner().isInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        // Undo here records the owner itself, while calculated-item, group and formula changes
        // record owner.getRootTable().
        PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
        getField().hideField();
        undo.apply();
        undo.end();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean isCalculated()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      boolean calc = getField().isCalculated();
      releaseLock();

      return (calc);
    }

    public boolean isDataField()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      boolean result = getField().isDataField();
      releaseLock();

      return (result);
    }

    public boolean isDeleted()
    {
      getLock();

      // A deleted field reports true here instead of throwing FieldDeletedException as the other
      // calls do.
      if (getField().isDeleted())
      {
        releaseLock();
        return (true);
      }

      boolean deleted = getField().isDeleted();
      releaseLock();

      return (deleted);
    }

    public boolean isGrouped()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      boolean grouped = getField().isGrouped();
      releaseLock();

      return (grouped);
    }

    public boolean isInner()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      boolean inner = getField().isInner();
      releaseLock();

      return (inner);
    }

    public boolean isNumeric()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      boolean numeric = getField().isNumeric();
      releaseLock();

      return (numeric);
    }

    public boolean isSummary()
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      boolean summary = getField().isSummary();
      releaseLock();

      return (summary);
    }

    public void releaseLock()
    {
      getOwner().releaseLock();
    }

    public void setDataFieldSettings(PivotItems settings)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      // Like hide, this records the owner itself in undo.
      PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
      getField().setDataFieldSettings(settings);
      undo.apply();
      undo.end();
      releaseLock();
    }

    public void setFieldSettings(FieldSettings modelap)
        throws CellException
    {
      getLock();

      // The finally block returns the lock even when the deleted check, the isInvalid() check or
      // the settings change throws.
      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        if (getOwner().isInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
        getField().setFieldSettingsImpl((FieldSettingsData) modelap);
        undo.apply();
        undo.end();
      }
      finally
      {
        releaseLock();
      }
    }

    /**
     * Callers check deletion first; this checks the owner and wraps the formula change in a
     * root-table undo scope.
     */
    private void setFormulaInternal(String formula, LocaleInfo locale)
        throws CellException
    {
      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      PivotUpdateScope undo =
          PivotUpdateScope.begin(getOwner().getRootTable(), getOwner().getBook());
      getField().setFormula(formula, locale);
      undo.apply();
      undo.end();
    }

    public void setFormula(String formula)
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        setFormulaInternal(formula, getGroup().getBasicLocaleInfo(536870912));
      }
      finally
      {
        releaseLock();
      }
    }

    public void setFormulaLocal(String formula)
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        setFormulaInternal(formula, getGroup().getBasicLocaleInfo());

      }
      finally
      {
        releaseLock();
      }
    }

    public void setName(String name)
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        if (getOwner().isInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        // A null name is rejected before any buffer is built.
        if (name == null)
          throw new PivotNameException(PivotNameException.eInvalidFieldName);

        CharBuffer text = new CharBuffer(name);
        // checkName rejects a name already used by another field before setName copies the text
        // in; no PivotUpdateScope is opened around the rename.
        getField().checkName(text);
        getField().setName(text);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setSummaryFieldSettings(CalculatedField settings)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      // The settings are checked before the undo scope opens, so rejected settings leave no scope
      // open.
      getField().checkSummarySettings(settings);

      PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
      getField().setSummarySettings(settings);
      undo.apply();
      undo.end();
      releaseLock();
    }

    public PivotItemApi getPage()
        throws PivotTableException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // The base class throws PivotTableException with eFieldNotInPageArea; page fields override
      // getPageItem.
      PivotItem item = getField().getPageItem();

      PivotItemApi result = (item != null) ?
                  item.getItemAPI() :
          null;

      releaseLock();

      return (result);
    }

    public void setPage(String name)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
      // Selects the page item by name, inside an undo scope on the owner.
      getField().setPage(name);
      undo.apply();
      undo.end();
      releaseLock();
    }

    public void setPage(PivotItemApi interface_)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
      // The API item is converted back to an ItemRef before the field sees it.
      getField().setPageItem(ItemRef.fromAPI(interface_));
      undo.apply();
      undo.end();
      releaseLock();
    }

    public PivotItemApi[] getPageItems()
        throws PivotTableException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // This call sits outside the try block, so its PivotTableException reaches the caller.
      PivotItem.Array items = getField().getPageItems();

      try
      {
        // Any exception while building the API array gives a null result.
        PivotItemApi result[] = ItemRef.toItemApis(items);

        releaseLock();
        return (result);
      }
      catch (Exception e)
      {
        // do nothing exit
      }

      releaseLock();
      return (null);
    }

    public void setPosition(int position)
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new FieldDeletedException();

        if (getOwner().isInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        // undo.apply runs only when setPosition succeeds, while undo.end runs either way through
        // the inner finally.
        PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
        try
        {
          getField().setPosition(position);
          undo.apply();
        }
        finally
        {
          undo.end();
        }
      }
      finally
      {
        releaseLock();
      }
    }

    public void ungroup()
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new FieldDeletedException();

      // An ungrouped field returns at once, before the isInvalid() check, so that case never throws
      // PivotRangeException.
      if (!getField().isGrouped())
      {
        releaseLock();
        return;
      }

      if (getOwner().isInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      PivotUpdateScope undo = PivotUpdateScope.begin(getOwner(), getOwner().getBook());
      // Only a field that reports isGrouped() reaches this call.
      PivotFieldBase group = getField();
      // Uses removeGrouping from the base class on the field behind this API.
      group.removeGrouping();
      undo.apply();
      undo.end();
      releaseLock();
    }

  }
}
