package com.mirafen.ss;

import com.mirafen.RangeRef;
import com.mirafen.mvc.ClipboardAdapter;
import com.mirafen.mvc.DataFlavors;
import com.mirafen.mvc.TextClipboardData;

/**
 * The cells that SpreadsheetModel copies or cuts, put on the clipboard as tabbed text, and the
 * clipboard text that it pastes into a view's selection.
 */
class ClipboardData extends TextClipboardData {

   private static final long serialVersionUID = 1L;

   ClipboardData() {
   }

   /**
    * Takes the text of the view's first selected area, values and formulas as displayed; a
    * pending recalculation runs first, as for SpreadsheetModel.getTabbedText.
    */
   void copy(SSView view) {
      view.getBook().checkRecalc();
      TAreaConst area = view.getSelection().getAreaConst(0);
      setText(view.getSheet().getClipText(area.getRow1(), area.getCol1(), area.getRow2(), area.getCol2(), false));
   }

   /** A cut leaves the same text as a copy; the caller takes the cells away afterwards. */
   void cut(SSView view) {
      copy(view);
   }

   /** Reads the text into the view's sheet from the first selected area's top left cell. */
   static void paste(SSView view, String text) {
      Sheet sheet = view.getSheet();
      TAreaConst area = view.getSelection().getAreaConst(0);
      sheet.setClipText(text, new RangeRef(area.getRow1(), area.getCol1(), sheet), false, true);
   }

   /** True when the clipboard holds text. */
   static boolean hasText(SSView view) {
      ClipboardAdapter clipboard = view.getAdapter().getClipboardAdapter();
      return clipboard != null && clipboard.isDataFlavorSupported(DataFlavors.eStringFlavor);
   }

   static boolean canEditPaste(SSView view) {
      return hasText(view);
   }
}
