/*
 * Routes copy, shallow copy and dispose of a CopyableBase node through a single dispatcher,
 * copyEx, selected by a CopyStrategy. duplicate creates the node via the overridable newInstanceEx
 * and then applies the new-instance strategy. For a shallow copy, copyTo makes the target call
 * back into the source's copyBase. Static helpers load classes by name, either returning null or
 * throwing.
 */
package com.mirafen.util;

public class CopyableObject extends CopyableBase {
	
	public CopyableObject(){
	}	
	protected CopyableObject(CopyableObject obj, UndoContext ctx){
		super(obj, ctx);
	}	
	protected final CopyableNode duplicate(NodeCopyContext context){		
		CopyableObject node = (CopyableObject)newInstanceEx(context);
		// This runs on the fresh node with this as the source; copyEx acts only when the strategy
		// reports copy, set-destination copy or dispose.
		node.copyEx(this, context, CopyStrategy.getNewInstanceMethodStrategy());
		return node;
	}
	protected CopyableNode newInstanceEx(NodeCopyContext context){
		return super.duplicate(context);	
	}
	protected final void copyTo(Persistable obj, NodeCopyContext context, boolean shallowCopy){
		if( shallowCopy && obj != null){
			CopyableObject node = (CopyableObject)obj;
			// let the target node pull its state from this one
			node.copyEx(this, context, CopyStrategy.getSetDstCopyMethodStrategy());
		}
		else{
			super.copyTo(obj, context, shallowCopy);
		}
	}	
	
	/**
	 * Calls the base copyTo directly and skips this class's override, so the shallow path does not
	 * re-enter itself.
	 */
	private final void copyBase(Persistable obj, UndoContext context, boolean shallowCopy){
		super.copyTo(obj, context, shallowCopy);
	}
	protected final void preCopy(ArrayValue obj, NodeCopyContext context){		
		copyEx(obj, context, CopyStrategy.getPreCopyMethodStrategy());
	}
	protected final void copy2(ArrayValue obj, NodeCopyContext context){		
		copyEx(obj, context, CopyStrategy.getCopyMethodStrategy());
	}
	
	protected final void dispose(){		
		// The context is taken here and released only after the dispose strategy has run.
		NodeCopyContext context = NodeCopyContext.getCopyInfo();
		copyEx(this, context, CopyStrategy.getDisposeMethodStrategy());					
		context.release();
	}
		
	// Runs the base-class operation selected by the strategy.
	protected void copyEx(ArrayValue p, UndoContext context, CopyStrategy strategy){
		// The cast comes before any strategy check, so a p that is not a CopyableObject throws
		// ClassCastException on every branch.
		CopyableObject obj = (CopyableObject)p;		
		if(strategy.isCopy()){			
			super.copy2(p, context);			
		}
		else if(strategy.isSetDstCopy()){
			// Here this is the target and obj the source, so the source performs a base shallow
			// copy into the target.
			obj.copyBase(this, context, true);
		}
		else if(strategy.isDispose()){
			super.dispose();
		}
	}
	
	public static Class loadClassQuietly(String className){
		Class cl;
		try{			
			cl = Class.forName(className);			
			return cl;
		}catch(ClassNotFoundException e){
			cl = null;
			e.printStackTrace();
			return cl;
		}
	}
static Class class$com$mirafen$util$ArrayValue;
static Class class$com$mirafen$util$UndoContext;
static Class class$com$mirafen$util$CopyStrategy;
/**
 * Holds the parameter types of copyEx in order; each loadClass runs once during class
 * initialisation because the cache fields are still null at that point.
 */
private static Class copyEx[] = {
        class$com$mirafen$util$ArrayValue == null ? (class$com$mirafen$util$ArrayValue = loadClass("com.mirafen.util.ArrayValue")) : class$com$mirafen$util$ArrayValue, 
        class$com$mirafen$util$UndoContext == null ? (class$com$mirafen$util$UndoContext = loadClass("com.mirafen.util.UndoContext")) : class$com$mirafen$util$UndoContext, 
        class$com$mirafen$util$CopyStrategy == null ? (class$com$mirafen$util$CopyStrategy = loadClass("com.mirafen.util.CopyStrategy")) : class$com$mirafen$util$CopyStrategy
    };

static Class loadClass(String s)
    {
        Class loaded;
        try
        {
            loaded = Class.forName(s);
        }
        catch(ClassNotFoundException e)
        {
            // Rethrows as an Error that keeps the original exception as its cause, so a missing
            // class aborts static initialisation.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        return loaded;
    }
}
