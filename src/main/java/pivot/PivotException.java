/*
 * Defines the error types that pivot-table exceptions carry. Most are built here from
 * PivotResources and a numeric key, and the rest reuse types defined by the field and copy-paste
 * exception classes, so callers can reach them all through PivotException. The constructor only
 * hands the chosen type to the base exception.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.CopyPasteException;
import com.mirafen.ss.FormulaParseException;
import com.mirafen.ss.UiResources;

/**
 * Each error type takes its message from PivotResources under its numeric key, so constants with
 * the same key would share a message.
 */
public class PivotException extends FormulaParseException {
    /**
     * Any EType is accepted, not only the constants declared below, and nothing here checks which
     * class defined it.
     */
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

    // The field and selection errors that the selection hook throws under this name.
    public static final CellException.EType eNoMultipleFields = PivotFieldException.eNoMultipleFields;
    public static final CellException.EType eFieldRequired = PivotFieldException.eFieldRequired;
    public static final CellException.EType eCannotGroup = PivotFieldException.eCannotGroup;
    public static final CellException.EType eCannotUngroup = PivotFieldException.eCannotUngroup;
    public static final CellException.EType eCannotShowHideDetail = PivotFieldException.eCannotShowHideDetail;
    public static final CellException.EType eCannotReorder = PivotFieldException.eCannotReorder;
    public static final CellException.EType eCannotHide = PivotFieldException.eCannotHide;
    /**
     * This reuses the copy-paste error type as is, so its resource class and key are whatever
     * CopyPasteException built it with.
     */
    public static final CellException.EType eOnlyOneArea = CopyPasteException.eOnlyOneArea;
    /**
     * Unlike the other types built here, this one takes its message from UiResources and passes an
     * extra short argument to the EType constructor.
     */
    public static final CellException.EType eNoMultipleSheets = new CellException.EType(UiResources.class, 1073741840, (short) 35);

}
