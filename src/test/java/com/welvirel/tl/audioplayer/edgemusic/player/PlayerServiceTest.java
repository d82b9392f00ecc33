package com.welvirel.tl.audioplayer.edgemusic.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.stubs.MediaStoreStub;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings.PrefKey;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The player, its database and the song lists, with the host's part (media store, started service) done here. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    static final String NOW_PLAYING = "com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI";
    static final String PLAY_PAUSE = "com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE";
    Common app;
    PlayerService player;
    long alpha, gamma;

    @Before
    public void setUp() {
        app = (Common) RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(MediaStoreStub.class, "media");
        gamma = insertSong("Gamma", 240000);
        alpha = insertSong("Alpha", 200000);
        insertSong("Beta", 180000);
        insertSong("Tiny", 30000);
        // What Android does with Common's startService.
        Intent started = shadowOf(app).getNextStartedService();
        player = Robolectric.buildService(PlayerService.class, started).create().startCommand(0, 1).get();
    }

    long insertSong(String title, int ms) {
        String path = "/sdcard/Music/" + title + ".mp3";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(ms, 0));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, "Artist " + title);
        values.put(MediaStore.Audio.Media.ALBUM, "Album " + title);
        values.put(MediaStore.Audio.Media.DATA, path);
        values.put(MediaStore.Audio.Media.DURATION, ms);
        return ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    /** Plays the library (Alpha, Beta, Gamma) through Common's player from index. */
    void play(int index) {
        app.getPlaybackHelper().playSongs(DataStore.getSongList("SONGS", ""), index);
        idle();
    }

    void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    void finishSong() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(player.getCurrentSong().duration));
    }

    static String titles(List<Song> songs) {
        StringBuilder b = new StringBuilder();
        for (Song s : songs) b.append(s.title).append(' ');
        return b.toString().trim();
    }

    @Test
    public void indexMovesOnWithNextAndCompletion() {
        assertTrue(app.isServiceRunning());
        play(0);
        assertTrue(app.isPlaying());
        assertEquals("Alpha", player.getCurrentSong().title);
        player.playNext();
        idle();
        assertEquals(1, player.getCurrentSongIndex());
        finishSong();
        assertEquals(2, player.getCurrentSongIndex());
        assertTrue(player.isPlaying());
        // What the edge views and MainService read when they are built.
        assertEquals(2, AppSettings.getInstance().getInt(PrefKey.CURRENT_SONG_POSITION, 0));
        assertEquals(240000, AppSettings.getInstance().getInt(PrefKey.SONG_TOTAL_SEEK_DURATION, 0));
        assertEquals("Gamma - Artist Gamma", PreferenceStore.getString(app, "SERVICE_SONG_NAME"));
        assertEquals(player.getCurrentSong().albumId, PreferenceStore.getLong(app, "SERVICE_IMAGE_PATH"));
        assertEquals("Alpha Beta Gamma", titles(app.getDatabase().getSongs()));
        player.pause();
        assertFalse(app.isPlaying());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheSong() {
        play(2);
        finishSong();
        assertEquals(2, player.getCurrentSongIndex());
        assertFalse("mode 0 stops after the last song", player.isPlaying());
        AppSettings.getInstance().putInt(PrefKey.REPEAT_MODE, 1);
        play(2);
        finishSong();
        assertEquals(0, player.getCurrentSongIndex());
        assertTrue(player.isPlaying());
        AppSettings.getInstance().putInt(PrefKey.REPEAT_MODE, 2);
        finishSong();
        assertEquals(0, player.getCurrentSongIndex());
        assertTrue(player.isPlaying());
        AppSettings.getInstance().putInt(PrefKey.REPEAT_MODE, 3);
        player.resetRepeat();
        assertEquals(0, AppSettings.getInstance().getInt(PrefKey.REPEAT_MODE, -1));
    }

    @Test
    public void shuffleTakesAnotherSongAndShuffleAllPlaysTheLibrary() {
        app.sendBroadcast(new Intent("ACTION_SHUFF_ALL"));
        idle();
        assertEquals(1, AppSettings.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0));
        assertEquals(3, player.getSongList().size());
        assertTrue(player.isPlaying());
        for (int i = 0; i < 10; i++) {
            int before = player.getCurrentSongIndex();
            if (i % 2 == 0) player.playNext(); else finishSong();
            idle();
            assertNotEquals(before, player.getCurrentSongIndex());
        }
    }

    @Test
    public void favouriteToggles() {
        play(0);
        Song song = app.getService().getCurrentSong();
        app.getDatabase().toggleFavorite(song);
        assertTrue(app.getDatabase().isFavorite(song.id));
        assertEquals("Alpha", titles(DataStore.getSongList("PLAYLISTS", "-2")));
        app.getDatabase().toggleFavorite(song);
        assertFalse(app.getDatabase().isFavorite(song.id));
        assertEquals("", titles(DataStore.getSongList("PLAYLISTS", "-2")));
    }

    @Test
    public void playsFillTopAndRecentlyPlayed() {
        play(0);
        player.playNext();
        player.playPrevious();
        player.playNext();
        player.playNext();
        assertEquals("Beta Alpha Gamma", titles(DataStore.getSongList("PLAYLISTS", "-3")));
        assertEquals("Gamma Beta Alpha", titles(DataStore.getSongList("PLAYLISTS", "-4")));
    }

    @Test
    public void playlistMembersComeInPlayOrder() {
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Playlists.NAME, "Mix");
        long id = ContentUris.parseId(app.getContentResolver().insert(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, values));
        Uri members = MediaStore.Audio.Playlists.Members.getContentUri("external", id);
        for (long[] member : new long[][]{{alpha, 2}, {gamma, 1}}) {
            values = new ContentValues();
            values.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, member[0]);
            values.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, member[1]);
            app.getContentResolver().insert(members, values);
        }
        assertEquals("Gamma Alpha", titles(DataStore.getSongList("PLAYLISTS", String.valueOf(id))));
        assertEquals("Beta Alpha Gamma", titles(DataStore.getSongList("PLAYLISTS", "-1")));
    }

    @Test
    public void libraryKeepsSongsAtLeastTheMinimumLong() {
        assertEquals("Alpha Beta Gamma", titles(DataStore.getSongList("SONGS", "")));
        app.getDatabase().rebuildLibrary(30);
        assertEquals("Alpha Beta Gamma Tiny", titles(app.getDatabase().getLibrarySongs()));
    }

    @Test
    public void eachChangeIsBroadcast() {
        play(0);
        player.pause();
        player.playPause();
        List<Intent> sent = new ArrayList<>();
        for (Intent intent : shadowOf(app).getBroadcastIntents())
            if (NOW_PLAYING.equals(intent.getAction())) sent.add(intent);
        assertEquals(4, sent.size());
        assertTrue("new song", sent.get(0).hasExtra("JUST_UPDATE_UI"));
        for (int i = 1; i < 4; i++)
            assertTrue("play, pause, play", sent.get(i).hasExtra(PLAY_PAUSE));
        assertTrue(app.isPlaying());
    }
}
