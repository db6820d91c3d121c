/*
 * Runs a live wallpaper as a three-phase state machine driven by a handler loop: an optional title
 * sequence, then the selected scene's animation through ScenePlayer, then either touch effects
 * over a saved background or the static background. Subclasses fill mScenes, mBundles and
 * optionally mTitleTreatment in setupScenes, which the engine calls on creation and again after
 * markSetupChanged has flagged a change. Visibility and surface changes call restart, which resets
 * the player and titles, initialises the scene chosen by the "scene" preference and posts
 * DrawRunner. Each draw reschedules itself while visible, and an unlock replays the titles.
 */
package com.elsavik.wallpaper;

import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

/**
 * This is the main entry point to exposing your scenes and titles as a live
 * wallpaper
 * 
 */
public abstract class SceneLiveWallpaper extends WallpaperService {

    private static final String LOG_TAG = SceneLiveWallpaper.class.getSimpleName();
    /**
     * Scene classes keyed by int, handed to ScenePlayer together with mBundles; setupScenes must
     * set both before the engine builds its player.
     */
    protected SparseArray<Class<? extends Scene>> mScenes;
    protected SparseArray<Bundle> mBundles;
    /**
     * Default delay in ms between draws; in the effect phase the effect's own delay replaces it
     * once the fade-in has ended.
     */
    private int mFramePause = 10;
    /**
     * Shared by all engines of this service; only a non-preview engine clears it, so a preview
     * rebuilding its scenes does not use up the change meant for the wallpaper itself.
     */
    private boolean mSetupChange = false;
    protected Titles mTitleTreatment;
    private int mBackgroundColor;
    private int mFadeColor;

    /**
     * backgroundColor clears the canvas between frames and fills under the saved last frame; only
     * the RGB of fadeColor is used, with its alpha replaced by the fading alpha.
     */
    protected SceneLiveWallpaper(int backgroundColor, int fadeColor) {
        mBackgroundColor = backgroundColor;
        mFadeColor = fadeColor;
    }

    /**
     * Set the pause (in milliseconds) when rendering between frames. 10ms is a
     * safe default, but can be varied
     * depending on performance
     * 
     * @param time
     */
    public void setFramePause(int time) {
        mFramePause = time;
    }

    /**
     * Mark the setup has changed so a new set of scenes should be used next
     * time the wallpaper is displayed
     * 
     * @param changed
     */
    public void markSetupChanged(boolean changed) {
        mSetupChange = changed;
    }

    @Override
    public Engine onCreateEngine() {
        return new WallpaperEngine();
    }

    protected abstract void setupScenes();

    public class WallpaperEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {

        private Context mContext;

        private int mDesiredWidth;
        private WallpaperManager mWM;
        private Bitmap mBackground;

        private final BroadcastReceiver mReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                // ACTION_USER_PRESENT is sent when the user unlocks the device; titles replay
                // unless they are already running.
                if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                    if (!mMovieRunning) {
                        Log.d(LOG_TAG, "User present");
                        playTitles();
                    }
                }
            }

        };

        /**
         * Created with the engine and bound to that thread's looper, so draws and restarts run one
         * after another on it.
         */
        private final Handler mHandler = new Handler();
        private final DrawRunner mDrawRunner = new DrawRunner();
        private boolean mVisible = true;
        private boolean mTouchEnabled = true;
        private boolean mAnimEnabled = true;
        private boolean mFromRestart = false;
        private boolean mRunning = false;
        /**
         * Phase flags: mMovieRunning means titles, mAnimRunning the scene animation, and both
         * false the effect or static phase.
         */
        private boolean mMovieRunning = false;
        private boolean mAnimRunning = true;
        /**
         * Alpha of the fade overlay, falling by 16 per frame from 255; after 16 frames it is -1
         * and the fade stops.
         */
        private int mFadeAlpha = 255;
        /**
         * Scene id from preferences, applied at the next initialiseScene.
         */
        private int mScene = 0;
        private ScenePlayer mPlayer = null;
        private int mWidth;
        private int mHeight;
        private long mLastDrawTime;

        public WallpaperEngine() {
            super();
        }

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            mContext = SceneLiveWallpaper.this.getBaseContext();
            setOffsetNotificationsEnabled(true);
            if (mTouchEnabled) {
                setTouchEventsEnabled(true);
            }

            // setupScenes runs before the ScenePlayer is built, because the player takes mScenes
            // and mBundles when constructed.
            setupScenes();

            if (mScenes == null) {
                Log.e(LOG_TAG, "No Scenes set!");
            }

            mPlayer = new ScenePlayer(mContext, mScenes, mBundles);
            if (mTitleTreatment != null) {
                mTitleTreatment.setContext(mContext);
                mTitleTreatment.reset();
            }

            // The engine listens for every preference change until onDestroy, and the scene id is
            // read before the surface exists.
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(SceneLiveWallpaper.this);
            prefs.registerOnSharedPreferenceChangeListener(this);
            setupPrefs(prefs);
            super.onCreate(surfaceHolder);
        }

        @Override
        public void onDestroy() {
            PreferenceManager.getDefaultSharedPreferences(SceneLiveWallpaper.this)
                    .unregisterOnSharedPreferenceChangeListener(this);
            super.onDestroy();
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            Log.d(LOG_TAG, "onVisibilityChanged: " + visible + " change: " + SceneLiveWallpaper.this.mSetupChange);
            mVisible = visible;
            if (visible) {

                if (SceneLiveWallpaper.this.mSetupChange) {
                    if (!isPreview()) {
                        SceneLiveWallpaper.this.mSetupChange = false;
                    }

                    // The player gets the rebuilt scenes and the last known size before restart
                    // initialises a scene from them.
                    setupScenes();
                    if (mTitleTreatment != null) {
                        mTitleTreatment.setContext(mContext);
                    }
                    mPlayer.setScenesAndBundles(mScenes, mBundles);
                    mPlayer.setSize(mWidth, mHeight);
                }

                // Registered each time the wallpaper is shown and removed when hidden, so unlocks
                // replay titles only while visible.
                SceneLiveWallpaper.this.registerReceiver(mReceiver, new IntentFilter(Intent.ACTION_USER_PRESENT));
                restart();
            } else {
                // Clearing mRunning and dropping pending runs halts the draw loop before the scene
                // is torn down.
                mRunning = false;
                mHandler.removeCallbacks(mDrawRunner);
                try {
                    // unregisterReceiver throws IllegalArgumentException for a receiver that is
                    // not registered, e.g. when hidden without having been shown; that is ignored
                    // here.
                    SceneLiveWallpaper.this.unregisterReceiver(mReceiver);
                } catch (IllegalArgumentException e) {
                }
                removeScene();
                clearScreen();
            }
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // With mVisible false, a draw already under way does not reschedule itself.
            mVisible = false;
            mHandler.removeCallbacks(mDrawRunner);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            Log.d(LOG_TAG, "onSurfaceChanged: (" + width + "x" + height + ")");

            mWM = WallpaperManager.getInstance(mContext);
            mDesiredWidth = mWM.getDesiredMinimumWidth();
            mWidth = width;
            mHeight = height;

            // Fall back to twice the screen width if the desired width is not wider
            if (mDesiredWidth <= mWidth) {
                mDesiredWidth = mWidth * 2;
            }

            mPlayer.setSize(width, height);
            if (mBackground != null) {
                mBackground.recycle();
                mBackground = null;
            }

            // A new ARGB_8888 bitmap of the surface size holds the snapshot of the last animation
            // frame; any old one is recycled first.
            mBackground = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

            // A surface made again while shown gets no visibility call, so the loop goes on only
            // if the wallpaper is visible now.
            mVisible = isVisible();
            restart();
            super.onSurfaceChanged(holder, format, width, height);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset,
                int yPixelOffset) {
            mPlayer.setOffsets(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
            super.onOffsetsChanged(xOffset, yOffset, xOffsetStep, yOffsetStep, xPixelOffset, yPixelOffset);
        }

        @Override
        public void onTouchEvent(MotionEvent event) {
            if (mTouchEnabled) {
                // Events reach the player and the superclass only while touch is enabled.
                mPlayer.onTouchEvent(event);
                super.onTouchEvent(event);
            }
        }

        private void playTitles() {
            Log.d(LOG_TAG, "playTitles");
            if (!isPreview()) {
                // Titles not seen in preview
                mPlayer.reset();
                // Pending draws are dropped so the titles start from one posted draw, and
                // mFromRestart arms the fade-in for the animation that follows.
                mHandler.removeCallbacks(mDrawRunner);
                mFromRestart = true;
                if (mTitleTreatment != null) {
                    mTitleTreatment.reset();
                }

                // Start showing the titles...
                mMovieRunning = true;
                mHandler.post(mDrawRunner);
            }

            else {
                // Titles are skipped in preview
                mMovieRunning = false;
                mAnimRunning = true;
            }
        }

        private void draw() {
            // Draws only while running; restart clears this flag while it rebuilds.
            if (mRunning) {

                // Removing queued runs first keeps exactly one draw scheduled, even when
                // playTitles and restart have both posted DrawRunner.
                mHandler.removeCallbacks(mDrawRunner);

                long delta;
                long drawtime = System.currentTimeMillis();
                // Wall-clock gap since the previous draw, passed to titles, player and effects.
                delta = drawtime - mLastDrawTime;
                long delay = mFramePause;

                mLastDrawTime = drawtime;

                SurfaceHolder holder = getSurfaceHolder();
                Canvas canvas = null;
                try {
                    canvas = holder.lockCanvas();
                    if (canvas != null) {

                        if (mPlayer.clearBetweenFrames()) {
                            canvas.drawColor(mBackgroundColor);
                        }

                        // Phase one: titles draw until they report finished, and the animation
                        // starts on the next frame.
                        if (mMovieRunning && mTitleTreatment != null) {
                            // Render the titles
                            boolean finished = mTitleTreatment.draw(canvas, mHeight, mWidth, delta);
                            if (finished) {
                                mMovieRunning = false;
                                mAnimRunning = true;
                            }
                        }

                        else if (mAnimRunning) {

                            if (isPreview() || !mAnimEnabled) {
                                // In preview, or with animation disabled, the player is told to
                                // end via setEnd(true).
                                mPlayer.setEnd(true);
                            }

                            boolean finished = mPlayer.draw(canvas, mHeight, mWidth, delta);
                            if (finished) {
                                // Save the last frame so we can use it as the
                                // background for subsequent effects...
                                if (mPlayer.saveBackgroundForEffect()) {
                                    // When the player asks for it, its last frame is drawn into
                                    // mBackground over the background colour, so the effect phase
                                    // can paint that snapshot each frame.
                                    Canvas tmp = new Canvas(mBackground);
                                    tmp.drawColor(mBackgroundColor);
                                    mPlayer.drawLast(tmp, mHeight, mWidth, 0);
                                }
                                // Both flags false moves the loop into the effect or static phase.
                                mMovieRunning = false;
                                mAnimRunning = false;
                            }

                            // A restart sets the fade back to full strength, but only for players
                            // that fade in at start.
                            if (mFromRestart && mPlayer.fadeInAtStart()) {
                                mFadeAlpha = 255;
                            }

                            if (mFadeAlpha > 0 && !isPreview() && mPlayer.fadeInAtStart()) {
                                // Fade in from the fade colour
                                canvas.drawColor(mFadeAlpha << 24 | (mFadeColor & 0xFFFFFF));
                                // The alpha sits in the top byte over the fade colour's RGB, e.g.
                                // alpha 255 with 0x102030 gives 0xFF102030.
                                mFadeAlpha -= 16;
                                mFromRestart = false;
                            }

                        } else if (mTouchEnabled) {
                            // Effect phase: the saved snapshot goes under the effect when the
                            // player uses one.
                            if (mPlayer.saveBackgroundForEffect()) {
                                canvas.drawBitmap(mBackground, 0, 0, null);
                            }
                            long setdelay = mPlayer.drawEffect(canvas, mHeight, mWidth, delta);

                            // The effect sets the next delay only if it is positive and the
                            // fade-in has finished; otherwise mFramePause paces the loop.
                            if (setdelay > 0 && mFadeAlpha <= 0) {
                                delay = setdelay;
                            }

                            if (mFadeAlpha > 0 && !isPreview() && mPlayer.fadeInAtStart()) {
                                // Fade in from the fade colour
                                canvas.drawColor(mFadeAlpha << 24 | (mFadeColor & 0xFFFFFF));
                                mFadeAlpha -= 16;
                                mFromRestart = false;
                            }
                        }

                        else {
                            // Reset to original background
                            canvas.drawBitmap(mBackground, 0, 0, null);
                            // Static phase: repaint the saved background and finish the fade;
                            // unlike the other branches, this fade does not depend on
                            // fadeInAtStart.
                            if (mFadeAlpha > 0 && !isPreview()) {
                                // Fade in from the fade colour
                                canvas.drawColor(mFadeAlpha << 24 | (mFadeColor & 0xFFFFFF));
                                mFadeAlpha -= 16;
                                mFromRestart = false;
                            }
                        }
                    }
                } finally {
                    if (canvas != null) {
                        try {
                            // Any exception from posting is ignored, and the next draw is still
                            // scheduled below.
                            holder.unlockCanvasAndPost(canvas);
                        } catch (Exception e) {
                        }
                    }
                }
                // The loop goes on only while visible; hiding or destroying the surface ends it by
                // clearing mVisible and removing callbacks.
                if (mVisible) {
                    mHandler.postDelayed(mDrawRunner, delay);
                }
            }
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // A change to any key re-reads the scene id.
            setupPrefs(prefs);
        }

        protected void setupPrefs(SharedPreferences prefs) {

            // Stored as a string, so a non-numeric value throws NumberFormatException.
            mScene = Integer.parseInt(prefs.getString("scene", "1"));

        }

        private void restart() {

            Log.d(LOG_TAG, "Restarting");

            // Prevent further draws
            mRunning = false;

            mPlayer.reset();

            if (mTitleTreatment != null) {
                mTitleTreatment.reset();
            }
            // The old scene is removed before the selected one is initialised, and the screen is
            // cleared along the way.
            removeScene();
            initialiseScene();

            // playTitles can post DrawRunner before mRunning is set below; when restart runs on
            // the handler's own thread, that run waits until restart returns, by which time
            // mRunning is true.
            playTitles();

            // Start again now...
            mRunning = true;
            // Titles still go first outside preview, because draw checks mMovieRunning before
            // mAnimRunning.
            mAnimRunning = true;
            mHandler.post(mDrawRunner);

            Log.d(LOG_TAG, "Restarted");
        }

        protected void initialiseScene() {
            Log.d(LOG_TAG, "Initialising scene: " + mScene);
            clearScreen();
            // Loads whichever scene mScene currently names, so a preference change shows up at the
            // next restart.
            mPlayer.initialiseScene(mScene);
        }

        private void removeScene() {
            // The screen is blanked here only for players that clear between frames.
            if (mPlayer.clearBetweenFrames()) {
                clearScreen();
            }
            Log.d(LOG_TAG, "Stopping");
            mPlayer.removeScene();
        }

        private void clearScreen() {
            SurfaceHolder holder = getSurfaceHolder();
            Canvas canvas = null;
            try {
                canvas = holder.lockCanvas();
                // lockCanvas can return null when no surface is ready, and then nothing is drawn;
                // the fill is black, not the configured background colour.
                if (canvas != null) {
                    canvas.drawColor(Color.BLACK);
                }
            } finally {
                if (canvas != null) {
                    holder.unlockCanvasAndPost(canvas);
                }
            }
        }

        public class DrawRunner implements Runnable {

            /**
             * One-shot flag: the next run restarts instead of drawing and clears the flag first,
             * so the restart happens once.
             */
            private boolean mRestart = false;

            @Override
            public void run() {
                if (this.mRestart) {
                    this.mRestart = false;
                    restart();
                } else {
                    draw();
                }
            }

            public void setRestart(boolean restart) {
                mRestart = restart;
            }

        }

    }
}
