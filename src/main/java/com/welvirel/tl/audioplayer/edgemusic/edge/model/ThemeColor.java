/*
 * Reads the style's text and background colours once, in the constructor, and returns them
 * unchanged from the getters. getColor and getBackgroundColor return the same value.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;

/**
 * The colours of one bar theme, read from its R.style.Bar* style.
 */
public class ThemeColor {
    /** Sorted ascending, as obtainStyledAttributes requires. */
    private static final int[] ATTRS = {android.R.attr.textColor, android.R.attr.colorBackground};

    private final int style;
    private final int textColor;
    private final int backgroundColor;

    public ThemeColor(Context context, int style) {
        this.style = style;
        TypedArray array = context.obtainStyledAttributes(style, ATTRS);
        // Each index is the attribute's position in ATTRS. White and black are used when the style
        // does not set that attribute.
        textColor = array.getColor(0, Color.WHITE);
        backgroundColor = array.getColor(1, Color.BLACK);
        // The TypedArray is released once both values are read, so it must not be used after this
        // line.
        array.recycle();
    }

    public int getStyle() {
        return style;
    }

    /** The theme's colour, that of its background. */
    public int getColor() {
        return backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    public int getTextColor() {
        return textColor;
    }
}
