package pivot;

import com.mirafen.CellException;
import com.mirafen.util.PasteException;

/**
 * An exception specifically thrown for pivot range issues.
 *
 */
public class PivotRangeException extends PasteException
{
	/**
	 * The pivot range is not valid.
	 */                              
	public final static CellException.EType eInvalidPivotRange    = new CellException.EType( PivotResources.class, 1073741866 );
	
	public PivotRangeException()
	{
	    this( eGeneric );
	}
	
	public PivotRangeException( CellException.EType etype )
	{
	    super( etype );
	}	
}
