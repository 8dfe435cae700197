package com.mirafen.mvc;

import com.mirafen.paint.Palette;

/**
 * A view as its adapter sees it: the adapter paints it with the view's palette.
 */
public interface ViewInfo {

	Palette getPalette();
}
