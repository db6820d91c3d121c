/*
 * Renders each particle effect (dust, sparkles, fog and snow) into fresh 200×200 bitmaps and
 * inspects their pixels. Each draw call advances the effect one step, so successive frame() calls
 * form an animation. assertParticles checks four things on that animation: something is drawn, it
 * moves, it is still drawn after 500 more steps, and nothing is drawn after dispose. The second
 * test reaches into each effect's particle list by reflection, pins the particles at the centre at
 * scale 2, and checks where a scaled particle lands.
 */
package com.elsavik.wallpaper;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elsavik.wallpaper.effects.Dust;
import com.elsavik.wallpaper.effects.Fog;
import com.elsavik.wallpaper.effects.Snow;
import com.elsavik.wallpaper.effects.Sparkles;

import java.util.List;
import java.util.function.Consumer;
import java.util.function.IntPredicate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EffectsTest {

	private static final int SIZE = 200;
	private static final RectF AREA = new RectF(0, 0, SIZE, SIZE);

	/**
	 * A new bitmap per call keeps one frame's pixels out of the next; a freshly created ARGB_8888
	 * bitmap starts fully transparent.
	 */
	private static Bitmap frame(Consumer<Canvas> effect) {
		Bitmap frame = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
		effect.accept(new Canvas(frame));
		return frame;
	}

	/**
	 * Scans row by row and returns at the first match; a blank frame scans all 40,000 pixels and
	 * returns false.
	 */
	private static boolean anyPixel(Bitmap frame, IntPredicate test) {
		for (int y = 0; y < SIZE; y++) {
			for (int x = 0; x < SIZE; x++) {
				if (test.test(frame.getPixel(x, y))) {
					return true;
				}
			}
		}
		return false;
	}

	private static boolean drawn(Bitmap frame) {
		return anyPixel(frame, pixel -> pixel != Color.TRANSPARENT);
	}

	/** Whether a pixel drawn with an alpha of 20 or more has the colour, give or take rounding. */
	private static boolean shows(Bitmap frame, int colour) {
		// A tolerance of 10 per channel lets blended pixels match, and the alpha floor of 20 skips
		// faint edge pixels whose colour has drifted.
		return anyPixel(frame, pixel -> Color.alpha(pixel) >= 20
				&& Math.abs(Color.red(pixel) - Color.red(colour)) <= 10
				&& Math.abs(Color.green(pixel) - Color.green(colour)) <= 10
				&& Math.abs(Color.blue(pixel) - Color.blue(colour)) <= 10);
	}

	/**
	 * The particles show and move from frame to frame; after 500 frames, which carry each one out
	 * of the area, they still show, respawned; after dispose nothing is drawn.
	 */
	private static void assertParticles(Consumer<Canvas> draw, Runnable dispose) {
		Bitmap first = frame(draw);
		Bitmap second = frame(draw);
		assertTrue(drawn(first));
		// sameAs compares pixels, so differing consecutive frames show the particles moved between
		// draws.
		assertFalse(first.sameAs(second));
		for (int i = 0; i < 500; i++) {
			frame(draw);
		}
		assertTrue(drawn(frame(draw)));
		dispose.run();
		assertFalse(drawn(frame(draw)));
	}

	@Test
	public void effectsDrawMoveRespawnAndDispose() {
		// Dust is run twice, with 0 and with 1 as its last argument, through the same checks.
		Dust dust = new Dust(RuntimeEnvironment.getApplication(), null, AREA, 40, 0);
		assertParticles(dust::draw, dust::dispose);
		Dust dust2 = new Dust(RuntimeEnvironment.getApplication(), null, AREA, 40, 1);
		assertParticles(dust2::draw, dust2::dispose);
		Sparkles sparkles = new Sparkles(RuntimeEnvironment.getApplication(), null, AREA, 40);
		// Takes a reference colour from the spark3 image at (3,3) so the sparkles frames can be
		// searched for that image.
		int spark3 = BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(),
				R.drawable.spark3).getPixel(3, 3);
		boolean spark3Shown = false;
		// Up to ten frames are tried because a single frame may not show that image; the loop
		// stops at the first hit.
		for (int i = 0; i < 10 && !spark3Shown; i++) {
			spark3Shown = shows(frame(sparkles::draw), spark3);
		}
		assertTrue(spark3Shown);
		assertParticles(sparkles::draw, sparkles::dispose);
		Fog fog = new Fog(RuntimeEnvironment.getApplication(), null, AREA, 40);
		assertParticles(fog::draw, fog::dispose);
		Snow snow = new Snow(RuntimeEnvironment.getApplication(), null, AREA, 40);
		assertParticles(snow::draw, snow::dispose);
		// The constructors taking an explicit one-image array put the single-image case through
		// the same checks.
		Fog oneFog = new Fog(RuntimeEnvironment.getApplication(), null,
				new int[] { R.drawable.fog1 }, AREA, 40);
		assertParticles(oneFog::draw, oneFog::dispose);
		Snow oneSnow = new Snow(RuntimeEnvironment.getApplication(), null,
				new int[] { R.drawable.snowflake1 }, AREA, 40);
		assertParticles(oneSnow::draw, oneSnow::dispose);
	}

	/** Puts each particle of the effect at the centre at scale 2 and draws a frame. */
	private static Bitmap centred(Object effect, Consumer<Canvas> draw) {
		// mSparks, mLoc and mScale are reached by name through reflection, so renaming them in the
		// effects fails this test at run time, not at compile time.
		for (Object particle : (List<?>) ReflectionHelpers.getField(effect, "mSparks")) {
			// SIZE / 2 is integer division, giving 100, which PointF takes as a float.
			ReflectionHelpers.setField(particle, "mLoc", new PointF(SIZE / 2, SIZE / 2));
			ReflectionHelpers.setField(particle, "mScale", 2f);
		}
		return frame(draw);
	}

	@Test
	public void scaledParticlesAreDrawnWhereTheyAre() {
		// Dust and fog are drawn from their corner, snow about its centre; a fog cloud is an
		// ellipse whose corners are clear.
		Dust dust = new Dust(RuntimeEnvironment.getApplication(), null, AREA, 1, 0);
		// (106,106) lies just below and right of the centre (100,100), which an image drawn from
		// its top-left corner there covers.
		assertNotEquals(Color.TRANSPARENT, centred(dust, dust::draw).getPixel(106, 106));
		Fog fog = new Fog(RuntimeEnvironment.getApplication(), null, AREA, 1);
		// (190,190) is 90 px past the centre in both directions and is reached only because the
		// cloud is drawn from its corner at scale 2.
		assertNotEquals(Color.TRANSPARENT, centred(fog, fog::draw).getPixel(190, 190));
		Snow snow = new Snow(RuntimeEnvironment.getApplication(), null, AREA, 1);
		// Snow is drawn about its centre, so the centre pixel itself is expected to be covered.
		assertNotEquals(Color.TRANSPARENT, centred(snow, snow::draw).getPixel(100, 100));
	}
}
