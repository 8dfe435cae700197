package pivot;

import com.mirafen.CellException;
import com.mirafen.util.InvalidStateException;

/**
 * Thrown when a pivot operation is not possible in the table's current state.
 */
public class PivotStateException extends InvalidStateException
{
  public PivotStateException()
  {
    this(eGeneric);
  }

  public PivotStateException(CellException.EType type)
  {
    super(type);
  }
}
