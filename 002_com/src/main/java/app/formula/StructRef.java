package app.formula;

public class StructRef
{
}
