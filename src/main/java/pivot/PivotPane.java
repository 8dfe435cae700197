package pivot;

import com.mirafen.paint.DeviceContext;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Pen;
import com.mirafen.ss.SSView;
import com.mirafen.ss.TArea;

/**
 * Draws the frames round the areas of a pivot range in one pane of a sheet view: a thick frame
 * round an area with fields, a thin one round an empty area that fields can be dropped into.
 */
public class PivotPane
{
    /** Palette index of the frame colour (black). */
    private static final int FRAME_COLOR = 8;
    /** Pen weights in twips of the two frame styles: 0, an area with fields; 1, a drop zone. */
    private static final int[] FRAME_WEIGHTS = { 30, 0 };

    private final SSView view;
    private final int pane;
    private final IntRect frameRect = new IntRect();

    public PivotPane(SSView view, int pane)
    {
        this.view = view;
        this.pane = pane;
    }

    /**
     * Frames the cells of the area, as the painter of the pane places them, within the clip given by
     * x, y, width and height.
     */
    public void paintFrame(DeviceContext dc, int x, int y, int width, int height, TArea area, int frameStyle)
    {
        view.getPainter(pane).rangeToPos(area.getRow1(), (short) 0, area.getCol1(), (short) 0,
                area.getRow2() + 1, (short) 0, area.getCol2() + 1, (short) 0, frameRect);
        if (frameRect.right < x || frameRect.bottom < y || frameRect.left > x + width || frameRect.top > y + height)
            return;
        dc.setPen(Pen.SOLID, FRAME_WEIGHTS[frameStyle == 1 ? 1 : 0], FRAME_COLOR);
        dc.frameRect(frameRect.left, frameRect.top, frameRect.getWidth(), frameRect.getHeight());
    }
}
