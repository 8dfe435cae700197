package com.mirafen;

import C.MZ;

import J.A_2;
import J.B_2;

import T.HI;

import V.E_2;

import com.mirafen.paint.AI;
import com.mirafen.paint.DC;
import com.mirafen.paint.HZ;
import com.mirafen.paint.Palette;
import com.mirafen.paint.VI;
import com.mirafen.util.Array;
import com.mirafen.util.FD;
import com.mirafen.util.KC;
import com.mirafen.util.SJ;
import com.mirafen.util.W_2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Toolkit;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ImageEncoder {
	private AI          imageMap;

	private Image       image;
	private int         maxColors        = 256;
	private E_2 customPalette;
	private boolean        allColors        = false;
	private boolean        standardPalette  = false;
	private boolean        grayScale        = false;
	private boolean        standard16       = true;
	private boolean        antiAlias        = false;
	private boolean        packBits         = true;
	private boolean        rle              = false;
	private JChart     imageDrawer;
	private Graphics    targetGraphics;
	private Color       backgroundColor  = null;
	private Color       fillColor        = null;

	private Palette     palette          = null;
	private int         screenResolution = 96;
	private E_2 workColors       = null;
	private E_2 fixedColors;
	private int         pixelsX          = 96;
	private int         pixelsY          = 96;
	private boolean     countColors      = true;
	private int         offsetX          = 0;
	private int         offsetY          = 0;
	private int         imageWidth;
	private int         imageHeight;
	private E_2 paletteColors    = null;
	private E_2 standard16Colors = null;
	private E_2 extendedColors   = null;
	private int[]       paletteArray     = null;
	private B_2      encodedImage;
	private int         colorFidelity    = 6;

	private static int[] standard16Table = {
		// array of the standard 16 colors
		0xFF000000,
		0xFF0000FF,
		0xFF00FF00,
		0xFF00FFFF,
		0xFFFF0000,
		0xFFFF00FF,
		0xFFFFFF00,
		0xFFFFFFFF,
		0xFF000080,
		0xFF008000,
		0xFF008080,
		0xFF800000,
		0xFF800080,
		0xFF808000,
		0xFF808080,
		0xFFC0C0C0
	};

	private static int[] extendedTable = {
		0xffffffff,
		0xffffffcc,
		0xffffff99,
		0xffffff66,
		0xffffff33,
		0xffffff00,
		0xffffccff,
		0xffffcccc,
		0xffffcc99,
		0xffffcc66,
		0xffffcc33,
		0xffffcc00,
		0xffff99ff,
		0xffff99cc,
		0xffff9999,
		0xffff9966,
		0xffff9933,
		0xffff9900,
		0xffff8080,
		0xffff66ff,
		0xffff66cc,
		0xffff6699,
		0xffff6666,
		0xffff6633,
		0xffff6600,
		0xffff33ff,
		0xffff33cc,
		0xffff3399,
		0xffff3366,
		0xffff3333,
		0xffff3300,
		0xffff00ff,
		0xffff00cc,
		0xffff0099,
		0xffff0066,
		0xffff0033,
		0xffff0000,
		0xffccffff,
		0xffccffcc,
		0xffccff99,
		0xffccff66,
		0xffccff33,
		0xffccff00,
		0xffccccff,
		0xffcccccc,
		0xffcccc99,
		0xffcccc66,
		0xffcccc33,
		0xffcccc00,
		0xffcc99ff,
		0xffcc99cc,
		0xffcc9999,
		0xffcc9966,
		0xffcc9933,
		0xffcc9900,
		0xffcc66ff,
		0xffcc66cc,
		0xffcc6699,
		0xffcc6666,
		0xffcc6633,
		0xffcc6600,
		0xffcc33ff,
		0xffcc33cc,
		0xffcc3399,
		0xffcc3366,
		0xffcc3333,
		0xffcc3300,
		0xffcc00ff,
		0xffcc00cc,
		0xffcc0099,
		0xffcc0066,
		0xffcc0033,
		0xffcc0000,
		0xffc0c0c0,
		0xff99ffff,
		0xff99ffcc,
		0xff99ff99,
		0xff99ff66,
		0xff99ff33,
		0xff99ff00,
		0xff99ccff,
		0xff99cccc,
		0xff99cc99,
		0xff99cc66,
		0xff99cc33,
		0xff99cc00,
		0xff9999ff,
		0xff9999cc,
		0xff999999,
		0xff999966,
		0xff999933,
		0xff999900,
		0xff9966ff,
		0xff9966cc,
		0xff996699,
		0xff996666,
		0xff996633,
		0xff996600,
		0xff9933ff,
		0xff9933cc,
		0xff993399,
		0xff993366,
		0xff993333,
		0xff993300,
		0xff9900ff,
		0xff9900cc,
		0xff990099,
		0xff990066,
		0xff990033,
		0xff990000,
		0xff969696,
		0xff808080,
		0xff808000,
		0xff800080,
		0xff800000,
		0xff66ffff,
		0xff66ffcc,
		0xff66ff99,
		0xff66ff66,
		0xff66ff33,
		0xff66ff00,
		0xff66ccff,
		0xff66cccc,
		0xff66cc99,
		0xff66cc66,
		0xff66cc33,
		0xff66cc00,
		0xff6699ff,
		0xff6699cc,
		0xff669999,
		0xff669966,
		0xff669933,
		0xff669900,
		0xff6666ff,
		0xff6666cc,
		0xff666699,
		0xff666666,
		0xff666633,
		0xff666600,
		0xff6633ff,
		0xff6633cc,
		0xff663399,
		0xff663366,
		0xff663333,
		0xff663300,
		0xff6600ff,
		0xff6600cc,
		0xff660099,
		0xff660066,
		0xff660033,
		0xff660000,
		0xff404040,
		0xff33ffff,
		0xff33ffcc,
		0xff33ff99,
		0xff33ff66,
		0xff33ff33,
		0xff33ff00,
		0xff33ccff,
		0xff33cccc,
		0xff33cc99,
		0xff33cc66,
		0xff33cc33,
		0xff33cc00,
		0xff3399ff,
		0xff3399cc,
		0xff339999,
		0xff339966,
		0xff339933,
		0xff339900,
		0xff3366ff,
		0xff3366cc,
		0xff336699,
		0xff336666,
		0xff336633,
		0xff336600,
		0xff3333ff,
		0xff3333cc,
		0xff333399,
		0xff333366,
		0xff333333,
		0xff333300,
		0xff3300ff,
		0xff3300cc,
		0xff330099,
		0xff330066,
		0xff330033,
		0xff330000,
		0xff00ffff,
		0xff00ffcc,
		0xff00ff99,
		0xff00ff66,
		0xff00ff33,
		0xff00ff00,
		0xff00ccff,
		0xff00cccc,
		0xff00cc99,
		0xff00cc66,
		0xff00cc33,
		0xff00cc00,
		0xff0099ff,
		0xff0099cc,
		0xff009999,
		0xff009966,
		0xff009933,
		0xff009900,
		0xff008080,
		0xff008000,
		0xff0066ff,
		0xff0066cc,
		0xff006699,
		0xff006666,
		0xff006633,
		0xff006600,
		0xff0033ff,
		0xff0033cc,
		0xff003399,
		0xff003366,
		0xff003333,
		0xff003300,
		0xff0000ff,
		0xff0000cc,
		0xff000099,
		0xff000080,
		0xff000066,
		0xff000033,
		0xff000000
	};

	private byte[] hexDigits = {
		(byte) '0',
		(byte) '1',
		(byte) '2',
		(byte) '3',
		(byte) '4',
		(byte) '5',
		(byte) '6',
		(byte) '7',
		(byte) '8',
		(byte) '9',
		(byte) 'A',
		(byte) 'B',
		(byte) 'C',
		(byte) 'D',
		(byte) 'E',
		(byte) 'F'
	};

	/**
	 * ASCII85 state shared by all EPS writes of this instance.
	 */
	private long        bufferBits;
	private int         bufferState      = 0;
	private int         lineCount        = 0;
	private A_2     pngEncoder       = null;
	private J.F_2     gifEncoder       = null;
	private byte[]      pixelBytes;
	private int[]       pixels;
	private boolean     captureImage     = true;
	private boolean     destroyImage     = false;

	/**
	 * Class constructor.
	 */
	public ImageEncoder() {
		super();

		// getScreenResolution throws in a headless environment, and the 96 default is kept then.
		try {
			screenResolution = Toolkit.getDefaultToolkit().getScreenResolution();
		} catch (Exception ex) {
		}
	}

	/**
	 * Encodes a chart shape as an image
	 * @param       view                    View object
	 * @param       shape                   Chart shape
	 * @param               format                  Image MIME Format
	 * @param               stream                  Output Stream
	 */
	public void encode(View view, ChartShape shape, String format, OutputStream stream) throws Exception {
		Rectangle srect = new Rectangle();
		ShapePos pos = shape.getPos();
		int x1 = pos.getX1();
		int y1 = pos.getY1();
		int x2 = pos.getX2();
		int y2 = pos.getY2();
		view.objectPosToPixels(x1, y1, x2, y2, srect);
		JChart jc = shape.getJChart(srect.width, srect.height);
		// Encodes at 72 by 72 pixels per inch.
		jc.encode(format, null, stream, 72, 72);
		// The image map of the chart's own encoder is taken over, so the coordinate getters here
		// refer to this drawing.
		imageMap = jc.getImageEncoder().imageMap;
	}

	/**
	 * Encodes a chart shape as a PNG image
	 * @param       view                    View object
	 * @param       shape                   Chart shape
	 * @param               stream                  Output Stream
	 */
	public void encode(View view, ChartShape shape, OutputStream stream) throws Exception {
		GRChart gr = (GRChart) shape.grObject;
		Rectangle srect = new Rectangle();
		GRObjectPos pos = gr.getPos();
		view.objectPosToPixels(pos.getX1(), pos.getY1(), pos.getX2(), pos.getY2(), srect);
		JChart jc = JChart.create(gr.getFcChartImpl().getChart(), srect.width, srect.height);
		jc.encode("png", null, stream, 72, 72);

	}

	/**
	 * Returns the palette of the last encoded indexed image or null if the image
	 * uses true colors.
	 */
	public int[] getPalette() {
		return paletteArray;
	}

	/**
	 * Returns the background color used when exporting the image or null if none.
	 * @see  #setBackgroundColor(java.awt.Color)
	 */
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	/**
	 * Returns a reference to the original java.awt.Image object used in drawing
	 * the chart. The object may be null if setGraphics has been called.
	 */
	public Image getOriginalImage() {
		return image;
	}

	/**
	 * Returns a new java.awt.Image object constructed from the encoded
	 * image.
	 */
	public Image getImage() {
		B_2 b = getEncodedImage();
		// Null until an image has been rendered and encoded.
		return b != null ? Toolkit.getDefaultToolkit().createImage(new HI(b)) : null;
	}

	/**
	 * Sets anti-aliasing flag.
	 * @param antiAliasing true to use anti-aliasing. default is false.
	 */
	public void setAntiAliasing(boolean antiAliasing) {
		this.antiAlias = antiAliasing;
	}

	/**
	 * Sets the Background Color of exported image.
	 */
	public void setBackgroundColor(Color value) {
		backgroundColor = value;
	}

	/**
	 * Sets the absolute color fidelity. All colors are kept unless the image needs more
	 * colors than allowed; in that case the nearest colors are merged. Note, method
	 * call is identical to: setColorFidelity(8);
	 * @see #setColorFidelity
	 */
	public void setColorFidelityAbsolute() {
		setColorFidelity(8);
	}

	/**
	 * Sets the high color fidelity. If the image needs too many colors, only the 7
	 * leading bits in each color component are preserved. Note, method call is
	 * identical to: setColorFidelity(7);
	 * @see #setColorFidelity
	 */
	public void setColorFidelityHigh() {
		setColorFidelity(7);
	}

	/**
	 * Sets the low color fidelity. If the image needs too many colors, the leading
	 * bits in each color component are reduced down to 5 bits.
	 * Note, method call is identical to: setColorFidelity(5);
	 * @see #setColorFidelity
	 */
	public void setColorFidelityLow() {
		setColorFidelity(5);
	}

	/**
	 * Sets the normal color fidelity. If the image needs too many colors, the leading
	 * bits in each color component are reduced down to 6 bits.
	 * Note, method call is identical to: setColorFidelity(6);
	 * @see #setColorFidelity
	 */
	public void setColorFidelityNormal() {
		setColorFidelity(6);
	}

	/**
	 * Creates a new image map or removes the current one.
	 * @param       value                     true to create a new image map
	 */
	public void setCreateImageMap(boolean value) {
		imageMap = value ? new AI() : null;
	}

	/**
	 * Sets the graphics used in drawing the chart. If this property is set to a non-null
	 * Graphics object, the getImage property of this class will return null after calling the
	 * draw method.
	 */
	public void setGraphics(Graphics value) {
		this.targetGraphics = value;

		//if graphics is set then imaging objects become meaningless
		if (value != null) {
			//palette is not reset since it can be set explicitly.
			workColors = null;
			image = null;
			imageMap = null;
			pixelBytes = null;
			pixels = null;
			encodedImage = null;
		}
	}

	public void setImageMapDefaultUrl(String url) throws CellException {
		requireImageMap();
		imageMap.setUrlAttribute(url);
	}

	public void setImageMapName(String mapName) throws CellException {
		requireImageMap();
		imageMap.setNameAttribute(mapName);
	}

	/**
	 * Reduces the size of the color palette to a maximum of maxColors entries.
	 * Values outside the range 1 to 256 are ignored.
	 * Optimized Palettes take more memory and processing resources but produce better
	 * images.
	 * @param       maxColors                       Number of colors. Maximum value is 256.              
	 */
	public void setOptimizedPalette(int maxColors) throws CellException {
		// Out-of-range values leave the current options untouched.
		if (maxColors <= 0 || maxColors > 256) {
			return;
		}

		resetPaletteOptions();
		this.maxColors = maxColors;
	}

	/**
	 * Sets a custom palette. The array must be less or equal than 256 colors. A
	 * given color can be obtained by using the following formula:
	 * <blockquote>red<<16 | green<<8 | blue</blockquote>
	 * Colors of the generated image are mapped to the nearest color of the palette.
	 */
	public void setPalette(int[] colors) throws CellException {
		// Empty arrays and arrays over 256 entries are ignored, and the current palette stays.
		// Alpha is forced opaque so entries match the opaque pixels captured.
		if (colors == null || colors.length == 0) {
			return;
		}

		if (colors.length > 256) {
			return;
		}

		resetPaletteOptions();
		customPalette = new E_2(null, true, false, false);

		for (int i = 0; i < colors.length; i++) {
			customPalette.add(colors[i] | 0xff000000);
		}

		customPalette.shrink();
	}

	public void setPalette(byte[] reds, byte[] greens, byte[] blues) throws CellException {
		resetPaletteOptions();
		customPalette = new E_2(null, true, false, false);

		for (int i = 0; i < reds.length; i++) {
			// Masking with 0xff keeps bytes above 127 from sign extension, e.g. (byte) 0x80 gives
			// 128 instead of -128. greens and blues must be at least as long as reds.
			customPalette.add(0xff000000 | (reds[i] & 0xff) << 16 | (greens[i] & 0xff) << 8 | (blues[i] & 0xff));
		}

		customPalette.shrink();
	}

	public void setUseStandard16Colors(boolean value) {
		standard16 = value;
	}

	/**
	 * Instructs ImageEncoder to render the chart using a True Color model with a color depth
	 * of 24-bits and without any color reduction process.
	 */
	public void useAllColors() {
		resetPaletteOptions();
		allColors = true;
	}

	/**
	 * Forces a gray-scale palette. Some chart colors may be lost. To obtain
	 * a gray-scale image it is also possible to reduce the image to a maximum
	 * of maxColors entries using a optimized palette.
	 */
	public void useGrayScalePalette() {
		resetPaletteOptions();
		grayScale = true;
	}

	/**
	 * Reduces the size of the color palette to 256 colors using the optimized method.
	 * Optimized Palettes take more memory and processing resources but produce better
	 * images.
	 */
	public void useOptimizedPalette() {
		resetPaletteOptions();
		maxColors = 256;
	}

	/**
	 * Sets use of a Standard Palette. The image may not look as good. In some cases it is possible to
	 * reduce the image to a maximum of maxColors entries using a optimized
	 * palette to obtain a better result.
	 */
	public void useStandardPalette() {
		resetPaletteOptions();
		standardPalette = true;
	}

	/**
	 * Writes the image as a Windows Bitmap file.
	 * @param       stream                  stream object used to store the bitmap
	 */
	public void writeBMP(OutputStream stream) throws IOException, CellException {
		// Writes a BMP file: a 14-byte header, then the DIB. The DIB is built in memory first
		// because the file size field, 54 + DIB size, comes before it. The pixel offset is 54 plus
		// 4 bytes per palette entry, e.g. 118 for 16 colors. True color has no palette.
		B_2 x = getEncodedImage();
		ByteArrayOutputStream bs = new ByteArrayOutputStream(4096);
		writeDib(bs, x);
		bs.close();

		//write BMP identifier
		writeByte(stream, 'B');
		writeByte(stream, 'M');

		//write bitmap size
		writeInt(stream, 54 + bs.size());

		//reserved field #1
		writeShort(stream, 0);

		//reserved field #2
		writeShort(stream, 0);

		//write offset
		writeInt(stream, 54 + (bitDepth(x) >= 24 ? 0 : paletteArray.length << 2));

		//write DIB
		stream.write(bs.toByteArray(), 0, bs.size());
	}

	/**
	 * Writes a DIB image file. The format is identical to a BMP file
	 * without file header.
	 */
	public void writeDIB(OutputStream stream) throws IOException, CellException {
		writeDib(stream, getEncodedImage());
	}

	/**
	 * Write postscript image file.
	 * @param       level                   postscript level
	 * @param               stream                  stream object used to store the bitmap
	 */
	public void writeEPSIMG(OutputStream stream, int level) throws IOException, CellException {
		B_2 x = getEncodedImage();

		// Levels other than 1, 2 and 3 write nothing.
		switch (level) {

			case 1:
				writeEpsIndexed(stream, x);
				break;

			case 2:
				writeEpsRgb(stream, x);
				break;

			case 3:
				writeEpsGray(stream, x);
				break;
		}
	}

	/**
	 * Writes the image in the selected format.
	 * The following modes are supported:
	 * <UL><LI>GIF image/gif</LI>
	 * <LI>PNG image/png</LI>
	 * <LI>RAW</LI>
	 * <LI>RLEGIF image/rlegif</LI>
	 * <LI>DIB</LI>
	 * </UL>
	 * @param   stream                  Output Stream
	 * @param   imageType               Type of image to create
	 */
	public void writeImage(OutputStream stream,
	                       String imageType) throws IOException, CellException, ClassNotFoundException, IllegalAccessException, InstantiationException {

		// GIF and RLEGIF use the same writer, and unknown types write nothing. PDFIMG is bare RGB
		// triplets, top row first, with no header.
		if (imageType.equalsIgnoreCase("GIF") || imageType.equalsIgnoreCase("image/gif")) {
			writeRLEGIF(stream);
		} else if (imageType.equalsIgnoreCase("PNG") || imageType.equalsIgnoreCase("image/png")) {
			writePNG(stream);
		} else if (imageType.equalsIgnoreCase("RLEGIF") || imageType.equalsIgnoreCase("image/rlegif")) {
			writeRLEGIF(stream);
		} else if (imageType.equalsIgnoreCase("RAW")) {
			writeRaw(stream);
		} else if (imageType.equalsIgnoreCase("DIB")) {
			writeDIB(stream);
		} else if (imageType.equalsIgnoreCase("BMP")) {
			writeBMP(stream);
		} else if (imageType.equalsIgnoreCase("EPSIMG1")) {
			writeEPSIMG(stream, 1);
		} else if (imageType.equalsIgnoreCase("EPSIMG2")) {
			writeEPSIMG(stream, 2);
		} else if (imageType.equalsIgnoreCase("EPSIMG3")) {
			writeEPSIMG(stream, 3);
		} else if (imageType.equalsIgnoreCase("PDFIMG")) {
			writeRgbPixels(stream); //Binary for PDF
		}
	}

	/**
	 * Writes the image to a PNG file.
	 */
	public void writePNG(OutputStream stream) throws IOException, CellException {
		B_2 x = getEncodedImage();
		stream.write(getPngEncoder().encode(x));
	}

	/**
	 * Writes the image as RAW binary data.
	 */
	public void writeRaw(OutputStream stream) throws IOException, CellException {
		B_2 x = getEncodedImage();

		// With m_nColorType 1, the byte pixels are written unchanged; otherwise every int pixel is
		// written as 4 little-endian bytes.
		if (x.m_nColorType == 1) {
			stream.write(x.m_bImage);

		} else {
			for (int i = 0; i < x.m_iImage.length; i++) {
				writeInt(stream, x.m_iImage[i]);
			}
		}
	}

	private boolean isAllColorsMode() {
		return allColors && workColors == null;
	}

	/**
	 * Writes the image as a Run Length Encoded (RLE) GIF file.
	 * Nothing is written if the image may need more than 256 colors.
	 */
	public void writeRLEGIF(OutputStream stream) throws IOException, CellException {
		// Writes nothing when more than 256 colors may be needed: all-colors mode, a palette over
		// 256 entries, or maxColors above 256 without a standard or gray-scale palette.
		if ((isAllColorsMode() || workColors != null && workColors.getSize() > 256)
		    || (customPalette != null && customPalette.getSize() > 256)) {
			return;
		}

		if (!standardPalette
		    && !grayScale
		    && maxColors > 256) {
			return;
		}

		B_2 x = getEncodedImage();
		stream.write(getGifEncoder().encode(x));
	}

	/**
	 * Writes a specific image into the output stream in the specified format.
	 * This method is provided so you can create a converter applications
	 * that converts platform dependent images (e.g. TIFF, JPEG), to
	 * Java-compatible images.
	 * @param       stream                  Output Stream
	 * @param       image                   Image object
	 * @param       imageType               Type of image to create
	 */
	public void writeImage(OutputStream stream,
	                       Image image,
	                       String imageType) throws IOException, CellException, ClassNotFoundException, IllegalAccessException, InstantiationException {
		this.image = image;
		imageWidth = image.getWidth(null);
		imageHeight = image.getHeight(null);
		loadPixels();
		writeImage(stream, imageType);
	}

	/**
	 * Sets Color Fidelity. Color Fidelity refers to the amount of colors that may be lost after
	 * reducing a True Color image (256x256x256) to a 256 color palette image. Higher fidelities
	 * increases the change of reaching 256 colors. But images look better. Low fidelities increase
	 * the chance of producing images with the right amount of colors but it can be at expense of
	 * lost colors.
	 * @param colorFidelity Color Fidelity. Range of values goes from 5 (Low Fidelity) to
	 * 8 (Absolute Fidelity)
	 */
	public void setColorFidelity(int colorFidelity) {
		// There is no range check. Fidelity 8 or more merges colors; lower values quantize down to
		// that many bits per channel.
		this.colorFidelity = colorFidelity;
	}

	/**
	 * Optimized method returns polygon coordinates information of an image map legend.
	 */
	public Polygon getLegendCoordinates() throws CellException {
		requireImageMap();
		VI coordinates =
		    imageMap.getCoordinates(MZ.eLegendElement, "legend");
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Optimized method returns polygon coordinates information of an image map legend item.
	 * @param lgndItemIdx Legend item index
	 */
	public Polygon getLegendItemCoordinates(int lgndItemIdx) throws CellException {
		requireImageMap();
		VI coordinates =
		    imageMap.getCoordinates(MZ.eLegendItemElement, lgndItemIdx);
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Optimized method returns polygon coordinates information of an image map's title
	 */
	public Polygon getTitleCoordinates() throws CellException {
		requireImageMap();
		VI coordinates =
		    imageMap.getCoordinates(MZ.eTitleElement, "title");
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Optimized method returns the pixel coordinates of an image map's plot area.
	 */
	public Polygon getPlotCoordinates() throws CellException {
		requireImageMap();
		VI coordinates = imageMap.getCoordinates(MZ.ePlotElement, "plot");
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Optimized method returns polygon coordinates for an image map data point element.
	 */
	public Polygon getDataPointCoordinates(int seriesIdx,
	                                       int dataPointIdx) throws CellException {
		requireImageMap();
		VI coordinates = imageMap.getElement(MZ.eSeriesElement, seriesIdx).getCoordinates(MZ.eDataPointElement, dataPointIdx);
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Optimized method returns polygon coordinate info for an image map series element.
	 */
	public Polygon getSeriesCoordinates(int seriesIdx) throws CellException {
		requireImageMap();
		VI coordinates = imageMap.getCoordinates(MZ.eSeriesElement, seriesIdx);
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Optimized method for non-indexed elements.
	 */
	public Polygon getImageMapCoordinates(com.mirafen.paint.AI.EElementType elementType,
	                                      String nameAttr) throws CellException {
		requireImageMap();
		VI coordinates = imageMap.getCoordinates(elementType, nameAttr);
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Optimized method for non-indexed elements.
	 * Returns polygon coordinates for a child element.
	 */
	public Polygon getImageMapCoordinates(com.mirafen.paint.AI.EElementType parentType,
	                                      String parentNameAttr,
	                                      com.mirafen.paint.AI.EElementType childType,
	                                      String childNameAttr) throws CellException {
		requireImageMap();
		VI coordinates = imageMap.getElement(parentType, parentNameAttr).getCoordinates(childType, childNameAttr);
		return new Polygon(coordinates.xpoints, coordinates.ypoints, coordinates.npoints);
	}

	/**
	 * Get non-indexed image map object.
	 */
	public AI getImageMapElement(com.mirafen.paint.AI.EElementType elementType,
	                                                String nameAttr) throws CellException {
		requireImageMap();
		return imageMap.getElement(elementType, nameAttr);
	}

	/**
	 * Get non-indexed image map object.
	 */
	public AI getImageMapElement(com.mirafen.paint.AI.EElementType parentType,
	                                                String parentNameAttr,
	                                                com.mirafen.paint.AI.EElementType childType,
	                                                String childNameAttr) throws CellException {
		requireImageMap();
		return imageMap.getElement(parentType, parentNameAttr).getElement(childType, childNameAttr);
	}

	/**
	 * There are 1440 twips per inch; e.g. 720 twips at 96 dpi give 48 pixels, rounded half up.
	 */
	protected int twips2Device(int v) {
		return (int) (v * (screenResolution / 1440.0) + 0.5);
	}

	protected void encode(T.B_2 graphics, int width, int height) throws CellException {
		render(graphics, width, height, 0, 0);
	}

	public void setCountColors(boolean value) {
		countColors = value;
	}

	/**
	 * Sets the offset to apply to coordinates when using image maps.
	 **/
	public void setImageMapOffset(int x, int y) {
		offsetX = x;
		offsetY = y;
	}

	/**
	 * Uses the fill color first, then the background, then white.
	 */
	private Color effectiveFillColor() {
		return fillColor == null ? backgroundColor == null ? Color.white : backgroundColor : fillColor;
	}

	/**
	 * When targetGraphics is null, draws into an image built here and captures its pixels.
	 * Otherwise draws into targetGraphics and captures nothing.
	 */
	void render(T.B_2 graphics, int width, int height, double pixelsPerInchX,
	            double pixelsPerInchY) throws CellException {

		DC g;
		boolean rc = false;
		Graphics gr = null;

		//Create graphics based on image
		if (targetGraphics == null) {
			workColors = null;

			graphics.initColors();

			this.palette = graphics.getPalette();
			paletteColors = null;

			// A fixed working palette comes from the standard, custom or gray-scale choice, in
			// that order. Otherwise colors are counted in a dry run of the drawing.
			if (standardPalette) {
				workColors = getExtendedColors();

			} else if (customPalette != null) {
				workColors = customPalette;

			} else if (grayScale) {
				workColors = new E_2(null, true, false, false);

				// Adds 256 gray levels with equal red, green and blue.
				for (int i = 0; i < 256; i++) {
					workColors.add(0xff000000 | i << 16 | i << 8 | i);
				}

				workColors.shrink();

			} else {
				com.mirafen.drawing.Q_2 cmd = new com.mirafen.drawing.Q_2(graphics.getGroup());
				cmd.setDoTextLayout(false);

				if (pixelsPerInchX > 0 && pixelsPerInchY > 0) {
					cmd.setPixelRes(pixelsPerInchX, pixelsPerInchY);
				}

				cmd.setCountColors(graphics.getView().getPalette());
				boolean ok = imageDrawer.encodeDraw(cmd);

				if (ok) {
					workColors = cmd.getColors();

					if (workColors != null) {
						//disables color counting if 256 colors are exceeded
						if (workColors.getSize() > 256) {
							workColors = null;

						} else {
							// The fill color paints the whole image, so it must be in the palette
							// too. If it would be the 257th color, counting is dropped and
							// true-color pixels are captured instead.
							int cpos = effectiveFillColor().getRGB();

							if (workColors.find(cpos) < 0) {
								if (workColors.getSize() >= 256) {
									workColors = null;

								} else {
									workColors.add(cpos);
								}
							}

							if (workColors != null) {
								workColors.shrink();
							}
						}
					}
				}

				// Without counting, or with anti-aliasing, whose blended edge colors the count
				// never saw, the counted colors only become fixedColors. Quantizing and merging
				// leave those unchanged, and no fixed palette is used.
				if (workColors != null && (!countColors || antiAlias)) {
					fixedColors = workColors;
					fixedColors.setSorted(true);
					workColors = null;
				}
			}

			E_2 colors = workColors;

			if (workColors != null) {
			}

			buildImage(width, height);
			workColors = colors;

			if (image == null) {
				return;
			}

			gr = image.getGraphics();
			// The image is filled before drawing so areas the chart leaves uncovered get the fill
			// color.
			gr.setColor(effectiveFillColor());
			gr.fillRect(0, 0, width, height);

			g = graphics.getDC(gr);
			g.setScaleBrushes(true);

			// An explicit resolution is recorded in pixelsX and pixelsY for EPS sizing; without
			// one, the device resolution is used.
			if (pixelsPerInchX > 0 && pixelsPerInchY > 0) {
				g.setPixelRes(pixelsPerInchX, pixelsPerInchY);
				pixelsX = DC.round(pixelsPerInchX);
				pixelsY = DC.round(pixelsPerInchY);

			} else {
				pixelsX = g.getActualPixelsX();
				pixelsY = g.getActualPixelsY();
			}

			g.setAntialiasing(antiAlias ? (short) 1 : (short) 0);

			checkImageMap(g, offsetX, offsetY);
			rc = imageDrawer.encodeDraw(g);
			graphics.release(g);
			// Pixels are captured before the graphics is disposed, and before destroyImage can
			// drop the image.
			loadPixels();
			gr.dispose();

			// If the DC drawing fails, the chart is drawn again with plain AWT graphics and the
			// pixels are captured again.
			if (!rc) {
				gr = image.getGraphics();

				if (gr instanceof Graphics2D) {
					Graphics2D g2 = (Graphics2D) gr;
					g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAlias
					                    ? RenderingHints.VALUE_ANTIALIAS_ON
					                    : RenderingHints.VALUE_ANTIALIAS_OFF);
				}

				imageDrawer.encodeDraw(gr);
				loadPixels();
				gr.dispose();
			}

			return;
		}

		//Draw directly into the target graphics
		g = graphics.getDC(targetGraphics);
		gr = null;

		if (pixelsPerInchX > 0 && pixelsPerInchY > 0) {
			g.setPixelRes(pixelsPerInchX, pixelsPerInchY);
			pixelsX = DC.round(pixelsPerInchX);
			pixelsY = DC.round(pixelsPerInchY);

		} else {
			pixelsX = g.getActualPixelsX();
			pixelsY = g.getActualPixelsY();
		}

		g.setAntialiasing(antiAlias ? (short) 1 : (short) 0);

		rc = imageDrawer.encodeDraw(g);
		graphics.release(g);

		if (!rc) {
			if (targetGraphics instanceof Graphics2D) {
				Graphics2D g2 = (Graphics2D) targetGraphics;
				g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, antiAlias
				                    ? RenderingHints.VALUE_ANTIALIAS_ON
				                    : RenderingHints.VALUE_ANTIALIAS_OFF);
			}

			imageDrawer.encodeDraw(targetGraphics);
		}
	}

	/**
	 * Exports the image.
	 * @param   width                           Width in pixels
	 * @param   height                  Height in pixels
	 * @param       pixelsPerInchX          Horizontal resolution in pixels per inch
	 * @param       pixelsPerInchY          Vertical resolution in pixels per inch
	 * @param           imageType                       Type of image
	 * @param           stream                          Output Stream (null for no output)
	 */
	public void encode(T.B_2 graphics,
	                   int width,
	                   int height,
	                   double pixelsPerInchX,
	                   double pixelsPerInchY,
	                   String imageType,
	                   OutputStream stream) throws CellException, ClassNotFoundException, IOException, InstantiationException, IllegalAccessException {
		// Nothing is drawn without a stream. A new image map replaces any earlier one, dropping
		// any name or URL set on it.
		if (stream != null) {
			setCreateImageMap(true);
			captureImage = stream != null;
			render(graphics, width, height, pixelsPerInchX, pixelsPerInchY);

			if (stream != null) {
				writeImage(stream, imageType);
			}
		}
	}

	/**
	 * The map is initialised with the offset before it is attached, so the coordinates it records
	 * are shifted by it.
	 */
	protected void checkImageMap(DC graphics, int offsetX, int offsetY) {
		if (imageMap != null) {
			imageMap.init(offsetX, offsetY);
			graphics.setImageMap(imageMap);

		} else {
			graphics.setImageMap(null);
		}
	}

	/**
	 * Every image-map accessor throws KC when no map exists, e.g. after setGraphics or
	 * setCreateImageMap(false).
	 */
	private void requireImageMap() throws CellException {
		if (imageMap == null) {
			throw new KC();
		}
	}

	//bit depth used for the drawing image.
	private static int maxPixelBits() {
		return 8;
	}

	/**
	 * maxPixelBits is 8, so the row rounding never runs. At 4 bits, a width of 5 would become 6.
	 */
	private void buildImage(int w, int h) {
		imageWidth = w;
		imageHeight = h;
		int[] colors = workColors != null ? workColors.getArray() : null;

		int dsize = maxPixelBits();

		//rows of images with less than 8 bits per pixel are rounded up to whole bytes.
		if (dsize < 8) {
			w = bytesPerRow(dsize, w) * (8 / dsize);
		}

		image = T.B_2.getJDKAdapter().createImage(dsize, colors, w, h);
	}

	/**
	 * Built once, and cleared in render whenever the palette is taken again.
	 */
	private E_2 getPaletteColors() {
		if (paletteColors == null && palette != null) {
			paletteColors = new E_2(null, true, false, false);

			for (int i = 0; i < Palette.getNumColors(); i++) {
				paletteColors.add(0xff000000 | palette.getRGB(i));
			}

			paletteColors.shrink();
		}

		return paletteColors;
	}

	private E_2 getStandard16Colors() {
		if (standard16Colors == null) {
			standard16Colors = new E_2(standard16Table, true, false, false);
			standard16Colors.shrink();
		}

		return standard16Colors;
	}

	private E_2 getExtendedColors() {
		if (extendedColors == null) {
			extendedColors = new E_2(extendedTable, true, false, false);
			extendedColors.shrink();
		}

		return extendedColors;
	}

	private static int alpha(int c) {
		return (c >>> 24& 0xff);
	}

	private static int red(int c) {
		return (c >> 16& 0xff);
	}

	private static int green(int c) {
		return (c >> 8& 0xff);
	}

	private static int blue(int c) {
		return (c& 0xff);
	}

	/**
	 * Returns the sum of absolute RGB differences, with alpha ignored. E.g. 0xFF102030 and
	 * 0xFF112233 are 1 + 2 + 3 = 6 apart.
	 */
	private static int colorDistance(int c1, int c2) {
		return Math.abs(red(c1) - red(c2)) + Math.abs(green(c1) - green(c2)) + Math.abs(blue(c1) - blue(c2));
	}

	/**
	 * Exact matches are looked up first. Otherwise the closest entry wins, the earliest on ties.
	 * colors must not be empty, and results are stored as bytes, so at most 256 entries are
	 * usable.
	 */
	private static int nearestColor(E_2 colors, int color) {
		int pos = colors.find(color);

		if (pos >= 0) {
			return pos;
		}

		pos = 0;
		int minDist = colorDistance(color, colors.get(pos));

		for (int i = 1; i < colors.getSize(); i++) {
			int dist = colorDistance(color, colors.get(i));

			if (dist < minDist) {
				minDist = dist;
				pos = i;
			}
		}

		return pos;
	}

	/**
	 * Rounds v / divisor to the nearest integer, halves up, for non-negative values. E.g. 7/2:
	 * 70/2 = 35, +5 = 40, /10 = 4; and 5/3 gives 2. v * 10 must fit in an int.
	 */
	private static int divRound(int v, int divisor) {
		int dividend = v * 10;
		return (dividend / divisor + 5) / 10;
	}

	/**
	 * Returns the closest other color among the first size entries. On equal distance the less
	 * frequent one is chosen, so rare colors merge first.
	 */
	private static int nearestNeighbor(E_2 colors, int size, int a) {
		int pos = 0;
		int minDist = Integer.MAX_VALUE;
		int minFreq = 0;

		int color = colors.get(a);

		for (int b = 0; b < size; b++) {
			if (a == b) {
				continue;
			}

			int dist = colorDistance(color, colors.get(b));

			if (dist < minDist || dist == minDist && minFreq > colors.getFrequency(b)) {
				minDist = dist;
				pos = b;
				minFreq = colors.getFrequency(b);
			}
		}

		return pos;
	}

	/**
	 * Merges colors until at most maxColors remain. Colors that need no quantizing are first moved
	 * aside, and each one lowers the budget by one. They are appended unchanged at the end, so the
	 * result holds the merged count plus the kept count.
	 */
	private void reduceColors(E_2 colors, int maxColors) {
		if (maxColors >= colors.getSize()) {
			return;
		}

		//create keep color colors array
		E_2 keepColors =
		    new E_2(null, false, true, false);

		for (int i = colors.getSize() - 1; i >= 0; i--) {
			if (!needsQuantizing(colors.get(i))) {
				keepColors.add(colors.get(i));
				colors.removePos(i);
				maxColors--;
			}
		}

		int size = colors.getSize();
		// Sorting is switched off while colors are replaced by position.
		colors.setSorted(false);

		int[] nearestIndex = new int[size];
		int[] nearestDist = new int[size];
		boolean useMinFreq = true;

		// Each pass finds every color's nearest neighbour, then merges the pair with the smallest
		// distance. On ties, the pair with the lower frequency wins. Each pass costs O(n^2).
		while (size > maxColors) {
			for (int a = 0; a < size; a++) {
				nearestIndex[a] = nearestNeighbor(colors, size, a);
				nearestDist[a] = colorDistance(colors.get(a), colors.get(nearestIndex[a]));
			}

			int pos = 0;
			int minDist = 0;
			int minFreq = 0;

			if (useMinFreq) {
				minDist = nearestDist[0];
				pos = 0;
				minFreq = colors.getFrequency(0);

				for (int i = 1; i < size; i++) {
					if (minDist > nearestDist[i]
					    || minDist == nearestDist[i] && minFreq > colors.getFrequency(i)) {
						minDist = nearestDist[i];
						pos = i;
						minFreq = colors.getFrequency(i);
					}
				}

			} else {
				minDist = nearestDist[size - 1];
				pos = size - 1;
				minFreq = colors.getFrequency(size - 1);

				for (int i = size - 2; i >= 0; i--) {
					if (minDist > nearestDist[i]
					    || minDist == nearestDist[i] && minFreq > colors.getFrequency(i)) {
						minDist = nearestDist[i];
						pos = i;
						minFreq = colors.getFrequency(i);
					}
				}
			}

			// The scan direction alternates between passes, so ties are not always broken toward
			// the same end of the list.
			useMinFreq = !useMinFreq;

			// The merged color goes to the lower position and the higher one is removed, so
			// positions below dst stay valid.
			int src = Math.min(pos, nearestIndex[pos]);
			int dst = Math.max(pos, nearestIndex[pos]);

			int color1 = colors.get(src);
			int color2 = colors.get(dst);

			int freq1 = colors.getFrequency(src);
			int freq2 = colors.getFrequency(dst);

			int freq = freq1 + freq2;

			// Takes a frequency-weighted average per channel, alpha included. E.g. blue 0 with
			// frequency 3 and blue 100 with frequency 1 give divRound(100, 4) = 25.
			int alpha = divRound(alpha(color1) * freq1 + alpha(color2) * freq2, freq);
			int red = divRound(red(color1) * freq1 + red(color2) * freq2, freq);
			int green = divRound(green(color1) * freq1 + green(color2) * freq2, freq);
			int blue = divRound(blue(color1) * freq1 + blue(color2) * freq2, freq);

			int newcolor = alpha << 24 | red << 16 | green << 8 | blue;

			colors.put(src, newcolor);
			colors.setFrequency(src, freq);
			colors.removePos(dst);

			size--;
		}

		colors.setSorted(true);

		for (int i = 0; i < keepColors.getSize(); i++) {
			colors.add(keepColors.get(i));
		}

		colors.shrink();
	}

	/**
	 * Builds an indexed image and records its palette in paletteArray, which the BMP, EPS and raw
	 * RGB writers read afterwards. The transparent index is the first entry whose RGB equals the
	 * background, with alpha ignored. Depth: up to 2 entries use 1 bit, up to 4 use 2 bits, up to
	 * 16 use 4 bits, and more use 8. E.g. 5 entries give 4 bits.
	 */
	private B_2 makeIndexedImage(E_2 colors, byte[] pixelsBytes) {
		paletteArray = colors.getArray();
		byte[] paletteRed = new byte[paletteArray.length];
		byte[] paletteGreen = new byte[paletteArray.length];
		byte[] paletteBlue = new byte[paletteArray.length];

		int transparentColorIdx = -1;

		for (int i = 0; i < paletteArray.length; i++) {
			int c = paletteArray[i];
			paletteRed[i] = (byte) red(c);
			paletteGreen[i] = (byte) green(c);
			paletteBlue[i] = (byte) blue(c);

			if (backgroundColor != null && transparentColorIdx == -1
			    && backgroundColor.getRed() == red(c)
			    && backgroundColor.getGreen() == green(c)
			    && backgroundColor.getBlue() == blue(c)) {
				transparentColorIdx = i;
			}
		}

		int colorDepth = 1;

		if (paletteArray.length > 16) {
			colorDepth = 8;
		} else if (paletteArray.length > 4) {
			colorDepth = 4;
		} else if (paletteArray.length > 2) {
			colorDepth = 2;
		}

		return transparentColorIdx != -1 ? new B_2(imageWidth,
		                                                imageHeight,
		                                                colorDepth, paletteRed, paletteGreen, paletteBlue,
		                                                transparentColorIdx, pixelsBytes) : new B_2(imageWidth,
		                                                imageHeight,
		                                                colorDepth, paletteRed, paletteGreen, paletteBlue, null,
		                                                pixelsBytes);
	}

	private B_2 indexPixels(E_2 colors, int[] pixels) {
		byte[] pixelsBytes = new byte[pixels.length];

		for (int i = 0; i < pixels.length; i++) {
			pixelsBytes[i] = (byte) nearestColor(colors, pixels[i]);
		}

		return makeIndexedImage(colors, pixelsBytes);
	}

	/**
	 * Clearing paletteArray makes bitDepth and paletteBits report 24 bits.
	 */
	private B_2 makeDirectImage(int[] pixels) {
		paletteArray = null;
		return backgroundColor != null ? new B_2(imageWidth,
		                                              imageHeight,
		                                              backgroundColor.getRGB(), pixels) :
		       new B_2(imageWidth, imageHeight, false,
		               pixels);
	}

	/**
	 * Builds the encoded image from the captured pixels once. The pixel buffers are then cleared,
	 * so later calls return the cached result. With no captured pixels and no cached image, the
	 * result is null.
	 */
	private B_2 getEncodedImage() {
		//the encoded image is rebuilt whenever new pixels have been captured.
		if (this.pixelBytes != null || this.pixels != null || this.encodedImage == null) {
			if (destroyImage) {
				image = null;
			}

			encodedImage = null;
			byte[] pixelBytes = this.pixelBytes;
			int[] pixels = this.pixels;

			if (pixelBytes != null || pixels != null) {
				this.pixelBytes = null;
				this.pixels = null;

				// Order of choice: a fixed working palette maps pixels onto itself, and all-colors
				// mode keeps true color. Otherwise exact colors are counted, and only when they
				// exceed maxColors is the image quantized (fidelity below 8) or merged (fidelity
				// 8).
				if (workColors != null) {
					encodedImage = pixelBytes != null ? makeIndexedImage(workColors,
					                                                      pixelBytes) : indexPixels(workColors,
					                                                                                 pixels);

				} else if (allColors) {
					encodedImage = makeDirectImage(pixels);

				} else {
					Pixels p = new Pixels();
					pixelBytes = new byte[pixels.length];
					int i;

					// The loop stops right after the color that exceeds maxColors is seen. Indexes
					// up to 255 fit the byte cast. A larger index only appears once the count is
					// over the limit, and those bytes are then discarded.
					for (i = 0; i < pixels.length && p.colors.getSize() <= maxColors; i++) {
						pixelBytes[i] = (byte) p.index(pixels[i]);
					}

					if (p.colors.getSize() <= maxColors) {
						encodedImage = makeIndexedImage(p.colors, pixelBytes);
						return encodedImage;
					}

					if (colorFidelity < 8) {
						encodedImage = encodeWithBits(pixels);

					} else {
						E_2 colors = p.colors;
						colors.setSorted(true);

						// i already points past the pixel that overflowed the count, so only the
						// remaining pixels are added here.
						while (i < pixels.length) {
							colors.add(pixels[i++]);
						}

						//color palette reduction
						reduceColors(colors, maxColors);
						encodedImage = indexPixels(colors, pixels);
					}
				}
			}
		}

		return encodedImage;
	}

	/**
	 * Each palette mode cancels the others. setOptimizedPalette and useOptimizedPalette set
	 * maxColors again afterwards.
	 */
	private void resetPaletteOptions() {
		allColors = false;
		standardPalette = false;
		maxColors = -1;
		customPalette = null;
		grayScale = false;
	}

	//write a byte
	private static void writeByte(OutputStream stream,
	                              int value) throws IOException {
		stream.write((byte) value);
	}

	//write a 16bit int
	private static void writeShort(OutputStream stream,
	                               int value) throws IOException {
		// Little-endian, low byte first, as BMP uses.
		stream.write((byte) value);
		stream.write((byte) (value >> 8));
	}

	//write a 32bit int
	private static void writeInt(OutputStream stream,
	                             int value) throws IOException {
		stream.write((byte) value);
		stream.write((byte) (value >> 8));
		stream.write((byte) (value >> 16));
		stream.write((byte) (value >>> 24));
	}

	/**
	 * Only checked when standard16 is set.
	 */
	private boolean isStandard16Color(int pos) {
		return standard16 ? getStandard16Colors().find(pos) >= 0 : false;
	}

	private boolean isPaletteColor(int pos) {
		E_2 colors = getPaletteColors();
		return colors != null ? colors.find(pos) >= 0 : false;
	}

	private boolean isBackgroundColor(int pos) {
		return backgroundColor != null ? backgroundColor.getRGB() == pos : false;
	}

	private boolean isFixedColor(int pos) {
		return fixedColors != null ? fixedColors.find(pos) >= 0 : false;
	}

	/**
	 * Colors that are the background, one of the standard 16, in the chart palette or among
	 * fixedColors are kept exactly. All others may be quantized or merged.
	 */
	private boolean needsQuantizing(int c) {
		return !isBackgroundColor(c)
		       && !isStandard16Color(c)
		       && !isPaletteColor(c)
		       && !isFixedColor(c);
	}

	/**
	 * Clears the low 8 - colorBits bits of each RGB channel of every pixel that needs quantizing.
	 * The result is written back into pixels, and the distinct colors seen are returned. Alpha is
	 * left whole. E.g. colorBits 6 gives v = 252 and mask 0xFFFCFCFC, so 0xFF1237FF becomes
	 * 0xFF1034FC.
	 */
	private E_2 quantize(int[] pixels,
	                                       int colorBits) {
		E_2 newColors = new E_2(null, true, false, true);

		int v = 255 >> (8 - colorBits) << (8 - colorBits);
		int mask = 0xff000000 | v << 16 | v << 8 | v;

		for (int i = 0; i < pixels.length; i++) {
			int color = pixels[i];

			if (needsQuantizing(color)) {
				color &= mask;
				pixels[i] = color;
			}

			newColors.add(color);
		}

		return newColors;
	}

	/**
	 * Tries 7 bits per channel, then fewer, down to colorFidelity, and stops at the first depth
	 * whose colors fit in maxColors. Pixels are masked in place and the masks nest, so each pass
	 * gives the same result as masking the original pixels. If no depth fits, the colors of the
	 * last pass are merged. E.g. fidelity 6 tries 7 bits and then 6.
	 */
	private B_2 encodeWithBits(int[] pixels) {
		E_2 colors = null;

		for (int i = 7; i >= colorFidelity; i--) {
			colors = quantize(pixels, i);

			if (colors.getSize() <= maxColors) {
				return indexPixels(colors, pixels);
			}
		}

		//Color palette reduction
		reduceColors(colors, maxColors);
		return indexPixels(colors, pixels);
	}

	/**
	 * Sets the JChart that is used as the image drawer
	 */
	public void setImageDrawer(JChart value) {
		imageDrawer = value;
	}

	/**
	 * BMP has no 2-bit depth, so with packBits up to 2 entries give 1 bit, up to 16 give 4 bits,
	 * and more give 8. Without a palette, with int pixels only, or in all-colors mode, the depth
	 * is 24.
	 */
	private int bitDepth(B_2 imageData) {
		if ((imageData.m_iImage != null && imageData.m_bImage == null)
		    || paletteArray == null || allColors) {
			return 24;
		}

		//for indexed images the bit depth may vary.
		if (packBits) {
			if (paletteArray.length <= 2) {
				return 1;
			} else if (paletteArray.length <= 16) {
				return 4;
			}
		}

		return 8;
	}

	/**
	 * Returns the bytes needed for width pixels at bitDepth bits, rounded up. E.g. width 10 at 1
	 * bit: 10 / 8 = 1 with a remainder, so 2 bytes.
	 */
	private static int bytesPerRow(int bitDepth, int width) {
		if (bitDepth >= 8) {
			return width;
		}

		int d = 8 / bitDepth;
		int w = width / d;

		if (width % d != 0) {
			w++;
		}

		return w;
	}

	/**
	 * BMP rows are padded to a multiple of 4 bytes. E.g. width 10 at 8 bits: 10 % 4 = 2, so 2 pad
	 * bytes.
	 */
	private int padding(int bitDepth, int width) {
		int p = bytesPerRow(bitDepth, width) % 4;

		if (p != 0) {
			p = 4 - p;
		}

		return p;
	}

	private void writeIndexedRows(OutputStream stream,
	                              B_2 imageData,
	                              int bitDepth) throws IOException {
		int imageWidth = bytesPerRow(bitDepth, imageData.m_nWidth);
		int imagePadding = padding(bitDepth, imageData.m_nWidth);

		// BMP stores rows bottom to top.
		for (int y = imageData.m_nHeight - 1; y >= 0; y--) {
			stream.write(imageData.m_bImage, y * imageWidth, imageWidth);

			if (imagePadding > 0) {
				for (int i = 0; i < imagePadding; i++) {
					writeByte(stream, 0);
				}
			}
		}
	}

	/**
	 * Packs indexes high bits first: at 4 bits, the first pixel goes to bits 7-4 and the second to
	 * bits 3-0. Indexes fit in bitDepth bits because bitDepth is chosen from the palette size. A
	 * partly filled byte is flushed at the end of each row.
	 */
	private void writePackedRows(OutputStream stream,
	                             B_2 imageData,
	                             int bitDepth) throws IOException {
		int imagePadding = padding(bitDepth, imageData.m_nWidth);
		int initialShiftBits = 8 - bitDepth;

		for (int y = imageData.m_nHeight - 1; y >= 0; y--) {
			int pos = y * imageData.m_nWidth;
			int shiftBits = initialShiftBits;
			int packedValue = 0;

			for (int x = 0; x < imageData.m_nWidth; x++) {
				packedValue |= (imageData.m_bImage[pos++] & 0xff) << shiftBits;

				if (shiftBits == 0) {
					writeByte(stream, packedValue);
					shiftBits = initialShiftBits;
					packedValue = 0;

				} else {
					shiftBits -= bitDepth;
				}
			}

			if (shiftBits != initialShiftBits) {
				writeByte(stream, packedValue);
			}

			if (imagePadding > 0) {
				for (int i = 0; i < imagePadding; i++) {
					writeByte(stream, 0);
				}
			}
		}
	}

	private void writeRgbRows(OutputStream stream,
	                          B_2 imageData) throws IOException {
		// Applies the same 4-byte rule to 3 bytes per pixel: width 5 gives 15 bytes and 1 pad
		// byte.
		int imagePadding = (imageData.m_nWidth * 3) % 4;

		if (imagePadding != 0) {
			imagePadding = 4 - imagePadding;
		}

		for (int y = imageData.m_nHeight - 1; y >= 0; y--) {
			int pos = y * imageData.m_nWidth;

			// Pixels are written in blue, green, red order, as BMP requires.
			for (int x = 0; x < imageData.m_nWidth; x++) {
				int color = pixelAt(imageData, pos++);
				writeByte(stream, blue(color));
				writeByte(stream, green(color));
				writeByte(stream, red(color));
			}

			if (imagePadding > 0) {
				for (int i = 0; i < imagePadding; i++) {
					writeByte(stream, 0);
				}
			}
		}
	}

	private void writeDib(OutputStream stream,
	                      B_2 imageData) throws IOException {
		// Writes a 40-byte info header, then the palette as blue, green, red, 0 entries, then the
		// rows. 2835 pixels per metre is 72 dpi (2835 x 0.0254 = 72).
		int bitCount = bitDepth(imageData);

		// With rle set, any indexed image is written as 8-bit RLE, even when bitDepth would give 1
		// or 4.
		if (bitCount <= 8 && rle) {
			writeRleDib(stream, imageData);
			return;
		}

		//write DIB Size  (fixed value)
		writeInt(stream, 40);

		//write Image Width
		writeInt(stream, imageData.m_nWidth);

		//write Image Height
		writeInt(stream, imageData.m_nHeight);

		//write fixed value
		writeShort(stream, 1);

		//write bit count
		writeShort(stream, bitCount);

		//write compression type. Always 0
		writeInt(stream, 0);

		//write image size. 0 for uncompressed images
		writeInt(stream, 0);

		//write DPM
		writeInt(stream, 2835);

		//write DPM
		writeInt(stream, 2835);

		if (bitCount <= 8) {
			//writes the number of colors in the color table
			writeInt(stream, paletteArray.length);

			//writes the number of important colors used by the bitmap
			writeInt(stream, paletteArray.length);

			//writes color table
			for (int i = 0; i < paletteArray.length; i++) {
				writeByte(stream, blue(paletteArray[i]));
				writeByte(stream, green(paletteArray[i]));
				writeByte(stream, red(paletteArray[i]));
				writeByte(stream, 0);
			}

		} else {
			//true color does not need a color table
			//write the number of colors in the color table
			writeInt(stream, 0);

			//write the number of important colors
			writeInt(stream, 0);
		}

		//write the image data
		if (bitCount <= 8) {
			// maxPixelBits is 8, so 8-bit images copy their index bytes unchanged, and only 1- and
			// 4-bit images are packed.
			if (maxPixelBits() == bitCount) {
				writeIndexedRows(stream, imageData, bitCount);

			} else {
				writePackedRows(stream, imageData, bitCount);
			}

		} else {
			writeRgbRows(stream, imageData);
		}
	}

	/**
	 * The RLE data is built first so its size can go in the header next to bit count 8 and
	 * compression 1.
	 */
	private void writeRleDib(OutputStream stream,
	                         B_2 imageData) throws IOException {
		ByteArrayOutputStream rleStream = rleEncode(imageData);

		//write DIB Size  (fixed value)
		writeInt(stream, 40);

		//write Image Width
		writeInt(stream, imageData.m_nWidth);

		//write Image Height
		writeInt(stream, imageData.m_nHeight);

		//write fixed value
		writeShort(stream, 1);

		//write bit count
		writeShort(stream, 8);

		//write compression type. Always 1
		writeInt(stream, 1);

		//write image length
		writeInt(stream, rleStream.size());

		//write DPM
		writeInt(stream, 2835);

		//write DPM
		writeInt(stream, 2835);

		//writes the number of colors in the color table
		writeInt(stream, paletteArray.length);

		//writes the number of important colors used by the bitmap
		writeInt(stream, paletteArray.length);

		for (int i = 0; i < paletteArray.length; i++) {
			writeByte(stream, blue(paletteArray[i]));
			writeByte(stream, green(paletteArray[i]));
			writeByte(stream, red(paletteArray[i]));
			writeByte(stream, 0);
		}

		//write the image data
		stream.write(rleStream.toByteArray(), 0, rleStream.size());
	}

	/**
	 * Counts equal bytes from index up to end inclusive, and is always at least 1. E.g. A A A B
	 * with index 0 and end 3 gives 3.
	 */
	private static int runLength(byte[] data,
	                             int index, int end) {
		int count = 1;
		byte b = data[index++];

		while (index <= end && b == data[index++]) {
			count++;
		}

		return count;
	}

	/**
	 * Counts bytes from index up to where two equal neighbours begin a run, so that run can be
	 * encoded on its own. E.g. A B C C gives 2, leaving C C. A B C reaching end gives 3, with the
	 * final byte included.
	 */
	private static int literalLength(byte[] data, int index,
	                                 int end) {
		int count = 0;
		byte b = data[index];

		while (index < end) {
			byte b2 = b;
			b = data[++index];

			if (b2 == b) {
				return count;
			}

			count++;
		}

		return count + 1;
	}

	/**
	 * Writes one row as BMP RLE8. Encoded records are a count of 1..255 followed by the value.
	 * Absolute records are 0, n, then n bytes padded to an even length. Since 0 followed by 0, 1
	 * or 2 is an escape code, absolute mode needs n of at least 3.
	 */
	private void writeRleRun(ByteArrayOutputStream stream, byte[] data, int index,
	                         int count) throws IOException {
		// Every row except the one starting at offset 0 ends with the 0,0 end-of-line code. That
		// row is written last and is followed by the 0,1 end-of-bitmap code from rleEncode.
		boolean eol = index != 0;
		int end = index + count - 1;

		do {
			int runLength = runLength(data, index, end);

			if (runLength > 1) {
				byte b = data[index];

				while (runLength > 255) {
					writeByte(stream, 255);
					writeByte(stream, b);
					index += 255;
					runLength -= 255;
				}

				if (runLength > 0) {
					writeByte(stream, runLength);
					writeByte(stream, b);
					index += runLength;
				}

			} else {
				// Literals of one or two bytes cannot use absolute mode, because 0,1 and 0,2 are
				// escape codes. They are written as runs of count 1 instead.
				int literalLength = literalLength(data, index, end);

				//short literal sequences are written as runs of length 1.
				if (literalLength <= 2) {
					for (int i = 0; i < literalLength; i++) {
						writeByte(stream, 1);
						writeByte(stream, data[index++]);
					}

				} else {
					while (literalLength > 255) {
						writeByte(stream, 0);
						writeByte(stream, 255);
						stream.write(data, index, 255);
						// 255 is odd, so each full absolute chunk gets a pad byte.
						writeByte(stream, 0);
						index += 255;
						literalLength -= 255;
					}

					if (literalLength > 0 && literalLength <= 2) {
						for (int i = 0; i < literalLength; i++) {
							writeByte(stream, 1);
							writeByte(stream, data[index++]);
						}

					} else if (literalLength > 0) {
						writeByte(stream, 0);
						writeByte(stream, literalLength);
						stream.write(data, index, literalLength);

						if (literalLength % 2 != 0) {
							writeByte(stream, 0);
						}

						index += literalLength;
					}
				}
			}
		} while (index <= end);

		if (eol) {
			writeByte(stream, 0);
			writeByte(stream, 0);
		}
	}

	/**
	 * Rows go bottom to top, and 0,1 closes the bitmap.
	 */
	private ByteArrayOutputStream rleEncode(B_2 imageData) throws IOException {
		ByteArrayOutputStream stream = new ByteArrayOutputStream(4096);

		for (int i = imageData.m_nHeight - 1; i >= 0; i--) {
			writeRleRun(stream, imageData.m_bImage, i * imageData.m_nWidth, imageData.m_nWidth);
		}

		writeByte(stream, 0);
		writeByte(stream, 1);
		return stream;
	}

	/**
	 * value must be 0..255; e.g. 0xAB writes 'A' then 'B'.
	 */
	private void writeHex2(OutputStream stream, int value) throws IOException {
		stream.write(hexDigits[value >> 4]);
		stream.write(hexDigits[value % 16]);
	}

	private int paletteBits() {
		if (paletteArray != null) {
			if (packBits) {
				if (paletteArray.length <= 2) {
					return 1;
				}

				if (paletteArray.length <= 4) {
					return 2;
				}

				if (paletteArray.length <= 16) {
					return 4;
				}
			}

			if (paletteArray.length <= 256) {
				return 8;
			}
		}

		return 24;
	}

	/**
	 * Maps the whole 24-bit RGB value linearly onto 0..2^bits-1, rounded. E.g. with bits 1,
	 * 0x000000 gives 0, 0x800000 gives 1 and 0xFFFFFF gives 1.
	 */
	private static int scaleColor(int color, int bits) {
		return (int) ((Math.pow(2, bits) - 1) * (color & 0x00ffffff) / 16777215d + 0.5);
	}

	/**
	 * PostScript numbers need '.' as the decimal separator, so a last ',' is replaced.
	 */
	private static String formatDouble(double value) {
		String s = Double.toString(value);
		int pos = s.lastIndexOf(',');

		if (pos >= 0) {
			s = s.substring(0, pos) + '.' + s.substring(pos + 1);
		}

		return s;
	}

	/**
	 * Size in points is pixels x 72 / resolution; e.g. 192 pixels at 96 dpi give 144 points. The
	 * scale maps the unit square to that size. The image matrices [w 0 0 -h 0 h] then map pixels
	 * into it, top row first.
	 */
	private void writeEpsHeader(OutputStream stream,
	                            B_2 imageData,
	                            String postscriptVersion) throws IOException {
		writeString(stream, postscriptVersion);

		double imgWidth = (imageData.m_nWidth * 72d / pixelsX);
		double imgHeight = (imageData.m_nHeight * 72d / pixelsY);

		//write image size
		writeString(stream,
		            "%%BoundingBox: 0 0 " + (int) (imgWidth + 0.5) + " " + (int) (imgHeight + 0.5) + '\n');

		writeString(stream,
		            "gsave\n");

		writeString(stream,
		            formatDouble(imgWidth) + ' ' + formatDouble(imgHeight) + " scale\n");

		//write clip path.
		writeClipPath(stream, imageData);
	}

	/**
	 * Level-1 output uses the one-component image operator, so palette entries and true-color
	 * pixels are first turned into levels with scaleColor.
	 */
	private void writeEpsIndexed(OutputStream stream,
	                             B_2 imageData) throws IOException {
		writeEpsHeader(stream, imageData, "%!PS-Adobe-1.0 EPSF-1.2\n");

		writeString(stream,
		            "/picstr " + imageData.m_nWidth + " string def\n");

		// Unlike the BMP depth, PostScript output can also use 2 bits, e.g. for 3 or 4 entries. No
		// palette, or more than 256 entries, gives 24.
		int bits = paletteBits();

		writeString(stream,
		            imageData.m_nWidth + " " + imageData.m_nHeight + " " + (bits <= 8 ? bits : 8) + " " + "["
		            + imageData.m_nWidth + " 0 0 " + "-" + imageData.m_nHeight + " 0 " + imageData.m_nHeight + "]\n");

		writeString(stream,
		            "{currentfile picstr readhexstring pop}\n");

		writeString(stream,
		            "image\n");

		if (bits == 24) {
			for (int i = 0; i < imageData.m_nHeight; i++) {
				int pos = i * imageData.m_nWidth;

				for (int j = 0; j < imageData.m_nWidth; j++) {
					int color = imageData.m_iImage[pos++];
					writeHex2(stream, scaleColor(color, 8));
				}

				stream.write('\n');
			}

		} else {
			int[] palette = new int[paletteArray.length];

			for (int i = 0; i < palette.length; i++) {
				palette[i] = scaleColor(paletteArray[i], bits);
			}

			if (bits == 8) {
				for (int i = 0; i < imageData.m_nHeight; i++) {
					int pos = i * imageData.m_nWidth;

					for (int j = 0; j < imageData.m_nWidth; j++) {
						writeHex2(stream, palette[imageData.m_bImage[pos++] & 0xff]);
					}

					stream.write('\n');
				}

			} else {
				int initialShiftBits = 8 - bits;

				for (int y = 0; y < imageData.m_nHeight; y++) {
					int pos = y * imageData.m_nWidth;
					int shiftBits = initialShiftBits;
					int packedValue = 0;

					for (int x = 0; x < imageData.m_nWidth; x++) {
						packedValue |= palette[imageData.m_bImage[pos++] & 0xff] << shiftBits;

						if (shiftBits == 0) {
							writeHex2(stream, packedValue);
							shiftBits = initialShiftBits;
							packedValue = 0;

						} else {
							shiftBits -= bits;
						}
					}

					if (shiftBits != initialShiftBits) {
						writeHex2(stream, packedValue);
					}

					stream.write('\n');
				}
			}
		}

		//restore gstate
		writeString(stream, "grestore\n");
	}

	/**
	 * lineCount is reset so ASCII85 line wrapping starts fresh for this output.
	 */
	private void writeEpsRgb(OutputStream stream, B_2 imageData) throws IOException {
		lineCount = 0;

		writeEpsHeader(stream,
		               imageData,
		               "%!PS-Adobe-2.0 EPSF-2.0\n");

		//write indexed color space if bits per pixel is less than 24
		int bits = paletteBits();

		if (bits == 24) {
			writeString(stream, "/redstring " + imageData.m_nWidth + " string def\n");
			writeString(stream, "/greenstring " + imageData.m_nWidth + " string def\n");
			writeString(stream, "/bluestring " + imageData.m_nWidth + " string def\n");
			writeString(stream, imageData.m_nWidth + " " + imageData.m_nHeight + " " + 8 + " " + "["
			            + imageData.m_nWidth + " 0 0 " + "-" + imageData.m_nHeight + " 0 "
			            + imageData.m_nHeight + "]\n");
			writeString(stream,
			            "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " redstring readstring pop}\n");
			writeString(stream,
			            "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " greenstring readstring pop}\n");
			writeString(stream,
			            "{currentfile /ASCII85Decode filter" + (rle ? " /RunLengthDecode filter" : "") + " bluestring readstring pop}\n");
			writeString(stream, "true 3 colorimage\n");

			byte[] redPixels = new byte[imageData.m_nWidth];
			byte[] greenPixels = new byte[imageData.m_nWidth];
			byte[] bluePixels = new byte[imageData.m_nWidth];

			int imgPos = 0;

			for (int i = 0; i < imageData.m_nHeight; i++) {
				for (int x = 0; x < imageData.m_nWidth; x++) {
					int color = imageData.m_iImage[imgPos++];
					redPixels[x] = (byte) red(color);
					greenPixels[x] = (byte) green(color);
					bluePixels[x] = (byte) blue(color);
				}

				writeAscii85Data(stream, redPixels, 0, redPixels.length);
				writeAscii85Data(stream, greenPixels, 0, greenPixels.length);
				writeAscii85Data(stream, bluePixels, 0, bluePixels.length);
			}

		} else {
			// The indexed color space gets exactly 2^bits entries, and those beyond the palette
			// are filled with white. Entries break onto a new line every 10.
			int depth = 1 << bits;
			writeString(stream, "[/Indexed /DeviceRGB " + (depth - 1) + '\n');
			writeString(stream, " <");

			for (int i = 0; i < depth; i++) {
				if (i != 0) {
					stream.write(i % 10 != 0 ? ' ' : '\n');
				}

				if (i < paletteArray.length) {
					int color = paletteArray[i];
					writeHex2(stream, red(color));
					writeHex2(stream, green(color));
					writeHex2(stream, blue(color));

				} else {
					writeHex2(stream, 255);
					writeHex2(stream, 255);
					writeHex2(stream, 255);
				}
			}

			writeString(stream, ">\n] setcolorspace\n");

			writeString(stream, "<<\n");
			writeString(stream, "/ImageType 1\n");
			writeString(stream, "/Width " + imageData.m_nWidth + '\n');
			writeString(stream, "/Height " + imageData.m_nHeight + '\n');
			writeString(stream, "/BitsPerComponent " + bits + '\n');
			writeString(stream, "/MultipleDataSources false" + '\n');
			// Decode [0 2^bits-1] passes samples through unchanged as palette indexes.
			writeString(stream, "/Decode [0 " + ((1 << bits) - 1) + "]\n");
			writeString(stream,
			            "/ImageMatrix [" + imageData.m_nWidth + " 0 0 " + "-" + imageData.m_nHeight + " 0 "
			            + imageData.m_nHeight + "]\n");

			writeString(stream, "/DataSource currentfile /ASCII85Decode filter");

			if (rle) {
				writeString(stream, " /RunLengthDecode filter");
			}

			writeString(stream, "\n");

			writeString(stream, ">>\n");

			writeString(stream, "image\n");

			//write imagedata
			if (bits == 8) {
				writeAscii85Data(stream, imageData.m_bImage, 0, imageData.m_nWidth * imageData.m_nHeight);

			} else {
				// Each row starts on a new byte, high bits first; e.g. width 5 at 2 bits needs 2
				// bytes.
				int bytesPerRow = imageData.m_nWidth / (8 / bits);

				if (imageData.m_nWidth % (8 / bits) != 0) {
					bytesPerRow++;
				}

				byte[] data = new byte[bytesPerRow * imageData.m_nHeight];
				int srcPos = 0;
				int dstPos = 0;

				for (int y = 0; y < imageData.m_nHeight; y++) {
					int initialShiftBits = 8 - bits;
					int shiftBits = initialShiftBits;
					int packedValue = 0;

					for (int x = 0; x < imageData.m_nWidth; x++) {
						packedValue |= (imageData.m_bImage[srcPos++] & 0xff) << shiftBits;

						if (shiftBits == 0) {
							data[dstPos++] = (byte) packedValue;
							shiftBits = 8 - bits;
							packedValue = 0;

						} else {
							shiftBits -= bits;
						}
					}

					if (shiftBits != 8 - bits) {
						data[dstPos++] = (byte) packedValue;
					}
				}

				writeAscii85Data(stream, data, 0, data.length);
			}
		}

		//restore gstate
		writeString(stream, "\ngrestore\n");
	}

	/**
	 * Level 3 output is the same as level 2.
	 */
	private void writeEpsGray(OutputStream stream,
	                          B_2 imageData) throws IOException {
		writeEpsRgb(stream, imageData);
	}

	private A_2 getPngEncoder() {
		if (pngEncoder == null) {
			pngEncoder = new A_2();
		}

		return pngEncoder;
	}

	private J.F_2 getGifEncoder() {
		if (gifEncoder == null) {
			gifEncoder = new J.F_2();
		}

		return gifEncoder;
	}

	/**
	 * Uses minimal pixel depth possible when writing images. By default is <code>true</code>
	 */
	public void setPackBits(boolean value) {
		packBits = value;
	}

	/**
	 * Applies RLE (Run Length Encoding) algorithm to selected image encoders when
	 * writing images. This property is ignored by other image encoders.
	 */
	public void setRLE(boolean value) {
		rle = value;
	}

	/**
	 * Pixels were loaded with alpha forced to 0xff, so the background color is compared with its
	 * alpha forced as well.
	 */
	private boolean hasBackgroundPixel(B_2 imageData) {
		if (backgroundColor == null) {
			return false;
		}

		int pixelCount = imageData.m_nWidth * imageData.m_nHeight;

		int backcolor = backgroundColor.getRGB() | 0xff000000;

		if (imageData.m_iImage != null) {
			for (int i = 0; i < pixelCount; i++) {
				if (imageData.m_iImage[i] == backcolor) {
					return true;
				}
			}

		} else if (imageData.m_bImage != null) {
			int idx = backgroundIndex();

			if (idx < 0) {
				return false;
			}

			for (int i = 0; i < pixelCount; i++) {
				if ((imageData.m_bImage[i] & 0xff) == idx) {
					return true;
				}
			}
		}

		return false;
	}

	/**
	 * Requires paletteArray, and returns -1 when no entry equals the opaque background.
	 */
	private int backgroundIndex() {
		if (backgroundColor == null) {
			return -1;
		}

		int backcolor = backgroundColor.getRGB() | 0xff000000;

		for (int i = 0; i < paletteArray.length; i++) {
			if (paletteArray[i] == backcolor) {
				return i;
			}
		}

		return -1;
	}

	/**
	 * Extends the latest entry that ended on row y with the same x1..x2 by one row; otherwise it
	 * starts a one-row entry. E.g. runs 2..5 on rows 0 and 1 become one entry covering rows 0 to
	 * 2.
	 */
	private static void addRun(Array r, int y, int x1, int x2) {
		for (int i = r.getSize() - 1; i >= 0; i--) {
			HZ bnds = (HZ) r.getObject(i);

			if (bnds.bottom == y && bnds.left == x1 && bnds.right == x2) {
				bnds.bottom++;
				return;
			}
		}

		r.add(new HZ(x1, y, x2, y + 1));
	}

	/**
	 * Clips away background pixels so they stay transparent in the EPS output. Runs of
	 * non-background pixels are collected per row. A run ends when a background pixel starts, and
	 * a row that ends outside the background closes its last run at the width. Nothing is written
	 * when no pixel has the background color.
	 */
	private void writeClipPath(OutputStream stream,
	                           B_2 imageData) throws IOException {
		if (!hasBackgroundPixel(imageData)) {
			return;
		}

		Array bounds = new Array(HZ.class);

		int pos = 0;
		boolean inRun;
		int x1;

		if (imageData.m_iImage != null) {
			int backgroundColor = this.backgroundColor.getRGB() | 0xff000000;

			for (int y = 0; y < imageData.m_nHeight; y++) {
				inRun = imageData.m_iImage[pos++] == backgroundColor;
				x1 = 0;

				for (int x = 1; x < imageData.m_nWidth; x++) {
					if (imageData.m_iImage[pos++] == backgroundColor) {
						if (!inRun) {
							addRun(bounds, y, x1, x);
							inRun = true;
						}

					} else {
						if (inRun) {
							inRun = false;
							x1 = x;
						}
					}
				}

				if (!inRun) {
					addRun(bounds, y, x1, imageData.m_nWidth);
				}
			}

		} else {
			int backgroundIndex = backgroundIndex();

			for (int y = 0; y < imageData.m_nHeight; y++) {
				inRun = (imageData.m_bImage[pos++] & 0xff) == backgroundIndex;
				x1 = 0;

				for (int x = 1; x < imageData.m_nWidth; x++) {
					if ((imageData.m_bImage[pos++] & 0xff) == backgroundIndex) {
						if (!inRun) {
							addRun(bounds, y, x1, x);
							inRun = true;
						}

					} else {
						if (inRun) {
							inRun = false;
							x1 = x;
						}
					}
				}

				if (!inRun) {
					addRun(bounds, y, x1, imageData.m_nWidth);
				}
			}
		}

		writeString(stream, "newpath\n");

		HZ bnds;
		int count = bounds.getSize();
		// Coordinates are fractions of the unit square scaled in the header, with y flipped
		// because image row 0 is at the top. E.g. in a 100-pixel-high image, a run on row 0 spans
		// y from 1.0 down to 0.99.
		double hspan = 1d / imageData.m_nWidth;
		double vspan = 1d / imageData.m_nHeight;

		for (int i = 0; i < count; i++) {
			bnds = (HZ) bounds.getObject(i);
			double left = bnds.left * hspan;
			double right = bnds.right * hspan;
			double top = (imageData.m_nHeight - bnds.top) * vspan;
			double bottom = (imageData.m_nHeight - bnds.bottom) * vspan;

			writeString(stream, left + " " + bottom + " moveto ");
			writeString(stream, right + " " + bottom + " lineto ");
			writeString(stream, right + " " + top + " lineto ");
			writeString(stream, left + " " + top + " lineto ");
			writeString(stream, left + " " + bottom + " lineto\n");
		}

		writeString(stream, "0 0 moveto\n");
		writeString(stream, "closepath\n");
		writeString(stream, "clip\n");
	}

	/**
	 * Indexed pixels are resolved through paletteArray, so it must belong to the same image.
	 */
	private int pixelAt(B_2 imageData, int pos) {
		return imageData.m_iImage != null ? imageData.m_iImage[pos] : paletteArray[imageData.m_bImage[pos] & 0xff];
	}

	private void writeRgbPixels(OutputStream stream) throws IOException, CellException {
		//write the image data
		B_2 imageData = getEncodedImage();
		int pos = 0;

		for (int y = 0; y < imageData.m_nHeight; y++) {
			for (int x = 0; x < imageData.m_nWidth; x++) {
				int color = pixelAt(imageData, pos++);
				writeByte(stream, red(color));
				writeByte(stream, green(color));
				writeByte(stream, blue(color));
			}
		}
	}

	/**
	 * Encodes using PNG format a previously created image.
	 * @param   image               Platform dependent image or a java compatible image.
	 */
	public byte[] encodePNG(Image image) {
		//
		// This operation must do the following
		// 1. Convert Image to internal representation.
		// 2. Encode PNG using this data.
		//
		image = T.B_2.getJDKAdapter().getImage(image);
		// Replaces imageWidth, imageHeight and paletteArray from the last encode. Colors are
		// counted only until a 257th appears, after which the image stays true color.
		imageWidth = image.getWidth(null);
		imageHeight = image.getHeight(null);

		B_2 b;

		if (T.B_2.getJDKAdapter().isByteImage(image)) {
			B_2 imageData = makeIndexedImage(T.B_2.getJDKAdapter().getImagePalette(image), T.B_2.getJDKAdapter().getPixelBytes(image));
			b = imageData;

		} else {
			int[] pixels = T.B_2.getJDKAdapter().getPixels(image);
			E_2 colors =
			    new E_2(null, true, false, true);

			int i = 0;

			while (i < pixels.length && colors.getSize() <= 256) {
				colors.add(pixels[i++]);
			}

			b = colors.getSize() > 256 ? makeDirectImage(pixels) : indexPixels(colors, pixels);
		}

		return getPngEncoder().encode(b);
	}

	/**
	 * Captures index bytes when workColors is set. True color, or an image that gives no bytes, is
	 * captured as ints. Alpha is forced opaque so pixels compare equal to the opaque palette and
	 * background values.
	 */
	private void loadPixels() {
		pixelBytes = null;
		pixels = null;

		if (captureImage) {
			if (workColors != null) {
				pixelBytes = image != null ? T.B_2.getJDKAdapter().getPixelBytes(image) : null;

				if (pixelBytes == null) {
					pixels = image != null ? T.B_2.getJDKAdapter().getPixels(image) : null;
				}

			} else {
				pixels = image != null ? T.B_2.getJDKAdapter().getPixels(image) : null;
			}

			if (pixels != null) {
				for (int i = 0; i < pixels.length; i++) {
					pixels[i] |= 0xff000000;
				}
			}
		}

		if (destroyImage) {
			image = null;
		}
	}

	/**
	 * Setting this property to true allows garbage collector to destroy internal images as soon as they are
	 * no longer needed. By default is false which may increase performance but also it increases memory
	 * consumption.
	 */
	public void setDestroyImage(boolean value) {
		destroyImage = value;
	}

	/**
	 * The property sets the fill color of the rectangle containing the image. If it is not set, the background
	 * color is used instead. If not specified the background color defaults to white.
	 */
	public void setFillColor(Color value) {
		fillColor = value;
	}

	private static void writeString(OutputStream stream, String s) throws IOException {
		int len = s.length();

		for (int i = 0; i < len; i++) {
			stream.write(s.charAt(i));
		}
	}

	/**
	 * Collects bytes big-endian into a 4-byte group, and the fourth byte flushes it. A long holds
	 * the group because values up to 0xFFFFFFFF exceed the int range; e.g. bytes 0x80 00 00 00
	 * give 2147483648.
	 */
	private void writePsByte(OutputStream stream, byte b) throws IOException {
		long v = b& 0xff;

		switch (bufferState) {

			case 0:
				bufferBits = v << 24;
				bufferState++;
				break;

			case 1:
				bufferBits |= v << 16;
				bufferState++;
				break;

			case 2:
				bufferBits |= v << 8;
				bufferState++;
				break;

			case 3:
				bufferBits |= v;
				writeAscii85Group(stream, bufferBits);
				bufferState = 0;
				break;
		}
	}

	/**
	 * Flushes a partly filled group, then writes the ~> end marker.
	 */
	public void finishAscii85(OutputStream stream) throws IOException {
		if (bufferState > 0) {
			long value = bufferBits;
			long div = 52200625;

			for (int i = 0; i <= bufferState; i++) {
				writeAscii85Char(stream, (int) (value / div + '!'));
				value = value % div;
				div = div / 85;
			}

			bufferState = 0;
		}

		writeAscii85Char(stream, '~');
		writeAscii85Char(stream, '>');
	}

	/**
	 * Writes one ASCII85 group as five base-85 digits, most significant first, each offset by '!'.
	 * The divisors are powers of 85: 52200625 = 85^4, 614125 = 85^3, 7225 = 85^2. A group whose
	 * five digits are all '!' (value 0) is written as the single character 'z'.
	 */
	private void writeAscii85Group(OutputStream stream, long value) throws IOException {
		int c = (int) (value / 52200625 + '!');
		value = value % 52200625;
		int c1 = (int) (value / 614125 + '!');
		value = value % 614125;
		int c2 = (int) (value / 7225 + '!');
		value = value % 7225;
		int c3 = (int) (value / 85 + '!');
		value = value % 85;
		int c4 = (int) (value + '!');

		if (bufferState >= 3) {
			if (c == '!'
			    && c1 == '!'
			    && c2 == '!'
			    && c3 == '!'
			    && c4 == '!') {
				writeAscii85Char(stream, 'z');
				return;
			}
		}

		writeAscii85Char(stream, c);
		writeAscii85Char(stream, c1);
		writeAscii85Char(stream, c2);
		writeAscii85Char(stream, c3);
		writeAscii85Char(stream, c4);
	}

	/**
	 * Inserts a newline once 80 characters are on a line. lineCount carries over between calls.
	 */
	private void writeAscii85Char(OutputStream stream, int c) throws IOException {
		if (lineCount >= 80) {
			lineCount = 0;
			writeByte(stream, '\n');
		}

		lineCount++;
		writeByte(stream, c);
	}

	/**
	 * The group buffer is reset on entry and the data is closed with ~>, so each call forms its
	 * own ASCII85 stream.
	 */
	private void writeAscii85Data(OutputStream stream, byte[] data, int offset, int count) throws IOException {
		bufferState = 0;
		bufferBits = 0;
		int pos = offset;
		int end = offset + count - 1;

		// PostScript RunLengthDecode records: a length byte 0..127 copies the next n+1 bytes
		// literally, and 129..255 repeats the next byte 257-n times. One record therefore covers
		// at most 128 bytes.
		if (rle) {
			do {
				int runLength = runLength(data, pos, end);

				if (runLength > 1) {
					byte b = data[pos];
					pos += runLength;

					while (runLength > 128) {
						// (byte) -127 is 129 unsigned, meaning 257 - 129 = 128 repeats.
						writePsByte(stream, (byte) -127);
						writePsByte(stream, b);
						runLength -= 128;
					}

					if (runLength > 0) {
						// E.g. a run of 2 gives 255, and a run of 128 gives 129.
						writePsByte(stream, (byte) (257 - runLength));
						writePsByte(stream, b);
					}

				} else {
					int literalLength = literalLength(data, pos, end);

					while (literalLength > 128) {
						// 127 announces 128 literal bytes.
						writePsByte(stream, (byte) 127);

						for (int i = 0; i < 128; i++) {
							writePsByte(stream, data[pos++]);
						}

						literalLength -= 128;
					}

					if (literalLength > 0) {
						// The literal length is stored minus one: 3 bytes give 2.
						writePsByte(stream, (byte) (literalLength - 1));

						for (int i = 0; i < literalLength; i++) {
							writePsByte(stream, data[pos++]);
						}
					}
				}
			} while (pos <= end);

			writePsByte(stream, (byte) -128);

		} else {
			for (int i = pos; i <= end; i++) {
				writePsByte(stream, data[i]);
			}
		}

		finishAscii85(stream);
	}

	/**
	 * Counts distinct colors in first-seen order. index returns the color's position, which is
	 * also its palette index, and raises its frequency on repeats. One probe item is reused for
	 * lookups instead of allocating per pixel.
	 */
	private static class Pixels {
		private final E_2 colors = new E_2(null, false, false, true);
		private final SJ table =
		    new SJ(PixelItem.class);

		private final PixelItem probe = new PixelItem(-1, -1);

		private int index(int color) {
			probe.setColor(color);
			int pos = table.findItem(probe);
			int position;

			//color found, increase freq
			if (pos >= 0) {
				position = ((PixelItem) table.getObjectFast(pos)).getIndex();
				colors.increaseFrequency(position);

			} else {
				//add color to array
				position = colors.add(color);

				//add position info to table
				table.addItem(new PixelItem(color, position));
			}

			return position;
		}

		private static class PixelItem extends FD {
			private int color;
			private final int index;

			/**
			 * Orders items by the signed int value of the color.
			 */
			@Override
			public final int compare(W_2 obj, com.mirafen.util.U_2 vt) {
				int v = ((PixelItem) obj).color;

				//color is same as the one contained; return 0
				if (this.color == v) {
					return 0;
				}

				//if color is greater than the one contained then color goes after; return 1.
				if (this.color >= v) {
					return 1;
				}

				//choose color goes before; return -1.
				return -1;
			}

			private int getIndex() {
				return index;
			}

			private void setColor(int value) {
				color = value;
			}

			private PixelItem(int color, int index) {
				this.color = color;
				this.index = index;
			}
		}
	}
}
