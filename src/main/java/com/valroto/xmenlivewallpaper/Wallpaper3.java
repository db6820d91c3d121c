/*
 * Supplies the parallax wallpaper with four moving ember layers and a fixed foreground, no
 * stationary background, and a black fill painted behind everything on each frame.
 */
package com.valroto.xmenlivewallpaper;

import android.graphics.Color;

public class Wallpaper3 extends Wallpaper3D{
	// list of images
	private int[] layers = new int[] { R.drawable.embers_0,
			R.drawable.embers_1, R.drawable.embers_2, R.drawable.embers_3 };

	/**
	 * -1 means no stationary background, so layer 0, embers_0, sets the reference size used to
	 * centre every layer and the foreground.
	 */
	private int background = -1;

	private int foreground = R.drawable.embers_4;
	
	// Parallaxing factors for different layers (difference between horizon and
	// monitor)
	private float[] depthXFactors = new float[] { 0.22f, 0.18f,
			0.08f, 0.03f };
	private float[] depthYFactors = new float[] { 0.22f, 0.18f,
			0.08f, 0.03f };

	public Wallpaper3() {
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine(layers, background, Color.BLACK, foreground,
				depthXFactors, depthYFactors);
	}
}
