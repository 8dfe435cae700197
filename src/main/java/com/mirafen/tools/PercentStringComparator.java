/*
 * Orders strings such as "75%" by the integer in front of the percent sign.
 */
package com.mirafen.tools;

import java.util.Comparator;

class PercentStringComparator
    implements Comparator {

  /**
   * Compares two strings such as "75%" by their numeric part.
   */
  public int compare(String s1, String s2) {

    // Each string needs a '%'. Without one, indexOf gives -1 and substring throws, and a prefix
    // that is not an integer makes parseInt throw.
    int idx1 = s1.indexOf("%");
    s1 = s1.substring(0, idx1);
    int percent1 = Integer.parseInt(s1);

    int idx2 = s2.indexOf("%");
    s2 = s2.substring(0, idx2);
    int percent2 = Integer.parseInt(s2);

    return percent1 - percent2;
  }

  @Override
  public int compare(Object o1, Object o2) {
    return compare((String) o1, (String) o2);
  }

  final ToolbarStd owner;

  PercentStringComparator(ToolbarStd toolbarstd) {
    super();
    owner = toolbarstd;
  }

}
