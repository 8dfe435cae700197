/*
 * Holds formatted number text together with positions into that text: space characters, the span
 * of a general-format number and the fill point. Every edit that shifts characters must call
 * adjustIndexes so those positions stay in step, as removeCRLFs, insertFillChar and
 * shrinkGeneralFormattedString do. getBufferWithSpaces produces the final text by inserting a
 * space at each recorded position.
 */
package com.mirafen.util;

public class NumberFormatBuffer extends CharBuffer {
   public CharBuffer m_buf;
   public DigitFormatter m_doubleToDigits;
   public boolean m_bIsGeneral;
   public boolean m_bIsColorIndex;
   public boolean m_bAllYearsYYYY;
   public double m_nGeneralValue;
   public int m_nGeneralPrecision;
   public int m_nGeneralStart;
   public int m_nGeneralEnd;
   public int m_iColor;
   public int m_nFillPos;
   public char m_cFillChar;
   /**
    * Entries past m_nSpaceChars are already allocated and are reused after resetFormat sets the
    * count back to 0.
    */
   public CharMetrics[] m_spaceChars;
   public int m_nSpaceChars;

   public CopyableNode newInstance(UndoContext a_context) {
      throw new UnsupportedOperationException();
   }

   public void copy(ArrayValue v, UndoContext context) {
      throw new UnsupportedOperationException();
   }

   public void addSpaceChar(char cChar, int nPos) {
      int nSpaceCharCount = this.m_spaceChars != null ? this.m_spaceChars.length : 0;
      if (this.m_nSpaceChars == nSpaceCharCount) {
         // Capacity grows as 0, 1, 3, 7, 15, and each new slot gets a fresh CharMetrics so that
         // the writes below never meet null.
         int nNewSpaceCharCount = nSpaceCharCount * 2 + 1;
         CharMetrics[] newSpaceChars = new CharMetrics[nNewSpaceCharCount];
         if (nSpaceCharCount > 0) {
            System.arraycopy(this.m_spaceChars, 0, newSpaceChars, 0, nSpaceCharCount);
         }

         for(int k = nSpaceCharCount; k < nNewSpaceCharCount; ++k) {
            newSpaceChars[k] = new CharMetrics();
         }

         this.m_spaceChars = newSpaceChars;
      }

      this.m_spaceChars[this.m_nSpaceChars].m_nPos = nPos;
      this.m_spaceChars[this.m_nSpaceChars++].m_cChar = cChar;
   }

   /**
    * Same growth and recording as the char overload, taking the character from the holder.
    */
   public void addSpaceChar(CharHolder a_charHolder, int nPos) {
      int nSpaceCharCount = this.m_spaceChars != null ? this.m_spaceChars.length : 0;
      if (this.m_nSpaceChars == nSpaceCharCount) {
         int nNewSpaceCharCount = nSpaceCharCount * 2 + 1;
         CharMetrics[] newSpaceChars = new CharMetrics[nNewSpaceCharCount];
         if (nSpaceCharCount > 0) {
            System.arraycopy(this.m_spaceChars, 0, newSpaceChars, 0, nSpaceCharCount);
         }

         for(int k = nSpaceCharCount; k < nNewSpaceCharCount; ++k) {
            newSpaceChars[k] = new CharMetrics();
         }

         this.m_spaceChars = newSpaceChars;
      }

      this.m_spaceChars[this.m_nSpaceChars].m_nPos = nPos;
      this.m_spaceChars[this.m_nSpaceChars++].m_cChar = a_charHolder.m_ch;
   }

   /**
    * Takes out every carriage return and line feed, shifting the recorded positions after each.
    */
   public void removeCRLFs() {
      // Scanning from the end means a removal only shifts characters that have already been
      // checked. For "1\r\n2", i = 2 removes the line feed and moves positions at or after 3 down
      // to 2; i = 1 then removes the carriage return.
      for(int i = this.m_nLength; --i >= 0; ) {
         char c = this.m_chars[i];
         if (c == '\r' || c == '\n') {
            System.arraycopy(this.m_chars, i + 1, this.m_chars, i, this.m_nLength - i - 1);
            --this.m_nLength;
            this.adjustIndexes(i + 1, -1);
         }
      }
   }

   /**
    * Positions equal to nPos move as well. With a fill position of 5, adjustIndexes(5, 2) moves it
    * to 7, past the two inserted characters.
    */
   public void adjustIndexes(int nPos, int nAdj) {
      int i;
      for(i = 0; i < this.m_nSpaceChars; ++i) {
         if (this.m_spaceChars[i].m_nPos >= nPos) {
            this.m_spaceChars[i].m_nPos += nAdj;
         }
      }

      if (this.m_nGeneralStart >= nPos) {
         this.m_nGeneralStart += nAdj;
      }

      if (this.m_nGeneralEnd >= nPos) {
         this.m_nGeneralEnd += nAdj;
      }

      if (this.m_nFillPos >= nPos) {
         this.m_nFillPos += nAdj;
      }

   }

   public void insertFillChar(int a_nLen) {
      this.insert(this.m_cFillChar, this.m_nFillPos, a_nLen);
      // Because the fill position itself is shifted by a_nLen, it ends up just after the inserted
      // run.
      this.adjustIndexes(this.m_nFillPos, a_nLen);
   }

   /**
    * The space-char array, the general-number span, the fill position and m_bAllYearsYYYY are left
    * as they are; only the count, flags, fill char and text are reset.
    */
   public void resetFormat() {
      this.m_cFillChar = 0;
      this.m_bIsGeneral = false;
      this.m_bIsColorIndex = false;
      this.m_nSpaceChars = 0;
      this.clear();
   }

   public void setAllYearsYYYY() {
      this.m_bAllYearsYYYY = true;
   }

   /**
    * Relies on m_nGeneralValue, m_nGeneralPrecision, m_nGeneralStart and m_nGeneralEnd having been
    * set when the number was written. nNewLen is the number of characters saved: if the span is 7
    * characters and the reformatted digits take 6, nNewLen is 1. The span is then replaced, and
    * the end and every later position move back by 1. The method returns false once the precision
    * reaches 0 without any saving, and the lowered precision is kept.
    */
   public boolean shrinkGeneralFormattedString() {
      int nGeneralLen = this.m_nLength;

      // retry with less precision until the general number gets shorter
      while(this.m_nGeneralPrecision > 0) {
         --this.m_nGeneralPrecision;
         // The scratch buffer and the formatter are created together on the first call and reused
         // afterwards.
         if (this.m_doubleToDigits == null) {
            this.m_buf = new CharBuffer();
            this.m_doubleToDigits = new DigitFormatter();
         }

         this.m_buf.clear();
         this.m_doubleToDigits.doubleToDigits(this.m_nGeneralValue, this.m_nGeneralPrecision, -1, true, 0);
         // The decimal separator comes from the default locale, not from any locale used to format
         // the original text.
         this.m_doubleToDigits.append(this.m_buf, LocaleUtil.getBasicLocaleInfo(null, LocaleUtil.getDefault()).m_ctDecimalSeparator);
         int nNewLen = this.m_nGeneralEnd - this.m_nGeneralStart - this.m_buf.m_nLength;
         if (nNewLen > 0) {
            this.replace(this.m_buf.m_chars, 0, this.m_buf.m_nLength, this.m_nGeneralStart, this.m_nGeneralEnd - this.m_nGeneralStart);
            this.adjustIndexes(this.m_nGeneralEnd, -nNewLen);
            return true;
         }
      }

      return false;
   }

   public CharBuffer getBufferWithSpaces() {
      // Spaces are inserted from the last entry to the first, so when the positions ascend, each
      // insertion leaves the earlier positions valid. Entries whose char is 0 get no space.
      CharBuffer buffer = new CharBuffer(this);
      if (this.m_spaceChars != null) {
         int k = this.m_nSpaceChars;

         while(true) {
            --k;
            if (k < 0) {
               break;
            }

            if (this.m_spaceChars[k].m_cChar != 0) {
               buffer.insert(' ', this.m_spaceChars[k].m_nPos);
            }
         }
      }

      return buffer;
   }
}
