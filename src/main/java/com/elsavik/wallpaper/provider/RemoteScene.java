/*
 * Contract for a scene described in the wallpaper XML. It is read from a pull parser and written
 * back, carries its values in a bundle, names a preference resource, takes changed settings and
 * receives the provider authority.
 */
package com.elsavik.wallpaper.provider;

import android.os.Bundle;

import com.elsavik.wallpaper.Scene;

import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public interface RemoteScene {

	public abstract void writeXML(XmlSerializer ser);

	public abstract int getPreferencesResource();

	public abstract void onSettingsChange(Map<String, ?> vals);

	public abstract Bundle getBundle();

	public abstract void parseData(XmlPullParser parser, Class<? extends Scene> sceneClass);

	public abstract void setBundle(Bundle bundle);

	public abstract void setAuthority(String authority);

}
