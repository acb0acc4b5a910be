package com.elrefen.voice.core.util;

import android.os.Build;

/**
 * Class with different methods to check for compatibility.
 */
public final class Compatibility {

	/**
	 * Checks if an API is compatible with the current system.
	 * 
	 * @param apiLevel
	 *            an integer value representing an Android API level.
	 * @return true if the API can be used.
	 */
	public static boolean isCompatible(int apiLevel) {
		// Equal levels pass too, so passing the device's own API level returns true.
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
