/*
 * Links a ComboPopup to the list selection adjuster's view and controller. init stores all three,
 * and the height, scroll-unit and position getters read from the stored view. These getters work
 * only between init and destroy, because outside that window the view field is null. When the
 * popup is about to be hidden for any reason, the view is cancelled while the adapter's cell group
 * lock is held. setVisible and ensureIndexIsVisible go back to the stored popup.
 */
package app.sheet.ui;

import app.peer.BaseControlAdapter;

import com.mirafen.ss.ListSelectionAdjuster;

import java.awt.Point;

import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

public class PopupAdapter
   extends BaseControlAdapter
   implements PopupMenuListener
{
   ComboPopup popup;

   ListSelectionAdjuster.View cancel;

   ListSelectionAdjuster.Controller destroy;

   public void destroy()
   {
      // After the first call the popup field is null, so a repeated destroy does nothing and the
      // base class is destroyed only once.
      if (this.popup != null)
      {
         ComboPopup popup_ = this.popup;
         // The field is cleared before the popup is taken apart, so later calls into this adapter
         // can tell it has already been detached.
         this.popup = null;
         popup_.removePopupMenuListener(this);
         popup_.removeAll();
         popup_.m_ssPopup = null;
         this.cancel = null;
         this.destroy = null;

         super.destroy();
      }
   }

   public void init(ComboPopup pPopup,
     ListSelectionAdjuster.View pCancel,
     ListSelectionAdjuster.Controller pDestroy)
   {
      // The base class receives the same view and controller that are kept in the fields below.
      super.init(pCancel, pDestroy); // base class

      this.popup = pPopup;
      this.cancel = pCancel;
      this.destroy = pDestroy;
   }

   public int getHeight()
   {
      return cancel.getHeight();
   }

   public int getScrollUnit()
   {
      return cancel.getItemHeight();
   }

   public Point getSelectionPosition()
   {
      return cancel.getSelectionPosition();
   }

   public int getVisibleHeight()
   {
      return cancel.getVisibleHeight();
   }

   public void popupMenuCanceled(PopupMenuEvent ev)
   {
      // nada
   }

   public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
   {
      // The view is cancelled only while the group lock is held. The finally block releases that
      // lock even if cancel throws.
      com.mirafen.util.CellGroup group = this.getGroup();

      group.getLock();
      try
      {
         // After destroy the view is null, so a hide that arrives late does nothing.
         if (this.cancel != null)
            this.cancel.cancel();
      }
      finally
      {
         group.releaseLock();
      }
   }

   public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
   {
      // nada
   }

   public void setVisible(boolean value)
   {
      popup.setVisible(value);
   }

   public void ensureIndexIsVisible(int nIndex)
   {
      popup.ensureIndexIsVisible(nIndex);
   }

   /** A panel of the popup shows its part through a book adapter of its own, as the book's do. */
   public ui.PanelComponent createPanel(com.mirafen.mvc.PanelLayout panel, com.mirafen.mvc.PanelController controller)
   {
      return new com.mirafen.BookAdapter().createPanel(panel, controller);
   }
}
