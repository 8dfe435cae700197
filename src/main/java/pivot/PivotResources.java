/*
 * Supplies localized pivot strings, keyed by resource index, for a given UI locale. getResources
 * first asks the CellGroup for a resource object it already holds. If there is none, it looks in a
 * shared cache, guarded by locking on that cache. When that also misses, it creates and caches a
 * new localized instance. The result is then registered with the group, so that the group's own
 * lookup finds it on the next call.
 */
package pivot;

import com.mirafen.util.CellGroup;
import com.mirafen.util.LocaleObject;
import com.mirafen.util.LocaleObjectCache;
import com.mirafen.util.LocaleFactory;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.LocalizedResources;

/**
 * Localized strings for pivot tables.
 */
public class PivotResources extends LocalizedResources implements LocalizedResources.UIClassGroup {

	/**
	 * The keys in resource order; a key's position is meant to match the index that
	 * getResourceData resolves.
	 */
	protected static final String[] resourceKeys = {
	  "rscPivot",
	  "rscDefaultName",
	  "rscPartialChange",
	  "rscNoNullName",
	  "rscNoFormulasAllowed",
	  "rscCannotChangeThisPart",
	  "",
	  "rscCannotMoveDataToPage",
	  "rscIllegalPivot",
	  "rscDataFieldNotAvailable",
	  "rscDuplicateFieldName",
	  "rscDuplicateItemName",
	  "rscInvalidFieldName",
	  "rscInvalidItemName",
	  "rscEndingLessThanStart",
	  "rscIncrementNotPositive",
	  "rscMustBeFieldGrid",
	  "rscAllItemsHidden",
	  "rscPageWrapCountInvalid",
	  "rscDuplicateName",
	  "rscInvalidName",
	  "rscErrorMustUngroup",
	  "rscDuplicateCalcName",
	  "",	  
	  "rscNoCustomTotalsAndCalcItems",
      "rscNoComplexSummariesAndCalcItems",
      "rscTwiceEnteredFieldsAndCalcItems",
      "rscNoMultipleFields",
      "rscFieldRequired",
      "rscInvalidF1DataSource",
      "rscExternalQueryFailed",
      "rscCannotGroup",
      "rscCannotUngroup",
      "rscCannotShowHideDetail",
      "rscCannotReorder",
      "rscCannotHide",
      "rscTooManyItems",
      "rscTooManyColumnItems",	  
	  "rscDateRangeSeparator",
	  "rscCannotAddCalcItems",
	  "rscCannotUseCustomSubtotals",
	  "rscFieldUsedMultipleTimes",
      "rscInvalidPivotRange",
      "rscTooManyRowsColumns",
      "rscCircularFields",
      "rscItemFormulaWithIndexName",
      
      "rscFieldNotInPageArea",
      "rscFieldNotCalcField",
      "rscFieldNotCalcItem",
      "rscInvalidSourceReference",
      "rscPivotRangesOverlap",
      "rscNotOverwritingValues",
      "rscCantMoveItemsWhenSorting",
      "rscCannotSummarizeCalcField",
      
      //Pivot Cursors
      "rscPageAreaCursor",
      "rscRowAreaCursor",
      "rscColumnAreaCursor",
      "rscDataAreaCursor",
      "rscDeleteFieldCursor",
      "rscDragFieldCursor",
      
      "rscPageAllItemsTitle",
      "rscPageMultipleItemsTitle",
        
      "rscDateTypeTitles",
      
      "rscBaseItemPrevious", //$NON-NLS-1$
      "rscBaseItemNext", //$NON-NLS-1$
      //Drop messages
      "rscDropRowFields",
      "rscDropColumnFields", 
      "rscDropPageFields", 
      "rscDropDataItems",
      
    };
	
	/**
	 * One shared empty result for getStringArray, so an empty resource allocates nothing.
	 */
	protected static final String[] emptyArray = new String[ 0 ];
	
    private final static String[] localeStrings = {
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "", ""
   };
	
	/**
	 * Taken once when the class loads, and used as the key for this class's objects in each
	 * group's locale store.
	 */
	private static int classGroupId = nextClassGroupId();
	
	public PivotResources()
	{
	    super( classGroupId );
	}
	
	private static LocaleObjectCache cache = new LocaleObjectCache( 4 );
	
	static public PivotResources getResources( CellGroup group )
	{            
		return getResources( group, group != null ? group.getUILocale() : 0 );
	}
	
	static public PivotResources getResources( CellGroup group, int lcidUI )
	{
        // A locale of 0, which also comes from a null group, means the default locale.
        if ( lcidUI == 0 )
            lcidUI = LocaleUtils.getDefault();
        
		PivotResources rscPivot = null;
		LocaleObject lcdObj = group != null ?
		    group.getLocaleObj( classGroupId, 0, lcidUI ) : null;

        if ( lcdObj == null )
        {
            // The check for a cached object and its creation happen under one lock, so concurrent
            // callers share one instance per locale.
            synchronized ( cache )
            {
                lcdObj = cache.get( 0, lcidUI );
                if ( lcdObj == null )
                {
                    try 
                    {
                        // Any failure while creating the localized instance, of any Throwable,
                        // falls back to the base resources, which are still tagged with the
                        // requested locale and cached.
                        rscPivot = (PivotResources)LocaleFactory.createLocalizedInstance( PivotResources.class, lcidUI);
                    } 
                    catch ( Throwable e )
                    {
                        rscPivot = new PivotResources();
                    }
                    rscPivot.m_lcidUI = lcidUI;
                    cache.add( rscPivot );
                } 
                else 
                {
                    rscPivot = (PivotResources)lcdObj;
                }
            }
            
    		// With a null group, the object lives only in the shared cache.
    		if ( group != null )  
    		    group.addLocaleObj( rscPivot );            
        } 
		else            
            rscPivot = (PivotResources)lcdObj;

		return rscPivot;
	}
	
    /**
     * The lines of resource id as a list; the empty list when the resource has no text.
     */
    public String[] getStringArray( int id )
    {
        String s = getString( id );
        // Lines are split on newline characters, and trailing empty lines are dropped by
        // String.split.
        return s.length() == 0 ? emptyArray : s.split( "\n" );
    }

    @Override
    public String getResourceData( int index ) 
    {
        // localIndex maps the global id to a position in localeStrings; a negative result gives
        // null.
        int ln = localIndex( index, 1073741824 );
        return ln >= 0 ? localeStrings[ln] : null;
    }	
}
