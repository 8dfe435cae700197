/*
 * Gives access to a field, its pivot range and area.
 */
package pivot;

public abstract interface PivotAreaSource
{
  public abstract PivotFieldApi getField();

  public abstract PivotRangeSource getPivotRange();

  public abstract AreaAPI getArea();
}
