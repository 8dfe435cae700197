package com.mirafen.mvc;

/**
 * A controller as its adapter holds it, beside the view that it controls.
 */
public interface ControllerInfo {
}
