package com.mirafen.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The wildcard search that find and replace runs over a cell's text. */
class CharBufferTest {

    private static int find(String text, int start, String pattern, boolean ignoreCase, int[] end) {
        return new CharBuffer(text).findWildcard(null, start, new CharBuffer(pattern), 0, ignoreCase, true, end);
    }

    @Test
    void findWildcardMatchesStarQuestionAndTilde() {
        int[] end = new int[1];
        assertEquals(2, find("a b-x-c", 0, "b?x", false, end));
        assertEquals(5, end[0]);
        // '*' takes the longest run that lets the rest match
        assertEquals(0, find("abcabc", 0, "a*c", false, end));
        assertEquals(6, end[0]);
        // '~' makes the next char literal
        assertEquals(-1, find("abc", 0, "~?", false, end));
        assertEquals(1, find("a?c", 0, "~?", false, end));
        // case is folded only when asked; the search starts at start
        assertEquals(-1, find("ABC", 0, "b", false, end));
        assertEquals(1, find("ABC", 0, "b", true, end));
        assertEquals(-1, find("abc", 2, "b", true, end));
    }
}
