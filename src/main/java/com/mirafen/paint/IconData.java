package com.mirafen.paint;

import java.awt.Image;

/**
 * A small image of a given size, such as the icon of a sheet tab, that a device context draws at
 * a position.
 */
public class IconData {

	private final Image image;
	private final int width;
	private final int height;

	public IconData(Image image, int width, int height) {
		this.image = image;
		this.width = width;
		this.height = height;
	}

	public Image getImage() {
		return image;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}
}
