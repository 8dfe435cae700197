package com.mirafen.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.UndeclaredThrowableException;

/**
 * Root of the copyable model objects: each copy operation records, in its UndoContext, which
 * object was copied to which, so references between copied objects can be pointed at the copies.
 */
public class ObjectBase implements Persistable, CopyableNode
{
    public ObjectBase()
    {
    }

    /**
     * Copy constructor: records this object as the copy of src.
     */
    protected ObjectBase(ObjectBase src, UndoContext undoContext)
    {
        if (src != null && undoContext != null)
            undoContext.addDstCopy(src, this);
    }

    /**
     * An empty instance of this class, made through its constructor taking no arguments, else
     * through its copy constructor (class, UndoContext) from this object.
     */
    public CopyableNode newInstance(UndoContext undoContext)
    {
        Class cls = getClass();
        try {
            Constructor ctor;
            Object[] args;
            try {
                ctor = cls.getDeclaredConstructor(new Class[0]);
                args = new Object[0];
            } catch (NoSuchMethodException e) {
                ctor = cls.getDeclaredConstructor(new Class[] { cls, UndoContext.class });
                args = new Object[] { this, undoContext };
            }
            ctor.setAccessible(true);
            return (CopyableNode) ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new UndeclaredThrowableException(e.getTargetException());
        } catch (ReflectiveOperationException e) {
            throw new UndeclaredThrowableException(e);
        }
    }

    /**
     * The base part of a copy: records this object as the copy of src.
     */
    public void copy(ArrayValue src, UndoContext undoContext)
    {
        if (undoContext != null && src != this)
            undoContext.addDstCopy(src, this);
    }

    /**
     * The base holds no state, so there is nothing to clear.
     */
    public void clear()
    {
    }

    /**
     * The base holds no storage, so there is nothing to shrink.
     */
    public void shrink()
    {
    }

    /**
     * The copy of this object in the context; made now by clone when there is none yet.
     */
    public Persistable getDstCopy(UndoContext undoContext)
    {
        Object copy = undoContext.getDstCopy(this);
        return copy != null ? (Persistable) copy : (Persistable) clone(undoContext);
    }

    public boolean hasDstCopy(UndoContext undoContext)
    {
        return undoContext.hasDstCopy(this);
    }

    public void setDstCopy(Object dst, UndoContext undoContext)
    {
        undoContext.addDstCopy(this, dst);
    }

    /**
     * Creates an instance of cls through its public constructor that accepts args.
     */
    public static Object getInstance(Class cls, Object[] args)
    {
        Constructor[] ctors = cls.getConstructors();
        for (int i = 0; i < ctors.length; i++) {
            Class[] types = ctors[i].getParameterTypes();
            if (types.length != args.length)
                continue;
            boolean fits = true;
            for (int j = 0; j < types.length && fits; j++)
                fits = args[j] == null ? !types[j].isPrimitive() : wrap(types[j]).isInstance(args[j]);
            if (!fits)
                continue;
            try {
                return ctors[i].newInstance(args);
            } catch (InvocationTargetException e) {
                throw new UndeclaredThrowableException(e.getTargetException());
            } catch (ReflectiveOperationException e) {
                throw new UndeclaredThrowableException(e);
            }
        }
        throw new UndeclaredThrowableException(new NoSuchMethodException(cls.getName()));
    }

    private static Class wrap(Class type)
    {
        if (!type.isPrimitive())
            return type;
        if (type == int.class) return Integer.class;
        if (type == boolean.class) return Boolean.class;
        if (type == long.class) return Long.class;
        if (type == double.class) return Double.class;
        if (type == float.class) return Float.class;
        if (type == short.class) return Short.class;
        if (type == byte.class) return Byte.class;
        return Character.class;
    }

    /**
     * Throws the CellException of error code.
     */
    /**
     * The class that name maps to, loaded by name; one that cannot be loaded throws.
     */
    protected static Class getMapperClass(String name) throws ClassNotFoundException
    {
        return Class.forName(name);
    }

    protected void throwSXException(short code) throws com.mirafen.CellException
    {
        throw new com.mirafen.CellException(code);
    }

    /**
     * Throws the error of an argument that is not valid.
     */
    protected void throwBadArgument() throws com.mirafen.CellException
    {
        throw new BadArgumentException();
    }

    /**
     * Throws the error of a call that failed for no more particular reason.
     */
    protected void throwGeneral() throws com.mirafen.CellException
    {
        throw new GeneralException();
    }
}
