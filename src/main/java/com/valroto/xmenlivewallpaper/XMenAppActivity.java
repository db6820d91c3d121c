/*
 * Hosts a Qt-based app and gives the native side Java helpers: live-wallpaper and share intents,
 * setting a still image as wallpaper, ringtone playback and media registration, orientation
 * switching and analytics screen hits. Push notifications arrive in two ways. One is an extra on
 * the launch intent, read in onCreate; the other is a broadcast received while the activity is
 * between onResume and onPause. Both are forwarded to native methods. The static mActivity is set
 * in onCreate, so the static getSetWallpaperIntent relies on an instance having been created. One
 * MediaPlayer is created in onCreate, reused by every playRingtone call and released in onDestroy.
 */
package com.valroto.xmenlivewallpaper;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaScannerConnection;
import android.media.MediaScannerConnection.OnScanCompletedListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;

import org.qtproject.qt5.android.bindings.QtActivity;

public class XMenAppActivity extends QtActivity implements OnCompletionListener {

	private WebView innerWebView;
	private MediaPlayer ringtonePlayer;
	private Tracker gaTracker;

	private static XMenAppActivity mActivity;
	/**
	 * Registered only while resumed, on this activity, so the context handed to onReceive is cast
	 * to it; the message extra is forwarded to native code.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String message = intent.getStringExtra("message");
			((XMenAppActivity) context).receivedNotification(message);
		}
	};

	/**
	 * For indexes 1 to 5 this returns an intent opening the live-wallpaper picker on the class
	 * Wallpaper plus the index (for example, 3 gives Wallpaper3), after enabling that component.
	 * Any other index shows a toast and returns null, so callers must check for null.
	 */
	public static Intent getSetWallpaperIntent(int wallpaperIndex) {
		Intent intent = null;
		if (wallpaperIndex >= 1 && wallpaperIndex <= 5) {
			Log.i("xmenapp", "CREATING LIVE WALLPAPER INTENT");
			intent = new Intent();
			intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
			String classNameFormat = "com.valroto.xmenlivewallpaper.Wallpaper%d";
			String className = String.format(classNameFormat, wallpaperIndex);
			Log.i("xmenapp", String.format("CLASS LIVE WALLPAPER %s",
					className));
			// DONT_KILL_APP keeps the process, and with it the running activity, alive while the
			// component state changes.
			PackageManager pm = mActivity.getPackageManager();
			pm.setComponentEnabledSetting(new ComponentName(
					"com.valroto.xmenlivewallpaper", className),
					PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					PackageManager.DONT_KILL_APP);
			intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT,
					new ComponentName("com.valroto.xmenlivewallpaper", className));
		} else {
			// The toast is posted to the UI thread so it shows whatever thread calls this static
			// method.
			mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                	Toast.makeText(mActivity, "Please update the app to install exciting Wallpapers", Toast.LENGTH_LONG).show();
                }
            });
		}
		return intent;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Static reference used by getSetWallpaperIntent; it always points to the most recently
		// created instance.
		mActivity = this;

		// Always be in control of your media.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// This is being used for ringtones with media player.
		ringtonePlayer = new MediaPlayer();
		// The end of playback reaches native code through onCompletion.
		ringtonePlayer.setOnCompletionListener(this);

		// Check if notification key are passed to the activity and pass them to
		// receivedNotificationAtStartup
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// getExtras returns null when the activity is launched with no extras at all.
		if (extras != null) {
			if (extras.containsKey("NotificationMessage")) {
				String msg = extras.getString("NotificationMessage");
				receivedNotificationAtStartup(msg);
			}
		}
	}
	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume and unregistered on every pause.
		IntentFilter notificationFilter = new IntentFilter(
				"xmenapp.notificationReceiver");
		// On Android 13 and later, runtime receivers must declare export status; not exported
		// still accepts the package-targeted broadcast sent by the GCM service.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			registerReceiver(mMessageReceiver, notificationFilter,
					Context.RECEIVER_NOT_EXPORTED);
		} else {
			registerReceiver(mMessageReceiver, notificationFilter);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Must stay paired with the registration in onResume, because unregistering a receiver
		// that is not registered throws.
		unregisterReceiver(mMessageReceiver);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Undoes the volume stream choice made in onCreate.
		this.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
		ringtonePlayer.release();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Check for volume control keys
		if (keyCode == KeyEvent.KEYCODE_VOLUME_UP
				|| keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_MUTE) {
			// Returning false leaves volume keys to the system, which adjusts the music stream
			// chosen in onCreate.
			return false;
		}

		// The back key is consumed and handed to native code, so the default finishing of the
		// activity does not happen.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			backButtonPressed();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Creates a single tracker lazily; the synchronization stops two concurrent first calls from
	 * creating two trackers. Hits are dispatched every 60 seconds.
	 */
	synchronized public Tracker getDefaultTracker() {
		if (gaTracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics
					.getInstance(getApplication());
			analytics.setLocalDispatchPeriod(60);
			gaTracker = analytics.newTracker("UA-00000000-0");
		}
		return gaTracker;
	}

	/**
	 * Sends one screen-view hit, with the category value carried in the tracker's language field.
	 */
	public void gaTrack(final String screenName, final String category) {
		gaTracker = getDefaultTracker();
		gaTracker.setScreenName(screenName);
		gaTracker.setLanguage(category);
		gaTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	/**
	 * Decodes the file at full size and sets it as the system wallpaper. The toast appears only if
	 * setBitmap returns; any exception is only logged.
	 */
	public void setImageAsWallpaper(final String imagePath) {
		try {
			BitmapFactory.Options bmOptions = new BitmapFactory.Options();
			Bitmap bitmap = BitmapFactory.decodeFile(imagePath, bmOptions);

			final WallpaperManager myWallpaperManager = WallpaperManager
					.getInstance(getApplicationContext());

			myWallpaperManager.setBitmap(bitmap);
			
			this.runOnUiThread(new Runnable() {
                public void run() {
                	Toast.makeText(XMenAppActivity.this,"Wallpaper Set", Toast.LENGTH_SHORT).show();
                }
            });
			

		} catch (Exception e) {

			Log.e("xmenapp", "catch exception" + e.getMessage());

		}
	}

	/**
	 * Wraps a plain-text send in a chooser with the given title; the clear-when-reset flag removes
	 * the chosen activity from the task when the task is reset.
	 */
	public static Intent getShareLinkIntent(String title, String subject,
			String text) {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
		intent.putExtra(Intent.EXTRA_SUBJECT, subject);
		intent.putExtra(Intent.EXTRA_TEXT, text);

		return Intent.createChooser(intent, title);
	}

	/**
	 * SENSOR allows every sensor-driven orientation, while disableForceLandscape restricts
	 * rotation to the portrait orientations.
	 */
	public void forceLandscape() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	public void disableForceLandscape() {
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
	}

	// Ringtone related methods
	public void setDefaultRingtone(String mediaPath, String nameToShow) {
		// Only the media path is a file to scan; its completed scan shows the toast.
		String[] audioFiles = { mediaPath };
		// Scanning adds the file to the media store so system settings can list it. The callback
		// may run off the UI thread, so the toast is posted to it.
		MediaScannerConnection.scanFile(this.getApplicationContext(),
				audioFiles, null, new OnScanCompletedListener() {
					@Override
					public void onScanCompleted(String path, Uri uri) {
						Log.v("xmenapp", "file " + path
								+ " was scanned seccessfully: " + uri);	
						
						XMenAppActivity.this.runOnUiThread(new Runnable() {
			                @Override
			                public void run() {
			                    Toast.makeText(XMenAppActivity.this, "Go to settings to set as a ringtone or an alert", Toast.LENGTH_LONG).show();
			                }
			            });
					}
				});
	}

	/**
	 * reset returns the shared player to idle so setDataSource works whether or not it was
	 * playing. A path starting with "assets:/" has those 8 characters stripped and is read from
	 * the APK assets, so "assets:/a/b.mp3" becomes "a/b.mp3"; any other path is opened as a file.
	 */
	public void playRingtone(String ringtoneAudioPath) {
		try {
			ringtonePlayer.reset();
			if (ringtoneAudioPath.startsWith("assets:/")) {
				String mediaPath = ringtoneAudioPath.substring(8);
				AssetFileDescriptor afd = getAssets().openFd(mediaPath);
				try {
					ringtonePlayer.setDataSource(afd.getFileDescriptor(),
							afd.getStartOffset(), afd.getLength());
				} finally {
					// The player no longer needs the caller's descriptor once setDataSource
					// returns, so closing it here does not stop playback.
					afd.close();
				}
			} else {
				File ringtoneFile = new File(ringtoneAudioPath);
				FileInputStream fis = new FileInputStream(ringtoneFile);
				try {
					ringtonePlayer.setDataSource(fis.getFD());
				} finally {
					fis.close();
				}
			}
			// prepare blocks until the source is ready; a failure anywhere above is logged and
			// nothing plays.
			ringtonePlayer.prepare();
			ringtonePlayer.start();
		} catch (Exception e) {
			Log.e("xmenapp", "catch exception" + e.getMessage());
		}
	}

	public void stopRingtone() {
		// stop does not trigger onCompletion, so native code is told only when playback reaches
		// its end.
		ringtonePlayer.stop();
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// Call native method to notify a change in ringtone player state.
		onRingtonePlayerStopped();
	}

	/**
	 * These four methods are implemented natively through JNI and run on the calling thread.
	 */
	public native void backButtonPressed();

	public native void onRingtonePlayerStopped();

	public native void receivedNotification(String message);

	public native void receivedNotificationAtStartup(String message);

	// Helper methods used for debugging view and trying out to disable the user
	// gesture
	public View debugViewIds(View view, String tag) {
		Log.v(tag, "traversing: " + view.getClass().getSimpleName() + ", "
				+ "id: " + view.getId());
		if (view.getParent() != null && view.getParent() instanceof ViewGroup) {
			return debugViewIds((View) view.getParent(), tag);
		} else {
			debugChildViewIds(view, tag, 0);
			return view;
		}
	}

	/**
	 * Logs the tree depth-first with each level indented one more space. Every WebView found is
	 * set to play media without a user gesture, posted to its own queue, and innerWebView keeps
	 * the last one found.
	 */
	private void debugChildViewIds(View view, String tag, int tab) {
		if (view instanceof ViewGroup) {
			ViewGroup viewGroup = (ViewGroup) view;
			for (int i = 0; i < viewGroup.getChildCount(); i++) {
				View child = viewGroup.getChildAt(i);
				Log.v(tag, padString("view: " + child.getClass().getSimpleName()
						+ "(" + child.getId() + ")", tab));

				if (child instanceof WebView) {
					innerWebView = (WebView) child;
					innerWebView.post(new Runnable() {
						@Override
						public void run() {
							((WebView) child).getSettings()
									.setMediaPlaybackRequiresUserGesture(false);
							Log.v("VIDEO-DEBUG",
									"WebView set gesture require to false");
						}
					});
				}

				debugChildViewIds(child, tag, tab + 1);
			}
		}
	}

	/**
	 * Prefixes leng spaces, so ("ab", 2) gives "  ab"; zero or a negative length returns str
	 * unchanged.
	 */
	private String padString(String str, int leng) {
		if (leng > 0) {
			StringBuilder sb = new StringBuilder(str.length() + leng);
			for (int i = 0; i < leng; i++) {
				sb.append(' ');
			}
			sb.append(str);
			str = sb.toString();
		}
		return str;
	}

}
