package com.mirafen.ss;

import com.mirafen.BookAdapter;
import com.mirafen.CellException;
import com.mirafen.View;
import com.mirafen.ViewPrinter;

import java.awt.print.PrinterJob;

/**
 * Prints the sheets of a view for SpreadsheetModel.filePrint: it shows the printer dialog when
 * asked and hands the pages to the view's ViewPrinter.
 */
class SheetPrintJob {

   private final PrinterJob printerJob;
   private final ViewPrinter printer;

   SheetPrintJob(SSView view, boolean preview, PrinterJob pj) {
      // Without a job of the caller's, the default printer job is used.
      printerJob = pj != null ? pj : PrinterJob.getPrinterJob();
      // The view's adapter is hosted by the component View that owns this book.
      View owner = (View) ((BookAdapter) view.getAdapter()).getContainer();
      printer = new ViewPrinter(owner, preview, printerJob);
   }

   void filePrint(boolean showDialog) throws CellException {
      // A cancelled dialog prints nothing.
      if (showDialog && !printerJob.printDialog()) {
         return;
      }
      printer.filePrint(null);
   }
}
