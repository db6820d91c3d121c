/*
 * Checks Wallpaper4's particle scene through the frames WallpaperHost collects. Pixels are sorted
 * by colour into fog and particles, and a particle stream must appear both above and below the
 * foreground's top edge. Hiding must stop posts and showing must resume them. A resize must redraw
 * at the new size, and each stored scene preference must still draw the foreground.
 */
package com.valroto.xmenlivewallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Wallpaper4Test {

	/**
	 * BACKGROUND and FOREGROUND are matched exactly, as opaque colours, against frame pixels.
	 */
	private static final int BACKGROUND = Color.rgb(60, 30, 70);
	private static final int FOREGROUND = Color.rgb(20, 20, 20);

	private static int min(int pixel) {
		return Math.min(Color.red(pixel), Math.min(Color.green(pixel), Color.blue(pixel)));
	}

	/** How far apart the channels are: particles are saturated, fog is light grey. */
	private static int spread(int pixel) {
		return Math.max(Color.red(pixel), Math.max(Color.green(pixel), Color.blue(pixel)))
				- min(pixel);
	}

	/**
	 * For example, (230, 50, 50) spreads 180 and counts as a particle.
	 */
	private static boolean isParticle(int pixel) {
		return spread(pixel) > 60;
	}

	/**
	 * (200, 200, 210) has spread 10 and minimum 200, so it is fog; (60, 30, 70) has spread 40 and
	 * is neither fog nor a particle.
	 */
	private static boolean isFog(int pixel) {
		return spread(pixel) < 30 && min(pixel) > 100;
	}

	@Test
	public void shownWallpaperDrawsAFrameOfManyColours() {
		Engine engine = WallpaperHost.show(Wallpaper4.class, 480, 800);
		WallpaperHost.run(200);
		Bitmap frame = WallpaperHost.frame(engine);
		int first = frame.getPixel(0, 0);
		boolean varied = false;
		// Samples every fourth pixel in both directions and stops at the first one that differs
		// from the top-left pixel.
		for (int y = 0; y < frame.getHeight() && !varied; y += 4) {
			for (int x = 0; x < frame.getWidth() && !varied; x += 4) {
				varied = frame.getPixel(x, y) != first;
			}
		}
		assertTrue(varied);
	}

	@Test
	public void framesHoldBackgroundFogBothStreamsAndForeground() {
		Engine engine = WallpaperHost.show(Wallpaper4.class, 240, 400);
		boolean fog = false, behind = false, inFront = false;
		// Up to 100 steps of 10 ms, about a second, ending early once fog and both streams have
		// been seen; every frame along the way must still hold exact background and foreground
		// pixels.
		for (int i = 0; i < 100 && !(fog && behind && inFront); i++) {
			WallpaperHost.run(10);
			Bitmap frame = WallpaperHost.frame(engine);
			assertTrue(Pixels.has(frame, 60, 30, 70));
			assertTrue(Pixels.has(frame, 20, 20, 20));
			for (int y = 0; y < 400; y++) {
				for (int x = 0; x < 240; x++) {
					int pixel = frame.getPixel(x, y);
					fog |= isFog(pixel);
					// The foreground covers the lower quarter; a particle there is in front of it.
					behind |= y < 295 && isParticle(pixel);
					// Rows 295 to 305 are left out of both checks, so a particle right at the
					// foreground's edge counts as neither behind nor in front.
					inFront |= y > 305 && isParticle(pixel);
				}
			}
		}
		assertTrue("fog", fog);
		assertTrue("stream behind the foreground", behind);
		assertTrue("stream in front of the foreground", inFront);
	}

	@Test
	public void hidingShowingAndResizingRestartTheScene() {
		Engine engine = WallpaperHost.show(Wallpaper4.class, 240, 400);
		WallpaperHost.run(50);
		engine.onVisibilityChanged(false);
		int posted = WallpaperHost.surface(engine).getPostCount();
		WallpaperHost.run(50);
		assertEquals(posted, WallpaperHost.surface(engine).getPostCount());

		engine.onVisibilityChanged(true);
		WallpaperHost.run(50);
		assertTrue(WallpaperHost.surface(engine).getPostCount() > posted + 2);

		// The surface turns landscape; the frame drawn after the touch must be 400 wide and still
		// show both background and foreground.
		WallpaperHost.resize(engine, 400, 240);
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
		WallpaperHost.run(50);
		Bitmap frame = WallpaperHost.frame(engine);
		assertEquals(400, frame.getWidth());
		assertTrue(Pixels.count(frame, BACKGROUND) > 0);
		assertTrue(Pixels.count(frame, FOREGROUND) > 0);
	}

	@Test
	public void sceneKeepsItsBundleWhenRotatingOrFallingBack() {
		for (String scene : new String[] { "0", "2" }) {
			PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
					.edit().putString("scene", scene).commit();
			Engine engine = WallpaperHost.show(Wallpaper4.class, 240, 400);
			WallpaperHost.run(30);
			assertTrue("foreground with scene " + scene,
					Pixels.count(WallpaperHost.frame(engine), FOREGROUND) > 0);
			engine.onVisibilityChanged(false);
		}
	}
}
