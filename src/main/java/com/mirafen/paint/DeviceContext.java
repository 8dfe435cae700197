package com.mirafen.paint;

/**
 * The name that the sheet, chart and drawing painters give the device context DeviceContextBase. The drawing
 * contexts of the program extend it, so every one of them is both.
 */
public abstract class DeviceContext extends DeviceContextBase {
}
