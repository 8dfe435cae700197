package com.mirafen.util;

import java.util.EventListener;

/**
 * Listens to a pivot field list view; registered through FieldListView.addListener.
 */
public interface FieldListListener extends EventListener {
}
