package app.peer;

import java.util.EventListener;

/** Told by a view of the changes of its charts: a selection within a chart, or its look. */
public interface ChartListener extends EventListener {

    void selectionChanged(ChartEvent event);

    void viewChanged(ChartEvent event);
}
