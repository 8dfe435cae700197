package pivot;

public interface DecisionListener
{

}
