package com.mirafen.drawing;

import com.mirafen.mvc.ViewAdapter;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Palette;
import com.mirafen.util.CopyTarget;
import com.mirafen.util.ShapeException;

/**
 * What a drawing view needs from the view that shows it: its panes, scale, palette, the
 * active drawing and its client, the selection and the controller of client objects.
 */
public interface ClientView extends CopyTarget
{
    ViewAdapter getAdapter();

    Palette getPalette();

    void updateGUILater();

    void getLock();

    void releaseLock();

    boolean canEditPasteShapes();

    void checkAllowSelection(ShapeImpl shape, short source) throws ShapeException;

    SelectionManager getDrawingSelection();

    ClientPainter getClientPainter(int pane);

    Object saveViewState();

    void restoreViewState(Object drawingViewState);

    DrawingClient getActiveDrawingClient();

    boolean hasActiveDrawing();

    ShapeDrawing getActiveDrawing();

    DrawingView getDrawingView();

    UndoableObject getUndoableObject();

    int getViewScale();

    boolean isScrollable();

    int getPane(int x, int y);

    int getPane(int x, int y, boolean scrollable);

    int getActivePane();

    void setActivePane(int pane);

    void getPaneBounds(int pane, IntRect rect);

    boolean isVisiblePane(int pane);

    boolean isHSplit();

    boolean isVSplit();

    void release(ShapeView view);

    ClientController getClientController();

    ShapeView newShapeView(ShapeImpl shape, ViewAdapter viewAdapter);
}
