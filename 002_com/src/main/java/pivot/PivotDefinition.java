package pivot;

public class PivotDefinition implements Definition
{

}
