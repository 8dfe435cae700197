package pivot;

public abstract class PivotArea
{

}
