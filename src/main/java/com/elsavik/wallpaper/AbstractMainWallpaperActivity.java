/*
 * Base activity whose view handlers set this app's live wallpaper, open its settings, open a link
 * or share text. Setting the wallpaper and opening settings both first try to hand off to an
 * external player app found by the play-wallpaper service action. They fall back to the system
 * live-wallpaper screens or the local WallpaperSettings activity only when that hand-off does not
 * start. Subclasses supply the wallpaper service class and the provider authority that is passed
 * to the player.
 */
package com.elsavik.wallpaper;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.elsavik.wallpaper.provider.WallpaperProvider;
import com.elsavik.wallpaper.provider.WallpaperSettings;

public abstract class AbstractMainWallpaperActivity extends Activity {

 	private static final String LOG_TAG = AbstractMainWallpaperActivity.class.getSimpleName();
    
    @Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	@Override
	protected void onStart() {
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	public void doSetWallpaper(View v) {
		// When the player hand-off succeeds, this activity is already finishing, so the local
		// wallpaper intent is skipped.
		boolean doStartViaWallpaperPlayer = doStartViaWallpaperPlayer(v);
		try {
			if( !doStartViaWallpaperPlayer ) {
				final Intent intent = new Intent();

				// From API 16 the change-live-wallpaper action, with the component extra set,
				// preselects this wallpaper. Older versions can only open the generic chooser, so
				// a toast tells the user what to pick.
				if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN ) {
					quickSetWallpaper(intent);
				}
				else {
					intent.setAction(WallpaperManager.ACTION_LIVE_WALLPAPER_CHOOSER);
					Toast.makeText(this, R.string.set_wallpaper_toast, Toast.LENGTH_LONG).show();
				}
				startActivity(intent);
			}
		} catch (Exception e) {
			Toast.makeText(this, R.string.fail_wallpaper_toast, Toast.LENGTH_LONG).show();
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	private void quickSetWallpaper(final Intent intent) {
		intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
		intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(this, getWallpaperClass()));
		// The hint toast is skipped when this string resource is empty.
		String auto = getString(R.string.set_wallpaper_toast_auto);
		if( !auto.equalsIgnoreCase("") )
			Toast.makeText(this, auto, Toast.LENGTH_LONG).show();
	}

	protected abstract Class<? extends SceneLiveWallpaper> getWallpaperClass();
	
	protected abstract String getWallpaperProviderAuth();
	
	public boolean doStartViaWallpaperPlayer(View v) {
		boolean started = false;
		final Intent wallpaperIntent = new Intent(WallpaperProvider.ACTION_PLAY_WALLPAPER);
		// resolveService returns null when no installed service handles the action, and then
		// started stays false so callers fall back.
		ResolveInfo service = getPackageManager().resolveService(wallpaperIntent, 0);
		if (service != null) {
			try {
				// Redirect to TMF.
				Intent tmfPlayerIntent = new Intent(WallpaperProvider.ACTION_SETUP_WALLPAPER);
				tmfPlayerIntent.putExtra(WallpaperProvider.EXTRA_AUTHORITY, getWallpaperProviderAuth());

				startActivity(tmfPlayerIntent);
				// Finishes only after startActivity returns without throwing, so a failed launch
				// leaves this screen open.
				finish();
				started = true;
			} catch (Exception e) {
				// The failure is only logged; the false result makes the caller use its fallback.
				Log.e(LOG_TAG, "Failed to start TMF setup", e);
			}
		}
		return started;
	}

	public void doSettings(View v) {
		// When the player hand-off starts, its setup screen takes the place of the local settings
		// activity.
		if( !doStartViaWallpaperPlayer(v) ) {
			Intent intent = new Intent();
			intent.setClassName(this, WallpaperSettings.class.getName());

			startActivity(intent);
		}
	}
	
	/**
	 * url_resource is a string resource id holding the address; an address no app can view makes
	 * startActivity throw.
	 */
	protected void doGotoURL(View v, int url_resource) {
		String url = getString(url_resource);
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setData(Uri.parse(url));

		startActivity(i);
	}

	public void doShare(View view) {
		String title = getString(R.string.share_title);
		String sub = getString(R.string.share_subject);
		String text = getString(R.string.share_text);
		String share_url = getString(R.string.share_url);
		
		startShareIntent(title, sub, text, share_url);
	}
	
	protected void startShareIntent( String title, String sub, String text, String share_url ) {
		Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		// The text and link are joined with one space into the shared message, and the chooser is
		// titled with the given title.
		String message = text + " " + share_url;
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sub);
		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
		startActivity(Intent.createChooser(shareIntent, title));
	}
}
