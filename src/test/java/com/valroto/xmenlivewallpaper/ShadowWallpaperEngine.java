/*
 * Host part: Engine.isPreview reads a field that only attach() sets, which needs a window session
 * Robolectric lacks. An engine is shown as the wallpaper itself unless a test marks it a preview.
 */
package com.valroto.xmenlivewallpaper;

import android.service.wallpaper.WallpaperService;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(WallpaperService.Engine.class)
public class ShadowWallpaperEngine {

	private boolean mPreview;

	@Implementation
	protected boolean isPreview() {
		return mPreview;
	}

	public void setPreview(boolean preview) {
		mPreview = preview;
	}
}
