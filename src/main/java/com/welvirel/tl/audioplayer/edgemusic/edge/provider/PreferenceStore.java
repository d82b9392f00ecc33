package com.welvirel.tl.audioplayer.edgemusic.edge.provider;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Base64;

import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

/**
 * The edge panel's stored values, one SharedPreferences file. Every value is stored as text: numbers
 * as digits and bytes (images) as Base64, so a value written in one form reads back in the others.
 */
public class PreferenceStore {
    /** What getInt gives for a key that was never set. */
    public static final int UNSET = -1993;

    private static SharedPreferences preferences(Context context) {
        // Every call opens the same private "edge_store" file.
        return context.getSharedPreferences("edge_store", Context.MODE_PRIVATE);
    }

    /** The stored text, "" when unset or set to null. */
    public static String getString(Context context, String key) {
        String value = preferences(context).getString(key, null);
        // An empty stored string also reads as unset in every typed getter below.
        return value == null ? "" : value;
    }

    public static void putString(Context context, String key, String value) {
        // apply changes the in-memory values at once and writes to disk in the background, without
        // reporting failure.
        preferences(context).edit().putString(key, value).apply();
    }

    public static void setString(Context context, String key, String value) {
        putString(context, key, value);
    }

    /** The stored number, -1993 when unset. */
    public static int getInt(Context context, String key) {
        String value = getString(context, key);
        // Stored text that is not a whole number makes parseInt throw NumberFormatException.
        return value.isEmpty() ? UNSET : Integer.parseInt(value);
    }

    public static void putInt(Context context, String key, int value) {
        putString(context, key, String.valueOf(value));
    }

    public static void setInt(Context context, String key, int value) {
        putInt(context, key, value);
    }

    /** The stored number, 0 when unset. */
    public static long getLong(Context context, String key) {
        String value = getString(context, key);
        // Unlike getInt, an unset key reads as 0 here, not as UNSET.
        return value.isEmpty() ? 0 : Long.parseLong(value);
    }

    public static void putLong(Context context, String key, long value) {
        putString(context, key, String.valueOf(value));
    }

    /** The stored bytes, null when unset. */
    public static byte[] getBytes(Context context, String key) {
        String value = getString(context, key);
        // DEFAULT decoding accepts the NO_WRAP text that putBytes writes.
        return value.isEmpty() ? null : Base64.decode(value, Base64.DEFAULT);
    }

    public static void putBytes(Context context, String key, byte[] value) {
        // A null array stores null, and SharedPreferences treats putString with null as a removal,
        // so the key then reads as unset.
        putString(context, key, value == null ? null : Base64.encodeToString(value, Base64.NO_WRAP));
    }

    /** The stored image's bytes, null when unset. */
    public static byte[] getBitmapData(Context context, String key) {
        return getBytes(context, key);
    }

    /** The stored image, null when unset. */
    public static Bitmap getBitmap(Context context, String key) {
        return ImageUtils.toBitmap(getBytes(context, key));
    }
}
