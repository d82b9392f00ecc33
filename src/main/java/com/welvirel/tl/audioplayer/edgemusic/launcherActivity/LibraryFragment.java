/*
 * One fragment class serves four pages, chosen by the kind argument given to newInstance. refresh
 * rebuilds two-line rows from the stored song list, the MediaStore album table, or the app
 * database's artist and genre cursors, each sorted by the stored column followed by its direction.
 * For the group kinds it also records, at each row's index, the column and value its songs are
 * filtered by. onItemClick looks up songs or groups by the tapped position, so those lists must
 * stay aligned with the rows.
 */
package com.welvirel.tl.audioplayer.edgemusic.launcherActivity;

import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.activities.ActivityFragment;
import com.welvirel.tl.audioplayer.edgemusic.detail.BackHandlingFragment;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A library page of the main screen: the songs, or the albums, artists or genres in the order that
 * the sort menu stored. A tap on a song plays the list from it; a tap on an album, artist or genre
 * pushes its songs over the main screen.
 */
public class LibraryFragment extends ActivityFragment implements AdapterView.OnItemClickListener {
    /**
     * Values stored under KIND; anything other than the first three is treated as genres by
     * refresh.
     */
    public static final int SONGS = 0, ALBUMS = 1, ARTISTS = 2, GENRES = 3;
    private static final String KIND = "kind";

    private ListView listView;
    private ArrayList<Song> songs = new ArrayList<>();
    // Each album, artist or genre row's library column and value, for its songs
    private final ArrayList<String[]> groups = new ArrayList<>();

    public static LibraryFragment newInstance(int kind) {
        Bundle args = new Bundle();
        args.putInt(KIND, kind);
        LibraryFragment fragment = new LibraryFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The list is built in code rather than from a layout, and refresh fills its adapter.
        listView = new ListView(inflater.getContext());
        listView.setOnItemClickListener(this);
        refresh();
        return listView;
    }

    /** Loads the list again, in the stored order. */
    @Override
    public void refresh() {
        // Called before onCreateView, there is no list yet, so nothing is loaded.
        if (listView == null)
            return;
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // Cleared first so group indices restart at 0 alongside the new rows.
        groups.clear();
        AppSettings settings = AppSettings.getInstance();
        Common app = (Common) listView.getContext().getApplicationContext();
        int kind = getArguments().getInt(KIND);
        if (kind == SONGS) {
            // For songs, groups stays empty and taps use this list instead.
            songs = DataStore.getSongList("SONGS", "");
            for (Song song : songs)
                rows.add(row(song.title, song.artist));
        } else if (kind == ALBUMS) {
            // With nothing stored this is "album_key ASC", passed as the MediaStore sort order.
            String order = settings.getValue(AppSettings.PrefKey.ALBUM_SORT_ORDER, "album_key")
                    + settings.getValue(AppSettings.PrefKey.ALBUM_SORT_TYPE, " ASC");
            // The projection order fixes the indices read below: 0 id, 1 album, 2 artist, 3 song
            // count.
            Cursor cursor = app.getContentResolver().query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{MediaStore.Audio.Albums._ID, MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.ARTIST, MediaStore.Audio.Albums.NUMBER_OF_SONGS},
                    null, null, order);
            // A null cursor leaves the page empty instead of failing.
            while (cursor != null && cursor.moveToNext()) {
                // The info line is the album's artist, then the plural song count, joined by a
                // middle dot.
                rows.add(row(cursor.getString(1), cursor.getString(2) + " · " + count(R.plurals.songs_count, cursor.getInt(3))));
                // An album's songs are found by album_id using the MediaStore _ID.
                groups.add(new String[]{"album_id", cursor.getString(0)});
            }
            if (cursor != null)
                cursor.close();
        } else if (kind == ARTISTS) {
            // Columns are read by name from the database cursor, so they must keep these names.
            Cursor cursor = app.getDatabase().getArtists(settings.getValue(AppSettings.PrefKey.ARTIST_SORT_ORDER, "artistName")
                    + settings.getValue(AppSettings.PrefKey.ARTIST_SORT_TYPE, " ASC"));
            while (cursor.moveToNext()) {
                String artist = cursor.getString(cursor.getColumnIndex("artistName"));
                rows.add(row(artist, count(R.plurals.albums_count, cursor.getInt(cursor.getColumnIndex("noOfAlbumsByArtist")))
                        + " · " + count(R.plurals.songs_count, cursor.getInt(cursor.getColumnIndex("noOfTracksByArtist")))));
                groups.add(new String[]{"artist", artist});
            }
            cursor.close();
        } else {
            Cursor cursor = app.getDatabase().getGenres(settings.getValue(AppSettings.PrefKey.GENRE_SORT_ORDER, "genreName")
                    + settings.getValue(AppSettings.PrefKey.GENRE_SORT_TYPE, " ASC"));
            while (cursor.moveToNext()) {
                String genre = cursor.getString(cursor.getColumnIndex("genreName"));
                // A genre's info line counts albums, read from noOfAlbumsInGenre.
                rows.add(row(genre, count(R.plurals.albums_count, cursor.getInt(cursor.getColumnIndex("noOfAlbumsInGenre")))));
                groups.add(new String[]{"genre", genre});
            }
            cursor.close();
        }
        // SimpleAdapter maps the row keys title and info to row_title and row_info.
        listView.setAdapter(new SimpleAdapter(listView.getContext(), rows, R.layout.list_row,
                new String[]{"title", "info"}, new int[]{R.id.row_title, R.id.row_info}));
    }

    /** A list_row row: its title and the line of information under it. */
    public static HashMap<String, String> row(String title, String info) {
        HashMap<String, String> row = new HashMap<>();
        row.put("title", title);
        row.put("info", info);
        return row;
    }

    private String count(int plural, int n) {
        // n both picks the plural form and fills its number placeholder.
        return listView.getResources().getQuantityString(plural, n, n);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes songs because the rows were built from that list in order.
        if (getArguments().getInt(KIND) == SONGS) {
            PlayerService player = ((Common) parent.getContext().getApplicationContext()).getPlaybackHelper();
            if (player != null)
                player.playSongs(songs, position);
            return;
        }
        // Same index as the row, since both were added together in refresh.
        String[] group = groups.get(position);
        MainActivity activity = (MainActivity) getActivity();
        // The fragment pushed is the one just passed to showFragment, so the two calls stay in
        // this order.
        activity.showFragment(BackHandlingFragment.newInstance(group[0], group[1]));
        activity.pushFragment();
    }
}
