package android.app.wallpaper;

/**
 * Stand-in for an Android 16 class that Robolectric 4.18.1's wallpaper shadow names but the
 * Android 15 jar lacks; without it WallpaperManager cannot load in a test. Never instantiated.
 */
public final class WallpaperDescription {
}
