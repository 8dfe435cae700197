package com.mirafen.mvc;

import java.util.EventListener;

/**
 * A window that keeps the undoable edits of the panels it holds; Panel finds it among its
 * ancestors.
 */
public interface UndoableEditListener extends EventListener {
}
