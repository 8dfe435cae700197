/*
 * Static helpers for strings: null-or-empty tests that may trim first, an equals that can trim,
 * ignore case and treat empty as null, an iterator over an array that skips null entries, and a
 * tokenizer that splits on commas outside double quotes.
 */
package com.mirafen.util;

import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Utility static class for common string operations.
 */
public class StringUtil {

  /**
   * Trims when asked, then turns an empty result into null; null stays null.
   */
  public static String toNullIfPossible(String s, boolean trim)
  {
    if(s != null) {
      if(trim)
        s = s.trim();
      if(s.length() < 1)
        s = null;
    }
    return s;
  }
  
  /**
   * With forceNull and trim set, blank and null compare equal, so equals("  ", null, true, false,
   * true) is true.
   */
  public static boolean equals(String s1, String s2,
          boolean trim, boolean ignoreCase, boolean forceNull)
  {
    // Reference equality catches the both-null case and the same instance before any other work.
    if(s1 == s2)            
      return true;
    if(forceNull)
    {
      s1 = toNullIfPossible(s1, trim);
      s2 = toNullIfPossible(s2, trim);
      if(s1 == s2)
        return true;
    }
    if(s1 == null || s2 == null)
      return false;
    // Trims here only when forceNull has not already trimmed both strings.
    if(trim && !forceNull)
    {
      s1 = s1.trim();
      s2 = s2.trim();
    }
    return ignoreCase ? s1.equalsIgnoreCase(s2) : s1.equals(s2);
  }
  
  public static boolean equals(String s1, String s2, boolean trim, boolean ignoreCase)
  {
    return equals(s1, s2, trim, ignoreCase, false);
  }
  
  public static boolean equals(String s1, String s2)
  {
    return equals(s1, s2, false, false);
  }
  
  public static boolean isNotNullOrEmpty(String s, boolean trim)
  {
    return !isNullOrEmpty(s, trim);
  }

  public static boolean isNullOrEmpty(String s, boolean trim)
  {
    return getLength(s, trim) < 1;
  }

  public static int getLength(String s, boolean trim)
  {
    int len = 0;
    if(s == null)
      return len;
    if(trim)
      s = s.trim();
    len = s.length();
    return len;
  }

    public static java.util.Iterator iterator(String[] values)
    {
        return new Iterator(values);
    }

    public static class Iterator implements java.util.Iterator
    {
        /**
         * Moves to the next non-null element unless one is still pending, and next() only returns
         * it, so hasNext must precede every next.
         */
        public boolean hasNext()
        {
            // A pending element from an earlier call is returned without advancing, so repeated
            // hasNext calls skip no values.
            if(current != null)
                return true;
            while(index < size)
            {
                current = elementAt(index++);
                if(current != null)
                    return true;
            }
            current = null;
            return false;
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }

        public Object next()
        {
            if(current == null)
                throw new NoSuchElementException();
            else
            {
                String result = current;
                current = null;
                return result;
            }
        }

        protected Iterator(String[] values)
        {
            this.values = values;
            // A null array gives size 0, so hasNext is false at once.
            size = this.values != null ? this.values.length : 0;
        }

        private String elementAt(int i)
        {
            return values[i];
        }

        protected final String values[];
        protected final int size;
        protected String current;
        protected int index;
    }

  /**
   * Tokenizer states, compared by identity; the private constructor keeps these three as the only
   * instances.
   */
  static class SplitState
  {

    private SplitState()
    {
    }
    static final SplitState PLAIN = new SplitState();
    static final SplitState QUOTED = new SplitState();
    static final SplitState ESCAPED = new SplitState();
  }

  public static class SimpleCommaDelimitedTokenizer implements Enumeration {

    /**
     * Splits s at commas. Within double quotes a comma is kept, and a backslash keeps the next
     * character as it is; the quotes themselves are dropped.
     */
    public SimpleCommaDelimitedTokenizer(String s) {
      enumeration = split(s);
    }

    private static Enumeration split(String s) {
      // Null or empty input yields no tokens, unlike "," which yields two empty ones.
      if (s == null || s.length() == 0) {
        return new Enumeration() {
          public Object nextElement() {throw new NoSuchElementException();}

          public boolean hasMoreElements() {return false;}
        };
      }
      // There is one token per comma plus a final one, so s.length() + 1 slots always suffice.
      final String strings[] = new String[s.length() + 1];
      int n = 0;
      StringBuilder token = new StringBuilder();
      SplitState state = SplitState.PLAIN;
      for (int i = 0; i < s.length(); i++) {
        char c = s.charAt(i);
        // ESCAPED is only entered from QUOTED and returns to it after keeping one character.
        if (state == SplitState.ESCAPED) {
          token.append(c);
          state = SplitState.QUOTED;
        } else if (state == SplitState.QUOTED) {
          if (c == '"')
            state = SplitState.PLAIN;
          else if (c == '\\')
            state = SplitState.ESCAPED;
          else
            token.append(c);
        } else if (c == ',') {
          // Only a comma outside quotes ends a token. Quotes may sit mid-token, so a"b,c"d is the
          // single token ab,cd, and a,"b,c",d gives a, b,c and d.
          strings[n++] = token.toString();
          token.setLength(0);
        } else if (c == '"') {
          state = SplitState.QUOTED;
        } else {
          token.append(c);
        }
      }
      // The last token is always added, so a trailing comma produces an empty final token.
      strings[n++] = token.toString();
      final int count = n;
      return new Enumeration() {
        public Object nextElement() {return strings[position++];}

        public boolean hasMoreElements() {return position < count;}
        private int position;
      };
    }

    public boolean hasMoreElements() {
      return enumeration.hasMoreElements();
    }

    public Object nextElement() {
      return enumeration.nextElement();
    }
    private Enumeration enumeration = null;
  }

}
