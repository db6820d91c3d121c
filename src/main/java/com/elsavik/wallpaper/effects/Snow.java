/*
 * Animates falling snowflakes over a rectangle: the constructor decodes sprites and creates
 * flakes, and each draw call rebuilds the shared paint, then moves, spins and paints every flake
 * by one step. The gravity vector and the Brownian switch can be changed between frames and take
 * effect on the next draw. A flake more than 60 px below or beside the bounds respawns on the top
 * edge with the next sprite and a new scale, angle and rotation. After dispose the bitmaps are
 * gone and drawing paints nothing.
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

public class Snow {
    private static final int[] SPARKS = new int[] { R.drawable.snowflake1, R.drawable.snowflake2,
        R.drawable.snowflake3, R.drawable.snowflake4, R.drawable.snowflake5 };
    protected BitmapFactory.Options mOptions;
    private Bitmap mSparkBitmaps[];
    private Context mContext;
    private RectF mBounds;
    private List<Snowflake> mSparks;
    private Paint mWhitePaint;
    private PointF mGravityVector;

    public Snow(Context parent, BitmapFactory.Options options, RectF area, int num) {
    	this(parent, options, SPARKS, area, num);
    }
    
    /**
     * drawables must be non-empty when num is positive, since Random.nextInt rejects a zero bound.
     * Per-flake gravity lies in [4, 5.5).
     */
    public Snow(Context parent, BitmapFactory.Options options, int[] drawables, RectF area, int num) {
        mContext = parent;
        mBounds = area;

        mGravityVector = new PointF(0f, 1f);
        Random random = new Random(System.currentTimeMillis());

    	mSparkBitmaps = new Bitmap[drawables.length];
        for (int i = 0; i < drawables.length; i++) {
        	mSparkBitmaps[i] = getScaledImage(drawables[i], options);
        }

        mSparks = new ArrayList<Snowflake>();
        for (int i = 0; i < num; i++) {
            int star = random.nextInt(drawables.length);
            float gravity = 4f + ((float) Math.random() * 1.5f);
            Snowflake e = new Snowflake(gravity, star);
            mSparks.add(e);
        }
    }

    /**
     * The PointF is kept, not copied, and read every frame. Velocity eases toward the new
     * direction over several frames through the 0.8/0.2 smoothing.
     */
    public void setGravityVector(PointF gravityVector) {
    	mGravityVector = gravityVector;
    }
    
    /**
     * With Brownian motion off, flakes move straight along the gravity vector and keep their last
     * drift angle until it is turned back on.
     */
    public void disableBrownianMovement() {
		for (Snowflake e : mSparks) {
			e.disableBrownianMovement();
		}
    }

    public void enableBrownianMovement() {
		for (Snowflake e : mSparks) {
			e.enableBrownianMovement();
		}
    }
    
    /**
     * Null options turn off density scaling and subsampling. The options used stay in mOptions.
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
        // This is 0x99FFFFFF, white at alpha 153. Flakes then set their own alpha.
        mWhitePaint.setColor((153 << 24) + (255 << 16) + (255 << 8) + 255);
        mWhitePaint.setStrokeWidth(1);

        mWhitePaint.setAntiAlias(true);

        for (Snowflake e : mSparks) {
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

    private class Snowflake {
        private PointF mLoc;
        private int mSparkNum;
        private float mGravity;
        private int mAlpha;
        private PointF mMove;
        private double mBrownRadians;
        private int mRotation;
        private float mScale;
		private boolean mApplyBrownian;

        public Snowflake(float gravity, int sparkNum) {
            mGravity = gravity;
            mSparkNum = sparkNum;
            mScale = 1f + ((float) Math.random() * 1f);
            mApplyBrownian = true;

            reset();
        }
        
        public void disableBrownianMovement() {
			mApplyBrownian = false;
		}

		public void enableBrownianMovement() {
			mApplyBrownian = true;
		}

		/**
		 * Unlike the other effects, the start point is offset by mBounds.left and top. Alpha runs
		 * from 130 to 255 with scale, and rotation starts roughly between -180 and 180 degrees.
		 */
		public void reset() {
            mLoc = new PointF(mBounds.left + (float) (Math.random() * mBounds.width()),
            		mBounds.top + (float) (Math.random() * mBounds.height()));
            mMove = new PointF(0f, 0f);
            mAlpha = 255 - (int) ((2.0f - mScale) * 125);
            mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
            mRotation = (int) (Math.random() * 360 - 180);
        }

        public void draw(Canvas overlay) {
            if ((mSparkBitmaps != null) && (overlay != null)) {
                mLoc.offset(mMove.x, mMove.y);
                if (mApplyBrownian && Math.random() < 0.3f) {
                    mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
                }

                // Apply some Brownian motion to make the snow more realistic
                if (mApplyBrownian) {
	                double cs = Math.cos(mBrownRadians);
	                double sn = Math.sin(mBrownRadians);
	                // Turning the gravity vector by θ in [-π/2, π/2) tilts the drift up to a
	                // quarter turn to either side. With (0, 1) and θ = 0 the target is straight
	                // down at gravity × scale, for example 5 × 1.5 = 7.5 px per frame.
	                double px = mGravityVector.x * cs - mGravityVector.y * sn;
	                double py = mGravityVector.x * sn + mGravityVector.y * cs;
	                mMove.x = (0.8f * mMove.x) + (float) (0.2f * px * mGravity * mScale);
	                mMove.y = (0.8f * mMove.y) + (float) (0.2f * py * mGravity * mScale);
                } else {
	                mMove.x = (0.8f * mMove.x) + (0.2f * mGravityVector.x * mGravity * mScale);
	                mMove.y = (0.8f * mMove.y) + (0.2f * mGravityVector.y * mGravity * mScale);
                }
                
                // Exits are tested only below and to the sides, with a 60 px margin. Respawn puts
                // the flake on the top edge at a random x inside the bounds.
                if ((mLoc.y > mBounds.bottom + 60) || (mLoc.x < mBounds.left - 60) || (mLoc.x > mBounds.right + 60)) {
                    mLoc = new PointF(mBounds.left + (float) Math.random() * mBounds.width(), mBounds.top);
                    mSparkNum = (mSparkNum + 1) % mSparkBitmaps.length;
                    mMove = new PointF(0f, 0f);
                    mScale = 1f + ((float) Math.random() * 1f);
                    mAlpha = 255 - (int) ((2.0f - mScale) * 125);
                    mBrownRadians = -(Math.PI / 2) + (Math.random()) * Math.PI;
                    mRotation = (int) (Math.random() * 360 - 180);
                }

                mWhitePaint.setAlpha(mAlpha);

                Matrix matrix = new Matrix();
                // Centering the bitmap on the origin first makes the rotation spin it about its
                // own middle. The translation then puts that middle on mLoc.
                matrix.setTranslate(-mSparkBitmaps[mSparkNum].getWidth()/2f, -mSparkBitmaps[mSparkNum].getHeight()/2f);
                matrix.postRotate(mRotation);
                matrix.postTranslate(mLoc.x, mLoc.y);
                // Scaled about the flake's own center, so its position stays where it is tracked.
                matrix.postScale(mScale, mScale, mLoc.x, mLoc.y);

                // This adds 10 to 19 degrees per frame, and the new angle shows on the next draw.
                mRotation += (int) (Math.random() * 10) + 10;
                
                overlay.drawBitmap(mSparkBitmaps[mSparkNum], matrix, mWhitePaint);
            }
        }
    }
    
}
