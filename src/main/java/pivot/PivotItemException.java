package pivot;

import com.mirafen.CellException;
import com.mirafen.util.InvalidValueException;

/**
 * Thrown when a pivot item or calculated item is refused.
 */
public class PivotItemException extends InvalidValueException
{
  public static final CellException.EType eGeneric = new CellException.EType(PivotResources.class, 1073741824);

  public PivotItemException(CellException.EType type)
  {
    super(type);
  }
}
