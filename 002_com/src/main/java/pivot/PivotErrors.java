/*
 * Holds the error types for pivot operations. The static block builds three CellException.EType
 * constants, each from PivotResources with code 1, and this CodedException subclass can carry one
 * of them.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.CodedException;

public class PivotErrors extends CodedException {
    public static final CellException.EType eFieldUsedMultipleTimes;
    public static final CellException.EType eCannotUseCustomSubtotals;
    public static final CellException.EType eCannotUseAlternateBifStorage;

    public PivotErrors() {
    }

    public PivotErrors(CellException.EType type) {
        super(type);
    }

    static {
        eFieldUsedMultipleTimes = new CellException.EType(PivotResources.class, 1);
        eCannotUseCustomSubtotals = new CellException.EType(PivotResources.class, 1);
        eCannotUseAlternateBifStorage = new CellException.EType(PivotResources.class, 1);
    }
}
