package com.mirafen.util;

/**
 * The array strategy for Copyable elements under the name the pooled arrays use; isSorted tells
 * whether the pool keeps its elements in order.
 */
public class ArrayStrategies {

    public static class ArrayStrategy extends CopyStrategies.ArrayStrategy {

        public ObjectArray.Strategy getInstanceCopy() {
            return new ArrayStrategy();
        }

        protected boolean isSorted() {
            return true;
        }
    }
}
