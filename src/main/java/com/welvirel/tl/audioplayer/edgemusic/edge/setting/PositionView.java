/*
 * Settings panel that places, sizes and colours the overlay edge strip run by MainService. On
 * creation it inflates its layout and restores the bar positions, side choice and colour slider
 * from PreferenceStore. It then seeds the cached sizes from those bars and attaches its listeners
 * last, so the restoring calls fire none of its handlers. While a bar moves, onProgressChanged
 * only turns progress into cached pixel or dp values. onStopTrackingTouch then saves them and
 * pushes them into MainService.edgeParams through the window manager, while the radios save the
 * side and signal MainService and the colour slider recolours both edges directly.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.setting;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.model.ColorSeekBar;
import com.welvirel.tl.audioplayer.edgemusic.edge.provider.PreferenceStore;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;

public class PositionView extends RelativeLayout implements View.OnClickListener, SeekBar.OnSeekBarChangeListener {
    View rootView;

    private SeekBar positionSeekBar;
    private SeekBar widthSeekBar;
    private SeekBar heightSeekBar;

    private RadioButton rightRadio;
    private RadioButton leftRadio;

    /**
     * Sizes computed while a bar moves: positionPx is in screen pixels, widthDp and heightDp are
     * in dp. Each is saved and applied only when the touch on its bar ends.
     */
    private float positionPx;
    private float widthDp;
    private float heightDp;

    /**
     * Raw bar progress, kept beside the sizes so the bar itself can be restored later from the
     * SEE_BAR_* keys.
     */
    private int positionProgress;
    private int widthProgress;
    private int heightProgress;
    /**
     * Full-scale sizes in dp. Progress acts as a percentage of these, so width progress 100 gives
     * 13 dp and height progress 50 gives 75 dp.
     */
    private final int defaultWidth = 13;
    private final int defaultHeight = 150;

    public PositionView(Context context) {
        super(context);
        init();
    }

    public PositionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public PositionView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    ColorSeekBar colorSeekBar;

    private void init() {
        // With this view passed as root, the layout's children are attached to this view, and the
        // returned rootView is this view itself.
        rootView = inflate(getContext(), R.layout.setting_position_view, this);

        positionSeekBar = rootView.findViewById(R.id.set_position);
        widthSeekBar = rootView.findViewById(R.id.set_width);
        heightSeekBar = rootView.findViewById(R.id.set_height);

        rightRadio = rootView.findViewById(R.id.set_right);
        leftRadio = rootView.findViewById(R.id.set_left);

        colorSeekBar = rootView.findViewById(R.id.colorSlider);

        // This must run before the listeners below are attached; otherwise its setChecked calls
        // would fire the side handlers, which write the side again and start MainService.
        restoreSettings();
        // The sizes start from the restored bars, so a bar let go without a move keeps its size.
        onProgressChanged(positionSeekBar, positionSeekBar.getProgress(), false);
        onProgressChanged(widthSeekBar, widthSeekBar.getProgress(), false);
        onProgressChanged(heightSeekBar, heightSeekBar.getProgress(), false);

        // Each side handler unchecks the opposite radio. That uncheck fires the other handler with
        // isChecked false, which does nothing, so the pair cannot loop.
        rightRadio.setOnCheckedChangeListener((buttonView, isChecked) -> this.setRightDirection(buttonView, isChecked));

        this.leftRadio.setOnCheckedChangeListener((buttonView, isChecked) -> this.setLeftDirection(buttonView, isChecked));

        positionSeekBar.setOnSeekBarChangeListener(this);

        widthSeekBar.setOnSeekBarChangeListener(this);

        heightSeekBar.setOnSeekBarChangeListener(this);
        // The listener gets both slider positions as well as the colour, so all three can be saved
        // and the slider restored later.
        colorSeekBar.setOnColorChangeListener((colorBarPosition, alphaBarPosition, color) -> applyEdgeColor(colorBarPosition, alphaBarPosition, color));
    }

    /**
     * Sets the colour on both edge backgrounds in place, casting them to GradientDrawable. The
     * saves come after the recolouring inside the same try, so any exception, such as from a null
     * swipeContainer, skips the saves too.
     */
    private void applyEdgeColor(int colorBarPosition, int alphaBarPosition, int color) {
        try {
            GradientDrawable bgShape = (GradientDrawable) MainService.swipeContainer.leftEdge.getBackground();
            bgShape.setColor(color);
            GradientDrawable bgShape2 = (GradientDrawable) MainService.swipeContainer.rightEdge.getBackground();
            bgShape2.setColor(color);
            PreferenceStore.putInt(getContext(), "SET_EDGE_COLOR", color);
            PreferenceStore.putInt(getContext(), "SET_EDGE_COLOR_POS", colorBarPosition);
            PreferenceStore.putInt(getContext(), "SET_EDGE_COLOR_A_POS", alphaBarPosition);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the checked case acts. It saves "left" first, outside the try, and then sends
     * ACTION_LEFT to MainService, so the saved side stays changed even if startService throws.
     */
    private void setLeftDirection(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            rightRadio.setChecked(false);

            PreferenceStore.putString(getContext(), "SET_EDGE_DIRECTION", "left");
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_LEFT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Copies saved bar progress, side and colour slider positions back into the widgets. A single
     * try covers all of it, so an exception partway leaves every later widget at its layout
     * default.
     */
    private void restoreSettings() {
        try {
            // An unset value leaves the bar at its layout default.
            if (PreferenceStore.getInt(getContext(), "SEE_BAR_POS_VALUE") != PreferenceStore.UNSET) {
                positionSeekBar.setProgress(PreferenceStore.getInt(getContext(), "SEE_BAR_POS_VALUE"));
            }
            if (PreferenceStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE") != PreferenceStore.UNSET) {
                widthSeekBar.setProgress(PreferenceStore.getInt(getContext(), "SEE_BAR_WIDTH_VALUE"));
            }
            if (PreferenceStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE") != PreferenceStore.UNSET) {
                heightSeekBar.setProgress(PreferenceStore.getInt(getContext(), "SEE_BAR_HEIGHT_VALUE"));
            }

            // Any stored side other than "right", compared ignoring case, selects left.
            if (PreferenceStore.getString(getContext(), "SET_EDGE_DIRECTION").equalsIgnoreCase("right")) {
                rightRadio.setChecked(true);
                leftRadio.setChecked(false);
            } else {
                rightRadio.setChecked(false);
                leftRadio.setChecked(true);
            }

            // The saved colour decides whether the two saved slider positions are used; without it
            // both sliders go to 50.
            if (PreferenceStore.getInt(getContext(), "SET_EDGE_COLOR") != PreferenceStore.UNSET) {
                colorSeekBar.setColorBarPosition(PreferenceStore.getInt(getContext(), "SET_EDGE_COLOR_POS"));
                colorSeekBar.setAlphaBarPosition(PreferenceStore.getInt(getContext(), "SET_EDGE_COLOR_A_POS"));
            } else {
                colorSeekBar.setColorBarPosition(50);
                colorSeekBar.setAlphaBarPosition(50);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirror of setLeftDirection: it saves "right" and sends ACTION_RIGHT to MainService.
     */
    private void setRightDirection(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            leftRadio.setChecked(false);
            PreferenceStore.putString(getContext(), "SET_EDGE_DIRECTION", "right");
            try {
                Intent intent = new Intent(getContext(), MainService.class);
                intent.setAction("ACTION_RIGHT");
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startService(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }


    @Override
    public void onClick(View v) {
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Position is a share of the screen height from MainService. For example, progress 25 on a
        // 2000 px tall screen gives 500 px. Width progress 50 gives 6.5 dp.
        if (seekBar.getId() == R.id.set_position) {
            positionProgress = progress;
            positionPx = progress / 100F * MainService.getScreenSize(getContext()).y;
        }
        if (seekBar.getId() == R.id.set_width) {
            widthProgress = progress;
            widthDp = progress / 100F * defaultWidth;
        }
        if (seekBar.getId() == R.id.set_height) {
            heightProgress = progress;
            heightDp = progress / 100F * defaultHeight;
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // Grabbing the width bar makes the edge frame fully opaque and visible so the new width
        // shows while dragging. onStopTrackingTouch fades it out again.
        if (seekBar.getId() == R.id.set_width) {
            try {
                MainService.swipeContainer.edgeFrame.setAlpha(1.0f);
                MainService.swipeContainer.edgeFrame.setVisibility(View.VISIBLE);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // Each branch writes preferences before its try, so the values persist even when updating
        // the live overlay fails.
        if (seekBar.getId() == R.id.set_position) {
            // The pixel position is stored truncated and is also the overlay window's y offset.
            PreferenceStore.putInt(getContext(), "SET_EDGE_POS", (int) positionPx);
            PreferenceStore.putInt(getContext(), "SEE_BAR_POS_VALUE", positionProgress);
            try {
                MainService.edgeParams.y = (int) positionPx;
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_width) {
            // The cast truncates, so 6.5 dp is stored as 6. The live window instead gets the
            // unrounded value converted through dpToPx.
            PreferenceStore.putInt(getContext(), "SET_EDGE_WIDTH", (int) widthDp);
            PreferenceStore.putInt(getContext(), "SEE_BAR_WIDTH_VALUE", widthProgress);
            try {
                // The fade starts at once, runs over one second, and overlaps the layout update
                // below.
                MainService.swipeContainer.edgeFrame.animate().alpha(0f).setDuration(1000);
                MainService.edgeParams.width = ImageUtils.dpToPx(getContext(), widthDp);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (seekBar.getId() == R.id.set_height) {
            PreferenceStore.putInt(getContext(), "SET_EDGE_HEIGHT", (int) heightDp);
            PreferenceStore.putInt(getContext(), "SEE_BAR_HEIGHT_VALUE", heightProgress);
            try {
                MainService.edgeParams.height = ImageUtils.dpToPx(getContext(), heightDp);
                MainService.windowManager.updateViewLayout(MainService.swipeView, MainService.edgeParams);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
