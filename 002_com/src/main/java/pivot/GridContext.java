package pivot;

public class GridContext
{

}
