package pivot;

import com.mirafen.mvc.BaseController;
import com.mirafen.mvc.UndoAdapter;
import com.mirafen.mvc.UndoableEdit;
import com.mirafen.spreadsheet.Controller;
import com.mirafen.ss.SSView;

/**
 * The controller of the view that frames the selected pivot range: its mouse tools select an
 * item line (PivotRangeHit), the title of a field in the row, column or page area (PivotRangeTool)
 * and report a double click on a data cell or item (PivotDblClickAction). Undo edits go to the
 * sheet controller.
 */
public class PivotRangeController extends BaseController implements GridContext
{
    private final Controller owner;

    public PivotRangeController(Controller owner, PivotSelectionPainter view)
    {
        super(view);
        this.owner = owner;
        addMouser(new PivotRangeHit(this));
        addMouser(new PivotRangeTool(this, (short) 1));
        addMouser(new PivotRangeTool(this, (short) 2));
        addMouser(new PivotRangeTool(this, (short) 3));
        addMouser(new PivotDblClickAction(this, (short) 4));
        addMouser(new PivotDblClickAction(this, (short) 1));
        addMouser(new PivotDblClickAction(this, (short) 2));
    }

    public Controller getGrid()
    {
        return owner;
    }

    public SSView getView()
    {
        return owner.getSSView();
    }

    public SSView getSheetDoc()
    {
        return owner.getSSView();
    }

    public PivotSelectionPainter getPivotView()
    {
        return (PivotSelectionPainter) view;
    }

    @Override
    public boolean wantsUndoableEdit()
    {
        return owner.wantsUndoableEdit();
    }

    @Override
    public void fireUndoableEdit(UndoableEdit edit)
    {
        owner.fireUndoableEdit(edit);
    }

    @Override
    public UndoAdapter getUndoAdapter()
    {
        return owner.getUndoAdapter();
    }
}
