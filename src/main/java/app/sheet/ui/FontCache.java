package app.sheet.ui;

import com.mirafen.util.CellGroup;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * The Java fonts that the draw contexts of one group have made, each with its metrics, so that a
 * font of a name, pixel height and style is made once. Its first entry also keeps whether
 * rotated text has to be rendered to be measured (see FontHolder.state).
 */
public class FontCache {

    private static final Map<CellGroup, FontCache> caches = new WeakHashMap<CellGroup, FontCache>();
    private static final FontCache shared = new FontCache();

    private final Map<String, FontHolder> fonts = new HashMap<String, FontHolder>();
    /** The entries of the cache; the first, made with the cache, carries the rotation state. */
    public final FontHolder[] entries;
    private final Graphics2D measure;
    private String[] familyNames;

    private FontCache() {
        measure = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        Font base = new Font(Font.SANS_SERIF, Font.PLAIN, 12);
        entries = new FontHolder[] { new FontHolder(base, measure.getFontMetrics(base)) };
    }

    /** The cache of the group (one shared cache for no group). */
    public static synchronized FontCache forGroup(CellGroup group) {
        if (group == null) {
            return shared;
        }
        FontCache cache = caches.get(group);
        if (cache == null) {
            cache = new FontCache();
            caches.put(group, cache);
        }
        return cache;
    }

    /** The font of the name at the pixel height, bold and italic as asked, made on first use. */
    public synchronized FontHolder getCachedFont(String name, int height, boolean bold, boolean italic) {
        String key = name + '\0' + height + (bold ? 'b' : '-') + (italic ? 'i' : '-');
        FontHolder holder = fonts.get(key);
        if (holder == null) {
            int style = (bold ? Font.BOLD : 0) | (italic ? Font.ITALIC : 0);
            Font font = new Font(name, style, height);
            FontMetrics metrics = measure.getFontMetrics(font);
            holder = new FontHolder(font, metrics);
            fonts.put(key, holder);
        }
        return holder;
    }

    /**
     * The name of a font that can show all of the text: one of the cached fonts first, then any
     * installed family; null when none can.
     */
    public synchronized String findCachedSupportedFont(String text, Font current) {
        for (FontHolder holder : fonts.values()) {
            if (holder.font.canDisplayUpTo(text) == -1) {
                return holder.font.getName();
            }
        }
        if (familyNames == null) {
            familyNames = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        }
        for (String family : familyNames) {
            Font candidate = new Font(family, current.getStyle(), current.getSize());
            if (candidate.canDisplayUpTo(text) == -1) {
                return family;
            }
        }
        return null;
    }
}
