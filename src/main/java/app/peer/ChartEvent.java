package app.peer;

import java.util.EventObject;

/** A change of a chart shown in a view: its source is the chart (a JChart over the chart model). */
public class ChartEvent extends EventObject {

    public static final long serialVersionUID = 1L;

    public ChartEvent(Object chart) {
        super(chart);
    }
}
