package app.formula;

public class FunctionCriterion
{
}
