/*
 * Settings screen built from a base preference XML plus each remote scene's own preference
 * resource, all read from the cached wallpaper description. While it is in the foreground, every
 * preference change hands all current values to each scene and then rewrites the cached XML from
 * the updated description. If that file cannot be found, only the base preferences appear.
 */
package com.elsavik.wallpaper.provider;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.util.Log;

import com.elsavik.wallpaper.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.List;
import java.util.Map;

public class WallpaperSettings extends PreferenceActivity 
							   implements SharedPreferences.OnSharedPreferenceChangeListener {
	
	private static final String LOG_TAG = WallpaperSettings.class.getSimpleName();
	private WallpaperDesc mDescription;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		addPreferencesFromResource(R.xml.wallpaper_settings);
		
		try {
			
			File cachedir = getWallCacheDir();
			File wpd = new File(cachedir, WallpaperProvider.WALLPAPER_DESC);
			// Expects WallpaperProvider to have cached the XML already.
			mDescription = WallpaperXMLParser.parseWallpapers(new FileInputStream(wpd), true);
			// An XML that fails to parse, or names no playable scenes, adds no scene preferences.
			List<RemoteScene> scenes = mDescription != null ? mDescription.getRemoteScenes() : null;
			if (scenes != null) {
				for (RemoteScene remoteScene : scenes) {
					int prefs = remoteScene.getPreferencesResource();
					// A resource id of zero or below means the scene has no settings.
					if (prefs > 0) {
						addPreferencesFromResource(prefs);
					}
				}
			}
			
		} catch (FileNotFoundException e) {
			Log.e(LOG_TAG, "Failed to read wallpaper settings", e);
		}

	}

	private File getWallCacheDir() {
		
		File cachedir = getExternalFilesDir(null);
		if (!cachedir.exists()) {
			cachedir.mkdirs();
		}	
		
		return cachedir;
		
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registers the listener when the preference Activity is in the foreground
		getPreferenceScreen().getSharedPreferences()
							 .registerOnSharedPreferenceChangeListener(this);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Unregisters the listener when the application is paused
		getPreferenceScreen().getSharedPreferences()
							 .unregisterOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		
		try {
			
			File cachedir = getWallCacheDir();
			File wpd = new File(cachedir, WallpaperProvider.WALLPAPER_DESC);
			// If onCreate could not read the description, this dereference throws and the catch
			// below logs it.
			List<RemoteScene> scenes = mDescription.getRemoteScenes();
			Map<String, ?> vals = sharedPreferences.getAll();
			for (RemoteScene remoteScene : scenes) {
				remoteScene.onSettingsChange(vals);
			}
			// The whole XML is rewritten after each single changed key.
			WallpaperXMLParser.writeXml(wpd, mDescription);
			
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to write wallpaper settings", e);
		}
		
	}
	
}
