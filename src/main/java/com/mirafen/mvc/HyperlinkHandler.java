package com.mirafen.mvc;

/**
 * The name that the workbook adapters give ClipboardAdapter.
 */
public interface HyperlinkHandler extends ClipboardAdapter {
}
