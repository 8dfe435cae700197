package pivot;

public class BodyArea extends PivotArea
{

}
