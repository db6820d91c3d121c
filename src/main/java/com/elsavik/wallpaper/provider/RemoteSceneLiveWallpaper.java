/*
 * Live wallpaper whose scenes come from the description XML cached by WallpaperProvider.
 * setupScenes opens that cached file, parses it, and for each remote scene records its class and
 * bundle under consecutive keys, giving each the provider authority passed to the constructor.
 * Each engine the service creates registers the service on the default shared preferences, and
 * every preference change calls markSetupChanged(true).
 */
package com.elsavik.wallpaper.provider;

import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.elsavik.wallpaper.R;
import com.elsavik.wallpaper.SceneLiveWallpaper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public abstract class RemoteSceneLiveWallpaper extends SceneLiveWallpaper 
									           implements SharedPreferences.OnSharedPreferenceChangeListener {

	private static final String LOG_TAG 
		= RemoteSceneLiveWallpaper.class.getSimpleName();
	
	private String mProvider;
	
	protected RemoteSceneLiveWallpaper(String provider, int bgColor, int fadeColor) {
		super(bgColor, fadeColor);
		mProvider = provider;
	}

	@Override
	public WallpaperService.Engine onCreateEngine() {
		// The parent builds the engine; this override only adds the preference listener.
		WallpaperService.Engine engine = super.onCreateEngine();
		
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        // This runs once for each engine created.
        prefs.registerOnSharedPreferenceChangeListener(this);
		
		return engine;
	}
	
	@Override
	protected void setupScenes() {
		
        try {
            // Copies the assets into the cache when the XML is not there yet. Returns null when
            // there is no external storage or the copy left no XML.
            ParcelFileDescriptor pfd = WallpaperProvider.setupAssets(getBaseContext());
	        if (pfd != null) {
		        InputStream in = new FileInputStream(pfd.getFileDescriptor());
	
		        Log.d(LOG_TAG, "Reading XML locally");
		        WallpaperDesc desc = WallpaperXMLParser.parseWallpapers(in, true);
		        // Only the descriptor is closed here.
		        pfd.close();
			    // An XML that fails to parse gives no description, and so no scenes.
			    List<RemoteScene> scenes = desc != null ? desc.getRemoteScenes() : null;
			    
			    // Fresh maps replace any scenes from an earlier setup, even when parsing gave
			    // none.
			    mScenes  = new SparseArray<>();
			    mBundles = new SparseArray<>();
			    
			    if (scenes != null) {
			    	for (RemoteScene remotescene : scenes) {
			    		
			    		remotescene.setAuthority(mProvider);
			    		// Keys follow list order: three scenes get keys 0, 1 and 2.
			    		int key = mScenes.size();
			    		mScenes.put(key, (Class) remotescene.getClass());
						mBundles.put(key, remotescene.getBundle());
			    	}
			    } else {
			    	Log.d(LOG_TAG, "No scenes setup.");
			    }
	        } else {
	        	Toast.makeText(getBaseContext(), R.string.failed_to_store_images, Toast.LENGTH_LONG)
	        		 .show();
	        }
       
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to open asset descriptor", e);
        }


	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
		// TODO: Patikret ar key is wallpaper preferences
		Log.d(LOG_TAG, "Preferences changed");
		// This runs for every changed key, whatever preference it belongs to.
		markSetupChanged(true);
		
	}

}
