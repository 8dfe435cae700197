package com.mirafen.ss;

import com.mirafen.spreadsheet.Controller;
import com.mirafen.CellException;
import com.mirafen.util.CharBuffer;
import com.mirafen.util.EditException;
import com.mirafen.util.ShapeException;
import com.mirafen.util.LocaleInfo;

import java.util.ArrayList;

/**
 * Applies one operation to every sheet selected in the view. Each method calls start() and then
 * loops over getNext(), which points the shared sheet field at the next selected sheet. The loop
 * state lives in fields, so one instance must not run two of these loops at once.
 */
public class Action implements ActionHandler
{
   Controller     controller;
   SSView         view;
   BookViewInfo   bookViewInfo;
   Book           book;
   Selection      selection;
   Sheet          sheet;

   public Action( Controller controller )
   {
      this.controller= controller;
      view= controller.getSSView();
   }


 /**
  * Auto-fills the given range on every selected sheet.
  */
 public  void autoFill ( int topRow, int leftCol, int bottomRow, int rightCol, int dRow, int dCol, int flags ) throws CellException
 {
 	start ();
 	while (getNext ()) sheet.autoFill (topRow, leftCol, bottomRow, rightCol, dRow, dCol, flags );
 }

  public void checkLocked( TAreaConst range, short lockFlags )throws CellException
   {
      checkLocked( range.getRow1(), range.getCol1(), range.getRow2( ), range.getCol2( ), lockFlags );
   }

 public void checkLocked( int row1, int col1, int row2, int col2, short lockFlags )throws CellException, EditException
   {
      // With one or no sheet selected, bit 0x20 is cleared from the lock flags before they are
      // tested.
      if ( isSingleSheetSelected( ) )
         lockFlags&= 0xffdf;
      // Only the low 12 bits decide whether any check runs; if none are set, no sheet is examined
      // and nothing is thrown.
      if( ( lockFlags&0xfff )!=0 )
      {
         start( );
         while( getNext( ) )
            sheet.checkLocked( row1, col1, row2, col2, lockFlags );
      }
   }
public void checkAllowedSheetAction( int action  )throws ShapeException
   {
      start( );
      while( getNext( ) )
         sheet.checkAllowed( action );
   }

 public void checkLocked( short lockFlags )throws CellException, EditException
   {
      // Same masking as the range overload; here every area of the selection is checked on every
      // selected sheet.
      if ( isSingleSheetSelected( ) )
         lockFlags&= 0xffdf;
      if( ( lockFlags&0xfff )!=0 )
      {
         start( );
         while( getNext( ) )
         {
            for( int i= 0; i<selection.getAreaCount( ); i++ )
            {
               TAreaConst area= selection.getAreaConst( i );
               sheet.checkLocked( area.getRow1(), area.getCol1(), area.getRow2( ), area.getCol2( ), lockFlags );
            }
         }
      }
   }
   /**
    * Clears in three passes: every selected sheet prepares before any finishes, and cleanup runs
    * on all of them. An exception from the lock check or any pass is caught here, followed by
    * cleanup, and is then passed on to the caller.
    */
   public void clearRange( int row1, int col1, int row2, int col2, boolean bFormat, short lockFlags, short flags, boolean bSubtotals )throws CellException
   {
      try
      {
         if ( ( lockFlags & 0xfff ) != 0 )
            checkLocked( row1, col1, row2, col2, lockFlags );
         // The lock check has already run above, so prepare gets lock flags 0.
         start( );
         while( getNext( ) )
            sheet.prepareForClear( row1, col1, row2, col2, bFormat, (short)0, flags, bSubtotals );

         start( );
         while( getNext( ) )
            sheet.finishClear( );

         start( );
         while( getNext( ) )
            sheet.cleanupClear( );
      }
      catch( Exception e )
      {
         start( );
         while( getNext( ) )
            sheet.cleanupClear( );
         throw e;
      }
   }
   public void clearRange( TAreaConst range, boolean bFormat, short lockFlags, short flags, boolean bSubtotals )throws CellException
   {
      clearRange( range.getRow1(), range.getCol1(), range.getRow2( ), range.getCol2( ), bFormat, lockFlags, flags, bSubtotals );
   }

   /**
   * Determines if all sheet indexes in the specified range are selected.
   */
   public boolean contains( int sheetIndex1, int sheetIndex2 )
   {
      // An empty range (sheetIndex1 greater than sheetIndex2) counts as selected and returns true.
      for( ; sheetIndex1<=sheetIndex2; sheetIndex1++ )
         if ( !contains( sheetIndex1 ) )
            return( false );
      return( true );
   }

   /**
   * Determines if the specified sheet is selected.
   */
   public boolean contains( int sheetNumber )
   {
      return( bookViewInfo.isSheetSelected( sheetNumber ) );
   }


   TArea dstArea= new TArea();
   TArea srcArea= new TArea( );

 /**
  * Fills each selection area downward from its top row. Example: area rows 5-9 becomes source row
  * 5 and destination rows 6-9. Areas one row high are left alone.
  */
 public void copyDown()throws CellException
   {
      start();
      controller.fireUndoableEdit( createSheetEdit( controller.getSSView( ), "Fill Down" ) );
      // for each area
      int nrAreas= selection.getAreaCount();
      for( int i=0; i<nrAreas; i++ )
      {
         TAreaConst selArea= selection.getAreaConst(i);
          srcArea.copy(selArea);
          // check if its only 1 row high, nothing to do if it is 
         if ( srcArea.getNrRows() > 1 )
         {
            dstArea.copy(srcArea);
            srcArea.setRow2(srcArea.getRow1());
            dstArea.setRow1(dstArea.getRow1()+1);
            // Flags 7 give (7 & 3) == 3, so the recalc branch of copyRange is not taken.
            copyRange(dstArea, srcArea, (short)15, false, (short)7);
         }
      }
   }
  /**
   * Copies a range from srcSheet to the same destination on every selected sheet. Low two bits of
   * flags equal to 2 mean recalc: an auto-recalc source book is checked once, before any sheet is
   * prepared.
   */
  public void copyRange (int row1, int col1, int row2, int col2, Sheet srcSheet, int srcRow1, int srcCol1, int srcRow2, int srcCol2, short flags) throws CellException
   {
      // If performing a copy with recalc, perform global recalc first.
      if ( ( flags & 3 ) == 2 )
      {
         Book book= srcSheet.getBook();
         if ( book.isAutoRecalc() )
            book.checkRecalc();
      }

      srcArea.set( srcRow1, srcCol1, srcRow2, srcCol2 );
      dstArea.set( row1, col1, row2, col2 );
      // Same three-pass scheme as clearRange: all sheets prepare before any finishes, cleanup runs
      // on all, and exceptions pass on after cleanup.
      try
      {
         start();
         while (getNext())
            sheet.prepareForCopyRange( dstArea, srcSheet, srcArea, null, (short)0, false, flags, false, false, false );

         start();
         while (getNext())
            sheet.finishCopyRange();

         start();
         while (getNext())
            sheet.cleanupCopyRange();
      }
      catch( Exception e )
      {
         start();
         while (getNext())
            sheet.cleanupCopyRange();
         throw e;
      }
   }

  /**
   * Each selected sheet is both source and destination of its own copy.
   */
  public void copyRange( TAreaConst copyTo, TAreaConst copyFrom, short copySubset, boolean copySubTotals, short flags )throws CellException
   {
      // recalc is done per sheet at finish time
      boolean bRecalc= ( ( flags & 3 ) == 2 );
      
      try
      {
         start();
         while (getNext())
            sheet.prepareForCopyRange( copyTo, sheet, copyFrom, null, copySubset, copySubTotals, flags, false, false, false );

         start();
         while (getNext())
         {
            // Recalc runs for each sheet's book just before that sheet finishes, after every sheet
            // has prepared.
            if ( bRecalc )
            {
               Book book= sheet.getBook();
               if ( book.isAutoRecalc() )
                  book.checkRecalc();
            }
            sheet.finishCopyRange();
         }

         start();
         while (getNext())
            sheet.cleanupCopyRange();
      }
      catch( Exception e )
      {
         start();
         while (getNext())
            sheet.cleanupCopyRange();
         throw e;
      }
   }

   /**
    * Mirror of copyDown: the leftmost column is the source and the remaining columns the
    * destination; areas one column wide are skipped.
    */
   public void copyRight()throws CellException
   {
      start();
      controller.fireUndoableEdit( createSheetEdit( controller.getSSView( ), "Fill Right" ) );
      // for each area
      int nrAreas= selection.getAreaCount();
      for( int i=0; i<nrAreas; i++ )
      {
         TAreaConst selArea= selection.getAreaConst(i);
          srcArea.copy(selArea);
          // check if its only 1 column wide, nothing to do if it is 
         if ( srcArea.getNrCols () > 1 )
         {
            dstArea.copy(srcArea);
            srcArea.setCol2(srcArea.getCol1());
            dstArea.setCol1(dstArea.getCol1()+1);
            copyRange(dstArea, srcArea, (short)15, false, (short)7);
         }
      }
   }
   /**
    * Deletes by moving the cells after the range back over it. Indexes are zero-based; 1048575 and
    * 16383 are the last row and column. Actions 4 and 3 first widen to whole columns or rows, then
    * fall through to 1 and 2. Any other action leaves both counts 0, so the given area moves by
    * zero.
    */
   public void deleteRange( int row1, int col1, int row2, int col2, short action )throws CellException
   {
      int nrRows= 0, nrCols= 0;
      switch( action )
      {
      case 4:
         // whole columns, then shift left
         row1= 0;
         row2= 1048575;
      case 1:
         // Example: deleting columns 2-4 gives nrCols 3, and columns 5 to 16383 move 3 to the
         // left. col2 is set to the last column.
         nrCols= col2-col1+1;
         col1= col2+1;
         col2+= nrCols;
         if ( col2!=16383 )
            col2= 16383;
         break;
      case 3:
         // whole rows, then shift up
         col1= 0;
         col2= 16383;
      case 2:
         // Example: deleting rows 10-11 moves rows 12 to 1048575 up by 2.
         nrRows= row2-row1+1;
         row1= row2+1;
         row2+= nrRows;
         if ( row2!=1048575 )
            row2= 1048575;
         break;
      }
      controller.fireUndoableEdit( createSheetEdit( controller.getSSView( ), "Delete" ) );
      moveRange( row1, col1, row2, col2, -nrRows, -nrCols, false, true, 0 );
   }


   /**
   *  Enters text into the cell at position (row, col) on every selected sheet.
   *  Returns the results of all sheets combined with OR.
   */

   public int enter( FormulaContext formulaContext, LocaleInfo localeInfo, int row, int col, CharBuffer text )throws CellException
   {
      int nReturn= 0;
      // Lock flags 11 are checked for the cell across all selected sheets before anything is
      // written.
      checkLocked( row, col, row, col, (short)11 );

      start();
      while (getNext())
          nReturn|= sheet.enter( formulaContext, localeInfo, row, col, text );
      
      return( nReturn );
   }
   /** 
    * Enter an array formula into the cell range specified. 
    */
  public void enterArrayFormula( FormulaContext formulaContext, int row1, int col1, int row2, int col2, CharBuffer text )throws CellException
   {
      checkLocked( row1, col1, row2, col2, (short)11 );

      start();
      while (getNext())
         sheet.enterArrayFormula( formulaContext, row1, col1, row2, col2, text );
   }

  int  sheetIndex;
   /**
    * Makes the next selected sheet current. Returns false once the flags are exhausted, and sheet
    * then keeps the last sheet visited. With nothing selected it returns false at once, and sheet
    * stays the view's sheet.
    */
   public boolean getNext()
   {
       boolean[] sheetsSelected= bookViewInfo.getSheetsSelected();
          // Incremented before it is used
         while( ++sheetIndex< sheetsSelected.length )   
         {
            if ( sheetsSelected[sheetIndex] )
            {
               sheet= bookViewInfo.getBook().getSheet( sheetIndex);
               return( true );
            }
         }
      return( false );
   }
   public Sheet getSheet(){return sheet;}

   public Book getBook(){return book;}

   public Selection getSelection(){return selection;}   
   
  
   /**
    * Inserts by moving the cells from the range's start onward. Bits 0x70 are removed for the
    * switch and passed to moveRange as its flags; any other action leaves both counts 0.
    */
   public void insertRange( int row1, int col1, int row2, int col2, short action )throws CellException
   {
      int nrRows= 0, nrCols= 0;
      switch( (short)( action&~0x70 ) )
      {
      case 4:
         // whole columns, then shift right
         row1= 0;
         row2= 1048575;
      case 1:
         nrCols= col2-col1+1;
         // The last nrCols columns must be empty on every selected sheet, or the shift would push
         // cells past column 16383. Example: inserting 2 columns needs columns 16382-16383 empty,
         // and moves col1 to 16381 right by 2.
         if ( !isEmpty( row1, 16384-nrCols, row2, 16383 ) )
            throw new EditException( EditException.eInsertShiftOffWorkbook );
         checkLocked( row1, col1, row2, 16384-nrCols, (short)6 );
         col2= 16383-nrCols;
         break;
      case 3:
         // whole rows, then shift down
         col1= 0;
         col2= 16383;
      case 2:
         // Row analogue: the last nrRows rows must be empty, and the moved block ends at row
         // 1048575-nrRows.
         nrRows= row2-row1+1;
         if ( !isEmpty( 1048576-nrRows, col1, 1048575, col2 ) )
            throw new EditException( EditException.eInsertShiftOffWorkbook );
         checkLocked( row1, col1, 1048576-nrRows, col2, (short)6 );
         row2= 1048575-nrRows;
         break;
      }
      // When the insertion reaches the last column or row, the block to move is empty (col2 < col1
      // or row2 < row1), and no move is made.
      if ( row2>=row1 && col2>=col1 )
      {
         // the undo edit is taken before the cells move, as a range's drag takes it
         controller.fireUndoableEdit( createSheetEdit( controller.getSSView( ), "Insert" ) );
         moveRange( row1, col1, row2, col2, nrRows, nrCols, true, false, ( action&0x70 ) );
      }
   }
   //------------------------------------------------------------------------------------
   public boolean isEmpty( int row1, int col1, int row2, int col2 )
   {
      // Returns false at the first selected sheet with any cell in the range. With no sheet
      // selected it returns true.
      start();
      while (getNext())
      {
         CellRangeIterator iter= new CellRangeIterator(sheet, row1, col1, row2, col2 );
         if ( iter.getFirst() )
            return( false );
      }
      return( true );
   }
   //------------------------------------------------------------------------------------
   public void moveRange(  int row1, int col1, int row2, int col2, int rowOffset, int colOffset, boolean bResize, boolean bAffectRefs, int flags )throws CellException
   {
      // Same three-pass scheme on every selected sheet. start() sits before the try, so a failure
      // there does reach the caller.
      start();
      try
      {
         while (getNext())
            sheet.prepareForMove( row1, col1, row2, col2, rowOffset, colOffset, bResize, bAffectRefs, true, false, flags );

         start();
         while (getNext())
            sheet.finishMove();

         start();
         while (getNext())
            sheet.cleanupMove();
      }
      catch( Exception e )
      {
         start();
         while (getNext())
            sheet.cleanupMove();
         throw e;
      }
   }
  public  void setColHidden( int leftCol, int rightCol, boolean hidden )throws CellException
   {
      start();
      while (getNext())
         sheet.setColHidden( leftCol, rightCol, hidden );
   }

  public void setColText(int col, String text)throws CellException
   {
      start();
      while (getNext())
         sheet.setColText(col, text);
   }


   public  void setColWidth( int leftCol, int rightCol, int width, boolean widthInPixels )throws CellException
   {
      start();
      while (getNext())
         sheet.setColWidth(leftCol, rightCol, width, widthInPixels );
   }

   public  void setDefaultColWidth(int width) throws CellException
{
    start();
    while (getNext())
        sheet.setDefaultColWidth(width);
}
   
   public void setDefaultRowHeight(int height, boolean userSet)throws CellException
   {
      start();
      while (getNext())
         sheet.setRowDefault(height, userSet);
   }
   public void setEnableProtection(boolean bProtect){
       start();
       while (getNext())
           sheet.setEnableProtection(bProtect );
   }

   public  void setFormula(int row, int col, boolean formulaHasStaticResult, String formula, LocaleInfo localeInfo)throws CellException
   {
       start();
     while (getNext())
        sheet.setFormula(row, col, formulaHasStaticResult, formula, localeInfo);
   }
   
   public void setHeaderHeight(int height)
   {
      start();
      while (getNext())
      {
         // the heading band's height is held as the rows' default size
         sheet.m_rowInfo.defaultSize = height;
         sheet.invalidateAll(false, false);
      }
   }
   
      public void setHeaderWidth(int width)
   {
      start();
      while (getNext())
      {
         sheet.m_colInfo.defaultWidth = width;
         sheet.invalidateAll(false, false);
      }
   }
   
   public void setLogical(int row, int col, boolean bVal)throws CellException{
       start();
       while (getNext())
           sheet.setLogical(row, col, bVal);
   }
   
   public void setNumber(int row, int col, double number)throws CellException{
       start();
       while (getNext())
           sheet.setNumber(row, col, number);
   }
   
   public void setRowHeight( int topRow, int bottomRow, int height, boolean respectRowDefault, boolean pixels)throws CellException{
       start();
       while (getNext())
           sheet.setRowHeight(topRow, bottomRow, height, respectRowDefault, pixels);
   }
   public void setRowHidden(int topRow, int bottomRow, boolean hidden) throws CellException{
       start();
       while (getNext())
           sheet.setRowHidden(topRow, bottomRow, hidden);
   }
   
   public void setRowText(int row, String text)throws CellException
   {
      start();
      while (getNext())
         sheet.setRowText(row, text);
   }
   

  public  void setText(int row, int col, String text)throws CellException
   {
       start();
       while (getNext())
           sheet.setText(row, col, text);
   }

   public void setTopLeftText(String text)throws CellException
   {
      start();
      while (getNext())
         sheet.setTopLeftText(text);
   }
   /**
    * Refreshes book, selection and sheet from the view and sets sheetIndex to -1, so the next
    * getNext() starts at index 0. Methods calling start() without getNext() act on the view's
    * current sheet.
    */
   public  void start ()
   {
      bookViewInfo = view.getBookViewInfo();
      book= bookViewInfo.getBook();
      selection= view.getSelection();
      sheet= view.getSheet();
      
      sheetIndex= -1;
   }

   /* canEditCut is the same as canEditCopy */
   public boolean canEditCut()
   {
      return canEditCopy();
   }
   
   /**
    * Copy needs exactly one selection area and no selected shape, which the drawing copies
    * instead; several areas or none return false.
    */
   public boolean canEditCopy()
   {
      start();
      return( selection.getAreaCount( )==1 && selection.getDrawingSelection( ).getSelectionCount( )==0 );
   }

   public boolean canEditPaste()
   {
      start();
      return( selection.getAreaCount( )==1 && sheetCanEditPaste() );
   }
   
   /**
    * start() here makes sheet the view's current sheet rather than one from a selected-sheet loop.
    */
   boolean sheetCanEditPaste()
   {
      start();
      return( sheet.canEditPaste( ) );
   }   
   
   public boolean  canEditPasteSpecial()
   {
      start();
      return( selection.getAreaCount( )==1 && sheetCanEditPasteSpecial() );
   }
   boolean sheetCanEditPasteSpecial()
   {
      start();
      return( sheet.canEditPasteSpecial( ) );
   }
   /**
    * Check if the current mode is cut or copy
    * @return true if cut or copy , else false.
    */
   public boolean isCutOrCopyMode(){
   	// Clipboard mode 1 or 2 counts; editPaste treats mode 2 as cut.
   	start();
   	BookManager.Clipboard clipboard=this.sheet.getBook().m_cache.clipboard;
   	return clipboard.getMode () == 1 
   		|| clipboard.getMode () == 2;   	
   }
   public void cancelClipboard(){
   	start();
   	this.sheet.cancelClipboard();   	
   }
   
    /**
     * Returns null when the controller wants no undoable edits; callers must accept null.
     */
    private UndoableEdit createSheetEdit(SSView view, String label) {
        if (this.controller.wantsUndoableEdit())
            return UndoableEdit.getSheetEdit(view, label);
        return null;
    }

    private UndoableEdit createGlobalEdit(SSView view, String label) {
        if (this.controller.wantsUndoableEdit())
            return UndoableEdit.getGlobalEdit(view, label);
        return null;
    }

   TArea pasteArea= new TArea();
    
   /**
    * Uses the selection and sheet fields as the last start() left them; it does not refresh them.
    */
   public void editPaste ( boolean ctrl )throws CellException
   {
      if ( selection.getAreaCount( ) != 1 )
         throw new CopyPasteException( CopyPasteException.eOnlyOneArea );
      
      UndoableEdit sheetEdit;
      UndoableEdit undoEdit;
      {
          Book book = this.sheet.getBook();
          String description = UiResources.getResources(book.getGroup()).getString(1073741932);
          BookManager.Clipboard clipboard = book.m_cache.clipboard;
          boolean isCut = (clipboard.getMode() == 2);
          // A cut from another book gets its own edit on the clipboard's source view, attached as
          // the secondary undo of this view's edit.
          boolean needsCrossBookEdit = (isCut && (clipboard.getSheet().getBook() != this.sheet.getBook()));
          sheetEdit = needsCrossBookEdit?
                    createSheetEdit(clipboard.getView(), description):
                    null;
          // A cut within this book gets a global edit; any other case gets a sheet edit on this
          // view. undoEdit is null when undoable edits are off.
          undoEdit = isCut && (sheetEdit == null) && (clipboard.getSheet().getBook() == this.sheet.getBook())?
                    createGlobalEdit(this.controller.getSSView(), description):
                    createSheetEdit(this.controller.getSSView(), description);
          if (undoEdit != null)
            undoEdit.setSecondaryUndo(sheetEdit);
      }

      TArea pastedRange= pasteArea;
      selection.getArea( 0, pastedRange );
      // When the sheet adjusts the paste range, the selection is replaced by the adjusted range
      // before pasting.
      if ( sheet.adjustPasteRange( pastedRange ) )
         selection.setSelection( pastedRange.getRow1( ), pastedRange.getCol1( ), pastedRange.getRow2( ), pastedRange.getCol2( ) );
      sheet.editPaste( pastedRange.getRow1( ), pastedRange.getCol1( ), pastedRange.getRow2( ), pastedRange.getCol2( ), ctrl );    
      
      controller.fireUndoableEdit( undoEdit );
   }
   /**
    * Same one-area rule and range adjustment as editPaste, but no undoable edit is created.
    */
   public  void editPasteSpecial(short pasteSpecial)throws CellException
   {
      if ( selection.getAreaCount( ) != 1 )
         throw new CopyPasteException( CopyPasteException.eOnlyOneArea );
      TArea pastedRange= pasteArea;
      pastedRange.copy(selection.getAreaConst(0));
      if ( sheet.adjustPasteRange( pastedRange ) )
         selection.setSelection( pastedRange.getRow1( ), pastedRange.getCol1( ), pastedRange.getRow2( ), pastedRange.getCol2( ) );
      sheet.editPasteSpecial( pastedRange.getRow1( ), pastedRange.getCol1( ), pastedRange.getRow2( ), pastedRange.getCol2( ), pasteSpecial );
   }
   // return true if at most one sheet is selected
   boolean isSingleSheetSelected()
   {
      // Zero selected sheets also return true.
      start();
      int count= 0;

      boolean[] selectedSheets= bookViewInfo.getSheetsSelected();      
      for( int i= 0; i<selectedSheets.length; i++ )
         if ( selectedSheets[ i ] )
            if ( ++count > 1 )
               return( false );
      return( true );
   }
   /*
   * If the view is active and the specified Sheet has a data filter,
   * returns the areas of the range that remain after removing the
   * hidden rows lying inside the filter range. Otherwise returns null.
   */ 
  public TAreaConst[] fixRange4Filter(TAreaConst CopyRange, Sheet sheet){
     // Returns null when the view is absent or inactive, the sheet has no data filter, or the copy
     // range shares no row with the filter range. The parameter sheet and the local selection hide
     // the fields of the same names.
     if(view==null||!view.isActive())return null;     
     if(!sheet.hasDataFilter())return null;     
     // get the "DatabaseRegion" range
      Region  selection = new Region();
      sheet.getDatabaseRegion(selection); //here is we can get the filter range
      TArea  filterRange = new TArea(selection.getArea(0));
      TArea  copyRange = new TArea(CopyRange);
      // search hidden rows in all rows in copyRange that belong to filterRange
      // then NORMALIZE copyRange: subtract hidden rows from the copyRange
      ArrayList  normalizedCopyRange = new ArrayList<>();
      int crTop = copyRange.getRow1();
      int crBottom= copyRange.getRow2();
           int frTop = filterRange.getRow1();
       int frBottom = filterRange.getRow2();      
      int startRow = crTop > frTop ? crTop : frTop;
      int endRow = crBottom < frBottom ? crBottom : frBottom;      
      if(startRow > endRow)return null;
      for(int row=startRow; row<=endRow; row++)
      {              
             if(sheet.isRowHidden(row))
             {                    
                  // Example: copy rows 10-20, filter rows 0-30, hidden rows 12 and 13 give areas
                  // 10-11 and 14-20. A hidden row at the top only moves the top down. Hidden rows
                  // outside the filter range stay in.
                  if(row > copyRange.getRow1())
                  {
                        TArea area = new TArea(copyRange);    
                        // create a new TArea by splitting copyRange      
                        area.setRow2(row-1);
                        // and add it to normalizedCopyRange
                        normalizedCopyRange.add(area);
                        // set copyRange that will be used for the next hidden row
                        copyRange.setRow1(row+1);
                  }
                  else{
                        copyRange.setRow1(row+1);  //the top row is hidden only
                  }
             }
      } // for row loop      
      // add the rest
      normalizedCopyRange.add(copyRange);
         // If the range's bottom row is hidden, the last area added has row1 greater than row2.
         int count = normalizedCopyRange.size();
      TArea[] areas = new TArea[count];
      for(int i=0; i<count; i++)
      {
            areas[i] = (TArea)normalizedCopyRange.get(i);
      }      
      return(areas);      
  }
  
    /**
     * Copy that honours hidden rows of srcSheet's data filter. Falls back to plain copyRange when
     * the view is absent or inactive, the filter is off, or the destination rows miss the filter
     * range. Hidden rows are read from srcSheet but applied to destination rows.
     */
    public void copyRangeInFilter(TAreaConst copyTo, TAreaConst copyFrom, Sheet srcSheet, short copySubset, boolean copySubTotals, short flags   )throws CellException
   {
    if(view!=null && view.isActive())
    {
    if(! srcSheet.hasDataFilter())// if autofilter mode is turned off
    {
            this.copyRange(copyTo, copyFrom, copySubset, copySubTotals, flags );
            return;
    }
        Region selection = new Region();
        srcSheet.getDatabaseRegion(selection); //here is we can get the filter range
        TArea   filterRange = new TArea(selection.getArea(0));
        TArea   copyRange = new TArea(copyTo);
        // search hidden rows in all rows in copyRange that belong to filterRange
        // then NORMALIZE copyRange: subtract hidden rows from the copyRange
        ArrayList  normalizedCopyRange = new ArrayList<>();
        int crTop = copyRange.getRow1();
        int crBottom= copyRange.getRow2();
        int frTop = filterRange.getRow1();
        int frBottom = filterRange.getRow2();
        int startRow = crTop > frTop ? crTop : frTop;
        int endRow = crBottom < frBottom ? crBottom : frBottom;        
        if(startRow > endRow)
        {   // range is out of the filterRange   
            this.copyRange(copyTo, copyFrom, copySubset, copySubTotals, flags );
            return;
        } // if
        
        // autofill unless source and destination cover the same rows
        boolean bAutoFill = true;
   // Same rows in source and destination copy each visible block. Otherwise the destination is
   // filled row by row from the source.
   if( copyFrom != null && 
            copyFrom.getRow1() == copyTo.getRow1() &&
                copyFrom.getRow2() == copyTo.getRow2() )
   {
            bAutoFill = false;
   } // if 
   
        for(int row=startRow; row<=endRow; row++)
        {            
             if(srcSheet.isRowHidden(row))
             {                
                  if(row > copyRange.getRow1())
                  {
                        TArea area = new TArea(copyRange);
                        // create a new TArea by splitting copyRange      
                        area.setRow2(row-1);
                        // and add it to normalizedCopyRange
                        normalizedCopyRange.add(area);
                        // set copyRange that will be used for the next hidden row
                        copyRange.setRow1(row+1);
                  }
                  else 
                  {
                        copyRange.setRow1(row+1);  //the top row is hidden only
                  } // if
             } // if        
        }        
        // add the rest
        normalizedCopyRange.add(copyRange);
        int count = normalizedCopyRange.size();
        TArea[] areas = new TArea[count];
        for(int i=0; i<count; i++)
        {
                areas[i] = (TArea)normalizedCopyRange.get(i);
        }                
            if(bAutoFill) // autofill mode
            {
                   // copyTo and copyFrom must be TArea instances for these casts.
                   this.autoFill( srcSheet, (TArea)copyTo, (TArea)copyFrom );
            }
            else // Copy && Paste mode
            {
                    for(int i=0; i<areas.length; i++)
                    {
                          TArea  dstRange = areas[i];
                          // The source is aligned to the block's top row; its bottom row stays
                          // copyFrom's.
                          TArea srcRange = new TArea(copyFrom);  
                          srcRange.setRow1(dstRange.getRow1());
                          // This copyRange uses each selected sheet as its own source, not
                          // srcSheet.
                          this.copyRange(dstRange, srcRange, (short)0, false, (short)7 );                          
                    }
            } // if           
        return;
    }
    this.copyRange(copyTo, copyFrom, copySubset, copySubTotals, flags );
   } // copyRangeInFilter

 // autoFill row by row, skipping hidden rows of the sheet
 private int autoFill( Sheet srcSheet, TArea dstArea, TArea srcArea  )throws CellException
 {
      // Copies one visible source row to the next visible destination row until the destination
      // counter reaches dstEnd. The source counter returns to srcStart after passing srcEnd.
      // Always returns 0.
      TArea  dstRange = new TArea(dstArea);
      TArea  srcRange = new TArea(srcArea);
         int srcStart = srcRange.getRow1();
         int srcEnd = srcRange.getRow2();
         int dstStart = dstRange.getRow1();
         int dstEnd = dstRange.getRow2();
         int srcRow =srcStart-1;
         int dstRow =dstStart-1;
         while(dstRow<dstEnd)
          {
            int r = nextVisibleRow(srcSheet,srcRow);
            if(r>srcEnd)
                r = nextVisibleRow(srcSheet,srcStart-1);
            TArea  area1= new TArea(srcArea); 
            area1.setRow1(r);
           area1.setRow2(r);     
            srcRow = r;
            if(srcRow>srcEnd)
                srcRow =srcStart;                                  
          
           r = nextVisibleRow(srcSheet,dstRow);
           if(r>dstEnd)
               break;
           TArea  area2= new TArea(dstArea); 
           area2.setRow1(r);
           area2.setRow2(r);                
            dstRow = r ;
            
            this.copyRange(area2, area1, (short)0, false, (short)7);
         } // while
         
        return( 0 );
 }
 
  // returns the first row after the given one that is not hidden
  private  int     nextVisibleRow( Sheet srcSheet, int row )
    {
     // One loop step per consecutive hidden row, with no upper bound on the row index.
     row++;  
    while(srcSheet.isRowHidden(row))
        row++;
    return  row;
   }
} // class
