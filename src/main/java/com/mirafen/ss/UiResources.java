/*
 * Supplies UI text for the spreadsheet code by locale, with resourceKeys naming each resource by
 * position and localeData holding the text at the same position. getResources hands out one
 * UiResources per UI locale id. It looks first in the CellGroup's own locale objects, then in a
 * static cache shared by all groups, and only then builds a new instance through LocaleFactory.
 * getResourceData maps a resource number to a localeData position through findIndex and returns
 * null when no position is found.
 */
package com.mirafen.ss;

import com.mirafen.util.LocaleUtils;
import com.mirafen.util.CellGroup;
import com.mirafen.util.LocaleCache;
import com.mirafen.util.LocaleFactory;
import com.mirafen.util.LocaleObject;
import com.mirafen.util.LocalizedResources;

/**
 * Resource(classes|bundles).
 */
public class UiResources extends LocalizedResources implements LocalizedResources.UIClassGroup {
   /**
    * Position is the resource number, as the index comments show, and localeData must stay in step
    * with it. The empty entries at 3, 17, 24, 106 and 114 still take a slot, so deleting one would
    * shift every later key onto the wrong text.
    */
   protected static final String[] resourceKeys = {
      /* 0 */   "rscCorruptFile",
      /* 1 */   "rscUnexpectedEOF",
      /* 2 */   "rscUnsupportedExcelFeature",
      /* 3 */   "",
      /* 4 */   "rscUnableToOverwrite",
      /* 5 */   "rscUnsupportedOldFileFormat",
      /* 6 */   "rscUnableToReadBook",
      /* 7 */   "rscUnlocatedError",
      /* 8 */   "rscUnlocatedErrorNoSource",
      /* 9 */   "rscDuplicateSheetName",
      /* 10 */   "rscDuplicateCodeName",
      /* 11 */   "rscFreezePanesConflict",
      /* 12 */   "rscLockedCells",
      /* 13 */   "rscSheetIsProtected",
      /* 14 */   "rscPartialMergedCell",
      /* 15 */   "rscPartialArrayFormula",
      /* 16 */   "rscNoMultipleSheets",
      /* 17 */   "",
      /* 18 */   "rscInsertShiftOffWorkbook",
      /* 19 */   "rscOnlyOneArea",
      /* 20 */   "rscPasteOverflowsSheet",
      /* 21 */   "rscBadExtractRange",
      /* 22 */   "rscReportPreviewException",
      /* 23 */   "rscBookIsProtected",
      /* 24 */   "",
      /* 25 */   "rscValidationFailed",
      /* 26 */   "rscOnlyOneCell",
      /* 27 */   "rscLastSheet",
      /* 28 */   "rscCopyPasteOverlap",
      /* 29 */   "rscIllegalRange",
      /* 30 */   "rscDuplicateObjectName",
      /* 31 */   "rscErrorInvalidObjectType",
      /* 32 */   "rscNoFormulaWithValidationRule",
      /* 33 */   "rscValidationRuleFailed",
      /* 34 */   "rscBadValidationRule",
      /* 35 */   "rscInvalidSheetName",
      /* 36 */   "rscInvalidCodeName",
      /* 37 */   "rscNoSingleRowColumnSource",
      /* 38 */   "rscMissingRowFieldName",
      /* 39 */   "rscMissingColumnFieldName",
      /* 40 */   "rscInvalidSourceReference",
      /* 41 */   "rscMatrixScriptError",
      /* 42 */   "rscBadOrMissingExcelTemplate",
      /* 43 */   "rscOdaNotConfigured",
      /* 44 */   "rscSheetsMustBeAdjacent",
      /* 45 */   "rscCannotDeleteLastSheet",
   
      /* 46 */   "rscAutoFillItems1",
      /* 47 */   "rscAutoFillItems2",
      /* 48 */   "rscAutoFillItems3",
      /* 49 */   "rscAutoFillItems4",
      /* 50 */   "rscAutoFillItems5",
      /* 51 */   "rscAutoFillItems6",
      /* 52 */   "rscAutoFillItems7",
      /* 53 */   "rscAutoFillItems8",
      /* 54 */   "rscAutoFillItems9",
      /* 55 */   "rscAutoFillItems10",
      /* 56 */   "rscAutoFillItems11",
      /* 57 */   "rscAutoFillItems12",
      /* 58 */   "rscUnsupportedSheetType",
      /* 59 */   "rscUnsupportedVBModule",
      /* 60 */   "rscUnsupportedMacroSheet",
      /* 61 */   "rscHiddenFormat",
      /* 62 */   "rscCaptionHeaderText",
      /* 63 */   "rscConfirmClearSelectedCells",
      /* 64 */   "rscCaptionClearSelectedCells",
      /* 65 */   "rscConfirmClearSelectedObjects",
   
      /* 66 */   "rscCaptionClearSelectedObjects",
   
      /* 67 */   "rscCaptionCellText",
      /* 68 */   "rscCopyFormatsOverlappingRanges",
      /* 69 */   "rscCopyingFormatsNewCells",
      /* 70 */   "rscCaptionFormatPainter",
      /* 71 */   "rscSheetNamePrompt",
      /* 72 */   "rscMoveSheet",
      /* 73 */   "rscCopySheet",
      /* 74 */   "rscInsertWorksheet",
      /* 75 */   "rscRenameSheet",
   
      /* 76 */   "rscNoScriptOnRootSection",
      /* 77 */   "rscNoScriptOnLeafSection",
      /* 78 */   "rscNoScriptOnMultipleSections",
      /* 79 */   "rscNoSectionSelected",
      /* 80 */   "rscAutoFilterAll",
      /* 81 */   "rscAutoFilterTop10",
      /* 82 */   "rscAutoFilterCustom",
      /* 83 */   "rscAutoFilterBlanks",
      /* 84 */   "rscAutoFilterNonBlanks",
   
      /* 85 */   "rscObjButtonText",
      /* 86 */   "rscObjCheckBoxText",
      /* 87 */   "rscObjRadioButtonText",
   
      /* 88 */   "rscDefaultPrintHeader",
      /* 89 */   "rscDefaultPrintFooter",
   
      /* 90 */   "rscUndoEdit",
      /* 91 */   "rscUndoEntry",
      /* 92 */   "rscUndoArrayFormulaEntry",
      /* 93 */   "rscUndoRowHeight",
      /* 94 */   "rscUndoColumnWidth",
      /* 95 */   "rscUndoFillRange",
      /* 96 */   "rscUndoFillDown",
      /* 97 */   "rscUndoFillRight",
      /* 98 */   "rscUndoCopyRange",
      /* 99 */   "rscUndoMoveRange",
      /* 100 */   "rscUndoClearRange",
      /* 101 */   "rscUndoFormatCells",
      /* 102 */   "rscUndoCreateObject",
      /* 103 */   "rscUndoEditObject",
      /* 104 */   "rscUndoDeleteObject",
      /* 105 */   "rscUndoEditSection",
   
      /* 106 */   "",
      /* 107 */   "rscEditCopy",
      /* 108 */   "rscEditPaste",
      /* 109 */   "rscEditPasteSpecial",
      /* 110 */   "rscRange",
      /* 111 */   "rscHeader",
      /* 112 */   "rscDetail",
      /* 113 */   "rscFooter",
   
      /* 114 */   "",
      /* 115 */   "rscParameter"
   };
   protected static final String[] noKeys = new String[0];
   /**
    * Assigned once when the class loads. The same id goes to the superclass constructor and serves
    * as the lookup key in CellGroup.getLocaleObj, so every instance of this class shares it.
    */
   private static int resourceClassId = allocateClassId();
   /**
    * One cache for all groups and threads. getResources locks on this object around its lookup and
    * add, so no other thread can interleave between the check for a locale and the insertion of a
    * new instance.
    */
   private static LocaleCache instanceCache = new LocaleCache(4);


/**
 * Returns null instead of throwing when findIndex gives a negative result. Any value of zero or
 * more is used directly as a position in localeData.
 */
@Override
public String getResourceData(int resourceIndex){
   // The second argument is 1<<30, which is 1073741824.
   int index = findIndex(resourceIndex, 1<<30);
   return(index >= 0) ? localeData[index] : null;
}
/**
 * Instances take their class id from the static field, so any instance made by LocaleFactory or by
 * the fallback below carries the same id.
 */
public UiResources(){
   super(resourceClassId);
}
/**
 * A null group has no UI locale, so zero is passed, and the two-argument overload turns zero into
 * the default locale.
 */
public static UiResources getResources(CellGroup group){
   return getResources(group,(group != null) ? group.getUILocale() : 0);
}
/**
 * A locale id of zero means "use the default". For example, getResources(null, 0) looks up
 * LocaleUtils.getDefault() in the shared cache.
 */
public static UiResources getResources(CellGroup group, int m_lcidUI){
   if(m_lcidUI == 0){
      m_lcidUI = LocaleUtils.getDefault();
   }
   Object placeholder = null;
   UiResources res;
   // The group's own store is checked first and needs no lock. The shared cache is used only when
   // the group is null or holds nothing for this class id and locale.
   LocaleObject value= (group != null)
                     ? group.getLocaleObj(resourceClassId, 0, m_lcidUI)
                     : null;
   if (value== null){
      // The lookup and the add happen under one lock, so two threads asking for the same locale at
      // once end up sharing one cached instance.
      synchronized (instanceCache){
         value = instanceCache.get(0, m_lcidUI);
         if(value== null){
            try{
               // Builds the instance for the requested locale by way of the class object, so
               // LocaleFactory decides how the locale-specific data is supplied.
               res  = (UiResources) LocaleFactory.createLocalizedInstance(UiResources.class, m_lcidUI);
            }catch (Throwable ex){
               // Any Throwable from the factory, Errors included, falls back to a plain instance.
               // This way a caller always gets a non-null result.
               res = new UiResources();
            }
            // The locale is set here for both the factory-built and the fallback instance, before
            // the cache stores it, so lookups by locale id can find it.
            res.m_lcidUI = m_lcidUI;
            // Only newly built instances are added. An instance already found in the cache is
            // reused, not added a second time.
            instanceCache.add(res);
          }else{
            res= (UiResources) value;
          }
       }
       // Registering the result with the group lets later calls for the same group take the
       // lock-free path at the top. This step runs outside the lock and covers both a newly built
       // instance and one taken from the cache.
       if (group != null){
          group.addLocaleObj(res);
       }
   }else
   {
      res= (UiResources) value;
   }
   return res;
}
   
   /**
    * Text for each resource, matched by position to resourceKeys. It holds 116 entries, numbered 0
    * to 115 like the keys, and getResourceData reads from it.
    */
   private static final String[] localeData = {
   /* 0 */   "",
   /* 1 */   "",
   /* 2 */   "",
   /* 3 */   "",
   /* 4 */   "",
   /* 5 */   "",
   /* 6 */   "",
   /* 7 */   "",
   /* 8 */   "",
   /* 9 */   "",
   /* 10 */   "",
   /* 11 */   "",
   /* 12 */   "",
   /* 13 */   "",
   /* 14 */   "",
   /* 15 */   "",
   /* 16 */   "",
   /* 17 */   "",
   /* 18 */   "",
   /* 19 */   "",
   /* 20 */   "",
   /* 21 */   "",
   /* 22 */   "",
   /* 23 */   "",
   /* 24 */   "",
   /* 25 */   "",
   /* 26 */   "",
   /* 27 */   "",
   /* 28 */   "",
   /* 29 */   "",
   /* 30 */   "",
   /* 31 */   "",
   /* 32 */   "",
   /* 33 */   "",
   /* 34 */   "",
   /* 35 */   "",
   /* 36 */   "",
   /* 37 */   "",
   /* 38 */   "",
   /* 39 */   "",
   /* 40 */   "",
   /* 41 */   "",
   /* 42 */   "",
   /* 43 */   "",
   /* 44 */   "",
   /* 45 */   "",
   /* 46 */   "",
   /* 47 */   "",
   /* 48 */   "",
   /* 49 */   "",
   /* 50 */   "",
   /* 51 */   "",
   /* 52 */   "",
   /* 53 */   "",
   /* 54 */   "",
   /* 55 */   "",
   /* 56 */   "",
   /* 57 */   "",
   /* 58 */   "",
   /* 59 */   "",
   /* 60 */   "",
   /* 61 */   "",
   /* 62 */   "",
   /* 63 */   "",
   /* 64 */   "",
   /* 65 */   "",
   /* 66 */   "",
   /* 67 */   "",
   /* 68 */   "",
   /* 69 */   "",
   /* 70 */   "",
   /* 71 */   "",
   /* 72 */   "",
   /* 73 */   "",
   /* 74 */   "",
   /* 75 */   "",
   /* 76 */   "",
   /* 77 */   "",
   /* 78 */   "",
   /* 79 */   "",
   /* 80 */   "",
   /* 81 */   "",
   /* 82 */   "",
   /* 83 */   "",
   /* 84 */   "",
   /* 85 */   "",
   /* 86 */   "",
   /* 87 */   "",
   /* 88 */   "",
   /* 89 */   "",
   /* 90 */   "",
   /* 91 */   "",
   /* 92 */   "",
   /* 93 */   "",
   /* 94 */   "",
   /* 95 */   "",
   /* 96 */   "",
   /* 97 */   "",
   /* 98 */   "",
   /* 99 */   "",
   /* 100 */   "",
   /* 101 */   "",
   /* 102 */   "",
   /* 103 */   "",
   /* 104 */   "",
   /* 105 */   "",
   /* 106 */   "",
   /* 107 */   "",
   /* 108 */   "",
   /* 109 */   "",
   /* 110 */   "",
   /* 111 */   "",
   /* 112 */   "",
   /* 113 */   "",
   /* 114 */   "",
   /* 115 */   ""
   };

}
