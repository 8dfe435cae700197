/*
 * Declares the name and number format shared by pivot field settings, together with the summary
 * functions a data field can use and the subtotal modes. EFunctionType constants have values 0 to
 * 10, and s_functions lists them in that order, so s_functions[v] is the constant with value v.
 * DataField uses this to map a summary's stored code to a function.
 */
package pivot;

import com.mirafen.CellException;
import com.mirafen.util.ErrorTypeBase;
import com.mirafen.util.NumberFormatInfo;

public interface FieldSettings
{
  public String getName();
  public NumberFormatInfo getNumberFormat();
  /**
   * DataField throws PivotNameException for a null or empty name.
   */
  public void setName(String string) throws PivotNameException, CellException;
  public void setNumberFormat(NumberFormatInfo numberFormat) throws PivotItemException, CellException;

 
  public final static class EFunctionType extends ErrorTypeBase
  {
    protected EFunctionType(short value)  { super(value); }

    public static final EFunctionType eSum      = new EFunctionType((short)0);
    public static final EFunctionType eCount    = new EFunctionType((short)1);
    public static final EFunctionType eAverage  = new EFunctionType((short)2);
    public static final EFunctionType eMax      = new EFunctionType((short)3);
    public static final EFunctionType eMin      = new EFunctionType((short)4);
    public static final EFunctionType eProduct  = new EFunctionType((short)5);
    public static final EFunctionType eCountNums= new EFunctionType((short)6);
    public static final EFunctionType eStdDev   = new EFunctionType((short)7);
    public static final EFunctionType eStdDevp  = new EFunctionType((short)8);
    public static final EFunctionType eVar      = new EFunctionType((short)9);
    public static final EFunctionType eVarp     = new EFunctionType((short)10);
  }

  
  
  /**
   * DataField.functionOf indexes this array by a stored subtotal code, so reordering it would
   * change which function each code reads as.
   */
  final static EFunctionType[] s_functions = 
  {
    EFunctionType.eSum    ,
    EFunctionType.eCount  ,
    EFunctionType.eAverage,
    EFunctionType.eMax    ,
    EFunctionType.eMin    ,
    EFunctionType.eProduct,
    EFunctionType.eCountNums,
    EFunctionType.eStdDev,
    EFunctionType.eStdDevp,
    EFunctionType.eVar,
    EFunctionType.eVarp,
  };

  /**
   * Which subtotals a field shows: none, the automatic one, or the functions chosen for it.
   */
  public final static class ESubtotalType extends ErrorTypeBase
  {
    protected ESubtotalType(short value)  { super(value); }

    public static final ESubtotalType eNone      = new ESubtotalType((short)0);
    public static final ESubtotalType eAutomatic = new ESubtotalType((short)1);
    public static final ESubtotalType eCustom    = new ESubtotalType((short)2);
  }
}
