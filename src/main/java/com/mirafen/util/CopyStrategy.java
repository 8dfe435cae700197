package com.mirafen.util;

/**
 * What one pass of a copy does with each kind of member: a copyEx override asks the strategy for
 * the CopyMethod of peculiar, identity, fully copied and borrowed members and hands every member
 * to it. The strategies themselves, one per pass (new instance, pre-copy, set destination, copy,
 * dispose), are CopyPhaseStrategy's.
 */
public abstract class CopyStrategy {

    public boolean isNewInstance() {
        return false;
    }

    public boolean isSetDstCopy() {
        return false;
    }

    public boolean isCopy() {
        return false;
    }

    public boolean isDispose() {
        return false;
    }

    /** The method for members whose copy each class handles itself. */
    public abstract CopyMethod peculiar();

    /** The method for borrowed members that never change after construction. */
    public abstract CopyMethod borrowedFinal();

    /** The method for members that identify the object, such as its index. */
    public abstract CopyMethod identity(ComputeContext context);

    /** The method for members that the object owns and copies in full. */
    public abstract CopyMethod full();

    /** The method for members that the object refers to but does not own. */
    public abstract CopyMethod borrowed();

    public static CopyStrategy getNewInstanceMethodStrategy() {
        return CopyPhaseStrategy.getNewInstanceMethodStrategy();
    }

    public static CopyStrategy getPreCopyMethodStrategy() {
        return CopyPhaseStrategy.getPreCopyMethodStrategy();
    }

    public static CopyStrategy getSetDstCopyMethodStrategy() {
        return CopyPhaseStrategy.getSetDstCopyMethodStrategy();
    }

    public static CopyStrategy getCopyMethodStrategy() {
        return CopyPhaseStrategy.getCopyMethodStrategy();
    }

    public static CopyStrategy getDisposeMethodStrategy() {
        return CopyPhaseStrategy.getDisposeMethodStrategy();
    }

    /**
     * How one member goes from the source to the destination in a pass: assign gives the value
     * the destination field takes, clone the object it refers to, and copy fills the destination
     * object in place.
     */
    public static abstract class CopyMethod {

        public abstract Object assign(Object src, Object dst, ComputeContext context);

        public abstract boolean assign(boolean src, boolean dst, ComputeContext context);

        public abstract short assign(short src, short dst, ComputeContext context);

        public abstract int assign(int src, int dst, ComputeContext context);

        public abstract double assign(double src, double dst, ComputeContext context);

        public abstract Object clone(Object src, Object dst, ComputeContext context);

        public abstract void copy(Object src, Object dst, ComputeContext context);
    }
}
