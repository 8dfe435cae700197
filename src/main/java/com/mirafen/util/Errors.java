package com.mirafen.util;

import com.mirafen.CellException;

/**
 * Throws the common errors of the API calls.
 */
public class Errors {

    public static void throwBadArgument() throws BadArgumentException {
        throw new BadArgumentException();
    }

    /**
     * The selection does not allow the call.
     */
    public static void throwInvalidSelection() throws CellException {
        throw new InvalidOperationException();
    }
}
