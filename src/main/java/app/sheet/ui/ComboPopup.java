/*
 * Builds and shows the drop-down list for a combo cell. The constructor hands a new PopupAdapter
 * to the base class, keeps it, registers this popup as its container and then calls initPopup.
 * initPopup creates the list view and its controller, wires them into the adapter, and sizes a
 * scrolling list panel from the cell's rectangle. It then shows the popup just under the cell,
 * with its right edge aligned to the cell's. The adapter is also added as the popup-menu listener,
 * so hiding the popup cancels the list view.
 */
package app.sheet.ui;

import app.peer.BaseControlAdapter;

import com.mirafen.PopupListPanel;
import com.mirafen.ss.ComboCell;
import com.mirafen.ss.ListSelectionAdjuster;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Point;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JScrollPane;

public class ComboPopup extends PopupBase
{
   protected transient PopupAdapter popupAdapter;

   public ListSelectionAdjuster m_ssPopup;

   protected void initPopup(ComboCell.View comboView)
   {
      // The view is built around popupAdapter, so the constructor must assign that field before
      // calling this method.
      this.listView = new ListSelectionAdjuster.View(comboView, popupAdapter);
      ListSelectionAdjuster.Controller ctrl = new ListSelectionAdjuster.Controller(this.listView);
      this.listView.setController(ctrl);

      // The adapter's getters used below all read the view stored here, so this call must come
      // before any of them.
      this.popupAdapter.init(this, (ListSelectionAdjuster.View) this.listView, ctrl);
      this.m_ssPopup = new ListSelectionAdjuster((ListSelectionAdjuster.View) this.listView, ctrl);

      // Starting one pixel above the cell's bottom edge makes the popup overlap that edge.
      int y = comboView.m_fcv.getRC().bottom - 1;

      int nMinHeight = Math.max(popupAdapter.getHeight(), 13);

      // The popup is at least as wide as the cell and is right-aligned to it. For example, a cell
      // spanning 100 to 180 with a model minimum of 120 gives a width of 120 and x = 60, so the
      // popup grows to the left.
      int nWidth = Math.max(comboView.getComboBoxModel().getMinWidth(), comboView.m_fcv.getRC().right
        - comboView.m_fcv.getRC().left);

      int x = comboView.m_fcv.getRC().right - nWidth;

      // Two pixels are taken off for the one-pixel line border set below on each side.
      nWidth -= 2;

      PopupListPanel list = new PopupListPanel(popupAdapter, popupAdapter.getScrollUnit());

      list.setPreferredSize(new Dimension(nWidth, nMinHeight));

      scrollPane = new JScrollPane(list, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,
        JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

      scrollPane.setPreferredSize(new Dimension(nWidth, popupAdapter.getVisibleHeight()));

      scrollPane.setBorder(BorderFactory.createEmptyBorder());
      scrollPane.getViewport().setViewPosition(popupAdapter.getSelectionPosition());

      this.add(scrollPane);

      addPopupMenuListener(popupAdapter);

      Container parent = ((BaseControlAdapter) comboView.m_fcv.getClientAdapter()).getContainer();

      this.setBorder(BorderFactory.createLineBorder(new Color(popupAdapter.getPalette()
        .getRGB(4))));

      PopupAdapter.getJDKAdapter().setFocusable(this, false);
      PopupAdapter.getJDKAdapter().setFocusable(((JComponent) parent).getRootPane(), false);

      show(parent, x, y);
   }

   public void ensureIndexIsVisible(int nIndex)
   {
      // Rows are taken as 13 pixels high, with index 1 at the top. Index 5 therefore scrolls to y
      // = 52.
      Point position = new Point(0, (nIndex - 1) * 13);
      scrollPane.getViewport().setViewPosition(position);
   }

   private JScrollPane scrollPane;

   public ComboPopup(ComboCell.View comboView)
   {
      // The base constructor keeps the adapter as this.adapter, which the cast on the next line
      // relies on.
      super(new PopupAdapter());

      this.popupAdapter = (PopupAdapter) this.adapter;

      popupAdapter.setContainer(this);

      initPopup(comboView);
   }
}
