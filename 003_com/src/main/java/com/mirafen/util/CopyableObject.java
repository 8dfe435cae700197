package com.mirafen.util;

public class CopyableObject extends CopyableBase {
	
	public CopyableObject(){
	}	
	protected CopyableObject(CopyableObject obj, SI ctx){
		super(obj, ctx);
	}	
	/**
	 * The instance must exist before copyEx can fill it; overrides of copyEx receive the
	 * new-instance strategy here.
	 */
	protected final CopyableNode duplicate(SI context){		
		CopyableObject node = (CopyableObject)newInstanceEx(context);
		node.copyEx(this, context, XI.getNewInstanceMethodStrategy());
		return node;
	}
	/**
	 * Defaults to the base duplicate; override to build the new node differently.
	 */
	protected CopyableNode newInstanceEx(SI context){
		return super.duplicate(context);	
	}
	/**
	 * A shallow copy onto a non-null target runs through the target's copyEx so overrides see it.
	 * A null target or a deep copy falls back to the base.
	 */
	protected final void copyTo(Persistable obj, SI context, boolean shallowCopy){
		if( shallowCopy && obj != null){
			CopyableObject node = (CopyableObject)obj;
			// let the target node pull its state from this one
			node.copyEx(this, context, XI.getSetDstCopyMethodStrategy());
		}
		else{
			super.copyTo(obj, context, shallowCopy);
		}
	}	
	
	/**
	 * Reaches the base copyTo without calling the overridden copyTo, which would call copyEx again
	 * and loop.
	 */
	private final void copyBase(Persistable obj, SI context, boolean shallowCopy){
		super.copyTo(obj, context, shallowCopy);
	}
	protected final void preCopy(ArrayValue obj, SI context){		
		copyEx(obj, context, XI.getPreCopyMethodStrategy());
	}
	protected final void copy2(ArrayValue obj, SI context){		
		copyEx(obj, context, XI.getCopyMethodStrategy());
	}
	
	protected final void dispose(){		
		SI context = SI.getCopyInfo();
		copyEx(this, context, XI.getDisposeMethodStrategy());					
		context.release();
	}
		
	// Runs the base-class operation selected by the strategy.
	protected void copyEx(ArrayValue p, SI context, XI strategy){
		// The cast runs for every strategy, so p must be a CopyableObject even on branches that
		// never use obj.
		CopyableObject obj = (CopyableObject)p;		
		if(strategy.isCopy()){			
			super.copy2(p, context);			
		}
		else if(strategy.isSetDstCopy()){
			obj.copyBase(this, context, true);
		}
		else if(strategy.isDispose()){
			super.dispose();
		}
	}
	
	/**
	 * Returns null when the class is missing, after printing the stack trace.
	 */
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
static Class class$com$mirafen$util$X;
static Class class$com$mirafen$util$SI;
static Class class$com$mirafen$util$XI;
/**
 * Resolved during class initialization; a missing class makes initialization fail with
 * NoClassDefFoundError.
 */
private static Class copyEx[] = {
        class$com$mirafen$util$X == null ? (class$com$mirafen$util$X = loadClass("com.mirafen.util.X")) : class$com$mirafen$util$X, 
        class$com$mirafen$util$SI == null ? (class$com$mirafen$util$SI = loadClass("com.mirafen.util.SI")) : class$com$mirafen$util$SI, 
        class$com$mirafen$util$XI == null ? (class$com$mirafen$util$XI = loadClass("com.mirafen.util.XI")) : class$com$mirafen$util$XI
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
            // initCause keeps the original ClassNotFoundException attached to the error.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
        return loaded;
    }
}
