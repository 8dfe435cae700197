/*
 * Holds a type, book and sheet names and a short index array whose used length m_nExtNames grows
 * through newExtName, doubling capacity from sixteen slots.
 */
package com.mirafen.spreadsheet;

/**
 * @hidden
 * @exclude
 */

public class ExternNameTable extends com.mirafen.util.LinkedItem
{
   public int m_nExtNames;
   public int m_nSupBook;
   public int m_nSupSheet;
   public String m_sheetName = "";
   public String m_bookName;
   public short[] m_extNameIndex;
   public short m_eType;

   /**
    * Counts one more name; when the count reaches capacity the array doubles, e.g. count 16 of 16
    * slots moves all 16 entries into 32.
    */
   public void newExtName()
   {  if ((++m_nExtNames) >= m_extNameIndex.length)
      {
         short[] newIndexArray = new short[m_extNameIndex.length << 1];
         System.arraycopy(m_extNameIndex, 0, newIndexArray, 0, m_nExtNames);
         m_extNameIndex = newIndexArray;
      }
   }

   ExternNameTable()
   {  super();
      m_bookName = "";
      m_extNameIndex = new short[1 << 4];
      m_nExtNames = 0;
   }
}
