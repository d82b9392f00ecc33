/*
 * Drives the edge panel across SettingsFragment, MainService and the views it puts in overlay
 * windows, on a 360x640 dp screen. The helpers build the pieces in order: settings fills the media
 * store and attaches the edge tab, on flips the enable switch and builds the service from the
 * intent it sent, commands replays later MainService intents into onStartCommand, and panel starts
 * playback and swipes the panel in. MainService and ServiceViewPager hold views in static fields,
 * so newProcess clears them before each test. The checks read those statics, PreferenceStore keys,
 * AppSettings and Robolectric's shadows.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.GradientDrawable;
import android.media.AudioManager;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.setting.SettingsFragment;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings.PrefKey;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadows.util.DataSource;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

/** The edge panel: its settings tab, the service's windows, the panel and its commands. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class EdgePanelTest {
    /**
     * The activity that holds the edge tab: either the real MainActivity or a bare
     * FragmentActivity.
     */
    private FragmentActivity host;
    private SettingsFragment settings;
    /**
     * Kept so that tests can destroy the service and run its teardown.
     */
    private ServiceController<MainService> controller;
    private MainService service;
    /**
     * Media store ids of the two songs, used for the favourite check.
     */
    private long evening, morning;

    @Before
    public void newProcess() {
        // The views MainService keeps in static fields live as long as the process; each test is a new one.
        MainService.swipeView = MainService.rootView = MainService.backgroundView = null;
        MainService.swipeContainer = null;
        // 0 means no timer was ever set; tests expect -1 after a timer is stopped or ends with the
        // service.
        MainService.timerSeconds = 0;
    }

    /** Two songs and a playlist on the device, the overlay permission, the player, and the edge tab in its host. */
    private void settings(boolean inMainActivity) throws IOException {
        Host.mediaStore();
        evening = song("Evening", "Bob", 180000);
        morning = song("Morning", "Ann", 200000);
        // The playlist is given the morning song first, the reverse of the insertion order.
        Host.playlist("Mix", morning, evening);
        ShadowSettings.setCanDrawOverlays(true);
        Host.player();
        // With true, the edge tab is taken from MainActivity's pager; otherwise a fresh
        // SettingsFragment is added to an empty activity.
        if (inMainActivity) {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            int i = 0;
            while (!main.pagerAdapter.getTitle(i).equals(main.getString(R.string.title_edge)))
                i++;
            host = main;
            settings = (SettingsFragment) main.pagerAdapter.getFragment(i);
        } else {
            host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
            settings = new SettingsFragment();
            // commitNow attaches the fragment at once, so its views exist as soon as settings()
            // returns.
            host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, settings).commitNow();
        }
        Host.idle();
    }

    /** The edge service switched on, and the commands it got run as Android would. */
    private void on() {
        settings.enableToolsSwitch.performClick();
        // The switch's start intent is consumed here and used only to build and create the
        // service. commands() then delivers whatever the app sent after it.
        controller = Robolectric.buildService(MainService.class, shadowOf(Host.app()).getNextStartedService()).create();
        service = controller.get();
        commands();
    }

    /** The settings, the service on, the library playing from Evening and the panel swiped in. */
    private void panel() throws Exception {
        settings(false);
        on();
        // Plays the library from index 0, which the wait below confirms is the evening song.
        Host.app().getPlaybackHelper().playSongs(DataStore.getSongList("SONGS", ""), 0);
        Host.await(() -> edge().textSong.getText().toString().equals("Evening - Bob"));
        // A quick swipe 55 across and 35 down, which is enough to open the panel.
        swipe(55, 35, 0);
    }

    /** Runs the commands sent to MainService since the last run. */
    private void commands() {
        Intent intent;
        // Every started service is consumed; intents for other services are dropped without being
        // run.
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null)
            if (intent.getComponent().getClassName().equals(MainService.class.getName()))
                service.onStartCommand(intent, 0, 2);
        Host.idle();
    }

    /** A song whose file has no tags, so the panel shows the library's title and artist. */
    private static long song(String title, String artist, int ms) throws IOException {
        File file = new File(Host.app().getFilesDir(), title + ".wav");
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // DataOutputStream writes big-endian, so reverseBytes puts this field in the
            // little-endian order WAV uses.
            out.writeInt(Integer.reverseBytes(36 + 400));
            out.writeBytes("WAVEfmt ");
            out.write(new byte[]{16, 0, 0, 0, 1, 0, 1, 0, 64, 31, 0, 0, (byte) 128, 62, 0, 0, 2, 0, 16, 0});
            out.writeBytes("data");
            // The data length matches the 400 zero bytes written next.
            out.writeInt(Integer.reverseBytes(400));
            out.write(new byte[400]);
        }
        // Registers the duration with ShadowMediaPlayer, which otherwise has no information for
        // this data source.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
        ContentValues values = new ContentValues();
        values.put(MediaStore.Audio.Media.TITLE, title);
        values.put(MediaStore.Audio.Media.ARTIST, artist);
        values.put(MediaStore.Audio.Media.DATA, file.getPath());
        values.put(MediaStore.Audio.Media.DURATION, ms);
        // The new row's id is taken from the Uri the insert returned.
        return ContentUris.parseId(Host.app().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values));
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // The down time and the event time are the same, so every event looks instantaneous.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static void tap(View view) {
        touch(view, MotionEvent.ACTION_DOWN, 1, 1);
        touch(view, MotionEvent.ACTION_UP, 1, 1);
    }

    /** A finger on the handle moved by dx, dy and lifted after ms milliseconds; then the animations. */
    private static void swipe(float dx, float dy, long ms) throws InterruptedException {
        // There are no move events in between: the finger goes down at (5,5) and comes up at
        // (5+dx,5+dy), so swipe(55,35,0) lifts at (60,40).
        touch(MainService.swipeContainer, MotionEvent.ACTION_DOWN, 5, 5);
        Thread.sleep(ms);
        touch(MainService.swipeContainer, MotionEvent.ACTION_UP, 5 + dx, 5 + dy);
        // Gives the slide animations a full second to finish.
        Host.idleFor(1000);
    }

    /** Drags a seek bar's thumb to the given share of its track. */
    private static void drag(SeekBar bar, float share) {
        float y = bar.getHeight() / 2f;
        float track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
        // The finger goes down on the thumb's current place, for example 150 when a 300-wide track
        // is at progress 50 of 100. A share equal to the current progress is therefore a touch
        // without a move.
        touch(bar, MotionEvent.ACTION_DOWN, bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax(), y);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getPaddingLeft() + track * share, y);
        touch(bar, MotionEvent.ACTION_UP, bar.getPaddingLeft() + track * share, y);
        Host.idle();
    }

    private static List<View> windows() {
        // Lists the views the service has added through its window manager, as Robolectric records
        // them.
        return ((ShadowWindowManagerImpl) Shadow.extract(MainService.windowManager)).getViews();
    }

    private static int icon(ImageView view) {
        // Identifies an icon by the resource id its drawable was created from.
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    private static MusicEdgeView edge() {
        return ServiceViewPager.edgeView;
    }

    private static MusicMainView page2() {
        return ((ServiceViewPager) MainService.rootView).mainView;
    }

    private static String stored(String key) {
        return PreferenceStore.getString(Host.app(), key);
    }

    private static int rows(RecyclerView list) {
        return list.getAdapter().getItemCount();
    }

    @Test
    public void edgeTabTurnsTheServiceAndItsNotificationOnAndTheNotificationStopsIt() throws Exception {
        settings(true);
        on();
        // Switching on adds three windows: the handle, the panel root and its background.
        assertTrue(windows().containsAll(Arrays.asList(MainService.swipeView, MainService.rootView, MainService.backgroundView)));
        assertEquals("true", stored("SERVICE_ON"));
        assertTrue(settings.notiSwitch.isChecked());
        assertFalse(shadowOf(service).isForegroundStopped());

        // The notification switch toggles the foreground state: off stops it, and on comes back
        // through a command to the service.
        settings.notiSwitch.performClick();
        Host.idle();
        assertTrue(shadowOf(service).isForegroundStopped());
        settings.notiSwitch.performClick();
        commands();
        assertFalse(shadowOf(service).isForegroundStopped());

        // A timer set on the panel ends with the service.
        service.onStartCommand(new Intent("SET_TIME_PAUSE").putExtra("INTENT_SET_TIME", 60), 0, 3);
        // Inflates the expanded notification layout so that its stop button can be clicked like
        // any view.
        View big = shadowOf(service).getLastForegroundNotification().bigContentView.apply(Host.app(), new FrameLayout(Host.app()));
        big.findViewById(R.id.stop_button).performClick();
        Intent stop = shadowOf(Host.app()).getNextStartedService();
        // onHandleIntent is called directly on this thread, so the stop request is handled before
        // the checks.
        Robolectric.buildService(NotificationIntentService.class, stop).create().get().onHandleIntent(stop);
        Host.idle();
        assertEquals(MainService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        // Destroying the service is what writes the "false" values, clears both switches and
        // removes the handle.
        controller.destroy();
        assertEquals("false", stored("SERVICE_ON"));
        assertEquals("false", stored("NOTI_SERVICE"));
        assertFalse(settings.enableToolsSwitch.isChecked());
        assertFalse(settings.notiSwitch.isChecked());
        assertFalse(windows().contains(MainService.swipeView));
        assertEquals(-1, MainService.timerSeconds);

        // Off, the main screen's sleep timer starts the service for its command alone, and a turn
        // of the phone turns nothing back on.
        MainService timer = Robolectric.buildService(MainService.class).create().get();
        timer.onStartCommand(new Intent("SET_TIME_PAUSE").putExtra("INTENT_SET_TIME", 60), 0, 1);
        timer.onConfigurationChanged(new Configuration());
        // No alarm is scheduled, so the config change did not set up a restart of the service.
        assertNull(shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
    }

    @Test
    public void withoutOverlayPermissionItIsAskedForAndTheSwitchTurnsBack() throws Exception {
        settings(false);
        // Overlay permission is revoked only after settings() has built the tab.
        ShadowSettings.setCanDrawOverlays(false);
        settings.enableToolsSwitch.performClick();
        Intent asked = shadowOf(host).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, asked.getAction());
        // The settings request names this app's package as its scheme-specific part.
        assertEquals(Host.app().getPackageName(), asked.getData().getSchemeSpecificPart());
        assertFalse(settings.enableToolsSwitch.isChecked());
        // Nothing is started while permission is missing.
        assertNull(shadowOf(Host.app()).getNextStartedService());

        // Granted: on, then off by the same switch.
        ShadowSettings.setCanDrawOverlays(true);
        on();
        settings.enableToolsSwitch.performClick();
        assertEquals(MainService.class.getName(), shadowOf(Host.app()).getNextStoppedService().getComponent().getClassName());
        assertEquals("false", stored("SERVICE_ON"));
        assertFalse(settings.notiSwitch.isChecked());

        // Its view gone, the tab no longer listens for the service's updates.
        host.getSupportFragmentManager().beginTransaction().remove(settings).commitNow();
        // Once the fragment is removed, no receiver is left registered for the service's update
        // broadcast.
        assertTrue(shadowOf(Host.app()).getReceiversForIntent(new Intent("ACTION_UPDATE_SETTING_UI")).isEmpty());
    }

    @Test
    public void positionDialogMovesResizesTurnsAndColoursTheHandle() throws Exception {
        settings(false);
        on();
        settings.getView().findViewById(R.id.setting_pos_container).performClick();
        Host.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        drag(dialog.findViewById(R.id.set_position), 0.5f);
        drag(dialog.findViewById(R.id.set_width), 1f);
        drag(dialog.findViewById(R.id.set_height), 0.5f);
        WindowManager.LayoutParams handle = (WindowManager.LayoutParams) MainService.swipeView.getLayoutParams();
        assertEquals(320, handle.y);
        assertEquals(13, handle.width);
        assertEquals(75, handle.height);
        // Each value is checked on the live handle layout and in the store, so a drag must both
        // move the window and persist.
        assertEquals(320, PreferenceStore.getInt(Host.app(), "SET_EDGE_POS"));
        assertEquals(13, PreferenceStore.getInt(Host.app(), "SET_EDGE_WIDTH"));
        assertEquals(75, PreferenceStore.getInt(Host.app(), "SET_EDGE_HEIGHT"));

        dialog.findViewById(R.id.set_left).performClick();
        // The side change reaches the handle through a service command, so commands() has to run
        // before the checks.
        commands();
        assertEquals("left", stored("SET_EDGE_DIRECTION"));
        assertEquals(View.VISIBLE, MainService.swipeContainer.leftEdge.getVisibility());
        assertEquals(View.GONE, MainService.swipeContainer.rightEdge.getVisibility());
        assertEquals(Gravity.TOP | Gravity.START, handle.gravity);
        dialog.findViewById(R.id.set_right).performClick();
        commands();
        assertEquals(View.VISIBLE, MainService.swipeContainer.rightEdge.getVisibility());
        assertEquals(View.GONE, MainService.swipeContainer.leftEdge.getVisibility());
        assertEquals(Gravity.TOP | Gravity.END, handle.gravity);
        // On the right side the panel also shows its right background.
        assertEquals(View.VISIBLE, edge().bgRight.getVisibility());

        View colours = dialog.findViewById(R.id.colorSlider);
        tap(colours);
        int colour = PreferenceStore.getInt(Host.app(), "SET_EDGE_COLOR");
        assertEquals(0x7F000000, colour);
        // The colour picked on the slider is stored and becomes the fill of the handle's drawable.
        assertEquals(colour, ((GradientDrawable) MainService.swipeContainer.leftEdge.getBackground()).getColor().getDefaultColor());
        dialog.findViewById(R.id.button_ok).performClick();
        assertFalse(dialog.isShowing());

        // Opened again, a bar let go without a move keeps its size.
        settings.getView().findViewById(R.id.setting_pos_container).performClick();
        Host.idle();
        SeekBar height = ShadowDialog.getLatestDialog().findViewById(R.id.set_height);
        drag(height, 0.5f);
        assertEquals(75, PreferenceStore.getInt(Host.app(), "SET_EDGE_HEIGHT"));
    }

    @Test
    public void themeAndOpacityArePreviewedAndApplied() throws Exception {
        settings(false);
        on();
        Spinner themes = settings.getView().findViewById(R.id.spTheme);
        // Position 6 in the spinner stores the value "yellow" under KEY_BAR_THEME.
        themes.setSelection(6);
        Host.idle();
        View preview = settings.getView().findViewById(R.id.preview_theme);
        assertEquals("yellow", stored("KEY_BAR_THEME"));
        assertEquals(0xFFFFEB3B, ((GradientDrawable) preview.getBackground()).getColor().getDefaultColor());
        assertEquals(0xFFFFEB3B, ((GradientDrawable) edge().bgRight.getBackground()).getColor().getDefaultColor());
        // On this light bar the panel uses dark text and the light-theme icons.
        assertEquals(0xFF212121, edge().textSong.getCurrentTextColor());
        assertEquals(R.drawable.music_next_theme_light, icon(edge().imageNext));

        // Let go without a move, the bar keeps the stored opacity.
        SeekBar opacity = settings.getView().findViewById(R.id.set_opacity);
        drag(opacity, 0.96f);
        assertEquals(96, PreferenceStore.getInt(Host.app(), "KEY_OPACITY_THEME"));
        drag(opacity, 0.4f);
        // Progress is a percentage: 40 is stored and applied as alpha 0.4 to the preview and to
        // both panel backgrounds.
        assertEquals(40, PreferenceStore.getInt(Host.app(), "KEY_OPACITY_THEME"));
        assertEquals(0.4f, preview.getAlpha(), 0.001f);
        assertEquals(0.4f, edge().bgRight.getAlpha(), 0.001f);
        assertEquals(0.4f, edge().bgLeft.getAlpha(), 0.001f);
    }

    @Test
    public void swipingTheHandleSlidesThePanelInAndATapOrASwipeDownClosesIt() throws Exception {
        panel();
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
        assertEquals(View.INVISIBLE, MainService.swipeView.getVisibility());
        assertEquals(View.VISIBLE, edge().getVisibility());
        // Fully slid in, the panel has no translation and its right edge touches the 360-wide
        // screen.
        assertEquals(0f, edge().getTranslationX(), 0.5f);
        assertEquals(360 - edge().getWidth(), edge().getX(), 0.5f);

        ((View) edge().getParent()).performClick();
        Host.idleFor(1000);
        assertEquals(View.GONE, MainService.rootView.getVisibility());
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());

        swipe(55, 35, 0);
        ServiceViewPager.viewPager.setCurrentItem(1, false);
        Host.idleFor(1000);
        // A finger on the strip at the page's top, dispatched from the panel's root as the window does.
        int[] strip = new int[2], root = new int[2];
        page2().swipeDownLayout.getLocationOnScreen(strip);
        MainService.rootView.getLocationOnScreen(root);
        // Converts the strip's screen position into the root's coordinates, 5 px inside its
        // corner.
        float x = strip[0] - root[0] + 5, y = strip[1] - root[1] + 5;
        touch(MainService.rootView, MotionEvent.ACTION_DOWN, x, y);
        touch(MainService.rootView, MotionEvent.ACTION_MOVE, x, y + 30);
        // A drag of 55 down that starts on the strip closes the panel and returns the pager to
        // page 0.
        touch(MainService.rootView, MotionEvent.ACTION_UP, x, y + 55);
        Host.idleFor(1000);
        assertEquals(View.GONE, MainService.rootView.getVisibility());
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
        assertEquals(0, ServiceViewPager.viewPager.getCurrentItem());

        // A configuration change builds the panel's window again, and the panel still slides in.
        service.onConfigurationChanged(new Configuration());
        assertTrue(MainService.rootView instanceof ServiceViewPager);
        assertTrue(windows().containsAll(Arrays.asList(MainService.rootView, MainService.backgroundView)));
        swipe(55, 35, 0);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
    }

    @Test
    public void onlyAMoveAcrossOpensThePanelOnTheSideSet() throws Exception {
        panel();
        ((View) edge().getParent()).performClick();
        Host.idleFor(1000);
        // A touch that does not move opens nothing.
        swipe(0, 0, 0);
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());
        // A slow, mostly vertical drag (3 across, 40 down over 150 ms) leaves the panel shut.
        swipe(3, 40, 150);
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());

        PreferenceStore.putString(Host.app(), "SET_EDGE_DIRECTION", "left");
        // The stored side is read again on ACTION_LEFT, after which a swipe opens the panel at x 0
        // with its left background.
        service.onStartCommand(new Intent("ACTION_LEFT"), 0, 3);
        swipe(55, 0, 0);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
        assertEquals(0f, edge().getX(), 0.5f);
        assertEquals(View.VISIBLE, edge().bgLeft.getVisibility());
    }

    @Test
    public void panelControlsDriveThePlayerAndFollowItsBroadcasts() throws Exception {
        panel();
        PlayerService player = Host.app().getService();
        // The pause icon shows while music is playing.
        assertEquals(R.drawable.music_pause, icon(edge().imagePlayPause));
        edge().imagePlayPause.performClick();
        Host.idle();
        assertFalse(player.isPlaying());
        assertEquals(R.drawable.music_play, icon(edge().imagePlayPause));
        // One tap changes both the edge page and the second page, so both views follow the player.
        assertEquals(R.drawable.music_play, icon(page2().playPauseButton));

        edge().imageNext.performClick();
        Host.await(() -> edge().textSong.getText().toString().equals("Morning - Ann"));
        assertEquals("Morning - Ann", page2().songTitleText.getText().toString());
        assertEquals(R.drawable.music_pause, icon(edge().imagePlayPause));
        edge().imagePrevious.performClick();
        Host.await(() -> edge().textSong.getText().toString().equals("Evening - Bob"));
        assertEquals("Evening", player.getCurrentSong().title);

        edge().imageShuffle.performClick();
        edge().imageRepeat.performClick();
        edge().imageFavorite.performClick();
        // Shuffle, repeat and favourite go through the service, so commands() runs before their
        // icons are checked.
        commands();
        assertEquals(R.drawable.shuff_on, icon(page2().shuffleButton));
        assertEquals(R.drawable.repeat, icon(page2().repeatButton));
        assertTrue(Host.app().getDatabase().isFavorite(evening));
        assertEquals(R.drawable.no_love, icon(edge().imageFavorite));
        assertEquals(R.drawable.no_love, icon(page2().favoriteButton));

        edge().imageSong.performClick();
        commands();
        Host.idleFor(1000);
        // Tapping the song art opens MainActivity and closes the panel.
        Intent opened = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(View.GONE, MainService.rootView.getVisibility());
    }

    @Test
    public void repeatCyclesOffListSongAndModeThreeGoesBackToOff() throws Exception {
        panel();
        int[] icons = {R.drawable.repeat, R.drawable.repeat_once, R.drawable.repeat_off};
        for (int i = 0; i < 3; i++) {
            page2().repeatButton.performClick();
            commands();
            // Each tap advances the mode, (i+1)%3: 1, 2, then back to 0, with the repeat,
            // repeat_once and repeat_off icons.
            assertEquals((i + 1) % 3, AppSettings.getInstance().getInt(PrefKey.REPEAT_MODE, -1));
            assertEquals(icons[i], icon(edge().imageRepeat));
            assertEquals(icons[i], icon(page2().repeatButton));
        }
        // Mode 3 is out of the cycle, and a single tap returns it to 0.
        AppSettings.getInstance().putInt(PrefKey.REPEAT_MODE, 3);
        edge().imageRepeat.performClick();
        assertEquals(0, AppSettings.getInstance().getInt(PrefKey.REPEAT_MODE, -1));
        edge().imageShuffle.performClick();
        edge().imageShuffle.performClick();
        commands();
        // Two shuffle taps bring shuffle back to off.
        assertEquals(R.drawable.shuff_off, icon(edge().imageShuffle));
    }

    @Test
    public void secondPageSeeksPlaysFromItsTabsAndSetsTimerAndVolume() throws Exception {
        panel();
        ServiceViewPager.viewPager.setCurrentItem(1);
        Host.idleFor(1000);
        MusicMainView page = page2();
        PlayerService player = Host.app().getService();
        SeekBar seek = page.findViewById(R.id.nowPlayingSeekBar_sv);
        drag(seek, 0.5f);
        // The bar's progress is in seconds, so the player's position must be within one second of
        // progress times 1000.
        assertEquals(seek.getProgress() * 1000, player.getMediaPlayer().getCurrentPosition(), 1000);
        assertTrue(seek.getProgress() > 0);

        page.songTab.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Morning", player.getCurrentSong().title);
        tap(page.artistLabel);
        assertEquals(View.VISIBLE, page.artistTab.getVisibility());
        page.artistTab.findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals("Bob", player.getCurrentSong().artist);
        // Playing from the artist tab queues only that artist's songs, one here.
        assertEquals(1, player.getSongList().size());
        tap(page.playlistLabel);
        assertEquals(View.VISIBLE, page.playListTab.getVisibility());
        assertEquals(5, rows(page.playListTab));
        // A RecyclerView binds only rows near the visible ones, so row 4 is scrolled to before its
        // holder is read.
        page.playListTab.scrollToPosition(4);
        Host.idleFor(100);
        page.playListTab.findViewHolderForAdapterPosition(4).itemView.performClick();
        // Row 4 queues a two-song list beginning with the morning song, which is the Mix
        // playlist's order.
        assertEquals(2, player.getSongList().size());
        assertEquals("Morning", player.getCurrentSong().title);

        tap(page.timeSetButton);
        assertEquals(View.VISIBLE, page.timePauseDialog.getVisibility());
        ((SeekBar) page.findViewById(R.id.seekbar_set_time_sleep)).setProgress(1);
        page.findViewById(R.id.button_set_time).performClick();
        commands();
        assertEquals(View.GONE, page.timePauseDialog.getVisibility());
        Host.idleFor(60000);
        assertFalse(player.isPlaying());
        assertEquals(Host.app().getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());

        tap(page.volumeSetButton);
        Host.idle();
        assertEquals(View.VISIBLE, page.volumeDialog.getVisibility());
        SeekBar volume = (SeekBar) page.volumeDialog.getChildAt(0);
        drag(volume, 1f);
        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // Dragging the volume bar to its end sets music volume to the stream's maximum.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));

        // With the player gone, the bar's place is kept in milliseconds for its next start.
        player.onDestroy();
        drag(seek, 0.25f);
        // With no player, the seek is kept in milliseconds: progress times 1000.
        assertEquals(seek.getProgress() * 1000, AppSettings.getInstance().getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0));
        assertEquals(Common.formatTime(seek.getProgress() * 1000), ((TextView) page.findViewById(R.id.duration_text_sv)).getText().toString());
    }

    /** Before the first play there is nothing to seek: the bar's place is kept for the start. */
    @Test
    public void aSeekBeforeTheFirstPlayIsKept() throws Exception {
        settings(false);
        // The total duration is set before the service starts, so the seek bar has a range to drag
        // in.
        AppSettings.getInstance().putInt(PrefKey.SONG_TOTAL_SEEK_DURATION, 180000);
        on();
        swipe(55, 35, 0);
        ServiceViewPager.viewPager.setCurrentItem(1);
        Host.idleFor(1000);
        SeekBar seek = page2().findViewById(R.id.nowPlayingSeekBar_sv);
        drag(seek, 0.5f);
        assertTrue(seek.getProgress() > 0);
        assertEquals(seek.getProgress() * 1000, AppSettings.getInstance().getInt(PrefKey.SONG_CURRENT_SEEK_DURATION, 0));
    }

    @Test
    public void sleepTimerPausesOnlyWhatPlaysAndMinusOneCancelsIt() throws Exception {
        panel();
        Host.app().getService().playPause();
        // The command has no duration, so timerSeconds stays 0. Playback was already paused, and
        // no toast is shown.
        service.onStartCommand(new Intent("SET_TIME_PAUSE"), 0, 3);
        Host.idleFor(3000);
        assertEquals(0, MainService.timerSeconds);
        assertFalse(Host.app().isPlaying());
        assertNull(ShadowToast.getTextOfLatestToast());

        Host.app().getService().playPause();
        MusicMainView page = page2();
        ((SeekBar) page.findViewById(R.id.seekbar_set_time_sleep)).setProgress(2);
        page.findViewById(R.id.button_set_time).performClick();
        // Set twice: one countdown, from the time set last.
        service.onStartCommand(new Intent("SET_TIME_PAUSE").putExtra("INTENT_SET_TIME", 120), 0, 3);
        commands();
        Host.idleFor(10000);
        page.timePauseDialog.show();
        assertEquals(View.VISIBLE, page.findViewById(R.id.button_stop_time).getVisibility());
        // After ten seconds of 120 the dialog reads 01:49, the pace of a single countdown.
        assertEquals("01:49", ((TextView) page.findViewById(R.id.text_view_timer_dialog)).getText().toString());
        page.findViewById(R.id.button_stop_time).performClick();
        commands();
        Host.idleFor(200000);
        // Stopping sets timerSeconds to -1, and playback is still running 200 seconds later.
        assertEquals(-1, MainService.timerSeconds);
        assertTrue(Host.app().isPlaying());
    }

    @Test
    public void screenOffWithShowOnLockShowsTheLockOverlayAndUnlockingHidesIt() throws Exception {
        panel();
        AppSettings.getInstance().setValue(PrefKey.SHOW_ON_LOCK, true);
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        assertEquals(View.INVISIBLE, MainService.rootView.getVisibility());
        assertEquals(View.VISIBLE, MainService.swipeView.getVisibility());
        // The lock overlay is added as one more window while the panel hides and the handle stays.
        LockScreenView lock = service.lockScreenView;
        assertTrue(windows().contains(lock));
        assertEquals("Evening", ((TextView) lock.findViewById(R.id.lock_title)).getText().toString());
        assertEquals(R.drawable.music_pause, icon(lock.findViewById(R.id.lock_playpause)));

        View unlock = lock.findViewById(R.id.lock_unlock);
        touch(unlock, MotionEvent.ACTION_DOWN, 5, 400);
        // An upward swipe of 390 on the unlock area is long enough, and the service command it
        // sends removes the overlay.
        touch(unlock, MotionEvent.ACTION_UP, 5, 10);
        Host.idleFor(500);
        commands();
        assertFalse(windows().contains(lock));
        assertEquals(View.GONE, MainService.backgroundView.getVisibility());
    }

    @Test
    public void lockOverlayNeedsShowOnLockAndALongEnoughSwipeAndComesBackReset() throws Exception {
        panel();
        Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.idle();
        // Without SHOW_ON_LOCK, screen off creates no lock overlay.
        assertNull(service.lockScreenView);

        AppSettings.getInstance().setValue(PrefKey.SHOW_ON_LOCK, true);
        for (int i = 0; i < 2; i++) {
            Host.app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
            Host.idle();
            LockScreenView lock = service.lockScreenView;
            assertTrue(windows().contains(lock));
            assertEquals(0f, lock.getTranslationY(), 0.001f);
            assertEquals(1f, lock.getAlpha(), 0.001f);
            View unlock = lock.findViewById(R.id.lock_unlock);
            touch(unlock, MotionEvent.ACTION_DOWN, 5, 400);
            // A swipe of 100 is too short: no command is sent and the overlay stays.
            touch(unlock, MotionEvent.ACTION_UP, 5, 300);
            Host.idleFor(500);
            assertNull(shadowOf(Host.app()).getNextStartedService());
            touch(unlock, MotionEvent.ACTION_DOWN, 5, 400);
            // A swipe of 300 unlocks. On the second pass the overlay must be back at translation 0
            // and alpha 1.
            touch(unlock, MotionEvent.ACTION_UP, 5, 100);
            Host.idleFor(500);
            commands();
            assertFalse(windows().contains(lock));
        }
    }

    @Test
    public void listDataRefreshesTheTabsAndARemovedTaskRestartsTheService() throws Exception {
        panel();
        long night = song("Night", "Cy", 100000);
        Host.playlist("Late", night);
        Host.app().getDatabase().rebuildLibrary(0);
        service.onStartCommand(new Intent("UPDATE_LIST_DATA"), 0, 3);
        // After the rebuild and UPDATE_LIST_DATA the tabs refresh, with six rows in the playlist
        // tab and three songs and three artists.
        Host.await(() -> rows(page2().playListTab) == 6);
        assertEquals(3, rows(page2().songTab));
        assertEquals(3, rows(page2().artistTab));

        // Switching the notification off drops the foreground state; only then does a removed task
        // schedule a restart.
        settings.notiSwitch.performClick();
        Host.idle();
        service.onTaskRemoved(null);
        assertFalse(windows().contains(MainService.swipeView));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        // The restart alarm is due two seconds after the task is removed, and its intent has no
        // action.
        assertEquals(SystemClock.elapsedRealtime() + 2000, alarm.getTriggerAtMs());
        Intent restart = shadowOf(alarm.operation).getSavedIntent();
        assertNull(restart.getAction());
        // Android ends the process of a removed task that runs no foreground service; the alarm starts a new one.
        controller.destroy();
        newProcess();
        // The service is built again from the alarm's intent, as a new process would build it, and
        // its windows come back.
        controller = Robolectric.buildService(MainService.class, restart).create().startCommand(0, 1);
        service = controller.get();
        assertTrue(windows().containsAll(Arrays.asList(MainService.swipeView, MainService.rootView, MainService.backgroundView)));
        swipe(55, 35, 0);
        assertEquals(View.VISIBLE, MainService.rootView.getVisibility());
    }

    @Test
    public void aRemovedTaskRestartsNothingWhileTheNotificationIsOn() throws Exception {
        settings(false);
        on();
        service.onTaskRemoved(null);
        // While the notification keeps the service in the foreground, removing the task schedules
        // nothing and leaves the handle in place.
        assertNull(shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());
        assertTrue(windows().contains(MainService.swipeView));
    }
}
