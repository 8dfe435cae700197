/*
 * ThemeColors reads a theme XML element's colour scheme into a table. Each colour is stored under
 * two keys: an upper-case name and the scheme's short tag name. `getThemeColor(int)` finds colours
 * through `indexNames`; `getThemeColor(String)` looks up a key directly and returns black if
 * nothing is found. `loadTheme` must run first, or every lookup misses.
 */
package com.mirafen.spreadsheet;

import java.awt.Color;
import java.util.Hashtable;

import org.w3c.dom.Element;
import xml.XmlUtil;

public class ThemeColors {

  /**
   * `getThemeColor(int)` reads only positions 0 to 11 of this array; larger indices return white
   * before the array is used.
   */
  String[] indexNames = { "LIGHT_1", "DARK_1", "LIGHT_2", "DARK_2", "ACCENT_1", "ACCENT_2", "ACCENT_3", "ACCENT_4", "ACCENT_5",
      "ACCENT_6", "HYPERLINK", "FOLLOWED_HYPERLINK", "LIGHT_1", "LIGHT_2"

  };

  /**
   * Colour table: each colour found in the scheme goes under two keys, plus `tx1` and `tx2`.
   */
  Hashtable colors = new Hashtable();

  String themeName;
  String schemeName;

  ThemeColors() {

  }

  void loadTheme(Element theme) {
    // A null theme leaves the name and the colour table unchanged.
    if (theme == null)
      return;

    if (XmlUtil.hasAttribute(theme, "name"))
      themeName = XmlUtil.getAttribute(theme, "name");

    Element e, e1 = XmlUtil.getChildNodeByTagName(theme, "a:themeElements");
    e = XmlUtil.getChildNodeByTagName(e1, "a:clrScheme");

    if (XmlUtil.hasAttribute(e, "name"))
      schemeName = XmlUtil.getAttribute(e, "name");

    e1 = XmlUtil.getChildNodeByTagName(e, "a:dk1");
    // A colour is stored only when `parseColor` recognises it, so an unknown entry leaves both
    // keys absent.
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("DARK_1", c);
      colors.put("dk1", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:lt1");
    if (e1 != null && parseColor(e1) != null) {
      parseColor(e1);
      colors.put("LIGHT_1", parseColor(e1));
      colors.put("lt1", parseColor(e1));

    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:dk2");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("DARK_2", c);
      colors.put("dk2", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:lt2");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("LIGHT_2", c);
      colors.put("lt2", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:accent1");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("ACCENT_1", c);
      colors.put("accent1", c);
    }
    e1 = XmlUtil.getChildNodeByTagName(e, "a:accent2");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("ACCENT_2", c);
      colors.put("accent2", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:accent3");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("ACCENT_3", c);
      colors.put("accent3", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:accent4");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("ACCENT_4", c);
      colors.put("accent4", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:accent5");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("ACCENT_5", c);
      colors.put("accent5", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:accent6");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("ACCENT_6", c);
      colors.put("accent6", c);
    }

    e1 = XmlUtil.getChildNodeByTagName(e, "a:hlink");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("HYPERLINK", c);
      colors.put("hlink", c);
    }
    e1 = XmlUtil.getChildNodeByTagName(e, "a:folHlink");
    if (e1 != null && parseColor(e1) != null) {
      Color c = parseColor(e1);
      colors.put("FOLLOWED_HYPERLINK", c);
      colors.put("folHlink", c);
    }

    // `tx1` and `tx2` copy `dk1` and `dk2` through the string lookup, so they become black if the
    // scheme has no such entry.
    colors.put("tx1", getThemeColor("dk1"));
    colors.put("tx2", getThemeColor("dk2"));

  }

  /**
   * Checks `a:sysClr` first: the values window and windowText map to white and black, and any
   * other value to a shared text colour. Otherwise `a:srgbClr` is parsed as hex, for example
   * FF0000 giving red. Returns null if neither child is present.
   */
  private Color parseColor(Element e1) {
    Element e = XmlUtil.getChildNodeByTagName(e1, "a:sysClr");
    if (e != null) {
      String s = XmlUtil.getAttribute(e, "val");
      if (s.equalsIgnoreCase("window"))
        return new Color(0xffffff);
      else if (s.equalsIgnoreCase("windowText"))
        return new Color(0x000000);
      return app.peer.BaseControlAdapter.scText;
    }
    e = XmlUtil.getChildNodeByTagName(e1, "a:srgbClr");
    if (e != null) {
      String s = XmlUtil.getAttribute(e, "val");
      long l = Long.parseLong(s, 16);
      return new Color((int) l);
    }
    return null;
  }

  public Color getThemeColor(int cindex) {
    // Indices above 11 return white; an index in range with no colour loaded returns null, unlike
    // the lookup by name.
    if (cindex > 11)
      return Color.WHITE;
    return (Color) colors.get(indexNames[cindex]);
  }

  public Color getThemeColor(String s) {
    Color c = (Color) colors.get(s);
    if (c != null)
      return c;
    // A missing key yields black rather than null.
    return Color.BLACK;

  }
}
