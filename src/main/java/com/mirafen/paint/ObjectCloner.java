package com.mirafen.paint;

import com.mirafen.util.ArrayValue;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * Copies the parts of the paint formats, whichever copy framework a part follows.
 */
public final class ObjectCloner {

	private ObjectCloner() {
	}

	/** A copy of the object made within the context; null for null. */
	public static Object clone(Object source, ComputeContext context) {
		if (source == null) {
			return null;
		}
		if (source instanceof Copyable) {
			return ((Copyable) source).clone(context);
		}
		return ((ArrayValue) source).clone((com.mirafen.util.UndoContext) context);
	}
}
