/*
 * Writes a PDF document as a PrinterJob. print() asks the Printable or Pageable for one page after
 * another, and writePage draws each page onto an RGB picture at the options' resolution, deflates
 * its pixels and writes an image object, a content stream and a page object. The catalog and page
 * tree are objects 1 and 2 but are written last, once the page ids are known. The byte counter
 * `written` and the `offsets` list then yield the cross-reference table. Whichever of setPrintable
 * and setPageable was called last is used, since each clears the other.
 */
package com.mirafen;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.print.PageFormat;
import java.awt.print.Pageable;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;

/**
 * A printer job that writes its pages to an output stream as a PDF document: each page is drawn
 * on a picture at the options' resolution and stored as a compressed image on a page of the
 * paper's size. The stream is left open for its owner to close.
 */
public class PdfStream extends PrinterJob
{
	/**
	 * The caller's stream: print() flushes it but never closes it.
	 */
	private final OutputStream out;
	private final PdfOptions options;
	private Printable printable;
	private PageFormat format;
	private Pageable pageable;
	/**
	 * Only stored and reported back by getCopies; print() writes each page once.
	 */
	private int copies = 1;
	private String jobName = "PDF";
	/**
	 * Checked before each page, so pages drawn before cancel are kept and the document is still
	 * finished.
	 */
	private boolean cancelled;

	/** Bytes written so far and the offset of each object, for the cross-reference table. */
	private long written;
	/**
	 * Entry id - 1 holds the byte offset of object id; beginObject pads with zeros that are filled
	 * in later.
	 */
	private final List<Long> offsets = new ArrayList<Long> ();

	public PdfStream (OutputStream out, PdfOptions options)
	{
		this.out = out;
		this.options = options;
	}

	public void setPrintable (Printable painter)
	{
		// PrinterJob.defaultPage() calls defaultPage(new PageFormat()), which here returns a copy
		// of that format.
		setPrintable (painter, defaultPage ());
	}

	public void setPrintable (Printable painter, PageFormat format)
	{
		this.printable = painter;
		this.format = format;
		this.pageable = null;
	}

	public void setPageable (Pageable document)
	{
		this.pageable = document;
		this.printable = null;
	}

	/** No dialog shows for a file: the job always goes ahead. */
	public boolean printDialog ()
	{
		return true;
	}

	public PageFormat pageDialog (PageFormat page)
	{
		return page;
	}

	public PageFormat defaultPage (PageFormat page)
	{
		// A copy, so later changes by the caller don't reach the job's format.
		return (PageFormat)page.clone ();
	}

	public PageFormat validatePage (PageFormat page)
	{
		return page;
	}

	public void setCopies (int copies)
	{
		this.copies = copies;
	}

	public int getCopies ()
	{
		return copies;
	}

	public String getUserName ()
	{
		return System.getProperty ("user.name");
	}

	public void setJobName (String jobName)
	{
		this.jobName = jobName;
	}

	public String getJobName ()
	{
		return jobName;
	}

	public void cancel ()
	{
		cancelled = true;
	}

	public boolean isCancelled ()
	{
		return cancelled;
	}

	/** Draws every page of the printable or pageable and writes the document. */
	public void print () throws PrinterException
	{
		try
		{
			// The header is 9 bytes, so the first object starts at offset 9.
			write ("%PDF-1.4\n");
			List<Integer> pageIds = new ArrayList<Integer> ();
			// The loop ends on cancel, on a page past a Pageable's count, when there is no
			// printable, or when writePage reports no such page.
			for (int page = 0; !cancelled; page++)
			{
				Printable painter = printable;
				PageFormat pageFormat = format;
				if (pageable != null)
				{
					if (page >= pageable.getNumberOfPages ())
						break;
					painter = pageable.getPrintable (page);
					pageFormat = pageable.getPageFormat (page);
				}
				// Nothing set: the document is finished with an empty page tree.
				if (painter == null)
					break;
				if (pageFormat == null)
					pageFormat = defaultPage ();
				// A plain Printable ends the document this way, by answering that the page does
				// not exist.
				int id = writePage (painter, pageFormat, page);
				if (id < 0)
					break;
				pageIds.add (id);
			}
			StringBuilder kids = new StringBuilder ();
			for (int id : pageIds)
				kids.append (id).append (" 0 R ");
			// With page ids 5 and 8 this gives /Kids [ 5 0 R 8 0 R ] /Count 2.
			writeObject (2, "<< /Type /Pages /Kids [ " + kids + "] /Count " + pageIds.size () + " >>");
			writeObject (1, "<< /Type /Catalog /Pages 2 0 R >>");
			long xref = written;
			// The size counts object 0's free entry: one page makes objects 1 to 5, so the table
			// reads "0 6".
			StringBuilder table = new StringBuilder ("xref\n0 " + (offsets.size () + 1) + "\n0000000000 65535 f \n");
			for (Long offset : offsets)
				table.append (String.format ("%010d 00000 n \n", offset));
			table.append ("trailer\n<< /Size ").append (offsets.size () + 1).append (" /Root 1 0 R >>\nstartxref\n")
				.append (xref).append ("\n%%EOF\n");
			write (table.toString ());
			out.flush ();
		}
		catch (IOException e)
		{
			// print() may only throw PrinterException, so I/O failures are rethrown as one.
			throw new PrinterException (e.toString ());
		}
	}

	/**
	 * Draws one page and writes its image, contents and page objects; the page object's number,
	 * or -1 when the printable has no such page.
	 */
	private int writePage (Printable painter, PageFormat pageFormat, int page) throws PrinterException, IOException
	{
		// Page formats are in points, 1/72 inch: at 150 dpi the scale is about 2.083, so a
		// 612-point page is 1275 pixels wide.
		double scale = options.getResolution () / 72.0;
		// At least 1 pixel, because a BufferedImage can't have a zero size.
		int width = Math.max (1, (int)Math.ceil (pageFormat.getWidth () * scale));
		int height = Math.max (1, (int)Math.ceil (pageFormat.getHeight () * scale));
		BufferedImage image = new BufferedImage (width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics ();
		try
		{
			// A new TYPE_INT_RGB image is black, so the page is whitened first.
			g.setColor (Color.white);
			g.fillRect (0, 0, width, height);
			// The painter then draws in points, the units of its page format.
			g.scale (scale, scale);
			g.setColor (Color.black);
			// Returns before any byte is written, so a missing page leaves no objects behind.
			if (painter.print (g, pageFormat, page) != Printable.PAGE_EXISTS)
				return -1;
		}
		finally
		{
			g.dispose ();
		}
		ByteArrayOutputStream pixels = new ByteArrayOutputStream ();
		DeflaterOutputStream deflater = new DeflaterOutputStream (pixels);
		int[] row = new int[width];
		byte[] rgb = new byte[width * 3];
		// Row by row, each packed int becomes three bytes of red, green and blue; the alpha byte
		// is dropped, to match /DeviceRGB at 8 bits.
		for (int y = 0; y < height; y++)
		{
			image.getRGB (0, y, width, 1, row, 0, width);
			for (int x = 0; x < width; x++)
			{
				rgb[x * 3] = (byte)(row[x] >> 16);
				rgb[x * 3 + 1] = (byte)(row[x] >> 8);
				rgb[x * 3 + 2] = (byte)row[x];
			}
			deflater.write (rgb);
		}
		// Closing ends the deflate stream; only after this does pixels.size() give the /Length.
		deflater.close ();
		// objects 1 and 2 are the catalog and the page tree, written last
		int imageId = Math.max (3, offsets.size () + 1);
		int contentId = imageId + 1;
		int pageId = imageId + 2;
		beginObject (imageId);
		write ("<< /Type /XObject /Subtype /Image /Width " + width + " /Height " + height
			+ " /ColorSpace /DeviceRGB /BitsPerComponent 8 /Filter /FlateDecode /Length " + pixels.size () + " >>\nstream\n");
		write (pixels.toByteArray ());
		write ("\nendstream\nendobj\n");
		String w = num (pageFormat.getWidth ()), h = num (pageFormat.getHeight ());
		// The cm operator stretches the unit-square image to w by h points, filling the page.
		String content = "q " + w + " 0 0 " + h + " 0 0 cm /Im0 Do Q\n";
		// The content is ASCII, so its length in characters is its length in bytes.
		writeObject (contentId, "<< /Length " + content.length () + " >>\nstream\n" + content + "endstream");
		writeObject (pageId, "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 " + w + " " + h
			+ "] /Resources << /XObject << /Im0 " + imageId + " 0 R >> >> /Contents " + contentId + " 0 R >>");
		return pageId;
	}

	private static String num (double value)
	{
		// Locale.ROOT keeps a point as the decimal separator whatever the default locale: 595.276
		// gives "595.28".
		return String.format (java.util.Locale.ROOT, "%.2f", value);
	}

	private void beginObject (int id) throws IOException
	{
		// Pads with placeholders so id - 1 is in range; those for objects 1 and 2 are overwritten
		// when they are written at the end.
		while (offsets.size () < id)
			offsets.add (0L);
		offsets.set (id - 1, written);
		write (id + " 0 obj\n");
	}

	private void writeObject (int id, String body) throws IOException
	{
		beginObject (id);
		write (body + "\nendobj\n");
	}

	private void write (String text) throws IOException
	{
		// ISO-8859-1 writes one byte per character, so `written` stays an exact byte offset.
		write (text.getBytes (StandardCharsets.ISO_8859_1));
	}

	private void write (byte[] bytes) throws IOException
	{
		out.write (bytes);
		// Every byte goes through here, which keeps the offsets in the cross-reference table
		// right.
		written += bytes.length;
	}
}
