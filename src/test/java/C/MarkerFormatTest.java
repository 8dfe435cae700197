/*
 * Builds a marker over the element format of a new chart's chart and checks two things. White,
 * 0xFFFFFF, set as back and fore color reads back as a real color rather than as none. Setting the
 * fore color to -1 makes it none.
 */
package C;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.chart.ElementFormat;
import com.mirafen.GRChart;
import com.mirafen.GRObject;
import com.mirafen.ss.Book;

import org.junit.jupiter.api.Test;

/** A marker's colors: an RGB value set is read back, and -1 stands for no color. */
class MarkerFormatTest
{
    @Test
    void whiteIsAColorAndMinusOneIsNone() throws Exception
    {
        Book book = new Book();
        book.initBook();
        GRChart chart = (GRChart) book.getSheet(0).addGRObject(GRObject.eChart, 2, 1, 8, 6);
        MarkerFormat marker = new MarkerFormat(new ElementFormat(chart.getFcChart().getChart()));
        // White is the largest RGB value, so it must still count as a color and not as none.
        marker.setBackColor(0xFFFFFF);
        marker.setForeColor(0xFFFFFF);
        assertFalse(marker.isBackColorNone());
        assertFalse(marker.isForeColorNone());
        assertEquals(0xFFFFFF, marker.getBackColor());
        assertEquals(0xFFFFFF, marker.getForeColor());
        marker.setForeColor(-1);
        assertTrue(marker.isForeColorNone());
    }
}
