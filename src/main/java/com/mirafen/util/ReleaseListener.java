/*
 * A callback for a single no-argument release notification, usable as a standard EventListener.
 */
package com.mirafen.util;

import java.util.EventListener;

public interface ReleaseListener
    extends EventListener
{
    void onRelease();
}
