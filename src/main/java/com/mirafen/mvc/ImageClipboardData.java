package com.mirafen.mvc;

/**
 * An image on the clipboard, kept as the bytes of its PNG encoding.
 */
public class ImageClipboardData extends ClipboardData {

	private static final long serialVersionUID = 1L;

	private byte[] imageBytes;

	public byte[] getImageBytes() {
		return imageBytes;
	}

	public void setImageBytes(byte[] imageBytes) {
		this.imageBytes = imageBytes;
	}

	@Override
	public DataFlavors getDataFlavor() {
		return DataFlavors.eImageFlavor;
	}
}
