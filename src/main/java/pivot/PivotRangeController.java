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
public class PivotRangeController extends BaseController
{
    private final Controller owner;

    /** What the tools reach: the sheet controller, its sheet view and this controller's view. */
    private final GridContext context = new GridContext()
    {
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
    };

    public PivotRangeController(Controller owner, PivotSelectionPainter view)
    {
        super(view);
        this.owner = owner;
        addMouser(new PivotRangeHit(context));
        addMouser(new PivotRangeTool(context, (short) 1));
        addMouser(new PivotRangeTool(context, (short) 2));
        addMouser(new PivotRangeTool(context, (short) 3));
        addMouser(new PivotDblClickAction(context, (short) 4));
        addMouser(new PivotDblClickAction(context, (short) 1));
        addMouser(new PivotDblClickAction(context, (short) 2));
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
