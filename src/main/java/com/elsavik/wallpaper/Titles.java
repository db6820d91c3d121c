package com.elsavik.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

/**
 * Handles a title as a scene i.e. titles are displayed over the Scene background and scaled to fit
 * the scene width.
 *
 */
public abstract class Titles extends Scene {
	
	private final static String LOG_TAG = Titles.class.getSimpleName();
	
	protected int mTime = 0;
	protected Bitmap mTitle;
	protected int mTitleWidth;
	protected int mTitleHeight;
	protected float mScale;
	protected float mMaxScale = 1;
	protected int mRuntime = 2000;
	protected Interpolator mInter = new DecelerateInterpolator();
	private int mTitlesResId;
	protected BitmapFactory.Options mOptions;
	
	public Titles(int titleTreatmentResId) {
		super(null);
		mTitlesResId = titleTreatmentResId;
		mOptions = new BitmapFactory.Options();
	}
	
	public void setRuntime(int time) {
		mRuntime = time;
	}
	
	public void setInterpolator(Interpolator interp) {
		mInter = interp;
	}
	
	public boolean clearBetweenFrames() {
		return true;
	}

	public boolean saveBackgroundForEffect() {
		return true;
	}

	public boolean fadeInAtStart() {
		return false;
	}

	/**
	 * Called to create a title bitmap that is constrained to fit in the width given.
	 */
	protected void getTitleBitmap(int height, int width) {
		if(mContext != null) {
			mOptions.inTargetDensity = 0;
			mOptions.inScaled = false;
			mOptions.inSampleSize = 1;
			// First pass reads only the dimensions so the sample size can be chosen before
			// decoding pixels.
			mOptions.inJustDecodeBounds = true;
			BitmapFactory.decodeResource(mContext.getResources(), mTitlesResId, mOptions);
			if (mOptions.outWidth > width) {
				// resample to smaller size
				mOptions.inSampleSize = Math.round((float)mOptions.outWidth / width);
			}
			mOptions.inJustDecodeBounds = false;
			mTitle = BitmapFactory.decodeResource(mContext.getResources(), mTitlesResId, mOptions);
			mTitleWidth = mTitle.getWidth();
			mTitleHeight = mTitle.getHeight();
			mMaxScale = 1;
			if (mTitleWidth > width) {
				// we scale the title if it is larger than the screen width
				mMaxScale = (float)width/mTitleWidth;
			}
			
			Log.i(LOG_TAG, "Title playback max scale: " + mMaxScale);
		}
	}
	
	public void reset() {
		mTime = 0;
		if (mTitle != null) {
			mTitle.recycle();
		}
		// Clearing the reference prevents drawing a recycled bitmap after reset.
		mTitle = null;
	}
	
	public void setContext(Context context) {
		mContext = context;
	}

	@Override
	public long drawEffect(Canvas overlay, int height, int width, long delta) {
		return 0;
	}
	
	@Override
	public void initialiseScene() {
		
	}
	
	@Override
	public void onTouchEvent(MotionEvent event) {
		
	}
	
	
	
}
