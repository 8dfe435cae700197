package pivot;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.Copyable;

/**
 * A calculated field of a pivot cache: a field with no source column, whose values its formula
 * computes from the other fields.
 */
public class DataItemFormula extends CacheField
{
    private Formula.Field formulaField;

    protected DataItemFormula(PivotCache owner)
    {
        super(owner);
    }

    public Copyable sharedNewInstance(ComputeContext context)
    {
        return new DataItemFormula((PivotCache) getOwner().getDstCopy(com.mirafen.util.StrategyCopyContext.of(context)));
    }

    public void sharedCopy(CopySource source, ComputeContext context)
    {
        DataItemFormula src = (DataItemFormula) source;
        formulaField = src.formulaField != null ? (Formula.Field) src.formulaField.getDstCopy(context) : null;
        super.sharedCopy(source, context);
    }

    public boolean isFormulaField()
    {
        return true;
    }

    public Formula.Field getFormulaField()
    {
        return formulaField;
    }

    public void setFormulaField(Formula.Field formulaField)
    {
        this.formulaField = formulaField;
    }
}
