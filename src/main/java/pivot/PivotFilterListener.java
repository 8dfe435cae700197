package pivot;

import com.mirafen.drawing.ShapeBase;
import com.mirafen.paint.IntRect;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.CopyAction;
import com.mirafen.ss.SelectionListener;

/**
 *  Fires a pivot range filter UI event when the filter combo box is shown.
 *
 */
public class PivotFilterListener implements com.mirafen.ss.PopupSelectionListener
{  
	final PivotFieldApi owner;
	final ComboCell.View  view;
	final IntRect      lBtnDownRect = new IntRect();
        
    public PivotFilterListener( PivotFieldApi owner, ComboCell.View view )
    {
        this.owner = owner;
        this.view  = view; 
    }
    
    private boolean isFilterAllowed()
    {
       return view.m_comboBox.m_sheet.isAllowed( 8192 );        
    }
    
    public void onCancel()
    {
 
    }
    
    public void onSelection()
    {
 
    }
    
    /**
     * The filter's list is shown by the host, through the UI event of onShow; no popup of this
     * listener's own is ever open.
     */
    public com.mirafen.ss.ListSelectionAdjuster getPopup()
    {
        return null;
    }

    public void onShow( int itemWidth, int lbHeight )
    {   
        
       if ( isFilterAllowed() )
       {
           view.m_bDown = false;
           
           if ( view.m_fcv.getAdapter().wantsUIEvents() )
           {
       		ShapeBase.Adapter adapter = view.m_fcv.getAdapter();       		
    		if ( adapter.wantsUIEvents() )
    		{
				lBtnDownRect.set( 0, 0, view.m_fcv.getRC().getWidth(), view.m_fcv.getRC().getHeight());
    			PivotEventBase evt = new PivotEventBase( view.m_fcv.getController(), 
    					                     CopyAction.eActionLBtnDown, 
    					                     CopyAction.eContextPivotRangeFilter, 
    					                     itemWidth, 
    					                     lbHeight, 
    					                     lBtnDownRect );
    			evt.setPivotRange( owner );
    			adapter.fireUIEvent( evt );
    		}           	
           }          
       }  
       else
           view.onCancel();              
    }

}
