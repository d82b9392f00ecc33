/*
 * Each show() reads the music stream's level into the seek bar, and the user's drags write
 * straight back through AudioManager. The system volume is therefore the only state; the box keeps
 * no value of its own.
 */
package com.welvirel.tl.audioplayer.edgemusic.DialogWelvirel;

import android.content.Context;
import android.media.AudioManager;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

/**
 * The panel's volume box: a seek bar over the music stream's volume steps. A tap beside the bar
 * closes it.
 */
public class VolumDialog extends FrameLayout implements SeekBar.OnSeekBarChangeListener {
    private final AudioManager audioManager;
    private final SeekBar seekBar;

    public VolumDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        setBackgroundResource(R.drawable.bg_guide);
        int padding = ImageUtils.dpToPx(context, 24f);
        setPadding(padding, padding, padding, padding);
        seekBar = new SeekBar(context);
        // The bar's range is the stream's own step count, so each position is one volume step.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setOnSeekBarChangeListener(this);
        addView(seekBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // The seek bar takes its own touches, so only taps on the padding around it reach this
        // listener.
        setOnClickListener(v -> hide());
    }

    /** Shows the box with the volume as it is now (the hardware keys may have changed it). */
    public void show() {
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's drags are applied, so the setProgress in show() does not write the
        // volume back. Flags 0 asks for no system volume panel or sound.
        if (fromUser)
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
