/*
 * Drives the WallpaperSettings preference activity against the provider's cached XML. A changed
 * list preference must be written into the cached scene, reach a shown wallpaper once it is hidden
 * and shown again, and survive a provider restart at the same version. An XML scene with no name
 * or images must be written back without gaining them. XML that gives no scenes must open only the
 * base settings, and the wallpaper must then draw black.
 */
package com.elsavik.wallpaper.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.graphics.Color;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;
import android.service.wallpaper.WallpaperService.Engine;

import com.elsavik.wallpaper.scenes.Transition;
import com.valroto.xmenlivewallpaper.WallpaperHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class WallpaperSettingsTest {

	@Test
	public void changesGoIntoTheCachedXmlAndTheWallpaperAtItsNextShow() throws Exception {
		WallpaperFiles.redAndGreen();
		// The engine is shown before the settings change, so the later check proves the new value
		// is picked up at the next show and not at creation.
		Engine engine = WallpaperHost.show(WallpaperFiles.Wallpaper.class, 100, 100);
		PreferenceScreen screen = Robolectric.buildActivity(WallpaperSettings.class).setup().get()
				.getPreferenceScreen();
		assertNotNull(screen.findPreference("scene"));
		((ListPreference) screen.findPreference(Transition.PROP_TRANSISTION_TIME)).setValue("5000");
		((ListPreference) screen.findPreference(Transition.PROP_PLAY_ORDER)).setValue("random");

		Bundle written = WallpaperFiles.cachedScene();
		assertEquals(5000, written.getInt(Transition.PROP_TRANSISTION_TIME));
		assertEquals("random", written.getString(Transition.PROP_PLAY_ORDER));

		WallpaperHost.restart(engine);
		// The player, its current scene and the scene's time are read by field name, so renaming
		// mPlayer, mCurrentScene or mTransistionTime breaks this test.
		Object player = ReflectionHelpers.getField(engine, "mPlayer");
		Transition scene = ReflectionHelpers.getField(player, "mCurrentScene");
		assertEquals(5000, (int) ReflectionHelpers.getField(scene, "mTransistionTime"));

		// The change outlives a restart of the provider at the same version.
		WallpaperFiles.startProvider(1);
		assertEquals(5000, WallpaperFiles.cachedScene().getInt(Transition.PROP_TRANSISTION_TIME));
	}

	@Test
	public void aSceneWithNoNameOrImagesIsWrittenBackWhole() throws Exception {
		WallpaperFiles.startProvider(1);
		WallpaperFiles.write("<scenes title=\"Colours\" description=\"Solid colours\""
				+ " has_settings=\"true\" min_version=\"1\"><Transition scene_num=\"1\""
				+ " transistion_time=\"300\" play_order=\"ordered\"/></scenes>", new String[0],
				new int[0]);
		PreferenceScreen screen = Robolectric.buildActivity(WallpaperSettings.class).setup().get()
				.getPreferenceScreen();
		((ListPreference) screen.findPreference(Transition.PROP_TRANSISTION_TIME)).setValue("5000");
		Bundle written = WallpaperFiles.cachedScene();
		assertEquals(5000, written.getInt(Transition.PROP_TRANSISTION_TIME));
		assertNull(written.getString("name"));
		assertNull(written.getParcelableArrayList(Transition.PROP_IMAGES));
	}

	@Test
	public void anXmlWithNoScenesOpensTheBaseSettingsAndShowsNoScene() throws Exception {
		WallpaperFiles.startProvider(1);
		// Both a string that is not XML at all and a well-formed XML built with an empty first
		// argument are expected to give no scenes.
		for (String xml : new String[] { "not xml", WallpaperFiles.xml("", "ordered", "a") }) {
			WallpaperFiles.write(xml, new String[0], new int[0]);
			PreferenceScreen screen = Robolectric.buildActivity(WallpaperSettings.class).setup()
					.get().getPreferenceScreen();
			assertNotNull(screen.findPreference("scene"));
			assertNull(screen.findPreference(Transition.PROP_TRANSISTION_TIME));
			Engine engine = WallpaperHost.show(WallpaperFiles.Wallpaper.class, 100, 100);
			// nextFrame waits up to 1000 one-millisecond steps for a fresh post, and the centre of
			// the 100x100 frame must be plain black.
			assertEquals(Color.BLACK, WallpaperHost.nextFrame(engine).getPixel(50, 50));
		}
	}
}
