/*
 * Exercises XMenAppActivity under Robolectric. It checks what the activity prints on standard
 * output, read here as the native side's messages, and the intents it builds for setting a live
 * wallpaper and for sharing. It also covers setting an image file as wallpaper, orientation,
 * ringtone playback and scanning, and the broadcast receiver's lifetime. Screen-view tracking, key
 * handling, and a view walk that lets web views play media without a gesture are tested too. Each
 * test captures System.out before it runs and restores it afterwards.
 */
package com.valroto.xmenlivewallpaper;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class XMenAppActivityTest {

	/**
	 * Collects everything printed during one test; nativeSide() searches it whole, so a line
	 * printed by an earlier step still matches later.
	 */
	private final ByteArrayOutputStream mNativeSide = new ByteArrayOutputStream();
	private PrintStream mStdout;

	@Before
	public void captureNativeSide() {
		mStdout = System.out;
		// Autoflush is on, so each println is already in the buffer when it is read.
		System.setOut(new PrintStream(mNativeSide, true));
	}

	@After
	public void restoreStdout() {
		// Puts the real standard output back, so printing after this test no longer goes into this
		// test's buffer.
		System.setOut(mStdout);
	}

	private String nativeSide() {
		return mNativeSide.toString();
	}

	static XMenAppActivity start(Intent intent) {
		// setup() takes the activity through create, start and resume, so it is ready for calls
		// and input.
		return Robolectric.buildActivity(XMenAppActivity.class, intent).setup().get();
	}

	static XMenAppActivity start() {
		return start(new Intent(RuntimeEnvironment.getApplication(), XMenAppActivity.class));
	}

	@Test
	public void startHandsTheNotificationToTheNativeSide() {
		XMenAppActivity activity = start();
		assertEquals(AudioManager.STREAM_MUSIC, activity.getVolumeControlStream());
		// Checked before the second start, since both starts write into the same buffer.
		assertFalse(nativeSide().contains("receivedNotificationAtStartup"));

		start(new Intent(RuntimeEnvironment.getApplication(), XMenAppActivity.class)
				.putExtra("NotificationMessage", "{\"alert\":\"hi\"}"));
		assertTrue(nativeSide().contains("receivedNotificationAtStartup: {\"alert\":\"hi\"}"));
	}

	@Test
	public void setWallpaperIntentEnablesAndNamesTheWallpaper() {
		PackageManager pm = start().getPackageManager();
		// Each index 1 to 5 must give a change-live-wallpaper intent naming WallpaperN and leave
		// that component enabled; 0 and 6, just outside the range, must give null and a toast.
		for (int i = 1; i <= 5; i++) {
			Intent intent = XMenAppActivity.getSetWallpaperIntent(i);
			ComponentName wallpaper = new ComponentName("com.valroto.xmenlivewallpaper",
					"com.valroto.xmenlivewallpaper.Wallpaper" + i);
			assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, intent.getAction());
			assertEquals(wallpaper, intent.getParcelableExtra(
					WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
			assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
					pm.getComponentEnabledSetting(wallpaper));
		}
		for (int i : new int[] { 0, 6 }) {
			// Toasts are reset on each pass so the latest toast is the one from this call; idling
			// runs whatever is queued on the main looper before it is read.
			ShadowToast.reset();
			assertNull(XMenAppActivity.getSetWallpaperIntent(i));
			shadowOf(getMainLooper()).idle();
			assertEquals("Please update the app to install exciting Wallpapers",
					ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void imageFileBecomesTheWallpaper() throws Exception {
		XMenAppActivity activity = start();
		File image = new File(activity.getCacheDir(), "image.png");
		try (FileOutputStream out = new FileOutputStream(image)) {
			// A blank 30x20 PNG: only its size is compared, taken from the system wallpaper bitmap
			// held by the shadow WallpaperManager.
			Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888)
					.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		activity.setImageAsWallpaper(image.getPath());
		shadowOf(getMainLooper()).idle();
		Bitmap wallpaper = shadowOf(WallpaperManager.getInstance(activity))
				.getBitmap(WallpaperManager.FLAG_SYSTEM);
		assertEquals(30, wallpaper.getWidth());
		assertEquals(20, wallpaper.getHeight());
		assertEquals("Wallpaper Set", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareLinkIntentIsAChooserOverPlainText() {
		Intent chooser = XMenAppActivity.getShareLinkIntent("Share it", "Subject", "Text");
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals("Share it", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals("Subject", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Text", send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void orientationIsForcedAndReleased() {
		XMenAppActivity activity = start();
		activity.forceLandscape();
		// forceLandscape is expected to request SCREEN_ORIENTATION_SENSOR, and
		// disableForceLandscape SCREEN_ORIENTATION_SENSOR_PORTRAIT.
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR, activity.getRequestedOrientation());
		activity.disableForceLandscape();
		assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT,
				activity.getRequestedOrientation());
	}

	@Test
	public void ringtonesPlayStopAndReportTheirEnd() throws Exception {
		// The device's decoder: every source is a sound of 200 ms.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(200, 0));
		XMenAppActivity activity = start();
		// The player is read by field name, so renaming ringtonePlayer breaks this test.
		MediaPlayer player = ReflectionHelpers.getField(activity, "ringtonePlayer");
		File tone = new File(activity.getCacheDir(), "tone.wav");
		// An empty file is enough: the media info provider, not the file's content, sets the 200
		// ms duration.
		new FileOutputStream(tone).close();

		activity.playRingtone(tone.getPath());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		activity.stopRingtone();
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());
		// An explicit stop must not report the end to the native side.
		assertFalse(nativeSide().contains("onRingtonePlayerStopped"));

		activity.playRingtone("assets:/ringtone.wav");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// 300 ms passes the 200 ms duration, so playback completes and its end is printed.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(300));
		assertTrue(nativeSide().contains("onRingtonePlayerStopped"));

		activity.setDefaultRingtone(tone.getPath(), "Tone");
		// The scanner shadow's @Resetter clears its paths between tests, so the list holds only
		// this call's path.
		assertEquals(Arrays.asList(tone.getPath()), ShadowMediaScanner.getPaths());
		// Plays the scanner's part; the toast is read only after the scan has been reported and
		// the looper has idled.
		ShadowMediaScanner.completeScans();
		shadowOf(getMainLooper()).idle();
		assertEquals("Go to settings to set as a ringtone or an alert",
				ShadowToast.getTextOfLatestToast());
		// Exactly one toast has been shown in this test, so setting the ringtone shows its message
		// once.
		assertEquals(1, ShadowToast.shownToastCount());
	}

	@Test
	public void theNotificationReceiverListensOnlyWhileResumed() {
		ActivityController<XMenAppActivity> controller = Robolectric.buildActivity(
				XMenAppActivity.class).setup();
		Intent message = new Intent("xmenapp.notificationReceiver");
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		// One receiver for the action while resumed, none after pause, and one again after resume.
		assertEquals(1, app.getReceiversForIntent(message).size());
		controller.pause();
		assertEquals(0, app.getReceiversForIntent(message).size());
		controller.resume();
		assertEquals(1, app.getReceiversForIntent(message).size());
	}

	@Test
	public void gaTrackSendsAScreenViewThroughOneTracker() {
		XMenAppActivity activity = start();
		activity.gaTrack("Home", "wallpapers");
		assertSame(activity.getDefaultTracker(), activity.getDefaultTracker());
		// The first GoogleAnalytics log entry is the hit; the second argument of gaTrack appears
		// in it as the language field.
		String hit = ShadowLog.getLogsForTag("GoogleAnalytics").get(0).msg;
		assertTrue(hit, hit.contains("hitType=screenview"));
		assertTrue(hit, hit.contains("screenName=Home"));
		assertTrue(hit, hit.contains("language=wallpapers"));
	}

	@Test
	public void backGoesToTheNativeSideAndVolumeKeysToTheSystem() {
		XMenAppActivity activity = start();
		// Back is consumed and printed as backButtonPressed; the volume keys return false so the
		// system handles them.
		assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertTrue(nativeSide().contains("backButtonPressed"));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
		assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN,
				new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN)));
	}

	@Test
	public void debugViewIdsFindsTheRootAndLetsWebViewsPlayMedia() {
		XMenAppActivity activity = start();
		// Builds a root holding the first web view and a column with another web view and the
		// leaf, so the first web view sits on a branch apart from the leaf.
		FrameLayout root = new FrameLayout(activity);
		LinearLayout column = new LinearLayout(activity);
		WebView first = new WebView(activity);
		WebView web = new WebView(activity);
		View leaf = new View(activity);
		column.addView(web);
		column.addView(leaf);
		root.addView(first);
		root.addView(column);
		activity.setContentView(root);
		assertTrue(first.getSettings().getMediaPlaybackRequiresUserGesture());
		assertTrue(web.getSettings().getMediaPlaybackRequiresUserGesture());

		// Starting from the leaf, debugViewIds returns the decor view. After idling, neither web
		// view needs a user gesture for media, including the one off the leaf's branch, so the
		// walk covers the whole tree from the top.
		assertSame(activity.getWindow().getDecorView(), activity.debugViewIds(leaf, "views"));
		shadowOf(getMainLooper()).idle();
		assertFalse(first.getSettings().getMediaPlaybackRequiresUserGesture());
		assertFalse(web.getSettings().getMediaPlaybackRequiresUserGesture());
	}
}
