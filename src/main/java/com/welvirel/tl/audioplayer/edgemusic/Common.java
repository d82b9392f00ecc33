/*
 * onCreate stores the instance for the static helpers, initialises the image loader with its
 * defaults and starts PlayerService. From then on the reference passed to setService is the one
 * piece of shared state: isPlaying, getPlayer, getPlaybackController and getPlaybackHelper all
 * read it, so they give null or false until it is set. The database is opened on the first
 * getDatabase call and kept for the rest of the process.
 */
package com.welvirel.tl.audioplayer.edgemusic;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.util.DisplayMetrics;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.welvirel.tl.audioplayer.edgemusic.database.MusicDatabase;
import com.welvirel.tl.audioplayer.edgemusic.player.PlayerService;

import java.util.Locale;

/**
 * The application. Keeps the application context for the classes that have none of their own,
 * starts the image loader and the player service, and hands out the player and the database.
 */
public class Common extends Application {
    /**
     * Set in onCreate, which Android runs before any activity or service of the process is
     * created, so the static helpers may read it from then on; before that it is null.
     */
    private static Common instance;
    private PlayerService service;
    private MusicDatabase database;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        try {
            // startService keeps the player running without any binding; the binding fallback
            // below runs only when this start throws.
            startService(new Intent(this, PlayerService.class));
        } catch (IllegalStateException e) {
            // Android 8+ refuses a start from the background, as when the system restarts the
            // sticky MainService in a new process; a binding is allowed and makes the player all
            // the same, for the process's lifetime.
            bindService(new Intent(this, PlayerService.class), new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, BIND_AUTO_CREATE);
        }
    }

    public static Context getAppContext() {
        return instance;
    }

    /** Milliseconds as "m:ss", so 245000 gives "4:05". */
    public static String formatTime(int ms) {
        // Integer division drops the remainder, so 59999 gives 59 seconds and "0:59". There is no
        // hours field: 3600000 gives "60:00".
        int seconds = ms / 1000;
        return String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * True on screens taller than 640 dp: the edge layout's fixed title box fits a 16:9 phone
     * (360 x 640 dp), and a longer screen leaves room that only a box sized from its height fills.
     */
    public static boolean shouldResizeSongText() {
        DisplayMetrics metrics = instance.getResources().getDisplayMetrics();
        // Pixels over density gives dp, and heightPixels follows the current orientation. For
        // example 2160 px at density 3 is 720 dp, over 640, so true; 1920 px at density 3 is
        // exactly 640, not over, so false.
        return metrics.heightPixels / metrics.density > 640;
    }

    /** Called by the player service when it is created (with itself) and destroyed (with null). */
    public void setService(PlayerService service) {
        this.service = service;
    }

    /** The running player service, null while none runs. */
    public PlayerService getService() {
        return service;
    }

    public boolean isServiceRunning() {
        return service != null;
    }

    public boolean isServiceConnected() {
        return service != null;
    }

    public boolean isPlaying() {
        return service != null && service.isPlaying();
    }

    /** The player; the same service as getPlaybackController and getPlaybackHelper. */
    public PlayerService getPlayer() {
        return service;
    }

    public PlayerService getPlaybackController() {
        return service;
    }

    public PlayerService getPlaybackHelper() {
        return service;
    }

    /**
     * Synchronized because ScanTask calls this from a background thread while the UI calls it too;
     * without it, two instances could be made.
     */
    public synchronized MusicDatabase getDatabase() {
        if (database == null)
            database = new MusicDatabase(this);
        return database;
    }
}
