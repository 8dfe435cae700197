/*
 * Reads a shape's XML settings into a ShapeImpl and its client textbox. readShapeElement sends the
 * x:Anchor child to applyAnchor, which parses eight comma-separated numbers into anchor cells and
 * offsets and scales the offsets through convertShapeOffsetsFromEmus. It then maps x:TextHAlign
 * and x:TextVAlign text to alignment codes. readTextFlow follows a div's font child into
 * applyFont, which sets the face, size and text. Style attributes become key-value maps through
 * parseStyle, and readShapeExtras, applyStyle and readTextBody are empty protected hooks that a
 * subclass can override.
 */
package com.mirafen.spreadsheet;

import com.mirafen.ss.Sheet;

import xml.XmlUtil;
import com.mirafen.ss.ClientAnchorImpl;
import com.mirafen.drawing.ShapeImpl;
import com.mirafen.ss.ClientTextbox;
import com.mirafen.paint.Font;
import com.mirafen.paint.LongRect;
import com.mirafen.paint.RegionRect;

import java.util.HashMap;

import org.w3c.dom.Element;

public class ShapeXmlReader {
  protected Sheet sheet;

  protected boolean readShapeElement(Element elem, ShapeImpl sh) {
    // ct is read once here; unlike applyFont, this method does not create a missing textbox.
    ClientTextbox ct = sh.m_ct;
    // These options are looked up but not applied.
    XmlUtil.getChildNodeByTagName(elem, "x:MoveWithCells");
    XmlUtil.getChildNodeByTagName(elem, "x:SizeWithCells");
    Element lockName = XmlUtil.getChildNodeByTagName(elem, "x:Anchor");
    // Anchor parsing runs only when the child exists; its failures are caught inside applyAnchor,
    // so this method still returns true.
    if (lockName != null) {
      applyAnchor(sh, lockName);
    }
    XmlUtil.getChildNodeByTagName(elem, "x:LockText");
    lockName = XmlUtil.getChildNodeByTagName(elem, "x:TextHAlign");
    if (lockName != null) {
      String textHAlign = XmlUtil.getValue(lockName);
      ct.getMFText().setHorizontalAlignment(this.parseHorizontalAlignment(textHAlign));
    }
    lockName = XmlUtil.getChildNodeByTagName(elem, "x:TextVAlign");
    if (lockName != null) {
      String textVAlign = XmlUtil.getValue(lockName);
      ct.getMFText().setVerticalAlignment(this.parseVerticalAlignment(textVAlign));
    }
    this.readShapeExtras(elem, sh);
    return true;
  }

  /**
   * Matching ignores case. Justified and Justify both give 4, Distributed gives 7, and any other
   * text, including an empty string, gives 0.
   */
  int parseHorizontalAlignment(String textHAlignStr) {
    if (textHAlignStr.equalsIgnoreCase("left")) {
      return 1;
    } else if (textHAlignStr.equalsIgnoreCase("Center")) {
      return 2;
    } else if (textHAlignStr.equalsIgnoreCase("Right")) {
      return 3;
    } else if (textHAlignStr.equalsIgnoreCase("Justified")) {
      return 4;
    } else if (textHAlignStr.equalsIgnoreCase("Justify")) {
      return 4;
    } else {
      return textHAlignStr.equalsIgnoreCase("Distributed") ? 7 : 0;
    }
  }

  /**
   * Same scheme as the horizontal parser but with Top, Center and Bottom; here only Justify, not
   * Justified, maps to 4.
   */
  int parseVerticalAlignment(String textVAlignStr) {
    if (textVAlignStr.equalsIgnoreCase("Top")) {
      return 1;
    } else if (textVAlignStr.equalsIgnoreCase("Center")) {
      return 2;
    } else if (textVAlignStr.equalsIgnoreCase("Bottom")) {
      return 3;
    } else if (textVAlignStr.equalsIgnoreCase("Justify")) {
      return 4;
    } else {
      return textVAlignStr.equalsIgnoreCase("Distributed") ? 7 : 0;
    }
  }

  protected void readShapeExtras(Element elem, ShapeImpl sh) {
  }

  /**
   * The parsed style pairs go straight to the applyStyle hook, which does nothing unless
   * overridden.
   */
  protected void readStyle(Element elem, ShapeImpl sh) {
    String style = XmlUtil.getAttribute(elem, "style");
    HashMap map = this.parseStyle(style);
    this.applyStyle(sh, map);
  }

  protected void applyStyle(ShapeImpl sh, HashMap map) {
  }

  protected void readTextBody(Element elem, ShapeImpl sh) {
  }

  // Scales the offsets against the cell sizes, converted from twips to pixels.
  public void convertShapeOffsetsFromEmus(ClientAnchorImpl anchor, LongRect size,
      RegionRect offsets) {
    double mapWidth;
    // A zero size gives an offset of 0 instead of dividing by zero. Example: size.left 1440
    // becomes 96, and offsets.left 48 gives 1024 * 48 / 96 = 512.
    if (size.left == 0) {
      anchor.m_nC1 = 0;
    } else {
      // Column sizes are truncated to whole numbers before the division; the row sizes below are
      // not.
      mapWidth = (double) ((int) ((double) size.left / 1440 * 96));
      anchor.m_nC1 = (short) (int) (1024.0 * offsets.left / mapWidth);
    }
    if (size.right == 0) {
      anchor.m_nC2 = 0;
    } else {
      mapWidth = (double) ((int) ((double) size.right / 1440 * 96));
      anchor.m_nC2 = (short) (int) (1024.0 * offsets.right / mapWidth);
    }
    if (size.top == 0) {
      anchor.m_nR1 = 0;
    } else {
      mapWidth = (double) size.top / 1440 * 96;
      // Rows scale to 256 rather than 1024. Example: size.top 288 becomes 19.2, and offsets.top 10
      // gives 256 * 10 / 19.2 = 133.3, stored as 133.
      anchor.m_nR1 = (short) (int) (256.0 * offsets.top / mapWidth);
    }
    if (size.bottom == 0) {
      anchor.m_nR2 = 0;
    } else {
      mapWidth = (double) size.bottom / 1440 * 96;
      // Here the product is truncated to a whole number before the division, unlike the other
      // three offsets.
      anchor.m_nR2 = (short) (int) ((long) (256.0 * offsets.bottom) / mapWidth);
    }
  }

  protected void applyAnchor(ShapeImpl sh, Element elem) {
    try {
      String valueStr = XmlUtil.getValue(elem);
      valueStr = valueStr.trim();
      // Expected form is eight numbers: col1, dx1, row1, dy1, col2, dx2, row2, dy2. Fewer parts or
      // a non-numeric part throws, and the catch below takes over.
      String[] nums = valueStr.split(",");
      ClientAnchorImpl anchor = (ClientAnchorImpl) sh.getClientAnchor();
      int row1 = Integer.parseInt(nums[2].trim());
      int col1 = Integer.parseInt(nums[0].trim());
      int row2 = Integer.parseInt(nums[6].trim());
      int col2 = Integer.parseInt(nums[4].trim());
      // The cells are written to the anchor before the offsets are parsed, so a bad offset leaves
      // the new cells in place but skips the conversion and setClientAnchor.
      anchor.setRow1(row1);
      anchor.setCol1(col1);
      anchor.setRow2(row2);
      anchor.setCol2(col2);
      RegionRect rcArg1 = new RegionRect();
      short dx1 = (short) Integer.parseInt(nums[1].trim());
      short dy1 = (short) Integer.parseInt(nums[3].trim());
      short dx2 = (short) Integer.parseInt(nums[5].trim());
      short dy2 = (short) Integer.parseInt(nums[7].trim());
      rcArg1.set(dx1, dy1, dx2, dy2);
      LongRect size = new LongRect();
      com.mirafen.ss.FormControlDrawing sheet = (com.mirafen.ss.FormControlDrawing) sh.m_dg;
      // getRCSize receives the anchor after its cells are set and fills size, which the conversion
      // divides by.
      sheet.getRCSize(anchor, size);
      this.convertShapeOffsetsFromEmus(anchor, size, rcArg1);
      sh.setClientAnchor(anchor);
    } catch (Exception e) {
      // Any failure, including the cast of m_dg, is only printed; the shape keeps whatever was set
      // before it.
      e.printStackTrace();
    }
  }

  /**
   * Entries are split on semicolons and then at the first colon, with both sides trimmed. Entries
   * without a colon are dropped, and a repeated key keeps its last value. Example: width:10pt;
   * height:5pt;x gives width=10pt and height=5pt. A null string gives an empty map.
   */
  protected HashMap parseStyle(String styleStr) {
    HashMap map = new HashMap();
    if (styleStr != null) {
      String[] styles = styleStr.split(";");
      for (String style : styles) {
        int idx = style.indexOf(':');
        if (idx >= 0) {
          String key = style.substring(0, idx).trim();
          String value = style.substring(idx + 1).trim();
          map.put(key, value);
        }
      }
    }
    return map;
  }

  /**
   * The style is parsed only when the attribute is present; the div child is followed whether or
   * not it is.
   */
  protected void readTextFlow(Element elem, ShapeImpl sh) {
    if (XmlUtil.hasAttribute(elem, "style")) {
      String styleStr = XmlUtil.getAttribute(elem, "style");
      HashMap map = this.parseStyle(styleStr);
      this.applyTextFlow(sh, map);
    }
    Element div = XmlUtil.getChildNodeByTagName(elem, "div");
    if (div != null) {
      this.readDivText(div, sh);
    }
  }

  private void applyTextFlow(ShapeImpl sh, HashMap map) {
    String mso_layout_flow_alt = (String) map.get("mso-layout-flow-alt");
    String layout_flow = (String) map.get("layout-flow");
  }

  private void readDivText(Element div, ShapeImpl sh) {
    Element font = XmlUtil.getChildNodeByTagName(div, "font");
    if (font != null) {
      this.applyFont(font, sh);
    }
  }

  protected void applyFont(Element elem, ShapeImpl sh) {
    ClientTextbox ct = sh.m_ct;
    // A textbox is created when missing, so the font and text below have a target.
    if (ct == null) {
      sh.createClientTextbox();
      ct = sh.m_ct;
    }
    // Only the font at index 0 is changed.
    Font font = ct.getMFText().getFont(0);
    if (XmlUtil.hasAttribute(elem, "face")) {
      String family = XmlUtil.getAttribute(elem, "face");
      font.setFontName(family);
    }
    if (XmlUtil.hasAttribute(elem, "size")) {
      double fSize = Double.parseDouble(XmlUtil.getAttribute(elem, "size"));
      // Fractional sizes are truncated, so 10.5 becomes 10; a non-numeric size throws
      // NumberFormatException to the caller.
      short size = (short) (int) fSize;
      font.setSize(size);
    }
    String text = XmlUtil.getValue(elem);
    sh.setText(text);
    // Vertical alignment is set to 1, the code parseVerticalAlignment gives for Top.
    sh.m_ct.getMFText().setVerticalAlignment(1);
  }
}
