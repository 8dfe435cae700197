package pivot;

public class FieldItems extends PivotField4
{
  FieldItems(PivotRangeImpl r, CacheField f){ super(r);} 
}
