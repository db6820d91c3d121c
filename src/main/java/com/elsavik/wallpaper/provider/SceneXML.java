/*
 * Base for scene entries in the wallpaper XML. parseData reads the name and scene number of the
 * current tag into a new bundle, which getBundle returns afterwards. Helpers turn colour strings
 * into ints and back, map layout attributes to Scene constants, and read an element's text.
 */
package com.elsavik.wallpaper.provider;

import android.os.Bundle;
import android.util.Log;

import com.elsavik.wallpaper.Scene;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class SceneXML {

	public static final String LAYOUT_FILL_PARENT = "fill_parent";
	public static final String LAYOUT_WRAP_CONTENT = "wrap_content";
	
	public static final String LOG_TAG 
		= SceneXML.class.getSimpleName();
	

	protected String mName;
	protected int mSceneNum;
	protected Bundle mBundle;
	
	protected SceneXML() {
		
		
	}
	
	public Bundle getBundle() {
		return mBundle;
	}
	

	/**
	 * "#ff112233" parses as a long and keeps its alpha when cast to int. Six digits such as
	 * "#ff0000" give 0x00ff0000, with alpha 0. A missing "#", null, or bad or over-long hex falls
	 * back to black.
	 */
	protected int processColor(String bgColor) {

		if (bgColor != null && bgColor.startsWith("#")) {
			
			bgColor = bgColor.substring(1);
			Log.d(LOG_TAG, "Setting bg color: " + bgColor);
			
			try {
				return (int) Long.parseLong(bgColor, 16);
			} catch (NumberFormatException e) {
				Log.e(LOG_TAG, "Failed to set background color", e);
			}
		}		
		
		// Opaque black
		return 0xff000000;
		
	}

	/**
	 * Leading zeros are dropped: 0x000000ff becomes "#ff", and processColor reads that back as the
	 * same value.
	 */
	protected String getColorString(int color) {
		
		return "#" + Integer.toHexString(color);
		
	}
	
	protected void setLayoutParam(XmlPullParser parser, Bundle bundle, String key) {
		
		// Parse layout_width and layout_height parameters
		String layoutval = String.valueOf(parser.getAttributeValue(null, key));
		if (layoutval != null && layoutval
				.equalsIgnoreCase(LAYOUT_FILL_PARENT)) {
			// Fill parent
			bundle.putInt(key, Scene.FILL_PARENT);
		} else {
			// Use wrap_content (default)
			bundle.putInt(key, Scene.WRAP_CONTENT);
		}
		
	}

	public Bundle parseData(XmlPullParser parser) throws XmlPullParserException, IOException {

		// Each call replaces the bundle from the previous parse.
		mBundle = new Bundle();
		
		mName     = parser.getAttributeValue(null, Scene.PROP_NAME);
		// A missing or non-numeric scene number throws NumberFormatException out of this method.
		mSceneNum = Integer.valueOf(parser.getAttributeValue(null, Scene.PROP_SCENE_NUM));
		
		mBundle.putString(Scene.PROP_NAME, mName);
		mBundle.putInt(Scene.PROP_SCENE_NUM, mSceneNum);
		
		return mBundle;

	}

    /**
     * If the next event is text, it is returned and the parser moves on to the following tag.
     * Otherwise the result is "" and the parser has advanced one event.
     */
    protected String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
    	
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        }
        return result;
    }

    
}
