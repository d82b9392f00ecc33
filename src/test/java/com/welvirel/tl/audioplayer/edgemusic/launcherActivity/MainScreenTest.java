/*
 * Drives MainActivity under Robolectric as a user would: launch() fills a fake media store with
 * three songs, starts the player and builds the activity from a launcher intent, and each test
 * then taps toolbar or drawer items and dialog buttons. The tests check what those taps leave
 * behind: stored preferences, the next started intent, toasts, list order or the player state.
 * launch() sets the controller and player fields the helpers read, so it comes first in every test
 * that uses them. After each action the helpers call Host.idle so that asserts see its results,
 * and reset() clears the static timer and pro ownership between tests.
 */
package com.welvirel.tl.audioplayer.edgemusic.launcherActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.directory.FileBrowserFragment;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.skin.SkinActivity;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.visuaeffect.VisualizerEffect;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.BillingManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.equalizer.EqualizerActivity;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;
import com.welvirel.tl.audioplayer.edgemusic.search.SearchActivity;
import com.welvirel.tl.audioplayer.edgemusic.setting.ScanMusicLibrary;
import com.welvirel.tl.audioplayer.edgemusic.setting.SettingsAppearanceFragment;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.activities.RecordActivity;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings.PrefKey;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The main screen (its start is StartExample), run from the launcher as a user runs it. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Set by launch(); the background test pauses and resumes it so the activity reads the
     * preferences again.
     */
    private ActivityController<MainActivity> controller;
    /**
     * The running player from launch(); the timer and shuffle tests read its playing state and
     * song list.
     */
    private PlayerService player;

    /**
     * Runs after every test, because the two values it clears are static and would otherwise carry
     * into the next test.
     */
    @After
    public void reset() {
        // The timer tests assert exact counts such as 39 and -1, so a count left over from another
        // test would break them.
        MainService.timerSeconds = 0;
        // The donate test marks the pro product as owned; clearing it keeps the other tests on the
        // unpaid path.
        BillingManager.setOwnedForTest(ImageUtils.PRO_PRODUCT, false);
    }

    /** Three songs on the device, the player running, then the launcher and the main screen. */
    private MainActivity launch() throws Exception {
        // The counts here drive the sort tests: albums Blue 2 and Cold 1, artists Amy 2 and Zed 1,
        // genres Rock 2 and Jazz 1.
        Host.mediaStore();
        Host.song("Alpha", "Zed", "Blue", "Rock", 200000);
        Host.song("Beta", "Amy", "Blue", "Rock", 190000);
        Host.song("Gamma", "Amy", "Cold", "Jazz", 180000);
        player = Host.player();
        // visible() attaches the window so views are laid out, which the list clicks need because
        // they use getChildAt.
        controller = Robolectric.buildActivity(MainActivity.class, Host.launch(null)).setup().visible();
        Host.idle();
        return controller.get();
    }


    /**
     * Returns the most recently shown dialog of the whole app, so it must be called after the
     * action that opens one; the appearance test casts to the framework AlertDialog instead.
     */
    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Idles after the click so that work posted by the button's listener has run before the caller
     * asserts.
     */
    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        Host.idle();
    }

    /**
     * performIdentifierAction goes through the menu's callback just as tapping the drawer item
     * would.
     */
    private static void drawer(MainActivity a, int id) {
        ((NavigationView) a.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(id, 0);
        Host.idle();
    }

    private static Menu toolbarMenu(MainActivity a) {
        return ((Toolbar) a.findViewById(R.id.toolbar)).getMenu();
    }

    /** Taps an item of the tool bar's menu, which must hold it on the tab shown. */
    private static void menu(MainActivity a, int id) {
        // The menu changes with the shown tab, so this check stops a call to an item that is
        // absent from doing nothing in silence.
        assertNotNull(toolbarMenu(a).findItem(id));
        toolbarMenu(a).performIdentifierAction(id, 0);
        Host.idle();
    }

    private static int tab(MainActivity a, int title) {
        // The loop has no end condition: it relies on some tab having the title and returns from
        // inside.
        for (int i = 0; ; i++) {
            if (a.pagerAdapter.getTitle(i).equals(a.getString(title))) {
                // Switching the tab also changes the toolbar menu, so the sort tests show a tab
                // before they tap its sort items.
                a.pager.setCurrentItem(i);
                Host.idle();
                return i;
            }
        }
    }

    /** Shows the tab and gives its list's titles in order. */
    @SuppressWarnings("unchecked")
    private static List<String> rows(MainActivity a, int title) {
        // Each tab's fragment view is used directly as a ListView.
        ListView list = (ListView) a.pagerAdapter.getFragment(tab(a, title)).getView();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            titles.add(((HashMap<String, String>) list.getAdapter().getItem(i)).get("title"));
        return titles;
    }

    /** Lets the drawer's slide run to its end (it moves as the screen is drawn). */
    private static void settle(MainActivity a) {
        // 60 frames of 16 ms move the clock about 960 ms; drawing the decor view into a 1x1 bitmap
        // each frame is what advances the drawer's slide.
        for (int i = 0; i < 60; i++) {
            Host.idleFor(16);
            a.getWindow().getDecorView().draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        }
    }

    private static RatingBar ratingBar() {
        return find(dialog().getWindow().getDecorView());
    }

    private static RatingBar find(View view) {
        if (view instanceof RatingBar)
            return (RatingBar) view;
        // Depth-first over the dialog's view tree, returning the first RatingBar found or null
        // when there is none.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            RatingBar found = find(((ViewGroup) view).getChildAt(i));
            if (found != null)
                return found;
        }
        return null;
    }

    /** Stars chosen with the d-pad, as a user without touch would. */
    private static void rate(int stars) {
        RatingBar bar = ratingBar();
        // One right press per star, from an untouched bar, so rate(3) and rate(4) match the
        // thresholds the rating test relies on.
        for (int i = 0; i < stars; i++)
            bar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        Host.idle();
    }

    private static Intent next(MainActivity a) {
        // Each call takes the intent off the queue, so repeated calls give the following starts
        // and null once none is left.
        return shadowOf(a).getNextStartedActivity();
    }

    /**
     * Parses the shown "m:ss" text into seconds; for example "0:39" gives 39 and "1:00" gives 60.
     */
    private static int seconds(TextView count) {
        String[] parts = count.getText().toString().split(":");
        return Integer.parseInt(parts[0]) * 60 + Integer.parseInt(parts[1]);
    }

    /** Starts the timer from the drawer at one minute and drives the service with its start intent. */
    private MainService startTimer(MainActivity a) {
        // Playback must be running first so that the timer's pause can be seen on the player.
        player.playSongs(DataStore.getSongList("SONGS", ""), 0);
        Host.idle();
        drawer(a, R.id.nav_sleep);
        ((SeekBar) dialog().findViewById(R.id.seekbar_set_time_sleep)).setProgress(1);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The service is returned to the caller, which drives it by hand when a test needs to.
        return Host.startedService(MainService.class);
    }

    @Test
    public void sortMenusStoreCheckAndReorder() throws Exception {
        MainActivity a = launch();
        // Default order is alphabetical.
        assertEquals(Arrays.asList("Blue", "Cold"), rows(a, R.string.title_alb));
        assertTrue(toolbarMenu(a).findItem(R.id.album_sort_default).isChecked());
        // By number of songs Cold (1) comes before Blue (2), so this order is ascending count.
        menu(a, R.id.album_sort_no_of_songs);
        assertEquals("numsongs", AppSettings.getInstance().getValue(PrefKey.ALBUM_SORT_ORDER));
        assertTrue(toolbarMenu(a).findItem(R.id.album_sort_no_of_songs).isChecked());
        assertEquals(Arrays.asList("Cold", "Blue"), rows(a, R.string.title_alb));
        // The type item toggles direction and is left unchecked, turning the order back to Blue
        // then Cold, descending by count.
        menu(a, R.id.album_sort_type);
        assertFalse(toolbarMenu(a).findItem(R.id.album_sort_type).isChecked());
        assertEquals(Arrays.asList("Blue", "Cold"), rows(a, R.string.title_alb));

        assertEquals(Arrays.asList("Amy", "Zed"), rows(a, R.string.title_artist));
        menu(a, R.id.artist_sort_no_of_songs);
        assertTrue(toolbarMenu(a).findItem(R.id.artist_sort_no_of_songs).isChecked());
        // Zed has one song and Amy two, so ascending count puts Zed first.
        assertEquals(Arrays.asList("Zed", "Amy"), rows(a, R.string.title_artist));

        assertEquals(Arrays.asList("Jazz", "Rock"), rows(a, R.string.title_genres));
        menu(a, R.id.genre_sort_type);
        // The stored value keeps its leading space.
        assertEquals(" DESC", AppSettings.getInstance().getValue(PrefKey.GENRE_SORT_TYPE));
        assertEquals(Arrays.asList("Rock", "Jazz"), rows(a, R.string.title_genres));
    }

    @Test
    public void searchAndDrawerEntriesOpenTheirScreens() throws Exception {
        MainActivity a = launch();
        menu(a, R.id.item_search);
        assertEquals(SearchActivity.class.getName(), next(a).getComponent().getClassName());
        // The two arrays pair up by index, so an entry added to one must go to the other at the
        // same place.
        int[] items = {R.id.nav_equalizer, R.id.nav_library, R.id.nav_setting_appearance, R.id.nav_song_cutter,
                R.id.nav_record, R.id.nav_skin, R.id.nav_effect};
        Class<?>[] screens = {EqualizerActivity.class, ScanMusicLibrary.class, SettingsAppearanceFragment.class,
                RingdroidSelectActivity.class, RecordActivity.class, SkinActivity.class, VisualizerEffect.class};
        for (int i = 0; i < items.length; i++) {
            drawer(a, items[i]);
            assertEquals(screens[i].getName(), next(a).getComponent().getClassName());
        }
    }

    @Test
    public void sleepTimerCountsHereAndInTheServiceThenPauses() throws Exception {
        MainActivity a = launch();
        assertNotNull(startTimer(a));
        // One minute less 20 seconds would be 40; the service shows 39, one tick further on.
        Host.idleFor(20000);
        assertEquals(39, MainService.timerSeconds);
        drawer(a, R.id.nav_sleep);
        TextView count = dialog().findViewById(R.id.text_view_timer_dialog);
        // A delta of one second allows the dialog's count and the service's count to be a tick
        // apart.
        assertEquals(MainService.timerSeconds, seconds(count), 1);
        Host.idleFor(10000);
        assertEquals(MainService.timerSeconds, seconds(count), 1);
        assertTrue(player.isPlaying());
        // This brings the total to a full minute, so both counts reach zero and playback is paused
        // with a toast.
        Host.idleFor(30000);
        assertEquals(0, MainService.timerSeconds);
        assertEquals(0, seconds(count));
        assertFalse(player.isPlaying());
        assertEquals(a.getString(R.string.paused_by_timer), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sleepTimerStopCancelsBoth() throws Exception {
        MainActivity a = launch();
        MainService service = startTimer(a);
        Host.idleFor(10000);
        drawer(a, R.id.nav_sleep);
        TextView count = dialog().findViewById(R.id.text_view_timer_dialog);
        // With a timer already running, the dialog's positive button stops it.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The started service is not run by itself here, so the intent the dialog sent is handed
        // to onStartCommand with a new start id.
        service.onStartCommand(shadowOf(Host.app()).getNextStartedService(), 0, 2);
        CharSequence shown = count.getText();
        Host.idleFor(70000);
        // After stopping, the service holds -1, and 70 seconds, more than the minute set, pass
        // without the player pausing.
        assertEquals(-1, MainService.timerSeconds);
        assertEquals(shown, count.getText());
        assertTrue(player.isPlaying());

        // Stopped from the panel instead, which leaves this screen's count running, a timer set
        // here again still counts once a second.
        service = startTimer(a);
        Host.idleFor(10000);
        // Sends the same intent and extra the notification panel would, stopping the service's
        // timer without passing through this screen.
        service.onStartCommand(new Intent("SET_TIME_PAUSE").putExtra("INTENT_SET_TIME", -1), 0, 3);
        startTimer(a);
        // 40 seconds is under the new minute, so playback goes on; at two ticks a second the count
        // would already reach zero after 30 seconds and pause.
        Host.idleFor(40000);
        assertTrue(player.isPlaying());
    }

    @Test
    public void feedbackGoesToAMailChooser() throws Exception {
        MainActivity a = launch();
        drawer(a, R.id.nav_send);
        ((EditText) dialog().findViewById(R.id.feedback_content)).setText("Nice app");
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The mail intent is wrapped in a chooser and is read back from its EXTRA_INTENT extra.
        Intent chooser = next(a);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // Both recipients are compared in order.
        assertEquals(Arrays.asList("feedback@example.com", "support@example.com"),
                Arrays.asList(mail.getStringArrayExtra(Intent.EXTRA_EMAIL)));
        assertEquals("Nice app", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void ratingFromMenuDrawerAndEverySecondBack() throws Exception {
        MainActivity a = launch();
        menu(a, R.id.item_rate);
        assertNotNull(ratingBar());
        // Asked for: no "Never"
        assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        dialog().dismiss();
        drawer(a, R.id.nav_rate);
        assertNotNull(ratingBar());
        dialog().dismiss();
        // The first activity's back finishes without a prompt.
        a.onBackPressed();
        assertTrue(a.isFinishing());
        // Built with no launcher intent; its first back shows the prompt, this time with Never,
        // instead of finishing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        again.onBackPressed();
        assertFalse(again.isFinishing());
        assertNotNull(ratingBar());
        assertEquals(View.VISIBLE, dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getVisibility());
        // A second back finishes.
        again.onBackPressed();
        assertTrue(again.isFinishing());
    }

    @Test
    public void ratingBelowThresholdAsksFeedbackAtItOpensStoreAndEndsPrompts() throws Exception {
        MainActivity a = launch();
        menu(a, R.id.item_rate);
        // Three stars is below the threshold, so a feedback dialog with its text field follows.
        rate(3);
        assertNotNull(dialog().findViewById(R.id.feedback_content));
        menu(a, R.id.item_rate);
        // Four stars opens the store listing for this package instead.
        rate(4);
        assertEquals("market://details?id=" + a.getPackageName(), next(a).getDataString());
        // After the store was opened, back finishes at once even with the count set to 1, so
        // prompts have ended.
        PreferenceStore.setInt(a, "lunch_count", 1);
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void privacyPolicyAndShare() throws Exception {
        MainActivity a = launch();
        drawer(a, R.id.nav_policy);
        Intent policy = next(a);
        assertEquals(Intent.ACTION_VIEW, policy.getAction());
        // Only the scheme of the policy address is checked.
        assertEquals("https", policy.getData().getScheme());
        drawer(a, R.id.nav_share);
        Intent share = next(a);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The shared text ends with this app's package id.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("id=" + a.getPackageName()));
    }

    @Test
    public void donateAndRemoveAdsOpenTheStoreWhenUnpaidOnlySayWhenOwned() throws Exception {
        MainActivity a = launch();
        // The store listing URI built from the package name, expected for both entries while
        // unpaid.
        String listing = "market://details?id=" + a.getPackageName();
        drawer(a, R.id.nav_donate);
        assertEquals(listing, next(a).getDataString());
        drawer(a, R.id.nav_remove_ads);
        // In the remove-ads dialog the negative button leads to the store when not owned.
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(listing, next(a).getDataString());

        // Once owned, both entries only show a toast and start nothing.
        BillingManager.setOwnedForTest(ImageUtils.PRO_PRODUCT, true);
        drawer(a, R.id.nav_remove_ads);
        click(dialog(), DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Pro version", ShadowToast.getTextOfLatestToast());
        drawer(a, R.id.nav_donate);
        assertEquals(a.getString(R.string.upgrade_owned), ShadowToast.getTextOfLatestToast());
        assertNull(next(a));
        // Ownership is also stored as the string "true" under the product key.
        assertEquals("true", PreferenceStore.getString(a, ImageUtils.PRO_PRODUCT));
    }

    @Test
    public void fadeVolumeAndLockScreenOnlyWhileTheEdgeIsOn() throws Exception {
        MainActivity a = launch();
        drawer(a, R.id.nav_volume_fade_effect);
        ((Switch) dialog().findViewById(R.id.button_fade_effect)).setChecked(true);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // The fade switch is saved whatever the edge service state.
        assertTrue(AppSettings.getInstance().getValue(PrefKey.FADE_VOLUME_EFFECT, false));

        drawer(a, R.id.nav_show_lock_screen);
        ((Switch) dialog().findViewById(R.id.button_lock_screen)).setChecked(true);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        // Turning on lock-screen display is refused while the edge service is off, and a guide
        // toast is shown instead.
        assertFalse(AppSettings.getInstance().getValue(PrefKey.SHOW_ON_LOCK, true));
        assertEquals(a.getString(R.string.lock_need_guide), ShadowToast.getTextOfLatestToast());
        // What MainService stores once it runs
        PreferenceStore.putString(a, "SERVICE_ON", "true");
        drawer(a, R.id.nav_show_lock_screen);
        // The refused attempt was not saved, so the dialog opens with the switch off.
        assertFalse(((Switch) dialog().findViewById(R.id.button_lock_screen)).isChecked());
        ((Switch) dialog().findViewById(R.id.button_lock_screen)).setChecked(true);
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppSettings.getInstance().getValue(PrefKey.SHOW_ON_LOCK, false));
    }

    @Test
    @Config(shadows = Host.Wallpaper.class)
    public void backgroundIsTheBlurredWallpaper() throws Exception {
        // A 90x160 wallpaper, read through the Host.Wallpaper shadow set in the Config above.
        WallpaperManager.getInstance(Host.app()).setBitmap(Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888));
        MainActivity a = launch();
        ImageView bg = a.findViewById(R.id.bg_pro);
        // The background is replaced after the launch, so the test waits until the drawable no
        // longer comes from a resource.
        Host.await(() -> shadowOf(bg.getDrawable()).getCreatedFromResId() == -1);
        // Blurred at a tenth of its size
        assertEquals(9, ((BitmapDrawable) bg.getDrawable()).getBitmap().getWidth());
    }

    @Test
    public void proBackgroundOrderThenSkinBgWithoutWallpaper() throws Exception {
        MainActivity a = launch();
        ImageView bg = a.findViewById(R.id.bg_pro);
        // Pro is on, and all three image sources are stored at once to show which one wins.
        PreferenceStore.putString(a, ImageUtils.PRO_PRODUCT, "true");
        PreferenceStore.putInt(a, "IMAGE_MUSIC_LAYOUT", R.drawable.shuff_on);
        PreferenceStore.putString(a, "IMAGE_MUSIC_LAYOUT_URI", "android.resource://" + a.getPackageName() + "/" + R.drawable.ic_feedback);
        PreferenceStore.putBytes(a, "IMAGE_MUSIC_LAYOUT_BITMAP", ImageUtils.toBytes(Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888)));
        // The stored alpha is a percentage: 30 becomes 0.3f on the overlay view.
        PreferenceStore.putInt(a, "ALPHA_MUSIC_LAYOUT", 30);
        // Pausing and resuming makes the activity apply the stored background again.
        controller.pause().resume();
        // With all set, the resource id wins over the URI and the bitmap.
        assertEquals(R.drawable.shuff_on, shadowOf(bg.getDrawable()).getCreatedFromResId());
        assertEquals(0.3f, a.findViewById(R.id.float_bg).getAlpha(), 0.001);
        // An id of 0 counts as unset, so the URI is used next.
        PreferenceStore.putInt(a, "IMAGE_MUSIC_LAYOUT", 0);
        controller.pause().resume();
        assertEquals(R.drawable.ic_feedback, shadowOf(bg.getDrawable()).getCreatedFromResId());
        // An empty URI falls through to the stored bitmap.
        PreferenceStore.putString(a, "IMAGE_MUSIC_LAYOUT_URI", "");
        controller.pause().resume();
        // The stored bitmap (cut to the screen's shape), drawn from no resource
        assertEquals(-1, shadowOf(bg.getDrawable()).getCreatedFromResId());
        // With the bitmap entry emptied and no wallpaper set, the background ends as skin_bg, set
        // later, hence the wait.
        PreferenceStore.putString(a, "IMAGE_MUSIC_LAYOUT_BITMAP", "");
        controller.pause().resume();
        Host.await(() -> shadowOf(bg.getDrawable()).getCreatedFromResId() == R.drawable.skin_bg);
    }

    @Test
    public void shuffleButtonPlaysTheLibraryShuffled() throws Exception {
        MainActivity a = launch();
        a.findViewById(R.id.shuff_all_float_button).performClick();
        Host.idle();
        assertTrue(player.isPlaying());
        // All three library songs are queued, and shuffle mode is stored as 1.
        assertEquals(3, player.getSongList().size());
        assertEquals(1, AppSettings.getInstance().getInt(PrefKey.SHUFFLE_MODE, 0));
    }

    @Test
    public void settingsShowsTheGuideOnceAndOpensTheDrawer() throws Exception {
        MainActivity a = launch();
        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // The settings item opens the drawer and shows the guide dialog.
        menu(a, R.id.item_setting);
        settle(a);
        assertTrue(drawer.isDrawerOpen(Gravity.START));
        AlertDialog guide = dialog();
        guide.findViewById(R.id.ok_guide).performClick();
        assertFalse(guide.isShowing());
        // Closed without animation so the second tap starts from a closed drawer.
        drawer.closeDrawer(Gravity.START, false);
        menu(a, R.id.item_setting);
        settle(a);
        // No new dialog is created the second time: the latest is still the guide dismissed
        // earlier, yet the drawer opens again.
        assertSame(guide, dialog());
        assertTrue(drawer.isDrawerOpen(Gravity.START));
    }

    @Test
    public void backTakesPushedPageDrawerAndFolderBeforeLeaving() throws Exception {
        MainActivity a = launch();
        ListView albums = (ListView) a.pagerAdapter.getFragment(tab(a, R.string.title_alb)).getView();
        // Tapping the first album pushes its page, adding one fragment: 8 against 7 after back
        // removes it.
        albums.performItemClick(albums.getChildAt(0), 0, 0);
        Host.idle();
        assertEquals(8, a.getSupportFragmentManager().getFragments().size());
        a.onBackPressed();
        Host.idle();
        assertEquals(7, a.getSupportFragmentManager().getFragments().size());

        DrawerLayout drawer = a.findViewById(R.id.drawer_layout);
        // Opened without animation so back has an open drawer to close first.
        drawer.openDrawer(Gravity.START, false);
        a.onBackPressed();
        settle(a);
        assertFalse(drawer.isDrawerOpen(Gravity.START));

        // On the folder tab, back with the drawer open closes only the drawer and leaves the
        // folder unchanged.
        FileBrowserFragment folders = (FileBrowserFragment) a.pagerAdapter.getFragment(tab(a, R.string.title_folder));
        String path = folders.getCurrentPath();
        drawer.openDrawer(Gravity.START, false);
        a.onBackPressed();
        settle(a);
        assertFalse(drawer.isDrawerOpen(Gravity.START));
        assertEquals(path, folders.getCurrentPath());
        // The next back moves the browser up to the parent folder instead of leaving.
        a.onBackPressed();
        assertEquals(new File(path).getParent(), folders.getCurrentPath());
        assertFalse(a.isFinishing());
        // The launch count stays unset, so no rating prompt stands in the way.
        assertEquals(PreferenceStore.UNSET, PreferenceStore.getInt(a, "lunch_count"));
        tab(a, R.string.title_song);
        // On the songs tab nothing is left to undo, so back finishes.
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void appearanceChoosesThePageTheNextStartOpensOn() throws Exception {
        MainActivity a = launch();
        drawer(a, R.id.nav_setting_appearance);
        // Runs the started intent as the appearance screen.
        SettingsAppearanceFragment appearance = Robolectric.buildActivity(SettingsAppearanceFragment.class, next(a)).setup().get();
        ListView settings = appearance.getListView();
        settings.performItemClick(settings.getChildAt(0), 0, 0);
        // A short idle lets the choice dialog opened by the first setting appear.
        Host.idleFor(100);
        ListView choices = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // The sixth choice, index 5; the next launch must open on the Genres page.
        choices.performItemClick(choices.getChildAt(5), 5, 5);
        Host.idle();
        MainActivity again = Robolectric.buildActivity(MainActivity.class, Host.launch(null)).setup().get();
        assertEquals("Genres", again.pagerAdapter.getTitle(again.pager.getCurrentItem()));
    }

    @Test
    public void sorryDialogForNonProUntilOk() throws Exception {
        // With pro stored, launching shows no dialog at all.
        PreferenceStore.putString(Host.app(), ImageUtils.PRO_PRODUCT, "true");
        launch();
        assertNull(ShadowDialog.getLatestDialog());
        PreferenceStore.putString(Host.app(), ImageUtils.PRO_PRODUCT, "");
        // Built without a launcher intent, after pro was cleared, so the sorry dialog appears.
        Robolectric.buildActivity(MainActivity.class).setup();
        AlertDialog sorry = dialog();
        assertTrue(sorry.isShowing());
        click(sorry, DialogInterface.BUTTON_POSITIVE);
        // After OK, a further start shows nothing new: the latest dialog is still the one
        // dismissed.
        Robolectric.buildActivity(MainActivity.class).setup();
        assertSame(sorry, dialog());
    }

    @Test
    public void launcherScansAgainOnlyWhenDue() throws Exception {
        launch();
        // A fourth song is added to the media store after the first launch.
        Host.song("Delta", "Amy", "Cold", "Jazz", 170000);
        Host.launch(null);
        // The next two launches do not scan, so the library still holds three songs.
        Host.launch(null);
        assertEquals(3, Host.app().getDatabase().getLibrarySongs().size());
        // The third launch after the first one is due, and the scan picks up the fourth song.
        Host.launch(null);
        assertEquals(4, Host.app().getDatabase().getLibrarySongs().size());
    }
}
