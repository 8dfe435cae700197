package pivot;

/**
 * Links a pivot source to its field, range and area.
 */
public interface PivotSource
{
	public PivotFieldApi getField();
	public PivotRangeSource getPivotRange();
	public AreaAPI getArea();

	/**
	 * The kind of data a pivot cache is built from: a list on a sheet or external data.
	 */
	public static final class EType
	{
		public static final EType eList = new EType((short) 0);
		public static final EType eSXExternalData = new EType((short) 3);

		private final short value;

		private EType(short value)
		{
			this.value = value;
		}

		public short getValue()
		{
			return value;
		}
	}
}
