package com.mirafen.mvc;

/**
 * The handle by which a view's drawing layer names the view that shows it; the view maps it back
 * (as SSView.fromClientView does).
 */
public interface ViewHandle {
}
