/*
 * Content provider that serves the wallpaper description XML and its images from a copy in the
 * app's external files directory. The copy is made on demand from the app's assets, taking the XML
 * file and the images folder recursively. onCreate deletes the cached XML when the subclass's
 * version number is higher than the stored one, so the next request copies again. URIs under the
 * configured authority select the XML or one image, served read-only; query, insert, update and
 * delete change nothing. No URI matches until an authority is set.
 */
package com.elsavik.wallpaper.provider;

import android.annotation.TargetApi;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.util.Log;
import android.widget.Toast;

import com.elsavik.wallpaper.R;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class WallpaperProvider extends ContentProvider {

	public static final String BASE_PATH    = "wallpapers";
	public static final String GET_ASSETS   = "assets";
	public static final String ACTION_PLAY_WALLPAPER
		= "com.elsavik.wallpaper.ACTION_PLAY_WALLPAPER";
	public static final String ACTION_SETUP_WALLPAPER
		= "com.elsavik.wallpaper.ACTION_SETUP_WALLPAPER";
	public static final String GLOBAL_AUTHORITY
		= "com.elsavik.wallpaper.provider";
	private static final String PREF_NAME = "com.elsavik.wallpaper.provide.prefs";
	private static final String VERSION_KEY = PREF_NAME + ".version";
	private static final String LOG_TAG = WallpaperProvider.class.getSimpleName();
	
	public static final String EXTRA_AUTHORITY   
		= "com.elsavik.wallpaper.AUTHORITY";
	
	/**
	 * Same file name in the assets and in the cache directory.
	 */
	public static final String WALLPAPER_DESC = "wallpapers.xml";
	
	private String mInternalAuthority;
	
	/**
	 * Match codes returned by the URI matcher.
	 */
	private static final int GET_WALLPAPER_DESC  = 1;
	private static final int GET_WALLPAPER_ASSET = 2;

	private static final String IMAGES_DIR = "images";
	
	/**
	 * Each call adds patterns; patterns from an earlier authority stay and keep matching.
	 */
	public void setAuthority(String authority) {
		
		mInternalAuthority = authority;
		
		mUriMatcher.addURI(mInternalAuthority, BASE_PATH, GET_WALLPAPER_DESC);
		mUriMatcher.addURI(mInternalAuthority, BASE_PATH + "/" + GET_ASSETS + "/*", GET_WALLPAPER_ASSET);
		
	}

	/**
	 * Field initializers run before the constructor body, so the matcher exists when the
	 * constructor calls setAuthority.
	 */
	private final UriMatcher mUriMatcher = new UriMatcher( UriMatcher.NO_MATCH );

	public WallpaperProvider(String authority) {
		
		setAuthority(authority);
		
	}
	
	/**
	 * With this constructor nothing matches until setAuthority is called.
	 */
	public WallpaperProvider() {
		
	}
	
	public String getAuthority() {
	
		return mInternalAuthority;
	
	}


	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {

		int code = mUriMatcher.match(uri);
		switch (code) {

			case GET_WALLPAPER_DESC: {
		
				ParcelFileDescriptor pfd = setupAssets(getContext());
				
				if (pfd != null) {
					return pfd;
				}
				
				// A null descriptor falls through to return null.
				break;
			}
			
			case GET_WALLPAPER_ASSET: {
				
				File cachedir = getCacheDir(getContext());
				if (cachedir != null) {
					File imagesdir = new File(cachedir, IMAGES_DIR);
					// A missing images folder triggers a copy of both the XML and the images.
					if (!imagesdir.exists()) {
						try {
							copyAssetsFolder(getContext().getAssets(), "", new String[] { WALLPAPER_DESC, IMAGES_DIR }, cachedir);
						} catch (IOException e) {
							Log.e(LOG_TAG, "Failed to cache files", e);
						}
					}
					// Only the last path segment is used. The containment check keeps the resolved
					// file inside the images folder, even after symbolic links are followed.
					File asset = new File(imagesdir, uri.getLastPathSegment());
					if (isWithinDir(imagesdir, asset) && asset.exists()) {
						return ParcelFileDescriptor.open(asset, ParcelFileDescriptor.MODE_READ_ONLY);
					}
				}
				
			}
			
		}
		
		return null;
        
	}
	
	private static boolean isWithinDir(File dir, File file) {
		try {
			// The trailing separator stops a sibling such as /c/images2/a from passing as inside
			// /c/images. The folder itself fails too.
			String dirPath = dir.getCanonicalPath() + File.separator;
			return file.getCanonicalPath().startsWith(dirPath);
		} catch (IOException e) {
			Log.e(LOG_TAG, "Failed to resolve file: " + file.getPath(), e);
			return false;
		}
	}
	
	/**
	 * Copies only when the XML is missing, then opens it read-only. Returns null when there is no
	 * storage directory or the XML still does not exist. The caller owns and closes the
	 * descriptor.
	 */
	public static ParcelFileDescriptor setupAssets(Context ctx) throws FileNotFoundException {

		ParcelFileDescriptor pfd = null;
		
		File cachedir = getCacheDir(ctx);
		if (cachedir != null) {
			
			// Cache wallpapers descriptor XML
			File wpd = new File(cachedir, WALLPAPER_DESC);
			if (!wpd.exists()) {
				Log.d(LOG_TAG, "Attempt to cache file: " + wpd.getAbsolutePath());
				
				try {
					copyAssetsFolder(ctx.getAssets(), "", new String[] { WALLPAPER_DESC, IMAGES_DIR }, cachedir);
				} catch (IOException e) {
					Log.e(LOG_TAG, "Failed to cache file: " + wpd.getAbsolutePath(), e);
				}
				
			}
		
			if (wpd.exists()) {
				pfd = ParcelFileDescriptor.open(wpd, ParcelFileDescriptor.MODE_READ_ONLY);
			}
			
		}

		return pfd;

	}
	
	/**
	 * getExternalFilesDir returns null when external storage is unavailable. A toast is shown in
	 * that case, and also when creating the directory fails, but the directory is still returned.
	 */
	private static File getCacheDir(Context ctx) {
		
		File cachedir = ctx.getExternalFilesDir(null);
		if (cachedir != null) { 

			if (!cachedir.exists()) {
				if (!cachedir.mkdirs()) {
					Toast.makeText(ctx, R.string.failed_to_store_images, Toast.LENGTH_LONG)
						 .show();
				}
			}

		} else {
			Toast.makeText(ctx, R.string.failed_to_store_images, Toast.LENGTH_LONG)
				 .show();
		}		
		
		return cachedir;
		
	}
	
	@Override
	public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException {
		
		int code = mUriMatcher.match(uri);
		switch (code) {
		
			case GET_WALLPAPER_DESC:
			case GET_WALLPAPER_ASSET: {
	
				try {
					ParcelFileDescriptor pfd = openFile(uri, mode); 
					if (pfd != null) {
						// An offset of 0 with unknown length exposes the whole file.
						return new AssetFileDescriptor(pfd, 0, AssetFileDescriptor.UNKNOWN_LENGTH);
					}	
				} catch (IOException e) {
					Log.d(LOG_TAG, "Failed to get file", e);
				}

				break;
			}	
		
		}
		
		return null;
		
	}

	@Override
	public String getType(Uri uri) {
		
		int code = mUriMatcher.match(uri);
		switch (code) {
			case GET_WALLPAPER_DESC: {
				return "text/xml";
			}
			case GET_WALLPAPER_ASSET: {
				// Every asset is reported as JPEG, whatever its extension.
				return "image/jpeg";
			}
			default: {
				return null;
			}	
		}	
		
	}
	
	@Override
	@TargetApi(android.os.Build.VERSION_CODES.HONEYCOMB)
	public String[] getStreamTypes(Uri uri, String mimeTypeFilter) {
		return super.getStreamTypes(uri, mimeTypeFilter);
	}
	
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		
		int version = getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
								  .getInt(VERSION_KEY, 0);
		
		// A higher build version deletes the cached XML, so the next request copies the assets
		// again; that version is then stored, so the cache is cleared only for a higher one.
		boolean forcecaching
			= getVersionNumber() > version;
		
		if (forcecaching) {
			clearCache();
			getContext().getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
						.putInt(VERSION_KEY, getVersionNumber()).apply();
		}
		
		return true;
	}

	/**
	 * Only the XML is deleted. The next copy writes the images again over the existing files.
	 */
	private void clearCache() {
		
		File cachedir = getCacheDir(getContext());
		if (cachedir != null) {
		
			File wpd = new File(cachedir, WALLPAPER_DESC);
			if (wpd.exists()) {
				wpd.delete();
			}

		}
		
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
						String[] selectionArgs, String sortOrder) {
		
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * am.list returns children for an asset directory and an empty array for a file. Example: path
	 * "" with {"wallpapers.xml", "images"} copies the XML to the target, then recurses with path
	 * "images" into target/images.
	 */
	public static void copyAssetsFolder(AssetManager am, String path, String[] assets, File targetLocation) throws IOException {

	    for (int i=0; i<assets.length; i++) {
	        String filepath;
	        if (path==null || path.equalsIgnoreCase("")) {
	            filepath = assets[i];
	        } else {
	            filepath = path + File.separator + assets[i];
	        }
	        
	        String[] subassets = am.list(filepath);
	        if (subassets.length > 0) {
	            // Is a directory.
	            
	            Log.i(LOG_TAG, "Entering folder: " + filepath);

	            if (!targetLocation.exists()) {
		            if (!targetLocation.mkdirs()) {
		            	throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
		            }
	            }
	            
	            // The child target folder is created when its first file is written.
	            copyAssetsFolder(am, filepath, subassets, new File(targetLocation, assets[i]));
	        } else {
	            //This is a file.
	            if (targetLocation != null && !targetLocation.exists()) {
		            if (!targetLocation.mkdirs()) {
		            	throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
		            }
	            }
	            InputStream in = new BufferedInputStream(am.open(filepath));
	            OutputStream out = new BufferedOutputStream(new FileOutputStream(targetLocation + File.separator + assets[i]));
	            Log.i(LOG_TAG, "Reading file: " + filepath);
	            Log.i(LOG_TAG, "Creating file: " + targetLocation + File.separator + assets[i]);

	            byte[] buf = new byte[2048];
	            int len;
	            try {
	                // Stops when read returns 0 or -1.
	                while( ( len = in.read( buf ) ) > 0 ) {
	                    out.write( buf, 0, len );
	                }
	            } finally {
	                // Closed on failure too, before the exception goes on to the caller.
	                in.close();
	                out.close();
	            }
	            
	        }
	    }
	}
	
	/**
	 * Compared in onCreate with the stored version, which starts at 0 when none is saved.
	 */
	public abstract int getVersionNumber();
	
}
