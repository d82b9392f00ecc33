/*
 * Builds the lock overlay from lock_screen_view and fills it from the Common application's player
 * state, both when it is built and through updateSongInfo. While attached, a receiver keeps only
 * the play/pause icon current. Dragging the unlock arrow moves the whole view by translationY, and
 * a long enough upward swipe animates it off before starting MainService with HIDE_LOCK.
 * Translation and alpha stay at their slid-away values afterwards, so resetState must run before
 * the view is shown again.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ControlButtonBinder;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;

/**
 * The overlay MainService shows when the screen goes off with SHOW_ON_LOCK on: the song playing,
 * previous, play/pause and next, and an arrow that, swiped up past a quarter of the screen, slides
 * the overlay away and sends HIDE_LOCK to MainService.
 */
public class LockScreenView extends FrameLayout {
    private final Common common;
    private final ImageView albumArt;
    private final ImageView favoriteIcon;
    private final ImageView playPauseButton;
    private final TextView titleText;
    private final TextView artistText;
    private final DisplayImageOptions imageOptions = new DisplayImageOptions.Builder()
            .showImageForEmptyUri(R.drawable.song_image_item).showImageOnFail(R.drawable.song_image_item).build();
    /**
     * Raw screen Y of the last ACTION_DOWN on the arrow. Raw coordinates are needed because the
     * view moves under the finger, so a view-relative Y would shift as the translation changes.
     */
    private float downY;

    /** The player tells play and pause only by broadcast; MainService passes on new songs alone. */
    private final BroadcastReceiver playStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only broadcasts carrying EXTRA_PLAY_PAUSE change the icon, and the state comes from
            // common rather than from the intent.
            if (intent.hasExtra(PlayerService.EXTRA_PLAY_PAUSE))
                showPlaying(common.isPlaying());
        }
    };

    @SuppressLint("ClickableViewAccessibility")
    public LockScreenView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Must come before the findViewById calls below, since every view field is looked up in
        // this inflated layout.
        inflate(context, R.layout.lock_screen_view, this);
        common = (Common) context.getApplicationContext();
        albumArt = findViewById(R.id.lock_album_art);
        titleText = findViewById(R.id.lock_title);
        artistText = findViewById(R.id.lock_artist);
        favoriteIcon = findViewById(R.id.lock_favorite);
        playPauseButton = findViewById(R.id.lock_playpause);
        ControlButtonBinder.bind(findViewById(R.id.lock_previous), context, "previous");
        ControlButtonBinder.bind(playPauseButton, context, "playpause");
        ControlButtonBinder.bind(findViewById(R.id.lock_next), context, "next");
        findViewById(R.id.lock_unlock).setOnTouchListener(this::onUnlockTouch);
        // Called here so the overlay shows the current song even before MainService hands it one.
        refreshNowPlaying();
    }

    /** uri is the album art's (null shows the placeholder); a favourite shows no_love, as on the panel. */
    public void updateSongInfo(String uri, boolean playing, String title, String artist, boolean favorite) {
        ImageLoader.getInstance().displayImage(uri, albumArt, imageOptions);
        titleText.setText(title);
        artistText.setText(artist);
        favoriteIcon.setImageResource(favorite ? R.drawable.no_love : R.drawable.love);
        showPlaying(playing);
    }

    /** Back in place and opaque after an unlock slid it away, for the next time it is shown. */
    public void resetState() {
        // Cancels any running slide first. Otherwise its end action could still move and fade the
        // view after the reset and send HIDE_LOCK.
        animate().cancel();
        setTranslationY(0f);
        setAlpha(1f);
    }

    /** Shows the player's current song, or nothing when its list is empty. */
    public void refreshNowPlaying() {
        // getService is only reached when isServiceRunning is true. Without a service, or without
        // a current song, the view falls back to placeholder art and empty text.
        Song song = common.isServiceRunning() ? common.getService().getCurrentSong() : null;
        if (song != null)
            updateSongInfo(MediaUriHelper.getAlbumArtUri(song.albumId).toString(), common.isPlaying(),
                    song.title, song.artist, common.getDatabase().isFavorite(song.id));
        else
            updateSongInfo(null, false, "", "", false);
    }

    private void showPlaying(boolean playing) {
        playPauseButton.setImageResource(playing ? R.drawable.music_pause : R.drawable.music_play);
    }

    /** The overlay follows the finger upwards; let go past a quarter of its height it unlocks. */
    private boolean onUnlockTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = event.getRawY();
                break;
            case MotionEvent.ACTION_MOVE:
                // Math.min keeps the drag upward only. With down at 1200, a move to 1000 gives
                // -200, while a move to 1300 gives 0, so the view never sinks below its place.
                setTranslationY(Math.min(0f, event.getRawY() - downY));
                break;
            case MotionEvent.ACTION_UP:
                // The threshold is a quarter of the view's height. At a height of 1600 it is 400:
                // down at 1200 and up at 700 is 500, so the view slides off and then sends
                // HIDE_LOCK; up at 900 is 300, so it springs back to 0.
                if (downY - event.getRawY() > getHeight() / 4f)
                    animate().translationY(-getHeight()).alpha(0f).setDuration(300).withEndAction(this::sendHideLock);
                else
                    animate().translationY(0f).setDuration(200);
                break;
        }
        // Consumes every event so the MOVE and UP of the same gesture keep arriving here.
        return true;
    }

    private void sendHideLock() {
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("HIDE_LOCK");
        getContext().startService(intent);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Registered on the application context, and onDetachedFromWindow unregisters from that
        // same context. Each attach must be paired with the detach below.
        getContext().getApplicationContext().registerReceiver(playStateReceiver,
                new IntentFilter(PlayerService.ACTION_UPDATE_NOW_PLAYING_UI));
    }

    @Override
    protected void onDetachedFromWindow() {
        getContext().getApplicationContext().unregisterReceiver(playStateReceiver);
        super.onDetachedFromWindow();
    }
}
