package pivot;

public interface AreaAPI
{

}
