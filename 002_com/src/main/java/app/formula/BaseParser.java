package app.formula;

public class BaseParser
{
}
