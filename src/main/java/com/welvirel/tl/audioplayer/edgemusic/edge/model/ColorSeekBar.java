/*
 * Keeps two positions that the setters clamp to 0–100 before asking for a redraw. onTouchEvent
 * turns the finger's x into a position for whichever bar the touch began on, then reports both
 * positions and the combined colour to the listener. onDraw reads the same two fields: it paints
 * the hue gradient, an alpha gradient built from the current hue, and a thumb on each bar. The
 * setters never call the listener; only touches do.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.welvirel.tl.audioplayer.edgemusic.edge.utils.ImageUtils;

/**
 * Two bars for picking the handle's colour: a colour bar (black through the hues to white) above
 * an alpha bar (transparent to opaque). Both positions run from 0 to 100; the colour is the colour
 * bar's colour with the alpha bar's alpha, so positions 0 and 100 give opaque black.
 */
public class ColorSeekBar extends View {
    public interface OnColorChangeListener {
        void onColorChange(int colorBarPosition, int alphaBarPosition, int color);
    }

    /**
     * Both the drawn gradient (null positions spreads the stops evenly) and pickColor place these
     * eight stops at equal steps, so the thumb's colour matches the bar beneath it.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN,
            Color.BLUE, Color.MAGENTA, Color.WHITE};
    private static final int MAX_POSITION = 100;

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int thumbRadius;
    private final int barHeight;
    private int colorBarPosition = MAX_POSITION / 2;
    private int alphaBarPosition = MAX_POSITION / 2;
    /** True while a touch that started on the colour bar moves; false for the alpha bar. */
    private boolean movingColorBar;
    private OnColorChangeListener listener;

    public ColorSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = ImageUtils.dpToPx(context, 10f);
        barHeight = ImageUtils.dpToPx(context, 8f);
        thumbPaint.setStrokeWidth(ImageUtils.dpToPx(context, 2f));
    }

    public void setOnColorChangeListener(OnColorChangeListener listener) {
        this.listener = listener;
    }

    public void setColorBarPosition(int position) {
        colorBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
    }

    public void setAlphaBarPosition(int position) {
        alphaBarPosition = Math.max(0, Math.min(MAX_POSITION, position));
        invalidate();
    }

    /** The colour bar's colour at its position, fully opaque. */
    private int pickColor() {
        // Position 50 gives place 3.5, so i is 3 (GREEN), f is 0.5 and the target is CYAN, which
        // yields rgb(0, 255, 128) after rounding 127.5.
        float place = colorBarPosition / (float) MAX_POSITION * (COLORS.length - 1);
        // At position 100, place is 7; clamping i to 6 keeps i + 1 in range and makes f equal 1,
        // which gives WHITE.
        int i = Math.min((int) place, COLORS.length - 2);
        float f = place - i;
        int from = COLORS[i];
        int to = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(from) + (Color.red(to) - Color.red(from)) * f),
                Math.round(Color.green(from) + (Color.green(to) - Color.green(from)) * f),
                Math.round(Color.blue(from) + (Color.blue(to) - Color.blue(from)) * f));
    }

    private int getColor() {
        int color = pickColor();
        // Integer division truncates the alpha: position 50 gives 127, 100 gives 255 and 0 gives
        // fully transparent.
        return Color.argb(alphaBarPosition * 255 / MAX_POSITION, Color.red(color), Color.green(color), Color.blue(color));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each bar takes a row as high as a thumb, with a thumb's radius around it.
        int height = 6 * thumbRadius + getPaddingTop() + getPaddingBottom();
        // resolveSize asks for the six-radius height but stays within the parent's limit when the
        // spec sets one.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Both bars are inset by a thumb radius, so a thumb at 0 or 100 stays inside the view.
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        // Each bar sits in the middle of its three-radius row: 1.5 radii below the top padding,
        // and three radii lower for the alpha bar.
        float colorY = getPaddingTop() + thumbRadius * 1.5f;
        float alphaY = colorY + thumbRadius * 3;
        int color = pickColor();

        barPaint.setShader(new LinearGradient(left, 0, right, 0, COLORS, null, Shader.TileMode.CLAMP));
        canvas.drawRect(left, colorY - barHeight / 2f, right, colorY + barHeight / 2f, barPaint);
        // Clearing the top byte gives the same hue at alpha 0, so this bar fades from transparent
        // to the opaque current hue.
        barPaint.setShader(new LinearGradient(left, 0, right, 0, color & 0x00FFFFFF, color, Shader.TileMode.CLAMP));
        canvas.drawRect(left, alphaY - barHeight / 2f, right, alphaY + barHeight / 2f, barPaint);

        drawThumb(canvas, left + (right - left) * colorBarPosition / MAX_POSITION, colorY, color);
        // The alpha thumb is filled with the final translucent colour.
        drawThumb(canvas, left + (right - left) * alphaBarPosition / MAX_POSITION, alphaY, getColor());
    }

    private void drawThumb(Canvas canvas, float x, float y, int color) {
        thumbPaint.setStyle(Paint.Style.FILL);
        thumbPaint.setColor(color);
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
        // The white outline is drawn after the fill, so the thumb stays visible against either
        // bar.
        thumbPaint.setStyle(Paint.Style.STROKE);
        thumbPaint.setColor(Color.WHITE);
        canvas.drawCircle(x, y, thumbRadius, thumbPaint);
    }

    /** A touch moves the bar it started on: the colour bar in the upper half, else the alpha bar. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The bar is chosen only on ACTION_DOWN, split at the boundary between the two rows. Later
        // moves keep driving that bar even if the finger drifts onto the other one.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            movingColorBar = event.getY() < getPaddingTop() + thumbRadius * 3;
        float left = getPaddingLeft() + thumbRadius;
        float right = getWidth() - getPaddingRight() - thumbRadius;
        // A finger left of the bar gives a negative position and one right of it gives more than
        // 100; the setters clamp both.
        int position = Math.round((event.getX() - left) / (right - left) * MAX_POSITION);
        if (movingColorBar)
            setColorBarPosition(position);
        else
            setAlphaBarPosition(position);
        // Called on every event of the gesture, including ACTION_UP.
        if (listener != null)
            listener.onColorChange(colorBarPosition, alphaBarPosition, getColor());
        // Returning true keeps the rest of the gesture's events coming to this view.
        return true;
    }
}
