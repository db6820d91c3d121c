/*
 * Supplies the parallax wallpaper with three moving layers between a stationary background and a
 * foreground, and a black fill painted behind everything on each frame.
 */
package com.valroto.xmenlivewallpaper;

import android.graphics.Color;

public class Wallpaper5 extends Wallpaper3D {
	// list of images
	private int[] layers = new int[] { R.drawable.group_1,
			R.drawable.group_2, R.drawable.group_3 };

	/**
	 * group_0 is the stationary background and sets the reference size used to centre every layer
	 * and the foreground.
	 */
	private int background = R.drawable.group_0;

	private int foreground = R.drawable.group_4;
	
	// Parallaxing factors for different layers (difference between horizon and
	// monitor)
	private float[] depthXFactors = new float[] { 0.22f, 0.12f,
			0.08f, 0.03f };
	private float[] depthYFactors = new float[] { 0.22f, 0.12f,
			0.08f, 0.03f };

	public Wallpaper5() {
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine(layers, background, Color.BLACK, foreground,
				depthXFactors, depthYFactors);
	}
}
