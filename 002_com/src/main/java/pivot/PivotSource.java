package pivot;

/**
 * Links a pivot source to its field, range and area.
 */
public interface PivotSource
{
	public PivotField2 getField();
	public PivotRangeSource getPivotRange();
	public AreaAPI getArea();
}
