package com.mirafen.mvc;

import com.mirafen.paint.IconData;
import com.mirafen.util.LocalizedResources;

import java.awt.Dimension;
import java.awt.image.BufferedImage;

/**
 * What the views need of the window system when no adapter hands it to them, such as for the
 * copies of views that undo keeps.
 */
public final class ViewToolkit {

	/** False where no window controls can be shown; views then lay out without scrollbars. */
	public static boolean controlsEnabled = !java.awt.GraphicsEnvironment.isHeadless();

	/** The breadth of a scrollbar in pixels. */
	private static final int SCROLLBAR_SIZE = 16;

	private ViewToolkit() {
	}

	/** A scrollbar that keeps its values and bounds without being shown. */
	public static Controls.Scrollbar createScrollbar(boolean vertical) {
		return new DetachedScrollbar(vertical);
	}

	/** The side of the icons that resource pictures make. */
	private static final int ICON_SIZE = 16;

	/**
	 * The icon of resource id, with the pixels of the color transparentRgb see-through. The
	 * resource pictures are not part of this build, so the icon is a see-through one of the usual
	 * size.
	 */
	public static IconData createImageIcon(LocalizedResources resources, int id, int transparentRgb) {
		BufferedImage image = new BufferedImage(ICON_SIZE, ICON_SIZE, BufferedImage.TYPE_INT_ARGB);
		return new IconData(image, ICON_SIZE, ICON_SIZE);
	}

	private static final class DetachedScrollbar implements Controls.Scrollbar {

		private final boolean vertical;
		private final java.awt.Rectangle bounds = new java.awt.Rectangle();
		private boolean visible;
		private int value;
		private int visibleAmount;
		private int minimum;
		private int maximum;
		private javax.swing.BoundedRangeModel model;

		DetachedScrollbar(boolean vertical) {
			this.vertical = vertical;
		}

		/** Its breadth, and along its length the length it was last laid out with. */
		public Dimension getPreferredSize() {
			return vertical ? new Dimension(SCROLLBAR_SIZE, bounds.height) : new Dimension(bounds.width, SCROLLBAR_SIZE);
		}

		public void setVisible(boolean visible) {
			this.visible = visible;
		}

		public boolean isVisible() {
			return visible;
		}

		public void setBounds(int x, int y, int width, int height) {
			bounds.setBounds(x, y, width, height);
		}

		public int getValue() {
			return value;
		}

		/** Sets the value, kept within minimum and maximum less the visible amount. */
		public void setValue(int value) {
			this.value = Math.max(minimum, Math.min(value, maximum - visibleAmount));
		}

		public int getMinimum() {
			return minimum;
		}

		public int getMaximum() {
			return maximum;
		}

		public int getVisibleAmount() {
			return visibleAmount;
		}

		public void setValues(int value, int visibleAmount, int minimum, int maximum) {
			this.visibleAmount = visibleAmount;
			this.minimum = minimum;
			this.maximum = Math.max(minimum, maximum);
			setValue(value);
		}

		/** Takes the model's range now; the values are kept here afterwards. */
		public void setScrollbarModel(javax.swing.BoundedRangeModel model) {
			this.model = model;
			if (model != null) {
				setValues(model.getValue(), model.getExtent(), model.getMinimum(), model.getMaximum());
			}
		}

		public boolean getValueIsAdjusting() {
			return model != null && model.getValueIsAdjusting();
		}
	}
}
