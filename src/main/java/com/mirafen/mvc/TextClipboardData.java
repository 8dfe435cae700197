/*
 * Holds one string for the clipboard and reports it under the string data flavor.
 */
package com.mirafen.mvc;

/**
 * Text on the clipboard.
 */
public class TextClipboardData extends ClipboardData {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays null until setText is called, so getText returns null before then.
	 */
	private String text;

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	@Override
	public DataFlavors getDataFlavor() {
		return DataFlavors.eStringFlavor;
	}
}
