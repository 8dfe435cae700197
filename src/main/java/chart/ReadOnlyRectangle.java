/*
 * A Bounds whose newInstance and copy both throw UnsupportedOperationException, so it cannot be
 * duplicated through the undo-aware copy methods.
 */
package chart;

import com.mirafen.paint.Bounds;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class ReadOnlyRectangle extends Bounds
{
	public final CopyableNode newInstance( UndoContext context) { throw new UnsupportedOperationException();}
	public final void copy(ArrayValue a, UndoContext context) { throw new UnsupportedOperationException();}
}
