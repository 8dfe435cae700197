package pivot;

public class DataFieldArea extends PivotArea
{
  public class DataField extends PivotSummary { DataField(PivotRangeImpl r){ super(null);} }
}
