/*
 * Shows the parallax wallpapers through WallpaperHost and inspects the frames they post. Each
 * frame must contain its background or black fill, its layer colours and the foreground. An
 * accelerometer tilt must shift a layer sideways. The frame loop must keep posting after its
 * surface is remade, stop when hidden, and release its images and sensor listener.
 */
package com.valroto.xmenlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ParallaxWallpaperTest {

	// Placeholder colours: the layers are discs in these colours, the foreground a white bar.
	private static final int[][] LAYERS = { { 230, 50, 50 }, { 50, 200, 60 }, { 60, 90, 240 },
			{ 240, 210, 40 }, { 200, 60, 220 } };

	/**
	 * Shows the wallpaper on a 240x400 surface and lets 30 ms of looper time pass so a frame is
	 * posted, then returns the last posted frame.
	 */
	private static Bitmap shownFrame(Class<? extends Wallpaper3D> wallpaper) {
		Engine engine = WallpaperHost.show(wallpaper, 240, 400);
		WallpaperHost.run(30);
		return WallpaperHost.frame(engine);
	}

	/**
	 * Checks the first layers entries of LAYERS in order, plus the foreground; Pixels.has needs an
	 * exact RGB match, so a single pixel of each colour is enough.
	 */
	private static void assertLayers(Bitmap frame, int layers) {
		for (int i = 0; i < layers; i++) {
			assertTrue("layer " + (i + 1), Pixels.has(frame, LAYERS[i][0], LAYERS[i][1], LAYERS[i][2]));
		}
		assertTrue("foreground", Pixels.has(frame, 250, 250, 250));
	}

	@Test
	public void eachWallpaperDrawsBackgroundOrFillLayersAndForeground() {
		Bitmap frame = shownFrame(Wallpaper1.class);
		assertTrue("background", Pixels.has(frame, 40, 40, 90));
		assertLayers(frame, 5);

		frame = shownFrame(Wallpaper2.class);
		// Wallpaper2 and Wallpaper3 are expected to show a black fill, a first layer in their own
		// colour, and then the first three LAYERS colours.
		assertTrue("fill", Pixels.has(frame, 0, 0, 0));
		assertTrue("first layer", Pixels.has(frame, 90, 40, 20));
		assertLayers(frame, 3);

		frame = shownFrame(Wallpaper3.class);
		assertTrue("fill", Pixels.has(frame, 0, 0, 0));
		assertTrue("first layer", Pixels.has(frame, 70, 20, 20));
		assertLayers(frame, 3);

		frame = shownFrame(Wallpaper5.class);
		assertTrue("background", Pixels.has(frame, 20, 70, 50));
		assertLayers(frame, 3);
	}

	@Test
	public void tiltMovesTheLayers() {
		Engine engine = WallpaperHost.show(Wallpaper1.class, 240, 400);
		// Gravity straight along z is a device lying flat; the second reading leans it along x.
		WallpaperHost.tilt(0f, 0f, 9.8f);
		WallpaperHost.run(30);
		float level = Pixels.centreX(WallpaperHost.frame(engine), 230, 50, 50);
		WallpaperHost.tilt(5f, 0f, 8f);
		WallpaperHost.run(30);
		float tilted = Pixels.centreX(WallpaperHost.frame(engine), 230, 50, 50);
		// With a delta of 2 this passes only when the red layer's mean x moved by more than two
		// pixels between the two tilts.
		assertNotEquals(level, tilted, 2f);
	}

	@Test
	public void aSurfaceMadeAgainKeepsDrawingWhileShownAndDestroyStopsTheSensor() {
		Engine engine = WallpaperHost.show(Wallpaper1.class, 240, 400);
		WallpaperHost.run(30);
		WallpaperHost.remakeSurface(engine, 240, 400);
		// More than two posts in 50 ms after the surface is remade shows the loop restarted; a
		// resize while hidden must then post nothing.
		assertTrue(WallpaperHost.postsIn(engine, 50) > 2);
		WallpaperHost.setVisible(engine, false);
		WallpaperHost.resize(engine, 240, 400);
		assertEquals(0, WallpaperHost.postsIn(engine, 50));

		SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
		assertTrue(shadowOf(sensors).hasListener((SensorEventListener) engine));
		engine.onDestroy();
		assertFalse(shadowOf(sensors).hasListener((SensorEventListener) engine));
	}

	@Test
	public void hiddenWallpaperRecyclesItsImagesAndStopsDrawing() {
		Engine engine = WallpaperHost.show(Wallpaper5.class, 240, 400);
		WallpaperHost.run(30);
		// The array is held before hiding, so its first bitmap can still be checked after the
		// engine drops the field.
		Bitmap[] layers = ReflectionHelpers.getField(engine, "mLayers");
		engine.onVisibilityChanged(false);
		int posted = WallpaperHost.surface(engine).getPostCount();
		WallpaperHost.run(100);
		assertTrue(layers[0].isRecycled());
		assertNull(ReflectionHelpers.getField(engine, "mLayers"));
		assertEquals(posted, WallpaperHost.surface(engine).getPostCount());
	}
}
