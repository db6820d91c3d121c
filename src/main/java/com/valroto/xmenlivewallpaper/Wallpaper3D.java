/*
 * Runs a live wallpaper whose stacked bitmaps slide by different amounts as the device tilts,
 * giving a parallax depth effect. onSensorChanged remaps accelerometer readings to the screen
 * rotation, low-pass filters them and turns them into roll and pitch angles. Each frame,
 * drawEffect turns those angles into per-layer offsets. setupScene loads and scales the bitmaps
 * lazily once the surface size is known, and they are recycled whenever the wallpaper is hidden,
 * resized or destroyed. Frames come from a DrawRunner posted to a Handler, which draw re-posts
 * while the wallpaper is visible; subclasses supply images and factors through onCreateEngine.
 */
package com.valroto.xmenlivewallpaper;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.WindowManager;

/**
 * This wallpaper has several layers of static images put behind each other and
 * parallaxing. When the phone is rotated, the viewport of the wallpaper is
 * moved across these layers
 * 
 */
public abstract class Wallpaper3D extends WallpaperService {

	private static final String LOG_TAG = Wallpaper3D.class.getSimpleName();

	public class WallpaperEngine extends Engine implements SensorEventListener {

		private final Handler mHandler = new Handler();
		private final DrawRunner mDrawRunner = new DrawRunner();
		/**
		 * Milliseconds between frames; draw uses it as the delay for every re-post.
		 */
		private int mFramePause = 10;

		private WallpaperManager mWM;
		private long mLastDrawTime;
		private Context mContext;
		/**
		 * Read by draw to decide whether to keep the frame loop going; cleared when hidden or when
		 * the surface is destroyed.
		 */
		private boolean visible;

		private Sensor gravitySensor;
		private SensorManager sensorManager;

		private int mWidth;
		private int mHeight;
		/**
		 * Size of the reference image after rescaling: the background, or layer 0 when there is
		 * none; all layers and the foreground are centred and offset from these values.
		 */
		private float mBGHeight;
		private float mBGWidth;

		private int background = -1;

		private int foreground;
		private int[] layers;

		private Display defaultDisplay;

		private float[] depthXFactors;
		private float[] depthYFactors;
		private Bitmap[] mLayers = null;
		private Bitmap backgroundImg = null;
		private Bitmap foregroundImg = null;

		/**
		 * Zoom applied around the screen centre; setupScene sets it 5% above the factor that maps
		 * the reference height onto the screen height.
		 */
		private float mBGScale = 1f;

		/**
		 * Filled first on every frame, so it shows wherever no bitmap covers the canvas.
		 */
		private int backgroundColor;

		/**
		 * Constructor
		 * 
		 * @param layers
		 *            array of layer image resource ids, sorted from "backed" to
		 *            "foremost"
		 * @param background
		 *            resource id of the stationary background (-1 for none)
		 * @param backgroundColor
		 *            Android color (as int) for filling the rest of the screen
		 * @param foreground
		 *            resource id of the foreground image
		 * @param depthXFactors
		 *            list of parallaxing values (0 = no movement, 1 = full
		 *            phone rotation)
		 * @param depthYFactors
		 *            list of parallaxing values (0 = no movement, 1 = full
		 *            phone rotation)
		 */
		public WallpaperEngine(int[] layers, // bmp array
				int background, // bmp
				int backgroundColor, int foreground, // bmp
				float[] depthXFactors, float[] depthYFactors // parallaxing
																// factors
		) {
			super();
			this.layers = layers;
			this.background = background;
			this.backgroundColor = backgroundColor;
			this.foreground = foreground;
			// The factor arrays are indexed by layer, so each must hold at least layers.length
			// entries.
			this.depthXFactors = depthXFactors;
			this.depthYFactors = depthYFactors;
		}

		@Override
		public void onCreate(SurfaceHolder surfaceHolder) {

			// Sensor and display handles are fetched before the base onCreate runs; the display is
			// needed later to read the current rotation.
			mContext = Wallpaper3D.this.getBaseContext();
			sensorManager = (SensorManager) mContext
					.getSystemService(Context.SENSOR_SERVICE);
			gravitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			// This engine is the listener, so readings arrive in onSensorChanged at the game rate
			// until onDestroy.
			sensorManager.registerListener(this, gravitySensor,
					SensorManager.SENSOR_DELAY_GAME);
			defaultDisplay = ((WindowManager) mContext
					.getSystemService(Context.WINDOW_SERVICE))
					.getDefaultDisplay();

			super.onCreate(surfaceHolder);
		}

		@Override
		public void onDestroy() {
			sensorManager.unregisterListener(this);
			super.onDestroy();
		}

		/**
		 * Adjust sensor data based on display rotation
		 * 
		 * @param aValues
		 *            raw accelerometer values
		 * @return values mapped to the current display rotation
		 */
		private float[] adjustAccelOrientation(float[] aValues) {
			// getRotation returns 0 to 3 for 0, 90, 180 and 270 degrees, which indexes the mapping
			// rows directly.
			int displayRotation = defaultDisplay.getRotation();
			// Rotation matrix
			float[] o = new float[3];
			// Each row swaps and flips the device axes so x and y follow the screen as currently
			// rotated; e.g. rotation 0 gives (a[0], -a[1], a[2]) and rotation 1 gives (-a[1],
			// -a[0], a[2]).
			int[][] mapping = new int[][] {
					// Sign for x, sign for y, source index for x, source
					// index for y
					{ 1, -1, 0, 1 }, // Rotation 0
					{ -1, -1, 1, 0 }, // Rotation 1
					{ -1, 1, 0, 1 }, // Rotation 2
					{ 1, 1, 1, 0 } // Rotation 3
			};
			int[] mymapping = mapping[displayRotation];
			o[0] = mymapping[0] * aValues[mymapping[2]];
			o[1] = mymapping[1] * aValues[mymapping[3]];
			o[2] = aValues[2];
			return o;
		}

		/**
		 * Low-pass filtered acceleration after rotation mapping, starting at zero.
		 */
		private double[] gravity = new double[] { 0.0, 0.0, 0.0 };
		/**
		 * Smoothed tilt angles in degrees, read by drawEffect on every frame.
		 */
		private double roll = 0.0, pitch = 0.0;

		private double parallaxXOffset = 0, parallaxYOffset = 0;
		private double deltaEstimation = 0;
		
		@Override
		public void onSensorChanged(SensorEvent event) {
			// Each reading moves the filtered gravity only 10% of the way toward the new value, so
			// brief jolts shift it little.
			final float updateFactor = 0.9f;

			float[] a = adjustAccelOrientation(event.values);

			gravity[0] = updateFactor * gravity[0] + (1 - updateFactor) * a[0];
			gravity[1] = updateFactor * gravity[1] + (1 - updateFactor) * a[1];
			gravity[2] = updateFactor * gravity[2] + (1 - updateFactor) * a[2];
			
			// re-normalize to 1g as a rapid acceleration into a vertical wall
			// can result in x**2 + y**2 + z**2 ~= 2*g**2
			double gX = gravity[0];
			double gY = gravity[1];
			double gZ = gravity[2];
			double norm_Of_g = Math.sqrt(gX * gX + gY * gY + gZ * gZ);

			// A zero vector is left as it is rather than divided.
			if (norm_Of_g != 0.0) {
				gX = gX / norm_Of_g;
				gY = gY / norm_Of_g;
				gZ = gZ / norm_Of_g;
			}

			// Inclination of the tablet can be inferred from roll and pitch
			double rollNew = 0.0f, pitchNew = 0.0f;

			// Roll is the sideways tilt, atan2(x, z) in degrees, and stays 0 when z is exactly 0;
			// e.g. a normalized (0.5, 0, 0.866) gives about 30.
			if (gZ != 0.0)
				rollNew = 180 * Math.atan2(gX, gZ) / Math.PI;
			
			// Pitch is the angle of y against the x-z plane, atan2(y, sqrt(x*x + z*z)); if that
			// root is 0 pitch stays 0. E.g. (0, -0.5, 0.866) gives about -30.
			pitchNew = Math.sqrt(gX * gX + gZ * gZ);

			if (pitchNew != 0.0)
				pitchNew =180 * Math.atan2(gY, pitchNew) / Math.PI;

			// A second half-and-half blend with the previous angles smooths further; e.g. an old
			// roll of 20 and a new one of 40 give 30.
			final float smoothing = 0.50f;
			
			roll = smoothing * roll + (1.0f - smoothing) * rollNew;
			pitch = smoothing * pitch + (1.0f - smoothing) * pitchNew;
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			// Only one sensor, dontcare
		}

		@Override
		public void onVisibilityChanged(boolean visible) {
			Log.i(LOG_TAG, "onVisibilityChanged: " + visible);
			this.visible = visible;
			// Showing loads bitmaps if needed and starts the frame loop; hiding recycles them and
			// cancels any queued frame, so nothing runs and no images are held while hidden.
			if (visible) {
				// Set up wallpaper
				setupScene();
				// And draw it
				mHandler.post(mDrawRunner);
			} else {
				removeScene();
				mHandler.removeCallbacks(mDrawRunner);

			}
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder) {
			super.onSurfaceDestroyed(holder);
			// Clearing visible stops a frame already running from re-posting itself.
			this.visible = false;
			removeScene();
			mHandler.removeCallbacks(mDrawRunner);

		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format,
				int width, int height) {
			try {
				Log.d(LOG_TAG, "onSurfaceChanged: (" + width + "x" + height
						+ ")");
				// Storing the new size and dropping the bitmaps makes the next setupScene reload
				// them scaled for this size.
				mWidth = width;
				mHeight = height;
				removeScene();
				// A surface made again while shown gets no visibility call, so the frame loop
				// that onSurfaceDestroyed stopped starts again here.
				visible = isVisible();
				if (visible)
					mHandler.post(mDrawRunner);
			} catch (Exception e) {
			}
			super.onSurfaceChanged(holder, format, width, height);
		}

		/**
		 * A null mLayers is what tells setupScene to load again; a second call does nothing more
		 * because each field is checked for null.
		 */
		private void removeScene() {
			// Recycle the bitmaps
			if (mLayers != null)
				for (int i = 0; i < mLayers.length; i++) {
					if (mLayers[i] != null)
						mLayers[i].recycle();
				}
			mLayers = null;
			if (backgroundImg != null)
				backgroundImg.recycle();
			backgroundImg = null;

			if (foregroundImg != null)
				foregroundImg.recycle();
			foregroundImg = null;
		}

		/**
		 * Rescale image and preserve aspect ratio, so that its smallest
		 * dimension equals the larger canvas dimension
		 * 
		 * @param image
		 * @param canvasWidth
		 * @param canvasHeight
		 * @return the scaled image
		 */
		private Bitmap rescalePreserveAspectRatioOverflow(Bitmap image,
				int canvasWidth, int canvasHeight) {
			// The shorter image side is scaled to the longer canvas side, so the image covers the
			// canvas in either orientation; e.g. a 2000x1000 image on a 720x1280 canvas becomes
			// 2560x1280, and a square one becomes 1280x1280.
			double dim = Math.max(canvasWidth, canvasHeight);
			double wAspectRatio = (double) image.getWidth()
					/ image.getHeight();
			double hAspectRatio = (double) image.getHeight()
					/ image.getWidth();

			// wAspectRatio exceeds hAspectRatio exactly when the image is wider than tall.
			if (wAspectRatio > hAspectRatio) {
				return Bitmap.createScaledBitmap(image, (int) (wAspectRatio
						* dim), (int) (dim), true);
			} else {
				return Bitmap.createScaledBitmap(image, (int) (dim),
						(int) (hAspectRatio * dim), true);
			}
		}

		private void setupScene() {
			try {
				// Loading runs only while no layers are held, so the call draw makes every frame
				// is cheap; the scale below is recomputed on every call.
				if (mLayers == null) {
					Log.d(LOG_TAG, "CREATING IMAGES");
					// load the bitmaps
					mLayers = new Bitmap[layers.length];
					for (int i = 0; i < layers.length; i++) {
						// Each resource is decoded at its own size, then the slot is replaced by
						// the rescaled copy.
						mLayers[i] = BitmapFactory.decodeResource(
								mContext.getResources(), layers[i], null);
						mLayers[i] = rescalePreserveAspectRatioOverflow(
								mLayers[i], mWidth, mHeight);
					}

					if (background != -1) {
						backgroundImg = BitmapFactory.decodeResource(
								mContext.getResources(), background, null);
						backgroundImg = rescalePreserveAspectRatioOverflow(
								backgroundImg, mWidth, mHeight);
					}

					foregroundImg = BitmapFactory.decodeResource(
							mContext.getResources(), foreground, null);
					foregroundImg = rescalePreserveAspectRatioOverflow(
							foregroundImg, mWidth, mHeight);

					// Compute scale factor for first time
					if (background == -1) {
						mBGHeight = mLayers[0].getHeight();
						mBGWidth = mLayers[0].getWidth();
					} else {
						mBGHeight = backgroundImg.getHeight();
						mBGWidth = backgroundImg.getWidth();
					}
				}

				// E.g. a 1280-high screen with a reference image 1280 high gives 1280 / 1280 *
				// 1.05 = 1.05.
				mBGScale = mHeight / mBGHeight * 1.05f;
			} catch (OutOfMemoryError e) {
				removeScene();
			}
		}

		private void draw() {
			// Removing any queued run first keeps a single frame chain alive even when
			// onVisibilityChanged posts another.
			mHandler.removeCallbacks(mDrawRunner);
			long drawtime = System.currentTimeMillis();
			// The wait before the next frame is always mFramePause.
			long delay = mFramePause;

			mLastDrawTime = drawtime;
			SurfaceHolder holder = getSurfaceHolder();
			Canvas canvas = null;
			try {
				canvas = holder.lockCanvas();
				if (canvas != null) {

					// Make sure the images are loaded
					setupScene();
					// Painting goes back to front: fill colour, stationary background, parallax
					// layers, then foreground.
					canvas.drawColor(backgroundColor);

					// If there is a background, draw: predefined behavior
					if (background != -1) {
						Matrix mbg = new Matrix();
						// The reference image is centred on the screen, then scaled by mBGScale
						// around the screen centre so it stays centred.
						mbg.setTranslate((mWidth / 2 - mBGWidth / 2), (mHeight
								/ 2 - mBGHeight / 2));
						mbg.postScale(mBGScale, mBGScale, mWidth / 2, mHeight
								/ 2);
						canvas.drawBitmap(backgroundImg, mbg, null);
					}

					// Draw the effect
					drawEffect(canvas);

					// Draw the foreground...
					Matrix mbg = new Matrix();
					mbg.setTranslate((mWidth / 2 - mBGWidth / 2), (mHeight / 2 - mBGHeight / 2));
					mbg.postScale(mBGScale, mBGScale, mWidth / 2, mHeight / 2);
					canvas.drawBitmap(foregroundImg, mbg, null);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Failed to draw wallpaper", e);
			} finally {
				// Only a canvas that was actually locked is unlocked and posted.
				if (canvas != null) {
					try {
						holder.unlockCanvasAndPost(canvas);
					} catch (Exception e) {
					}

				}
			}
			// Re-posting only while visible ends the loop once the wallpaper is hidden or its
			// surface destroyed.
			if (visible) {
				mHandler.postDelayed(mDrawRunner, delay);
			}
		}

		/** 
		 * Draws the parallax layers, offset by the current roll and pitch.
		 * 
		 * @param overlay
		 */
		public void drawEffect(Canvas overlay) {
			// Every layer shares the roll, pitch, reference size and scale; only its own factor
			// changes how far it moves.
			for (int i = 0; i < mLayers.length; i++) {
				Matrix m = new Matrix();

				// Roll is folded into -60..60: values between 60 and 120 clamp to 60, and values
				// past 120 mirror back, so 150 becomes 30 and -150 becomes -30.
				double rollA = roll;
				if(rollA > 60 && rollA < 120) rollA = 60;
				if(rollA > -120 && rollA < -60) rollA= -60;
				if(rollA < -120) rollA= -(180+rollA);
				if(rollA > 120) rollA= (180-rollA);
							
				// Update parallax offset
				double parallaxXOffsetNew = rollA / 90f * depthXFactors[i] * mBGWidth;
				int xPos = (int) (mWidth / 2 - mBGWidth / 2 + parallaxXOffsetNew);

				// The vertical shift is zero at a pitch of -40 and is not centred; e.g. pitch 5,
				// factor 0.22 and height 1280 give 45/90*0.22*1280 = 140.8, truncated to 140.
				double parallaxYOffsetNew = (pitch+40) / 90f * depthYFactors[i] * mBGHeight;
				int yPos = (int) parallaxYOffsetNew;
				
				
				
				// Translate
				m.setTranslate(xPos, yPos);
				// Scale around the screen centre
				m.postScale(mBGScale, mBGScale, mWidth / 2, mHeight / 2);
				// All set, draw it.
				overlay.drawBitmap(mLayers[i], m, null);
			}
		}

		/**
		 * Posted to mHandler; each run draws one frame, and draw re-posts it while the wallpaper
		 * is visible.
		 */
		public class DrawRunner implements Runnable {
			public void run() {
				draw();
			}
		}

	}
}
