/*
 * Defines the operations of one pivot item, a typed array of items, and an API base class that
 * reaches an item from outside. Each API accessor takes the lock of the item's pivot range,
 * delegates to the item that getItem supplies, and releases the lock in a finally block. Each API
 * setter also refuses when the range's cache is invalid. It then makes its change inside a
 * PivotUpdateScope, which is begun on the range and its book, then applied, then ended. Subclasses
 * supply the group, the item and the range.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CellGroup;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.ListElement;
import com.mirafen.util.LocaleInfo;
import com.mirafen.util.ObjectArray;
import com.mirafen.util.ShapeException;

public interface PivotItem extends ListElement
{
  /**
   * Throws InvalidNameException for a name that is not accepted; API.setName calls it before
   * setName, so a refused name never reaches setName.
   */
  public abstract void checkName(CharBuffer name)
    throws InvalidNameException;

  public abstract CharBuffer getName();

  public abstract boolean isCalculated();

  public abstract boolean isHit();

  public abstract boolean isNullItem();

  public abstract boolean isShowingDetail();

  public abstract boolean isSummary();

  public abstract boolean isVisible();

  public abstract String getFormula(LocaleInfo localeInfo);

  public abstract CellGroup getGroup();

  public abstract int getPosition();

  public abstract CharBuffer getSourceName();

  public abstract void setFormula(String formula, LocaleInfo localeInfo)
    throws PivotTableException, InvalidNameException, CellException;

  public abstract void setName(CharBuffer name)
    throws CellException;

  /**
   * Sets the mark that isHit reports; clearHit removes it.
   */
  public abstract void setHit();

  public abstract void clearHit();

  public abstract void setPosition(int position)
    throws ShapeException, PivotTableException, CannotReorderException, CellException;

  public abstract void setShowDetail(boolean showDetail);

  public abstract void setVisibility(boolean visible);

  public abstract PivotItemApi getItemAPI();

  /**
   * The position the item takes in its table, and the mark that it is used; every item keeps
   * them through its copy base.
   */
  public abstract int getLegacyNewIndex();

  public abstract void setUsedIndexFlag();

  /**
   * An ObjectArray of pivot items that allows duplicates. It keeps a typed view of its storage so
   * that lookups need no cast.
   */
  public static class Array extends ObjectArray
  {
    private PivotItem[] items;

    @Override
    protected Copyable createInstance(ComputeContext context)
    {
      return new Array();
    }

    @Override
    protected void setObjects(Object[] objects)
    {
      super.setObjects(objects);

      // Keeps a second, typed reference to the same array given to the base. The cast succeeds
      // only when objects really is a PivotItem[].
      this.items = ((PivotItem[])objects);
    }

    @Override
    public boolean allowDups()
    {
      return true;
    }

    protected PivotItem itemAt(int i)
    {
      return this.items[i];
    }

    /**
     * The item at i, under the name the selection hook uses.
     */
    public PivotItem get(int i)
    {
      return itemAt(i);
    }

    public Array()
    {
      super(PivotItem.class);
    }
  }

  /**
   * Each public getter follows the same pattern: lock, delegate, unlock in finally. The lock is
   * therefore released even when the item throws.
   */
  public static abstract class API extends ArrayUtil
    implements PivotItemApi
  {
    final CharBuffer nameBuffer = new CharBuffer();

    protected abstract CellGroup getGroup();

    protected abstract PivotItem getItem();

    protected abstract PivotRangeImpl getPivotRange();

    private String formulaFor(LocaleInfo localeInfo)
    {
      return getItem().getFormula(localeInfo);
    }

    /**
     * getFormula and getFormulaLocal differ only in the locale info they pass. This one uses
     * getBasicLocaleInfo with the argument 536870912; getFormulaLocal uses the no-argument call.
     */
    public String getFormula()
    {
      getLock();
      try
      {
        return formulaFor(getGroup().getBasicLocaleInfo(536870912));
      }
      finally
      {
        releaseLock();
      }
    }

    public String getFormulaLocal()
    {
      getLock();
      try
      {
        return formulaFor(getGroup().getBasicLocaleInfo());
      }
      finally
      {
        releaseLock();
      }
    }

    /**
     * The lock belongs to the pivot range, so every API object that returns the same range shares
     * it.
     */
    public void getLock()
    {
      getPivotRange().acquireLock();
    }

    public String getName()
    {
      getLock();
      try
      {
        return getItem().getName().toString();
      }
      finally
      {
        releaseLock();
      }
    }

    public String getSourceName()
    {
      getLock();
      try
      {
        return getItem().getSourceName().toString();
      }
      finally
      {
        releaseLock();
      }
    }

    public int getPosition()
    {
      getLock();
      try
      {
        return getItem().getPosition();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean isCalculated()
    {
      getLock();
      try
      {
        return getItem().isCalculated();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean isShowingDetail()
    {
      getLock();
      try
      {
        return getItem().isShowingDetail();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean isSummary()
    {
      getLock();
      try
      {
        return getItem().isSummary();
      }
      finally
      {
        releaseLock();
      }
    }

    public boolean isVisible()
    {
      getLock();
      try
      {
        return getItem().isVisible();
      }
      finally
      {
        releaseLock();
      }
    }

    public void releaseLock()
    {
      getPivotRange().releaseLock();
    }

    /**
     * Sets the formula; callers must already hold the lock. If the cache is invalid, it throws
     * before any scope is opened. If setFormula throws, the exception leaves before apply and end
     * run.
     */
    private void checkName(String formula, LocaleInfo localeInfo)
      throws PivotTableException, InvalidNameException, PivotRangeException, CellException
    {
      if (getPivotRange().cacheInvalid())
        throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

      // The scope is begun before the item changes and applied afterwards, so the range sees the
      // change as one update.
      PivotUpdateScope scope = PivotUpdateScope.begin(getPivotRange(), getPivotRange().getBook());

      getItem().setFormula(formula, localeInfo);

      scope.apply();
      scope.end();
    }

    public void setFormula(String formula)
      throws CellException
    {
      getLock();
      try
      {
        checkName(formula, getGroup().getBasicLocaleInfo(536870912));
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
        checkName(formula, getGroup().getBasicLocaleInfo());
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
        if (getPivotRange().cacheInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        // A null name is rejected before any buffer is built. Otherwise the name is copied into a
        // CharBuffer, and checkName and setName both receive that same buffer.
        if (name == null)
          throw new PivotNameException(PivotNameException.eInvalidItemName);

        CharBuffer buffer = new CharBuffer(name);

        getItem().checkName(buffer);
        getItem().setName(buffer);
      }
      finally
      {
        releaseLock();
      }
    }

    public void setPosition(int position)
      throws ShapeException, PivotRangeException, PivotTableException, CannotReorderException, CellException
    {
      getLock();
      try
      {
        if (getPivotRange().cacheInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        // getPosition takes and releases the lock again while it is already held, so this path
        // needs the range lock to allow nested acquisition. Moving an item from position 3 to
        // position 3 returns here without opening a scope.
        if (getPosition() == position)
          return;

        PivotUpdateScope scope = PivotUpdateScope.begin(getPivotRange(), getPivotRange().getBook());

        getItem().setPosition(position);

        scope.apply();
        scope.end();
      }
      finally
      {
        releaseLock();
      }
    }

    /**
     * Same pattern as setVisibility: check the cache, begin a scope, change the item, then apply
     * and end the scope.
     */
    public void setShowDetail(boolean showDetail)
      throws CellException
    {
      getLock();
      try
      {
        if (getPivotRange().cacheInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        PivotUpdateScope scope = PivotUpdateScope.begin(getPivotRange(), getPivotRange().getBook());

        getItem().setShowDetail(showDetail);

        scope.apply();
        scope.end();
      }
      finally
      {
        releaseLock();
      }
    }

    public void setVisibility(boolean visible)
      throws CellException
    {
      getLock();
      try
      {
        if (getPivotRange().cacheInvalid())
          throw new PivotRangeException(PivotRangeException.eInvalidPivotRange);

        PivotUpdateScope scope = PivotUpdateScope.begin(getPivotRange(), getPivotRange().getBook());

        getItem().setVisibility(visible);

        scope.apply();
        scope.end();
      }
      finally
      {
        releaseLock();
      }
    }
  }
}
