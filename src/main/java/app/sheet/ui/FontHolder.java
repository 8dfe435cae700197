package app.sheet.ui;

import java.awt.FontMetrics;

/** A Java font of the font cache with its metrics, made once for a name, a height and a style. */
public class FontHolder {

    public final java.awt.Font font;
    public final FontMetrics metrics;
    /**
     * For the first entry of a cache: -1 while not yet tested whether rotated text must be
     * rendered to be measured, 0 when its plain width serves, 1 when it must.
     */
    public int state = -1;

    public FontHolder(java.awt.Font font, FontMetrics metrics) {
        this.font = font;
        this.metrics = metrics;
    }
}
