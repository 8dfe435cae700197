package app.formula;

/**
 * A name the parser could not resolve, kept with the sheet it was given for so that the formula
 * can be written back as entered.
 */
public class ErrorName
{
    public final ParserContext context;
    public String name;
    public int sheetIndex = -1;

    public ErrorName(ParserContext context)
    {
        this.context = context;
    }
}
