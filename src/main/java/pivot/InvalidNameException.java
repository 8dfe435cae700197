/*
 * Defines three duplicate-name error types, each pairing PivotResources with a code, which
 * ItemRef.checkName and other name checks throw to say whether a field, item or pivot range name
 * clashed.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.TypedCellException;

/**
 * Thrown when a field, item or pivot range name is already taken.
 */
public class InvalidNameException extends TypedCellException
{
  public static final CellException.EType eDuplicateFieldName = new CellException.EType(PivotResources.class, 1073741834);
  public static final CellException.EType eDuplicateItemName = new CellException.EType(PivotResources.class, 1073741835);
  public static final CellException.EType eDuplicatePivotRangeName = new CellException.EType(PivotResources.class, 1073741843);

  public InvalidNameException(CellException.EType type)
  {
    super(type);
  }
}
