package com.mirafen.mvc;

/**
 * The page setup of something printed: margins in inches, and the paper size in twips as it lies
 * in portrait orientation.
 */
public interface PrintInfo {

	double getLeftMargin();

	double getRightMargin();

	double getTopMargin();

	double getBottomMargin();

	boolean isLandscape();

	/** The paper width in twips, in portrait orientation. */
	int getWidth();

	/** The paper height in twips, in portrait orientation. */
	int getHeight();
}
