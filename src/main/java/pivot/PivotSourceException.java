/*
 * Pivot source error type that adds one constant for a failed external query, bound to the
 * resource class loaded by name.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.spreadsheet.SourceErrors;

public class PivotSourceException extends SourceErrors
{
  /**
   * Caches the resource class after the first lookup in the initializer below.
   */
  static Class class$com$mirafen$ss$pivot$Resources;
  public static final CellException.EType eExternalQueryFailed = new CellException.EType(class$com$mirafen$ss$pivot$Resources == null ? (class$com$mirafen$ss$pivot$Resources = class$("pivot.PivotResources")) : class$com$mirafen$ss$pivot$Resources, 0x4000001E);

  public PivotSourceException(CellException.EType type)
  {
    super(type);
  }

  /**
   * A ClassNotFoundException is rethrown as a NoClassDefFoundError, with the original exception
   * kept as its cause.
   */
  static Class class$(String string)
  {
    try
    {
      return Class.forName(string);
    }
    catch (ClassNotFoundException e)
    {
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
    }
  }

}
