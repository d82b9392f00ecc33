/*
 * Lays out two equal columns. In the player column, the cover takes 4 of 6 shares above two rows.
 * In the list column, a header and six rows take a seventh each.
 */
package com.welvirel.tl.audioplayer.edgemusic.edge.model.skin;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The edge's main panel in the skin preview: its two pages side by side, the player (cover,
 * title and controls) and the lists.
 */
public class EdgeMainLayout extends PreviewLayout {

    public EdgeMainLayout(Context context, AttributeSet attrs) {
        super(context, attrs, HORIZONTAL);
        LinearLayout player = group(this, 1);
        block(player, 4, BAR);
        block(player, 1, ROW);
        block(player, 1, ROW);
        LinearLayout lists = group(this, 1);
        block(lists, 1, BAR);
        for (int i = 0; i < 6; i++)
            block(lists, 1, ROW);
    }
}
