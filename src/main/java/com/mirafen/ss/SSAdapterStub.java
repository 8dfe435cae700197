package com.mirafen.ss;

import app.sheet.ui.AwtDrawContext;
import com.mirafen.mvc.AdapterStub;
import com.mirafen.mvc.ClipboardAdapter;
import com.mirafen.paint.Bounds;
import com.mirafen.paint.DeviceContextBase;
import com.mirafen.paint.Font;
import com.mirafen.paint.IconData;
import com.mirafen.paint.TextLayout;
import com.mirafen.paint.TransformMatrix;
import com.mirafen.util.CellGroup;
import com.mirafen.util.DeviceBitmap;
import com.mirafen.util.LocaleInfo;

import java.awt.Dialog;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

/**
 * The adapter of a view that no window shows (an SSView, or a chart's view made without a window),
 * as while a book is read, calculated or printed:
 * it paints and measures on a scratch image, and requests that only a shown view could answer
 * (repaint, focus, cursors, controls, timers) change nothing.
 */
public class SSAdapterStub extends AdapterStub {

	/** Font heights are in twips; measuring is done at the usual screen resolution. */
	private static final int RESOLUTION = 96;

	/** The view this adapter serves; it is never handed to init, as no window shows it. */
	private final com.mirafen.mvc.BaseView view;
	private boolean repaint;
	private short cursor;

	public SSAdapterStub(com.mirafen.mvc.BaseView view) {
		this.view = view;
	}

	@Override
	public CellGroup getGroup() {
		return view.getGroup();
	}

	/** The view this adapter serves, though init never joined it. */
	@Override
	public com.mirafen.mvc.BaseView getView() {
		return view;
	}

	@Override
	public com.mirafen.mvc.ViewInfo getViewInfo() {
		return view;
	}

	@Override
	public TextLayout createTextLayout() {
		return new ScratchTextLayout();
	}

	@Override
	public boolean isRepaint() {
		return repaint;
	}

	@Override
	public void setRepaint(boolean repaint) {
		this.repaint = repaint;
	}

	@Override
	public boolean userClick() {
		return false;
	}

	@Override
	public void userMove() {
	}

	@Override
	public boolean hasClient() {
		return false;
	}

	@Override
	public com.mirafen.mvc.ViewAdapter getClient() {
		return null;
	}

	@Override
	public void getBounds(Bounds bounds) {
		bounds.copy(new Bounds(0, 0, preferredWidth, preferredHeight));
	}

	@Override
	public int getWidth() {
		return preferredWidth;
	}

	@Override
	public int getHeight() {
		return preferredHeight;
	}

	@Override
	public int getMouseButton() {
		return 0;
	}

	@Override
	public int getMouseX() {
		return 0;
	}

	@Override
	public int getMouseY() {
		return 0;
	}

	@Override
	public int getScreenMouseX() {
		return 0;
	}

	@Override
	public int getScreenMouseY() {
		return 0;
	}

	@Override
	public boolean isMouseClick() {
		return false;
	}

	@Override
	public boolean isMouseDown() {
		return false;
	}

	@Override
	public boolean isAltDown() {
		return false;
	}

	@Override
	public boolean isControlDown() {
		return false;
	}

	@Override
	public boolean isShiftDown() {
		return false;
	}

	@Override
	public boolean isScrollLock() {
		return false;
	}

	@Override
	public boolean isPopupTrigger() {
		return false;
	}

	@Override
	public boolean isFocus() {
		return false;
	}

	@Override
	public boolean isActive() {
		return false;
	}

	@Override
	public boolean isDisplayable() {
		return false;
	}

	@Override
	public boolean isShowing() {
		return false;
	}

	/** A context that paints on a scratch image of the view's size, at least one pixel. */
	@Override
	public DeviceContextBase getDC() {
		BufferedImage image = new BufferedImage(Math.max(1, preferredWidth), Math.max(1, preferredHeight),
				BufferedImage.TYPE_INT_ARGB);
		AwtDrawContext dc = new AwtDrawContext();
		dc.init(null, image.createGraphics(), this, false, getGroup());
		return dc;
	}

	@Override
	public void release(DeviceContextBase dc) {
		dc.dispose();
	}

	@Override
	public TransformMatrix createTransform() {
		return new TransformMatrix();
	}

	@Override
	public void repaint(int x, int y, int width, int height) {
	}

	@Override
	public void requestFocus() {
	}

	@Override
	public void setBounds(int x, int y, int width, int height) {
		preferredWidth = width;
		preferredHeight = height;
	}

	@Override
	public void setVisible(boolean visible) {
	}

	/** No user can see the message: it goes to the error stream and no button is chosen. */
	@Override
	public int messageBox(String messageText, String title, short messageType) {
		System.err.println(title == null || title.isEmpty() ? messageText : title + ": " + messageText);
		return 0;
	}

	/** No user can answer, which counts as a cancel. */
	@Override
	public String editText(String title, String text, int type, int maxLength, int x, int y) {
		return null;
	}

	@Override
	public void doModal(Dialog dialog) {
	}

	@Override
	public void add(Object control, boolean opaque, int order) {
	}

	@Override
	public void remove(Object control, boolean opaque) {
	}

	@Override
	public void addListeners(Object object) {
	}

	@Override
	public void removeListeners(Object object) {
	}

	@Override
	public void childIsActive() {
	}

	/** Keeps the kind and returns the one before it. */
	@Override
	public short setCursor(short kind) {
		short old = cursor;
		cursor = kind;
		return old;
	}

	@Override
	public void deleteCursor(short kind) {
	}

	@Override
	public short createCursor(DeviceBitmap bitmap, int type) {
		return (short) type;
	}

	@Override
	public IconData createImageIcon(DeviceBitmap bitmap, int width, int height) {
		return new IconData(new BufferedImage(Math.max(1, width), Math.max(1, height), BufferedImage.TYPE_INT_ARGB),
				width, height);
	}

	@Override
	public boolean isInvertOnDrag() {
		return false;
	}

	@Override
	public void updateGUILater() {
	}

	@Override
	public int getUILocale() {
		CellGroup group = getGroup();
		return group != null ? group.getUILocale() : 0;
	}

	@Override
	public LocaleInfo getBasicLocaleInfo() {
		CellGroup group = getGroup();
		return group != null ? new LocaleInfo(group.getFormatLocale(), group.getUILocale()) : null;
	}

	@Override
	public int getTextHeight(Font font) {
		FontMetrics metrics = metricsOf(font, 100);
		return metrics.getMaxAscent() + metrics.getMaxDescent();
	}

	/** The shared clipboard that the windowed views use too (a private one where the system's can't be had). */
	@Override
	public ClipboardAdapter getClipboardAdapter() {
		return app.peer.BaseControlAdapter.s_clipboardAdapter;
	}

	@Override
	public void setTimer() {
	}

	@Override
	public void killTimer() {
	}

	@Override
	public void setAnchor(int x, int y, short kind) {
	}

	@Override
	public void drawScrollAnchor(int x, int y) {
	}

	@Override
	public boolean wantsUIEvents() {
		return false;
	}

	@Override
	public void checkController() {
	}

	/** The metrics of a font (height in twips) at a scale in percent, on a scratch image. */
	static FontMetrics metricsOf(Font font, int scale) {
		int size = Math.max(1, Math.round(RESOLUTION * font.m_nHeight * scale / (1440f * 100)));
		int style = (font.m_bBold ? java.awt.Font.BOLD : 0) | (font.m_bItalic ? java.awt.Font.ITALIC : 0);
		Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
		try {
			return g.getFontMetrics(new java.awt.Font(font.m_name, style, size));
		} finally {
			g.dispose();
		}
	}

	/** Measures characters in the font last set. */
	private static class ScratchTextLayout implements TextLayout {
		private FontMetrics metrics;

		public void setFont(Font font, CellGroup group, int scale) {
			metrics = metricsOf(font, scale);
		}

		public int width(char c) {
			return metrics != null ? metrics.charWidth(c) : 0;
		}

		public void releaseFont() {
			metrics = null;
		}
	}
}
