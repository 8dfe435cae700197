package pivot;

public class FieldArea
{

}
