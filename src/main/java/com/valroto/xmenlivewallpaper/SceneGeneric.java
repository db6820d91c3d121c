/*
 * Draws one layered, animated scene onto an overlay canvas each frame. The layers are a background
 * bitmap scaled to the scene height, a fog effect, a stream of falling particle images, an
 * optional foreground bitmap, and a second particle stream in front of it. Image ids come from a
 * Bundle through setBundle, which must run before initialiseScene loads the bitmaps. The fog and
 * particle effects are built on the first drawEffect call from that frame's size and kept until
 * reset disposes them. After a reset the next frame builds them again.
 */
package com.valroto.xmenlivewallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import com.elsavik.wallpaper.BundleScene;
import com.elsavik.wallpaper.Scene;
import com.elsavik.wallpaper.effects.Fog;
import com.elsavik.wallpaper.effects.Snow;

public class SceneGeneric extends Scene implements BundleScene {

	private static final String LOG_TAG = SceneGeneric.class.getSimpleName();

	protected int mBackgroundId = R.drawable.apocalypse_0;
	/**
	 * -1 means no foreground; only an id above 0 makes initialiseScene load it and drawEffect draw
	 * it.
	 */
	private int mForegroundId = -1;

	private float mBGHeight = 0;
	private float mBGWidth = 0;
	private float mBGScale = 1;

	private static final long RUNTIME = 1000;
	private static final long PAUSETIME = 2000;

	private static final int[] SPARKS = { R.drawable.apocalypse_particles_1,
			R.drawable.apocalypse_particles_2,
			R.drawable.apocalypse_particles_3,
			R.drawable.apocalypse_particles_4,
			R.drawable.apocalypse_particles_5,
			R.drawable.apocalypse_particles_6, };

	private static final int[] CLOUDS = { R.drawable.apocalypse_cloud_1,
			R.drawable.apocalypse_cloud_2, };

	private long mTime = 0;
	private Fog mFog;
	private Interpolator mDInterpol = new DecelerateInterpolator();

	private Snow mSnowBg;
	private Snow mSnowFg;
	private Bitmap mBackground;
	private Bitmap mForeground;

	public static final String BACKGROUND_RESOURCE_ID = "background-resource-id";
	public static final String FOREGROUND_RESOURCE_ID = "foreground-resource-id";

	public SceneGeneric(Context context) {
		super(context);
	}

	@Override
	public void setBundle(Bundle bundle) {
		if (bundle != null) {
			// A bundle without the background key yields 0 here, while a missing foreground key
			// yields -1 and turns the foreground off; a null bundle keeps the current ids.
			mBackgroundId = bundle.getInt(BACKGROUND_RESOURCE_ID);
			mForegroundId = bundle.getInt(FOREGROUND_RESOURCE_ID, -1);
		}
	}

	@Override
	public void initialiseScene() {
		mBackground = getScaledImage(mBackgroundId, false);
		mBGHeight = mBackground.getHeight();
		mBGWidth = mBackground.getWidth();
		// Factor that makes the background's height match the scene height, e.g. an 800-high
		// bitmap in a 1280-high scene gives 1.6; the width is scaled by the same factor.
		mBGScale = mHeight / mBGHeight;

		if (mForegroundId > 0) {
			mForeground = getScaledImage(mForegroundId, false);
		}

		mTime = 0;
	}

	@Override
	public boolean draw(Canvas canvas, int height, int width, long delta) {
		// Nothing is painted here; all drawing happens in drawEffect.
		return true;
	}

	@Override
	public long drawEffect(Canvas overlay, int height, int width, long delta) {
		// Draw the background
		Matrix m = new Matrix();
		m.setTranslate(0, 0);
		// Scaling pivots on the top-left corner, so the background stays anchored there and any
		// extra width runs past the right edge.
		m.postScale(mBGScale, mBGScale, 0, 0);
		overlay.drawBitmap(mBackground, m, mPaint);

		// The fog region is the whole frame, fixed from the width and height of the first frame
		// until reset.
		if (mFog == null) {
			RectF r = new RectF(0, 0, width, height);
			mFog = new Fog(mContext, null, r, 4);
		}

		mFog.draw(overlay);

		// Background snow
		if (mSnowBg == null) {
			// Particles fall within a strip from 20% to 35% of the width and from 29% of the
			// height to the bottom; on a 1080x1920 frame that is x 216..378, y 556..1920.
			RectF r = new RectF((int) (width * 0.200),
					(int) (height * 0.29), (int) (width * 0.350), height);
			mSnowBg = new Snow(mContext, null, SPARKS, r, 300);

			// Gravity points straight down the canvas y axis with no sideways part.
			mSnowBg.setGravityVector(new PointF(0f, 1.2f));
			mSnowBg.disableBrownianMovement();
		}

		mSnowBg.draw(overlay);

		// Drawn with the same matrix as the background so the two line up; the first particle
		// stream, drawn before it, appears behind it.
		if (mForegroundId > 0) {
			overlay.drawBitmap(mForeground, m, mPaint);
		}

		// Foreground snow
		if (mSnowFg == null) {
			// The front stream uses a strip further left, 10% to 25% of the width, and is drawn
			// after the foreground so it appears in front of it.
			RectF r = new RectF((int) (width * 0.100),
					(int) (height * 0.29), (int) (width * 0.250), height);
			mSnowFg = new Snow(mContext, null, SPARKS, r, 100);

			mSnowFg.setGravityVector(new PointF(0f, 1.2f));
			mSnowFg.disableBrownianMovement();
		}

		mSnowFg.draw(overlay);

		mTime += delta;

		// Return the preferred minimum time until the next call
		return 10;
	}

	@Override
	public void onTouchEvent(MotionEvent event) {
	}

	@Override
	public void reset() {

		// Disposing and nulling each effect makes the next drawEffect rebuild it, using the frame
		// size at that time.
		if (mFog != null) {
			mFog.dispose();
			mFog = null;
		}

		if (mSnowBg != null) {
			mSnowBg.dispose();
			mSnowBg = null;
		}

		if (mSnowFg != null) {
			mSnowFg.dispose();
			mSnowFg = null;
		}

		mTime = 0;
	}

	@Override
	public boolean clearBetweenFrames() {
		return false;
	}

	@Override
	public boolean saveBackgroundForEffect() {
		return false;
	}

	@Override
	public boolean fadeInAtStart() {
		return false;
	}

}
