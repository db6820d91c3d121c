/*
 * Host part: the wallpaper engine's surface, which Robolectric lacks. The canvas draws into an
 * ARGB_8888 bitmap of the surface frame's size, and each post keeps that bitmap as the last frame.
 */
package com.valroto.xmenlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.SurfaceHolder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

@Implements(className = "com.android.internal.view.BaseSurfaceHolder", isInAndroidSdk = false)
public class ShadowBaseSurfaceHolder {

	@RealObject
	private SurfaceHolder mHolder;
	private Bitmap mSurface;
	private Bitmap mPosted;
	private int mPostCount;

	@Implementation
	protected Canvas lockCanvas() {
		Rect frame = mHolder.getSurfaceFrame();
		if (mSurface == null || mSurface.getWidth() != frame.width()
				|| mSurface.getHeight() != frame.height()) {
			mSurface = Bitmap.createBitmap(frame.width(), frame.height(), Bitmap.Config.ARGB_8888);
		}
		return new Canvas(mSurface);
	}

	@Implementation
	protected Canvas lockCanvas(Rect dirty) {
		return lockCanvas();
	}

	@Implementation
	protected void unlockCanvasAndPost(Canvas canvas) {
		mPosted = mSurface;
		mPostCount++;
	}

	/** The last frame posted, or null before the first. */
	public Bitmap getPostedFrame() {
		return mPosted;
	}

	public int getPostCount() {
		return mPostCount;
	}
}
