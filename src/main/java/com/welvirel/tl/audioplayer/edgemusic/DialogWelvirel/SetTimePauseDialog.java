/*
 * The view is inflated once from dialog_timer, and show() then sets one of two states from
 * MainService's static timerSeconds: the minute chooser with OK, or the countdown with Stop. Both
 * buttons send the same SET_TIME_PAUSE intent to MainService, differing only in the seconds extra,
 * and then hide the box. The static remainingTimeText is the shared channel through which the
 * service updates the visible countdown.
 */
package com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.service.MainService;
import com.welvirel.tl.audioplayer.edgemusic.utils.MediaUriHelper;

/**
 * The panel's sleep timer box, the service side of MainActivity's timer dialog: while no countdown
 * runs, minutes from the seek bar start one in MainService; while one runs, its time left shows
 * (MainService writes each second into remainingTimeText) and Stop cancels it.
 */
public class SetTimePauseDialog extends FrameLayout {
    /** The time left of the box shown or built last; MainService's countdown writes into it. */
    public static TextView remainingTimeText;
    private final TextView timeLeftText;
    private final View setTimeLayout;
    private final View timeCountLayout;
    private final View setButton;
    private final View stopButton;
    private final SeekBar minutesSeekBar;
    private final TextView title;

    public SetTimePauseDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        View view = inflate(context, R.layout.dialog_timer, this);
        setBackgroundResource(R.drawable.bg_guide);
        setTimeLayout = view.findViewById(R.id.settime_layout);
        timeCountLayout = view.findViewById(R.id.time_count_layout);
        timeLeftText = view.findViewById(R.id.text_view_timer_dialog);
        // Published at once, so a countdown that is already running has a view to write into even
        // before show() is called.
        remainingTimeText = timeLeftText;
        title = view.findViewById(R.id.title);
        minutesSeekBar = view.findViewById(R.id.seekbar_set_time_sleep);
        setButton = view.findViewById(R.id.button_set_time);
        stopButton = view.findViewById(R.id.button_stop_time);
        // Fills the title for the seek bar's starting position, since the listener only fires on
        // later changes.
        showMinutes(minutesSeekBar.getProgress());
        minutesSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                showMinutes(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Minutes become seconds for the service, as in MainActivity.startSleepTimer; -1 cancels.
        setButton.setOnClickListener(v -> sendTime(minutesSeekBar.getProgress() * 60));
        stopButton.setOnClickListener(v -> sendTime(-1));
        view.findViewById(R.id.button_cancel_time).setOnClickListener(v -> hide());
    }

    private void showMinutes(int minutes) {
        title.setText(getResources().getString(R.string.set_time_pause) + " " + minutes);
    }

    /**
     * seconds is what the service receives: 15 minutes on the bar arrive as 900, and Stop's -1
     * arrives as -1.
     */
    private void sendTime(int seconds) {
        Intent intent = new Intent(getContext(), MainService.class);
        intent.setAction("SET_TIME_PAUSE");
        intent.putExtra("INTENT_SET_TIME", seconds);
        // The box hides right after sending in both cases, so the next show() reads the service's
        // state again.
        getContext().startService(intent);
        hide();
    }

    /** Shows the time left and Stop while MainService counts down, else the minutes and OK. */
    public void show() {
        // Any value at or below zero shows the chooser.
        boolean counting = MainService.timerSeconds > 0;
        setTimeLayout.setVisibility(counting ? GONE : VISIBLE);
        setButton.setVisibility(counting ? GONE : VISIBLE);
        timeCountLayout.setVisibility(counting ? VISIBLE : GONE);
        stopButton.setVisibility(counting ? VISIBLE : GONE);
        timeLeftText.setText(MediaUriHelper.formatTime(getContext(), MainService.timerSeconds));
        // Set again on each show so that, when several boxes have been built, the one now visible
        // receives the countdown.
        remainingTimeText = timeLeftText;
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }
}
