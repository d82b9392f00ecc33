/*
 * Runs an edge-panel music overlay as a foreground service. It manages three overlay windows
 * through WindowManager: a narrow edge handle (swipeView), a full-screen panel root holding a
 * ServiceViewPager (rootView), and a full-screen background (backgroundView), plus an optional
 * lock-screen overlay. A start with no action builds the windows and the notification. A start
 * that carries an action is handled as a single command by handleIntent. Touches on the handle
 * open or dismiss the panel, and a receiver registered in onCreate keeps the panel's now-playing
 * info, theme and opacity current and hides the panel when the screen turns off. The views and
 * layout params are static, so other classes and later instances of the service share them.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.WallpaperManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.app.NotificationCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.BitmapBlur;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.models.Song;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;

import java.io.File;
import java.util.ArrayList;

import org.jaudiotagger.audio.AudioFileIO;
import org.jaudiotagger.tag.FieldKey;
import org.jaudiotagger.tag.Tag;

/**
 * Every overlay method here assumes onStartCommand has already taken its build path, which sets
 * windowManager and adds the three windows; before that, commands reach fields that are still
 * null, and their try blocks only print the failure.
 */
public class MainService extends Service {
    /**
     * Static, so a new service instance finds swipeView already inflated and setupSwipeView
     * re-adds that view instead of inflating a new one; rootView and backgroundView are replaced
     * on each rebuild.
     */
    public static View swipeView, rootView, backgroundView;
    public static SwipeServiceView swipeContainer;
    /**
     * Seconds left on the pause timer. SET_TIME_PAUSE sets it, timerRunnable lowers it once per
     * second, and -1 means no countdown (set by onDestroy and used as the cancel value).
     */
    public static int timerSeconds;
    /**
     * Assigned only on the build path of onStartCommand and read by every add, update and remove
     * call below.
     */
    public static WindowManager windowManager;
    static WindowManager.LayoutParams rootParams;
    static WindowManager.LayoutParams backgroundParams;
    public static WindowManager.LayoutParams edgeParams;
    View lockScreenContainer;
    LockScreenView lockScreenView;
    BroadcastReceiver receiver;
    public static boolean running;
    /**
     * The touch-down position and time are stored here and compared with the touch-up values in
     * onEdgeTouch to tell a tap from a swipe.
     */
    float touchDownX;
    float touchDownY;
    long touchDownTime;
    float touchUpX;
    float touchUpY;
    long touchUpTime;
    ServiceViewPager viewPager;
    /**
     * Runs on the handler's thread. Because handler.post starts it at once, a start value of 3
     * shows 2 immediately, then 1 a second later, and reaches 0 and pauses after about 2 seconds,
     * one second less than the value given.
     */
    private Runnable timerRunnable = new Runnable() {
        public void run() {
            timerSeconds--;
            // The next tick is posted before the zero check so that removeCallbacks below cancels
            // that pending tick and the countdown stops at zero (at once for a time of zero).
            handler.postDelayed(this, 1000);
            // The dialog's static label is updated only while it exists, so the countdown keeps
            // running with the dialog closed.
            if (SetTimePauseDialog.remainingTimeText != null) {
                SetTimePauseDialog.remainingTimeText.setText(MediaUriHelper.formatTime(getApplicationContext(), timerSeconds));
            }
            try {
                if (timerSeconds <= 0) {
                    // The player is paused only if the playback service exists and is playing at
                    // zero; otherwise the countdown just stops with nothing paused.
                    if (common.isServiceRunning() && common.getService().isPlayingMusic()) {
                        common.getPlaybackController().playPause();
                        Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                    }

                    handler.removeCallbacks(this);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    /**
     * Created in onCreate with no Looper argument, so it posts to the thread that created the
     * service.
     */
    private Handler handler;
    /**
     * Settings store these as percentages, and onEdgeTouch converts them on each touch-down, so a
     * stored 80 becomes 0.8; fadeBackground and fadeToBgOpacity use them as target alphas.
     */
    float floatAlpha, bgOpacity;
    private Resources resources;
    /**
     * The application object, cast in onCreate; it gives access to the playback service, the
     * playback controller and the song database.
     */
    private Common common;
    FrameLayout backgroundFrame;

    /**
     * Matches the action against fixed names, ignoring case, and runs the branch that matches. An
     * unknown action does nothing. Any exception, including one from views that have not been
     * built yet, is printed and swallowed so the service keeps running.
     */
    private void handleIntent(Intent intent) {
        try {
            // Switching sides does three things together: it tells the pager the direction, shows
            // the matching strip of the handle, and moves the existing handle window to the other
            // edge by changing only its gravity.
            if (intent.getAction().equalsIgnoreCase("ACTION_RIGHT")) {
                viewPager.setEdgeDirection(true);
                swipeContainer.leftEdge.setVisibility(View.GONE);
                swipeContainer.rightEdge.setVisibility(View.VISIBLE);
                edgeParams.gravity = Gravity.TOP | Gravity.END;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("ACTION_LEFT")) {
                viewPager.setEdgeDirection(false);
                swipeContainer.leftEdge.setVisibility(View.VISIBLE);
                swipeContainer.rightEdge.setVisibility(View.GONE);
                edgeParams.gravity = Gravity.TOP | Gravity.START;
                windowManager.updateViewLayout(swipeView, edgeParams);
            } else if (intent.getAction().equalsIgnoreCase("UP_DATE_SV_UI")) {
                viewPager.updateRepeatAndShuffle();
            } else if (intent.getAction().equalsIgnoreCase("NOTI_SERVICE")) {
                // This start-command action re-posts the foreground notification, while a
                // broadcast with the same name is handled in ActionReceiver and removes it.
                startForegroundNotification();
            } else if (intent.getAction().equalsIgnoreCase("OPEN_ACTIVITY")) {
                viewPager.animateSlideOut();
            } else if (intent.getAction().equalsIgnoreCase("UI_SWIPE")) {

            } else if (intent.getAction().equalsIgnoreCase("UPDATE_FAVORITE_UI")) {
                boolean is_love = intent.getBooleanExtra("is_love", false);
                viewPager.setFavoriteIcon(is_love);

            } else if (intent.getAction().equalsIgnoreCase("SET_TIME_PAUSE")) {
                // A missing extra counts as 1 second; -1 cancels a running countdown and any other
                // value starts one in its place.
                timerSeconds = intent.getIntExtra("INTENT_SET_TIME", 1);
                handler.removeCallbacks(timerRunnable);
                if (timerSeconds != -1) {
                    handler.post(timerRunnable);
                }
            } else if (intent.getAction().equalsIgnoreCase("UPDATE_LIST_DATA")) {
                viewPager.refreshMainPage();
            } else if (intent.getAction().equalsIgnoreCase("HIDE_LOCK")) {
                // The container is removed but still referenced, so showLockScreen can add the
                // same view back later without inflating it again.
                backgroundView.setVisibility(View.GONE);
                windowManager.removeView(lockScreenContainer);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * fromRight is true for a panel that slides in from the right. The handle is hidden and the
     * panel made visible and refreshed before it is positioned off screen and animated in.
     */
    private void animatePanel(boolean fromRight) {
        // The handle is made invisible rather than removed, so hideAndReset and hideEdgeDelayed
        // can bring it back by changing its visibility.
        swipeView.setVisibility(View.INVISIBLE);
        hideSystemUi();
        ServiceViewPager.edgeView.setVisibility(View.VISIBLE);
        ServiceViewPager.edgeView.refreshVisualizer();
        if (!fromRight)
            slideFromLeft();
        else
            slideFromRight();
        fadeBackground();
    }

    /**
     * Width and height come from stored dp values converted to pixels. x stays 0 because gravity
     * picks the side, and y is the offset from the top. The window is not focusable, so key input
     * still goes to the app underneath, and it is asked to be told of touches outside it. The
     * window type is an application overlay on Android O and later and a phone window before that.
     */
    public static WindowManager.LayoutParams buildEdgeParams(Context context, int x, int y) {
        WindowManager.LayoutParams edgeParams = new WindowManager.LayoutParams();
        edgeParams.height = ImageUtils.dpToPx(context, PreferenceStore.getInt(context, "SET_EDGE_HEIGHT"));
        edgeParams.width = ImageUtils.dpToPx(context, PreferenceStore.getInt(context, "SET_EDGE_WIDTH"));
        edgeParams.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        edgeParams.format = PixelFormat.TRANSLUCENT;
        edgeParams.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
        edgeParams.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        edgeParams.y = y;
        edgeParams.x = x;
        // Any stored direction other than "right" (in any case) puts the handle on the left.
        edgeParams.gravity = PreferenceStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right") ? Gravity.TOP | Gravity.END : Gravity.TOP | Gravity.START;
        return edgeParams;
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("MainService", "onBind");
        // Binding is not supported; the service is only started.
        return null;
    }

    /**
     * Returns true for every event, including after a caught failure, because a touch listener
     * must take ACTION_DOWN to receive the later ACTION_UP of the same gesture.
     */
    private boolean onEdgeTouch(View v, MotionEvent event) {
        try {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    // On touch-down the panel windows are shown at once but with both background
                    // images fully transparent, so that fadeBackground can fade them in if the
                    // gesture turns out to be a swipe.
                    backgroundView.setVisibility(View.VISIBLE);
                    rootView.setVisibility(View.VISIBLE);
                    rootView.setAlpha(1f);
                    ServiceViewPager.backgroundImage.setAlpha(0f);
                    ServiceViewPager.floatBackground.setAlpha(0f);
                    touchDownTime = System.currentTimeMillis();
                    touchDownX = event.getX();
                    touchDownY = event.getY();
                    Log.d("aaa", "t1 " + touchDownTime + "x1 = " + touchDownX + " y1= " + touchDownY);

                    // Read again on each press, so a change in settings applies to the next
                    // opening without a restart.
                    floatAlpha = AppSettings.getInstance().readInt(AppSettings.PrefKey.FLOAT_ALPHA) / 100f;
                    bgOpacity = AppSettings.getInstance().readInt(AppSettings.PrefKey.BG_OPA) / 100f;
                    break;
                case MotionEvent.ACTION_UP:
                    touchUpTime = System.currentTimeMillis();
                    touchUpX = event.getX();
                    touchUpY = event.getY();
                    // quick taps and presses without horizontal movement hide the panel again
                    if ((touchUpTime - touchDownTime) < 100 && Math.abs(touchUpX - touchDownX) < 5) {
                        rootView.setVisibility(View.INVISIBLE);
                        backgroundView.setVisibility(View.INVISIBLE);
                    } else if ((touchUpTime - touchDownTime) > 100 && Math.abs(touchUpX - touchDownX) < 5) {
                        rootView.setVisibility(View.INVISIBLE);
                        backgroundView.setVisibility(View.INVISIBLE);
                    } else {
                        // The slide direction comes from the stored edge side, not from which way
                        // the finger moved.
                        if (PreferenceStore.getString(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right"))
                            animatePanel(true);
                        else
                            animatePanel(false);
                        break;
                    }
                    break;
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return true;
    }

    /**
     * getRealSize includes the status and navigation bars, so x is the full physical width in the
     * current orientation; the slide animations use it to place the panel just off screen.
     */
    public static Point getScreenSize(Context context) {
        Display display = ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point point = new Point();
        display.getRealSize(point);
        return point;
    }

    /**
     * Called after a configuration change. If the edge handle is visible, only the root and
     * background windows are rebuilt. Otherwise the handle is removed and re-added too and left
     * visible with the panel hidden. Any failure falls back to restartService. A service started
     * only for a command has no panel, and nothing is rebuilt.
     */
    private void refreshViews() {
        if (viewPager == null) return;
        try {
            if (swipeView.getVisibility() == View.VISIBLE) {
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(backgroundView);
                addRootView();
            } else {
                windowManager.removeViewImmediate(rootView);
                windowManager.removeViewImmediate(swipeView);
                windowManager.removeViewImmediate(backgroundView);
                setupSwipeView();
                swipeView.setVisibility(View.VISIBLE);
                addRootView();
                rootView.setVisibility(View.INVISIBLE);
            }
            // The background window is removed in both branches above and is added back here,
            // after the root window.
            addBackgroundView();
        } catch (Exception e) {
            e.printStackTrace();
            // A failed rebuild leaves the windows in an unknown state, so the service falls back
            // to restartService, which acts only on Android O and later when the notification
            // setting is "false".
            restartService();
        }
        // The wallpaper is blurred only when the stored "welvirel_prover" value is not "true";
        // fadeBackground makes the same check.
        if (!PreferenceStore.getString(getApplicationContext(), "welvirel_prover").equalsIgnoreCase("true")) {
            new WallpaperBlurTask().execute();
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        //Different screen size or different orientation
        refreshViews();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("MainService", "onCreate");

        // Registered here and unregistered in onDestroy (and in restartService). ActionReceiver
        // ignores every broadcast until a panel exists, so broadcasts that arrive before the build
        // path has run have no effect.
        receiver = new ActionReceiver();
        common = (Common) getApplicationContext();
        handler = new Handler();
        IntentFilter intentFilter = new IntentFilter();
        // The receiver mostly tells broadcasts apart by their extras, so this filter only decides
        // which broadcasts reach it at all.
        intentFilter.addAction("com.welvirel.tl.audioplayer.edgemusic.action.UPDATE_NOW_PLAYING_UI");
        intentFilter.addAction("CUSTOM_ACTION_CHANGE_THEME");
        intentFilter.addAction("CUSTOM_ACTION_CHANGE_OPACITY");
        intentFilter.addAction("NOTI_SERVICE");
        // The screen-off broadcast is delivered only to receivers registered at runtime, which is
        // why this filter is registered here.
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF);

        registerReceiver(receiver, intentFilter);
    }


    @Override
    public void onDestroy() {
        Log.d("MainService", "onDestroy");
        // The pending tick is cancelled before the windows go away. The value -1 means no
        // countdown is active, the same value SET_TIME_PAUSE uses to cancel.
        handler.removeCallbacks(timerRunnable);
        timerSeconds = -1;
        // One try covers the three removals and the notification, so the first failure skips the
        // rest of the block; unregistering has its own try so that it still runs.
        try {
            windowManager.removeViewImmediate(swipeView);
            windowManager.removeViewImmediate(rootView);
            windowManager.removeViewImmediate(backgroundView);
            stopForegroundNotification();
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            unregisterReceiver(receiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.d("MainService", "onStartCommand");
        try {
            // An intent with an action is a one-off command and does not ask to be restarted. A
            // null intent, which the system passes when it restarts a sticky service, or an intent
            // with no action takes the build path.
            if (intent != null && intent.getAction() != null) {
                handleIntent(intent);
                return START_NOT_STICKY;
            } else {
                // The foreground notification is posted before any overlay window is added.
                startForegroundNotification();
                windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                setupSwipeView();
                addRootView();
                addBackgroundView();
                // Both flags are stored as the strings "true" and "false"; restartService later
                // compares NOTI_SERVICE with "false". The broadcast lets an open settings screen
                // refresh its switches.
                PreferenceStore.putString(getApplicationContext(), "SERVICE_ON", "true");
                PreferenceStore.putString(getApplicationContext(), "NOTI_SERVICE", "true");
                Intent intent1 = new Intent("ACTION_UPDATE_SETTING_UI");
                getApplicationContext().sendBroadcast(intent1);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The build path returns START_STICKY, so after the process is killed the system restarts
        // the service with a null intent, and that takes the build path again.
        return START_STICKY;
    }

    @SuppressLint("StaticFieldLeak")
    private void updateNowPlaying() {
        new AsyncTask<Void, Void, Void>() {
            boolean playing, favorite;
            int position;
            String title = "";
            String artist = "";
            String uri;
            ArrayList<Song> songs;

            @Override
            protected Void doInBackground(Void... voids) {
                // Counts as playing only when the playback service exists and its player reports
                // that it is playing.
                if (common.isServiceRunning() && common.getService().getMediaPlayer().isPlaying()) {
                    playing = true;
                } else {
                    playing = false;
                }

                // With no playback service, the song list comes from the database and the position
                // from the stored setting, defaulting to 0.
                if (common.isServiceRunning()) {
                    songs = common.getService().getSongList();
                    position = common.getService().getCurrentSongIndex();
                } else {

                    songs = common.getDatabase().getSongs();
                    position = AppSettings.getInstance().getInt(AppSettings.PrefKey.CURRENT_SONG_POSITION, 0);
                }

                // Tags are read from the audio file itself. An empty title falls back to the
                // service's current song. Because one try covers the whole block, an out-of-range
                // position, an unreadable file or a missing service keeps the values gathered so
                // far: an empty title and artist, a null uri and favorite false.
                try {
                    uri = MediaUriHelper.getAlbumArtUri(songs.get(position).albumId).toString();
                    Tag tag = AudioFileIO.read(new File(songs.get(position).path)).getTagOrCreateAndSetDefault();
                    title = tag.getFirst(FieldKey.TITLE);
                    artist = tag.getFirst(FieldKey.ARTIST);
                    if (title.equalsIgnoreCase("")) {
                        title = common.getService().getCurrentSong().title;
                        artist = common.getService().getCurrentSong().artist;
                    }
                    favorite = common.getDatabase().isFavorite(common.getService().getCurrentSong().id);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                super.onPostExecute(aVoid);
                try {
                    // The label is built as "title - artist", for example "Song - Band"; when
                    // nothing could be read it becomes " - ".
                    viewPager.updateState(playing, title + " - " + artist, favorite);
                    viewPager.setSongImage(uri);
                    // lockScreenView stays null until showLockScreen has inflated it; until then
                    // this call throws and is caught after the panel has already been updated.
                    lockScreenView.updateSongInfo(uri, playing, title, artist, favorite);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.execute();
    }

    /**
     * A fixed id, so each call to startForeground replaces the same notification instead of adding
     * another.
     */
    int notificationId = 1337;

    NotificationChannel channel;
    NotificationManager notificationManager;

    /**
     * Tapping the notification opens MainActivity. The stop button in the expanded layout sends
     * the "stop_service" action to NotificationIntentService.
     */
    private void startForegroundNotification() {
        Intent intent1 = new Intent(this, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent1, 0);

        RemoteViews remoteExpanded = new RemoteViews(getPackageName(), R.layout.notification_expain);
        RemoteViews remote = new RemoteViews(getPackageName(), R.layout.notification);
        Intent notiIntent = new Intent(this, NotificationIntentService.class);
        notiIntent.setAction("stop_service");
        PendingIntent btnPending = PendingIntent.getService(this, 0, notiIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteExpanded.setOnClickPendingIntent(R.id.stop_button, btnPending);
        Notification notification;
        // From Android O a notification must name a channel. The channel is created on every call;
        // creating a channel that already exists only updates its name and description.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notification = new NotificationCompat.Builder(getApplicationContext(), "notify-channel").setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCustomContentView(remote)
                    .setCustomBigContentView(remoteExpanded)
                    .setContentIntent(pendingIntent)
                    .build();
            channel = new NotificationChannel("notify-channel", "test-channel", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setDescription("ahihi");
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            notificationManager.createNotificationChannel(channel);
            startForeground(notificationId, notification);
        } else {
            notification = new NotificationCompat.Builder(getApplicationContext())
                    .setSmallIcon(R.drawable.noti_icon)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Doing some work...")
                    .setPriority(Notification.PRIORITY_MIN)
                    .setCustomContentView(remote)
                    .setCustomBigContentView(remoteExpanded)
                    .setContentIntent(pendingIntent)
                    .build();
            startForeground(notificationId, notification);
        }
    }

    /**
     * Acts only on Android O and later when the stored NOTI_SERVICE value is "false". It tears
     * down the windows and the receiver, then sets an alarm to start the service again.
     */
    private void restartService() {
        try {
            Log.d("MainService", "restartService");
            running = false;
            if (PreferenceStore.getString(getApplicationContext(), "NOTI_SERVICE").equalsIgnoreCase("false")) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        windowManager.removeViewImmediate(rootView);
                        windowManager.removeViewImmediate(swipeView);
                        windowManager.removeViewImmediate(backgroundView);
                        unregisterReceiver(receiver);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Intent restartService = new Intent(getApplicationContext(), MainService.class);
                    PendingIntent restartServicePI = PendingIntent.getService(
                            getApplicationContext(), 1, restartService, PendingIntent.FLAG_ONE_SHOT);

                    AlarmManager alarmService = (AlarmManager) getSystemService(ALARM_SERVICE);
                    // ELAPSED_REALTIME counts time since boot and does not wake the device. If
                    // elapsedRealtime is 50,000 ms, the start fires at 52,000 ms or later.
                    alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 2000, restartServicePI);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Blurs the wallpaper off the main thread and places the result in the panel's background
     * image. Both fields below are passed unchanged to BitmapBlur.blur.
     */
    class WallpaperBlurTask extends AsyncTask<Void, Void, Drawable> {
        private int blurRadius = 3;
        private float blurScale = 0.02f;

        /**
         * Performs a blur of the current wallpaper image in the background.
         */
        @Override
        protected Drawable doInBackground(Void... params) {
            return loadBlurredWallpaper();
        }

        @Override
        protected void onPostExecute(Drawable blurredWallpaper) {
            super.onPostExecute(blurredWallpaper);
            // The panel may have been torn down or rebuilt while the blur ran, so the result is
            // applied only if the image view and a pager still exist.
            if (blurredWallpaper != null && ServiceViewPager.backgroundImage != null && viewPager != null) {
                ServiceViewPager.backgroundImage.setImageDrawable(blurredWallpaper);
            }
        }

        /**
         * Blurs an image of the current wallpaper.
         *
         * @return Blurred wallpaper, the unblurred wallpaper if it can't be blurred, or null
         */
        private Drawable loadBlurredWallpaper() {
            try {
                Drawable currentWallpaper = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                if (currentWallpaper == null) {
                    return currentWallpaper;
                }

                // The cast assumes the wallpaper is a BitmapDrawable. Any other drawable type
                // throws ClassCastException, which the catch below turns into null, and
                // onPostExecute then skips the update.
                Bitmap drawableWallpaper = ((BitmapDrawable) currentWallpaper).getBitmap();
                if (drawableWallpaper == null) {
                    return currentWallpaper;
                }

                Bitmap blurredWallpaper = BitmapBlur.blur(drawableWallpaper, blurScale, blurRadius);

                return blurredWallpaper != null ? new BitmapDrawable(resources, blurredWallpaper) : currentWallpaper;
            } catch (Throwable e) {
                return null;
            }
        }
    }

    /**
     * Inflates the lock screen once and keeps it. Later calls re-add the same container and reset
     * and refresh it; the first call only adds the view, without the reset and refresh.
     */
    private void showLockScreen() {
        if (lockScreenContainer != null) {
            windowManager.addView(lockScreenContainer, buildLockScreenParams());
            lockScreenView.resetState();
            lockScreenView.refreshNowPlaying();

        } else {
            LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
            lockScreenContainer = inflater.inflate(R.layout.service_lockscreen, null);
            lockScreenView = lockScreenContainer.findViewById(R.id.lock_view);
            windowManager.addView(lockScreenContainer, buildLockScreenParams());
        }

    }

    @SuppressLint("ClickableViewAccessibility")
    private void setupSwipeView() {
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        int edgePos = PreferenceStore.getInt(getApplicationContext(), "SET_EDGE_POS");
        // x is 0 because the gravity set in buildEdgeParams picks the side; y is the stored
        // vertical position.
        edgeParams = buildEdgeParams(getApplicationContext(), 0, edgePos);

        // add swipe view to windowmanager
        if (swipeView != null) {
            try {
                // Adding a view that is still attached throws; the exception is printed and setup
                // continues, so the existing window keeps its old params.
                windowManager.addView(swipeView, edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
            swipeView.setVisibility(View.VISIBLE);
            // Undoes any slide or fade left over from an earlier hide, so the handle is fully
            // visible in place.
            swipeView.animate().translationX(0).alpha(1f).setDuration(30);

            if (PreferenceStore.getString(getApplicationContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                swipeContainer.rightEdge.setVisibility(View.VISIBLE);
                swipeContainer.leftEdge.setVisibility(View.GONE);
            } else {
                swipeContainer.rightEdge.setVisibility(View.GONE);
                swipeContainer.leftEdge.setVisibility(View.VISIBLE);
            }
        } else {
            // Only the first inflation attaches the touch listener; a reused swipeView keeps the
            // listener it already has.
            swipeView = inflater.inflate(R.layout.swipe_service, null);
            swipeContainer = swipeView.findViewById(R.id.swipe_container);
            setSwipeTouchListener();
            windowManager.addView(swipeView, edgeParams);
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    private void setSwipeTouchListener() {

        swipeContainer.setOnTouchListener((v, event) -> onEdgeTouch(v, event));
    }

    /**
     * setX sets translationX to x minus the view's left. With left 0 on a 1080 px screen, the
     * panel starts 1080 px to the right and slides to 0 in 400 ms.
     */
    private void slideFromRight() {
        ServiceViewPager.edgeView.setX(getScreenSize(getApplicationContext()).x);
        ServiceViewPager.edgeView.animate()
                .translationX(0)
                .setDuration(400)
                .setInterpolator(new DecelerateInterpolator());
    }

    /**
     * With left 0, a 1080 px screen and a 400 px wide panel, the panel starts at -1080 and
     * decelerates to -680, a move equal to its own width.
     */
    private void slideFromLeft() {
        ServiceViewPager.edgeView.setX(-getScreenSize(getApplicationContext()).x);
        ServiceViewPager.edgeView.animate()
                .translationX(-getScreenSize(getApplicationContext()).x + ServiceViewPager.edgeView.getWidth())
                .setInterpolator(new DecelerateInterpolator())
                .setDuration(400);
    }

    private void addBackgroundView() {
        // Back and Home key events that reach this frame start the delayed hide. Returning false
        // leaves the events unconsumed.
        backgroundFrame = new FrameLayout(getApplicationContext()) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK || event.getKeyCode() == KeyEvent.KEYCODE_HOME)
                    hideEdgeDelayed(getApplicationContext());
                return false;
            }
        };
        backgroundFrame.setFocusableInTouchMode(true);

        backgroundParams = buildFullScreenParams();
        // inflate with a root attaches the layout to that root and returns the root, so
        // backgroundView is backgroundFrame itself and the overridden dispatchKeyEvent applies to
        // it.
        backgroundView = ((LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.service_back_ground,backgroundFrame);
        backgroundView.setVisibility(View.INVISIBLE);
        backgroundView.setFitsSystemWindows(true);

        windowManager.addView(backgroundView, backgroundParams);
    }

    /**
     * In one mode the fade targets come from the stored percentages read on touch-down; in the
     * other mode fixed alphas of 0.3 and 0.9 are used. In both, the background image starts fading
     * 300 ms after the float background.
     */
    private void fadeBackground() {
        if (PreferenceStore.getString(getApplicationContext(), "welvirel_prover").equalsIgnoreCase("true")) {
            ServiceViewPager.floatBackground.animate().alpha(floatAlpha).setDuration(800);
            new Handler().postDelayed(this::fadeToBgOpacity, 300);
        } else {
            ServiceViewPager.floatBackground.animate().alpha(0.3f).setDuration(800);
            new Handler().postDelayed(MainService::fadeToDefaultAlpha, 300);
        }
    }

    /**
     * An attached rootView is kept together with its pager. A detached one, such as one removed by
     * refreshViews, is dropped and a new root and pager are inflated.
     */
    private void addRootView() {
        if (rootView != null) {
            if (rootView.isAttachedToWindow())
                return;
            else
                rootView = null;
        }

        rootParams = buildRootParams();
        rootView = ((LayoutInflater) getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE))
                .inflate(R.layout.service_root, null);
        // The only place viewPager is assigned, so every null check on viewPager in this class
        // depends on addRootView having run.
        viewPager = rootView.findViewById(R.id.sv_viewpager);
        rootView.setFitsSystemWindows(true);
        rootView.setVisibility(View.INVISIBLE);

        windowManager.addView(rootView, rootParams);
    }

    /**
     * The background layer does not take touches, so they pass to the windows below it. Its system
     * UI flags ask for the status and navigation bars to be hidden. The window type is
     * TYPE_SYSTEM_ERROR before Android O and an application overlay from O onward.
     */
    private WindowManager.LayoutParams buildFullScreenParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        params.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
            params.systemUiVisibility |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        return params;
    }

    /**
     * Unlike the background, the root window takes touches. FLAG_NOT_TOUCH_MODAL sends touches
     * outside its area to the windows behind it, and FLAG_WATCH_OUTSIDE_TOUCH still reports them
     * to this window.
     */
    private WindowManager.LayoutParams buildRootParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        params.flags = WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS;
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        }
        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    private WindowManager.LayoutParams buildLockScreenParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE;
        // New LayoutParams start with no flags, so these OR operations build the full flag set
        // from zero.
        params.flags |= WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        params.flags |= WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
        params.flags |= WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM;


        params.format = PixelFormat.TRANSLUCENT;
        params.gravity = Gravity.BOTTOM;
        params.x = 0;
        params.y = 0;
        return params;
    }

    /**
     * Static so that fadeBackground can post it as the method reference
     * MainService::fadeToDefaultAlpha.
     */
    private static void fadeToDefaultAlpha() {
        ServiceViewPager.backgroundImage.animate().alpha(0.9f).setDuration(800);
    }

    private void fadeToBgOpacity() {
        ServiceViewPager.backgroundImage.animate().alpha(bgOpacity).setDuration(800);
    }

    public void stopForegroundNotification() {
        stopForeground(true);
    }

    /**
     * The checks run in order: the play/pause extra is tested before any action, so a broadcast
     * that carries it is handled only as a play-state update. The screen-off check that follows is
     * compared by exact action, while the theme check uses equals and the NOTI_SERVICE and opacity
     * checks ignore case.
     */
    class ActionReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if (viewPager != null) {
                    final String action = intent.getAction();
                    //update ui khi play or pause
                    if (intent.hasExtra("com.welvirel.tl.audioplayer.edgemusic.action.PLAY_PAUSE")) {
                        if (common.isServiceRunning()) {
                            if (common.getService().getMediaPlayer().isPlaying()) {
                                viewPager.updatePlayState(true, null);
                            } else {
                                viewPager.updatePlayState(false, null);
                            }
                        }
                    } else if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                        // The panel is hidden at once, with no fade, so it is not left open when
                        // the screen comes back on.
                        hideAndReset(getApplicationContext());
                        if (AppSettings.getInstance().getBoolean(AppSettings.PrefKey.SHOW_ON_LOCK, false)) {
                            backgroundView.setVisibility(View.VISIBLE);
                            showLockScreen();
                        }
                        if (!PreferenceStore.getString(getApplicationContext(), "welvirel_prover").equalsIgnoreCase("true")) {
                            new WallpaperBlurTask().execute();
                        }
                    } else if (intent.hasExtra("JUST_UPDATE_UI") || intent.hasExtra("UP_DATE_NOWACTIVITY_UI")) {
                        updateNowPlaying();
                    } else if (intent.getAction().equals("CUSTOM_ACTION_CHANGE_THEME")) {
                        viewPager.setEdgeTheme(intent.getStringExtra("new_theme"));
                    } else if ("NOTI_SERVICE".equalsIgnoreCase(action)) {
                        stopForegroundNotification();
                    } else if ("CUSTOM_ACTION_CHANGE_OPACITY".equalsIgnoreCase(action)) {
                        // Opacity defaults to 90 when the extra is missing.
                        viewPager.setEdgeOpacity(intent.getIntExtra("new_opa", 90));
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Does nothing unless the panel is showing. Otherwise it hides the panel at once, shows the
     * handle again, returns the pager to its first page, and moves the panel off screen toward its
     * edge so the next slide-in starts from there.
     */
    public void hideAndReset(Context context) {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.setVisibility(View.INVISIBLE);
            backgroundView.setVisibility(View.GONE);
            ServiceViewPager.backgroundImage.setAlpha(0f);
            ServiceViewPager.viewPager.setCurrentItem(0);
            swipeView.setVisibility(View.VISIBLE);
            swipeView.animate().translationX(0).alpha(1f).setDuration(30);
            if (PreferenceStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right"))
                ServiceViewPager.edgeView.animate().translationX(getScreenSize(context).x);
            else {
                ServiceViewPager.edgeView.animate().translationX(-getScreenSize(context).x);
            }
        }
    }

    /**
     * Applies the flags to rootView. From KitKat the sticky immersive flag is used; older versions
     * get the hide-navigation flags instead.
     */
    public void hideSystemUi() {
        // Hides the status bar and the navigation bar
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        } else {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LOW_PROFILE);
        }
    }

    /**
     * Fades the panel out over 500 ms, then resets it at 510 ms, after the fade has finished. The
     * method is synchronized on the service, but the posted runnable runs later on the handler's
     * thread, outside the lock.
     */
    synchronized void hideEdgeDelayed(Context context) {
        if (rootView.getVisibility() == View.VISIBLE) {
            rootView.animate().alpha(0f).setDuration(500);
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The alpha is set to 0 first so that the handle fades in from fully
                    // transparent over 400 ms.
                    swipeView.setAlpha(0f);
                    swipeView.setVisibility(View.VISIBLE);
                    swipeView.animate().translationX(0).alpha(1f).setDuration(400);
                    rootView.setVisibility(View.INVISIBLE);
                    // Alpha is set back to 1 after the fade, so that the next touch-down shows the
                    // panel at full opacity.
                    rootView.setAlpha(1f);
                    backgroundView.setVisibility(View.GONE);
                    ServiceViewPager.backgroundImage.setAlpha(0f);
                    ServiceViewPager.viewPager.setCurrentItem(0);

                    if (PreferenceStore.getString(context, "SET_EDGE_DIRECTION").equalsIgnoreCase("right"))
                        ServiceViewPager.edgeView.animate().translationX(getScreenSize(context).x);
                    else {
                        ServiceViewPager.edgeView.animate().translationX(-getScreenSize(context).x);
                    }

                }
            }, 510);

        }
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        restartService();
        super.onTaskRemoved(rootIntent);
    }
}
