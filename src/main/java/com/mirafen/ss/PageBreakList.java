package com.mirafen.ss;

import com.mirafen.util.ArrayUtil;
import com.mirafen.util.CopySource;
import com.mirafen.util.ComputeContext;
import com.mirafen.util.Copyable;

/**
 * Only the first count entries of breaks are valid. They are kept ascending with no duplicates by
 * add and remove. The array may be longer than count, or null when empty.
 */
public class PageBreakList extends ArrayUtil {

  /*
   * This class will be keeping track of the Page Breaks on the Sheet. It
   * will take care of copying, adding, deleteing, and get/set breaks to the
   * PageBreak list.
   */

  int count;

  int[] breaks;

  PrintInfo printInfo;

  PageBreakList(PrintInfo printInfo) {
    this.printInfo = printInfo;
  }

  @Override
  public void copy(CopySource source, ComputeContext context) {
    copy((PageBreakList)source);
  }

  @Override
  public Copyable newInstance(ComputeContext context) {
    return new PageBreakList(printInfo);
  }

  /*
   * Add will add a page break to the designated location if there is no
   * page break at the current location. If location has a page break,
   * nothing happens.
   */

  public void add(int nRowCol) {

    // A break already present is ignored; printInfo is not marked modified then.
    if (!isPageBreak(nRowCol)) {

      // Set up for looping through breaks find insertion location.

      int nInsertLoc = 0;

      // Find the first break after the new one; the new break goes there.

      while (nInsertLoc < count && breaks[nInsertLoc] < nRowCol) {
        nInsertLoc++;
      }

      // Clone of array with breaks added.

      int[] tmp = new int[count + 1];

      // Example: breaks [5, 10] and nRowCol 7 give nInsertLoc 1 and the result [5, 7, 10].
      tmp[nInsertLoc] = nRowCol;

      // Only copy it the inserstion is greater than 0.

      if (nInsertLoc > 0) {
        System.arraycopy(breaks, 0, tmp, 0, nInsertLoc);
      }

      // if the list has not be read back to the final point, copy the
      // rest

      if (count > nInsertLoc) {
        System.arraycopy(breaks, nInsertLoc, tmp, nInsertLoc + 1, count
            - nInsertLoc);
      }

      // Assign new break list to old one

      breaks = tmp;

      // Add added break to count int;

      count++;
      printInfo.setModified(true);
    }
  }

  public void clear() {
    breaks = null;
    count = 0;
    printInfo.setModified(true);
  }

  /**
   * The array is cloned, so both lists can change apart. printInfo and the modified flag are not
   * touched.
   */
  public void copy(PageBreakList breaks) {
    this.breaks = breaks.breaks == null ? null : breaks.breaks
        .clone();
    this.count = breaks.count;

  }

  /**
   * Returns the first break at or after the given row/col, or -1 if there
   * is none.
   */
  public int getNextBreak(int nRowCol) {
    // Relies on ascending order: the first match is the smallest break at or after nRowCol.
    int ret = -1;
    for (int i = 0; i < count; i++) {
      if (breaks[i] >= nRowCol) {
        ret = breaks[i];
        break;
      }
    }
    return ret;
  }

  public int getBreakCount() {

    return count;
  }

  // Checks within a list of page breaks to see if a particluar break
  // exists
  //
  // return -1 if break does not exist, otherwise the position in the
  // list of
  // the break.
  private int indexOfBreak(int nRowCol) {
    int nBreakCheck = -1;
    for (int i = 0; i < count; i++) {
      if (breaks[i] == nRowCol) {
        nBreakCheck = i;
        break;
      }
    }
    return nBreakCheck;
  }

  /*
   * Boolean function that will that check the array of breaks in the
   * pagebreaklist to see whether the current row/col is a pagebreak or
   * not.
   */

  public boolean isPageBreak(int nRowCol) {
    boolean bBreak = false;
    if (indexOfBreak(nRowCol) >= 0) {
      bBreak = true;
    }
    return bBreak;
  }

  /*
   * Remove will remove a page break at the designated location if there
   * is a page break at the current location. If location has no page
   * break nothing happens.
   */

  public void remove(int nRowCol) {

    int nDeleteBreak = indexOfBreak(nRowCol);

    if (nDeleteBreak >= 0) {

      // If there is only a single break, set count to 0,
      // and breaks to null
      if (count == 1) {
        clear();
      } else {

        // System.arraycopy(Object source, int srcBegin, Object
        // dest, int destBegin, int numElts), is the method used
        // to remove a break from the list.

        System.arraycopy(breaks, nDeleteBreak + 1, breaks,
            nDeleteBreak, count - (nDeleteBreak + 1));

        // The array keeps its length after the shift. Its last slot holds a stale value beyond
        // count.
        count--;
      }
      printInfo.setModified(true);
    }
  }

  public void setBreaks(int[] a) {
    // The array a is copied as given; its order is not changed here.
    breaks = new int[a.length];
    System.arraycopy(a, 0, breaks, 0, a.length);
    count = breaks.length;
    printInfo.setModified(true);
  }

  public int[] getBreaks() {
    // Returns the internal array: it may be null, or longer than getBreakCount().
    return breaks;
  }

}
