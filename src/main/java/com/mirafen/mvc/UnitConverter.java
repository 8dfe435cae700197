package com.mirafen.mvc;

import com.mirafen.paint.DeviceContextBase;

/**
 * Converts printed lengths (inches, points) to the device units of a device context, at its
 * resolution with its scale.
 */
public final class UnitConverter {

	private static final double POINTS_PER_INCH = 72.0;

	private UnitConverter() {
	}

	public static int inch2DevX(DeviceContextBase dc, double inches) {
		return (int) Math.round(inches * dc.getLogicalResolutionX());
	}

	public static int inch2DevY(DeviceContextBase dc, double inches) {
		return (int) Math.round(inches * dc.getLogicalResolutionY());
	}

	public static int pts2DevX(DeviceContextBase dc, double points) {
		return inch2DevX(dc, points / POINTS_PER_INCH);
	}

	public static int pts2DevY(DeviceContextBase dc, double points) {
		return inch2DevY(dc, points / POINTS_PER_INCH);
	}
}
