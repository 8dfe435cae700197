/*
 * Mutable pair of ints; code in the package reads and writes the fields directly.
 */
package com.mirafen.spreadsheet;

import com.mirafen.util.ObjectBase;

class IntPair extends ObjectBase {
  int first, second;

  IntPair(int a, int b) {
    this.first = a;
    this.second = b;
  }
}
