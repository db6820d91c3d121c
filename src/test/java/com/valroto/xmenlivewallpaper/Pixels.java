/*
 * Counts the frame pixels that exactly match an opaque colour, and finds the mean x of such
 * pixels, for the frame assertions of the wallpaper tests.
 */
package com.valroto.xmenlivewallpaper;

import android.graphics.Bitmap;
import android.graphics.Color;

/** Looks for colours in a frame. */
public final class Pixels {

	private Pixels() {
	}

	public static int count(Bitmap frame, int colour) {
		int count = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				// Color.rgb builds an opaque colour, so only pixels with full alpha and the same
				// channels are counted.
				if (frame.getPixel(x, y) == colour) {
					count++;
				}
			}
		}
		return count;
	}

	public static boolean has(Bitmap frame, int r, int g, int b) {
		return count(frame, Color.rgb(r, g, b)) > 0;
	}

	/** The mean x of the pixels of that colour. */
	public static float centreX(Bitmap frame, int r, int g, int b) {
		int colour = Color.rgb(r, g, b);
		float sum = 0;
		int count = 0;
		for (int y = 0; y < frame.getHeight(); y++) {
			for (int x = 0; x < frame.getWidth(); x++) {
				if (frame.getPixel(x, y) == colour) {
					sum += x;
					count++;
				}
			}
		}
		// With no matching pixel this is 0f divided by 0, so the result is NaN rather than an
		// exception.
		return sum / count;
	}
}
