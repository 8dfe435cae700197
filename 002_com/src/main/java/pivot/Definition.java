package pivot;

public interface Definition
{

}
