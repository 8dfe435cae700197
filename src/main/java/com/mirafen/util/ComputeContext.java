package com.mirafen.util;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The context of one copy operation: which source object was copied to which destination, the
 * undo mode of the copy, a copy hint and the subset being copied. The base context is a plain
 * forward copy; undo contexts override isUndoSave and isUndoRollback.
 */
public class ComputeContext {
    private static final ThreadLocal<ArrayList<ComputeContext>> pool = ThreadLocal.withInitial(ArrayList::new);

    private final IdentityHashMap<Object, Integer> handles = new IdentityHashMap<>();
    private final ArrayList<Object> sources = new ArrayList<>();
    private final ArrayList<Object> copies = new ArrayList<>();
    /** The number of recorded copies at each beginIteration not yet ended. */
    private final ArrayList<Integer> iterations = new ArrayList<>();
    private Object opHandle;
    private int hint;
    private Object subset;
    private boolean pooled;

    public ComputeContext() {
    }

    public ComputeContext(Object opHandle) {
        this.opHandle = opHandle;
        if (opHandle instanceof ComputeContext) {
            ComputeContext src = (ComputeContext) opHandle;
            this.hint = src.hint;
            this.subset = src.subset;
        }
    }

    /**
     * A context from this thread's pool; hand it back with release().
     */
    public static ComputeContext getCopyInfo() {
        ArrayList<ComputeContext> free = pool.get();
        ComputeContext context = free.isEmpty() ? new ComputeContext() : free.remove(free.size() - 1);
        context.pooled = true;
        return context;
    }

    /**
     * Forgets the recorded copies; a pooled context goes back to its thread's pool.
     */
    public void release() {
        reset();
        if (pooled) {
            pooled = false;
            pool.get().add(this);
        }
    }

    protected void reset() {
        iterations.clear();
        handles.clear();
        sources.clear();
        copies.clear();
        hint = 0;
        subset = null;
    }

    public Object getOpHandle() {
        return opHandle;
    }

    public boolean isUndoSave() {
        return false;
    }

    public boolean isUndoRollback() {
        return false;
    }

    public final boolean isUndo() {
        return isUndoSave() || isUndoRollback();
    }

    public int getHint() {
        return hint;
    }

    public void setHint(int hint) {
        this.hint = hint;
    }

    /**
     * The part of the source being copied, or null when the whole source is copied.
     */
    public Object getSubset() {
        return subset;
    }

    public void setSubset(Object subset) {
        this.subset = subset;
    }

    /**
     * Records dst as the copy of src and returns the handle under which it is kept.
     */
    public int addDstCopy(Object src, Object dst) {
        Integer handle = handles.get(src);
        if (handle != null) {
            copies.set(handle, dst);
            return handle;
        }
        handles.put(src, sources.size());
        sources.add(src);
        copies.add(dst);
        return sources.size() - 1;
    }

    /**
     * Starts one repeat of the same copy; the copies recorded from here to endIteration are
     * forgotten then, so the next repeat makes fresh ones.
     */
    public void beginIteration() {
        iterations.add(sources.size());
    }

    public void endIteration() {
        int mark = iterations.remove(iterations.size() - 1);
        for (int i = sources.size() - 1; i >= mark; i--) {
            handles.remove(sources.remove(i));
            copies.remove(i);
        }
    }

    public void setDstCopy(Object src, Object dst) {
        addDstCopy(src, dst);
    }

    public boolean isValidCopyHandle(int handle) {
        return handle >= 0 && handle < sources.size();
    }

    /**
     * The copy kept under handle when it was made from src, else the copy recorded for src.
     */
    public Object getDstCopy(int handle, Object src) {
        if (isValidCopyHandle(handle) && sources.get(handle) == src)
            return copies.get(handle);
        return getDstCopy(src);
    }

    /**
     * The recorded copy of src, or null when src has not been copied in this context.
     */
    public Object getDstCopy(Object src) {
        Integer handle = handles.get(src);
        return handle != null ? copies.get(handle) : null;
    }

    public boolean hasDstCopy(Object src) {
        return handles.containsKey(src);
    }
}
