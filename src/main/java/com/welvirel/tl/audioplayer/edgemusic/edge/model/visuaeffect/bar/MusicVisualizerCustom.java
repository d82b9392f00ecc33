/*
 * start posts the frame runnable on a handler tied to the thread that built the view. Every 50 ms
 * the runnable moves each level toward its target, picks new targets, redraws and posts itself
 * again. onDraw reads the same levels arrays, which onSizeChanged replaces with rest values
 * whenever the size changes. stop, which detaching also calls, removes the pending frame and
 * resets every bar, after which start can run the animation again.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.visuaeffect.bar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.welvirel.tl.audioplayer.edgemusic.R;
import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

import java.util.Arrays;
import java.util.Random;

/**
 * Bars that dance while music plays. No audio is read: each bar eases toward a random level and
 * takes a new one on reaching it. The bars lie along the view's longer side, each growing out from
 * the middle of the shorter one, so the view serves both as the edge's tall strip and as a row.
 */
public class MusicVisualizerCustom extends View {
    /** The level of a bar at rest, as a share of the shorter side. */
    private static final float REST_LEVEL = 0.1f;
    /**
     * Twenty frames a second.
     */
    private static final int FRAME_MS = 50;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Handler handler = new Handler();
    private final Random random = new Random();
    private final int barWidth;
    /**
     * The arrays stay empty until the first size change, so frames and draws do nothing before
     * layout.
     */
    private float[] levels = new float[0];
    private float[] targets = new float[0];
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            for (int i = 0; i < levels.length; i++) {
                // Each frame closes 30% of the gap; a bar at 0.1 heading for 0.8 moves to 0.31 on
                // the first frame.
                levels[i] += (targets[i] - levels[i]) * 0.3f;
                // The new target lies in [0.1, 1.0), never below rest.
                if (Math.abs(targets[i] - levels[i]) < 0.05f)
                    targets[i] = REST_LEVEL + random.nextFloat() * (1 - REST_LEVEL);
            }
            invalidate();
            // The runnable reposts itself, so it keeps running until stop removes it.
            handler.postDelayed(this, FRAME_MS);
        }
    };

    public MusicVisualizerCustom(Context context, AttributeSet attrs) {
        super(context, attrs);
        barWidth = ImageUtils.dpToPx(context, 3f);
        paint.setColor(getResources().getColor(R.color.pink));
    }

    public void start() {
        // The flag keeps a second start from posting another loop, which would double the speed.
        if (!running) {
            running = true;
            handler.post(frame);
        }
    }

    /** The bars stop and fall back to rest. */
    public void stop() {
        running = false;
        handler.removeCallbacks(frame);
        Arrays.fill(levels, REST_LEVEL);
        Arrays.fill(targets, REST_LEVEL);
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One bar per two bar widths along the longer side.
        int count = Math.max(1, Math.max(w, h) / (2 * barWidth));
        levels = new float[count];
        targets = new float[count];
        Arrays.fill(levels, REST_LEVEL);
        Arrays.fill(targets, REST_LEVEL);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // A square view is drawn as a row.
        boolean row = getWidth() >= getHeight();
        float across = row ? getHeight() : getWidth();
        for (int i = 0; i < levels.length; i++) {
            // Bar i starts half a bar width in and repeats every two bar widths, matching the
            // count from onSizeChanged.
            float start = (2 * i + 0.5f) * barWidth;
            // The level is a share of the shorter side, centred on it; a level of 1 fills that
            // side.
            float half = levels[i] * across / 2;
            if (row)
                canvas.drawRect(start, across / 2 - half, start + barWidth, across / 2 + half, paint);
            else
                canvas.drawRect(across / 2 - half, start, across / 2 + half, start + barWidth, paint);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stopping here keeps the handler from posting frames to a view that is no longer
        // attached.
        stop();
    }
}
