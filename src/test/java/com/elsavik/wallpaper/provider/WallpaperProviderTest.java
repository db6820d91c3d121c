/*
 * Checks the wallpaper content provider through the app's ContentResolver, as another package
 * would reach it. The XML and its image assets must open under the wallpapers URI, refused URIs
 * must fail to open, and getType must report the asserted MIME types. The cached XML copy must
 * survive a provider start at the same version but be removed at a higher one.
 */
package com.elsavik.wallpaper.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileInputStream;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WallpaperProviderTest {

	private static final String BASE = "content://" + WallpaperFiles.AUTHORITY + "/wallpapers";

	/**
	 * Opens read-only and turns FileNotFoundException into null, so a refused or missing URI shows
	 * up as a null result in the assertions.
	 */
	private static ParcelFileDescriptor open(String uri) {
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		try {
			return resolver.openFileDescriptor(Uri.parse(uri), "r");
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	@Test
	public void servesTheXmlAndItsImagesToOtherPackages() throws Exception {
		WallpaperFiles.redAndGreen();
		// The \A delimiter makes next() return the whole stream as a single token, so contains()
		// searches the entire XML.
		try (Scanner xml = new Scanner(new FileInputStream(open(BASE).getFileDescriptor()))) {
			assertTrue(xml.useDelimiter("\\A").next().contains("<Transition"));
		}
		ParcelFileDescriptor image = open(BASE + "/assets/green.png");
		assertEquals(Color.GREEN, BitmapFactory.decodeFileDescriptor(image.getFileDescriptor())
				.getPixel(20, 20));
		// An encoded slash that would lead from the assets folder back up to the XML must not
		// open, and the image blue.png is also expected not to open.
		assertNull(open(BASE + "/assets/..%2Fwallpapers.xml"));
		assertNull(open(BASE + "/assets/blue.png"));

		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		assertEquals("text/xml", resolver.getType(Uri.parse(BASE)));
		assertEquals("image/jpeg", resolver.getType(Uri.parse(BASE + "/assets/red.png")));
		assertNull(resolver.getType(Uri.parse(BASE + "/other")));
	}

	@Test
	public void onlyAHigherVersionClearsTheCachedXml() throws Exception {
		WallpaperFiles.redAndGreen();
		File xml = new File(WallpaperFiles.cacheDir(), WallpaperProvider.WALLPAPER_DESC);
		// Starting at version 1 must leave the cached XML in place; starting again at version 2
		// must delete it.
		WallpaperFiles.startProvider(1);
		assertTrue(xml.exists());
		WallpaperFiles.startProvider(2);
		assertFalse(xml.exists());
	}
}
