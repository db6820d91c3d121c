/*
 * Checks the wallpaper described by XML. WallpaperFiles writes a wallpapers.xml and solid-colour
 * images to the external files folder and starts the provider. A RemoteSceneLiveWallpaper engine
 * or a bare Transition scene is then run against those files. Other tests parse XML strings
 * directly to check play order and the min_version rule, and one copies an asset out of the app's
 * assets into a cache folder.
 */
package com.elsavik.wallpaper.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService.Engine;

import com.elsavik.wallpaper.SceneTransition.FrameDescription;
import com.elsavik.wallpaper.scenes.Transition;
import com.valroto.xmenlivewallpaper.WallpaperHost;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class RemoteSceneLiveWallpaperTest {

	private static WallpaperDesc parse(String xml) {
		// getBytes uses the platform default charset, which suits the ASCII-only XML built in
		// these tests.
		return WallpaperXMLParser.parseWallpapers(new ByteArrayInputStream(xml.getBytes()), true);
	}

	@Test
	public void imagesCrossFadeOneAfterAnotherAtTheTransitionTime() throws Exception {
		WallpaperFiles.redAndGreen();
		Engine engine = WallpaperHost.show(WallpaperFiles.Wallpaper.class, 100, 100);
		// The scene's clock is the wall clock: the frames run for about 1.5 seconds of it.
		StringBuilder shown = new StringBuilder();
		long end = System.currentTimeMillis() + 1500;
		while (System.currentTimeMillis() < end) {
			int pixel = WallpaperHost.nextFrame(engine).getPixel(50, 50);
			// A pixel counts as red or green only when that channel leads the other by more than
			// 50; mid-fade blends give '-' and are skipped.
			char colour = Color.red(pixel) > Color.green(pixel) + 50 ? 'R'
					: Color.green(pixel) > Color.red(pixel) + 50 ? 'G' : '-';
			// Only changes of colour are appended, so the string records the order in which
			// colours appeared, not how long each lasted.
			if (colour != '-' && (shown.length() == 0
					|| shown.charAt(shown.length() - 1) != colour)) {
				shown.append(colour);
			}
			// The sleep spreads the samples across the real 1.5 s that the scene's clock runs on.
			Thread.sleep(10);
		}
		// The recorded sequence is the failure message, so a wrong order shows what was seen.
		assertTrue(shown.toString(), shown.toString().startsWith("RGR"));
	}

	@Test
	public void aResetTransitionDrawsItsImageAgain() throws Exception {
		WallpaperFiles.redAndGreen();
		Transition transition = new Transition(RuntimeEnvironment.getApplication());
		transition.setBundle(WallpaperFiles.cachedScene());
		transition.setAuthority(WallpaperFiles.AUTHORITY);
		transition.setSize(100, 100);
		transition.initialiseScene();
		Bitmap before = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		// Draws with a delta of 200 ms, resets, then draws with 0 ms; an equal centre pixel shows
		// that reset returns to the start image.
		transition.drawEffect(new Canvas(before), 100, 100, 200);
		transition.reset();
		Bitmap after = Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888);
		transition.drawEffect(new Canvas(after), 100, 100, 0);
		assertNotEquals(Color.TRANSPARENT, before.getPixel(50, 50));
		assertEquals(before.getPixel(50, 50), after.getPixel(50, 50));
	}

	@Test
	public void randomPlayOrderShufflesTheImages() {
		List<String> images = Arrays.asList("a", "b", "c", "d", "e", "f");
		String[] names = images.toArray(new String[0]);
		boolean shuffled = false;
		// Twenty rounds, because one random parse could equal the input by chance; a single
		// differing order proves shuffling, while the ordered parse must match in each round.
		for (int i = 0; i < 20; i++) {
			shuffled |= !order(parse(WallpaperFiles.xml(" min_version=\"1\"", "random", names)))
					.equals(images);
			assertEquals(images, order(parse(WallpaperFiles.xml(" min_version=\"1\"", "ordered",
					names))));
		}
		assertTrue(shuffled);
	}

	private static List<String> order(WallpaperDesc desc) {
		Bundle bundle = desc.getRemoteScenes().get(0).getBundle();
		Transition transition = new Transition(RuntimeEnvironment.getApplication());
		transition.setBundle(bundle);
		List<String> order = new ArrayList<String>();
		// Reads the private mFrameDescs by reflection; setBundle alone fills it here, without
		// initialiseScene.
		FrameDescription[] frames = ReflectionHelpers.getField(transition, "mFrameDescs");
		for (FrameDescription frame : frames) {
			order.add(frame.getImageFile());
		}
		return order;
	}

	@Test
	public void minVersionMustBeGivenAndNoHigherThanOne() {
		// Both a missing min_version and a value of 2 leave no remote scenes; a value of 1 yields
		// exactly one.
		assertNull(parse(WallpaperFiles.xml("", "ordered", "a")).getRemoteScenes());
		assertNull(parse(WallpaperFiles.xml(" min_version=\"2\"", "ordered", "a"))
				.getRemoteScenes());
		assertEquals(1, parse(WallpaperFiles.xml(" min_version=\"1\"", "ordered", "a"))
				.getRemoteScenes().size());
	}

	@Test
	public void copyAssetsFolderCopiesAnApkAsset() throws Exception {
		File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "copy");
		// The asset list is passed explicitly; the copied index.html must begin like the bundled
		// HTML page.
		WallpaperProvider.copyAssetsFolder(RuntimeEnvironment.getApplication().getAssets(), "",
				new String[] { "index.html" }, target);
		try (Scanner copy = new Scanner(new FileInputStream(new File(target, "index.html")))) {
			assertTrue(copy.nextLine().startsWith("<!DOCTYPE html>"));
		}
	}
}
