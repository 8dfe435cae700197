/*
 * Supplies a per-locale table of UI resource strings, one slot per cursor name, shared through a
 * cell group's locale objects and a static cache. getResources resolves an instance for a locale,
 * trying the group first, then the cache, then creating one, and registers the result with the
 * group. lockAndGetResources runs the same lookup under the group's lock for the group's UI
 * locale.
 */
package app.peer;

import com.mirafen.util.LocalizedResourceTable;
import com.mirafen.util.LocaleSupport;
import com.mirafen.util.PerLocaleObject;
import com.mirafen.util.UiLocaleCache;
import com.mirafen.util.CellGroup;
import com.mirafen.util.LocaleFactory;

public class StdUiResources extends LocalizedResourceTable implements LocalizedResourceTable.UIClassGroup {
    /**
     * Holds 25 names, the same count as the slots in localeData.
     */
    protected static final String[] cursorNames = {"rscScrollUpCursor", "rscScrollDownCursor", "rscScrollLeftCursor", "rscScrollRightCursor", "rscScrollStatCursor", "rscScrollHStatCursor", "rscScrollVStatCursor", "rscSelectGridCursor", "rscPlaceObjectCursor", "rscMoveHBoundaryCursor", "rscMoveVBoundaryCursor", "rscSelectRowCursor", "rscSelectRowFromRightCursor", "rscSelectColumnCursor", "rscSelectColumnFromBelowCursor", "rscFillGridCursor", "rscMoveSelectionCursor", "rscMoveHSplitterCursor", "rscMoveVSplitterCursor", "rscMoveCursor", "rscRotateCursor", "rscRotatingCursor", "rscUnavailableCursor", "rscMoveDropCursor", "rscCopyDropCursor"};
    protected static final String[] extraNames = new String[0];
    private static final String[] localeData = {"", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", "", ""};
    private static int resourceId = newClassId();
    private static UiLocaleCache localizedCache = new UiLocaleCache(4);
    static Class stdUiCommonClass;

    public String getResourceData(int index) {
        // A negative result from findEntry means no slot matches, so the method returns null.
        int localeIndex = findEntry(index, 1073741824);
        return localeIndex >= 0 ? localeData[localeIndex] : null;
    }

    public StdUiResources() {
        super(resourceId);
    }

    // Uses the group's locale object if present, otherwise the shared cache, creating and caching a new instance when neither has one.
    public static StdUiResources getResources(CellGroup group, int m_lcidUI) {
        // A locale id of zero means the platform default locale.
        if (m_lcidUI == 0) m_lcidUI = LocaleSupport.getDefault();

        Object placeholder = null;
        PerLocaleObject db = group != null ? group.getLocaleObj(resourceId, 0, m_lcidUI) : null;
        StdUiResources resources;
        if (db == null) {
            // Holding the cache lock across the lookup and the add means two threads asking for
            // the same locale cannot both create and cache an instance.
            synchronized (localizedCache) {
                PerLocaleObject localizedDb = localizedCache.get(0, m_lcidUI);
                if (localizedDb == null) {
                    try {
                        resources = (StdUiResources) LocaleFactory.createLocalizedInstance(stdUiCommonClass == null ? (stdUiCommonClass = loadClass("")) : stdUiCommonClass, m_lcidUI);
                    } catch (Throwable e) {
                        resources = new StdUiResources();
                    }

                    // The locale is set before caching, so the cached object carries the requested
                    // locale.
                    resources.m_lcidUI = m_lcidUI;
                    localizedCache.add(resources);
                } else resources = (StdUiResources) localizedDb;
            }

            // Registering with the group lets later calls for this group skip the shared cache.
            if (group != null) group.addLocaleObj(resources);
        } else resources = (StdUiResources) db;

        return resources;
    }

    public static StdUiResources lockAndGetResources(CellGroup group) {
        group.getLock();
        StdUiResources resources = getResources(group, group.getUILocale());
        group.releaseLock();
        return resources;
    }

    static Class loadClass(String className) {
        try {
            return Class.forName(className);
        } catch (ClassNotFoundException e) {
            // The checked exception becomes an Error that keeps the cause, so callers need not
            // declare it.
            throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(e);
        }
    }

}
