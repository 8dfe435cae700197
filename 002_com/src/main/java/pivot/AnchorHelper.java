package pivot;

public class AnchorHelper
{
  AnchorHelper(PivotRangeImpl r){}
}
