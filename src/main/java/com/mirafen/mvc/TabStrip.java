/*
 * Lays out and paints a view frame: a client area, one or two scrollbars per axis, optional
 * splitters, and a row of tabs either in the bottom scrollbar row or in a bar across the top. All
 * tab state comes from a TabModel; the default model stands in until setTabModel supplies a real
 * one. layoutView carves the frame into the Bounds fields. paint then measures tab widths into
 * tabPositions when tabWidthsDirty is set and runs updateScrollPosition when tabLayoutDirty is
 * set, in that order, before drawing. Hit tests such as getTab and isInNewTab read the same
 * tabPositions and scrollOffset, so they match what was last painted.
 */
package com.mirafen.mvc;

import com.mirafen.paint.Font;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.IconData;
import com.mirafen.paint.IntPoint;
import com.mirafen.paint.IntRect;
import com.mirafen.paint.Bounds;
import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CopySource;
import com.mirafen.util.OperationException;

import java.awt.Dimension;
import java.awt.SystemColor;

/**
 * A TabStrip is the base view class that handles the worksheet tabs and splitters.
 */

public abstract class TabStrip extends ContainerView {

    /** The view controller set on the view. */
    @Override
    public ViewController getController() {
        return controllerRef;
    }

    /**
     * Source of all tab data. Indices run from 0 to getTabCount() - 1; when isShowNewTab() is
     * true, one extra slot at index getTabCount() holds the plus tab. layoutView reads
     * getShowTabs() as 0 for no tabs, 1 for tabs sharing the bottom scrollbar row, and 2 for a tab
     * bar across the top.
     */
    public interface TabModel {
        int getCurrentTab();

        int getTabCount();

        boolean isTabHidden(int index);

        /**
         * Fills buf with the tab's label; this class ignores the returned flag.
         */
        boolean getTabText(int index, CharBuffer buf);

        IconData getTabIcon(int index);

        boolean isTabSelected(int index);

        /**
         * The first shown tab acts as the horizontal scroll position of the tab row, counted in
         * tabs rather than pixels.
         */
        void setFirstShownTab(int index);

        int getFirstShownTab();

        void setTabSelected(int index, boolean value);


        boolean isShowVScrollbar();
        boolean isShowHScrollbar();
        boolean isShowSplitters();
        boolean isActiveSplitters();
        boolean isShowNewTab();
        boolean isDraggableTabs();

        /**
         * A split coordinate greater than zero means that axis is split at that absolute position;
         * layoutView places a 7-pixel splitter band there.
         */
        IntPoint getClientSplit();

        void setClientSplit(int x, int y);

        void setCurrentTab(int index);

        /**
         * Fraction of the first horizontal scrollbar's rectangle, less the 7-pixel tab splitter,
         * given to the tabs in mode 1 when the horizontal scrollbar is shown.
         */
        double getTabRatio();

        void setTabRatio(double ratio);

        short getShowTabs();
    }

    /**
     * Scratch buffer for tab labels, shared by computeTabWidths and paint.
     */
    private final CharBuffer tabTextBuffer = new CharBuffer();
    /**
     * Scratch rectangle that paint reuses for the tab area, the clip region and each tab's text
     * box in turn.
     */
    private final IntRect tabRect = new IntRect();
    /**
     * Shared vertex buffers for every polygon drawn here. setPoints writes all seven slots and
     * zero-fills the ones it does not use; callers pass fillPolygon the number of vertices that
     * count.
     */
    private final int[] polyX = new int[7];
    private final int[] polyY = new int[7];
    /**
     * paint reuses this to hold the outer client rectangle when it checks for the unused corner.
     */
    Bounds newTabRect = new Bounds();
    /**
     * Slot to bring into view at the next updateScrollPosition, or -1 for none; ensureVisibleTab
     * sets it.
     */
    private int pendingTab = -1;
    /**
     * When set, the next paint recomputes tabPositions; tabLayoutDirty alone only recomputes
     * scrollOffset.
     */
    private boolean tabWidthsDirty = true;
    private boolean tabLayoutDirty = true;

    /**
     * paint changes this font in place: it lowers the height until text fits the tab row and
     * toggles bold for the current tab.
     */
    private final Font tabFont;
    /**
     * Index 0 is the first pane's scrollbar; index 1 is shown only when the view is split on that
     * axis.
     */
    protected final Controls.Scrollbar[] hScrollbars;
    protected final Controls.Scrollbar[] vScrollbars;
    private IconData newTabIcon;
    /**
     * Fallback model: one tab labelled "Error", both scrollbars, no splitters or plus tab, a tab
     * ratio of 0.6, and tabs in the bottom row. Its setters discard their values.
     */
    private TabModel tabModel = new TabModel() {
        public int getCurrentTab() {
            return 0;
        }

        public int getTabCount() {
            return 1;
        }

        public boolean isTabHidden(int index) {
            return false;
        }

        public boolean getTabText(int index, CharBuffer buf) {
            buf.init("Error");
            return true;
        }

        public IconData getTabIcon(int index) {
            return null;
        }

        public boolean isTabSelected(int index) {
            return true;
        }

        public void setFirstShownTab(int index) {
        }

        public int getFirstShownTab() {
            return 0;
        }

        public void setTabSelected(int index, boolean value) {
        }

        public boolean isShowVScrollbar() {
            return true;
        }

        public boolean isShowHScrollbar() {
            return true;
        }

        public boolean isShowSplitters() {
            return false;
        }

        public boolean isActiveSplitters() {
            return true;
        }

        public boolean isShowNewTab() {
            return false;
        }

        public boolean isDraggableTabs() {
            return false;
        }

        public IntPoint getClientSplit() {
            return new IntPoint(0,0);
        }

        public void setClientSplit(int x, int y) {

        }

        public void setCurrentTab(int index) {
        }

        public double getTabRatio() {
            return 0.6;
        }

        public void setTabRatio(double value) {

        }

        public short getShowTabs() {
            return 1;
        }
    };

    /**
     * Only the reference is replaced here; checkLayout detects changed layout flags on the new
     * model the next time it runs.
     */
    public void setTabModel(TabModel value) {
        this.tabModel = value;
    }

    public TabModel getTabModel() {
        return tabModel;
    }

    /**
     * Copies of model flags taken by layoutView; checkLayout compares them with the model to
     * decide whether the layout is stale.
     */
    private short showTabs;
    private boolean newTabHighlight;
    private boolean showVScrollbar;
    private boolean showHScrollbar;
    boolean showSplitters;

    /**
     * Split point from the model while splitters are shown, otherwise (0, 0); layoutView replaces
     * it on each pass.
     */
    IntPoint clientSplit;

    /**
     * Rectangles computed by layoutView. Later code derives further rectangles from earlier ones,
     * so each field is valid only after a full layout pass.
     */
    final IntRect margins = new IntRect();
    /**
     * Band across the top that holds the tabs in mode 2; it is cleared in other modes.
     */
    final Bounds topBarRect = new Bounds();
    final Bounds hScrollRowRect = new Bounds();
    final Bounds vScrollColumnRect = new Bounds();
    final Bounds cornerRect = new Bounds();
    /**
     * Inner area left after the margins, the top bar, the scrollbar row and the scrollbar column
     * are removed.
     */
    final Bounds clientRect = new Bounds();
    final Bounds hSplitterRect = new Bounds();
    final Bounds vSplitterRect = new Bounds();
    final Bounds[] hScrollbarRects = new Bounds[] {
        new Bounds(),
        new Bounds(),
    };
    final Bounds[] vScrollbarRects = new Bounds[] {
        new Bounds(),
        new Bounds(),
    };
    /**
     * tabAreaRect is the whole tab region; contentRect is the part right of the button strip where
     * tabs are drawn; splitRect is the 32-pixel button strip.
     */
    final Bounds tabAreaRect = new Bounds();
    final Bounds tabSplitterRect = new Bounds();
    final Bounds contentRect = new Bounds();
    final Bounds splitRect = new Bounds();
    /**
     * Four slots; layoutView positions only slots 1 and 2 (the left and right arrows), and paint
     * draws those two.
     */
    final Bounds[] buttonRects = new Bounds[] {
        new Bounds(),
        new Bounds(),
        new Bounds(),
        new Bounds(),
    };
    private final boolean[] buttonHighlight = new boolean[4];
    private final boolean buttonPressed[] = new boolean[4];
    /**
     * Running pixel offsets of the tab slots: entry i is the left edge of slot i measured from
     * contentRect.x before scrolling, and entry i+1 is its right edge, so the array needs at least
     * slotCount + 1 entries.
     */
    private int[] tabPositions = new int[3];
    /**
     * Pixels subtracted from every tab position; set by updateScrollPosition from the first shown
     * tab.
     */
    private int scrollOffset;

    /**
     * Creates a bold tab font of nominal height 200 and four scrollbars from the adapter, adding
     * each scrollbar to this container.
     */
    public TabStrip(Model model, ViewAdapter adapter) {
        super(model, adapter);

        // create scrollbars
        tabFont = Font.getLocalSansSerif(getGroup(), 200, true, false);
        hScrollbars = new Controls.Scrollbar[2];
        vScrollbars = new Controls.Scrollbar[2];
        add(hScrollbars[0] = getAdapter().createScrollbar(false),true);
        add(hScrollbars[1] = getAdapter().createScrollbar(false),true);
        add(vScrollbars[0] = getAdapter().createScrollbar(true),true);
        add(vScrollbars[1] = getAdapter().createScrollbar(true),true);
    }

    /**
     * Copies the font and builds fresh scrollbars through ViewToolkit; they become children only
     * when the context is not an undo copy.
     */
    protected TabStrip(TabStrip source, ComputeContext context) {
        super(source, context);
        tabFont = source.tabFont.clone(context);

        hScrollbars = new Controls.Scrollbar[2];
        vScrollbars = new Controls.Scrollbar[2];
        hScrollbars[0] = ViewToolkit.createScrollbar(false);
        hScrollbars[1] = ViewToolkit.createScrollbar(false);
        vScrollbars[0] = ViewToolkit.createScrollbar(true);
        vScrollbars[1] = ViewToolkit.createScrollbar(true);
        if (!context.isUndo()) {
            add(hScrollbars[0], true);
            add(hScrollbars[1], true);
            add(vScrollbars[0], true);
            add(vScrollbars[1], true);
        }
    }

    /**
     * Copies the cached layout rectangles and flags from another TabStrip, then marks widths and
     * tab layout dirty so the next paint measures and scrolls again.
     */
    protected void sharedCopy(CopySource source, ComputeContext context) {
        TabStrip other = (TabStrip) source;

        showTabs = other.showTabs;
        newTabHighlight = other.newTabHighlight;
        showVScrollbar = other.showVScrollbar;
        showHScrollbar = other.showHScrollbar;
        showSplitters = other.showSplitters;
        // copy writes into an existing point, so one is created first if this view has not been
        // laid out yet.
        if (clientSplit == null)
            clientSplit = new IntPoint(0, 0);
        clientSplit.copy(other.clientSplit, context);
        margins.copy(other.margins, context);
        topBarRect.copy(other.topBarRect, context);
        hScrollRowRect.copy(other.hScrollRowRect, context);
        vScrollColumnRect.copy(other.vScrollColumnRect, context);
        cornerRect.copy(other.cornerRect, context);
        clientRect.copy(other.clientRect, context);
        hSplitterRect.copy(other.hSplitterRect, context);
        vSplitterRect.copy(other.vSplitterRect, context);
        ArrayUtil.copy(other.hScrollbarRects, hScrollbarRects, context);
        ArrayUtil.copy(other.vScrollbarRects, vScrollbarRects, context);
        tabAreaRect.copy(other.tabAreaRect, context);
        tabSplitterRect.copy(other.tabSplitterRect, context);
        contentRect.copy(other.contentRect, context);
        splitRect.copy(other.splitRect, context);
        ArrayUtil.copy(other.buttonRects, buttonRects, context);
        System.arraycopy(other.buttonHighlight, 0, buttonHighlight, 0, buttonHighlight.length);
        System.arraycopy(other.buttonPressed, 0, buttonPressed, 0, buttonPressed.length);
        tabPositions = ArrayUtil.clone(other.tabPositions);
        scrollOffset = other.scrollOffset;
        // The base class copies before the dirty flags are raised, so those flags end up set after
        // the copy.
        super.sharedCopy(source, context);
        tabLayoutDirty = true;
        tabWidthsDirty = true;
    }

    /**
     * Any flag that changed in the model since the last layoutView invalidates the layout before
     * the base class check runs.
     */
    public void checkLayout() {
        if (showVScrollbar != tabModel.isShowVScrollbar()
                || showHScrollbar != tabModel.isShowHScrollbar()
                || showSplitters != tabModel.isShowSplitters()
                || showTabs != tabModel.getShowTabs())
            invalidateLayout();

        super.checkLayout();
    }

    /**
     * Returns the inner area after margins, bars and scrollbars, unlike the base class rectangle
     * that getOuterRect returns.
     */
    public void getClientRect(Bounds bounds) {
        bounds.copy(clientRect);
    }

    public void getOuterRect(Bounds bounds) {
        super.getClientRect(bounds);
    }

    /**
     * Returns the mode cached by the last layout, which can differ from the model's current value.
     */
    short getShowTabs2(){
        return showTabs;
    }

    /**
     * Tests showTabs first because layoutView does not clear buttonRects when tabs are turned off,
     * so old bounds may remain.
     */
    boolean isInArrowButton(int x, int y, int i) {
        return showTabs != 0 && buttonRects[i].contains(x, y);
    }

    /**
     * Only the button strip is repainted, since the arrow buttons lie inside splitRect.
     */
    void setButtonHighlight(int i, boolean value) {
        buttonHighlight[i] = value;
        invalidateClientSplit();
    }

    void setButtonPressed(int i, boolean value) {
        buttonPressed[i] = value;
        invalidateClientSplit();
    }

    /**
     * Screen x of the left edge of slot i; for example, contentRect.x 40, tabPositions[i] 150 and
     * scrollOffset 60 give 130. Valid for i from 0 to the slot count.
     */
    public int getTabPos(int i) {
        return contentRect.x + tabPositions[i] - scrollOffset;
    }

    /**
     * Scans left to right from the partly shown tab before the first shown one and returns the
     * first non-hidden tab whose right edge lies past x. Hidden tabs have zero width, so they
     * never match. The plus slot is excluded, and -1 means x is outside contentRect or past the
     * last tab.
     */
    public int getTab(int x, int y) {
        if (contentRect.contains(x, y)) {
            int lastTab = getLastVisibleTab() - (tabModel.isShowNewTab()?1:0);
            for (int tab = Math.max(0, tabModel.getFirstShownTab() - 1); tab <= lastTab; tab++) {
                if (x < getTabPos(tab + 1) && !tabModel.isTabHidden(tab))
                    return tab;
            }
        }
        return -1;
    }

    /**
     * The plus tab occupies slot getTabCount(), so its edges are that slot's position and the next
     * one; points exactly on either edge do not count.
     */
    public boolean isInNewTab(int x, int y) {
        int tabCount = tabModel.getTabCount();
        return showTabs != 0
                && tabModel.isShowNewTab()
                && contentRect.contains(x, y)
                && x > getTabPos(tabCount)
                && x < getTabPos(tabCount + 1);
    }

    /**
     * Repaints only when the value actually changes.
     */
    public void setNewTabHighlight(boolean value) {
        if (value != newTabHighlight) {
            newTabHighlight = value;
            invalidateTabView();
        }
    }

    /**
     * Runs checkLayout first so contentRect is current. Returns the first shown tab whose right
     * edge is past x, or one past the last fully visible real tab when x is further right. With
     * edges at 100, 180 and 250 and x = 190, the answer is the tab ending at 250.
     */
    public int getTabInsertionIndex(int x, int y) {
        checkLayout();
        int lastTab = Math.min(getLastFullyVisibleTab(), tabModel.getTabCount() - 1);
        for (int tab = tabModel.getFirstShownTab(); tab <= lastTab; tab++) {
            if (x < getTabPos(tab + 1))
                return tab;
        }
        return lastTab + 1;
    }

    /**
     * Outside contentRect on the left counts only when the row is already scrolled to the start,
     * and outside on the right only when the first shown tab is the last non-hidden tab.
     */
    public boolean isDraggingInTabArea(int x) {
        return (x >= contentRect.x || tabModel.getFirstShownTab() == 0)
                && (x < contentRect.right() || tabModel.getFirstShownTab() == lastNonHiddenTab());
    }

    /**
     * Starting at the first shown tab, advances while the slot's left edge is still left of
     * contentRect.right(). The result is the first slot starting at or past that edge, or the last
     * slot; paint starts drawing from it.
     */
    private int getLastVisibleTab() {
        int count = tabSlotCount();
        int tab = tabModel.getFirstShownTab();
        while (tab < count - 1 && getTabPos(tab) < contentRect.right())
            tab++;
        return tab;
    }

    /**
     * A tab counts as fully visible when its right edge plus the slanted tail (two thirds of the
     * row height) fits. The loop tests the tab after the current candidate, hence tab + 2. The
     * first shown tab is returned even if it does not fit.
     */
    private int getLastFullyVisibleTab() {
        int tabCount = tabSlotCount();
        int lastFullyVisibleTab = tabModel.getFirstShownTab();
        while (lastFullyVisibleTab < tabCount - 1
                && getTabPos(lastFullyVisibleTab + 2) + contentRect.height * 2 / 3 <= contentRect.right()) {
            lastFullyVisibleTab++;
        }
        return lastFullyVisibleTab;
    }

    /**
     * Walks down from getTabCount() - 1 until a tab is not hidden, so it expects at least one tab
     * that is not hidden.
     */
    private int lastNonHiddenTab() {
        int tabCount = tabModel.getTabCount();
        int tab = tabCount;
        while (tabModel.isTabHidden(--tab))
            ;
        return tab;
    }

    /**
     * While dragging, a pointer left of the tab area scrolls back one tab and a pointer at or past
     * its right edge scrolls forward one.
     */
    public void checkTabScrolling(int x) {
        if (x < contentRect.x)
            scrollTabs(1);
        else if (x >= contentRect.right())
            scrollTabs(2);
    }

    /**
     * Tab count plus one when the plus tab is shown.
     */
    int tabSlotCount() {
        return tabModel.isShowNewTab() ? tabModel.getTabCount() + 1 : tabModel.getTabCount();
    }

    /**
     * Scrolling is deferred: the index is stored and the next paint's updateScrollPosition moves
     * the row. Out-of-range indices are ignored.
     */
    public void ensureVisibleTab(int index) {
        if (index >= 0 && index < tabSlotCount()) {
            pendingTab = index;
            invalidateTabView();
        }
    }

    /**
     * Forces both remeasuring and rescrolling, for changes that can alter tab widths;
     * invalidateTabView only rescrolls.
     */
    public void invalidateTabs() {
        tabLayoutDirty = true;
        tabWidthsDirty = true;
        invalidate(contentRect);
    }

    public void invalidateTabView() {
        tabLayoutDirty = true;
        invalidate(contentRect);
    }

    void invalidateClientSplit() {
        invalidate(splitRect);
    }

    /**
     * A scrollbar of the view moved (event 0 and 1 a step on or back, 2 and 3 a page, 4 a drag of
     * the thumb, 5 its release at a value). The scrollbars of the view's own panes are the
     * subclasses' to follow; here the scrollbars are drawn again.
     */
    public void scrollbarChanged(Controls.Scrollbar scrollbar, int scrollEvent) {
        invalidateScrollbars();
    }

    /** The user let go of a scrollbar's thumb. */
    public void scrollbarReleased(Controls.Scrollbar scrollbar) {
        invalidateScrollbars();
    }

    public void invalidateScrollbars() {
    }

    /**
     * Fills in the margins around the client area, in pixels; by default there are none.
     *
     * @param rect
     */
    protected void getMargins(IntRect rect) {
        rect.bottom = rect.right = rect.top = rect.left = 0;
    }

    /**
     * Copies a Bounds onto the component's bounds.
     */
    private void setEditorBounds(Controls.EditorComponent detail, Bounds rcDraw) {
        detail
                .setBounds(rcDraw.x,
                        rcDraw.y,
                        rcDraw.width,
                        rcDraw.height);
    }

    public void layoutView() {
        // Starts from the base class client area and removes the margins before any bars are
        // carved off.
        super.getClientRect(clientRect);

        getMargins(margins);
        clientRect.inset(margins);

        // make sure the parts are set to 0 width so paint is clear
        topBarRect.clear();
        vScrollColumnRect.clear();
        hScrollRowRect.clear();
        tabSplitterRect.clear();
        tabAreaRect.clear();
        contentRect.clear();

        // The horizontal scrollbar's preferred height sets the height of the bottom row and the
        // top bar; the vertical scrollbar's width sets the column width.
        final Dimension sbSizeX = hScrollbars[0].getPreferredSize();
        final Dimension sbSizeY = vScrollbars[0].getPreferredSize();

        showTabs = tabModel.getShowTabs();
        // carve space for top bar                                            
        if (showTabs == 2) {
            // The whole top bar becomes the tab area, and the client area then begins below it.
            topBarRect.setBounds(clientRect.x, clientRect.y, clientRect.width, sbSizeX.height);
            tabSplitterRect.clear();
            tabAreaRect.copy(topBarRect);
            contentRect.copy(tabAreaRect);
            clientRect.setTop(contentRect.bottom());
        }

        // Calculate splitter rects just for the button states
        vSplitterRect.clear();
        hSplitterRect.clear();
        // Splitters appear only when controls are enabled and the model asks for them.
        showSplitters = ViewToolkit.controlsEnabled && tabModel.isShowSplitters();
        if (showSplitters) {
            clientSplit = tabModel.getClientSplit();
            // The split coordinates are absolute, so the 7-pixel bands are placed at them directly
            // rather than offset from clientRect.
            if (clientSplit.x > 0)
                vSplitterRect.setBounds(clientSplit.x, clientRect.y, 7, clientRect.height);
            if (clientSplit.y > 0)
                hSplitterRect.setBounds(clientRect.x, clientSplit.y, clientRect.width, 7);
        } else {
            clientSplit = new IntPoint(0,0);
        }

        // compute scrollbar row/col rects
        if (clientRect.width <= 0 || clientRect.height <= 0) {
            // With no client area left, neither scrollbar is shown, whatever the model says.
            showVScrollbar = showHScrollbar = false;
        } else {
            showVScrollbar = ViewToolkit.controlsEnabled && tabModel.isShowVScrollbar();
            showHScrollbar = ViewToolkit.controlsEnabled && tabModel.isShowHScrollbar();
        }

        boolean validScrollArea = showVScrollbar;
        // Tab mode 1 needs the bottom row even when there is no horizontal scrollbar.
        boolean showHScrollRow = showHScrollbar || showTabs == 1;

        if (validScrollArea) {
            clientRect.width -= sbSizeY.width;
        }
        if (showHScrollRow) {
            clientRect.height -= sbSizeX.height;
        }

        if (validScrollArea) {
            vScrollColumnRect.setBounds(clientRect.right(), clientRect.y, sbSizeY.width, clientRect.height);
        }
        if (showHScrollRow) {
            // Without a horizontal scrollbar but with a column, the row widens under the column so
            // tabs get the full width; otherwise it stops at the column and leaves a corner.
            hScrollRowRect.setBounds(clientRect.x,
                    clientRect.bottom(),
                    showHScrollbar || !validScrollArea ? clientRect.width : clientRect.width + vScrollColumnRect.width,
                    sbSizeX.height);
        }
        if (!validScrollArea || !showHScrollRow) {
            cornerRect.clear();
        } else {
            // The width works out to vScrollColumnRect.right() - hScrollRowRect.right(); with a
            // column at x 500, 16 wide, and a row ending at 500 it is 16, and it becomes 0 when
            // the row already extends under the column.
            cornerRect.setBounds(hScrollRowRect.right(),
                    vScrollColumnRect.bottom(),
                    vScrollColumnRect.width - hScrollRowRect.right() + vScrollColumnRect.x,
                    hScrollRowRect.height);
        }

        // Compute scrollbar details
        if (showVScrollbar) {
            // When split vertically, the column is divided into two scrollbars around the
            // horizontal splitter. When splitters are shown but unused, a 7-pixel grip is placed
            // at the top of the column and the scrollbar starts below it.
            vScrollbarRects[0].copy(vScrollColumnRect);
            if (clientSplit.y > 0) {
                vScrollbarRects[1].copy(vScrollbarRects[0]);
                vScrollbarRects[0].setBottom(hSplitterRect.y);
                vScrollbarRects[1].setTop(hSplitterRect.bottom());
            } else if (showSplitters) {
                hSplitterRect.copy(vScrollbarRects[0]);
                hSplitterRect.height = 7;
                vScrollbarRects[0].setTop(hSplitterRect.bottom());
            }
        }

        if (showHScrollbar) {
            // Same on the horizontal axis: two scrollbars around the vertical splitter, or a
            // 7-pixel grip at the right end of the row.
            hScrollbarRects[0].copy(hScrollRowRect);
            if (clientSplit.x > 0) {
                hScrollbarRects[1].copy(hScrollbarRects[0]);
                hScrollbarRects[0].setRight(vSplitterRect.x);
                hScrollbarRects[1].setLeft(vSplitterRect.right());
            } else if (showSplitters) {
                vSplitterRect.copy(hScrollbarRects[0]);
                vSplitterRect.setLeft(vSplitterRect.right() - 7);
                hScrollbarRects[0].setRight(vSplitterRect.x);
            }
        }
        // In mode 1 with a horizontal scrollbar, the tabs take the first scrollbar's rectangle
        // less 7 pixels, scaled by the tab ratio. The compound multiply truncates, so 333 * 0.6
        // gives 199. The tab splitter follows, and the scrollbar then starts after it.
        if (showTabs == 1) {
            if (showHScrollbar) {
                tabAreaRect.copy(hScrollbarRects[0]);
                tabAreaRect.width -= 7;
                contentRect.copy(tabAreaRect);
                contentRect.width *= tabModel.getTabRatio();
                tabSplitterRect.setBounds(contentRect.right(),
                        contentRect.y,
                        7,
                        contentRect.height);
                hScrollbarRects[0].setLeft(tabSplitterRect.right());
            } else {
                tabSplitterRect.clear();
                tabAreaRect.copy(hScrollRowRect);
                contentRect.copy(tabAreaRect);
            }
        }

        // Position the scrollbar controls
        setEditorBounds(vScrollbars[0], vScrollbarRects[0]);
        // Second-pane scrollbars get bounds even when hidden; their visibility alone decides
        // whether they appear.
        setEditorBounds(vScrollbars[1], vScrollbarRects[1]);
        setEditorBounds(hScrollbars[0], hScrollbarRects[0]);
        setEditorBounds(hScrollbars[1], hScrollbarRects[1]);
        vScrollbars[0].setVisible(showVScrollbar);
        vScrollbars[1].setVisible(showVScrollbar && clientSplit.y > 0);
        hScrollbars[0].setVisible(showHScrollbar);
        hScrollbars[1].setVisible(showHScrollbar && clientSplit.x > 0);

        if (showTabs != 0) {

            int arrowWidth = contentRect.height - 4;

            // split button
            splitRect.copy(contentRect);
            // The button strip is 32 pixels wide; each arrow button is a square of row height
            // minus 4, set 1 pixel in and 2 down, and the right arrow sits 2 pixels after the
            // left.
            splitRect.width = 32;

            // left and right arrow buttons
            buttonRects[1].setBounds(splitRect.x + 1,
                    splitRect.y + 2,
                    splitRect.height - 4,
                    splitRect.height - 4);
            for (int i = 2; i < 3; i++) {
                buttonRects[i].copy(buttonRects[i - 1]);
                buttonRects[i].x += buttonRects[i - 1].width + 2;
            }

            // Tabs are drawn only right of the button strip.
            contentRect.setLeft(splitRect.right());

            // The row height may have changed, which affects the font and the widths, so both
            // dirty flags are raised.
            invalidateTabs();
        }
    }

    /**
     * setPoints3, setPoints4 and setPoints6 pad the unused vertices with zeros; with non-negative
     * inputs the zeros do not move the centering.
     */
    private void setPoints3(Bounds rcDraw, int x0, int y0, int x1, int y1, int x2, int y2) {
        setPoints(rcDraw, x0, y0, x1, y1, x2, y2, 0, 0, 0, 0, 0, 0, 0, 0);
    }

    private void setPoints4(Bounds rcDraw, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3) {
        setPoints(rcDraw, x0, y0, x1, y1, x2, y2, x3, y3, 0, 0, 0, 0, 0, 0);
    }

    private void setPoints6(Bounds rcDraw, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int x5, int y5) {
        setPoints(rcDraw, x0, y0, x1, y1, x2, y2, x3, y3, x4, y4, x5, y5, 0, 0);
    }

    private void setPoints(Bounds rcDraw, int x0, int y0, int x1, int y1, int x2, int y2, int x3, int y3, int x4, int y4, int x5, int y5, int x6, int y6) {
        polyX[0] = x0;
        polyY[0] = y0;
        polyX[1] = x1;
        polyY[1] = y1;
        polyX[2] = x2;
        polyY[2] = y2;
        polyX[3] = x3;
        polyY[3] = y3;
        polyX[4] = x4;
        polyY[4] = y4;
        polyX[5] = x5;
        polyY[5] = y5;
        polyX[6] = x6;
        polyY[6] = y6;
        if (rcDraw != null) {
            centerPoints(rcDraw);
        }
    }

    /**
     * Centers the shape's box, from the origin to its largest x and y, inside rcDraw. A triangle
     * reaching (4, 8) in a 14 by 14 button at (41, 20) is shifted by (46, 23).
     */
    private void centerPoints(Bounds rcDraw) {
        if (polyX.length != polyY.length)
            throw new AssertionError();
        int maxx = 0;
        int maxy = 0;
        for (int i = 0; i < polyX.length; i++) {
            maxx = Math.max(maxx, polyX[i]);
            maxy = Math.max(maxy, polyY[i]);
        }
        offsetPoints(rcDraw.x + (rcDraw.width - maxx) / 2,
                rcDraw.y + (rcDraw.height - maxy) / 2);
    }

    private void offsetPoints(int dx, int dy) {
        for (int i = 0; i < polyX.length; i++) {
            polyX[i] += dx;
            polyY[i] += dy;
        }
    }

    /**
     * Flips each y inside [top, bottom], so tabs hang down from the top bar in mode 2.
     */
    private void mirrorPoints(int top, int bottom) {
        for (int i = 0; i < polyY.length; i++) {
            polyY[i] = top + bottom - polyY[i];
        }
    }

    /**
     * Builds a tab outline and returns its vertex count. The right edge slants from the bottom at
     * xR - height + 1 up to xR, which lies two thirds of a row height past the next tab's left
     * edge, so neighbours overlap. The tab just before the first shown one starts at contentRect.x
     * - 1, which leaves only its tail visible. Any other index below that throws.
     */
    private int buildTabPolygon(int tabIndex) {
        int y0 = contentRect.y;
        int y1 = contentRect.y + contentRect.height - 1;
        int xR = getTabPos(tabIndex + 1) + contentRect.height * 2 / 3;
        if (tabIndex >= tabModel.getFirstShownTab()) {
            int xL = getTabPos(tabIndex);
            setPoints6(null, xL, y0, xL, y1 - 1, xL + 1, y1 - 1, xL + 1, y1, xR - contentRect.height + 1, y1, xR, y0);
            if (getTabModel().getShowTabs() == 2)
                mirrorPoints(y0, y1);
            return 6;
        } else if (tabIndex == tabModel.getFirstShownTab() - 1) {
            int x0 = contentRect.x - 1;
            setPoints4(null, x0, y0, x0, y1, xR - contentRect.height + 1, y1, xR, y0);
            if (getTabModel().getShowTabs() == 2)
                mirrorPoints(y0, y1);
            return 4;
        } else {
            throw new AssertionError();
        }
    }

    public void paint(DeviceContextBase dc, int x, int y, int width, int height) {
        super.paint(dc, x, y, width, height);

        // paint corner rect
        if (!cornerRect.isEmpty()) {
            dc.setFill(SystemColor.control.getRGB());
            dc.fillRect(cornerRect.x, cornerRect.y, cornerRect.width, cornerRect.height);
        }

        // compute tab text widths
        tabFont.m_bBold = true;
        // Steps the font down by 20 from the adjusted 200 until text height plus 1 fits the row or
        // the adjusted minimum of 140 is reached; if text at 200 needs 19 pixels in a 16-pixel
        // row, it tries 180, then 160.
        if (tabWidthsDirty) {
            int maxHeight = Font.adjustHeight(200, getGroup());
            int minHeight = Font.adjustHeight(140, getGroup());
            tabFont.m_nHeight = maxHeight;
            do {
                dc.setFont(tabFont);
                if (contentRect.height > 0 && tabFont.m_nHeight > minHeight
                        && dc.getTextHeight() + 1 > contentRect.height) {
                    tabFont.m_nHeight -= 20;
                } else {
                    break;
                }
            } while (true);

            if (tabWidthsDirty)
                computeTabWidths(dc);
        } else
            dc.setFont(tabFont);

        // Must follow the width computation, since updateScrollPosition reads tabPositions and
        // asserts that they are current.
        if (tabLayoutDirty)
            updateScrollPosition();

        dc.setFill(2);

        // Draw splitters
        if (showSplitters) {
            // Each splitter gets a line on its leading edge and a raised 3D body beside it.
            if (hSplitterRect.width > 0 && hSplitterRect.height > 0) {
                dc.setPen(2);
                dc.drawLine(hSplitterRect.x, hSplitterRect.y,
                        hSplitterRect.x + hSplitterRect.width - 1, hSplitterRect.y);
                dc.paint3dRect(hSplitterRect.x, hSplitterRect.y + 1,
                        hSplitterRect.width, hSplitterRect.height - 1, true);
            }
            if (vSplitterRect.width > 0 && vSplitterRect.height > 0) {
                dc.setPen(2);
                dc.drawLine(vSplitterRect.x, vSplitterRect.y,
                        vSplitterRect.x, vSplitterRect.y + vSplitterRect.height - 1);
                dc.paint3dRect(vSplitterRect.x + 1, vSplitterRect.y,
                        vSplitterRect.width - 1, vSplitterRect.height, true);
            }

            // Draw minimize box
            if (clientSplit.x > 0 && clientSplit.y > 0) {
                // Two crossing bars, 9 by 4 and 4 by 9, mark the point where both splitters meet.
                dc.setFill(2);
                dc.fillRect(vSplitterRect.x, hSplitterRect.y + 2, 9, 4);
                dc.fillRect(vSplitterRect.x + 2, hSplitterRect.y, 4, 9);
            }
        }

        // With tabs off, contentRect was cleared by layoutView, so nothing more is drawn.
        if (contentRect.height <= 0) {
            return;
        }

        int contentRight = contentRect.right();
        int contentBottom = contentRect.bottom();

        boolean bottomMode = showTabs == 1;

        super.getClientRect(newTabRect);

        // Paint unused corner
        if (newTabRect.right() > clientRect.right() && newTabRect.bottom() > clientRect.bottom()) {
            // Fills the area right of and below the client rectangle that no scrollbar covers.
            dc.setNullPen();
            dc.setFill(2);
            dc.rectangle(clientRect.right() + 1,
                    clientRect.bottom(),
                    newTabRect.right() - clientRect.right() - 1,
                    newTabRect.bottom() - clientRect.bottom());
        }

        dc.setPen(72);
        dc.frameRect(splitRect);
        dc.setFill(2);
        dc.fillRect(splitRect.x, splitRect.y + 1, splitRect.width - 1, splitRect.height - 2);

        // A pressed button is framed, and only an unpressed one shows the highlight fill.
        for (int i = 1; i < 3; i++) {
            if (buttonPressed[i])
                dc.frameRect(buttonRects[i]);
            else if (buttonHighlight[i]) {
                dc.setFill(67);
                dc.rectangle(buttonRects[i]);
            }
        }

        // Two 4 by 8 triangles centered in the arrow buttons: the first has its tip at x 0 and
        // points left, the second points right.
        dc.setFill(0);
        setPoints3(buttonRects[1], 4, 0, 4, 8, 0, 4);
        dc.fillPolygon(polyX, polyY, 0, 3);

        setPoints3(buttonRects[2], 0, 0, 0, 8, 4, 4);
        dc.fillPolygon(polyX, polyY, 0, 3);

        // paint background rect
        tabRect.set(contentRect);
        dc.setFill(2);
        dc.fillRect(tabRect.left, tabRect.top, tabRect.getWidth(), tabRect.getHeight());

        if (tabRect.intersect(x, y, x + width, y + height) && contentRight - contentRect.x > 0) {
            int distance = contentRect.x;
            int tabHeight = contentRect.y;
            int tabLen = contentRect.height;
            // start from the last visible tab
            int tabIndex = getLastVisibleTab();
            // In the bottom row, a 1-pixel line runs across the top as far as the tab splitter,
            // and the tab height loses that pixel.
            if (bottomMode) {
                dc.fillWithColor(distance, tabHeight++, tabSplitterRect.x - distance, 1, 67);
                tabLen--;
                dc.setFill(2);
            }
            
            dc.patCopy(distance, tabHeight, contentRight - contentRect.x, tabLen);

            // clip to the right edge of the tab area
            tabRect.right = contentRight;
            // if there are any tabs left
            if (contentRight > tabRect.left) {
                // Tabs are painted from the last visible slot down to the tab before the first
                // shown one, so each tab's fill covers the slanted tail of the tab to its right.
                int yTop = contentRect.y;
                int yBottom = contentRect.bottom() - 1;
                if (!bottomMode) {
                    --yBottom;
                    ++yTop;
                }

                // Two-pass drawing: the first pass skips the current tab and records whether it
                // was seen. At the end of the range, the loop jumps back to it with focusTab set
                // to 1, draws it last and on top, then stops.
                int focusTab = 0;
                boolean focusTabFound = false;
                // save the clipping region for drawing visible tabs
                dc.saveClip(tabRect);
                int selectedTab = tabModel.getCurrentTab();

                do {
                    // Trace with first shown tab 1, visible slots 0 to 3 and current tab 2: draw
                    // 3, skip 2, draw 1, draw the tail of 0, draw the baseline, then draw 2.
                    boolean doFocusTab = tabIndex == selectedTab;
                    boolean newTab = tabIndex >= tabModel.getTabCount();
                    if (doFocusTab)
                        focusTabFound = true;
                    if (!doFocusTab || focusTab != 0) {
                        if (newTab || !tabModel.isTabHidden(tabIndex)) {
                            boolean tabSelected;
                            // the plus tab follows the new-tab highlight state
                            if (!newTab)
                                tabSelected = tabModel.isTabSelected(tabIndex);
                            else
                                tabSelected = newTabHighlight;

                            // choose the tab's colors
                            if (tabSelected)
                                dc.setFill(1);
                            else
                                dc.setFill(2);

                            dc.setPen(72);
                            // The same vertices are filled and then outlined.
                            int count = buildTabPolygon(tabIndex);

                            dc.fillPolygon(polyX, polyY, count);
                            dc.polygon(polyX, polyY, count);
                            int tab1 = getTabPos(tabIndex);
                            int tab2 = getTabPos(tabIndex + 1);

                            dc.setTextColor(tabSelected ? 0 : 3);

                            // Only real tabs from the first shown one onward get text; the clipped
                            // tail before them and the plus tab draw none.
                            if (!newTab && tabIndex >= tabModel.getFirstShownTab())
                                tabModel.getTabText(tabIndex, tabTextBuffer);
                            else
                                tabTextBuffer.clear();

                            // The font is reset only when boldness changes, so only the current
                            // tab is bold.
                            if (tabFont.m_bBold != doFocusTab) {
                                tabFont.m_bBold = doFocusTab;
                                dc.setFont(tabFont);
                            }

                            // rect of this tab
                            tabRect.set(getTabPos(tabIndex),
                                    contentRect.y,
                                    getTabPos(tabIndex + 1),
                                    contentRect.y + contentRect.height);
                            // The text box spans from this tab's left edge to the next tab's left
                            // edge and leaves out the slant.
                            IconData icon = newTab ? null : tabModel.getTabIcon(tabIndex);
                            if (icon == null)
                                dc.drawText(tabTextBuffer, tabRect, 162L);
                            else {
                                // Centers the text, a 2-pixel gap and the icon as a group. A
                                // 100-pixel tab with 50 pixels of text and a 16-pixel icon gives w
                                // = 68 and extra = 32, so 16 pixels are trimmed from each side and
                                // the icon is drawn at the right end.
                                int w = dc.getTextExtentX(tabTextBuffer) + 2 + icon.getWidth();
                                int extra = tabRect.getWidth() - w;
                                int d = extra / 2;
                                tabRect.left += d;
                                tabRect.right -= extra - d;
                                dc.drawText(tabTextBuffer, tabRect, 161L);
                                dc.drawIcon(icon, tabRect.right - icon.getWidth(), tabRect.top + (tabRect.getHeight() - icon.getHeight()) / 2);
                            }

                            if (newTab) {
                                // The plus icon is created on first use and cached, then shifted
                                // right by a third of the row height before centering.
                                if (newTabIcon == null)
                                    newTabIcon = ViewToolkit.createImageIcon(ResourceHelper.getResources(getGroup()), 1073741833, getPalette().getRGB(2));
                                tabRect.left += contentRect.height / 3;
                                dc.drawIcon(newTabIcon, tabRect.left + (tabRect.getWidth() - newTabIcon.getWidth()) / 2, tabRect.top + (tabRect.getHeight() - newTabIcon.getHeight()) / 2);
                            }

                            // Reached for the current tab only in the second pass, because the
                            // first pass skips it.
                            if (doFocusTab)
                                break;
                        }
                    }
                    tabIndex--;
                    // Reached after drawing the tab before the first shown one, or tab 0: the
                    // baseline is drawn before the current tab so that the current tab's fill can
                    // cover it.
                    if (tabIndex + 1 == Math.max(0, tabModel.getFirstShownTab() - 1)) {
                        dc.setPen(72);
                        if (showTabs != 2) {
                            dc.drawLine(contentRect.x,
                                    contentRect.y,
                                    contentRect.right(),
                                    contentRect.y);
                        } else {
                            dc.drawLine(contentRect.x,
                                    contentRect.bottom() - 1,
                                    contentRect.right(),
                                    contentRect.bottom() - 1);
                        }
                        if (focusTab == 0 && focusTabFound) {
                            tabIndex = selectedTab;
                            focusTab = 1;
                        } else {
                            break;
                        }
                    }
                } while (true);
                // Pairs with the saveClip above.
                dc.restoreClip();
            }
        }

        // The tab splitter is a raised 3D rectangle with a line along the top of the tab row.
        if (tabSplitterRect.width > 0) {
            dc.paint3dRect(tabSplitterRect.x,
                    tabSplitterRect.y,
                    tabSplitterRect.width,
                    tabSplitterRect.height, true);
            dc.setPen(72);
            dc.drawLine(tabSplitterRect.x,
                    contentRect.y,
                    tabSplitterRect.right(),
                    contentRect.y);
        }
    }

    /**
     * XOR drawing means a second call at the same slot erases the marker. It is a triangle 8
     * pixels wide with its tip 2 pixels above the row at the slot's left edge, pointing down.
     * Slots outside the visible range are ignored.
     */
    void drawInsertionMarker(DeviceContextBase dc, int nTab) {
        checkLayout();
        if (nTab < tabModel.getFirstShownTab() || nTab > getLastVisibleTab())
            return;

        dc.setXORMode();
        polyX[0] = getTabPos(nTab);
        polyX[1] = polyX[0] + 4;
        polyX[2] = polyX[0] - 4;
        polyY[0] = contentRect.y - 2;
        polyY[2] = polyY[1] = polyY[0] - 4;
        dc.fillPolygon(polyX, polyY, 3);
        dc.setPaintMode();
    }

    /**
     * Command 2 moves forward to the next non-hidden tab if some slot is not fully visible; 1
     * moves back to the previous non-hidden tab; 0 jumps to the start; 3 jumps to the start and
     * asks the next paint to scroll until the last slot shows. Other values do nothing.
     */
    public void scrollTabs(int cmd) {
        switch (cmd) {
            case 2:
                if (getLastFullyVisibleTab() < tabSlotCount() - 1) {
                    int tab = tabModel.getFirstShownTab() + 1;
                    int tabCount = tabModel.getTabCount();
                    while (tab < tabCount && tabModel.isTabHidden(tab))
                        tab++;
                    if (tab < tabCount)
                        tabModel.setFirstShownTab(tab);
                }
                break;
            case 1:
                if (tabModel.getFirstShownTab() > 0) {
                    int tab = tabModel.getFirstShownTab() - 1;
                    while (tab >= 0 && tabModel.isTabHidden(tab))
                        tab--;
                    if (tab >= 0)
                        tabModel.setFirstShownTab(tab);
                }
                break;
            case 0:
                tabModel.setFirstShownTab(0);
                break;
            case 3:
                tabModel.setFirstShownTab(0);
                ensureVisibleTab(tabSlotCount() - 1);
                break;

        }
    }


    /**
     * The current tab always ends up selected; any other tab flips, so a selected tab 4 becomes
     * unselected when it is not current.
     */
    void toggleTabSelection(int tab) {
        tabModel.setTabSelected(tab, tab == tabModel.getCurrentTab() || !tabModel.isTabSelected(tab));
        invalidate(contentRect);
    }

    /**
     * Splits the view automatically. The default implementation does nothing.
     *
     * @param splitX
     * @param splitY
     */
    public void autoSplit(boolean splitX, boolean splitY) throws OperationException {
    }

    /**
     * Leaves room for a 7-pixel splitter on each axis.
     */
    public Bounds getSplittableRect() {
        return new Bounds(clientRect.x, clientRect.y,
                clientRect.width - 7,
                clientRect.height - 7);
    }

    public void snapToGrid(IntPoint pt) {
    }

    /**
     * Builds tabPositions as running sums. Each tab's width is its text width plus the row height
     * (which leaves room for the slant), plus the icon width and 2 pixels when there is an icon.
     * Hidden tabs add 0 and the plus slot adds 36. With a row height of 18 and text widths 40 and
     * 55, the edges are 0, 58, 131 and 167. The array grows with half again as much spare room.
     */
    private void computeTabWidths(DeviceContextBase dc) {
        int visibleTabCount = tabModel.getTabCount();
        int slotCount = tabSlotCount();
        if (tabPositions.length < slotCount + 1)
            tabPositions = new int[slotCount + 1 + slotCount / 2];
        tabPositions[0] = 0;
        for (int i = 0; i < slotCount; i++) {
            if (i == visibleTabCount) { // Plus tab
                tabPositions[i + 1] = tabPositions[i] + 36;
            } else if (tabModel.isTabHidden(i))
                tabPositions[i + 1] = tabPositions[i];
            else {
                tabModel.getTabText(i, tabTextBuffer);
                tabPositions[i + 1] = dc.getTextExtentX(tabTextBuffer) +
                        tabPositions[i] + contentRect.height;
                IconData icon = tabModel.getTabIcon(i);
                if (icon != null)
                    tabPositions[i + 1] += icon.getWidth() + 2;
            }
        }
        tabWidthsDirty = false;
    }

    /**
     * Requires fresh widths. A pending tab left of the first shown tab becomes the first shown tab
     * at once. Otherwise the loop sets scrollOffset and, while the pending tab is past the last
     * fully visible one, advances the first shown tab by one non-hidden tab and recomputes.
     */
    private void updateScrollPosition() {
        if (tabWidthsDirty)
            throw new AssertionError();
        int tabCount = tabModel.getTabCount();
        int slotCount = tabSlotCount();
        // bring the pending tab into view
        if (pendingTab >= 0 && pendingTab < slotCount) {
            if (pendingTab < tabModel.getFirstShownTab()) {
                tabModel.setFirstShownTab(pendingTab);
                pendingTab = -1;
            }
        } else
            pendingTab = -1;

        do {
            // first, the scroll position is set according to the first visible tab position
            int firstVisibleTab = tabModel.getFirstShownTab();
            // Scrolled rows start half a row height (rounded up) right of the tab area's edge,
            // which leaves room for the previous tab's tail; with tabPositions[3] = 150 and a
            // height of 18 the offset is 141.
            scrollOffset = firstVisibleTab != 0 ? tabPositions[firstVisibleTab] - (contentRect.height + 1) / 2 : 0;

            // See if the pending tab is fully visible; if not, scroll one tab further.
            if (pendingTab >= 0) {
                if (pendingTab < firstVisibleTab)
                    throw new AssertionError();
                int lastFullyDisplayedTab = getLastFullyVisibleTab();
                if (pendingTab > lastFullyDisplayedTab) {
                    boolean lastTab = pendingTab == tabCount;
                    boolean penultimate = lastFullyDisplayedTab == pendingTab - 1;
                    int tab = firstVisibleTab + 1;
                    while (tab < tabCount && tabModel.isTabHidden(tab))
                        tab++;
                    if (tab < tabCount && tab != firstVisibleTab)
                        tabModel.setFirstShownTab(tab);

                    // When the target is the plus slot and the tab just before it is already fully
                    // visible, the target moves back to that tab, and the next pass then clears
                    // it.
                    if (lastTab && penultimate)
                        pendingTab--;
                } else
                    pendingTab = -1;
            } else
                break;
        } while (true);
        tabLayoutDirty = false;
    }

    /**
     * Returns the font used for drawing the text of the tabs in this strip.
     *
     * @return The tab font.
     */

    public Font getTabFont() {
        // The object returned is the one paint resizes and toggles to bold, so its height and
        // weight reflect the last paint.
        return tabFont;
    }
}
