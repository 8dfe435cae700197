package pivot;

import com.mirafen.CellException;
import com.mirafen.util.TypedCellException;

/**
 * Thrown when the source reference of a pivot cache is not valid.
 */
public class InvalidSourceException extends TypedCellException
{
  public static final CellException.EType eInvalidSourceReference = new CellException.EType(PivotResources.class, 1073741873);

  public InvalidSourceException()
  {
    this(eInvalidSourceReference);
  }

  public InvalidSourceException(CellException.EType type)
  {
    super(type);
  }
}
