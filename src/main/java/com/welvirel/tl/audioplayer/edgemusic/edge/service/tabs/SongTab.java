/*
 * Reads the whole library song list and shows its titles through TitleListTab. The list is kept so
 * a tapped position indexes the same song, which is handed to the player together with the whole
 * list.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs;

import android.content.Context;
import android.util.AttributeSet;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import java.util.ArrayList;

/**
 * The panel's song tab: the library's songs by title; a tap plays the library from that song.
 */
public class SongTab extends TitleListTab {
    private ArrayList<Song> songs = new ArrayList<>();

    public SongTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    /** Reads the library again. */
    public void refresh() {
        try {
            // If the read fails, songs keeps its previous value (empty at first), so the titles
            // below still match songs one to one.
            songs = DataStore.getSongList("SONGS", "");
        } catch (Exception e) {
            e.printStackTrace();
        }
        ArrayList<String> titles = new ArrayList<>();
        for (Song song : songs)
            titles.add(song.title);
        setTitles(titles);
    }

    @Override
    void onTap(int position) {
        PlayerService player = ((Common) getContext().getApplicationContext()).getPlaybackHelper();
        // The position indexes songs directly. This holds because the titles were built from that
        // list in the same order.
        if (player != null && position >= 0)
            player.playSongs(songs, position);
    }
}
