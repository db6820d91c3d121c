/*
 * Animates sparkle sprites over a canvas inside a bounding rectangle. The constructor decodes the
 * three drawables once into a shared bitmap array and creates the requested number of particles,
 * each with a random bitmap index, upward pull and sideways drift. Each draw call advances every
 * particle one step: it moves, respawns at a random point in the bounds once it leaves them, fades
 * its alpha between 0 and 200, turns, and is painted. The particles share one paint and only set
 * its alpha, so the outer draw must create that paint before any particle draws; after dispose,
 * particles skip drawing.
 */
package com.elsavik.wallpaper.effects;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;

import com.elsavik.wallpaper.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class Sparkles {

	private Bitmap[] mSparkBitmaps;
	
	private List<Spark> mSparks;
	private Context mContext;
	private RectF mBounds;
	private float mTouchX;
	private float mTouchY;
    protected BitmapFactory.Options mOptions;
    private Paint mWhitePaint;
	
	public Sparkles(Context context, BitmapFactory.Options options, RectF bounds, int number) {

		mContext = context;
		mBounds  = bounds;
		mTouchX  = 0.5f;
		mTouchY  = 0.2f;
		
        Random random = new Random(System.currentTimeMillis());
        
        
        mSparkBitmaps = new Bitmap[SPARKS.length];
        for (int i=0; i<SPARKS.length; i++) {
        	mSparkBitmaps[i] = getScaledImage(SPARKS[i], options);
        }

        mSparks = new ArrayList<Sparkles.Spark>();
        for (int i=0; i<number; i++) {
        	
        	// Size is 1 to 5.
        	int size = random.nextInt(5) + 1;
        	int drawable = random.nextInt(SPARKS.length);
        	// Wind is in [0, 10) and is added to the horizontal speed every frame, so particles
        	// speed up rightwards until they leave the bounds.
        	float wind = (float) (Math.random()*10.0);
        	// Gravity is in (-1, 0]. Adding it to the vertical speed each frame lowers y, so
        	// particles accelerate towards the top of the canvas.
        	float gravity = (float) (Math.random()*-1.0);
        	
        	Spark spark = new Spark(size, gravity, wind, drawable);
        	
        	mSparks.add(spark);
        }
        
	}
	
    /**
     * A null options argument decodes without density scaling. The options actually used are kept
     * in mOptions and are replaced on every call.
     */
    protected Bitmap getScaledImage(int drawable, BitmapFactory.Options options) {

        if (options == null) {
        	mOptions = new BitmapFactory.Options();
        	mOptions.inTargetDensity = 0;
        	mOptions.inScaled        = false;
        	mOptions.inSampleSize    = 1;
        } else {
        	mOptions = options;
        }
        
        // Decode the resource with the given or default unscaled options
        return BitmapFactory.decodeResource(mContext.getResources(), 
        												drawable, mOptions);
    }
    

        
	public void draw(Canvas overlay) {
		
		// A new paint is made every frame, and each particle sets its alpha before drawing.
		mWhitePaint = new Paint();
		mWhitePaint.setColor(0x99ffffff);
		mWhitePaint.setStrokeWidth(1.0f);
		mWhitePaint.setAntiAlias(true);
		

		for (Spark spark : mSparks) {
			spark.draw(overlay);
		}
		
		
		
	}

	public void onTouch(float x, float y) {
	}
	
	private static final int[] SPARKS = 
		{R.drawable.spark1, R.drawable.spark2, R.drawable.spark3};
	
	
	private class Spark {
		
		private int mAlpha;
		private PointF mLoc;
		private int mRotation;
		private int mSize;
		private double mRot;
		private float mGravity;
		private PointF mMove;
		private float mWind;
		private int mSparkNum;
		private int mAlphaChange;

		public Spark(int size, float gravity, float wind, int sparkNum) {
			
			mSize     = size;
			mGravity  = gravity;
			mSparkNum = sparkNum;
			mWind     = wind;
			
			mRot     = (Math.random()*10.0) - 5.0;
			
			reset();
			
		}

		public void reset() {
			
			// Respawns at a uniformly random point inside the bounds.
			mLoc = new PointF((float) ((mBounds.left + mBounds.width()*Math.random())), 
							  (float) (mBounds.top  + mBounds.height()*Math.random()));
			
			// Used to move the spark
			mMove      = new PointF((float) ((Math.random()*10.0) - 5.0), 
									(float) ((Math.random()*6.0)  - 3.0) + 2.0f);
			// Fade step is 10 to 29 per frame, starting from fully transparent.
			mAlphaChange = (int) (Math.random()*20.0) + 10;	
			mAlpha       = 0;
			
		}

		public void draw(Canvas overlay) {
			
			if (mSparkBitmaps == null || overlay == null) return;

			// Move and reset if no longer in visible area
			mLoc.offset(mMove.x, mMove.y);
			// Speed changes after the move, so a new speed first shows on the next frame.
			mMove.y += mGravity;
			mMove.x += mWind;
			
			if (( mLoc.y > mBounds.bottom || mLoc.y < mBounds.top )  || 
				( mLoc.x < mBounds.left   || mLoc.x > mBounds.right )) {
				reset();
			}
			
			// Calculates the alpha for move (fade in and out)
			mAlpha += mAlphaChange;
			// The fade bounces: at alpha 190 with a step of 25 it reaches 215, is clamped to 200
			// and the step becomes -25; on the way down, 10 - 25 is clamped to 0 and the step
			// turns positive again.
			if (mAlpha >= 200 || mAlpha < 0) {
				mAlphaChange = -mAlphaChange;
				if (mAlpha >= 200) mAlpha = 200;
				else               mAlpha = 0;
			}
			
			mWhitePaint.setAlpha(mAlpha);
			
			Matrix matrix = new Matrix();
			matrix.setTranslate(mLoc.x, mLoc.y);
			// The bitmap's top-left corner sits at the location and it turns about that corner,
			// not about its centre.
			matrix.postRotate(mRotation, mLoc.x, mLoc.y);
			mRotation += mRot;
			// One wrap per frame is enough, because a step never exceeds 5 degrees.
			if (mRotation > 360) mRotation -= 360;
			else if (mRotation < 0) mRotation += 360;
			
			overlay.drawBitmap(mSparkBitmaps[mSparkNum], matrix, mWhitePaint);
			
		}
		
	}

	/**
	 * Sets the array to null, which makes Spark.draw return early from then on.
	 */
	public void dispose() {
		
		if (mSparkBitmaps != null) {
	    	for (int i=0; i<mSparkBitmaps.length; i++) {
	    		mSparkBitmaps[i].recycle();
	    		mSparkBitmaps[i] = null;
	    	}
	    	mSparkBitmaps = null;
	    }
	    
	}

	
}
