package com.elsavik.wallpaper.provider;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A wallpaper app's parts for the XML wallpaper: its provider, its wallpaper, and the cached
 * wallpapers.xml and images/ that the provider leaves in the external files folder.
 */
public final class WallpaperFiles {

	public static final String AUTHORITY = "com.valroto.xmenlivewallpaper.test.provider";

	private WallpaperFiles() {
	}

	public static class Provider extends WallpaperProvider {
		static int sVersion = 1;

		public Provider() {
			super(AUTHORITY);
		}

		@Override
		public int getVersionNumber() {
			return sVersion;
		}
	}

	public static class Wallpaper extends RemoteSceneLiveWallpaper {
		public Wallpaper() {
			super(AUTHORITY, Color.BLACK, Color.BLACK);
		}
	}

	/** Starts the provider of that version, as Android does when the app starts. */
	public static void startProvider(int version) {
		Provider.sVersion = version;
		Robolectric.setupContentProvider(Provider.class, AUTHORITY);
	}

	public static File cacheDir() {
		return RuntimeEnvironment.getApplication().getExternalFilesDir(null);
	}

	public static String xml(String minVersion, String playOrder, String... images) {
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
				+ "<scenes title=\"Colours\" description=\"Solid colours\" has_settings=\"true\""
				+ minVersion + ">\n"
				+ "<Transition scene_num=\"1\" name=\"Colours\" background_fill=\"true\""
				+ " background_color=\"#ff000000\" transistion_time=\"300\" play_order=\""
				+ playOrder + "\">\n<images>\n");
		for (String image : images) {
			xml.append("<image layout_width=\"fill_parent\" layout_height=\"fill_parent\">")
					.append(image).append("</image>\n");
		}
		return xml.append("</images>\n</Transition>\n</scenes>\n").toString();
	}

	/** Writes wallpapers.xml and, for each colour, images/NAME.png filled with it. */
	public static void write(String xml, String[] names, int[] colours) throws IOException {
		File images = new File(cacheDir(), "images");
		images.mkdirs();
		try (FileWriter out = new FileWriter(new File(cacheDir(), WallpaperProvider.WALLPAPER_DESC))) {
			out.write(xml);
		}
		for (int i = 0; i < names.length; i++) {
			Bitmap image = Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888);
			image.eraseColor(colours[i]);
			try (FileOutputStream out = new FileOutputStream(new File(images, names[i]))) {
				image.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
		}
	}

	/** The bundle of the first scene in the cached wallpapers.xml, as read back from it. */
	public static Bundle cachedScene() throws IOException {
		File xml = new File(cacheDir(), WallpaperProvider.WALLPAPER_DESC);
		return WallpaperXMLParser.parseWallpapers(new FileInputStream(xml), true)
				.getRemoteScenes().get(0).getBundle();
	}

	/** Starts the provider and leaves a red and a green image played in order. */
	public static void redAndGreen() throws IOException {
		startProvider(1);
		write(xml(" min_version=\"1\"", "ordered", "red.png", "green.png"),
				new String[] { "red.png", "green.png" }, new int[] { Color.RED, Color.GREEN });
	}
}
