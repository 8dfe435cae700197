package com.mirafen.util;

/**
 * A copy context under the name com.mirafen.ss.Sheet's copyEx takes it by.
 */
public class CopyRequest extends StrategyCopyContext {

    public CopyRequest() {
    }

    public CopyRequest(StrategyCopyContext source) {
        super(source);
    }

    protected CopyRequest(ComputeContext target, boolean standIn) {
        super(target, standIn);
    }

    /**
     * The context as a copy request: itself when it is one, else a request standing in for it.
     */
    public static CopyRequest of(ComputeContext context) {
        if (context == null || context instanceof CopyRequest)
            return (CopyRequest) context;
        return new CopyRequest(context, true);
    }
}
