/*
 * A sliding full-screen player panel that shows the current song, album art, playback progress and
 * three list tabs, and passes taps to the playback service it reaches through the Common context.
 * Construction runs initViews. That method picks a background from stored preferences, binds the
 * child views, paints icons from stored settings and wires touch listeners. Callers outside push
 * new state in through updatePlayState, updateState, updateFavoriteIcon, refreshIcons, refreshTabs
 * and updateProgress. While the service plays, progressUpdater polls the player once a second on
 * the view's Handler, and stopProgressUpdates or hideWithAnimation cancels that loop. Closing the
 * panel hides views that MainService and ServiceViewPager keep in static fields and brings the
 * edge swipe view back.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel.SetTimePauseDialog;
import com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel.VolumDialog;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.DefaultBgLoadTask;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ControlButtonBinder;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ScaleInterpolator;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.visuaeffect.bar.MusicVisualizerCustom;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs.ArtistTab;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs.PlayListTab;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.tabs.SongTab;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;
import com.welvirel.tl.audioplayer.edgemusic.launcherActivity.MainActivity;
import com.welvirel.tl.audioplayer.edgemusic.playList.PlaylistLoader;

public class MusicMainView extends RelativeLayout {
    private TextView durationText;
    /**
     * Created in initViews and used for both posting and removing progressUpdater; removeCallbacks
     * only cancels posts made on this same instance.
     */
    private Handler handler;
    ImageView volumeSetButton;
    ImageView timeSetButton;
    ImageView favoriteButton;
    ImageView shuffleButton;
    ImageView playPauseButton;
    ImageView backButton;
    ImageView nextButton;
    ImageView repeatButton;
    TextView songTitleText;
    ImageView albumArt;
    private SeekBar seekBar;
    private TextView totalDurationText;
    View swipeDownLayout;
    View rootView;
    /**
     * The constructor context cast to Common. It is the way to the playback service and the
     * favourites database, so the view cannot be built from a context of any other type.
     */
    Common common;
    VolumDialog volumeDialog;
    SetTimePauseDialog timePauseDialog;
    TextView songLabel;
    TextView artistLabel;
    TextView playlistLabel;
    SongTab songTab;
    ArtistTab artistTab;
    PlayListTab playListTab;
    ConstraintLayout mainViewContainer;
    ConstraintLayout mainViewDisplay;
    MusicVisualizerCustom visualizer;
    Context context;

    /**
     * Each constructor stores the context before calling initViews, because initViews inflates
     * with it and casts it to Common.
     */
    public MusicMainView(Context context) {
        super(context);
        this.context = context;
        initViews();
    }

    public MusicMainView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initViews();
    }

    public MusicMainView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initViews();
    }

    /**
     * Gives a view a press animation and runs the action for its id when the finger lifts. The
     * view grows to 1.2x in 70 ms on down and returns to 1x in 400 ms on up. The listener returns
     * true, so it consumes the whole gesture for that view.
     */
    private void setTouchAnimation(View v) {

        Interpolator interpolator = new ScaleInterpolator();

        v.setOnTouchListener(new View.OnTouchListener() {
            private float downX;

            private float downY;

            long downTime;


            private void launchActivity(Intent intent) {

                getContext().startActivity(intent);

            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downTime = System.currentTimeMillis();
                        downX = event.getX();
                        downY = event.getY();
                        v.animate().scaleX(1.2f).scaleY(1.2f).setDuration(70).setInterpolator(interpolator);

                        break;

                    case MotionEvent.ACTION_UP:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(400).setInterpolator(interpolator);
                        // Stays false unless the database read that follows the toggle reports the
                        // current song as a favourite; the value is then sent as the is_love
                        // extra.
                        boolean isFavorite = false;
                        switch (v.getId()) {
                            case R.id.favorite_sv:
                                try {
                                    // The favourite state is toggled, then read back from the
                                    // database, so the icon shows the stored result. If the toggle
                                    // throws, nothing is sent.
                                    common.getDatabase().toggleFavorite(common.getService().getCurrentSong());
                                    if (common.getDatabase().isFavorite(common.getService().getCurrentSong().id)) {
                                        favoriteButton.setImageResource(R.drawable.no_love);
                                        isFavorite = true;
                                    } else {
                                        favoriteButton.setImageResource(R.drawable.love);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    break;
                                }
                                // The same intent is delivered to MainService as a start command
                                // and also broadcast, so both the service and any receiver
                                // registered for UPDATE_FAVORITE_UI get the new state.
                                Intent intent = new Intent(getContext(), MainService.class);
                                intent.setAction("UPDATE_FAVORITE_UI");
                                intent.putExtra("is_love", isFavorite);
                                getContext().startService(intent);
                                getContext().sendBroadcast(intent);
                                break;
                            // Tapping the album art closes the panel and starts MainActivity 650
                            // ms later, which lets the 345, 500 and 600 ms steps posted by
                            // hideWithAnimation run first.
                            case R.id.imageView_sv:
                                hideWithAnimation();
                                Intent music = new Intent(getContext(), MainActivity.class);
                                music.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                new Handler().postDelayed(() -> launchActivity(music), 650);
                                break;
                            // The three labels work as a tab bar. The tapped label turns pink, the
                            // other two take the main font colour, and only the matching tab stays
                            // visible. Hidden tabs are INVISIBLE rather than GONE, so they keep
                            // their layout space.
                            case R.id.id_artist_sv:
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(VISIBLE);
                                playListTab.setVisibility(INVISIBLE);
                                break;
                            case R.id.id_playlist_sv:
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(INVISIBLE);
                                artistTab.setVisibility(INVISIBLE);
                                playListTab.setVisibility(VISIBLE);
                                break;
                            case R.id.id_song_sv:
                                songLabel.setTextColor(getContext().getResources().getColor(R.color.pink));
                                artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
                                songTab.setVisibility(VISIBLE);
                                artistTab.setVisibility(INVISIBLE);
                                playListTab.setVisibility(INVISIBLE);
                                break;
                            case R.id.id_time_set:
                                timePauseDialog.show();
                                break;
                            case R.id.id_volume_set:
                                volumeDialog.show();
                                break;
                            default:
                                break;
                        }
                        break;
                }
                return true;
            }
        });
    }

    /**
     * Order matters here. The layout is inflated into this view first. common is cast before
     * updatePlayPauseIcon reads the service. The time views are bound before updateTimeLabels, and
     * the control buttons and visualizer are bound before their icons are painted.
     */
    private void initViews() {

        rootView = inflate(context, R.layout.service_music_main_view, this);

        mainViewContainer = rootView.findViewById(R.id.main_view_container);
        //Background
        ImageView backgroundImage = rootView.findViewById(R.id.bg_pro_sv);
        // Custom background settings apply only when the stored welvirel_prover string equals
        // true, ignoring case; in every other case the default background task loads the image.
        if (PreferenceStore.getString(getContext(), "welvirel_prover").equalsIgnoreCase("true")) {
            int alphaFloating = PreferenceStore.getInt(getContext(), "ALPHA_EDGE_MAIN_LAYOUT");
            int alpha = PreferenceStore.getInt(getContext(), "OPA_EDGE_MAIN_LAYOUT");
            Uri uri = Uri.parse(PreferenceStore.getString(getContext(), "IMAGE_EDGE_MAIN_LAYOUT_URI"));
            int imageResId = PreferenceStore.getInt(getContext(), "IMAGE_EDGE_MAIN_LAYOUT");
            Bitmap bitmap = ImageUtils.decodeBitmap(PreferenceStore.getBitmapData(getContext(), "IMAGE_EDGE_MAIN_LAYOUT_BITMAP"));

            // Opacities are stored as whole percentages, so a stored 40 becomes alpha 0.4. A value
            // of zero or less keeps the alpha set by the layout.
            if (alphaFloating > 0) {
                rootView.findViewById(R.id.float_bg_pro).setAlpha(alphaFloating / 100f);
            }
            if (alpha > 0) {
                backgroundImage.setAlpha(alpha / 100f);
            }
            // The background source is chosen in a fixed order: a non-empty stored URI, then a
            // positive drawable id, then a decoded stored bitmap, and the default task when none
            // of these is present.
            if (!PreferenceStore.getString(getContext(), "IMAGE_EDGE_MAIN_LAYOUT_URI").equalsIgnoreCase("")) {
                backgroundImage.setImageURI(uri);
            } else if (imageResId > 0) {
                backgroundImage.setImageResource(imageResId);
            } else if (bitmap != null) {
                backgroundImage.setImageBitmap(bitmap);
            } else {
                new DefaultBgLoadTask(getContext(), backgroundImage).execute();
            }
        } else {
            new DefaultBgLoadTask(getContext(), backgroundImage).execute();
        }
        mainViewDisplay = rootView.findViewById(R.id.main_view_display);
        favoriteButton = rootView.findViewById(R.id.favorite_sv);
        // Throws ClassCastException when the context is not a Common, which fails construction.
        common = (Common) context;
        handler = new Handler();
        albumArt = rootView.findViewById(R.id.imageView_sv);
        songTitleText = rootView.findViewById(R.id.text_song_sv);
        // Setting the title as selected is what makes a TextView with marquee ellipsizing scroll.
        songTitleText.setSelected(true);

        swipeDownLayout = rootView.findViewById(R.id.swipe_down_layout);
        setOnTouchDown(swipeDownLayout);

        seekBar = rootView.findViewById(R.id.nowPlayingSeekBar_sv);
        durationText = rootView.findViewById(R.id.duration_text_sv);
        totalDurationText = rootView.findViewById(R.id.duration_text_sv_sum);
        volumeDialog = rootView.findViewById(R.id.sv_volum_dialog);
        // Both dialogs are child views of the layout and start hidden until their buttons are
        // tapped.
        volumeDialog.hide();
        timePauseDialog = rootView.findViewById(R.id.sv_timeset_dialog);
        timePauseDialog.hide();
        // The labels are filled from values saved in preferences, so the panel shows the last
        // known song before the service sends any update.
        updateSongInfo();
        updateTimeLabels();
        repeatButton = rootView.findViewById(R.id.image_repeat_sv);
        nextButton = rootView.findViewById(R.id.image_next_sv);
        backButton = rootView.findViewById(R.id.image_back_sv);
        playPauseButton = rootView.findViewById(R.id.image_playpause_sv);
        shuffleButton = rootView.findViewById(R.id.image_nextRandom_sv);
        visualizer = rootView.findViewById(R.id.visualizer);
        updatePlayPauseIcon();
        updateRepeatIcon();
        updateShuffleIcon();
        songLabel = rootView.findViewById(R.id.id_song_sv);
        artistLabel = rootView.findViewById(R.id.id_artist_sv);
        playlistLabel = rootView.findViewById(R.id.id_playlist_sv);
        timeSetButton = rootView.findViewById(R.id.id_time_set);
        volumeSetButton = rootView.findViewById(R.id.id_volume_set);
        songTab = rootView.findViewById(R.id.song_tab);
        artistTab = rootView.findViewById(R.id.artist_tab);
        playListTab = rootView.findViewById(R.id.playlist_tab);
        // The Song label starts highlighted and the other two plain, the same colouring the
        // id_song_sv case applies.
        songLabel.setTextColor(getContext().getResources().getColor(R.color.pink));

        artistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
        playlistLabel.setTextColor(getContext().getResources().getColor(R.color.font_color_main));
        seekBar.setOnSeekBarChangeListener(seekBarListener);
        setTouchAnimation(albumArt);
        setTouchAnimation(favoriteButton);
        setTouchAnimation(artistLabel);
        setTouchAnimation(playlistLabel);
        setTouchAnimation(songLabel);
        setTouchAnimation(timeSetButton);
        setTouchAnimation(volumeSetButton);
        // The playback controls are wired by ControlButtonBinder, each with its own action string,
        // so they do not go through the id switch in setTouchAnimation.
        ControlButtonBinder.bind(repeatButton, context, "repeat");
        ControlButtonBinder.bind(shuffleButton, context, "shuff");

        ControlButtonBinder.bind(nextButton, context, "next");

        ControlButtonBinder.bind(backButton, context, "previous");
        ControlButtonBinder.bind(playPauseButton, context, "playpause");

    }

    // Slides the main view away and brings back the edge handle.
    private void hideWithAnimation() {
        // Progress polling and the dialogs are stopped first, so nothing updates the panel while
        // it animates away.
        stopProgressUpdates();
        hideDialogs();
        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.top_to_bot);
        mainViewContainer.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.fade_out_service));
        mainViewDisplay.startAnimation(animation);
        // Three delayed steps follow. At 345 ms MainService's root and background views go GONE
        // with zero alpha. At 500 ms the swipe view becomes visible. At 600 ms the pager returns
        // to page 0.
        new Handler().postDelayed(MusicMainView::resetPager, 600);
        new Handler().postDelayed(MusicMainView::hideServiceViews, 345);
        // The swipe view is set to alpha 0 and fades to 1 over 500 ms after a 500 ms delay, so it
        // starts to appear just as showServiceView makes it visible.
        MainService.swipeView.setAlpha(0);
        MainService.swipeView.animate().alpha(1).setDuration(500).setStartDelay(500);
        new Handler().postDelayed(MusicMainView::showServiceView, 500);
        // The edge view is parked one full screen width past the side named by SET_EDGE_DIRECTION.
        // On a 1080 px wide screen it goes to x=1080 for right and x=-1080 otherwise, so any other
        // stored value is treated as left.
        if (PreferenceStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
            ServiceViewPager.edgeView.setX(MainService.getScreenSize(getContext()).x);
        } else {
            ServiceViewPager.edgeView.setX(-MainService.getScreenSize(getContext()).x);
        }
        ServiceViewPager.backgroundImage.setAlpha(0f);
    }

    /**
     * Both labels are formatted from stored milliseconds. A failure only logs and leaves the
     * labels as they were.
     */
    private void updateTimeLabels() {
        try {
            totalDurationText.setText(Common.formatTime(AppSettings.getInstance().getInt(AppSettings.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
            durationText.setText(Common.formatTime(AppSettings.getInstance().getInt(AppSettings.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Shows the last song stored in preferences. The SERVICE_IMAGE_PATH long becomes an image URI
     * for loadAlbumArt, and the favourite flag is the string true compared without case.
     */
    private void updateSongInfo() {
        try {
            loadAlbumArt(MediaUriHelper.getImageUri(PreferenceStore.getLong(context, "SERVICE_IMAGE_PATH")).toString());
            songTitleText.setText(PreferenceStore.getString(context, "SERVICE_SONG_NAME"));
            if (PreferenceStore.getString(context, "SERVICE_ISFAVORITE").equalsIgnoreCase("true")) {
                favoriteButton.setImageResource(R.drawable.no_love);
            } else favoriteButton.setImageResource(R.drawable.love);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    /**
     * Any nonzero SHUFFLE_MODE shows the on icon.
     */
    private void updateShuffleIcon() {
        if (AppSettings.getInstance().getInt(AppSettings.PrefKey.SHUFFLE_MODE, 0) == 0) {
            shuffleButton.setImageResource(R.drawable.shuff_off);
        } else {
            shuffleButton.setImageResource(R.drawable.shuff_on);
        }
    }

    /**
     * Reads the live service. When the service is not running, the play icon shows and the
     * visualizer stops.
     */
    private void updatePlayPauseIcon() {
        if (common.isServiceRunning() && common.getService().isPlaying()) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.start();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stop();
        }
    }


    /**
     * These static helpers act only on views held in static fields of MainService and
     * ServiceViewPager, so they can be posted as method references without capturing this view.
     */
    private static void showServiceView() {
        MainService.swipeView.setVisibility(VISIBLE);
    }


    private static void hideServiceViews() {
        MainService.rootView.setVisibility(GONE);
        MainService.backgroundView.setVisibility(GONE);
        MainService.rootView.setAlpha(0f);
    }

    private static void resetPager() {
        ServiceViewPager.viewPager.setCurrentItem(0);
    }

    /**
     * Only the vertical distance between down and up is measured, in pixels of the layout's own
     * coordinates, so a horizontal drag does not close the panel.
     */
    private void setOnTouchDown(View swipeDownLayout) {
        swipeDownLayout.setOnTouchListener(new OnTouchListener() {
            float downY, upY;

            @Override
            public boolean onTouch(View v, MotionEvent ev) {
                switch (ev.getAction()) {
                    case MotionEvent.ACTION_DOWN: {
                        downY = ev.getY();
                        break;
                    }
                    case MotionEvent.ACTION_UP: {
                        upY = ev.getY();
                        // A vertical swipe of more than 30px closes the view
                        if (Math.abs(upY - downY) > 30) {
                            hideWithAnimation();
                        }
                        break;
                    }
                }
                // Returning false leaves the event unconsumed, so the layout and its parents can
                // still handle it.
                return false;
            }
        });
    }

    /**
     * Mode 0 shows repeat_off, 1 shows repeat, and both 2 and 3 show repeat_once. Any other value
     * leaves the current icon unchanged.
     */
    public void updateRepeatIcon() {
        if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 0) {
            repeatButton.setImageResource(R.drawable.repeat_off);
        } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 2) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 1) {
            repeatButton.setImageResource(R.drawable.repeat);
        } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 3) {
            repeatButton.setImageResource(R.drawable.repeat_once);
        }
    }


    /**
     * Loads the image through Universal Image Loader. On failure a placeholder with 12 dp padding
     * on each side is shown. On success the transformed bitmap is shown and the padding is
     * cleared, which undoes any padding left by an earlier placeholder.
     */
    public void loadAlbumArt(String imagePath) {

        ImageLoader.getInstance().displayImage(imagePath, albumArt, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String s, View view) {

            }

            @Override
            public void onLoadingFailed(String s, View view, FailReason failReason) {
                albumArt.setImageResource(R.drawable.song_image_item);
                int padding = ImageUtils.dpToPx(getContext(), 12f);
                albumArt.setPadding(padding, padding, padding, padding);

            }

            @Override
            public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                final Bitmap b = ImageUtils.transformBitmap(bitmap);
                albumArt.setImageBitmap(b);
                albumArt.setPadding(0, 0, 0, 0);

            }

            @Override
            public void onLoadingCancelled(String s, View view) {
            }
        });
    }

    public void updateFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            this.favoriteButton.setImageResource(R.drawable.no_love);
        } else {
            this.favoriteButton.setImageResource(R.drawable.love);
        }
    }

    /**
     * Sets only the play icon, the visualizer and the title; a null name keeps the current title.
     */
    public void updatePlayState(boolean isPlaying, String nameSong) {
        if (isPlaying) {
            playPauseButton.setImageResource(R.drawable.music_pause);
            visualizer.start();
        } else {
            playPauseButton.setImageResource(R.drawable.music_play);
            visualizer.stop();
        }
        if (nameSong != null) {
            songTitleText.setText(nameSong);
        }
    }

    /**
     * Also sets the favourite icon and repaints the repeat and shuffle icons. isFavorite is
     * unboxed in the if, so passing null throws NullPointerException.
     */
    public void updateState(boolean isPlaying, String song, Boolean isFavorite) {
        if (isPlaying) {
            visualizer.start();
            playPauseButton.setImageResource(R.drawable.music_pause);
        } else {
            visualizer.stop();
            playPauseButton.setImageResource(R.drawable.music_play);
        }
        if (song != null) {
            songTitleText.setText(song);
        }
        if (isFavorite) {
            favoriteButton.setImageResource(R.drawable.no_love);
        } else {
            favoriteButton.setImageResource(R.drawable.love);
        }
        updateRepeatIcon();
        updateShuffleIcon();
    }

    public void updateVisualizer() {
        if (common.isServiceRunning() && common.getService().isPlaying()) {
            visualizer.start();
        } else {
            visualizer.stop();
        }
    }

    public void refreshIcons() {
        updateRepeatIcon();
        updateShuffleIcon();
    }

    /**
     * Songs and artists refresh in place, while playlists are reloaded by a new PlaylistLoader
     * task.
     */
    public void refreshTabs() {
        songTab.refresh();
        artistTab.refresh();
        new PlaylistLoader(getContext()).execute();
    }

    public void updateProgress() {
        // The seek bar counts whole seconds, so a stored total of 215000 ms gives a max of 215.
        seekBar.setMax(AppSettings.getInstance().getInt(AppSettings.PrefKey.SONG_TOTAL_SEEK_DURATION, 0) / 1000);
        if (common.isServiceRunning()) {
            if (common.getService().isPlaying()) {
                // Posting progressUpdater starts its once-a-second loop. removeCallbacks clears
                // every pending post of it, which ends the loop.
                handler.post(progressUpdater);
            } else {
                handler.removeCallbacks(progressUpdater);
            }
        } else {
            handler.removeCallbacks(progressUpdater);
            // With no running service there is no player to poll, so the label shows the stored
            // position instead.
            durationText.setText(Common.formatTime(AppSettings.getInstance().getInt(AppSettings.PrefKey.SONG_CURRENT_SEEK_DURATION, 0)));
        }
        totalDurationText.setText(Common.formatTime(AppSettings.getInstance().getInt(AppSettings.PrefKey.SONG_TOTAL_SEEK_DURATION, 0)));
    }

    /**
     * Reads the player position, truncates it to whole seconds and reposts itself after 1000 ms. A
     * position of 65432 ms moves the bar to 65 and shows the time for 65000 ms. If reading the
     * player throws, the repost is skipped and the loop ends.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            try {
                int sec = common.getService().getMediaPlayer().getCurrentPosition() / 1000;
                seekBar.setProgress(sec);
                durationText.setText(Common.formatTime(sec * 1000));
                handler.postDelayed(this, 1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            try {
                if (common.getService().isPrepared()) {
                    seekBar.setMax(common.getService().getMediaPlayer().getDuration() / 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Acts only when the finger lifts, so dragging does not seek on every intermediate
            // position.
            int progress = seekBar.getProgress();
            if (common.isServiceRunning() && common.getService().isPrepared()) {
                // Bar progress is in seconds and the player seeks in milliseconds, so 90 becomes
                // 90000. Before the first play there is nothing to seek, and the place is kept.
                common.getService().getMediaPlayer().seekTo(progress * 1000);
            } else {
                // Stored and shown in milliseconds, as the player stores it.
                AppSettings.getInstance().putInt(AppSettings.PrefKey.SONG_CURRENT_SEEK_DURATION, progress * 1000);
                durationText.setText(Common.formatTime(MusicMainView.this.seekBar.getProgress() * 1000));
            }
        }
    };

    /**
     * Called by hideWithAnimation and open to outside callers so polling stops while the panel is
     * not shown.
     */
    public void stopProgressUpdates() {
        handler.removeCallbacks(progressUpdater);
    }

    public void hideDialogs() {
        timePauseDialog.hide();
        volumeDialog.hide();
    }
}
