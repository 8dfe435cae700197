/*
 * Turns the first recognised colour child of a fill element into a 24-bit RGB value. readColor
 * finds the base colour, readTransforms records that child's transform values in a map shared with
 * getTransformValue, and applyTransforms applies tint, shade and then luminance and saturation
 * through HSL. Each readColor call clears the map first, so getTransformValue always describes the
 * latest call. Alpha is kept only in the map and never in the returned RGB.
 */
package drawingml;

import com.mirafen.ss.ThemeColors;
import com.mirafen.ss.WorkbookReader;

import java.awt.Color;
import java.util.EnumMap;
import java.util.Map;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the colour of a DrawingML fill element (a:solidFill, a:gs, ...): its a:srgbClr,
 * a:schemeClr (taken from the workbook's theme), a:sysClr, a:prstClr or a:scrgbClr child, with the
 * transforms of that child applied. Values are in thousandths of a percent, as the part holds them.
 */
public class ColorReader
{
    /**
     * director may be null; scheme colours then read as black.
     */
    public ColorReader(final WorkbookReader director)
    {
        this.director = director;
    }

    /** The RGB value of the colour of the element, 0 (black) when it holds none. */
    public int readColor(final Element fill)
    {
        // The map is cleared before the null check, so even a null or colourless fill leaves no
        // transforms from an earlier call.
        transforms.clear();
        if (fill == null) {
            return 0;
        }
        // Children that are not colour elements are skipped; the first colour child found decides
        // the result.
        for (Node n = fill.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final Element e = (Element)n;
            final Color base = baseColor(e);
            if (base != null) {
                readTransforms(e);
                // getRGB carries alpha in its top byte, and the mask removes it.
                return applyTransforms(base).getRGB() & 0xFFFFFF;
            }
        }
        return 0;
    }

    /** The value of a transform of the colour last read; alpha is 100000 (opaque) when absent. */
    public int getTransformValue(final ColorTransform transform)
    {
        final Integer v = (Integer)transforms.get(transform);
        if (v != null) {
            return v.intValue();
        }
        // The multipliers default to 100000, a factor of 1, and the others to 0. With lumMod
        // alone, for example, lumOff then adds nothing.
        return transform == ColorTransform.ALPHA || transform == ColorTransform.LUM_MOD
            || transform == ColorTransform.SAT_MOD ? 100000 : 0;
    }

    private Color baseColor(final Element e)
    {
        final String name = localName(e);
        if (name.equals("srgbClr")) {
            // val is six hex digits, for example FF0000 for red.
            return new Color(Integer.parseInt(e.getAttribute("val").trim(), 16));
        }
        if (name.equals("sysClr")) {
            final String last = e.getAttribute("lastClr");
            // lastClr wins when present; otherwise "window" gives white and any other value gives
            // black.
            return last.length() > 0 ? new Color(Integer.parseInt(last.trim(), 16))
                : "window".equals(e.getAttribute("val")) ? Color.WHITE : Color.BLACK;
        }
        if (name.equals("scrgbClr")) {
            return new Color(percent(e, "r"), percent(e, "g"), percent(e, "b"));
        }
        if (name.equals("prstClr")) {
            final Color c = presetColor(e.getAttribute("val"));
            return c != null ? c : Color.BLACK;
        }
        if (name.equals("schemeClr")) {
            return schemeColor(e.getAttribute("val"));
        }
        return null;
    }

    private static float percent(final Element e, final String attribute)
    {
        final String v = e.getAttribute(attribute);
        // Thousandths of a percent become a fraction: "50000" gives 0.5, and a missing attribute
        // gives 0. The result is clamped to 0..1.
        final float f = v.length() == 0 ? 0f : Integer.parseInt(v.trim()) / 100000f;
        return Math.max(0f, Math.min(1f, f));
    }

    private static Color presetColor(final String name)
    {
        try {
            // Looks the lower-cased name up as a public static field of java.awt.Color, so "Red"
            // finds Color.red. A name with no such field throws and gives null, which baseColor
            // turns into black.
            final java.lang.reflect.Field f = Color.class.getField(name.toLowerCase());
            return (Color)f.get(null);
        }
        catch (final Exception ex) {
            return null;
        }
    }

    /** The theme colour of a scheme name; text and background names stand for dark and light. */
    private Color schemeColor(final String val)
    {
        // Text and background names are mapped to their dark and light theme slots before the
        // lookup.
        String name = val;
        if (name.equals("tx1")) {
            name = "dk1";
        }
        else if (name.equals("bg1")) {
            name = "lt1";
        }
        else if (name.equals("tx2")) {
            name = "dk2";
        }
        else if (name.equals("bg2")) {
            name = "lt2";
        }
        final ThemeColors theme = director != null ? director.getTheme() : null;
        // Without a reader or a theme, every scheme colour is black.
        return theme != null ? theme.getThemeColor(name) : Color.BLACK;
    }

    private void readTransforms(final Element color)
    {
        for (Node n = color.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            final String name = localName(n);
            // Each child is checked against every transform tag, and children without a val are
            // ignored. A repeated tag overwrites the earlier value in the map.
            for (final ColorTransform t : ColorTransform.values()) {
                final String val = ((Element)n).getAttribute("val");
                if (t.getTag().equals(name) && val.length() > 0) {
                    transforms.put(t, Integer.valueOf(Integer.parseInt(val.trim())));
                }
            }
        }
    }

    private Color applyTransforms(final Color base)
    {
        float r = base.getRed() / 255f;
        float g = base.getGreen() / 255f;
        float b = base.getBlue() / 255f;
        if (transforms.containsKey(ColorTransform.TINT)) {
            // a tint of t keeps t of the colour and adds white for the rest
            final float t = getTransformValue(ColorTransform.TINT) / 100000f;
            // With a tint of 40000, t is 0.4, so a channel of 0 becomes 0.6 and a channel of 1
            // stays 1.
            r = r * t + (1 - t);
            g = g * t + (1 - t);
            b = b * t + (1 - t);
        }
        if (transforms.containsKey(ColorTransform.SHADE)) {
            // a shade of s keeps s of the colour and adds black for the rest
            final float s = getTransformValue(ColorTransform.SHADE) / 100000f;
            r *= s;
            g *= s;
            b *= s;
        }
        // The HSL round trip runs only when one of these three is present. Saturation is scaled,
        // then luminance is scaled and offset: lumMod 75000 and lumOff 25000 take l = 0.4 to 0.55.
        if (transforms.containsKey(ColorTransform.LUM_MOD) || transforms.containsKey(ColorTransform.LUM_OFF)
            || transforms.containsKey(ColorTransform.SAT_MOD)) {
            final float[] hsl = toHsl(r, g, b);
            hsl[1] = clamp(hsl[1] * getTransformValue(ColorTransform.SAT_MOD) / 100000f);
            hsl[2] = clamp(hsl[2] * getTransformValue(ColorTransform.LUM_MOD) / 100000f
                           + getTransformValue(ColorTransform.LUM_OFF) / 100000f);
            final float[] rgb = toRgb(hsl[0], hsl[1], hsl[2]);
            r = rgb[0];
            g = rgb[1];
            b = rgb[2];
        }
        return new Color(clamp(r), clamp(g), clamp(b));
    }

    private static float clamp(final float v)
    {
        return Math.max(0f, Math.min(1f, v));
    }

    /**
     * Hue comes out as a fraction of a full turn. When red is the maximum, adding 6 keeps the hue
     * positive when green is below blue.
     */
    private static float[] toHsl(final float r, final float g, final float b)
    {
        final float max = Math.max(r, Math.max(g, b));
        final float min = Math.min(r, Math.min(g, b));
        final float l = (max + min) / 2;
        float h = 0;
        float s = 0;
        if (max != min) {
            final float d = max - min;
            s = l > 0.5f ? d / (2 - max - min) : d / (max + min);
            if (max == r) {
                h = (g - b) / d + (g < b ? 6 : 0);
            }
            else if (max == g) {
                h = (b - r) / d + 2;
            }
            else {
                h = (r - g) / d + 4;
            }
            h /= 6;
        }
        return new float[] {h, s, l};
    }

    private static float[] toRgb(final float h, final float s, final float l)
    {
        // With zero saturation every channel equals the luminance.
        if (s == 0) {
            return new float[] {l, l, l};
        }
        final float q = l < 0.5f ? l * (1 + s) : l + s - l * s;
        final float p = 2 * l - q;
        return new float[] {hue(p, q, h + 1f / 3), hue(p, q, h), hue(p, q, h - 1f / 3)};
    }

    private static float hue(final float p, final float q, float t)
    {
        // t is first wrapped into 0..1, then mapped piecewise onto the ramp between p and q.
        if (t < 0) {
            t += 1;
        }
        if (t > 1) {
            t -= 1;
        }
        if (t < 1f / 6) {
            return p + (q - p) * 6 * t;
        }
        if (t < 1f / 2) {
            return q;
        }
        if (t < 2f / 3) {
            return p + (q - p) * (2f / 3 - t) * 6;
        }
        return p;
    }

    private static String localName(final Node n)
    {
        // Any prefix is stripped, so the name matches whether or not the parser was namespace
        // aware.
        final String name = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        final int colon = name.indexOf(':');
        return colon < 0 ? name : name.substring(colon + 1);
    }

    private final WorkbookReader director;
    /**
     * The transforms of the colour last read, keyed by ColorTransform and shared by readColor,
     * applyTransforms and getTransformValue.
     */
    private final Map transforms = new EnumMap(ColorTransform.class);
}
