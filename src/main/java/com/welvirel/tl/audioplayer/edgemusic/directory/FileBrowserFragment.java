/*
 * show() is the only place that changes the folder: it records the folder, lists it and rebuilds
 * the adapter. onCreateView, refresh, handleBack and folder taps all go through it. entries holds
 * the sorted files in row order, so a tapped position indexes it directly. Whether a file is in
 * the library is decided by matching absolute paths against the list DataStore.getSongList returns
 * for "SONGS", read again on every listing and tap.
 */
package com.welvirel.tl.audioplayer.edgemusic.directory;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.activities.ActivityFragment;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

/**
 * The folder page: lists a folder, starting at the external storage directory, folders first. A
 * tap opens a folder, or plays an audio file of the library together with the folder's other
 * library songs; the back key goes up to the parent folder.
 */
public class FileBrowserFragment extends ActivityFragment implements AdapterView.OnItemClickListener {
    private File current = Environment.getExternalStorageDirectory();
    /**
     * Parallel to the list rows; empty until a folder is listed.
     */
    private File[] entries = new File[0];
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        listView = new ListView(inflater.getContext());
        listView.setOnItemClickListener(this);
        show(current);
        return listView;
    }

    /** The folder shown, "/" at the root. */
    public String getCurrentPath() {
        return current.getAbsolutePath();
    }

    /** Goes up to the parent folder; the root stays. */
    @Override
    public void handleBack() {
        // getParentFile is null only at the root, where back stays put.
        File parent = current.getParentFile();
        if (parent != null)
            show(parent);
    }

    @Override
    public void refresh() {
        show(current);
    }

    private void show(File folder) {
        current = folder;
        // Before the view exists only the folder is remembered; onCreateView lists it later.
        if (listView == null)
            return;
        File[] files = folder.listFiles(file -> !file.isHidden());
        // listFiles gives null for an unreadable folder or a non-folder, and that is shown as an
        // empty list.
        entries = files == null ? new File[0] : files;
        // Folders come first, then names ignoring case: Music/, B.mp3 and a.mp3 sort as Music/,
        // a.mp3, B.mp3.
        Arrays.sort(entries, (a, b) -> a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1)
                : a.getName().compareToIgnoreCase(b.getName()));
        HashMap<String, Song> library = libraryByPath();
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        for (File file : entries) {
            Song song = library.get(file.getAbsolutePath());
            HashMap<String, String> row = new HashMap<>();
            row.put("title", file.getName());
            // A file outside the library gets an empty second line.
            row.put("info", file.isDirectory() ? getString(R.string.folder) : song != null ? song.artist : "");
            rows.add(row);
        }
        listView.setAdapter(new SimpleAdapter(listView.getContext(), rows, R.layout.list_row,
                new String[]{"title", "info"}, new int[]{R.id.row_title, R.id.row_info}));
    }

    private static HashMap<String, Song> libraryByPath() {
        HashMap<String, Song> byPath = new HashMap<>();
        for (Song song : DataStore.getSongList("SONGS", ""))
            byPath.put(song.path, song);
        return byPath;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries[position];
        if (file.isDirectory()) {
            show(file);
            return;
        }
        HashMap<String, Song> library = libraryByPath();
        // Files outside the library, such as a text file, are ignored.
        if (!library.containsKey(file.getAbsolutePath()))
            return;
        ArrayList<Song> songs = new ArrayList<>();
        int index = 0;
        // Only library songs join the queue, so the tapped file's index counts just those. In
        // [Music/, a.mp3, notes.txt, b.mp3] with both songs in the library, tapping b.mp3 plays
        // [a, b] from index 1.
        for (File entry : entries) {
            Song song = library.get(entry.getAbsolutePath());
            if (song == null)
                continue;
            if (entry.equals(file))
                index = songs.size();
            songs.add(song);
        }
        PlayerService player = ((Common) parent.getContext().getApplicationContext()).getPlaybackHelper();
        if (player != null)
            player.playSongs(songs, index);
    }
}
