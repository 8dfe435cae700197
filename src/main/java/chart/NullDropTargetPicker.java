/*
 * A DropTargetPicker that never picks a target; pickDropTarget always returns false.
 */
package chart;

import com.mirafen.mvc.MouseTracker;

class NullDropTargetPicker implements DropTargetPicker
{
	public boolean pickDropTarget(MouseTracker[] dropInfo)
	{
		return false; // default
	}

}
