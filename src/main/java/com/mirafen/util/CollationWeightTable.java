package com.mirafen.util;

public class CollationWeightTable extends WeightTableBase
{
   @Override
   protected void initRanges()
   {
      addRange(  ((char)0x0000), ((char)0x036f), "" );
      addRange(  ((char)0x1e00), ((char)0x1eff), "" );
      addRange(  ((char)0x2000), ((char)0x267f), "" );
      addRange(  ((char)0x2700), ((char)0x27bf), "" );
      addRange(  ((char)0x2800), ((char)0x28ff), "" );
      addRange(  ((char)0xfb00), ((char)0xfb4f), "" );
      addRange(  ((char)0xfe20), ((char)0xfe2f), "" );
      addRange(  ((char)0xfe50), ((char)0xfe6f), "" );
      addRange(  ((char)0xff00), ((char)0xffef), "" );

      addWeights("");
      addSpecialWeights("");

   }
	
	
    /**
     * Returns the collation weight table object for the given cell group,
     * using the cell group's UI locale.
     * If the cell group given is null then the table returned is not
     * assigned to the cell group.
     */ 
     public static CollationWeightTable getWeightTable( CellGroup cg )
     {
         return getWeightTable( cg, (cg != null) ? cg.getUILocale() : 0 );
     }
 
     /**
     * Returns the collation weight table object for the given cell group and given locale id.
     * If the cell group given is null then the table returned is not
     * assigned to the cell group.
     */ 
     public static CollationWeightTable getWeightTable( CellGroup cg, int pLocaleId )
     {
         if ( pLocaleId == 0 )
             pLocaleId = LocaleUtils.getDefault();

         // fall back to a fixed regional locale
         if ( !LocaleUtils.isKindOfRegionalLocale( pLocaleId ) )
            pLocaleId = 1415342;
            
         CollationWeightTable result = null;
         LocaleObject localeObj = (cg != null) ? cg.getLocaleObj( getObjType(), pLocaleId, pLocaleId ) : null;
         if ( localeObj == null )
         {
             try
             {
                result = (CollationWeightTable)LocalizedFactory.createLocalizedInstance( CollationWeightTable.class, pLocaleId );
             }
             catch( Throwable t )
             {
                result = new CollationWeightTable();
             }
             
             result.init( pLocaleId );

             if ( cg != null )
                cg.addLocaleObj( result );
         }
         else
         {
            result = (CollationWeightTable)localeObj;
         }
         
         return result;
     }
}
