/*
 * Host part: shows a wallpaper service's engine the way Android's wallpaper host does (create,
 * surface, visibility, accelerometer, frame clock), over the surface of ShadowBaseSurfaceHolder.
 */
package com.valroto.xmenlivewallpaper;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.service.wallpaper.WallpaperService;
import android.service.wallpaper.WallpaperService.Engine;

import com.android.internal.view.BaseSurfaceHolder;

import java.time.Duration;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

public final class WallpaperHost {

	private WallpaperHost() {
	}

	/** Creates the service and its engine, gives it a surface of that size and shows it. */
	public static Engine show(Class<? extends WallpaperService> service, int width, int height) {
		return show(Robolectric.setupService(service), width, height);
	}

	public static Engine show(WallpaperService service, int width, int height) {
		SensorManager sensors = sensorManager();
		if (sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) == null) {
			shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		}
		Engine engine = service.onCreateEngine();
		engine.onCreate(engine.getSurfaceHolder());
		resize(engine, width, height);
		setVisible(engine, true);
		return engine;
	}

	/** Tells the engine it is shown or hidden; Engine.isVisible reports the same from then on. */
	public static void setVisible(Engine engine, boolean visible) {
		ReflectionHelpers.setField(engine, "mReportedVisible", visible);
		engine.onVisibilityChanged(visible);
	}

	public static void resize(Engine engine, int width, int height) {
		((BaseSurfaceHolder) engine.getSurfaceHolder()).setSurfaceFrameSize(width, height);
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, width, height);
	}

	/** Destroys the engine's surface and makes it again, with no change of visibility. */
	public static void remakeSurface(Engine engine, int width, int height) {
		engine.onSurfaceDestroyed(engine.getSurfaceHolder());
		resize(engine, width, height);
	}

	/** Hides the wallpaper and shows it again, as turning the screen off and on does. */
	public static void restart(Engine engine) {
		setVisible(engine, false);
		setVisible(engine, true);
	}

	/** Delivers accelerometer readings, as many as a tilt held for a moment gives. */
	public static void tilt(float x, float y, float z) {
		SensorManager sensors = sensorManager();
		Sensor accelerometer = sensors.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		for (int i = 0; i < 100; i++) {
			shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
					.setSensor(accelerometer).setValues(new float[] { x, y, z }).build());
		}
	}

	/** Lets the frame loop run for that long. */
	public static void run(long millis) {
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Lets the frame loop run for that long and gives the number of frames posted meanwhile. */
	public static int postsIn(Engine engine, long millis) {
		int posted = surface(engine).getPostCount();
		run(millis);
		return surface(engine).getPostCount() - posted;
	}

	public static ShadowBaseSurfaceHolder surface(Engine engine) {
		return Shadow.extract(engine.getSurfaceHolder());
	}

	public static Bitmap frame(Engine engine) {
		return surface(engine).getPostedFrame();
	}

	/** Runs the frame loop until the engine posts its next frame, for a second at most. */
	public static Bitmap nextFrame(Engine engine) {
		int posted = surface(engine).getPostCount();
		for (int i = 0; i < 1000 && surface(engine).getPostCount() == posted; i++) {
			run(1);
		}
		return frame(engine);
	}

	private static SensorManager sensorManager() {
		return (SensorManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.SENSOR_SERVICE);
	}
}
