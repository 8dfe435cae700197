package I;

import app.formula.BookReference;
import app.formula.Token;
import com.mirafen.ss.Formula;

/**
 * A parsed formula as the workbook reader names it: the formulas the engine's parser makes are
 * of this class, so a reader can cast what the engine's parse returns.
 */
public class ParsedFormula extends BookReference
{
    public ParsedFormula(Token firstToken)
    {
        super(firstToken);
    }

    protected Formula newCopy()
    {
        return new ParsedFormula(null);
    }
}
