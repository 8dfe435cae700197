/*
 * Places a chart data label against a bounds rectangle and converts between its pixel position and
 * a model offset stored in thousandths of the series bounds. layoutLabel sizes the label, picks an
 * outside or centered default spot and records it in m_iDefaultX/m_iDefaultY. It then either
 * applies an automatic position and writes it back to the model, or applies the stored model
 * offset. view2ModelXYOffset measures from that recorded default, so it needs layoutLabel to have
 * run first. In horizontal charts the axes swap: the model y offset moves the label sideways and
 * the model x offset moves it vertically.
 */
package chart;

import app.chart.PointLabelInfo;

import app.chart.PointLabelGroup;

import app.chart.LocationModel;

import com.mirafen.paint.Bounds;
import com.mirafen.paint.CellPoint;
import com.mirafen.paint.DeviceContextBase;

public class DataLabel extends PointLabelInfo {
   public DataLabel(ChartObject chart, PointLabelGroup seriesInfo) {
      super(chart, seriesInfo);
   }

   // offsets are kept in thousandths of the series bounds
   public void model2ViewXYOffset(LocationModel location) {
      CellPoint offset = location.getOffset();
      int offsetX = offset.x;
      int offsetY = offset.y;
      // A zero offset leaves x and y unchanged and skips the bounds lookup.
      if (offsetX != 0 || offsetY != 0) {
         Bounds bounds = this.getSeriesInfo().getSeriesBounds();
         int boundsWidth = bounds.width;
         int boundsHeight = bounds.height;
         int dx = 0;
         int dy = 0;
         if (this.isVertical()) {
            // Rounds half away from zero, because Java division truncates: offset 125 on width 400
            // gives (50000 + 500) / 1000 = 50, and -125 gives (-50000 - 500) / 1000 = -50.
            dx = (offsetX * boundsWidth + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000;
            dy = (offsetY * boundsHeight + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
            if (this.isReversed()) {
               dy = -dy;
            }
         } else {
            // Horizontal charts swap axes: model y becomes the sideways shift, negated unless
            // reversed, and model x becomes the vertical shift, which is always negated.
            dx = (offsetY * boundsWidth + (offsetY >= 0 ? 1000 : -1000) / 2) / 1000;
            if (!this.isReversed()) {
               dx = -dx;
            }

            dy = -((offsetX * boundsHeight + (offsetX >= 0 ? 1000 : -1000) / 2) / 1000);
         }

         // The shift is added to whatever x and y already hold, so applying it twice moves the
         // label twice.
         this.x += dx;
         this.y += dy;
      }

   }

   /**
    * Inverse of model2ViewXYOffset(): distance from the default position, in thousandths of the
    * series bounds. For example, dx 20 on a width of 400 gives 50. Auto-located labels always
    * store a zero offset.
    */
   public void view2ModelXYOffset(LocationModel location) {
      int offsetX = 0;
      int offsetY = 0;
      if (!location.isAutoLocation()) {
         int dx = this.x - this.m_iDefaultX;
         int dy = this.y - this.m_iDefaultY;
         if (dx != 0 || dy != 0) {
            Bounds bounds = this.getSeriesInfo().getSeriesBounds();
            int boundsWidth = bounds.width;
            int boundsHeight = bounds.height;
            if (this.isVertical()) {
               // Same rounding as the forward conversion: dx -20 on width 400 gives (-20000 - 200)
               // / 400 = -50.5, which truncates to -50.
               offsetX = (dx * 1000 + (dx >= 0 ? boundsWidth : -boundsWidth) / 2) / boundsWidth;
               offsetY = (dy * 1000 + (dy >= 0 ? boundsHeight : -boundsHeight) / 2) / boundsHeight;
               if (this.isReversed()) {
                  offsetY = -offsetY;
               }
            } else {
               // The sign choices mirror model2ViewXYOffset, so converting an offset to the view
               // and back gives about the same value.
               offsetY = (dx * 1000 + (dx >= 0 ? boundsWidth : -boundsWidth) / 2) / boundsWidth;
               if (!this.isReversed()) {
                  offsetY = -offsetY;
               }

               offsetX = -((dy * 1000 + (dy >= 0 ? boundsHeight : -boundsHeight) / 2) / boundsHeight);
            }
         }
      }

      location.setOffset(offsetX, offsetY);
   }

   /**
    * Hidden labels are skipped, keeping their previous position and leader line. gapX and gapY are
    * the spacing between the label and the bounds edge.
    */
   void layoutLabel(DeviceContextBase dc, Bounds bounds, boolean vertical) {
      if (this.isVisible()) {
         boolean reversed = this.isReversed();
         int gapX = this.m_painter.m_iX18;
         int gapY = this.m_painter.m_iY18;
         // Must run before width, height, halfWidth() and halfHeight() are read below.
         this.computeSize(dc);
         int outsideX = 0;
         int outsideY = 0;
         // Centers the label on the bounds: a midX of 200 with a half width of 20 gives centerX
         // 180.
         int centerX = bounds.midX() - this.halfWidth();
         int centerY = bounds.midY() - this.halfHeight();
         // The outside spot is past the top edge normally and past the bottom when reversed. In
         // horizontal charts it is past the right edge, or the left when reversed.
         if (vertical) {
            outsideX = centerX;
            if (reversed) {
               outsideY = bounds.bottom() + gapY + 1;
            } else {
               outsideY = bounds.y - this.height - gapY;
            }
         } else {
            if (reversed) {
               outsideX = bounds.x - this.width - gapX;
            } else {
               outsideX = bounds.right() + gapX + 1;
            }

            outsideY = centerY;
         }

         // Default position 1 means outside. Any other value centers the label.
         if (this.getDefaultPosition() == 1) {
            this.x = outsideX;
            this.y = outsideY;
         } else {
            this.x = centerX;
            this.y = centerY;
         }

         // The default position is the base that view2ModelXYOffset() measures offsets from, so it
         // must be set before the auto or manual branch.
         this.m_iDefaultX = this.x;
         this.m_iDefaultY = this.y;
         // An auto-located label takes a position from getCurrentPosition() and writes it back to
         // the model. Otherwise the stored model offset is applied.
         if (this.isAutoLocation()) {
            // Case 2 puts the label inside at the far edge, and case 4 inside at the near edge.
            // Any other value keeps the default position set above.
            switch (this.getCurrentPosition()) {
               case 1:
                  this.x = outsideX;
                  this.y = outsideY;
                  break;
               case 2:
                  if (vertical) {
                     this.x = centerX;
                     if (reversed) {
                        this.y = bounds.bottom() - this.height - gapY;
                     } else {
                        this.y = bounds.y + gapY + 1;
                     }
                  } else {
                     if (reversed) {
                        this.x = bounds.x + gapX + 1;
                     } else {
                        this.x = bounds.right() - this.width - gapX;
                     }

                     this.y = centerY;
                  }
                  break;
               case 3:
                  this.x = centerX;
                  this.y = centerY;
                  break;
               case 4:
                  if (vertical) {
                     this.x = centerX;
                     if (reversed) {
                        this.y = bounds.y + gapY + 1;
                     } else {
                        this.y = bounds.bottom() - this.height - gapY;
                     }
                  } else {
                     if (reversed) {
                        this.x = bounds.right() - this.width - gapX;
                     } else {
                        this.x = bounds.x + gapX + 1;
                     }

                     this.y = centerY;
                  }
            }

            this.view2Model();
         } else {
            this.model2View();
         }

         // The leader line is anchored 3 pixels outside the bounds edge, on the side the label
         // sits outside of.
         if (vertical) {
            this.layoutLine(bounds.midX(), reversed ? bounds.bottom() + 3 : bounds.y - 3);
         } else {
            this.layoutLine(reversed ? bounds.x - 3 : bounds.right() + 3, bounds.midY());
         }
      }

   }

   /**
    * Assumes the data point info is a ReversibleSeriesInfo; any other type fails the cast.
    */
   private boolean isReversed() {
      return ((ReversibleSeriesInfo) this.m_dataPointInfo).m_bReverseLayout;
   }

   /**
    * Reads the orientation from the painter's base chart, not from the vertical argument that
    * layoutLabel receives.
    */
   private boolean isVertical() {
      return this.m_painter.getBaseChart().m_bVertical;
   }
}
