/*
 * Reacts to a pivot filter dropdown opening on a sheet. When the sheet grants the needed
 * permission, onShow sends a left-button-down event in the pivot range filter context to the
 * view's adapter. The event carries the mouse position, the view's bounds and the pivot table.
 * Without the permission it cancels the dropdown, and the cancel and selection callbacks do
 * nothing.
 */
package pivot;

import com.mirafen.drawing.ShapeBase;
import com.mirafen.paint.RegionRect;
import com.mirafen.ss.ComboCell;
import com.mirafen.spreadsheet.SelectionCallback;
import com.mirafen.ss.CopyAction;

public class PivotViewListener implements SelectionCallback
{
  //--------------------------------------------------------------------------------------------------------------------
  public PivotViewListener(PivotFieldApi table, ComboCell.View view)
  {
    m_pivotTable = table;
    m_listView = view;
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  private boolean isFilterAllowed()
  {
    return m_listView.m_comboBox.m_sheet.isAllowed(8192);
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  public void onCancel()
  {
  }

 
  //--------------------------------------------------------------------------
  public void onSelection()
  {
  }


  //--------------------------------------------------------------------------
  public void onShow(int nMouseX, int nMouseY)
  {
    if (isFilterAllowed() == false)
    {
      // Without filter permission the dropdown is closed and no event is sent.
      m_listView.onCancel();
      return;
    }
    
    m_listView.m_bDown = false;
    
    if (m_listView.m_fcv.getAdapter().wantsUIEvents())
    {
      ShapeBase.Adapter adapter = m_listView.m_fcv.getAdapter();
      if (adapter.wantsUIEvents())
      {
        // m_bounds is reused for every event and reset to the view's current width and height,
        // with its origin at 0, 0.
        m_bounds.set(0, 0, m_listView.m_fcv.getRC().getWidth(), m_listView.m_fcv.getRC().getHeight());
        
        PivotEventBase uiEvent = new PivotEventBase(
          m_listView.m_fcv.getController(), 
          CopyAction.eActionLBtnDown, 
          CopyAction.eContextPivotRangeFilter, nMouseX, nMouseY, m_bounds);
        
        uiEvent.setPivotRange(m_pivotTable);
        adapter.fireUIEvent(uiEvent);
      }
    }
  }
  
  
  //--------------------------------------------------------------------------------------------------------------------
  final PivotFieldApi m_pivotTable;
  final ComboCell.View m_listView;
  final RegionRect m_bounds = new RegionRect();
}
