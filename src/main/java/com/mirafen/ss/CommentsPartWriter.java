/*
 * Writes a sheet's comments part as SpreadsheetML XML. A new package part is created under the
 * given name with the comments content type, the whole document is built in a StringWriter, and
 * the result is then written as UTF-8 bytes. Authors are listed first and the comment list second.
 * Both passes walk the same auto shapes whose m_eShape is 0x4, so every author the list refers to
 * already has an id. The ids live in authorIds, shared by the two passes.
 */
package com.mirafen.ss;

import opc.OpcPackage;

import com.mirafen.CellException;
import com.mirafen.drawing.AutoShapeImpl;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.paint.Font;
import com.mirafen.paint.LineText;
import com.mirafen.paint.FontRunList;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.util.Hashtable;

/** Write out the Comment Xml parts
 *
 */
public class CommentsPartWriter
{

    /** Author ids by author name for the current sheet */
    Hashtable authorIds = new Hashtable();

    public void SerializeCommentNotes(OpcPackage opcPackage, Sheet sheet, String commentVml, XlsxWriter bm) throws IOException, CellException{
        // Clearing drops the ids from the previous sheet. Without it, an author seen before would
        // be left out of this sheet's author list yet keep its old number.
        authorIds.clear();
        OutputStream out = opcPackage.CreatePart(commentVml, "application/vnd.openxmlformats-officedocument.spreadsheetml.comments+xml");
        StringWriter buff = new StringWriter();

        buff.write("<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>");
        buff.write("<comments xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\">");

        writeAuthors(buff, sheet);
        writeCommentList(buff, sheet, bm);

        buff.write("</comments>");
        String xml = buff.toString();
        out.write(xml.getBytes("UTF-8"));
    }

    /**
     * Emits one comment element per matching shape, in shape order. Its ref is the shape's row and
     * column formatted as an address by the book, and its authorId is looked up in authorIds. A
     * null author is looked up as the empty name, which is how writeAuthors registered it.
     */
    private void writeCommentList(StringWriter stringWriter, Sheet sheet, XlsxWriter bm) {
        int count = sheet.getDrawingImpl().getShapeCount();
        stringWriter.write("<commentList>");
        for (int i = 0; i < count; i++) {
            ShapeImpl shapeImpl = sheet.getDrawingImpl().getShapeImpl(i);
            if( shapeImpl instanceof AutoShapeImpl && shapeImpl.m_eShape == 0x4 ) {
                AutoShapeImpl autoShape = (AutoShapeImpl)shapeImpl;
                String author = autoShape.getAuthor();
                if (author == null) {
                    author = "";
                }
                short row = autoShape.getRow();
                short col =autoShape.getCol();
                autoShape.getText();

                String address = sheet.getBook().formatRCNr(row, col, false,false);
                String authorIndex = (String) authorIds.get(author);

                stringWriter.write("<comment ref=\"" + address + "\" authorId=\"" + authorIndex + "\">");
                stringWriter.write("<text>");

                writeRichText(autoShape,stringWriter,bm);

                stringWriter.write("</text>");
                stringWriter.write("</comment>");

            }
        }
        stringWriter.write("</commentList>");
    }

  /**
   * Splits the text box text into runs at each font position: run fi covers its own position up to
   * the next run's position, and the last run goes to the end of the text. For example, "Hello
   * world" with runs at 0 and 6 gives "Hello " and "world", each written as an r element with its
   * font as rPr. Shapes without a client text box write nothing, and an empty text with no runs
   * writes no r element.
   */
  private void writeRichText(AutoShapeImpl autoShape, StringWriter sw, XlsxWriter bm)
  {
    if (!autoShape.hasClientTextbox()) {
      return;
    }

    LineText text = autoShape.m_ct.getMFText();
    String rawText = text.getText();

    FontRunList fl = text.getRuns();

    int fontCount = fl.getNumFonts();
    if (fontCount == 0 && rawText.length() > 0) {
      // A text with no font runs is in the book's default font: one run, as the reader reads runs.
      com.mirafen.paint.FontRun run = new com.mirafen.paint.FontRun();
      run.m_font = Sheet.fromDrawingClient(autoShape.m_dg.getClient()).getBook().getDefaultFont();
      fl = new FontRunList(new com.mirafen.paint.FontRun[] { run });
      fontCount = 1;
    }

    for (int fi = 0; fi < fontCount; fi++) {
      int start = fl.getFontPos(fi);
      String textPiece;
      if (fi == fontCount - 1) {
        textPiece = rawText.substring(start);
      }
      else {
        textPiece = rawText.substring(start, fl.getFontPos(fi + 1));
      }
      Font f = fl.getFont(fi);

        sw.write(
            "<r>");
        bm.SerializeFont(sw, f, "rPr");
        // Line breaks are written as CR LF. The preserve flag keeps a lone space, or a leading or
        // trailing break, from being treated as ignorable whitespace.
        String optimizedText = textPiece.replaceAll("\n", "\r\n");
          // preserve whitespace for a lone space or leading/trailing line breaks
                    if( optimizedText.equalsIgnoreCase(" ")  ||
                            optimizedText.startsWith("\r\n") || optimizedText.endsWith("\r\n") )
                    {
                        sw.write( "<t xml:space=\"preserve\">");

                    }
                    else
                    {
                        sw.write(
                            "<t>");
                    }
            sw.write(XlsxWriter.encodeXML(optimizedText));
            sw.write(
                "</t>");
      sw.write(
          "</r>");
    }
  }



    /**
     * Writes each distinct author once (a null author as an empty name), in order of first appearance, and records the
     * author's position in the list as its id.
     */
    private void writeAuthors(StringWriter stringWriter, Sheet  sheet) {
        int count = sheet.getDrawingImpl().getShapeCount();
        int authorIndex = 0;
        stringWriter.write("<authors>");
        for (int i = 0; i < count; i++) {
            ShapeImpl shapeImpl = sheet.getDrawingImpl().getShapeImpl(i);
            if( shapeImpl instanceof AutoShapeImpl && shapeImpl.m_eShape == 0x4 ) {
                AutoShapeImpl autoShape = (AutoShapeImpl)shapeImpl;
                String author = autoShape.getAuthor();
                if (author == null) {
                    author = "";
                }
                if( author != null  && !authorIds.containsKey(author) )
                {
                    stringWriter.write("<author");
                    // Names that begin or end with a character at or below 32, such as " Ann", get
                    // xml:space preserve so that character survives. An empty name is written as
                    // an empty author element.
                    if (author.length() > 0 && (author.charAt(0) <= 32 || author.charAt(author.length() - 1) <= 32))
                    {
                        stringWriter.write(" xml:space=\"preserve\">" + XlsxWriter.encodeXML( author ));
                    }
                    else
                    {
                        stringWriter.write(">" + XlsxWriter.encodeXML( author ));
                    }
                    stringWriter.write("</author>");
                    // An id is the author's zero-based position written as a string, so the third
                    // distinct author gets "2".
                    authorIds.put(author,String.valueOf(authorIndex++));
                }
            }
        }
        stringWriter.write("</authors>");
    }

}
