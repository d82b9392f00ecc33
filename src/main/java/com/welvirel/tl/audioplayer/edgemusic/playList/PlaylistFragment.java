package com.welvirel.tl.audioplayer.edgemusic.playList;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.welvirel.tl.audioplayer.edgemusic.activities.ActivityFragment;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.models.Playlist;

import java.util.ArrayList;

/**
 * The main screen's playlists page: the built-in playlists and the device's. A tap opens the
 * playlist's songs in PlaylistComonActivity.
 */
public class PlaylistFragment extends ActivityFragment implements PlaylistCallback {
    private ArrayList<Playlist> playlists = new ArrayList<>();
    private PlaylistAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        RecyclerView recyclerView = new RecyclerView(inflater.getContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(inflater.getContext()));
        adapter = new PlaylistAdapter(inflater.getContext()) {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                RecyclerView.ViewHolder holder = super.onCreateViewHolder(parent, viewType);
                // Here a tap opens the playlist rather than playing it.
                holder.itemView.setOnClickListener(v -> openPlaylist(playlists.get(holder.getAdapterPosition())));
                return holder;
            }
        };
        adapter.setPlaylists(playlists);
        recyclerView.setAdapter(adapter);
        refresh();
        return recyclerView;
    }

    /** Loads the playlists again (once the page is attached). */
    @Override
    public void refresh() {
        if (getContext() != null)
            new PlaylistLoader(this).execute();
    }

    @Override
    public void onPlaylistsLoaded(ArrayList<Playlist> playlists) {
        this.playlists = playlists;
        if (adapter != null)
            adapter.setPlaylists(playlists);
    }

    private void openPlaylist(Playlist playlist) {
        PreferenceStore.putLong(getContext(), "playlist_value", playlist.id);
        PreferenceStore.putString(getContext(), "playlist_title", playlist.name);
        startActivity(new Intent(getContext(), PlaylistComonActivity.class));
    }
}
