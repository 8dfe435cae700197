package app.formula;

public class FieldSettings
{
}
