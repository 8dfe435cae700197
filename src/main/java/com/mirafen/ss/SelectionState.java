/*
 * Base for selection state that is copied through the state-copy framework, with ArrayStrategy
 * deciding how arrays of these states are copied. During an undo save the inherited array copying
 * is used unchanged. Otherwise each existing target keeps its object and either takes the source's
 * state, when both report the same serial number, or resets its selection.
 */
package com.mirafen.ss;

import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopyDescriptor;
import com.mirafen.util.CopyStrategies;
import com.mirafen.util.StateObject;

public abstract class SelectionState extends StateObject {
    public static final ArrayStrategy s_arrayStrategy = new ArrayStrategy();

    abstract int getSerialNumber();

    abstract void resetSelection();

    SelectionState(SelectionState clone, ComputeContext context) {
        super(clone, context);
    }

    SelectionState() {
    }

    public static class ArrayStrategy extends CopyStrategies.ArrayStrategy {
        public ArrayStrategy() {
        }

        @Override
        public int pickSize(int provied, int detected, ComputeContext context) {
            // An undo rollback sizes the copy by the detected length; every other copy uses the
            // provided one.
            return context.isUndoRollback() ? detected : provied;
        }

        @Override
        public void shallowCopy(Object[] source, Object[] target, int provied, CopyDescriptor descriptor, int detected, ComputeContext context) {
            // Shallow copies of these arrays are not supported.
            throw new UnsupportedOperationException();
        }

        @Override
        public void deepNewInstance(Object[] arr, Object[] arr2, int provied, CopyDescriptor descriptor, int detected, ComputeContext context) {
            // New instances are only made when saving for undo; other copies reuse the objects
            // already in the target.
            if (context.isUndoSave()) {
                super.deepNewInstance(arr, arr2, provied, descriptor, detected, context);
            }

        }

        @Override
        public void deepCopy(Object[] source, Object[] targetd, int provied, CopyDescriptor descritpor, int detected, ComputeContext context) {
            if (context.isUndoSave()) {
                super.deepCopy(source, targetd, provied, descritpor, detected, context);
            } else {
                SelectionState[] sourceArray = (SelectionState[])source;
                SelectionState[] targetArray = (SelectionState[])targetd;

                int i;
                SelectionState targetValue;
                for(i = 0; i < provied; ++i) {
                    SelectionState sourceValue = sourceArray[i];
                    targetValue = targetArray[i];
                    if (targetValue != null) {
                        // A matching serial number copies the state in place. A null source or a
                        // different serial number resets the target instead.
                        if (sourceValue != null && sourceValue.getSerialNumber() == targetValue.getSerialNumber()) {
                            targetValue.copy(sourceValue, context);
                        } else {
                            targetValue.resetSelection();
                        }
                    }
                }

                // Slots from the provided count up to the detected one have no source and are
                // reset.
                for(i = provied; i < detected; ++i) {
                    targetValue = targetArray[i];
                    if (targetValue != null) {
                        targetValue.resetSelection();
                    }
                }
            }

        }
    }
}
