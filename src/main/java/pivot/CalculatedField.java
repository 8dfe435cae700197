/*
 * Declares the settings of a pivot data field whose values can be shown relative to a base field
 * and base item, on top of the name and number format from FieldSettings. The calculation kinds
 * are ECalculationType constants numbered 0 to 8. s_calculations lists them in that numeric order,
 * so the constant at position n has value n. Base fields and base items are read by index up to
 * their counts, or chosen by name through the setters.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.ErrorTypeBase;
import com.mirafen.util.InvalidArgumentException;

public interface CalculatedField extends FieldSettings
{
  /**
   * Whether the current calculation takes a base field; in DataField this is true only for
   * difference from, percent of, percent difference from and running total in.
   */
  public boolean allowBaseFields();
  public boolean allowBaseItems();
  
  public String getCurrentBaseField();
  public String getCurrentBaseItem();
 
  /**
   * Valid indexes run from 0 to getBaseFieldCount() minus one; DataField throws
   * InvalidArgumentException for any other.
   */
  public String getBaseField(int index) throws InvalidArgumentException, CellException;
  public String getBaseItem(int index) throws InvalidArgumentException, CellException;
 
  public ECalculationType getCalculation();
  public EFunctionType getFunction();

  public int getBaseFieldCount();
  public int getBaseItemCount();
  
  public void setCurrentBaseField(String name);
  public void setCurrentBaseItem(String name) throws PivotItemException, CellException;
  
  public void setCalculation(ECalculationType calculation) throws InvalidArgumentException, CellException;
  public void setFunction(EFunctionType functionType) throws InvalidArgumentException, CellException;
  


  public final static class ECalculationType extends ErrorTypeBase
  {
    protected ECalculationType(short value)  { super(value); }

    public static final ECalculationType eNormal               = new ECalculationType((short)0);
    public static final ECalculationType eDifferenceFrom       = new ECalculationType((short)1);
    public static final ECalculationType ePercentOf            = new ECalculationType((short)2);
    public static final ECalculationType ePercentDifferenceFrom= new ECalculationType((short)3);
    public static final ECalculationType eRunningTotalIn       = new ECalculationType((short)4);
    public static final ECalculationType ePercentOfRow         = new ECalculationType((short)5);
    public static final ECalculationType ePercentOfColumn      = new ECalculationType((short)6);
    public static final ECalculationType ePercentOfTotal       = new ECalculationType((short)7);
    public static final ECalculationType eIndex                = new ECalculationType((short)8);
  }


  final static ECalculationType[] s_calculations = 
  {
    ECalculationType.eNormal,
    ECalculationType.eDifferenceFrom,
    ECalculationType.ePercentOf,
    ECalculationType.ePercentDifferenceFrom,
    ECalculationType.eRunningTotalIn,
    ECalculationType.ePercentOfRow,
    ECalculationType.ePercentOfColumn,
    ECalculationType.ePercentOfTotal,
    ECalculationType.eIndex,
  };
}
