package pivot;

import com.mirafen.CellException;
import com.mirafen.util.InvalidStateException;

/**
 * Thrown when a pivot range record of a workbook file can't be read.
 */
public class PivotReadException extends InvalidStateException
{
  public static final CellException.EType eIllegalPivot = new CellException.EType(PivotResources.class, 1073741832);

  public PivotReadException()
  {
    this(eIllegalPivot);
  }

  public PivotReadException(CellException.EType type)
  {
    super(type);
  }
}
