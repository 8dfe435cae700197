package pivot;

public interface PivotIterator
{

}
