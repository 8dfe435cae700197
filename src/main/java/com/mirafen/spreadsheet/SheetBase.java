/*
 * Abstract undoable base for sheet elements: subclasses supply a serial number and a selection
 * reset, and a single shared array strategy is exposed statically.
 */
package com.mirafen.spreadsheet;

import com.mirafen.util.CopyableElement;
import com.mirafen.util.UndoContext;
import com.mirafen.util.UndoableElement;

public abstract class SheetBase
   extends UndoableElement
{
   /**
    * Hands the parent and undo context to the undoable base unchanged.
    */
   SheetBase(SheetBase parent,UndoContext image)
   {
      super(parent,image);
   }
   SheetBase()
   {
   }
   abstract int getSerialNumber();
   abstract void resetSelection();

   public static class ArrayStrategy extends CopyableElement.ArrayStrategy
   {
   }
   public final static ArrayStrategy       s_arrayStrategy    = new ArrayStrategy();
}
