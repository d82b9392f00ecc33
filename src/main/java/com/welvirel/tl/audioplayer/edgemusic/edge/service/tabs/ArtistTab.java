/*
 * Loads artist names from the app database's artist cursor into TitleListTab's rows, sorted by the
 * stored order column followed by its direction. The same list is kept so a tapped position maps
 * back to a name. On a tap, the full library song list is filtered by that exact artist string and
 * the matches are played from the first.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs;

import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;
import android.util.AttributeSet;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import java.util.ArrayList;

/**
 * The panel's artist tab: the library's artists in the main screen's artist order; a tap plays
 * that artist's songs.
 */
public class ArtistTab extends TitleListTab {
    /**
     * Holds the same names, in the same order, as were passed to setTitles, so a row position
     * indexes its artist.
     */
    private ArrayList<String> artists = new ArrayList<>();

    public ArtistTab(Context context, AttributeSet attrs) {
        super(context, attrs);
        refresh();
    }

    /** Reads the artists again. */
    public void refresh() {
        ArrayList<String> names = new ArrayList<>();
        try {
            AppSettings settings = AppSettings.getInstance();
            // The sort string is the column and the direction joined together; with nothing stored
            // it is "artistName ASC".
            Cursor cursor = ((Common) getContext().getApplicationContext()).getDatabase().getArtists(
                    settings.getValue(AppSettings.PrefKey.ARTIST_SORT_ORDER, "artistName")
                            + settings.getValue(AppSettings.PrefKey.ARTIST_SORT_TYPE, " ASC"));
            while (cursor.moveToNext())
                names.add(cursor.getString(cursor.getColumnIndex("artistName")));
            cursor.close();
        } catch (Exception e) {
            // If reading fails midway, names keeps the rows read so far, and the tab shows that
            // partial or empty list.
            e.printStackTrace();
        }
        artists = names;
        setTitles(names);
    }

    @Override
    void onTap(int position) {
        PlayerService player = ((Common) getContext().getApplicationContext()).getPlaybackHelper();
        // A negative position arrives when the tapped row no longer has an adapter position.
        if (player == null || position < 0)
            return;
        ArrayList<Song> songs = new ArrayList<>();
        // TextUtils.equals counts two nulls as equal, so a row with a null artist matches the
        // songs whose artist is null.
        for (Song song : DataStore.getSongList("SONGS", ""))
            if (TextUtils.equals(artists.get(position), song.artist))
                songs.add(song);
        // When no song matches, nothing is played.
        if (!songs.isEmpty())
            player.playSongs(songs, 0);
    }
}
