/*
 * Abstract Scene that shows a list of FrameDescription images as a fading slideshow, drawn on the
 * effect overlay while draw paints nothing. Each drawEffect call adds delta to mTime. Once mTime
 * passes mTransistionTime, the frame index advances and wraps, and alpha restarts from 0, rising
 * linearly over mTransistionExecuteTime. A frame's bitmap is loaded, and its centring and scaling
 * matrix built, only when the frame index changes; reset and initialiseScene recycle that bitmap.
 * Nothing is drawn until setFrameImages supplies an array.
 */
package com.elsavik.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.MotionEvent;
import android.view.animation.LinearInterpolator;

public abstract class SceneTransition extends Scene {
	
	private final static String LOG_TAG = SceneTransition.class.getSimpleName();
	public static final int MINIMUM_TX_TIME = 2000;
	
	protected int mTransistionTime = MINIMUM_TX_TIME;
	/**
	 * The fade-in length is 1000, half of MINIMUM_TX_TIME, and setTransitionTime leaves it
	 * unchanged; with a transition time of 5000 an image fades in over the first 1000 and then
	 * holds fully opaque.
	 */
	protected int mTransistionExecuteTime = MINIMUM_TX_TIME/2;
	private LinearInterpolator mInter = new LinearInterpolator();
	private static final int MAX_ALPHA = 255;
	
	protected FrameDescription[] mFrameDescs;
	protected Bitmap mBackground;
	protected int mFrame = 0;
	/**
	 * -1 matches no frame index, so the first doDraw always loads the bitmap for frame 0.
	 */
	protected int mPrevFrame = -1;
	protected boolean mBackgroundFill = false;
	protected int mBackgroundColor = Color.BLACK;
	private Matrix mMatrix;
	private int mBGWidth;
	private int mBGHeight;
	
	protected int mTime = 0;
	protected int mAlpha = 0;
	
	public SceneTransition(Context context) {
		super(context);
	}
	
	/**
	 * Holds an image file name, portrait and landscape layout codes that setupMatrix compares with
	 * FILL_PARENT and WRAP_CONTENT, and optional decode options.
	 */
	public class FrameDescription {
		
		private String mImageFile;
		private int mLayoutWidth;
		private int mLayoutHeight;
		private int mLandLayoutWidth;
		private int mLandLayoutHeight;
		public FrameDescription(String imageFile, int layout_width, int layout_height, int land_layout_width, int land_layout_height) {
			mImageFile = imageFile;
			mLayoutHeight = layout_height;
			mLayoutWidth = layout_width;
			mLandLayoutWidth = land_layout_width;
			mLandLayoutHeight = land_layout_height;
			
		}
		
		public String getImageFile() {
			return mImageFile;
		}
		
		/**
		 * Layout : 1 NONE, 2 FIXED
		 */
		public int getLayoutWidth() {
			return mLayoutWidth;
		}
		
		/**
		 * Layout : 1 NONE, 2 FIXED
		 */
		public int getLayoutHeight() {
			return mLayoutHeight;
		}
		
		/**
		 * Layout : 1 NONE, 2 FIXED
		 */
		public int getLandLayoutWidth() {
			return mLandLayoutWidth;
		}
		
		/**
		 * Layout : 1 NONE, 2 FIXED
		 */
		public int getLandLayoutHeight() {
			return mLandLayoutHeight;
		}

		private BitmapFactory.Options mOptions;
		
		public void setOptions(final BitmapFactory.Options options) {
			mOptions = options;
		}
		
		public BitmapFactory.Options getOptions() {
			return mOptions;
		}
	}

	public SceneTransition() {
	}
	
	public void setTransitionTime(final int time) {
		mTransistionTime = time;
	}
	
	public void setFrameImages(FrameDescription[] framedesc) {
		mFrameDescs = framedesc;
	}
	
	public void setBackgroundFill(boolean background) {
		mBackgroundFill = background;
	}
	
	public void setBackgroundColor(int color) {
		mBackgroundColor = color;
	}

	@Override
	public void initialiseScene() {
		if (mBackground != null) {
            mBackground.recycle();
            mBackground = null;
        }
	}
	
	@Override
	public void onTouchEvent(MotionEvent event) {
		
	}
	
	public boolean clearBetweenFrames() {
		return false;
	}

	public boolean saveBackgroundForEffect() {
		return false;
	}

	public boolean fadeInAtStart() {
		return false;
	}

	@Override
	public boolean draw(Canvas canvas, int height, int width, long delta) {
		return true;
	}
	
	/**
	 * All drawing goes to the overlay, and the returned value comes from doDraw.
	 */
	@Override
	public long drawEffect(Canvas overlay, int height, int width, long delta) {
		return doDraw(overlay, height, width, delta);
	}

	
	
	protected long doDraw(Canvas overlay, int height, int width, long delta) {
		if (mFrameDescs != null) {
			mTime += delta;
			// The comparison is strict, so a frame stays until mTime exceeds the transition time;
			// with three frames the order runs 0, 1, 2, 0.
			if (mTime > mTransistionTime) {
				// on to the next transition
				mTime = 0;
				mAlpha = 0;
				mFrame++;
				if (mFrame >= mFrameDescs.length) {
					mFrame = 0;
				}
				
			}
			// Example: mTime 500 over 1000 gives a fraction of 0.5 and alpha round(127.5) = 128;
			// mTime 1500 gives 383, clamped to 255. After reaching 255, alpha is not recomputed
			// until a frame change sets it back to 0.
			if (mAlpha < MAX_ALPHA) {
				// update the current current alpha
				float fraction = mInter.getInterpolation( ((float) mTime/mTransistionExecuteTime));
				mAlpha = Math.round( fraction * MAX_ALPHA);
				if(mAlpha>MAX_ALPHA) {
					mAlpha=MAX_ALPHA;
				}
				// mPaint comes from Scene; the same paint is used for drawBitmap below, so the
				// alpha fades the whole image.
				mPaint.setAlpha(mAlpha);
			}
			
			FrameDescription frame = mFrameDescs[mFrame];
			doGetBitmapForFrame(frame, height, width);
			
			if (mBackground != null) {
				overlay.drawBitmap(mBackground, mMatrix, mPaint);
			}
		}
		
		// Returns 10 while the image is still fading in, and the full transition time once it is
		// opaque.
		return mAlpha < MAX_ALPHA ? 10 : mTransistionTime;
	}
	
	
	private void doGetBitmapForFrame(FrameDescription frame, int height, int width) {
		// Each time the frame index moves, the old bitmap is recycled before the new one replaces
		// it.
		if (mPrevFrame != mFrame) {
			// only do this once per frame
			if (mBackground != null) {
                mBackground.recycle();
                mBackground = null;
            }
			mBackground = getBitmapForFrame( frame );
			mPrevFrame = mFrame;
			if (mBackground != null) {
				
				// size and matrix are computed once per frame change
				mBGWidth = mBackground.getWidth();
				mBGHeight = mBackground.getHeight();
				
				// The matrix uses the height and width passed at the moment of the frame change; a
				// later size change takes effect only at the next frame change or after reset.
				mMatrix = setupMatrix(height, width, frame);
			}
		}
	}
	
	
	private Matrix setupMatrix(int height, int width, FrameDescription frame) {
		// The translation centres the image using integer division; postScale below pivots on the
		// screen centre, so the image stays centred after scaling.
		Matrix m = new Matrix();
		// Matrix used to center the image
		m.setTranslate(width / 2 - mBGWidth / 2, height / 2 - mBGHeight / 2);
		
		// default scaling (ie no scale)
		float scaleX = 1f;
		float scaleY = 1f;
		
		// Background fill wins only when the image is smaller than the screen in at least one
		// dimension, and it scales each axis on its own. Example: a 540x960 image on 1080x1920
		// gets scales of 2 and 2.
		if (mBackgroundFill && (mBGWidth < width || mBGHeight < height)) {
			// scale to fill the screen
			scaleX = (float)width / mBGWidth;
			scaleY = (float)height / mBGHeight;
		} else {

			// default to portrait layouts
			int layout_height = frame.getLayoutHeight();
			int layout_width = frame.getLayoutWidth();
			
			// if the width is > height then change to use the landscape layouts
			if (width > height) {
				// Landscape layouts apply only when width is strictly greater than height; a
				// square screen uses the portrait ones.
				layout_height = frame.getLandLayoutHeight();
				layout_width = frame.getLandLayoutWidth();
			}
			// Example: width FILL_PARENT with height WRAP_CONTENT, a 720-wide image and a
			// 1080-wide screen give 1.5 on both axes. Any combination not matched here keeps a
			// scale of 1.
			if ((layout_height == FILL_PARENT) && (layout_width == FILL_PARENT)) {
				// both fixed so scale to fill the screen
				scaleY = (float)height / mBGHeight;
				scaleX = (float)width / mBGWidth;
			} else if (layout_width == FILL_PARENT && layout_height == WRAP_CONTENT) {
				// fixed width and no set to same scaling as width
				scaleX = (float)width / mBGWidth;
				scaleY = scaleX;
			} else if (layout_width == WRAP_CONTENT && layout_height == FILL_PARENT) {
				// fixed height and no width so set same scale to same as height
				scaleY = (float)height / mBGHeight;
				scaleX = scaleY;
			}
		}
		
		// scale with pivot point centre
		m.postScale(scaleX, scaleY, width/2, height/2);
		
		return m;
	}

	/**
	 * Subclasses may override this to supply a bitmap. If it returns null, nothing is drawn, and
	 * because mPrevFrame is already updated, loading is not retried until the frame changes or
	 * reset runs.
	 */
	protected Bitmap getBitmapForFrame(FrameDescription frame) {
		return getScaledImageFromFile(frame.getImageFile(), true);
	}


	@Override
	public void reset() {
		// mFrame, mTime and mAlpha are kept, so playback resumes at the same frame and fade point.
		if (mBackground != null) {
            mBackground.recycle();
            mBackground = null;
        }
		// The next draw loads the current frame's bitmap again.
		mPrevFrame = -1;
	}

}
