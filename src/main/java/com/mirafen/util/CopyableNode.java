/*
 * Defines array elements that can be recreated and copied in place, and an array strategy that
 * deep-copies them with undo support. On a normal copy the strategy reuses a destination element
 * of the same class and copies into it; otherwise it makes a new one. When the undo context is
 * saving, the source references are remembered, and on rollback the strategy takes elements from
 * that saved store instead of building new ones.
 */
package com.mirafen.util;

public interface CopyableNode extends ArrayValue {

    /**
     * Shared default strategy; getInstanceCopy hands out a fresh one, so each copy keeps its own
     * saved elements.
     */
    CopyableNode.ArrayStrategy s_arrayStrategy = new CopyableNode.ArrayStrategy();

    public CopyableNode newInstance(UndoContext undoContext);       
    public void copy(ArrayValue n, UndoContext opHandle);        
    public void clear();        
    public void shrink();
    
    class ArrayStrategy extends Array.StrategyImpl implements Array.Strategy {
        
        /**
         * Source element references stored by the last undo-saving deepCopy; the array only grows,
         * so entries past the last saved size are left from older saves.
         */
        private CopyableNode[] savedElements;
        

        public ObjectArray.Strategy getInstanceCopy() {
            return new CopyableNode.ArrayStrategy();
        }
      
    
        public void deepNewInstance(Object[] src,               
                                    Object[] dst,                                   
                                    int size,
                                    ObjectArray a,
                                    int pos,
                                    
                                    UndoContext undoContext) {     
            CopyableNode[] srcElems = (CopyableNode[]) src;
            CopyableNode[] dstElems = (CopyableNode[]) dst;
            
            // Saved elements are read from the strategy of the target array a, not from this
            // strategy.
            CopyableNode.ArrayStrategy s = (CopyableNode.ArrayStrategy) ((Array) a).getStrategy();
            
            boolean restoreValues = undoContext != null
                                    && undoContext.isUndoRollback();
            for (int i = 0; i < size; i++) {
                CopyableNode srcNode = srcElems[i];
               
                
                if (srcNode == null) {
                    dstElems[i] = null;
                } else if (restoreValues) {         
                    
                    dstElems[i] = s.savedElements[i];
                } else {

                    CopyableNode dstNode = dstElems[i];
                    // A destination of exactly the same class is kept as it is; for example, if
                    // dst holds type A and src holds type B, dst gets srcNode.newInstance.
                    if (dstNode == null 
                        || dstNode.getClass() != srcNode.getClass()) {
                        dstElems[i] = srcNode.newInstance(undoContext);
                    } 
                }
            }
        }

        public void deepCopy(Object[] _src,               
                             Object[] dst,
                             int size,
                             ObjectArray a,
                             int pos,                             
                             
                             UndoContext undoContext) {     
            CopyableNode[] srcElems = (CopyableNode[]) _src;
            CopyableNode[] dstElems = (CopyableNode[]) dst;
            
            // on rollback, restore the elements saved by the last undo-save copy
            if (undoContext != null && undoContext.isUndoRollback()) {

                CopyableNode.ArrayStrategy s = 
                        (CopyableNode.ArrayStrategy) a.getStrategy();
                // Each slot takes the saved element and then has the source's contents copied into
                // it; a null saved element stays null.
                for (int i = 0; i < size; i++) {
                    dstElems[i] = s.savedElements[i];
                    if (dstElems[i] != null) {             
                        dstElems[i].copy(srcElems[i], undoContext);
                    }
                }            
            } else {
                for (int i = 0; i < size; i++) {
                    ArrayValue srcNode = srcElems[i];
                    if (srcNode == null) {
                        dstElems[i] = null;
                    } else {
                        ArrayValue dstNode = dstElems[i];
                        if (dstNode != null 
                            && dstNode.getClass() == srcNode.getClass()) {
                            ((CopyableNode)dstNode).copy(srcNode, undoContext);
                        } else {
                            // An empty slot or a class mismatch gets a full clone of the source
                            // rather than a copy into the old object.
                            dst[i] = srcNode.clone(undoContext);                         
                        }
                    }
                }
    
    
                //Allow to recreate a old state
                //if user rollback
                if (undoContext != null 
                        && undoContext.isUndoSave()
                        && size > 0) {
                    
                    // The store is reallocated only when it is too small, so a save of 3 after a
                    // save of 5 reuses the 5-slot array.
                    if (savedElements == null || size > savedElements.length) {
                        savedElements = new CopyableNode[size];
                    }
                    
                    System.arraycopy(_src, 0, savedElements, 0, size);            
                }
            }
        }      
    }
    
}
