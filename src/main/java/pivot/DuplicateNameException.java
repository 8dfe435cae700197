package pivot;

import com.mirafen.CellException;
import com.mirafen.util.TypedCellException;

/**
 * Thrown when a calculated field or item takes a name that is already used.
 */
public class DuplicateNameException extends TypedCellException
{
  public static final CellException.EType eCalcName = new CellException.EType(PivotResources.class, 1073741846);

  public DuplicateNameException(CellException.EType type)
  {
    super(type);
  }
}
