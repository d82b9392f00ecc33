package com.welvirel.tl.audioplayer.edgemusic.playList;

import android.content.Context;

import com.welvirel.tl.audioplayer.edgemusic.models.Playlist;

import java.util.ArrayList;

/**
 * Receives the playlists that a PlaylistLoader has loaded.
 */
public interface PlaylistCallback {
    /** The context the loader reads the playlists and their names with. */
    Context getContext();

    void onPlaylistsLoaded(ArrayList<Playlist> playlists);
}
