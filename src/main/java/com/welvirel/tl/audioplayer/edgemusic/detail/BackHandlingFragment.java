/*
 * newInstance stores the column and value in the arguments. onCreateView queries the database with
 * them once, builds a two-line row per song, and hands each tap to the player with the whole list
 * and the tapped index. The view is a bare ListView made in code, and handleBack removes the
 * fragment through its manager.
 */
package com.welvirel.tl.audioplayer.edgemusic.detail;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.LibraryFragment;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The songs of one album, artist or genre, pushed over the main screen: a tap plays them from the
 * tapped one, and the back key removes the list again.
 */
public class BackHandlingFragment extends Fragment {
    private static final String COLUMN = "column";
    private static final String VALUE = "value";

    /** The library's songs whose column (album_id, artist or genre) holds value. */
    public static BackHandlingFragment newInstance(String column, String value) {
        // Arguments rather than fields, because Android keeps a fragment's arguments when it
        // recreates the fragment.
        Bundle args = new Bundle();
        args.putString(COLUMN, column);
        args.putString(VALUE, value);
        BackHandlingFragment fragment = new BackHandlingFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Common app = (Common) inflater.getContext().getApplicationContext();
        // A null value, such as a song with no artist, gives an empty list instead of a query.
        String value = getArguments().getString(VALUE);
        final ArrayList<Song> songs = value == null ? new ArrayList<Song>()
                : app.getDatabase().getSongsBy(getArguments().getString(COLUMN), value);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (Song song : songs)
            rows.add(LibraryFragment.row(song.title, song.artist));
        ListView list = new ListView(inflater.getContext());
        // Over the whole main screen (the tool bar too), opaque and clickable, so the page below
        // neither shows through nor takes the taps.
        list.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // The elevation draws the list above its siblings in the same container.
        list.setElevation(ImageUtils.dpToPx(inflater.getContext(), 8));
        list.setBackgroundColor(0xFF212121);
        list.setClickable(true);
        list.setAdapter(new SimpleAdapter(inflater.getContext(), rows, R.layout.list_row,
                new String[]{"title", "info"}, new int[]{R.id.row_title, R.id.row_info}));
        list.setOnItemClickListener((parent, view, position, id) -> {
            PlayerService player = app.getPlaybackHelper();
            // With no player service running, a tap does nothing.
            if (player != null)
                player.playSongs(songs, position);
        });
        return list;
    }

    /** Removes this list from the screen. */
    public void handleBack() {
        // Null once detached; then there is nothing to remove.
        if (getFragmentManager() != null)
            getFragmentManager().beginTransaction().remove(this).commit();
    }
}
