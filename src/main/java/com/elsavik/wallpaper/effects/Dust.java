/*
 * Animates drifting dust over a rectangle: the constructor decodes sprite bitmaps and creates
 * motes, and each draw call rebuilds the shared paint, then moves and paints every mote by one
 * step. Motes use the outer bounds, bitmaps, gravity vector and paint. A mote that leaves the
 * bounds respawns at an edge with the next sprite and a new scale and drift angle. After dispose
 * the bitmaps are gone and drawing paints nothing.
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

public class Dust {
    /**
     * Each repeated entry is decoded into its own Bitmap, so sprite indexes cycle through separate
     * copies of one image.
     */
    private static final int[] SPARKS = new int[] { R.drawable.dust, R.drawable.dust, R.drawable.dust, R.drawable.dust };
    private static final int[] SPARKS2 = new int[] { R.drawable.dust2, R.drawable.dust2, R.drawable.dust2, R.drawable.dust2, R.drawable.dust2 };
    protected BitmapFactory.Options mOptions;
    private Bitmap mSparkBitmaps[];
    private Context mContext;
    private RectF mBounds;
    private List<Mote> mSparks;
    private Paint mWhitePaint;
    private PointF mGravityVector;

    /**
     * Variant 0 uses the dust sprites with mote scale in [1, 2), and variant 1 uses the dust2
     * sprites with scale in (0.7, 1]. Any other value builds no bitmaps or motes. Gravity per mote
     * lies in [0.5, 1).
     */
    public Dust(Context parent, BitmapFactory.Options options, RectF area, int num, int variantEffect) {
        mContext = parent;
        mBounds = area;

        mGravityVector = new PointF(0f, 1f);
        Random random = new Random(System.currentTimeMillis());

        if (variantEffect == 0) {
        	mSparkBitmaps = new Bitmap[SPARKS.length];
            for (int i = 0; i < SPARKS.length; i++) {
            	mSparkBitmaps[i] = getScaledImage(SPARKS[i], options);
            }

            mSparks = new ArrayList<Mote>();
            for (int i = 0; i < num; i++) {
                int star = random.nextInt(SPARKS.length);
                float wind = (float) (Math.random() * 10);
                float gravity = 0.5f + ((float) Math.random() * 0.5f);
                Mote e = new Mote(gravity, wind, star, true);
                mSparks.add(e);
            }
        } else if (variantEffect == 1) {
        	mSparkBitmaps = new Bitmap[SPARKS2.length];
            for (int i = 0; i < SPARKS2.length; i++) {
            	mSparkBitmaps[i] = getScaledImage(SPARKS2[i], options);
            }

            mSparks = new ArrayList<Mote>();
            for (int i = 0; i < num; i++) {
                int star = random.nextInt(SPARKS2.length);
                float wind = (float) (Math.random() * 10);
                float gravity = 0.5f + ((float) Math.random() * 0.5f);
                Mote e = new Mote(gravity, wind, star, false);
                mSparks.add(e);
            }
        }
    }

    /**
     * Null options turn off density scaling and subsampling, so the bitmap keeps the resource's
     * pixel size. The options used are kept in mOptions.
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
        // The shifted parts don't overlap, so the sum is 0x99FFFFFF, white at alpha 153. Each mote
        // then overwrites the alpha.
        mWhitePaint.setColor((153 << 24) + (255 << 16) + (255 << 8) + 255);
        mWhitePaint.setStrokeWidth(1);

        mWhitePaint.setAntiAlias(true);

        for (Mote e : mSparks) {
            e.draw(overlay);
        }
    }

    public void onTouch(float x, float y) {
		// nothing to do here
	}

	/**
	 * Calling again finds the array null and does nothing.
	 */
	public void dispose() {
    	if (mSparkBitmaps != null) {
	        for (int i = 0; i < mSparkBitmaps.length; i++) {
		        mSparkBitmaps[i].recycle();
		        mSparkBitmaps[i] = null;
	        }
	        mSparkBitmaps = null;
    	}
    }

    private class Mote {
        private PointF mLoc;
        private int mSparkNum;
        private float mGravity;
        private float mWind;
        private int mAlpha;
        private PointF mMove;
        private double mBrownRadians;
        private int mRotation;
        private boolean mScaleDirection;
        private float mScale;

        public Mote(float gravity, float wind, int sparkNum, boolean scaleDirection) {
            mGravity = gravity;
            mSparkNum = sparkNum;
            mWind = wind;
            mScaleDirection = scaleDirection;
            if (mScaleDirection) {
            	mScale = 1f + ((float) Math.random() * 1f);
            } else {
            	mScale = 1f - ((float) Math.random() * 0.3f);
            }

            reset();
        }

        /**
         * x and y run from 0 to the bounds width and height, not from mBounds.left or top. Scale 1
         * gives alpha 155, and scale 1.5 gives 205.
         */
        public void reset() {
            mLoc = new PointF((float) (Math.random() * mBounds.width()),
                    (float) (Math.random() * mBounds.height()));
            mMove = new PointF(0f, 0f);
            mAlpha = 255 - (int) ((2.0f - mScale) * 100);
            mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
            mRotation = 180;
        }

        public void draw(Canvas overlay) {
            if ((mSparkBitmaps != null) && (overlay != null)) {
                // Last frame's move is applied first, so a freshly reset mote stays still for one
                // frame.
                mLoc.offset(mMove.x, mMove.y);
                if (Math.random() < 0.3f) {
                    mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
                }

                // Apply some Brownian motion to make the dust more realistic
                double cs = Math.cos(mBrownRadians);
                double sn = Math.sin(mBrownRadians);
                // Rotating (0, 1) by θ gives (-sin θ, cos θ). With θ in [-π/2, π/2) the downward
                // part is never negative, so dust never rises.
                double px = mGravityVector.x * cs - mGravityVector.y * sn;
                double py = mGravityVector.x * sn + mGravityVector.y * cs;
                // The new velocity is 80% of the old one plus 20% of the target. With θ = 0,
                // gravity 0.75 and scale 1.5 the target is 1.125 px per frame, and the first step
                // from rest gives 0.225.
                mMove.x = (0.8f * mMove.x) + (float) (0.2f * px * mGravity * mScale);
                mMove.y = (0.8f * mMove.y) + (float) (0.2f * py * mGravity * mScale);
                
                // The top is not tested because vertical speed never turns upward. The 5 px margin
                // lets a mote leave view before respawning.
                if ((mLoc.y > mBounds.bottom + 5) || (mLoc.x < mBounds.left - 5) || (mLoc.x > mBounds.right + 5)) {
                	  // Generate new particle dust
                    double virtualLinePos = Math.random();
                    // The left edge, the top and the right edge are each chosen about a third of
                    // the time.
                    if (virtualLinePos < 0.33f) {
                    	mLoc = new PointF(mBounds.left - 5, (float) Math.random() * mBounds.height());
                    } else if ((virtualLinePos >= 0.33f) && (virtualLinePos < 0.66f)) {                    	
                		mLoc = new PointF((float) Math.random() * mBounds.width(), - 5);
                    } else {                    	
                		mLoc = new PointF(mBounds.right + 5, (float) Math.random() * mBounds.height());
                    }

                    mSparkNum = (mSparkNum + 1) % mSparkBitmaps.length;
                    mMove = new PointF(0f, 0f);
                    if (mScaleDirection) {
                    	mScale = 1f + ((float) Math.random() * 1f);
                    } else {
                    	mScale = 1f - ((float) Math.random() * 0.3f);
                    }
                    mAlpha = 255 - (int) ((2.0f - mScale) * 100);
                    mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
                    mRotation = 180;
                }

                // In the top 20% alpha rises linearly from 0 at y = 0 to full at the 20% line, and
                // it is clamped to 0 for negative y. This band's full value uses 125, so scale 1.5
                // gives 193, and y = 0.1 × height gives 96.
                if (mLoc.y < 0.2f * mBounds.height()) {
                	double alphaReduceFactor = (0.2f * mBounds.height() - mLoc.y) / (0.2f * mBounds.height());
                	double normalAlpha = 255 - (int) ((2.0f - mScale) * 125);
                	mAlpha = (int) Math.max(0, (1d - alphaReduceFactor) * normalAlpha);
                } else if (mLoc.y > 0.7f * mBounds.height()) {
                	// Bottom 30% fades out: full at the 70% line, 0 at the bottom edge.
                	double alphaReduceFactor = (mLoc.y - 0.7f * mBounds.height())
                			/ (0.3f * mBounds.height());
                	double normalAlpha = 255 - (int) ((2.0f - mScale) * 100);
                	mAlpha = (int) Math.max(0, (1d - alphaReduceFactor) * normalAlpha);
                }
                
                // Between the fade bands mAlpha keeps whatever value was last set.
                mWhitePaint.setAlpha(mAlpha);

                Matrix matrix = new Matrix();
                matrix.setTranslate(mLoc.x, mLoc.y);
                // Scaled about the mote's own corner, so its position stays where it is tracked.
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
