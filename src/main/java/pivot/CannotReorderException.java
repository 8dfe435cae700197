package pivot;

import com.mirafen.CellException;
import com.mirafen.util.TypedCellException;

/**
 * Thrown when an item can't be moved to another position.
 */
public class CannotReorderException extends TypedCellException
{
  public static final CellException.EType eCannotReorder = new CellException.EType(PivotResources.class, 1073741858);

  public CannotReorderException()
  {
    this(eCannotReorder);
  }

  public CannotReorderException(CellException.EType type)
  {
    super(type);
  }
}
