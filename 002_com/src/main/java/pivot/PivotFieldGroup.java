package pivot;

import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;
import com.mirafen.util.CopySource;

public class PivotFieldGroup extends Calculated
{
    private final CacheValue.Array children = new CacheValue.Array();
    
    protected PivotFieldGroup( CharBuffer key )
    {
         super( key );           
    }
    
    @Override
    public Copyable sharedNewInstance( ComputeContext context )
    {
        return new PivotFieldGroup( getBuffer() );
    }
    
    @Override
    public void sharedCopy(CopySource copySource, ComputeContext context)
    {
        PivotFieldGroup copyme=(PivotFieldGroup)copySource;
        
        super.sharedCopy( copySource, context );

        children.shallowCopy( copyme.children, context );                      
    }    
    
    protected int getChildCount()
    {
        return children.getSize();
    }
    
    protected CacheValue getChild( int i )
    {
        return children.get( i );
    }
    
    protected void addChild( CacheValue child )
    {
        children.add( child );
    }      
}
