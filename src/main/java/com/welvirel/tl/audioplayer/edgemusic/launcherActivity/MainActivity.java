/*
 * Runs the music player's main screen: a toolbar over a tabbed ViewPager of library pages, plus a
 * side drawer whose items open other screens or show dialogs for the sleep timer, feedback,
 * rating, lock-screen and fade settings. onCreate builds the pager from stored tab titles and
 * wires up the drawer, whose slide shrinks and shifts the page. onPrepareOptionsMenu inflates one
 * menu per current tab, and onOptionsItemSelected stores sort choices in AppSettings and refreshes
 * the matching page. Back presses go first to fragments added through showFragment and
 * pushFragment, then to the folder page, then to the drawer and a rating prompt. onResume picks
 * the background from stored preferences or from a blurred copy of the system wallpaper, and a
 * Handler runnable mirrors the service's sleep countdown inside an open dialog.
 */
package com.welvirel.tl.audioplayer.edgemusic.launcherActivity;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.design.internal.NavigationMenuView;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.NavigationView;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel.CustomDialogView;
import com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel.RatingDialog;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.activities.ActivityFragment;
import com.welvirel.tl.audioplayer.edgemusic.callback.MainUiCallbacks;
import com.welvirel.tl.audioplayer.edgemusic.detail.BackHandlingFragment;
import com.welvirel.tl.audioplayer.edgemusic.directory.FileBrowserFragment;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.BillingManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.monetization.ads.AdManager;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.BitmapBlur;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.skin.SkinActivity;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.visuaeffect.VisualizerEffect;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.equalizer.EqualizerActivity;
import com.welvirel.tl.audioplayer.edgemusic.playList.PlaylistFragment;
import com.welvirel.tl.audioplayer.edgemusic.search.SearchActivity;
import com.welvirel.tl.audioplayer.edgemusic.setting.SettingsAppearanceFragment;
import com.welvirel.tl.audioplayer.edgemusic.setting.ScanMusicLibrary;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.activities.RecordActivity;
import com.welvirel.tl.audioplayer.edgemusic.songCutter.activities.RingdroidSelectActivity;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.DataStore;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;

import java.util.ArrayList;
import java.util.Objects;

/**
 * Acts both as the drawer's item listener and as the MainUiCallbacks target. Most view fields
 * below are filled in onCreate, so the handlers that read them depend on onCreate having run
 * first.
 */
public class MainActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener, MainUiCallbacks {
    /**
     * Created together with the activity. Drawer and menu items open screens through
     * showInterstitialThen, and onResume attaches it and binds the banner each time the screen
     * comes back.
     */
    public AdManager adManager = new AdManager();
    final int requestCode = 3846;
    /**
     * Built once in onCreate from loadTitles. The back handler and the sort actions look up page
     * fragments in it by pager index.
     */
    public MainPagerAdapter pagerAdapter;
    /**
     * Holds only the user-guide dialog, so that the guide's OK button can dismiss it. The other
     * dialogs are built and shown without being kept.
     */
    android.support.v7.app.AlertDialog dialog;
    /**
     * Overlay drawn above the background image. onResume sets its alpha from a stored percentage,
     * or to 0.5 when setting up the background throws.
     */
    View floatBackground;
    DrawerLayout drawerLayout;
    /**
     * Container that receives pushed fragments; the drawer listener also scales and translates it
     * while the drawer slides.
     */
    RelativeLayout mainParent;
    public ViewPager pager;
    private Context context;
    /**
     * Set by showFragment and added to the screen by pushFragment. showFragment must run first, or
     * pushFragment adds whatever fragment was recorded before.
     */
    private Fragment currentFragment;
    private Resources resources;
    private Toolbar toolbar;
    private TabLayout tabLayout;
    /**
     * The menu last passed to onPrepareOptionsMenu, kept so the toolbar click handler can rebuild
     * it.
     */
    private Menu menu;
    private AppBarLayout appBarLayout;
    private Common app;
    /**
     * Created in onCreate on the main thread; it runs timerTask once a second, and onDestroy
     * removes any pending run.
     */
    private Handler handler;
    /**
     * Fragments placed over the pager by pushFragment, oldest first. onBackPressed handles and
     * removes the last one, so the newest overlay gets a back press before anything else does.
     */
    private ArrayList<Fragment> fragmentStack;
    private ImageView bgImage;
    /**
     * Seconds left on the local countdown. startSleepTimer seeds it from the seek bar, and
     * showSleepTimerDialog seeds it from MainService.timerSeconds.
     */
    private int remainingSeconds;
    /**
     * Text view of the running-timer dialog. It stays null until that dialog has been shown, which
     * is why timerTask checks it before writing.
     */
    private TextView timerText;
    /**
     * Counts the sleep timer down by one step per run and repaints the open dialog. When it
     * reaches zero it pauses playback if something is playing, shows a toast and stops
     * rescheduling itself.
     */
    private Runnable timerTask = new Runnable() {
        @Override
        public void run() {
            // Decremented before display, so the first run after handler.post already shows one
            // second less than the seed: a seed of 900 first shows 899.
            remainingSeconds--;
            if (timerText != null) {
                timerText.setText(MediaUriHelper.formatTime(getApplicationContext(), remainingSeconds));
            }
            // The next tick is queued before the zero check, so the removeCallbacks below also
            // cancels that queued run and the countdown stops once it hits zero (at once for a
            // time of zero).
            handler.postDelayed(this, 1000);
            if (remainingSeconds <= 0) {
                // Playback is paused only when something is playing, but the toast appears either
                // way.
                if (app.isPlaying())
                    app.getPlayer().pause();
                Toast.makeText(getApplicationContext(), R.string.paused_by_timer, Toast.LENGTH_SHORT).show();
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Negative button of the set-timer dialog: closes the dialog without starting a countdown.
     */
    private static void dismissDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Rebuilds the options menu for the current tab through onPrepareOptionsMenu and turns off the
     * up and home display options in the action bar.
     */
    private void onToolbarNavClick(View v) {
        onPrepareOptionsMenu(menu);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        getSupportActionBar().setDisplayShowHomeEnabled(false);
    }

    /**
     * Reads the typed text from the feedback view and hands it to sendEmail. The recipient
     * resource is split on ';', so one string can hold several addresses. Any failure is only
     * printed, and the dialog is dismissed in both cases.
     */
    private void sendFeedbackMail(View customView, DialogInterface dialog, int whichButton) {
        try {

            EditText feedback_et = customView.findViewById(R.id.feedback_content);
            String message = feedback_et.getText().toString();
            sendEmail(getString(R.string.feedback_mail).split(";"), getString(R.string.feedback_subject), getString(R.string.feedback_title), message);
        } catch (Exception e) {
            e.printStackTrace();
        }
        dialog.dismiss();
    }


    /**
     * OK button of the set-timer dialog; it reads the seek bar that showSleepTimerDialog set up.
     */
    private void startSleepTimer(SeekBar seekbar_set_sleep_time, DialogInterface dialog, int whichButton) {
        // The seek bar is read as minutes; 15 gives 900 seconds. The same value goes to the local
        // countdown and to the service. A countdown still running here (one stopped from the
        // panel) is removed first, so only one runnable counts.
        int times = seekbar_set_sleep_time.getProgress() * 60;
        remainingSeconds = times;
        handler.removeCallbacks(timerTask);
        handler.post(timerTask);
        // The service gets the same seconds under the action SET_TIME_PAUSE. cancelSleepTimer uses
        // the same action with -1 to switch the timer off.
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", times);
        startService(intent);
        dialog.dismiss();
    }

    /**
     * Writes the switch state straight into FADE_VOLUME_EFFECT. showFadeVolumeDialog presets the
     * same switch from that key, so the dialog opens showing the stored value.
     */
    private static void setFadeVolumeEffect(Switch button_fade_volume, DialogInterface dialog, int whichButton) {
        if (button_fade_volume.isChecked()) {
            AppSettings.getInstance().setValue(AppSettings.PrefKey.FADE_VOLUME_EFFECT, true);
        } else
            AppSettings.getInstance().setValue(AppSettings.PrefKey.FADE_VOLUME_EFFECT, false);
        dialog.dismiss();
    }

    /**
     * Compares the stored startup-screen name with each tab title, ignoring case, and moves the
     * pager to the first match. When nothing is stored the default "EDGE" is used. With no match
     * the pager stays on its current page; with titles such as Edge, Songs, Albums and a stored
     * "albums", page 2 is chosen.
     */
    private void selectStartupScreen(String[] titles) {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(Common.getAppContext());
        String titleStart = sharedPrefs.getString("preference_key_startup_screen", "EDGE");
        for (int i = 0; i < titles.length; i++) {
            if (titles[i].equalsIgnoreCase(titleStart)) {
                pager.setCurrentItem(i);
                break;
            }
        }

    }

    /**
     * Negative button of the running-timer dialog: only closes the dialog, so the local countdown
     * and the service timer keep running.
     */
    private static void cancelDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }


    /**
     * OK button of the lock-screen dialog. An unchecked switch writes false without any check; a
     * checked one goes through the service test below.
     */
    private void setShowOnLockScreen(Switch button_show_lock, DialogInterface dialog, int whichButton) {
        if (button_show_lock.isChecked()) {
            // Show-on-lock is enabled only while the stored SERVICE_ON flag is "true". Otherwise
            // the setting is forced off and a long toast explains what is needed.
            if (PreferenceStore.getString(MainActivity.this, "SERVICE_ON")
                    .equalsIgnoreCase("true")) {
                AppSettings.getInstance().setValue(AppSettings.PrefKey.SHOW_ON_LOCK, true);
            } else {
                AppSettings.getInstance().setValue(AppSettings.PrefKey.SHOW_ON_LOCK, false);
                Toast.makeText(MainActivity.this, this.getResources().getString(R.string.lock_need_guide), Toast.LENGTH_LONG).show();
            }
        } else
            AppSettings.getInstance().setValue(AppSettings.PrefKey.SHOW_ON_LOCK, false);
        dialog.dismiss();
    }

    /**
     * Stops the local countdown and sends -1 in INTENT_SET_TIME to the service. It does not
     * dismiss the dialog itself and leaves that to the alert dialog's own handling of the button
     * click.
     */
    private void cancelSleepTimer(DialogInterface dialog, int whichButton) {
        handler.removeCallbacks(timerTask);
        remainingSeconds = 0;
        Intent intent = new Intent(this, MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", -1);
        startService(intent);
    }

    private static void closeDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }

    /**
     * Creates and connects a new BillingManager, then checks whether the pro product is unlocked.
     * If it is, only a toast is shown; otherwise the store listing for that product opens. The
     * dialog closes in both cases.
     */
    private void purchaseProVersion(DialogInterface dialog, int whichButton) {
        BillingManager billing_manager = new BillingManager(this);
        billing_manager.setStartSetup(this);
        billing_manager.connectService();
        if (billing_manager.isProUnlocked("welvirel_prover")) {
            Toast.makeText(this, "Pro version", Toast.LENGTH_LONG).show();
        } else {
            billing_manager.openStoreListing("welvirel_prover");
        }
        dialog.dismiss();
    }

    /**
     * OK on the notice dialog clears SORRY_USER, so showSorryDialog skips the notice on later
     * launches.
     */
    private static void disableSorryDialog(DialogInterface dialog, int whichButton) {
        AppSettings.getInstance().setValue(AppSettings.PrefKey.SORRY_USER, false);
        dialog.dismiss();
    }

    /**
     * Cancel button of the feedback dialog: closes it and sends nothing.
     */
    private static void ignoreDialog(DialogInterface dialog, int whichButton) {
        dialog.dismiss();
    }


    /**
     * Reads the tab titles as a JSON string array stored under TITLES2. When nothing is stored, it
     * builds the seven default titles from resources, saves them through DataStore and returns
     * them, so later launches take the JSON path.
     */
    private String[] loadTitles() {
        String strTitles = AppSettings.getInstance().getValue(AppSettings.PrefKey.TITLES2);
        if (strTitles == null) {
            String[] temp = {getResources().getString(R.string.title_edge1),
                    getResources().getString(R.string.title_song1),
                    getResources().getString(R.string.title_alb1),
                    getResources().getString(R.string.title_artist1),
                    getResources().getString(R.string.title_playlist1),
                    getResources().getString(R.string.title_genres1),
                    getResources().getString(R.string.title_folder1)
            };
            DataStore.saveTitles(temp);
            return temp;
        }
        // The stored order sets the page order, because the pager adapter and selectStartupScreen
        // both index by it.
        Gson gson = new Gson();
        return gson.fromJson(strTitles, String[].class);
    }

    /**
     * Sends the user to the launcher home screen instead of finishing the activity. It is used
     * when back is pressed on the folder page at the root path.
     */
    private void goHome() {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        startActivity(intent);
    }

    /**
     * Shows the notice only when the stored pro flag is not "true" and SORRY_USER is still true,
     * which is its default. The notice's OK button sets the flag to false.
     */
    private void showSorryDialog() {
        if (!PreferenceStore.getString(MainActivity.this, "welvirel_prover")
                .equalsIgnoreCase("true")) {
            if (AppSettings.getInstance().getValue(AppSettings.PrefKey.SORRY_USER, true)) {
                View customView = View.inflate(MainActivity.this, R.layout.sorry_dialog, null);
                android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
                builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> disableSorryDialog(dialog, whichButton));
                builder.setView(customView);
                builder.create();
                builder.show();
            }
        }
    }

    /**
     * Shows the guide while FIST_USER_GUIDE is true, which is its default. The dialog is kept in
     * the dialog field so the OK listener can dismiss it and then clear the flag.
     */
    private void showUserGuide() {
        if (AppSettings.getInstance().getValue(AppSettings.PrefKey.FIST_USER_GUIDE, true)) {
            View guideView = View.inflate(MainActivity.this, R.layout.user_guide_dialog, null);
            Button bt_ok = guideView.findViewById(R.id.ok_guide);
            bt_ok.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.FIST_USER_GUIDE, false);
                }
            });
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
            builder.setView(guideView);
            dialog = builder.create();
            // A transparent window background lets only the custom guide layout show as the
            // dialog's visible shape.
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawableResource(android.R.color.transparent);
            dialog.show();
        }
    }

    /**
     * Reuses the notice layout. The negative button, labelled remove ads, starts the purchase
     * flow; the positive button only closes the dialog.
     */
    private void showRemoveAdsDialog() {
        View customView = View.inflate(MainActivity.this, R.layout.sorry_dialog, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builder.setNegativeButton(getResources().getString(R.string.remove_ads), (dialog, whichButton) -> purchaseProVersion(dialog, whichButton));
        builder.setPositiveButton(android.R.string.cancel, (dialog, whichButton) -> closeDialog(dialog, whichButton));
        builder.setView(customView);
        builder.create();
        builder.show();

    }


    /**
     * Presets the switch from SHOW_ON_LOCK, default false, so the dialog shows the stored value.
     * The switch is read again when OK is pressed.
     */
    private void showLockScreenDialog() {
        View customView = View.inflate(MainActivity.this, R.layout.lock_screen_dialog, null);
        Switch button_show_lock = customView.findViewById(R.id.button_lock_screen);
        button_show_lock.setChecked(AppSettings.getInstance().getValue(AppSettings.PrefKey.SHOW_ON_LOCK, false));
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> setShowOnLockScreen(button_show_lock, dialog, whichButton));
        builder.setView(customView);
        builder.create();
        builder.show();

    }

    /**
     * Presets the switch from FADE_VOLUME_EFFECT, default false. setFadeVolumeEffect reads it back
     * when OK is pressed.
     */
    private void showFadeVolumeDialog() {
        View customView = View.inflate(MainActivity.this, R.layout.fade_volume_dialog, null);
        Switch button_fade_volume = customView.findViewById(R.id.button_fade_effect);
        button_fade_volume.setChecked(AppSettings.getInstance().getValue(AppSettings.PrefKey.FADE_VOLUME_EFFECT, false));
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
        builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> setFadeVolumeEffect(button_fade_volume, dialog, whichButton));
        builder.setView(customView);
        builder.create();
        builder.show();


    }

    /**
     * Builds an ACTION_SEND intent with the recipients, subject and body, and wraps it in a
     * chooser titled with the given title so the user picks the sending app. Errors are not caught
     * here; sendFeedbackMail catches them.
     */
    public void sendEmail(String[] recipient, String subject, String title, String content) {
        Intent selectorIntent = new Intent(Intent.ACTION_SEND);
        selectorIntent.setType("text/email");
        // set the details of the email
        selectorIntent.putExtra(Intent.EXTRA_EMAIL, recipient);
        selectorIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        selectorIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
        // fire the other activity
        startActivity(Intent.createChooser(selectorIntent, title));
    }

    /**
     * Handles drawer items. Most open another screen through adManager.showInterstitialThen, some
     * show a dialog defined here, and share sends a plain-text store link. It returns true for
     * every id, unknown ones included, so the item shows as selected; the drawer is not closed
     * here.
     */
    @SuppressWarnings("StatementWithEmptyBody")
    @Override
    public boolean onNavigationItemSelected(MenuItem item) {
        // Handle navigation view item clicks here.

        int id = item.getItemId();


        if (id == R.id.nav_equalizer) {
            adManager.showInterstitialThen(EqualizerActivity.class);

        } else if (id == R.id.nav_library) {
            adManager.showInterstitialThen(ScanMusicLibrary.class);

        } else if (id == R.id.nav_sleep) {
            showSleepTimerDialog();
        } else if (id == R.id.nav_setting_appearance) {
            adManager.showInterstitialThen(SettingsAppearanceFragment.class);

        } else if (id == R.id.nav_song_cutter) {
            adManager.showInterstitialThen(RingdroidSelectActivity.class);

        } else if (id == R.id.nav_record) {
            adManager.showInterstitialThen(RecordActivity.class);

        } else if (id == R.id.nav_send) {
            sendFeedback();
        } else if (id == R.id.nav_rate) {
            showRatingDialog();

        } else if (id == R.id.nav_policy) {
            openPrivacyPolicy();
        } else if (id == R.id.nav_skin) {
            adManager.showInterstitialThen(SkinActivity.class);

        } else if (id == R.id.nav_effect) {
            adManager.showInterstitialThen(VisualizerEffect.class);

        } else if (id == R.id.nav_donate) {
            // Donation creates and connects a fresh BillingManager on each tap, then hands it to
            // ImageUtils.launchPurchase.
            BillingManager billing_manager = new BillingManager(this);
            billing_manager.setStartSetup(this);
            billing_manager.connectService();
            ImageUtils.launchPurchase(billing_manager, this);
        } else if (id == R.id.nav_volume_fade_effect) {
            showFadeVolumeDialog();

        } else if (id == R.id.nav_show_lock_screen) {
            showLockScreenDialog();

        } else if (id == R.id.nav_remove_ads) {
            showRemoveAdsDialog();

        } else if (id == R.id.nav_share) {
            // Share sends the intent directly, without a chooser, and sets FLAG_ACTIVITY_NEW_TASK
            // so the receiving app starts in its own task.
            Intent sendIntent = new Intent(Intent.ACTION_SEND);
            sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sendIntent.setType("text/plain");

            sendIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=com.welvirel.tl.audioplayer.edgemusic");
            startActivity(sendIntent);
        }
        return true;
    }

    /**
     * First of two steps for showing an overlay: records the fragment for pushFragment and points
     * the ad manager at this activity. Nothing is added to the screen until pushFragment runs.
     */
    public void showFragment(Fragment fragment) {
        this.currentFragment = fragment;
        adManager.setContext(this);
    }


    /**
     * Adds the recorded fragment on top of the main container and pushes it onto fragmentStack so
     * onBackPressed can route back presses to it. The stack entry exists at once, even though the
     * transaction commit runs asynchronously.
     */
    public void pushFragment() {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.main_parent, currentFragment);
        transaction.commit();
        fragmentStack.add(currentFragment);
    }

    /**
     * Opens the policy page with a view intent. If the intent cannot be started, the exception is
     * printed and nothing else happens.
     */
    public void openPrivacyPolicy() {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://docs.example/privacy-policy")));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows the feedback form. OK passes the same CustomDialogView to sendFeedbackMail, which
     * reads the text field inside it; any failure while building the dialog is printed.
     */
    public void sendFeedback() {
        try {
            CustomDialogView customView = new CustomDialogView(MainActivity.this);
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(MainActivity.this);
            builder.setIcon(R.drawable.ic_feedback);
            builder.setTitle(R.string.feedback_subject);
            builder.setView(customView);
            builder.setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> ignoreDialog(dialog, whichButton));
            builder.setPositiveButton(android.R.string.ok, (dialog, whichButton) -> sendFeedbackMail(customView, dialog, whichButton));
            builder.create();
            builder.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rating dialog raised from a menu or drawer tap, marked as user-requested, with a threshold
     * of 4.0 and the shared RatingListener.
     */
    public void showRatingDialog() {
        try {
            new RatingDialog.RatingDialogBuilder(this)
                    .setThreshold(4.0F)
                    .setListener(new RatingListener())
                    .setUserRequested(true)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds the same dialog as showRatingDialog but marks it as not user-requested. onBackPressed
     * raises it on every second counted exit.
     */
    public void showRatingPrompt() {
        try {
            new RatingDialog.RatingDialogBuilder(this)
                    .setThreshold(4.0F)
                    .setListener(new RatingListener())
                    .setUserRequested(false)
                    .build()
                    .show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }

    @Override
    public void onDataRefreshed() {

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /**
     * Checks back handlers in priority order: the newest pushed fragment, then the folder page
     * while the drawer is closed, then the open drawer, and last the exit path, which may show a
     * rating prompt instead of leaving.
     */
    @Override
    public void onBackPressed() {

        try {
            // Each fragment type that has its own back step is told to handle it, then the
            // fragment is removed from the stack. The back press ends here whatever the fragment
            // did.
            if (fragmentStack.size() > 0) {
                Fragment f = fragmentStack.get(fragmentStack.size() - 1);
                if (f instanceof ActivityFragment) {
                    ((ActivityFragment) f).handleBack();
                }
                if (f instanceof PlaylistFragment) {
                    ((PlaylistFragment) f).handleBack();
                }
                if (f instanceof BackHandlingFragment) {
                    ((BackHandlingFragment) f).handleBack();
                }
                fragmentStack.remove(f);
                return;
            }
            DrawerLayout drawer = findViewById(R.id.drawer_layout);
            // On the folder page with the drawer closed, back climbs one directory. At the root
            // "/" it goes to the home screen instead of closing the app.
            if (!drawer.isDrawerOpen(Gravity.START) && pagerAdapter.getFragment(pager.getCurrentItem()) instanceof FileBrowserFragment) {
                FileBrowserFragment f = (FileBrowserFragment) pagerAdapter.getFragment(pager.getCurrentItem());
                if (f.getCurrentPath().equals("/")) {
                    goHome();
                } else {
                    f.handleBack();
                }
                return;
            }


            if (drawer.isDrawerOpen(Gravity.START)) {
                drawer.closeDrawer(Gravity.START);
            } else {
                // Unless SHOW_NEVER is "true", the exit path counts exits in lunch_count, and an
                // even count shows the rating prompt instead of leaving. From a stored 0, the
                // first exit makes 1 and leaves; the next makes 2 and prompts, so one more back
                // press is needed to leave.
                if (!PreferenceStore.getString(MainActivity.this, "SHOW_NEVER")
                        .equalsIgnoreCase("true")) {
                    int number = PreferenceStore.getInt(this, "lunch_count");
                    // A negative stored count is treated as 0 before it is incremented.
                    if (number < 0) number = 0;
                    number++;
                    PreferenceStore.setInt(this, "lunch_count", number);
                    if (number % 2 == 0) {
                        showRatingPrompt();
                    } else {
                        super.onBackPressed();
                    }

                } else {
                    super.onBackPressed();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            // A failure anywhere above still falls back to the default back behaviour.
            super.onBackPressed();
        }

    }

    @Override
    protected void onDestroy() {
        // The service counts down and pauses on its own; this screen's copy ends with the screen.
        handler.removeCallbacks(timerTask);
        super.onDestroy();
    }

    /**
     * Closes the drawer on a configuration change that the activity handles itself. As the drawer
     * slides shut, the listener's offset returns to 0, which brings the page back to full size.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        drawerLayout.closeDrawer(Gravity.START);

    }

    /**
     * Order matters here: the content view is set before the findViewById calls, the titles are
     * loaded before the adapter is built, and the adapter is attached before selectStartupScreen,
     * so setCurrentItem has pages to move to.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name_label);
        // The application object is the shared Common instance; timerTask uses it to reach the
        // player.
        app = (Common) getApplicationContext();
        handler = new Handler();
        setContentView(R.layout.activity_main_transparent);
        // Full-screen mode hides the status bar. The current action bar is hidden here, and the
        // layout's toolbar is installed as the action bar further down.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        if (getSupportActionBar() != null) getSupportActionBar().hide();
        bgImage = findViewById(R.id.bg_pro);
        floatBackground = findViewById(R.id.float_bg);
        mainParent = findViewById(R.id.main_parent);
        context = this;
        fragmentStack = new ArrayList<>();
        tabLayout = findViewById(R.id.id_tabs);
        pager = findViewById(R.id.view_pager);
        String[] titles = loadTitles();
        pagerAdapter = new MainPagerAdapter(MainActivity.this, getSupportFragmentManager(), titles);
        //noinspection ConstantConditions
        pager.setAdapter(pagerAdapter);
        selectStartupScreen(titles);
        // Keeps up to seven pages on each side of the current one alive, so pages are not torn
        // down as the user swipes between tabs.
        pager.setOffscreenPageLimit(7);
        tabLayout.setupWithViewPager(pager);
        MediaUriHelper.applyTabStyle(context, tabLayout);
        MediaUriHelper.applyTheme(this);
        toolbar = findViewById(R.id.toolbar);
        appBarLayout = findViewById(R.id.id_toolbar_container);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        toolbar.setNavigationOnClickListener(this::onToolbarNavClick);
        NavigationView navigationView = findViewById(R.id.nav_view);
        navigationView.setNavigationItemSelectedListener(this);
        // The menu view is taken as the navigation view's first child and its vertical scroll bar
        // is hidden. A failed cast is only printed.
        try {
            NavigationMenuView navMenuView = (NavigationMenuView) navigationView.getChildAt(0);
            if (navMenuView != null) {
                navMenuView.setVerticalScrollBarEnabled(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        drawerLayout = findViewById(R.id.drawer_layout);

        toolbar.setNavigationIcon(new android.support.v7.graphics.drawable.DrawerArrowDrawable(MainActivity.this));
        // A toolbar navigation click toggles the drawer: it closes the drawer if open and opens it
        // otherwise.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (drawerLayout.isDrawerOpen(navigationView)) {
                    drawerLayout.closeDrawer(navigationView);
                } else {
                    drawerLayout.openDrawer(navigationView);
                }
            }
        });
        // A transparent scrim leaves the content beside the drawer undimmed, so the shrunken page
        // stays fully visible.
        drawerLayout.setScrimColor(Color.TRANSPARENT);
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            // Shrinks the main content and moves it along with the opening drawer
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Worked example at slideOffset 0.5 with a 300 px drawer and 1000 px content: the
                // scale is 1 - 0.3*0.5 = 0.85 and xOffset is 150 - 1000*0.15/2 = 75. Scaling about
                // the centre moves the page's left edge right by 75 px, and the translation adds
                // 75 more, so the edge sits at 150, exactly where the drawer's moving edge is.
                // Fully open, the scale is 0.7.
                final float maxScale = 0.3f;
                float scale = 1 - maxScale * slideOffset;
                mainParent.setScaleX(scale);
                mainParent.setScaleY(scale);
                float xOffset = drawerView.getWidth() * slideOffset - mainParent.getWidth() * (maxScale * slideOffset) / 2;
                mainParent.setTranslationX(xOffset);
            }
        });
        toolbar.setNavigationIcon(R.drawable.ic_nav);
        ImageView shuff_all_float_button = findViewById(R.id.shuff_all_float_button);

        // The shuffle button only broadcasts ACTION_SHUFF_ALL; the actual shuffling is left to
        // whichever receiver handles that action.
        shuff_all_float_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent();
                intent.setAction("ACTION_SHUFF_ALL");
                sendBroadcast(intent);
            }
        });

        // The notice check runs last, after the whole screen has been built.
        showSorryDialog();
    }

    /**
     * Search, feedback, rate and settings act and then return. Each sort item stores its key in
     * AppSettings, refreshes every page whose title matches that list, and breaks out to
     * invalidateOptionsMenu so the check marks are redrawn.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            // Only the sort options refresh the options menu afterwards
            switch (item.getItemId()) {
                case R.id.item_search:
                    adManager.showInterstitialThen(SearchActivity.class);
                    return true;
                case R.id.item_feedback:
                    sendFeedback();
                    return super.onOptionsItemSelected(item);
                case R.id.item_rate:
                    showRatingDialog();
                    return super.onOptionsItemSelected(item);
                case R.id.item_setting:
                    // The settings item shows the first-use guide, if it is still due, and opens
                    // the drawer beneath it.
                    showUserGuide();
                    drawerLayout.openDrawer(Gravity.START);
                    return super.onOptionsItemSelected(item);
                case R.id.album_sort_default:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ALBUM_SORT_ORDER, "album_key");
                    // The loop checks pager indexes 0 to 6, matching the count of default titles,
                    // and refreshes each page titled as the album list.
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_alb))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.album_sort_type:
                    // The direction is a toggle stored with a leading space, " ASC" or " DESC".
                    // Any stored value other than " ASC" (ignoring case) counts as descending and
                    // flips back to " ASC".
                    if (AppSettings.getInstance().getValue(AppSettings.PrefKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        AppSettings.getInstance().setValue(AppSettings.PrefKey.ALBUM_SORT_TYPE, " DESC");
                    } else
                        AppSettings.getInstance().setValue(AppSettings.PrefKey.ALBUM_SORT_TYPE, " ASC");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_alb))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.album_sort_name:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ALBUM_SORT_ORDER, "album");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_alb))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.album_sort_no_of_songs:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ALBUM_SORT_ORDER, "numsongs");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_alb))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.album_sort_artist_name:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ALBUM_SORT_ORDER, "artist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_alb))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.album_sort_year:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ALBUM_SORT_ORDER, "minyear");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_alb))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.artist_sort_name:
                    // The artist order keys are stored exactly as written here;
                    // onPrepareOptionsMenu matches the same strings to decide which item to check.
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ARTIST_SORT_ORDER, "artistName");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_artist))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.artist_sort_type:
                    if (AppSettings.getInstance().getValue(AppSettings.PrefKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        AppSettings.getInstance().setValue(AppSettings.PrefKey.ARTIST_SORT_TYPE, " DESC");
                    } else
                        AppSettings.getInstance().setValue(AppSettings.PrefKey.ARTIST_SORT_TYPE, " ASC");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_artist))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.artist_sort_no_of_albums:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ARTIST_SORT_ORDER, "noOfAlbumsByArtist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_artist))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.artist_sort_no_of_songs:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.ARTIST_SORT_ORDER, "noOfTracksByArtist");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_artist))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.genre_sort_type:
                    // Genre direction follows the same " ASC" and " DESC" toggle as albums and
                    // artists.
                    if (AppSettings.getInstance().getValue(AppSettings.PrefKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                        AppSettings.getInstance().setValue(AppSettings.PrefKey.GENRE_SORT_TYPE, " DESC");
                    } else
                        AppSettings.getInstance().setValue(AppSettings.PrefKey.GENRE_SORT_TYPE, " ASC");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_genres))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.genre_sort_name:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.GENRE_SORT_ORDER, "genreName");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_genres))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                case R.id.genre_sort_no_of_albums:
                    AppSettings.getInstance().setValue(AppSettings.PrefKey.GENRE_SORT_ORDER, "noOfAlbumsInGenre");
                    for (int i = 0; i < 7; i++) {
                        if (pagerAdapter.getTitle(i).equals(getResources().getString(R.string.title_genres))) {
                            pagerAdapter.getFragment(i).refresh();
                        }
                    }
                    break;
                default:
                    return super.onOptionsItemSelected(item);
            }
            invalidateOptionsMenu();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Sort items reach this point after invalidating the menu, and a thrown exception ends
        // here too; both return the superclass result.
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rebuilds the menu from scratch for the tab at the current pager index, matched by tab text,
     * and sets the check marks from the stored sort keys. A tab whose text matches no known title
     * leaves the menu empty.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        menu.clear();
        this.menu = menu;
        getSupportActionBar().setDisplayShowTitleEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(true);
        try {
            //noinspection ConstantConditions
            TabLayout.Tab tab = tabLayout.getTabAt(pager.getCurrentItem());
            if (tab.getText().equals(getResources().getString(R.string.title_edge))) {
                getMenuInflater().inflate(R.menu.menu_edge, menu);
            } else if (tab.getText().equals(getResources().getString(R.string.title_song))) {
                getMenuInflater().inflate(R.menu.menu_song, menu);
            } else if (tab.getText().equals(getResources().getString(R.string.title_alb))) {
                getMenuInflater().inflate(R.menu.menu_album, menu);
                // The direction item is checked for ascending and unchecked otherwise. At most one
                // order item is checked, and none when the stored key is not a known value.
                if (AppSettings.getInstance().getValue(AppSettings.PrefKey.ALBUM_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.album_sort_type).setChecked(true);
                } else menu.findItem(R.id.album_sort_type).setChecked(false);
                String albumSort = AppSettings.getInstance().getValue(AppSettings.PrefKey.ALBUM_SORT_ORDER, "album_key");
                if (albumSort.equalsIgnoreCase("album_key")) {
                    menu.findItem(R.id.album_sort_default).setChecked(true);
                } else if (albumSort.equalsIgnoreCase("album")) {
                    menu.findItem(R.id.album_sort_name).setChecked(true);
                } else if (albumSort.equalsIgnoreCase("numsongs")) {
                    menu.findItem(R.id.album_sort_no_of_songs).setChecked(true);
                } else if (albumSort.equalsIgnoreCase("minyear")) {
                    menu.findItem(R.id.album_sort_year).setChecked(true);
                } else if (albumSort.equalsIgnoreCase("artist")) {
                    menu.findItem(R.id.album_sort_artist_name).setChecked(true);
                }
            } else if (tab.getText().equals(getResources().getString(R.string.title_artist))) {
                getMenuInflater().inflate(R.menu.menu_artist, menu);
                if (AppSettings.getInstance().getValue(AppSettings.PrefKey.ARTIST_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.artist_sort_type).setChecked(true);
                } else menu.findItem(R.id.artist_sort_type).setChecked(false);
                String artistSort = AppSettings.getInstance().getValue(AppSettings.PrefKey.ARTIST_SORT_ORDER, "artistName");
                if (artistSort.equalsIgnoreCase("artistName")) {
                    menu.findItem(R.id.artist_sort_name).setChecked(true);
                } else if (artistSort.equalsIgnoreCase("noOfAlbumsByArtist")) {
                    menu.findItem(R.id.artist_sort_no_of_albums).setChecked(true);
                } else if (artistSort.equalsIgnoreCase("noOfTracksByArtist")) {
                    menu.findItem(R.id.artist_sort_no_of_songs).setChecked(true);
                }
            } else if (tab.getText().equals(getResources().getString(R.string.title_playlist))) {
                getMenuInflater().inflate(R.menu.menu_playlists, menu);
            } else if (tab.getText().equals(getResources().getString(R.string.title_genres))) {
                getMenuInflater().inflate(R.menu.menu_genre, menu);
                if (AppSettings.getInstance().getValue(AppSettings.PrefKey.GENRE_SORT_TYPE, " ASC").equalsIgnoreCase(" ASC")) {
                    menu.findItem(R.id.genre_sort_type).setChecked(true);
                } else menu.findItem(R.id.genre_sort_type).setChecked(false);
                String genreSort = AppSettings.getInstance().getValue(AppSettings.PrefKey.GENRE_SORT_ORDER, "genreName");
                if (genreSort.equalsIgnoreCase("genreName")) {
                    menu.findItem(R.id.genre_sort_name).setChecked(true);
                } else if (genreSort.equalsIgnoreCase("noOfAlbumsInGenre")) {
                    menu.findItem(R.id.genre_sort_no_of_albums).setChecked(true);
                }
            } else if (tab.getText().equals(getResources().getString(R.string.title_folder))) {
                getMenuInflater().inflate(R.menu.menu_directory, menu);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {


        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Re-attaches ads on every resume, then picks the background. With the pro flag set to "true",
     * a stored drawable id wins, then a stored image URI, then a stored bitmap, and the blurred
     * wallpaper only when none of these exist; without the flag, the blurred wallpaper is used.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            adManager.attach(this);
            adManager.bindBanner(this);

            if (PreferenceStore.getString(MainActivity.this, "welvirel_prover")
                    .equalsIgnoreCase("true")) {

                if (PreferenceStore.getInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT") > 0) {
                    bgImage.setImageResource(PreferenceStore.getInt(getApplicationContext(), "IMAGE_MUSIC_LAYOUT"));
                } else if (!PreferenceStore.getString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI").equalsIgnoreCase("")) {
                    Uri uri = Uri.parse(PreferenceStore.getString(getApplicationContext(), "IMAGE_MUSIC_LAYOUT_URI"));
                    bgImage.setImageURI(uri);
                } else {
                    if (PreferenceStore.getBitmap(this, "IMAGE_MUSIC_LAYOUT_BITMAP") == null) {
                        // Returns before the alpha step, so floatBackground keeps its earlier
                        // alpha on this path.
                        new WallpaperBlurTask().execute(new Void[0]);
                        return;
                    } else
                        bgImage.setImageBitmap(ImageUtils.processBitmap(PreferenceStore.getBitmap(this, "IMAGE_MUSIC_LAYOUT_BITMAP")));
                }

                // The alpha is stored as a percentage and cast to float before dividing: a stored
                // 40 gives 0.4.
                floatBackground.setAlpha((float) PreferenceStore.getInt(this, "ALPHA_MUSIC_LAYOUT") / 100);
            } else {
                new WallpaperBlurTask().execute(new Void[0]);
            }
        } catch (Exception e) {
            // Any failure in the steps above leaves the overlay at half opacity.
            floatBackground.setAlpha(0.5f);
            e.printStackTrace();
        }
    }

    /**
     * When the service reports a running countdown, shows a read-only dialog that mirrors it;
     * otherwise shows a seek bar for choosing the minutes.
     */
    public void showSleepTimerDialog() {
        if (MainService.timerSeconds > 0) {
            // Reseeds the local countdown from the service's remaining seconds, removing any
            // earlier pending run first so that only one runnable ticks.
            handler.removeCallbacks(timerTask);
            remainingSeconds = MainService.timerSeconds;
            handler.post(timerTask);
            View timerView = getLayoutInflater().inflate(R.layout.dialog_timer, null);
            LinearLayout settime_layout = timerView.findViewById(R.id.settime_layout);
            LinearLayout time_count_layout = timerView.findViewById(R.id.time_count_layout);
            LinearLayout button_on_service = timerView.findViewById(R.id.button_on_service);

            // Only the countdown section is visible; the set-time controls and the service button
            // are hidden.
            settime_layout.setVisibility(View.GONE);
            time_count_layout.setVisibility(View.VISIBLE);
            button_on_service.setVisibility(View.GONE);
            timerText = timerView.findViewById(R.id.text_view_timer_dialog);
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(timerView)
                    .setPositiveButton(R.string.stop, (dialog, whichButton) -> cancelSleepTimer(dialog, whichButton))
                    .setNegativeButton(android.R.string.no, (dialog, whichButton) -> cancelDialog(dialog, whichButton))
                    .show();
        } else {
            View timerView = getLayoutInflater().inflate(R.layout.dialog_set_timer, null);
            SeekBar seekbar_set_sleep_time = timerView.findViewById(R.id.seekbar_set_time_sleep);
            TextView title = timerView.findViewById(R.id.title);
            seekbar_set_sleep_time.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // The title shows the label followed by the chosen minutes and updates while
                    // the thumb moves.
                    title.setText(getApplicationContext().getResources().getString(R.string.set_time_pause) + " " + progress );
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {

                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {

                }
            });

            // OK starts the timer from the seek bar value. A value of 0 gives 0 seconds, so the
            // first tick already pauses playback.
            new android.support.v7.app.AlertDialog.Builder(this)
                    .setView(timerView)
                    .setPositiveButton(R.string.ok, (dialog, whichButton) -> startSleepTimer(seekbar_set_sleep_time, dialog, whichButton))
                    .setNegativeButton(android.R.string.cancel, (dialog, whichButton) -> dismissDialog(dialog, whichButton))
                    .show();
        }
    }

    /**
     * Slides the bottom bar back to its resting position with a decelerating animation. The view's
     * property animator starts by itself without an explicit start call.
     */
    @Override
    public void showBottomBar() {
        findViewById(R.id.bottom_bar).animate()
                .translationY(0)
                .setInterpolator(new DecelerateInterpolator(2));
    }

    /**
     * Loads the system wallpaper off the main thread, blurs a reduced copy and shows the result as
     * the background on the main thread. onResume starts a new instance whenever no custom
     * background applies.
     */
    public class WallpaperBlurTask extends AsyncTask {

        /**
         * Blur settings handed as they are to BitmapBlur.blur together with the wallpaper bitmap.
         */
        private int radius = 20;
        private float scale = 0.1f;

        protected Drawable loadInBackground(Void... params) {
            return loadBlurredWallpaper();
        }

        /**
         * Called from onPostExecute on the main thread. A null result falls back to the bundled
         * skin background.
         */
        protected void showWallpaper(Drawable draw) {
            super.onPostExecute(draw);
            if (draw != null) {
                bgImage.setImageDrawable(draw);
            } else {
                bgImage.setImageResource(R.drawable.skin_bg);
            }
        }

        /**
         * Falls back step by step. No wallpaper drawable returns null. A null bitmap or a null
         * blur result returns the unblurred wallpaper. Any throwable, including a failed cast when
         * the wallpaper is not a bitmap drawable, returns null so the skin image is shown instead.
         */
        private Drawable loadBlurredWallpaper() {
            try {
                Drawable current = WallpaperManager.getInstance(getApplicationContext()).getDrawable();
                if (current == null) return current;
                Bitmap asBitmap = ((BitmapDrawable) current).getBitmap();
                if (asBitmap == null) return current;
                Bitmap thumbnail = BitmapBlur.blur(asBitmap, scale, radius);
                if (thumbnail != null) return new BitmapDrawable(resources, thumbnail);
                return current;
            } catch (Throwable e) {
                return null;
            }
        }

        /**
         * The task uses raw AsyncTask types, so these generic entry points cast and pass on to the
         * typed helpers above.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return loadInBackground((Void[]) params);
        }

        @Override
        protected void onPostExecute(Object o) {
            showWallpaper((Drawable) o);
        }


    }

    class RatingListener implements RatingDialog.RatingDialogBuilder.RatingDialogListener {
    }

}
