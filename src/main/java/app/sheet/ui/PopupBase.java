package app.sheet.ui;

import app.peer.BaseControlAdapter;

import com.mirafen.mvc.BaseView;

import javax.swing.JPopupMenu;

/**
 * A popup window that shows a view of its own (the list of a combo box) through its adapter.
 */
public class PopupBase extends JPopupMenu
{
   public static final long serialVersionUID = 1L;

   /** The adapter that paints the popup's view and hands it the popup's events. */
   protected transient BaseControlAdapter adapter;

   /** The view that the popup shows. */
   protected transient BaseView listView;

   public PopupBase(BaseControlAdapter adapter)
   {
      this.adapter = adapter;
   }
}
