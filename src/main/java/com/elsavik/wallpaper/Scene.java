package com.elsavik.wallpaper;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Build;
import android.support.v4.util.LruCache;
import android.view.MotionEvent;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Base for animated scenes. It decodes bitmaps scaled to the surface size and tracks every one of
 * them so removeScene can recycle them.
 */
public abstract class Scene { 
	
	public static final String PROP_NAME = "name";
    public static final String PROP_SCENE_NUM = "scene_num";
    
	protected Context mContext;
	protected BitmapFactory.Options mOptions;
    protected Paint mPaint;
	protected boolean mEnd = false;
	protected int mWidth;
	protected int mHeight;
	private List<Bitmap> mImages = null;
	
	// Image caching.

	/**
	 * A {@link LruCache} to store the cache of {@link Bitmap}.
	 */
	protected LruCache<String, Bitmap> mMemoryCache;

    protected HashSet<SoftReference<Bitmap>> mReusableBitmaps;

	public static final int SCENE_ROTATE = 0x0 ;
	
	public static final int WRAP_CONTENT = 1;
	public static final int FILL_PARENT = 2;
	
	/**
	 * No-arg constructor leaves the options, image list and cache null; such a scene must not load
	 * images.
	 */
	protected Scene() {
	}
	
	protected Scene(Context context)
	{
		mContext = context;
		mOptions = new BitmapFactory.Options();
		mImages = new ArrayList<Bitmap>();
        mPaint = new Paint();
        mPaint.setFilterBitmap(true);

		// Value is in kilobytes. For example, a 64 MB heap gives 65536 KB, so the cache holds 8192
		// KB.
		final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024) ;

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = memClass / 8;
        
		if (Utils.hasHoneycomb()) mReusableBitmaps = new HashSet<SoftReference<Bitmap>>();
		
		mMemoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // The size is in KB, to match the cache units; a bitmap under 1 KB counts as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }

			@Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue, Bitmap newValue) {
                // Evicted bitmaps are kept softly for reuse as inBitmap targets, which only exists
                // from Honeycomb on.
                if (Utils.hasHoneycomb()) {
                    // Add the Bitmap, that is an Honeycomb bitmap, to a reusable set for later use.
                    mReusableBitmaps.add(new SoftReference<Bitmap>(oldValue));
                }
            }
		};
	}
	
    public abstract void initialiseScene();
    
    public void setSize( int width, int height )
    {
    	mWidth = width;
    	mHeight = height;
    }

    /**
     * Must only be called after setSize, because the loaders divide by mWidth or mHeight.
     */
    public abstract boolean draw(Canvas canvas, 
                                 int height, 
                                 int width,
                                 long delta);
    
    public void setOffsets(float xOffset, float yOffset,
            float xOffsetStep, float yOffsetStep,
            int xPixelOffset, int yPixelOffset) { }
    
    public abstract void onTouchEvent( MotionEvent event );
    
    public abstract void reset();

    public abstract boolean saveBackgroundForEffect();
    
    public abstract long drawEffect (Canvas canvas, 
            int height, 
            int width,
            long delta);
    
    public abstract boolean clearBetweenFrames();
    
    public abstract boolean fadeInAtStart();
    
    public void setToEndAnim()
    {
    	mEnd = true;
    }
    
    public void drawLast(Canvas canvas, 
            int height, 
            int width,
            long delta)
    {
    	draw( canvas, height, width, delta );
    }
    
    public void removeScene()
    {
    	recycleImages();
    }
    
    /**
     * Only reads the bounds and picks inSampleSize; the stream is not closed here, and a second
     * stream is needed for the real decode.
     */
    protected BitmapFactory.Options getBitmapOptionsFromStream( FileDescriptor fd, final boolean isWidth )
    {
    	InputStream is = new FileInputStream(fd);

		mOptions.inTargetDensity = 0;
		mOptions.inScaled = false;
		mOptions.inSampleSize = 1;
		// A bitmap kept for an earlier decode would make the bounds pass throw.
		if (Utils.hasHoneycomb()) mOptions.inBitmap = null;
        mOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeStream(is, null, mOptions );
				
		if( isWidth )
		{
			// Sample size is the rounded ratio to the surface. For example, 2000 px into 720 px
			// gives 2.78, which rounds to 3. Images no larger than the surface stay at 1.
			if( mOptions.outWidth > mWidth )
				mOptions.inSampleSize = Math.round( (float)mOptions.outWidth/mWidth ) ;
		}
		else {
			if( mOptions.outHeight > mHeight )
				mOptions.inSampleSize = Math.round( (float)mOptions.outHeight/mHeight ) ;
		}

		return mOptions;
    }
    
    /**
     * The caller's options are used, but the reset below is on mOptions, so the two must be the
     * same object for a full decode.
     */
    protected Bitmap getBitmapStreamUsingPreviousSettings( InputStream is, BitmapFactory.Options options )
    {
    	// Put back again in case it gets changed.
        mOptions.inJustDecodeBounds = false;

		Bitmap b = BitmapFactory.decodeStream(is, null, options);
	    mImages.add( b );
        
        return b;
    }

    /**
     * Decodes bounds first, then the pixels with the sample size chosen; the result is tracked for
     * recycling and may be null.
     */
    protected Bitmap getScaledImageFromFile( String filename, final boolean isWidth )
    {
    	mOptions.inTargetDensity = 0;
		mOptions.inScaled = false;
		mOptions.inSampleSize = 1;
		if (Utils.hasHoneycomb()) mOptions.inBitmap = null;
		mOptions.inJustDecodeBounds = true;
		mOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
		mOptions.inDither = false;
		
		BitmapFactory.decodeFile(filename, mOptions );
		
		if( isWidth )
		{
			if( mOptions.outWidth > mWidth )
				mOptions.inSampleSize = Math.round( (float)mOptions.outWidth/mWidth ) ;
		}
		else {
			if( mOptions.outHeight > mHeight )
				mOptions.inSampleSize = Math.round( (float)mOptions.outHeight/mHeight ) ;
		}

		return getBitmapFileUsingPreviousSettings(filename);
    }
    
    protected Bitmap getBitmapFileUsingPreviousSettings( String filename )
    {
    	// Put back again in case it gets changed.
        mOptions.inJustDecodeBounds = false;
        
        // Reuse must be set up after the bounds pass, because it needs outWidth and outHeight.
        if (Utils.hasHoneycomb()) addInBitmapOptions(mOptions);

		Bitmap b = BitmapFactory.decodeFile(filename, mOptions);
	    mImages.add( b );
        
        return b;
    }
    
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void addInBitmapOptions(BitmapFactory.Options options) {
        // inBitmap only works with mutable bitmaps so force the decoder to
        // return mutable bitmaps.
        options.inMutable = true;

        // Try and find a bitmap to use for inBitmap; with none found the option is cleared, so an
        // earlier decode's bitmap is not decoded over.
        options.inBitmap = getBitmapFromReusableSet(options);
    }

    // This method iterates through the reusable bitmaps, looking for one 
    // to use for inBitmap:
    protected Bitmap getBitmapFromReusableSet(BitmapFactory.Options options) {
            Bitmap bitmap = null;

    if (mReusableBitmaps != null && !mReusableBitmaps.isEmpty()) {
        final Iterator<SoftReference<Bitmap>> iterator = mReusableBitmaps.iterator();
            Bitmap item;

    while (iterator.hasNext()) {
            // Soft references may already be cleared by the GC.
            item = iterator.next().get();

            if (null != item && item.isMutable()) {
                // Check to see it the item can be used for inBitmap
                if (canUseForInBitmap(item, options)) {
                    bitmap = item;

                    // Remove from reusable set so it can't be used again
                    iterator.remove();
                    break;
                }
            }
            else {
                // Remove from the set if the reference has been cleared.
                iterator.remove();
            }
        }
    }
        return bitmap;
    }
    
    // This method checks if 'candidate' can be used for inBitmap
    // 'targetOptions'
    private static boolean canUseForInBitmap(
            Bitmap candidate, BitmapFactory.Options targetOptions) {

		// Expected decoded size. For example, 2000x1000 at sample size 3 gives 666x333, and only a
		// bitmap of exactly that size qualifies.
		final int width = targetOptions.outWidth / targetOptions.inSampleSize;
		final int height = targetOptions.outHeight / targetOptions.inSampleSize;

		// The dimensions must match exactly
		return candidate.getWidth() == width && candidate.getHeight() == height;
    }

	/**
	 * Load the image at resource, scaling it according to isWidth variable. In essence it allows
     * the reusableBitmaps to be used as well.
	 */
	protected Bitmap getScaledImage( int resource, final boolean isWidth )
    {
		mOptions.inTargetDensity = 0;
		mOptions.inScaled = false;
		mOptions.inSampleSize = 1;
		if (Utils.hasHoneycomb()) mOptions.inBitmap = null;
		mOptions.inJustDecodeBounds = true;
		
		BitmapFactory.decodeResource(mContext.getResources(), resource, mOptions );
		
		if( isWidth )
		{
			if( mOptions.outWidth > mWidth )
				mOptions.inSampleSize = Math.round( (float)mOptions.outWidth/mWidth ) ;
		}
		else {
			if( mOptions.outHeight > mHeight )
				mOptions.inSampleSize = Math.round( (float)mOptions.outHeight/mHeight ) ;
		}

		return getBitmapUsingPreviousSettings( resource );
	}

	/**
	 * Get Bitmap from the resource and set the density to the previous set of options.
	 * @return - the loaded Bitmap
	 */
	protected Bitmap getBitmapUsingPreviousSettings( int resource )
    {
		// Put back again in case it gets changed.
        mOptions.inJustDecodeBounds = false;
        
        if (Utils.hasHoneycomb()) addInBitmapOptions(mOptions);

        Bitmap b = BitmapFactory.decodeResource(mContext.getResources(), resource, mOptions);

	    mImages.add( b );

        return b;
    }
    
	protected void addBitmapToMemoryCache(String key, Bitmap bitmap) {
		// An existing entry is never replaced; the first bitmap stored under a key stays.
		if (getBitmapFromMemCache(key) == null) {
			mMemoryCache.put(key, bitmap);
		}
	}

	protected Bitmap getBitmapFromMemCache(String key) {
		return mMemoryCache.get(key);
	}
	
	/**
	 * Every bitmap decoded by this scene is recycled, including any still referenced from the
	 * cache, so none of them may be drawn afterwards.
	 */
	protected void recycleImages()
	{
		if( mImages != null )
		{
			for( Bitmap bitmap : mImages )
			{
				if( bitmap != null )
					bitmap.recycle();
			}
			mImages.clear();
		}
	}
}
