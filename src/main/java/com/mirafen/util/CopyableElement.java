/*
 * Marks persistable, copyable elements and supplies, through the public static s_arrayStrategy
 * field, the strategy an ObjectArray of such elements uses to copy them. deepNewInstance fills the
 * destination slots with fresh instances, and deepCopy then copies each source element's contents
 * into them.
 */
package com.mirafen.util;

public interface CopyableElement extends Persistable, CopyableNode {
   CopyableElement.ArrayStrategy s_arrayStrategy = new CopyableElement.ArrayStrategy();

   public static class ArrayStrategy extends Persistable.ArrayStrategy implements ObjectArray.Strategy {
      public void deepNewInstance(Object[] src, Object[] dst, int cnt, ObjectArray a_parent, int a_size, UndoContext context) {
         CopyableElement[] oldArray = (CopyableElement[])src;
         CopyableElement[] newArray = (CopyableElement[])dst;
         // During undo every slot is recreated through ObjectFactory; otherwise each element makes
         // its own new instance.
         if (context != null && context.isUndo()) {
            for(int i = 0; i < cnt; ++i) {
               dst[i] = ObjectFactory.newInstance(oldArray[i], context);
            }

         } else {
            for(int i = 0; i < cnt; ++i) {
               CopyableElement element = oldArray[i];
               if (element == null) {
                  newArray[i] = null;
               } else if (newArray[i] != element.getDstCopy(context)) {
                  dst[i] = element.newInstance(context);
               }
            }

         }
      }

      public void deepCopy(Object[] src, Object[] dst, int cnt, ObjectArray a_parent, int a_size, UndoContext context) {
         // Runs first so that each non-null source has a destination object ready for the copy
         // step below; null sources stay null and are skipped.
         this.deepNewInstance(src, dst, cnt, a_parent, a_size, context);
         CopyableElement[] oldArray = (CopyableElement[])src;
         CopyableElement[] newArray = (CopyableElement[])dst;

         for(int i = 0; i < cnt; ++i) {
            CopyableElement element = oldArray[i];
            if (element != null) {
               newArray[i].copy(element, context);
            }
         }

      }
   }
}
