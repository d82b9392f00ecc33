/*
 * Builds the playlist list on a background thread and hands it to the UI when done. doInBackground
 * calls queryPlaylists, which puts four built-in entries with ids -1 to -4 first and then appends
 * the device playlists from MediaStore, sorted by name. onPostExecute passes the result to
 * publishPlaylists on the main thread, which notifies the optional callback and then PlayListTab.
 */
package com.welvirel.tl.audioplayer.edgemusic.playList;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs.PlayListTab;
import com.welvirel.tl.audioplayer.edgemusic.models.Playlist;

import java.util.ArrayList;

/**
 *This class loads the playlists in the background: four built-in ones
 * (recently added, favorites, top played, recently played) followed by
 * the playlists stored on the device.
 */
public class PlaylistLoader extends AsyncTask {

    private Context context;
    private Cursor cursor;
    private PlaylistCallback listener = null;
    /**
     * An AsyncTask runs only once, so this list is built a single time per loader.
     */
    private ArrayList<Playlist> playlists;

    public PlaylistLoader(Context context) {
        this.context = context;
        playlists = new ArrayList<>();
    }

    public PlaylistLoader(PlaylistCallback callback) {
        this.context = callback.getContext();
        this.listener = callback;
        playlists = new ArrayList<>();
    }

    private void addDefaultPlaylists() {
        playlists.add(0, new Playlist(-1, context.getString(R.string.recentyl_added)));
        playlists.add(1, new Playlist(-2, context.getString(R.string.favorites)));
        playlists.add(2, new Playlist(-3, context.getString(R.string.top_played)));
        playlists.add(3, new Playlist(-4, context.getString(R.string.recently_played)));
    }

    protected ArrayList<Playlist> queryPlaylists(Void... params) {
        Playlist playlist;
        try {
            String[] projection = new String[]{
                    BaseColumns._ID,
                    BaseColumns._ID,
                    MediaStore.Audio.PlaylistsColumns.NAME,
                    MediaStore.Audio.Playlists.DATA
            };
            // The built-ins are added after the query returns, so they lead the list even when the
            // cursor is null. If the query throws, the catch skips them and an empty list is
            // returned.
            cursor = this.context.getContentResolver().query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, projection, null, null, MediaStore.Audio.PlaylistsColumns.NAME);
            addDefaultPlaylists();
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // Column 1 is the repeated _ID in the projection and column 2 is NAME.
                    playlist = new Playlist(cursor.getLong(1), cursor.getString(2));
                    playlists.add(playlist);
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
                cursor = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return playlists;
    }

    protected void publishPlaylists(ArrayList<Playlist> playlists) {
        super.onPostExecute(playlists);
        // The Context-only constructor leaves listener null, so in that case only
        // PlayListTab.updatePlaylists receives the result.
        if (listener != null)
            listener.onPlaylistsLoaded(playlists);
        PlayListTab.updatePlaylists(playlists);
    }

    @Override
    protected Object doInBackground(Object[] objects) {
        return queryPlaylists();
    }
    @Override
    protected void onPostExecute(Object o) {publishPlaylists((ArrayList<Playlist>) o);
    }

}
