/*
 * Plays a frame-by-frame animation from an array of bitmap resource ids, drawing one frame per
 * call and stepping the index as delta milliseconds build up. The host calls initialiseScene first
 * to measure the first frame, then calls draw or drawEffect repeatedly. Both go through doDraw,
 * which draws mFrame and then moves it within the mStartFrame..mEndFrame window according to the
 * loop mode, hold time and play flags. Subclasses supply onChangeDirection and onRestartLoop,
 * which doDraw calls whenever playback turns around or jumps back to the start frame.
 */
package com.elsavik.wallpaper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.RectF;

/**
 * Base class for scenes that are not built programmatically, but rather from
 * rendering an animation
 * frame-by-frame from individual bitmaps...
 * 
 */
public abstract class SceneFrames extends Scene {

    /**
     * doDraw treats any loop mode other than LOOP_REVERSE as a restart, with or without a
     * final-frame hold.
     */
    public static final int LOOP_RESTART = 1;
    public static final int LOOP_REVERSE = 2;

    /**
     * Index into mFrames of the frame drawn on the next call; doDraw steps it by mDirection and
     * pulls it back inside the start/end window before it is drawn again.
     */
    protected int mFrame = 0;
    /**
     * Step per frame: +1 plays forward and -1 plays backward; only LOOP_REVERSE at the end or a
     * fall below the start frame flips it.
     */
    protected int mDirection = 1;
    /**
     * Milliseconds counted towards mHoldTime while parked on the end frame, on every call once the
     * hold has begun; doRestartLoop zeroes it.
     */
    protected int mActualHoldTime;
    protected int mHoldTime;

    /**
     * Indexed by mFrame in drawFrame; start and end frames are not checked against its length, so
     * an out-of-range value throws there.
     */
    private int[] mFrames;
    private int mLoopMode = LOOP_REVERSE;
    /**
     * Frames per second; doDraw turns it into a frame period of (int)(1000/rate) ms, e.g. 15 fps
     * gives 66 ms.
     */
    private int mFrameRate = 15;
    protected boolean mPlaying = true;
    protected boolean mPlayOnce = false;
    private int mStartFrame;
    private int mEndFrame;
    /**
     * Milliseconds spent on the current frame, zeroed each time the frame steps.
     */
    private long mTimeOnCurrentFrame;
    /**
     * Resource id of the background; drawLast draws it only when positive.
     */
    private int mBackgroundDrawable;
    private boolean mBackgroundFill = false;

    /**
     * Size of the first frame as measured by initialiseScene; drawFrame divides by the height, so
     * it must be set before any drawing.
     */
    protected int mFrameWidth;
    protected int mFrameHeight;
    protected float mFrmX;
    protected float mFrmY;

    /**
     * 
     * @param context The context of the android application hosting the scene
     * @param frames An array containing the resource ids of one or more bitmaps
     */
    public SceneFrames(Context context, int[] frames) {
        super(context);
        // frames must not be null; the end frame defaults to the last index, so an empty array
        // gives -1.
        mFrames = frames;
        mStartFrame = 0;
        mEndFrame = mFrames.length - 1;
    }

    @Override
    public void reset() {
        // Returns to frame 0 moving forward; the start/end window, play flags and timers are left
        // as they are.
        mFrame = 0;
        mDirection = 1;
    }

    /**
     * Called from doDraw with the new direction, +1 or -1, right after it flips.
     */
    protected abstract void onChangeDirection(int newDir);

    /**
     * Called by doRestartLoop after the frame, timers and play-once flag have been reset.
     */
    protected abstract void onRestartLoop();

    /**
     * Set the loop parameters for this scene. In LOOP_REVERSE mode, the
     * animation works up to the last
     * frame and then back down to the first, and then up again ad-infinitum. In
     * LOOP_RESTART mode, once it
     * reaches the last frame the animation is played again. If a hold time is
     * defined, also in
     * LOOP_RESTART mode, the animation will stay on the last frame for the
     * specified period.
     * 
     * @param loopMode
     * @see {@link #setPlayParameters(int, int, int)}, {@link #setFinalFrameHold(int)}
     */
    public void setLoopMode(int loopMode) {
        this.mLoopMode = loopMode;
    }

    /**
     * Set the frame rate for the animation
     * 
     * @param frameRate
     * 
     * 
     */
    public void setFrameRate(int frameRate) {
        this.mFrameRate = frameRate;
    }

    public int getEndFrame() {
        return mEndFrame;
    }

    /**
     * Define the bitmap which is the last frame in the animation
     * 
     * @param endFrame
     */
    public void setEndFrame(int endFrame) {
        this.mEndFrame = endFrame;
    }

    public int getStartFrame() {
        return mStartFrame;
    }

    /**
     * Define the bitmap which is the first frame in the animation
     * 
     * @param startFrame
     */
    public void setStartFrame(int startFrame) {
        this.mStartFrame = startFrame;
    }

    /**
     * Convenience method for setting the start frame, end frame and loop mode
     * 
     * @param startFrame
     * @param endFrame
     * @param loopMode
     * @see setStartFrame, setEndFrame, setLoopMode
     */
    public void setPlayParameters(int startFrame, int endFrame, int loopMode) {
        this.mStartFrame = startFrame;
        this.mEndFrame = endFrame;
        this.mLoopMode = loopMode;

    }

    /**
     * Define for how long the final frame of the animation should be kept
     * on-screen before the animation is
     * restarted. Use this when loop mode is LOOP_RESTART
     * 
     * @param holdTime
     * @see {@link #setLoopMode(int)}, {@link #setPlayParameters(int, int, int)}
     */
    public void setFinalFrameHold(int holdTime) {
        this.mHoldTime = holdTime;
    }

    /**
     * Define a background drawable for the animation
     * 
     * @param background
     */
    public void setBackground(int background) {
        mBackgroundDrawable = background;
    }

    /**
     * Indicate whether the frames of the animation actually fill the view
     * 
     * @param fill
     */
    public void setBackgroundFill(boolean fill) {
        mBackgroundFill = fill;
    }

    protected int getFrameWidth() {
        return mFrameWidth;
    }

    protected int getFrameHeight() {
        return mFrameHeight;
    }

    @Override
    public void drawLast(Canvas canvas, int height, int width, long delta) {
        if (mBackgroundDrawable > 0) {
            // Fetched, drawn and recycled within this call, so a new bitmap is obtained each time.
            Bitmap background = getScaledImage(mBackgroundDrawable, true);
            int bgWidth = background.getWidth();
            int bgHeight = background.getHeight();
            Matrix m = new Matrix();
            // Integer halves centre the bitmap, e.g. a 480x800 bitmap on a 720x1280 canvas is
            // translated by (120, 240).
            m.setTranslate(width / 2 - bgWidth / 2, height / 2 - bgHeight / 2);
            // Stretches only when fill is on and the bitmap is short of the canvas in either
            // dimension; X and Y scale independently about the centre, so the aspect ratio can
            // change, e.g. 360x800 on 720x1280 scales by 2.0 and 1.6.
            if (mBackgroundFill && (bgWidth < width || bgHeight < height)) {
                float scaleX = (float) width / bgWidth;
                float scaleY = (float) height / bgHeight;
                m.postScale(scaleX, scaleY, width / 2, height / 2);
            }
            canvas.drawBitmap(background, m, mPaint);
            background.recycle();
        }
    }

    /*
     * draw()
     * 
     * Draw the current frame and update positioning data for next cycle
     * 
     * canvas - canvas to draw into
     * width - width of canvas
     * height - height of canvas
     * delta - milliseconds since last frame rendered
     */
    @Override
    public boolean draw(Canvas canvas, int height, int width, long delta) {
        // Always reports true after one draw-and-advance step.
        doDraw(canvas, height, width, delta);
        return true;
    }

    /**
     * Draw an animation on the overlay
     * 
     * @param overlay
     *            The canvas on which to render the animation
     * @param height
     *            The canvas overlay height
     * @param width
     *            The canvas overlay width
     * @param delta
     *            The number of milliseconds since the last animation frame was
     *            rendered
     */
    @Override
    public long drawEffect(Canvas overlay, int height, int width, long delta) {
        // Renders and advances exactly as draw does; the fixed 10 goes back to the caller.
        doDraw(overlay, height, width, delta);
        return 10;
    }

    /**
     * Calculate the X offset at which the animation frames are to be displayed
     * at. The default is to center
     * the frame horizontally, but subclasses can override it
     * 
     * @param frameWidth
     *            The width of each animation frame
     * @param frameHeight
     *            The height of each animation frame
     * @param width
     *            The width of the canvas overlay on which the frames are to be
     *            rendered
     * @param height
     *            The height of the canvas overlay on which the frames are to be
     *            rendered
     * @return The X offset
     */
    protected float getXPos(int frameWidth, int frameHeight, int width, int height) {
        // E.g. a 400-wide frame on a 720-wide canvas gives 160.
        return width / 2.0f - frameWidth / 2.0f;
    }

    /**
     * Calculate the Y offset at which the animation frames are to be displayed
     * at. The default is to center
     * the frame vertically, but subclasses can override it
     * 
     * @param frameWidth
     *            The width of each animation frame
     * @param frameHeight
     *            The height of each animation frame
     * @param width
     *            The width of the canvas overlay on which the frames are to be
     *            rendered
     * @param height
     *            The height of the canvas overlay on which the frames are to be
     *            rendered
     * @return The Y offset
     */
    protected float getYPos(int frameWidth, int frameHeight, int width, int height) {
        return height / 2.0f - frameHeight / 2.0f;
    }

    /**
     * Stop playback of the animation
     */
    public void stop() {
        // Clearing both flags makes isPlaying false, so doDraw keeps showing mFrame without
        // advancing.
        mPlayOnce = false;
        mPlaying = false;
    }

    /**
     * Start playback of the animation
     */
    public void play() {
        mPlaying = true;
    }

    /**
     * Play the frames once only. Overrides the loop mode defined for the
     * animation
     */
    public void playOnce() {
        // mPlaying stays false so that doRestartLoop, which clears mPlayOnce, ends playback after
        // one cycle; in LOOP_REVERSE that cycle runs up to the end frame and back below the start.
        mPlayOnce = true;
        mPlaying = false;
    }

    /**
     * Returns true if an animation is in the process of rendering
     */
    public boolean isPlaying() {
        return mPlaying || mPlayOnce;
    }

    /**
     * Get the bounds of the animation frame rect
     */
    public RectF getFrameBounds() {
        // Built from mFrmX/mFrmY, where drawFrame last placed the frame before scaling it, and the
        // measured frame size, as a new RectF on every call.
        return new RectF(mFrmX, mFrmY, mFrmX + mFrameWidth, mFrmY + mFrameHeight);
    }

    public void doDraw(Canvas overlay, int height, int width, long delta) {
        if (!mPlaying && !mPlayOnce) {
            // Show stationary shot if not playing
            drawFrame(overlay, height, width, mFrame);
        }

        else {

            // The frame is drawn before stepping, so a step taken now shows on the next call.
            drawFrame(overlay, height, width, mFrame);

            mTimeOnCurrentFrame += delta;
            // Strict comparison: at 15 fps the frame steps once more than 66 ms have built up; a
            // rate of zero gives an infinite float that the int cast turns into Integer.MAX_VALUE,
            // so the frame never steps. During a final-frame hold it steps on every call, so each
            // delta counts towards the hold.
            if (mTimeOnCurrentFrame > (int) (1000.0f / mFrameRate) || mActualHoldTime > 0) {
                mTimeOnCurrentFrame = 0;
                mFrame += mDirection;
            }

            // On overshooting the end, LOOP_REVERSE clamps back to the end frame and turns round,
            // so the end frame is shown again on the way down.
            if (mFrame > mEndFrame) {
                if (mLoopMode == LOOP_REVERSE) {
                    mDirection = -mDirection;
                    mFrame = mEndFrame;
                    onChangeDirection(mDirection);
                } else if (mHoldTime > 0) {
                    mFrame = mEndFrame;
                    mActualHoldTime += delta;
                    if (mActualHoldTime > mHoldTime) {
                        this.doRestartLoop();
                    }
                } else {
                    doRestartLoop();
                }

            }

            else if (mFrame < mStartFrame) {
                // Falling below the start only happens while moving backward; the direction flips
                // back to forward before the loop restarts at the start frame.
                mDirection = -mDirection;
                onChangeDirection(mDirection);
                doRestartLoop();
            }

        }
    }

    private void doRestartLoop() {
        // Zeroing both timers keeps the new loop's first frame from inheriting time, and clearing
        // mPlayOnce is what ends a playOnce run.
        mActualHoldTime = 0;
        mFrame = mStartFrame;
        mTimeOnCurrentFrame = 0;
        mPlayOnce = false;
        onRestartLoop();
    }

    private void drawFrame(Canvas overlay, int height, int width, int frameNo) {
        Bitmap bmp = getBitmapUsingPreviousSettings(mFrames[frameNo]);
        Matrix m = new Matrix();
        // Places the frame at getXPos/getYPos, centred by default, then scales it uniformly by
        // canvas height over frame height about the centre, e.g. a 400-high frame on an 800-high
        // canvas doubles, so the frame spans the full height whatever the width.
        mFrmX = getXPos(mFrameWidth, mFrameHeight, width, height);
        mFrmY = getYPos(mFrameWidth, mFrameHeight, width, height);
        m.setTranslate(mFrmX, mFrmY);
        float scale = (float) height / mFrameHeight;
        m.postScale(scale, scale, width / 2, height / 2);

        // With fill on, the background goes under the frame using the same matrix.
        if (mBackgroundFill) {
            Bitmap bg = getBitmapUsingPreviousSettings(mBackgroundDrawable);
            overlay.drawBitmap(bg, m, mPaint);
            bg.recycle();
        }
        overlay.drawBitmap(bmp, m, mPaint);
        // Both bitmaps are recycled after drawing, so each call fetches them again.
        bmp.recycle();
    }

    @Override
    public void initialiseScene() {
        // Only the first frame is measured and every frame is drawn with its size; mFrames must
        // hold at least one id.
        Bitmap frm = getScaledImage(mFrames[0], true);
        mFrameWidth = frm.getWidth();
        mFrameHeight = frm.getHeight();
        frm.recycle();
    }

}
