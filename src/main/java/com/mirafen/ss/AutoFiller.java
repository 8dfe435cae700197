/*
 * Keeps the fill series used to continue text in cells. Each element is a SeriesList built from
 * one separated string of items, and the constructor seeds the list from the book group's UI
 * resources. findSeriesMatch looks for the series that the start cell and the cells before it
 * repeat in order. fillSeries then writes the items that follow into the cells ahead, wrapping at
 * the end of the series. getFillValue returns the same match to callers.
 */
package com.mirafen.ss;

import com.mirafen.CellException;
import com.mirafen.util.Array;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.CollationWeightTable;
import com.mirafen.util.Copyable;
import com.mirafen.util.LocaleUtils;
import com.mirafen.util.SeriesList;

public class AutoFiller extends Array
{
   /**
    * Supplies the group for the collation weight table and the UI resources; newInstance passes
    * the destination book instead when copying between books.
    */
   Book book;

   public void addItems(String text)
   {
      setItems(getSize(), text);
   }

   public void deleteItems(int index)
   {
      delete(index, 1);
      shrink();
   }

   public String getItems(int index)
   {
      return new String(((SeriesList) elements[index]).m_items);
   }

   /**
    * Replaces any element at index with a new series, growing the array first, so an index one
    * past the end appends.
    */
   public void setItems(int index, String text)
   {
      SeriesList list;
      list = new SeriesList(CollationWeightTable.getWeightTable(book.getGroup()), 
                  LocaleUtils.getDefaultBasicLocaleInfo().m_ctAutoFillSeparator);
      list.setItems(text);
      growSize(index + 1);
      clear(index);
      elements[index] = list;
   }

   @Override
   public Copyable newInstance(ComputeContext context)
   {
      CopyInfo ci;

      ci = (CopyInfo) context;
      return new AutoFiller(
         ci.isCopyBetweenBooks()? ci.getDstBook() : book);
   }

   AutoFiller(Book book)
   {
      super(SeriesList.class);
      this.book= book;

      UiResources ui= UiResources.getResources( book.getGroup() );
      int[] ids= { 1073741870,
                   1073741871,
                   1073741872,
                   1073741873,
                   1073741874,
                   1073741875,
                   1073741876,
                   1073741877,
                   1073741878,
                   1073741879,
                   1073741880,
                   1073741881 };
                   
         for( int i=0; i<ids.length; i++ )
         {
            String items= ui.getString( ids[ i ] );
            // A resource string of just ";" holds no series and is skipped.
            if ( !items.equals(";") )
               addItems(items );
         }
   }

   
      public void fillSeries(Sheet sheet, int row, int col, int rowDir, int colDir,
                      int rowAdd, int colAdd, int count)
      throws CellException
   {
      SeriesList[] list= new SeriesList[1];
      int[] index= new int[1];
      int[] repetitions= new int[1];

      // Throws through throwSXException unless the cells before the start already repeat the
      // series at least count times.
      if (findSeriesMatch(sheet, row, col, list, index, repetitions, rowAdd, colAdd)
             && repetitions[0] >= count)
      {
         int len= list[0].getNrItems();
         while (true)
         {
            if ( rowDir>0 )
            {
               row++;
               rowDir--;
            }
            else
            {
               col++;
               colDir--;
            }
            sheet.setText(row, col, list[0].getItem(index[0]));
            // Wraps to the first item after the last, so filling past the end of the series
            // repeats it.
            index[0]= (index[0]+1)%len;
            if ((rowDir | colDir) == 0)
               break;
         }
      }
      else
         throwSXException((short)1);
   }
   
   /**
    * The series that the start cell continues, for the cell editor's suggestion: true when one
    * matches, with the series in matchList[0] and the index of the item that follows in
    * index[0]; see findSeriesMatch.
    */
   public boolean getFillValue( Sheet sheet, int row, int col, SeriesList[] matchList, int[] index, int[] repetitions, int rowAdd, int colAdd )throws CellException
   {
      return findSeriesMatch(sheet, row, col, matchList, index, repetitions, rowAdd, colAdd);
   }

   boolean findSeriesMatch( Sheet sheet, int row, int col, SeriesList[] matchList, int[] index, int[] repetitions, int rowAdd, int colAdd )throws CellException
   {
      SheetCell cell= sheet.getCell( row, col);
      SeriesList matchSeries= null;
      int indexCount= 0;
      int repetitionCount= 0;

      if ( cell!=null && cell.isText() )
      {
         for( int i= 0; i<getSize(); i++ )
         {
            SeriesList series= (SeriesList) elements[i];
            int len = series.getNrItems();
            for( int j=0; j<len; j++ )
               if ( series.equalsItem(cell.m_text, j) )
               {
                  int count= 1;
                  // remaining is the larger of rowAdd and colAdd and caps how many preceding cells
                  // are checked. The walk goes up the rows when rowAdd is nonzero, and otherwise
                  // left along the columns.
                  int remaining= rowAdd<=colAdd ? colAdd : rowAdd;
                  int prevIndex= j;
                  int prevRow= row;
                  int prevCol= col;
                  // walk back while the preceding cells continue the series
                  for( ; count<len; count++ )
                  {
                     if ( remaining--<=0 )
                        break;
                     if ( rowAdd!=0 )
                        prevRow--;
                     else
                        prevCol--;
                     SheetCell prevFillNeighbor = sheet.getCell( prevRow, prevCol);
                     if ( prevFillNeighbor==null || !prevFillNeighbor.isText() )
                        break;
                     // Steps back cyclically, so the item before the first is the last.
                     if ( prevIndex==0 )
                        prevIndex= len;
                     prevIndex--;
                     if ( !series.equalsItem( prevFillNeighbor.m_text, prevIndex ) )
                        break;
                  }
                  // Example: take a series A, B, C with C in the start cell, B and A above it, and
                  // rowAdd 2. count reaches 3, so index becomes (2+1)%3 = 0 and the next item is
                  // A. Only a strictly greater count replaces the best match, so among equal
                  // counts the earlier series wins.
                  if ( count>repetitionCount )
                  {
                     indexCount= (j+1) % len;
                     matchSeries= series;
                     repetitionCount= count;
                  }
                  break;
               }
         }
      }
      if ( repetitions!=null )
         repetitions[0]= repetitionCount;    
      matchList[0]= matchSeries;
      index[0]= indexCount;     
      // Zero repetitions means no match, and then matchList[0] is null and index[0] is 0.
      return( repetitionCount!=0 );
   }
 }
