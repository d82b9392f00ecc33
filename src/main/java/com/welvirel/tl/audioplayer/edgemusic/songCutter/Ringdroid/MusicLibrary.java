package com.welvirel.tl.audioplayer.edgemusic.songCutter.Ringdroid;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The library search and the permissions that reading songs and recording need.
 */
public class MusicLibrary {
    public static final int REQUEST_READ_STORAGE = 1;
    public static final int REQUEST_RECORD_AUDIO = 2;

    /** The library's songs whose title or artist contains query, ignoring case. */
    public static ArrayList<Song> searchSongs(String query) {
        String text = query.toLowerCase(Locale.ROOT);
        ArrayList<Song> found = new ArrayList<>();
        for (Song song : DataStore.getSongList("SONGS", "")) {
            if ((song.title != null && song.title.toLowerCase(Locale.ROOT).contains(text))
                    || (song.artist != null && song.artist.toLowerCase(Locale.ROOT).contains(text)))
                found.add(song);
        }
        return found;
    }

    /** Whether songs may be read; when not and ask is true, the permission is asked for. */
    public static boolean hasPermission(Activity activity, boolean ask) {
        return check(activity, Manifest.permission.READ_EXTERNAL_STORAGE, ask, REQUEST_READ_STORAGE);
    }

    /** Whether the microphone may be used; when not, the permission is asked for. */
    public static boolean canRecord(Activity activity) {
        return check(activity, Manifest.permission.RECORD_AUDIO, true, REQUEST_RECORD_AUDIO);
    }

    private static boolean check(Activity activity, String permission, boolean ask, int requestCode) {
        if (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED)
            return true;
        if (ask)
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        return false;
    }
}
