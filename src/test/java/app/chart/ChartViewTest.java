package app.chart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.ss.Book;

import org.junit.jupiter.api.Test;

/** The chart view's update: the pending refresh of a changed chart runs once per update. */
class ChartViewTest
{
    /** An update entered again from the layout it runs leaves the outer update its refresh. */
    @Test
    void anUpdateEnteredAgainDuringTheLayoutKeepsTheRefresh() throws Exception
    {
        Book book = new Book();
        book.initBook();
        book.getSheet(0).setNumber(0, 0, 1);
        GRChart chart = (GRChart) book.getSheet(0).addGRObject(GRObject.eChart, 2, 1, 8, 6);
        chart.setLinkRange("A1", false);
        int[] repaints = { 0 };
        ChartView view = new ChartView(chart.getFcChart().getChart(), null)
        {
            @Override
            public void layoutView()
            {
                updateGUI();
                updateGUI();
            }

            @Override
            public void invalidate()
            {
                repaints[0]++;
            }
        };
        view.getRenderer().elementChanged(null);
        view.invalidateLayout();
        view.updateGUI();
        assertEquals(1, repaints[0]);
    }
}
