/*
 * Defines pivot error types, each a CellException.EType bound to the pivot.PivotResources class
 * and a numeric code. The first constant loads that class into pivotResourcesClass, and the later
 * ones reuse it.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.FormatHolder;

/**
 * Error types for pivot table operations.
 * */
public class PivotErrors extends FormatHolder {
	public PivotErrors() { super(); }
	public PivotErrors(CellException.EType eFormatString) { super(eFormatString); }


	static Class loadClassOrNull(String pClassName)
	{
		try
		{
			// On a missing class this prints the stack trace and returns null.
			return Class.forName(pClassName);
		}
		catch (ClassNotFoundException e)
		{
			e.printStackTrace();
			return null;
		}
	}
	static Class loadClass(String pClassName)
	{
		try 
		{
			return Class.forName(pClassName);
		}
		catch (java.lang.ClassNotFoundException ex)
		{
			// A missing class is rethrown as NoClassDefFoundError, keeping the original exception
			// as its cause.
			throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
		}
	}

	static Class pivotResourcesClass;

	/**
	 * Static initializers run in textual order, so only this constant sees pivotResourcesClass as
	 * null and loads it.
	 */
	public static final CellException.EType eFieldUsedMultipleTimes = new CellException.EType(pivotResourcesClass == null ? (pivotResourcesClass = loadClass("pivot.PivotResources")) : pivotResourcesClass, 1073741865);
	public static final CellException.EType eCannotUseCustomSubtotals = new CellException.EType(pivotResourcesClass == null ? (pivotResourcesClass = loadClass("pivot.PivotResources")) : pivotResourcesClass, 1073741864);
	public static final CellException.EType eCannotUseAlternateBifStorage = new CellException.EType(pivotResourcesClass == null ? (pivotResourcesClass = loadClass("pivot.PivotResources")) : pivotResourcesClass, 1);

}
