/*
 * Host part: Robolectric 4.18.1's ShadowWallpaperManager names this SDK 36 class, which
 * android-all 15 lacks; WallpaperManager.getInstance needs it to exist.
 */
package android.app.wallpaper;

public class WallpaperDescription {
}
