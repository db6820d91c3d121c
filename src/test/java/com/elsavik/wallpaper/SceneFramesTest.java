/*
 * Drives SceneFrames through three placeholder frames on a 60×80 bitmap. letter() turns each drawn
 * centre pixel into A, B or C, so a run of draws becomes a string. play() calls draw repeatedly
 * with a fixed delta in milliseconds, and the resulting strings show how frame timing, loop modes,
 * the final-frame hold, playOnce and stop advance the frames. Frames counts direction changes and
 * loop restarts through the overridden hooks. Other tests use the scene's bitmap cache to check
 * decoding into a reused bitmap, and use drawLast to check the filled background.
 */
package com.elsavik.wallpaper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.MotionEvent;

import com.valroto.xmenlivewallpaper.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SceneFramesTest {

	// Placeholder images that fill their whole bitmap with one colour, named A, B, C below.
	private static final int[] FRAMES = { R.drawable.defend_0, R.drawable.destroy_0,
			R.drawable.group_0 };
	private static final int[] COLOURS = { Color.rgb(40, 40, 90), Color.rgb(90, 40, 20),
			Color.rgb(20, 70, 50) };

	/** A wallpaper app's frame animation; it counts the turns and restarts. */
	public static class Frames extends SceneFrames {
		int mTurns;
		int mRestarts;

		/**
		 * The constructor sizes and initialises the scene so each test gets a ready one; setSize
		 * is called before initialiseScene here.
		 */
		public Frames(Context context) {
			super(context, FRAMES);
			setSize(60, 80);
			initialiseScene();
		}

		@Override
		protected void onChangeDirection(int newDir) {
			mTurns++;
		}

		@Override
		protected void onRestartLoop() {
			mRestarts++;
		}

		@Override
		public void onTouchEvent(MotionEvent event) {
		}

		@Override
		public boolean saveBackgroundForEffect() {
			return false;
		}

		@Override
		public boolean clearBetweenFrames() {
			return true;
		}

		@Override
		public boolean fadeInAtStart() {
			return false;
		}
	}

	private static String letter(Bitmap frame) {
		// (30,40) is the centre of the 60×80 bitmap; a colour not in COLOURS, such as an undrawn
		// frame, yields "?".
		int pixel = frame.getPixel(30, 40);
		for (int i = 0; i < COLOURS.length; i++) {
			if (pixel == COLOURS[i]) {
				return String.valueOf((char) ('A' + i));
			}
		}
		return "?";
	}

	/** The frames drawn by that many calls, each delta milliseconds after the last. */
	private static String play(Frames scene, int calls, long delta) {
		Bitmap frame = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		StringBuilder drawn = new StringBuilder();
		for (int i = 0; i < calls; i++) {
			// Arguments go height first, then width: 80 and 60 match the bitmap's 60 px width and
			// 80 px height.
			scene.draw(new Canvas(frame), 80, 60, delta);
			drawn.append(letter(frame));
		}
		return drawn.toString();
	}

	private static Frames frames() {
		return new Frames(RuntimeEnvironment.getApplication());
	}

	@Test
	public void framesStepAtTheFrameRateAndLoopAsAsked() {
		// At 30 ms a call, three calls make up one 90 ms frame, giving "AAABBBC" over seven calls.
		assertEquals("AAABBBC", play(frames(), 7, 30));

		Frames reverse = frames();
		// The default loop runs forward and then back, showing the end frame twice at each turn;
		// over nine calls the hooks count three direction changes and one restart.
		assertEquals("ABCCBAABC", play(reverse, 9, 70));
		assertEquals(3, reverse.mTurns);
		assertEquals(1, reverse.mRestarts);

		Frames restart = frames();
		restart.setLoopMode(SceneFrames.LOOP_RESTART);
		// LOOP_RESTART jumps from the last frame straight back to the first without reversing.
		assertEquals("ABCABC", play(restart, 6, 70));

		Frames hold = frames();
		// Plays frames 0 to 2 and then holds C for 200 ms, so C spans three 70 ms calls (210 ms)
		// before A returns.
		hold.setPlayParameters(0, 2, SceneFrames.LOOP_RESTART);
		hold.setFinalFrameHold(200);
		assertEquals("ABCCCA", play(hold, 6, 70));

		// At 30 ms a call, the 200 ms hold ends seven calls after the last frame's 90 ms.
		Frames shortSteps = frames();
		shortSteps.setPlayParameters(0, 2, SceneFrames.LOOP_RESTART);
		shortSteps.setFinalFrameHold(200);
		assertEquals("AAABBBCCCCCCCCCA", play(shortSteps, 16, 30));
	}

	/** Evicts the bitmap from the scene's cache, then loads the image, which is decoded into it. */
	private static Bitmap reuse(Frames scene, Bitmap evicted, int image) {
		// Adding the entry and then removing it evicts the bitmap; the assertSame below checks
		// that the next load was decoded into that same object.
		scene.addBitmapToMemoryCache("evicted", evicted);
		scene.mMemoryCache.remove("evicted");
		Bitmap reused = scene.getScaledImage(image, true);
		assertSame(evicted, reused);
		return reused;
	}

	@Test
	public void aReusedBitmapIsNotDecodedOverByTheNextImage() {
		Frames scene = frames();
		// The bitmap first holding A is reused for B; loading C afterwards must leave it
		// untouched, so it still reads B's colour.
		Bitmap reused = reuse(scene, scene.getScaledImage(FRAMES[0], true), FRAMES[1]);
		Bitmap next = scene.getScaledImage(FRAMES[2], true);
		assertEquals(COLOURS[1], reused.getPixel(30, 40));
		// drawFrame decodes a frame with no bounds pass first.
		reused = reuse(scene, next, FRAMES[0]);
		// The same reuse check for the path that decodes without a bounds pass, this time reusing
		// C's bitmap for A.
		scene.getBitmapUsingPreviousSettings(FRAMES[1]);
		assertEquals(COLOURS[0], reused.getPixel(30, 40));
	}

	@Test
	public void playOnceAndStop() {
		Frames once = frames();
		once.setLoopMode(SceneFrames.LOOP_RESTART);
		once.playOnce();
		// Under LOOP_RESTART, playOnce shows A, B and C once and then stays on A.
		assertEquals("ABCAAA", play(once, 6, 70));

		Frames stopped = frames();
		assertEquals("AB", play(stopped, 2, 70));
		// After stop the scene stays on C, and the two calls after play() still show C.
		stopped.stop();
		assertEquals("CCC", play(stopped, 3, 70));
		stopped.play();
		assertEquals("CC", play(stopped, 2, 70));
	}

	@Test
	public void drawLastDrawsTheFilledBackground() {
		Frames scene = frames();
		scene.setBackground(R.drawable.embers_0);
		scene.setBackgroundFill(true);
		Bitmap last = Bitmap.createBitmap(60, 80, Bitmap.Config.ARGB_8888);
		// Both corners, (1,1) and (58,78), carry the background image's colour, so the fill
		// reaches the bitmap's edges.
		scene.drawLast(new Canvas(last), 80, 60, 0);
		assertEquals(Color.rgb(70, 20, 20), last.getPixel(1, 1));
		assertEquals(Color.rgb(70, 20, 20), last.getPixel(58, 78));
	}
}
