/*
 * Drives the library settings screen through its dialogs and checks what each choice stores in
 * AppSettings, then starts the launcher through Host to check when it rescans the media store.
 * setUp fills the media store with two songs, one of 100000 ms and one of 40000 ms, so the
 * library's titles show which songs passed the length rule. The tests chain the helpers: choose
 * changes a setting, launch starts the launcher, and library reads back the titles.
 */
package com.welvirel.tl.audioplayer.edgemusic.setting;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.welvirel.tl.audioplayer.edgemusic.Host;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.activities.SplashActivity;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings.PrefKey;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The library settings, and the launcher's scan rule that they feed. */
@RunWith(RobolectricTestRunner.class)
public class ScanMusicLibraryTest {
    /**
     * The AppSettings singleton; tests write its PrefKey values to arrange a case and read them
     * back to check one.
     */
    AppSettings settings;

    @Before
    public void setUp() {
        Host.mediaStore();
        // 100000 ms and 40000 ms sit either side of the 60 s condition the rebuild applies, so the
        // result of a scan is "Long" alone.
        Host.song("Long", "Ann", "Days", "Pop", 100000);
        Host.song("Short", "Bob", "Days", "Pop", 40000);
        settings = AppSettings.getInstance();
    }

    /** Opens the dialog from its row, clicks the option's row (if any), types text (if any) and presses OK. */
    static void choose(ScanMusicLibrary screen, int dialogRow, int option, String typed) {
        // The click on the row opens the dialog, and Robolectric records it as the latest dialog.
        screen.findViewById(dialogRow).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // An option of 0 means no row is clicked, for choices made only by typing.
        if (option != 0)
            dialog.findViewById(option).performClick();
        if (typed != null)
            ((EditText) dialog.findViewById(R.id.other_value)).setText(typed);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs queued main-thread work so the effects of the OK handler have landed before the
        // dialog and the settings are checked.
        Host.idle();
        assertFalse(dialog.isShowing());
    }

    /** Starts the launcher as Android would and returns the screen it opens, after its scan if one is due. */
    static String launch(Intent intent) throws InterruptedException {
        // Only the class name of the component in the intent Host.launch returns is kept, so
        // callers compare it with activity class names.
        return Host.launch(intent).getComponent().getClassName();
    }

    static String library() {
        StringBuilder titles = new StringBuilder();
        // Titles are joined with spaces in the order the database returns them, and trim drops the
        // last space, so one song gives "Long" and none gives "".
        for (Song song : Host.app().getDatabase().getLibrarySongs())
            titles.append(song.title).append(' ');
        return titles.toString().trim();
    }

    @Test
    public void frequencyConditionAndRebuild() throws Exception {
        // A non-zero count shows that choosing a frequency resets LAUNCH_COUNT to 0.
        settings.putInt(PrefKey.LAUNCH_COUNT, 2);
        ScanMusicLibrary screen = Robolectric.buildActivity(ScanMusicLibrary.class).setup().get();
        choose(screen, R.id.scan_frequency, R.id.num_10, null);
        assertEquals(10, settings.getInt(PrefKey.LAUNCH_SCAN_SET, -1));
        assertEquals(0, settings.getInt(PrefKey.LAUNCH_COUNT, -1));
        // The num_1 option is expected to store 0 in LAUNCH_SCAN_SET, not 1.
        choose(screen, R.id.scan_frequency, R.id.num_1, null);
        assertEquals(0, settings.getInt(PrefKey.LAUNCH_SCAN_SET, -1));

        // The first option of the condition dialog stores 30 seconds.
        choose(screen, R.id.scan_condition, R.id.num_1, null);
        assertEquals(30, settings.getInt(PrefKey.SCAN_CONDITION_TIME_SET, -1));
        choose(screen, R.id.scan_condition, 0, "45");
        assertEquals(45, settings.getInt(PrefKey.SCAN_CONDITION_TIME_SET, -1));
        choose(screen, R.id.scan_condition, 0, "99999999999"); // past int: NumberFormatException
        // Text too large for an int falls back to 60 rather than keeping the earlier 45.
        assertEquals(60, settings.getInt(PrefKey.SCAN_CONDITION_TIME_SET, -1));
        // Storing 45 first proves that empty text also resets the value to 60 instead of leaving
        // the previous one.
        choose(screen, R.id.scan_condition, 0, "45");
        choose(screen, R.id.scan_condition, 0, "");
        assertEquals(60, settings.getInt(PrefKey.SCAN_CONDITION_TIME_SET, -1));

        // Rebuild: the library restarts from the launcher, which keeps the songs of 60 s or more.
        screen.findViewById(R.id.build_lib_layout).performClick();
        // The rebuild finishes the settings screen and starts SplashActivity, which Host then
        // follows to MainActivity.
        assertTrue(screen.isFinishing());
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), launch(restart));
        assertEquals("Long", library());
        // The read uses true as its default, so false here means the launch has written
        // FIRST_LAUNCH.
        assertFalse(settings.getBoolean(PrefKey.FIRST_LAUNCH, true));
    }

    @Test
    public void launcherScansFirstThenEveryLaunchScanSetLaunches() throws Exception {
        assertEquals(MainActivity.class.getName(), launch(null)); // FIRST_LAUNCH never stored
        // Only Long passes on this first scan, so whatever condition applies without a setting
        // lies above 40 s and at most 100 s.
        assertEquals("Long", library());
        // Later is added before the counted launches, so a scan would list it; it appears only
        // once the third launch scans.
        Host.song("Later", "Cy", "Nights", "Jazz", 200000);
        settings.putInt(PrefKey.LAUNCH_SCAN_SET, 3);
        launch(null);
        launch(null);
        // With a setting of 3, two launches only raise the count, and Later stays out of the
        // library.
        assertEquals(2, settings.getInt(PrefKey.LAUNCH_COUNT, -1));
        assertEquals("only counted", "Long", library());
        // The third launch reaches the setting, scans, picks up Later (200 s) and resets the count
        // to 0.
        launch(null);
        assertEquals("Later Long", library());
        assertEquals(0, settings.getInt(PrefKey.LAUNCH_COUNT, -1));

        // A running edge service is told to reload its lists after a scan.
        PreferenceStore.putString(Host.app(), "SERVICE_ON", "true");
        // FIRST_LAUNCH set to true forces a scan on the next launch, and clearing the started
        // services first makes the next started service the one that scan sends.
        settings.putBoolean(PrefKey.FIRST_LAUNCH, true);
        shadowOf(Host.app()).clearStartedServices();
        launch(null);
        assertEquals("UPDATE_LIST_DATA", shadowOf(Host.app()).getNextStartedService().getAction());
    }
}
