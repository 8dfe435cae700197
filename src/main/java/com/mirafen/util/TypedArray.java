package com.mirafen.util;

/**
 * An Array of the class it is nested in: PivotSummary.Array holds PivotSummary elements, so its
 * backing array has that type and subclasses may keep a typed view of it. newInstance makes the
 * empty copy through newEmptyInstance.
 */
public abstract class TypedArray extends Array
{
    protected TypedArray()
    {
        super(elementType());
    }

    /**
     * The class that the TypedArray being constructed is nested in, read from the constructor
     * calls on the stack (the subclass is not known before super() returns); Object when the
     * array is not nested.
     */
    private static Class elementType()
    {
        Class arrayClass = (Class) StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE).walk(frames ->
                frames.filter(f -> f.getMethodName().equals("<init>")
                                && TypedArray.class.isAssignableFrom(f.getDeclaringClass())
                                && f.getDeclaringClass() != TypedArray.class)
                      .map(f -> (Object) f.getDeclaringClass())
                      .reduce((first, second) -> second)
                      .orElse(null));
        return arrayClass != null && arrayClass.getDeclaringClass() != null ? arrayClass.getDeclaringClass() : Object.class;
    }

    protected TypedArray(Class componentType)
    {
        super(componentType);
    }

    protected abstract Copyable newEmptyInstance(ComputeContext context);

    public Copyable newInstance(ComputeContext context)
    {
        return newEmptyInstance(context);
    }
}
