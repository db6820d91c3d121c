/*
 * Holds one active Scene, built by reflection from a map of scene classes keyed by number, and
 * passes sizing, drawing, touch, offset and lifecycle calls on to it. initialiseScene picks the
 * class by key for a positive number, or by cycling through map positions otherwise. It hands the
 * matching Bundle to RemoteScene or BundleScene instances, then sizes and initialises the scene.
 * While no scene exists, the forwarding methods do nothing, the boolean queries return true and
 * drawEffect returns 0. A scene created before any setSize call gets a size of 0 by 0.
 */
package com.elsavik.wallpaper;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseArray;
import android.view.MotionEvent;

import com.elsavik.wallpaper.provider.RemoteScene;

import java.lang.reflect.Constructor;

public class ScenePlayer {
	
	private static final String LOG_TAG = ScenePlayer.class.getSimpleName();
	
	private SparseArray<Class<? extends Scene>> mScenes;
	private SparseArray<Bundle> mBundles;
	private Scene mCurrentScene;
    private int mCurrentSceneNum;
	private int mWidth;
	private int mHeight;
	private Context mContext;
	/**
	 * Position in mScenes, not a key, of the next class used in rotate mode; it advances after
	 * each rotate-mode creation and wraps to 0 when it reaches the map size.
	 */
	private int mRotateNum = 0;

	public ScenePlayer(Context ctx, SparseArray<Class<? extends Scene>> scenes, SparseArray<Bundle> bundles) {
		mScenes = scenes;
		mBundles = bundles;
		mContext = ctx;	
	}


	public void setScenesAndBundles(SparseArray<Class<? extends Scene>> scenes, SparseArray<Bundle> bundles) {
		mScenes = scenes;
		mBundles = bundles;
	}

	public void setSize(int width, int height) {
		mWidth = width;
		mHeight = height;
		if(mCurrentScene != null) {
			mCurrentScene.setSize(width, height);
		}
	}
	
	public void reset() {
		if(mCurrentScene != null) {
			mCurrentScene.reset();
		}
	}
	
	public boolean draw(Canvas canvas, int height, int width, long delta) {
		if(mCurrentScene != null) {
			return mCurrentScene.draw(canvas, height, width, delta);
		} else {
			return true;
		}
	}
	
	/**
	 * The scene always receives a delta of 0 here, whatever delta is passed in.
	 */
	public void drawLast(Canvas canvas, int height, int width, long delta) {
		if(mCurrentScene != null) {
			mCurrentScene.drawLast(canvas, height, width, 0);
		}
	}
	
	
	public long drawEffect(Canvas overlay, int height, int width, long delta) {
		if(mCurrentScene != null) {
			return mCurrentScene.drawEffect(overlay, height, width, delta);
		} else {
			return 0;
		}
	}
	
	/**
	 * The argument is not read; any call moves the current scene to its end animation.
	 */
	public void setEnd(boolean end) {
		if(mCurrentScene != null) {
			mCurrentScene.setToEndAnim();
		}
	}
	
	public void initialiseScene(int sceneNum) {
		try { 
			Log.d(LOG_TAG, "Initialising scene: " + sceneNum);
            // Example: with keys {1, 3, 5}, sceneNum 3 builds the class under key 3, while
            // sceneNum 4 is absent and falls back to the first entry, key 1.
            if (sceneNum>0) {
                int key = sceneNum;
                Class<? extends Scene> scene = mScenes.get(sceneNum);
                if(scene == null) {
                    scene = mScenes.valueAt(0);
                    key = mScenes.keyAt(0);
                }
                // Each Scene class needs a constructor taking a Context; if lookup or construction
                // throws, the catch below logs it and the previous scene stays current.
                Constructor<? extends Scene> ctor = scene.getDeclaredConstructor(Context.class);
                mCurrentScene = ctor.newInstance(mContext);
                if (RemoteScene.class.isAssignableFrom(mCurrentScene.getClass())) {
                    // The bundle is the one stored under the key the class came from, also after a
                    // fallback to the first entry.
                    Bundle b = mBundles.get(key);
                    Log.d(LOG_TAG, "BUNDLE: " + b);
                    ((RemoteScene) mCurrentScene).setBundle(b);
                }
				else if (BundleScene.class.isAssignableFrom(mCurrentScene.getClass())) {
                    Bundle b = mBundles.get(key);
                    Log.d(LOG_TAG, "BUNDLE: " + b);
                    ((BundleScene) mCurrentScene).setBundle(b);
                }
            } else {
                
                // we rotate scenes
                if ( mRotateNum >= mScenes.size()) {
                    // Checking before use also covers a map that was made smaller through
                    // setScenesAndBundles since the last rotation.
                    mRotateNum = 0;
                }
                Log.i(LOG_TAG, "Rotate mode scene = " + mRotateNum + " of " + mScenes.size());
                // Example: with three entries, successive rotate-mode calls use positions 0, 1, 2,
                // 0 and so on.
                Class<? extends Scene> scene = mScenes.valueAt(mRotateNum);
                Constructor<? extends Scene> ctor = scene.getDeclaredConstructor(Context.class);
                mCurrentScene = ctor.newInstance(mContext);
                if (RemoteScene.class.isAssignableFrom(mCurrentScene.getClass())) {
                    // The rotation index is a position, so the bundle is looked up under the key
                    // at that position, the one the class came from.
                    Bundle b = mBundles.get(mScenes.keyAt(mRotateNum));
                    Log.d(LOG_TAG, "BUNDLE: " + b);
                    ((RemoteScene) mCurrentScene).setBundle(b);
                }
                else if (BundleScene.class.isAssignableFrom(mCurrentScene.getClass())) {
                    Bundle b = mBundles.get(mScenes.keyAt(mRotateNum));
                    Log.d(LOG_TAG, "BUNDLE: " + b);
                    ((BundleScene) mCurrentScene).setBundle(b);
                }
                mRotateNum++;                
                
            }
            // This stores the requested number, not the fallback key, and in rotate mode the value
            // of zero or less, so getSceneNum does not tell which rotated class is showing.
            mCurrentSceneNum = sceneNum;
            
            // Sizing and initialising come after setBundle, so the scene's initialiseScene can
            // already use its bundle.
            mCurrentScene.setSize(mWidth, mHeight);
			mCurrentScene.initialiseScene();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to create wallpaper scene", e);
		}
	}

	/**
	 * The scene releases itself before the reference is dropped, and every forwarding method then
	 * takes its no-scene branch until the next initialiseScene.
	 */
	public void removeScene() {
		if(mCurrentScene != null) {
			mCurrentScene.removeScene();
			mCurrentScene = null;
		}
	}

	public void onTouchEvent(MotionEvent event) {
		if(mCurrentScene != null) {
			mCurrentScene.onTouchEvent(event);
		}
	}

	
	public int getSceneNum() {
		return mCurrentSceneNum;
	}

	public boolean clearBetweenFrames() {
		if(mCurrentScene != null) {
			return mCurrentScene.clearBetweenFrames();
		} else {
			return true;
		}
	}
	
	public boolean saveBackgroundForEffect() {
		if(mCurrentScene != null) {
			return mCurrentScene.saveBackgroundForEffect();
		} else {
			return true;
		}
	}

	public boolean fadeInAtStart() {
		if(mCurrentScene != null) {
			return mCurrentScene.fadeInAtStart();
		} else {
			return true;
		}
	}
	
	public void setOffsets(float xOffset, float yOffset, float xStep, float yStep, int xPixels, int yPixels) {
		if(mCurrentScene != null) {
			mCurrentScene.setOffsets(xOffset, yOffset, xStep, yStep, xPixels, yPixels);
		}
	}

}
