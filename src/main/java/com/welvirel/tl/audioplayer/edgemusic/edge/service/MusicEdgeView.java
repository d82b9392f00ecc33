/*
 * Builds an edge panel that shows the current song's artwork and title, its playback controls, and
 * an audio visualizer with a themed background. The left and right variants of the visualizer and
 * background exist side by side, and a stored edge direction picks which one is shown.
 * Construction reads the direction, theme, opacity, song info and repeat/shuffle modes from
 * preferences, and asks the service behind the Common context whether it is playing. After that,
 * callers push changes through updatePlayback, updateState, setTheme, setOpacity, setEdgeDirection
 * and refreshVisualizer. Visualizer start follows whichever side is visible, so the direction
 * should be set before playback starts it.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.service;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.support.constraint.ConstraintLayout;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.welvirel.tl.audioplayer.edgemusic.Common;
import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ControlButtonBinder;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ThemeColor;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.visuaeffect.bar.MusicVisualizerCustom;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.utils.AppSettings;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;

public class MusicEdgeView extends RelativeLayout implements View.OnClickListener {
    Context context;
    public ImageView imageSong;
    /**
     * Only one of the two visualizers is visible at a time; the hidden one is set GONE.
     */
    MusicVisualizerCustom visualizerRight;
    MusicVisualizerCustom visualizerLeft;
    View layout;
    /**
     * The hidden background is set INVISIBLE rather than GONE, so it keeps its space in the
     * layout.
     */
    View bgLeft;
    View bgRight;
    public ImageView imageRepeat;
    public ImageView imageFavorite;
    public ImageView imagePlayPause;
    public ImageView imageShuffle;
    public ImageView imageNext;
    public ImageView imagePrevious;
    public TextView textSong;
    /**
     * The constructor context cast to Common; used to check the service connection and reach the
     * playback service.
     */
    Common common;


    public MusicEdgeView(Context context) {
        super(context);
        // Assigned before initView, because initView reads preferences through it and casts it to
        // Common.
        this.context = context;
        initView();
    }

    public MusicEdgeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        initView();
    }

    public MusicEdgeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
        initView();
    }

    @SuppressLint("ClickableViewAccessibility")
    private void initView() {
        // The layout is inflated into this view and attached to it, so every lookup below searches
        // this view's own children.
        layout = inflate(getContext(), R.layout.service_music_edge, this);
        // A context that is not a Common throws ClassCastException here, so this view can only be
        // built from one.
        common = (Common) context;

        visualizerRight = layout.findViewById(R.id.visualizer_view_r);
        visualizerLeft = layout.findViewById(R.id.visualizer_view_l);
        bgLeft = layout.findViewById(R.id.bg_left);
        bgRight = layout.findViewById(R.id.bg_right);
        // The comparison ignores case; any value other than "right" selects the left side.
        String edgeDirection = PreferenceStore.getString(context, "SET_EDGE_DIRECTION");
        if (edgeDirection.equalsIgnoreCase("right")) {
            visualizerRight.setVisibility(VISIBLE);
            visualizerLeft.setVisibility(GONE);
            bgRight.setVisibility(VISIBLE);
            bgLeft.setVisibility(INVISIBLE);
        } else {
            visualizerRight.setVisibility(GONE);
            visualizerLeft.setVisibility(VISIBLE);
            bgRight.setVisibility(INVISIBLE);
            bgLeft.setVisibility(VISIBLE);
        }

        imageFavorite = layout.findViewById(R.id.image_favorite);
        imageSong = layout.findViewById(R.id.image_song);

        textSong = layout.findViewById(R.id.text_song_edg);
        // Runs after imageFavorite, imageSong and textSong are looked up, since it writes to all
        // three.
        loadSongInfo();


        imageNext = layout.findViewById(R.id.image_next);
        imagePlayPause = layout.findViewById(R.id.image_playpause);
        imagePrevious = layout.findViewById(R.id.image_back);


        imageRepeat = layout.findViewById(R.id.image_repeat);
        imageShuffle = layout.findViewById(R.id.image_nextRandom);
        if (Common.shouldResizeSongText()) {
            // Size the song title from the screen height minus the space taken by the controls
            ConstraintLayout.LayoutParams constraintParams = (ConstraintLayout.LayoutParams) textSong.getLayoutParams();
            // Width and height get the same value; for example, on a 2000 px tall screen where
            // 390dp converts to 1170 px, both become 830 px.
            constraintParams.width = MainService.getScreenSize(getContext()).y - ImageUtils.dpToPx(getContext(), 390.0F);
            constraintParams.height = MainService.getScreenSize(getContext()).y - ImageUtils.dpToPx(getContext(), 390.0F);

            textSong.setLayoutParams(constraintParams);
        }


        // These calls must follow the lookups above, and updatePlayPauseIcon must follow the
        // direction choice because it starts the visible visualizer.
        updateTheme();
        updatePlayPauseIcon();
        updateShuffleIcon();
        updateRepeatIcon();
        // The title starts selected; the touch handler clears selection while pressed and restores
        // it on release.
        textSong.setSelected(true);
        textSong.setOnTouchListener((view, motionEvent) -> handleTouchSelection(view, motionEvent));

        // Each control gets its action string from ControlButtonBinder instead of going through
        // this class's onClick.
        ControlButtonBinder.bind(imageFavorite, context, "addfavorite");
        ControlButtonBinder.bind(imageRepeat, context, "repeat");
        ControlButtonBinder.bind(imageShuffle, context, "shuff");
        ControlButtonBinder.bind(imageNext, context, "next");
        ControlButtonBinder.bind(imagePrevious, context, "previous");
        ControlButtonBinder.bind(imagePlayPause, context, "playpause");
        ControlButtonBinder.bind(imageSong, context, "openactivity");

    }


    /**
     * Returns false so the touch is not consumed and the view's normal click handling still runs;
     * MOVE, CANCEL and other actions leave selection unchanged.
     */
    private static boolean handleTouchSelection(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_UP:
                view.setSelected(true);
                break;
            case MotionEvent.ACTION_DOWN:
                view.setSelected(false);
                break;
            default:
                break;
        }
        return false;
    }


    private void updateTheme() {
        // The stored opacity is a percentage, so 75 gives an alpha of 0.75 on both backgrounds.
        String barTheme = PreferenceStore.getString(getContext(), "KEY_BAR_THEME");
        ThemeColor themeColor = new ThemeColor(getContext(),
                ImageUtils.getThemeStyle(barTheme));
        int opacity = PreferenceStore.getInt(getContext(), "KEY_OPACITY_THEME");
        // The background must be a GradientDrawable or this cast throws; both sides are tinted so
        // a later direction change needs no re-theming.
        GradientDrawable drawable = (GradientDrawable) bgRight.getBackground();
        drawable.setColor(themeColor.getBackgroundColor());
        bgRight.setAlpha(opacity / 100f);
        drawable = (GradientDrawable) bgLeft.getBackground();
        drawable.setColor(themeColor.getBackgroundColor());
        bgLeft.setAlpha(opacity / 100f);
        textSong.setTextColor(themeColor.getTextColor());
        // The Light, Lime, Yellow and Amber styles get the light-theme next/previous icons; every
        // other style uses the default icons.
        if (themeColor.getStyle() == R.style.BarLight || themeColor.getStyle() == R.style.BarLime
                || themeColor.getStyle() == R.style.BarYellow || themeColor.getStyle() == R.style.BarAmber) {
            imageNext.setImageResource(R.drawable.music_next_theme_light);
            imagePrevious.setImageResource(R.drawable.music_previous_theme_light);

        } else {
            imageNext.setImageResource(R.drawable.music_next);
            imagePrevious.setImageResource(R.drawable.music_previous);
        }
    }

    private void loadSongInfo() {
        // Any exception is printed and swallowed, so the fields set before the failure keep their
        // new values and the rest keep their old ones.
        try {
            loadSongImage(MediaUriHelper.getImageUri(PreferenceStore.getLong(context, "SERVICE_IMAGE_PATH")).toString());
            textSong.setText(PreferenceStore.getString(context, "SERVICE_SONG_NAME"));
            String isfavorite = PreferenceStore.getString(getContext(), "SERVICE_ISFAVORITE");
            // A stored "true", in any case, shows the no_love icon; every other value shows love.
            if (isfavorite.equalsIgnoreCase("true")) {
                imageFavorite.setImageResource(R.drawable.no_love);
            } else {
                imageFavorite.setImageResource(R.drawable.love);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void updateShuffleIcon() {
        // Mode 0 means shuffle off; any other stored value shows the on icon.
        if (AppSettings.getInstance().getInt(AppSettings.PrefKey.SHUFFLE_MODE, 0) == 0) {
            imageShuffle.setImageResource(R.drawable.shuff_off);
        } else {
            imageShuffle.setImageResource(R.drawable.shuff_on);
        }
    }

    private void startVisualizer() {
        // Starts only the left visualizer when it is visible; otherwise the right one is started.
        if (visualizerLeft.getVisibility() == VISIBLE) {
            visualizerLeft.start();
        } else {
            visualizerRight.start();
        }
    }

    private void stopVisualizer() {
        // Both are stopped, so whichever was running halts even if the direction changed after it
        // started.
        visualizerLeft.stop();
        visualizerRight.stop();
    }

    private void updatePlayPauseIcon() {
        // The && short-circuits, so getService is not queried when the service is disconnected,
        // and that case counts as not playing.
        if (common.isServiceConnected() && common.getService().isPlaying()) {
            imagePlayPause.setImageResource(R.drawable.music_pause);
            startVisualizer();
        } else {
            imagePlayPause.setImageResource(R.drawable.music_play);
            stopVisualizer();
        }
    }

    /**
     * Same play-state test as updatePlayPauseIcon, but the play/pause icon is left as it is.
     */
    public void refreshVisualizer() {
        if (common.isServiceConnected() && common.getService().isPlaying()) {
            startVisualizer();
        } else {
            stopVisualizer();
        }
    }

    /**
     * Takes a percentage: 40 sets alpha 0.4 on both backgrounds. The value is not written to
     * preferences here.
     */
    public void setOpacity(int opacity) {
        bgRight.setAlpha(opacity / 100f);
        bgLeft.setAlpha(opacity / 100f);
    }


    /**
     * Unlike updateTheme, this takes the theme name from the caller and leaves the background
     * alpha unchanged.
     */
    public void setTheme(String themeName) {
        ThemeColor themeColor = new ThemeColor(getContext(),
                ImageUtils.getThemeStyle(themeName));
        GradientDrawable drawable = (GradientDrawable) bgRight.getBackground();
        drawable.setColor(themeColor.getBackgroundColor());
        drawable = (GradientDrawable) bgLeft.getBackground();
        drawable.setColor(themeColor.getBackgroundColor());
        textSong.setTextColor(themeColor.getTextColor());

        if (themeColor.getStyle() == R.style.BarLight || themeColor.getStyle() == R.style.BarLime
                || themeColor.getStyle() == R.style.BarYellow || themeColor.getStyle() == R.style.BarAmber) {
            imageNext.setImageResource(R.drawable.music_next_theme_light);
            imagePrevious.setImageResource(R.drawable.music_previous_theme_light);

        } else {
            imageNext.setImageResource(R.drawable.music_next);
            imagePrevious.setImageResource(R.drawable.music_previous);
        }
    }

    public void setEdgeDirection(boolean isRight) {
        // The right side is chosen only when isRight is true and the layout is inflated; in every
        // other case the left side is shown.
        if (isRight && layout != null) {
            // Visualizers are neither started nor stopped here; refreshVisualizer afterwards
            // starts the side that is now visible.
            visualizerRight.setVisibility(VISIBLE);
            visualizerLeft.setVisibility(GONE);
            bgRight.setVisibility(VISIBLE);
            bgLeft.setVisibility(INVISIBLE);
        } else {
            visualizerRight.setVisibility(GONE);
            visualizerLeft.setVisibility(VISIBLE);
            bgRight.setVisibility(INVISIBLE);
            bgLeft.setVisibility(VISIBLE);
        }
    }

    public void updatePlayback(boolean isPlaying, String track) {
        if (isPlaying) {
            imagePlayPause.setImageResource(R.drawable.music_pause);
            startVisualizer();
        } else {
            imagePlayPause.setImageResource(R.drawable.music_play);
            stopVisualizer();
        }
        // A null track keeps the title already shown.
        if (track != null) {
            textSong.setText(track);
        }
    }

    public void updateState(boolean isPlaying, String track, Boolean isFavorite) {
        if (isPlaying) {
            imagePlayPause.setImageResource(R.drawable.music_pause);
            startVisualizer();
        } else {
            imagePlayPause.setImageResource(R.drawable.music_play);
            stopVisualizer();
        }
        if (track != null) {
            textSong.setText(track);
        }
        // isFavorite is unboxed here, so callers must pass a non-null value.
        if (isFavorite) {
            imageFavorite.setImageResource(R.drawable.no_love);
        } else {
            imageFavorite.setImageResource(R.drawable.love);
        }

        // The repeat and shuffle icons are refreshed from stored settings, not from arguments.
        updateRepeatIcon();
        updateShuffleIcon();
    }

    public void updateRepeatIcon() {
        // Mode 0 shows repeat_off and 1 shows repeat; 2 and 3 both show repeat_once. Any other
        // value leaves the icon unchanged.
        if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 0) {
            imageRepeat.setImageResource(R.drawable.repeat_off);
        } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 1) {
            imageRepeat.setImageResource(R.drawable.repeat);
        } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 2) {
            imageRepeat.setImageResource(R.drawable.repeat_once);
        } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 3) {
            imageRepeat.setImageResource(R.drawable.repeat_once);
        }
    }

    public void loadSongImage(String image) {
        // The listener swaps the image itself on failure and on success, and ignores the started
        // and cancelled events.
        ImageLoader.getInstance().displayImage(image, imageSong, new ImageLoadingListener() {
            @Override
            public void onLoadingStarted(String imageUri, View view) {

            }

            @Override
            public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                imageSong.setImageResource(R.drawable.song_image_item);
                // The placeholder is inset by 12dp on every side.
                int padding = ImageUtils.dpToPx(getContext(), 12.0f);
                imageSong.setPadding(padding, padding, padding, padding);
            }

            @Override
            public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                Bitmap newBitmap = ImageUtils.transformBitmap(loadedImage);
                imageSong.setImageBitmap(newBitmap);
                // Padding is reset because a load that failed earlier may have left the 12dp inset
                // on the same view.
                imageSong.setPadding(0, 0, 0, 0);
            }

            @Override
            public void onLoadingCancelled(String imageUri, View view) {

            }
        });
    }

    /**
     * Uses the same icon mapping as loadSongInfo and updateState: true shows no_love.
     */
    public void setFavoriteIcon(boolean isFavorite) {
        if (isFavorite) {
            imageFavorite.setImageResource(R.drawable.no_love);
        } else {
            imageFavorite.setImageResource(R.drawable.love);
        }
    }

    public void updateRepeatAndShuffle() {
        updateRepeatIcon();
        updateShuffleIcon();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.image_repeat:
                // Cycle repeat mode: 0 -> 1 -> 2 -> 0; mode 3 is reset through the service
                if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 0) {
                    AppSettings.getInstance().putInt(AppSettings.PrefKey.REPEAT_MODE, 1);
                } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 1) {
                    AppSettings.getInstance().putInt(AppSettings.PrefKey.REPEAT_MODE, 2);

                } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 2) {
                    AppSettings.getInstance().putInt(AppSettings.PrefKey.REPEAT_MODE, 0);

                } else if (AppSettings.getInstance().getInt(AppSettings.PrefKey.REPEAT_MODE, 0) == 3) {
                    // Mode 3 first has the service reset its repeat state, then the stored mode
                    // returns to 0.
                    common.getService().resetRepeat();
                    AppSettings.getInstance().putInt(AppSettings.PrefKey.REPEAT_MODE, 0);

                }
                // The icon is redrawn from the value just stored.
                updateRepeatIcon();
                break;
            case R.id.image_song:
                // A tap on the artwork sends an OPEN_ACTIVITY action to MainService instead of
                // launching an activity from this view.
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("OPEN_ACTIVITY");
                getContext().startService(intent);
                break;
        }
    }
}
