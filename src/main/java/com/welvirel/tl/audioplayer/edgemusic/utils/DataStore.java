/*
 * Serves the tab titles as JSON and builds song lists from MusicDatabase, building the library on
 * first use. Playlist lists are the media store's member rows mapped back to library Song objects,
 * so a playlist can only hold songs the library has.
 */
package com.welvirel.tl.audioplayer.edgemusic.utils;

import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.google.gson.Gson;
import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.database.MusicDatabase;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The main screen's tab titles, and the song lists: the library and each playlist's songs.
 */
public class DataStore {

    /** Stores the tab titles as the JSON array that MainActivity.loadTitles reads back. */
    public static void saveTitles(String[] titles) {
        AppSettings.getInstance().setValue(AppSettings.PrefKey.TITLES2, new Gson().toJson(titles));
    }

    /**
     * "SONGS": the library's songs. "PLAYLISTS" with a playlist id: a media store playlist's songs
     * in play order for ids 0 and up, else recently added (-1), favourites (-2), top played (-3)
     * or recently played (-4). Any other type gives an empty list.
     */
    public static ArrayList<Song> getSongList(String type, String arg) {
        Context context = Common.getAppContext();
        // Assumes the application context is the Common application; any other would fail the
        // cast.
        MusicDatabase database = ((Common) context).getDatabase();
        ArrayList<Song> library = database.getLibrarySongs();
        if (library.isEmpty()) {
            // Never built (or nothing passed): build it now with the stored scan condition.
            database.rebuildLibrary(AppSettings.getInstance().getInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 60));
            library = database.getLibrarySongs();
        }
        if ("SONGS".equals(type))
            return library;
        if (!"PLAYLISTS".equals(type))
            return new ArrayList<>();
        // arg must be a number here; null or any other text throws NumberFormatException.
        long id = Long.parseLong(arg);
        if (id == -1)
            return database.getRecentlyAdded();
        if (id == -2)
            return database.getFavorites();
        if (id == -3)
            return database.getTopPlayed();
        if (id == -4)
            return database.getRecentlyPlayed();
        HashMap<Long, Song> byId = new HashMap<>();
        // If two library songs share an id, the later one wins.
        for (Song song : library)
            byId.put(song.id, song);
        ArrayList<Song> songs = new ArrayList<>();
        Cursor cursor = context.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", id),
                new String[]{MediaStore.Audio.Playlists.Members.AUDIO_ID}, null, null,
                MediaStore.Audio.Playlists.Members.PLAY_ORDER);
        if (cursor != null) {
            while (cursor.moveToNext()) {
                // Members with no library song are dropped, so an empty library gives an empty
                // playlist; a song listed twice appears twice.
                Song song = byId.get(cursor.getLong(0));
                if (song != null)
                    songs.add(song);
            }
            cursor.close();
        }
        return songs;
    }
}
