/*
 * Configures the scene-based wallpaper with black for both base colours and a single SceneGeneric
 * entry. Its bundle names the apocalypse background and foreground images that SceneGeneric reads
 * through setBundle.
 */
package com.valroto.xmenlivewallpaper;

import android.graphics.Color;
import android.os.Bundle;
import android.util.SparseArray;

import com.elsavik.wallpaper.Scene;
import com.elsavik.wallpaper.SceneLiveWallpaper;

public class Wallpaper4 extends SceneLiveWallpaper{

	public Wallpaper4() {
		super(Color.BLACK, Color.BLACK);
	}

	@Override
	protected void setupScenes() {
		mScenes = new SparseArray<Class<? extends Scene>>();
		// The scene class and its bundle are both stored under key 1.
		mScenes.put(1, SceneGeneric.class);

		mBundles = new SparseArray<Bundle>();
		Bundle b = new Bundle();
		b.putInt(SceneGeneric.BACKGROUND_RESOURCE_ID, R.drawable.apocalypse_0);
		b.putInt(SceneGeneric.FOREGROUND_RESOURCE_ID, R.drawable.apocalypse_1);
		mBundles.put(1, b);
	}

}
