/*
 * Supplies the parallax wallpaper with five moving layers between a stationary background and a
 * foreground, passing -1 as the fill colour, which as an ARGB int is opaque white.
 */
package com.valroto.xmenlivewallpaper;

public class Wallpaper1 extends Wallpaper3D {
	// list of images
	private int[] layers = new int[] { R.drawable.defend_1, R.drawable.defend_2,
			R.drawable.defend_3, R.drawable.defend_4, R.drawable.defend_5 };

	private int background = R.drawable.defend_0;

	private int foreground = R.drawable.defend_6;
	
	// Parallaxing factors for different layers (difference between horizon and
	// monitor)
	private float[] depthXFactors = new float[] { 0.22f, 0.18f, 0.12f, 0.08f,
			0.03f };
	/**
	 * Vertical factors match the horizontal ones entry for entry; entry i applies to layers[i], so
	 * defend_1 shifts most (0.22) and defend_5 least (0.03).
	 */
	private float[] depthYFactors = new float[] { .22f, 0.18f, 0.12f, 0.08f,
			0.03f };

	public Wallpaper1() {
	}

	@Override
	public Engine onCreateEngine() {
		return new WallpaperEngine(layers, background, -1, foreground, depthXFactors,
				depthYFactors);
	}
}
