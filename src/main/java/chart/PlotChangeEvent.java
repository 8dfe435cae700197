/*
 * Change notice for a plot. Its bit flags say what must be laid out again or repainted, and each
 * is* method tests one bit; for example, flags 0x22 report both isLayoutPlot and isLayoutSeries.
 * Two indexes name the item concerned, with -1 meaning none.
 */
package chart;

import java.util.EventObject;

public class PlotChangeEvent extends EventObject {
    private int changeFlags;
    private int primaryIndex;
    private int secondaryIndex;

    public boolean isInitPlotLayout() {
        return (this.changeFlags & 0x800) != 0;
    }

    public boolean isLayoutChart() {
        return (this.changeFlags & 0x400) != 0;
    }

    public boolean isLayoutDataPoint() {
        return (this.changeFlags & 0x80) != 0;
    }

    public boolean isLayoutLegend() {
        return (this.changeFlags & 0x8) != 0;
    }

    public boolean isLayoutPlot() {
        return (this.changeFlags & 0x2) != 0;
    }

    public boolean isLayoutSeries() {
        return (this.changeFlags & 0x20) != 0;
    }

    public boolean isRepaintChart() {
        return (this.changeFlags & 0x200) != 0;
    }

    public boolean isRepaintDataPoint() {
        return (this.changeFlags & 0x40) != 0;
    }

    public boolean isRepaintLegend() {
        return (this.changeFlags & 0x4) != 0;
    }

    public boolean isRepaintPlot() {
        return (this.changeFlags & 0x1) != 0;
    }

    public boolean isRepaintSeries() {
        return (this.changeFlags & 0x10) != 0;
    }

    public boolean isRepaintTitle() {
        return (this.changeFlags & 0x100) != 0;
    }

    PlotChangeEvent(Object source) {
        super(source);
    }

    /**
     * Both indexes are cleared to -1 here, so setIndex or setIndexes must be called after
     * setFlags.
     */
    void setFlags(int flags) {
        this.changeFlags = flags;
        this.secondaryIndex = -1;
        this.primaryIndex = -1;
    }

    /**
     * Giving a single index clears the secondary index to -1.
     */
    void setIndex(int index) {
        this.primaryIndex = index;
        this.secondaryIndex = -1;
    }

    void setIndexes(int primary, int secondary) {
        this.primaryIndex = primary;
        this.secondaryIndex = secondary;
    }
}
