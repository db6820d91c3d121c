/*
 * Runs a two-scene SceneLiveWallpaper through WallpaperHost, which shows an engine at a given size
 * and steps it frame by frame so tests can read pixels. TwoSceneWallpaper maps keys 1 and 2 to
 * ColourScene, each with a bundle carrying its colour, and uses BlueTitles for the titles. The
 * "scene" preference written before show picks which key plays, and "0" rotates between keys. The
 * tests follow titles, then the fade colour, then the scene and its effect. They then check
 * preview mode, drawing after the surface is remade or hidden, and when setupScenes runs again.
 */
package com.elsavik.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService.Engine;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.valroto.xmenlivewallpaper.ShadowWallpaperEngine;
import com.valroto.xmenlivewallpaper.WallpaperHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class SceneLiveWallpaperTest {

	private static final String COLOUR = "colour";
	/**
	 * Fade colour handed to the wallpaper's constructor; red makes the first post-title frame easy
	 * to pick out.
	 */
	private static final int FADE = Color.RED;
	private static final int EFFECT = Color.WHITE;

	/** A wallpaper app's titles: blue frames with the icon in the corner for a while. */
	public static class BlueTitles extends Titles {
		private int mFrames;

		public BlueTitles() {
			super(R.drawable.wallpaper_icon);
		}

		@Override
		public boolean draw(Canvas canvas, int height, int width, long delta) {
			canvas.drawColor(Color.BLUE);
			if (mTitle == null) {
				// The title bitmap is fetched on the first draw, once height and width are known,
				// and later draws reuse mTitle.
				getTitleBitmap(height, width);
			}
			if (mTitle != null) {
				canvas.drawBitmap(mTitle, 0, 0, null);
			}
			// Returns true from the third call on; reset() clears the count so the titles can run
			// again.
			return ++mFrames >= 3;
		}

		@Override
		public void reset() {
			super.reset();
			mFrames = 0;
		}
	}

	/** A wallpaper app's scene: its bundle's colour for 20 frames, then a white corner effect. */
	public static class ColourScene extends Scene implements BundleScene {
		private int mColour;
		private int mFrames;

		public ColourScene(Context context) {
			super(context);
		}

		@Override
		public void setBundle(Bundle bundle) {
			// The bundle supplies the colour before drawing; a bundle without the key would give 0
			// from getInt.
			mColour = bundle.getInt(COLOUR);
		}

		@Override
		public void initialiseScene() {
		}

		@Override
		public boolean draw(Canvas canvas, int height, int width, long delta) {
			canvas.drawColor(mColour);
			// Returns true from the 20th frame on; the test expects the effect over the last frame
			// after that.
			return ++mFrames >= 20;
		}

		@Override
		public long drawEffect(Canvas canvas, int height, int width, long delta) {
			mPaint.setColor(EFFECT);
			canvas.drawRect(0, 0, 10, 10, mPaint);
			return 10;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
		}

		@Override
		public void reset() {
			mFrames = 0;
		}

		@Override
		public boolean saveBackgroundForEffect() {
			return true;
		}

		@Override
		public boolean clearBetweenFrames() {
			return true;
		}

		@Override
		public boolean fadeInAtStart() {
			return true;
		}
	}

	public static class TwoSceneWallpaper extends SceneLiveWallpaper {
		int mSetups;

		public TwoSceneWallpaper() {
			super(Color.BLACK, FADE);
		}

		@Override
		protected void setupScenes() {
			mSetups++;
			// Fresh arrays on each call, so a second setup replaces the first one's entries
			// instead of adding to them.
			mScenes = new SparseArray<Class<? extends Scene>>();
			mBundles = new SparseArray<Bundle>();
			int[] colours = { Color.GREEN, Color.YELLOW };
			// Keys start at 1, so colours[key - 1] gives green for key 1 and yellow for key 2.
			for (int key = 1; key <= 2; key++) {
				Bundle bundle = new Bundle();
				bundle.putInt(COLOUR, colours[key - 1]);
				mScenes.put(key, ColourScene.class);
				mBundles.put(key, bundle);
			}
			mTitleTreatment = new BlueTitles();
		}
	}

	private static void setScene(String scene) {
		// commit() writes synchronously, so the preference is stored before the engine is shown.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString("scene", scene).commit();
	}

	/** The centre colour of each of the next frames. */
	private static List<Integer> frames(Engine engine, int count) {
		List<Integer> colours = new ArrayList<Integer>();
		for (int i = 0; i < count; i++) {
			// Each call steps the engine one frame; (50,50) is the centre of the 100×100 surface.
			colours.add(WallpaperHost.nextFrame(engine).getPixel(50, 50));
		}
		return colours;
	}

	@Test
	public void titlesThenFadingAnimationThenEffectOverTheLastFrame() {
		setScene("2");
		Engine engine = WallpaperHost.show(TwoSceneWallpaper.class, 100, 100);
		List<Integer> colours = frames(engine, 45);
		assertEquals(Color.BLUE, (int) colours.get(0));
		// Index of the first frame after the titles, which must show the fade colour.
		int titles = colours.lastIndexOf(Color.BLUE) + 1;
		assertEquals(FADE, (int) colours.get(titles));
		// Seventeen frames into the fade, the centre has reached the scene's yellow.
		assertEquals(Color.YELLOW, (int) colours.get(titles + 17));

		// After 45 frames the scene's 20 frames have passed, so this frame carries the effect: the
		// 10×10 corner is white while the centre stays yellow.
		Bitmap effect = WallpaperHost.frame(engine);
		assertEquals(Color.YELLOW, effect.getPixel(50, 50));
		assertEquals(EFFECT, effect.getPixel(5, 5));

		// A user-present broadcast brings the titles back, so blue reappears within the next three
		// frames.
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		assertTrue(frames(engine, 3).contains(Color.BLUE));

		// ColourScene ignores touches; this only exercises the engine passing the event on without
		// throwing.
		engine.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
	}

	@Test
	public void previewSkipsTitlesAndFade() {
		setScene("1");
		Engine engine = WallpaperHost.show(TwoSceneWallpaper.class, 100, 100);
		((ShadowWallpaperEngine) Shadow.extract(engine)).setPreview(true);
		WallpaperHost.restart(engine);
		assertEquals(Color.GREEN, (int) frames(engine, 1).get(0));
	}

	@Test
	public void sceneZeroRotatesThroughTheScenesOnEachRestart() {
		setScene("0");
		Engine engine = WallpaperHost.show(TwoSceneWallpaper.class, 100, 100);
		// The 30th frame is past the titles and the fade, so it shows the chosen scene's own
		// colour.
		int first = frames(engine, 30).get(29);
		WallpaperHost.restart(engine);
		int second = frames(engine, 30).get(29);
		WallpaperHost.restart(engine);
		int third = frames(engine, 30).get(29);
		assertNotEquals(first, second);
		// With two scenes, rotation alternates: the second run differs from the first and the
		// third matches it.
		assertEquals(first, third);
		assertTrue(first == Color.GREEN || first == Color.YELLOW);
		assertTrue(second == Color.GREEN || second == Color.YELLOW);
	}

	@Test
	public void aSurfaceMadeAgainKeepsDrawingOnlyWhileShown() {
		Engine engine = WallpaperHost.show(TwoSceneWallpaper.class, 100, 100);
		WallpaperHost.nextFrame(engine);
		// More than two posted draws within 100 ms means the draw loop keeps running after the
		// surface is remade.
		WallpaperHost.remakeSurface(engine, 100, 100);
		assertTrue(WallpaperHost.postsIn(engine, 100) > 2);
		// Hidden, the restart draws its one frame and the loop stops.
		WallpaperHost.setVisible(engine, false);
		WallpaperHost.resize(engine, 100, 100);
		assertTrue(WallpaperHost.postsIn(engine, 100) <= 1);
	}

	@Test
	public void markSetupChangedRebuildsTheScenesAtTheNextShow() {
		// setupService gives the test the instance itself, so it can read mSetups and call
		// markSetupChanged.
		TwoSceneWallpaper wallpaper = Robolectric.setupService(TwoSceneWallpaper.class);
		// Shown 20 px wide first and then resized to 100, so the title icon sampled at (24,24)
		// comes from the resized surface.
		Engine engine = WallpaperHost.show(wallpaper, 20, 100);
		WallpaperHost.nextFrame(engine);
		WallpaperHost.resize(engine, 100, 100);
		int icon = BitmapFactory.decodeResource(wallpaper.getResources(), R.drawable.wallpaper_icon)
				.getPixel(24, 24);
		assertEquals(icon, WallpaperHost.nextFrame(engine).getPixel(24, 24));
		// A plain restart does not rerun setupScenes; after markSetupChanged(true) the next
		// restart rebuilds once, and the one after does not.
		WallpaperHost.restart(engine);
		assertEquals(1, wallpaper.mSetups);
		wallpaper.markSetupChanged(true);
		WallpaperHost.restart(engine);
		assertEquals(2, wallpaper.mSetups);
		assertEquals(icon, WallpaperHost.nextFrame(engine).getPixel(24, 24));
		WallpaperHost.restart(engine);
		assertEquals(2, wallpaper.mSetups);
	}
}
