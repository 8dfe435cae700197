package com.mirafen.util;

/**
 * A reader that can recover from damage in a file: it hands out the cookie of the recoverable
 * problem met so far, or null.
 */
public interface FileRecoveryHandler {

    Object getFileRecoveryCookie();
}
