/*
 * Robolectric tests of PlayerService driven through Common's playback helper and the service's own
 * calls. setUp inserts four songs with Gamma first and the 30000 ms Tiny last, so title order,
 * insertion order and the length filter give different results. play starts the library list at an
 * index; finishSong advances the clock by the current song's duration so that the song completes.
 * The tests then check the index, the playing state, the stored preferences, the broadcasts and
 * the built-in lists "-1" to "-4".
 */
package com.welvirel.tl.audioplayer.edgemusic.player;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings.PrefKey;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

/** The player, its database and the song lists, with the host's part (media store, started service) done here. */
@RunWith(RobolectricTestRunner.class)
public class PlayerServiceTest {
    /**
     * These actions are matched against the app's broadcasts. PLAY_PAUSE is also looked up as an
     * extra name on the now-playing intents.
     */
    static final String NOW_PLAYING = "com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI";
    static final String PLAY_PAUSE = "com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE";
    Common app;
    PlayerService player;
    /**
     * Song ids used as Mix members, in the play order they are passed.
     */
    long alpha, gamma;

    @Before
    public void setUp() {
        app = Host.app();
        Host.mediaStore();
        gamma = Host.song("Gamma", "Artist Gamma", "Album Gamma", null, 240000);
        alpha = Host.song("Alpha", "Artist Alpha", "Album Alpha", null, 200000);
        Host.song("Beta", "Artist Beta", "Album Beta", null, 180000);
        // Tiny is left out of the "SONGS" list, which reads Alpha Beta Gamma in title order.
        Host.song("Tiny", "Artist Tiny", "Album Tiny", null, 30000);
        player = Host.player();
    }

    /** Plays the library (Alpha, Beta, Gamma) through Common's player from index. */
    void play(int index) {
        app.getPlaybackHelper().playSongs(DataStore.getSongList("SONGS", ""), index);
        // Idling lets the posted prepare and start run before the test reads the state.
        Host.idle();
    }

    void finishSong() {
        // For example, with Beta playing, this advances 180000 ms to its end.
        Host.idleFor(player.getCurrentSong().duration);
    }

    static String titles(List<Song> songs) {
        StringBuilder b = new StringBuilder();
        for (Song s : songs) b.append(s.title).append(' ');
        // trim drops the trailing space, so an empty list gives "".
        return b.toString().trim();
    }

    @Test
    public void indexMovesOnWithNextAndCompletion() {
        assertTrue(app.isServiceRunning());
        play(0);
        assertTrue(app.isPlaying());
        assertEquals("Alpha", player.getCurrentSong().title);
        player.playNext();
        Host.idle();
        assertEquals(1, player.getCurrentSongIndex());
        finishSong();
        // playNext moved Alpha to Beta at index 1, and finishing Beta moves on to index 2.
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
        // With mode 0, finishing the last song at index 2 stays there and stops.
        assertEquals(2, player.getCurrentSongIndex());
        assertFalse("mode 0 stops after the last song", player.isPlaying());
        AppSettings.getInstance().putInt(PrefKey.REPEAT_MODE, 1);
        play(2);
        finishSong();
        // With mode 1, finishing index 2 wraps to index 0 and plays on.
        assertEquals(0, player.getCurrentSongIndex());
        assertTrue(player.isPlaying());
        AppSettings.getInstance().putInt(PrefKey.REPEAT_MODE, 2);
        finishSong();
        // With mode 2, finishing Alpha replays index 0.
        assertEquals(0, player.getCurrentSongIndex());
        assertTrue(player.isPlaying());
        AppSettings.getInstance().putInt(PrefKey.REPEAT_MODE, 3);
        player.resetRepeat();
        // resetRepeat brings mode 3 back to 0; the -1 default would show up if the key were
        // removed instead.
        assertEquals(0, AppSettings.getInstance().getInt(PrefKey.REPEAT_MODE, -1));
    }

    @Test
    public void shuffleTakesAnotherSongAndShuffleAllPlaysTheLibrary() {
        app.sendBroadcast(new Intent("ACTION_SHUFF_ALL"));
        Host.idle();
        assertEquals(1, AppSettings.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0));
        assertEquals(3, player.getSongList().size());
        assertTrue(player.isPlaying());
        for (int i = 0; i < 10; i++) {
            int before = player.getCurrentSongIndex();
            // Alternates an explicit next with a natural completion. Across the three songs, each
            // step must land on a different index.
            if (i % 2 == 0) player.playNext(); else finishSong();
            Host.idle();
            assertNotEquals(before, player.getCurrentSongIndex());
        }
    }

    @Test
    public void favouriteToggles() {
        play(0);
        Song song = app.getService().getCurrentSong();
        app.getDatabase().toggleFavorite(song);
        assertTrue(app.getDatabase().isFavorite(song.id));
        // "-2" is the id that lists favourites.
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
        // The plays are Alpha, Beta, Alpha, Beta, Gamma. Top played gives Alpha 2, Beta 2 and
        // Gamma 1, with Beta ahead on the tie, and recently played runs newest first.
        assertEquals("Beta Alpha Gamma", titles(DataStore.getSongList("PLAYLISTS", "-3")));
        assertEquals("Gamma Beta Alpha", titles(DataStore.getSongList("PLAYLISTS", "-4")));
    }

    @Test
    public void playlistMembersComeInPlayOrder() {
        long id = Host.playlist("Mix", gamma, alpha);
        assertEquals("Gamma Alpha", titles(DataStore.getSongList("PLAYLISTS", String.valueOf(id))));
        // "-1" lists songs newest first by insertion (Beta, then Alpha, then Gamma), without Tiny.
        assertEquals("Beta Alpha Gamma", titles(DataStore.getSongList("PLAYLISTS", "-1")));
    }

    @Test
    public void libraryKeepsSongsAtLeastTheMinimumLong() {
        assertEquals("Alpha Beta Gamma", titles(DataStore.getSongList("SONGS", "")));
        app.getDatabase().rebuildLibrary(30);
        // A minimum of 30 keeps Tiny's 30000 ms, which the default library drops.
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
        // Starting a song sends a new-song update and then a play update; pause and playPause add
        // one each.
        assertEquals(4, sent.size());
        assertTrue("new song", sent.get(0).hasExtra("JUST_UPDATE_UI"));
        for (int i = 1; i < 4; i++)
            assertTrue("play, pause, play", sent.get(i).hasExtra(PLAY_PAUSE));
        assertTrue(app.isPlaying());
    }

    @Test
    public void fadeVolumeFadesInAndOutOnlyWhenOn() {
        AppSettings.getInstance().setValue(PrefKey.FADE_VOLUME_EFFECT, true);
        play(0);
        ShadowMediaPlayer media = shadowOf(player.getMediaPlayer());
        // With fading on, playback starts at 0.1 volume and reaches full volume after 300 ms.
        assertEquals(0.1f, media.getLeftVolume(), 0.001f);
        Host.idleFor(300);
        assertEquals(1f, media.getLeftVolume(), 0.001f);
        player.pause();
        // Pausing with fading on keeps playing through the fade-out, and stops at volume 0 once
        // 300 ms have passed.
        assertTrue("fading out", player.isPlaying());
        Host.idleFor(300);
        assertFalse(player.isPlaying());
        assertEquals(0f, media.getRightVolume(), 0.001f);

        AppSettings.getInstance().setValue(PrefKey.FADE_VOLUME_EFFECT, false);
        player.playPause();
        // With fading off, resuming is at full volume at once, and pausing stops at once.
        assertEquals(1f, media.getLeftVolume(), 0.001f);
        player.pause();
        assertFalse(player.isPlaying());
    }
}
