package com.mirafen.paint;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mirafen.View;
import com.mirafen.util.CharBuffer;
import org.junit.jupiter.api.Test;

/**
 * DeviceContextBase's plain text layout: lines end at CR, LF and CR LF, long text wraps within the box, and the
 * measuring flags give the text's extent without drawing.
 */
class DeviceContextTextLayoutTest
{
    /** A view whose adapter hands out a screen DeviceContextBase. */
    private static final class ScreenView extends View
    {
        DeviceContextBase dc()
        {
            return getBookModel().getSSView().getAdapter().getDC();
        }
    }

    private static IntRect measure(DeviceContextBase dc, String text, long flags)
    {
        IntRect rc = new IntRect(0, 0, 60, 0);
        dc.drawText(new CharBuffer(text), rc, DeviceContextBase.WORDBREAK | flags);
        return rc;
    }

    @Test
    void linesBreakAndWrapAndMeasure() throws Exception
    {
        ScreenView view = new ScreenView();
        view.initWorkbook();
        DeviceContextBase dc = view.dc();
        dc.setFont(new Font("SansSerif", 200, false, false));
        int line = dc.getTextHeight();
        long calc = DeviceContextBase.CALCRECT | DeviceContextBase.CALCWIDTH;
        assertEquals(2 * line, measure(dc, "ab\r\ncd", calc).getHeight());
        assertEquals(2 * line, measure(dc, "ab\rcd", calc).getHeight());
        assertEquals(3 * line, measure(dc, "ab\r\n\ncd", calc).getHeight());
        IntRect wrapped = measure(dc, "hello world wrapped text here", calc);
        assertTrue(wrapped.getHeight() > line);
        assertTrue(wrapped.getWidth() <= 60);
        IntRect both = measure(dc, "hello world wrapped text here", DeviceContextBase.CALCHEIGHTTHENWIDTH);
        assertEquals(wrapped.getHeight(), both.getHeight());
        assertEquals(wrapped.getWidth(), both.getWidth());
    }
}
