package com.mirafen.ss;

import com.mirafen.util.InfoBlockBase;

/**
    * Information block which describes names allocated
    * external to the current book.
*/
public class ExtNameInfo extends InfoBlockBase
{
    /**
            * number of supporting book
    */
    public int m_nSupBook;
    /**
            * number of supporting sheet
    */
    public int m_nSupSheet;
    /**
            * name of supporting book
    */
    public String m_bookName;
    /**
            * type of external reference: either a defined name or extern sheet.
    */
    public short m_eType;
    /**
            * index references to corresponding definedname or extern sheet record
    */
    public short[] m_extNameIndex;
    /**
            * number of extName records currently contained
            * @see ExtNameInfo#m_extNameIndex
    */
    public int m_nExtNames;
    /**
            * the name of the worksheet that we are referencing
    */
    public String m_sheetName;

    /**
            * Increment the total number of required external names and expand the
            * list of indices if necessary to accommodate the change.
    */
    public void newExtName()
    {
        // Doubles the array once the count reaches its length, so the count always stays below the
        // length. The 16th call grows 16 slots to 32.
        if (++m_nExtNames >= m_extNameIndex.length)
        {
            short[] temp = new short[m_extNameIndex.length << 1];
            System.arraycopy(m_extNameIndex, 0, temp, 0, m_nExtNames);
            m_extNameIndex = temp;
        }
    }

    ExtNameInfo()
    {
        m_sheetName = "";
        m_bookName = "";
        // Must not be zero, since doubling an empty array leaves it empty.
        m_extNameIndex = new short[16];
        m_nExtNames = 0;
    }
}
