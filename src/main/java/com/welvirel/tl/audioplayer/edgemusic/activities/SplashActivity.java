/*
 * onCreate decides between scanning and going straight on. A scan runs in ScanTask, which on
 * completion clears the first-launch flag, resets the launch count, nudges MainService and opens
 * MainActivity. When the storage permission must be asked for, the decision waits for
 * onRequestPermissionsResult, which either scans or opens the main screen without scanning.
 */
package com.welvirel.tl.audioplayer.edgemusic.activities;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.Ringdroid.MusicLibrary;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;

/**
 * The launcher. On the first launch (FIRST_LAUNCH set or never stored), and on every
 * LAUNCH_SCAN_SET-th launch after a scan (every launch for 0), it builds the library again from
 * the media store, keeping songs of at least SCAN_CONDITION_TIME_SET seconds; then it opens the
 * main screen.
 */
public class SplashActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        AppSettings settings = AppSettings.getInstance();
        // The count includes this launch. With the default LAUNCH_SCAN_SET of 3 and 2 stored,
        // launches is 3 and a scan runs; on the scan path ScanTask resets the count instead of it
        // being stored here.
        int launches = settings.getInt(AppSettings.PrefKey.LAUNCH_COUNT, 0) + 1;
        if (settings.getBoolean(AppSettings.PrefKey.FIRST_LAUNCH, true)
                || launches >= settings.getInt(AppSettings.PrefKey.LAUNCH_SCAN_SET, 3)) {
            // Reading the media store needs the storage permission; without it the scan waits for
            // the answer below.
            if (MusicLibrary.hasPermission(this, true))
                new ScanTask().execute();
        } else {
            // Stored only on this path, so a refused permission leaves the stored count where it
            // was.
            settings.putInt(AppSettings.PrefKey.LAUNCH_COUNT, launches);
            openMain();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The result arrays can be empty when the request is interrupted, and that case is treated
        // as a refusal.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            new ScanTask().execute();
        } else {
            // Refused: the scan is still due at the next launch.
            openMain();
        }
    }

    private void openMain() {
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }

    /** Rebuilds the library off the main thread, then marks the scan done and opens the main screen. */
    private class ScanTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            ((Common) getApplicationContext()).getDatabase().rebuildLibrary(
                    AppSettings.getInstance().getInt(AppSettings.PrefKey.SCAN_CONDITION_TIME_SET, 60));
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The flags change only after the scan has finished, so a scan cut short is repeated
            // on the next launch.
            AppSettings.getInstance().putBoolean(AppSettings.PrefKey.FIRST_LAUNCH, false);
            AppSettings.getInstance().putInt(AppSettings.PrefKey.LAUNCH_COUNT, 0);
            // The edge panel lists the library too: a running edge service reloads its lists.
            if (PreferenceStore.getString(SplashActivity.this, "SERVICE_ON").equalsIgnoreCase("true"))
                startService(new Intent(SplashActivity.this, MainService.class).setAction("UPDATE_LIST_DATA"));
            openMain();
        }
    }
}
