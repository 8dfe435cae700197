package pivot;

import com.mirafen.CellException;
import com.mirafen.util.InvalidStateException;

/**
 * Thrown when a field can't be moved to the area asked for.
 */
public class PivotMoveException extends InvalidStateException
{
  public static final CellException.EType eCannotMoveDataToPage = new CellException.EType(PivotResources.class, 1073741831);

  public PivotMoveException(CellException.EType type)
  {
    super(type);
  }
}
