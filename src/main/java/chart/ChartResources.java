/*
 * Supplies locale-specific chart UI strings: a table of resource keys matched by position to a
 * data array, plus a factory that hands out instances per UI locale. getResources first asks the
 * given CellGroup for an object it already holds for this class index and locale. Failing that, it
 * checks a shared cache under a lock, creates and caches a new instance when none is found, and
 * then registers the result with the CellGroup. getResourceData maps a lookup index to a data
 * entry through the inherited findResourceIndex.
 */
package chart;

import com.mirafen.util.LocaleObject;
import com.mirafen.util.LocaleObjectCache;
import com.mirafen.util.LocaleUtil;
import com.mirafen.util.LocalizedResources;
import com.mirafen.util.CellGroup;

// referenced classes of package chart:
//            AxesInfo

public class ChartResources extends LocalizedResources
    implements com.mirafen.util.LocalizedResources.UIClassGroup
{

    /**
     * Each key's position matches the entry at the same position in resourceData, so both arrays
     * must keep the same length and order.
     */
    protected static final String resourceKeys[] = {
        "rscSeriesFormat", "rscPointFormat", "rscPointValueFormat", "rscMoveFormat", "rscResizeFormat", "rscDataLabelFormat", "rscTrendLineFormat", "rscTrendLineTipFormat", "rscErrorBarsFormat", "rscChart", 
        "", "rscChartTitle", "rscLegend", "rscLegendItem", "rscDataLabel", "rscDropLines", "rscSeriesLines", "rscHighLowLines", "rscMajorGridLines", "rscMinorGridLines", 
        "rscDataLabelLines", "rscValueAxis", "rscCategoryAxis", "rscCategoryLabels", "rscSeriesAxis", "rscTimeAxis", "rscAxisTitle", "", "rscDownBars", "rscInvalidData", 
        "", "rscLinear", "rscPolynomial", "rscExponential", "rscLogarithmic", "rscPower", "rscMovingAverage", "", "rscFloor", "rscWalls", 
        "rscOther", "", "rscPTFieldData", "rscPTFieldPage", "rscPTFieldSeries", "rscUndoFormatChart", "rscUndoClear", "rscUndoAddTrendLine", "rscUndoRemoveTrendLine", "rscUndoUnExplode", 
        "rscUndoChangePosition", "rscUndoAutoLayout", "rscUndoReset", "rscCustomText0", "rscCustomText1", "rscCustomText2", "rscCustomText3", "rscCustomText4", "rscCustomText5", "rscCustomText6", 
        "rscCustomText7", "rscCustomText8", "rscCustomText9", "rscCustomText10", "rscCustomText11", "rscCustomXML0", "rscCustomXML1", "rscCustomXML2", "rscCustomXML3", "rscCustomXML4", 
        "rscCustomXML5", "rscCustomXML6", "rscCustomXML7", "rscCustomXML8", "rscCustomXML9", "rscCustomXML10", "rscCustomXML11"
    };
    protected static final String extraKeys[] = new String[0];
    private static final String resourceData[] = {
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", "", "", "", "", 
        "", "", "", "", "", "", ""
    };
    /**
     * Allocated once when the class loads and used as this class's identity in CellGroup lookups
     * and in the superclass constructor.
     */
    private static int classIndex = LocalizedResources.allocateClassIndex();
    private static LocaleObjectCache instanceCache = new LocaleObjectCache(4);
    /**
     * Filled lazily on first use inside getResources and then reused.
     */
    static Class resourcesClass;

    public String getResourceData(int i)
    {
        // A negative result means no match, which is returned as null instead of indexing the
        // array.
        int j = findResourceIndex(i, 0x40000000);
        return j < 0 ? null : resourceData[j];
    }

    public ChartResources()
    {
        super(classIndex);
    }

    public static ChartResources getResources(CellGroup ic)
    {
        // A null group falls back to locale 0, which the other overload replaces with the default
        // locale.
        return getResources(ic, ic != null ? ic.getUILocale() : 0);
    }

    public static ChartResources getResources(CellGroup ic, int i)
    {
        ChartResources kd = null;
        if(i == 0)
            i = LocaleUtil.getDefault();
        LocaleObject db = ic == null ? null : ic.getLocaleObj(classIndex, 0, i);
        if(db == null)
        {
            // Holding the lock across the get and the add means two threads asking for the same
            // locale cannot both create and cache an instance.
            synchronized(instanceCache)
            {
                LocaleObject db1 = instanceCache.get(0, i);
                if(db1 == null)
                {
                    try
                    {
                        kd = (ChartResources)com.mirafen.util.LocaleFactory.createLocalizedInstance(resourcesClass != null ? resourcesClass : (resourcesClass = classForName("")), i);
                    }
                    catch(Throwable throwable)
                    {
                        // Any failure during creation, including errors, yields a plain instance,
                        // so a null is never returned from this branch.
                        kd = new ChartResources();
                    }
                    // The instance is stamped with the requested locale before it is cached.
                    kd.m_lcidUI = i;
                    instanceCache.add(kd);
                } else
                {
                    kd = (ChartResources)db1;
                }
            }
            // Once registered, later calls with the same group are answered by the group lookup
            // and skip the lock.
            if(ic != null)
                ic.addLocaleObj(kd);
        } else
            kd = (ChartResources)db;
        return kd;
    }

    static Class classForName(String s)
    {
        try
        {
            return Class.forName(s);
        }
        catch(ClassNotFoundException classnotfoundexception)
        {
            // Rethrows as an unchecked error with the cause attached, so callers need no try
            // block.
            throw (NoClassDefFoundError)new NoClassDefFoundError().initCause(classnotfoundexception);
        }
    }
}
