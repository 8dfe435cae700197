package pivot;

public class AxisFields extends PivotArea
{

}
