/*
 * Signals a bad item, field or pivot range name; each kind is an error type tied to PivotResources
 * and a resource id.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.InvalidValueException;

public class PivotNameException extends InvalidValueException
{
  static Class pivotResourcesClass;

  /**
   * Static initializers run in textual order: the first loads PivotResources and caches it in
   * pivotResourcesClass, and the later ones reuse the cached class.
   */
  public static final CellException.EType eInvalidItemName = new CellException.EType(
    pivotResourcesClass != null ? pivotResourcesClass : (pivotResourcesClass = classForName("pivot.PivotResources")), 
    1073741837);

  public static final CellException.EType eInvalidFieldName= new CellException.EType(
    pivotResourcesClass != null ? pivotResourcesClass : (pivotResourcesClass = classForName("pivot.PivotResources")), 
    1073741836);

  public static final CellException.EType eInvalidPivotRangeName = new CellException.EType(
    pivotResourcesClass != null ? pivotResourcesClass : (pivotResourcesClass = classForName("pivot.PivotResources")), 
    1073741844);

  public PivotNameException(CellException.EType type)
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
      // A missing class becomes a NoClassDefFoundError that carries the original exception as its
      // cause.
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }
  

}
