/*
 * Stacks a 1.5-weight title over eight equal rows. Each row is split 1 to 5, giving the cover a
 * sixth of the width and the line the rest.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The music screen in the skin preview: a title bar over rows of songs, each a cover and a line.
 */
public class MusicLayout extends PreviewLayout {

    public MusicLayout(Context context, AttributeSet attrs) {
        super(context, attrs, VERTICAL);
        block(this, 1.5f, BAR);
        for (int i = 0; i < 8; i++) {
            LinearLayout row = group(this, 1);
            block(row, 1, BAR);
            block(row, 5, ROW);
        }
    }
}
