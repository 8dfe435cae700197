package com.mirafen.mvc;

/**
 * The name that the spreadsheet model gives TextClipboardData.
 */
public class TextContents extends TextClipboardData {

	private static final long serialVersionUID = 1L;
}
