package com.mirafen.mvc;

import java.awt.Dimension;

import javax.swing.BoundedRangeModel;

/**
 * The window system controls that the views place as their children.
 */
public final class Controls {

	private Controls() {
	}

	/** A scrollbar of a view. */
	public interface Scrollbar extends EditorComponent {

		Dimension getPreferredSize();

		void setVisible(boolean visible);

		boolean isVisible();

		int getValue();

		void setValue(int value);

		int getMinimum();

		int getMaximum();

		/** The extent of the visible part, in the scrollbar's units. */
		int getVisibleAmount();

		void setValues(int value, int visibleAmount, int minimum, int maximum);

		/** Takes its range from the model (the view's), which it reads and writes from now on. */
		void setScrollbarModel(BoundedRangeModel model);

		/** True while the user drags the thumb. */
		boolean getValueIsAdjusting();
	}

	/** A control placed inside a view, such as the cell editor or a scrollbar. */
	public interface EditorComponent {

		void setBounds(int x, int y, int width, int height);
	}
}
