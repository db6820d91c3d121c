/*
 * Converts a Transition scene's XML element to and from a Bundle. parseData adds the element's
 * attributes to the Bundle returned by SceneXML's parseData. It then reads <images> children, each
 * holding <image> elements whose text is a file name and whose attributes give layout choices.
 * writeXML emits the same structure from a Bundle, filling defaults for missing keys. The keys are
 * Transition's PROP_ constants, which Transition.setBundle reads back.
 */
package com.elsavik.wallpaper.scenes;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;

import com.elsavik.wallpaper.Scene;
import com.elsavik.wallpaper.provider.SceneXML;

import java.io.IOException;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class TransitionXML extends SceneXML {

    @Override
    public Bundle parseData(XmlPullParser parser) throws XmlPullParserException, IOException {
        Bundle b = super.parseData(parser);
        // Boolean.valueOf gives true only for "true" in any letter case, so an absent attribute
        // means no fill.
        boolean backgroundFill = Boolean.valueOf(parser.getAttributeValue(null,
                Transition.PROP_BACKGROUND_FILL));

        // Integer.valueOf throws NumberFormatException for an absent or non-numeric
        // transistion_time, which ends the parse; Transition.parseData logs it.
        int transistionTime = Integer.valueOf(
                parser.getAttributeValue(null, Transition.PROP_TRANSISTION_TIME));
        // String.valueOf turns a missing attribute into the text "null" rather than null, for both
        // the colour and the play order.
        String bgColor = String.valueOf(
                parser.getAttributeValue(null, Transition.PROP_BACKGROUND_COLOR));
        String playOrder = String.valueOf(
                parser.getAttributeValue(null, Transition.PROP_PLAY_ORDER));
        b.putInt(Transition.PROP_BACKGROUND_COLOR, processColor(bgColor));
        b.putBoolean(Transition.PROP_BACKGROUND_FILL, backgroundFill);
        b.putInt(Transition.PROP_TRANSISTION_TIME, transistionTime);
        b.putString(Transition.PROP_PLAY_ORDER, playOrder);
        // Every child element must be <images>, or require throws, and parseFiles must leave the
        // parser on </images>. The loop stops on this element's own end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, Transition.PROP_IMAGES);
                // Parse the multiple files
                parseFiles(parser, b);
                parser.require(XmlPullParser.END_TAG, null, Transition.PROP_IMAGES);
            }
        }
        return b;
    }

    /**
     * Each <image> child becomes a Bundle of four layout values plus the image text. An <images>
     * element with no images stores no PROP_IMAGES key, and a second <images> element replaces the
     * first one's list.
     */
    private void parseFiles(XmlPullParser parser, Bundle b)
            throws XmlPullParserException, IOException {
        ArrayList<Bundle> frames = new ArrayList<Bundle>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() == XmlPullParser.START_TAG) {
                parser.require(XmlPullParser.START_TAG, null, Transition.PROP_IMAGE);
                Bundle frameprops = new Bundle();
                setLayoutParam(parser, frameprops, Transition.PROP_LAYOUT_HEIGHT);
                setLayoutParam(parser, frameprops, Transition.PROP_LAYOUT_WIDTH);
                setLayoutParam(parser, frameprops, Transition.PROP_LAND_LAYOUT_HEIGHT);
                setLayoutParam(parser, frameprops, Transition.PROP_LAND_LAYOUT_WIDTH);
                // readText must leave the parser on </image>, which the require below checks.
                frameprops.putString(Transition.PROP_IMAGE, readText(parser));
                frames.add(frameprops);
                parser.require(XmlPullParser.END_TAG, null, Transition.PROP_IMAGE);
            }
        }
        if (frames.size() > 0) {
            Log.d(LOG_TAG, "Found " + frames.size() + " images");
            b.putParcelableArrayList(Transition.PROP_IMAGES, frames);
        } else {
            Log.e(LOG_TAG, "No images found in transition wallpaper?");
        }
    }

    public void writeXML(XmlSerializer serializer, Bundle data) {
        try {
            // The tag is Transition's simple class name, the one WallpaperXMLParser maps back to
            // Transition.
            serializer.startTag("", Transition.class.getSimpleName());
            // scene_num defaults to 0; a name or image list absent from the bundle is left out, as
            // it was in the XML read.
            serializer.attribute("", Scene.PROP_SCENE_NUM,
                    String.valueOf(data.getInt(Scene.PROP_SCENE_NUM, 0)));
            if (data.getString(Scene.PROP_NAME) != null) {
                serializer.attribute("", Scene.PROP_NAME, data.getString(Scene.PROP_NAME));
            }
            serializer.attribute("", Transition.PROP_BACKGROUND_FILL,
                    String.valueOf(data.getBoolean(Transition.PROP_BACKGROUND_FILL, false)));
            serializer.attribute("", Transition.PROP_BACKGROUND_COLOR,
                    getColorString(data.getInt(Transition.PROP_BACKGROUND_COLOR, Color.BLACK)));
            // A missing transition time is written as 5000.
            serializer.attribute("", Transition.PROP_TRANSISTION_TIME,
                    String.valueOf(data.getInt(Transition.PROP_TRANSISTION_TIME, 5000)));
            serializer.attribute("", Transition.PROP_PLAY_ORDER,
                    data.getString(Transition.PROP_PLAY_ORDER));
            // <images> is always written, and is empty when the Bundle has no frame list; reading
            // that back stores no image list.
            serializer.startTag("", Transition.PROP_IMAGES);
            ArrayList<Bundle> frames = data.getParcelableArrayList(Transition.PROP_IMAGES);
            if (frames != null) {
                for (Bundle bundle : frames) {
                    serializer.startTag("", Transition.PROP_IMAGE);
                    setLayoutParam(serializer, bundle, Transition.PROP_LAYOUT_HEIGHT);
                    setLayoutParam(serializer, bundle, Transition.PROP_LAYOUT_WIDTH);
                    setLayoutParam(serializer, bundle, Transition.PROP_LAND_LAYOUT_HEIGHT);
                    setLayoutParam(serializer, bundle, Transition.PROP_LAND_LAYOUT_WIDTH);
                    serializer.text(bundle.getString(Transition.PROP_IMAGE));
                    serializer.endTag("", Transition.PROP_IMAGE);
                }
            }
            serializer.endTag("", Transition.PROP_IMAGES);
            serializer.endTag("", Transition.class.getSimpleName());
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to create XML for wallpaper", e);
        }
    }

    /**
     * Only Scene.FILL_PARENT is written as LAYOUT_FILL_PARENT, and every other value as
     * LAYOUT_WRAP_CONTENT, so only these two layout choices survive a write and re-read.
     */
    private void setLayoutParam(XmlSerializer serializer, Bundle bundle, String paramName)
            throws IOException {
        if (bundle.getInt(paramName) == Scene.FILL_PARENT) {
            serializer.attribute("", paramName, LAYOUT_FILL_PARENT);
        } else {
            serializer.attribute("", paramName, LAYOUT_WRAP_CONTENT);
        }
    }
}
