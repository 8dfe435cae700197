/*
 * Connects a panel controller to an EditBar and keeps a typed reference to that bar as owner. Both
 * copy hooks for the undo machinery throw UnsupportedOperationException, so this controller cannot
 * be duplicated through it.
 */
package com.mirafen.spreadsheet;

import com.mirafen.mvc.PanelController;
import com.mirafen.util.ArrayValue;
import com.mirafen.util.CopyableNode;
import com.mirafen.util.UndoContext;

public class SheetObjectAdapter extends PanelController {

    final transient EditBar owner;

    public SheetObjectAdapter(EditBar bar)
    {
        super(bar);
        this.owner = bar;
    }

    protected CopyableNode newInstanceImpl(UndoContext undoContext) {
        throw new UnsupportedOperationException();
    }

    protected void copyImpl(ArrayValue arrayValue, UndoContext undoContext) {
        throw new UnsupportedOperationException();
    }
}
