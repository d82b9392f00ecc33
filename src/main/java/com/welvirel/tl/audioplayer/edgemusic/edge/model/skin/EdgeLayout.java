/*
 * Lays out a horizontal row: an empty block of weight 4 and a column of weight 1, so the bar takes
 * a fifth of the width. The column holds a gap, the cover, four shorter rows weighted 0.7 each,
 * and another gap, all of equal weight except the rows.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The edge panel in the skin preview: a narrow bar at the side holding a cover and the buttons.
 */
public class EdgeLayout extends PreviewLayout {

    public EdgeLayout(Context context, AttributeSet attrs) {
        super(context, attrs, HORIZONTAL);
        block(this, 4, 0);
        LinearLayout bar = group(this, 1);
        block(bar, 1, 0);
        block(bar, 1, BAR);
        for (int i = 0; i < 4; i++)
            block(bar, 0.7f, ROW);
        block(bar, 1, 0);
    }
}
