/*
 * Host part: Robolectric's media scanner records the paths but never reports a scan. This one
 * also keeps the listener, so that a test can play the scanner's part and report each path scanned.
 */
package com.valroto.xmenlivewallpaper;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(MediaScannerConnection.class)
public class ShadowMediaScanner {

	private static final List<String> sPaths = new ArrayList<String>();
	private static OnScanCompletedListener sListener;

	@Implementation
	protected static void scanFile(Context context, String[] paths, String[] mimeTypes,
			OnScanCompletedListener callback) {
		for (String path : paths) {
			sPaths.add(path);
		}
		sListener = callback;
	}

	public static List<String> getPaths() {
		return sPaths;
	}

	/** Reports each path handed over as scanned. */
	public static void completeScans() {
		for (String path : sPaths) {
			sListener.onScanCompleted(path, Uri.fromFile(new File(path)));
		}
	}

	@Resetter
	public static void reset() {
		sPaths.clear();
		sListener = null;
	}
}
