/*
 * Animates fog clouds drifting rightward across a rectangle: the constructor decodes a sprite set,
 * either the default one or the caller's, and creates clouds. Each draw call rebuilds the shared
 * paint, then moves and paints every cloud by one step. Clouds read the outer bitmaps, bounds,
 * gravity vector and paint. A cloud that goes 200 px past the right or bottom edge re-enters 200
 * px left of the bounds with the next sprite and a new scale and drift angle. After dispose the
 * bitmaps are gone and drawing paints nothing.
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

public class Fog {
    private static final int[] SPARKS = new int[] { R.drawable.fog1, R.drawable.fog2, R.drawable.fog3, R.drawable.fog4, R.drawable.fog5 };
    protected BitmapFactory.Options mOptions;
    private Bitmap mSparkBitmaps[];
    private Context mContext;
    private RectF mBounds;
    private List<Cloud> mSparks;
    private Paint mWhitePaint;
    private PointF mGravityVector;

    public Fog(Context parent, BitmapFactory.Options options, RectF area, int num) {
    	this(parent, options, SPARKS, area, num);
    }
    
    /**
     * drawables must be non-empty when num is positive, since Random.nextInt rejects a zero bound.
     * Per-cloud gravity lies in [4, 5.5).
     */
    public Fog(Context parent, BitmapFactory.Options options, int[] drawables, RectF area, int num) {
        mContext = parent;
        mBounds = area;

        // (1, 0) points right, and each cloud turns it by its own random angle.
        mGravityVector = new PointF(1f, 0f);
        Random random = new Random(System.currentTimeMillis());

    	mSparkBitmaps = new Bitmap[drawables.length];
        for (int i = 0; i < drawables.length; i++) {
        	mSparkBitmaps[i] = getScaledImage(drawables[i], options);
        }

        mSparks = new ArrayList<Cloud>();
        for (int i = 0; i < num; i++) {
            int star = random.nextInt(drawables.length);
            float wind = (float) (Math.random() * 10);
            float gravity = 4f + ((float) Math.random() * 1.5f);
            Cloud e = new Cloud(gravity, wind, star);
            mSparks.add(e);
        }
    }

    /**
     * Null options turn off density scaling and subsampling, so the bitmap keeps the resource's
     * pixel size. The options used stay in mOptions.
     */
    protected Bitmap getScaledImage(int id, BitmapFactory.Options options) {
    	if (options == null) {
	        mOptions = new BitmapFactory.Options();
	        mOptions.inTargetDensity = 0;
	        mOptions.inScaled = false;
	        mOptions.inSampleSize = 1;
    	} else {
    		mOptions = options;
    	}

        return BitmapFactory.decodeResource(mContext.getResources(), id, mOptions);
    }

    public void draw(Canvas overlay) {
        // Initialize the paint class
        mWhitePaint = new Paint();
        // This is 0x99FFFFFF, white at alpha 153. Each cloud then sets its own alpha.
        mWhitePaint.setColor((153 << 24) + (255 << 16) + (255 << 8) + 255);
        mWhitePaint.setStrokeWidth(1);

        mWhitePaint.setAntiAlias(true);

        for (Cloud e : mSparks) {
            e.draw(overlay);
        }
    }

    public void onTouch(float x, float y) {
		// nothing to do here
	}

	public void dispose() {
    	if (mSparkBitmaps != null) {
	        for (int i = 0; i < mSparkBitmaps.length; i++) {
		        mSparkBitmaps[i].recycle();
		        mSparkBitmaps[i] = null;
	        }
	        mSparkBitmaps = null;
    	}
    }
	
    private class Cloud {
        private PointF mLoc;
        private int mSparkNum;
        private float mGravity;
        private float mWind;
        private int mAlpha;
        private PointF mMove;
        private double mBrownRadians;
        private int mRotation;
        private float mScale;

        public Cloud(float gravity, float wind, int sparkNum) {
            mGravity = gravity;
            mSparkNum = sparkNum;
            mWind = wind;
            mScale = 1f + ((float) Math.random() * 1f);

            reset();
        }

        /**
         * Scale in [1, 2) maps to alpha from 130 to 255, so scale 1.5 gives 255 - 62 = 193.
         */
        public void reset() {
            mLoc = new PointF((float) (Math.random() * mBounds.width()),
                    (float) (Math.random() * mBounds.height()));
            mMove = new PointF(0f, 0f);
            mAlpha = 255 - (int) ((2.0f - mScale) * 125);
            mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
            mRotation = 180;
        }

        public void draw(Canvas overlay) {
            if ((mSparkBitmaps != null) && (overlay != null)) {
                // Last frame's move is applied first, so a reset cloud holds still for one frame.
                mLoc.offset(mMove.x, mMove.y);
                if (Math.random() < 0.3f) {
                    mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
                }

                // Apply some Brownian motion to make the fog more realistic
                double cs = Math.cos(mBrownRadians);
                double sn = Math.sin(mBrownRadians);
                double px = mGravityVector.x * cs - mGravityVector.y * sn;
                // Rotating (1, 0) by θ gives (cos θ, sin θ). With θ in [-π/2, π/2) the horizontal
                // part is never negative, so clouds never drift left.
                double py = mGravityVector.x * sn + mGravityVector.y * cs;
                // Velocity moves 20% of the way to the target each frame. Gravity 5 and scale 2 at
                // θ = 0 aim for 10 px per frame rightward.
                mMove.x = (0.8f * mMove.x) + (float) (0.2f * px * mGravity * mScale);
                mMove.y = (0.8f * mMove.y) + (float) (0.2f * py * mGravity * mScale);
                
                // Respawning at left - 200 starts the cloud's top-left corner outside the bounds,
                // so it slides in from the left.
                if ((mLoc.x > mBounds.right + 200) || (mLoc.y > mBounds.bottom + 200)) {
                    mLoc = new PointF(mBounds.left - 200, (float) (Math.random() * mBounds.height()));
                    mSparkNum = (mSparkNum + 1) % mSparkBitmaps.length;
                    mMove = new PointF(0f, 0f);
                    mScale = 1f + ((float) Math.random() * 1f);
                    mAlpha = 255 - (int) ((2.0f - mScale) * 125);
                    mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
                    mRotation = 180;
                }

                // Fog alpha depends only on scale, and position never fades it.
                mWhitePaint.setAlpha(mAlpha);

                Matrix matrix = new Matrix();
                matrix.setTranslate(mLoc.x, mLoc.y);
                // Scaled about the cloud's own corner, so its position stays where it is tracked.
                matrix.postScale(mScale, mScale, mLoc.x, mLoc.y);

                mRotation = (int) ((0.7f * mRotation) + 0.3f * (float) ((Math.random() * 10) - 5));
                
                if (mRotation > 360) {
                    mRotation -= 360;
                } else if (mRotation < 0) {
                    mRotation += 360;
                }

                overlay.drawBitmap(mSparkBitmaps[mSparkNum], matrix, mWhitePaint);
            }
        }
    }
}
