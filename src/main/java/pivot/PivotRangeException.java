/*
 * Signals an invalid pivot range state, with one error type resolved against PivotResources in the
 * same way as the name exceptions.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.InvalidStateException;

public class PivotRangeException extends InvalidStateException
{
  static Class pivotResourcesClass;

  public static final CellException.EType eInvalidPivotRange = new CellException.EType(
    pivotResourcesClass != null ? pivotResourcesClass : (pivotResourcesClass = classForName("pivot.PivotResources")),
    1073741866);

  public PivotRangeException()
  {
    // The no-argument form uses the inherited eGeneric type.
    this(eGeneric);
  }
  
  public PivotRangeException(CellException.EType type)
  {
    super(type);
  }

  static Class classForName(String className)
  {
    try
    {
      return Class.forName(className);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
