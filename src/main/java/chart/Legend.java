/*
 * Lays out and paints a chart legend as a list of VZ items mirrored from the painter's legend
 * model. Items are rebuilt from the model lazily while the dirty flag is set, then measured
 * (computeInnerSize), sized to the available inner area (sizeToContent) and placed by placement
 * code (positionLegend). The plot area is then shrunk to make room (reserveArea) before the items
 * are arranged in a row or grid. The painter's legendLayoutPending and axisLayoutPending flags
 * order this work: prepareLayout runs the full layout once per pending request, and adjustPosition
 * later recentres the legend on the final plot bounds. The public font callbacks let item fonts be
 * shrunk, or items truncated, when the legend is too large.
 */
package chart;

import app.chart.ChartSeriesContainer;

import app.chart.LocationModel;

import app.chart.BackDrop;

import app.chart.ElementFormat;

import app.chart.SelectionInfo;

import com.mirafen.CellException;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Extent;
import com.mirafen.paint.ImageMapElement;
import com.mirafen.util.Array;

public class Legend extends ChartBase {
   /**
    * Class of chart.VZ, resolved by reflection on first construction and reused by every later
    * legend.
    */
   static Class itemClass;
   Array items;
   private boolean dirty;
   /**
    * Largest item width (cx) and height (cy) from the last measurement; these are the cell size
    * for grid layouts.
    */
   private Extent maxItemExtent = new Extent();
   /**
    * Summed item widths and heights from the last measurement; cx decides whether all items fit on
    * one row.
    */
   private Extent totalExtent = new Extent();
   // set when the layout has to leave room for the area from getSubtitleArea()
   private boolean apiSelected;
   
   Legend(ChartObject chart) {
      super(chart);
      this.items = new Array(itemClass != null ? itemClass : (itemClass = loadClass("chart.VZ")));
      // Starting dirty makes the first visibility check or layout pull the items from the model.
      this.markDirty();
   }

   public boolean isVisible() {
      if (this.getModel().isVisible()) {
         // Refreshing first means a visible model with no items reports the legend hidden, so
         // nothing is laid out or drawn.
         this.refreshIfDirty();
         return this.getItemCount2() > 0;
      } else {
         return false;
      }
   }

   public void model2ViewSize(LocationModel location, int availableWidth, int availableHeight) {
      // Auto-sized legends are left alone here. A manual legend takes its stored twips size
      // converted to logical units, and falls back to the base sizing when no size was stored.
      if (!location.isAutoSize()) {
         Bounds twips = this.getModel().getTwipsCoordinates();
         if (twips.isEmpty()) {
            super.model2ViewSize(location, availableWidth, availableHeight);
         } else {
            this.width = this.m_painter.twipsToLogicalX(twips.width);
            this.height = this.m_painter.twipsToLogicalY(twips.height);
         }
      }

   }

   protected BackDrop getBackDrop() {
      return this.getModel();
   }

   protected ChartLabel getLabel() {
      return this.getModel();
   }

   protected LocationModel getModelLocation() {
      return this.getModel().getLocation();
   }

   void paintImageMap(DeviceContextBase dc) {
      // The legend element is made current so item entries nest under it, and collapseImageMap
      // ends that nesting; each item is told whether it intersects the legend bounds.
      ImageMapElement element = dc.getImageMap().addChild(ChartMapConstants.eLegendElement);
      element.setCoordinates(this);
      dc.setImageMap(element);
      int count = this.getItemCount2();

      for (int index = 0; index < count; index++) {
         VZ item = this.getItemAt(index);
         item.addToImageMap(dc, index, this.intersects(item));
      }

      dc.collapseImageMap();
   }

   void drawSelection() {
      // The up and down shifts bracket the fit, so the pivot-field offset is applied only while
      // fitting.
      this.adjustForPivotFields(true);
      this.m_painter.fitToDrawingArea(this, this.isAutoSize2(), !this.apiSelected);
      this.adjustForPivotFields(false);
   }

   void prepareLayout(DeviceContextBase dc) {
      // Does nothing unless the painter asked for a legend layout; the flag is cleared at the end
      // so later draws reuse this layout.
      this.refreshIfDirty();
      if (this.m_painter.legendLayoutPending) {
         // The first pass uses the full inner height. If it overlaps the subtitle, a second pass
         // runs with apiSelected set, which removes the space above the subtitle's bottom from the
         // inner height. axisLayoutPending is then cleared so adjustPosition cannot move the
         // legend back onto the subtitle.
         this.apiSelected = false;
         this.applyLayout(dc);
         if (this.overlapsSubtitle()) {
            this.apiSelected = true;
            this.applyLayout(dc);
            this.m_painter.axisLayoutPending = false;
         }

         // Items are arranged only after the final pass, because arrangeItems shrinks the plot
         // area and must run once per layout.
         this.arrangeItems(dc);
         this.m_painter.legendLayoutPending = false;
      }

   }

   void adjustPosition(DeviceContextBase dc) {
      // Recentres the legend on the final plot bounds for placements that positionLegend flagged
      // as pending.
      if (this.m_painter.axisLayoutPending) {
         ChartSeriesContainer layout = this.getPlotArea();
         Bounds plot = layout.getPlotBounds();
         if (!layout.equals(plot)) {
            int oldX = this.x;
            int oldY = this.y;
            this.adjustForPivotFields(true);
            // Placements 0 and 2 recentre horizontally, 3 and 4 vertically, and the others keep
            // their position. Example: plot x 100, plot width 600 and legend width 200 give x =
            // 100 + 200 = 300.
            switch (this.getModel().getPlacement()) {
               case 0:
               case 2:
                  this.x = plot.x + (plot.width - this.width) / 2;
                  break;
               case 1:
               case 5:
               case 6:
               case 7:
               default:
                  break;
               case 3:
               case 4:
                  this.y = plot.y + (plot.height - this.height) / 2;
            }

            this.adjustForPivotFields(false);
            // A move that would overlap the subtitle is undone. Otherwise the new position is
            // saved to the model, and the already placed items are shifted by the same delta.
            if (this.overlapsSubtitle()) {
               this.x = oldX;
               this.y = oldY;
            } else {
               this.view2Model();
               int dx = this.x - oldX;
               int dy = this.y - oldY;
               if (dx != 0 || dy != 0) {
                  this.translateItems(dx, dy);
               }
            }
         }

         // Cleared on every path, so the recentring happens once per layout.
         this.m_painter.axisLayoutPending = false;
      }

   }

   void draw(DeviceContextBase dc, SelectionInfo options) {
      // Without a device context nothing is laid out. In API mode every item is visited unfiltered
      // unless checkAPISelection accepts the legend itself. Otherwise the backdrop and the items
      // inside the legend are rendered through the selection options.
      if (dc == null) {
         if (options.isAPIMode()) {
            if (!options.checkAPISelection(this)) {
               this.refreshIfDirty();
               this.drawItems(dc, options, false);
            }
         } else if (this.isVisible() && this.m_painter.intersectsClipBounds(this)) {
            this.renderBackDrop(options);
            this.drawItems(dc, options, true);
         }
      } else if (this.isVisible()) {
         // Layout and recentring run before the clip test, so the test uses the final bounds.
         this.prepareLayout(dc);
         this.adjustPosition(dc);
         if (this.m_painter.intersectsClipBounds(this)) {
            this.drawBackDrop(dc);
            this.drawItems(dc, options, true);
         }
      }

   }

   void drawItems(DeviceContextBase dc, SelectionInfo options, boolean visibleOnly) {
      if (dc != null) {
         // Items are clipped to the legend shrunk by the painter's m_iX18/m_iY18 on each side;
         // growing back afterwards restores the legend's own bounds.
         dc.saveClip();
         this.grow(-this.m_painter.m_iX18, -this.m_painter.m_iY18);
         dc.clip(this);
         this.grow(this.m_painter.m_iX18, this.m_painter.m_iY18);
      }

      int count = this.getItemCount2();

      for (int index = 0; index < count; index++) {
         VZ item = this.getItemAt(index);
         // With visibleOnly false, every item is drawn, including items outside the legend.
         if (!visibleOnly || this.intersects(item)) {
            item.draw(dc, options);
         }
      }

      if (dc != null) {
         dc.restoreClip();
      }

   }

   LegendLayout getModel() {
      // The model lives on the painter and is fetched on each call, never cached here.
      return this.m_painter.getLegendArea();
   }

   void markDirty() {
      this.dirty = true;
   }

   /** The legend's items changed: they are taken again from the model before the next layout. */
   void invalidateLayout() {
      this.markDirty();
   }

   /** Lays the legend out, when a layout is pending, and places its items. */
   void layoutLegend(DeviceContextBase dc) {
      this.prepareLayout(dc);
   }

   boolean isAutoSize2() {
      return this.getModelLocation().isAutoSize();
   }

   boolean isVerticalLayout() {
      return this.getModel().isVertical();
   }

   void updateManualSize(boolean autoSize) {
      super.updateManualSize(autoSize);
      // Only when switching to manual sizing is the model told to update from the current layout.
      if (!autoSize) {
         this.getModel().updateForManualSizeFromLayout();
      }

   }

   private void adjustForPivotFields(boolean up) {
      // Moves the legend up by the active pivot field item height when pivot fields exist, or back
      // down. Callers pair the two calls, so coordinates assigned in between end up that much
      // lower once the down call runs.
      if (this.m_painter.hasPivotFields()) {
         int fieldsHeight = this.getFontSize().height;
         this.moveY(up ? -fieldsHeight : fieldsHeight);
      }

   }

   private void refreshIfDirty() {
      if (this.dirty) {
         // The flag is cleared only after syncItems returns, so an exception inside it leaves the
         // legend dirty and the next call retries.
         this.syncItems();
         this.dirty = false;
      }

   }

   private void positionLegend() {
      // Cleared first and set again only by placements 0, 2, 3 and 4, the ones adjustPosition
      // recentres.
      this.m_painter.axisLayoutPending = false;
      // Without auto layout, the legend keeps its current position.
      if (this.m_painter.m_bAutoLayout) {
         ChartSeriesContainer layout = this.getPlotArea();
         int marginX = this.m_painter.m_iX144;
         int marginY = this.m_painter.m_iY144;
         this.adjustForPivotFields(true);
         // Positions use the painter's m_iX144/m_iY144 margins, and placement 7 leaves the
         // position unchanged. Example for placement 5: painter width 1000, legend width 200 and
         // margin 20 give x = 780, y = 20.
         switch (this.getModel().getPlacement()) {
            case 0:
               this.x = layout.x + (layout.width - this.width) / 2;
               this.y = this.m_painter.height - this.height - marginY;
               this.m_painter.axisLayoutPending = true;
               break;
            case 1:
               this.x = this.m_painter.width - this.width - marginX;
               // A compact legend, under half the inner height, goes to the top instead of
               // centring on the plot; reserveArea then pushes the plot down to match.
               if (this.isCompact()) {
                  this.y = marginY;
               } else {
                  this.y = layout.y + (layout.height - this.height) / 2;
               }
               break;
            case 2:
               this.x = layout.x + (layout.width - this.width) / 2;
               ChartTitleElement title = this.m_painter.getSubtitleArea();
               this.y = title.isVisible() ? title.bottom() + marginY : marginY;
               this.m_painter.axisLayoutPending = true;
               break;
            case 3:
               this.x = this.m_painter.width - this.width - marginX;
               this.y = layout.y + (layout.height - this.height) / 2;
               this.m_painter.axisLayoutPending = true;
               break;
            case 4:
               this.x = marginX;
               this.y = layout.y + (layout.height - this.height) / 2;
               this.m_painter.axisLayoutPending = true;
               break;
            case 5:
               this.x = this.m_painter.width - this.width - marginX;
               this.y = marginY;
               break;
            case 6:
               this.x = this.m_painter.width - this.width - marginX;
               this.y = this.m_painter.height - this.height - marginY;
               break;
            case 7:
            default:
               break;
            case 8:
               this.x = marginX;
               this.y = marginY;
               break;
            case 9:
               this.x = marginX;
               this.y = this.m_painter.height - this.height - marginY;
         }

         this.adjustForPivotFields(false);
      }

   }

   private void reserveArea() {
      // Takes space, plus a gap, from the plot area on the legend's side. Placement 0 (bottom)
      // shrinks the plot's height. Right-side placements 1, 3, 5 and 6 shrink its width. Placement
      // 2 (top) and left-side placements 4, 8 and 9 shift the plot by the legend's size. Placement
      // 7 leaves the plot untouched.
      if (this.m_painter.m_bAutoLayout) {
         ChartSeriesContainer layout = this.getPlotArea();
         int gapX = this.m_painter.m_iX72;
         int gapY = this.m_painter.m_iY72;
         this.adjustForPivotFields(true);
         switch (this.getModel().getPlacement()) {
            case 0:
               layout.height -= this.height + gapY;
               break;
            case 1:
               layout.width -= this.width + gapX;
               if (this.isCompact()) {
                  layout.moveY(this.height + gapY);
               }
               break;
            case 2:
               layout.moveY(this.height + gapY);
               break;
            case 3:
            case 5:
            case 6:
               layout.width -= this.width + gapX;
               break;
            case 4:
            case 8:
            case 9:
               layout.moveX(this.width + gapX);
               break;
            case 7:
         }

         this.adjustForPivotFields(false);
      }

   }

   private boolean isClipped() {
      // While this is true, sizeToContent skips its oversize clamps, which leaves doReduceFonts to
      // detect an oversize legend.
      return this.m_painter.m_bAutoLayout && this.getModel().doReduceFont();
   }

   private void toInnerSize(CellPoint size) {
      // With apiSelected, the height above the subtitle's bottom edge is subtracted. Example:
      // painter y 0, subtitle bottom 80 and inner height 500 give 420.
      this.m_painter.getInnerSize(size);
      if (this.apiSelected) {
         size.y -= this.m_painter.getSubtitleArea().bottom() - this.m_painter.y;
      }

   }

   private VZ getItemAt(int index) {
      return (VZ)this.items.getObject(index);
   }

   private int getItemCount2() {
      return this.items.getSize();
   }

   private int getMaxItemHeight() {
      int maxHeight = 0;
      int count = this.getItemCount2();

      for (int index = 0; index < count; index++) {
         maxHeight = Math.max(maxHeight, this.getItemAt(index).getFontHeight());
      }

      return maxHeight;
   }

   private ChartSeriesContainer getPlotArea() {
      return this.m_painter.getBaseChart();
   }

   private FontSize getFontSize() {
      return this.m_painter.getPivotFieldsArea().getActiveItem();
   }

   private void syncItems() {
      // The model is validated first so its item count is current. The array is resized only when
      // the count changes, and new slots get fresh VZ items. Every item is then rebound to its
      // model entry, so existing VZ objects are reused across refreshes.
      LegendLayout model = this.getModel();
      model.validate();
      int oldCount = this.getItemCount2();
      int newCount = model.getItemCount();
      if (oldCount != newCount) {
         this.items.setSize(newCount, true);

         for (int index = oldCount; index < newCount; index++) {
            this.items.setObject(index, new VZ(this.m_painter));
         }
      }

      for (int index = 0; index < newCount; index++) {
         this.getItemAt(index).setItem(model.getItem(index));
      }

   }

   private boolean overlapsSubtitle() {
      // Overlap is checked only when the painter adjusts intersecting text and the title is
      // visible.
      return this.m_painter.isAdjustTextIntersect() && this.m_painter.getTitleArea().isVisible() && this.m_painter.getSubtitleArea().intersects(this);
   }

   private boolean isCompact() {
      // The borrowed global point is released right after its value is read; each getGlobalPoint
      // in this class is paired with releaseGlobalPoint.
      CellPoint size = this.m_painter.getGlobalPoint();
      this.toInnerSize(size);
      int innerHeight = size.y;
      this.m_painter.releaseGlobalPoint();
      return this.height < innerHeight / 2;
   }

   private boolean allowsMultiColumn() {
      return this.m_painter.getChartModel().getExtendedFeatures().isAllowMultiColVerticalLegend();
   }

   private void applyLayout(DeviceContextBase dc) {
      // Sizes the legend and places it, then records the resulting size in twips on the model and
      // syncs the position to the model.
      this.layoutWithFontManager(dc);
      this.positionLegend();
      this.getModel().setTwipsDimensions(dc.device2TwipsX(this.width), dc.device2TwipsY(this.height));
      this.view2Model();
   }

   private void arrangeItems(DeviceContextBase dc) {
      this.reserveArea();
      this.layoutItemGrid();
   }

   private void layoutItemGrid() {
      // Uses a single row when the summed item widths fit the legend width; otherwise computeGrid
      // picks the rows and columns from the legend width.
      int totalWidth = this.totalExtent.cx;
      int count = this.getItemCount2();
      boolean singleRow = totalWidth <= this.width;
      int columns;
      int rows;
      if (singleRow) {
         columns = count;
         rows = 1;
      } else {
         CellPoint grid = this.m_painter.getGlobalPoint();
         this.computeGrid(true, this.width, grid);
         columns = grid.x;
         rows = grid.y;
         this.m_painter.releaseGlobalPoint();
      }

      int itemWidth = this.maxItemExtent.cx;
      int itemHeight = this.maxItemExtent.cy;
      if (singleRow) {
         int left = this.x;
         int top = this.y;
         if (this.height - itemHeight > 0) {
            top += (this.height - itemHeight) / 2;
         }

         // Spare width is split into an equal gap after each item, with half a gap before the
         // first. Example: width 500, items totalling 400 and a count of 4 give gap 25 and offset
         // 12.
         int gap = (this.width - totalWidth) / count;
         int offset = gap / 2;

         for (int index = 0; index < count; index++) {
            VZ item = this.getItemAt(index);
            item.setItemBounds(left + offset, top, item.width, itemHeight);
            left += item.width + gap;
         }
      } else {
         int offsetX;
         int offsetY;
         int cellWidth;
         int cellHeight;
         // Auto-sized legends pack items into cells of the largest item extent, starting at the
         // top-left corner. Manual legends divide their own size into equal cells and centre the
         // items. An item wider than its cell is narrowed to the cell, and a cell no taller than
         // the item grows to the item height.
         if (this.isAutoSize2()) {
            offsetX = 0;
            offsetY = 0;
            cellWidth = itemWidth;
            cellHeight = itemHeight;
         } else {
            cellWidth = this.width / columns;
            cellHeight = this.height / rows;
            offsetX = (cellWidth - itemWidth) / 2;
            offsetY = (cellHeight - itemHeight) / 2;
            if (offsetX < 0) {
               offsetX = 0;
               itemWidth = cellWidth;
            }

            if (offsetY <= 0) {
               offsetY = 0;
               itemHeight = cellHeight = Math.max(itemHeight, cellHeight);
            }
         }

         int left = offsetX + this.x;
         int top = offsetY + this.y;
         int index = 0;

         for (int row = 0; row < rows; row++) {
            // Items fill row by row and stop at count, so the last row may be partial.
            for (int column = 0; column < columns && index != count; column++) {
               this.getItemAt(index++).setItemBounds(left + column * cellWidth, top + row * cellHeight, itemWidth, itemHeight);
            }
         }
      }

   }

   private void sizeToContent(int availableWidth, int availableHeight) {
      int itemWidth = this.maxItemExtent.cx;
      // Pivot fields widen every cell to at least the active pivot field item width.
      if (this.m_painter.hasPivotFields()) {
         itemWidth = Math.max(itemWidth, this.getFontSize().width);
      }

      int itemHeight = this.maxItemExtent.cy;
      if (this.isVerticalLayout()) {
         // Multi-column vertical legends first get as many rows as fit the available height. If
         // that makes the legend wider than half the available width, the columns are recomputed
         // to fit that half. The height is then capped at the available height unless fonts are
         // being reduced.
         if (this.allowsMultiColumn()) {
            CellPoint grid = this.m_painter.getGlobalPoint();
            this.computeGrid(false, availableHeight, grid);
            this.width = grid.x * itemWidth;
            this.height = grid.y * itemHeight;
            int maxWidth = availableWidth * 50 / 100;
            if (this.width > maxWidth && !this.isClipped()) {
               this.computeGrid(true, maxWidth, grid);
               this.width = grid.x * itemWidth;
               this.height = grid.y * itemHeight;
            }

            this.m_painter.releaseGlobalPoint();
            if (this.height > availableHeight && !this.isClipped()) {
               this.height = availableHeight;
            }
         } else {
            // Single-column legends cap the width at 35 percent of the available width, even while
            // fonts are being reduced.
            this.width = itemWidth;
            this.height = itemHeight * this.getItemCount2();
            int maxWidth = availableWidth * 35 / 100;
            if (this.width > maxWidth) {
               this.width = maxWidth;
            }

            if (this.height > availableHeight && !this.isClipped()) {
               this.height = availableHeight;
            }
         }
      } else {
         int totalWidth = this.totalExtent.cx;
         // Horizontal legends take one row when all items fit, or else a grid by available width.
         // The height is capped at half the available height unless fonts are being reduced.
         if (totalWidth <= availableWidth) {
            this.width = totalWidth;
            this.height = itemHeight;
         } else {
            CellPoint grid = this.m_painter.getGlobalPoint();
            this.computeGrid(true, availableWidth, grid);
            this.width = grid.x * itemWidth;
            this.height = grid.y * itemHeight;
            this.m_painter.releaseGlobalPoint();
         }

         int maxHeight = availableHeight * 50 / 100;
         if (this.height > maxHeight && !this.isClipped()) {
            this.height = maxHeight;
         }
      }

   }

   private void computeInnerSize(DeviceContextBase dc, int availableWidth, int availableHeight) {
      LegendLayout model = this.getModel();
      int maxWidth;
      int maxHeight;
      // Limits passed to each item: for auto-sized vertical legends, 50 or 35 percent of the
      // available width; for auto-sized horizontal ones, the full width; for manual legends, the
      // current width. Height is always limited to 40 percent.
      if (this.isAutoSize2()) {
         if (this.isVerticalLayout()) {
            maxWidth = availableWidth * (byte)(this.allowsMultiColumn() ? 50 : 35) / 100;
            maxHeight = availableHeight * 40 / 100;
         } else {
            maxWidth = availableWidth * 100 / 100;
            maxHeight = availableHeight * 40 / 100;
         }
      } else {
         maxWidth = this.width;
         maxHeight = availableHeight * 40 / 100;
      }

      int largestWidth = 0;
      int largestHeight = 0;
      int sumWidth = 0;
      int sumHeight = 0;
      // The tallest item font height is found once and passed to every item's size call.
      int fontHeight = this.getMaxItemHeight();
      boolean keyAreaWide = model.isKeyAreaWide();
      int count = this.getItemCount2();

      for (int index = 0; index < count; index++) {
         VZ item = this.getItemAt(index);
         item.size(dc, maxWidth, maxHeight, fontHeight, keyAreaWide);
         largestWidth = Math.max(largestWidth, item.width);
         largestHeight = Math.max(largestHeight, item.height);
         sumWidth += item.width;
         sumHeight += item.height;
      }

      // These extents drive later sizing, grid layout and truncation until the next measurement.
      this.maxItemExtent.cx = largestWidth;
      this.maxItemExtent.cy = largestHeight;
      this.totalExtent.cx = sumWidth;
      this.totalExtent.cy = sumHeight;
   }

   // stores the number of columns in grid.x and the number of rows in grid.y
   private void computeGrid(boolean byWidth, int extent, CellPoint grid) {
      int count = this.getItemCount2();
      int columns;
      int rows;
      if (byWidth) {
         // Finds how many cells fit along extent, derives the other dimension by ceiling division,
         // then recomputes the first to balance the grid. Example by width: 5 items, extent 400
         // and cell width 100 give 4 fitting columns, then 2 rows, then 3 columns. If no cell
         // fits, the items form a single column by width, or a single row by height.
         int fitColumns = extent / this.maxItemExtent.cx;
         rows = fitColumns <= 0 ? count : (count + fitColumns - 1) / fitColumns;
         columns = (count + rows - 1) / rows;
      } else {
         int fitRows = extent / this.maxItemExtent.cy;
         columns = fitRows <= 0 ? count : (count + fitRows - 1) / fitRows;
         rows = (count + columns - 1) / columns;
      }

      grid.x = columns;
      grid.y = rows;
   }

   private void translateItems(int dx, int dy) {
      // Shifts each item by the legend's own move, so the items stay aligned without a re-layout.
      int index = this.getItemCount2();

      while (index-- > 0) {
         this.getItemAt(index).translate(dx, dy);
      }

   }

   public void delete() {
      this.getModel().delete();
   }

   public ElementFormat getSelectedFormat() {
      return this.getModel().getFormat();
   }

   public Object getSelectedItem() {
      return this.getModel();
   }

   public String getSelectedTip() {
      return this.m_painter.getRscString(1073741836);
   }

   public short getSelectedType() {
      return 4;
   }

   public boolean isSelectionDraggable() {
      return !this.m_painter.getChartModel().isPivotGraph();
   }

   public void setSelectedFormat(ElementFormat format) throws CellException {
      this.getModel().setFormat(format);
   }

   public boolean doReduceFonts(DeviceContextBase dc) {
      // Only while fonts are being reduced, reports whether the legend still exceeds the limit
      // that sizeToContent skipped. That limit is half the inner width for multi-column vertical
      // legends, the full inner height for single-column ones, and half the inner height for
      // horizontal ones.
      boolean reduce = false;
      if (this.isClipped()) {
         CellPoint size = this.m_painter.getGlobalPoint();
         this.toInnerSize(size);
         int innerWidth = size.x;
         int innerHeight = size.y;
         this.m_painter.releaseGlobalPoint();
         if (this.isVerticalLayout()) {
            if (this.allowsMultiColumn()) {
               int maxWidth = innerWidth * 50 / 100;
               if (this.width > maxWidth) {
                  reduce = true;
               }
            } else if (this.height > innerHeight) {
               reduce = true;
            }
         } else {
            int maxHeight = innerHeight * 50 / 100;
            if (this.height > maxHeight) {
               reduce = true;
            }
         }
      }

      return reduce;
   }

   public int getFontItemCount() {
      return this.getItemCount2();
   }

   public int getFontItemHeight(int index) {
      return this.getItemAt(index).getFontHeight();
   }

   public void initFontItem(DeviceContextBase dc, int index) {
      // The device context is not used here.
      this.getItemAt(index).initFont();
   }

   public void layoutWithCurrentFonts(DeviceContextBase dc) {
      // Measures every item against the inner size; only auto-sized legends then derive a new
      // legend size, while manual legends keep theirs.
      CellPoint size = this.m_painter.getGlobalPoint();
      this.toInnerSize(size);
      int innerWidth = size.x;
      int innerHeight = size.y;
      this.m_painter.releaseGlobalPoint();
      this.computeInnerSize(dc, innerWidth, innerHeight);
      if (this.isAutoSize2()) {
         this.sizeToContent(innerWidth, innerHeight);
      }

   }

   public void reduceFontFailed(DeviceContextBase dc) {
      // Used when fonts cannot shrink enough: the height is cut to the whole rows that fit, and
      // the last item still shown is marked truncated.
      CellPoint size = this.m_painter.getGlobalPoint();
      this.toInnerSize(size);
      int innerWidth = size.x;
      int innerHeight = size.y;
      this.m_painter.releaseGlobalPoint();
      int itemWidth = this.maxItemExtent.cx;
      int itemHeight = this.maxItemExtent.cy;
      CellPoint grid;
      if (this.isVerticalLayout()) {
         int rows;
         if (this.allowsMultiColumn()) {
            int maxWidth = innerWidth * 50 / 100;
            grid = this.m_painter.getGlobalPoint();
            this.computeGrid(true, maxWidth, grid);
            this.width = grid.x * itemWidth;
            // Example: 10 items in 3 columns and 4 rows with room for 2 rows give a height of 2
            // rows and truncate item min(6, 10) - 1 = 5. With no room for a row, the height is
            // kept and the last item of the first row is truncated.
            rows = Math.min(grid.y, innerHeight / itemHeight);
            if (rows > 0) {
               this.height = rows * itemHeight;
               this.getItemAt(Math.min(rows * grid.x, this.getItemCount2()) - 1).setTruncated(true);
            } else {
               this.getItemAt(grid.x - 1).setTruncated(true);
            }

            this.m_painter.releaseGlobalPoint();
         } else {
            // For a single column, the item in the last fitting row is marked, or the first item
            // when no row fits.
            rows = Math.min(this.getItemCount2(), innerHeight / itemHeight);
            int lastIndex;
            if (rows > 0) {
               this.height = rows * itemHeight;
               lastIndex = rows - 1;
            } else {
               lastIndex = 0;
            }

            this.getItemAt(lastIndex).setTruncated(true);
         }
      } else {
         int maxHeight = innerHeight * 50 / 100;
         // Horizontal legends are limited to half the inner height. When no row fits, the height
         // becomes that half, and truncation is skipped if all items fit on one row.
         int rows = Math.min(this.getItemCount2(), maxHeight / itemHeight);
         if (rows > 0) {
            this.height = rows * itemHeight;
            grid = this.m_painter.getGlobalPoint();
            this.computeGrid(true, this.width, grid);
            this.getItemAt(rows * grid.x - 1).setTruncated(true);
            this.m_painter.releaseGlobalPoint();
         } else {
            this.height = maxHeight;
            if (this.totalExtent.cx <= this.width) {
               return;
            }

            grid = this.m_painter.getGlobalPoint();
            this.computeGrid(true, this.width, grid);
            this.getItemAt(grid.x - 1).setTruncated(true);
            this.m_painter.releaseGlobalPoint();
         }
      }

   }

   public void setFontItemHeight(int index, int fontHeight) {
      this.getItemAt(index).setFontHeight(fontHeight);
   }

   static Class loadClass(String className) {
      // A missing class is rethrown as NoClassDefFoundError that carries the original exception as
      // its cause.
      try {
         return Class.forName(className);
      } catch (ClassNotFoundException e) {
         throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
      }
   }
}
