package O;

import com.mirafen.CellException;
import com.mirafen.ss.Book;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.ss.Sheet;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.HF;
import com.mirafen.util.ValueFormat;
import com.mirafen.util.ZZ;

public abstract class DF extends com.mirafen.util.VF implements A_2 {

  private static final String sClassName = "O.DF";
  static Class dfClass;
  private final BJ owner;
  private transient API fieldApi;
  private U_2 area;
  private boolean deleted = false;
  private boolean atBeginning;
  private int hitMask;
  private com.mirafen.ss.LJ shape;
  private final NullItem nullItem = new NullItem();
  private final CharBuffer scratchName;
  private CharBuffer name;
  
  DF(BJ owner, CharBuffer name) {
    this(owner);
    this.name = name;
  }

  DF(BJ owner) {
    this.owner = owner;
    area = null;
    atBeginning = false;
    name = null;
    shape = null;
    scratchName = new CharBuffer();
  }

  /**
   * The name gets its own buffer, so later renames do not touch the source. The area is looked up
   * by type on this copy's owner, never taken from the source. The shape is copied only for undo
   * or a whole-book copy; a single-field copy leaves this field's shape as it is.
   */
  public void sharedCopy(com.mirafen.util.W_2 parent, com.mirafen.util.JI copyController) {

    DF src = (DF) parent;
    com.mirafen.ss.ID controller = (com.mirafen.ss.ID) copyController;
    boolean undo = copyController.isUndo();
    boolean justTheField = !undo && !controller.isCopyEntireBook();

    name = src.name != null ? new CharBuffer(src.name) : null;

    atBeginning = src.atBeginning;
    super.sharedCopy(parent, copyController);

    U_2 inArea = src.getArea();
    area =
        inArea != null ? this.getOwner().getArea(inArea.getType()) : null;

    if (undo || !justTheField) {
      shape = (com.mirafen.ss.LJ) com.mirafen.util.BC.getDstCopy(src.shape,
          copyController);
    }
  }

  public boolean isDeleted() {
    return (deleted);
  }

  /**
   * Besides setting the flag, the owner is notified through B(). Every API call checks this flag
   * before doing anything else.
   */
  public void setDeleted() {
    deleted = true;
    owner.B();
  }

  protected abstract void initialize();

  protected final BJ getOwner() {
    return owner;
  }

  protected final Book getBook() {
    return owner.getBook();
  }

  public final com.mirafen.util.IC getGroup() {
    return getOwner().F();
  }

  protected ValueFormat getValueFormat() {
    return null;
  }

  protected ValueFormat getValueFormat(boolean atCurrentCell) {
    return null;
  }

  protected K_2 getNullItem() {
    return nullItem;
  }

  abstract void onCreate();

  abstract void onRemove();

  abstract boolean isValid();

  public final void setHit(int hitMask) {
    this.hitMask = hitMask;
  }

  /**
   * Sets one bit per index. Java masks the shift count to its low five bits, so index 32 sets bit
   * 0 again.
   */
  public final void setHit(short index) {
    this.hitMask |= 1 << index;
  }

  /**
   * Sets only the low 16 bits, so isHit(index) stays false for indexes 16 to 31.
   */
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
    return ((hitMask & (1 << index)) != 0);
  }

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

  protected U_2 getArea() {
    return (area);
  }

  protected void setArea(U_2 inArea) {
    area = inArea;
  }

  /**
   * A summary field at the beginning gets its position from the owner's q(). Otherwise it is the
   * index in its area, and an unplaced field reports 0, the same as the first slot.
   */
  public int getPosition() {
    if (isSummary() && isAtBeginning()) {
      US field = (US) this;
      return (getOwner().q().I(field));
    }

    return ((getArea() != null) ?
            getArea().C(this) : 0);
  }

  /**
   * Moving back needs a position above 0, and moving forward needs one below count-1. An empty
   * area or a field with no area can never move.
   */
  protected boolean canMove(NJ.EMoveType moveType) {
    U_2 fieldArea = getArea();

    if (fieldArea == null)
      return (false);

    int fieldCount = fieldArea.G();
    int at = getPosition();

    switch (moveType) {
      case eToPrevious:
      case eToBeginning:
        if (at > 0)
          return (true);
        break;

      case eToNext:
      case eToEnd:
        if (at < (fieldCount - 1))
          return (true);
        break;
    }

    return (false);
  }

  /**
   * The shape is added to the sheet's drawing before the field stores it. The anchor is marked so
   * it does not move.
   */
  protected void addShape(Sheet sheet, int x, int y, int col, int row, boolean add)
      throws CellException {
    // create shape and attach to the field
    ClientAnchorImpl anchor;
    anchor = new ClientAnchorImpl();
    anchor.set(x, y, col, row);
    anchor.m_bDontMove = true;

    com.mirafen.ss.LJ shape = new com.mirafen.ss.LJ(sheet, anchor, add);
    shape.setUsedByFilter(true);

    com.mirafen.ss.LJ.Model model = (com.mirafen.ss.LJ.Model) shape.getModel();
    model.setType(2);
    model.getHandler().setType((short) 1);

    sheet.getDrawingImpl().addShape(shape);

    setShape(shape);
  }

  /**
   * Deletes the shape only if it is not already deleted. The reference is cleared in every case,
   * even when there was no shape.
   */
  protected void removeShape() throws CellException {
    if (shape != null) {
      if (!shape.isDeleted())
        shape.deleteNoCheck();
    }
    shape = null;
  }

  protected void setShape(com.mirafen.ss.LJ newShape)
      throws CellException {

    // Passing null deletes the current shape rather than only dropping the reference.
    if (newShape == null) {
      removeShape();
    } else {
      shape = newShape;
    }
  }

  protected com.mirafen.ss.LJ getShape() {
    return (shape);
  }

  protected boolean isSummary() {
    return false;
  }

  protected boolean isDataField() {
    return false;
  }

  protected boolean isCalculated() {
    return false;
  }

  protected boolean isNumeric() {
    return true;
  }

  public CharBuffer getName() {
    return name;

  }

  /**
   * The first call copies into a new buffer. Later calls overwrite the existing buffer in place,
   * so a buffer obtained from getName() shows the new text.
   */
  public void setName(CharBuffer name) {
    if (this.name == null) {
      this.name = new CharBuffer(name);
    } else {
      this.name.init(name);
    }
  }

  /**
   * A match on this same field is allowed, so a field can keep its own name. Only another field
   * with the name throws.
   */
  public void checkName(CharBuffer name) throws OC {
    DF check = getOwner().A(name);
    if (check != null && check != this) {
      throw new OC(OC.eDuplicateFieldName);
    }

  }

  protected void reset() throws CellException {
  }

  protected void dispose() {
  }

  protected abstract void attach(BJ owner);

  protected boolean isGroupable() {
    return false;
  }

  protected abstract boolean canBeRowArea();

  protected abstract boolean canBeColumnArea();

  protected abstract boolean canBeDataArea();

  protected abstract boolean canBeUnplaced();

  /**
   * With no area the answer is canBeUnplaced(). Types 1, 2 and 3 ask the matching canBe method,
   * and any other type is accepted.
   */
  protected boolean canAddToArea(U_2 area) {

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
   * Moving forward bumps the target by one, then any target outside 0..count-1 becomes -1. Example
   * with 4 fields: from 1 to 3 the target becomes 4, which is out of range, so -1 is passed on,
   * the same value moveToLast uses.
   */
  public void setPosition(int position) throws CellException {
    int at = getPosition();

    if (at == position)
      return;

    // if we are moving forward then let there be one extra one inserted.
    if (at < position)
      position++;

    U_2 area;

    // A summary field can be reordered only while it is at the beginning, and then it moves within
    // the owner's m() area rather than its own area.
    if (isSummary()) {
      if (!isAtBeginning())
        throw new MS(MS.eCannotReorder);

      area = getOwner().m();

    } else {
      area = getArea();
    }

    if (area == null)
      throw new MS(MS.eCannotReorder);

    int fieldCount = area.G();

    if (position < 0 || position >= fieldCount)
      position = -1;

    // move the field to the area.
    area.I(area, this, position);

    // The owner is notified only after area.I has placed the field.
    getOwner().Z();
  }

  protected void moveToFirst() throws CellException {
    setPosition(0);
  }

  protected void moveToLast() throws CellException {
    setPosition(-1);
  }

  /**
   * On the last field the target is count, which becomes count+1 and then -1, so the field stays
   * at the end.
   */
  protected void moveToNext() throws CellException {
    setPosition(getPosition() + 1);
  }

  /**
   * On the first field the target is -1, which passes through unchanged.
   */
  protected void moveToPrevious() throws CellException {
    setPosition(getPosition() - 1);
  }

  /**
   * The feature methods below throw HF here, and subclasses that support a feature override them.
   */
  protected TJ getDataFieldSettingsImpl() {
    throw new HF();
  }

  protected void setDataFieldSettings(TJ newInterface)
      throws JC {
    throw new HF();
  }

  protected US getSummaryField(int index) {
    throw new HF();
  }

  protected int getSummaryCount() {
    throw new HF();
  }

  protected WS getSummarySettings() {
    throw new HF();
  }

  protected void checkSummarySettings(WS settings)
      throws JC {
    throw new HF();
  }

  protected void setSummarySettings(WS settings)
      throws CellException {
    throw new HF();

  }

  protected SD addCalculatedItemImpl(String name, String formula, com.mirafen.util.A_2 locale)
      throws CellException {
    throw new HF();
  }

  protected void applyFieldGroup(YC group)
      throws CellException {
    throw new HF();

  }

  protected void validateCalculatedItems() throws JC {
    throw new HF();
  }

  protected YC createFieldGroup() {
    throw new HF();
  }

  protected YC getFieldGroup() {
    throw new HF();
  }

  protected void removeCalculatedItem(String name) throws CellException {
    throw new HF();
  }

  protected int getCalculatedItemCount() throws JC {
    throw new HF();
  }

  protected SD getCalculatedItem(int index)
      throws JC {
    throw new HF();
  }

  protected String getFormula(com.mirafen.util.A_2 locale) {
    throw new HF();
  }

  protected boolean hasCalculatedItems() throws JC {
    return false;
  }

  protected void setFormula(String formula, com.mirafen.util.A_2 locale)
      throws CellException {
    throw new HF();
  }

  protected LB getFieldSettings() {
    throw new HF();
  }

  protected void setFieldSettingsImpl(LB settings)
      throws CellException {
    throw new HF();
  }

  public K_2 getAbstractItem(int index) {
    throw new HF();
  }

  protected K_2 findItem(CharBuffer name) {
    throw new HF();
  }

  protected abstract int indexOfItem(K_2 abstractItem);

  protected int getItemCount() throws JC {
    throw new HF();
  }

  /**
   * A summary field at the beginning has no area of its own, so the owner's m() area is used. With
   * no area the call does nothing and the owner is not notified.
   */
  protected void hideField() throws CellException {
    BJ table = getOwner();
    U_2 area = getArea();
    if (isSummary() && area == null && isAtBeginning()) {
      area = table.m();
    }

    if (area != null) {
      area.Z(this);
      table.Z();
    }
  }

  protected boolean isGrouped() {
    return false;
  }

  /**
   * The page methods throw JC with eFieldNotInPageArea here; fields in the page area override
   * them.
   */
  protected K_2 getPageItem() throws JC {
    throw new JC(JC.eFieldNotInPageArea);
  }

  protected void setPage(String name) throws JC {
    throw new JC(JC.eFieldNotInPageArea);
  }

  protected void setPageItem(SD page) throws JC {
    throw new JC(JC.eFieldNotInPageArea);
  }

  protected K_2.Array getPageItems() throws JC {
    throw new JC(JC.eFieldNotInPageArea);
  }

  /**
   * Only areas of type 1 and 2 can have an inner field. It is the one whose position equals the
   * area's A().
   */
  protected boolean isInner() {

    U_2 area = getArea();
    if (area == null ||
        (area.getType() != 1 &&
            area.getType() != 2)) {
      return false;
    }

    return (getPosition() == area.A());
  }

  protected CharBuffer getSourceName() {
    throw new HF();
  }

  /**
   * Created on first use and kept for later calls. It is transient, so after deserialization it is
   * created again.
   */
  public RC getFieldAPI() {
    if (fieldApi == null)
      fieldApi = new API();

    return (fieldApi);
  }

  public static DF fromAPI(RC field) {
    return (field.getField());
  }

  /**
   * Returns null after printing the trace when the class cannot be found.
   */
  static Class classForName(String method) {
    try {
      return (Class.forName(method));
    } catch (ClassNotFoundException e) {
      e.printStackTrace();
    }

    return (null);
  }

  public int getIndex() {
    return (getLegacyNewIndex());
  }

  public String getNameText() {
    CharBuffer name = getNameBuffer();
    return (name != null ?
            name.toString() : null);
  }

  private CharBuffer getNameBuffer() {
    return name;
  }

  /**
   * Axis 0 changes nothing. Axis 8 only sets the beginning flag and keeps the current area. Any
   * value other than 0, 1, 2, 4 or 8 raises AssertionError.
   */
  public void setAxis(int axis) {
    if (axis == 1)
      setArea(getOwner().h());
    else if (axis == 2)
      setArea(getOwner().k());
    else if (axis == 4)
      setArea(getOwner().l());
    else if (axis == 8)
      setAtBeginning(true);
    else if (axis != 0) {
      throw new AssertionError();
    }
  }

  public static class Array extends com.mirafen.util.SC
  {
    private DF items[];
    
    protected com.mirafen.util.AB sharedNewInstance(com.mirafen.util.JI copyController)
    {
      return (new Array());
    }
    protected void setObjects(Object objects[])
    {
      super.setObjects(objects);

      items = (DF[]) objects;
    }

    protected DF get(int index)
    {
      return (items[index]);
    }

    /**
     * Searches from the end, so when two fields share a name the higher index is returned. Returns
     * -1 when none matches.
     */
    protected int indexOf(CharBuffer name)
    {
      for (int f = getSize(); --f >= 0;)
      {
        DF field = get(f);
        if (field.getName().compare(field.getGroup(), name, true) == 0)
        {
          return (f);
        }
      }
      return (-1);
    }

    /**
     * The class is cached in a static field after the first lookup. A null result is not cached,
     * so the next construction looks it up again.
     */
    public Array()
    {
      super(dfClass != null ? dfClass :
        (dfClass = classForName(DF.sClassName)));
    }
  }

  /**
   * Placeholder item for this field. It keeps only a hit flag, reports position -1 and no name,
   * and ignores every setter.
   */
  private class NullItem extends com.mirafen.util.VF implements K_2
  {
    private boolean hit;
    
    public com.mirafen.util.AB sharedNewInstance(com.mirafen.util.JI copyController)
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

    public String getFormula(com.mirafen.util.A_2 locale)
    {
      return (null);
    }

    public com.mirafen.util.IC getGroup()
    {
      return (null);
    }

    public BD getItemAPI()
    {
      return (null);
    }

    public int getPosition()
    {
      return (-1);
    }

    public void setFormula(String formula, com.mirafen.util.A_2 locale)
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
   * Each public call takes the owner's lock with S() and gives it back with A(). Changing calls
   * first refuse a deleted field and an owner where PI() holds. They then open undo with BA.I
   * before the change and call undo.I and undo.Z after it.
   */
  protected class API implements RC
  {

    public final DF getField()
    {
      return (DF.this);
    }

    /**
     * The item's API is fetched after undo.I and before undo.Z, so it is taken once the change is
     * recorded.
     */
    private BD addCalculatedItemInternal(String name, String formula, com.mirafen.util.A_2 locale)
        throws CellException
    {
      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner().J(), getOwner().getBook());
      SD item = getField().addCalculatedItemImpl(name, formula, locale);
      undo.I();
      BD result = item.getItemAPI();
      undo.Z();

      return (result);
    }

    public BD addCalculatedItem(String name, String formula)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      BD result = addCalculatedItemInternal(name, formula,
          getGroup().getBasicLocaleInfo(536870912));
      releaseLock();

      return (result);
    }

    public BD addCalculatedItemLocal(String name, String formula)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      BD result = addCalculatedItemInternal(name, formula, getGroup().getBasicLocaleInfo());
      releaseLock();

      return (result);
    }

    public void applyFieldGroupDef(XC group)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner().J(), getOwner().getBook());
      getField().applyFieldGroup((YC) group);
      undo.I();
      undo.Z();
      releaseLock();
    }

    public boolean canAddToArea(P_2 area)
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean result = getField().canAddToArea(U_2.fromAPI(area));

      releaseLock();

      return (result);
    }

    public void checkCanAddCalculatedItem()
        throws JC, CD
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      getField().validateCalculatedItems();

      releaseLock();
    }

    public void checkCanShowDateGroupDialog()
        throws CD
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      releaseLock();
    }

    public void checkCanShowFieldSettings()
        throws CD
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      releaseLock();
    }

    public void checkCanShowItemFilterDlg()
        throws CD
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      releaseLock();
    }

    public void checkCanShowNumericGroupDialog()
        throws CD
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      releaseLock();
    }

    public XC createFieldGroupDef()
        throws CD
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      YC group = getField().createFieldGroup();
      releaseLock();

      return (group);
    }

    public void deleteCalculatedItem(String name)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner().J(), getOwner().getBook());
      getField().removeCalculatedItem(name);
      undo.I();
      undo.Z();
      releaseLock();
    }

    public int getCalculatedItemCount()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      try
      {
        int count = getField().getCalculatedItemCount();
        releaseLock();

        return (count);
      }
      catch (JC e)
      {
        // A JC from the field counts as having no calculated items.
        releaseLock();
        return (0);
      }
    }

    public BD getCalculatedItem(int index)
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      try
      {
        BD item = getField().getCalculatedItem(index).getItemAPI();

        releaseLock();
        return (item);
      }
      catch (JC e)
      {
      }

      releaseLock();
      return (null);
    }

    public boolean hasCalculatedItem()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      try
      {
        boolean result = getField().hasCalculatedItems();
        releaseLock();
        return (result);
      }
      catch (JC e)
      {
      }
      releaseLock();
      return (false);
    }

    public TJ getDataFieldSettings()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      TJ di = getField().getDataFieldSettingsImpl();
      releaseLock();

      return (di);
    }

    public XC getFieldGroupDef()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      YC def = getField().getFieldGroup();
      releaseLock();

      return (def);
    }

    private String formula(com.mirafen.util.A_2 locale)
    {
      return (getField().getFormula(locale));
    }

    public String getFormula()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      String result = formula(getGroup().getBasicLocaleInfo(536870912));
      releaseLock();

      return (result);
    }

    public String getFormulaLocal()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      String result = formula(getGroup().getBasicLocaleInfo());
      releaseLock();

      return (result);
    }

    public KB getFieldSettings()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      LB settings = getField().getFieldSettings();
      releaseLock();

      return (settings);
    }

    public BD getItem(int index)
        throws com.mirafen.util.MC
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      // The bound comes from this API's getItemCount, which returns 0 when the field raises JC, so
      // every index then throws MC.
      if (index < 0 || index >= getItemCount())
        throw new com.mirafen.util.MC();

      BD result = getField().getAbstractItem(index).getItemAPI();

      releaseLock();

      return (result);
    }

    public BD getItem(String name)
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      // The scratch buffer is shared by every call on this field, so it is filled only while the
      // lock is held.
      scratchName.init(name);

      K_2 item = getField().findItem(scratchName);

      BD result = (item != null) ?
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
          throw new ZZ();

        int result = getField().getItemCount();

        releaseLock();

        return (result);
      }
      catch (JC e)
      {
      }

      releaseLock();

      return (0);
    }

    public void getLock()
    {
      getOwner().S();
    }

    public String getName()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      String name = getField().getName().toString();
      releaseLock();

      return (name);
    }

    /**
     * The only accessor here that takes no lock and does no deleted check.
     */
    public U_2 getArea()
    {
      return (getField().getArea());
    }

    public TF.EArea getOrientation()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      // Starts at type 0. It uses the area's type when there is one, and 4 for an unplaced field
      // at the beginning.
      TF.EArea orientation = TF.EArea.I((short) 0);

      U_2 area = getArea();
      if (area != null)
      {
        orientation = TF.EArea.I(area.getType());
      }
      else if (getField().isAtBeginning())
      {
        orientation = TF.EArea.I((short) 4);
      }

      releaseLock();

      return (orientation);
    }

    public int getPosition()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      int at = getField().getPosition();
      releaseLock();

      return (at);
    }

    public String getSourceName()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      String name = getField().getSourceName().toString();
      releaseLock();

      return (name);
    }

    public RC getSummary(int index)
        throws JC, com.mirafen.util.MC
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (index < 0 || index >= getItemCount())
        throw new com.mirafen.util.MC();

      RC result = getField().getSummaryField(index).getFieldAPI();
      releaseLock();

      return (result);
    }

    public int getSummaryCount()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      int count = getField().getSummaryCount();
      releaseLock();

      return (count);
    }

    public WS getSummaryFieldSettings()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      WS settings = getField().getSummarySettings();
      releaseLock();

      return (settings);
    }

    public void hide()
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      // Undo here records the owner itself, while calculated-item, group and formula changes
      // record owner.J().
      BA undo = BA.I(getOwner(), getOwner().getBook());
      getField().hideField();
      undo.I();
      undo.Z();
      releaseLock();
    }

    public boolean isCalculated()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean calc = getField().isCalculated();
      releaseLock();

      return (calc);
    }

    public boolean isDataField()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean result = getField().isDataField();
      releaseLock();

      return (result);
    }

    public boolean isDeleted()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean deleted = getField().isDeleted();
      releaseLock();

      return (deleted);
    }

    public boolean isGrouped()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean grouped = getField().isGrouped();
      releaseLock();

      return (grouped);
    }

    public boolean isInner()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean inner = getField().isInner();
      releaseLock();

      return (inner);
    }

    public boolean isNumeric()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean numeric = getField().isNumeric();
      releaseLock();

      return (numeric);
    }

    public boolean isSummary()
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      boolean summary = getField().isSummary();
      releaseLock();

      return (summary);
    }

    public void releaseLock()
    {
      getOwner().A();
    }

    public void setDataFieldSettings(TJ settings)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner(), getOwner().getBook());
      getField().setDataFieldSettings(settings);
      undo.I();
      undo.Z();
      releaseLock();
    }

    public void setFieldSettings(KB modelap)
        throws CellException
    {
      getLock();

      // The finally block returns the lock even when the deleted check, the PI() check or the
      // settings change throws.
      try
      {
        if (getField().isDeleted())
          throw new ZZ();

        if (getOwner().PI())
          throw new CD(CD.eInvalidPivotRange);

        BA undo = BA.I(getOwner(), getOwner().getBook());
        getField().setFieldSettingsImpl((LB) modelap);
        undo.I();
        undo.Z();
      }
      finally
      {
        releaseLock();
      }
    }

    private void setFormulaInternal(String formula, com.mirafen.util.A_2 locale)
        throws CellException
    {
      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner().J(), getOwner().getBook());
      getField().setFormula(formula, locale);
      undo.I();
      undo.Z();
    }

    public void setFormula(String formula)
        throws CellException
    {
      getLock();

      try
      {
        if (getField().isDeleted())
          throw new ZZ();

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
          throw new ZZ();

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

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      // A null name is refused before any buffer is built. checkName runs before setName, so a
      // duplicate leaves the old name in place.
      if (name == null)
        throw new ZD(ZD.eInvalidFieldName);

      CharBuffer text = new CharBuffer(name);
      getField().checkName(text);
      getField().setName(text);

      releaseLock();
    }

    public void setSummaryFieldSettings(WS settings)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      // Settings are checked before undo opens, so a rejected value records nothing.
      getField().checkSummarySettings(settings);

      BA undo = BA.I(getOwner(), getOwner().getBook());
      getField().setSummarySettings(settings);
      undo.I();
      undo.Z();
      releaseLock();
    }

    public BD getPage()
        throws JC
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      K_2 item = getField().getPageItem();

      BD result = (item != null) ?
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
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner(), getOwner().getBook());
      getField().setPage(name);
      undo.I();
      undo.Z();
      releaseLock();
    }

    public void setPage(BD interface_)
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner(), getOwner().getBook());
      getField().setPageItem(SD.fromAPI(interface_));
      undo.I();
      undo.Z();
      releaseLock();
    }

    public BD[] getPageItems()
        throws JC
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      K_2.Array items = getField().getPageItems();

      // A failed conversion of the page items returns null instead of throwing.
      try
      {
        BD result[] = SD.I(items);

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

      if (getField().isDeleted())
        throw new ZZ();

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner(), getOwner().getBook());
      getField().setPosition(position);
      undo.I();
      undo.Z();
      releaseLock();
    }

    public void ungroup()
        throws CellException
    {
      getLock();

      if (getField().isDeleted())
        throw new ZZ();

      // An ungrouped field returns at once, before the PI() check, so that case never throws CD.
      if (!getField().isGrouped())
      {
        releaseLock();
        return;
      }

      if (getOwner().PI())
        throw new CD(CD.eInvalidPivotRange);

      BA undo = BA.I(getOwner(), getOwner().getBook());
      // Only a field that reports isGrouped() reaches this cast.
      JB group = (JB) getField();
      group.GI();
      undo.I();
      undo.Z();
      releaseLock();
    }

  }
}
