/*
 * Declares seven error types for refused pivot field operations, each tied to PivotResources by
 * its numeric id, and an exception that carries one of them up through CopyPasteException.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.ss.CopyPasteException;

public class PivotFieldException extends CopyPasteException
{
	/**
	 * Each type pairs PivotResources with a numeric id, and ids must stay distinct.
	 */
	public static final CellException.EType
		
		eNoMultipleFields = new CellException.EType(
				PivotResources.class,
				1073741851),
				
		eFieldRequired = new CellException.EType(
				PivotResources.class,
				1073741852),
		
		eCannotGroup = new CellException.EType(
				PivotResources.class,
				1073741855),
				
		eCannotUngroup = new CellException.EType(
				PivotResources.class,
				1073741856),
				
		eCannotShowHideDetail = new CellException.EType(
				PivotResources.class,
				1073741857),
				
		eCannotReorder = new CellException.EType(
				PivotResources.class,
				1073741858),
				
		eCannotHide = new CellException.EType(
				PivotResources.class,
				1073741859);

	/**
	 * Any CellException.EType is accepted and passed unchanged to the superclass, so callers are
	 * not limited to the constants above.
	 */
	public PivotFieldException(CellException.EType type) {
		super(type);
	}
}
