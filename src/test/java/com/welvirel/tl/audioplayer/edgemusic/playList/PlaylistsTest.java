/*
 * Robolectric tests that build the playlists page, the edge tab, a playlist's screen and the
 * add-songs chooser over a three-song library and one device playlist, then drive taps, search and
 * the fast scroller and check row texts and the player's song. setUp seeds the data through Host,
 * then makes async tasks and Rx io work run inline, so a load started by a view is done once
 * Host.idle returns. tearDown undoes the Rx hook. rows lays a list out before reading it, and tap
 * clicks a laid-out holder and idles so posted work runs.
 */
package com.welvirel.tl.audioplayer.edgemusic.playList;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentValues;
import android.content.Intent;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs.PlayListTab;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.search.SearchActivity;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.Views.FastScroller;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.InlineExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import io.reactivex.plugins.RxJavaPlugins;
import io.reactivex.schedulers.Schedulers;

/** The playlists list (main page and edge tab), a playlist's songs and adding songs to it. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistsTest {
    Common app;
    PlayerService player;
    /**
     * Id of the "Mix" device playlist; it is used both as the stored playlist choice and as the
     * playlist id in the members content URI.
     */
    long mix;

    @Before
    public void setUp() {
        app = Host.app();
        Host.mediaStore();
        for (String title : new String[]{"Alpha", "Beta", "Gamma"})
            Host.song(title, "Artist " + title, null, null, 200000);
        mix = Host.playlist("Mix");
        player = Host.player();
        // The host's background threads, run in turn here.
        ShadowPausedAsyncTask.overrideExecutor(new InlineExecutorService());
        // Trampoline runs io subscriptions on the calling thread, so loads finish inside the call
        // that starts them rather than on a thread the test never waits for.
        RxJavaPlugins.setIoSchedulerHandler(s -> Schedulers.trampoline());
    }

    @After
    public void tearDown() {
        // The scheduler handler is global to the JVM, so without this reset it would stay in place
        // for later tests.
        RxJavaPlugins.reset();
    }

    /** The rows' first texts, laid out on a 480 x 1600 screen. */
    static String rows(RecyclerView list) {
        // A RecyclerView creates no child rows until it is measured and laid out, so without these
        // two calls the result would always be "".
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 1600);
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Playlist rows are plain TextViews and are read directly, while song rows are read
            // through R.id.song_title. Each title is followed by ", ", so an empty list gives ""
            // and the library gives "Alpha, Beta, Gamma, ".
            b.append(row instanceof TextView ? ((TextView) row).getText() : ((TextView) row.findViewById(R.id.song_title)).getText()).append(", ");
        }
        return b.toString();
    }

    static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition returns null for a row that is not laid out, so callers
        // run rows on the list first.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        Host.idle();
    }

    @Test
    public void listsShowBuiltInAndDevicePlaylists() {
        // Index 1 of the title-ordered library is Beta, so Favourites ends up holding only Beta,
        // as checked on the playlist's screen.
        app.getDatabase().toggleFavorite(DataStore.getSongList("SONGS", "").get(1));
        // Four built-in lists come before the device playlists, so position 1 is Favourites and
        // position 4 is Mix.
        String all = "Recently added, Favourites, Top played, Recently played, Mix, ";
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        PlaylistFragment page = new PlaylistFragment();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        Host.idle();
        RecyclerView list = (RecyclerView) page.getView();
        assertEquals(all, rows(list));

        // A tap opens the playlist's screen, which lists its songs and takes none for a built-in list.
        tap(list, 1);
        Intent opened = shadowOf(host).getNextStartedActivity();
        assertEquals(PlaylistComonActivity.class.getName(), opened.getComponent().getClassName());
        // The started intent is replayed into a real activity to check what it opens.
        PlaylistComonActivity screen = Robolectric.buildActivity(PlaylistComonActivity.class, opened).setup().get();
        Host.idle();
        assertEquals("Favourites", ((TextView) screen.findViewById(R.id.title)).getText());
        assertEquals("Beta, ", rows(screen.findViewById(R.id.recycle)));
        assertEquals(View.GONE, screen.findViewById(R.id.add_song_to_playlist).getVisibility());
        tap(screen.findViewById(R.id.recycle), 0);
        assertEquals("Beta", player.getCurrentSong().title);

        // The edge panel's tab after a loader run (as MusicMainView.refreshTabs does); a tap plays.
        ContentValues member = new ContentValues();
        // Index 2 is Gamma. As Mix's only member at play order 0, it is what a tap on Mix in the
        // tab plays.
        member.put(MediaStore.Audio.Playlists.Members.AUDIO_ID, DataStore.getSongList("SONGS", "").get(2).id);
        member.put(MediaStore.Audio.Playlists.Members.PLAY_ORDER, 0);
        app.getContentResolver().insert(MediaStore.Audio.Playlists.Members.getContentUri("external", mix), member);
        PlayListTab tab = new PlayListTab(app, null);
        // The tab is built empty and shows rows only once the loader has run; the inline executor
        // lets Host.idle finish it.
        new PlaylistLoader(app).execute();
        Host.idle();
        assertEquals(all, rows(tab));
        tap(tab, 4);
        assertTrue(player.isPlaying());
        assertEquals("Gamma", player.getCurrentSong().title);
    }

    @Test
    public void songsChosenAcrossASearchJoinThePlaylist() {
        // The screen is built with no intent, so these two stored values point it at Mix, which
        // has no members yet.
        PreferenceStore.putLong(app, "playlist_value", mix);
        PreferenceStore.putString(app, "playlist_title", "Mix");
        ActivityController<PlaylistComonActivity> screen = Robolectric.buildActivity(PlaylistComonActivity.class).setup();
        Host.idle();
        RecyclerView songs = screen.get().findViewById(R.id.recycle);
        assertEquals("", rows(songs));
        screen.get().findViewById(R.id.search).performClick();
        assertEquals(SearchActivity.class.getName(), shadowOf(screen.get()).getNextStartedActivity().getComponent().getClassName());
        screen.get().findViewById(R.id.add_song_to_playlist).performClick();
        Intent add = shadowOf(screen.get()).getNextStartedActivity();
        // A default of 0 makes a missing extra fail the comparison with mix.
        assertEquals(mix, add.getLongExtra("ID_PLAYLIST", 0));

        // Without the storage permission the empty notice shows instead of the list.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        AddSongToPlayList denied = Robolectric.buildActivity(AddSongToPlayList.class, add).setup().get();
        assertEquals(View.VISIBLE, denied.findViewById(R.id.empty_layout).getVisibility());
        assertEquals(View.GONE, denied.findViewById(R.id.recycler_view).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Stopping the screen lets the restart at the end take it through onRestart, onStart and
        // onResume, after which its list shows the songs just added.
        screen.pause().stop();
        AddSongToPlayList chooser = Robolectric.buildActivity(AddSongToPlayList.class, add).setup().get();
        Host.idle();
        RecyclerView list = chooser.findViewById(R.id.recycler_view);
        assertEquals("Alpha, Beta, Gamma, ", rows(list));

        // Dragging the fast scroller to the bottom shows the last song's letter.
        FastScroller scroller = chooser.findViewById(R.id.fast_scroller);
        // An unspecified width lets the scroller take its own width, and the height matches the
        // 1600 used for the touch.
        scroller.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
        scroller.layout(0, 0, scroller.getMeasuredWidth(), 1600);
        long now = SystemClock.uptimeMillis();
        // y 1590 of 1600 is at the bottom, and x lies just inside the right edge. The last song is
        // Gamma, so the bubble shows "G".
        scroller.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, scroller.getWidth() - 1, 1590, 0));
        TextView bubble = scroller.findViewById(R.id.fastscroller_bubble);
        assertEquals(View.VISIBLE, bubble.getVisibility());
        assertEquals("G", bubble.getText());

        // Selects Alpha before the search filters it out of view.
        tap(list, 0);
        SearchView search = (SearchView) ((Toolbar) chooser.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.menu_search).getActionView();
        // Passing false filters the list as typed without submitting, leaving only Gamma.
        search.setQuery("gam", false);
        assertEquals("Gamma, ", rows(list));
        tap(list, 0);
        tap(list, 0); // a second tap drops it again
        // Three taps on Gamma select it, drop it and select it again, so Gamma ends up chosen
        // along with Alpha.
        tap(list, 0);
        shadowOf(chooser).clickMenuItem(R.id.menu_ok);
        assertTrue(chooser.isFinishing());

        screen.restart().start().resume();
        Host.idle();
        // Alpha stays chosen although the filter hid it, and both songs are added in the order
        // shown.
        assertEquals("Alpha, Gamma, ", rows(songs));
    }
}
