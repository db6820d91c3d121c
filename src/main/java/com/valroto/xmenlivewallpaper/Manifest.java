/*
 * Permission name strings kept as constants so code can refer to them by field.
 */
package com.valroto.xmenlivewallpaper;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="com.valroto.xmenlivewallpaper.permission.C2D_MESSAGE";
        public static final String SET_WALLPAPER="android.permission.SET_WALLPAPER";
    }
}
