package chart;

import app.chart.SelectionInfo;
import com.mirafen.CellException;

/**
 * The selection of a chart view, saved before the chart is drawn: its type and the indexes that
 * find the selected part again. When the drawing changed the chart type, the parts were made
 * anew, and restore selects the part of that type and those indexes in the new parts.
 */
public class SelectionState
{
    private short type;
    private int drawingIndex = -1;
    private int selectedIndex = -1;
    private boolean typeChanged;

    /** Forgets the saved selection. */
    public void reset()
    {
        type = 0;
        drawingIndex = -1;
        selectedIndex = -1;
        typeChanged = false;
    }

    public void save(SelectionInfo info)
    {
        type = info.getCurSelectedType();
        int[] params = info.getSelectionParams();
        drawingIndex = params[0];
        selectedIndex = params[1];
    }

    public void setTypeChanged(boolean changed)
    {
        typeChanged = changed;
    }

    /**
     * Selects the saved part again once the chart type changed; throws when the new parts have
     * none of that type and indexes.
     */
    public void restore(SelectionInfo info) throws CellException
    {
        if (typeChanged && type != 0)
            info.setCurSelectedType(type, drawingIndex, selectedIndex, false);
    }
}
