/*
 * A slideshow scene that is described by XML and loads its images from a content provider.
 * parseData and writeXML convert between the scene's XML element and a Bundle through
 * TransitionXML. setBundle applies that Bundle to the inherited transition settings and frame
 * list. initialiseScene resolves the provider authority and records bitmap options for each image,
 * and getBitmapForFrame later decodes a frame with those options. onSettingsChange writes
 * preference changes into the same Bundle, so a later writeXML keeps them; the authority must be
 * in the Bundle before initialiseScene runs.
 */
package com.elsavik.wallpaper.scenes;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.elsavik.wallpaper.R;
import com.elsavik.wallpaper.Scene;
import com.elsavik.wallpaper.SceneTransition;
import com.elsavik.wallpaper.provider.RemoteScene;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class Transition extends SceneTransition implements RemoteScene {

    private static final String LOG_TAG = Transition.class.getSimpleName();

    public static final String PROP_AUTHORITY = "authority";
    public static final String PROP_IMAGES = "images";
    public static final String PROP_IMAGE = "image";
    public static final String PROP_BACKGROUND_FILL = "background_fill";
    public static final String PROP_BACKGROUND_COLOR = "background_color";
    public static final String PROP_TRANSISTION_TIME = "transistion_time";
    public static final String PROP_PLAY_ORDER = "play_order";
    public static final String PROP_LAYOUT_HEIGHT = "layout_height";
    public static final String PROP_LAYOUT_WIDTH = "layout_width";
    public static final String PROP_LAND_LAYOUT_HEIGHT = "land_layout_height";
    public static final String PROP_LAND_LAYOUT_WIDTH = "land_layout_width";
    private String mTitle;
    private String mDescription;
    private int mMinVersion;
    private int mSceneNum;
    /**
     * Provider authority used to build the content URIs; copied from the Bundle by
     * initialiseScene.
     */
    private String mAuthority;
    private Bundle mBundle;
    private ContentResolver mContentResolver;

    public Transition() {
        super();
    }

    public Transition(Context context) {
        super(context);
    }

    @Override
    public void setBundle(Bundle b) {
        // Replaces any earlier Bundle, so an authority put there by setAuthority is lost unless b
        // carries it too.
        mBundle = b;
        if (mBundle != null) {
            // Absent keys fall back to no fill, MINIMUM_TX_TIME and black.
            setBackgroundFill(mBundle.getBoolean(PROP_BACKGROUND_FILL, false));
            setTransitionTime(mBundle.getInt(PROP_TRANSISTION_TIME, MINIMUM_TX_TIME));
            setBackgroundColor(mBundle.getInt(PROP_BACKGROUND_COLOR, Color.BLACK));
            Log.d(LOG_TAG, "Got tx time: " + mBundle.getInt(PROP_TRANSISTION_TIME));
            ArrayList<Bundle> framelist = mBundle.getParcelableArrayList(PROP_IMAGES);
            String playOrder = b.getString(PROP_PLAY_ORDER);
            // "random" shuffles the frames. So does the text "null", which TransitionXML stores
            // when the XML has no play_order attribute. Any other value keeps the XML order.
            if (playOrder.compareTo("random") == 0 || playOrder.compareTo("null") == 0) {
                Collections.shuffle(framelist);
            }
            // The frames keep the list's order after any shuffle; each takes its image name and
            // four layout values from one per-image Bundle.
            FrameDescription[] frames = new FrameDescription[framelist.size()];
            int count = 0;
            for (Bundle bundle : framelist) {
                FrameDescription desc = new FrameDescription(bundle.getString(PROP_IMAGE),
                        bundle.getInt(PROP_LAYOUT_WIDTH), bundle.getInt(PROP_LAYOUT_HEIGHT),
                        bundle.getInt(PROP_LAND_LAYOUT_WIDTH),
                        bundle.getInt(PROP_LAND_LAYOUT_HEIGHT));
                frames[count++] = desc;
            }
            // An empty list is logged but still set, leaving the scene with zero frames.
            if (framelist.size() == 0) {
                Log.e(LOG_TAG, "No images in transistion scene");
            }
            setFrameImages(frames);
        } else {
            Log.e(LOG_TAG, "No bundle data for transistion scene");
        }
    }

    @Override
    public void setAuthority(String authority) {
        // The authority is kept in the Bundle and copied to mAuthority by initialiseScene; a later
        // setBundle or successful parseData replaces the Bundle and drops it.
        if (mBundle == null) {
            mBundle = new Bundle();
        }
        mBundle.putString(PROP_AUTHORITY, authority);
    }

    @Override
    public Bundle getBundle() {
        return mBundle;
    }

    @Override
    public void initialiseScene() {
        super.initialiseScene();
        // mAuthority is taken only while still null, so a later setAuthority does not change a
        // scene that is already initialised.
        if (mAuthority == null && mBundle != null) {
            mAuthority = mBundle.getString(PROP_AUTHORITY);
        }
        if (mFrameDescs == null || mFrameDescs.length <= 0) {
            Log.e(LOG_TAG, "No images set up in transition wallpaper!");
        } else {
            for (int i = 0; i < mFrameDescs.length; i++) {
                try {
                    FrameDescription desc = mFrameDescs[i];
                    mContentResolver = mContext.getContentResolver();
                    Uri uri = Uri.parse("content://" + mAuthority + "/wallpapers/assets/"
                            + desc.getImageFile());
                    ParcelFileDescriptor pfd = mContentResolver.openFileDescriptor(uri, "r");
                    if (pfd != null) {
                        FileDescriptor fd = pfd.getFileDescriptor();
                        // Options are measured once per frame here and kept on the frame for
                        // getBitmapForFrame to reuse.
                        BitmapFactory.Options options = getBitmapOptionsFromStream(fd, true);
                        desc.setOptions(options);
                    }
                } catch (FileNotFoundException e) {
                    Log.e(LOG_TAG, "Failed to get image: ", e);
                }
            }
        }
    }

    @Override
    protected Bitmap getBitmapForFrame(FrameDescription frame) {
        Bitmap background = null;
        try {
            mContentResolver = mContext.getContentResolver();
            Uri uri = Uri.parse("content://" + mAuthority + "/wallpapers/assets/"
                    + frame.getImageFile());
            ParcelFileDescriptor pfd = mContentResolver.openFileDescriptor(uri, "r");
            if (pfd != null) {
                FileDescriptor fd = pfd.getFileDescriptor();
                InputStream stream = new FileInputStream(fd);
                background = getBitmapStreamUsingPreviousSettings(stream, frame.getOptions());
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to get image: ", e);
        }
        return background;
    }

    @Override
    public void parseData(XmlPullParser parser, Class<? extends Scene> sceneClass) {
        TransitionXML sdt = new TransitionXML();
        try {
            mBundle = sdt.parseData(parser);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse data for transistion scene", e);
        }
    }

    @Override
    public void writeXML(XmlSerializer serializer) {
        TransitionXML sdt = new TransitionXML();
        sdt.writeXML(serializer, mBundle);
    }

    @Override
    public void onSettingsChange(Map<String, ?> values) {
        // Transition time, if set
        if (values.containsKey(PROP_TRANSISTION_TIME)) {
            String txvalstr = (String) values.get(PROP_TRANSISTION_TIME);
            mTransistionTime = Integer.valueOf(txvalstr);
            mBundle.putInt(PROP_TRANSISTION_TIME, mTransistionTime);
        }
        // PLAY_ORDER
        if (values.containsKey(PROP_PLAY_ORDER)) {
            String playOrder = (String) values.get(PROP_PLAY_ORDER);
            // String.valueOf turns a null play order into "null", which setBundle later treats as
            // random.
            String txvalstr = String.valueOf(playOrder);
            mBundle.putString(PROP_PLAY_ORDER, txvalstr);
        }
    }

    @Override
    public int getPreferencesResource() {
        return R.xml.transition_prefs;
    }
}
