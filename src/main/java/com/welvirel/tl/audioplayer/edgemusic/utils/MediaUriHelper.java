/*
 * Groups static helpers that build media store URIs, add playlist members through the
 * ContentResolver, ask for the write permission, and style tabs and system bars. They share no
 * state, and each call works only from its arguments.
 */
package com.welvirel.tl.audioplayer.edgemusic.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.format.DateUtils;
import android.view.WindowManager;

import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;

import java.util.List;

/**
 * Media store addresses and writes, the storage permission, and the look of the main screen's tabs
 * and window.
 */
public class MediaUriHelper {
    /** The request code of the storage permission asked for by canSave. */
    public static final int REQUEST_STORAGE = 124;

    /**
     * Base of the per-album cover URIs; the album id is appended as the last path segment.
     */
    private static final Uri ALBUM_ART = Uri.parse("content://media/external/audio/albumart");

    /** Seconds as "MM:SS", or "H:MM:SS" from an hour on. */
    public static String formatTime(Context context, int seconds) {
        // Example: 75 gives "01:15" and 3725 gives "1:02:05"; the context takes no part.
        return DateUtils.formatElapsedTime(seconds);
    }

    /** The media store's cover image of an album. */
    public static Uri getAlbumArtUri(long albumId) {
        return ContentUris.withAppendedId(ALBUM_ART, albumId);
    }

    /** The cover image of the album with that id (the id the player stores for the song playing). */
    public static Uri getImageUri(long albumId) {
        return getAlbumArtUri(albumId);
    }

    /** White tab titles, the selected one brighter, over a white 2dp indicator. */
    public static void applyTabStyle(Context context, TabLayout tabLayout) {
        // Unselected titles are white at alpha 170 of 255, about two thirds opaque.
        tabLayout.setTabTextColors(Color.argb(170, 255, 255, 255), Color.WHITE);
        tabLayout.setSelectedTabIndicatorColor(Color.WHITE);
        // The height is converted from 2 dp, so the indicator looks the same on every screen
        // density.
        tabLayout.setSelectedTabIndicatorHeight(ImageUtils.dpToPx(context, 2f));
    }

    /** Clear system bars, so the screen's background shows beneath them. */
    public static void applyTheme(Activity activity) {
        // The window must draw its own bar backgrounds, or the transparent colours set next have
        // no effect.
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        activity.getWindow().setStatusBarColor(Color.TRANSPARENT);
        activity.getWindow().setNavigationBarColor(Color.TRANSPARENT);
    }

    /** Appends the songs to the media store playlist, after its present members. */
    public static void addSongsToPlaylist(Context context, long playlistId, List<Song> songs) {
        ContentResolver resolver = context.getContentResolver();
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", playlistId);
        // Starts at 0, so an empty playlist gets orders 0, 1, 2 and so on.
        int playOrder = 0;
        Cursor cursor = resolver.query(members, new String[]{MediaStore.Audio.Playlists.Members.PLAY_ORDER},
                null, null, null);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Takes one past the highest order, not the count: existing orders 0, 1 and 4 make
                // the new songs start at 5, after every present member.
                playOrder = Math.max(playOrder, cursor.getInt(0) + 1);
            }
            cursor.close();
        }
        ContentValues[] rows = new ContentValues[songs.size()];
        for (int i = 0; i < rows.length; i++) {
            rows[i] = new ContentValues();
            rows[i].put(MediaStore.Audio.Playlists.Members.AUDIO_ID, songs.get(i).id);
            // Songs keep their list order, and a song already in the playlist is added again
            // rather than skipped.
            rows[i].put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, playOrder + i);
        }
        // One bulk insert for all rows; an empty list inserts nothing.
        resolver.bulkInsert(members, rows);
    }

    /** Whether files may be written to storage; when not, the permission is asked for. */
    public static boolean canSave(Activity activity) {
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        // Returning false means only that the request is now pending. The answer arrives later in
        // the activity's onRequestPermissionsResult with REQUEST_STORAGE.
        ActivityCompat.requestPermissions(activity,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
        return false;
    }
}
