/*
 * Checks the main screen's handlers under Robolectric: MainActivity subclasses the abstract
 * screen, each test calls a handler directly with a null view, and next() reads the intent that
 * handler launched from the activity's shadow. The two set-wallpaper tests differ in one way:
 * whether a service answering the play-wallpaper action is registered in the shadow package
 * manager before the call. Without one, the flow goes to the system live-wallpaper picker and the
 * local settings screen. With one, it goes to the player's setup screen and the activity finishes.
 * The share test unwraps the chooser to check the inner send intent's type, subject and text.
 */
package com.elsavik.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;

import com.elsavik.wallpaper.provider.WallpaperProvider;
import com.elsavik.wallpaper.provider.WallpaperSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AbstractMainWallpaperActivityTest {

	/**
	 * Authority the test screen reports; the player test expects it back as the setup intent's
	 * authority extra.
	 */
	private static final String AUTHORITY = "com.valroto.xmenlivewallpaper.test.provider";

	/** A wallpaper app's main screen. */
	public static class MainActivity extends AbstractMainWallpaperActivity {
		@Override
		protected Class<? extends SceneLiveWallpaper> getWallpaperClass() {
			// The preview intent in the first test must name this wallpaper class as its
			// component.
			return SceneLiveWallpaperTest.TwoSceneWallpaper.class;
		}

		@Override
		protected String getWallpaperProviderAuth() {
			return AUTHORITY;
		}
	}

	/**
	 * setup() takes the activity through create, start and resume, so handlers run on a live
	 * screen.
	 */
	private static MainActivity start() {
		return Robolectric.buildActivity(MainActivity.class).setup().get();
	}

	/**
	 * Each call takes the next intent from the shadow's queue, so successive calls see launches in
	 * the order they were made.
	 */
	private static Intent next(MainActivity activity) {
		return shadowOf(activity).getNextStartedActivity();
	}

	/**
	 * Must run after start and before the handler call, because it registers on that activity's
	 * package manager; without it the screen takes the no-player path.
	 */
	private static void installPlayer(MainActivity activity) {
		ResolveInfo player = new ResolveInfo();
		player.serviceInfo = new ServiceInfo();
		player.serviceInfo.packageName = "com.example.player";
		player.serviceInfo.name = "com.example.player.PlayerService";
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
				new Intent(WallpaperProvider.ACTION_PLAY_WALLPAPER), player);
	}

	@Test
	public void withoutAPlayerTheSystemPreviewAndLocalSettingsOpen() {
		MainActivity activity = start();
		// Passes a null view because the handler is invoked directly rather than through a real
		// click.
		activity.doSetWallpaper(null);
		Intent preview = next(activity);
		assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, preview.getAction());
		assertEquals(new ComponentName(activity, SceneLiveWallpaperTest.TwoSceneWallpaper.class),
				preview.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
		assertEquals(activity.getString(R.string.set_wallpaper_toast_auto),
				ShadowToast.getTextOfLatestToast());

		activity.doSettings(null);
		assertEquals(WallpaperSettings.class.getName(), next(activity).getComponent().getClassName());
		// Without a player the screen stays open, unlike the player case, where it finishes.
		assertFalse(activity.isFinishing());
	}

	@Test
	public void withAPlayerItsSetupOpensAndTheScreenFinishes() {
		MainActivity activity = start();
		installPlayer(activity);
		activity.doSetWallpaper(null);
		Intent setup = next(activity);
		assertEquals(WallpaperProvider.ACTION_SETUP_WALLPAPER, setup.getAction());
		assertEquals(AUTHORITY, setup.getStringExtra(WallpaperProvider.EXTRA_AUTHORITY));
		assertTrue(activity.isFinishing());

		// A fresh activity is needed for the settings check because the first one is already
		// finishing.
		MainActivity settings = start();
		installPlayer(settings);
		settings.doSettings(null);
		assertEquals(WallpaperProvider.ACTION_SETUP_WALLPAPER, next(settings).getAction());
	}

	@Test
	public void shareAndUrl() {
		MainActivity activity = start();
		activity.doShare(null);
		Intent chooser = next(activity);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(activity.getString(R.string.share_title),
				chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/plain", send.getType());
		assertEquals(activity.getString(R.string.share_subject),
				send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.share_text) + " "
				+ activity.getString(R.string.share_url), send.getStringExtra(Intent.EXTRA_TEXT));

		// The resource id chooses the URL; reusing the share URL lets the view intent's data be
		// compared to a known string.
		activity.doGotoURL(null, R.string.share_url);
		Intent view = next(activity);
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(activity.getString(R.string.share_url), view.getDataString());
	}
}
