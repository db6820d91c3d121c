/*
 * Stand-in for the Qt host's activity, which can't be had here: a plain Activity that loads the
 * app's native library as the real host does, so that XMenAppActivity's native methods reach the
 * native side (stubs/native/xmenapp.c).
 */
package org.qtproject.qt5.android.bindings;

import android.app.Activity;

public class QtActivity extends Activity {

	static {
		System.loadLibrary("xmenapp");
	}
}
