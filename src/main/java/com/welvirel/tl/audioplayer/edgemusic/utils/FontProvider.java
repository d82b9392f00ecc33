/*
 * Loads typefaces lazily from assets and caches them by name for the life of the process.
 */
package com.welvirel.tl.audioplayer.edgemusic.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * The app's fonts, read once each from assets/fonts/NAME.ttf.
 */
public class FontProvider {
    private static final Map<String, Typeface> cache = new HashMap<>();

    /**
     * Synchronized because the cache is a plain HashMap; the context is used only on a name's
     * first load.
     */
    public static synchronized Typeface getTypeface(Context context, String name) {
        Typeface typeface = cache.get(name);
        if (typeface == null) {
            typeface = Typeface.createFromAsset(context.getAssets(), "fonts/" + name + ".ttf");
            cache.put(name, typeface);
        }
        return typeface;
    }
}
