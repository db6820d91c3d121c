package com.elsavik.wallpaper;

import android.os.Build;

/**
 * Checks of the Android version the library runs on.
 */
public class Utils {

	public static boolean hasHoneycomb() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	}
}
