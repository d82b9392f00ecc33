package com.welvirel.tl.audioplayer.edgemusic.player;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.database.MusicDatabase;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import java.util.ArrayList;
import java.util.Random;

/**
 * The player: plays a song list with a MediaPlayer, following REPEAT_MODE (0 off, 1 the list,
 * 2 and 3 the current song) and SHUFFLE_MODE (non-zero: a random other song comes next). Started
 * by Common; it registers itself there while it runs. Each change is told to the views with the
 * now-playing broadcast: JUST_UPDATE_UI for a new song, PLAY_PAUSE for play and pause. With
 * FADE_VOLUME_EFFECT on, playback fades in on start and out before a pause.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {
    public static final String ACTION_UPDATE_NOW_PLAYING_UI = "com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI";
    public static final String EXTRA_PLAY_PAUSE = "com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE";
    public static final String EXTRA_JUST_UPDATE_UI = "JUST_UPDATE_UI";

    private MediaPlayer mediaPlayer;
    private boolean prepared;
    private ArrayList<Song> songList = new ArrayList<>();
    private int currentSongIndex;
    /** Where to start the song being prepared, in ms. */
    private int startPosition;
    private final Random random = new Random();
    private MusicDatabase database;
    /** The volume in tenths, moved a tenth every 30 ms while fading. */
    private int volume = 10;
    private final Handler fader = new Handler();

    /** MainActivity's shuffle button: shuffle on, and the library from a random song. */
    private final BroadcastReceiver shuffleAllReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            ArrayList<Song> songs = DataStore.getSongList("SONGS", "");
            AppSettings.getInstance().putInt(AppSettings.PrefKey.SHUFFLE_MODE, 1);
            if (!songs.isEmpty())
                playSongs(songs, random.nextInt(songs.size()));
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        Common common = (Common) getApplication();
        database = common.getDatabase();
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        // The queue saved by the last run, resumed by playPause where it stopped.
        songList = database.getSongs();
        currentSongIndex = Math.max(0, Math.min(songList.size() - 1,
                AppSettings.getInstance().getInt(AppSettings.PrefKey.CURRENT_SONG_POSITION, 0)));
        IntentFilter filter = new IntentFilter("ACTION_SHUFF_ALL");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(shuffleAllReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(shuffleAllReceiver, filter);
        common.setService(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        ((Common) getApplication()).setService(null);
        fader.removeCallbacksAndMessages(null);
        unregisterReceiver(shuffleAllReceiver);
        if (isPlaying())
            AppSettings.getInstance().putInt(AppSettings.PrefKey.SONG_CURRENT_SEEK_DURATION, mediaPlayer.getCurrentPosition());
        mediaPlayer.release();
        super.onDestroy();
    }

    public MediaPlayer getMediaPlayer() {
        return mediaPlayer;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public boolean isPlayingMusic() {
        return isPlaying();
    }

    public boolean isPrepared() {
        return prepared;
    }

    public ArrayList<Song> getSongList() {
        return songList;
    }

    public int getCurrentSongIndex() {
        return currentSongIndex;
    }

    /** The song at the current index, null when the list is empty. */
    public Song getCurrentSong() {
        return currentSongIndex < songList.size() ? songList.get(currentSongIndex) : null;
    }

    /** Clears repeat mode 3 (the caller stores 0 itself too). */
    public void resetRepeat() {
        if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 3)
            AppSettings.getInstance().putInt(AppSettings.PrefKey.REPEAT_MODE, 0);
    }

    public void pause() {
        if (isPlaying()) {
            fade(0, () -> {
                mediaPlayer.pause();
                AppSettings.getInstance().putInt(AppSettings.PrefKey.SONG_CURRENT_SEEK_DURATION, mediaPlayer.getCurrentPosition());
                sendUpdate(EXTRA_PLAY_PAUSE);
            });
        }
    }

    /** Pauses, or plays on: the prepared song, else the current song of the list from its saved position. */
    public void playPause() {
        if (isPlaying()) {
            pause();
        } else if (prepared) {
            start();
            sendUpdate(EXTRA_PLAY_PAUSE);
        } else if (!songList.isEmpty()) {
            playCurrent(AppSettings.getInstance().getInt(AppSettings.PrefKey.SONG_CURRENT_SEEK_DURATION, 0));
        }
    }

    /** Makes a copy of list the queue and plays it from index. */
    public void playSongs(ArrayList<Song> list, int index) {
        songList = new ArrayList<>(list);
        currentSongIndex = index;
        database.saveSongs(songList);
        playCurrent(0);
    }

    public void playNext() {
        moveTo(nextIndex(false));
    }

    /** The song before the current one, the last one before the first. */
    public void playPrevious() {
        if (songList.isEmpty())
            return;
        currentSongIndex = (currentSongIndex - 1 + songList.size()) % songList.size();
        playCurrent(0);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        if (startPosition > 0)
            mp.seekTo(startPosition);
        start();
        AppSettings.getInstance().putInt(AppSettings.PrefKey.SONG_TOTAL_SEEK_DURATION, mp.getDuration());
        sendUpdate(EXTRA_PLAY_PAUSE);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        moveTo(nextIndex(true));
    }

    /**
     * The index that follows the current one, -1 for none: on completion repeat modes 2 and 3 keep
     * the song; shuffle takes a random other one; past the last song repeat mode 0 stops and the
     * others go back to the first.
     */
    private int nextIndex(boolean completed) {
        int repeat = AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0);
        int size = songList.size();
        if (size == 0)
            return -1;
        if (completed && (repeat == 2 || repeat == 3))
            return currentSongIndex;
        if (AppSettings.getInstance().getInt(AppSettings.PrefKey.SHUFFLE_MODE, 0) != 0 && size > 1)
            return (currentSongIndex + 1 + random.nextInt(size - 1)) % size;
        if (currentSongIndex + 1 < size)
            return currentSongIndex + 1;
        return repeat == 0 ? -1 : 0;
    }

    private void moveTo(int index) {
        if (index < 0) {
            if (isPlaying())
                mediaPlayer.pause();
            sendUpdate(EXTRA_PLAY_PAUSE);
            return;
        }
        currentSongIndex = index;
        playCurrent(0);
    }

    /** Prepares the current song (it starts once prepared), records the play and stores what the views read. */
    private void playCurrent(int position) {
        Song song = songList.get(currentSongIndex);
        prepared = false;
        fader.removeCallbacksAndMessages(null);
        startPosition = position;
        mediaPlayer.reset();
        try {
            mediaPlayer.setDataSource(song.path);
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            Log.e("PlayerService", "cannot play " + song.path, e);
        }
        database.recordPlay(song);
        AppSettings settings = AppSettings.getInstance();
        settings.putInt(AppSettings.PrefKey.CURRENT_SONG_POSITION, currentSongIndex);
        settings.putInt(AppSettings.PrefKey.SONG_TOTAL_SEEK_DURATION, song.duration);
        settings.putInt(AppSettings.PrefKey.SONG_CURRENT_SEEK_DURATION, position);
        PreferenceStore.putString(this, "SERVICE_SONG_NAME", song.title + " - " + song.artist);
        PreferenceStore.putLong(this, "SERVICE_IMAGE_PATH", song.albumId);
        PreferenceStore.putString(this, "SERVICE_ISFAVORITE", String.valueOf(database.isFavorite(song.id)));
        sendUpdate(EXTRA_JUST_UPDATE_UI);
    }

    /** Starts playing, from silence up when FADE_VOLUME_EFFECT is on. */
    private void start() {
        volume = 0;
        fade(10, null);
        mediaPlayer.start();
    }

    /** Moves the volume to target tenths, at once or with FADE_VOLUME_EFFECT on a step at a time, then runs then. */
    private void fade(int target, Runnable then) {
        fader.removeCallbacksAndMessages(null);
        volume = AppSettings.getInstance().getValue(AppSettings.PrefKey.FADE_VOLUME_EFFECT, false)
                ? volume + Integer.signum(target - volume) : target;
        mediaPlayer.setVolume(volume / 10f, volume / 10f);
        if (volume != target)
            fader.postDelayed(() -> fade(target, then), 30);
        else if (then != null)
            then.run();
    }

    private void sendUpdate(String extra) {
        Intent intent = new Intent(ACTION_UPDATE_NOW_PLAYING_UI);
        intent.setPackage(getPackageName());
        intent.putExtra(extra, true);
        sendBroadcast(intent);
    }
}
