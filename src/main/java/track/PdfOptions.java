package track;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.IntRect;
import com.mirafen.spreadsheet.Controller;
import com.mirafen.ss.CopyAction;
import com.mirafen.ss.MouseAction;

import ui.UIEvent;

/**
 * Hands a press on a cell to the host's UI listeners before the sheet acts on it: where a
 * listener consumes the press (a right button press, a click or a double click on the cell),
 * this tracker takes it, so that the sheet does not select; otherwise the sheet's own trackers
 * go on.
 */
public class PdfOptions extends MouseAction
{
	public PdfOptions(Controller controller)
	{
		super(controller, (short) 0, false);
		actionContext = CopyAction.eContextCells;
	}

	/** True when a listener consumed the press on the cell under the pointer. */
	public boolean hit()
	{
		ViewAdapter adapter = owner.getAdapter();
		if (adapter == null || !adapter.wantsUIEvents() || !adapter.isMouseDown())
			return false;
		int row = hitPosition.getRow();
		int col = hitPosition.getCol();
		if (row < 0 || col < 0)
			return false;
		UIEvent event = new CopyAction(owner, adapter.isPopupTrigger() ? UIEvent.eActionRBtnDown : UIEvent.eActionLBtnDown,
				actionContext, getX(), getY(), new IntRect(col, row, col, row));
		adapter.fireUIEvent(event);
		return event.isConsumed();
	}

	public boolean down()
	{
		return true;
	}

	public boolean dblClk()
	{
		return fireAction(UIEvent.eActionDblClick) || true;
	}
}
