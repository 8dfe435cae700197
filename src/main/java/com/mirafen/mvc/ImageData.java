package com.mirafen.mvc;

/**
 * The name that the drawing manager gives ImageClipboardData.
 */
public class ImageData extends ImageClipboardData {

	private static final long serialVersionUID = 1L;
}
