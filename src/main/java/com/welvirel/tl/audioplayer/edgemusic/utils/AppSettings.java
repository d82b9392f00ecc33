/*
 * Wraps one private SharedPreferences file behind a process-wide instance, with typed getters and
 * setters that all convert to and from strings. Boolean, int and float writes all go through
 * setValue as text, and reads parse that text back, so the typed pairs share one key space.
 */
package com.welvirel.tl.audioplayer.edgemusic.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.welvirel.tl.audioplayer.edgemusic.Common;

/**
 * The app's settings, one SharedPreferences file. Every value is stored as text, so a value written
 * in one form (a float alpha, say) can be read in another (readInt).
 */
public class AppSettings {
    /**
     * Keys are stored by their enum name, so renaming a constant leaves its stored value behind
     * under the old name.
     */
    public enum PrefKey {
        TITLES2, SORRY_USER, FIST_USER_GUIDE, FADE_VOLUME_EFFECT, SHOW_ON_LOCK,
        ALBUM_SORT_ORDER, ALBUM_SORT_TYPE, ARTIST_SORT_ORDER, ARTIST_SORT_TYPE, GENRE_SORT_ORDER, GENRE_SORT_TYPE,
        FLOAT_ALPHA, BG_OPA, CURRENT_SONG_POSITION, SHUFFLE_MODE, REPEAT_MODE,
        SONG_TOTAL_SEEK_DURATION, SONG_CURRENT_SEEK_DURATION,
        SCAN_CONDITION_TIME_SET, LAUNCH_SCAN_SET, LAUNCH_COUNT, FIRST_LAUNCH
    }

    private static AppSettings instance;
    private final Context context;
    private final SharedPreferences preferences;

    private AppSettings(Context context) {
        this.context = context;
        preferences = context.getSharedPreferences("app_settings", Context.MODE_PRIVATE);
    }

    public static AppSettings getInstance() {
        Context context = Common.getAppContext();
        // A new instance binds whenever Common.getAppContext returns a different context from the
        // cached one, so preferences are always read through the current context.
        if (instance == null || instance.context != context)
            instance = new AppSettings(context);
        return instance;
    }

    /** The stored text, or null when unset. */
    public String getValue(PrefKey key) {
        return preferences.getString(key.name(), null);
    }

    public String getValue(PrefKey key, String defaultValue) {
        return preferences.getString(key.name(), defaultValue);
    }

    public boolean getValue(PrefKey key, boolean defaultValue) {
        String value = getValue(key);
        // Parsed with parseBoolean, so "TRUE" reads true and any other text false; only an unset
        // key gives the default.
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setValue(PrefKey key, String value) {
        // apply writes to disk in the background; reads through these preferences see the new
        // value at once.
        preferences.edit().putString(key.name(), value).apply();
    }

    public void setValue(PrefKey key, boolean value) {
        setValue(key, String.valueOf(value));
    }

    public boolean getBoolean(PrefKey key, boolean defaultValue) {
        return getValue(key, defaultValue);
    }

    public void putBoolean(PrefKey key, boolean value) {
        setValue(key, value);
    }

    public int getInt(PrefKey key, int defaultValue) {
        String value = getValue(key);
        // Parsing as float accepts both "80" and "80.0" and truncates "2.7" to 2; text that is not
        // a number throws NumberFormatException.
        return value == null ? defaultValue : (int) Float.parseFloat(value);
    }

    public void putInt(PrefKey key, int value) {
        setValue(key, String.valueOf(value));
    }

    /** The value as a whole number, 0 when unset; a stored 80.0 reads as 80. */
    public int readInt(PrefKey key) {
        return getInt(key, 0);
    }

    public void put(PrefKey key, float value) {
        setValue(key, String.valueOf(value));
    }

    public void putFloat(PrefKey key, float value) {
        put(key, value);
    }
}
