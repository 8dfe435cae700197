package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.FormulaParseException;

/**
 * Each error type takes its message from PivotResources under its numeric key, so constants with
 * the same key would share a message.
 */
public class PivotException extends FormulaParseException {
    public PivotException(CellException.EType type) {
        super(type);
    }

    public static final CellException.EType eTwiceEnteredFieldsAndCalcItems = new CellException.EType(PivotResources.class, 1073741850);

    public static final CellException.EType eNoCustomTotalsAndCalcItems = new CellException.EType(PivotResources.class, 1073741848);
    /**
     * Thrown by PivotSummary.setSubtotalType when calculated items exist.
     */
    public static final CellException.EType eNoComplexSummariesAndCalcItems = new CellException.EType(PivotResources.class,
            1073741849);

    public static final CellException.EType eInvalidF1DataSource = new CellException.EType(PivotResources.class, 1073741853);

    public static final CellException.EType ePageWrapCountInvalid = new CellException.EType(PivotResources.class, 1073741842);
    public static final CellException.EType eInvalidSourceReference = new CellException.EType(PivotResources.class, 1073741873);

}
