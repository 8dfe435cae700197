package com.mirafen.util;

/**
 * The array strategy for Copyable elements under the name the sheet list uses, whose methods take
 * the array as an ArrayFormat.
 */
public class ArraySupport {

    public static class ArrayStrategy extends CopyStrategies.ArrayStrategy {

        public void deepNewInstance(Object[] src, Object[] dst, int count, ArrayFormat array, int dstSize, ComputeContext context) {
            super.deepNewInstance(src, dst, count, array, dstSize, context);
        }

        public void deepNewInstance(Object[] src, Object[] dst, int count, CopyDescriptor array, int dstSize, ComputeContext context) {
            deepNewInstance(src, dst, count, (ArrayFormat) array, dstSize, context);
        }
    }
}
