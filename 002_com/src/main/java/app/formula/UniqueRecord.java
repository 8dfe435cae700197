package app.formula;

public class UniqueRecord
{
}
