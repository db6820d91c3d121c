/*
 * Reads a wallpaper description XML document into a WallpaperDesc, and writes one back out.
 * parseWallpapers opens a pull parser on the stream and hands the root element to readFeed.
 * readFeed copies the root's attributes and, when the version check passes and scenes are wanted,
 * walks the child elements. Each child's tag name picks a RemoteScene class, which parses its own
 * element; unknown children are passed over with skip. writeXml emits the same root attributes and
 * lets each RemoteScene serialise itself, so both directions share the tag and attribute name
 * constants.
 */
package com.elsavik.wallpaper.provider;

import android.util.Log;
import android.util.Xml;

import com.elsavik.wallpaper.Scene;
import com.elsavik.wallpaper.SceneTransition;
import com.elsavik.wallpaper.scenes.Transition;
import com.elsavik.wallpaper.scenes.TransitionXML;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class WallpaperXMLParser {

    public static final int VERSION = 1;
    private static final String TAG_SCENES = "scenes";
    private static final String LOG_TAG = WallpaperXMLParser.class.getSimpleName();
    private static final String PROP_TITLE = "title";
    private static final String PROP_MIN_VERSION = "min_version";
    private static final String PROP_DESCRIPTION = "description";
    private static final String PROP_HAS_SETTINGS = "has_settings";

    /**
     * Any exception during parsing, including a non-numeric min_version, is logged and gives a
     * null result. The stream is closed in every case, so callers must not reuse it.
     */
    public static WallpaperDesc parseWallpapers(InputStream xml, boolean withScenes) {
        WallpaperDesc desc = null;
        try {
            Log.d(LOG_TAG, "Reading scene XML");
            XmlPullParser parser = Xml.newPullParser();
            // With namespaces off, names are matched as plain strings with a null namespace below.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(xml, null);
            // Moves to the root element so readFeed can require it as the current start tag.
            parser.nextTag();
            desc = readFeed(parser, withScenes);
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to parse scene XML", e);
        } finally {
            try {
                if (xml != null)
                    xml.close();
            } catch (IOException e) {
            }
        }
        return desc;
    }

    private static WallpaperDesc readFeed(XmlPullParser parser, boolean withScenes)
            throws XmlPullParserException, IOException {
        WallpaperDesc walldesc = new WallpaperDesc();
        List<RemoteScene> scenes = new ArrayList<RemoteScene>();
        // Throws if the root is not <scenes>, which parseWallpapers reports as a null result.
        parser.require(XmlPullParser.START_TAG, null, TAG_SCENES);
        String verStr = parser.getAttributeValue(null, PROP_MIN_VERSION);
        String title = parser.getAttributeValue(null, PROP_TITLE);
        String description = parser.getAttributeValue(null, PROP_DESCRIPTION);
        String hasSettingsStr = parser.getAttributeValue(null, PROP_HAS_SETTINGS);
        // -1 marks an absent min_version; a present but non-numeric value throws
        // NumberFormatException.
        int minver = -1;
        if (verStr != null) {
            minver = Integer.parseInt(verStr);
        }
        walldesc.setDescription(description);
        walldesc.setTitle(title);
        walldesc.setMinVersion(minver);
        // Only the text "true", in any letter case, enables settings; an absent or other value
        // gives false.
        if (hasSettingsStr != null && "true".equalsIgnoreCase(hasSettingsStr)) {
            walldesc.setHasSettings(true);
        } else {
            walldesc.setHasSettings(false);
        }
        // Scenes are read only when min_version is declared and no higher than VERSION:
        // min_version="1" passes, while "2" or a missing attribute does not, and then no remote
        // scene list is set at all.
        if (minver != -1 && VERSION >= minver && withScenes) {
            // Relies on parseData and skip leaving the parser on each child's end tag, so the
            // END_TAG that stops this loop is </scenes>; text between children is ignored.
            while (parser.next() != XmlPullParser.END_TAG) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    // Each child tag names a scene type
                    String name = parser.getName();
                    Class<? extends RemoteScene> sceneClass = getRemoteSceneClass(name);
                    if (sceneClass != null) {
                        Log.d(LOG_TAG, "Found scene " + name);
                        RemoteScene scene = parseData(parser, sceneClass, name);
                        scenes.add(scene);
                    } else {
                        Log.e(LOG_TAG, "Found unknown scene type " + name);
                        skip(parser);
                    }
                }
            }
            walldesc.setRemoteScenes(scenes);
        } else {
            if (withScenes)
                Log.d(LOG_TAG, "Unable to play this wallpaper as version is too high, current: "
                        + VERSION + " found: " + minver);
        }
        return walldesc;
    }

    /**
     * Creates the scene with its no-argument constructor and lets it read its own element; if
     * creation fails, the error is logged and null is returned.
     */
    private static RemoteScene parseData(XmlPullParser parser,
                                         Class<? extends RemoteScene> sceneClass, String name) {
        RemoteScene remscene = null;
        try {
            remscene = sceneClass.newInstance();
            remscene.parseData(parser, getSceneClass(name));
        } catch (Exception e) {
            Log.e(LOG_TAG, "Failed to create scene description from scene", e);
        }
        return remscene;
    }

    /**
     * Only a tag equal to Transition's simple class name, "Transition", is a known scene type; any
     * other name gives null, and the element is skipped.
     */
    private static Class<? extends RemoteScene> getRemoteSceneClass(String name) {
        if (name.equals(Transition.class.getSimpleName())) {
            return Transition.class;
        }
        else {
            return null;
        }
    }

    /**
     * Maps the simple name of TransitionXML to SceneTransition and every other name to null.
     */
    private static Class<? extends Scene> getSceneClass(String name) {
        if (name.equals(TransitionXML.class.getSimpleName())) {
            return SceneTransition.class;
        }
        else {
            return null;
        }
    }

    /**
     * Must start on a START_TAG. depth counts open elements, so for <a><b/></a> it goes 1, 2, 1, 0
     * and stops on </a>, leaving the caller's next() to move past it.
     */
    private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }

    /**
     * Overwrites outputfile and returns false on an IOException, true otherwise; only IOException
     * is caught, so other exceptions reach the caller.
     */
    public static boolean writeXml(File outputfile, WallpaperDesc desc) {
        FileWriter writer = null;
        try {
            Log.d(LOG_TAG, "Writing output XML to file: " + outputfile.getAbsolutePath());
            writer = new FileWriter(outputfile);
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(writer);
            serializer.startDocument("UTF-8", true);
            serializer.startTag("", TAG_SCENES);
            serializer.attribute("", PROP_TITLE, desc.getTitle());
            serializer.attribute("", PROP_DESCRIPTION, desc.getDescription());
            serializer.attribute("", PROP_HAS_SETTINGS, String.valueOf(desc.hasSettings()));
            // A stored -1 is written as "-1", which readFeed reads back as the absent marker, so
            // that file's scenes would not be read.
            serializer.attribute("", PROP_MIN_VERSION, String.valueOf(desc.getMinVersion()));
            List<RemoteScene> scenes = desc.getRemoteScenes();
            for (RemoteScene remoteScene : scenes) {
                remoteScene.writeXML(serializer);
            }
            serializer.endTag("", TAG_SCENES);
            serializer.endDocument();
            writer.flush();
            writer.close();
        } catch (IOException e) {
            Log.e(LOG_TAG, "Failed to create wallpaper output XML", e);
            return false;
        } finally {
            try {
                if (writer != null)
                    writer.close();
            } catch (IOException e) {
            }
        }
        return true;
    }
}
