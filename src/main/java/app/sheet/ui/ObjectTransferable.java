/*
 * Wraps one clipboard object with a single data flavor for AWT transfer. The flavor list, the
 * support test and the data lookup all rest on the same completeness check, so they always agree
 * on what is on offer.
 */
package app.sheet.ui;

import com.mirafen.mvc.ClipboardData;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;

/**
 * Offers exactly one flavor. When the object or the flavor is null it offers none, and
 * getTransferData throws UnsupportedFlavorException.
 */
public class ObjectTransferable
   implements Transferable, ClipboardOwner
{
   private ClipboardData transferObject;

   private DataFlavor dataFlavor;

   ObjectTransferable(ClipboardData pObject, DataFlavor pFlavor)
   {
      this.transferObject = pObject;
      this.dataFlavor = pFlavor;
   }

   private boolean isIncomplete()
   {
      return (dataFlavor == null) || (transferObject == null);
   }

   public Object getTransferData(DataFlavor flavor) throws IOException,
     UnsupportedFlavorException
   {
      // Even when complete, any requested flavor that does not equal the stored one is rejected.
      if (isIncomplete() || flavor.equals(dataFlavor) == false)
         throw new UnsupportedFlavorException(flavor);

      return transferObject;
   }

   public DataFlavor[] getTransferDataFlavors()
   {
      DataFlavor[] result = null;
      // A new array is built on each call, so changing it leaves the stored flavor untouched.
      if (isIncomplete())
         result = new DataFlavor[0];
      else
      {
         result = new DataFlavor[1];
         result[0] = dataFlavor;
      }
      return result;
   }

   /*
    * (non-Javadoc)
    * @see java.awt.datatransfer.Transferable#isDataFlavorSupported(java.awt.datatransfer.DataFlavor)
    */
   public boolean isDataFlavorSupported(DataFlavor flavor)
   {
      // This is the same test that getTransferData uses, so it returns true exactly when that call
      // would return the object.
      return isIncomplete() || flavor.equals(dataFlavor) == false ? false : true;
   }

   /**
    * Losing clipboard ownership needs no action here.
    */
   public void lostOwnership(Clipboard clipboard, Transferable contents)
   {
   }
}
