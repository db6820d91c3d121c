/*
 * The start: runs the app under Robolectric as Android and the Qt host would. Each wallpaper
 * service is shown on a 480x800 surface (the parallax ones tilted) and after about a second of
 * frames its last frame goes to target/frames/WallpaperN.png; then XMenAppActivity is launched
 * with a NotificationMessage extra and Back is pressed, so the native side's lines print.
 * Run it with: mvn test -Dtest=Start
 */
package com.valroto.xmenlivewallpaper;

import android.content.Intent;
import android.graphics.Bitmap;
import android.service.wallpaper.WallpaperService;
import android.service.wallpaper.WallpaperService.Engine;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void run() throws Exception {
		File frames = new File("target/frames");
		frames.mkdirs();
		Class<?>[] services = { Wallpaper1.class, Wallpaper2.class, Wallpaper3.class,
				Wallpaper4.class, Wallpaper5.class };
		for (Class<?> service : services) {
			Engine engine = WallpaperHost.show(service.asSubclass(WallpaperService.class), 480, 800);
			if (engine instanceof Wallpaper3D.WallpaperEngine) {
				WallpaperHost.tilt(2f, 3f, 9f);
			}
			WallpaperHost.run(1000);
			File png = new File(frames, service.getSimpleName() + ".png");
			try (OutputStream out = new FileOutputStream(png)) {
				WallpaperHost.frame(engine).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			engine.onVisibilityChanged(false);
			System.out.println("wrote " + png);
		}

		Intent intent = new Intent(Intent.ACTION_MAIN).setClass(
				org.robolectric.RuntimeEnvironment.getApplication(),
				XMenAppActivity.class);
		intent.putExtra("NotificationMessage", "{\"alert\":\"Hello from the push service\"}");
		XMenAppActivity activity = Robolectric.buildActivity(XMenAppActivity.class, intent)
				.setup().get();
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}
}
