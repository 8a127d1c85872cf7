/*
 * Reads the orientation from the game activity's current configuration on each call.
 */
package com.ixrorio.hsp.ui;

/**
 * The device state the views read.
 */
public final class DeviceController {
	private DeviceController() {
	}

	/** Configuration.ORIENTATION_PORTRAIT or ORIENTATION_LANDSCAPE of the game activity. */
	public static int getOrientation() {
		return ResourceUtil.getContext().getResources().getConfiguration().orientation;
	}
}
