package app.formula;

public class TokenStream
{
}
