/*
 * Lets an object switch its minimized state with one call.
 */
package com.mirafen.ss;

public interface Minimizable {
    void toggleMinimized();
}
