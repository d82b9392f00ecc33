/*
 * Shows the songs of one playlist, whose id and title are read from PreferenceStore under
 * "playlist_value" and "playlist_title", not from the launching intent. onCreate wires the views
 * and hands the adapter the shared songList. Every onResume reloads the songs on an IO thread and
 * refills that same list on the main thread. The add-song button opens AddSongToPlayList with the
 * same playlist value, and coming back from it triggers another reload through onResume. Each
 * load's observer is held in compositeDisposable until onDestroy.
 */
package com.welvirel.tl.audioplayer.edgemusic.playList;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;
import com.welvirel.tl.audioplayer.edgemusic.search.SearchActivity;

import io.reactivex.Observable;
import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

public class PlaylistComonActivity extends Activity implements View.OnClickListener {
    private PlaylistSongAdapter adapter;
    private RecyclerView recyclerView;
    /**
     * Created once and passed to the adapter in onCreate; each refresh refills this same instance
     * instead of replacing it.
     */
    private ArrayList<Song> songList = new ArrayList<>();
    private long playlistValue;
    private ImageView backButton, searchButton ;
    private TextView addSongButton, titleView;
    private String playlistId;
    /**
     * Collects each refresh's observer so that onDestroy can stop pending loads from delivering
     * into a destroyed screen.
     */
    private final CompositeDisposable compositeDisposable = new CompositeDisposable();

    private ArrayList querySongs() {
        return DataStore.getSongList("PLAYLISTS", playlistId);
    }
    /**
     * Called from onResume, so it runs on first display and again each time the screen returns to
     * the foreground.
     */
    private void refreshSongs() {
        // Loads the songs off the main thread and delivers them on the main thread
        Observable observable = Observable.fromCallable(() -> querySongs())
                .subscribeOn(io.reactivex.schedulers.Schedulers.io())
                .observeOn(io.reactivex.android.schedulers.AndroidSchedulers.mainThread());
          io.reactivex.observers.DisposableObserver<ArrayList<Song>> disposableObserver =
                new io.reactivex.observers.DisposableObserver<ArrayList<Song>>() {

                    @Override
                    public void onComplete() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }
                    @Override
                    public void onNext(ArrayList<Song> songs) {
                        // Clearing first makes the result replace the old contents, so an empty
                        // result shows an empty list rather than the previous songs.
                        songList.clear();
                        songList.addAll(songs);
                        adapter.updateData(songList);
                    }
                };
        observable.subscribe(disposableObserver);
        compositeDisposable.add(disposableObserver);
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.common_playlist_activity);
        backButton = findViewById(R.id.back);
        searchButton = findViewById(R.id.search);
        addSongButton = findViewById(R.id.add_song_to_playlist);
        backButton.setOnClickListener(this);
        searchButton.setOnClickListener(this);
        addSongButton.setOnClickListener(this);
        // Reads the same preference key as playlistValue below; the string form is what DataStore
        // and the adapter receive.
        playlistId = String.valueOf(PreferenceStore.getLong(this, "playlist_value"));
        titleView = findViewById(R.id.title);
        titleView.setText(PreferenceStore.getString(this, "playlist_title"));
        recyclerView =  findViewById(R.id.recycle);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new PlaylistSongAdapter(this, songList, playlistId);
        recyclerView.setAdapter(adapter);
        playlistValue = PreferenceStore.getLong(this, "playlist_value");
        // Only the values -1 through -4 hide the add button; any other value, including 0, leaves
        // it visible.
        if (playlistValue == -1 || playlistValue == -2 || playlistValue == -3 || playlistValue == -4){
            addSongButton.setVisibility(View.GONE);
        }
    }
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Views other than the three wired buttons are ignored.
            default:
                return;
            case R.id.add_song_to_playlist:
                Intent intent = new Intent(getApplicationContext(), AddSongToPlayList.class);
                intent.putExtra("ID_PLAYLIST", PreferenceStore.getLong(this, "playlist_value"));
                startActivity(intent);
                return;
            case R.id.back:
                finish();
                return;
            // As the last case, it ends by falling out of the switch rather than with a return.
            case R.id.search:
                startActivity(new Intent(getApplicationContext(), SearchActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        refreshSongs();
    }

    @Override
    protected void onDestroy() {
        // Disposing before super stops any load still in flight from reaching onNext, which would
        // otherwise touch the adapter and list.
        compositeDisposable.dispose();
        super.onDestroy();
    }
}
