package com.mirafen.util;

/**
 * Utility class that fills arrays with constant values, with or without specifying a
 *  bounding range.
 * <p>
 * The fill methods throw a java.lang.IllegalArgumentException if <em>from
 * &gt; to</em> and throw an ArrayIndexOutOfBoundsException if <em>from &lt;
 * 0</em> or <em>to &gt; <i>array</i>.length</em>.
 */
public class ArrayFiller
{
  /**
   * Fills the whole array; a null array throws NullPointerException.
   */
  public static void fill(byte[] array, byte value)
  {
    fill(array, 0, array.length, value);
  }

  public static void fill(byte[] array, int from, int to, byte value)
  {
    checkRange(array.length, from, to);
    for (int index = from; index < to; ++index)
      array[index] = value;
  }

  public static void fill(int[] array, int value)
  {
    fill(array, 0, array.length, value);
  }

  public static void fill(int[] array, int from, int to, int value)
  {
    checkRange(array.length, from, to);
    for (int index = from; index < to; ++index)
      array[index] = value;
  }

  public static void fill(short[] array, short value)
  {
    fill(array, 0, array.length, value);
  }

  public static void fill(short[] array, int from, int to, short value)
  {
    checkRange(array.length, from, to);
    for (int index = from; index < to; ++index)
      array[index] = value;
  }

  /**
   * The order of checks is reversed range, then negative start, then end past length; from == to
   * is allowed and fills nothing.
   */
  private static void checkRange(int length, int from, int to)
  {
    if (from > to)
      throw new IllegalArgumentException();
    else if (from < 0)
      throw new ArrayIndexOutOfBoundsException(from);
    else if (to > length)
      throw new ArrayIndexOutOfBoundsException(to);
  }
}
