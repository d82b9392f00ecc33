/*
 * Shows playlists in a vertical RecyclerView whose adapter is kept in a static field. Results
 * delivered through updatePlaylists therefore land in the most recently built tab's adapter, and
 * results arriving before any tab is built are dropped.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

import com.welvirel.tl.audioplayer.edgemusic.models.Playlist;
import com.welvirel.tl.audioplayer.edgemusic.playList.PlaylistAdapter;
import com.welvirel.tl.audioplayer.edgemusic.playList.PlaylistLoader;

import java.util.ArrayList;

/**
 * The edge panel's playlist tab. It lists what the last PlaylistLoader run loaded (one starts as
 * the tab is built); a tap on a playlist plays it.
 */
public class PlayListTab extends RecyclerView {
    // The panel holds one tab; the loader reaches it through updatePlaylists.
    private static PlaylistAdapter adapter;

    public PlayListTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutManager(new LinearLayoutManager(context));
        // Assigned before the loader starts so that its results find this adapter.
        adapter = new PlaylistAdapter(context);
        setAdapter(adapter);
        new PlaylistLoader(context).execute();
    }

    /** Shows the playlists in the tab, once the tab is built. */
    public static void updatePlaylists(ArrayList<Playlist> playlists) {
        // Null until a tab has been built.
        if (adapter != null)
            adapter.setPlaylists(playlists);
    }
}
