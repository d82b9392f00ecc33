/*
 * Shows the device's songs in a selectable list and, when the OK menu item is chosen, adds the
 * selected ones to the playlist whose id arrived in the starting intent. onCreate wires the
 * toolbar, views and SongAdapter, then loads songs off the main thread through RxJava, but only if
 * MusicLibrary reports permission. The search field swaps the adapter's contents as the query
 * changes. The adapter's selectedSongs is what onOptionsItemSelected writes out before the
 * activity finishes.
 */
package com.welvirel.tl.audioplayer.edgemusic.playList;

import io.reactivex.Observable;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.Ringdroid.MusicLibrary;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.Views.FastScroller;

import java.util.ArrayList;

/**
 * This is the add songs to playlist class. Here the songs from the device
 * get displayed in a RecyclerView where songs can be selected and, on the OK
 * menu action, added to the desired playlist.
 * @see MediaUriHelper
 */

public class AddSongToPlayList extends AppCompatActivity implements SearchView.OnQueryTextListener {

    private RecyclerView recyclerView;
    private SongAdapter adapter;
    long playlistId;
    private LinearLayout emptyLayout;
    private android.support.v7.widget.Toolbar toolbar;
    private FastScroller fastScroller;
    private SearchView searchView;

    private ArrayList<Song> songs;
    private io.reactivex.disposables.CompositeDisposable disposables;

    private void onBackButtonClick(View v) {onBackPressed();}

    /**
     * Runs fetchSongs on the io scheduler and delivers the result on the main thread, because the
     * adapter and its views may only be changed there.
     */
    private void loadSongs() {
        disposables.add(Observable.fromCallable(AddSongToPlayList::fetchSongs)
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread())
                .subscribeWith(new io.reactivex.observers.DisposableObserver() {
                    public void onSongsLoaded(ArrayList<Song> songsLoaded) {
                        songs.clear();
                        songs.addAll(songsLoaded);
                        adapter.setSongs(songs);
                    }

                    @Override
                    public void onNext(Object o) {
                        onSongsLoaded((ArrayList<Song>) o);
                    }

                    @Override
                    public void onComplete() {

                    }

                    // A failed load is dropped here, so the list keeps whatever it showed before
                    // and no message appears.
                    @Override
                    public void onError(Throwable e) {

                    }
                }));
    }

    /**
     * Static, so the callable running on the io thread holds no reference to the activity.
     */
    private static ArrayList<Song> fetchSongs() {
        return DataStore.getSongList("SONGS", "");
    }

    /**
     * Search view callbacks: typing filters the song list.
     */

    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Queries MusicLibrary on the main thread for every text change. The local songs shadows
        // the field, so the list filled by loadSongs stays untouched and only the adapter sees the
        // search result.
        ArrayList<Song> songs = MusicLibrary.searchSongs(newText);
        adapter.setSongs(songs);
        return false;
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_song_layout);
        playlistId = getIntent().getLongExtra("ID_PLAYLIST", 0);
        songs = new ArrayList<>();
        disposables = new io.reactivex.disposables.CompositeDisposable();
        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setTitle("Choose songs");
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(this::onBackButtonClick);
        recyclerView = findViewById(R.id.recycler_view);
        fastScroller = findViewById(R.id.fast_scroller);
        emptyLayout = findViewById(R.id.empty_layout);
        fastScroller.setRecyclerView(recyclerView);
        adapter = new SongAdapter(playlistId, getApplicationContext());
        recyclerView.setLayoutManager(new LinearLayoutManager(getApplicationContext()));
        recyclerView.setAdapter(adapter);
        // Without permission nothing is loaded: the list and fast scroller are hidden and
        // emptyLayout is shown, and nothing on this screen retries the check.
        if (MusicLibrary.hasPermission(this, false)) {
            loadSongs();
        } else {
            fastScroller.setVisibility(View.GONE);
            emptyLayout.setVisibility(View.VISIBLE);
            recyclerView.setVisibility(View.GONE);
        }
    }
    @Override
    protected void onDestroy() {
        // Disposing before super.onDestroy stops a load that is still running from calling
        // adapter.setSongs on a destroyed activity.
        disposables.dispose();
        super.onDestroy();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.add_song_options, menu);
        searchView = (SearchView) menu.findItem(R.id.menu_search).getActionView();
        // Both calls keep the search field expanded instead of collapsed to an icon; clearFocus
        // then stops it from taking focus as the menu opens.
        searchView.setIconifiedByDefault(false);
        searchView.setIconified(false);
        searchView.clearFocus();
        searchView.setOnQueryTextListener(this);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() != R.id.menu_ok) {
            return false;
        }
        // -2 is the id PlaylistLoader gives the built-in favorites entry. For it, no songs are
        // written through MediaUriHelper and the screen simply closes.
        if (playlistId != -2) {
            MediaUriHelper.addSongsToPlaylist(getApplicationContext(), playlistId, adapter.selectedSongs);
        }
        finish();
        return true;
    }
}
