package com.mirafen.paint;

import java.awt.Image;

/**
 * A decoded image that a device context draws scaled into a rectangle.
 */
public class ImageData {

	private final Image image;

	public ImageData(Image image) {
		this.image = image;
	}

	public Image getImage() {
		return image;
	}

	/** The width in pixels, or -1 while it is not known yet. */
	public int getWidth() {
		return image.getWidth(null);
	}

	/** The height in pixels, or -1 while it is not known yet. */
	public int getHeight() {
		return image.getHeight(null);
	}
}
