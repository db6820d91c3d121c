package com.valroto.xmenlivewallpaper;

import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService.Engine;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Wallpaper4Test {

	@Test
	public void shownWallpaperDrawsAFrameOfManyColours() {
		Engine engine = WallpaperHost.show(Wallpaper4.class, 480, 800);
		WallpaperHost.run(200);
		Bitmap frame = WallpaperHost.frame(engine);
		int first = frame.getPixel(0, 0);
		boolean varied = false;
		for (int y = 0; y < frame.getHeight() && !varied; y += 4) {
			for (int x = 0; x < frame.getWidth() && !varied; x += 4) {
				varied = frame.getPixel(x, y) != first;
			}
		}
		assertTrue(varied);
	}
}
